package com.renrivo.android.utilities.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.AirdentifyBeacon
import com.renrivo.android.utilities.ble.models.AirdentifyDevice
import com.renrivo.android.utilities.ble.models.AirdentifyPerson
import com.renrivo.android.utilities.ble.models.isType
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.range
import com.renrivo.utilities.helper.extensions.toInt
import com.renrivo.utilities.helper.extensions.toUUID
import com.renrivo.utilities.logger.Log
import kotlin.math.pow

/**
 * Airdentify scanner: reads BLE advertisements (layout in the README, "Airdentify advertisement"),
 * keeps the persons, devices and beacons seen, expires them by the timeouts below and reports them
 * to every subscription. Callbacks run on the main thread.
 */
class BleManager private constructor(context: Context) {

    companion object : SingletonHolder<BleManager, Context>(::BleManager) {
        private val TAG = BleManager::class.java.name
        private const val OS_ANDROID = "android"
        /**
         * Company identifier that keys the manufacturer data holding iBeacon frames.
         */
        private const val APPLE = 0x004C

        /**
         * Milliseconds: how long rssi values count for the average, and how long a device may go
         * unseen (setDeviceLostTimeout); the shorter marks it lost, the longer drops it.
         */
        var nearbyHistoryTimeout = 10_000
        /**
         * Companion-level, so setDeviceLostTimeout changes it for the whole process.
         */
        var nearbyDeviceTimeout = 30_000
            private set

        /**
         * Null when it cannot be made (no Bluetooth LE); result, if given, hears which.
         */
        @JvmStatic
        fun tryGet(context: Context, result: BleMangerResult?): BleManager? {
            // Uses the application context, so the singleton never holds an Activity.
            val instance = tryGetInstance(context.applicationContext)
            if (instance == null) {
                Log.e(TAG, initError, "tryGet")
                result?.onError(initError?.message ?: "BleManager unavailable", initError)
            } else {
                result?.onSuccess()
            }
            return instance
        }

        /**
         * Estimated distance in meters; -1.0 when rssi or tx power is unknown (0).
         */
        @JvmStatic
        fun calculateDistance(rssi: Int, txPower: Int): Double {
            if (rssi == 0 || txPower == 0) return -1.0
            // Example: rssi -70 and txPower -59 give ratio 1.186, which is about 3.46 m. Rssi -50
            // gives ratio 0.847 and 0.847^10 ≈ 0.19 m.
            val ratio = rssi.toDouble() / txPower
            return if (ratio < 1.0) ratio.pow(10) else 0.89976 * ratio.pow(7.7095) + 0.111
        }

        /**
         * -100 dBm and below give 0, -50 dBm and above 100; an unknown rssi (0) gives 0.
         */
        @JvmStatic
        fun calculateRssiPercentage(rssi: Int): Int = if (rssi >= 0) 0 else (2 * (rssi + 100)).range(0, 100)

        /**
         * Example: major 1 and minor 42 give "1-42".
         */
        @JvmStatic
        fun formatDeviceId(major: Int, minor: Int): String = "$major-$minor"

        /**
         * The ids in an Airdentify payload: 2 bytes of BleCapabilities flags, then a 6-byte
         * scrambled person id if ADVERTISE_PERSON_ID is set, then a 10-byte scrambled device id if
         * ADVERTISE_DEVICE_ID is set.
         */
        internal fun readPayload(data: ByteArray?): List<Pair<String, AirdentifyBase.Type>> {
            val ids = ArrayList<Pair<String, AirdentifyBase.Type>>()
            // Without the 2 flag bytes there is nothing to read, so the list is empty.
            if (data == null || data.size < 2) return ids
            val flags = data.copyOfRange(0, 2)
            var offset = 2
            // Length checks skip a truncated id instead of throwing in copyOfRange. Both ids need
            // 2 + 6 + 10 = 18 bytes.
            if (BleCapabilities.ADVERTISE_PERSON_ID.hasCapability(flags) && data.size >= offset + 6) {
                ids.add(Scramble.unscramblePersonIdAdv(data.copyOfRange(offset, offset + 6)) to AirdentifyBase.Type.PersonId)
                offset += 6
            }
            if (BleCapabilities.ADVERTISE_DEVICE_ID.hasCapability(flags) && data.size >= offset + 10) {
                ids.add(Scramble.unscrambleDeviceId(data.copyOfRange(offset, offset + 10)) to AirdentifyBase.Type.DeviceId)
            }
            return ids
        }
    }

