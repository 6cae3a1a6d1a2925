package com.Renrivo.android.slitte.manager;

import android.content.res.Resources;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's settings, as the app's resources give them.
 */
public class SettingsManager {
    private static SettingsManager INSTANCE;

    private final boolean forceLogin;
    private final String loginDialogUrl;
    private final String facebookID;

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
}
