/*
 * Holds one TextToSpeech engine bound to the application context and tracks when it is ready. The
 * constructor starts the engine with this object as its init listener. onInit marks the engine
 * ready on success, switches to the device locale when it is available and runs the callback
 * registered through setInitCallback. speakMessage and setLanguage drive the engine directly.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.renrivo.utilities.logger.Log;

import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private static final String TAG = TextToSpeechManager.class.getName();

    private static TextToSpeechManager m_instance = null;
    private TextToSpeech m_text2Speech;

    /**
     * the context passed to the constructor
     */
    private Context m_context = null;

    private boolean m_isInitialized;

    private ICallback m_initializedCallback;

    public TextToSpeechManager(Context context) {
        Log.v(TAG, "TextToSpeechManager");
        m_text2Speech = null;
        m_context = null;
        // Keeping the application context instead of the passed one means the long-lived singleton
        // does not hold on to an Activity.
        m_context = context.getApplicationContext();
        m_text2Speech = new TextToSpeech(m_context.getApplicationContext(), this);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static TextToSpeechManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new TextToSpeechManager(context);
        }
        return m_instance;
    }


    /**
     *
     * sobald die tts engine initialisiert ist, wird der callback ausgeführt, wurde er nachdem die tts initialisiert wurde
     * gesetzt so wird der callback direkt ausgeführt
     *
     * @param cb
     */
    public void setInitCallback(ICallback cb){
        this.m_initializedCallback = cb;

        if(this.m_isInitialized && this.m_initializedCallback != null){
            this.m_initializedCallback.callback();
        }
    }

    public void onInit(int status) {
        Log.v(TAG, "onInit");
        // A failed init leaves m_isInitialized false, so a callback set later is not run and one
        // set earlier stays pending.
        if (status == TextToSpeech.SUCCESS) {
            m_isInitialized = true;
            // A language, country or variant match switches to the device language.
            if (m_text2Speech.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE ) {
                m_text2Speech.setLanguage(Locale.getDefault());
            }


            if(this.m_initializedCallback != null){
                this.m_initializedCallback.callback();
            }
        }
    }

    public void speakMessage(String msg) {
        Log.v(TAG, "speakMessage");
        // QUEUE_ADD appends after any utterance already playing instead of cutting it off; null
        // passes no extra parameters.
        m_text2Speech.speak(msg, TextToSpeech.QUEUE_ADD, null);
    }

    public void setLanguage(String language) {
        // The string is taken as a language code, so "de" gives a German locale with no country
        // part.
        Locale loc = new Locale(language);
        m_text2Speech.setLanguage(loc);
    }
}
