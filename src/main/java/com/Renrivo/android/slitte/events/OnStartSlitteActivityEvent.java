package com.Renrivo.android.slitte.events;

/**
 * Posted once the user is logged in: the start screen moves on to the main screen.
 */
public class OnStartSlitteActivityEvent {
}
