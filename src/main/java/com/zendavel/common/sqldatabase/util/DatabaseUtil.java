/*
 * Static helpers for stored passwords and the DatabaseInterface upgrades. backupTable and
 * restoreRow form a pair: one turns every row into a map of column name to text and empties the
 * table, the other writes one such map back, so a table's rows survive a schema change in a list.
 */
package com.zendavel.common.sqldatabase.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.commons.codec.binary.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Password encoding of stored server profiles, and the row backup used by the DatabaseInterface
 * upgrades.
 */
public class DatabaseUtil {

	/**
	 * Base64-encodes the password when the security version is 1. Null, empty, or another version
	 * returns the input unchanged.
	 */
	public static String passwordEncode(String password, int securityVersion) {
		if (password != null && !password.equals("") && securityVersion == 1) {
			// getBytes uses the default charset, UTF-8 on Android; "admin" becomes "YWRtaW4=",
			// which passwordDecode turns back into "admin".
			return new String(Base64.encodeBase64(password.getBytes()));
		}
		return password;
	}

	/**
	 * Base64-decodes the password when the security version is 1; otherwise the input is returned
	 * unchanged.
	 */
	public static String passwordDecode(String password, int securityVersion) {
		if (password != null && !password.equals("") && securityVersion == 1) {
			return new String(Base64.decodeBase64(password.getBytes()));
		}
		return password;
	}

	/**
	 * Copies every row of the table into rows (each column as text, by column name), then deletes
	 * the rows. Throws if the table cannot be read.
	 */
	public static void backupTable(SQLiteDatabase db, String table, ArrayList<HashMap<String, Object>> rows) {
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, Object> row = new HashMap<String, Object>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
					rows.add(row);
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed before the delete, and the delete runs only after every row is
			// copied, so a failed read leaves the table untouched.
			cursor.close();
		}
		db.delete(table, null, null);
	}

	/** Inserts one backed-up row into the table. */
	public static long restoreRow(SQLiteDatabase db, String table, HashMap<String, Object> row) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> column : row.entrySet()) {
			// Because of the cast, a map must hold only text or null, as backupTable produces.
			// SQLite column affinity turns numeric text back into numbers.
			values.put(column.getKey(), (String) column.getValue());
		}
		return db.insert(table, null, values);
	}
}
