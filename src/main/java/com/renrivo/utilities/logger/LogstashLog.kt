/*
 * Turns log bundles into one-line JSON objects, holds them in an in-memory queue and POSTs them in
 * batches over HTTP. Each log() call starts a LogTask that builds the JSON off the caller's thread
 * and appends its bytes through addLog. When a byte or count limit is hit, onPostExecute calls
 * sendLog. SendTaskRunnable runs every 10 seconds and on every sendLog or flush; when a trigger
 * holds it drains the queue into one SendTaskConfig. SendTask then optionally gzips the data,
 * keeps a file copy and POSTs it. The counters are updated through @Synchronized methods, and
 * flush() sets a flag that the runnable consumes.
 */
package com.renrivo.utilities.logger

import android.os.AsyncTask
import android.os.Build
import com.renrivo.utilities.helper.extensions.isNotEmpty
import com.renrivo.utilities.helper.extensions.toUUIDSafe
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.zip.GZIPOutputStream

class LogstashLog(private val settings: LogstashSettings) : Log.LogInstance() {

    /**
     * Set by flush() and cleared by SendTaskRunnable before it drains, so one send happens
     * whatever the queue size or elapsed time.
     */
    private var flush = false
    /**
     * Time in ms of the last drain; it starts at construction, so the time trigger first counts
     * from creation.
     */
    private var lastSend = System.currentTimeMillis()
    /**
     * Running byte total of queued entries, raised in addLog and lowered by readQueue through
     * decreaseLogBufferSize.
     */
    private var logBufferSize = 0
    /**
     * Number of LogTasks between onPreExecute and onPostExecute, read through areLogsInProgress.
     */
    private var logsInProgress = 0

    /**
     * Matches names that saveFile produces, such as "tmp_123-45.log": group 1 is the millisecond
     * stamp, group 2 the random part (0 to 1023 fits in four digits), group 3 the extension.
     */
    private val logFilePattern = Pattern.compile("^tmp_([0-9]+)-([0-9]{1,4})\\.((log|gz)+)$")
    /**
     * The time zone is set to UTC in init, so the literal 'Z' suffix matches the formatted time.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    /**
     * removeOnCancelPolicy exists only from API 21, so older devices skip the setter.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1024).also {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) it.removeOnCancelPolicy = true
    }
    /**
     * One runnable instance serves both the periodic schedule and every sendLog submission.
     */
    private val sendTaskRunnable: () -> Unit = SendTaskRunnable(this)
    /**
     * Each element is the UTF-8 bytes of one complete JSON entry; the concurrent queue lets
     * readQueue remove entries while LogTasks add more.
     */
    private var logQueue = ConcurrentLinkedQueue<ByteArray>()

    init {
        logTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // The first run comes 10 s after construction; these periodic runs are what make
        // maxBufferTime take effect when no limit is hit.
        scheduler.scheduleWithFixedDelay(sendTaskRunnable, 10, 10, TimeUnit.SECONDS)

        // The startup entry goes through the normal log path, so it is formatted, queued and sent
        // like any other bundle.
        if (!settings.disableInitLog) {
            log(Log.LogInstance.LogBundle(android.util.Log.INFO, System.currentTimeMillis(),
                    "LogstashLog",
                    "logger instance created",
                    null,
                    LogData()
                            .add("settings", settings)
                            .add(KEY_CONTEXT_ID_UUID, "7A34588D-8F50-4173-A695-E7C91F8369FA")
                            .add(KEY_CUSTOM_TEXT_STRING, "2.0.0")
                            .add(KEY_CUSTOM_NUMBER_NUM, "207".toInt())
            ))
        }
    }

    /**
     * Every call creates a new AsyncTask, because an AsyncTask instance can be executed only once.
     */
    override fun log(bundle: Log.LogInstance.LogBundle) {
        LogTask(this).execute(bundle)
    }

