package com.Renrivo.android.slitte.service;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Push messaging. No push service is part of this build (Firebase messaging is not served): the token is the one
 * a push registration stored under PREF_PUSH_TOKEN, null when there is none.
 */
public class ChaynsFirebaseMessagingService {

    public static String getTokenString(Context context) {
        // Only reads the stored value; nothing here asks for a token or renews it.
        return Preferences.getPreference(context, "PREF_PUSH_TOKEN", (String) null);
    }
}
