package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * Automatic Airdentify: with a range above 0 BleManager searches for the persons and devices nearby and those
 * within the range (signal in percent of it) are reported here; 0 ends the search.
 */
public class AirdentifyManager implements AirdentifySubscription {
    private static final String TAG = AirdentifyManager.class.getName();
    public static final AirdentifyManager INSTANCE = new AirdentifyManager();
    private int range;

    private AirdentifyManager() {
    }

    /**
     * The callback hears false when the range could not be set (no Bluetooth LE, or Bluetooth off).
     */
    public synchronized void setAirdentifyRange(int range, IValueCallback<Boolean> callback) {
        BleManager manager = BleManager.tryGet(SlitteApp.getAppContext(), null);
        if (manager == null || !manager.isBluetoothEnabled()) {
            callback.callback(false);
            return;
        }
        // Every successful call first drops the current subscription. Only a positive range
        // subscribes again, for persons and devices together.
        manager.unsubscribeAirdentify(this, range <= 0);
        if (range > 0) {
            manager.subscribeAirdentify(this, true, AirdentifyBase.Type.PersonId.getFlag() | AirdentifyBase.Type.DeviceId.getFlag());
        }
        // The range is stored only after Bluetooth was found on. A failed call keeps the previous
        // range.
        this.range = range;
        callback.callback(true);
    }

    @Override
    public void onAirdentifyDiscovered(String id, int signal, AirdentifyBase.Type type) {
        // The threshold is 100 - range. With range 30, only signals of 70 and up are logged. With
        // range 100, every signal from 0 up is logged.
        if (signal >= 100 - range) {
            Log.v(TAG, "in range", new LogData().add("id", id).add("type", type.name()).add("sig", signal));
        }
    }

    @Override
    public void onAirdentifyUpdated(String id, int signal, AirdentifyBase.Type type, Integer batteryPercent) {
    }

    @Override
    public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
    }

    @Override
    public void onAirdentifyListUpdated(Airdentify[] list) {
    }

    @Override
    public void onError(String message, boolean bluetoothCycle, boolean phoneRestart) {
        Log.w(TAG, "Airdentify search failed: " + message);
    }
}
