package com.Renrivo.android.slitte;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragment activities; the request code of the Play services recovery dialog.
 */
public class BaseFragmentActivity extends FragmentActivity {
    /**
     * FragmentActivity accepts only request codes that fit in the lower 16 bits; 1001 does.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
}
