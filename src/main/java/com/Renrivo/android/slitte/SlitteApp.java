package com.Renrivo.android.slitte;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogcatLog;
import com.renrivo.utilities.logger.LogstashLog;
import com.renrivo.utilities.logger.LogstashSettings;

/**
 * The application: attaches the loggers on start and hands out the application context.
 */
public class SlitteApp extends Application {

    /**
     * Null until onCreate runs. Every static getter below reads it, so none of them may be called
     * before the application is created.
     */
    private static Context s_appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the loggers attach, so a logger built next can already reach the
        // static getters.
        s_appContext = getApplicationContext();
        // Logcat is always attached. Logstash is added only when the system property below is
        // present.
        Log.attach(new LogcatLog());
        // logs also go to Logstash when a server is named (-Dslitte.logstash.uri=http://host:port/)
        String logstashUri = System.getProperty("slitte.logstash.uri");
        // An absent property reads as null, and logging then stays on Logcat alone.
        if (logstashUri != null) {
            Log.attach(new LogstashLog(new LogstashSettings.Builder(this)
                    .setServerUri(logstashUri)
                    .setAppName(getString(R.string.app_name))
                    .setTeamName(getString(R.string.app_name))
                    .build()));
        }
    }

    public static Context getAppContext() {
        return s_appContext;
    }

    public static String getSiteID() {
        return s_appContext.getString(R.string.site_id);
    }

    private static boolean s_isSplashscreenGetSlitteData;

    /**
     * Whether this build is the main app itself (its own login screens) rather than an app of one site.
     */
    public static boolean isChaynsApp() {
        return s_appContext.getResources().getBoolean(R.bool.is_chayns_app);
    }

    /**
     * Each call returns a new object. It keeps no state and reads the preferences in every getter,
     * so the values are never stale.
     */
    public static AppModeSettings getAppModeSettings() {
        return new AppModeSettings();
    }

    /**
     * Whether the device shows a navigation bar on screen (no hardware keys).
     */
    public static boolean hasNavigationBar(Context context) {
        // Both must hold: a permanent menu key or a hardware back key each count as hardware keys.
        return !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static int getNavigationBarHeight() {
        // getIdentifier returns 0 when the resource does not exist, and the height is then 0
        // instead of an exception.
        int id = s_appContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? s_appContext.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getDefaultColorSchemeColor() {
        return s_appContext.getResources().getColor(R.color.default_color_scheme);
    }

    /**
     * Set once the data the splash screen waits for has been asked for.
     */
    public static void setIsSplashscreenGetSlitteData(boolean value) {
        s_isSplashscreenGetSlitteData = value;
    }

    public static int getStatusBarHeight() {
        // This uses the system resources directly. The same 0 applies when the dimension is
        // absent.
        int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? Resources.getSystem().getDimensionPixelSize(id) : 0;
    }

    /** The app connects no GoogleApiClient: positions come from GPSManager. */
    public static boolean isGoogleApiClientConnected() {
        // Always false, whatever the device offers.
        return false;
    }

    /** The user agent of the app's own requests: app name/version (Android release). */
    public static String getUserAgent() {
        String version = "";
        try {
            // If the package cannot be found, version stays "", giving for example "Name/ (Android
            // 13)".
            version = s_appContext.getPackageManager().getPackageInfo(s_appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SlitteApp", e, "No package info");
        }
        return s_appContext.getString(R.string.app_name) + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * An icon as a bitmap, black or white. The app ships no icon font and no font here has the icons' characters, so
     * each is a plain solid shape: a circle for the "...circle" icons, a square for the others (the QR code's too).
     */
    public static Bitmap faIconAsBitmap(String icon, boolean white, Iconify.FAIconStyle style) {
        // The size is 24 dp in pixels; at density 2.0 that is 48 px. The circle then has a radius
        // of 16 around (24, 24), and the square spans 8 to 40 on each side. A null icon gets the
        // square.
        int size = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(white ? Color.WHITE : Color.BLACK);
        if (icon != null && icon.endsWith("circle")) {
            canvas.drawCircle(size / 2f, size / 2f, size / 3f, paint);
        } else {
            canvas.drawRect(size / 6f, size / 6f, size * 5 / 6f, size * 5 / 6f, paint);
        }
        return bitmap;
    }
}
