package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The notification settings: no push service is part of this build, the screen says so.
 */
public class NewPushPreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.STR_SETTINGS_notification);
        // A plain text view is the whole screen; no preferences are loaded.
        TextView text = new TextView(this);
        text.setText(R.string.STR_SETTINGS_NEW_PUSH_TEXT);
        setContentView(text);
    }
}
