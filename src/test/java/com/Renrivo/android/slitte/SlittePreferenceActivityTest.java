/*
 * Drives the settings screen through Robolectric. Each test opens SlittePreferenceActivity over a
 * main activity started in setUp, walks the preference tree by title, and taps rows through the
 * list view's adapter. It then checks stored preferences, started intents, dialogs and BleManager
 * subscriptions. Resource flags are swapped per test through the App subclass, whose map setUp
 * clears. Singletons are reset by reflection before and after every test, since they stay bound to
 * the context of whichever test made them. setUp starts the LoginTestSupport servers before the
 * app is reset and the main activity is built.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.utilities.helper.SingletonHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.jvm.functions.Function1;

/**
 * The Config makes Robolectric build App as the application, so resource lookups can be overridden
 * per test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SlittePreferenceActivityTest.App.class)
public class SlittePreferenceActivityTest {
    /**
     * This is the App configured above, so reads through context see the overridden resource
     * values.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SlitteActivity main;
    private SlittePreferenceActivity screen;

    /** The app with resource values of the build (its kind) and of the site's settings replaced. */
    public static class App extends SlitteApp {
        /**
         * Keyed by resource id. It is static because Robolectric makes the App itself, so tests
         * reach it only through the class. A bool id must map to a Boolean and an integer id to an
         * Integer, or the casts below throw ClassCastException.
         */
        static final Map<Integer, Object> values = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once per App and cached. It shares the base object's assets, display metrics
            // and configuration, so only the two overridden lookups differ.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // containsKey decides, so a mapped id always wins and every other id falls
                        // through to the real resource value.
                        return values.containsKey(id) ? (Boolean) values.get(id) : super.getBoolean(id);
                    }

                    @Override
                    public int getInteger(int id) {
                        return values.containsKey(id) ? (Integer) values.get(id) : super.getInteger(id);
                    }
                };
            }
            return resources;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first so flags set by an earlier test, such as the app-kind switch, do not carry
        // over.
        App.values.clear();
        LoginTestSupport.startServers();
        LoginTestSupport.freshApp();
        // Declares BLE support and turns the shadow adapter on before the main activity is built,
        // so code run during its setup sees Bluetooth available.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bluetooth(true);
        main = Robolectric.buildActivity(SlitteActivity.class).setup().get();
    }

    private SlittePreferenceActivity open() {
        // Each call builds a new activity and replaces screen, so the tree reflects the resource
        // values and preferences current at that moment.
        screen = Robolectric.buildActivity(SlittePreferenceActivity.class).setup().get();
        return screen;
    }

    private PreferenceFragment fragment() {
        // The preferences sit in a PreferenceFragment placed in the content container, found by
        // that container's id.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Titles of the screen's categories and entries, in order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Depth-first, with a group's own title before its children, so each category is followed
        // by its entries in screen order.
        collect(fragment().getPreferenceScreen(), titles, null);
        return titles;
    }

    private Preference entry(int title) {
        return entry(context.getString(title));
    }

    private Preference entry(String title) {
        List<Preference> found = new ArrayList<>();
        // Searches the whole tree, categories included. The first match wins, and a missing title
        // ends in IndexOutOfBoundsException from get(0).
        collect(fragment().getPreferenceScreen(), new ArrayList<>(), p -> {
            if (title.contentEquals(p.getTitle())) {
                found.add(p);
            }
        });
        return found.get(0);
    }

    private static void collect(PreferenceGroup group, List<String> titles, Consumer<Preference> each) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // String.valueOf turns a missing title into the text null instead of failing.
            titles.add(String.valueOf(p.getTitle()));
            if (each != null) {
                each.accept(p);
            }
            if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, titles, each);
            }
        }
    }

    /** Taps the entry's row in the screen's list. */
    private void click(Preference preference) {
        // Finds the row by identity in the adapter rather than by index, because the list flattens
        // categories and entries into one row sequence. performItemClick follows the same path as
        // a real tap.
        ListView list = screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Runs whatever the click posted to the main looper before the test reads state.
        ShadowLooper.idleMainLooper();
    }

    private void bluetooth(boolean on) {
        // Any code that asks the shadow adapter whether it is enabled sees this value.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    /**
     * The managers are made once per process, bound to the app (BleManager: its Bluetooth adapter) of their time: here
     * each test, and the next, makes its own.
     */
    @Before
    @After
    public void freshManagers() throws Exception {
        // Each of these keeps its instance in a static INSTANCE field, and clearing it makes the
        // next access build a new one. The database manager is closed first so its open database
        // is released.
        for (Class<?> type : new Class<?>[]{BlePersonFinderManager.class, BeaconHandler.class, DBBeaconManager.class}) {
            Field field = type.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            if (field.get(null) instanceof DBBeaconManager) {
                ((DBBeaconManager) field.get(null)).close();
            }
            field.set(null, null);
        }
        // BleManager's constructor takes a Context and is opened by reflection. The creator wraps
        // its checked failures in IllegalStateException.
        Constructor<BleManager> make = BleManager.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        Function1<Context, BleManager> creator = c -> {
            try {
                return make.newInstance(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        // Nulling the holder's instance and installing this creator makes the next lookup build a
        // fresh BleManager for the current context.
        for (String name : new String[]{"instance", "creator"}) {
            Field field = SingletonHolder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(BleManager.Companion, name.equals("creator") ? creator : null);
        }
    }

    /**
     * Reads BleManager's private holders collection and compares each holder's subscription by
     * identity, so it tells whether that very object is currently registered.
     */
    private boolean subscribed(Object subscription) throws Exception {
        Field holders = BleManager.class.getDeclaredField("holders");
        holders.setAccessible(true);
        for (Object holder : (Collection<?>) holders.get(BleManager.tryGet(context, null))) {
            if (holder.getClass().getMethod("getSubscription").invoke(holder) == subscription) {
                return true;
            }
        }
        return false;
    }

    private String started() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Pops one started intent: an explicit one is named by its class, an implicit one by its
        // action, and none gives null. Each call consumes an intent, so two calls look at two
        // separate starts.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void listsTheEntriesOfBothAppKindsWithLoginOnlyWhenAllowed() {
        open();
        // With default resources the full set of entries appears, categories counted among the
        // titles.
        assertEquals(List.of("General", "Notifications", "Login", "Automatic login", "Remember position on page", "Bluetooth search",
                "Airdentify", "Automatic scan", "Devices", "Set up a new device", "Add a beacon", "About Slitte", "Copyright",
                "Build version", "Open source licences", "Imprint", "Privacy", "Developer options"), titles());
        // The adapter's 18 rows match the 18 titles, so each category and each entry is exactly
        // one row.
        assertEquals(18, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(String.valueOf(entry("Copyright").getSummary()).matches("© \\d{4} Slitte"));
        assertEquals("Version 1.0", String.valueOf(entry(R.string.title_build_version).getSummary()));

        // With the app-kind flag false, reopening drops seven titles: automatic login, page
        // position, the two scan boxes and the device category with its two entries.
        App.values.put(R.bool.is_chayns_app, false);
        open();
        assertEquals(List.of("General", "Notifications", "Login", "Bluetooth search", "About Slitte", "Copyright", "Build version",
                "Open source licences", "Imprint", "Privacy", "Developer options"), titles());

        // A zero for the connect setting hides both login entries. The stored flag that turns
        // login off does the same once the resource is restored.
        App.values.put(R.integer.settings_facebook_connect, 0);
        open();
        assertFalse(titles().contains("Login") || titles().contains("Automatic login"));
        App.values.remove(R.integer.settings_facebook_connect);
        Preferences.setPreference(context, "PREF_APP_MODE_DEACTIVATE_LOGIN", true);
        open();
        assertFalse(titles().contains("Login") || titles().contains("Automatic login"));
    }

    @Test
    public void loginEntryPreselectsBySessionAndLogsInOrOut() throws Exception {
        open();
        click(entry(R.string.SettingsPrefTitle));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a session, position 2 is checked; clicking position 1 starts the login activity.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(TobitLoginActivity.class.getName(), started());

        LoginManager manager = LoginManager.getInstance();
        manager.openTobitSession(screen, context.getPackageName(), "anna@example.org", "anna-secret");
        // The session opens against the servers started in setUp; await waits until the manager
        // reports it.
        LoginTestSupport.await(manager::isLoggedIn);
        click(entry(R.string.SettingsPrefTitle));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Logged in, position 1 is checked and choosing it again starts nothing. Position 2 logs
        // out once the main looper has run the posted work.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 1, 1);
        assertNull(started());
        click(entry(R.string.SettingsPrefTitle));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isLoggedIn());
    }

    @Test
    public void bluetoothSearchSwitchesPersonFinderAndBeaconsAndAirdentifyFollows() throws Exception {
        open();
        // Both are CheckBoxPreferences found by their title strings; the Bluetooth box starts
        // checked.
        CheckBoxPreference ble = (CheckBoxPreference) entry(R.string.STR_SETTINGS_indoor);
        CheckBoxPreference airdentify = (CheckBoxPreference) entry(R.string.STR_SETTINGS_airdentify);
        assertTrue(ble.isChecked());
        click(ble);
        // Unchecking stores false, disables the dependent box, and removes both the person finder
        // and the beacon handler from BleManager.
        assertFalse(Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true));
        assertFalse(airdentify.isEnabled());
        assertFalse(subscribed(BlePersonFinderManager.get(context)));
        assertFalse(subscribed(BeaconHandler.getInstance()));

        // A beacon row is stored before Bluetooth is switched back on. With it in the table,
        // re-enabling subscribes the beacon handler again alongside the person finder.
        ContentValues beacon = new ContentValues();
        beacon.put("id", "258-7");
        DBBeaconManager.getInstance().getWritableDatabase().insert("Beacons", null, beacon);
        click(ble);
        assertTrue(Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", false));
        assertTrue(airdentify.isEnabled());
        assertTrue(subscribed(BlePersonFinderManager.get(context)));
        assertTrue(subscribed(BeaconHandler.getInstance()));

        // Airdentify on: the range is set and stored; off with Bluetooth off fails, the box flips back
        assertFalse(airdentify.isChecked());
        click(airdentify);
        assertTrue(airdentify.isChecked());
        // Checking stores the integer 100 under the key. The default of -1 shows that something
        // was written.
        assertEquals(100, Preferences.getPreference(context, "PREF_ENABLE_AIRDENTIFY", -1));
        assertTrue(subscribed(AirdentifyManager.INSTANCE));
        bluetooth(false);
        click(airdentify);
        // With the adapter off, the uncheck does not take hold: the box, the stored value and the
        // subscription all stay as they were.
        assertTrue(airdentify.isChecked());
        assertEquals(100, Preferences.getPreference(context, "PREF_ENABLE_AIRDENTIFY", -1));
        assertTrue(subscribed(AirdentifyManager.INSTANCE));
    }

    @Test
    public void lastPositionIsStoredInvertedAndAutoScanSwitchesTheGravitySensor() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A gravity sensor is added before the screen opens. The test then reads the sensor
        // manager's listener list to see a listener registered and released.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        open();
        CheckBoxPreference last = (CheckBoxPreference) entry(R.string.pref_save_last_site_position_title);
        assertTrue(last.isChecked());
        click(last);
        // The stored key holds the inverse of the box. The first tap unchecks it and stores true,
        // the second checks it and stores false. The defaults passed are the opposite, so a
        // missing key fails.
        assertTrue(Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", false));
        click(last);
        assertFalse(Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", true));

        CheckBoxPreference autoScan = (CheckBoxPreference) entry(R.string.pref_auto_scan_title);
        assertTrue(autoScan.isEnabled());
        click(autoScan);
        assertTrue(autoScan.isChecked());
        // Checking auto scan stores true and registers exactly one sensor listener; unchecking
        // removes it again.
        assertTrue(Preferences.getPreference(context, "PREF_ENABLE_AUTO_SCANN", false));
        assertEquals(1, shadowOf(sensors).getListeners().size());
        click(autoScan);
        assertFalse(autoScan.isChecked());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void afterALoginTheSiteSubscribesToPushAndTheDevicesEntryOpensTheTappPage() throws Exception {
        open();
        bluetooth(false);
        click(entry(R.string.STR_SETTINGS_setupnewdevice));
        // With Bluetooth off, the setup entry only starts the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started());

        // the login's tabs request loads the site's tapps; the site opened then subscribes the user to its push
        LoginManager.getInstance().openTobitSession(screen, context.getPackageName(), "anna@example.org", "anna-secret");
        LoginTestSupport.await(() -> {
            // Each poll runs pending data requests first; tapp 412464 becoming known to TabManager
            // marks the end of the wait.
            LoginTestSupport.runDataRequests();
            return TabManager.getINSTANCE().getTapp(412464) != null;
        });
        // A new main activity lets the site open and subscribe to push, awaited by the site id.
        // The stored push data is then cleared.
        Robolectric.buildActivity(SlitteActivity.class).setup();
        LoginTestSupport.await(() -> MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist("60021-08989"));
        MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
        bluetooth(true);
        // With Bluetooth on and both location permissions granted, the setup entry opens
        // WebActivity. Its URL is built from the system property, the site id and the tapp id, and
        // its title is empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(entry(R.string.STR_SETTINGS_setupnewdevice));
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(System.getProperty("slitte.siteTappsUrl") + "60021-08989/412464", page.getStringExtra("INTENT_EXTRA_URL_EXTERN"));
        assertEquals("", page.getStringExtra("INTENT_EXTRA_TITLE"));
        click(entry(R.string.STR_FOOTER_IMPRINT));
        // The imprint entry builds its URL the same way with another tapp id.
        assertEquals(System.getProperty("slitte.siteTappsUrl") + "60021-08989/400201", shadowOf(screen).getNextStartedActivity().getStringExtra("INTENT_EXTRA_URL_EXTERN"));
    }

    @Test
    public void buildVersionTappedThreeTimesShowsAndCopiesTheDetails() {
        open();
        Preference build = entry(R.string.title_build_version);
        click(build);
        click(build);
        // Two taps, then a 3.1 s pause, then two more show no dialog, so the pause reset the
        // count.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        click(build);
        click(build);
        assertNull(ShadowDialog.getLatestDialog());
        // After 2.5 s the fifth tap still counts with the previous two, so the third tap in the
        // group shows the dialog.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        click(build);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvChaynsDialogMessage)).getText().toString();
        assertTrue(message, message.contains("SiteID: 60021-08989"));
        // The clipboard holds the same details as the dialog. Lines are joined by <br>, and the
        // text begins with the device's Android ID.
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Android ID: ") && copied.contains("<br>SiteID: 60021-08989<br>"));
    }

    @Test
    public void appModeTapsOpenTheAppModeSettingsBehindThePassword() {
        // The stored tap count of 3 sets how many menu taps are needed.
        Preferences.setPreference(context, "PREF_APP_MODE_TAP_COUNT", 3);
        open();
        RoboMenuItem appMode = new RoboMenuItem(R.id.menu_item_settings_app_mode);
        // taps 1.5 s apart: each tap restarts the two seconds
        for (int i = 0; i < 3; i++) {
            // Checked before each tap, so nothing starts until the third.
            assertNull(started());
            screen.onOptionsItemSelected(appMode);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        }
        // With no password stored, the third tap opens the app-mode screen directly. Once a
        // password is stored, the third tap shows a dialog instead.
        assertEquals(AppModePreferenceActivity.class.getName(), started());

        Preferences.setPreference(context, "PREF_APP_MODE_PASSWORD", "2468");
        for (String password : new String[]{"1357", "2468"}) {
            for (int i = 0; i < 3; i++) {
                screen.onOptionsItemSelected(appMode);
            }
            ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rlChaynsDialogOptionalContent)).getChildAt(0)).setText(password);
            ShadowDialog.getLatestDialog().findViewById(R.id.llChaynsDialogPositive).performClick();
            assertEquals(password.equals("2468") ? AppModePreferenceActivity.class.getName() : null, started());
        }
    }
}