    private val adapter: BluetoothAdapter
    /**
     * Main-looper handler, so tick always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion order, so subscriptions are reported in the order they subscribed.
     */
    private val holders = LinkedHashSet<AirdentifySubscriptionHolder>()
    /**
     * Kept in discovery order. Putting an existing key keeps the stored key object and its
     * position.
     */
    private val devices = LinkedHashMap<AirdentifyBase, DiscoveryType>()
    private var scanning = false

    init {
        // Throws without LE support or without an adapter, so an instance always has an adapter.
        require(context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) { "Bluetooth LE is not supported" }
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            ?: throw IllegalStateException("No Bluetooth adapter")
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Null results are ignored.
            result?.let { onResult(it) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { onResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "onScanFailed: $errorCode")
            // Cleared so a later startScan can try again and tick stops rescheduling.
            scanning = false
            report { it.onError("BLE scan failed ($errorCode)", true, false) }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            checkDevices()
            // Rescheduled only while scanning, so the loop ends after the first run with scanning
            // false.
            if (scanning) handler.postDelayed(this, AirdentifyBase.UpdateTimeout.toLong())
        }
    }

    fun isBluetoothEnabled(): Boolean = adapter.isEnabled

    fun isScanning(): Boolean = scanning

    fun setDeviceLostTimeout(timeout: Int) {
        nearbyDeviceTimeout = timeout
    }

    /**
     * Devices seen and not lost whose type is in filter (AirdentifyBase.Type flags).
     */
    @Synchronized
    fun getCurrentDevices(filter: Int): Array<Airdentify> =
        devices.filter { (d, _) -> !d.lostDevice && d.type.isType(filter) }.map { (d, t) -> d.getCbType(t) }.toTypedArray()

