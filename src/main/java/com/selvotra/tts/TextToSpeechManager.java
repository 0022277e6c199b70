/*
 * Wraps Android's speech engine as one shared instance driven from Unity, exposing its readiness
 * as an integer and speaking text once ready. initialiseTextToSpeech creates the engine and sets
 * the language asynchronously, moving the status from IN_PROGRESS to SUCCESS or FAILED. Callers
 * poll getTextToSpeechStatus before calling textToSpeech or stopSpeaking, which use the engine
 * directly.
 */
package com.selvotra.tts;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class TextToSpeechManager {

    /**
     * The numeric ids are what getTextToSpeechStatus returns, so callers compare against 0 to 3.
     */
    private enum TextToSpeechStatus {
        NOT_INITIALISED(0),
        IN_PROGRESS(1),
        FAILED(2),
        SUCCESS(3);

        private final int id;

        TextToSpeechStatus(int id) {
            this.id = id;
        }

        public int getId() { return id; }
    }

    private static TextToSpeechManager instance;
    private TextToSpeech textToSpeech;
    private TextToSpeechStatus textToSpeechStatus = TextToSpeechStatus.NOT_INITIALISED;

    public static TextToSpeechManager getInstance() {
        if (instance == null)
            instance = new TextToSpeechManager();

        return instance;
    }

    public void initialiseTextToSpeech(final String languageCode) {
        // Set before the engine exists because onInit runs later on its own, and until then
        // polling reports 1.
        textToSpeechStatus = TextToSpeechStatus.IN_PROGRESS;
        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(UnityPlayer.currentActivity.getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            int result = textToSpeech.setLanguage(new Locale(languageCode));
                            // setLanguage returns 0 to 2 for an available language variant and
                            // negative codes for missing data or an unsupported language.
                            if (result >= TextToSpeech.LANG_AVAILABLE) {
                                Log.d("TextToSpeech", "TextToSpeech Init success");
                                textToSpeechStatus = TextToSpeechStatus.SUCCESS;
                            } else {
                                Log.w("TextToSpeech", "Language unavailable (" + languageCode + "): " + result);
                                textToSpeechStatus = TextToSpeechStatus.FAILED;
                            }
                        } else {
                            Log.w("TextToSpeech", "TextToSpeech unavailable: " + status);
                            textToSpeechStatus = TextToSpeechStatus.FAILED;
                        }
                    }
                });
    }

    public int getTextToSpeechStatus() {
        return textToSpeechStatus.getId();
    }

    public void textToSpeech(String text, boolean flushQueue) {
        Log.d("TextToSpeech", "Speak: " + text);
        int queueMode = TextToSpeech.QUEUE_ADD;
        // QUEUE_FLUSH drops speech already queued; QUEUE_ADD appends after it.
        if (flushQueue) queueMode = TextToSpeech.QUEUE_FLUSH;
        // Needs initialiseTextToSpeech to have run first, since textToSpeech is otherwise null.
        textToSpeech.speak(text, queueMode, null);
    }

    public void stopSpeaking() {
        textToSpeech.stop();
    }
}
