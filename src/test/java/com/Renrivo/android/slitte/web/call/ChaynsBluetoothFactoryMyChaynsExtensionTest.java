/*
 * Drives the BLE calls that a page makes through the main screen's JavaScript interface, plus the
 * extension's Java entry point, against Robolectric's Bluetooth shadows. Each answer is read back
 * from the last JavaScript the WebView evaluated: the callback function name with the JSON result
 * as its argument. One test runs through a denied location permission, Bluetooth switched off, a
 * beacon search fed two scan results, a stopped search and a Java search with a null filter. Each
 * step depends on the scan state the earlier ones left.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall.FindBleDevicesRetValue;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall.GetBleDevicesRetValue;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.renrivo.android.utilities.ble.BleCapabilities;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.helper.crypto.Scramble;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChaynsBluetoothFactoryMyChaynsExtensionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The adapter whose shadow the test switches on and off, and whose scanner delivers the scan
     * callbacks.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private SlitteActivity activity;
    private ChaynsLocationWebView webView;
    private ChaynsLocationWebView.WebCalls page;

    @Before
    public void setUp() {
        // no site server: the screen's own site request fails quietly
        System.setProperty("slitte.siteUrl", "http://127.0.0.1:9/");
        // BLE is reported present and the adapter enabled before the screen is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        webView = activity.findViewById(R.id.webviewChaynsSite);
        // The object the page calls as its JavaScript interface; calls on it are the page's BLE
        // requests.
        page = (ChaynsLocationWebView.WebCalls) shadowOf(webView).getJavascriptInterface(ChaynsLocationWebView.JS_INTERFACE);
    }

    // the page's last answer: its function called with the value as JSON
    private <T> T answer(String function, Class<T> type) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Fails unless the script has exactly the form function(...), then parses the text between
        // the parentheses into type.
        assertTrue(script, script.startsWith(function + "(") && script.endsWith(")"));
        return new Gson().fromJson(script.substring(function.length() + 1, script.length() - 1), type);
    }

    @After
    public void tearDown() {
        // Cleared so the unreachable site URL does not affect other test classes.
        System.clearProperty("slitte.siteUrl");
    }

    /**
     * Builds a scan result whose advertisement carries major and minor as two big-endian bytes
     * each near its end; for 258 those bytes are 1 and 2, and the found device's id reads 258-7.
     */
    private ScanResult beacon(String mac, int major, int minor) {
        byte[] ad = new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, -59};
        // -60 is the RSSI passed to ScanResult, and the final 0 is its timestamp.
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(ad), -60, 0);
    }

    // one flow: BleManager is a process-wide singleton bound to the adapter it was first made with
    private ScanResult phone(String mac, String deviceId) {
        // Two capability bytes followed by the ten-byte scrambled device id.
        byte[] payload = new byte[2 + 10];
        System.arraycopy(BleCapabilities.getCapabilities(BleCapabilities.ADVERTISE_DEVICE_ID.getFlag()), 0, payload, 0, 2);
        System.arraycopy(Scramble.scrambleDeviceId(deviceId, 10), 0, payload, 2, 10);
        byte[] ad = new byte[4 + payload.length];
        // The first byte counts the bytes after it: 3 plus the 12 payload bytes gives 15 of the
        // record's 16.
        ad[0] = (byte) (3 + payload.length);
        ad[1] = 0x16;
        ad[2] = (byte) 0xF0;
        ad[3] = (byte) 0xFF;
        System.arraycopy(payload, 0, ad, 4, payload.length);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(ad), -60, 0);
    }

    @Test
    public void answersDeniedPermissionBluetoothOffAndFoundDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        page.findBleDevices(true, 0, null, "onFound");
        // Confirming the explanation dialog leads to the runtime permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.llChaynsDialogPositive).performClick();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Answering that request with a denial makes the search report the missing permission.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Missing Location permissions", answer("onFound", FindBleDevicesRetValue.class).message);

        shadowOf(adapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission granted but the adapter off, both calls report Bluetooth disabled: the
        // find call as a message and the get call as a flag.
        page.findBleDevices(true, 0, null, "onFound");
        assertEquals("Bluetooth is disabled", answer("onFound", FindBleDevicesRetValue.class).message);
        page.getBleDevices(0, "onDevices");
        assertEquals(true, answer("onDevices", GetBleDevicesRetValue.class).isBluetoothDisabled);

        shadowOf(adapter).setEnabled(true);
        page.findBleDevices(true, AirdentifyBase.Type.Beacon.getFlag(), null, "onFound");
        // The scan callback that the beacon search registered; results are fed to it by hand.
        ScanCallback scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, phone("00:11:22:33:44:55", "490154203237518"));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon("66:77:88:99:AA:BB", 258, 7));
        // Runs the posted work so the page receives its answer.
        ShadowLooper.idleMainLooper();

        // the beacon filter keeps the phone's device id out
        FindBleDevicesRetValue found = answer("onFound", FindBleDevicesRetValue.class);
        assertEquals(1, found.devices.size());
        assertEquals("258-7", found.devices.get(0).id);
        assertEquals(1, found.devices.get(0).state);
        assertEquals(AirdentifyBase.Type.Beacon.getFlag(), found.devices.get(0).type);

        page.getBleDevices(0, "onDevices");
        GetBleDevicesRetValue current = answer("onDevices", GetBleDevicesRetValue.class);
        // getBleDevices with type 0 lists both scanned devices, the phone included, though the
        // search reported only the beacon.
        assertEquals(2, current.devices.size());
        assertNull(current.message);

        // Stopping the search makes the next device query answer with no list and a message.
        page.findBleDevices(false, 0, null, "onFound");
        page.getBleDevices(AirdentifyBase.Type.PersonId.getFlag(), "onDevices");
        current = answer("onDevices", GetBleDevicesRetValue.class);
        assertNull(current.devices);
        assertTrue(current.message.startsWith("Currently not scanning"));

        // a Java caller's null filter means all types, also when that search is started again
        AtomicReference<FindBleDevicesRetValue> all = new AtomicReference<>();
        ChaynsBluetoothFactoryMyChaynsExtension extension = new ChaynsBluetoothFactoryMyChaynsExtension();
        // all::set keeps only the latest answer, so the check below sees what the restarted search
        // reported.
        extension.startBlePersonSearch(true, all::set, null, webView, null);
        extension.startBlePersonSearch(true, all::set, null, webView, null);
        // The scan callback is fetched again because the restarted search may have registered a
        // new one.
        scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon("66:77:88:99:AA:CC", 259, 8));
        ShadowLooper.idleMainLooper();
        // A beacon found under the null filter appears in the latest answer.
        assertTrue(all.get().devices.stream().anyMatch(device -> "259-8".equals(device.id)));
    }
}
