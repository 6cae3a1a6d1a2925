/*
 * Tests KontaktBeaconUpdateTask against the Kontakt cloud. A secure config put for a device uid is
 * fetched, written and answered, and the pending list for that uid ends empty. A uid without any
 * config ends in a timeout, and failed writes or fetches end with their error messages. The update
 * helper wires a BleMangerResult that turns the outcome into a string and can swap the task's
 * private cloud field for another KontaktCloud. It then waits for the result while idling the main
 * looper.
 */
package com.renrivo.android.utilities.ble.kontakt

import androidx.test.core.app.ApplicationProvider
import com.kontakt.sdk.android.cloud.KontaktCloud
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.Config
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.BleMangerResult
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class KontaktBeaconUpdateTaskTest {

    private fun update(uid: String, cloud: KontaktCloud? = null): String {
        var outcome: String? = null
        val params = KontaktBeaconUpdateParams("id-$uid", uid, object : BleMangerResult {
            override fun onError(message: String, t: Throwable?) { outcome = "$message/${t?.javaClass?.simpleName}" }
            override fun onSuccess() { outcome = "success" }
        }, ApplicationProvider.getApplicationContext())
        // RemoteBluetoothDevice is implemented by a lambda returning uid, so the task sees that
        // uid for the device.
        params.device = RemoteBluetoothDevice { uid }
        val task = KontaktBeaconUpdateTask(params)
        // Reflection replaces the task's private cloud field before execute, so the fetch goes to
        // the given KontaktCloud.
        if (cloud != null) KontaktBeaconUpdateTask::class.java.getDeclaredField("cloud").apply { isAccessible = true }.set(task, cloud)
        task.execute()
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
        // callbacks posted there can run. outcome!! throws if nothing arrived.
        for (i in 0 until 500) {
            if (outcome != null) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        return outcome!!
    }

    private fun pending(uid: String): Int {
        var count = -1
        // count is read right after execute, so the callback has to run synchronously. Otherwise
        // -1 comes back.
        KontaktCloudFactory.create().configs().secure().withIds(uid).execute(object : CloudCallback<Configs> {
            override fun onSuccess(response: Configs, headers: CloudHeaders) { count = response.content.size }
            override fun onError(error: CloudError) {}
        })
        return count
    }

    @Test
    fun writesTheSecureConfigOrTimesOut() {
        val config = Config("Ab12", "secure-request-1")
        KontaktCloud.putSecureConfig(config)

        assertEquals("success", update("Ab12"))
        // A successful write stores the response as uid:request with a positive time, and the
        // config is no longer pending.
        assertEquals("Ab12:secure-request-1", config.secureResponse)
        assertTrue(config.secureResponseTime > 0)
        assertEquals(0, pending("Ab12"))

        // Zz99 has no secure config, so the task ends with a Timeout carrying a TimeoutException.
        assertEquals("Timeout/${TimeoutException::class.java.simpleName}", update("Zz99"))
    }

    @Test
    fun aFailedWriteOrFetchEndsWithItsError() {
        KontaktCloud.putSecureConfig(Config("Cd34", ""))
        // An empty secure request makes the write fail, with a message that joins the uid and
        // NO_CONFIG.
        assertTrue(update("Cd34").startsWith("Unable to write device Cd34NO_CONFIG"))

        val offline = object : KontaktCloud() { override fun configs() = object : KontaktCloud.ConfigsApi() { override fun secure() = object : KontaktCloud.SecureConfigsRequest() {
            override fun execute(callback: CloudCallback<Configs>) = callback.onError(CloudError(503, "offline", CloudError.Detail("id", "down", "e")))
        } } }
        // A fetch error ends the task with the error's message and no Throwable, which prints as
        // null.
        assertEquals("Unable to fetch secure config - offline/null", update("Ab12", offline))
    }
}
