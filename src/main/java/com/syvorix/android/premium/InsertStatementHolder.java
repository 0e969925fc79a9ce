/*
 * Zero-argument function that compiles the log insert statement against the writable log database.
 * PremiumLogDatabase wraps it in a lazy value, so compilation happens on the first insert and the
 * statement is then reused.
 */
package com.syvorix.android.premium;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InsertStatementHolder extends Lambda implements Function0 {
	public static final InsertStatementHolder INSTANCE;

	@Override
	public Object invoke() {
		return compileInsertStatement();
	}

	public final SQLiteStatement compileInsertStatement() {
		SQLiteDatabase database = PremiumLogDatabase.instance.getWritableDatabase();
		return database.compileStatement("INSERT INTO Log(time, scope, message) VALUES (?, ?, ?)");
	}

	static {
		INSTANCE = new InsertStatementHolder();
	}

	InsertStatementHolder() {
		super(0);
	}
}
