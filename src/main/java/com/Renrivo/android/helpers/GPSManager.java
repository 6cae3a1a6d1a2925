/*
 * Registers one listener with every enabled location provider and forwards each fix to the
 * caller's callback. The singleton keeps the manager and listener between calls, so
 * stopLiveLocationData can remove exactly what startLiveLocationData registered.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;

/**
 * Live position updates from the device's location providers (LocationManager), handed to one callback on the main
 * thread until they are stopped.
 */
public class GPSManager {
    private static final String TAG = "GPSManager";
    private static GPSManager INSTANCE;

    private LocationManager locationManager;
    private LocationListener listener;

    public static synchronized GPSManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new GPSManager();
        }
        return INSTANCE;
    }

    public void startLiveLocationData(IValueCallback<Location> callback) {
        // Drops any earlier listener first, so only one callback ever receives fixes.
        stopLiveLocationData();
        locationManager = (LocationManager) SlitteApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        listener = callback::callback;
        try {
            for (String provider : locationManager.getProviders(true)) {
                // Asks for at most one fix a second with no minimum distance, delivered on the
                // main looper. If a SecurityException occurs, the loop stops there, but providers
                // already registered stay registered under listener and are still removed by stop.
                locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, e, "No location permission");
        }
    }

    public void stopLiveLocationData() {
        // The null check also covers locationManager, which is unset until the first start.
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
