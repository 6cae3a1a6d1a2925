package com.renrivo.utilities.logger

import android.util.Log as AndroidLog
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.servers.LogstashServer
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LogTest {

    @Before
    @After
    fun detachAll() = Log.detachAll()

    @Test
    fun logcatReceivesLevelsChunksDataAndThrowable() {
        Log.attach(LogcatLog())
        Log.i("Tag", "hello")
        Log.v("Tag", "below the minimum level")
        Log.e("Tag", IllegalStateException("broken"), "failed", LogData().add("key", "value"))
        Log.w("Long", "x".repeat(9000))

        val tagged = ShadowLog.getLogsForTag("Tag")
        assertEquals(listOf(AndroidLog.INFO, AndroidLog.ERROR), tagged.map { it.type })
        assertEquals("hello", tagged[0].msg)
        assertTrue(tagged[1].msg.startsWith("failed\n{"))
        assertTrue(tagged[1].msg.contains("\"key\": \"value\""))
        assertTrue(tagged[1].msg.contains("IllegalStateException: broken"))
        assertEquals(listOf(4000, 4000, 1000), ShadowLog.getLogsForTag("Long").map { it.msg.length })
    }

    @Test
    fun logstashDeliversRecordsToTheServer() {
        for (gzip in listOf(true, false)) {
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
                Log.d("Net", "not sent")
                Log.w("Net", "sent", LogData().add(LogstashLog.KEY_PERSON_ID_STRING, "123-45678"))

                val lines = awaitLines(records, logstash)
                assertEquals(1, lines.size)
                val record = JSONObject(lines[0])
                assertEquals("warning", record.getString("level"))
                assertEquals("error", record.getString("log_type"))
                assertEquals("Net", record.getString("section"))
                assertEquals("sent", record.getString("message"))
                assertEquals("123-45678", record.getString("person_id"))
                assertEquals(77, record.get("location_id"))
                logstash.close()
            } finally {
                Log.detachAll()
                server.stop(0)
            }
        }
    }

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
