/*
 * Server profiles in the serverlist table, selected by unique_id, group_uid or the TV remote flag.
 * The inserts always set time_used and the updates set it on request. It is the sort key of the
 * full list and of the TV remote query, so the most recently stamped server comes first.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.util.HelperUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The serverlist table of the database (created by SQLiteDatabaseManager). Rows are keyed by
 * unique_id; time_used holds the last access time. Write methods open and close the database on
 * each call; cursor queries leave it open for the caller, who closes this manager.
 */
public class ServerListDatabaseManager extends SQLiteDatabaseManager {
	private static final String TABLE = "serverlist";

	public ServerListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/** All servers, most recently used first. */
	public Cursor query() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE, null, null, null, null, null, "time_used DESC");
	}

	/**
	 * The server id used here is the unique_id, not the _id row number.
	 */
	public Cursor query(String serverId) {
		return queryByUniqueId(serverId);
	}

	public Cursor queryByUniqueId(String uniqueId) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE, null, "unique_id=?", new String[]{uniqueId}, null, null, null);
	}

	public Cursor queryByGroupUID(String groupUID) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE, null, "group_uid=?", new String[]{groupUID}, null, null, null);
	}

	public Cursor queryTVRemoteServer() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE, null, "tv_remote_devices=?", new String[]{"1"}, null, null, "time_used DESC");
	}

	/** Adds one entry per server to arrayData, with its "_id" and "unique_id" as text. */
	public void queryAllServerUniqueID(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		// Uses the caller's open database and leaves it open. Values are read as text, which lets
		// TransferDatabase match them with equals against the backed-up server_id strings.
		Cursor cursor = db.query(TABLE, new String[]{"_id", "unique_id"}, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, Object> serverData = new HashMap<String, Object>();
					serverData.put("_id", cursor.getString(0));
					serverData.put("unique_id", cursor.getString(1));
					// Appends without clearing, so a reused list keeps its earlier entries.
					arrayData.add(serverData);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/** Inserts a server with the current time as time_used. */
	public void insert(ContentValues values) {
		insert(values, HelperUtil.getDateTimeNow());
	}

	/** Inserts a server with the given time_used. */
	public void insert(ContentValues values, String timeUsed) {
		// Writes into the caller's ContentValues, so the stamp stays in that object after the call
		// and replaces any time_used it already held.
		values.put("time_used", timeUsed);
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE, null, values);
		db.close();
	}

	/** With dateTimeUpdate, time_used is set to the current time in the caller's values. */
	public void update(ContentValues values, String uniqueId, boolean dateTimeUpdate) {
		if (dateTimeUpdate)
			values.put("time_used", HelperUtil.getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		// Every row with that unique_id is updated; when no row matches, nothing changes and no
		// error is raised.
		db.update(TABLE, values, "unique_id=?", new String[]{uniqueId});
		db.close();
	}

	public void updateByGroupUID(ContentValues values, String groupUID, boolean dateTimeUpdate) {
		if (dateTimeUpdate)
			values.put("time_used", HelperUtil.getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		// Updates all servers of the group at once, and all get the same stamp when dateTimeUpdate
		// is set.
		db.update(TABLE, values, "group_uid=?", new String[]{groupUID});
		db.close();
	}

	public void delete(String uniqueId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row with that unique_id; an unknown id changes nothing.
		db.delete(TABLE, "unique_id=?", new String[]{uniqueId});
		db.close();
	}

	public void deleteByGroupUID(String groupUID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every server of the group in one statement.
		db.delete(TABLE, "group_uid=?", new String[]{groupUID});
		db.close();
	}

	/** Number of stored servers, or 0 when the table cannot be read. */
	public int getServerListDataCount() {
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// Only _id is selected, since only the row count is needed.
		Cursor cursor = db.query(TABLE, new String[]{"_id"}, null, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		db.close();
		return count;
	}
}
