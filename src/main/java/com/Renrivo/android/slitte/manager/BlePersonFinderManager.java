/*
 * Singleton, created on the first get, that subscribes itself to BleManager for person ids with
 * startBle and unsubscribes with stopBle. It tracks the subscription in a started flag under the
 * instance lock. Found and lost persons are only logged, and updates and list changes are ignored.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * Keeps BleManager's search for persons nearby running while the user is logged in (startBle / stopBle).
 */
public class BlePersonFinderManager implements AirdentifySubscription {
    private static final String TAG = BlePersonFinderManager.class.getName();
    private static BlePersonFinderManager INSTANCE;
    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private final Context context;
    private boolean started;

    private BlePersonFinderManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized BlePersonFinderManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BlePersonFinderManager(context);
        }
        return INSTANCE;
    }

    /**
     * Starts the person search; nothing happens without Bluetooth LE or with Bluetooth off.
     */
    public synchronized void startBle() {
        BleManager manager = BleManager.tryGet(context, null);
        // Returns early when already started, so calling twice subscribes once; without a manager,
        // or with Bluetooth off, started stays false and a later call tries again.
        if (started || manager == null || !manager.isBluetoothEnabled()) {
            return;
        }
        manager.subscribeAirdentify(this, true, AirdentifyBase.Type.PersonId.getFlag());
        started = true;
    }

    public synchronized void stopBle() {
        // The manager is looked up again rather than kept from startBle.
        BleManager manager = BleManager.tryGet(context, null);
        if (started && manager != null) {
            manager.unsubscribeAirdentify(this, true);
        }
        // Reset even when no manager was found, so the next startBle subscribes anew.
        started = false;
    }

    @Override
    public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
        Log.v(TAG, "person lost", new LogData().add("id", id));
    }

    @Override
    public void onAirdentifyUpdated(String id, int signal, AirdentifyBase.Type type, Integer batteryPercent) {
    }

    @Override
    public void onAirdentifyDiscovered(String id, int signal, AirdentifyBase.Type type) {
        Log.v(TAG, "person found", new LogData().add("id", id).add("sig", signal));
    }

    @Override
    public void onAirdentifyListUpdated(Airdentify[] list) {
    }

    @Override
    public void onError(String message, boolean bluetoothCycle, boolean phoneRestart) {
        Log.w(TAG, "person search failed: " + message);
    }
}
