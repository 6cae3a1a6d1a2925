/*
 * IntentService that takes Nearby Messages intents and passes found and lost Airdentifys on to a
 * receiver held in the companion object. onHandleIntent hands each intent to the Google Play
 * services Messages client, with a NearbyMessageListener built around this service. onFound and
 * onLost pack the event into a Bundle and send it to the receiver with result code 42 or 99.
 * setReceiver has to be called first, because events are dropped while no receiver is set, and a
 * later call replaces the earlier receiver.
 */
package com.renrivo.android.utilities.ble

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.nearby.Nearby
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

class NearbyBeaconService : IntentService(NearbyBeaconService::class.java.name) {

    companion object {
        private const val TAG = "com.renrivo.android.utilities.ble.NearbyBeaconService"
        private var receiver: NearbySubscriptionReceiver? = null

        fun setReceiver(receiver: NearbySubscriptionReceiver) {
            this.receiver = receiver
        }
    }

    /**
     * Only logs the NearbySubscriptionReceiver and Hello extras when present; the intent then goes
     * to the normal IntentService queue unchanged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (null != intent) {
            if (intent.hasExtra("NearbySubscriptionReceiver")) {
                Log.i(TAG, "hasExtra")
                val x = intent.extras!!["NearbySubscriptionReceiver"]

                Log.i(TAG, "hasExtra", LogData().add("x", x))
            }

            if (intent.hasExtra("Hello")) {
                Log.i(TAG, "hasExtra")
                val x = intent.extras!!["Hello"]

                Log.i(TAG, "hasExtra", LogData().add("x", x))
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            Nearby.getMessagesClient(applicationContext).handleIntent(intent, NearbyMessageListener(this))
        }
    }

    fun onFound(id: String, os: String ,type: AirdentifyBase.Type) {
        Log.v(TAG, "onFound: $id - $type")

        val bundle = Bundle()
        bundle.putString("key_id", id)
        bundle.putString("key_os", os)
        // The type is stored as Serializable under key_ty, so the receiver must read it back with
        // getSerializable.
        bundle.putSerializable("key_ty", type)

        // onFound sends code 42 and onLost sends 99, so the receiver tells the events apart by the
        // code.
        receiver?.send(42, bundle)
    }

    fun onLost(id: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onLost: $id -  $type")

        val bundle = Bundle()
        bundle.putString("key_id", id)
        // Unlike onFound, no key_os entry is added.
        bundle.putSerializable("key_ty", type)

        receiver?.send(99, bundle)
    }
}
