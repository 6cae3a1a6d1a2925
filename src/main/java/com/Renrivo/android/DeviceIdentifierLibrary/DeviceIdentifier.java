/*
 * Reads the Android ID from the system's secure settings through the given context's content
 * resolver, with no caching, so each call queries it again.
 */
package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdentifier {

    /**
     * The device's Android ID.
     */
    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
