package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * The app-mode settings (an app run as a fixed terminal), kept in the preferences.
 */
public class AppModeSettings {

    public boolean isDeactivateLogin() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_DEACTIVATE_LOGIN", false);
    }

    public boolean isDeactivateLogout() {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_MODE_DEACTIVATE_LOGOUT", false);
    }
}
