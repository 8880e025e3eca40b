/*
 * Manages the download table of a shared database file. The table's creation SQL runs both on
 * create and on every open, under the superclass's mDatabaseLock. getCount opens the database,
 * counts, and closes it again within a single call.
 */
package com.zendavel.common.sqldatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The downloadinfotable of the database, as UploadDatabaseManager manages uploadinfotable.
 */
public class DownloadDatabaseManager extends SQLiteDatabaseManager {

	public DownloadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		synchronized (mDatabaseLock) {
			db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		synchronized (mDatabaseLock) {
			db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
		}
	}

	/**
	 * A null argument drops its filter, and both null counts every row. Returns -1 only when no
	 * cursor comes back.
	 */
	public int getCount(String serverId, String sourceFileName) {
		int resultCount = -1;
		Cursor cursor;
		SQLiteDatabase db = this.getReadableDatabase();
		// Four branches, so each filter is bound as a selection argument only when it is given.
		if (serverId == null && sourceFileName == null) {
			cursor = db.query(DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE, null, null, null, null, null, null);
		} else if (serverId != null && sourceFileName == null) {
			cursor = db.query(DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE, null, "server_id=?", new String[]{serverId}, null, null, null);
		} else if (serverId == null) {
			cursor = db.query(DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE, null, "source_file_name=?", new String[]{sourceFileName}, null, null, null);
		} else {
			cursor = db.query(DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE, null, "server_id=? and source_file_name=?",
					new String[]{serverId, sourceFileName}, null, null, null);
		}
		if (cursor != null) {
			// Counts by fetching the matching rows and taking the cursor's size; getCount("3",
			// null), for example, counts the rows with server_id "3".
			resultCount = cursor.getCount();
			cursor.close();
		}
		db.close();
		return resultCount;
	}
}
