package com.renrivo.android.utilities.ble

/**
 * Callbacks for receiving and submitting an auth token.
 */
interface AuthTokenSubscription : BleSubscription{

    /**
     * Called when a new auth token has been received
     * @param tokenData The received data
     */
    fun onAuthTokenReceived(tokenData : ByteArray)

    /**
     * Called when the auth token has been sent
     * @param success true if it was successful
     */
    fun onAuthTokenSubmitted(success : Boolean)
}
