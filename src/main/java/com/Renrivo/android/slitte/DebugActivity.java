package com.Renrivo.android.slitte;

import android.os.Bundle;

/**
 * The debug screen of the settings menu.
 */
public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title is set; the screen shows no content view of its own.
        setTitle(R.string.STR_SETTINGS_DEBUG);
    }
}
