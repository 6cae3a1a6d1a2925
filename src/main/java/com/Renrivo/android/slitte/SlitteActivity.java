/*
 * Runs the main screen. onCreate wires the web view, its chrome client and the QR scanner panel,
 * then openSite builds the site address from a site id and probes it with an OkHttp request, whose
 * SiteRequestCallback loads an address into the web view. Those callbacks run on OkHttp threads
 * and share fields such as externalUrl, siteId, chaynsSiteMainColor and centerIconDrawable with
 * the UI, and they post their view changes through runOnUiThread. A design request supplies the
 * site's colours, the panel's state starts and stops the camera, and a gravity sensor can open the
 * panel. Google, Instagram, Apple and Paypal login results go to LoginManager, and s_instance
 * exposes the live activity.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.Renrivo.android.slitte.widgets.CustomBottomNavigationView;
import com.renrivo.utilities.logger.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The main screen: shows the site (the app's own, or the one the starting intent names) in its web view, with the
 * QR scanner panel below it.
 */
public class SlitteActivity extends AppCompatActivity {
    public static final String TAG = "SlitteActivity";
    /**
     * Request code matched in onActivityResult to send the file picker's answer back to the page's
     * callback.
     */
    private static final int REQUEST_FILE_CHOOSER = 4711;
    /**
     * The latest created activity; onDestroy clears it only while it still points at that
     * instance, so a newer activity stays reachable when an older one is destroyed later.
     */
    private static SlitteActivity s_instance;

    /**
     * One client for the site probe and the design request; its callbacks arrive on OkHttp worker
     * threads, not the UI thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * The page's pending file-picker callback; at most one is held, and onActivityResult answers
     * and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Kept from the last geolocation prompt for the permission answer; a newer prompt overwrites
     * it and the origin below.
     */
    GeolocationPermissions.Callback geoLocationCallback;
    String geoLocationString;
    /**
     * The address loaded into the web view, written from OkHttp threads; onPermissionRequest also
     * compares page origins against it before granting camera and microphone.
     */
    String externalUrl;
    /**
     * DARK only when the colour mode string is "1", LIGHT for anything else; null until
     * setBackgroundColor first runs.
     */
    ColorManager.MODE chaynsSiteColorMode;
    /**
     * The raw mode string last passed to setBackgroundColor; when set, the probe's failure path
     * reapplies it instead of asking for a design.
     */
    String _colorMode;
    String chaynsSiteMainColor;
    String siteId;
    /**
     * Login state read once per openSite; with noPushNotification false (its starting value) it
     * decides whether a push entry is created for the site.
     */
    boolean login;
    boolean noPushNotification;
    ChaynsLocationWebView webviewChaynsSite;
    /**
     * Decoded from the "icon" bytes of the opening bundle; a bundle without icon bytes leaves the
     * bitmap from an earlier openSite in place.
     */
    Bitmap centerIconDrawable;
    ImageView centerIcon;
    ProgressBar pbChaynsWebview;
    SlidingUpPanelLayout slidingQRScannerLayout;

    // base of the site and design addresses; -Dslitte.siteUrl points runs at the site stand-in
    static String siteUrl() {
        // With site id 123 the site address is this base followed by 123, and the design address
        // this base followed by design/123.
        return System.getProperty("slitte.siteUrl", "https://sites.example/");
    }

