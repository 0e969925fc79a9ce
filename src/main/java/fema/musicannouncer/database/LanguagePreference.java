/*
 * Holds one language's voice settings (pitch, speed, country variant and enabled flag) and moves
 * them between the LanguagePreference table and VoiceManager. The reader builds an instance from a
 * cursor row, and the setters change fields only in memory. applyPreference saves the object,
 * invalidates the VoiceManager locale cache and, for the current speaking language, calls
 * synthesizeCache. The locale is fixed for the object's life.
 */
package fema.musicannouncer.database;

import android.content.Context;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;

import fema.musicannouncer.VoiceManager;
import fema.musicannouncer.settings.AnnouncerSettings;

import java.util.Locale;

public class LanguagePreference {
	public static class LanguagePreferenceReader {
		/**
		 * The locale is built from the language code alone. A NULL enabled column fails when
		 * unboxed, and findLanguagePreference catches that.
		 */
		public LanguagePreference read(Cursor cursor, Object... parameters)
			throws Exception {
			return new LanguagePreference(
				new Locale(DatabaseHelper.getString(cursor, "langCode")),
				DatabaseHelper.getFloat(cursor, "voicePitch"),
				DatabaseHelper.getFloat(cursor, "voiceSpeed"),
				DatabaseHelper.getString(cursor, "countryVariant"),
				DatabaseHelper.getBooleanColumn(cursor, "enabled"));
		}
	}

	/**
	 * Pitch 1, speed 1, no variant and disabled. Nothing is written to the database.
	 */
	public static LanguagePreference createDefault(Locale locale) {
		return new
			LanguagePreference(locale, 1f, 1f, null, false);
	}

	public LanguagePreference(Locale locale, float pitch, float speed,
	                          String countryVariant, boolean enabled) {
		this.locale = locale;
		this.pitch = pitch;
		this.speed = speed;
		this.countryVariant = countryVariant;
		this.enabled = enabled;
	}

	private final Locale locale;
	private float pitch;
	private float speed;
	private String countryVariant;
	private boolean enabled;

	public Locale getLocale() {
		return locale;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void deletePreference(Context context) {
		// Removes the stored row for this language only; this object keeps its values.
		AnnouncerDatabase.getInstance(context).deleteLanguagePreferenceFor(locale);
	}

	public void applyPreference(final Context context, TextToSpeech tts) {
		final AnnouncerDatabase database = AnnouncerDatabase.getInstance(context);
		// Saving comes before the cache steps. Only languages are compared below, so an en_US
		// preference matches an en_GB speaking locale.
		database.saveLanguagePreference(this);
		VoiceManager.invalidateLocaleCache(context, getLocale());
		if (getLocale().getLanguage().equals(
			AnnouncerSettings.getSpeakLocale(context, tts).getLanguage()))
			VoiceManager.synthesizeCache(context, tts, getLocale());
	}

	public void setCountryVariant(String country) {
		this.countryVariant = country;
	}

	public float getPitch() {
		return pitch;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public String getCountryVariant() {
		return countryVariant;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
