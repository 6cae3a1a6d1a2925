/*
 * Manages Bluetooth LE links to a ride's motor controller and battery: it scans for advertisements
 * that carry one of two known service UUIDs, connects to wanted addresses, and reports telemetry
 * to registered callbacks. Scan results flow through scanCallback, either into connectToDevice for
 * addresses queued by the connect methods or out to listDevicesCallback. Connections then drive
 * gattCallback: service discovery classifies a link as motor or battery and starts a chain that
 * reads each characteristic once and then enables its notifications. Each step is issued only from
 * the completion callback of the previous one, tracked by boolean flags that a disconnect resets.
 * Control methods flip bits in local byte mirrors of the power and aux characteristics and write
 * the whole byte back to the motor link.
 */
package com.renrivo.android.utilities.ble.ride

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.renrivo.android.utilities.ble.UUIDs.bleBatteryChrPercentage
import com.renrivo.android.utilities.ble.UUIDs.bleBatteryService
import com.renrivo.android.utilities.ble.UUIDs.bleClientCharacteristicConfigUUID
import com.renrivo.android.utilities.ble.UUIDs.bleRideAdvMelex378
import com.renrivo.android.utilities.ble.UUIDs.bleRideAdvMelex378Bat
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrAux
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrBatVoltage
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrDrive
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrIndicators
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrOdo
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrPower
import com.renrivo.android.utilities.ble.UUIDs.bleRideChrSpeed
import com.renrivo.android.utilities.ble.UUIDs.bleRideSvcTelemetry
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.clear
import com.renrivo.utilities.helper.extensions.isSet
import com.renrivo.utilities.helper.extensions.set
import com.renrivo.utilities.helper.extensions.toggle
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.util.UUID

