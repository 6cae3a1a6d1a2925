/*
 * Bit flags for the capabilities, one bit per entry, which are combined by OR into one Int.
 * hasCapability tests a single entry's bit against such a combined value given as an Int, a Short
 * or a ByteArray.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.helper.extensions.toInt

enum class BleCapabilities(val flag: Int)
{
    ADVERTISE_BLE_ID(1),
    ADVERTISE_PERSON_ID(2),
    ADVERTISE_DEVICE_ID(4),
    AUTHORIZE_PERSON(8),
    ADVERTISE_PERSON_ID_IBEACON(16);

    companion object {
        @JvmStatic
        fun getCapabilities(flags: Int): ByteArray {
            // Packs the combined flags into a byte array through the helper toByteArray with
            // argument 16.
            return flags.toByteArray(16);
        }
    }
}

fun BleCapabilities.hasCapability(flags: Int): Boolean
{
    // With ADVERTISE_DEVICE_ID (4), flags 6 gives 4 and 6 = 4, so true; flags 9 gives 0, so false.
    return flag and flags != 0x00
}

inline fun BleCapabilities.hasCapability(flags: Short): Boolean
{
    return hasCapability(flags.toInt())
}

fun BleCapabilities.hasCapability(flags: ByteArray): Boolean
{
    return hasCapability(flags.toInt())
}
