/*
 * Holds one read-only reading for a single Airdentify: raw and averaged rssi, signal and distance,
 * plus tx power, battery, type, OS, discovery type, uid, whether a config is pending and the time
 * of the reading. lastSeen measures how old the reading is against the stored timeStamp.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

class Airdentify(val id: String,
                 val rssi: Int,
                 val avgRssi: Int,
                 val txPower: Int,
                 val signal: Int,
                 val avgSignal: Int,
                 val distance: Double,
                 val avgDistance: Double,
                 val battery: Int?,
                 val type: AirdentifyBase.Type,
                 val os: String,
                 val dType: DiscoveryType,
                 val uid: String?,
                 val cfgPending: Boolean,
                 val timeStamp: Long) {
    /**
     * Empty value: both distances are -1.0 rather than 0, type is Unknown, dType is None and
     * timeStamp is 0, so lastSeen on it returns the whole current epoch time in milliseconds.
     */
    constructor(): this("",0 , 0,  0, 0, 0, -1.0, -1.0, null, AirdentifyBase.Type.Unknown, "", DiscoveryType.None, null, false, 0)

    override fun toString(): String {
        return "Airdentify(id='$id', rssi=$rssi, avgRssi=$avgRssi, txPower=$txPower, signal=$signal, avgSignal=$avgSignal, distance=$distance, avgDistance=$avgDistance, battery=$battery, type=$type, os='$os', dType=$dType, uid=$uid, cfgPending=$cfgPending, timeStamp=$timeStamp)"
    }

    /**
     * Milliseconds since timeStamp, which must use System.currentTimeMillis units; a reading taken
     * 1500 ms ago gives 1500.
     */
    fun lastSeen() = System.currentTimeMillis() - timeStamp
}
