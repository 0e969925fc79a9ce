/*
 * Exercises the language settings screen of a running MainActivity: the list of enabled languages,
 * the extra languages revealed by the more-languages row, the per-language voice dialog, and the
 * loading indicator. The helpers wait for the "languages_category" group to be filled, find rows
 * by exact title, and open a language's dialog. The saved results are read back through
 * AnnouncerDatabase.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.LanguagePreference;
import fema.musicttsteller.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The language settings: enabled languages, the per-language voice dialog and more languages.
 */
public class LanguageSettingsTest extends AppTest {

	/**
	 * Matches the full title with contentEquals and looks only at the category's direct children,
	 * returning null when none matches.
	 */
	private static Preference row(PreferenceCategory category, String title) {
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			if (title.contentEquals(category.getPreference(i).getTitle())) {
				return category.getPreference(i);
			}
		}
		return null;
	}

	private static PreferenceCategory languages(MainActivity activity) {
		waitFor(() -> {
			PreferenceCategory category = (PreferenceCategory) ((PreferenceFragment) shown(activity)).findPreference("languages_category");
			// The category can exist before its rows are loaded, so a non-empty count is what
			// shows that the load finished.
			return category != null && category.getPreferenceCount() > 0;
		});
		// The category is looked up again because the wait condition cannot hand it back.
		return (PreferenceCategory) ((PreferenceFragment) shown(activity)).findPreference("languages_category");
	}

	private static AlertDialog languageDialog(PreferenceCategory category, String title, MainActivity activity) {
		row(category, title).performClick(((PreferenceFragment) shown(activity)).getPreferenceScreen());
		// Requiring the speed seek bar tells the voice dialog apart from any dialog that was shown
		// earlier.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().findViewById(R.id.speedSeeker) != null);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void languagesDialogAndMoreLanguages() {
		// A voice with no country comes first among the Italian ones and is left out of the choice.
		addVoice(Locale.ITALIAN);
		MainActivity activity = startActivity();
		buyPremium();
		click(activity, "language_settings");
		PreferenceCategory category = languages(activity);
		assertNotNull(row(category, "English"));
		// At first only enabled languages are listed; Italian appears once the more-languages row
		// is tapped.
		assertEquals(null, row(category, "Italian"));
		row(category, activity.getString(R.string.more_languages_3d)).performClick(((PreferenceFragment) shown(activity)).getPreferenceScreen());
		Preference italian = row(category, "Italian");
		assertNotNull(italian);

		AlertDialog dialog = languageDialog(category, "Italian", activity);
		((SeekBar) dialog.findViewById(R.id.speedSeeker)).setProgress(14);
		((SeekBar) dialog.findViewById(R.id.pitchSeeker)).setProgress(3);
		// Speed progress 14 is saved as 1.5 and pitch progress 3 as 0.5, and the country variant
		// "IT" shows that the voice without a country was passed over.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		LanguagePreference saved = AnnouncerDatabase.getInstance(app).getLanguagePreference(Locale.ITALIAN);
		assertEquals(1.5f, saved.getSpeed(), 0.001);
		assertEquals(0.5f, saved.getPitch(), 0.001);
		assertEquals("IT", saved.getCountryVariant());

		dialog = languageDialog(category, "Italian", activity);
		// Reopening the dialog restores the seek bar from the saved preference.
		assertEquals(14, ((SeekBar) dialog.findViewById(R.id.speedSeeker)).getProgress());
		// The neutral button brings the speed back to 1.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1f, AnnouncerDatabase.getInstance(app).getLanguagePreference(Locale.ITALIAN).getSpeed(), 0.001);
	}

	@Test
	public void progressShowsWhileLanguagesLoad() {
		MainActivity activity = startActivity();
		awaitPremiumChecks();
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the progress bar stays shown until the
		// held loads are run by hand.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		click(activity, "language_settings");
		assertNotNull(find(shown(activity).getView(), ProgressBar.class));
		loads.forEach(Runnable::run);
		languages(activity);
		assertNull(find(shown(activity).getView(), ProgressBar.class));
	}

	@Test
	public void enabledLanguagesRefuseAnEmptyChoice() {
		MainActivity activity = startActivity();
		click(activity, "language_settings");
		languages(activity);
		Preference enabled = ((PreferenceFragment) shown(activity)).findPreference("enabled_languages");
		// The listener returns false for an empty set, which rejects the change and shows a toast
		// instead.
		assertFalse(enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, Collections.emptySet()));
		assertEquals(activity.getString(R.string.select_at_least_one_language), ShadowToast.getTextOfLatestToast());

		assertTrue(enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, new HashSet<>(Arrays.asList("en", "it"))));
		// Accepting the change stores the codes, which read back as the matching locales.
		assertEquals(new HashSet<>(Arrays.asList(Locale.ENGLISH, Locale.ITALIAN)), AnnouncerDatabase.getInstance(app).getEnabledLocales(null));
		// The screen reloads its list, so Italian appears among the rows.
		waitFor(() -> row(languages(activity), "Italian") != null);
	}
}
