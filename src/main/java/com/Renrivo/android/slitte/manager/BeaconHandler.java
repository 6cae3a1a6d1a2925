/*
 * Lazily created singleton that subscribes itself to BleManager for beacon sightings on start and
 * unsubscribes on stop; the manager field doubles as the running flag. Found and lost beacons are
 * only logged, and updates and list changes are ignored.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * Scans for beacons through BleManager while started (the user has beacons, DBBeaconManager).
 */
public class BeaconHandler implements AirdentifySubscription {
    private static final String TAG = BeaconHandler.class.getName();
    private static BeaconHandler INSTANCE;
    /**
     * Non-null exactly while subscribed; start and stop both check it.
     */
    private BleManager manager;

    public static synchronized BeaconHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BeaconHandler();
        }
        return INSTANCE;
    }

    /**
     * Nothing happens without Bluetooth LE or with Bluetooth off.
     */
    public synchronized void start(Activity activity) {
        BleManager bleManager = BleManager.tryGet(activity, null);
        // A running subscription, no Bluetooth LE or Bluetooth switched off each make start return
        // at once, so repeated calls subscribe only once.
        if (manager != null || bleManager == null || !bleManager.isBluetoothEnabled()) {
            return;
        }
        manager = bleManager;
        // Only the Beacon type flag is requested.
        manager.subscribeAirdentify(this, true, AirdentifyBase.Type.Beacon.getFlag());
    }

    public synchronized void stop() {
        if (manager != null) {
            manager.unsubscribeAirdentify(this, true);
            // Cleared so that a later start can subscribe again; a second stop does nothing.
            manager = null;
        }
    }

    @Override
    public void onAirdentifyDiscovered(String id, int signal, AirdentifyBase.Type type) {
        Log.v(TAG, "beacon found", new LogData().add("id", id).add("sig", signal));
    }

    @Override
    public void onAirdentifyUpdated(String id, int signal, AirdentifyBase.Type type, Integer batteryPercent) {
    }

    @Override
    public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
        Log.v(TAG, "beacon lost", new LogData().add("id", id));
    }

    @Override
    public void onAirdentifyListUpdated(Airdentify[] list) {
    }

    @Override
    public void onError(String message, boolean bluetoothCycle, boolean phoneRestart) {
        // Errors are only logged; the manager field stays set, so the handler still counts as
        // started.
        Log.w(TAG, "beacon scan failed: " + message);
    }
}
