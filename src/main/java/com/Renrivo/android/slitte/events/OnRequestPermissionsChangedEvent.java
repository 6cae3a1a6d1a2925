package com.Renrivo.android.slitte.events;

/**
 * Posted after Facebook permissions were asked for; true when they were granted.
 */
public class OnRequestPermissionsChangedEvent {
    private final boolean success;

    public OnRequestPermissionsChangedEvent(boolean success) {
        this.success = success;
    }
}
