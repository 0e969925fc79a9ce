/*
 * Tests the settings screens by starting MainActivity, opening a section and then clicking
 * preferences, filling in dialogs and pressing their buttons. Each test then checks the stored
 * value or what the app does next, such as the announced text, the audio focus request or the
 * started service. The voice and activation tests set preferences and an audio output before they
 * play a track. The cache test writes files of known size first, so the trimming that follows a
 * size change can be checked exactly.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import fema.musicannouncer.settings.AdvancedSettingsFragment;
import fema.musicannouncer.settings.AnnouncerSettings;
import fema.musicannouncer.settings.ApproveQueueFragment;
import fema.musicannouncer.settings.ExceptionsFragment;
import fema.musicannouncer.settings.LanguageSettingsFragment;
import fema.musicannouncer.settings.MainSettingsFragment;
import fema.musicannouncer.util.FileUtils;
import fema.musicttsteller.R;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

/**
 * The settings screens, opened from the main screen as a user would.
 */
public class SettingsTest extends AppTest {

	/**
	 * Starts the main screen and clicks the given section key, so the caller begins inside that
	 * section's fragment.
	 */
	private MainActivity open(String section) {
		MainActivity activity = startActivity();
		click(activity, section);
		return activity;
	}

	@Test
	public void voiceSettingsTemplatesFocusLanguagesAndTry() {
		MainActivity activity = open("voice_settings");
		addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
		setPreference("enable_language_detection", false);
		AnnouncerSettings fragment = (AnnouncerSettings) shown(activity);

		click(activity, "what_to_say");
		// Item 0 of the what-to-say list gives the "track by artist" form, as the next assertion
		// shows.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("Yellow by Coldplay", announce(play("Yellow", "Coldplay", null)));

		click(activity, "what_to_say");
		// Item 3 opens a second dialog with a text field for a custom template, where %artist% and
		// %track% are replaced by the song's fields.
		shadowOf(dialog()).clickOnItem(3);
		AlertDialog editor = dialog();
		find(editor.getWindow().getDecorView(), EditText.class).setText("%artist% plays %track%");
		press(editor, DialogInterface.BUTTON_POSITIVE);
		// With pause_music, the announcement asks for transient audio focus, which the focus
		// assertion below checks.
		setPreference("when_talking", "pause_music");
		assertEquals("Coldplay plays Clocks", announce(play("Clocks", "Coldplay", null)));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);

		ListPreference speakLanguage = (ListPreference) fragment.findPreference("speak_language");
		assertArrayEquals(new CharSequence[]{"en", "it"}, speakLanguage.getEntryValues());
		assertEquals("en", speakLanguage.getValue());

		click(activity, "try");
		// Pressing try starts a service whose TRACK extra names a fixed sample song.
		Intent sample = shadowOf(app).getNextStartedService();
		assertEquals("Fix you", sample.getStringExtra("fema.musicttsteller.extra.TRACK"));
	}

	@Test
	public void playbackDevicesLimitAnnouncements() {
		MainActivity activity = open("activation_criterias_settings");
		// Only headphones may trigger announcements, so play returns null with just the built-in
		// speaker and gives a result once wired headphones are added.
		setPreference("playback_devices", Collections.singleton("headphones"));
		addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
		assertNull(play("Yellow", "Coldplay", null));
		addOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
		assertTrue(play("Yellow", "Coldplay", null) != null);
	}

	@Test
	public void advancedSettingsStoreTimeoutAndTrimCache() throws Exception {
		MainActivity activity = open("advanced_settings");
		click(activity, "voice_timeout");
		AlertDialog timeout = dialog();
		SeekBar bar = timeout.findViewById(R.id.seekBar);
		// The bar starts at 100, and each step is 100 ms, so progress 25 stores 2500 ms.
		assertEquals(100, bar.getProgress());
		bar.setProgress(25);
		press(timeout, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2500, AdvancedSettingsFragment.getVoiceTimeout(app));

		File cached = new File(VoiceManager.getAudioCacheDir(app), "en");
		cached.mkdirs();
		// Writes 0.wav and 1.wav at 1 MB each and 2.wav at 256 KB, 2.25 MB in all.
		for (int i = 0; i < 3; i++) {
			try (RandomAccessFile file = new RandomAccessFile(new File(cached, i + ".wav"), "rw")) {
				file.setLength(i < 2 ? 1024 * 1024 : 256 * 1024);
			}
		}
		click(activity, "cache_size");
		AlertDialog size = dialog();
		NumberPicker picker = find(size.getWindow().getDecorView(), NumberPicker.class);
		// Picker value 1 gives a 2 MB limit, as the assertion below shows.
		assertEquals(2, picker.getValue());
		picker.setValue(1);
		press(size, DialogInterface.BUTTON_POSITIVE);
		// The 2.25 MB total exceeds 2 MB, and dropping one 1 MB file leaves 1.25 MB, which is
		// still over 1 MB, so the other 1 MB file goes too and only 2.wav stays.
		assertEquals(2 * 1024 * 1024, AdvancedSettingsFragment.getCacheSize(app));
		// Over the new 2 MB limit, the largest files go until at most 1 MB is left.
		assertArrayEquals(new String[]{"2.wav"}, cached.list());
	}

	@Test
	public void disablingTheCacheBeforeAnySongIsCachedStoresZero() {
		MainActivity activity = open("advanced_settings");
		// The start wrote the fixed speech parts, but no song has made audioCache yet.
		assertTrue(FileUtils.getSize(VoiceManager.getSoundsDir(app)) > 0);
		assertFalse(VoiceManager.getAudioCacheDir(app).exists());
		click(activity, "cache_size");
		AlertDialog size = dialog();
		// Value 0 turns the cache off, and saving it must work even though the audio cache folder
		// does not exist yet.
		find(size.getWindow().getDecorView(), NumberPicker.class).setValue(0);
		press(size, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, AdvancedSettingsFragment.getCacheSize(app));
	}

	@Test
	public void backWalksEachSectionsParentsToTheMainScreen() {
		MainActivity activity = startActivity();
		// Jumps straight to the exception list, so each back press must climb one parent: approve
		// queue, language settings, main settings, and then the activity finishes.
		activity.setSection(MainActivity.SettingsSection.EXCEPTION_LIST_SETTINGS);
		assertTrue(shown(activity) instanceof ExceptionsFragment);
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof ApproveQueueFragment);
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof LanguageSettingsFragment);
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof MainSettingsFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
