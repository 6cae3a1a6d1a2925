/*
 * Keeps one app-wide login session and persists its tokens across launches. login asks
 * TobitLoginNetV2 for a long token and then exchanges it for a short token. forceRenewToken renews
 * both tokens, and keep stores a successful answer. These network steps run one at a time on a
 * single-thread executor. logout and clearSession run on the caller's thread instead. report and
 * the callbacks always reach the caller on the main thread through mainHandler.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNetV2;
import com.Renrivo.android.sdk.login.utils.JWTUtils;
import com.renrivo.utilities.logger.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The session the app holds. It logs in through TobitLoginNetV2 (a long token, then a short token),
 * keeps the tokens in the app's default SharedPreferences (the login type as "LOGIN_TYPE" ordinal),
 * renews them and reports each change to its LoginInterface on the main thread. Network calls run
 * on a background thread, one after the other.
 */
public class SessionV2 extends Session {

    private static final String TAG = SessionV2.class.getName();
    private static final String PREF_LOGIN_TYPE = "LOGIN_TYPE";
    private static final String PREF_LONG_TOKEN = "LOGIN_LONG_TOKEN";
    private static final String PREF_SHORT_TOKEN = "LOGIN_SHORT_TOKEN";
    private static final String PREF_CACHE_CONTROL = "LOGIN_CACHE_CONTROL";
    private static final String PREF_DEVICE_IDENTIFIER = "LOGIN_DEVICE_IDENTIFIER";

    /**
     * Created by the first getActiveSession call; every later call returns this same instance.
     */
    private static SessionV2 activeSession;

    private final LoginInterface loginInterface;
    private final SharedPreferences preferences;
    /**
     * A single thread, so a login, a renewal and an id-token request never overlap and always see
     * each other's results.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TobitLoginNetV2 net = new TobitLoginNetV2();
    private final String deviceIdentifier;
    private String longToken;
    private String idToken;
    private String siteID;
    private String appVersion;
    private LoginTypes loginType;
    private long cacheControl;
    private SessionStatus sessionStatus;

    private SessionV2(Context context, LoginInterface loginInterface, Bundle bundle) {
        super(null, null, null, null, bundle.getInt("locationId"));
        this.loginInterface = loginInterface;
        siteID = bundle.getString("siteId");
        appVersion = bundle.getString("appVersion");
        // This name matches the file that the platform's default SharedPreferences uses.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The first launch generates a random UUID; saving it right away makes every later launch
        // read the same value.
        deviceIdentifier = preferences.getString(PREF_DEVICE_IDENTIFIER, UUID.randomUUID().toString());
        preferences.edit().putString(PREF_DEVICE_IDENTIFIER, deviceIdentifier).apply();
        webToken = preferences.getString(PREF_SHORT_TOKEN, null);
        longToken = preferences.getString(PREF_LONG_TOKEN, null);
        cacheControl = preferences.getLong(PREF_CACHE_CONTROL, 0);
        // Only the tokens come back from preferences; alias, password and accessToken start as
        // null.
        loginType = webToken == null ? null : LoginTypes.values()[preferences.getInt(PREF_LOGIN_TYPE, 0)];
        sessionStatus = webToken == null ? SessionStatus.NOT_LOGGED_IN : SessionStatus.LOGGED_IN;
    }

    /**
     * The context, interface and bundle of later calls are ignored. Only the application context
     * is held.
     */
    public static synchronized SessionV2 getActiveSession(Context context, LoginInterface loginInterface, Bundle bundle) {
        if (activeSession == null) {
            activeSession = new SessionV2(context.getApplicationContext(), loginInterface, bundle);
        }
        return activeSession;
    }

    /**
     * Logs in with alias and password; the callback gets whether it worked.
     */
    public void openSession(String appID, String alias, String password, int locationID, LoginCallback<Boolean> callback) {
        this.alias = alias;
        this.password = password;
        this.locationID = locationID;
        accessToken = null;
        login(LoginTypes.Tobit, callback);
    }

    /**
     * Logs in with a token of the given provider (a device token for DeviceToken).
     */
    public void openSession(LoginTypes loginType, String token) {
        alias = null;
        password = null;
        accessToken = token;
        login(loginType, null);
    }

    private void login(final LoginTypes type, final LoginCallback<Boolean> callback) {
        executor.execute(() -> {
            // Taken before anything changes, so the report carries the status as it was before
            // this login.
            SessionStatus lastStatus = sessionStatus;
            loginType = type;
            TobitLoginResponseV2 response = net.getLongToken(this, type);
            // The short token is only requested once a long token was granted; otherwise the
            // failed long-token answer goes on to keep.
            if (response != null && response.getStatus() == ResponseStatusCode.SUCCESS) {
                longToken = response.getToken();
                response = net.getShortToken(this);
            }
            boolean success = keep(response);
            if (!success) {
                // A failed login leaves no stale tokens behind, so the status becomes
                // NOT_LOGGED_IN.
                clearSession();
            }
            report(lastStatus, success ? "login succeeded" : "login failed");
            if (callback != null) {
                // Posted after report, so the LoginInterface sees the new status before the
                // callback runs.
                mainHandler.post(() -> callback.onResult(success));
            }
        });
    }

