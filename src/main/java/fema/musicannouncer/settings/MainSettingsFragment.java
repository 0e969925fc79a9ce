/*
 * Loads the main settings XML and sends each top-level row's click to MainActivity, which switches
 * to the section found by the row's key.
 */
package fema.musicannouncer.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import fema.musicannouncer.MainActivity;
import fema.musicttsteller.R;

/**
 * The main screen: one row per top-level section, keyed by the section's title.
 */
public class MainSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_settings);
		PreferenceScreen screen = getPreferenceScreen();
		// Only the screen's direct children get this listener.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			screen.getPreference(i).setOnPreferenceClickListener(this);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		((MainActivity) getActivity()).setSection(MainActivity.SettingsSection.findByTitle(preference.getKey()));
		// True marks the click as handled.
		return true;
	}
}
