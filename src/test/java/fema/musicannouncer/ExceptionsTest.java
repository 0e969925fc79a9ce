/*
 * Drives the song-exception screens of a running MainActivity under Robolectric. These are the
 * blacklist toggles, the approve queue for unlabeled songs, and the exceptions list with its
 * status, language and search filters. Each test starts from the three plays recorded in
 * recordPlays and opens screens by clicking preference keys. It finds rows by title prefix through
 * row, which walks the shown PreferenceFragment recursively. Background loads are waited out with
 * waitFor and idle. Results are checked in the UI and also directly in the AnnouncerDatabase
 * instance that the app shares through getInstance.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.settings.ApproveQueueFragment;
import fema.musicannouncer.settings.BlockTogglePreference;
import fema.musicannouncer.settings.ExceptionsFragment;
import fema.musicttsteller.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The songs that played tracks recorded: blacklist, review queue and exceptions list.
 */
public class ExceptionsTest extends AppTest {
	/**
	 * The queue test expects this title to be detected as "it" and every other recorded song as
	 * "en".
	 */
	private static final String ITALIAN_SONG = "Nel blu dipinto di blu, felice di stare lassù";

	private AnnouncerDatabase database;

	@Before
	public void recordPlays() {
		database = AnnouncerDatabase.getInstance(app);
		// Enabling both English and Italian gives detection and the language dialogs two languages
		// to choose between.
		database.setEnabledLanguages(new HashSet<>(Arrays.asList("en", "it")));
		// Three distinct plays leave three unlabeled exceptions, which is the "3 songs left" count
		// the queue test expects.
		database.recordPlay(ITALIAN_SONG, "Domenico Modugno", "Volare");
		database.recordPlay("Yellow", "Coldplay", "Parachutes");
		database.recordPlay("Let it be", "The Beatles", "Let It Be");
	}

