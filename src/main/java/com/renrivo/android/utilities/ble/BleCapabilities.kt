package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toByteArray

/**
 * Bit flags that can be ORed together into a single capability mask.
 */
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
            // Serialises the mask into a 16-byte array.
            return flags.toByteArray(16);
        }
    }
}
