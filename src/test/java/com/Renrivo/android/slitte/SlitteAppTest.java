/*
 * Checks that log messages reach Robolectric's log shadow from the start, and that a LogstashLog
 * is attached only once a URI system property is set before the application's onCreate runs. The
 * test then detaches and closes that logger and clears the property, so later tests in the process
 * see neither.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogstashLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SlitteAppTest {

    @Test
    public void appAttachesLogcatAndLogstashWhenNamed() {
        Log.i("SlitteAppTest", "started");
        assertEquals("started", ShadowLog.getLogsForTag("SlitteAppTest").get(0).msg);
        assertTrue(Log.loggers().stream().noneMatch(l -> l instanceof LogstashLog));

        System.setProperty("slitte.logstash.uri", "http://127.0.0.1:9/");
        try {
            ((SlitteApp) ApplicationProvider.getApplicationContext()).onCreate();
            // get() fails the test if onCreate attached no such logger.
            Log.LogInstance logstash = Log.loggers().stream().filter(l -> l instanceof LogstashLog).findFirst().get();
            Log.detach(logstash);
            logstash.close();
        } finally {
            System.clearProperty("slitte.logstash.uri");
        }
    }
}
