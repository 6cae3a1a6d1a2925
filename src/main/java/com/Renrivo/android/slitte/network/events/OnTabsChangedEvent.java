package com.Renrivo.android.slitte.network.events;

/**
 * Posted when the tabs have to be loaded anew.
 */
public class OnTabsChangedEvent {
    private final boolean reload;
    private final boolean selectFirst;

    /**
     * Both flags are kept as given.
     */
    public OnTabsChangedEvent(boolean reload, boolean selectFirst) {
        this.reload = reload;
        this.selectFirst = selectFirst;
    }
}
