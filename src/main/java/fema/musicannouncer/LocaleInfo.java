/*
 * Pairs a Locale with its display name from VoiceManager, ordering by that name while equality and
 * hashing use the locale itself. LocaleComparator sorts a set of locales first by membership in a
 * preferred set, then by display name.
 */
package fema.musicannouncer;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.settings.AnnouncerSettings;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleInfo implements Comparable {
	private final Locale locale;
	private final String tag;
	
	/**
	 * Splits on underscores: "en" gives a language only, "en_US" adds a country, "zh_TW_#Hant"
	 * drops the "#" part and gives zh_TW, "de_DE_x" keeps a variant, and four or more parts give
	 * null.
	 */
	public static Locale parseLocale (String text) {
		String[] chunks = text.split("_");
		
		if (chunks.length == 1) {
			return new Locale(chunks[0]);
		} else if (chunks.length == 2 || (chunks.length == 3 && chunks[2].startsWith("#"))) {
			return new Locale(chunks[0], chunks[1]);
		} else if (chunks.length == 3) {
			return new Locale(chunks[0], chunks[1], chunks[2]);
		} else {
			return null;
		}
	}
	
	public LocaleInfo (Locale locale) {
		this.locale = locale;
		this.tag = VoiceManager.getLocaleDisplayName(locale);
	}
	
	public int compareTag (LocaleInfo other) {
		return this.tag.compareTo(other.tag);
	}
	
	public Locale getLocale () {
		return locale;
	}
	
	public String getTag () {
		return tag;
	}
	
	@Override
	public int compareTo(Object another) {
		return compareTag((LocaleInfo) another);
	}
	
	@Override
	public boolean equals(Object o) {
		// Also compares equal to a bare Locale with the same value.
		if (o instanceof LocaleInfo) {
			return ((LocaleInfo) o).locale.equals(locale);
		} else if (o instanceof Locale) {
			return locale.equals(o);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return locale.hashCode();
	}
	
	@Override
	public String toString() {
		return tag;
	}
	
	/**
	 * The preferred set is the given locales plus the language-only forms of the device default
	 * and the speak locale, plus English. Membership is exact Locale equality, so "en_US" counts
	 * as preferred only if it is in the given set.
	 */
	public static class LocaleComparator implements Comparator {
		private final Set<Locale> preferredLocales;
		
		public LocaleComparator (Set<Locale> availableLocales, Context context, TextToSpeech tts) {
			preferredLocales = new HashSet<Locale>(availableLocales);
			preferredLocales.add(new Locale(Locale.getDefault().getLanguage()));
			preferredLocales.add(new Locale(AnnouncerSettings.getSpeakLocale(context, tts).getLanguage()));
			preferredLocales.add(Locale.ENGLISH);
		}
		
		public LocaleComparator (Context context, TextToSpeech tts) {
			this(AnnouncerDatabase.getInstance(context).getEnabledLocales(tts), context, tts);
		}
		
		/**
		 * Preferred locales sort first; two preferred or two non-preferred locales fall back to
		 * display-name order.
		 */
		public int compareWithPreference (LocaleInfo lhs, LocaleInfo rhs) {
			boolean lhsPreferred = preferredLocales.contains(lhs.getLocale());
			boolean rhsPreferred = preferredLocales.contains(rhs.getLocale());
			
			if (lhsPreferred && !rhsPreferred) {
				return -1;
			} else if (rhsPreferred && !lhsPreferred) {
				return 1;
			} else {
				return lhs.compareTag(rhs);
			}
		}
		
		public Set<Locale> getPreferredLocales () {
			return preferredLocales;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareWithPreference((LocaleInfo) lhs, (LocaleInfo) rhs);
		}
	}
}
