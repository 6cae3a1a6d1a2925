package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Callbacks for Airdentify discovery; the signal values are percentages, not raw RSSI.
 */
interface AirdentifySubscription : BleSubscription
{
    /**
     * Called when an Airdentify was lost
     *
     * @param id Lost Airdentify id
     */
    fun onAirdentifyLost(id : String, type : AirdentifyBase.Type)

    /**
     * Called when an Airdentify was updated or discovered again
     *
     * @param signal Received signal strength in percent
     */
    fun onAirdentifyUpdated(id : String, signal : Int, type : AirdentifyBase.Type, batteryPercent: Int?)

    /**
     * Called when an Airdentify was discovered for the first time
     *
     * @param signal Received signal strength in percent
     */
    fun onAirdentifyDiscovered(id : String, signal : Int, type : AirdentifyBase.Type)

    /**
     * Called when the Airdentify list is updated or modified
     *
     * @param list The current list with Airdentifys
     */
    fun onAirdentifyListUpdated(list : Array<Airdentify>)
}
