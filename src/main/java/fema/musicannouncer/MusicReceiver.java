/*
 * Handles a broadcast carrying track, artist and album extras. It records every play in the
 * database, then starts SpeakService only if announcing is enabled, the track differs from the
 * last one announced, and a current output device type is selected in "playback_devices". After
 * announcing, it saves the track as the last one, so repeats of the same broadcast stay silent.
 */
package fema.musicannouncer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicttsteller.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MusicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String artist = intent.getStringExtra("artist");
		String album = intent.getStringExtra("album");
		String track = intent.getStringExtra("track");
		AnnouncerDatabase.getInstance(context).recordPlay(track, artist, album);

		// Check if this track has already been announced
		String thisTune = track + artist + album;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A preference that was never saved falls back to every value in the resource array. Only
		// the "headphones", "bluetooth" and "speakers" values are checked below.
		Set<String> deviceIds = settings.getStringSet("playback_devices", new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.playbackDevicesValues))));
		// "enabled" uses the same key and default as MainActivity. "lastTrack" defaults to an
		// empty string, so the first track after install always passes this check.
		if (audioManager != null && settings.getBoolean("enabled", true) && !settings.getString("lastTrack", "").equals(thisTune) && shouldAnnounce(audioManager, deviceIds.contains("headphones"), deviceIds.contains("bluetooth"), deviceIds.contains("speakers"))) {
			// Announce
			SpeakService.launch(context, track, artist, album);
			// Store song to avoid double announcement
			settings.edit().putString("lastTrack", thisTune).apply();
		}
	}

	private static boolean shouldAnnounce(AudioManager am, boolean headphones, boolean bluetooth, boolean others) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Before Android M, "others" applies only when neither a wired headset nor Bluetooth
			// A2DP is on.
			return (am.isWiredHeadsetOn() && headphones) || (am.isBluetoothA2dpOn() && bluetooth) || (!am.isWiredHeadsetOn() && !am.isBluetoothA2dpOn() && others);
		} else {
			AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			// The first listed output whose group is selected returns true. For example, with only
			// "speakers" selected, a listed built-in speaker is enough, whatever else is
			// connected.
			for (AudioDeviceInfo device : devices) {
				switch (device.getType()) {
					case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
					case AudioDeviceInfo.TYPE_WIRED_HEADSET:
					case AudioDeviceInfo.TYPE_USB_HEADSET:
						if (headphones) return true;
						break;
					case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
					case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
						if (bluetooth) return true;
						break;
					case AudioDeviceInfo.TYPE_AUX_LINE:
					case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
					case AudioDeviceInfo.TYPE_DOCK:
						if (others) return true;
						break;
				}
			}
			// Output types outside the three groups, and an empty device list, never trigger an
			// announcement.
			return false;
		}
	}
}
