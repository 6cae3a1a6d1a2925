package com.Renrivo.android.slitte.events;

/**
 * Posted when the user's account data has been loaded or cleared.
 */
public class OnAccountDataLoaded {
}
