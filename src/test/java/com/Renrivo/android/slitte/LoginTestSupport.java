package com.Renrivo.android.slitte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.servers.LoginServer;
import stubs.servers.SiteServer;

/**
 * For the login tests: the login and site stand-ins on free ports, a fresh app state (the singletons a new app
 * start would not have), and a recorder of the events posted on the app's bus.
 */
public class LoginTestSupport {
    /**
     * Started once per test process, together with the site server; port 0 lets the OS pick free
     * ports.
     */
    private static HttpServer loginServer;

    public static void startServers() throws Exception {
        if (loginServer == null) {
            // Later calls reuse both servers, so their properties keep pointing at live ports for
            // the whole run.
            loginServer = LoginServer.start(0, Paths.get("stubs/servers/login-users.txt"));
            HttpServer siteServer = SiteServer.start(0, Paths.get("stubs/servers/sites.tsv"));
            System.setProperty("slitte.siteUrl", "http://127.0.0.1:" + siteServer.getAddress().getPort() + "/");
            System.setProperty("slitte.siteTappsUrl", "http://127.0.0.1:" + siteServer.getAddress().getPort() + "/tapps/");
        }
        // Set again on every call, from the port of the server that is already running.
        String base = "http://127.0.0.1:" + loginServer.getAddress().getPort();
        System.setProperty("sdk.login.v2.url", base + "/v2/");
        System.setProperty("sdk.login.url", base + "/Login/");
    }

    /** Drops what a previous test left in static fields: login manager, session, screen instances. */
    public static void freshApp() throws Exception {
        // The old manager comes back so it can leave the bus. Left registered, it would still
        // receive the events meant for the new one.
        Object manager = set(LoginManager.class, "INSTANCE", null);
        if (manager != null) {
            EventBus.getInstance().unregister(manager);
        }
        set(SessionV2.class, "activeSession", null);
        set(StartLoginActivity.class, "Instance", null);
        set(TobitLoginActivity.class, "Instance", null);
    }

    /**
     * Static fields only: the null target makes get and set fail on an instance field. Returns the
     * value replaced.
     */
    private static Object set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Runs the data service for each request started so far, as Android does (Robolectric only records them). */
    public static void runDataRequests() {
        // Drains the queue until it is empty. Other services' intents are taken off it without
        // running.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && SlitteDataService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SlitteDataService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper until the condition holds (the session answers from a background thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checked before the first sleep, so a condition that already holds costs no wait. At most
        // 400 rounds of 25 ms, about 10 s, before the assertion fails.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(25);
            // The sleep lets the background thread answer; idling runs what it posted to the main
            // thread.
            ShadowLooper.idleMainLooper();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Records the events posted on the app's bus while registered. */
    public static class Events {
        /**
         * Every event in posting order. A handler for Object receives all of them, because Otto
         * also delivers to handlers of an event's supertypes.
         */
        public final List<Object> posted = new ArrayList<>();

        public Events() {
            EventBus.getInstance().register(this);
        }

        public void stop() {
            EventBus.getInstance().unregister(this);
        }

        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        /**
         * Keeps subclasses too, in posting order; empty when none match.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }
}
