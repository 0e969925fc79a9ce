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
	public void onReceive(Context c, Intent i) {

		String action = i.getAction();
		String artist = i.getStringExtra("artist");
		String album = i.getStringExtra("album");
		String track = i.getStringExtra("track");
		AnnouncerDatabase.getInstance(c).recordPlay(track, artist, album);

		// Check if this track has already been announced
		String thisTune = track + artist + album;
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
		AudioManager a = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// When no device preference is stored, all values from the resource array are used as
		// default.
		Set<String> deviceIds = s.getStringSet("playback_devices", new HashSet<>(Arrays.asList(c.getResources().getStringArray(R.array.playbackDevicesValues))));
		// Announces only when enabled, the key differs from the last announced one, and a selected
		// output device is active.
		if (a != null && s.getBoolean("enabled", true) && !s.getString("lastTrack", "").equals(thisTune) && shouldAnnounce(a, deviceIds.contains("headphones"), deviceIds.contains("bluetooth"), deviceIds.contains("speakers"))) {
			// Announce
			SpeakService.launch(c, track, artist, album);
			// Store song to avoid double announcement
			s.edit().putString("lastTrack", thisTune).apply();
		}
	}

	private static boolean shouldAnnounce(AudioManager am, boolean headphones, boolean bluetooth, boolean others) {
		// Before API 23 only wired and A2DP state are known; "others" applies only when neither is
		// on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return (am.isWiredHeadsetOn() && headphones) || (am.isBluetoothA2dpOn() && bluetooth) || (!am.isWiredHeadsetOn() && !am.isBluetoothA2dpOn() && others);
		} else {
			AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			// Any listed output of a selected kind is enough, even if it is not the active route.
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
			return false;
		}
	}
}