    /**
     * Renews the long token (a device token is not renewed) and gets a new short token; a refused
     * token ends in FORCE_LOGOUT, no answer leaves the session as it is.
     */
    public void forceRenewToken() {
        if (longToken == null) {
            return;
        }
        executor.execute(() -> {
            SessionStatus lastStatus = sessionStatus;
            TobitLoginResponseV2 response = net.renewLongToken(this);
            if (response != null && response.getStatus() == ResponseStatusCode.SUCCESS) {
                longToken = response.getToken();
            }
            // A null answer from the renewal still tries the short token with the old long token.
            // A refusal (a non-null, non-success answer) skips it, and keep then fails, which
            // leads to FORCE_LOGOUT.
            if (response == null || response.getStatus() == ResponseStatusCode.SUCCESS) {
                response = net.getShortToken(this);
            }
            if (response == null) {
                // No answer at all: nothing is cleared and nothing is reported.
                return;
            }
            if (keep(response)) {
                report(lastStatus, "token renewed");
            } else {
                clearSession();
                // Set after clearSession, which would otherwise leave the status as NOT_LOGGED_IN.
                sessionStatus = SessionStatus.FORCE_LOGOUT;
                report(lastStatus, "token refused");
            }
        });
    }

    /**
     * Keeps a successful short-token answer and sets LOGGED_IN; false for any other answer.
     */
    private boolean keep(TobitLoginResponseV2 response) {
        if (response == null || response.getStatus() != ResponseStatusCode.SUCCESS) {
            return false;
        }
        webToken = response.getToken();
        // Turns the lifetime in seconds into an absolute time. For example, a cache control of
        // 3600 gives the current time plus 3,600,000 ms.
        cacheControl = System.currentTimeMillis() + response.getCacheControl() * 1000L;
        try {
            // The short token's own "loginType" claim takes precedence. If the claim is missing or
            // is not a constant name, the type that login set stays.
            loginType = LoginTypes.valueOf(new JSONObject(JWTUtils.decoded(webToken)).getString("loginType"));
        } catch (Exception e) {
            Log.w(TAG, "No login type in the short token: " + e.getMessage());
        }
        sessionStatus = SessionStatus.LOGGED_IN;
        // Stores the ordinal, which the constructor reads back with values()[stored].
        preferences.edit().putString(PREF_LONG_TOKEN, longToken).putString(PREF_SHORT_TOKEN, webToken)
                .putLong(PREF_CACHE_CONTROL, cacheControl).putInt(PREF_LOGIN_TYPE, loginType.ordinal()).apply();
        return true;
    }

    private void report(final SessionStatus lastStatus, final String message) {
        // Both values are read now, so a later change of state cannot alter what this post
        // reports.
        final SessionStatus status = sessionStatus;
        // A device-token session reports through onDeviceTokenLogin, and any other session through
        // onLogin.
        final boolean deviceLogin = loginType == LoginTypes.DeviceToken;
        mainHandler.post(() -> {
            if (deviceLogin) {
                loginInterface.onDeviceTokenLogin(status, lastStatus, message);
            } else {
                loginInterface.onLogin(status, lastStatus, message);
            }
        });
    }

    public void requestIdToken() {
        executor.execute(() -> {
            TobitLoginResponseV2 response = net.getIdToken(this);
            // Failures are silent: onIdToken is only called with a token.
            if (response != null && response.getStatus() == ResponseStatusCode.SUCCESS) {
                idToken = response.getToken();
                mainHandler.post(() -> loginInterface.onIdToken(idToken));
            }
        });
    }

    public void logout() {
        // Runs on the caller's thread rather than the executor; the report still arrives on the
        // main thread.
        SessionStatus lastStatus = sessionStatus;
        clearSession();
        report(lastStatus, "logged out");
    }

    /**
     * Drops the tokens and credentials; the session is NOT_LOGGED_IN.
     */
    public void clearSession() {
        // The deviceIdentifier is kept, and it also stays in preferences.
        webToken = longToken = idToken = alias = password = accessToken = null;
        loginType = null;
        cacheControl = 0;
        sessionStatus = SessionStatus.NOT_LOGGED_IN;
        // Removes only the login keys, so the device identifier survives a logout.
        preferences.edit().remove(PREF_LONG_TOKEN).remove(PREF_SHORT_TOKEN).remove(PREF_CACHE_CONTROL).remove(PREF_LOGIN_TYPE).apply();
    }

    /**
     * When the short token has to be renewed (System.currentTimeMillis() time).
     */
    public long getCacheConrol() {
        return cacheControl;
    }

    public String getShortToken() {
        return webToken;
    }

    public String getLongToken() {
        return longToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public TokenData getShortTokenData() {
        return new TokenData(webToken);
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public LoginTypes getLoginType() {
        return loginType;
    }

    public String getDeviceToken() {
        // accessToken holds a provider token for the other login types, so it is only returned
        // here when the type is DeviceToken.
        return loginType == LoginTypes.DeviceToken ? accessToken : null;
    }

    /**
     * Passwords are kept as they were typed.
     */
    public boolean isPasswordNotHashed() {
        // Always true for this session.
        return true;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    /**
     * The token without its signature, for logs.
     */
    public String shortenToken(String token) {
        // Cuts after the last dot and keeps the dot itself. For example, "a.b.c" gives "a.b.", and
        // a token without any dot gives "" because -1 + 1 = 0.
        return token == null ? null : token.substring(0, token.lastIndexOf('.') + 1);
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
