package com.Renrivo.android.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.Session;
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponse;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNet;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNetV2;
import com.Renrivo.android.sdk.login.utils.JWTUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.LoginServer;

/**
 * Robolectric supplies the Android classes (Bundle, Looper, SharedPreferences) that the session
 * uses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSdkTest {

    /**
     * These must match an entry in stubs/servers/login-users.txt, because logIn(PASSWORD) has to
     * succeed.
     */
    private static final String ALIAS = "anna@example.org";
    private static final String PASSWORD = "anna-secret";

    /**
     * One temp file serves all tests. newSession copies the original over it, so a test that
     * rewrites it leaves the other tests unaffected.
     */
    private static Path users;
    private static HttpServer server;

    private final List<String> events = new ArrayList<>();
    /**
     * A one-element array lets the callback lambda assign the result. null means no answer yet.
     */
    private final Boolean[] loginResult = new Boolean[1];
    private SessionV2 session;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The SDK finds the server only through the two
        // properties below, so they must be set before any session is created.
        users = Files.createTempFile("login-users", ".txt");
        server = LoginServer.start(0, users);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("sdk.login.v2.url", base + "/v2/");
        System.setProperty("sdk.login.url", base + "/Login/");
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void newSession() throws Exception {
        Files.copy(Paths.get("stubs/servers/login-users.txt"), users, StandardCopyOption.REPLACE_EXISTING);
        session = restart();
    }

    /** The session as a new app start gets it (from what the last one kept). */
    private SessionV2 restart() throws Exception {
        // activeSession is a static field that getActiveSession reuses. Clearing it forces a new
        // instance built from the stored state, the way an app restart would.
        Field active = SessionV2.class.getDeclaredField("activeSession");
        active.setAccessible(true);
        active.set(null, null);
        Bundle bundle = new Bundle();
        bundle.putInt("locationId", 1214);
        bundle.putString("siteId", "77890-12345");
        bundle.putString("appVersion", "5");
        return SessionV2.getActiveSession(ApplicationProvider.getApplicationContext(), new LoginInterface() {
            @Override
            public void onLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message) {
                events.add("login " + loginStatus + " " + lastLoginStatus);
            }

            @Override
            public void onIdToken(String idToken) {
                events.add("id " + idToken);
            }

            @Override
            public void onDeviceTokenLogin(SessionStatus loginStatus, SessionStatus lastLoginStatus, String message) {
                events.add("device " + loginStatus + " " + lastLoginStatus);
            }
        }, bundle);
    }

    /** Runs the main looper until the condition holds (the session answers from a background thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls for at most 500 × 20 ms, about 10 s. Idling the main looper runs the
        // callbacks the session posts there. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void logIn(String password) throws InterruptedException {
        // The result is reset and the event count noted, so the wait needs both a fresh result and
        // a new event.
        loginResult[0] = null;
        int before = events.size();
        session.openSession("app", ALIAS, password, 1214, result -> loginResult[0] = result);
        await(() -> loginResult[0] != null && events.size() > before);
    }

    private static int type(String jwt) throws Exception {
        // type is read from the JWT payload. The tests expect 1 for a short token, 4 for a long
        // token, 5 for an id token and 7 for a device token.
        return new JSONObject(JWTUtils.decoded(jwt)).getInt("type");
    }

    @Test
    public void openSessionLogsInWithTheRightPasswordOnly() throws Exception {
        logIn("wrong");
        assertFalse(loginResult[0]);
        assertEquals("login NOT_LOGGED_IN NOT_LOGGED_IN", events.get(0));
        assertEquals(SessionStatus.NOT_LOGGED_IN, session.getSessionStatus());
        assertNull(session.getLongToken());
        assertNull(session.getShortToken());

        logIn(PASSWORD);
        assertTrue(loginResult[0]);
        assertEquals("login LOGGED_IN NOT_LOGGED_IN", events.get(1));
        assertEquals(4, type(session.getLongToken()));
        assertEquals(1, type(session.getShortToken()));
        assertEquals("Anna", session.getShortTokenData().getFirstName());
        assertEquals("Anna Berg", session.getShortTokenData().getName());
        assertEquals("ANN-10001", session.getShortTokenData().getPersonID());
        assertEquals(1001, session.getShortTokenData().getTobitUserID());
        assertEquals(LoginTypes.Tobit, session.getLoginType());
        // max-age=300 of "public, max-age=300" sets when the token is due
        long due = session.getCacheConrol() - System.currentTimeMillis();
        assertTrue(due > 295_000 && due <= 300_000);

        // kept: a new session (app restart) is still logged in; the app reads the login type as ordinal
        String shortToken = session.getShortToken();
        SessionV2 restored = restart();
        assertEquals(SessionStatus.LOGGED_IN, restored.getSessionStatus());
        assertEquals(shortToken, restored.getShortToken());
        Context context = ApplicationProvider.getApplicationContext();
        // A missing LOGIN_TYPE gives -1, and values()[-1] then throws, so the test also fails when
        // nothing was stored.
        int loginType = context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getInt("LOGIN_TYPE", -1);
        assertEquals(LoginTypes.Tobit, LoginTypes.values()[loginType]);
    }

    @Test
    public void renewReplacesTheLongTokenButNotADeviceToken() throws Exception {
        logIn(PASSWORD);
        String longToken = session.getLongToken();
        String shortToken = session.getShortToken();
        session.forceRenewToken();
        await(() -> events.size() == 2);
        assertEquals("login LOGGED_IN LOGGED_IN", events.get(1));
        assertNotEquals(longToken, session.getLongToken());
        assertEquals(4, type(session.getLongToken()));
        assertNotEquals(shortToken, session.getShortToken());

        session.openSession(LoginTypes.DeviceToken, session.getLongToken());
        await(() -> events.size() == 3);
        assertEquals("device LOGGED_IN LOGGED_IN", events.get(2));
        String deviceToken = session.getLongToken();
        assertEquals(7, type(deviceToken));
        // renewLongToken returns null for a device token, so forceRenewToken keeps that token and
        // the status stays LOGGED_IN.
        assertNull(new TobitLoginNetV2().renewLongToken(session));
        session.forceRenewToken();
        await(() -> events.size() == 4);
        assertEquals(deviceToken, session.getLongToken());
        assertEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());
    }

    @Test
    public void refusedTokenForcesLogoutAndNoRequestIdGivesNull() throws Exception {
        logIn(PASSWORD);
        // the user leaves the users file: their tokens are unknown now
        Files.write(users, List.of("ben@example.org,ben-secret,BEN-10002,Ben,Cole,1002"));
        session.forceRenewToken();
        await(() -> events.size() == 2);
        assertEquals("login FORCE_LOGOUT LOGGED_IN", events.get(1));
        assertEquals(SessionStatus.FORCE_LOGOUT, session.getSessionStatus());
        assertNull(session.getLongToken());

        // This second server answers every request with a token and no other field.
        HttpServer noRequestId = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noRequestId.createContext("/", exchange -> {
            byte[] body = "{\"token\":\"a.e30.\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noRequestId.start();
        String base = System.getProperty("sdk.login.v2.url");
        System.setProperty("sdk.login.v2.url", "http://127.0.0.1:" + noRequestId.getAddress().getPort() + "/v2/");
        try {
            assertNull(new TobitLoginNetV2().getShortToken(session));
        } finally {
            // Restored in finally, so later tests reach the main server even when the assertion
            // fails.
            System.setProperty("sdk.login.v2.url", base);
            noRequestId.stop(0);
        }
    }

    @Test
    public void idTokenIsReportedAndLogoutDropsTheTokens() throws Exception {
        logIn(PASSWORD);
        session.requestIdToken();
        await(() -> events.size() == 2);
        assertEquals("id " + session.getIdToken(), events.get(1));
        assertEquals(5, type(session.getIdToken()));

        session.logout();
        await(() -> events.size() == 3);
        assertEquals("login NOT_LOGGED_IN LOGGED_IN", events.get(2));
        assertNull(session.getShortToken());
        assertNull(session.getLongToken());
        assertNull(session.getLoginType());
        // After logout, a restart finds no short token, so logout also clears the stored state.
        assertNull(restart().getShortToken());
    }

    @Test
    public void firstVersionRenewReturnsAParsedResponse() throws Exception {
        TobitLoginNet net = new TobitLoginNet();
        TobitLoginResponse renewed = net.renew(new Session(null, ALIAS, PASSWORD, null, 1214));
        assertEquals("ANN-10001", new JSONObject(JWTUtils.decoded(renewed.getWebToken())).getString("personId"));
        assertNull(net.renew(new Session(null, ALIAS, "wrong", null, 1214)));
        assertNotNull(net.renewFB(new Session(renewed.getWebToken(), null, null, "facebook-token", 1214)));
        assertNull(net.renewFB(new Session("unknown", null, null, "facebook-token", 1214)));
        assertNull(net.renew(null));
    }
}
