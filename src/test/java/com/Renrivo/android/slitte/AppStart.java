/*
 * Walks the app's launch path under Robolectric against local HTTP login and site servers on free
 * ports. Their URLs reach the app through system properties set before the first activity is
 * built. Each screen reached goes to show, which prints the visible texts that collect gathers
 * depth-first and draws the window to a numbered PNG. The shown counter is the only state carried
 * between those calls, so file numbers follow the order of the show calls. Screens are built by
 * hand from the intents Robolectric records, because a recorded start launches nothing by itself.
 */
package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import stubs.servers.LoginServer;
import stubs.servers.SiteServer;

/**
 * Starts the app as its launcher does, under Robolectric, against the login and site stand-ins (started here on
 * free 127.0.0.1 ports): prints each screen (activity, visible texts) and saves it as target/app-start-N.png.
 * Start screen, then Next (login screen), then a login with the stand-in's first user (main screen), then the
 * settings screen.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Count of screens saved so far; show increments it before building the file name, so the
     * first file is target/app-start-1.png.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and the bound port is read back from its
        // address.
        int login = LoginServer.start(0, Paths.get("stubs/servers/login-users.txt")).getAddress().getPort();
        int sites = SiteServer.start(0, Paths.get("stubs/servers/sites.tsv")).getAddress().getPort();
        System.setProperty("sdk.login.v2.url", "http://127.0.0.1:" + login + "/v2/");
        System.setProperty("sdk.login.url", "http://127.0.0.1:" + login + "/Login/");
        System.setProperty("slitte.siteUrl", "http://127.0.0.1:" + sites + "/");
        System.setProperty("slitte.siteTappsUrl", "http://127.0.0.1:" + sites + "/tapps/");

        // setup drives the activity through create, start and resume; idling the main looper lets
        // work it posted run before the screen is captured.
        Activity start = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        show(start);

        start.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The click only records the intent, so the login activity is built from it by next.
        Activity loginScreen = next(start);
        show(loginScreen);

        ((EditText) loginScreen.findViewById(R.id.etAlias)).setText("anna@example.org");
        ((EditText) loginScreen.findViewById(R.id.etPassword)).setText("anna-secret");
        loginScreen.findViewById(R.id.btnLogin).performClick();
        // Polls up to 100 times, each round a 50 ms real sleep plus 100 ms of main-looper time,
        // for the intent the start activity records once the login answer arrives from another
        // thread; main stays null if none comes.
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            main = shadowOf(start).getNextStartedActivity();
        }
        // Runs the data requests recorded so far before the main screen is built from the polled
        // intent.
        LoginTestSupport.runDataRequests();
        SlitteActivity slitte = Robolectric.buildActivity(SlitteActivity.class, main).setup().get();
        // Twenty rounds of sleeping and idling give answers from background threads time to reach
        // the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Robolectric's web view loads no page: the page ends as a web engine reports it
        shadowOf(slitte.webviewChaynsSite).getWebViewClient().onPageFinished(slitte.webviewChaynsSite, shadowOf(slitte.webviewChaynsSite).getLastLoadedUrl());
        show(slitte);
        show(Robolectric.buildActivity(SlittePreferenceActivity.class).setup().get());
    }

    /** The login screen the given activity started last (it is started in the background as well). */
    private static Activity next(Activity from) {
        // Takes the recorded intent and clears any others, so an older one is not picked up by a
        // later poll.
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).clearNextStartedActivities();
        return Robolectric.buildActivity(TobitLoginActivity.class, intent).setup().get();
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + texts);
        // Measuring and laying out at exactly 480 by 800 makes the view tree match the bitmap, so
        // the drawing fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/app-start-" + (++shown) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or fully transparent view is skipped together with its whole subtree.
        if (!view.isShown() || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An EditText with no text reports its hint in brackets, so an empty field with hint
            // Password gives [Password]; any other TextView reports its text even when empty.
            CharSequence value = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "[" + text.getHint() + "]";
            // The separator goes only between entries, so texts A and B give "A | B".
            texts.append(texts.length() > 0 ? " | " : "").append(value);
        }
        // Children are visited depth-first in index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
