package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener

/**
 * A Nearby message carries an Airdentify payload (README, "Airdentify advertisement") as its
 * content and the publisher's os as its type; each id in it goes to the service.
 */
class NearbyMessageListener(private val service: NearbyBeaconService) : MessageListener() {
    override fun onFound(message: Message) {
        // A payload with both flags yields two ids, each reported separately. Short content yields
        // none.
        BleManager.readPayload(message.content).forEach { (id, type) -> service.onFound(id, message.type, type) }
    }

    override fun onLost(message: Message) {
        BleManager.readPayload(message.content).forEach { (id, type) -> service.onLost(id, type) }
    }
}
