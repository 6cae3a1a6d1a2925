package com.Renrivo.android.slitte.manager;

import android.content.res.Resources;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.chayns.api.models.Imprint;

/**
 * The app's settings, as the app's resources give them.
 */
public class SettingsManager {
    private static SettingsManager INSTANCE;

    private final boolean forceLogin;
    private final String loginDialogUrl;
    private final String facebookID;

    /**
     * These three values are read once, when the instance is made. The getters below read the
     * resources on every call.
     */
    private SettingsManager(Resources resources) {
        forceLogin = resources.getBoolean(R.bool.force_login);
        loginDialogUrl = resources.getString(R.string.login_dialog_url);
        facebookID = resources.getString(R.string.facebook_page_id);
    }

    public static synchronized SettingsManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager(SlitteApp.getAppContext().getResources());
        }
        return INSTANCE;
    }

    /**
     * Whether the app can only be used logged in: the start screen waits for the login.
     */
    public boolean isForceLogin() {
        return forceLogin;
    }

    public String getLoginDialogUrl() {
        return loginDialogUrl;
    }

    /**
     * The Facebook page users check in at.
     */
    public String getFacebookID() {
        return facebookID;
    }

    /**
     * Non-zero: the user can log in (with Facebook or the account login) from the settings.
     */
    public int getFacebookConnect() {
        // Read anew from the resources on every call.
        return SlitteApp.getAppContext().getResources().getInteger(R.integer.settings_facebook_connect);
    }

    /**
     * The radio stream of the site; empty: none.
     */
    public String getStreamURL() {
        return SlitteApp.getAppContext().getString(R.string.settings_stream_url);
    }

    public Imprint getImprint() {
        Resources resources = SlitteApp.getAppContext().getResources();
        // The order is imprint tapp id and parameter, then privacy tapp id and parameter.
        return new Imprint(resources.getInteger(R.integer.settings_imprint_tapp_id), resources.getString(R.string.settings_imprint_param),
                resources.getInteger(R.integer.settings_privacy_tapp_id), resources.getString(R.string.settings_privacy_param));
    }

    public Logging getLogging() {
        // A new object on every call. It has no state of its own.
        return new Logging();
    }

    /**
     * The app's logging to a Logstash server (on when one is named, see SlitteApp).
     */
    public static class Logging {
        public boolean isEnabled() {
            // On only when the system property slitte.logstash.uri is set, whatever its value.
            return System.getProperty("slitte.logstash.uri") != null;
        }
    }
}
