/*
 * Started service that turns a track change into a spoken announcement. launch packs track, artist
 * and album into the intent; onStartCommand waits until the shared TextToSpeech engine reports
 * ready, applies per-song exceptions, chooses the info language from the exception, language
 * detection or the main locale, and calls announce. announce speaks the whole message as one
 * utterance when both languages match, and otherwise hands it to an AnnouncementThread, cancelling
 * the previous one. Audio focus is requested when speech starts and abandoned when it ends.
 */
package fema.musicannouncer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.optimaize.langdetect.LanguageDetector;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.settings.AdvancedSettingsFragment;
import fema.musicannouncer.settings.AnnouncerSettings;
import fema.musicannouncer.settings.ExceptionsFragment;
import fema.musicannouncer.settings.LanguageSettingsFragment;
import fema.musicannouncer.util.Announcer;
import fema.musicttsteller.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class SpeakService extends Service implements MyApplication.TtsListener {
	public static void launch (Context context, String track, String artist, String album) {
		Intent intent = new Intent(context, SpeakService.class);
		intent.putExtra("fema.musicttsteller.extra.TRACK", track);
		intent.putExtra("fema.musicttsteller.extra.ARTIST", artist);
		intent.putExtra("fema.musicttsteller.extra.ALBUM", album);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startService(intent);
	}
	
	@Override
	public IBinder onBind (Intent intent) {
		return null; // Not bindable
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		((MyApplication) getApplication()).addTtsListener(this);
		// Needed by both focus methods; set before any start command arrives.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public int onStartCommand (final Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, announces nothing.
		if (intent != null) {
			final long startTime = System.currentTimeMillis();
			
			// Runs synchronously on the calling thread when the engine is already initialized;
			// otherwise it runs on a new thread that blocks until onTtsReady.
			Thread delayedStart = new Thread() {
				@Override public void run() {
					try {
						if (!ttsInitialized) {
							// After waking, ttsInitialized is still false if initialization
							// failed, and nothing is announced.
							ttsReady.acquire();
						}
						
						if (ttsInitialized) {
							final String track = intent.getStringExtra("fema.musicttsteller.extra.TRACK");
							// Blank artist or album fall back to localized placeholders, while a
							// blank track ends the request below.
							final String artist = valueOrDefault(intent.getStringExtra("fema.musicttsteller.extra.ARTIST"), getString(R.string.unknown_artist));
							final String album = valueOrDefault(intent.getStringExtra("fema.musicttsteller.extra.ALBUM"), getString(R.string.unknown_album));
							
							final Locale mainLocale = AnnouncerSettings.getSpeakLocale(SpeakService.this, tts);
							
							if (track == null || track.trim().isEmpty()) {
								return;
							}
							
							SongException songException = AnnouncerDatabase.getInstance(getApplicationContext()).findException(track, artist);
							boolean globalExceptionsEnabled = ExceptionsFragment.isExceptionsEnabled(SpeakService.this);
							
							// The song is skipped only when an exception exists, is explicitly
							// disabled and exceptions are enabled globally; for example, a
							// disabled exception with exceptions turned off globally still
							// announces.
							if (songException == null || songException.getEnabled() != Boolean.FALSE || !globalExceptionsEnabled) {
								Log.d("MusicAnnouncer", "songException = " + songException);
								if (songException != null) {
									Log.d("MusicAnnouncer", "songException.isAuto() = " + songException.isUnassigned());
									Log.d("MusicAnnouncer", "songException.getLanguage() = " + songException.getLangCode());
								}
								
								// An exception with an assigned language wins while exceptions are
								// enabled; otherwise detection, if enabled, picks the language
								// from the track title, falling back to the main locale when it
								// finds none.
								if (songException == null || songException.isUnassigned() || !globalExceptionsEnabled) {
									if (LanguageSettingsFragment.isLanguageDetectionEnabled(SpeakService.this)) {
										((MyApplication) getApplicationContext()).getAnnouncer().getDetector(new Announcer.DetectorCallback() {
											@Override public void onUnavailable() {
												announce(track, artist, album, mainLocale, mainLocale, startTime);
											}
											@Override public void onReady(LanguageDetector detector) {
												long startNanos = System.nanoTime();
												String language = Announcer.detectLanguage(detector, track);
												long endNanos = System.nanoTime();
												Log.d("MusicAnnouncer", "Detecting language took " + (endNanos - startNanos) / 1e6f + " ms");
												
												if (language != null) {
													announce(track, artist, album, mainLocale, new Locale(language), startTime);
												} else {
													onUnavailable();
												}
											}
										});
									} else {
										announce(track, artist, album, mainLocale, mainLocale, startTime);
									}
								} else {
									announce(track, artist, album, mainLocale, new Locale(songException.getLangCode()), startTime);
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			
			if (ttsInitialized) {
				delayedStart.run();
			} else {
				delayedStart.start();
			}
		}
		return START_STICKY;
	}
	
	/**
	 * The running mixed-language announcement, cancelled before a new announce starts and cleared
	 * when it finishes.
	 */
	private AnnouncementThread announcer;
	/**
	 * Released by onTtsReady; each start command that arrived early takes one permit.
	 */
	private final Semaphore ttsReady = new Semaphore(0);
	private TextToSpeech tts;
	
	private void announce (String track, String artist, String album, Locale mainLocale, Locale infoLocale, final long startTime) {
		if (announcer != null) announcer.cancel();
		
		Log.d("MusicAnnouncer", "mainLocale = " + mainLocale);
		Log.d("MusicAnnouncer", "infoLocale = " + infoLocale);
		
		// Same language means one direct utterance; any other language goes through fragment
		// synthesis on a separate thread.
		if (mainLocale.getLanguage().equals(infoLocale.getLanguage()) || infoLocale == null) {
			final boolean localeChanged = VoiceManager.selectLocale(SpeakService.this, tts, mainLocale);
			final long startNanos = System.nanoTime();

			// Done and error both release focus and detach the listener, so focus is not kept
			// after the utterance.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				void finish() {
					releaseAudioFocus();
					tts.setOnUtteranceProgressListener(null);
				}
				
				@Override public void onDone(String utteranceId) {
					finish();
				}
				@SuppressWarnings("deprecation")
				@Override public void onError(String utteranceId) {
					finish();
				}
				
				@Override public void onStart(String utteranceId) {
					if (localeChanged) {
						Log.d("MusicAnnouncer", "Changing language took " + ((System.nanoTime() - startNanos) / 1e6f) + " ms");
					}

					// The timeout is measured from the start request, so speech that starts too
					// late is stopped at once, with no focus requested.
					if (System.currentTimeMillis() - startTime > AdvancedSettingsFragment.getVoiceTimeout(SpeakService.this)) {
						Log.d("MusicAnnouncer", "TIMEOUT REACHED... ABORT NOW!");
						tts.stop();
						return;
					}
					
					requestAudioFocus();
				}
			});
			
			// Replaces the %track%, %artist% and %album% placeholders with cleaned values;
			// QUEUE_FLUSH drops anything the engine was still saying.
			tts.speak(AnnouncerSettings.getWhatToSay(SpeakService.this)
					.replace("%track%", WhatToSayFragment.cleanText(SpeakService.this, track))
					.replace("%artist%", WhatToSayFragment.cleanText(SpeakService.this, artist))
					.replace("%album%", WhatToSayFragment.cleanText(SpeakService.this, album)),
					TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>() {{
				put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TuttoUno");
			}});
		} else {
			// The listener ties audio focus to playback: taken just before the first clip, given
			// back after the last.
			announcer = new AnnouncementThread(SpeakService.this, tts, track, artist, album, infoLocale, startTime);
			announcer.setListener(new AnnouncementThread.AnnouncementListener() {
				@Override public void onReady() {
					requestAudioFocus();
				}
				@Override public void onFinished() {
					releaseAudioFocus();
					announcer = null;
				}
			});
			announcer.start();
		}
	}

	/**
	 * Null or whitespace-only values give the default; any other value is returned untrimmed.
	 */
	private static final String valueOrDefault (String value, String def) {
		if (value == null || value.trim().isEmpty()) {
			return def;
		} else {
			return value;
		}
	}
	
	private AudioManager audioManager;
	/**
	 * Non-null while focus is held; a null value lets the next pause_music request go through.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener;
	/**
	 * Tells pending re-request threads to give up once focus has been released.
	 */
	private boolean focusAbandoned = false;
	
	@SuppressWarnings("deprecation")
	private void requestAudioFocus() {
		String focusMode = AnnouncerSettings.getWhenTalking(SpeakService.this);
		if (focusMode.equals("lower_volume") || (focusMode.equals("pause_music") && focusListener == null)) {
			final int focusType = focusMode.equals("lower_volume") ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

			focusAbandoned = false;

			final long deadline = System.currentTimeMillis() + 50L;
			focusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override public void onAudioFocusChange (final int focusChange) {
					if (!focusAbandoned && (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
						new Thread() {
							@Override public void run() {
								try {
									sleep(Math.max(0, 3000L - (System.currentTimeMillis() - deadline)));
								} catch (InterruptedException e) {
									// Ignore this exception
								}
								if (!focusAbandoned) audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusType);
							}
						}.start();
					}
				}
			};
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusType);
		}
	}
	
	/**
	 * The flag is set first so a pending re-request thread skips its request.
	 */
	public void releaseAudioFocus () {
		focusAbandoned = true;
		audioManager.abandonAudioFocus(focusListener);
		focusListener = null;
	}
	
	boolean ttsInitialized = false;
	int counter = 0;
	/**
	 * On failure the service stops itself. Permits are released in both cases so waiting starts
	 * wake and check ttsInitialized.
	 */
	@Override
	public void onTtsReady (TextToSpeech tts, MyApplication.TtsState initStatus) {
		if (initStatus == MyApplication.TtsState.INITIALIZED) {
			ttsInitialized = true;
			this.tts = tts;
		} else {
			stopSelf();
		}
		
		ttsReady.release(128);
	}
}
