/*
 * Exercises the start screen: its intro animation, the explanation toggle, back handling, and the
 * hand-over to the main screen after a login. Before each test the login servers are started, the
 * app is reset and a fresh activity is built. After each test, the choreographer's paused state
 * captured at construction is restored and the activity destroyed, because one test pauses frames.
 * Time moves only by idling the main looper, so animations and delayed steps run exactly as far as
 * each test asks.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartLoginActivityTest {
    /**
     * Read when the test instance is made, before any test changes it.
     */
    private final boolean framesPaused = ShadowChoreographer.isPaused();
    private ActivityController<StartLoginActivity> controller;
    private StartLoginActivity activity;

    @Before
    public void start() throws Exception {
        LoginTestSupport.startServers();
        LoginTestSupport.freshApp();
        controller = Robolectric.buildActivity(StartLoginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        ShadowChoreographer.setPaused(framesPaused);
        controller.destroy();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void introAnimatesInAndNextOpensTheLoginScreen() {
        View logo = activity.findViewById(R.id.llMainContent);
        View buttons = activity.findViewById(R.id.llButtons);
        float top = activity.getResources().getDimension(R.dimen.start_logo_y_translation);
        assertEquals(0f, buttons.getAlpha(), 0);

        // Four seconds of looper time let the intro finish. Translations are compared within 0.1
        // and alpha exactly.
        idle(4000);
        assertEquals(top, logo.getTranslationY(), 0.1);
        assertEquals(top, buttons.getTranslationY(), 0.1);
        assertEquals(1f, buttons.getAlpha(), 0);
        // the login screen was opened in the background, its dialog hidden
        Intent background = shadowOf(activity).getNextStartedActivity();
        assertEquals(TobitLoginActivity.class.getName(), background.getComponent().getClassName());
        assertFalse(background.getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", true));

        // Next starts the login activity again, now with the dialog flag true, once 300 ms have
        // passed.
        activity.findViewById(R.id.btnNext).performClick();
        idle(300);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(TobitLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", false));
    }

    @Test
    public void aSecondScreenFinishesAndLeavesTheFirstInPlace() {
        // Only created, not resumed: the second instance finishes itself at once, and the static
        // instance still points at the first.
        ActivityController<StartLoginActivity> second = Robolectric.buildActivity(StartLoginActivity.class).create();
        assertTrue(second.get().isFinishing());
        second.destroy();
        assertEquals(activity, StartLoginActivity.getInstance());
    }

    @Test
    public void whyShowsThenHidesTheExplanation() {
        View why = activity.findViewById(R.id.btnWhy);
        View text = activity.findViewById(R.id.tvWhyText);
        View next = activity.findViewById(R.id.btnNext);
        assertEquals(View.GONE, text.getVisibility());
        ShadowChoreographer.setPaused(true); // animation frames only as the clock goes on
        why.performClick();
        // Frames are sampled every 50 ms for five seconds. The explanation must at some point be
        // fully shown with the button faded out. By the end both are gone again, while Next keeps
        // full opacity.
        boolean shown = false;
        for (int i = 0; i < 100; i++) {
            idle(50);
            shown |= text.getVisibility() == View.VISIBLE && text.getAlpha() == 1 && why.getAlpha() == 0;
        }
        assertTrue(shown);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, why.getVisibility());
        assertEquals(1f, next.getAlpha(), 0); // Next stays visible
    }

    @Test
    public void backTwiceWithinHalfASecondExits() {
        activity.onBackPressed();
        // The first back press shows the exit toast.
        assertEquals(activity.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast());
        idle(600);
        activity.onBackPressed();
        // After 600 ms, past the half second, the press counts as a new first press and does not
        // finish.
        assertFalse(activity.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // The third press follows the second at once, so the activity finishes and calls
        // System.exit(0). This manager turns the exit into a SecurityException the test checks and
        // allows every other permission. The previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLoginOpensTheMainScreen() throws Exception {
        // not logged in: the event is only logged
        EventBus.getInstance().post(new OnStartSlitteActivityEvent());
        idle(1000);
        // Cleared so the intent found below comes from the login alone.
        shadowOf(activity).clearNextStartedActivities();

        // a login posts the event itself
        LoginManager.getInstance().openTobitSession(null, "app", "ben@example.org", "ben-secret");
        LoginTestSupport.await(() -> LoginManager.getInstance().isLoggedIn());
        // the session answers on the main thread, then the exit animation runs
        Intent main = null;
        // Up to 200 rounds of a 25 ms real sleep and 100 ms of looper time, stopping at the first
        // started intent. The sleep lets the session's answer arrive while the looper runs what
        // was posted.
        for (int i = 0; i < 200 && main == null; i++) {
            Thread.sleep(25);
            idle(100);
            main = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SlitteActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is asked to reload its tapp, and no second start follows.
        assertTrue(main.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
