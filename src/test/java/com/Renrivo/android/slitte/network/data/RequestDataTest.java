/*
 * Checks RequestData.toJSON: set fields appear under their JSON keys, an unset LocationID is still
 * written as 0, and unset object fields are left out. DeviceData, once set, is nested as its own
 * object.
 */
package com.Renrivo.android.slitte.network.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.slitte.data.model.DeviceData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestDataTest {

    @Test
    public void toJSONWritesTheFieldsAndDropsNulls() throws Exception {
        RequestData data = new RequestData();
        data.setSiteId("77890-12345");
        data.setAppVersion("1.0");
        data.setLanguageId(2);
        data.setWebToken("token");
        JSONObject json = data.toJSON();
        assertEquals("77890-12345", json.getString("SiteID"));
        assertEquals("1.0", json.getString("AppVersion"));
        assertEquals(2, json.getInt("LanguageID"));
        assertEquals(0, json.getInt("LocationID"));
        assertEquals("token", json.getString("TobitAccessToken"));
        // Each key is also the assertion message, so a failure names the key that should have been
        // absent.
        for (String dropped : new String[]{"AppName", "OSName", "FBUserID", "FBAccessToken", "PersonID", "DeviceData"}) {
            assertFalse(dropped, json.has(dropped));
        }

        data.setDeviceData(new DeviceData());
        // A default-constructed DeviceData already writes a Model key.
        assertTrue(data.toJSON().getJSONObject("DeviceData").has("Model"));
    }
}
