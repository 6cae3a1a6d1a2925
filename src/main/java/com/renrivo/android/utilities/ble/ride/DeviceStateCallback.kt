/*
 * Listener for vehicle state: power, speed, drive direction, odometer figures, auxiliary switches,
 * battery and warning indicators, each reported through its own method.
 */
package com.renrivo.android.utilities.ble.ride

interface DeviceStateCallback {
    fun onPowerStateChange(on: Boolean)

    fun onSpeedChange(speed: Int)

    fun onDriveStateChange(state: DriveState)

    fun onOdometerChanged(odo_meters: Int, trip_meters: Int, working_hours: Int)

    fun onAuxStateChanged(parkingLights: Boolean, lowBeam: Boolean, speedLimit: Boolean, heater: Boolean, hazardLights: Boolean)

    fun onBatteryStateChanged(batteryVoltage: Int, batteryPercentage: Int)

    fun onIndicatorChanged(breakFluid: Boolean, turnIndicatorRight: Boolean, turnIndicatorLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handBreak: Boolean, motorTemp: Boolean)
}
