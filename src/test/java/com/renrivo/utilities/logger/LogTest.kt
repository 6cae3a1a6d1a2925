/*
 * Robolectric tests for the shared Log facade and its sinks: logcat levels and chunking, delivery
 * to a local logstash stub server with and without gzip, backup files kept when sends fail, JSON
 * escaping of maps, and the device identifier read from settings. Each test attaches sinks to the
 * static Log, so detachAll runs around every test to keep sinks from leaking between tests.
 * Delivery is asynchronous, so the network tests poll: they idle the main looper and call flush,
 * then check the server's records file or the buffer directory.
 */
package com.renrivo.utilities.logger

import android.Manifest
import android.app.Application
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log as AndroidLog
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.servers.LogstashServer
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogTest {

    /**
     * Runs both before and after each test, so a sink left by a failed test never reaches the next
     * one.
     */
    @Before
    @After
    fun detachAll() = Log.detachAll()

    @Test
    fun logcatReceivesLevelsChunksDataAndThrowable() {
        Log.attach(LogcatLog())
        Log.i("Tag", "hello")
        // The assertion below expects only INFO and ERROR for this tag, so this VERBOSE entry must
        // be filtered out.
        Log.v("Tag", "below the minimum level")
        Log.e("Tag", IllegalStateException("broken"), "failed", LogData().add("key", "value"))
        // 9000 characters must arrive as three entries of 4000, 4000 and 1000, so long messages
        // are split into chunks of at most 4000.
        Log.w("Long", "x".repeat(9000))

        val tagged = ShadowLog.getLogsForTag("Tag")
        assertEquals(listOf(AndroidLog.INFO, AndroidLog.ERROR), tagged.map { it.type })
        assertEquals("hello", tagged[0].msg)
        // The error entry is the message, a newline, then the data as pretty-printed JSON, with
        // the throwable's text also included.
        assertTrue(tagged[1].msg.startsWith("failed\n{"))
        assertTrue(tagged[1].msg.contains("\"key\": \"value\""))
        assertTrue(tagged[1].msg.contains("IllegalStateException: broken"))
        assertEquals(listOf(4000, 4000, 1000), ShadowLog.getLogsForTag("Long").map { it.msg.length })
    }

    @Test
    fun logstashDeliversRecordsToTheServer() {
        for (gzip in listOf(true, false)) {
            // Binding port 0 picks a free port, and the socket is closed at once so the stub
            // server can take that port.
            val port = ServerSocket(0).use { it.localPort }
            val records = Files.createTempFile("logstash", ".txt")
            val server = LogstashServer.start(port, "user", "secret", records)
            try {
                val settings = LogstashSettings.Builder()
                        .setServerUri("http://127.0.0.1:$port/")
                        .setUser("user").setPassword("secret")
                        .setAppName("App").setTeamName("Team")
                        .setLocationId(77)
                        .setMinLogLevel(AndroidLog.INFO)
                        .setCompression(gzip)
                        .setDisableInitLog(true)
                        .build()
                val logstash = LogstashLog(settings)
                Log.attach(logstash)
                // DEBUG is below the INFO minimum set above, so the warning is the only record
                // expected.
                Log.d("Net", "not sent")
                Log.w("Net", "sent", LogData().add(LogstashLog.KEY_PERSON_ID_STRING, "123-45678")
                        .add(LogstashLog.KEY_CUSTOM_TEXT_STRING, "say \"hi\" \\o/"))

                val lines = awaitLines(records, logstash)
                assertEquals(1, lines.size)
                val record = JSONObject(lines[0])
                assertEquals("warning", record.getString("level"))
                // A warning is expected to carry log_type "error", not "warning".
                assertEquals("error", record.getString("log_type"))
                assertEquals("Net", record.getString("section"))
                assertEquals("sent", record.getString("message"))
                assertEquals("123-45678", record.getString("person_id"))
                assertEquals("say \"hi\" \\o/", record.getString("custom_text"))
                // location_id must stay a JSON number, not a string.
                assertEquals(77, record.get("location_id"))
                logstash.close()
            } finally {
                Log.detachAll()
                server.stop(0)
            }
        }
    }

    @Test
    fun failedSendsKeepOneBackupAndReleaseTheConnection() {
        val dir = Files.createTempDirectory("logbuffer").toFile()
        ServerSocket(0).use { server ->
            val logstash = LogstashLog(LogstashSettings.Builder().setServerUri("http://127.0.0.1:${server.localPort}/")
                    .setAppName("App").setTeamName("Team").setDisableInitLog(true)
                    .setFileBuffer(true).setFileBufferLocation(dir).build())
            Log.attach(logstash)
            // A 100 ms accept timeout lets each attempt return null, so the loop below keeps
            // idling and flushing for up to 100 tries.
            server.soTimeout = 100
            // an error status, then a connection dropped before any answer
            for ((answer, files) in listOf("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror" to 1, "" to 2)) {
                Log.w("Net", "not delivered")
                val socket = (0 until 100).firstNotNullOf {
                    ShadowLooper.idleMainLooper()
                    logstash.flush()
                    try { server.accept() } catch (e: SocketTimeoutException) { null }
                }
                socket.use {
                    Thread.sleep(5)
                    it.getOutputStream().write(answer.toByteArray())
                    it.soTimeout = 3000
                    // If the client kept the connection open, this read would throw after 3000 ms
                    // and fail the test.
                    if (answer.isNotEmpty()) it.getInputStream().readBytes() // ends once the client disconnects
                }
                // Queues an empty task on AsyncTask's serial executor and waits up to 5 s for it,
                // so tasks submitted there earlier have finished before the files are counted.
                val done = CountDownLatch(1)
                AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
                done.await(5, TimeUnit.SECONDS)
                assertEquals(files, dir.list()!!.size)
            }
        }
    }

    @Test
    fun mapValuesAreEscapedInJson() {
        val text = "say \"hi\" \\o/\n"
        // Parsing the toJson(true) output back must return the exact string, including its quotes,
        // backslash and newline.
        assertEquals(text, JSONObject(mapOf("text" to text).toJson(true)).getString("text"))
    }

    @Test
    fun identifierOnNewerAndroidIsTheAndroidId() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // With READ_PHONE_STATE granted, the identifier must be the ANDROID_ID setting, unchanged.
        assertEquals("a1b2c3", LogstashSettings.Builder(context).setAppName("App").setTeamName("Team").build().identifier)
    }

    /**
     * Polls until millis runs out. Each round idles the main looper, flushes, sleeps 100 ms and
     * reads the file. It returns the first non-empty result, or an empty list on timeout, so the
     * caller's size check fails.
     */
    private fun awaitLines(records: java.nio.file.Path, logstash: LogstashLog, millis: Long = 10000): List<String> {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            logstash.flush()
            Thread.sleep(100)
            val lines = Files.readAllLines(records)
            if (lines.isNotEmpty()) return lines
        }
        return emptyList()
    }
}
