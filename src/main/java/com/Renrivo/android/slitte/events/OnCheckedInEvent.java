package com.Renrivo.android.slitte.events;

/**
 * Posted after a Facebook check-in.
 */
public class OnCheckedInEvent {
}
