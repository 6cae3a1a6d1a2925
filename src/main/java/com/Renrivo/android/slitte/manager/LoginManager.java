/*
 * Manages sign-in and sign-out for the app through one lazily created singleton that several
 * screens share. It wraps the session returned by SessionV2.getActiveSession, receives that
 * session's onLogin callbacks, and starts provider flows for Facebook, Twitter, Google, Amazon,
 * Azure, PayPal, Instagram and Apple. Each provider flow turns its result into an
 * AuthLoginResponse and hands it to login, which passes it to the caller's authLoginCallback.
 * State shared between calls sits in instance fields: wrappActivity is the screen to drive or
 * finish, and provider and authLoginCallback belong to the pending request. Logout undoes each
 * provider, clears local data and can route the user back to a login screen.
 */
package com.Renrivo.android.slitte.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback;
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.slitte.ForceLoginActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.StartLoginActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnCheckedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.Apple.AppleActivity;
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity;
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class LoginManager implements LoginInterface {
    /**
     * Log tag used by every log call in this class.
     */
    private static String TAG = LoginManager.class.getCanonicalName();
    /** Where the provider pages send their code; InstaActivity and OAuthWebActivity watch for it. */
    public static final String REDIRECT_URL = "https://login.sitehub.example/redirect/v3/index.html";

    /**
     * Built in the constructor and passed to the username and password openSession. It finishes
     * wrappActivity only when the session reports success.
     */
    private LoginCallback<Boolean> loginCallback;
    private TwitterSession twitterSession;
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * The activity passed in by the most recent caller. It is the context for starting provider
     * screens, showing the wait cursor, storing ACCESS_TOKEN, and finishing after a successful
     * login.
     */
    private Activity wrappActivity;
    /**
     * Holds locationId, siteId and appVersion. It is passed to SessionV2.getActiveSession on every
     * getTobitSession call.
     */
    private Bundle dataBundle;
    private RequestContext amazonRequestContext;
    private PublicClientApplication azureClientApp;
    private AuthenticationResult authResult;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Single shared instance, created by the first getInstance call with no locking. Because it
     * lives as long as the process, any activity kept in wrappActivity stays referenced until it
     * is replaced.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoginManager INSTANCE;

    /**
     * Receives the AuthLoginResponse of the current provider request. silentFacebookConnect and
     * authProviderLogin set it. login(AuthLoginResponse) clears it after one delivery.
     */
    private Callback<Object> authLoginCallback;
    private ArrayList<String> fbPermissions;

    /**
     * When true, the chayns branch of login does not start TobitLoginActivity again. Only
     * setLoginActivityStarted changes it.
     */
    private boolean loginActivityStarted;

    /**
     * Provider of the pending request. Responses are built with it, and handelAuthProviderToken
     * drops tokens whose provider does not match it.
     */
    private AuthProvider provider;

    /**
     * Registers with the EventBus first, so that onLogoutDoneEvent receives events from the moment
     * the singleton exists.
     */
    private LoginManager() {
        EventBus.getInstance().register(this);
        String clientId = SlitteApp.getAppContext().getResources().getString(R.string.client_id_google_web);
        // The stored LOGIN_TYPE is treated as an ordinal index into LoginTypes, so it must be a
        // valid ordinal. When nothing is stored, the default 0 selects the first constant.
        LoginTypes login = LoginTypes.values()[Preferences.getPreference(SlitteApp.getAppContext(), "LOGIN_TYPE", 0)];
        // Only the client for the stored login type is built eagerly: Google or Azure.
        // authGoogleLogin and authAzureLogin create their own clients when they are used.
        if (login == LoginTypes.Google) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(SlitteApp.getAppContext(), gso);
        } else {
            if (login == LoginTypes.Azure) {
                if (azureClientApp == null) {
                    azureClientApp = new PublicClientApplication(
                            SlitteApp.getAppContext(),
                            SlitteApp.getAppContext().getResources().getString(R.string.azure_client_Id));
                }
            }
        }
        // Ignores failures, so wrappActivity stays open and the user can retry. On success the
        // login screen is finished.
        loginCallback = success -> {
            if (!success) {
                return;
            }
            finishTobitLoginActivity();
        };

        // These three values identify the app to the session and are read again on every
        // getTobitSession call.
        dataBundle = new Bundle();
        dataBundle.putInt("locationId", SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
        dataBundle.putString("siteId", SlitteApp.getSiteID());
        dataBundle.putString("appVersion", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

        // Accepts cookies and drops session cookies once, when the singleton is created. Cookies
        // kept from an earlier process are not touched here.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookies(null);

        // Twitter is initialised with the consumer key and secret from resources, with debug
        // logging on. This has to happen before authTwitterLogin can read TwitterCore sessions.
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(
                SlitteApp.getAppContext().getResources().getString(R.string.com_twitter_sdk_android_CONSUMER_KEY),
                SlitteApp.getAppContext().getResources().getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
        );
        TwitterConfig twitterConfig = new TwitterConfig.Builder(SlitteApp.getAppContext())
                .logger(new DefaultLogger(android.util.Log.DEBUG))
                .twitterAuthConfig(twitterAuthConfig)
                .debug(true)
                .build();
        Twitter.initialize(twitterConfig);
        initFBAccessToken();
    }

    /**
     * Creates the instance on first use. Every later call returns that same object.
     */
    public static LoginManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LoginManager();
        }

        return INSTANCE;
    }

    /**
     * Does nothing until the Facebook SDK reports that it is initialized.
     */
    public void initFBAccessToken() {
        if (!FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()) return;

        NewFacebookManager.getINSTANCE().initAccessToken(SlitteApp.getAppContext(), R.string.facebook_app_id);
    }

    public void registerTracker() {
        if (!FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()) return;

        // When the Facebook tracker fires, it asks for a non-forced web token renewal. The renewal
        // happens only if the cached token has expired.
        NewFacebookManager.getINSTANCE().startTracking(()-> renewWebToken());
    }

    /**
     * Unlike registerTracker, this has no check that the Facebook SDK is initialized.
     */
    public void stopTracking() {
        NewFacebookManager.getINSTANCE().stopTracking();
    }

    /**
     * Fetches the active session on every call and passes this object as its LoginInterface. That
     * is why onLogin and onIdToken below receive the session's status changes.
     */
    public SessionV2 getTobitSession() {
        return SessionV2.getActiveSession(SlitteApp.getAppContext(), this, dataBundle);
    }

    /**
     * Keeps the previous wrappActivity when activity is null. loginCallback then finishes
     * whichever activity is stored once the credentials are accepted.
     */
    public void openTobitSession(Activity activity, String appID, String username, String userpass) {
        if (activity != null) {
            wrappActivity = activity;
        }

        getTobitSession().openSession(appID, username, userpass, SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid), loginCallback);
    }

    /**
     * Sets location, site and app version on the session before opening it with a token, always as
     * the Tobit login type.
     */
    public void openTobitSession(String token) {
        getTobitSession().setLocationID(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
        getTobitSession().setSiteID(SlitteApp.getSiteID());
        getTobitSession().setAppVersion(String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
        getTobitSession().openSession(LoginTypes.Tobit, token);
    }

    /**
     * Same as the token overload above, but lets the caller choose the login type recorded on the
     * session.
     */
    public void openTobitSession(LoginTypes loginType, String token) {
        getTobitSession().setLocationID(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
        getTobitSession().setSiteID(SlitteApp.getSiteID());
        getTobitSession().setAppVersion(String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
        getTobitSession().openSession(loginType, token);
    }

    public void renewWebToken() {
        renewWebToken(false);
    }

    /**
     * Renews when forced, or when the current time has passed the session's cache-control time in
     * milliseconds. Example: a cache-control value of 1000 with a current time of 1500 renews; a
     * current time of 900 does not, unless force is true.
     */
    public void renewWebToken(boolean force) {
        if (force || System.currentTimeMillis() > getTobitSession().getCacheConrol()) {
            getTobitSession().forceRenewToken();
        }
    }

    /**
     * Used by the Azure callback. It stores the raw token under ACCESS_TOKEN and wraps it with the
     * current provider. Unlike the overload below, it leaves authLoginCallback set, so a later
     * token also reaches that callback.
     */
    public void login(String token) {
        Preferences.setPreference(wrappActivity, "ACCESS_TOKEN", token);
        showWaitCursor();
        if (authLoginCallback == null) return;
        authLoginCallback.callback(new AuthLoginResponse(provider, token));
    }

    /**
     * Nulling the callback after one delivery means a second response for the same request is only
     * stored, not reported.
     */
    public void login(AuthLoginResponse response) {
        Preferences.setPreference(wrappActivity, "ACCESS_TOKEN", response.getToken());
        showWaitCursor();
        if (authLoginCallback == null) return;
        authLoginCallback.callback(response);
        authLoginCallback = null;
    }

    public void login(Activity activity, boolean facebook, LoginTypes loginType) {
        login(activity, facebook, loginType, null);
    }

    /**
     * Does nothing when the app mode deactivates login.
     */
    public void login(Activity activity, boolean facebook, LoginTypes loginType, ArrayList<String> permissions) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin()) {
            return;
        }
        // Outside the chayns app, login happens on the configured login dialog page in a Custom
        // Tab. The toolbar colour and a back-arrow close icon are applied to that tab.
        if (!SlitteApp.isChaynsApp()) {
            String uri = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE().getLoginDialogUrl());
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
            builder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(),  R.drawable.ic_arrow_back));
            builder.setShowTitle(true);
            builder.addDefaultShareMenuItem();
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(activity, Uri.parse(uri));
        } else {
            Intent intent = new Intent(activity, TobitLoginActivity.class);
            // Tobit takes precedence. With loginType Tobit and facebook true, only the Tobit extra
            // is set. Permissions are forwarded only in the Facebook branch.
            if (loginType == LoginTypes.Tobit) {
                intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "Tobit");
            } else if (loginType == LoginTypes.Facebook || facebook) {
                intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook");

                if (permissions != null) {
                    intent.putExtra("INTENT_EXTRA_PERMISSIONS", permissions);
                }
            }
            // Prevents a second TobitLoginActivity while one is already marked as started.
            if (!loginActivityStarted) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Does nothing when already logged in. LoginTypes.None leaves the facebook flag as the only
     * thing that decides the extra.
     */
    public void login(Activity activity, boolean facebook) {
        if (isLoggedIn()) return;

        login(activity, facebook, LoginTypes.None);
    }

    /**
     * The callback, activity and provider are stored before the deactivation check. So when login
     * is deactivated the state is still updated, but no permissions are requested.
     */
    public void silentFacebookConnect(Activity activity, CallbackManager callbackManager, ArrayList<String> permissions, Callback<Object> cb) {
        wrappActivity = activity;
        authLoginCallback = cb;
        fbPermissions = permissions;
        // A null or empty list is replaced by one that holds only "email".
        if (fbPermissions == null || fbPermissions.size() < 1) {
            fbPermissions = new ArrayList<>();
            fbPermissions.add("email");
        }
        // Removes duplicate permissions through a HashSet, which does not keep order. A caller's
        // non-empty list is changed in place, since fbPermissions points to it. Example: [email,
        // public_profile, email] becomes two entries.
        HashSet<String> set = new HashSet<>(fbPermissions);
        fbPermissions.clear();
        fbPermissions.addAll(set);
        // Only these three activity types receive the final permission list. Other activities get
        // nothing here.
        if (wrappActivity instanceof TobitLoginActivity) {
            ((TobitLoginActivity) wrappActivity).setFBPermissions(fbPermissions);
        } else if (wrappActivity instanceof SlitteActivity) {
            ((SlitteActivity) wrappActivity).setFBPermissions(fbPermissions);
        } else if (wrappActivity instanceof WebActivity) {
            ((WebActivity) wrappActivity).setFBPermissions(fbPermissions);
        }
        provider = AuthProvider.Facebook;
        if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

        requestPermissions(activity, callbackManager, fbPermissions);
    }

    /**
     * The activity, callback and provider are stored before dispatch because every auth method
     * reads them from fields. A provider with no case below, such as Facebook, starts nothing.
     */
    public void authProviderLogin(Activity activity, AuthProvider provider, Callback<Object> cb) {
        wrappActivity = activity;
        authLoginCallback = cb;
        this.provider = provider;
        if (SlitteApp.isChaynsApp()) {
            switch (provider) {
                case Azure:
                    authAzureLogin();
                    break;
                case Amazon:
                    authAmazonLogin();
                    break;
                case Google:
                    authGoogleLogin();
                    break;
                case Paypal:
                    authPaypalLogin();
                    break;
                case Twitter:
                    authTwitterLogin();
                    break;
                case Instagram:
                    authInstagramLogin();
                    break;
                case Apple:
                    authAppleLogin();
                    break;
            }
        } else {
            // A provider whose getValue() is 2 is sent as "Microsoft". Every other provider uses
            // its enum name, for example Google becomes enforceLogin=Google.
            String providerString = provider.getValue() == 2 ? "Microsoft" : provider.toString();
            String uri = "https://login.sitehub.example/portal-runtime/v2/index.html?tappid=439482&color=##color##&colormode=##colormode##" +
                    "&font=##fontid##&inAppLogin=1&SiteID=##siteid##&locationId=##locationid##&resetCache" +
                    "&enforceLogin=" + providerString;
            // Fills the ##...## placeholders in the portal URL. The token from that page comes
            // back through handelAuthProviderToken.
            uri = SlitteURLHelper.replaceURLParams(uri);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
            builder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(),  R.drawable.ic_arrow_back));
            builder.setShowTitle(true);
            builder.addDefaultShareMenuItem();
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(wrappActivity, Uri.parse(uri));
        }
    }

    /**
     * Reads accessToken, provider and redirectUri from the returned URI. AuthProvider.valueOf
     * throws when the provider parameter is missing or not an enum name.
     */
    public void handelAuthProviderToken(Uri uri) {
        String token = uri.getQueryParameter("accessToken");
        String providerString = uri.getQueryParameter("provider");
        String redirectUrl = uri.getQueryParameter("redirectUri");
        AuthProvider provider = AuthProvider.valueOf(providerString);
        // Drops tokens that belong to a provider other than the one this request started. Example:
        // an Apple token arriving while Google is pending is ignored.
        if (provider != this.provider) return;

        AuthLoginResponse response = new AuthLoginResponse(provider, token);
        response.setRedirectURI(redirectUrl);
        login(response);
    }

    /**
     * Returns the client created by the last interactive Twitter login, so the host activity can
     * pass its activity result to it. It is null until such a login starts.
     */
    public TwitterAuthClient getTwitterAuthClient() {
        return mTwitterAuthClient;
    }

    private void authTwitterLogin() {
        // An existing Twitter session is reused without any UI.
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (twitterSession != null) {
            TwitterAuthToken authToken = twitterSession.getAuthToken();
            String token = authToken.token;
            String secret = authToken.secret;
            AuthLoginResponse response = new AuthLoginResponse(provider, token);
            // Twitter's token secret is sent in the authorization-code field, together with a
            // fixed redirect URI.
            response.setAuthorizationCode(secret);
            response.setRedirectURI("https://login.sitehub.example/login/redirect/v1.0/");
            login(response);
         } else {
            // Without a session, interactive authorization starts. A failure is only logged.
            mTwitterAuthClient = new TwitterAuthClient();
            mTwitterAuthClient.authorize(wrappActivity, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                @Override
                public void failure(TwitterException exception) {
                    Log.w(TAG, exception, "twitter_login failed");
                }

                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    Log.v(TAG, "twitter_login succeed");
                    // Keeps the session in the field and builds the same response as the reuse
                    // branch above.
                    LoginManager.this.twitterSession = twitterSessionResult.data;
                    String token = twitterSessionResult.data.getAuthToken().token;
                    String secret = twitterSessionResult.data.getAuthToken().secret;
                    AuthLoginResponse response = new AuthLoginResponse(provider, token);
                    response.setAuthorizationCode(secret);
                    response.setRedirectURI("https://login.sitehub.example/login/redirect/v1.0/");
                    login(response);
                }
            });
        }
    }

    private void authGoogleLogin() {
        // Builds the Google client lazily, with the same options as the constructor, when the
        // stored login type was not Google.
        if (mGoogleSignInClient == null) {
            String clientId = SlitteApp.getAppContext().getResources().getString(R.string.client_id_google_web);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(SlitteApp.getAppContext(), gso);
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The sign-in result arrives in wrappActivity's onActivityResult under
        // TobitLoginActivity.GOOGLE_RESULTCODE, not in this class.
        wrappActivity.startActivityForResult(signInIntent, TobitLoginActivity.GOOGLE_RESULTCODE);
    }

    /**
     * Opens InstaActivity on Instagram's code-flow authorize page. The provider sends its code to
     * REDIRECT_URL. Nothing happens without a wrapped activity.
     */
    private void authInstagramLogin() {
        if (wrappActivity == null) return;

        Intent intent = new Intent(wrappActivity, InstaActivity.class);
        intent.putExtra("INSTA_URL_EXTERN", "https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=" + REDIRECT_URL + "&response_type=code");
        wrappActivity.startActivity(intent);
    }

    /**
     * Opens PaypalActivity on PayPal's connect page for the listed scopes. The response type is
     * code and the redirect is REDIRECT_URL.
     */
    private void authPaypalLogin() {
        if (wrappActivity == null) return;

        Intent intent = new Intent(wrappActivity, PaypalActivity.class);
        intent.putExtra("PAYPAL_URL_EXTERN", "https://www.paypal.com/connect?scope=openId%20profile%20email%20address%20https://uri.paypal.com/services/paypalattributes&flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&redirect_uri=" + REDIRECT_URL + "&response_type=code");
        wrappActivity.startActivity(intent);
    }

    private void authAppleLogin() {
        if (wrappActivity == null) {
            return;
        }
        String url = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_CLIENT_ID&redirect_uri=https://auth.vendorcloud.example/v2/redirect/apple&response_type=code%20id_token&scope=email%20name&state=";
        // The state parameter carries REDIRECT_URL URL-encoded inside {r:"..."}, and Apple posts
        // the response as a form.
        url = url + Uri.encode("{r:\"" + REDIRECT_URL + "\"}") + "&response_mode=form_post";
        Intent intent = new Intent(wrappActivity, AppleActivity.class);
        intent.putExtra("APPLE_URL_EXTERN", url);
        wrappActivity.startActivity(intent);
    }

    private void authAmazonLogin() {
        // The listener must be registered on the context before the interactive authorize call
        // below can report to it. Success builds the same response as the cached-token path.
        amazonRequestContext = RequestContext.create(wrappActivity);
        amazonRequestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                Log.v(TAG, "amazon_login succeed");

                AuthLoginResponse response = new AuthLoginResponse(provider, authorizeResult.getAccessToken());
                response.setAuthorizationCode(authorizeResult.getAuthorizationCode());
                response.setRedirectURI(authorizeResult.getRedirectURI());
                login(response);
            }

            @Override
            public void onError(AuthError authError) {
                Log.w(TAG, "amazon_login failed");

                // Errors and cancellations only log and hide the wait cursor. authLoginCallback
                // stays set.
                hideWaitCursor();
            }

            @Override
            public void onCancel(AuthCancellation authCancellation) {
                Log.v(TAG, "amazon_login canceled");

                hideWaitCursor();
            }
        });

        Scope[] scopes = {ProfileScope.profile(), ProfileScope.postalCode()};
        // First asks for a cached token with profile and postal-code scopes. When no access token
        // comes back, interactive authorization starts with the profile scope only, and its result
        // arrives at the listener registered above.
        AuthorizationManager.getToken(SlitteApp.getAppContext(), scopes, new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                Log.v(TAG, "amazon_login succeed");
                if (authorizeResult.getAccessToken() != null) {
                    AuthLoginResponse response = new AuthLoginResponse(provider, authorizeResult.getAccessToken());
                    response.setAuthorizationCode(authorizeResult.getAuthorizationCode());
                    response.setRedirectURI(authorizeResult.getRedirectURI());
                    login(response);
                } else {
                    AuthorizationManager.authorize(new AuthorizeRequest.Builder(amazonRequestContext)
                            .addScope(ProfileScope.profile())
                            .build());
                }
            }
            @Override
            public void onError(AuthError authError) {
                Log.w(TAG, authError, "amazon_login failed");

                hideWaitCursor();
            }
        });
    }

    /**
     * Read by the host activity, which may need the context for its own Amazon handling.
     * finishTobitLoginActivity resets it to null.
     */
    public RequestContext getAmazonRequestContext() {
        return amazonRequestContext;
    }

    public PublicClientApplication getAzureClientApp() {
        return azureClientApp;
    }

    /**
     * Lets the host activity replace the request context that the listener was registered on.
     */
    public void setAmazonRequestContext(RequestContext rc) {
        amazonRequestContext = rc;
    }

    /**
     * Creates a new client on each call, replacing the one built in the constructor, and requests
     * the Microsoft Graph User.Read scope interactively from wrappActivity.
     */
    private void authAzureLogin() {
        final String[] scopes = {"https://graph.microsoft.com/User.Read"};
        azureClientApp = new PublicClientApplication(
                SlitteApp.getAppContext(),
                SlitteApp.getAppContext().getResources().getString(R.string.azure_client_Id));
        azureClientApp.acquireToken(wrappActivity, scopes, getAuthInteractiveCallback());
    }

    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                Log.v(TAG, "microsoft_login succeed");

                // Keeps the full result in authResult. Only the access token goes on, through
                // login(String).
                authResult = authenticationResult;
                String token = authResult.getAccessToken();
                login(token);
            }

            @Override
            public void onError(MsalException exception) {
                // A service exception is logged with a configuration hint. Every error only hides
                // the wait cursor.
                if (exception instanceof MsalServiceException) {
                    Log.w(TAG, exception, "microsoft_login failed possible config error");
                } else {
                    Log.w(TAG, exception, "microsoft_login failed");
                }

                hideWaitCursor();
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "microsoft_login canceled");

                hideWaitCursor();
            }
        };
    }

    /**
     * Finishing the login screen also drops the Amazon request context tied to it.
     */
    private void finishTobitLoginActivity() {
        if (wrappActivity == null) return;
        
        wrappActivity.finish();
        amazonRequestContext = null;
    }

    /**
     * Only TobitLoginActivity has a wait cursor. Any exception is logged so that a UI failure does
     * not interrupt the login flow.
     */
    private void showWaitCursor() {
        try {
            if (wrappActivity == null) return;
            if (!(wrappActivity instanceof TobitLoginActivity)) return;

            ((TobitLoginActivity) wrappActivity).showWaitCursor();
        } catch (Exception e) {
            Log.e(TAG, e, "show_waitcursor failed");
        }
    }

    /**
     * Mirrors showWaitCursor and is called on provider errors and cancellations.
     */
    private void hideWaitCursor() {
        try {
            if (wrappActivity == null) return;
            if (!(wrappActivity instanceof TobitLoginActivity)) return;

            ((TobitLoginActivity) wrappActivity).hideWaitCursor();
        } catch (Exception e) {
            Log.e(TAG, e, "hide_waitcursor failed");
        }
    }

    /**
     * Clears the session's stored data without running any provider sign-out.
     */
    public void clearTobitSession() {
        getTobitSession().clearSession();
    }

    public void logout(boolean withoutTobit) {
        Log.v(TAG, "logout", new LogData().add("onlyFB", withoutTobit));

        // Both tokens are read before the session logout below, because InvalidateChaynsTokenTask
        // at the end needs them. Only their cut form is logged.
        String shortToken = getTobitSession().getShortToken();
        String longToken = getTobitSession().getLongToken();
        Log.i(TAG, "perform logout", new LogData().add("short_data", StaticMethods.CutTokenSignature(shortToken)).add("long_data", StaticMethods.CutTokenSignature(longToken)));

        // Each provider sign-out sits in its own try block, so one failure still lets the later
        // steps run.
        try {
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "google_logout failed");
        }
        try {
            if (azureClientApp != null) {
                List<IAccount> accountList = azureClientApp.getAccounts();
                // Every account known to the Azure client is removed.
                for (int i = 0; i < accountList.size(); i++) {
                    azureClientApp.removeAccount(accountList.get(i));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e, "User at this position does not exist");
        } catch (Exception e) {
            Log.e(TAG, e, "microsoft_logout failed");
        }
        try {
            if (wrappActivity != null) {
                // Amazon sign-out needs an activity, so it is skipped when no activity was
                // wrapped.
                AuthorizationManager.signOut(wrappActivity, new Listener<Void, AuthError>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "amazon_logout succeed");
                    }

                    @Override
                    public void onError(AuthError authError) {
                        Log.e(TAG, authError,"amazon_logout failed");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e, "amazon_logout failed");
        }
        try {
            // When the app mode deactivates logout, the session logout, the Facebook logout and
            // clearing push data are all skipped. The other steps still run.
            if (!SlitteApp.getAppModeSettings().isDeactivateLogout()) {
                // withoutTobit keeps the session and skips the push re-registration.
                if (!withoutTobit) {
                    getTobitSession().logout();
                    try {
                        SlitteApp.getAppContext().startService(SlitteDataService.DataIntentFactory
                                .createDataRequestIntent(Globals.eDataTypes.PushRegistration));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When the Facebook SDK is not initialized, OnLogoutDoneEvent is posted here
                // directly, so onLogoutDoneEvent still runs its cleanup.
                if (FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()) {
                    NewFacebookManager.getINSTANCE().logout();
                } else {
                    EventBus.getInstance().post(new OnLogoutDoneEvent());
                }
                MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "facebook_logout failed");
        }
        try {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        } catch (Exception e) {
            Log.e(TAG, e, "Twitter logout failed");
        }
        try {
            // Deletes the cached user image. A false return from deleteFile is only logged.
            if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
                Log.e(TAG, "delete_user_image failed");
            }
        } catch (Exception e) {
            Log.e(TAG, e, "delete_user_image failed");
        }
        try {
            boolean enableBluetooth = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true);
            // BLE is stopped only in the chayns app and when the Bluetooth preference, which
            // defaults to true, is on.
            if (SlitteApp.isChaynsApp() && enableBluetooth) {
                BlePersonFinderManager.get(wrappActivity).stopBle();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "stop_ble_personfinder failed");
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookie removal runs asynchronously. flush in its callback writes the emptied store
            // to disk.
            cookieManager.removeAllCookies(success -> {
                cookieManager.flush();
                if (!success) {
                    Log.e(TAG, "delete_cookies failed");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e, "delete_cookies failed");
        }
        try {
            // Invalidates both tokens captured at the start, after the local logout.
            new InvalidateChaynsTokenTask().execute(longToken, shortToken);
        } catch (Exception e) {
            Log.e(TAG, e, "invalidate_chayns_token failed");
        }
        // The rest runs only when login is enforced, sending the user to a login screen.
        if (!SettingsManager.getINSTANCE().isForceLogin()) return;

        Activity activity = SlitteActivity.getInstance();
        if (!SlitteApp.isChaynsApp()) {
            Intent i = new Intent(activity, ForceLoginActivity.class);
            activity.startActivity(i);
        } else {
            // In the chayns app, StartLoginActivity is brought to the front in a new task, and the
            // current SlitteActivity is finished when one exists.
            Intent i = new Intent(activity, StartLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (activity != null) {
                activity.startActivity(i);
                activity.finish();
            }
        }
    }

    /**
     * Does nothing when login is deactivated. A failed request posts
     * OnRequestPermissionsChangedEvent(false).
     */
    public void requestPermissions(Activity activity, CallbackManager callbackManager, ArrayList<String> permissions) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

        NewFacebookManager.getINSTANCE().requestPermissions(activity, callbackManager, permissions, success -> {
            if (!success) {
                EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(false));
                return;
            }
            // With an access token already present, the response is delivered at once and the
            // event reports true.
            if (NewFacebookManager.getINSTANCE().getAccessToken() != null) {
                showWaitCursor();
                if (authLoginCallback != null) {
                    authLoginCallback.callback(new AuthLoginResponse(provider, NewFacebookManager.getINSTANCE().getAccessToken()));
                }
                EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(true));
                return;
            }

            // Without a token, a Facebook login starts. Its token reaches authLoginCallback only
            // if the login produced one. The true event below is posted right after the login
            // starts, before it finishes.
            NewFacebookManager.getINSTANCE().login(activity, callbackManager, success1 -> {
                if (NewFacebookManager.getINSTANCE().getAccessToken() == null) return;

                showWaitCursor();
                if (authLoginCallback != null) {
                    authLoginCallback.callback(new AuthLoginResponse(provider, NewFacebookManager.getINSTANCE().getAccessToken()));
                }
            });

            EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(true));
        });
    }

    /**
     * Checks in at the configured Facebook ID and posts OnCheckedInEvent when done. Nothing
     * happens when login is deactivated.
     */
    public void checkIn(Activity activity, CallbackManager callbackManager) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

        NewFacebookManager.getINSTANCE().checkIn(activity, callbackManager, SettingsManager.getINSTANCE().getFacebookID(), () -> EventBus.getInstance().post(new OnCheckedInEvent()));
    }

    /**
     * Package-private. It hands the friends request to the Facebook manager, which reports through
     * callback, unless login is deactivated.
     */
    void loadFBFriends(Activity activity, CallbackManager callbackManager, IValueCallback<JSONArray> callback, boolean showDialogOnFailure) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

        NewFacebookManager.getINSTANCE().requestFriends(activity, callbackManager, showDialogOnFailure, callback);
    }

    /**
     * The name and ID getters return null, or 0 for the user ID, when there is no login type or no
     * short-token data.
     */
    public String getFirstName() {
        if (getTobitSession().getLoginType() == null) return null;

        if (getTobitSession().getShortTokenData() == null) return null;

        return getTobitSession().getShortTokenData().getFirstName();
    }

    /**
     * Only Facebook sessions have a profile picture here. Every other login type returns null.
     */
    public String getFacebookProfilePicture() {
        if (getTobitSession().getLoginType() == null) return null;

        if (!getTobitSession().getLoginType().equals(LoginTypes.Facebook)) return null;

        return NewFacebookManager.getINSTANCE().getProfilePicture();
    }

    public String getLastName() {
        if (getTobitSession().getLoginType() == null) return null;

        if (getTobitSession().getShortTokenData() == null) return null;

        return getTobitSession().getShortTokenData().getLastName();
    }

    /**
     * Unlike the other getters, this one requires the LOGGED_IN status, not just a set login type.
     */
    public String getName() {
        if (!isLoggedIn()) return null;

        if (getTobitSession().getShortTokenData() == null) return null;

        return getTobitSession().getShortTokenData().getName();
    }

    /**
     * Returns the session's short token whenever a login type is set.
     */
    public String getWebToken() {
        if (getTobitSession().getLoginType() == null) return null;

        return getTobitSession().getShortToken();
    }

    /**
     * Returns the Facebook SDK token only while the session's login type is Facebook.
     */
    public String getFBAccessToken() {
        if (getTobitSession().getLoginType() != LoginTypes.Facebook) return null;

        return NewFacebookManager.getINSTANCE().getAccessToken();
    }

    /**
     * Prefers the ID from the Facebook SDK and falls back to the Facebook user ID in the
     * short-token data.
     */
    public String getFBID() {
        if (getTobitSession().getLoginType() != LoginTypes.Facebook) return null;

        String facebookId = NewFacebookManager.getINSTANCE().getID();
        if (facebookId != null) return facebookId;

        if (getTobitSession().getShortTokenData() == null) return null;

        return getTobitSession().getShortTokenData().getFacebookUserID();
    }

    /**
     * 0 stands for no user when nothing is logged in.
     */
    public int getTobitUserID() {
        if (getTobitSession().getLoginType() == null) return 0;

        if (getTobitSession().getShortTokenData() == null) return 0;

        return getTobitSession().getShortTokenData().getTobitUserID();
    }

    public String getPersonID() {
        if (getTobitSession().getLoginType() == null) return null;

        if (getTobitSession().getShortTokenData() == null) return null;

        return getTobitSession().getShortTokenData().getPersonID();
    }

    /**
     * True only for the exact LOGGED_IN status. Any other status counts as logged out.
     */
    public boolean isLoggedIn() {
        return getTobitSession().getSessionStatus() == SessionStatus.LOGGED_IN;
    }

    public boolean isFBLoggedIn() {
        return getTobitSession().getLoginType() == LoginTypes.Facebook;
    }

    /**
     * Runs after each logout finishes. It clears accounts and the badge, closes the site view,
     * broadcasts logout and refresh events, removes the saved user name and restarts the QR code
     * service.
     */
    @Subscribe
    public void onLogoutDoneEvent(OnLogoutDoneEvent event) {
        AccountManager.getInstance().clearAccounts();
        SlitteActivity.getInstance().closeChaynsSiteView();
        BadgeUtils.clearBadge(SlitteApp.getAppContext());
        EventBus.getInstance().post(new OnAccountDataLoaded());
        EventBus.getInstance().post(new OnLoggedOutEvent());
        EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
        EventBus.getInstance().post(new OnChaynsIDAreaUpdateEvent());
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SAVED_USER_NAME", null);
        Intent intent = new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class);
        try {
            SlitteApp.getAppContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message) {
        Log.v(TAG, "onLogin", new LogData().add("msg", message));
        Context context = SlitteApp.getAppContext();
        try {
            context.startService(SlitteDataService.DataIntentFactory
                    .createDataRequestIntent(Globals.eDataTypes.PushRegistration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FORCE_LOGOUT triggers a full logout, including the session, and skips everything else.
        if (loginStatus == SessionStatus.FORCE_LOGOUT) {
            logout(false);
        } else {
            // On LOGGED_IN it requests an ID token (chayns app only) and user data, loads
            // accounts, saves the name and posts OnStartSlitteActivityEvent. It then closes the
            // login screen if that screen is wrapped.
            if (loginStatus == SessionStatus.LOGGED_IN) {
                if (SlitteApp.isChaynsApp()) {
                    getTobitSession().requestIdToken();
                }
                try {
                    context.startService(SlitteDataService.DataIntentFactory.
                            createDataRequestIntent(Globals.eDataTypes.User));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AccountManager.getInstance().loadAccountData();
                Preferences.setPreference(context, "PREF_SAVED_USER_NAME", getName());
                EventBus.getInstance().post(new OnStartSlitteActivityEvent());
                if (wrappActivity instanceof TobitLoginActivity) finishTobitLoginActivity();
            }
            // A status change refreshes tabs and suffixes, except a change to NOT_LOGGED_IN from
            // FORCE_LOGOUT. Example: NOT_LOGGED_IN to LOGGED_IN takes this branch, while
            // FORCE_LOGOUT to NOT_LOGGED_IN, or an unchanged status, reloads settings, tabs and
            // ads instead.
            if (loginStatus != lastLoginStatus && (loginStatus != SessionStatus.NOT_LOGGED_IN || lastLoginStatus != SessionStatus.FORCE_LOGOUT)) {
                EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
                try {
                    context.startService(SlitteDataService.DataIntentFactory
                            .createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    context.startService(SlitteDataService.DataIntentFactory
                            .createDataRequestIntent(Globals.eDataTypes.Settings));
                    context.startService(SlitteDataService.DataIntentFactory
                            .createDataRequestIntent(Globals.eDataTypes.Tabs));
                    context.startService(SlitteDataService.DataIntentFactory
                            .createDataRequestIntent(Globals.eDataTypes.ADS));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Whatever the branch above, it flags the splash-screen data load and requests all
            // data, the service itself and tabs.
            SlitteApp.setIsSplashscreenGetSlitteData(true);
            try {
                context.startService(SlitteDataService.DataIntentFactory
                        .createDataRequestIntent(Globals.eDataTypes.All));
                context.startService(new Intent(context, SlitteDataService.class));
                context.startService(SlitteDataService.DataIntentFactory
                        .createDataRequestIntent(Globals.eDataTypes.Tabs));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The QR code service runs again only for a logged-in session.
            if (loginStatus == SessionStatus.LOGGED_IN) {
                Intent intent = new Intent(context, QRCodeUpdateService.class);
                try {
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A status change posts whether the user is now logged in, and on a change to
            // LOGGED_IN it starts BLE when allowed. An unchanged LOGGED_IN status still posts
            // true; an unchanged logged-out status posts nothing.
            if (loginStatus != lastLoginStatus) {
                EventBus.getInstance().post(new OnLoggedInEvent(loginStatus == SessionStatus.LOGGED_IN));

                if (loginStatus == SessionStatus.LOGGED_IN) {
                    boolean enableBluetooth = Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true);
                    if (SlitteApp.isChaynsApp() && enableBluetooth) {
                        try {
                            BlePersonFinderManager.get(wrappActivity).startBle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (loginStatus == SessionStatus.LOGGED_IN) {
                EventBus.getInstance().post(new OnLoggedInEvent(true));
            }
        }
    }

    @Override
    public void onIdToken(String idToken) {
        // The idToken argument is not read. The session's getIdToken is called and the receipt is
        // logged.
        getTobitSession().getIdToken();
        Log.v(TAG, "id_token_received");
    }

    @Override
    public void onDeviceTokenLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message) {

    }

    /**
     * The caller that starts or closes the login screen sets this flag, which the chayns branch of
     * login checks.
     */
    public void setLoginActivityStarted(boolean loginActivityStarted) {

        this.loginActivityStarted = loginActivityStarted;
    }

    /**
     * Reports the flag read by the chayns branch of login before it starts TobitLoginActivity.
     */
    public boolean getLoginActivityStarted() {
        return loginActivityStarted;
    }
}
