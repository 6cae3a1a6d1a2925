package com.renrivo.android.utilities.ble.kontakt

import com.kontakt.sdk.android.ble.connection.ConnectionListener
import com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask.Companion.TAG
import com.renrivo.utilities.logger.Log

/**
 * Writes the task's secure config once the connection to the beacon is open.
 */
class ConListener(val task: KontaktBeaconUpdateTask) : ConnectionListener {
    override fun onConnectionOpened() {
        Log.v(TAG, "onConnectionOpened")
        // cfg is assigned just before connect() is called, so by the time the connection opens it
        // holds the fetched config.
        task.kontaktDeviceConnection.applySecureConfig(task.cfg?.secureRequest, ConnectionWriteListener(this))
    }
}
