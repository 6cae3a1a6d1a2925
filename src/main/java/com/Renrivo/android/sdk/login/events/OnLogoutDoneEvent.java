package com.Renrivo.android.sdk.login.events;

/**
 * Posted once a logout has finished.
 */
public class OnLogoutDoneEvent {
}
