/*
 * Base for the app's SQLiteOpenHelper subclasses. Its own create and upgrade hooks only log the
 * database name and the version step, e.g. "3 -> 4", and leave all schema work to the subclasses.
 */
package com.zendavel.common.sqldatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.debugtools.DebugLog;

/**
 * Base helper of the databases that each hold their own tables. Subclasses create and upgrade
 * their tables after calling super, and serialize on the shared mDatabaseLock.
 */
public class SQLiteOpenHelperManager extends SQLiteOpenHelper {

	/**
	 * It is static, so every helper instance and subclass shares one lock object rather than
	 * having one per database.
	 */
	protected static volatile Object mDatabaseLock = new Object();

	public SQLiteOpenHelperManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLog.log("onCreate() called: " + getDatabaseName());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.log("onUpgrade() called: " + getDatabaseName() + " " + oldVersion + " -> " + newVersion);
	}
}