	/** Every row under the screen, categories opened, by title. */
	private static List<Preference> rows(PreferenceGroup group) {
		// Rows are collected depth-first, with each group added before its children, so a category
		// title precedes the rows under it.
		List<Preference> rows = new ArrayList<>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference row = group.getPreference(i);
			rows.add(row);
			if (row instanceof PreferenceGroup) {
				rows.addAll(rows((PreferenceGroup) row));
			}
		}
		return rows;
	}

	private static Preference row(MainActivity activity, String title) {
		for (Preference row : rows(((PreferenceFragment) shown(activity)).getPreferenceScreen())) {
			// Matching by prefix lets a caller pass "Manual" to catch "Manual (1)" whatever the
			// count; rows with no title are skipped, and the first match in walk order wins, or
			// null if none.
			if (row.getTitle() != null && row.getTitle().toString().startsWith(title)) {
				return row;
			}
		}
		return null;
	}

	private static void tap(MainActivity activity, String title) {
		// Throws NullPointerException when no row matches, so callers await rows that load in the
		// background; idle then runs the work the click posted.
		row(activity, title).performClick(((PreferenceFragment) shown(activity)).getPreferenceScreen());
		idle();
	}

	private static void awaitRow(MainActivity activity, String title) {
		waitFor(() -> row(activity, title) != null);
	}

	@Test
	public void blacklistBlocksAndUnblocksASong() {
		MainActivity activity = startActivity();
		click(activity, "activation_criterias_settings");
		click(activity, "song_blacklist");
		// The blacklist rows load in the background, so the test waits before checking the row
		// type.
		awaitRow(activity, "Yellow");
		assertTrue(row(activity, "Yellow") instanceof BlockTogglePreference);
		tap(activity, "Yellow");
		// The first tap stores the song as blocked with enabled false; the second tap sets enabled
		// back to null, not to true.
		assertEquals(Boolean.FALSE, database.findException("Yellow", "Coldplay").getEnabled());
		tap(activity, "Yellow");
		assertNull(database.findException("Yellow", "Coldplay").getEnabled());
	}

	@Test
	public void queueConfirmsChoosesAndSkips() {
		MainActivity activity = startActivity();
		click(activity, "language_settings");
		waitFor(() -> ((PreferenceFragment) shown(activity)).findPreference("exceptions") != null);
		click(activity, "exceptions");
		assertTrue(shown(activity) instanceof ApproveQueueFragment);
		awaitRow(activity, activity.getString(R.string.skip));

		// The queue follows the database's own ordering, so the test asks which song is next
		// instead of assuming it.
		SongException first = database.findNextUnlabeledException();
		// The current song's row carries the remaining count in its summary, 3 here from the plays
		// in recordPlays.
		assertEquals(activity.getString(R.string.x_songs_left, 3), row(activity, first.getSongTitle()).getSummary());
		tap(activity, activity.getString(R.string.confirm));
		// Confirming labels the song, so the unlabeled count drops from 3 to 2 and its row leaves
		// the screen.
		waitFor(() -> database.countUnlabeledExceptions() == 2 && row(activity, first.getSongTitle()) == null);
		String detected = database.findException(first.getSongTitle(), first.getArtistName()).getLangCode();
		assertEquals(first.getSongTitle().equals(ITALIAN_SONG) ? "it" : "en", detected);

		SongException second = database.findNextUnlabeledException();
		tap(activity, activity.getString(R.string.skip));
		waitFor(() -> row(activity, second.getSongTitle()) == null);
		// Skipping leaves the song unlabeled but moves another song to the front.
		assertNotEquals(second, database.findNextUnlabeledException());

		SongException third = database.findNextUnlabeledException();
		tap(activity, activity.getString(R.string.choose_language));
		// The test expects item 2 of the choice list to store Italian.
		shadowOf(dialog()).clickOnItem(2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("it", database.findException(third.getSongTitle(), third.getArtistName()).getLangCode());

		// Only the skipped song is left; once it is confirmed, none is.
		awaitRow(activity, second.getSongTitle());
		// Confirming the skipped song labels the last one, so the screen switches to the
		// all-labeled row, whose action opens the full list.
		tap(activity, activity.getString(R.string.confirm));
		awaitRow(activity, activity.getString(R.string.all_songs_labeled));
		tap(activity, activity.getString(R.string.all_songs));
		assertTrue(shown(activity) instanceof ExceptionsFragment);
	}

	@Test
	public void exceptionsListFiltersSearchesAndReassigns() {
		// Labelling Yellow by hand leaves one manual exception and two automatic ones, hence the
		// "Manual (1)" and "Auto (2)" category titles.
		database.updateException("Yellow", "Coldplay", "Parachutes", "it", null);
		MainActivity activity = startActivity();
		activity.setSection(MainActivity.SettingsSection.EXCEPTION_LIST_SETTINGS);
		ExceptionsFragment fragment = (ExceptionsFragment) shown(activity);
		awaitRow(activity, "Auto (2)");
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(row(activity, "Manual (1)"));

		// Each status item hides the other category, and allStatus brings both back before the
		// language filter is tried.
		activity.onMenuItemSelected(0, menu.findItem(R.id.autoOnly));
		assertNull(row(activity, "Manual"));
		assertNotNull(row(activity, "Auto (2)"));
		activity.onMenuItemSelected(0, menu.findItem(R.id.manualOnly));
		assertNull(row(activity, "Auto"));
		assertNotNull(row(activity, "Manual (1)"));
		activity.onMenuItemSelected(0, menu.findItem(R.id.allStatus));

		SubMenu languages = menu.findItem(R.id.language).getSubMenu();
		MenuItem italian = null;
		for (int i = 0; i < languages.size(); i++) {
			if ("Italian".contentEquals(languages.getItem(i).getTitle())) {
				italian = languages.getItem(i);
			}
		}
		((MenuItemImpl) italian).invoke();
		// Invoking the Italian item hides the songs labelled Italian, both Yellow set by hand and
		// the song detected as Italian, while the English song stays.
		assertNull(row(activity, "Yellow"));
		assertNull(row(activity, "Nel blu"));
		assertNotNull(row(activity, "Let it be"));
		((MenuItemImpl) menu.findItem(R.id.allLanguage)).invoke();

		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("beatles", false);
		// The search also matches artist names, so "beatles" leaves only one automatic row and no
		// manual category.
		assertNotNull(row(activity, "Auto (1)"));
		assertNull(row(activity, "Manual"));
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("", false);

		((Switch) activity.findViewById(R.id.switchView)).performClick();
		// Flipping the switch turns the stored setting off, and the status text follows it.
		assertFalse(ExceptionsFragment.isExceptionsEnabled(activity));
		assertEquals(activity.getString(R.string.improve_language_detection_disabled), ((TextView) activity.findViewById(R.id.statusText)).getText().toString());

		// Reassigning an automatic song by hand moves it under Manual, which then counts 2.
		tap(activity, "Let it be");
		shadowOf(dialog()).clickOnItem(2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("it", database.findException("Let it be", "The Beatles").getLangCode());
		awaitRow(activity, "Manual (2)");
	}

	@Test
	public void statusFilterPickedWhileTheListLoadsApplies() {
		database.updateException("Yellow", "Coldplay", "Parachutes", "it", null);
		MainActivity activity = startActivity();
		// Premium checks are awaited first so that their background work is done before the
		// executor is replaced.
		awaitPremiumChecks();
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is now collected instead of run, which holds the list load back while the
		// filter is picked.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		activity.setSection(MainActivity.SettingsSection.EXCEPTION_LIST_SETTINGS);
		waitFor(() -> !loads.isEmpty());
		activity.onMenuItemSelected(0, shadowOf(activity).getOptionsMenu().findItem(R.id.autoOnly));
		// Running the held load only after the filter was chosen checks that the loaded list still
		// honours that filter.
		loads.forEach(Runnable::run);
		awaitRow(activity, "Auto (2)");
		assertNull(row(activity, "Manual"));
	}
}
