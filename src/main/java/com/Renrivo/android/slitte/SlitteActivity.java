package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.renrivo.utilities.logger.Log;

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
    private static final int REQUEST_FILE_CHOOSER = 4711;
    private static SlitteActivity s_instance;

    private final OkHttpClient httpClient = new OkHttpClient();
    private ValueCallback<Uri[]> filePathCallback;

    GeolocationPermissions.Callback geoLocationCallback;
    String geoLocationString;
    String externalUrl;
    ColorManager.MODE chaynsSiteColorMode;
    String _colorMode;
    String chaynsSiteMainColor;
    String siteId;
    boolean login;
    boolean noPushNotification;
    ChaynsLocationWebView webviewChaynsSite;
    Bitmap centerIconDrawable;
    ImageView centerIcon;
    ProgressBar pbChaynsWebview;
    SlidingUpPanelLayout slidingQRScannerLayout;

    // base of the site and design addresses; -Dslitte.siteUrl points runs at the site stand-in
    static String siteUrl() {
        return System.getProperty("slitte.siteUrl", "https://sites.example/");
    }

    public static SlitteActivity getInstance() {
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
        webviewChaynsSite.setWebViewClient(new WebViewClient());
        webviewChaynsSite.setWebChromeClient(new SlitteActivity$20(this, webviewChaynsSite));
        openSite(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        if (Preferences.getPreference(this, "PREF_ENABLE_AUTO_SCANN", false)) {
            registerGravitySensor();
        }
    }

    @Override
    protected void onDestroy() {
        if (s_instance == this) {
            s_instance = null;
        }
        unregisterGravitySensor();
        super.onDestroy();
    }

    private void openSite(Bundle bundle) {
        siteId = bundle.getString("BUNDLE_SITE_ID", SlitteApp.getSiteID());
        externalUrl = siteUrl() + siteId;
        Map<String, String> headers = new HashMap<>();
        MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
        httpClient.newCall(new Request.Builder().url(externalUrl).build())
                .enqueue(new SlitteActivity$21(this, bundle.getString("BUNDLE_ADDITIONAL_PARAM"), pushData, headers, bundle));
    }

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
                    chaynsSiteMainColor = "#" + design.getString("color");
                    MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId);
                    if (pushData != null) {
                        pushData.setDesign(design.getString("color"), design.getInt("colorMode"));
                    }
                    setBackgroundColor(String.valueOf(design.getInt("colorMode")));
                } catch (Exception e) {
                    Log.w(TAG, e, "design request answered no design");
                }
            }
        });
    }

    void setBackgroundColor(String colorMode) {
        _colorMode = colorMode;
        chaynsSiteColorMode = "1".equals(colorMode) ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
        runOnUiThread(() -> {
            webviewChaynsSite.setBackgroundColor(chaynsSiteColorMode == ColorManager.MODE.DARK ? Color.BLACK : Color.WHITE);
            try {
                pbChaynsWebview.getIndeterminateDrawable().setTint(Color.parseColor(chaynsSiteMainColor));
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.v(TAG, "no main colour: " + chaynsSiteMainColor);
            }
        });
    }

    void handleWebViewOnShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            filePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    public boolean isChaynsSiteView() {
        return siteId != null && !siteId.equals(SlitteApp.getSiteID());
    }

    public boolean isChaynsSiteViewVisible() {
        return isChaynsSiteView() && webviewChaynsSite.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        if (slidingQRScannerLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingQRScannerLayout.post(new SlitteActivity$28(this));
            return;
        }
        super.onBackPressed();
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
        if (isChaynsSiteView()) {
            openSite(new Bundle());
        }
    }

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
        Sensor sensor = getGravitySensor();
        if (sensor != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).registerListener(gravityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterGravitySensor() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(gravityListener);
    }
}
