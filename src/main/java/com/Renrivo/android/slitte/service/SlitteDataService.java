package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * Takes the app's data requests (push registration, user, suffixes, settings, tabs, ads), one intent each.
 * Loading the data from the app's servers is not part of this app yet: a request is logged and the service stops.
 */
public class SlitteDataService extends Service {
    private static final String TAG = SlitteDataService.class.getName();
    static final String EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE";
    static final String EXTRA_PARAM = "EXTRA_PARAM";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_DATA_TYPE)) {
            Log.v(TAG, "data request", new LogData()
                    .add("type", String.valueOf(intent.getSerializableExtra(EXTRA_DATA_TYPE)))
                    .add("param", intent.getIntExtra(EXTRA_PARAM, -1)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class DataIntentFactory {

        public static Intent createDataRequestIntent(Globals.eDataTypes type) {
            return new Intent(SlitteApp.getAppContext(), SlitteDataService.class).putExtra(EXTRA_DATA_TYPE, type);
        }

        public static Intent createDataRequestIntent(Globals.eDataTypes type, int param) {
            return createDataRequestIntent(type).putExtra(EXTRA_PARAM, param);
        }
    }
}
