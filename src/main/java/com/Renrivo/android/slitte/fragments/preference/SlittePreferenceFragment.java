/*
 * Builds the app's settings screen entirely in code and hosts it in a custom layout with a tinted
 * progress bar. The first lifecycle step, onCreate, makes the login callback manager and a
 * main-thread handler. onCreateView then inflates the layout, adds top padding on older platforms
 * and builds the whole preference tree in createPreferenceHierarchy. The tree's categories and
 * rows depend on app mode, login settings, stored preferences and bundled resources. Rows either
 * let the framework persist a keyed value or run their own listeners, which call login, Bluetooth,
 * beacon, sensor and web-page managers. A tap counter on the build-version row is shared with a
 * delayed reset task posted on the handler.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.OpenSourceInfoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.CallbackManager;
import com.microsoft.appcenter.analytics.Analytics;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class SlittePreferenceFragment extends PreferenceFragment
{
	private static final String TAG = SlittePreferenceFragment.class.getName();

	/**
	 * Counts taps on the build-version row; ResetClickCount sets it back to zero three seconds
	 * after the last tap, and three taps within that window show the debug dialog.
	 */
	private int m_iBuildVersionClickCount = 0;
	/**
	 * Holds the reset task that is currently posted, so a new tap can cancel it and post a fresh
	 * one; null when none is pending.
	 */
	private ResetClickCount m_resetTask = null;

	/**
	 * Runs the delayed click-count reset on the main thread; created in onCreate, so the
	 * build-version listener must not run before that.
	 */
	private Handler m_handler = null;

	/**
	 * Receives activity results for the social login started from this screen; onActivityResult
	 * forwards to it, and other code can reach it through getCallbackManager.
	 */
	private CallbackManager m_callbackManager = null;

	/**
	 * Delayed task that clears the build-version tap counter; it runs on the main looper, the same
	 * thread as the click listener, so the counter is only touched on that thread.
	 */
	private class ResetClickCount implements Runnable
	{
		@Override
		public void run()
		{
			com.renrivo.utilities.logger.Log.v(TAG, "ResetClickCount");
			m_iBuildVersionClickCount = 0;
		}
	}

	/**
	 * Activity captured in onCreateView; the debug handler uses it to reach the clipboard service.
	 */
	private Activity m_activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_callbackManager = CallbackManager.Factory.create();
		// The handler is tied to the activity's main looper, so ResetClickCount runs on the UI
		// thread alongside the click listener that changes the same counter.
		m_handler = new Handler(getActivity().getMainLooper());

		Analytics.trackEvent("Open Preferences");
	}

	/**
	 * Returns the manager made in onCreate; before onCreate it is still null.
	 */
	public CallbackManager getCallbackManager()
	{
		return m_callbackManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_preference_pg, container, false);
		ProgressBar progressBar = rootView.findViewById(R.id.pbSlitteActivity);
		// Tints the indeterminate spinner with the app's wait-cursor color; SRC_ATOP keeps the
		// drawable's shape and replaces only its color.
		progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

		// Stored so later listeners can use the activity without calling getActivity again.
		m_activity = getActivity();

		// Only below Android M is the list's top padding set by hand, to keep it clear of the
		// status bar and action bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			//Hier wird das Listview Padding Top gesetzt damit die Statusbar nicht darauf liegt
			int additional = SlitteApp.getStatusBarHeight();
			TypedValue tv = new TypedValue();

			// If the theme defines an action bar height, that height is added as well. For
			// example, a 24 px status bar plus a 56 px action bar gives 80 px of top padding. If
			// the attribute does not resolve, only the status bar height is used.
			if (m_activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				additional += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}

			ListView list = rootView.findViewById(android.R.id.list);
			if (list != null)
			{
				list.setPadding(0, additional, 0, 0);
			}
		}

		// The tree is built on each view creation, so every row reflects current settings and app
		// state when the screen is shown.
		PreferenceScreen ps = createPreferenceHierarchy();

		setPreferenceScreen(ps);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// getView can be null if onCreateView produced no view; returning early avoids a null
		// dereference.
		View view = getView();
		if (view == null)
		{
			return;
		}

		ListView list = view.findViewById(android.R.id.list);
		// Removes the list's default dividers between rows.
		list.setDivider(null);
	}

	@Override
	public void onPause()
	{
		com.renrivo.utilities.logger.Log.v(TAG, "onPause");

		super.onPause();

		// Any exception from unregistering is only printed, so onPause always completes even if
		// the object was not registered on one of the buses.
		try
		{
			EventBus.getInstance().unregister(this);
			EventBus.getNotificationInstance().unregister(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		com.renrivo.utilities.logger.Log.v(TAG, "onResume");

		super.onResume();

		// Registration here pairs with unregistering in onPause, so the fragment only receives bus
		// events while it is resumed.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);
	}

	@Override
	public void onStart()
	{
		com.renrivo.utilities.logger.Log.v(TAG, "onStart");

		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		com.renrivo.utilities.logger.Log.v(TAG, "onDestroy");

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v(TAG, "onActivityResult", new LogData()
		.add("requestCode", requestCode)
		.add("resultCode", resultCode));

		// Passes every result to the login callback manager, which handles the requests it
		// started.
		m_callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		com.renrivo.utilities.logger.Log.v(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Assembles the screen in order: a general category, a devices category, a radio category and
	 * an about category, each with rows whose presence depends on app mode and stored settings.
	 * Rows with a key are persisted by the framework. Rows without a key keep their state through
	 * their own listeners and Preferences calls.
	 */
	private PreferenceScreen createPreferenceHierarchy()
	{
		Log.v(TAG, "createPreferenceHierarchy");

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
		{
			// inline small category
			// ----------------------
			CustomPreferenceCategory categoryGeneral;
			// The boolean flags passed to the category constructor differ by app mode; what each
			// flag does is decided inside CustomPreferenceCategory.
			if (SlitteApp.isChaynsApp())
			{
				categoryGeneral = new CustomPreferenceCategory(getActivity(), true, false, true);
			}
			else
			{
				categoryGeneral = new CustomPreferenceCategory(getActivity(), true, true, false);
			}
			categoryGeneral.setTitle(getString(R.string.STR_SETTINGS_GENERAL_CAT));
			root.addPreference(categoryGeneral);

			// Benachrichtigungen
			CustomCheckBoxPreference notificationsPreference = new CustomCheckBoxPreference(getActivity(), true);
			notificationsPreference.setTitle(R.string.STR_SETTINGS_notification);
			notificationsPreference.setSummary(R.string.STR_SETTINGS_notification_summary);
			// Opens the push settings activity with a slide-in animation; returning true marks the
			// click as handled.
			notificationsPreference.setOnPreferenceClickListener((preference) ->
			{
				Intent startActivity = new Intent(getActivity(), NewPushPreferenceActivity.class);
				startActivity(startActivity);
				getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

				return true;
			});
			categoryGeneral.addPreference(notificationsPreference);

			final LoginManager loginManager = LoginManager.getInstance();
			final SettingsManager settingsManager = SettingsManager.getINSTANCE();
			final Context appContext = SlitteApp.getAppContext();
			final Resources resources = appContext.getResources();

			// The login rows appear only when a social-connect setting is non-zero and the app
			// mode does not switch login off.
			if (settingsManager.getFacebookConnect() != 0 && !SlitteApp.getAppModeSettings().isDeactivateLogin())
			{
				CustomPreference loginPrefs = new CustomPreference(getActivity());
				loginPrefs.setTitle(R.string.SettingsPrefTitle);
				loginPrefs.setOnPreferenceClickListener((preference) ->
				{
					// The dialog offers three choices in a fixed order. The preselected index is 0
					// when the social login is active, 1 when some other login is active, and 2
					// when nobody is logged in.
					CharSequence[] items = {getString(R.string.facebook_connect), getString(R.string.STR_Chayns_Login), getString(R.string.STR_SETTINGS_CONNECT_NO_LOGIN)};
					int checkedItem = 0;
					if (!loginManager.isFBLoggedIn())
					{
						checkedItem = loginManager.isLoggedIn() ? 1 : 2;
					}
					DialogManager.showRadioButtonDialog(getActivity(), items, checkedItem, (dialog, item) ->
					{
						// Each choice starts a login only when it would change the current state.
						// Choice 0 logs in with the social provider unless that login is already
						// active. Choice 1 uses the second login type unless a non-social login is
						// already active. Choice 2 logs out only when someone is logged in.
						switch (item)
						{
							case 0:
								if (!loginManager.isLoggedIn() || !loginManager.isFBLoggedIn())
								{
									loginManager.login(getActivity(), false, LoginTypes.Facebook);
								}
								break;
							case 1:
								if (!loginManager.isLoggedIn() || loginManager.isFBLoggedIn())
								{
									loginManager.login(getActivity(), false, LoginTypes.Tobit);
								}
								break;
							case 2:
								if (loginManager.isLoggedIn())
								{
									loginManager.logout(false);
								}
								break;
						}

					});
					return true;
				});
				categoryGeneral.addPreference(loginPrefs);

				// Automatic Login
				final CustomCheckBoxPreference autoLoginPrefs = new CustomCheckBoxPreference(getActivity());
				autoLoginPrefs.setTitle(getString(R.string.STR_SETTINGS_AUTOMATIC_LOGIN));
				autoLoginPrefs.setSummary(getString(R.string.STR_SETTINGS_AUTOMATIC_LOGIN_SUMMARY));
				// Shows the box as checked only when a logging object exists and reports itself
				// enabled, so a null result reads as off.
				autoLoginPrefs.setChecked(settingsManager.getLogging() != null && settingsManager.getLogging().isEnabled());
				autoLoginPrefs.setOnPreferenceChangeListener((preference, newValue) ->
				{
					Boolean checked = (Boolean) newValue;
					// The box is set by hand because returning false below stops the framework
					// from applying the new value itself.
					autoLoginPrefs.setChecked(checked);

					if (checked)
					{
						loginManager.login(getActivity(), false, LoginTypes.None);
					}
					else
					{
						// Turning automatic login off closes the settings activity before logging
						// out.
						getActivity().finish();
						loginManager.logout(false);
					}

					return false;
				});

				// The row is built in both modes but added to the screen only in the chayns app
				// mode.
				if (SlitteApp.isChaynsApp())
				{
					categoryGeneral.addPreference(autoLoginPrefs);
				}
			}

			// Speichere Stelle auf Seite
			if (SlitteApp.isChaynsApp())
			{
				// The box shows the inverse of the stored flag. A stored true appears as
				// unchecked, and checking the box stores false.
				final String KEY_PREF_LAST_SITE_POSITION = "PREF_SAVE_LAST_SITE_POSITION_1";
				boolean bPrefValue = Preferences.getPreference(appContext, KEY_PREF_LAST_SITE_POSITION, Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION);
				CustomCheckBoxPreference lastSiteViewPrefs = new CustomCheckBoxPreference(getActivity());
				lastSiteViewPrefs.setTitle(appContext.getString(R.string.pref_save_last_site_position_title));
				lastSiteViewPrefs.setSummary(appContext.getString(R.string.pref_save_last_site_position_summary));
				lastSiteViewPrefs.setDefaultValue(!bPrefValue);
				lastSiteViewPrefs.setOnPreferenceChangeListener((preference, newValue) ->
				{
					// For a value that is not Boolean, the listener returns the stored flag as its
					// own result, so the change is applied or rejected according to that flag.
					if (!(newValue instanceof Boolean))
					{
						return Preferences.getPreference(appContext, KEY_PREF_LAST_SITE_POSITION, Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION);
					}

					Preferences.setPreference(appContext, KEY_PREF_LAST_SITE_POSITION, !(Boolean) newValue);

					return true;
				});

				categoryGeneral.addPreference(lastSiteViewPrefs);
			}

			// Laufschrift
			boolean bTickerImagesEnabled = Preferences.getPreference(appContext, "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false);
			// This row appears only when the ticker image animation feature flag is stored as
			// true.
			if (bTickerImagesEnabled)
			{
				// On first display, the keyed value is stored as true so the framework-bound
				// checkbox starts checked.
				if (!Preferences.exists(appContext, "PREF_TICKER_IMAGE_ANIMATION"))
				{
					Preferences.setPreference(appContext, "PREF_TICKER_IMAGE_ANIMATION", true);
				}
				CustomCheckBoxPreference tickerImageAnimationPrefs = new CustomCheckBoxPreference(getActivity());
				tickerImageAnimationPrefs.setTitle(appContext.getString(R.string.ticker_image_animation));
				tickerImageAnimationPrefs.setSummary(appContext.getString(R.string.ticker_image_animation_summary));
				tickerImageAnimationPrefs.setKey("PREF_TICKER_IMAGE_ANIMATION");
				categoryGeneral.addPreference(tickerImageAnimationPrefs);
			}

			// Audio Start-Sounds
			if (resources.getIdentifier("appstart", "raw", appContext.getPackageName()) != 0)
			{
				CustomCheckBoxPreference appStartAudioEnabledPrefs = new CustomCheckBoxPreference(getActivity());
				appStartAudioEnabledPrefs.setTitle(appContext.getString(R.string.app_start_audio_enabled));
				appStartAudioEnabledPrefs.setKey("PREF_APP_START_SOUND_ENABLED");
				appStartAudioEnabledPrefs.setDefaultValue(true);
				categoryGeneral.addPreference(appStartAudioEnabledPrefs);
			}

			// Both boxes are made before either is configured, so the Bluetooth listener can
			// enable or disable the airdentify box, which appears only in the chayns app mode.
			final CustomCheckBoxPreference airdentifyAutomaticPrefs = new CustomCheckBoxPreference(getActivity());
			final CustomCheckBoxPreference bleEnabledPrefs = new CustomCheckBoxPreference(getActivity());
			{
				// Mittels beacon nach Personen suchen
				bleEnabledPrefs.setTitle(appContext.getString(R.string.STR_SETTINGS_indoor));
				bleEnabledPrefs.setSummary(appContext.getString(R.string.STR_SETTINGS_indoor_summary));
				bleEnabledPrefs.setKey("PREF_ENABLE_BLUETOOTH");
				// Bound to the key PREF_ENABLE_BLUETOOTH, so the framework stores the checkbox
				// value, and the listener and device rows read it from Preferences.
				bleEnabledPrefs.setDefaultValue(true);
				bleEnabledPrefs.setOnPreferenceClickListener((preference) ->
				{
					// The airdentify box can only be used while Bluetooth scanning is checked.
					airdentifyAutomaticPrefs.setEnabled(bleEnabledPrefs.isChecked());

					// Beacon handling starts whenever stored beacons exist and stops otherwise,
					// independent of this checkbox.
					if (DBBeaconManager.getInstance().hasBeacons())
					{
						BeaconHandler.getInstance().start(getActivity());
					}
					else
					{
						BeaconHandler.getInstance().stop();
					}

					// The person finder runs only in the chayns app mode with the stored Bluetooth
					// flag true; otherwise it is stopped.
					if (SlitteApp.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
					{
						BlePersonFinderManager.get(getActivity()).startBle();
					}
					else
					{
						BlePersonFinderManager.get(getActivity()).stopBle();
					}

					return false;
				});
				categoryGeneral.addPreference(bleEnabledPrefs);

				// Mittels Airdentify nach Personen suchen
				if (SlitteApp.isChaynsApp())
				{
					// A stored range of -1 means no value was saved yet. Any value above 0 shows
					// the box as checked.
					final int previousRange = Preferences.getPreference(appContext, "PREF_ENABLE_AIRDENTIFY", -1);
					airdentifyAutomaticPrefs.setEnabled(bleEnabledPrefs.isChecked());
					airdentifyAutomaticPrefs.setChecked(previousRange > 0);
					airdentifyAutomaticPrefs.setTitle(appContext.getString(R.string.STR_SETTINGS_airdentify));
					airdentifyAutomaticPrefs.setSummary(appContext.getString(R.string.STR_SETTINGS_airdentify_summary));
					airdentifyAutomaticPrefs.setOnPreferenceClickListener((preference) ->
					{
						// A checked box requests range 100 and an unchecked one requests 0. If the
						// request fails, the box is flipped back and the stored range is left as
						// it was. Only a successful request stores the new range.
						final int range = airdentifyAutomaticPrefs.isChecked() ? 100 : 0;
						AirdentifyManager.INSTANCE.setAirdentifyRange(range, result ->
						{
							if (!result)
							{
								airdentifyAutomaticPrefs.setChecked(!airdentifyAutomaticPrefs.isChecked());

								Log.v(TAG, "setAirdentify failed", new LogData()
								.add("airdentifyRange", previousRange)
								.add("range", range));
							}
							else
							{
								Preferences.setPreference(appContext, "PREF_ENABLE_AIRDENTIFY", range);
							}
						});
						// Returning false marks the click as not handled; the state is managed by
						// the asynchronous callback above.
						return false;
					});
					categoryGeneral.addPreference(airdentifyAutomaticPrefs);
				}
			}

			CustomCheckBoxPreference autoScannPrefs = new CustomCheckBoxPreference(getActivity());
			autoScannPrefs.setTitle(getString(R.string.pref_auto_scan_title));
			autoScannPrefs.setSummary(getString(R.string.pref_auto_scan_summary));
			// The stored auto-scan flag defaults to false when nothing has been saved.
			autoScannPrefs.setChecked(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", false));

			autoScannPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean active = (Boolean) newValue;
					// The box is set and stored by hand, and the listener returns false so the
					// framework does not apply the value a second time.
					autoScannPrefs.setChecked(active);

					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", active);

					if (active)
					{
						// Turning the setting on or off registers or unregisters the gravity
						// sensor on the running SlitteActivity instance.
						SlitteActivity.getInstance().registerGravitySensor();
					}
					else
					{
						SlitteActivity.getInstance().unregisterGravitySensor();
					}

					return false;
				}
			});

			if (SlitteApp.isChaynsApp())
			{
				categoryGeneral.addPreference(autoScannPrefs);

				// The row stays visible but is disabled when the device has no gravity sensor, so
				// it cannot be switched on.
				if (SlitteActivity.getInstance().getGravitySensor() == null)
				{
					autoScannPrefs.setEnabled(false);
				}
			}

			// inline medium category
			// ----------------------
			if (SlitteApp.isChaynsApp())
			{
				CustomPreferenceCategory categoryOfTheDevices = new CustomPreferenceCategory(getActivity(), false, true);
				categoryOfTheDevices.setTitle(getString(R.string.STR_SETTINGS_devices_cat));
				root.addPreference(categoryOfTheDevices);
				{
					// neues device einrichten
					CustomCheckBoxPreference ourPreference = new CustomCheckBoxPreference(getActivity(), true);
					ourPreference.setLastItem(true);
					ourPreference.setTitle(appContext.getString(R.string.STR_SETTINGS_setupnewdevice));
					ourPreference.setSummary(appContext.getString(R.string.STR_SETTINGS_setupnewdevice_summary));
					// If Bluetooth is off, this tap only asks to enable it and returns, so the
					// user must tap again. Then location permission is checked; on grant, the
					// listener looks up a fixed tab and opens its URL in WebActivity with an empty
					// title. A missing tab or a denied permission does nothing.
					ourPreference.setOnPreferenceClickListener((preference) ->
					{
						if (!BluetoothManager.getInstance().isBluetoothEnabled())
						{
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
						}

						PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, granted ->
						{
							if (!granted)
							{
								return;
							}

							Tab tab = TabManager.getINSTANCE().getTapp(412464);

							if (tab == null)
							{
								return;
							}

							// The person finder is stopped before the setup page opens, but only
							// when it would be running, in the chayns app mode with Bluetooth
							// enabled.
							if (SlitteApp.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
							{
								BlePersonFinderManager.get(getActivity()).stopBle();
							}

							String url = tab.getUrl();

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);

							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						});

						return true;
					});
					categoryOfTheDevices.addPreference(ourPreference);

					// beacon hinzufügen
					CustomCheckBoxPreference beaconAddPreferences = new CustomCheckBoxPreference(getActivity(), true);
					beaconAddPreferences.setLastItem(true);
					beaconAddPreferences.setTitle(appContext.getString(R.string.STR_SETTINGS_beacons_add));
					beaconAddPreferences.setSummary(appContext.getString(R.string.STR_SETTINGS_beacons_add_summary));
					// Follows the same steps as the setup row: enable Bluetooth first, then check
					// location permission, look up a fixed tab, stop the person finder and open
					// the tab's URL.
					beaconAddPreferences.setOnPreferenceClickListener((preference) ->
					{
						if (!BluetoothManager.getInstance().isBluetoothEnabled())
						{
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
						}

						PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, granted ->
						{
							if (!granted)
							{
								return;
							}

							Tab tab = TabManager.getINSTANCE().getTapp(434595);

							if (tab == null)
							{
								return;
							}

							if (SlitteApp.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
							{
								BlePersonFinderManager.get(getActivity()).stopBle();
							}

							String url = tab.getUrl();

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);

							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						});

						return true;
					});

					categoryOfTheDevices.addPreference(beaconAddPreferences);

					// button hinzufuegen (wird nicht angezeigt)
					CustomCheckBoxPreference buttonAddPreferences = new CustomCheckBoxPreference(getActivity(), true);
					buttonAddPreferences.setLastItem(true);
					buttonAddPreferences.setTitle(appContext.getString(R.string.STR_SETTINGS_button_add));
					buttonAddPreferences.setSummary(appContext.getString(R.string.STR_SETTINGS_button_add_summary));
					buttonAddPreferences.setOnPreferenceClickListener((preference) ->
					{
						if (!BluetoothManager.getInstance().isBluetoothEnabled())
						{
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
						}

						PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, granted ->
						{
							if (!granted)
							{
								return;
							}

							Tab tab = TabManager.getINSTANCE().getTapp(-500);

							if (tab == null)
							{
								return;
							}

							if (SlitteApp.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
							{
								BlePersonFinderManager.get(getActivity()).stopBle();
							}

							String url = tab.getUrl();

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);

							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						});

						return true;
					});

					// chayns button (wird nicht angezeigt)
					CustomCheckBoxPreference chaynsButtonPreferences = new CustomCheckBoxPreference(getActivity(), true, false);
					chaynsButtonPreferences.setTitle(appContext.getString(R.string.STR_SETTINGS_chaynsButton));
					chaynsButtonPreferences.setSummary(appContext.getString(R.string.STR_SETTINGS_chaynsButton_summary));
					chaynsButtonPreferences.setOnPreferenceClickListener((preference) ->
					{
						if (!BluetoothManager.getInstance().isBluetoothEnabled())
						{
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
						}

						PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, granted ->
						{
							if (!granted)
							{
								return;
							}

							Tab tab = TabManager.getINSTANCE().getTapp(422793);

							if (tab == null)
							{
								return;
							}

							String url = tab.getUrl();

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);
						});
						return true;
					});

					// beacons (wird nicht angezeigt)
					CustomCheckBoxPreference beaconsPreferences = new CustomCheckBoxPreference(getActivity(), true, false);
					beaconsPreferences.setTitle(appContext.getString(R.string.STR_SETTINGS_beacons));
					beaconsPreferences.setSummary(appContext.getString(R.string.STR_SETTINGS_beacons_summary));
					beaconsPreferences.setOnPreferenceClickListener((preference) ->
					{
						if (!BluetoothManager.getInstance().isBluetoothEnabled())
						{
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
						}

						PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, granted ->
						{
							if (!granted)
							{
								return;
							}

							Tab tab = TabManager.getINSTANCE().getTapp(422793);

							if (tab == null)
							{
								return;
							}

							String url = tab.getUrl();

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);
						});
						return true;
					});
				}
			}

			// The radio category appears only when a non-empty stream URL is configured.
			if (!TextUtils.isEmpty(settingsManager.getStreamURL()))
			{
				CustomPreferenceCategory categoryOfTheRadio = new CustomPreferenceCategory(SlittePreferenceFragment.this.getActivity());
				categoryOfTheRadio.setTitle(appContext.getString(R.string.title_ipradio));
				root.addPreference(categoryOfTheRadio);
				{
					// All three radio rows are keyed, so the framework stores their values under
					// those keys without any listener.
					CustomCheckBoxPreference playOnStartPrefs = new CustomCheckBoxPreference(getActivity());
					playOnStartPrefs.setTitle(appContext.getString(R.string.title_autostart));
					playOnStartPrefs.setSummary(appContext.getString(R.string.play_on_start));
					playOnStartPrefs.setKey("PREF_AUDIO_PLAY_ON_START");
					categoryOfTheRadio.addPreference(playOnStartPrefs);

					CustomCheckBoxPreference playInBackgroundPrefs = new CustomCheckBoxPreference(getActivity());
					playInBackgroundPrefs.setTitle(appContext.getString(R.string.title_play_on_background));
					playInBackgroundPrefs.setSummary(appContext.getString(R.string.play_on_background));
					playInBackgroundPrefs.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");
					categoryOfTheRadio.addPreference(playInBackgroundPrefs);

					CustomCheckBoxPreference onlyWifiPrefs = new CustomCheckBoxPreference(getActivity());
					onlyWifiPrefs.setTitle(appContext.getString(R.string.title_only_on_wifi));
					onlyWifiPrefs.setSummary(appContext.getString(R.string.radiostream_only_on_wifi));
					onlyWifiPrefs.setKey("PREF_AUDIO_ONLY_ON_WIFI");
					categoryOfTheRadio.addPreference(onlyWifiPrefs);
				}
			}

			// inline info category
			// --------------------
			CustomPreferenceCategory categoryAbout = new CustomPreferenceCategory(getActivity(), false, true);
			categoryAbout.setTitle(getResources().getString(R.string.settings_about) + " " + getResources().getString(R.string.location_name));
			root.addPreference(categoryAbout);
			{
				// Copyright
				CustomCheckBoxPreference abautSlittePreference = new CustomCheckBoxPreference(getActivity(), true, false, false);
				abautSlittePreference.setTitle("Copyright");

				Time today = new Time();
				today.setToNow();
				today.normalize(true);
				abautSlittePreference.setSummary(appContext.getString(R.string.STR_PREF_COPYRIGHT_SUMMARY_SHORT, today.year));

				categoryAbout.addPreference(abautSlittePreference);

				// Build Version
				CustomCheckBoxPreference buildVersionPreferences = new CustomCheckBoxPreference(getActivity(), true, false);
				buildVersionPreferences.setTitle(appContext.getString(R.string.title_build_version));
				buildVersionPreferences.setSummary(String.format(appContext.getString(R.string.version), StaticMethods.getVersionName(getActivity())));
				buildVersionPreferences.setOnPreferenceClickListener((preference) ->
				{
					// Each tap raises the counter. For example, taps at 0 s, 1 s and 2 s give 1, 2
					// and 3. Each tap pushes the reset back to three seconds after it, so the
					// third tap reaches the threshold. A pause over three seconds resets the count
					// to 0 first.
					m_iBuildVersionClickCount++;

					if (m_iBuildVersionClickCount >= 3)
					{
						// Debug Informationen
						String debugInfos = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(appContext);

						String registrationId = ChaynsFirebaseMessagingService.getTokenString(appContext);
						if (registrationId != null)
						{
							debugInfos += "<br>Push Registration ID: " + registrationId;
						}

						debugInfos += "<br>DB Version: 52";
						debugInfos += "<br>SiteID: " + SlitteApp.getSiteID();
						debugInfos += "<br>TobitUserID: " + loginManager.getTobitUserID();
						debugInfos += "<br>PersonID: " + Preferences.getPreference(appContext, "PREF_ACCOUNT_PRIVATE_PERSONID", "");
						debugInfos += "<br>Systemversion: " + android.os.Build.VERSION.RELEASE;
						debugInfos += "<br>Build Version: " + StaticMethods.getVersionCode(appContext);

						String installer = null;
						// Any exception from the installer lookup is printed and the value stays
						// null, which is then shown with the fixed fallback text.
						try
						{
							installer = getActivity().getPackageManager().getInstallerPackageName(appContext.getPackageName());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						debugInfos += "<br>Installer Source: " + (installer == null ? "nicht gesetzt" : installer);

						// The same text is shown in a dialog and placed on the clipboard as plain
						// text without a label.
						DialogManager.showOkDialog(getActivity(), debugInfos, null, true);

						// In Zwischenablage speichern
						ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);

						ClipData clip = ClipData.newPlainText(null, debugInfos);
						clipboard.setPrimaryClip(clip);

						// Resetting the counter here means a further run of three taps is needed
						// to show the dialog again.
						m_iBuildVersionClickCount = 0;
					}
					// Any pending reset is cancelled before a new one is posted, so only one reset
					// is ever queued and it always fires three seconds after the most recent tap.
					if (m_resetTask != null)
					{
						m_handler.removeCallbacks(m_resetTask);
						m_resetTask = null;
					}

					m_resetTask = new ResetClickCount();
					m_handler.postDelayed(m_resetTask, 3000);

					return true;
				});
				categoryAbout.addPreference(buildVersionPreferences);

				// Opensource Lizenz
				CustomCheckBoxPreference opensourceLicence = new CustomCheckBoxPreference(getActivity(), true, false);
				opensourceLicence.setTitle(appContext.getString(R.string.title_opensourcelicence));
				opensourceLicence.setSummary(appContext.getString(R.string.details_to_opensource_projects));
				opensourceLicence.setOnPreferenceClickListener((preference) ->
				{
					startActivity(new Intent(getActivity(), OpenSourceInfoActivity.class));

					return true;
				});
				categoryAbout.addPreference(opensourceLicence);

				final Imprint imprint = settingsManager.getImprint();

				// Imprint
				if (imprint != null && imprint.getImprintTappId() > 0)
				{
					CustomCheckBoxPreference imprintPreference = new CustomCheckBoxPreference(getActivity(), true);
					imprintPreference.setTitle(appContext.getString(R.string.STR_FOOTER_IMPRINT));
					imprintPreference.setSummary("");
					imprintPreference.setOnPreferenceClickListener((preference) ->
					{
						// The tab is looked up when the row is tapped, not when it is built; if no
						// tab matches, the tap does nothing but still counts as handled.
						Tab tab = TabManager.getINSTANCE().getTapp(imprint.getImprintTappId());

						if (tab != null)
						{
							String url = tab.getUrl();

							String sImprintParam = imprint.getImprintParam();
							// One leading '?' and then one leading '&' are stripped from the
							// parameter string, and it is joined with '&' if the URL already has a
							// query, or with '?' if it does not. For example, URL "u?a=1" with
							// parameter "?b=2" becomes "u?a=1&b=2".
							if (!TextUtils.isEmpty(sImprintParam))
							{
								if (sImprintParam.startsWith("?"))
								{
									sImprintParam = sImprintParam.substring(1);
								}
								if (sImprintParam.startsWith("&"))
								{
									sImprintParam = sImprintParam.substring(1);
								}

								if (url.contains("?"))
								{
									url += "&" + sImprintParam;
								}
								else
								{
									url += "?" + sImprintParam;
								}
							}

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);

							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}

						return true;
					});
					categoryAbout.addPreference(imprintPreference);
				}

				// Privacy
				if (imprint != null && imprint.getPrivacyTappId() > 0)
				{
					CustomCheckBoxPreference privacyPreference = new CustomCheckBoxPreference(getActivity(), true);
					privacyPreference.setTitle(appContext.getString(R.string.STR_FOOTER_PRIVACY));
					privacyPreference.setOnPreferenceClickListener((preference) ->
					{
						Tab tab = TabManager.getINSTANCE().getTapp(imprint.getPrivacyTappId());

						if (tab != null)
						{
							String url = tab.getUrl();

							String sPrivacyParam = imprint.getPrivacyParam();
							// The privacy parameter is joined to the URL the same way as the
							// imprint parameter: strip one leading '?' then one leading '&', and
							// join with '&' or '?' depending on whether the URL already has a
							// query.
							if (!TextUtils.isEmpty(sPrivacyParam))
							{
								if (sPrivacyParam.startsWith("?"))
								{
									sPrivacyParam = sPrivacyParam.substring(1);
								}
								if (sPrivacyParam.startsWith("&"))
								{
									sPrivacyParam = sPrivacyParam.substring(1);
								}

								if (url.contains("?"))
								{
									url += "&" + sPrivacyParam;
								}
								else
								{
									url += "?" + sPrivacyParam;
								}
							}

							Intent i = new Intent(SlittePreferenceFragment.this.getActivity(), WebActivity.class);
							i.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							i.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(i);

							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}

						return true;
					});
					categoryAbout.addPreference(privacyPreference);
				}

				// Entwickleroptionen
				CustomCheckBoxPreference advancedPreferences = new CustomCheckBoxPreference(getActivity(), true);
				advancedPreferences.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);
				advancedPreferences.setOnPreferenceClickListener((preference) ->
				{
					SlitteAdvancedPreferenceFragment fragment = new SlitteAdvancedPreferenceFragment();
					// Replaces the whole content view with the advanced settings fragment and adds
					// the change to the back stack, so Back returns to this screen.
					getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "findThisFragment").addToBackStack(null).commit();

					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

					return true;
				});

				categoryAbout.addPreference(advancedPreferences);
			}
		}

		return root;
	}

	@Subscribe
	public void onBluetoothEnabledCallback(OnBluetoothEnabledCallback onBluetoothEnabledCallback)
	{
	}
}
