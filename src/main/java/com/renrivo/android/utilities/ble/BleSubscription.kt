package com.renrivo.android.utilities.ble

/**
 * Base for all subscriptions; the two flags suggest recovery actions to the caller.
 */
interface BleSubscription {

    /**
     * Called on error
     * @param message The error message
     * @param bluetoothCycle Should the bluetooth adapter be turned off and on?
     * @param phoneRestart Should the user be instructed to restart the phone?
     */
    fun onError(message : String, bluetoothCycle : Boolean = false, phoneRestart : Boolean = false)

}
