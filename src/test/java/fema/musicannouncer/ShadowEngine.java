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
		// A set, so several voices of one locale count as one language.
		Set<Locale> languages = new HashSet<>();
		for (Voice voice : getVoices()) {
			languages.add(voice.getLocale());
		}
		return languages;
	}

	/** The voice of the system's locale, as an engine set up for this device. */
	@Implementation
	protected Voice getDefaultVoice() {
		for (Voice voice : getVoices()) {
			// equals compares language, country and variant, so a voice for en does not match
			// en_US.
			if (voice.getLocale().equals(Locale.getDefault())) {
				return voice;
			}
		}
		return null;
	}
}
