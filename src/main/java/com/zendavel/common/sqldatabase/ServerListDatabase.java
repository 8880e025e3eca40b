/*
 * Carries the serverlist table through an upgrade with the shared backup helpers and patches each
 * row as it is written back. The security version is read from globalvalue once, when
 * afterUpgradeVersion starts, so what that table holds at that moment decides whether every
 * password in the batch is encoded.
 */
package com.zendavel.common.sqldatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The serverlist rows across a security or database version upgrade. They are saved and removed,
 * then written back: a row with an empty unique_id gets its _id as unique id, and while the stored
 * security version is still 0 the plain passwords are encoded for security version 1.
 */
public class ServerListDatabase implements DatabaseInterface {
	public final static String TABLENAME_SERVERLIST = "serverlist";

	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		if (db == null || arrayData == null) {
			return false;
		}
		try {
			DatabaseUtil.backupTable(db, TABLENAME_SERVERLIST, arrayData);
			return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		if (db == null || arrayData == null) {
			return false;
		}
		try {
			// An empty or unreadable globalvalue table also counts as version 0, so passwords are
			// encoded in that case too.
			boolean encodePassword = getSecurityVersion(db) == 0;
			for (HashMap<String, Object> row : arrayData) {
				Object uniqueId = row.get("unique_id");
				// Only rows that had a unique_id column are touched, e.g. a row with _id "7" and
				// unique_id "" is restored with unique_id "7".
				if (row.containsKey("unique_id") && (uniqueId == null || uniqueId.equals(""))) {
					row.put("unique_id", row.get("_id"));
				}
				if (encodePassword) {
					row.put("login_password", DatabaseUtil.passwordEncode((String) row.get("login_password"), 1));
				}
				DatabaseUtil.restoreRow(db, TABLENAME_SERVERLIST, row);
			}
			return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	private int getSecurityVersion(SQLiteDatabase db) {
		int version = 0;
		Cursor cursor = null;
		try {
			cursor = db.query(GlobalValueDatabase.TABLENAME_GLOBALVALUE, new String[]{"security_version"}, null, null, null, null, null);
			// Only the first row is read; when the table has no rows the version stays 0.
			if (cursor.moveToFirst()) {
				version = cursor.getInt(0);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return version;
	}
}
