/*
 * Builds and plays a spoken announcement for one track on its own thread, for a message whose
 * track details use a different locale than the main voice. run() selects that locale, splits the
 * configured message into fragments, and either reuses existing WAV files or asks the TextToSpeech
 * engine to render the missing ones, counting engine callbacks on a shared semaphore. Only when
 * every non-text fragment has a file does it prepare one MediaPlayer per fragment and, if still
 * within the voice timeout, play them in order, waiting on the same semaphore for each clip to
 * end. cancel() may be called from another thread at any stage. Temporary files are deleted and
 * the voice cache trimmed at the end.
 */
package fema.musicannouncer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import fema.musicannouncer.settings.AdvancedSettingsFragment;
import fema.musicannouncer.settings.AnnouncerSettings;
import fema.musicannouncer.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public class AnnouncementThread extends Thread {
	/**
	 * Shared by every instance, so each utterance id issued in the process is distinct and
	 * callbacks can be matched to this thread's own requests.
	 */
	private static final AtomicLong idCounter = new AtomicLong(0);

	private final TextToSpeech tts;
	private final Locale infoLocale;
	
	private final String track;
	private final String artist;
	private final String album;
	private final Context context;
	/**
	 * Wall-clock milliseconds of the original request, compared with the voice timeout just before
	 * playback.
	 */
	private final long startTime;
	
	public AnnouncementThread (Context context, TextToSpeech tts, String track, String artist, String album, Locale infoLocale, long startTime) {
		this.context = context;
		this.tts = tts;
		this.track = track;
		this.artist = artist;
		this.album = album;
		this.infoLocale = infoLocale;
		this.startTime = startTime;
	}
	
	/**
	 * onReady runs on this thread just before the first clip plays; onFinished runs after the play
	 * loop, also when a cancel broke it. Neither runs if synthesis, player setup or the timeout
	 * check stopped the announcement.
	 */
	public static interface AnnouncementListener {
		public void onReady();
		public void onFinished();
	}
	
	private AnnouncementListener listener;
	
	///////////////////////////////////////////////////////////////////////////
	
	private List<MediaPlayer> players;
	/**
	 * Volatile because cancel sets it from another thread while run polls it between steps.
	 */
	private volatile boolean stopped = false;
	
	/**
	 * Stops whatever stage run is in. A single permit is enough: during playback it ends the one
	 * pending acquire, and during synthesis the wait loop rechecks the flag after each acquire.
	 */
	public void cancel () {
		stopped = true;
		
		if (players != null) {
			for (int i = 0; i < players.size(); i++) {
				MediaPlayer player = players.get(i);
				if (player != null) {
					try {
						player.stop();
						player.release();
					} catch (Exception e) { }
				}
			}
		}
		
		try {
			if (tts.isSpeaking()) tts.stop();
		} catch (Exception e) { }
		if (completionSignal != null) completionSignal.release();
		tts.setOnUtteranceProgressListener(null);
	}
	
	public void setListener (AnnouncementListener listener) {
		this.listener = listener;
	}

	/**
	 * Yields the prefix followed by the counter, e.g. ending in ".0", then ".1", and so on.
	 */
	private static String nextUtteranceId () {
		return "fema.musicteller.FragmentSpeakThread." + idCounter.getAndIncrement();
	}
	
	/**
	 * Counts synthesis callbacks during the rendering rounds, then is replaced by a fresh
	 * semaphore for each clip played.
	 */
	Semaphore completionSignal;
	
	/**
	 * Prepares the player synchronously from the file's descriptor; on any failure the half-built
	 * player is released and null returned. The input stream is closed in the finally block on
	 * both paths.
	 */
	private MediaPlayer createPlayer (File file) {
		MediaPlayer player = new MediaPlayer();
		FileInputStream source = null;
		
		try {
			source = new FileInputStream(file);
			player.setDataSource(source.getFD());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			return player;
		} catch (Exception e) {
			try { player.release(); } catch (Exception f) {}
			return null;
		} finally {
			try { if (source != null) source.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * A failure to obtain the voice cache gives null, which makes cacheFile put every fragment in
	 * the temporary directory.
	 */
	private File cacheDir () {
		File dir = null;
		try {
			dir = VoiceManager.getVoiceCacheDir(context);
		} catch (Exception e) { }
		return dir;
	}
	
	@Override
	public void run() {
		// Chosen before any synthesis so the rendered files use the info locale.
		VoiceManager.selectLocale(context, tts, infoLocale);
		
		long startSynthNanos = System.nanoTime();
		
		// The order of this list is the playback order; the players list is later built in the
		// same order, so index i of both refers to the same fragment.
		final List<WhatToSayFragment> whatToSay = AnnouncerSettings.parseSegments(context);
		
		final Map<String, WhatToSayFragment> idToFragment = new HashMap<String, WhatToSayFragment>(whatToSay.size());
		int synthesizeCount = 0;
		// Holds only non-text fragments, since text fragments play prerecorded sounds. A fragment
		// leaves it on a cache hit or a successful callback, and an empty list is the condition
		// for playback.
		final List<WhatToSayFragment> unsynthesizedFragments = new LinkedList<WhatToSayFragment>();
		for (WhatToSayFragment fragment : whatToSay) {
			if (!fragment.isTextFragment()) {
				unsynthesizedFragments.add(fragment);
			}
		}
		
		// Created before the listener is registered so the first callback already has a semaphore
		// to release.
		completionSignal = new Semaphore(0);
		
		final File voiceCacheDir = cacheDir();
		// Holds rendered files that are not kept in the voice cache; the whole directory is
		// deleted during cleanup.
		final File temporaryDir = new File(context.getCacheDir(), "temporary");
		
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			void releaseSignal () {
				completionSignal.release();
			}
			// Ids not in the map are ignored: they belong to other requests or to an earlier
			// round, since the map is cleared each round.
			@Override public void onDone(String utteranceId) {
				if (idToFragment.containsKey(utteranceId)) {
					Log.d("MusicAnnouncer", "Synthesization OK for " + idToFragment.get(utteranceId).buildText(context, track, artist, album));
					unsynthesizedFragments.remove(idToFragment.get(utteranceId));
					releaseSignal();
				}
			}
			@SuppressWarnings("deprecation")
			@Override public void onError(String utteranceId) {
				if (idToFragment.containsKey(utteranceId)) {
					Log.d("MusicAnnouncer", "Synthesization error for " + idToFragment.get(utteranceId).buildText(context, track, artist, album));
					// Deleting the partial output keeps the next round from taking it as a cache
					// hit; the fragment stays in the list and is requested again.
					idToFragment.get(utteranceId).getFile().delete();
					releaseSignal();
				}
			}
			@Override public void onStart(String utteranceId) { }
		});
		
		temporaryDir.mkdirs();
		int synthesizeCycle = 0;
		// At most 3 rounds, none after a cancel. Fragments still unsynthesized afterwards cause
		// playback to be skipped.
		while (!stopped && !unsynthesizedFragments.isEmpty() && synthesizeCycle++ < 3) {
			Log.d("MusicAnnouncer", "Synthesization retry count = " + synthesizeCycle);
			
			// Clearing the map and count means only this round's requests are waited for.
			idToFragment.clear();
			synthesizeCount = 0;
			
			// BEGIN CACHE LOGIC
			Iterator<WhatToSayFragment> iter = unsynthesizedFragments.listIterator();
			while (iter.hasNext()) {
				WhatToSayFragment fragment = iter.next();
				if (!fragment.isTextFragment()) {
					// The same target file is computed each round, so a file finished late by the
					// engine counts as a cache hit in the next round.
					File file = cacheFile(voiceCacheDir, temporaryDir, fragment);
					fragment.setFile(file);
					// Only a non-empty regular file counts as done; for example, a zero-byte file
					// left by a failed render is synthesized again.
					if (file.exists() && file.isFile() && file.length() > 0) {
						// Stored in cache
						iter.remove();
						Log.d("MusicAnnouncer", "Using " + fragment.buildText(context, track, artist, album) + " from cache: " + file.getPath());
					} else {
						Log.d("MusicAnnouncer", "Synthesizing " + fragment.buildText(context, track, artist, album) + " " + file.getPath());
						final String utteranceId = nextUtteranceId();
						idToFragment.put(utteranceId, fragment);
						// A request that the engine rejects gets no callback, so it is not waited for.
						if (tts.synthesizeToFile(fragment.buildText(context, track, artist, album), new HashMap<String, String>() {{
							put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
						}}, file.getPath()) == TextToSpeech.SUCCESS) {
							synthesizeCount++;
						}
					}
				} else {
					iter.remove();
				}
			}
			// END CACHE LOGIC
			
			// Wait for synthesized files...
			try {
				// Waits for one done or error callback per request made in this round. With zero
				// requests it returns at once; a cancel, which releases one permit, ends the wait.
				for (int i = 0; i < synthesizeCount && !stopped; i++) {
					completionSignal.acquire();
				}
			} catch (InterruptedException e) { }
		}
		
		// Stop reacting to TTS events
		tts.setOnUtteranceProgressListener(null);
		
		long endSynthNanos = System.nanoTime();
		
		// Prevente NPEs in case files could not be synth'd in several attempts
		if (unsynthesizedFragments.isEmpty()) {
			// BEGIN MEDIAPLAYER BLOCK
			long startMpNanos = System.nanoTime();
			{
				players = new ArrayList<MediaPlayer>();
				
				boolean playerSetupFailed = false;
				
				File soundsDir = VoiceManager.getSoundsDir(context);
				
				for (WhatToSayFragment what : whatToSay) {
					File soundFile;
					
					if (what.isTextFragment()) {
						// Text fragments use a prerecorded file named after String.hashCode of the
						// text, e.g. "<hash>.wav", where a negative hash gives a leading minus
						// sign.
						soundFile = new File(soundsDir, what.getText().hashCode() + ".wav");
					} else {
						soundFile = what.getFile();
					}
					
					MediaPlayer player = null;
					
					// Up to three attempts per file; createPlayer reports failure by returning
					// null, and the catch covers anything else it throws.
					for (int i = 0; i < 3; i++) {
						try {
							player = createPlayer(soundFile);
							if (player != null) break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (player != null) {
						players.add(player);
					} else {
						if (!what.isTextFragment()) {
							// Remove the unusable file so it gets synthesized again
							soundFile.delete();
						}
						// A single unusable file aborts the whole announcement; players already
						// prepared are released in the cleanup below.
						playerSetupFailed = true;
						break;
					}
				}
				
				
				long endMpNanos = System.nanoTime();
				
				if (playerSetupFailed) {
					Log.d("MusicAnnouncer", "MediaPlayer initialization gave errors... There's not much I can do");
				} else {
					Log.d("MusicAnnouncer", "Starting announcement in just " + (System.currentTimeMillis() - startTime) + " ms (media player: " + ((endMpNanos - startMpNanos) / 1e6f) + "; synthesizing: " + ((endSynthNanos - startSynthNanos) / 1e6f) + ")");
					
					// Checked once, before playback. For example, with a 5000 ms timeout and 6200
					// ms elapsed, nothing plays and neither listener method runs.
					if (System.currentTimeMillis() - startTime > AdvancedSettingsFragment.getVoiceTimeout(context)) {
						Log.d("MusicAnnouncer", "TIMEOUT REACHED... ABORT NOW!");
					} else {
						if (listener != null) {
							listener.onReady();
						}
						
						// Ok, play
						int playerIndex = 0;
						// playerIndex advances in step with whatToSay, matching the
						// one-player-per-fragment setup.
						for (WhatToSayFragment what : whatToSay) {
							if (stopped) break;
							
							try {
								MediaPlayer player = players.get(playerIndex++);
								// A fresh semaphore for each fragment, so a permit left over from
								// an earlier wait cannot skip this one. It and the completion
								// listener are in place before the start, so a short clip's end is
								// not missed.
								completionSignal = new Semaphore(0);
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										// Each clip releases its own player when it ends; the
										// later cleanup stops and releases it again, with
										// exceptions swallowed.
										completionSignal.release();
										try { mp.release(); } catch (Exception e) { }
									}
								});
								long startNanos = System.nanoTime();
								player.start();
								long endNanos = System.nanoTime();
								Log.d("MusicAnnouncer", "Starting took " + ((endNanos - startNanos) / 1e6f) + " ms");
								try {
									completionSignal.acquire();
								} catch (InterruptedException e) { }
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						if (listener != null) {
							listener.onFinished();
						}
					}
				}
			}
			// END MEDIAPLAYER BLOCK
		}
		
		long startCleanupNanos = System.nanoTime();
		
		// Cleanup
		try { FileUtils.deleteRecursively(temporaryDir); }
		catch (Exception e) { }
		// Runs after every announcement, whether or not anything played.
		VoiceManager.trimCache(context);
		
		// Just in case
		if (players != null) {
			for (MediaPlayer player : players) {
				try {
					player.stop();
					player.release();
				} catch (Exception e) { }
			}
		}
		
		long endCleanupNanos = System.nanoTime();
		
		Log.d("MusicAnnouncer", "Cleaning files took " + ((endCleanupNanos - startCleanupNanos) / 1e6f) + " ms");
	}
	
	/**
	 * Names the file after the fragment's text hash for this track, artist and album. Metadata
	 * fragments go to the voice cache when it exists, so a repeated name can be reused by later
	 * announcements; all others go to the temporary directory.
	 */
	private File cacheFile (File voiceCacheDir, File tempDir, WhatToSayFragment fragment) {
		if (voiceCacheDir != null && fragment.isMetadataFragment()) {
			return new File(voiceCacheDir, fragment.getTextHash(context, track, artist, album) + ".wav");
		} else {
			return new File(tempDir, fragment.getTextHash(context, track, artist, album) + ".wav");
		}
	}
}
