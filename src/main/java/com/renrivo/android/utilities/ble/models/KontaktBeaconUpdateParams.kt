/*
 * Holds one pending Kontakt beacon update with its ids, result callback and context, plus timing
 * state that setStarted moves into progress.
 */
package com.renrivo.android.utilities.ble.models

import android.content.Context

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.BleMangerResult

class KontaktBeaconUpdateParams(val id: String, val uid: String, val callback: BleMangerResult, val context: Context) {
    val created: Long = System.currentTimeMillis()
    var started: Long = 0
    var inProgress: Boolean = false
    var device: RemoteBluetoothDevice? = null

    fun setStarted() {
        started = System.currentTimeMillis()
        inProgress = true
    }

    /**
     * Measures from construction, not from setStarted, so time spent waiting before the start is
     * included.
     */
    fun runtime(): Long {
        return System.currentTimeMillis() - created
    }
}
