/*
 * Robolectric test that drives BleManager end to end. It enables the shadow adapter and the
 * Bluetooth LE feature, then subscribes two Recorder instances with different type filters.
 * Hand-built advertisements go straight into the single scan callback the manager registered. A
 * phone advertising a person id and a device id, plus an iBeacon, are followed through discovery,
 * signal update and loss once the main looper runs past nearbyHistoryTimeout. Scanning must stop
 * only after the last subscriber has gone.
 */
package com.renrivo.android.utilities.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.getBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renrivo.android.utilities.ble"])
class BleManagerTest {

    /**
     * Writes each per-device callback as a readable string and keeps the latest list snapshot, so
     * order and filtering can be compared as plain lists.
     */
    class Recorder : AirdentifySubscription {
        val events = ArrayList<String>()
        var list: Array<Airdentify> = emptyArray()
        override fun onAirdentifyLost(id: String, type: Type) { events.add("lost $type $id") }
        override fun onAirdentifyUpdated(id: String, signal: Int, type: Type, batteryPercent: Int?) { events.add("updated $type $id") }
        override fun onAirdentifyDiscovered(id: String, signal: Int, type: Type) { events.add("discovered $type $id") }
        override fun onAirdentifyListUpdated(list: Array<Airdentify>) { this.list = list }
        override fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) { events.add("error $message") }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a raw advertisement in BLE AD structure form. Each part starts with its AD type byte
     * and is prefixed by its own length. The result is parsed into the ScanRecord a real scan
     * would deliver.
     */
    private fun result(mac: String, rssi: Int, vararg ad: ByteArray): ScanResult {
        val bytes = ad.fold(byteArrayOf()) { all, part -> all + byteArrayOf((part.size).toByte()) + part }
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(mac)
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0)
    }

    @Test
    fun discoversUpdatesAndLosesByFilter() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Without FEATURE_BLUETOOTH_LE, tryGet returns null even though the adapter is enabled.
        assertNull(BleManager.tryGet(context, null))      // no Bluetooth LE
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val manager = BleManager.tryGet(context, null)!!

        val all = Recorder()
        val beacons = Recorder()
        // Both subscriptions take effect at once, so the manager is already scanning.
        manager.subscribeAirdentify(all, true, Type.All.flag)
        manager.subscribeAirdentify(beacons, true, Type.Beacon.flag)
        assertTrue(manager.isScanning())

        // person + device in the Airdentify service data, battery level 80; an iBeacon
        val flags = BleCapabilities.getCapabilities(BleCapabilities.ADVERTISE_PERSON_ID.flag or BleCapabilities.ADVERTISE_DEVICE_ID.flag)
        val payload = flags + Scramble.scramblePersonIdAdv("123-45678", 6) + Scramble.scrambleDeviceId("490154203237518", 10)
        val phone = { rssi: Int -> result("00:11:22:33:44:55", rssi, byteArrayOf(0x16, 0xF0.toByte(), 0xFF.toByte()) + payload,
            byteArrayOf(0x16, 0x0F, 0x18, 80), byteArrayOf(0x0A, -59)) }
        val proximity = UUID.fromString("11111111-2222-3333-4444-555555555555").getBytes()
        // The expected id 258-7 matches the major 0x0102 and minor 0x0007 that follow the
        // proximity UUID in the iBeacon layout.
        val beacon = { rssi: Int -> result("66:77:88:99:AA:BB", rssi, byteArrayOf(0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) +
            proximity + byteArrayOf(0x01, 0x02, 0x00, 0x07, -59)) }
        // the stack hands each advertisement to the callback the manager registered
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // single() fails unless exactly one scan callback was registered, even though there are
        // two subscribers.
        val scan = { r: ScanResult -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r) }
        scan(phone(-60))
        scan(beacon(-70))

        // One phone advertisement yields two entries, person id first and device id second, while
        // the Beacon-filtered subscriber sees only the beacon.
        assertEquals(listOf("discovered PersonId 123-45678", "discovered DeviceId 490154203237518", "discovered Beacon 258-7"), all.events)
        assertEquals(listOf("discovered Beacon 258-7"), beacons.events)
        assertEquals(3, all.list.size)
        // Type flags are or-ed to request several kinds at once. The phone's battery part appears
        // on the person entry as 80.
        val people = manager.getCurrentDevices(Type.PersonId.flag or Type.DeviceId.flag)
        assertEquals(listOf("123-45678", "490154203237518"), people.map { it.id })
        assertEquals(80, people[0].battery)
        assertEquals(DiscoveryType.Discovered, people[0].dType)
        assertEquals(1, manager.getCurrentDevices(Type.Beacon.flag).size)

        all.events.clear()
        // The same devices seen again with a different RSSI are reported as updated and switch to
        // SignalChanged.
        scan(phone(-65))
        scan(beacon(-75))
        assertEquals(listOf("updated PersonId 123-45678", "updated DeviceId 490154203237518", "updated Beacon 258-7"), all.events)
        assertEquals(DiscoveryType.SignalChanged, manager.getCurrentDevices(Type.All.flag)[0].dType)

        all.events.clear()
        // With no new scans, idling 2 s past nearbyHistoryTimeout expires every device. The filter
        // compares only the lost events and ignores any others.
        ShadowLooper.idleMainLooper(BleManager.nearbyHistoryTimeout + 2000L, TimeUnit.MILLISECONDS)
        assertEquals(listOf("lost PersonId 123-45678", "lost DeviceId 490154203237518", "lost Beacon 258-7"), all.events.filter { it.startsWith("lost") })
        assertEquals("lost Beacon 258-7", beacons.events.last())
        assertEquals(0, manager.getCurrentDevices(Type.All.flag).size)
        // The last list pushed to the subscriber still holds the devices, now marked Lost,
        // although getCurrentDevices is empty.
        assertEquals(DiscoveryType.Lost, all.list[0].dType)

        // Scanning continues while any subscriber remains and stops once the last one
        // unsubscribes.
        manager.unsubscribeAirdentify(all, true)
        assertTrue(manager.isScanning())
        manager.unsubscribeAirdentify(beacons, true)
        assertFalse(manager.isScanning())
    }
}
