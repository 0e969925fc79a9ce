/*
 * Drives the app through Robolectric: play sends a music player's metachanged broadcast and
 * returns the SpeakService start it caused, or null, and announce runs that service and returns
 * the text the engine was asked to speak. A title spoken in another language yields no single
 * spoken text, so those tests collect the MediaPlayers and wait until the announcement has played
 * and released them. The engine has to start and an output device has to exist before anything is
 * announced.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.widget.Switch;
import android.widget.TextView;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicttsteller.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

/**
 * A played track, from the music player's broadcast to what the engine speaks.
 */
public class AnnounceTest extends AppTest {

	/**
	 * Both are needed before a track is announced; noSelectedOutputNoAnnouncement shows what
	 * happens without an output.
	 */
	private void startEngine() {
		initTts(TextToSpeech.SUCCESS);
		addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
	}

	@Test
	public void switchOffStoresDisabledAndSilencesTheReceiver() {
		MainActivity activity = startActivity();
		addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
		((Switch) activity.findViewById(R.id.switchView)).performClick();
		// The click stores the disabled state, and the status text follows it.
		assertFalse(MainActivity.isEnabled(app));
		assertEquals("Disabled", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
		// With the switch off the broadcast starts no service, so play returns null.
		assertNull(play("Yellow", "Coldplay", "Parachutes"));
	}

	@Test
	public void playedTrackIsRecordedAndSpokenOnce() {
		// Turns off detection, so no language is guessed from the title.
		setPreference("enable_language_detection", false);
		startEngine();
		// The played track is stored as an exception by play alone, before any service runs.
		Intent start = play("Yellow (Live)", "Coldplay", "Parachutes");
		SongException recorded = AnnouncerDatabase.getInstance(app).findException("Yellow (Live)", "Coldplay");
		assertNotNull(recorded);
		// With ignore_text_in_parenthesis at its default, "(Live)" is dropped but the space before
		// it stays, giving "Yellow , by".
		assertEquals("Now playing Yellow , by Coldplay", announce(start));
		// Playing the same track again starts no service.
		assertNull(play("Yellow (Live)", "Coldplay", "Parachutes"));

		setPreference("ignore_text_in_parenthesis", false);
		// With the option off the parenthesis is kept, and a null album is still announced.
		assertEquals("Now playing Clocks (Live), by Coldplay", announce(play("Clocks (Live)", "Coldplay", null)));
		// A title of only blanks leads to no spoken text.
		assertNull(announce(play("  ", "Coldplay", null)));
	}

	@Test
	public void noSelectedOutputNoAnnouncement() {
		initTts(TextToSpeech.SUCCESS);
		// The engine is ready but no output device was added, so no service starts.
		assertNull(play("Yellow", "Coldplay", "Parachutes"));
	}

	@Test
	public void blockedSongIsSkippedWhileExceptionsAreEnabled() {
		setPreference("enable_language_detection", false);
		startEngine();
		AnnouncerDatabase.getInstance(app).recordPlay("Yellow", "Coldplay", "Parachutes");
		// Stores enabled = false for the song, the blocked state that SongBlacklistFragment
		// writes.
		AnnouncerDatabase.getInstance(app).updateException("Yellow", "Coldplay", "Parachutes", null, false);
		assertNull(announce(play("Yellow", "Coldplay", "Parachutes")));

		setPreference("exceptions_enabled", false);
		// Clearing lastTrack lets the same track start a service again; otherwise play would
		// return null as for a repeat.
		setPreference("lastTrack", "");
		assertEquals("Now playing Yellow, by Coldplay", announce(play("Yellow", "Coldplay", "Parachutes")));
	}

	@Test
	public void assignedLanguageTakesTheOtherLanguagePath() {
		setPreference("enable_language_detection", false);
		startEngine();
		AnnouncerDatabase.getInstance(app).recordPlay("Yellow", "Coldplay", "Parachutes");
		// The song now has "it" assigned, so announce returns null: this path plays synthesized
		// files instead of speaking text.
		AnnouncerDatabase.getInstance(app).updateException("Yellow", "Coldplay", "Parachutes", "it", null);
		List<MediaPlayer> players = collectPlayers();
		assertNull(announce(play("Yellow", "Coldplay", "Parachutes")));
		// Waits for four players to end and for the audio focus to be given back.
		waitForAnnouncement(players, 4);
		// The engine's voice was switched to Italian for the title.
		assertEquals("it", engine().getCurrentVoice().getLocale().getLanguage());
	}

	@Test
	public void otherLanguageTitleIsSynthesizedInPartsAndPlayedInOrder() {
		// With both English and Italian enabled, detection can choose Italian for this title.
		AnnouncerDatabase.getInstance(app).setEnabledLanguages(new HashSet<>(Arrays.asList("en", "it")));
		startEngine();
		List<MediaPlayer> players = collectPlayers();
		String track = "Nel blu dipinto di blu, felice di stare lassù";
		assertNull(announce(play(track, "Domenico Modugno", "Volare")));
		waitForAnnouncement(players, 4);

		// The artist, a metadata fragment, stays in the voice cache; the fixed parts come from
		// fixedSpeechParts.
		File voiceCache = VoiceManager.getVoiceCacheDir(app);
		// Cache files are named by the String hashCode of the spoken fragment.
		assertTrue(new File(voiceCache, Integer.toString("Domenico Modugno".hashCode()) + ".wav").isFile());
		assertTrue(new File(VoiceManager.getSoundsDir(app), "Now playing ".hashCode() + ".wav").isFile());
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		// The announcement asks for transient focus that lets other audio duck instead of pausing.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
	}

	@Test
	public void aNewSongCancelsTheAnnouncementBeingSynthesized() {
		AnnouncerDatabase.getInstance(app).setEnabledLanguages(new HashSet<>(Arrays.asList("en", "it")));
		startEngine();
		// The engine is still synthesizing the title and the artist when the next song starts.
		System.setProperty("robolectric.enableShadowTtsSynthesisToFileCallbackSuppression", "true");
		try {
			// Builds the service directly so the same instance can take a second start, with
			// startId 2.
			ServiceController<SpeakService> service = Robolectric.buildService(SpeakService.class, play("Nel blu dipinto di blu, felice di stare lassù", "Domenico Modugno", "Volare")).create().startCommand(0, 1);
			// Waits until an announcement thread is blocked waiting on the engine.
			waitFor(() -> announcementThreads().anyMatch(thread -> thread.getState() == Thread.State.WAITING));
			// The second song has to be spoken directly so its text can be checked.
			setPreference("enable_language_detection", false);
			service.withIntent(play("Yellow", "Coldplay", "Parachutes")).startCommand(0, 2);
			// Every announcement thread ends, the cancelled first one included.
			waitFor(() -> announcementThreads().count() == 0);
			// The last text spoken is the second song's.
			assertEquals("Now playing Yellow, by Coldplay", engine().getLastSpokenText());
		} finally {
			// Cleared in finally so the suppression cannot carry over to later tests in the same
			// JVM.
			System.clearProperty("robolectric.enableShadowTtsSynthesisToFileCallbackSuppression");
		}
	}

	private static Stream<Thread> announcementThreads() {
		// Finds live AnnouncementThread instances among all of the JVM's threads.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof AnnouncementThread);
	}

	/** Media info for every file, as the device's decoder would give; records the players made. */
	static List<MediaPlayer> collectPlayers() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every file reports a 200 ms duration with no preparation delay, so each player can
		// complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// Players are created on other threads, so the list is guarded by its own lock, as
			// waitForAnnouncement also does.
			synchronized (players) {
				players.add(player);
			}
		});
		return players;
	}

	/** Lets the players run until the announcement gives the audio focus back and releases them. */
	void waitForAnnouncement(List<MediaPlayer> players, int count) {
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		waitFor(() -> {
			// Advances the main looper's clock by 50 ms each round, so playback can reach
			// completion.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			synchronized (players) {
				// Done only when focus has been abandoned, exactly count players exist and each
				// has reached END.
				return audio.getLastAbandonedAudioFocusListener() != null && players.size() == count
						&& players.stream().allMatch(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
			}
		});
	}
}
