/*
 * Checks when TextToSpeechManager runs its init callback, using Robolectric's TextToSpeech shadow,
 * whose engine reports start-up only when a test calls its OnInitListener. A callback set before a
 * successful start runs once at that start, and one set after success runs immediately. After a
 * failed start, no callback runs at all.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechManagerTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** The engine's side: Robolectric's engine reports its start-up only when told to. */
    private static void engineStarted(int status) {
        // Acts on the most recently created engine, so it must be called right after creating the
        // manager whose engine is meant.
        ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
    }

    @Test
    public void messageIsSpokenOnceTheEngineIsReady() {
        TextToSpeechManager manager = TextToSpeechManager.getInstance(context);
        // The callback does the speaking, so speech waits until the engine reports SUCCESS.
        manager.setInitCallback(() -> manager.speakMessage("Hallo"));
        engineStarted(TextToSpeech.SUCCESS);

        ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hallo", engine.getLastSpokenText());
        // Messages queue behind earlier ones instead of replacing them.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    }

    @Test
    public void initCallbackFiresOnceAndNeverAfterAFailedInit() {
        AtomicInteger calls = new AtomicInteger();
        // Separate instances come from the constructor, not getInstance, so each has its own
        // engine and start state.
        TextToSpeechManager before = new TextToSpeechManager(context);
        before.setInitCallback(calls::incrementAndGet);
        engineStarted(TextToSpeech.SUCCESS);
        assertEquals(1, calls.get());

        TextToSpeechManager after = new TextToSpeechManager(context);
        engineStarted(TextToSpeech.SUCCESS);
        // The earlier manager's callback does not fire again at the new engine's start.
        assertEquals(1, calls.get());
        after.setInitCallback(calls::incrementAndGet);
        // Setting a callback after success calls it immediately.
        assertEquals(2, calls.get());

        TextToSpeechManager failed = new TextToSpeechManager(context);
        failed.setInitCallback(calls::incrementAndGet);
        engineStarted(TextToSpeech.ERROR);
        failed.setInitCallback(calls::incrementAndGet);
        // Neither callback on the failed manager ran, before or after the ERROR report.
        assertEquals(2, calls.get());
    }
}
