/*
 * Stores per-language voice settings and per-song language labels in two SQLite tables, using the
 * shared connection from DatabaseHelper. LanguagePreference rows are keyed by bare language code,
 * so each language holds one pitch, speed, country variant and enabled flag. Exceptions rows are
 * keyed by song title plus artist. recordPlay creates or refreshes a row on each play,
 * updateException writes the user's label, and unlabeled rows form a review queue ordered by
 * reviewQueueWeight, then by most recent play. getEnabledLocales reads the enabled languages and,
 * when none are enabled, seeds them from getDefaultLocales through setEnabledLanguages.
 */
package fema.musicannouncer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.speech.tts.TextToSpeech;

import fema.musicannouncer.settings.AnnouncerSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnnouncerDatabase extends DatabaseHelper {
	/**
	 * Created lazily by getInstance and built on the application context, so it can outlive the
	 * activity that first asked for it.
	 */
	private static AnnouncerDatabase instance = null;

	/**
	 * Later calls return the same object and ignore the context they pass.
	 */
	public static AnnouncerDatabase getInstance(Context context) {
		if (instance == null)
			instance = new AnnouncerDatabase(context.getApplicationContext());
		return instance;
	}

	/**
	 * Schema version 1 of the file "database.db". Changing the version runs onUpgrade, which
	 * defines no migration steps.
	 */
	public AnnouncerDatabase(Context context) {
		super(context, "database.db", 1);
	}

	/**
	 * Looks up by bare language code, and the primary key allows at most one row. Returns
	 * thatDefault when no row exists or when the row cannot be turned into a preference.
	 */
	public LanguagePreference findLanguagePreference(String locale,
	                                                 LanguagePreference thatDefault) {
		Cursor cursor = getDatabase().rawQuery(
			"SELECT langCode, voicePitch, voiceSpeed, countryVariant, enabled" +
				" FROM LanguagePreference WHERE langCode=?", new
				String[]{locale});
		LanguagePreference preference;
		if (cursor.moveToNext())
		// Reading the row may throw
			try {
				// A NULL enabled column would unbox to a NullPointerException in the constructor;
				// that also lands in the catch and falls back to thatDefault.
				preference = new LanguagePreference.LanguagePreferenceReader()
						.read(cursor);
			} catch (Exception e) {
				preference = thatDefault;
			}
		else
			preference = thatDefault;
		cursor.close();
		return preference;
	}


	public LanguagePreference getLanguagePreference(Locale locale) {
		return getLanguagePreferenceOrDefault(locale,
			LanguagePreference.createDefault(locale));
	}

	public LanguagePreference getLanguagePreferenceOrDefault(Locale locale,
	                                                         LanguagePreference
		                                                         thatDefault) {
		// Only the language part is used, so a Locale of en_US looks up the row "en".
		return findLanguagePreference(locale.getLanguage(), thatDefault);
	}

	/**
	 * Also writes to the table: on a database with no enabled rows, the first call stores the
	 * default locales. Returned locales carry a language only, with no country.
	 */
	public Set<Locale> getEnabledLocales(TextToSpeech tts) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		Set<Locale> result;
		try {
			cursor = db.rawQuery("SELECT langCode FROM LanguagePreference " +
				"WHERE enabled=1", null);
			if (cursor.moveToNext()) {
				// Sized from the row count, because every row returned by the query is added.
				result = new HashSet<Locale>(cursor.getCount());
				do {
					result.add(new Locale(cursor.getString(0)));
				} while (cursor.moveToNext());
			} else
				result = new HashSet<Locale>(0);
			if (result.isEmpty()) {
				// No locale enabled: fall back to the defaults and store them
				result.addAll(getDefaultLocales(tts));
				// Persisting the defaults means the next call finds them through the query instead
				// of recomputing them.
				setEnabledLocales(result);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/** Returns the set of locales that should be enabled by default*/
	public Set<Locale> getDefaultLocales(TextToSpeech tts) {
		Set<Locale> result = new HashSet<Locale>();
		// Reduced to its language part so it matches the stored keys. Being a set, it merges
		// duplicates: with a device language of "en", a speaking language of "en" and ENGLISH, the
		// result holds one locale.
		result.add(new Locale(Locale.getDefault().getLanguage()));
		result.add(new Locale(AnnouncerSettings.getSpeakLocale(context, tts).getLanguage()));
		result.add(Locale.ENGLISH);
		return result;
	}

	/**
	 * REPLACE removes any existing row with the same langCode before inserting, so all five
	 * columns are overwritten. If anything throws before setTransactionSuccessful, endTransaction
	 * rolls the transaction back.
	 */
	public void saveLanguagePreference(LanguagePreference preference) {
		SQLiteDatabase db = getDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement statement = db.compileStatement(
				"REPLACE INTO LanguagePreference(langCode, voicePitch, voiceSpeed, " +
					"countryVariant, enabled) VALUES(?,?,?,?,?)");
			// Stores only the language; the country is kept in the separate countryVariant column.
			statement.bindString(1, preference.getLocale().getLanguage());
			statement.bindDouble(2, preference.getPitch());
			statement.bindDouble(3, preference.getSpeed());
			// A null variant is bound as SQL NULL, because SQLiteStatement.bindString rejects
			// null.
			DatabaseHelper.bindNullableString(statement, preference.getCountryVariant(), 4);
			statement.bindLong(5, preference.isEnabled() ? 1 : 0);
			statement.executeInsert();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Matches the bare language code; deleting a code that has no row changes nothing.
	 */
	public void deleteLanguagePreference(String locale) {
		getDatabase().execSQL("DELETE FROM LanguagePreference " +
			"WHERE langCode=?", new String[]{locale});
	}

	/**
	 * Sets the weight to one more than the current maximum in the table, which moves the song to
	 * the back of the review queue. Example: weights 0, 0 and 3 give this song 4. Nothing changes
	 * if the song has no row.
	 */
	public void incrementReviewWeight(String songTitle, String artistName) {
		getDatabase().execSQL("UPDATE Exceptions SET reviewQueueWeight=" +
			"(SELECT MAX(reviewQueueWeight)+1 FROM Exceptions) WHERE " +
			"songTitle = ? AND artistName = ?", new Object[]{songTitle, artistName});
	}

	public void recordPlay(String songTitle, String artistName, String albumName) {
		// Creates the row on first play, with a NULL label and weight 0. An existing title/artist
		// pair is left untouched here.
		getDatabase().execSQL("INSERT OR IGNORE INTO Exceptions(songTitle, " +
			"artistName, albumName, lastPlayTime) VALUES(?,?,?,?)", new
			Object[]{songTitle, artistName, albumName,
			System.currentTimeMillis()});
		// Refreshes the play time and album for both new and existing rows. The same title by
		// another artist is a separate row.
		getDatabase().execSQL("UPDATE Exceptions SET lastPlayTime=?, albumName=?" +
				" WHERE songTitle = ?" +
				" AND artistName = ?",
			new Object[]{System.currentTimeMillis(), albumName, songTitle, artistName});
	}

	/**
	 * A null langCode puts the song back among the unlabeled rows. enabled maps null to NULL, true
	 * to 1 and false to 0. Play time and weight are not touched.
	 */
	public void updateException(String songTitle, String artistName,
	                            String albumName,
	                            String langCode,
	                            Boolean enabled) {
		getDatabase().execSQL("UPDATE Exceptions SET langCode = ?, " +
			"enabled=?, albumName=? WHERE songTitle = ? AND artistName = ?",
			new Object[]{langCode, (enabled == null ? null : (enabled ?
				1 : 0)), albumName, songTitle, artistName});
	}

	/**
	 * en_US and en_GB both collapse to "en", so the stored set can be smaller than the input.
	 */
	public void setEnabledLocales(Set<Locale> result) {
		HashSet<String> enabled = new HashSet<String>(result.size());
		for (Locale locale : result)
			enabled.add(locale.getLanguage());
		setEnabledLanguages(enabled);
	}

	/**
	 * Returns null when no row matches the pair.
	 */
	public SongException findException(String songTitle, String artistName) {
		Cursor cursor = getDatabase().rawQuery("SELECT * FROM Exceptions WHERE songTitle=? AND artistName=?", new String[]{songTitle, artistName});
		SongException result = null;
		if (cursor.moveToFirst())
			result = new
				SongException.SongExceptionReader().read(cursor);
		cursor.close();
		return result;
	}

	/**
	 * The query has no ORDER BY, so row order is not defined. Rows that fail to read are logged
	 * and skipped, so the list can be shorter than the table.
	 */
	public List<SongException> getExceptions() {
		Cursor cursor = null;
		List<SongException> result;
		try {
			cursor = getDatabase().rawQuery("SELECT * FROM Exceptions", null);
			result = new ArrayList<SongException>(cursor.getCount());
			if (cursor.moveToFirst()) {
				SongException.SongExceptionReader read =
					new SongException.SongExceptionReader();
				do {
					try {
						result.add(read.read(cursor));
					} catch (Exception e) {
						e.printStackTrace();
						// Very strange. Skip it
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public void deleteLanguagePreferenceFor(Locale locale) {
		deleteLanguagePreference(locale.getLanguage());
	}

	/**
	 * After this single transaction, exactly the given codes are enabled, and an empty set
	 * disables all of them. New codes get column defaults: pitch 1, speed 1, no variant.
	 */
	public void setEnabledLanguages(Set<String> enabled) {
		SQLiteDatabase db = getDatabase();
		try {
			db.beginTransaction();
			// Must run before the loop so that languages missing from the set end up disabled.
			db.execSQL("UPDATE LanguagePreference SET enabled = 0");
			// Insert new
			SQLiteStatement ins = db.compileStatement("INSERT OR IGNORE INTO LanguagePreference(langCode, enabled) VALUES(?,1)");
			SQLiteStatement upd = db.compileStatement("UPDATE LanguagePreference SET enabled=1 WHERE langCode=?");
			for (String locale : enabled) {
				// Both compiled statements are reused by rebinding. For a code that already
				// exists, the insert is ignored and the update enables it; for a new code, the
				// update matches the row just inserted with enabled=1.
				ins.bindString(1, locale);
				ins.executeInsert();
				upd.bindString(1, locale);
				upd.executeUpdateDelete();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Exceptions
	public SongException findNextUnlabeledException() {
		// Lowest weight first, with ties going to the most recently played song. Example: weight 0
		// played yesterday, weight 0 played today and weight 2 gives today's song. Returns null
		// once every row has a label.
		Cursor cursor = getDatabase().rawQuery("SELECT * FROM Exceptions WHERE " +
				"langCode IS NULL ORDER BY reviewQueueWeight, lastPlayTime DESC LIMIT 1",
			null);
		SongException result = null;
		if (cursor.moveToFirst()) {
			SongException.SongExceptionReader read =
				new
					SongException.SongExceptionReader();
			result = read.read(cursor);
		}
		cursor.close();
		return result;
	}

	public boolean hasExceptions() {
		// True if any row exists, labeled or not.
		Cursor cursor = getDatabase().rawQuery("SELECT * FROM Exceptions LIMIT 1",
			null);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public int countUnlabeledExceptions() {
		// COUNT(*) yields one row even on an empty table, so the exception path runs only if the
		// cursor returns no row.
		Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM Exceptions WHERE langCode IS NULL", null);
		if (cursor.moveToFirst()) {
			int result = cursor.getInt(0);
			cursor.close();
			return result;
		}
		cursor.close();
		throw new IllegalStateException("Query error... strange");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Pitch and speed default to 1, so rows created by setEnabledLanguages get a neutral
		// voice.
		db.execSQL("CREATE TABLE LanguagePreference(" +
			"langCode TEXT PRIMARY KEY," +
			"voicePitch REAL NOT NULL DEFAULT 1," +
			"voiceSpeed REAL NOT NULL DEFAULT 1," +
			"countryVariant TEXT DEFAULT NULL," +
			"enabled INTEGER DEFAULT 0)");

		// A NULL langCode marks a song as unlabeled and a NULL enabled marks no choice made; the
		// key is the title/artist pair.
		db.execSQL("CREATE TABLE Exceptions(" +
			"songTitle TEXT NOT NULL," +
			"artistName TEXT NOT NULL," +
			"albumName TEXT DEFAULT NULL," +
			"langCode TEXT DEFAULT NULL," +
			"enabled INTEGER DEFAULT NULL," +
			"lastPlayTime INTEGER NOT NULL," +
			"reviewQueueWeight INTEGER NOT NULL DEFAULT 0," +
			"PRIMARY KEY(songTitle, artistName))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
