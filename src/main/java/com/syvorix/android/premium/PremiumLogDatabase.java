/*
 * SQLite helper for a single-table log database at version 1, held as one static instance. Inserts
 * reuse one lazily compiled statement and rebind its three parameters on each call, while
 * deleteOldLogs removes rows older than a given age.
 */
package com.syvorix.android.premium;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvorix.android.core.app.BaseApplication;

import org.threeten.bp.Duration;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PremiumLogDatabase extends SQLiteOpenHelper {

    /**
     * Created when the class initialises, so BaseApplication.getInstance() must already succeed;
     * otherwise it throws IllegalStateException.
     */
    public static final PremiumLogDatabase instance = new PremiumLogDatabase();

    private static final Lazy<SQLiteStatement> insertStatement = LazyKt.lazy(InsertStatementHolder.INSTANCE);


    private PremiumLogDatabase() {
        super(BaseApplication.getInstance(), "PremiumLog.db", null, 1);
    }


    public final void deleteOldLogs(Duration d) {
        PremiumLogger.INSTANCE.log("LogDB", "Cleaning old logs...");
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("DELETE FROM Log WHERE time < ?");
        // The cutoff is now minus the age: with a three-day duration (259,200,000 ms) and now at
        // 300,000,000 ms, rows with time below 40,800,000 are deleted.
        statement.bindLong(1, System.currentTimeMillis() - d.toMillis());
        int deleted = statement.executeUpdateDelete();
        statement.close();
        PremiumLogger.INSTANCE.log("LogDB", deleted + " old logs cleaned");
    }

    /**
     * Synchronized because every caller shares the one compiled statement; without it, two
     * concurrent calls could mix the bound parameters of two entries.
     */
    public final synchronized void insertLog(String scope, String log, long time) {
        SQLiteStatement statement = insertStatement.getValue();
        statement.bindLong(1, time);
        if (scope == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, scope);
        }
        statement.bindString(3, log);
        statement.executeInsert();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Log(time INTEGER NOT NULL, scope TEXT, message TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
