/*
 * Manages the single autologinserver table in a database that other managers also open. Schema
 * statements run under the superclass's mDatabaseLock. insert and update open and close the
 * database per call. query leaves the database open because its cursor still reads from it, so the
 * caller must close that cursor.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The autologinserver table: a single row whose AutoLoginID names the server to log in to
 * automatically.
 */
public class AutoLoginServerDatabaseManager extends SQLiteDatabaseManager {
	private static final String TABLE = "autologinserver";
	/**
	 * "if not exists" makes the repeated run in onOpen harmless once the table is there.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE
			+ " (_id INTEGER primary key autoincrement, AutoLoginID text not null);";

	public AutoLoginServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		synchronized (mDatabaseLock) {
			db.execSQL(CREATE_TABLE_SQL);
		}
	}

	/**
	 * Also creates the table on every open, for a database file first created by another
	 * manager.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		synchronized (mDatabaseLock) {
			db.execSQL(CREATE_TABLE_SQL);
		}
	}

	public Cursor query() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns every row and column; closing the cursor is the caller's job.
		return db.query(TABLE, null, null, null, null, null, null);
	}

	public void insert(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE, null, values);
		db.close();
	}

	public void update(ContentValues values, String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// id is the row's _id as text; rows with no match are left unchanged.
		db.update(TABLE, values, "_id=?", new String[]{id});
		db.close();
	}
}
