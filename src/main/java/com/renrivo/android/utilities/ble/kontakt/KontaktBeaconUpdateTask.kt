/*
 * Drives one beacon update from doInBackground, which starts an asynchronous cloud fetch and then
 * polls the shared finished flag. Cloud callbacks, ConnectionWriteListener (through ConListener)
 * and updateKontaktCloud fill in finished, success, errorMsg and throwable from other threads. The
 * fetch stores cfg and opens the device connection. The write callback hands its response to
 * updateKontaktCloud, which pushes cfg back to the cloud. onPostExecute turns the last state of
 * these fields into exactly one onSuccess or onError.
 */
package com.renrivo.android.utilities.ble.kontakt

import android.os.AsyncTask

import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnectionFactory
import com.kontakt.sdk.android.ble.connection.WriteListener
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.Config
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.concurrent.TimeoutException

/**
 * Runs one beacon update: fetch the secure config from the cloud, connect and write it to the
 * device, then report the device's response back to the cloud. The result is delivered once
 * through params.callback on the main thread.
 */
class KontaktBeaconUpdateTask(params: KontaktBeaconUpdateParams) : AsyncTask<Unit, Void, Boolean>() {
    companion object {
        const val TAG = "com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask"
    }

    /**
     * Set only on timeout or when a cloud call or the error handling throws; write failures and
     * cloud fetch errors leave it null, so onError can receive a null cause.
     */
    private var throwable: Throwable? = null
    var params = params
    /**
     * Written by the callbacks and read by the polling loop in doInBackground, which returns as
     * soon as it turns true.
     */
    var finished = false
    /**
     * Set by ConnectionWriteListener once a write returns a response, so a later failed cloud
     * report still yields a successful result.
     */
    var success = false
    var errorMsg = "Unknown error"

    /**
     * Holds the one config from the fetch; updateKontaktCloud merges the write response into it
     * and sends it back.
     */
    var cfg: Config? = null

    private val conListener = ConListener(this)
    /**
     * Created eagerly in the constructor, so params.device must be non-null when the task is built, not
     * only when it runs.
     */
    val kontaktDeviceConnection = KontaktDeviceConnectionFactory.create(params.context, params.device!!, conListener)
    private val cloud = KontaktCloudFactory.create()

    //region AsyncTask
    override fun doInBackground(vararg params: Unit?): Boolean {
        Log.v(TAG, "updating device config - ${this.params.uid}")

        // Only queues the cloud request; connecting and writing happen later in its callbacks, so
        // this returns before the device is touched.
        fetchKontaktSecureConfig(this.params.device!!)

        // Budget in milliseconds, lowered by 100 per pass: at most 600 checks of finished before
        // giving up.
        var toutW = 60000

        do {
            // Once finished is set, the result is success. A failed cloud fetch sets finished
            // with its errorMsg; an empty or ambiguous one ends here only by timeout, and
            // errorMsg is then "Timeout".
            if (finished)
                return success

            Wait.sleep(100)
            toutW -= 100
        } while (toutW > 0)

        // Overrides any earlier message, since nothing set finished in time.
        errorMsg = "Timeout"
        throwable = TimeoutException("The operation has timed out")

        return false
    }

    override fun onPostExecute(success: Boolean) {
        if (success) {
            Log.v(TAG, "beacon update successful (${params.runtime()})")
            params.callback.onSuccess()
        }
        else {
            Log.e(TAG, throwable, errorMsg)
            params.callback.onError(errorMsg, throwable)
        }
    }
    //endregion

    private fun fetchKontaktSecureConfig(device: RemoteBluetoothDevice) {
        val uid = device.uniqueId

        Log.i(TAG, "fetchKontaktSecureConfig - $uid")

        try {
            // The request asks only for this device's uniqueId, so one matching config is
            // expected.
            cloud.configs().secure().withIds(uid).execute(object : CloudCallback<Configs> {
                override fun onSuccess(response: Configs?, headers: CloudHeaders?) {
                    if (response != null) {
                        val content = response.content
                        if (content != null && content.size == 1) {
                            Log.i(TAG, "fetchKontaktSecureConfig - onSuccess - $uid")
                            cfg = content[0]
                            // Starts the device connection built with conListener; the write and
                            // its result arrive through that listener.
                            kontaktDeviceConnection.connect()
                        }
                    }
                }

                override fun onError(error: CloudError?) {
                    try {
                        var data = LogData()
                            .add("errorMsg", error?.message)
                            .add("errId", error?.id)
                            .add("errStatus", error?.status)

                        // Each detail adds two entries keyed by its field name, prefixed m_ for
                        // the message and e_ for the error.
                        if (error?.details != null) {
                            error.details.forEach {
                                data.add("m_${it.field}", it.message)
                                data.add("e_${it.field}", it.error)
                            }
                        }

                        Log.w(TAG, "fetchKontaktSecureConfig", data)

                        errorMsg = "Unable to fetch secure config - ${error?.message ?: "unknown error"}"
                    }
                    catch (e: Throwable) {
                        errorMsg = "Error during error handling"
                        throwable = e

                        Log.e(TAG, e, "fetchKontaktSecureConfig - $errorMsg")
                    }
                    finished = true
                }

            })
        }
        catch (e: Throwable) {
            // A synchronous failure from execute leaves errorMsg at its current value, "Unknown
            // error" unless already changed.
            Log.w(TAG, e, "fetchKontaktSecureConfig - $uid")

            throwable = e
            finished = true
        }
    }

    fun updateKontaktCloud(writeResponse: WriteListener.WriteResponse) {
        // Without a fetched config there is nothing to report, so the task ends with whatever
        // success the write set.
        if (cfg == null) {
            Log.w(TAG, "updateKontaktCloud - no config")

            finished = true
            return
        }

        // Uses extra and unixTimestamp from the device's write response.
        cfg?.applySecureResponse(writeResponse.extra, writeResponse.unixTimestamp)
        val devApi = KontaktCloudFactory.create().devices()

        // Both outcomes only set finished; a cloud error is logged but does not change success.
        devApi.applySecureConfigs(cfg!!).execute(object : CloudCallback<Configs> {
            override fun onSuccess(response: Configs?, headers: CloudHeaders) {
                Log.i(TAG, "updateKontaktCloud")
                finished = true
            }

            override fun onError(error: CloudError) {
                Log.e(TAG, "updateKontaktCloud: $error")
                finished = true
            }
        })
    }
}
