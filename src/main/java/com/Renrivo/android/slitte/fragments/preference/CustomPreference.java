package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.Preference;

import com.Renrivo.android.slitte.R;

/**
 * A plain entry of the settings screen, laid out as the others.
 */
public class CustomPreference extends Preference {

    public CustomPreference(Context context) {
        super(context);
        // Every entry uses this row layout, so it matches the app's other entries.
        setLayoutResource(R.layout.custom_preference);
    }
}
