package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renrivo.utilities.logger.Log;

/**
 * Started when the user logs in or out, to renew the user's QR code. The QR code is made by the app's
 * servers, which this app does not reach yet: the start is logged and the service stops.
 */
public class QRCodeUpdateService extends Service {
    private static final String TAG = QRCodeUpdateService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "qr code update");
        // Stops only if no later start has come in; START_NOT_STICKY means the system doesn't
        // restart it after killing it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
