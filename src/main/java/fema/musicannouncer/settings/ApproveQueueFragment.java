/*
 * On each resume the screen shows a progress view and waits for the application's text-to-speech
 * engine, then for the announcer's language detector, and only then loads a song; a failure at
 * either step shows a toast and goes back. loadNext reads the database on an AsyncTask, and
 * showSong rebuilds the rows on the main thread. Each row action saves or re-weights the current
 * song and calls loadNext again, so the screen moves on after it. The tts and detector fields are
 * filled before the first loadNext and are read by it and by the row actions.
 */
package fema.musicannouncer.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.optimaize.langdetect.LanguageDetector;

import fema.musicannouncer.MainActivity;
import fema.musicannouncer.MyApplication;
import fema.musicannouncer.MyApplication.TtsListener;
import fema.musicannouncer.MyApplication.TtsState;
import fema.musicannouncer.VoiceManager;
import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.util.Announcer.DetectorCallback;
import fema.musicannouncer.util.BasePreferenceFragment;
import fema.musicttsteller.R;

import java.util.Locale;

/**
 * Reviews the songs whose language is not set yet, one at a time: the detected language can be
 * confirmed, another one chosen, or the song skipped to the back of the queue.
 */
public class ApproveQueueFragment extends BasePreferenceFragment {
	/**
	 * Set when the engine reports INITIALIZED; the language dialog uses it to list the engine's
	 * languages.
	 */
	private TextToSpeech tts;
	/**
	 * Set in onReady before the first loadNext; the background read and showSong both pass it to
	 * getDetectedLanguage.
	 */
	private LanguageDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts from an empty screen built in code, which showSong fills with rows.
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The progress view stays until showSong or leave replaces it.
		setView(LayoutInflater.from(getActivity()).inflate(R.layout.progress, getContainer(), false));
		final MyApplication application = (MyApplication) getActivity().getApplication();
		// Each resume registers a new listener, which starts the load from its beginning when
		// called.
		application.addTtsListener(new TtsListener() {
			@Override
			public void onTtsReady(TextToSpeech tts, TtsState state) {
				// The engine can answer after the user left the screen, with nothing left to show.
				if (getActivity() == null) return;
				// Any state other than INITIALIZED is treated as a failed start.
				if (state == TtsState.INITIALIZED) {
					ApproveQueueFragment.this.tts = tts;
					// Without a detector no detected language can be offered, so the screen is
					// left with an error.
					application.getAnnouncer().getDetector(new DetectorCallback() {
						@Override
						public void onUnavailable() {
							leave(R.string.error);
						}

						@Override
						public void onReady(LanguageDetector detector) {
							ApproveQueueFragment.this.detector = detector;
							loadNext();
						}
					});
				} else {
					leave(R.string.tts_init_error);
				}
			}
		});
	}

	/**
	 * Shows the message briefly and leaves the screen as a Back press would.
	 */
	private void leave(int message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		getActivity().onBackPressed();
	}

	/**
	 * Reads the next unlabeled song and how many are left, off the main thread.
	 */
	public void loadNext() {
		// hasSongs and left are set on the background thread; onPostExecute runs on the main
		// thread after doInBackground returns, so it reads their values.
		new AsyncTask<Object, Object, SongException>() {
			private boolean hasSongs;
			private int left;

			@Override
			protected SongException doInBackground(Object... params) {
				AnnouncerDatabase database = AnnouncerDatabase.getInstance(getActivity());
				// Tells an empty table apart from one whose songs are all labeled; showSong shows
				// a different view for each.
				hasSongs = database.hasExceptions();
				left = database.countUnlabeledExceptions();
				SongException next = database.findNextUnlabeledException();
				if (next != null) {
					// Runs detection here, off the main thread; showSong calls getDetectedLanguage
					// again with the same detector.
					next.getDetectedLanguage(detector);
				}
				return next;
			}

			@Override
			protected void onPostExecute(SongException next) {
				showSong(hasSongs, next, left);
			}
		}.execute();
	}

	private void showSong(boolean hasSongs, final SongException song, int left) {
		// The task can finish after the fragment is detached; with no activity there is nothing to
		// draw into.
		if (getActivity() == null) {
			return;
		}
		if (!hasSongs) {
			setView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_exceptions, getContainer(), false));
			return;
		}
		// Removes the previous song's rows, so addRow's count-based order starts again from 0.
		getPreferenceScreen().removeAll();
		if (song == null) {
			// Null here means songs exist but none is unlabeled, so only this message and the
			// all-songs link are shown.
			addRow(getString(R.string.all_songs_labeled), null, null);
		} else {
			// The summary carries the unlabeled count read in the background, e.g. 3 gives the
			// x_songs_left text for 3.
			addRow(song.buildTitle(getActivity(), null), getString(R.string.x_songs_left, left), null);
			final String detected = song.getDetectedLanguage(detector);
			// With no detected language there is nothing to confirm, so only the choose, skip and
			// all-songs rows follow.
			if (detected != null) {
				addRow(getString(R.string.confirm), getString(R.string.detected_language_x, VoiceManager.getLocaleDisplayName(new Locale(detected))), new Runnable() {
					@Override
					public void run() {
						// Stores the detected code as the song's language and saves it before the
						// next song is loaded.
						song.setLangCode(detected);
						song.saveToDatabase(getActivity());
						loadNext();
					}
				});
			}
			addRow(getString(R.string.choose_language), null, new Runnable() {
				@Override
				public void run() {
					// loadNext runs only after OK saves the choice; Cancel leaves the same song on
					// screen.
					SongExceptionPreference.showLanguageDialog(getActivity(), tts, song, new Runnable() {
						@Override
						public void run() {
							loadNext();
						}
					});
				}
			});
			addRow(getString(R.string.skip), null, new Runnable() {
				@Override
				public void run() {
					// Skipping changes only the review weight stored for this title and artist;
					// the language stays unset.
					AnnouncerDatabase.getInstance(getActivity()).incrementReviewWeight(song.getSongTitle(), song.getArtistName());
					loadNext();
				}
			});
		}
		// Added whether or not a song was found; it opens the full exceptions list section.
		addRow(getString(R.string.all_songs), null, new Runnable() {
			@Override
			public void run() {
				((MainActivity) getActivity()).setSection(MainActivity.SettingsSection.EXCEPTION_LIST_SETTINGS);
			}
		});
		// Returns from the progress view to the screen's own view now that the rows exist.
		showDefaultView();
	}

	/**
	 * Appends one row; a null action leaves it without a click handler, as the title and message
	 * rows are.
	 */
	private void addRow(CharSequence title, CharSequence summary, final Runnable action) {
		PreferenceScreen screen = getPreferenceScreen();
		Preference row = new Preference(getActivity());
		row.setTitle(title);
		row.setSummary(summary);
		// Orders rows by insertion: after removeAll the first row gets 0, the next 1, and so on.
		row.setOrder(screen.getPreferenceCount());
		if (action != null) {
			row.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					action.run();
					// True marks the click as handled.
					return true;
				}
			});
		}
		screen.addPreference(row);
	}
}
