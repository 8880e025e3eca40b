/*
 * Base of the per-table transfer upgrades. A subclass names its table and passes the server list,
 * one entry per server with "_id" and "unique_id". That same list serves every row of
 * afterUpgradeVersion, and backup and restore go through DatabaseUtil.
 */
package com.zendavel.common.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared upgrade of the download and upload tables: the rows are saved and removed, then written
 * back with each server_id that names a server's row id replaced by that server's unique id.
 */
abstract class TransferDatabase implements DatabaseInterface {
	private final String mTable;
	/**
	 * The list is held by reference, not copied; a null list skips the remapping and restores rows
	 * unchanged.
	 */
	private final ArrayList<HashMap<String, Object>> mServerData;

	TransferDatabase(String table, ArrayList<HashMap<String, Object>> serverData) {
		mTable = table;
		mServerData = serverData;
	}

	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		if (db == null || arrayData == null) {
			return false;
		}
		try {
			DatabaseUtil.backupTable(db, mTable, arrayData);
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
			for (HashMap<String, Object> row : arrayData) {
				Object serverId = row.get("server_id");
				if (serverId != null && mServerData != null) {
					for (HashMap<String, Object> server : mServerData) {
						// Both sides are text, e.g. server_id "3" matches _id "3" and takes that
						// server's unique_id. The first match wins, entries without a unique_id
						// are passed over, and an unmatched server_id stays as it was.
						if (serverId.equals(server.get("_id")) && server.get("unique_id") != null) {
							row.put("server_id", server.get("unique_id"));
							break;
						}
					}
				}
				DatabaseUtil.restoreRow(db, mTable, row);
			}
			return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
}
