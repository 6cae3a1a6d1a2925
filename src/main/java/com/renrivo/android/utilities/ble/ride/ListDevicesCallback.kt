/*
 * Receives each Bluetooth device found, or an error message instead.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothDevice

interface ListDevicesCallback {
    fun onError(msg: String)
    fun onResult(device: BluetoothDevice)
}