/**
 * All fields below are plain mutable state, changed from public calls and from the scan and GATT
 * callbacks without any synchronization.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class RideManager private constructor(private var context: Context) {

	/**
	 * The holder builds the single instance from a Context through the private constructor
	 * reference.
	 */
	companion object : SingletonHolder<RideManager, Context>(::RideManager) {

		@JvmStatic
		fun get(context: Context): RideManager {
			return getInstance(context)
		}

		/**
		 * Returns null instead of throwing when the holder has no instance, and logs, prints and
		 * dumps the stored initError first, if one exists.
		 */
		@JvmStatic
		fun tryGet(context: Context): RideManager? {
			val instance = tryGetInstance(context)
			if (instance == null) {
				initError?.let {
					Log.e(TAG, it)
					println("ERROR: ${it.message}")
					it.printStackTrace()
				}
			}
			return instance
		}

		private val TAG = RideManager::class.java.name

		/**
		 * These source codes only label log output; they do not change how an update is handled.
		 */
		private const val SOURCE_WRITE = 0
		private const val SOURCE_READ = 1
		private const val SOURCE_NOTIFY = 2
	}

	/**
	 * Resolved once on first use without locking; null when the device has no Bluetooth adapter,
	 * and every caller uses a safe call or an elvis fallback.
	 */
	private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) { (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter }
	private fun BluetoothAdapter.isDisabled(): Boolean = !isEnabled

	/**
	 * Progress flags for the battery init chain; a read flag turns true after the read callback
	 * runs, and a notify flag after its CCCD descriptor write succeeds.
	 */
	private var notifyBatVoltageEnabled = false
	private var notifyBatPercentageEnabled = false
	private var initialBatPercentageStateRead = false
	private var initialBatVoltageStateRead = false
	/**
	 * -1 means not yet known, and is passed as-is to onBatteryStateChanged until a real value
	 * arrives.
	 */
	private var batteryVoltage = -1
	private var batteryPercentage = -1
	private var batteryInitFinalized = false
	/**
	 * Resets both chains, which also sets both link fields to null.
	 */
	private fun resetInitVars() {
		resetInitVarsBattery()
		resetInitVarsMotor()
	}
	/**
	 * Also sets gattBattery to null, so any code that assigns gattBattery must do so after calling
	 * this.
	 */
	private fun resetInitVarsBattery() {
		notifyBatPercentageEnabled = false
		notifyBatVoltageEnabled = false

		initialBatPercentageStateRead = false
		initialBatVoltageStateRead = false

		batteryVoltage = -1
		batteryPercentage = -1

		batteryInitFinalized = false

		gattBattery = null
	}

	/**
	 * Progress flags for the motor init chain, in the same pattern as the battery flags.
	 */
	private var notifySpeedEnabled = false
	private var notifyOdoEnabled = false
	private var notifyIndicatorsEnabled = false
	private var notifyPowerEnabled = false
	private var notifyDriveEnabled = false
	private var notifyAuxEnabled = false
	private var initialOdoStateRead = false
	private var initialSpeedStateRead = false
	private var initialPowerStateRead = false
	private var initialIndicatorStateRead = false
	private var initialDriveStateRead = false
	private var initialAuxStateRead = false
	private var motorInitFinalized = false
	private fun resetInitVarsMotor() {
		notifyOdoEnabled = false
		notifySpeedEnabled = false
		notifyPowerEnabled = false
		notifyIndicatorsEnabled = false
		notifyDriveEnabled = false
		notifyAuxEnabled = false

		initialOdoStateRead = false
		initialSpeedStateRead = false
		initialPowerStateRead = false
		initialIndicatorStateRead = false
		initialDriveStateRead = false
		initialAuxStateRead = false

		motorInitFinalized = false

		gattMotor = null
	}

	var connectionCallback: DeviceConnectionCallback? = null
	var listDevicesCallback: ListDevicesCallback? = null
	var stateCallback: DeviceStateCallback? = null

	/**
	 * Addresses the caller asked to connect to; an address is never removed here, so a dropped
	 * link is picked up again on a later scan.
	 */
	private val connectToDeviceAddresses = ArrayList<String>(0)
	/**
	 * Addresses between connectGatt and STATE_CONNECTED, which keeps repeated scan results from
	 * opening a second connection.
	 */
	private val connectionPending = ArrayList<String>(0)
	private val connectedDevices = ArrayList<String>(0)

	private var gattMotor: BluetoothGatt? = null
	private var gattBattery: BluetoothGatt? = null
	/**
	 * Set only by close() and cleared nowhere in this class; while true, a disconnect does not
	 * restart scanning.
	 */
	private var shouldClose = false

	/**
	 * Enabling notifications takes two steps: the local subscription through
	 * setCharacteristicNotification and a write of the enable value to the client configuration
	 * descriptor. Only the descriptor write produces a callback (onDescriptorWrite), which is what
	 * advances the init chain. If the service or characteristic is absent, nothing is issued, so
	 * no callback follows.
	 */
	private fun enableNotification(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
		val char = gatt.getService(svcUUID)?.getCharacteristic(charUUID)
		char?.let {
			gatt.setCharacteristicNotification(char, true)
			val descriptor = char.getDescriptor(bleClientCharacteristicConfigUUID)
			descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
			gatt.writeDescriptor(descriptor)
		}
	}

	/**
	 * Dispatches by identity against the two stored links, so the link must already be assigned in
	 * onServicesDiscovered.
	 */
	private fun initializeController(gatt: BluetoothGatt) {
		if (gatt == gattMotor) {
			initializeMotorController(gatt)
		} else if (gatt == gattBattery) {
			initializeBatteryController(gatt)
		} else {
			Log.w(TAG, "initializeController - unknown Controller",
					LogData()
							.add("name", gatt.device.name)
							.add("address", gatt.device.address)
			)
		}
	}

	/**
	 * Issues at most one GATT operation per call, because the Android GATT client runs one request
	 * at a time. The order is: read percentage, read voltage, enable percentage notifications,
	 * enable voltage notifications. It is called again from each completion callback, and the call
	 * after the last step only marks the chain finalized.
	 */
	private fun initializeBatteryController(gatt: BluetoothGatt) {
		if (batteryInitFinalized) {
			return
		}

		if (!initialBatPercentageStateRead) {
			readCharacteristic(gatt, bleBatteryService, bleBatteryChrPercentage)
		} else if (!initialBatVoltageStateRead) {
			readCharacteristic(gatt, bleBatteryService, bleRideChrBatVoltage)
		} else if (!notifyBatPercentageEnabled) {
			enableNotification(gatt, bleBatteryService, bleBatteryChrPercentage)
		} else if (!notifyBatVoltageEnabled) {
			enableNotification(gatt, bleBatteryService, bleRideChrBatVoltage)
		} else {
			batteryInitFinalized = true
		}
	}

	/**
	 * The motor chain in the same one-step-per-call pattern: six reads (odo, speed, power,
	 * indicators, drive, aux), then six notification enables in the same order. A full run
	 * therefore takes twelve completion callbacks before the thirteenth call marks it finalized.
	 */
	private fun initializeMotorController(gatt: BluetoothGatt) {
		if (motorInitFinalized) {
			return
		}

		if (!initialOdoStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrOdo)
		} else if (!initialSpeedStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrSpeed)
		} else if (!initialPowerStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrPower)
		} else if (!initialIndicatorStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrIndicators)
		} else if (!initialDriveStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrDrive)
		} else if (!initialAuxStateRead) {
			readCharacteristic(gatt, bleRideSvcTelemetry, bleRideChrAux)
		} else if (!notifyOdoEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrOdo)
		} else if (!notifySpeedEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrSpeed)
		} else if (!notifyPowerEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrPower)
		} else if (!notifyIndicatorsEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrIndicators)
		} else if (!notifyDriveEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrDrive)
		} else if (!notifyAuxEnabled) {
			enableNotification(gatt, bleRideSvcTelemetry, bleRideChrAux)
		} else {
			motorInitFinalized = true
		}
	}

	/**
	 * Silently does nothing when the service or characteristic is missing; the read result arrives
	 * later through onCharacteristicRead.
	 */
	private fun readCharacteristic(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
		val char = gatt.getService(svcUUID)?.getCharacteristic(charUUID)
		char?.let {
			gatt.readCharacteristic(it)
		}
	}

	private val scanCallback =
			object : ScanCallback() {
				override fun onScanFailed(errorCode: Int) {
					Log.w(TAG, "onScanFailed: $errorCode")
				}

				// Drops results that have no device or no scan record, then accepts only those
				// that advertise at least one of the two ride service UUIDs.
				override fun onScanResult(callbackType: Int, result: ScanResult?) {
					result?.let {
						if (it.device == null || it.scanRecord == null) {
							return
						}
						var isMelexRide = false
						try {
							// An exception while reading the advertised UUIDs is logged and leaves
							// isMelexRide false, so that result is dropped.
							if (it.scanRecord?.serviceUuids != null && !it.scanRecord!!.serviceUuids.isNullOrEmpty()) {
								for (uuid in it.scanRecord!!.serviceUuids) {
									isMelexRide = isMelexRide || uuid.uuid == bleRideAdvMelex378 || uuid.uuid == bleRideAdvMelex378Bat
								}
							}
						} catch (e: Exception) {
							Log.w(TAG, e, "onScanResult", LogData().add("callbackType", callbackType))
						}

						if (!isMelexRide) {
							return
						}

						// ScanResult.isConnectable exists only from Android O; below it, every
						// matching result is treated as connectable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Log.v(TAG, "onScanResult: ${it.device.name} - ${it.device.address} (${it.isConnectable}))")
							if (it.isConnectable) {
								notifyAndCheck(it)
							}
						} else {
							Log.v(TAG, "onScanResult: ${it.device.name} - ${it.device.address}")
							notifyAndCheck(it)
						}
					}
				}

				// A queued address is connected at most once while it is pending or connected. An
				// address that is not queued goes to the list callback, if one is set. Queued
				// addresses are never reported to the list callback.
				private fun notifyAndCheck(result: ScanResult) {
					if (connectToDeviceAddresses.contains(result.device.address)) {
						if (!connectionPending.contains(result.device.address) && !connectedDevices.contains(result.device.address)) {
							connectionPending.add(result.device.address)
							// Both address-based connect methods set connectionCallback before
							// they queue an address, so the value is present for addresses queued
							// through them.
							connectToDevice(result.device, connectionCallback!!)
						}
						return
					} else if (listDevicesCallback != null) {
						listDevicesCallback?.onResult(result.device)
					}
				}

				// Batch results are only logged; no connection or listing happens from this path.
				override fun onBatchScanResults(results: MutableList<ScanResult>?) {
					results?.let {
						for (result in it) {
							Log.v(TAG, "onBatchScanResults: ${result.device.name}")
						}
					}
				}
			}

	private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
		// Only CONNECTED and DISCONNECTED change state; CONNECTING and DISCONNECTING are only
		// logged, apart from the motor-link reset at the end.
		override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
			if (gatt == null) {
				Log.w(TAG, "gattCallback - onConnectionStateChange failed",
						LogData()
								.add("gattMotor", null)
								.add("status", status)
								.add("newState", newState)
				)
				return
			}

			var logTag = "unknown"
			when (newState) {
				BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING -> {
					// ignore
				}
				BluetoothProfile.STATE_CONNECTED -> {
					connectionPending.remove(gatt.device.address)
					connectedDevices.add(gatt.device.address)
					// Discovery is started here, and its result in onServicesDiscovered decides
					// whether this link becomes the motor or the battery link.
					gatt.discoverServices()
					connectionCallback?.onConnectionStateChanged(true, gatt.device.name, gatt.device.address)

					// Stops scanning once every queued address is connected. With two queued
					// addresses and one connected, the count is 1 and scanning continues. With no
					// queued addresses, 0 equals 0, so scanning stops, which also clears
					// listDevicesCallback.
					var count = 0
					for (address in connectToDeviceAddresses) {
						if (connectedDevices.contains(address)) {
							count++
						}
					}
					if (count == connectToDeviceAddresses.size) {
						stopDeviceScan()
					}
				}
				BluetoothProfile.STATE_DISCONNECTED -> {

					// Resetting the init vars also nulls the matching link field, so commands sent
					// after a disconnect find no link and do nothing.
					when (gatt) {
						gattMotor -> {
							logTag = "gattMotor"
							resetInitVarsMotor()
						}
						gattBattery -> {
							logTag = "gattBattery"
							resetInitVarsBattery()
						}
					}

					connectedDevices.remove(gatt.device.address)
					connectionCallback?.onConnectionStateChanged(false, gatt.device.name, gatt.device.address)
					// The closed GATT object is not reused; a later scan result for the same
					// address opens a fresh connection through connectToDevice.
					gatt.close()
					// Restarting the scan is how reconnection happens, since the address is still
					// queued and has just left connectedDevices.
					if (!shouldClose) {
						startScanner()
					}
				}
			}

			val state = when (newState) {
				BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
				BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
				BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
				BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
				else -> "UNKNOWN ($newState)"
			}
			Log.v(TAG, "gattCallback - onConnectionStateChange: $state ($logTag)")

			// For the motor link, any state other than CONNECTED clears gattMotor; this also
			// covers CONNECTING and DISCONNECTING, which the branch above ignores.
			if (newState != BluetoothProfile.STATE_CONNECTED && gatt == gattMotor) {
				gattMotor = null
			}
		}

		// A failed discovery is logged and ends here; the link stays connected but never gets
		// classified or initialized.
		override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onServicesDiscovered failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
				)
				return
			}
			Log.v(TAG, "gattCallback - onServicesDiscovered", LogData().add(
					"name",
					gatt.device.name
			))

			// 1 = motor controller, 2 = battery
			var deviceType = 0
			// The first service that matches either UUID decides the type. A device exposing
			// neither stays type 0 and is left unmanaged.
			for (service in gatt.services) {
				when (service.uuid) {
					bleRideSvcTelemetry -> {
						deviceType = 1
						break
					}
					bleBatteryService -> {
						deviceType = 2
						break
					}
				}
			}

			when (deviceType) {
				1 -> {
					if (gattMotor != null) {
						Log.w(TAG, "onServicesDiscovered - gattMotor != null")
					}
					// The reset must come before the assignment, because resetInitVarsMotor sets
					// gattMotor to null; swapping the two lines would leave the link unassigned.
					resetInitVarsMotor()

					gattMotor = gatt
					initializeMotorController(gatt)
				}
				2 -> {
					if (gattBattery != null) {
						Log.w(TAG, "onServicesDiscovered - gattBattery != null")
					}
					resetInitVarsBattery()

					gattBattery = gatt
					initializeBatteryController(gatt)
				}
			}
		}

		// A failed read returns before onCharacteristicUpdate, so its read flag stays false and
		// the init chain does not advance past that step.
		override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
			if (gatt == null || characteristic == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onCharacteristicRead failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
						.add("characteristic", characteristic?.uuid)
				)
				return
			}
			onCharacteristicUpdate(gatt, characteristic, SOURCE_READ)
		}

		override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
			if (gatt == null || characteristic == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onCharacteristicWrite failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
						.add("characteristic", characteristic?.uuid)
				)
				return
			}
			onCharacteristicUpdate(gatt, characteristic, SOURCE_WRITE)
		}

		override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
			if (gatt == null || characteristic == null) {
				Log.w(TAG, "gattCallback - onCharacteristicChanged failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("char", characteristic?.uuid)
				)
				return
			}
			onCharacteristicUpdate(gatt, characteristic, SOURCE_NOTIFY)
		}

		// Handles reads, write confirmations and notifications in the same way. Each branch
		// updates its local mirror and callbacks, then sets its read flag even when the value is
		// empty. After the update, the matching init chain is called again, which issues the next
		// step or returns at once once finalized.
		private fun onCharacteristicUpdate(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, source: Int) {
			when (gatt) {
				gattMotor -> {
					when (characteristic.uuid) {
						bleRideChrSpeed -> {
							if (characteristic.value != null && characteristic.value.isNotEmpty()) {
								// The first byte is converted with its sign, so 0x14 gives 20 and
								// bytes 0x80 and above give negative values.
								stateCallback?.onSpeedChange(characteristic.value[0].toInt())
							}
							initialSpeedStateRead = true
						}
						bleRideChrPower -> {
							if (characteristic.value.isNotEmpty()) {
								// A copy is stored so that later toggles change only the mirror
								// and not the characteristic's own buffer; bit 0 is the power
								// state.
								powerState = characteristic.value.copyOf()
								Log.v(TAG, "BleRideChrPower: $source", LogData()
										.add("power", isSet(powerState, 0))
								)
								stateCallback?.onPowerStateChange(isSet(powerState, 0))
							}
							initialPowerStateRead = true
						}
						bleRideChrDrive -> {
							if (characteristic.value.isNotEmpty()) {
								driveState = characteristic.value.copyOf()
								// Bits 0 and 1 of the first byte are passed to
								// DriveState.fromBits.
								val state = DriveState.fromBits(isSet(driveState, 0), isSet(driveState, 1))
								Log.v(TAG, "BleRideChrDrive: $source", LogData()
										.add("state", state)
										.add("low", isSet(driveState, 0))
										.add("high", isSet(driveState, 1))
								)
								stateCallback?.onDriveStateChange(state)
							}
							initialDriveStateRead = true
						}
						bleRideChrAux -> {
							if (characteristic.value.isNotEmpty()) {
								// The mirror is replaced wholesale, so any bit set locally (such
								// as the one from resetTrip) is overwritten by the device's value.
								// Per the log labels, bits 0, 1, 2, 3 and 5 are parking light, low
								// beam, limit, heater and hazard.
								auxState = characteristic.value.copyOf()
								Log.v(TAG, "BleRideChrAux: $source", LogData()
										.add("parking light", isSet(auxState, 0))
										.add("low beam", isSet(auxState, 1))
										.add("limit", isSet(auxState, 2))
										.add("heater", isSet(auxState, 3))
										.add("hazard", isSet(auxState, 5))
								)
								stateCallback?.onAuxStateChanged(
										isSet(auxState, 0),
										isSet(auxState, 1),
										isSet(auxState, 2),
										isSet(auxState, 3),
										isSet(auxState, 5)
								)
							}
							initialAuxStateRead = true
						}
						// Reads a 14-byte big-endian record: bytes 0–1 are a 16-bit voltage, bytes
						// 2–5 the trip value, bytes 6–9 the bat value, and bytes 10–13 the full
						// odometer, each reassembled from unsigned bytes.
						bleRideChrOdo -> {
							if (characteristic.value.isNotEmpty()) {
								var voltage = 0L
								var taripcompressed = 0L
								var bat = 0L

								// Masking with 0xFF stops sign extension. For example, bytes 0x01
								// and 0x2C give (1 shl 8) or 44, which is 300.
								voltage = voltage or ((characteristic.value[0].toLong() and 0xFF) shl 8)
								voltage = voltage or (characteristic.value[1].toLong() and 0xFF)

								taripcompressed = taripcompressed or ((characteristic.value[2].toLong() and 0xFF) shl 24)
								taripcompressed = taripcompressed or ((characteristic.value[3].toLong() and 0xFF) shl 16)
								taripcompressed = taripcompressed or ((characteristic.value[4].toLong() and 0xFF) shl 8)
								taripcompressed = taripcompressed or (characteristic.value[5].toLong() and 0xFF)

								bat = bat or ((characteristic.value[6].toLong() and 0xFF) shl 24)
								bat = bat or ((characteristic.value[7].toLong() and 0xFF) shl 16)
								bat = bat or ((characteristic.value[8].toLong() and 0xFF) shl 8)
								bat = bat or (characteristic.value[9].toLong() and 0xFF)

								var odoFull = 0L
								odoFull = odoFull or ((characteristic.value[10].toLong() and 0xFF) shl 24)
								odoFull = odoFull or ((characteristic.value[11].toLong() and 0xFF) shl 16)
								odoFull = odoFull or ((characteristic.value[12].toLong() and 0xFF) shl 8)
								odoFull = odoFull or (characteristic.value[13].toLong() and 0xFF)

								stateCallback?.onOdometerChanged(taripcompressed.toInt(), bat.toInt(), odoFull.toInt())
								// A voltage of 0xFFFF is skipped. Any other value triggers the
								// battery callback only when it differs from the stored voltage,
								// so repeated notifications with the same voltage stay quiet.
								if (voltage != 0xFFFFL && voltage.toInt() != batteryVoltage) {
									batteryVoltage = voltage.toInt()
									stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
								}
							}
							initialOdoStateRead = true
						}
						bleRideChrIndicators -> {
							if (characteristic.value.isNotEmpty()) {
								indicatorState = characteristic.value.copyOf()
								Log.v(TAG, "BleRideChrIndicators: $source", LogData()
										.add("break fluid", isSet(indicatorState, 0))
										.add("turn indicator right", isSet(indicatorState, 1))
										.add("turn indicator left", isSet(indicatorState, 2))
										.add("high beam", isSet(indicatorState, 3))
										.add("low beam", isSet(indicatorState, 4))
										.add("handbrake", isSet(indicatorState, 5))
										.add("motor temp", isSet(indicatorState, 6))
								)
								stateCallback?.onIndicatorChanged(
										isSet(indicatorState, 0),
										isSet(indicatorState, 1),
										isSet(indicatorState, 2),
										isSet(indicatorState, 3),
										isSet(indicatorState, 4),
										isSet(indicatorState, 5),
										isSet(indicatorState, 6)
								)
							}
							initialIndicatorStateRead = true
						}
						else -> {
							Log.v(TAG, "onCharacteristicUpdate - source: $source", LogData()
									.add("characteristic", characteristic.uuid)
									.add("source", source)
							)
						}
					}
					initializeMotorController(gatt)
				}
				gattBattery -> {
					when (characteristic.uuid) {
						bleBatteryChrPercentage -> {
							if (characteristic.value.isNotEmpty()) {
								Log.i(TAG, "BleBatteryChrPercentage: ${characteristic.value[0].toInt()}")
								// The first byte is stored with its sign; this value and the
								// current voltage are reported together on every percentage
								// update.
								batteryPercentage = characteristic.value[0].toInt()
								stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
							}
							initialBatPercentageStateRead = true
						}
						bleRideChrBatVoltage -> {
							if (characteristic.value.isNotEmpty()) {
								var batVoltage = 0
								// A two-byte big-endian voltage: 0x00 then 0xC8 gives 200. Both
								// the motor's odo record and this characteristic write to the same
								// batteryVoltage field.
								batVoltage = batVoltage or ((characteristic.value[0].toInt() and 0xFF) shl 8)
								batVoltage = batVoltage or ((characteristic.value[1].toInt() and 0xFF))
								Log.i(TAG, "BleRideChrBatVoltage: $batVoltage")
								batteryVoltage = batVoltage
								stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
							}
							initialBatVoltageStateRead = true
						}
						else -> {
							Log.v(TAG, "onBatteryCharacteristicChanged - source: $source", LogData()
									.add("characteristic", characteristic.uuid)
									.add("source", source)
							)
						}
					}
					initializeBatteryController(gatt)
				}
				else -> {
					Log.w(TAG, "onCharacteristicUpdate - unknown device", LogData()
							.add("name", gatt.device.name)
							.add("characteristic", characteristic.uuid)
							.add("source", source)
					)
				}
			}
		}

		// A failed descriptor write returns before setting its flag, so the chain stays on that
		// notification step.
		override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
			if (gatt == null || descriptor == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onDescriptorWrite failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
						.add("descriptor", descriptor?.uuid)
				)
				return
			}

			// Only the characteristic UUID decides which flag is set, whichever link wrote the
			// descriptor; initializeController then resumes the chain of the link the write came
			// from.
			when (descriptor.characteristic.uuid) {
				bleRideChrSpeed -> notifySpeedEnabled = true
				bleRideChrOdo -> notifyOdoEnabled = true
				bleRideChrIndicators -> notifyIndicatorsEnabled = true
				bleRideChrPower -> notifyPowerEnabled = true
				bleRideChrDrive -> notifyDriveEnabled = true
				bleRideChrAux -> notifyAuxEnabled = true
				bleBatteryChrPercentage -> notifyBatPercentageEnabled = true
				bleRideChrBatVoltage -> notifyBatVoltageEnabled = true
			}

			initializeController(gatt)
			Log.v(TAG, "gattCallback - onDescriptorWrite: ${descriptor.characteristic.uuid}")
		}

		override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
			if (gatt == null || descriptor == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onDescriptorRead failed", LogData()
						.add("status", status)
						.add("gattMotor", gatt?.device?.name)
						.add("descriptor", descriptor?.uuid)
				)
				return
			}
			Log.v(TAG, "gattCallback - onDescriptorRead")
		}

		override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onReliableWriteCompleted failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
				)
				return
			}
			Log.v(TAG, "gattCallback - onReliableWriteCompleted")
		}

		override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onReadRemoteRssi failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
				)
				return
			}
			Log.v(TAG, "gattCallback - onReadRemoteRssi: $rssi")
		}

		override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onMtuChanged failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
						.add("txPhy", mtu)
				)
				return
			}
			Log.v(TAG, "gattCallback - onMtuChanged")
		}

		override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onPhyUpdate failed", LogData()
						.add("gattMotor", gatt?.device?.name)
						.add("status", status)
						.add("txPhy", txPhy)
						.add("rxPhy", rxPhy)
				)
				return
			}
			Log.v(TAG, "gattCallback - onPhyUpdate")
		}

		override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
			if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "gattCallback - onPhyRead failed", LogData()
						.add("status", status)
						.add("gattMotor", gatt?.device?.name)
						.add("txPhy", txPhy)
						.add("rxPhy", rxPhy)
				)
				return
			}
			Log.v(TAG, "gattCallback - onPhyRead")
		}
	}

	/**
	 * Replaces any earlier state callback; only one listener receives telemetry.
	 */
	fun registerStateCallback(callback: DeviceStateCallback) {
		stateCallback = callback
	}

	/**
	 * Reports an error and does not scan while Bluetooth is off; otherwise, every accepted result
	 * for an unqueued address goes to this callback until stopDeviceScan clears it.
	 */
	fun scanForDevices(callback: ListDevicesCallback) {
		Log.v(TAG, "scanForDevices")
		if (!isBluetoothEnabled()) {
			callback.onError("Bluetooth is not enabled")
			return
		}
		Log.d(TAG, "scanForDevices")
		listDevicesCallback = callback
		startScanner()
	}
	/**
	 * With no adapter or no LE scanner, this does nothing.
	 */
	private fun startScanner() {
		Log.v(TAG, "startScanner")
		bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
	}

	/**
	 * Also drops the list callback, so a scan restarted later for reconnection reports to no
	 * listener.
	 */
	fun stopDeviceScan() {
		Log.d(TAG, "stopDeviceScan")
		bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
		listDevicesCallback = null
	}

	/**
	 * A device with no bond is bonded first. connectGatt runs only if createBond returns true,
	 * which means the bond request started, not that it finished. autoConnect is true, so the
	 * stack keeps trying to reach the device in the background.
	 */
	fun connectToDevice(device: BluetoothDevice, callback: DeviceConnectionCallback) {
		connectionCallback = callback
		Log.d(TAG, "connectToDevice", LogData().add("device", device))
		if (device.bondState == BluetoothDevice.BOND_NONE) {
			if (device.createBond()) {
				Log.d(TAG, "Bonding successful")
				device.connectGatt(context, true, gattCallback)
			} else {
				Log.w(TAG, "Bonding failed")
			}
		} else {
			device.connectGatt(context, true, gattCallback)
		}
	}

	/**
	 * Queues the address without duplicates and starts scanning; the actual connection happens
	 * when a scan result for this address arrives.
	 */
	fun connectToDevice(address: String, callback: DeviceConnectionCallback) {
		Log.v(TAG, "connectToDevice", LogData().add("address", address))
		connectionCallback = callback
		if (!connectToDeviceAddresses.contains(address)) {
			connectToDeviceAddresses.add(address)
		}
		startScanner()
	}

	/**
	 * Same as the single-address version for every address in the array, followed by one scan
	 * start.
	 */
	fun connectToDevices(addresses: Array<String>, callback: DeviceConnectionCallback) {
		Log.v(TAG, "connectToDevices", LogData().add("addresses", addresses))
		connectionCallback = callback
		for (address in addresses) {
			if (!connectToDeviceAddresses.contains(address)) {
				connectToDeviceAddresses.add(address)
			}
		}

		startScanner()
	}

	/**
	 * Only disconnects. The GATT objects are closed in the DISCONNECTED branch of
	 * onConnectionStateChange, and the shouldClose flag set here stops that branch from scanning
	 * again. Each disconnect is wrapped on its own so that a failure on the motor link still lets
	 * the battery link disconnect.
	 */
	fun close() {
		Log.v(TAG, "close")
		shouldClose = true
		try {
			gattMotor?.disconnect()
		} catch (ex: Exception) {
			Log.w(TAG, ex, "gattMotor?.disconnect() failed")
		}
		try {
			gattBattery?.disconnect()
		} catch (ex: Exception) {
			Log.w(TAG, ex, "gattBattery?.disconnect() failed")
		}
	}

	/**
	 * Opens the system dialog to enable Bluetooth only when an adapter exists and is off; the
	 * result comes back to the activity under requestCode.
	 */
	fun checkBluetoothEnabled(activity: Activity, requestCode: Int = 23) {
		val bluetoothAdapter = bluetoothAdapter ?: return
		val disabledBtAdapter = if (bluetoothAdapter.isDisabled()) bluetoothAdapter else null
		if (disabledBtAdapter != null) {
			ActivityCompat.startActivityForResult(activity, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode, null)
		}
	}

	/**
	 * False when the device has no adapter.
	 */
	fun isBluetoothEnabled(): Boolean {
		return bluetoothAdapter?.isEnabled ?: false
	}

	/**
	 * One-byte mirrors of the power and drive characteristics, filled from reads and notifications
	 * and changed by the control methods before each write.
	 */
	private var powerState = ByteArray(1)
	private var driveState = ByteArray(1)
	/**
	 * Changes bit 0 of the mirror and writes the whole byte; if no motor link is present, only the
	 * mirror changes.
	 */
	fun setPowerState(on: Boolean) {
		set(powerState, 0, on)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrPower)
				?.apply {
					value = powerState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Maps 0 to 0, 1 to 1 and any other value to 2, then writes that single byte. The driveState
	 * mirror is not touched here and only follows the next read or notification.
	 */
	fun setDriveMode(dir: Int) {
		val driveMode = when (dir) {
			0 -> 0
			1 -> 1
			else -> 2
		}

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrDrive)
				?.apply {
					val temp = ByteArray(1)
					for (i in temp.indices) {
						temp[i] = driveMode.toByte()
					}
					value = temp
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Flips bit 0 of the mirror, so the result depends on the last power value received or
	 * written; with no reads yet, the byte starts at 0 and the first toggle sends 1.
	 */
	fun togglePower() {
		toggle(powerState, 0)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrPower)
				?.apply {
					value = powerState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * The aux mirror is shared by every light, heater, limit and trip command, so each write
	 * carries all of its current bits.
	 */
	private var auxState = ByteArray(1)
	private var indicatorState = ByteArray(2)
	private var odoState = ByteArray(14)
	/**
	 * When lowBeam is set, the parking bit is forced to match the new low-beam bit, overriding any
	 * parking toggle done just before. Starting from 0b00 with lowBeam true, the result is 0b11; a
	 * second call gives 0b00.
	 */
	fun toggleLight(parkingLights: Boolean, lowBeam: Boolean) {
		if (parkingLights) {
			toggle(auxState, 0)
		}
		if (lowBeam) {
			toggle(auxState, 1)
			if (isSet(auxState, 1)) {
				set(auxState, 0)
			} else {
				clear(auxState, 0)
			}
		}

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrAux)
				?.apply {
					value = auxState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Flips bit 5 of the aux mirror and writes the whole byte.
	 */
	fun toggleHazardLights() {
		toggle(auxState, 5)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrAux)
				?.apply {
					value = auxState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Flips bit 3 of the aux mirror and writes the whole byte.
	 */
	fun toggleHeater() {
		toggle(auxState, 3)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrAux)
				?.apply {
					value = auxState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Flips bit 2 of the aux mirror and writes the whole byte.
	 */
	fun toggleSpeedLimit() {
		toggle(auxState, 2)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrAux)
				?.apply {
					value = auxState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}

	/**
	 * Sets bit 4 without clearing it. It stays set in the mirror, and so in later aux writes,
	 * until an incoming aux value replaces the array.
	 */
	fun resetTrip() {
		set(auxState, 4)

		gattMotor
				?.getService(bleRideSvcTelemetry)
				?.getCharacteristic(bleRideChrAux)
				?.apply {
					value = auxState
				}.also {
					gattMotor?.writeCharacteristic(it)
				}
	}
}

// The bit calls above in the form they are written, on the ByteArray extensions.
private fun isSet(array: ByteArray, bitIndex: Int) = array.isSet(bitIndex)
/**
 * The value parameter defaults to true, so set(array, index) with two arguments sets the bit.
 */
private fun set(array: ByteArray, bitIndex: Int, value: Boolean = true) = array.set(bitIndex, value)
private fun clear(array: ByteArray, bitIndex: Int) = array.clear(bitIndex)
private fun toggle(array: ByteArray, bitIndex: Int) = array.toggle(bitIndex)
