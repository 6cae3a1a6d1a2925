/*
 * Robolectric test that walks RideManager through a telemetry device and a battery device.
 * connect() sets up a shadow GATT with the given service and characteristic values. It wraps
 * RideManager's callback so every read and every notification enable is logged before being passed
 * on, then simulates the connection. The expected lists fix the order RideManager keeps: read each
 * characteristic and report it, then enable notifications, and only then report the connection.
 * Later the test pushes notifications through notify(), checks the command bytes written to the
 * motor, drops the battery connection, and feeds one scan result to scanForDevices.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renrivo.android.utilities.ble.UUIDs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RideManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A single log for GATT steps and state callbacks, so one list shows how the two interleave.
     */
    private val events = ArrayList<String>()
    /**
     * Readable names for characteristic UUIDs in the logged GATT steps. An unmapped UUID would
     * print as null.
     */
    private val names = mapOf(UUIDs.bleRideChrOdo to "odo", UUIDs.bleRideChrSpeed to "speed", UUIDs.bleRideChrPower to "power",
        UUIDs.bleRideChrIndicators to "indicators", UUIDs.bleRideChrDrive to "drive", UUIDs.bleRideChrAux to "aux",
        UUIDs.bleBatteryChrPercentage to "percent", UUIDs.bleRideChrBatVoltage to "voltage")

    /**
     * One object serves as both state and connection callback. It is registered with RideManager
     * and passed to each connectToDevice, and it writes every callback as a string.
     */
    private val state = object : DeviceStateCallback, DeviceConnectionCallback {
        override fun onPowerStateChange(on: Boolean) { events.add("power $on") }
        override fun onSpeedChange(speed: Int) { events.add("speed $speed") }
        override fun onDriveStateChange(state: DriveState) { events.add("drive $state") }
        override fun onOdometerChanged(odo_meters: Int, trip_meters: Int, working_hours: Int) { events.add("odo $odo_meters $trip_meters $working_hours") }
        override fun onAuxStateChanged(parkingLights: Boolean, lowBeam: Boolean, speedLimit: Boolean, heater: Boolean, hazardLights: Boolean) {
            events.add("aux $parkingLights $lowBeam $speedLimit $heater $hazardLights")
        }
        override fun onBatteryStateChanged(batteryVoltage: Int, batteryPercentage: Int) { events.add("battery $batteryVoltage $batteryPercentage") }
        override fun onIndicatorChanged(breakFluid: Boolean, turnIndicatorRight: Boolean, turnIndicatorLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handBreak: Boolean, motorTemp: Boolean) {
            events.add("indicators $breakFluid $turnIndicatorRight $turnIndicatorLeft $highBeam $lowBeam $handBreak $motorTemp")
        }
        override fun onConnectionStateChanged(connected: Boolean, name: String, address: String) { events.add("connected $connected $name") }
    }

    /** Connects a device offering svc; the GATT steps RideManager takes are recorded on their way to its callback. */
    private fun connect(rm: RideManager, mac: String, svc: UUID, vararg chars: Pair<UUID, ByteArray>): BluetoothGatt {
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(mac)
        // The name is the last two MAC characters, which is what the connected event reports, for
        // example 01.
        shadowOf(device).setName(mac.takeLast(2))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        rm.connectToDevice(device, state)
        // connectToDevice must have opened exactly one GATT on the device, or single() fails.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.single())
        gatt.addDiscoverableService(BluetoothGattService(svc, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            chars.forEach { (uuid, value) ->
                addCharacteristic(BluetoothGattCharacteristic(uuid, 0x1A, 0x11).apply {   // read, write, notify
                    this.value = value
                    // Each characteristic gets a client characteristic configuration descriptor.
                    // The logged descriptor writes show RideManager writing
                    // ENABLE_NOTIFICATION_VALUE there.
                    addDescriptor(BluetoothGattDescriptor(UUIDs.bleClientCharacteristicConfigUUID, 0x10))
                })
            }
        })
        // The wrapper is installed before the connection is simulated, so the whole setup chain
        // passes through it. The logging overrides add their event before forwarding, so a read
        // appears ahead of the state change it causes.
        val inner = gatt.gattCallback
        gatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) = inner.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) = inner.onServicesDiscovered(g, status)
            override fun onCharacteristicRead(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                events.add("read ${names[c!!.uuid]}")
                inner.onCharacteristicRead(g, c, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) {
                events.add("notify ${names[d!!.characteristic.uuid]} ${d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)}")
                inner.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicChanged(g: BluetoothGatt?, c: BluetoothGattCharacteristic?) = inner.onCharacteristicChanged(g, c)
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) = inner.onCharacteristicWrite(g, c, status)
        })
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Returns the BluetoothGatt itself rather than its shadow, so notify() can look up
        // services on it.
        return shadowOf(device).bluetoothGatts.single()
    }

    /**
     * Clears the log and sets the characteristic value from the given ints, each taken as one
     * byte. It then calls the installed callback directly, as a notification would, and returns
     * only the events that call caused.
     */
    private fun notify(gatt: BluetoothGatt, svc: UUID, chr: UUID, vararg value: Int): List<String> {
        events.clear()
        val c = gatt.getService(svc).getCharacteristic(chr)
        c.value = ByteArray(value.size) { value[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c)
        return events.toList()
    }

    @Test
    fun setupChainNotificationsAndCommands() {
        shadowOf((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val rm = RideManager.get(context)
        rm.registerStateCallback(state)

        val motor = connect(rm, "00:11:22:33:44:01", UUIDs.bleRideSvcTelemetry,
            UUIDs.bleRideChrOdo to ByteArray(14), UUIDs.bleRideChrSpeed to byteArrayOf(12), UUIDs.bleRideChrPower to byteArrayOf(1),
            UUIDs.bleRideChrIndicators to byteArrayOf(0x21, 0), UUIDs.bleRideChrDrive to byteArrayOf(1), UUIDs.bleRideChrAux to byteArrayOf(3))
        // The all-zero 14-byte odo value reports zeros and a battery voltage of 0, with -1 for the
        // percentage not yet known. Indicators 0x21 sets bits 0 and 5, giving the first and sixth
        // flags. Aux 3 sets the first two flags, and drive 1 is Forward.
        assertEquals(listOf("read odo", "odo 0 0 0", "battery 0 -1", "read speed", "speed 12", "read power", "power true",
            "read indicators", "indicators true false false false false true false", "read drive", "drive Forward", "read aux", "aux true true false false false",
            "notify odo true", "notify speed true", "notify power true", "notify indicators true", "notify drive true", "notify aux true",
            "connected true 01"), events)

        events.clear()
        val battery = connect(rm, "00:11:22:33:44:02", UUIDs.bleBatteryService, UUIDs.bleBatteryChrPercentage to byteArrayOf(77), UUIDs.bleRideChrBatVoltage to byteArrayOf(0x0C, 0x80.toByte()))
        // The percentage 77 is reported first with the voltage still -1. Then voltage bytes 0x0C
        // 0x80 read big-endian as 3200.
        assertEquals(listOf("read percent", "battery -1 77", "read voltage", "battery 3200 77", "notify percent true", "notify voltage true", "connected true 02"), events)

        val tele = UUIDs.bleRideSvcTelemetry
        assertEquals(listOf("speed 30"), notify(motor, tele, UUIDs.bleRideChrSpeed, 30))
        assertEquals(listOf("power false"), notify(motor, tele, UUIDs.bleRideChrPower, 0))
        assertEquals(listOf("drive Reverse"), notify(motor, tele, UUIDs.bleRideChrDrive, 2))
        // 0x29 sets bits 0, 3 and 5, and three flags come out true: parking lights, heater and
        // hazard lights.
        assertEquals(listOf("aux true false false true true"), notify(motor, tele, UUIDs.bleRideChrAux, 0x29))
        // The expected values match big-endian reads of the 14 bytes. Bytes 0-1 give 0x01F4 = 500
        // as the battery voltage. Then come the 4-byte values 0x000004D2 = 1234, 56 and 0x000F1206
        // = 987654. The percentage 77 from the battery device is kept alongside.
        assertEquals(listOf("odo 1234 56 987654", "battery 500 77"),
            notify(motor, tele, UUIDs.bleRideChrOdo, 0x01, 0xF4, 0, 0, 0x04, 0xD2, 0, 0, 0, 56, 0, 0x0F, 0x12, 0x06))
        // A new percentage from the battery device keeps the voltage 500 last taken from the odo
        // value.
        assertEquals(listOf("battery 500 64"), notify(battery, UUIDs.bleBatteryService, UUIDs.bleBatteryChrPercentage, 64))

        // Every command lands on the motor's GATT and is read back as its latest written bytes.
        val written = { shadowOf(motor).latestWrittenBytes.toList() }
        rm.setPowerState(true)
        assertEquals(listOf<Byte>(1), written())
        rm.toggleLight(false, true)
        assertEquals(listOf<Byte>(0x2B), written())
        rm.toggleHazardLights()
        assertEquals(listOf<Byte>(0x0B), written())
        rm.resetTrip()
        assertEquals(listOf<Byte>(0x1B), written())

        // the battery leaving keeps the motor's connection for commands
        shadowOf(battery.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // With the battery disconnected, the command still reaches the motor and writes 0.
        rm.setPowerState(false)
        assertEquals(listOf<Byte>(0), written())

        // a vehicle advertising its UUID and another one after it is listed
        val listed = ArrayList<String>()
        rm.scanForDevices(object : ListDevicesCallback {
            override fun onError(msg: String) { listed.add(msg) }
            override fun onResult(device: BluetoothDevice) { listed.add(device.address) }
        })
        // BLE carries 128-bit UUIDs least significant byte first, so each half is written
        // little-endian, low half first.
        val le = { u: UUID -> ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(u.leastSignificantBits).putLong(u.mostSignificantBits).array() }
        // Length 33 covers the type byte 0x07, the complete list of 128-bit service UUIDs, plus
        // two 16-byte UUIDs.
        val record = ScanRecord.parseFromBytes(byteArrayOf(33, 0x07) + le(UUIDs.bleRideAdvMelex378) + le(UUIDs.bleRideSvcTelemetry))
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // After the earlier connections, the scanner holds only the callback registered by
        // scanForDevices. Callback type 1 is CALLBACK_TYPE_ALL_MATCHES.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(1, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:03"), record, -60, 0))
        assertEquals(listOf("00:11:22:33:44:03"), listed)
    }
}
