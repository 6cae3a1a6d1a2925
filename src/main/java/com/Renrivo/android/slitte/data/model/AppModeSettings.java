package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The app-mode settings (an app run as a fixed terminal), kept in the preferences.
 */
public class AppModeSettings {

    public boolean isDeactivateLogin() {
        // The key strings must match those used to store these preferences; a mismatch silently
        // returns the default.
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_DEACTIVATE_LOGIN", false);
    }

    public boolean isDeactivateLogout() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_DEACTIVATE_LOGOUT", false);
    }

    /**
     * How many taps on the app-mode entry of the settings open the app-mode settings.
     */
    public int getTapCount() {
        // Five taps when nothing is stored.
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_TAP_COUNT", 5);
    }

    /**
     * The password asked before the app-mode settings open; null or empty: none.
     */
    public String getPassword() {
        // The cast selects the String overload, because a bare null would match several overloads.
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_PASSWORD", (String) null);
    }

    /**
     * Seconds after which the password dialog closes by itself; 0: it stays.
     */
    public int getAutomaticClose() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_AUTOMATIC_CLOSE", 0);
    }
}
