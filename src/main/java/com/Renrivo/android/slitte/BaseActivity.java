package com.Renrivo.android.slitte;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's secondary screens (settings and the screens they open).
 */
public class BaseActivity extends AppCompatActivity {
}
