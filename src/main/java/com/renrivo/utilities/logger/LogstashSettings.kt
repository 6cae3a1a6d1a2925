package com.renrivo.utilities.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.fasterxml.jackson.annotation.JsonIgnore
import com.renrivo.utilities.helper.extensions.range
import java.io.File
import kotlin.io.FileSystemException
import kotlin.io.writeText

/**
 *
 * >>> val settings = LogstashSettings.Builder(context)
 * >>>      .setAppName("MyApp")
 * >>>      .setTeamName("MyTeam")
 * >>>      .build()
 *
 * @property serverUri address to the logstash server
 * @property user username to login to logstash server
 * @property password password to login to logstash server
 * @property appName name of the app, e.g. "Coupon Booker"
 * @property appVersion version of the app, e.g. "1.34 (234)"
 * @property teamName team-name for correct routing
 * @property machineName more detailed hardware identification, e.g. `6.0.1 M1` for Android 6.0.1 running on a Huawei Smart
 * @property identifier serial number of device, if none available android id will be used, if none of these available
 * there will be no guarantee as to which device send the log data
 * @property locationId device location for correlation with location data
 * @property defaultTag the name tag to use for log entries
 * @property minLogLevel minimal log level to send, e.g. WARN or UNKNOWN and all above them (like WARN in that case)
 * @property maxBufferTime time to buffer before sending the logs in seconds
 * @property maxBufferSize size of the buffer to reach until the logs are sent in bytes
 * @property maxQueueSize how many logs can be buffered and are awaiting delivery
 * @property disableInitLog disable log message on init complete
 */