    public static SlitteActivity getInstance() {
        // Null before the first onCreate and after the current activity is destroyed.
        return s_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        setContentView(R.layout.activity_slitte);
        webviewChaynsSite = findViewById(R.id.webviewChaynsSite);
        centerIcon = findViewById(R.id.centerIcon);
        pbChaynsWebview = findViewById(R.id.pbChaynsWebview);
        slidingQRScannerLayout = findViewById(R.id.slidingQRScannerLayout);
        // Hides the progress bar whenever any page finishes, including pages the site navigates to
        // later.
        webviewChaynsSite.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                pbChaynsWebview.setVisibility(View.GONE);
            }
        });
        webviewChaynsSite.setWebChromeClient(new SiteChromeClient(webviewChaynsSite));
        // The panel is child index 1 of the sliding layout, so the layout must keep the panel as
        // its second child.
        qrScannerSlidingDialog = new QRScannerSlidingDialog(this, slidingQRScannerLayout.getChildAt(1), slidingQRScannerLayout);
        // Every panel state change goes to onPanelStateChanged, which drives the camera.
        slidingQRScannerLayout.setPanelStateListener(this::onPanelStateChanged);
        // Without extras an empty bundle is passed, so openSite falls back to the app's own site
        // id and no extra parameter.
        openSite(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        // Auto scan is off unless the stored flag is true; only then is the gravity listener
        // registered.
        if (Preferences.getPreference(this, "PREF_ENABLE_AUTO_SCANN", false)) {
            registerGravitySensor();
        }
        // Subscribes the @Subscribe methods below for provider login events; onDestroy unregisters
        // them.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        // Lets the panel release what it holds before the activity goes.
        qrScannerSlidingDialog.onDestroy();
        if (s_instance == this) {
            s_instance = null;
        }
        // Also runs when auto scan never registered the listener; unregistering an unknown
        // listener does nothing.
        unregisterGravitySensor();
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Picks the site id (BUNDLE_SITE_ID, else the app's own), rebuilds externalUrl from it and
     * probes that address asynchronously; the web view loads only when the callback runs, with the
     * final address after a 200 and the built one otherwise.
     */
    private void openSite(Bundle bundle) {
        siteId = bundle.getString("BUNDLE_SITE_ID", SlitteApp.getSiteID());
        login = LoginManager.getInstance().isLoggedIn();
        // Example: site id 123 gives the base followed by 123; BUNDLE_ADDITIONAL_PARAM is appended
        // later in the callback, not here.
        externalUrl = siteUrl() + siteId;
        // Starts empty; the same map goes to each loadUrl of this openSite.
        Map<String, String> headers = new HashMap<>();
        // Read before the request so the failure path can colour the screen from stored push data
        // without a design request.
        MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
        httpClient.newCall(new Request.Builder().url(externalUrl).build())
                .enqueue(new SiteRequestCallback(bundle.getString("BUNDLE_ADDITIONAL_PARAM"), pushData, headers, bundle));
    }

    /**
     * Fetches the site design; on 200 it stores "#" plus the color field as main colour, copies
     * colour and mode into the site's push data if any, and applies the mode. Other statuses
     * return silently and a malformed body is only logged.
     */
    void sendChaynsSiteDesignRequest(final String siteId) {
        httpClient.newCall(new Request.Builder().url(siteUrl() + "design/" + siteId).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, e, "design request failed");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() != 200) {
                    return;
                }
                try {
                    JSONObject design = new JSONObject(response.body().string());
                    // Example: color "3366cc" becomes "#3366cc", the form Color.parseColor accepts
                    // in setBackgroundColor.
                    chaynsSiteMainColor = "#" + design.getString("color");
                    MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
                    if (pushData != null) {
                        pushData.setDesign(design.getString("color"), design.getInt("colorMode"));
                    }
                    // The integer mode is passed as text, because setBackgroundColor compares it
                    // with "1".
                    setBackgroundColor(String.valueOf(design.getInt("colorMode")));
                } catch (Exception e) {
                    Log.w(TAG, e, "design request answered no design");
                }
            }
        });
    }

    /**
     * May run on an OkHttp thread: the fields are set on the caller's thread and only the view
     * work is posted to the UI thread.
     */
    void setBackgroundColor(String colorMode) {
        _colorMode = colorMode;
        // Example: "1" gives DARK and a black background; "0", "2" or null all give LIGHT and a
        // white one.
        chaynsSiteColorMode = "1".equals(colorMode) ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
        runOnUiThread(() -> {
            webviewChaynsSite.setBackgroundColor(chaynsSiteColorMode == ColorManager.MODE.DARK ? Color.BLACK : Color.WHITE);
            try {
                // A null or unparsable main colour leaves the spinner's tint as it was; parseColor
                // throws NullPointerException or IllegalArgumentException, both caught below.
                pbChaynsWebview.getIndeterminateDrawable().setTint(Color.parseColor(chaynsSiteMainColor));
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.v(TAG, "no main colour: " + chaynsSiteMainColor);
            }
        });
    }

    /**
     * An older pending callback is answered with null first, so the page is not left waiting when
     * a second picker opens.
     */
    void handleWebViewOnShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        // The picker intent is built from the page's own chooser parameters; its result returns
        // under REQUEST_FILE_CHOOSER.
        startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick still answers the page, with null; a successful one passes the
        // single returned Uri.
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            filePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            // Cleared so the next result cannot answer a callback already used.
            filePathCallback = null;
        }
        // Google sign-in results share this method; only a successful task with an id token leads
        // to a login.
        if (requestCode == TobitLoginActivity.GOOGLE_RESULTCODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful() && task.getResult().getIdToken() != null) {
                LoginManager.getInstance().login(new AuthLoginResponse(AuthProvider.Google, task.getResult().getIdToken()));
            }
        }
    }

    // the provider pages' codes, for the provider login the site's page asked for (LoginManager.authProviderLogin)
    @Subscribe
    public void onInstaLoggedIn(OnInstaLoggedInEvent event) {
        LoginManager.getInstance().login(new AuthLoginResponse(AuthProvider.Instagram, event.getAccessCode()));
    }

    @Subscribe
    public void onAppleLoggedIn(OnAppleLoggedInEvent event) {
        LoginManager.getInstance().login(new AuthLoginResponse(AuthProvider.Apple, event.getAccessCode()));
    }

    @Subscribe
    public void onPaypalLoggedIn(OnPaypalLoggedInEvent event) {
        LoginManager.getInstance().login(new AuthLoginResponse(AuthProvider.Paypal, event.getAccessCode()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager gets only the request code and grant results, not the permission
        // names.
        PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * True when a site other than the app's own is shown; a null siteId, before openSite, counts
     * as false.
     */
    public boolean isChaynsSiteView() {
        return siteId != null && !siteId.equals(SlitteApp.getSiteID());
    }

    public boolean isChaynsSiteViewVisible() {
        return isChaynsSiteView() && webviewChaynsSite.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu entry opens the settings screen through its attached intent.
        menu.add(R.string.STR_SETTINGS).setIntent(new Intent(this, SlittePreferenceActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first folds an open or sliding panel, posting the collapse to the layout's queue;
        // only with the panel collapsed does back leave the activity.
        if (slidingQRScannerLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingQRScannerLayout.post(new CollapsePanelTask());
            return;
        }
        super.onBackPressed();
    }

    // the QR scanner panel: the second child of the sliding layout
    QRScannerSlidingDialog qrScannerSlidingDialog;
    private boolean showSlidingQRScanner;
    private boolean showSlidingQRScannerGyro;
    private CustomBottomNavigationView customBottomNavigationView;
    private ScaleGestureDetector qrScannerZoomDetector;

    // the camera runs while the panel is open; the panel's look follows its slide offset
    private void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
        // Each state change updates the panel and its alpha from the current slide offset; only
        // EXPANDED starts the camera and only COLLAPSED stops it, so states in between leave it as
        // it is.
        qrScannerSlidingDialog.onParentStateChange(state);
        qrScannerSlidingDialog.setMainAlpha(slidingQRScannerLayout.getCurrentSlideOffset());
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            qrScannerSlidingDialog.startCamera(false);
        } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            qrScannerSlidingDialog.stopCamera();
        }
    }

    // pinching zooms the camera while the panel shows it
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The zoom detector is built lazily on the first touch with the panel expanded and then
        // reused; every touch still reaches the normal dispatch, so the panel's own views get it
        // too.
        if (slidingQRScannerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            if (qrScannerZoomDetector == null) {
                qrScannerZoomDetector = new ScaleGestureDetector(this, qrScannerSlidingDialog.getScaleGestureListener());
            }
            qrScannerZoomDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super here and before super in onPause, so the panel runs only inside
        // the activity's resumed span.
        qrScannerSlidingDialog.onResume();
    }

    @Override
    protected void onPause() {
        qrScannerSlidingDialog.onPause();
        super.onPause();
    }

    /** The QR scanner's result: a scanned web address opens in the web view; the panel folds. */
    public void sendQRScannerResult(Intent result) {
        // Only http or https addresses are loaded, and other scanned text is dropped; the panel
        // collapses either way.
        String scanned = result.getStringExtra("INTENT_QR_CODE_RESULT");
        slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (URLUtil.isNetworkUrl(scanned)) {
            // Storing it also makes the scanned address's origin the one onPermissionRequest
            // grants camera and microphone to.
            externalUrl = scanned;
            webviewChaynsSite.loadUrl(scanned);
        }
    }

    /** A site tapped in the QR scanner's list opens as a started site does (by its site id); the panel folds. */
    public void openSearchedSite(String siteId) {
        slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_SITE_ID", siteId);
        // Goes through the same probe as a started site, replacing siteId and externalUrl with the
        // searched site's.
        openSite(bundle);
    }

    /** Whether the QR scanner's camera runs (the panel reports it). */
    public void setShowSlidingQRScanner(boolean show) {
        showSlidingQRScanner = show;
    }

    /** Whether the QR scanner may be opened by the gravity sensor (the panel reports it). */
    public void setShowSlidingQRScannerGyro(boolean show) {
        showSlidingQRScannerGyro = show;
    }

    /** The main screen has no background video in this build: nothing to start or stop. */
    public void startVideoBackground(boolean start) {
    }

    /** An icon as a bitmap: Font Awesome names when fontAwesome is set, else the app's own icon names (ts_qr_code). */
    public Bitmap iconAsBitmap(String icon, boolean white, boolean solid, boolean fontAwesome) {
        return SlitteApp.faIconAsBitmap(icon, white, solid ? Iconify.FAIconStyle.SOLID : Iconify.FAIconStyle.REGULAR);
    }

    /** The shown site's main colour ("#RRGGBB"), as its design request answered it. */
    public String getChaynsSiteViewColor() {
        // Null until a design answer or stored push data set it.
        return chaynsSiteMainColor;
    }

    public boolean isChaynsSiteViewCreated() {
        return webviewChaynsSite != null && isChaynsSiteView();
    }

    public CustomBottomNavigationView getCustomBottomNavigationView() {
        // Created on the first call and kept for later calls.
        if (customBottomNavigationView == null) {
            customBottomNavigationView = new CustomBottomNavigationView(this);
        }
        return customBottomNavigationView;
    }

    private java.util.ArrayList<String> fbPermissions;

    /**
     * The Facebook permissions the site asked for.
     */
    public void setFBPermissions(java.util.ArrayList<String> fbPermissions) {
        this.fbPermissions = fbPermissions;
    }

    /**
     * Leaves another site's view: back to the app's own site.
     */
    public void closeChaynsSiteView() {
        // An empty bundle falls back to the app's own site id; on the own site nothing happens.
        if (isChaynsSiteView()) {
            openSite(new Bundle());
        }
    }

    /**
     * Active only between registerGravitySensor and unregisterGravitySensor; onDestroy removes it.
     */
    private final SensorEventListener gravityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // auto scan: the phone lying flat (camera down) opens the QR scanner panel
            if (event.values[2] > 9f && slidingQRScannerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The device's gravity sensor, null if it has none.
     */
    public Sensor getGravitySensor() {
        return ((SensorManager) getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GRAVITY);
    }

    public void registerGravitySensor() {
        // Devices without a gravity sensor register nothing, so auto scan has no effect there.
        Sensor sensor = getGravitySensor();
        if (sensor != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).registerListener(gravityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterGravitySensor() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(gravityListener);
    }

    /**
     * Extends the web view's inner chrome client, which needs the view as its outer instance;
     * location.super() supplies it.
     */
    private class SiteChromeClient extends ChaynsLocationWebView.ChaynsLocationWebChromeClient {
        SiteChromeClient(ChaynsLocationWebView location) {
            location.super();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the web view the callback is taken and will be answered through
            // onActivityResult.
            handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams);
            return true;
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            geoLocationCallback = callback;
            geoLocationString = origin;
            PermissionManager.checkPermission(SlitteActivity.this, PermissionManager.PERMISSIONS.LOCATION,
                    granted -> geoLocationCallback.invoke(geoLocationString, true, granted));
        }

        @Override
        public void onPermissionRequest(final PermissionRequest permissionRequest) {
            // The origin check and the grant or deny run on the UI thread, where externalUrl is
            // read.
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // only the site that the app opened gets camera and microphone
                    Uri site = Uri.parse(String.valueOf(externalUrl));
                    Uri origin = permissionRequest.getOrigin();
                    // Scheme and authority (host with any port) must both match the opened site's;
                    // an http page from the same host, or another port, is denied.
                    if (site.getScheme() != null && site.getScheme().equals(origin.getScheme()) && String.valueOf(site.getAuthority()).equals(origin.getAuthority())) {
                        // All requested resources are granted together or none are.
                        permissionRequest.grant(permissionRequest.getResources());
                    } else {
                        permissionRequest.deny();
                    }
                }
            });
        }

    }

    /**
     * Holds what openSite had when the probe started; onFailure and onResponse both end by loading
     * the web view, and differ in the address they load and in how colours and push entries are
     * handled.
     */
    private class SiteRequestCallback implements Callback {
        final String additionParam;
        final Bundle bundle;
        final Map<String, String> headers;
        final MyChaynsPushData pushData;

        SiteRequestCallback(String additionParam, MyChaynsPushData pushData, Map<String, String> headers, Bundle bundle) {
            this.additionParam = additionParam;
            this.pushData = pushData;
            this.headers = headers;
            this.bundle = bundle;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // A failed probe still loads the built address, with any extra parameter appended.
            Log.v(TAG, e, "Failed to send ");
            if (additionParam != null) {
                externalUrl = externalUrl + additionParam;
            }
            // Colour source in order: the mode already applied, then the site's stored push data,
            // then a fresh design request.
            if (chaynsSiteColorMode != null && _colorMode != null) {
                chaynsSiteColorMode = ColorManager.MODE.LIGHT;
                setBackgroundColor(_colorMode);
            } else if (pushData != null) {
                // The "#" is prefixed as in the design answer.
                chaynsSiteMainColor = "#" + pushData.getColor();
                setBackgroundColor(String.valueOf(pushData.getColorMode()));
            } else {
                sendChaynsSiteDesignRequest(siteId);
            }
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // A logged-in user without a push entry for this site gets one, enabled, with
                    // an empty completion callback.
                    if (login && !noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteId)) {
                        MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                        myChaynsPushContents.setEnabled(true);
                        myChaynsPushContents.setSiteId(siteId);
                        MyChaynsPushData myChaynsPushData = new MyChaynsPushData(myChaynsPushContents);
                        MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, () -> {});
                    }
                    if (webviewChaynsSite != null) {
                        // BUNDLE_FORCE_SELECT_LOCATION defaults to false when the bundle lacks it.
                        webviewChaynsSite.loadUrl(externalUrl, headers, siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
                    }
                }
            });
            // The bitmap is decoded on the OkHttp thread; only showing it is posted.
            byte[] icon = bundle.getByteArray("icon");
            if (icon != null) {
                centerIconDrawable = BitmapFactory.decodeByteArray(icon, 0, icon.length);
            }
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // With no icon the centre image is cleared and the progress bar stays until a
                    // page finishes; with one, the bar hides at once.
                    if (centerIconDrawable == null) {
                        centerIcon.setImageDrawable(null);
                    } else {
                        pbChaynsWebview.setVisibility(View.GONE);
                        centerIcon.setImageBitmap(centerIconDrawable);
                    }
                }
            });
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            // Closed first to free the connection; the status and the request stay readable after
            // close.
            response.close(); // only the status and the final address are used
            // Any status other than 200 loads the built address as onFailure does, but leaves
            // colours and push entries alone.
            if (response.code() != 200) {
                if (additionParam != null) {
                    externalUrl = externalUrl + additionParam;
                }
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (webviewChaynsSite == null) {
                            return;
                        }
                        webviewChaynsSite.loadUrl(externalUrl, headers, siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
                    }
                });
                byte[] icon = bundle.getByteArray("icon");
                if (icon != null) {
                    centerIconDrawable = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                }
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (centerIconDrawable == null) {
                            centerIcon.setImageDrawable(null);
                        } else {
                            pbChaynsWebview.setVisibility(View.GONE);
                            centerIcon.setImageBitmap(centerIconDrawable);
                        }
                    }
                });
                return;
            }
            // The request of the final response, after OkHttp followed any redirects, so the web
            // view opens where the site address led.
            externalUrl = response.request().url().toString();
            if (additionParam != null) {
                // Appended as is with no separator: a final address ending in /123 and an extra
                // "?x=1" give /123?x=1.
                externalUrl = externalUrl + additionParam;
            }
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if (webviewChaynsSite == null) {
                        return;
                    }
                    webviewChaynsSite.loadUrl(externalUrl, headers, siteId, bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
                }
            });
            // An existing push entry ends the callback here, so the centre icon below is only
            // updated for sites without one.
            MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
            if (myChaynsPushData != null) {
                return;
            }
            // Adding the entry and updating the icon exclude each other: the icon step runs only
            // when no entry is added.
            if (login && !noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteId)) {
                MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                myChaynsPushContents.setEnabled(true);
                myChaynsPushContents.setSiteId(siteId);
                myChaynsPushData = new MyChaynsPushData(myChaynsPushContents);
                MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, () -> {});
            } else {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if (centerIconDrawable == null) {
                            centerIcon.setImageDrawable(null);
                        } else {
                            pbChaynsWebview.setVisibility(View.GONE);
                            centerIcon.setImageBitmap(centerIconDrawable);
                        }
                    }
                });
            }
        }
    }

    private class CollapsePanelTask implements Runnable {
        @Override
        public void run() {
            // Runs from the layout's queue, posted there by onBackPressed.
            slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }
}
