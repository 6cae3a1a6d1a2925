package com.Renrivo.android.sdk.login.tobit.interfaces;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;

/**
 * What a SessionV2 reports to its holder, always on the main thread.
 */
public interface LoginInterface {

    /**
     * lastLoginStatus is the status before this change; the two are equal after a renewal that
     * kept the session.
     */
    void onLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message);

    void onIdToken(String idToken);

    /**
     * Like onLogin, for a session opened with a device token.
     */
    void onDeviceTokenLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message);
}
