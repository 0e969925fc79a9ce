/*
 * Each resume shows a progress view, reads every stored song exception on an AsyncTask, sorts them
 * and builds one toggle row per song on the main thread. A change on a toggle is written to that
 * exception and saved at once, without reloading the list.
 */
package fema.musicannouncer.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.util.BasePreferenceFragment;
import fema.musicttsteller.R;

import java.util.Collections;
import java.util.List;

/**
 * Lists every played song with a toggle that blocks its announcement.
 */
public class SongBlacklistFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();
		setView(LayoutInflater.from(getActivity()).inflate(R.layout.progress, getContainer(), false));
		// Runs again on every resume, so changes made on other screens show on return.
		new AsyncTask<Object, Object, List<SongException>>() {
			@Override
			protected List<SongException> doInBackground(Object... params) {
				List<SongException> exceptions = AnnouncerDatabase.getInstance(getActivity()).getExceptions();
				// Sorts in place, in the background, by SongException's own ordering.
				Collections.sort(exceptions);
				return exceptions;
			}

			@Override
			protected void onPostExecute(List<SongException> exceptions) {
				showSongs(exceptions);
			}
		}.execute();
	}

	private void showSongs(List<SongException> exceptions) {
		// The read can finish after the fragment is detached; then nothing is drawn.
		if (getActivity() == null) {
			return;
		}
		if (exceptions.isEmpty()) {
			setView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_exceptions, getContainer(), false));
			return;
		}
		PreferenceScreen screen = getPreferenceScreen();
		// Clears rows from an earlier resume so no song is listed twice.
		screen.removeAll();
		for (final SongException exception : exceptions) {
			BlockTogglePreference preference = new BlockTogglePreference(getActivity(), exception);
			preference.setTitle(exception.buildTitle(getActivity(), null));
			exception.setSecondaryPreference(preference);
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object blocked) {
					// A blocked song stores enabled = FALSE; unblocking clears the flag.
					exception.setEnabled((Boolean) blocked ? Boolean.FALSE : null);
					// Saves with the row's own context; returning true lets the toggle keep the
					// new value.
					exception.saveToDatabase(preference.getContext());
					return true;
				}
			});
			screen.addPreference(preference);
		}
		showDefaultView();
	}
}
