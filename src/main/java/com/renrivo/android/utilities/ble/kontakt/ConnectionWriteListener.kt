package com.renrivo.android.utilities.ble.kontakt

import com.kontakt.sdk.android.ble.connection.ErrorCause
import com.kontakt.sdk.android.ble.connection.WriteListener
import com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask.Companion.TAG
import com.renrivo.utilities.logger.Log

/**
 * Reports write results into the owning task through listener.task. Both failure paths set
 * finished, so a failed write ends the task at once with its errorMsg.
 */
class ConnectionWriteListener(private val listener: ConListener) : WriteListener {
    override fun onWriteSuccess(response: WriteListener.WriteResponse?) {
        if (response == null) {
            Log.w(TAG, "writeConfig - no response")
            listener.task.errorMsg = "Write succeeded, but with no response ${listener.task.params.uid}"
            listener.task.finished = true
        }
        else {
            Log.v(TAG, "onWriteSuccess")
            // success is set before the cloud update, so a later cloud error still reports the
            // task as successful.
            listener.task.success = true
            listener.task.updateKontaktCloud(response)
        }
    }

    override fun onWriteFailure(cause: ErrorCause?) {
        Log.w(TAG, "onWriteFailure: $cause")
        listener.task.errorMsg = "Unable to write device ${listener.task.params.uid}"
        if (cause != null)
            // Appended without a separator, directly after the uid.
            listener.task.errorMsg += "${cause.name} (${cause.ordinal})/[${cause.declaringJavaClass.canonicalName}]"
        listener.task.finished = true
    }
}
