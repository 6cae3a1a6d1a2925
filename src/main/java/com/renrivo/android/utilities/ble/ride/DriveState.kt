/*
 * Direction of travel decoded from two bits.
 */
package com.renrivo.android.utilities.ble.ride

enum class DriveState {
    Neutral,
    Forward,
    Reverse;

    companion object {
        @JvmStatic
        fun fromBits(low: Boolean, high : Boolean): DriveState {
            return when {
                low and !high -> Forward
                !low and high -> Reverse
                else -> Neutral
            }
        }
    }
}
