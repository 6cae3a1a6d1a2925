/*
 * Builds the developer settings in code when the fragment is created: one category holding one
 * entry, whose click opens DebugActivity. The finished tree is then installed as the fragment's
 * screen.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.Renrivo.android.slitte.DebugActivity;
import com.Renrivo.android.slitte.R;

/**
 * The developer options of the settings screen: the debug screen.
 */
public class SlitteAdvancedPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // Small and without divider, since it is the only category and stands at the top.
        CustomPreferenceCategory category = new CustomPreferenceCategory(getActivity(), true, false);
        category.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);
        root.addPreference(category);
        CustomCheckBoxPreference debug = new CustomCheckBoxPreference(getActivity(), true);
        debug.setTitle(R.string.STR_SETTINGS_DEBUG);
        // Returning true marks the click as handled.
        debug.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), DebugActivity.class));
            return true;
        });
        category.addPreference(debug);
        // The screen is set only once it holds its category and entry.
        setPreferenceScreen(root);
    }
}
