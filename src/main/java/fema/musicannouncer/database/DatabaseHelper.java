/*
 * Base for the app's SQLite helpers: it keeps one lazily opened writable connection per helper and
 * offers static helpers that read cursor columns by name and bind nullable values. Subclasses
 * supply the schema through SQLiteOpenHelper's onCreate and onUpgrade, and run their queries
 * through getDatabase.
 */
package fema.musicannouncer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public abstract class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * NULL gives null, 1 gives true, and any other integer, such as 2, gives false.
	 */
	static public Boolean getNullableBoolean(Cursor cursor, int
		columnIndex) {
		if (cursor.isNull(columnIndex))
			return null;
		else
			return cursor.getInt(columnIndex) == 1;
	}

	/**
	 * The name must be a column the query selected; getColumnIndex returns -1 otherwise.
	 */
	public static String getString(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	public static void bindNullableString(SQLiteStatement statement, String
		value, int index) {
		if (value != null)
			statement.bindString(index, value);
		else
			statement.bindNull(index);
	}

	public static long getLong(Cursor cursor, String columnName) {
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}

	public static float getFloat(Cursor cursor, String
		columnName) {
		return cursor.getFloat(cursor.getColumnIndex(columnName));
	}

	public static Boolean getBooleanColumn(Cursor cursor, String columnName) {
		return getNullableBoolean(cursor, cursor.getColumnIndex(columnName));
	}

	private SQLiteDatabase database;
	protected final Context context;

	public DatabaseHelper(Context context, String database, int version) {
		super(context.getApplicationContext(), database, null, version);
		// The application context is kept so the helper does not hold a short-lived activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent callers share one connection. A connection found closed is
	 * replaced with a new writable one.
	 */
	synchronized public SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			if (database != null)
				database.close();
			database = getWritableDatabase();
		}
		return database;
	}
}
