package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.Airdentify
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.DiscoveryType

import java.util.Objects

import kotlin.math.max
import kotlin.math.min

abstract class AirdentifyBase(
    val type: Type,
    private val macAddress: String,
    val id: String,
    val os: String,
    var rssi: Int,
    var txPower: Int,
    val uid: String? = null,
    var batteryPercent: Int? = null
) {
    //region Types
    enum class Type(val flag: Int) {
        /**
         * Flags are distinct bits so types can be combined into a mask; All sets every bit to
         * match any type.
         */
        Unknown(0),
        PersonId(1),
        DeviceId(1 shl 1),
        Beacon(1 shl 2),
        All(0xFFFFFFFF.toInt());

        val value = flag
    }
    //endregion

    //region Properties
    // basic
    private var _expired = false
    private var _lastSeen: Long = System.currentTimeMillis()

    /**
     * Milliseconds since the last update() call, or since construction.
     */
    internal fun lastSeen() = System.currentTimeMillis() - _lastSeen
    internal fun distance() = BleManager.calculateDistance(rssi, txPower)
    //endregion

    //region History
    private var _lastRssiValues = RssiHistory(BleManager.nearbyHistoryTimeout)
    private var _lastUpdate: Long = System.currentTimeMillis()
    private var _rssiAvgChanged = false
    private var _rssiChanged = false

    private fun lastUpdate() = System.currentTimeMillis() - _lastUpdate

    private fun rssiPercent() = BleManager.calculateRssiPercentage(rssi)
    private fun avgRssiPercent() = BleManager.calculateRssiPercentage(_lastRssiValues.avgRssi)

    private fun avgDistance() = BleManager.calculateDistance(_lastRssiValues.avgRssi, txPower)
    //endregion

    //region State
    var lostDevice = false      // device is marked as lost
    var newDevice = true        // device rediscovered
    var configPending = false
    //endregion

    init {
        // Positive tx power values are clamped to 0.
        if (txPower > 0)
            txPower = 0


        _lastRssiValues.addValue(rssi)

        // A negative battery reading means unknown and is stored as null; update() likewise
        // ignores negative values.
        if (batteryPercent != null) {
            if (batteryPercent!! < 0)
                batteryPercent = null
        }
    }

    fun update(rssi: Int, battery: Int) {
        if (_expired)
            return

        if (_lastRssiValues.addValue(rssi))
            _rssiAvgChanged = true

        if (this.rssi != rssi) {
            _rssiChanged = true
            this.rssi = rssi
        }

        if (battery >= 0)
            batteryPercent = battery

        // A device seen again after being marked lost is reported as new once more.
        if (lostDevice) {
            lostDevice = false
            newDevice = true
        }

        _lastSeen = System.currentTimeMillis()
        _lastUpdate = _lastSeen
    }

    fun calcUpdate() {
        // creates "ghost" history entries for missed scans
        val intervals = (lastSeen() / 2000).toInt()
        val min = intervals * 25 // 25 weaker for each missed 2 s scan

        var calcRssi = rssi - min

        if (_lastRssiValues.addValue(calcRssi))
            _rssiAvgChanged = true

        _lastUpdate = System.currentTimeMillis()
    }

    /**
     * Reads and clears the flag, so a change is reported only once.
     */
    fun hasAvgChanged(): Boolean {
        var res = _rssiAvgChanged

        if (_rssiAvgChanged)
            _rssiAvgChanged = false

        return res
    }

    /**
     * Clears both flags. Calling this consumes a pending change that hasAvgChanged() would
     * otherwise report.
     */
    fun hasChanged(): Boolean {
        var res = false

        if (_rssiChanged) {
            res = true
            _rssiChanged = false
        }

        if (_rssiAvgChanged) {
            res = true
            _rssiAvgChanged = false
        }

        return res
    }

    /**
     * Uses the shorter of the two timeouts; outOfTimeRange() uses the longer, so a device can be
     * expired yet still in range.
     */
    fun hasExpired(): Boolean {
        // true if the device was not recognized within the nearby timeouts
        return lastSeen() > min(BleManager.nearbyDeviceTimeout, BleManager.nearbyHistoryTimeout) || _expired
    }

    fun outOfTimeRange(): Boolean {
        return lastSeen() > max(BleManager.nearbyDeviceTimeout, BleManager.nearbyHistoryTimeout) || _expired
    }

    fun needUpdate(): Boolean {
        return lastUpdate() > UpdateTimeout
    }

    fun getCbType(dType: DiscoveryType): Airdentify {
        return Airdentify(
            id, rssi, _lastRssiValues.avgRssi, txPower, rssiPercent(), avgRssiPercent(), distance(), avgDistance(), batteryPercent,
            type, os, dType, uid, configPending, _lastSeen
        )
    }

    /**
     * Identity is type plus id; the MAC address, rssi and uid are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != this.javaClass)
            return false

        val r = other as AirdentifyBase
        return this.type == r.type && this.id == r.id
    }

    override fun hashCode(): Int {
        return Objects.hash(id, type)
    }

    override fun toString(): String {
        return toString(true)
    }

    fun toString(full: Boolean): String {
        return if (full)
            "AirdentifyBase(type=$type, id='$id', os='$os', macAddress='$macAddress', " +
                "rssi=$rssi, rssiPercent=${rssiPercent()}" +
                "txPower=$txPower, uid=$uid, distance=${distance()}, " +
                "batteryPercent=$batteryPercent, " +
                "timeStamp=${lastSeen()}, newDevice=$newDevice, lostDevice=$lostDevice)"
        else
            "os='$os', macAddress='$macAddress', " +
                "rssi=$rssi, txPower=$txPower, rssiPercent=${rssiPercent()}, " +
                "uid=$uid, distance=${distance()}, batteryPercent=$batteryPercent, timeStamp=${lastSeen()}, " +
                "newDevice=$newDevice, lostDevice=$lostDevice"
    }

    internal fun markExpired() {
        _expired = true
    }

    companion object {
        const val UpdateTimeout = 1000
    }
}

/**
 * True if this type's bit is set in flags; Unknown, with flag 0, never matches.
 */
fun AirdentifyBase.Type.isType(flags: Int) = (flag and flags) != 0

/**
 * Checked in bit order. All contains every bit, so it resolves to "iB".
 */
fun AirdentifyBase.Type.shortName(): String =
        when {
            AirdentifyBase.Type.Beacon.isType(flag) -> "iB"
            AirdentifyBase.Type.PersonId.isType(flag) -> "iD"
            AirdentifyBase.Type.DeviceId.isType(flag) -> "dV"
            else -> "??"
    }