    /**
     * Per-device callbacks reach the subscription only for the types in filter; startScan starts
     * the scanner if it is not running.
     */
    @Synchronized
    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean, filter: Int) {
        // Added before startScan, so this subscription also hears a start error.
        holders.add(AirdentifySubscriptionHolder(subscription, filter))
        if (startScan) startScan()
    }

    /**
     * stopScan stops the scanner once no subscription is left.
     */
    @Synchronized
    fun unsubscribeAirdentify(subscription: AirdentifySubscription, stopScan: Boolean) {
        // Removes every holder of this subscription, whatever its filter.
        holders.removeAll { it.subscription == subscription }
        // The scan keeps running while other subscriptions remain.
        if (stopScan && holders.isEmpty() && scanning) {
            scanning = false
            // Drops the pending tick. A tick already running stops rescheduling because scanning
            // is false.
            handler.removeCallbacks(tick)
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    /**
     * Called only from subscribeAirdentify, with the lock held.
     */
    private fun startScan() {
        if (scanning) return
        val scanner = adapter.bluetoothLeScanner
        if (!adapter.isEnabled || scanner == null) {
            report { it.onError("Bluetooth is disabled", true, false) }
            return
        }
        try {
            scanner.startScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, e, "startScan")
            report { it.onError("Missing Bluetooth permission: ${e.message}", false, false) }
            return
        }
        scanning = true
        handler.postDelayed(tick, AirdentifyBase.UpdateTimeout.toLong())
    }

    @Synchronized
    private fun onResult(result: ScanResult) {
        val record = result.scanRecord ?: return
        val mac = result.device.address
        // Int.MIN_VALUE means the power is not advertised. Mapping it to 0 makes calculateDistance
        // return -1.0.
        val txPower = if (record.txPowerLevel == Int.MIN_VALUE) 0 else record.txPowerLevel
        // Returns -1 when there is no battery service data; track applies only values >= 0.
        val battery = record.getServiceData(ParcelUuid(UUIDs.bleBatteryService))?.firstOrNull()?.toInt() ?: -1
        val seen = ArrayList<AirdentifyBase>()
        // One advertisement can yield both a person and a device entry for the same address.
        readPayload(record.getServiceData(ParcelUuid(UUIDs.bleAirdentifyService))).forEach { (id, type) ->
            seen.add(if (type == AirdentifyBase.Type.PersonId) AirdentifyPerson(mac, OS_ANDROID, id, result.rssi, txPower)
                     else AirdentifyDevice(mac, OS_ANDROID, id, result.rssi, txPower))
        }
        // iBeacon: 0x02 0x15, proximity UUID, major, minor, measured power
        val ib = record.getManufacturerSpecificData(APPLE)
        // Type 0x02 plus length 0x15 (21) gives 2 + 21 = 23 bytes. Byte 22 is signed, e.g. 0xC5
        // gives -59.
        if (ib != null && ib.size >= 23 && ib[0] == 0x02.toByte() && ib[1] == 0x15.toByte()) {
            seen.add(AirdentifyBeacon(mac, "", ib.copyOfRange(18, 20).toInt(), ib.copyOfRange(20, 22).toInt(),
                ib.copyOfRange(2, 18).toUUID().toString(), result.rssi, ib[22].toInt()))
        }
        // Every entry from one result gets that result's rssi and battery.
        seen.forEach { track(it, result.rssi, battery) }
    }

    private fun track(seen: AirdentifyBase, rssi: Int, battery: Int) {
        // Matched by AirdentifyBase equality. The stored instance keeps its state and the new one
        // is dropped.
        val known = devices.keys.firstOrNull { it == seen }
        if (known == null) {
            if (battery >= 0) seen.batteryPercent = battery
            // Cleared so a device is reported as discovered only once.
            seen.newDevice = false
            devices[seen] = DiscoveryType.Discovered
            report { it.onAirdentifyDiscovered(seen.id, calculateRssiPercentage(rssi), seen.type) }
        } else {
            known.update(rssi, battery)
            val again = known.newDevice
            // A known device is reported only when its values changed or it is flagged new again.
            if (!known.hasChanged() && !again) return
            known.newDevice = false
            devices[known] = if (again) DiscoveryType.Discovered else DiscoveryType.SignalChanged
            report { it.onAirdentifyUpdated(known.id, calculateRssiPercentage(rssi), known.type, known.batteryPercent) }
        }
        // The full list follows every single change.
        reportList()
    }

    /**
     * Runs every AirdentifyBase.UpdateTimeout while scanning: marks unseen devices lost, drops
     * those out of time range, and adds estimated values for devices missing from the last scans.
     */
    @Synchronized
    private fun checkDevices() {
        var changed = false
        // An explicit iterator allows removal during the walk without
        // ConcurrentModificationException.
        val entries = devices.entries.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            val d = entry.key
            // Checked before hasExpired, so a device out of range is removed even if it was never
            // marked lost.
            if (d.outOfTimeRange()) {
                d.markExpired()
                entries.remove()
                // A device already marked lost was reported then, so it is not reported again.
                if (!d.lostDevice) report { it.onAirdentifyLost(d.id, d.type) }
                changed = true
            } else if (d.hasExpired()) {
                // A lost device stays listed, but it is reported only once.
                if (d.lostDevice) continue
                d.lostDevice = true
                entry.setValue(DiscoveryType.Lost)
                report { it.onAirdentifyLost(d.id, d.type) }
                changed = true
            } else if (d.needUpdate()) {
                d.calcUpdate()
                if (!d.hasAvgChanged()) continue
                entry.setValue(DiscoveryType.SignalChanged)
                report { it.onAirdentifyUpdated(d.id, calculateRssiPercentage(d.rssi), d.type, d.batteryPercent) }
                changed = true
            }
        }
        // The list is sent once per pass, not once per device.
        if (changed) reportList()
    }

    private fun reportList() {
        val list = devices.map { (d, t) -> d.getCbType(t) }.toTypedArray()
        report { it.onAirdentifyListUpdated(list) }
    }

    private fun report(call: (AirdentifySubscriptionHolder) -> Unit) {
        // Iterates over a copy, so a subscription that unsubscribes inside its callback does not
        // break the loop.
        holders.toList().forEach(call)
    }
}
