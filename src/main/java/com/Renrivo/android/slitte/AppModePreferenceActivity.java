package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The app-mode settings (behind the app-mode taps of the settings screen): login and logout can be switched off,
 * under the keys AppModeSettings reads.
 */
public class AppModePreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.STR_SETTINGS_APPMODE);
        // replace, not add: when the activity is recreated the restored fragment is swapped out,
        // so only one preference list shows.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AppModeFragment()).commit();
    }

    public static class AppModeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_mode_preferences);
        }
    }
}