    /**
     * If this instance's minimum equals the global Log.minLogLevel, the base class decides;
     * otherwise only the own threshold counts, e.g. settings 5 and global 3 reject level 4.
     */
    override fun isLoggable(level: Int): Boolean {
        return when (settings.minLogLevel == Log.minLogLevel) {
            true -> super.isLoggable(level)
            false -> level >= settings.minLogLevel
        }
    }

    /**
     * The flag makes the runnable send even below the limits; with an empty queue the flag is just
     * cleared and nothing is sent.
     */
    @Synchronized
    override fun flush() {
        flush = true
        sendLog()
    }

    /**
     * The flush run is submitted before shutdown, so it still executes, while the periodic
     * schedule stops.
     */
    override fun close() {
        flush()
        scheduler.shutdown()
    }

    /**
     * Only submits the runnable; whether anything is sent is decided there.
     */
    private fun sendLog() {
        debugPrint("sendLog - flush: $flush - active: ${scheduler.activeCount} - queue: ${scheduler.queue.size} - completed: ${scheduler.completedTaskCount}")
        scheduler.execute(sendTaskRunnable)
    }

    @Synchronized
    private fun addLog(content: String): Boolean {
        val data = content.toByteArray()
        logQueue.add(data)
        increaseLogBufferSize(data.size)
        return logBufferSize >= settings.maxBufferSize || logQueue.size > settings.maxQueueSize
    }

    @Synchronized
    private fun increaseLogsInProgress() {
        logsInProgress++
    }

    @Synchronized
    private fun decreaseLogsInProgress() {
        // Never lets the counter drop below zero.
        if (logsInProgress > 0) logsInProgress--
    }

    @Synchronized
    private fun increaseLogBufferSize(size: Int) {
        logBufferSize += size
    }

    @Synchronized
    fun decreaseLogBufferSize(size: Int) {
        logBufferSize -= size
        // Clamped so that subtracting more than was counted leaves zero.
        if (logBufferSize < 0) logBufferSize = 0
    }

    @Synchronized
    fun areLogsInProgress(): Boolean {
        return logsInProgress > 0
    }

    /**
     * Writes to stdout only when settings.chatty is set.
     */
    fun debugPrint(text: String) {
        if (settings.chatty) println(text)
    }

    /**
     * Builds one JSON object from a bundle in the background and queues it; the Boolean result
     * says whether a send is due.
     */
    private class LogTask(private val instance: LogstashLog) : AsyncTask<Log.LogInstance.LogBundle, Unit, Boolean>() {

