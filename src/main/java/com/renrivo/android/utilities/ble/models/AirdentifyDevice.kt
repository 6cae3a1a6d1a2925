/*
 * Device-id sighting with no uid or battery; the rssiPercent argument goes into the base class's
 * rssi slot.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyDevice(
    macAddress: String,
    os: String,
    deviceId: String,
    rssiPercent: Int,
    txPower: Int
) : AirdentifyBase(AirdentifyBase.Type.DeviceId, macAddress, deviceId, os, rssiPercent, txPower, null, null) {
    fun deviceId() = id

    override fun toString(): String {
        return "AirdentifyDevice(deviceId='${deviceId()}', ${super.toString(false)})"
    }
}
