package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Lists the open source projects the app uses, with their licences.
 */
public class OpenSourceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_opensourcelicence);
        // The whole licence text comes from one string resource shown in a plain text view.
        TextView text = new TextView(this);
        text.setText(R.string.STR_OPENSOURCE_TEXT);
        setContentView(text);
    }
}
