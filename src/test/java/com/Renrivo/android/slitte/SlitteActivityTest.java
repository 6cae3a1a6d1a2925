/*
 * Tests SlitteActivity's web view, site colours, permission handling, back key and menu under
 * Robolectric, against a local site server on a free port. The server's base URL is set as
 * slitte.siteUrl before each test and cleared after it. start builds the activity from an intent
 * with an optional BUNDLE_SITE_ID extra, and await polls the main looper until a condition holds.
 * Loaded URLs and web callbacks are read and driven through Robolectric's web view shadow, since
 * it loads no page and reports nothing on its own.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.servers.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityTest {
    private HttpServer server;
    private String base;

    @Before
    public void startSiteServer() throws Exception {
        // A socket bound to port 0 and closed at once gives a free port for the site server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = SiteServer.start(port, Paths.get("stubs/servers/sites.tsv"));
        base = "http://127.0.0.1:" + port + "/";
        System.setProperty("slitte.siteUrl", base);
    }

    @After
    public void stopSiteServer() {
        // Stopped and cleared after each test, so the next one gets a fresh server and URL.
        server.stop(0);
        System.clearProperty("slitte.siteUrl");
    }

    private static ActivityController<SlitteActivity> start(String siteId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlitteActivity.class);
        // Without an id no extra is added, which leaves the choice of site to the activity.
        if (siteId != null) {
            intent.putExtra("BUNDLE_SITE_ID", siteId);
        }
        return Robolectric.buildActivity(SlitteActivity.class, intent).setup();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep and a looper run, about 5 s; then the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensTheSiteAtItsRedirectedUrlAndHidesTheSpinnerOnceLoaded() throws Exception {
        SlitteActivity activity = start("70412-11223").get();
        ShadowWebView webView = shadowOf(activity.webviewChaynsSite);
        // The URL is set only after the server answers, so it is polled rather than read at once.
        await(() -> webView.getLastLoadedUrl() != null);
        // The loaded URL has a trailing slash after the id; it is not just base plus id.
        assertEquals(base + "70412-11223/", webView.getLastLoadedUrl());
        // The spinner stays until the page is reported finished, which the test does by hand on
        // the next line.
        assertEquals(View.VISIBLE, activity.pbChaynsWebview.getVisibility());
        webView.getWebViewClient().onPageFinished(activity.webviewChaynsSite, webView.getLastLoadedUrl()); // as a web engine reports it
        assertEquals(View.GONE, activity.pbChaynsWebview.getVisibility());
        // The site is loaded with a map of extra headers, not with a bare URL.
        assertNotNull(webView.getLastAdditionalHttpHeaders());
        assertTrue(activity.isChaynsSiteView());
    }

    @Test
    public void anUnknownOrUnreachableSiteStillLoadsAndTakesItsColour() throws Exception {
        // An id the server does not list is still loaded, as base plus the id with no slash.
        SlitteActivity unknown = start("99999-00000").get();
        await(() -> shadowOf(unknown.webviewChaynsSite).getLastLoadedUrl() != null);
        assertEquals(base + "99999-00000", shadowOf(unknown.webviewChaynsSite).getLastLoadedUrl());

        // the design request gives the colour
        unknown.sendChaynsSiteDesignRequest("70412-11223");
        // The colour arrives through the looper, so it is awaited; the stored value has a leading
        // #.
        await(() -> "#A31F34".equals(unknown.chaynsSiteMainColor));
        assertEquals(ColorManager.MODE.DARK, unknown.chaynsSiteColorMode);

        // with the site server gone, the stored push data gives the colour
        MyChaynsPushContents contents = new MyChaynsPushContents();
        contents.setSiteId("60021-08989");
        MyChaynsPushData pushData = new MyChaynsPushData(contents);
        pushData.setDesign("005EB8", 0);
        MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(pushData, null);
        server.stop(0);
        SlitteActivity offline = start(null).get();
        await(() -> shadowOf(offline.webviewChaynsSite).getLastLoadedUrl() != null);
        assertEquals(base + "60021-08989", shadowOf(offline.webviewChaynsSite).getLastLoadedUrl());
        assertEquals("#005EB8", offline.chaynsSiteMainColor);
        assertEquals(ColorManager.MODE.LIGHT, offline.chaynsSiteColorMode);
        // Cleared so the stored data does not reach later tests.
        MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
    }

    @Test
    public void chromeClientAsksForLocationGrantsRequestsAndChoosesFiles() throws Exception {
        SlitteActivity activity = start(null).get();
        WebChromeClient client = shadowOf(activity.webviewChaynsSite).getWebChromeClient();

        AtomicReference<Boolean> allowed = new AtomicReference<>();
        // The callback records allow and retain together, so a denial sets false.
        client.onGeolocationPermissionsShowPrompt("https://site", (origin, allow, retain) -> allowed.set(allow && retain));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(false, allowed.get());

        // the camera goes to the opened site's origin only; another origin is denied
        AtomicReference<String[]> granted = new AtomicReference<>();
        // The camera request is granted with its one resource only for the loaded site's base URL;
        // any other origin gets deny, recorded as an empty array.
        for (String origin : new String[]{"https://other.example/", base}) {
            client.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { granted.set(resources); }
                @Override public void deny() { granted.set(new String[0]); }
            });
            // An answer posted to the main looper runs here, before the check.
            ShadowLooper.idleMainLooper();
            assertEquals(origin.equals(base) ? 1 : 0, granted.get().length);
        }

        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The chooser intent is started for a result; the returned data URI reaches the callback
        // as a one-element array.
        client.onShowFileChooser(activity.webviewChaynsSite, chosen::set, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, chosen.get());
    }

    @Test
    public void backFoldsTheOpenPanel() {
        SlitteActivity activity = start(null).get();
        // Back with the panel open folds it instead of finishing the activity.
        activity.slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, activity.slidingQRScannerLayout.getPanelState());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void menuOpensTheSettings() {
        SlitteActivity activity = start(null).get();
        // The menu is filled by the activity itself; its first item opens the preference screen.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(SlittePreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
