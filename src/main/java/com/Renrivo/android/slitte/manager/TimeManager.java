/*
 * Returns the current time in seconds, corrected by a server offset that is measured over NTP and
 * saved in preferences. Each getUTCTime call starts a background NTP query. When that query
 * reports a SERVER state, the model's diff is stored under PREF_NTP_SERVERDIFF. The call itself
 * returns at once, using whatever diff was stored earlier, or 0 if none was.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.NTPLibrary.NTPManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;

/**
 * TimeManager for getting the current time
 *
 */

public class TimeManager {

    private static final String NTP_HOST = "time-server.example";
    private static final int NTP_PORT = 123;

    private static TimeManager INSTANCE;

    // Tag for debugging
    private static final String TAG = TimeManager.class.getName();

    private TimeManager() {
        // Set NTP host & port
        NTPManager.getInstance().setHost(System.getProperty("slitte.ntp.host", "pool.ntp.org"));
        NTPManager.getInstance().setPort(Integer.getInteger("slitte.ntp.port", NTP_PORT));
    }

    public static TimeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimeManager();
        }
        return INSTANCE;
    }

    public long getUTCTime() {
        Log.v(TAG, "getUTCTime");
        TaskExecutor.executeAsynchronous(new Runnable() {
            @Override
            public void run() {
                NTPManager.NTPSTATE state = NTPManager.getInstance().getTime();
                // Only a SERVER state updates the saved diff; any other state keeps the previous
                // one.
                if (state == NTPManager.NTPSTATE.SERVER) {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", NTPManager.getInstance().getModel().getDiff());
                }
            }
        });
        // Local seconds plus the stored diff: 12,345,678 ms gives 12,345 s, and with a stored diff
        // of 3 the result is 12,348. Because the refresh above runs asynchronously, this call may
        // still use the older diff.
        return System.currentTimeMillis() / 1000 + Preferences.getPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", 0L);
    }

}
