/*
 * Robolectric tests for the BLE models: RSSI averaging over a time window, the weaker average of a
 * person who is no longer scanned, and a secret store whose entries expire. Time moves through
 * SystemClock.sleep. Instrumenting the models package lets their own clock reads follow that
 * simulated time.
 */
package com.renrivo.android.utilities.ble

import android.os.SystemClock
import com.renrivo.android.utilities.ble.models.AirdentifyPerson
import com.renrivo.android.utilities.ble.models.RssiHistory
import com.renrivo.android.utilities.ble.models.SecretStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renrivo.android.utilities.ble.models"])
class AirdentifyModelsTest {

    @Test
    fun rssiHistoryAveragesRecentValues() {
        val history = RssiHistory(1000)
        assertTrue(history.addValue(-60))
        assertFalse(history.addValue(-60))
        assertTrue(history.addValue(-75))
        // The repeated value still counts even though adding it returned false: (-60 + -60 + -75)
        // / 3 = -65.
        assertEquals(-65, history.avgRssi)

        // Sleeping past the 1000 ms window drops the earlier values, so only -80 is left in the
        // average.
        SystemClock.sleep(1500)
        history.addValue(-80)
        assertEquals(-80, history.avgRssi)
    }

    @Test
    fun missedScansWeakenTheAverageSignal() {
        val person = AirdentifyPerson("00:11:22:33:44:55", "android", "123-45678", -60, -59)
        SystemClock.sleep(2000)
        person.calcUpdate()
        // Integer division truncates toward zero, so -145 / 2 gives -72, not -73.
        assertEquals(-72, person.getCbType(DiscoveryType.SignalChanged).avgRssi) // (-60 + -85) / 2
    }

    @Test
    fun secretStoreExpiresAndFindsNewest() {
        val store = SecretStore(2, 1000)
        store.putSecret(1, byteArrayOf(1))
        store.putSecret(1, byteArrayOf(2))
        // A second put under the same key replaces the first.
        assertArrayEquals(byteArrayOf(2), store.getSecret(1))

        store.putSecret(0, byteArrayOf(9))
        // A secret put under 0 is never returned.
        assertNull(store.getSecret(0))

        store.putSecret(2, byteArrayOf(3))
        assertArrayEquals(byteArrayOf(2), store.getSecret(1))
        assertArrayEquals(byteArrayOf(3), store.getSecret(2))

        // Past the 1000 ms lifetime, both remaining secrets read as null.
        SystemClock.sleep(1500)
        assertNull(store.getSecret(1))
        assertNull(store.getSecret(2))
    }
}
