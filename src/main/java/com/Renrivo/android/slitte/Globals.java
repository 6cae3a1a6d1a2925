package com.Renrivo.android.slitte;

/**
 * Holds only constants and the data-type enum; nothing here is set at run time.
 */
public class Globals {

    /**
     * The kinds of data the data service loads.
     */
    public enum eDataTypes {
        PushRegistration,
        User,
        Suffixes,
        Settings,
        Tabs,
        ADS,
        All
    }

    /**
     * Default of the stored flag PREF_SAVE_LAST_SITE_POSITION_1 (true: a page does not reopen where it was left).
     */
    public static final boolean PREF_DEFAULT_SAVE_LAST_SITE_POSITION = false;
}
