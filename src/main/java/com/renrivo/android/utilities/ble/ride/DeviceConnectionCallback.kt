/*
 * Listener told when a device connects or disconnects, with its name and address.
 */
package com.renrivo.android.utilities.ble.ride

interface DeviceConnectionCallback {
    fun onConnectionStateChanged(connected: Boolean, name: String, address: String)
}
