/*
 * Reads the adapter state through the system Bluetooth service. On request it shows the system
 * dialog to switch Bluetooth on, while a one-shot receiver waits for the STATE_ON broadcast; that
 * receiver then posts the event and unregisters itself.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * The state of the device's Bluetooth adapter; asks the user to switch it on, and posts OnBluetoothEnabledCallback
 * once it is on.
 */
public class BluetoothManager {
    private static final int REQUEST_ENABLE_BLUETOOTH = 4712;
    private static BluetoothManager INSTANCE;
    /**
     * Non-null while waiting for Bluetooth to come on.
     */
    private BroadcastReceiver stateReceiver;

    public static synchronized BluetoothManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothManager();
        }
        return INSTANCE;
    }

    private BluetoothAdapter getAdapter() {
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) SlitteApp.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service or adapter.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public synchronized void enableBluetooth(Activity activity) {
        // Repeated calls while waiting reuse the one receiver but show the dialog again each time.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // In-between states such as turning on are ignored; a missing extra reads as
                    // ERROR.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                        context.unregisterReceiver(this);
                        // Cleared so that a later enableBluetooth registers a fresh receiver.
                        stateReceiver = null;
                        EventBus.getInstance().post(new OnBluetoothEnabledCallback());
                    }
                }
            };
            // Registered on the application context, so it keeps listening after the activity is
            // gone.
            activity.getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }
}