open class LogstashSettings constructor(
    @JsonIgnore
    val serverUri: Uri,
    user: String,
    password: String,

    val appName: String,
    val appVersion: String?,
    val teamName: String,
    val machineName: String,
    val identifier: String?,
    val locationId: Int?,

    val defaultTag: String,
    val minLogLevel: Int,
    val maxBufferTime: Int,
    val maxBufferSize: Int,
    val maxQueueSize: Int,
    val compression: Boolean,

    val chatty: Boolean,
    val disableInitLog: Boolean,

    val fileBuffer: Boolean,
    @JsonIgnore
    val fileBufferLocation: File?
) {

    /**
     * The header is computed once, when the object is constructed, and user and password are not
     * kept as properties. Changing the credentials afterwards has no effect, so a new instance is
     * needed. Both branches produce the same single-line Base64 of "user:password". API 26 and up
     * use java.util.Base64; older devices use the Android encoder with NO_WRAP, so no line break
     * ends up in the header.
     */
    @JsonIgnore
    val authorizationHeader: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        "Basic " + java.util.Base64.getEncoder().encode("$user:$password".toByteArray()).toString(Charsets.UTF_8)
    } else {
        "Basic " + android.util.Base64.encodeToString("$user:$password".toByteArray(), android.util.Base64.NO_WRAP)
    }

    val serverUrl: String
        get() = serverUri.toString()

    val fileBufferDir: String?
        get() = fileBufferLocation?.absolutePath

    class Builder {
        private var chatty = false
        private var disableInitLog = false
        private var serverUri: Uri = Uri.parse("https://logs.example")
        private var password: String = "YOUR_LOGSTASH_PASSWORD"
        private var user: String = "logstash-user"

        private lateinit var appName: String
        private var appVersion: String? = null
        private lateinit var teamName: String
        private var identifier: String? = null
        private var locationId: Int? = null

        private var defaultTag: String = "App"
        private var machineName: String = Build.MODEL
        private var minLogLevel: Int? = null
        private var maxBufferTime: Int = 5 * 60
        private var maxBufferSize: Int = 1024 * 1024
        private var maxQueueSize: Int = 2500
        private var compression: Boolean = true
        private var fileBuffer: Boolean = false
        private var fileBufferLocation: File? = null

        constructor()

        /**
         * This fills appVersion and identifier from the device. Explicit setters called afterwards
         * override these values.
         */
        constructor(context: Context) : this() {
            setAppVersion(context)
            setIdentifier(context)
        }

        fun setDisableInitLog(disableInitLog: Boolean) = apply {
            this.disableInitLog = disableInitLog
        }

        fun setChatty(chatty: Boolean) = apply {
            this.chatty = chatty
        }

        /**
         * Default: https://logs.example
         */
        fun setServerUri(serverUri: String) = setServerUri(Uri.parse(serverUri))

        /**
         * Default: https://logs.example
         */
        fun setServerUri(serverUri: Uri) = apply {
            this.serverUri = serverUri
        }

        /**
         * Default: logstash-user
         */
        fun setUser(user: String) = apply {
            this.user = user
        }

        fun setPassword(password: String) = apply {
            this.password = password
        }

        /**
         * [appVersion] Version of the app e.g. 1.1.0 (11)
         */
        fun setAppVersion(appVersion: String) = apply {
            this.appVersion = appVersion
        }

        fun setAppVersion(context: Context) = apply {
            try {
                val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

                // From API 28 on, longVersionCode is used because the int versionCode is
                // deprecated there. Either way the result looks like "1.34 (234)".
                appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    "${packageInfo.versionName} (${packageInfo.longVersionCode})"
                else
                    "${packageInfo.versionName} (${packageInfo.versionCode})"

            } catch (e: PackageManager.NameNotFoundException) {
                System.err.println(e.message)
                // The fallback keeps the same "name (code)" shape, so a lookup failure never
                // leaves appVersion null when the context constructor is used.
                appVersion = "not found (0)"
            }
        }

        fun setIdentifier(identifier: String) = apply {
            this.identifier = identifier
        }

        fun setLocationId(locationId: Int) = apply {
            this.locationId = locationId
        }

        /**
         * @property appName the unique name identifying the app like 'CarPark'
         *
         * @throws IllegalStateException when [appName] is empty at build
         */
        fun setAppName(appName: String) = apply {
            this.appName = appName
        }

        @SuppressLint("HardwareIds", "MissingPermission")
        fun setIdentifier(context: Context) = apply {
            // On API 26 to 28, the hardware serial is only read when READ_PHONE_STATE is granted
            // (from API 29 on it needs a privileged permission); otherwise the ANDROID_ID is used.
            // Below API 26 the deprecated Build.SERIAL is read without any permission check.
            identifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    Build.getSerial()
                else
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                @Suppress("DEPRECATION")
                Build.SERIAL
            }
        }

        /**
         * @property teamName team-name for correct routing
         *
         * @throws IllegalStateException when [teamName] is empty at build
         */
        fun setTeamName(teamName: String) = apply {
            this.teamName = teamName
        }

        fun setDefaultTag(defaultTag: String) = apply {
            this.defaultTag = defaultTag
        }

        fun setMachineName(machineName: String) = apply {
            this.machineName = machineName
        }

        fun setMinLogLevel(minLogLevel: Int) = apply {
            // The value is passed through rangeLogLevel before it is stored. While it stays null,
            // build passes -1.
            this.minLogLevel = minLogLevel.rangeLogLevel()
        }

        fun setMaxBufferTime(maxBufferTime: Int) = apply {
            // The value is clamped to between 10 seconds and 230400 seconds (64 hours).
            this.maxBufferTime = maxBufferTime.range(10, 230400)
        }

        fun setMaxBufferSize(maxBufferSize: Int) = apply {
            // The value is clamped to between 1 KiB (1024) and 10 MiB (10485760 bytes). The
            // default is 1 MiB.
            this.maxBufferSize = maxBufferSize.range(1024, 10 * 1024 * 1024)
        }

        fun setMaxQueueSize(maxQueueSize: Int) = apply {
            // The value is clamped to between 1000 and 10000 entries. A request for 500 becomes
            // 1000.
            this.maxQueueSize = maxQueueSize.range(1000, 10000)
        }

        fun setCompression(compression: Boolean) = apply {
            this.compression = compression
        }

        fun setFileBuffer(fileBuffer: Boolean) = apply {
            this.fileBuffer = fileBuffer
        }

        /**
         * On build the directory will be created and the availability of write access will be tested.
         *
         * [build] throws [FileSystemException] when file or folder creation fails
         */
        fun setFileBufferLocation(directory: String) =
            setFileBufferLocation(File(Environment.getExternalStorageDirectory(), directory))

        /**
         * On build the directory will be created and the availability of write access will be tested.
         *
         * [build] throws [FileSystemException] when file or folder creation fails
         */
        fun setFileBufferLocation(fileBufferLocation: File) = apply {
            this.fileBufferLocation = fileBufferLocation
        }

        fun build(): LogstashSettings {
            // The appName and teamName fields are lateinit, so the isEmpty checks here only run
            // once a setter has assigned them. Build must be preceded by setAppName and
            // setTeamName.
            if (appName.isEmpty()) throw IllegalStateException("Field `appName` has to be set.")
            if (teamName.isEmpty()) throw IllegalStateException("Field `teamName` has to be set.")

            // make sure filebuffer is usable
            if (fileBuffer) {
                // file given?
                val fileBufferLocation = fileBufferLocation
                    ?: throw IllegalStateException("Field `fileBufferLocation` has to be set.")
                // exist or createable
                if (!(fileBufferLocation.exists() || fileBufferLocation.mkdirs())) {
                    // This exception is thrown when the directory is absent and mkdirs fails.
                    throw FileSystemException(
                        fileBufferLocation,
                        null,
                        "Can't create missing directory, write access granted?"
                    )
                }

                // This check runs after the existence check, because an existing plain file would
                // pass that check without mkdirs ever being called.
                if (fileBufferLocation.isFile) {
                    throw IllegalArgumentException("Field `fileBufferLocation` has to be a directory.")
                }

                // test creating a file in the filebuffer dir
                val fileName = "test-${System.currentTimeMillis()}"
                val testFile = File(fileBufferLocation, fileName)
                if (!(testFile.exists() || testFile.createNewFile())) {
                    throw FileSystemException(fileBufferLocation, null, "Can't create test file, write access granted?")
                }
                // Writing real content proves write access beyond mere file creation. The file is
                // deleted again, so nothing remains in the buffer directory.
                testFile.writeText("$appName - $appVersion\n")
                testFile.delete()
            }

            return LogstashSettings(
                serverUri = serverUri,
                user = user,
                password = password,
                appName = appName,
                appVersion = appVersion,
                teamName = teamName,
                machineName = machineName,
                identifier = identifier,
                locationId = locationId,
                defaultTag = defaultTag,
                minLogLevel = minLogLevel ?: -1,
                maxBufferTime = maxBufferTime,
                maxBufferSize = maxBufferSize,
                maxQueueSize = maxQueueSize,
                compression = compression,
                chatty = chatty,
                disableInitLog = disableInitLog,
                fileBuffer = fileBuffer,
                fileBufferLocation = fileBufferLocation
            )
        }
    }

}
