/*
 * Upgrade hook for one table: the caller passes the same arrayData list to beforeUpgradeVersion
 * and then to afterUpgradeVersion, and the rows cross the schema change through that list.
 */
package com.zendavel.common.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table that keeps its rows across a version upgrade: beforeUpgradeVersion saves them into
 * arrayData, afterUpgradeVersion writes them back.
 */
public interface DatabaseInterface {
	boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData);

	boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData);
}
