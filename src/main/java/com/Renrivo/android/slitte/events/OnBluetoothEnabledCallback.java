package com.Renrivo.android.slitte.events;

/**
 * Posted on the app's bus when Bluetooth has been switched on.
 */
public class OnBluetoothEnabledCallback {
}