        override fun doInBackground(vararg params: Log.LogInstance.LogBundle?): Boolean {
            // Exactly one bundle per task; anything else queues nothing and returns false.
            if (params.size != 1) return false

            val bundle: Log.LogInstance.LogBundle = params[0]!!

            // Only an initial capacity guess; the builder grows past it if the entry is longer.
            val exceptionSize = if (bundle.throwable!=null) 2048 else 0
            val dataSize = if (bundle.data!=null) 1024 else 0
            val size = exceptionSize+dataSize+512
            val builder = StringBuilder(size)

            builder.append("{\"@logtime\":\"" + getLogTime(bundle.timeStamp) + "\"")
            builder.append(",\"log_type\":\"" + getLogType(bundle.level) + "\",\"level\":\"" + getLogLevel(bundle.level) + "\"")
            builder.append(",\"section\":\"${bundle.tag ?: instance.settings.defaultTag}\"")
            builder.append(",\"app_name\":\"${instance.settings.appName}\",\"app_version\":\"${instance.settings.appVersion ?: "unknown"}\"")
            builder.append(",\"team\":\"${instance.settings.teamName}\",\"machine_name\":\"${instance.settings.machineName}\"")

            if (!bundle.message.isNullOrEmpty()) {
                builder.append(",\"message\":\"" + bundle.message.safeJson() + "\"")
            }

            val ex = bundle.throwable
            if (ex != null) {
                builder.append(",\"ex_data\":{")
                builder.append("\"message\": \"${ex.message?.safeJson()}\",")
                builder.append("\"stack_trace\": \"TEST\",")
                builder.append("\"stack_trace\": \"${ex.getStackTraceString().safeJson()}\",")
                builder.append("\"type\": \"${ex.javaClass.simpleName}\"}")
            }

            val data = bundle.data
            if (data != null) {
                // The identifier and location from settings are written into the bundle's own data
                // map, and only when that key is missing, so a per-call value wins.
                if (!instance.settings.identifier.isNullOrEmpty() && data[KEY_IDENTIFIER_STRING] == null) {
                    data[KEY_IDENTIFIER_STRING] = instance.settings.identifier
                }

                if (instance.settings.locationId != null && data[KEY_LOCATION_ID_INT] == null) {
                    data[KEY_LOCATION_ID_INT] = instance.settings.locationId
                }

                // Keys that isSpecialKey returns -1 for are collected here; keys returning 0 are
                // dropped entirely.
                val rest = HashMap<String, Any?>(data.size)
                for (entry in data) {
                    val key = entry.key
                    val value = entry.value
                    when (isSpecialKey(key, value)) {
                        -1 -> rest[key] = value
                        0 -> { }
                        // A type 1 value is written unquoted as a raw JSON number; a type 2 value
                        // is quoted and escaped.
                        1 -> builder.append(",\"$key\":$value")
                        2 -> builder.append(",\"$key\":\"${value.toString().safeJson()}\"")
                    }
                }

                if (rest.isNotEmpty()) {
                    // The leftover map is serialized with toJson(true), then escaped, so the whole
                    // map travels as one string field "data".
                    builder.append(",\"data\":\"" + rest.toJson(true).safeJson() + "\"")
                }

            } else {
                // Without data, these go straight into the JSON; location_id is quoted here, while
                // on the data path an Int value is written as a bare number.
                if (!instance.settings.identifier.isNullOrEmpty()) {
                    builder.append(",\"identifier\":\"${instance.settings.identifier?.safeJson()}\"")
                }

                if (instance.settings.locationId != null) {
                    builder.append(",\"location_id\":\"${instance.settings.locationId}\"")
                }
            }

            builder.append("}")

            // The addLog result is handed to onPostExecute and decides whether sendLog runs.
            return instance.addLog(builder.toString())
        }

        override fun onPreExecute() {
            instance.increaseLogsInProgress()
        }

        /**
         * Runs after doInBackground; a true result starts a send right away instead of waiting for
         * the next 10 s run.
         */
        override fun onPostExecute(result: Boolean) {
            instance.decreaseLogsInProgress()
            if (result) instance.sendLog()
        }

        private fun getLogTime(ts: Long): String {
            return instance.logTimeFormat.format(Date(ts))
        }

        /**
         * DEBUG and any unlisted level fall through to "debug".
         */
        private fun getLogLevel(level: Int): String {
            return when(level) {
                android.util.Log.VERBOSE -> "trace"
                android.util.Log.INFO -> "info"
                android.util.Log.WARN -> "warning"
                android.util.Log.ERROR -> "error"
                android.util.Log.ASSERT -> "critical"
                else -> "debug"
            }
        }

        /**
         * WARN and higher count as "error" type; all other levels are "base".
         */
        private fun getLogType(level: Int): String {
            return when(level) {
                android.util.Log.WARN,
                android.util.Log.ERROR,
                android.util.Log.ASSERT -> "error"
                else -> "base"
            }
        }

    }

    /**
     * Carries one drained batch; readQueue fills both save flags from settings.fileBuffer.
     */
    private class SendTaskConfig(val saveOnFail: Boolean,
                                 val saveBeforeSend: Boolean,
                                 val isCompressed: Boolean,
                                 val data: ByteArray)

    /**
     * Sends one batch by HTTP POST, keeping a file copy on disk if settings allow.
     */
    private class SendTask(private val instance: LogstashLog) : AsyncTask<SendTaskConfig, Unit, Boolean>() {

