/*
 * Carries the globalvalue rows through a schema upgrade: beforeUpgradeVersion copies them into the
 * caller's list and empties the table, and afterUpgradeVersion inserts each saved row unchanged,
 * so the same list must reach both calls.
 */
package com.zendavel.common.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The globalvalue row (security, database, transfer status and offline file info versions) across
 * a database upgrade: saved and removed before, written back after.
 */
public class GlobalValueDatabase implements DatabaseInterface {
	/**
	 * ServerListDatabase also reads security_version from this table.
	 */
	public final static String TABLENAME_GLOBALVALUE = "globalvalue";

	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		if (db == null || arrayData == null) {
			return false;
		}
		try {
			DatabaseUtil.backupTable(db, TABLENAME_GLOBALVALUE, arrayData);
			return true;
		} catch (Exception e) {
			// Failures are logged and reported as false, and by then the list may already hold
			// some of the rows.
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
			for (HashMap<String, Object> row : arrayData) {
				DatabaseUtil.restoreRow(db, TABLENAME_GLOBALVALUE, row);
			}
			return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
}
