/*
 * Checks the premium state of the app. Without a purchase, the unlock keys report not present and
 * invalid, ads are shown and premium rows are locked. A purchase made through buyPremium switches
 * the status to OK, hides ads and unlocks the rows. Status changes are not pushed to an activity
 * that was already destroyed. The log helper reads messages for one scope straight from the
 * premium log database, and the last test checks that old log rows are removed.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.syvorix.android.premium.PremiumLogDatabase;
import com.syvorix.android.premium.PremiumManager;
import com.syvorix.android.premium.PremiumStatus;
import com.syvorix.android.premium.UnlockKey;

import fema.musicannouncer.settings.PremiumCheckBoxPreference;
import fema.musicttsteller.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium: not premium with the stand-ins; premium once a test's own purchase is in the store.
 */
public class PremiumTest extends AppTest {

	private static List<String> log(String scope) {
		List<String> messages = new ArrayList<>();
		// The scope is bound as a query argument, and the cursor is closed by try-with-resources.
		try (Cursor cursor = PremiumLogDatabase.instance.getReadableDatabase().rawQuery("SELECT message FROM Log WHERE scope = ?", new String[]{scope})) {
			while (cursor.moveToNext()) {
				messages.add(cursor.getString(0));
			}
		}
		return messages;
	}

	@Test
	public void withoutPurchaseAdsShowAndPremiumRowsAreLocked() {
		MainActivity activity = startActivity();
		awaitPremiumChecks();
		// With no purchase, the app key is absent, the other key is invalid, and the ads flow is
		// on.
		assertEquals(PremiumStatus.NOT_PRESENT, status(UnlockKey.APP_UNLOCK_KEY));
		assertEquals(PremiumStatus.INVALID, status(UnlockKey.FEMA_UNLOCK_KEY));
		assertTrue(PremiumStatus.getShowAdsFlow().get());
		// The ad is requested; with no ad service here its load fails and the view hides again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.premiumToast).getVisibility());
		assertEquals(activity.getString(R.string.showing_ads_premium), ((TextView) activity.findViewById(R.id.premiumToastMessage)).getText().toString());

		click(activity, "advanced_settings");
		PremiumCheckBoxPreference brackets = (PremiumCheckBoxPreference) ((android.preference.PreferenceFragment) shown(activity)).findPreference("ignore_text_in_parenthesis");
		assertFalse(brackets.isPremiumUnlocked());
		// Clicking the locked row leaves it checked and starts a purchase, which the test then
		// finds logged under the app key's scope.
		click(activity, "ignore_text_in_parenthesis");
		assertTrue(brackets.isChecked());
		waitFor(() -> log("App Unlock Key").contains("Purchase requested"));
		assertTrue(log("App Unlock Key").contains("Status = NOT_PRESENT"));
		assertTrue(log("FEMA Unlock Key").contains("Unable to find MainActivity of FEMA unlock key"));
	}

	@Test
	public void purchaseUnlocksPremium() {
		MainActivity activity = startActivity();
		// An activity that was destroyed, as on a rotation, is told of no later change.
		MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
		// The destroyed activity's toast visibility is captured before the purchase so that it can
		// be compared afterwards.
		int toastBefore = destroyed.findViewById(R.id.premiumToast).getVisibility();
		click(activity, "advanced_settings");
		PremiumCheckBoxPreference brackets = (PremiumCheckBoxPreference) ((android.preference.PreferenceFragment) shown(activity)).findPreference("ignore_text_in_parenthesis");
		buyPremium();
		// After the purchase, the live activity hides both the ad view and the premium toast.
		assertEquals(PremiumStatus.OK, status(UnlockKey.APP_UNLOCK_KEY));
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.premiumToast).getVisibility());
		assertEquals(toastBefore, destroyed.findViewById(R.id.premiumToast).getVisibility());
		assertTrue(brackets.isPremiumUnlocked());
		click(activity, "ignore_text_in_parenthesis");
		// Once the row is unlocked, a click toggles it the usual way, here to unchecked.
		assertFalse(brackets.isChecked());
	}

	@Test
	public void oldLogsAreCleaned() {
		android.database.sqlite.SQLiteDatabase db = PremiumLogDatabase.instance.getWritableDatabase();
		long now = System.currentTimeMillis();
		// One row is four days old (86400000 ms is one day) and one is current.
		db.execSQL("INSERT INTO Log(time, scope, message) VALUES (?, 'test', 'old'), (?, 'test', 'new')", new Object[]{now - 4 * 86400000L, now});
		PremiumLogDatabase.instance.deleteOldLogs(PremiumManager.Companion.getTrialDuration());
		// The test expects the four-day-old row to fall outside the trial duration, and the
		// current row to stay.
		assertEquals(List.of("new"), log("test"));
	}
}