        override fun doInBackground(vararg params: SendTaskConfig?): Boolean {
            val start = System.currentTimeMillis()

            instance.debugPrint("SendTask start")

            val config = params[0]!!
            val saveBackup = config.saveOnFail
            val saveBeforeSend = config.saveBeforeSend
            val compressed = config.isCompressed
            // first is true only if gzip succeeded; second is the body that is actually sent.
            val data: Pair<Boolean, ByteArray> =
                    if (config.isCompressed) compressData(config.data)
                    else Pair(false, config.data)

            // Writing the copy before sending means it survives if the process dies mid-send; it
            // is deleted only after a 200 response.
            val file: File? = if (saveBeforeSend) saveFile(data) else null

            try {
                val connection = URL(instance.settings.serverUri.toString()).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.requestMethod = "POST"
                // Fixed-length streaming needs the exact byte count of the final, possibly
                // compressed body.
                connection.setFixedLengthStreamingMode(data.second.size)
                connection.setRequestProperty("Authorization", instance.settings.authorizationHeader)
                connection.setRequestProperty("Content-Type", "application/json")
                if (data.first || compressed) connection.setRequestProperty("Content-Encoding", "gzip")
                connection.connect()

                // send data
                connection.outputStream.use { outputStream ->
                    outputStream.write(data.second)
                }

                // check response
                try {
                    val time = System.currentTimeMillis() - start
                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // takes the failure path.
                    val statusCode = connection.responseCode
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        System.err.println("LogstashLog send log failed - statusCode: ${connection.responseCode} (${connection.responseMessage}) - time: $time ms")
                        // Saves on failure only when no pre-send copy exists, so the batch is
                        // never written twice.
                        if (saveBackup && file == null) saveFile(data)
                    } else {
                        instance.debugPrint("LogstashLog send log success - time: $time ms")
                        if (saveBeforeSend && file!=null) {
                            try { file.delete() } catch (ex: Exception) { System.err.println("Deleting file buffer failed:\n ${ex.printStackTrace()}") }
                        }
                        instance.debugPrint("SendTask finished (true) - time: ${System.currentTimeMillis() - start}) ms")
                        return true
                    }
                } finally {
                    // An error status makes inputStream throw; disconnect still runs.
                    try { connection.inputStream.close() } catch (ex: Exception) { }
                    connection.disconnect()
                }

            } catch (ex: Exception) {
                System.err.println("LogstashLog send log failed with exception: \"${ex.message}\"")
                // An exception anywhere in the request gets the same fallback save as a bad
                // status.
                if (saveBackup && file == null) saveFile(data)
            }

            instance.debugPrint("SendTask finished (false) - time: ${System.currentTimeMillis() - start}) ms")
            return false
        }

        /**
         * On any exception it returns the original bytes with first=false, so saveFile then names
         * the copy ".log".
         */
        private fun compressData(data: ByteArray): Pair<Boolean, ByteArray> {
            return try {
                val inputLength = data.size
                val output = ByteArrayOutputStream(inputLength)
                // The gzip stream is closed inside the block, which writes the gzip trailer before
                // toByteArray reads the output.
                output.use { stream ->
                    GZIPOutputStream(stream).use { gzipStream ->
                        gzipStream.write(data)
                    }
                }
                Pair(true, output.toByteArray())
            } catch (ex: Exception) {
                System.err.println(ex.message)
                Pair(false, data)
            }
        }

