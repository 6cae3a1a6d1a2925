/*
 * Wraps one AirdentifySubscription with a type filter and forwards callbacks to it. Lost, updated
 * and discovered events reach the subscription only when the event's type passes isType(filter).
 * Errors and list updates are forwarded without the filter. Equality and hash use both the
 * subscription and the filter, so one subscription held with two filters counts as two distinct
 * holders.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.isType
import java.util.Objects

class AirdentifySubscriptionHolder(val subscription : AirdentifySubscription, val filter : Int) {

    fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) {
        this.subscription.onError(message, bluetoothCycle, phoneRestart)
    }

    fun onAirdentifyLost(id : String, type : AirdentifyBase.Type){
        if( type.isType(filter)){ subscription.onAirdentifyLost(id, type) }
    }

    fun onAirdentifyUpdated(id : String, rssiPercent : Int, type: AirdentifyBase.Type, batteryPercent: Int?){
        if( type.isType(filter)){ subscription.onAirdentifyUpdated(id, rssiPercent, type, batteryPercent) }
    }

    fun onAirdentifyDiscovered(id : String, rssiPercent : Int, type: AirdentifyBase.Type) {
        if( type.isType(filter)){ subscription.onAirdentifyDiscovered(id, rssiPercent, type) }
    }

    /**
     * Not filtered, so the subscriber gets the whole array, including types outside its filter.
     */
    fun onAirdentifyListUpdated(list : Array<Airdentify>) {
        this.subscription.onAirdentifyListUpdated(list)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AirdentifySubscriptionHolder

        if (subscription != other.subscription) return false
        if (filter != other.filter) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(subscription, filter)
    }
}
