package com.Renrivo.android.sdk.login.tobit.models;

public enum SessionStatus {
    /**
     * Set by SessionV2 whenever a short token is kept.
     */
    LOGGED_IN,
    /**
     * The server refused the session's token: the holder logs the user out.
     */
    FORCE_LOGOUT,
    NOT_LOGGED_IN
}
