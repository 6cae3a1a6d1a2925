package com.Renrivo.android.slitte;

import android.app.Application;
import android.content.Context;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogcatLog;
import com.renrivo.utilities.logger.LogstashLog;
import com.renrivo.utilities.logger.LogstashSettings;

/**
 * The application: attaches the loggers on start and hands out the application context.
 */
public class SlitteApp extends Application {

    private static Context s_appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        s_appContext = getApplicationContext();
        Log.attach(new LogcatLog());
        // logs also go to Logstash when a server is named (-Dslitte.logstash.uri=http://host:port/)
        String logstashUri = System.getProperty("slitte.logstash.uri");
        if (logstashUri != null) {
            Log.attach(new LogstashLog(new LogstashSettings.Builder(this)
                    .setServerUri(logstashUri)
                    .setAppName(getString(R.string.app_name))
                    .setTeamName(getString(R.string.app_name))
                    .build()));
        }
    }

    public static Context getAppContext() {
        return s_appContext;
    }

    public static String getSiteID() {
        return s_appContext.getString(R.string.site_id);
    }
}
