/*
 * Binds TransferDatabase's upgrade handling to the download table. It reuses
 * QfileDatabaseManager's table name and creation SQL, so both classes refer to a single
 * definition.
 */
package com.zendavel.common.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qfilehd.common.database.QfileDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Download tasks across the transfer status upgrade: their server_id is moved from the server's
 * row id to its unique id.
 */
public class DownloadDatabase extends TransferDatabase {
	/**
	 * Aliases of the QfileDatabaseManager constants, which DownloadDatabaseManager also uses to
	 * create the table.
	 */
	public static final String TABLENAME_DOWNLOADINFOTABLE = QfileDatabaseManager.DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE;
	public static final String CREATE_TABLE_SQL = QfileDatabaseManager.DownloadDatabase.CREATE_TABLE_SQL;

	/** serverData: one entry per server with its "_id" and "unique_id". */
	public DownloadDatabase(ArrayList<HashMap<String, Object>> serverData) {
		super(TABLENAME_DOWNLOADINFOTABLE, serverData);
	}
}
