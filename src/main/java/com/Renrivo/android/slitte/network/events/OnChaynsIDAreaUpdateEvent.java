package com.Renrivo.android.slitte.network.events;

/**
 * Posted when the user's ID area (name, picture) has to be shown anew.
 */
public class OnChaynsIDAreaUpdateEvent {
}
