/*
 * Checks NearbyBeaconService when it is started with an intent holding found and lost Nearby
 * messages. It unscrambles each payload and hands one result per message to the static receiver
 * set beforehand. Each payload is the capabilities header followed by a scrambled person id or
 * device id. The found result arrives with code 42 and carries id, type and the message's type
 * string as os. The lost result arrives with code 99 and no os.
 */
package com.renrivo.android.utilities.ble

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessagesClient
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NearbyBeaconServiceTest {

    @Test
    fun foundAndLostReachTheReceiver() {
        // A thread-safe queue with a timed poll, so results delivered from another thread are
        // still picked up, for up to 5 s each.
        val results = LinkedBlockingQueue<Pair<Int, Bundle>>()
        NearbyBeaconService.setReceiver(object : NearbySubscriptionReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                results.add(resultCode to resultData)
            }
        })
        val person = BleCapabilities.getCapabilities(BleCapabilities.ADVERTISE_PERSON_ID.flag) + Scramble.scramblePersonIdAdv("123-45678", 6)
        val device = BleCapabilities.getCapabilities(BleCapabilities.ADVERTISE_DEVICE_ID.flag) + Scramble.scrambleDeviceId("490154203237518", 10)
        val intent = Intent()
            .putExtra(MessagesClient.EXTRA_FOUND, arrayListOf(Message(person, "ios")))
            .putExtra(MessagesClient.EXTRA_LOST, arrayListOf(Message(device, "android")))

        // The receiver is set before the service starts, so it sees both results.
        Robolectric.buildService(NearbyBeaconService::class.java, intent).create().startCommand(0, 1)

        val (found, f) = results.poll(5, TimeUnit.SECONDS)!!
        assertEquals(42, found)
        assertEquals("123-45678", f.getString("key_id"))
        assertEquals("ios", f.getString("key_os"))
        assertEquals(Type.PersonId, f.getSerializable("key_ty"))
        val (lost, l) = results.poll(5, TimeUnit.SECONDS)!!
        assertEquals(99, lost)
        assertEquals("490154203237518", l.getString("key_id"))
        assertEquals(Type.DeviceId, l.getSerializable("key_ty"))
        assertNull(l.getString("key_os"))
        // Exactly one result per message: nothing else was queued.
        assertTrue(results.isEmpty())
    }
}
