/*
 * Checks the activity's start. With a working engine the main settings fragment appears with its
 * rows and the switch on; with a failing engine an error view appears, whose retry creates a new
 * engine that can then start.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import fema.musicannouncer.settings.MainSettingsFragment;
import fema.musicttsteller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: `mvn -q test -Dtest=AppStartTest` starts the app as Android would.
 */
public class AppStartTest extends AppTest {

	@Test
	public void startShowsMainScreenOnceEngineIsReady() {
		MainActivity activity = startActivity();
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.view);
		assertTrue(fragment instanceof MainSettingsFragment);
		PreferenceScreen screen = ((PreferenceFragment) fragment).getPreferenceScreen();
		// The main_settings XML has four top-level rows.
		assertEquals(4, screen.getPreferenceCount());
		assertEquals("Enabled", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
		assertTrue(((Switch) activity.findViewById(R.id.switchView)).isChecked());
	}

	@Test
	public void failedEngineShowsErrorAndRetryStartsItAgain() {
		// Built without initTts, so the test chooses the engine's start result.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		initTts(TextToSpeech.ERROR);
		// The error view is the content's first child: text first, retry button second.
		ViewGroup error = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.tts_init_error), ((TextView) error.getChildAt(0)).getText().toString());

		error.getChildAt(1).performClick();
		// A retry creates a new engine instance, which initTts then starts.
		assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
		initTts(TextToSpeech.SUCCESS);
		// Once the new engine is ready, the main screen is shown.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.view) instanceof MainSettingsFragment);
	}
}
