/*
 * Exercises LoginManager against local stub servers that LoginTestSupport starts: password login
 * on the TobitLoginActivity screen, Facebook login, each auth provider and logout. Each test
 * starts from a fresh app and a fresh login screen, with bus events collected in events and
 * provider answers in answers. Login effects are observed indirectly through the services the
 * application started, events on the bus, activities the screens launched, and the status the
 * login service gives a renew of the long token. Asynchronous work is waited for with
 * LoginTestSupport.await.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.LoginTestSupport;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.StartLoginActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.Apple.AppleActivity;
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity;
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private LoginTestSupport.Events events;
    private TobitLoginActivity screen;
    /**
     * Each AuthLoginResponse a provider callback delivers, in arrival order; answer() reads the
     * newest one.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        LoginTestSupport.startServers();
        LoginTestSupport.freshApp();
        events = new LoginTestSupport.Events();
        // The screen is built last, after the servers and a fresh app, so it starts against that
        // state.
        screen = Robolectric.buildActivity(TobitLoginActivity.class).setup().get();
    }

    @After
    public void stop() {
        events.stop();
    }

    /**
     * Fills the alias and password fields and presses the login button as a user would; the
     * outcome arrives asynchronously.
     */
    private void logIn(String alias, String password) {
        ((EditText) screen.findViewById(R.id.etAlias)).setText(alias);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Drains Robolectric's queue of started services, so each call returns only the services
     * started since the previous call.
     */
    private static List<Intent> startedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void logsInThroughTheLoginScreenAndOut() throws Exception {
        SlitteActivity main = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        LoginManager manager = LoginManager.getInstance();

        // The wait ends at the PushRegistration service start, so the checks below run only after
        // the failed attempt has been processed.
        logIn("anna@example.org", "wrong");
        LoginTestSupport.await(() -> startedServices().stream().anyMatch(service -> // the session reported
                service.getSerializableExtra("EXTRA_DATA_TYPE") == Globals.eDataTypes.PushRegistration));
        assertFalse(screen.isFinishing());
        assertFalse(manager.isLoggedIn());
        assertNull(manager.getWebToken());

        logIn("anna@example.org", "anna-secret");
        // Services are gathered across polls because startedServices drains the queue, and
        // checking only the last poll could miss some.
        List<Intent> services = new ArrayList<>();
        LoginTestSupport.await(() -> {
            services.addAll(startedServices());
            return screen.isFinishing() && !events.of(OnStartSlitteActivityEvent.class).isEmpty();
        });
        assertTrue(manager.isLoggedIn());
        assertEquals("Anna Berg", manager.getName());
        assertTrue(events.of(OnLoggedInEvent.class).get(0).isLoggedIn());
        assertEquals(1, events.of(OnStartSlitteActivityEvent.class).size());
        List<Object> requested = new ArrayList<>();
        for (Intent service : services) {
            // Data services are told apart by their EXTRA_DATA_TYPE and the others by class name,
            // so one list holds both kinds.
            requested.add(service.hasExtra("EXTRA_DATA_TYPE") ? service.getSerializableExtra("EXTRA_DATA_TYPE") : service.getComponent().getClassName());
        }
        // containsAll lets other services start as well, and the message prints the full list when
        // the check fails.
        assertTrue(requested.toString(), requested.containsAll(List.of(Globals.eDataTypes.User, Globals.eDataTypes.Suffixes,
                Globals.eDataTypes.All, QRCodeUpdateService.class.getName())));

        // The long token must still renew with 200 before logout, so a later 401 can only come
        // from logout.
        String longToken = manager.getTobitSession().getLongToken();
        assertEquals(200, renewStatus(longToken));
        manager.logout(false);
        // Runs the main-looper work that logout posted before its effects are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isLoggedIn());
        assertNull(manager.getWebToken());
        assertEquals(1, events.of(OnLoggedOutEvent.class).size());
        // The second OnLoggedInEvent, after the one from login, reports the logged-out state.
        assertFalse(events.of(OnLoggedInEvent.class).get(1).isLoggedIn());
        // On logout the main screen starts StartLoginActivity and closes itself.
        assertEquals(StartLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Polled, since the server may not reject the token the moment logout returns.
        LoginTestSupport.await(() -> renewStatus(longToken) == 401); // logout invalidated it
    }

    /** The status the login service answers a renew of the long token with. */
    private static int renewStatus(String longToken) {
        try {
            // The base URL is read from the sdk.login.v2.url system property, and the long token
            // is sent as a bearer token.
            HttpURLConnection renew = (HttpURLConnection) new URL(System.getProperty("sdk.login.v2.url") + "token/renew").openConnection();
            renew.setRequestProperty("Authorization", "Bearer " + longToken);
            // getResponseCode sends the request; an IOException is rethrown unchecked so the
            // method can be used inside await lambdas.
            return renew.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void facebookButtonLogsInWithTheFacebookToken() throws Exception {
        // the login screen as the settings' login entry opens it for Facebook, with a Facebook token at hand
        Intent intent = new Intent(screen, TobitLoginActivity.class).putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook");
        TobitLoginActivity login = Robolectric.buildActivity(TobitLoginActivity.class, intent).setup().get();
        // no Facebook token yet: the press starts the SDK's login screen for its result
        login.findViewById(R.id.btnFacebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        // Without a current token the press must open the Facebook activity, and request code
        // 64206 is the value checked for.
        assertEquals(64206, facebook.requestCode);
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        // Once a current Facebook access token is set, the second press takes the token path
        // instead of opening the SDK screen.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ben-token", "YOUR_FACEBOOK_APP_ID", "10002", List.of("email"),
                null, null, null, null, null, null));
        try {
            login.findViewById(R.id.btnFacebook).performClick();
            LoginTestSupport.await(login::isFinishing); // the logged-in session closed the login screen
        } finally {
            // Cleared in finally so the process-wide current token does not carry into other
            // tests.
            AccessToken.setCurrentAccessToken(null);
        }
        assertTrue(LoginManager.getInstance().isFBLoggedIn());
        assertEquals("Ben Cole", LoginManager.getInstance().getName());
    }

    /**
     * Returns the newest answer and fails unless it came from the expected provider, which catches
     * an answer from the wrong provider.
     */
    private AuthLoginResponse answer(AuthProvider provider) {
        AuthLoginResponse response = (AuthLoginResponse) answers.get(answers.size() - 1);
        assertEquals(provider, response.getProvider());
        return response;
    }

    /**
     * Pops the next activity the login screen started and checks its class and that its URL extra
     * begins with the given prefix; the extra also serves as the assertion message.
     */
    private Intent started(Class<?> activity, String urlExtra, String url) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(urlExtra), intent.getStringExtra(urlExtra).startsWith(url));
        return intent;
    }

    @Test
    public void eachProviderLeadsToItsNextStep() {
        // Built only so a main screen exists, because the Instagram and PayPal codes reach the
        // callback through it.
        Robolectric.buildActivity(SlitteActivity.class).setup();
        LoginManager manager = LoginManager.getInstance();

        // Google answers nothing yet; it only opens the sign-in hub for a result under
        // GOOGLE_RESULTCODE.
        manager.authProviderLogin(screen, AuthProvider.Google, answers::add);
        ShadowActivity.IntentForResult google = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TobitLoginActivity.GOOGLE_RESULTCODE, google.requestCode);
        assertTrue(google.intent.getComponent().getClassName().endsWith(".SignInHubActivity"));

        manager.authProviderLogin(screen, AuthProvider.Azure, answers::add);
        // Azure answers at once with an MSAL token and leaves the wait cursor showing.
        assertTrue(answer(AuthProvider.Azure).getToken().startsWith("msal.00000000-0000-0000-0000-000000000000.https://graph.microsoft.com/User.Read."));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbWaitCursor).getVisibility());

        manager.authProviderLogin(screen, AuthProvider.Amazon, answers::add);
        // Amazon's answer carries the token, the authorization code and the redirect URI together.
        assertEquals("Atza|profile", answer(AuthProvider.Amazon).getToken());
        assertEquals("code-profile", answer(AuthProvider.Amazon).getAuthorizationCode());
        assertEquals("amzn://com.Renrivo.android.slitte", answer(AuthProvider.Amazon).getRedirectURI());

        manager.authProviderLogin(screen, AuthProvider.Twitter, answers::add);
        // For Twitter, the token and authorization code fields carry the token and secret values.
        assertEquals("token-twitter-consumer-key", answer(AuthProvider.Twitter).getToken());
        assertEquals("secret-twitter-consumer-secret", answer(AuthProvider.Twitter).getAuthorizationCode());

        // the provider pages post their code; the main screen hands it on to the callback
        manager.authProviderLogin(screen, AuthProvider.Instagram, answers::add);
        started(InstaActivity.class, InstaActivity.INSTA_URL_EXTERN, "https://api.instagram.com/oauth/authorize/");
        EventBus.getInstance().post(new OnInstaLoggedInEvent("insta-code"));
        assertEquals("insta-code", answer(AuthProvider.Instagram).getToken());

        manager.authProviderLogin(screen, AuthProvider.Paypal, answers::add);
        started(PaypalActivity.class, PaypalActivity.PAYPAL_URL_EXTERN, "https://www.paypal.com/connect?");
        EventBus.getInstance().post(new OnPaypalLoggedInEvent("paypal-code"));
        assertEquals("paypal-code", answer(AuthProvider.Paypal).getToken());

        manager.authProviderLogin(screen, AuthProvider.Apple, answers::add);
        Intent apple = started(AppleActivity.class, AppleActivity.APPLE_URL_EXTERN, "https://appleid.apple.com/auth/authorize?");
        AppleActivity page = Robolectric.buildActivity(AppleActivity.class, apple).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(apple.getStringExtra(AppleActivity.APPLE_URL_EXTERN), shadowOf(web).getLastLoadedUrl());
        // A redirect with a code ends the Apple flow: the callback gets the code and the page
        // finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://login.sitehub.example/redirect/v3/index.html?code=apple-code");
        assertEquals("apple-code", answer(AuthProvider.Apple).getToken());
        assertTrue(page.isFinishing());
        // Six answers: every provider except Google, whose flow stops at its sign-in screen.
        assertEquals(6, answers.size());
    }

    @Test
    public void providerLoginThroughTheMainScreensWebViewAnswersThePage() {
        // The main screen's WebView exposes the JavaScript interface that the page calls.
        WebView web = Robolectric.buildActivity(SlitteActivity.class).setup().get().findViewById(R.id.webviewChaynsSite);
        ((ChaynsLocationWebView.WebCalls) shadowOf(web).getJavascriptInterface(ChaynsLocationWebView.JS_INTERFACE)).authProvidersLogin("Twitter", "onLogin");
        // The answer invokes the named JS function with the provider's answer as JSON, including
        // the login service's redirect URI.
        assertEquals("onLogin({\"provider\":\"Twitter\",\"token\":\"token-twitter-consumer-key\",\"authorizationCode\":\"secret-twitter-consumer-secret\","
                + "\"redirectURI\":\"https://login.sitehub.example/login/redirect/v1.0/\"})", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void providerTokenCallsBackOnlyForTheProviderAskedFor() {
        // Starts an Instagram login, so only an Instagram token may complete it.
        LoginManager.getInstance().authProviderLogin(screen, AuthProvider.Instagram, answers::add);
        // A token for another provider is ignored, and the callback stays silent.
        LoginManager.getInstance().handelAuthProviderToken(Uri.parse("slitte://login?accessToken=t1&provider=Apple&redirectUri=r1"));
        assertTrue(answers.isEmpty());
        LoginManager.getInstance().handelAuthProviderToken(Uri.parse("slitte://login?accessToken=t2&provider=Instagram&redirectUri=r2"));
        // The accessToken and redirectUri query parameters become the answer's token and redirect
        // URI.
        assertEquals("t2", answer(AuthProvider.Instagram).getToken());
        assertEquals("r2", answer(AuthProvider.Instagram).getRedirectURI());
    }
}
