package com.Renrivo.android.slitte.events;

/**
 * Posted when the logout is done.
 */
public class OnLoggedOutEvent {
}
