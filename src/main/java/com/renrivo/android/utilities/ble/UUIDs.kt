package com.renrivo.android.utilities.ble

import java.util.UUID

/**
 * Battery service, battery level and client characteristic configuration are the Bluetooth SIG's
 * standard values. The Airdentify service and the vehicle's own UUIDs are not named anywhere in
 * this code base: they are placeholders (README, "Airdentify advertisement").
 */
object UUIDs {
    /**
     * Puts a 16-bit assigned number on the Bluetooth base UUID, e.g. 0x180F gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private fun sig(short: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))
    /**
     * Same expansion on a fixed custom base, e.g. 0x0378 gives
     * 00000378-7a1e-4c3b-9d2f-5e6a7b8c9d0e.
     */
    private fun ride(short: Int): UUID = UUID.fromString(String.format("%08x-7a1e-4c3b-9d2f-5e6a7b8c9d0e", short))

    val bleBatteryService: UUID = sig(0x180F)
    val bleBatteryChrPercentage: UUID = sig(0x2A19)
    val bleClientCharacteristicConfigUUID: UUID = sig(0x2902)

    /** Service data key of the Airdentify advertisement read by BleManager. */
    val bleAirdentifyService: UUID = sig(0xFFF0)

    val bleRideAdvMelex378: UUID = ride(0x0378)
    val bleRideAdvMelex378Bat: UUID = ride(0x1378)
    val bleRideSvcTelemetry: UUID = ride(0x0100)
    val bleRideChrSpeed: UUID = ride(0x0101)
    val bleRideChrOdo: UUID = ride(0x0102)
    val bleRideChrPower: UUID = ride(0x0103)
    val bleRideChrIndicators: UUID = ride(0x0104)
    val bleRideChrDrive: UUID = ride(0x0105)
    val bleRideChrAux: UUID = ride(0x0106)
    val bleRideChrBatVoltage: UUID = ride(0x0107)
}
