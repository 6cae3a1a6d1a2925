/*
 * Builds a new JSON object on each call from the android.os.Build fields: manufacturer, model, OS
 * release string and numeric API level.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's description sent along with requests.
 */
public class DeviceData {

    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("Manufacturer", Build.MANUFACTURER);
        ret.put("Model", Build.MODEL);
        ret.put("OSVersion", Build.VERSION.RELEASE);
        ret.put("APILevel", Build.VERSION.SDK_INT);
        return ret;
    }
}