        /**
         * Returns null when file buffering is off or the write fails; otherwise writes into
         * fileBufferLocation a name like tmp_<ms>-<0..1023>.gz or .log, matching logFilePattern.
         */
        private fun saveFile(data: Pair<Boolean, ByteArray>): File? {
            if (!instance.settings.fileBuffer) return null
            return try {

                val ts = System.currentTimeMillis()
                val extension = when(data.first) { true -> "gz"; false -> "log" }

                val file = File(instance.settings.fileBufferLocation,
                        "tmp_$ts-${Random(ts).nextInt(1024)}.$extension")

                file.writeBytes(data.second)

                return file

            } catch (ex: Exception) {
                System.err.println("LogstashLog save file failed with exception: ${ex.message}")
                System.err.println(ex.message)
                null
            }
        }

    }

    companion object {

        const val KEY_EVENT_ID_INT = "event_id"
        const val KEY_CUSTOM_NUMBER_NUM = "custom_number"
        const val KEY_CUSTOM_TEXT_STRING = "custom_text"
        const val KEY_REQUEST_ID_UUID = "req_guid"
        const val KEY_CONTEXT_ID_UUID = "ctx_guid"
        const val KEY_LOCATION_ID_INT = "location_id"
        const val KEY_IDENTIFIER_STRING = "identifier"
        const val KEY_PERSON_ID_STRING = "person_id"
        const val KEY_REMOTE_IP_STRING = "remote_ip"
        const val KEY_USER_ID_INT = "user_id"

        @JvmStatic
        fun isSpecialKey(key: String, value: Any?): Int {

            when (key) {
                // additional properties
                KEY_LOCATION_ID_INT,
                KEY_EVENT_ID_INT,
                KEY_USER_ID_INT -> return if (value is Int) 1 else 0

                KEY_CUSTOM_NUMBER_NUM -> return if (value is Number) 1 else 0

                // string properties
                KEY_REMOTE_IP_STRING,
                KEY_PERSON_ID_STRING,
                KEY_IDENTIFIER_STRING,
                KEY_CUSTOM_TEXT_STRING -> return if (value !is String || value.isEmpty()) 0 else 2

                // uuid properties
                KEY_REQUEST_ID_UUID,
                KEY_CONTEXT_ID_UUID -> return if ((value is UUID && value.isNotEmpty) ||
                        (value is String && value.toUUIDSafe().isNotEmpty)) 2 else 0
            }

            return -1
        }

    }

    /**
     * Decides on each scheduler run whether to drain the queue, and starts a SendTask when it
     * does.
     */
    private class SendTaskRunnable(private val logstashLog: LogstashLog) : ()->Unit {

        override operator fun invoke() {

            val currentTimeMillis = System.currentTimeMillis()
            // diff is in ms while maxBufferTime is in seconds; with maxBufferTime 30 the time
            // trigger holds once diff reaches 30000.
            val diff = currentTimeMillis - logstashLog.lastSend

            // Sending is skipped unless one of three holds: the queue has reached maxQueueSize, a
            // flush was requested, or maxBufferTime is positive and at least that many seconds
            // have passed since lastSend. A maxBufferTime of zero or less turns off the time
            // trigger.
            if (logstashLog.logQueue.size < logstashLog.settings.maxQueueSize &&
                    logstashLog.flush.not() &&
                    !(logstashLog.settings.maxBufferTime * 1000L in 1 .. diff)) {
                return
            }

            // Cleared before draining, so a flush() that arrives during the drain triggers another
            // send.
            logstashLog.flush = false

            if (logstashLog.logQueue.isNotEmpty()) {
                SendTask(logstashLog).execute(readQueue())
            }
        }

        /**
         * Removes each entry as it is read, so entries added during the loop may or may not go
         * into this batch; the rest wait for a later run.
         */
        private fun readQueue(): SendTaskConfig {
            // Set before draining, so the time trigger counts from the start of this batch.
            logstashLog.lastSend = System.currentTimeMillis()

            val buffer = StringBuilder(logstashLog.logBufferSize)
            var len = 0

            for (data in logstashLog.logQueue) {
                // An entry another run removed first is left to that run.
                if (!logstashLog.logQueue.remove(data)) continue
                // Entries are joined as they are, with no separator between JSON objects.
                buffer.append(data.toString(Charsets.UTF_8))
                len += data.size
            }

            // Subtracts exactly the bytes taken, e.g. entries of 100 and 200 bytes lower the total
            // by 300 and leave bytes added meanwhile counted.
            logstashLog.decreaseLogBufferSize(len)
            logstashLog.debugPrint("readQueue size: $len, #${buffer.length}")

            return SendTaskConfig(logstashLog.settings.fileBuffer,
                    logstashLog.settings.fileBuffer,
                    logstashLog.settings.compression,
                    buffer.toString().toByteArray())
        }

    }

}
