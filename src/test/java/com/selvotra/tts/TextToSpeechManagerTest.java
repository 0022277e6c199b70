/*
 * Drives the TTS manager's status by firing the shadowed engine's init listener by hand. It then
 * checks the language the manager sets, the queue mode each speak call uses, and stopping.
 */
package com.selvotra.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.selvotra.PluginTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

public class TextToSpeechManagerTest extends PluginTestBase {
  private final TextToSpeechManager tts = TextToSpeechManager.getInstance();

  /** Starts the plug-in's engine; the device's engine answers init with the given status. */
  private ShadowTextToSpeech initialise(String language, int engineStatus) {
    tts.initialiseTextToSpeech(language);
    // Status 1 holds between creating the engine and its init callback.
    assertEquals(1, tts.getTextToSpeechStatus());
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    engine.getOnInitListener().onInit(engineStatus);
    return engine;
  }

  @Test
  public void speaksInTheLanguageOnceTheEngineIsReady() {
    // Registering French makes it available to the shadowed engine before init sets it.
    ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
    ShadowTextToSpeech engine = initialise("fr", TextToSpeech.SUCCESS);
    assertEquals(3, tts.getTextToSpeechStatus());
    assertEquals(Locale.FRENCH, engine.getCurrentLanguage());

    tts.textToSpeech("Bonjour", false);
    // A false flush flag queues after current speech, while true flushes it.
    assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    tts.textToSpeech("Salut", true);
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    assertEquals(Arrays.asList("Bonjour", "Salut"), engine.getSpokenTextList());
    tts.stopSpeaking();
    assertTrue(engine.isStopped());
  }

  @Test
  public void unsupportedLanguageOrFailedEngineReportsFailed() {
    initialise("xx", TextToSpeech.SUCCESS);
    assertEquals(2, tts.getTextToSpeechStatus());
    ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    // An engine ERROR yields the same failed status 2, even though English is available.
    initialise("en", TextToSpeech.ERROR);
    assertEquals(2, tts.getTextToSpeechStatus());
  }
}
