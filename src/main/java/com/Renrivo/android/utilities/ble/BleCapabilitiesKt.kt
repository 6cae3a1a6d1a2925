@file:JvmName("BleCapabilitiesKt")

package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toInt

/**
 * True when this capability's bit is set in the mask, e.g. AUTHORIZE_PERSON with 0b1010 gives
 * true.
 */
fun BleCapabilities.hasCapability(flags: Int): Boolean
{
    return flag and flags != 0x00
}

inline fun BleCapabilities.hasCapability(flags: Short): Boolean
{
    return hasCapability(flags.toInt())
}

/**
 * The array is converted back to an Int mask before the bit test.
 */
fun BleCapabilities.hasCapability(flags: ByteArray): Boolean
{
    return hasCapability(flags.toInt())
}
