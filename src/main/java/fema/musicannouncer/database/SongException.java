/*
 * Represents one Exceptions row: a song identified by title and artist, its optional language
 * label and enabled choice, plus UI state for a settings list. SongExceptionReader builds
 * instances, the setters edit them, and saveToDatabase writes the label and enabled choice back.
 * In the list, songs sort labeled-first and then by title. matchesSearch filters them by text and
 * excluded languages while refreshing the highlighted titles on attached Preference objects. The
 * detected language is computed lazily from the title.
 */
package fema.musicannouncer.database;

import android.content.Context;
import android.database.Cursor;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.optimaize.langdetect.LanguageDetector;

import fema.musicannouncer.MyApplication;
import fema.musicannouncer.settings.SongExceptionPreference;
import fema.musicannouncer.util.Announcer;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SongException implements Comparable{
	public static class SongExceptionReader {
		/**
		 * Reads lastPlayTime but not reviewQueueWeight.
		 */
		public SongException read(Cursor cursor, Object...
			parameters) {
			return new SongException(DatabaseHelper.getString(cursor,
				"songTitle"),
				DatabaseHelper.getString(cursor, "artistName"),
				DatabaseHelper.getString(cursor, "albumName"),
				DatabaseHelper.getString(cursor, "langCode"),
				DatabaseHelper.getBooleanColumn(cursor, "enabled"),
				DatabaseHelper.getLong(cursor, "lastPlayTime"));

		}
	}
	private final String songTitle;
	private final String artistName;
	private String langCode;
	/**
	 * Stays null until detection succeeds; hasDetectedLanguage tests this.
	 */
	private String detectedLanguage = null;
	private final String albumName;
	private Boolean enabled;

	/**
	 * Preferences that display this song; matchesSearch rewrites their titles.
	 */
	private Preference titlePreference;
	private Preference secondaryPreference;
	private final long lastPlayTime;

	public SongException(String songTitle, String artistName, String
		albumName, String langCode,
	                     Boolean enabled, long lastPlayTime) {
		this.songTitle = songTitle;
		this.artistName = artistName;
		this.albumName = albumName;
		this.langCode = langCode;
		this.enabled = enabled;
		this.lastPlayTime = lastPlayTime;
	}

	/**
	 * Example: a labeled "Zebra" sorts before an unlabeled "apple". Within a group, titles compare
	 * ignoring case, so the same title by two artists compares as 0.
	 */
	public int compareSongs(SongException another) {
		// Assigned songs sort before unassigned ones, then by title
		if (another.isUnassigned() && !isUnassigned())
			return -1;
		else if (!another.isUnassigned() && isUnassigned())
			return 1;
		return songTitle.compareToIgnoreCase(another.songTitle);
	}

	public SpannableString buildTitle(Context context, String
		filterText) {
		// Builds "Title (Artist)". The two spans below start at the end of the title, so they
		// shrink and recolor only " (Artist)".
		SpannableString result = new
			SpannableString(getSongTitle() + " (" + getArtistName() + ")");
		result.setSpan(new RelativeSizeSpan(.85f), getSongTitle().length(),
			result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result.setSpan(new ForegroundColorSpan(SongExceptionPreference.getSecondaryTextColor(context)),
			getSongTitle().length(),
			result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Add highlights to the spannable
		if (filterText != null && !filterText.trim().isEmpty()) {
			// Highlight the search
			filterText = filterText.toUpperCase(Locale.US);
			String songUpper = songTitle.toUpperCase(Locale.US);
			String artistUpper = artistName.toUpperCase(Locale.US);
			int index = -1;
			while (true) {
				// Starting at index + 1 also finds overlapping matches: "AA" in "AAA" matches at 0
				// and at 1.
				index = songUpper.indexOf(filterText, index + 1);
				if (index >= 0)
					result.setSpan(new BackgroundColorSpan(-1711276288),
						index,
						index + filterText.length(), Spannable
							.SPAN_EXCLUSIVE_EXCLUSIVE);
				else
					break;
			}
			// Repeat for the artist name
			index = -1;
			// The artist starts after the title and the two characters " (". For the title "Hey"
			// (3), the artist begins at 5.
			int hoffset = getSongTitle().length() + 2;
			while (true) {
				index = artistUpper.indexOf(filterText, index + 1);
				if (index >= 0)
					result.setSpan(new
						BackgroundColorSpan(-1711276288),
						index +
							hoffset, index +
						hoffset +
						filterText.length(), Spannable
							.SPAN_EXCLUSIVE_EXCLUSIVE);
				else
					break;
			}
		}
		return result;
	}
	public String getSongTitle() {
		return songTitle;
	}

	public void saveToDatabase(Context context) {
		AnnouncerDatabase database =
			AnnouncerDatabase.getInstance(context);
		// Only the label, enabled choice and album are written; play time and weight stay as
		// stored.
		database.updateException(songTitle, artistName, albumName, langCode,
			enabled);
	}

	public void setSecondaryPreference(Preference pref) {
		this.secondaryPreference = pref;
		// Clearing lastFilterText forces matchesSearch to rebuild the title for the new preference.
		lastFilterText = null;
	}

	/**
	 * On any failure detectedLanguage stays null, so getDetectedLanguage retries on its next call.
	 */
	public void updateDetectedLanguage(LanguageDetector detector) {
		try {
			// Detection looks at the song title only.
			detectedLanguage = Announcer.detectLanguage(detector, songTitle);
		}catch (Exception e) {
			e.printStackTrace();
			detectedLanguage = null;
		}
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public static class SearchFilter {
		/**
		 * Empty text matches every song. excluded starts as the shared EMPTY_SET, which
		 * addExcluded replaces before the first add so the static set is never modified. autoOnly
		 * is null for both categories, true for auto only and false for manual only.
		 */
		private String text = "";
		private static final HashSet<String> EMPTY_SET = new HashSet<String>(0);
		private Set<String> excluded = EMPTY_SET;
		private Boolean autoOnly = null;
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void removeExcluded(String lang) {
			// A filter still on the shared empty set has nothing to remove.
			if (excluded != EMPTY_SET)
				excluded.remove(lang);
		}

		public void addExcluded(String lang) {
			if (excluded == EMPTY_SET)
				excluded = new HashSet<String>(10);
			excluded.add(lang);
		}

		/**
		 * The manual category is shown unless showAutoOnly picked auto only.
		 */
		public boolean isManualShown() {
			return autoOnly == null || !autoOnly;
		}

		/**
		 * The auto category is shown unless showManualOnly picked manual only.
		 */
		public boolean isAutoShown() {
			return autoOnly == null || autoOnly;
		}

		public void showAll() {
			autoOnly = null;
		}

		public boolean isAllowed(String lang) {
			return !excluded.contains(lang);
		}

		public void showAutoOnly() {
			this.autoOnly = true;
		}

		public void showManualOnly() {
			this.autoOnly = false;
		}

		public void resetExcluded() {
			// Points back to the shared empty set; any set built earlier is dropped, not cleared.
			excluded = EMPTY_SET;
		}

		public boolean hasExcluded() {
			return !excluded.isEmpty();
		}
	}

	private String lastFilterText = null;
	/**
	 * A song matches when the text is blank or appears in its title or artist, ignoring case, and
	 * its language is not excluded. An unlabeled song whose language was never detected is checked
	 * with null.
	 */
	public boolean matchesSearch(Context context, SearchFilter
		filter) {
		// Also update the appearance if the text changed
		String filterText = filter.getText();
		// Titles are rebuilt only when a preference is attached and the text differs from the last
		// one applied; the setters reset lastFilterText to force a rebuild.
		if ((secondaryPreference != null || titlePreference != null) &&
			!MyApplication.equalsNullSafe(lastFilterText, filterText)) {
			lastFilterText = filterText;
			SpannableString spanned = buildTitle(context, filterText);
			if (titlePreference != null)
				titlePreference.setTitle(spanned);
			if (secondaryPreference != null)
				secondaryPreference.setTitle(spanned);
		}
		// Unassigned songs are checked against their detected language and assigned ones
		// against their stored code.
		if (filterText.trim().isEmpty() ||
			songTitle.toUpperCase(Locale.US)
				.contains(filterText.toUpperCase(Locale.US)) ||
			artistName.toUpperCase(Locale.US)
				.contains(filterText.toUpperCase(Locale.US)))
			return filter.isAllowed(isUnassigned() ? detectedLanguage : langCode);
		else
			return false;
	}

	public String getArtistName() {
		return artistName;
	}

	/**
	 * Detects on first use and retries on each later call while the result is still null.
	 */
	public String getDetectedLanguage(LanguageDetector detector) {
		if (!hasDetectedLanguage())
			updateDetectedLanguage(detector);
		return detectedLanguage;
	}

	public void setTitlePreference(Preference pref) {
		titlePreference = pref;
		lastFilterText = null;
	}

	public String getLangCode() {
		return langCode;
	}

	@Override
	public int compareTo(Object another) {
		// Anything other than a SongException fails the cast with ClassCastException.
		return compareSongs((SongException) another);
	}

	public boolean isUnassigned() {
		return langCode == null;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object o) {
		// The label takes part in equality, so two objects for the same song with different labels
		// are unequal.
		if (o == null || !(o instanceof SongException))
			return false;
		else
		{
			SongException that = (SongException)o;
			return MyApplication.equalsNullSafe(that.songTitle, this.songTitle) &&
			MyApplication.equalsNullSafe(that.artistName, this.artistName) &&
			MyApplication.equalsNullSafe(that.langCode, this.langCode);
		}
	}

	public Preference getTitlePreference() {
		return titlePreference;
	}

	public boolean hasDetectedLanguage() {
		return detectedLanguage != null;
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same three fields equals compares, so equal objects hash alike.
		return MyApplication.hashOrZero(songTitle) + MyApplication.hashOrZero(artistName) + MyApplication.hashOrZero(langCode);
	}

	@Override
	public String toString() {
		return getSongTitle();
	}
}
