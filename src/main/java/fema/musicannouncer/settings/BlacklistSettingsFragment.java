/*
 * Shows the activation criteria preference screen and passes a click on its song_blacklist entry
 * to the hosting activity, which then switches to the song blacklist section.
 */
package fema.musicannouncer.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import fema.musicannouncer.MainActivity;
import fema.musicttsteller.R;

public class BlacklistSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.activation_criterias_settings);
		findPreference("song_blacklist").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((MainActivity)getActivity()).setSection(MainActivity.SettingsSection.SONG_BLACKLIST_SETTINGS);
				// The cast above requires a MainActivity host; true marks the click as handled.
				return true;
			}
		});
	}
}
