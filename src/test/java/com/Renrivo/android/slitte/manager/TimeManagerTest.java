/*
 * Checks that TimeManager's UTC time follows the offset from an NTP query and keeps its stored
 * offset when the server cannot be reached. A local NtpServer is started once per class on a free
 * UDP port with 120, the offset the first test expects, and its host and port go into system
 * properties. Each test seeds PREF_NTP_SERVERDIFF and compares the offset before and after the
 * queued queries have run.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.NTPLibrary.NTPManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.servers.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {

    private static DatagramSocket server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the probe frees it for the
        // server.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        server = NtpServer.start(port, 120);
        // Set so that the queries go to the local server.
        System.setProperty("slitte.ntp.host", "127.0.0.1");
        System.setProperty("slitte.ntp.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Seconds the manager's time is ahead of the device clock. */
    private static long offset() {
        // Both sides are in seconds; the tests compare with a delta of 1 to absorb a second
        // boundary between the two reads.
        return TimeManager.getInstance().getUTCTime() - System.currentTimeMillis() / 1000;
    }

    /** Waits for the NTP queries started so far: the executor runs its tasks in order. */
    private static void awaitQueries() throws InterruptedException {
        // Queues a marker task behind the queries; once it runs, every earlier task has finished.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.executeAsynchronous(done::countDown);
        // Fails the test instead of hanging if the queue does not drain within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void utcTimeTakesTheServersOffset() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", -3L);
        // Before the query finishes, getUTCTime uses the stored offset of -3 seconds.
        assertEquals(-3, offset(), 1);
        awaitQueries();
        // After the query, the server's 120 seconds replace the stored value.
        assertEquals(120, offset(), 1);
    }

    @Test
    public void unreachableServerKeepsTheOffset() throws Exception {
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", 45L);
        TimeManager.getInstance();
        int deadPort;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            deadPort = probe.getLocalPort();
        }
        // A just-freed port with no listener, so the query gets no answer.
        NTPManager.getInstance().setPort(deadPort);
        try {
            assertEquals(45, offset(), 1);
            awaitQueries();
            // The failed query leaves the stored 45 seconds in place.
            assertEquals(45, offset(), 1);
        } finally {
            // Restored in finally so later tests query the live server again.
            NTPManager.getInstance().setPort(server.getLocalPort());
        }
    }
}
