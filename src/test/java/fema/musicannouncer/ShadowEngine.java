package fema.musicannouncer;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The text-to-speech engine's part: its languages and default voice come from the voices the test
 * adds with ShadowTextToSpeech.addVoice.
 */
@Implements(TextToSpeech.class)
public class ShadowEngine extends ShadowTextToSpeech {

	@Implementation
	protected Set<Locale> getAvailableLanguages() {
		Set<Locale> languages = new HashSet<>();
		for (Voice voice : getVoices()) {
			languages.add(voice.getLocale());
		}
		return languages;
	}

	@Implementation
	protected Voice getDefaultVoice() {
		return getVoices().isEmpty() ? null : getVoices().iterator().next();
	}
}
