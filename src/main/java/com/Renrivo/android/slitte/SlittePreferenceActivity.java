/*
 * Shows the settings screen by placing a preference fragment in the content view, tinting its
 * background, and keeping a static reference to the live instance until onDestroy. Taps on the
 * app-mode menu item are counted. The count resets after two seconds without a tap. Reaching the
 * tap count from the settings loaded in onResume opens the app-mode screen, behind a password
 * dialog when a password is set.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.renrivo.utilities.logger.Log;

public class SlittePreferenceActivity extends BaseActivity {
	private static final String TAG = SlittePreferenceActivity.class.getName();
	/**
	 * Holds the most recently created instance, and any instance's onDestroy sets it back to null.
	 */
	private static SlittePreferenceActivity prefActivity;

	public static SlittePreferenceActivity getPrefActivity() {
		return prefActivity;
	}

	/**
	 * Number of app-mode taps since the last reset, which is either reaching the tap count or
	 * AppModeResetTask running.
	 */
	private int                m_appModeClickCount;
	private MenuItem           m_miDebug      = null;
	private Handler            m_handler;
	private AppModeResetTask   m_appModeResetTask;
	/**
	 * While this is null, taps are still counted but never open the app-mode screen.
	 */
	private AppModeSettings    m_appModeSettings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		ViewGroup customLayoutDone = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_actionbar_layout, null);

		getFragmentManager().beginTransaction().replace(android.R.id.content, new SlittePreferenceFragment()).commit();

		if (!SlitteApp.isChaynsApp()) {
			findViewById(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
		} else {
			findViewById(android.R.id.content).setBackgroundColor(Color.parseColor("#F9F9F9"));
		}

		// The handler is bound to the main looper, so the reset task runs on the UI thread, the
		// same thread as onOptionsItemSelected.
		m_handler = new Handler(getMainLooper());

		prefActivity = this;
	}

	@Override
	public void onDestroy() {
		prefActivity = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		m_miDebug = menu.findItem(R.id.menu_item_settings_debug);
		m_miDebug.setVisible(false);

		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The settings are read again on every resume, so the tap count, password and auto-close
		// flag are always current.
		m_appModeSettings = SlitteApp.getAppModeSettings();
	}

	private class AppModeResetTask implements Runnable {
		@Override
		public void run() {
			Log.v(TAG, "AppModeResetTask");
			m_appModeClickCount = 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_item_settings_debug) {
			Intent dbgIntent = new Intent(this, DebugActivity.class);
			startActivity(dbgIntent);
		} else if (item.getItemId() == R.id.menu_item_settings_app_mode) {
			m_appModeClickCount++;
			// For example, with a tap count of 3 and taps less than two seconds apart, the third
			// tap reaches 3, sets the counter to 0 and opens the screen.
			if ((m_appModeSettings != null) && (m_appModeClickCount >= m_appModeSettings.getTapCount())) {
				m_appModeClickCount = 0;
				if ((m_appModeSettings.getPassword() != null) && (m_appModeSettings.getPassword().length() > 0)) {
					DialogManager.showInputDialog(SlittePreferenceActivity.this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, input -> {
						// A null input returns without opening anything, and a wrong password is
						// also ignored without feedback.
						if(input == null) {
							return;
						}

						if (m_appModeSettings.getPassword().contentEquals(input)) {
							Intent appModeIntent = new Intent(SlittePreferenceActivity.this, AppModePreferenceActivity.class);
							startActivity(appModeIntent);
						}
					}, m_appModeSettings.getAutomaticClose());
				} else {
					Intent appModeIntent = new Intent(SlittePreferenceActivity.this, AppModePreferenceActivity.class);
					startActivity(appModeIntent);
				}
			}

			// Cancelling the pending reset means only the timer of the latest tap can clear the
			// counter.
			if (m_appModeResetTask != null) {
				m_handler.removeCallbacks(m_appModeResetTask);
			}

			// reset the tap counter if no further tap follows within two seconds
			m_appModeResetTask = new AppModeResetTask();
			m_handler.postDelayed(m_appModeResetTask, 2000);
		}

		return super.onOptionsItemSelected(item);
	}
}
