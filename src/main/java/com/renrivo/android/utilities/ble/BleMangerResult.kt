package com.renrivo.android.utilities.ble

/**
 * Result callback for a single operation; exactly one of onError and onSuccess is expected.
 */
interface BleMangerResult {

    /**
     * Called on error
     * @param message The error description
     * @param t an optional exception
     */
    fun onError(message : String, t : Throwable? = null)

    /**
     * Called on success
     */
    fun onSuccess()
}
