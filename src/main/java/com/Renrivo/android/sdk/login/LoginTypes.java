package com.Renrivo.android.sdk.login;

/**
 * The ways a session logs in. The app keeps the ordinal ("LOGIN_TYPE") and reads it back with
 * values()[stored], so new values go at the end.
 */
public enum LoginTypes {
    Google,
    Azure,
    Tobit,
    Facebook,
    None,
    /**
     * Stored as 5; removing or moving an earlier entry changes it.
     */
    DeviceToken
}
