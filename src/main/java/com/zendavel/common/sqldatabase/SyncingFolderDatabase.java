/*
 * Copies SyncingFolderTable across a schema upgrade through the DatabaseInterface hooks.
 * beforeUpgradeVersion reads every row into the shared list of maps, newest time_used first, then
 * drops the table. afterUpgradeVersion inserts each saved map back, so the table must exist again
 * by then, which CREATE_TABLE_SQL provides. The same list has to be passed to both calls, in that
 * order.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncingFolderDatabase extends Object implements DatabaseInterface {
	public final static String COLUMNNAME_ID = "_id";
	public final static String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
	public final static String COLUMNNAME_SYNCING_FOLDER_NAME = "syncing_folder_name";
	public final static String COLUMNNAME_SYNCING_FOLDER_PATH = "syncing_folder_path";
	public final static String COLUMNNAME_TIMEUSED = "time_used";
	public final static String TABLENAME_SYNCING_FOLDER_TABLE = "SyncingFolderTable";
	/**
	 * Every column except _id is NOT NULL, which is why afterUpgradeVersion puts an empty string
	 * for any missing value.
	 */
	public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SYNCING_FOLDER_TABLE + " (" +
											COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
											COLUMNNAME_SERVER_UNIQUEID + " text not null, " +
											COLUMNNAME_SYNCING_FOLDER_NAME + " text not null, " + 
											COLUMNNAME_SYNCING_FOLDER_PATH + " text not null, " +
											COLUMNNAME_TIMEUSED + " DATETIME not null);";
	
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db,
			ArrayList<HashMap<String, Object>> arrayData) {
		// Returns true only when the read and the drop both succeed. It is false for null
		// arguments or any exception, and then the list may hold only some of the rows and the
		// table may still exist.
		boolean result = false;
		if(db != null && arrayData != null){
			Cursor folderCursor = null;
			try {
				// Descending time_used puts the newest folder first in the list.
				// afterUpgradeVersion inserts in list order, so the newest folder gets the lowest
				// new _id.
				folderCursor = db.query(TABLENAME_SYNCING_FOLDER_TABLE, null, null, null, null, null,	COLUMNNAME_TIMEUSED + " DESC");
				if(folderCursor != null && folderCursor.moveToFirst()){
					do {
						HashMap<String, Object> folderUnit = new HashMap<String, Object>();
						String id = "";
						String folderName = "";
						String folderPath = "";
						String timeUsed = "";
						String serverUniqueID = "";
						
						// Each column is looked up before it is read, so a table from an older
						// schema that lacks a column still copies. A missing column is simply left
						// out of the map.
						if(folderCursor.getColumnIndex(COLUMNNAME_ID) != -1){
							id = folderCursor.getString(folderCursor.getColumnIndex(COLUMNNAME_ID));
							folderUnit.put(COLUMNNAME_ID, id);
						}
						if(folderCursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID) != -1){
							serverUniqueID = folderCursor.getString(folderCursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID));
							folderUnit.put(COLUMNNAME_SERVER_UNIQUEID, serverUniqueID);	
						}else{
							// When there is no server_unique_id column, the row's _id string is
							// saved under that key instead. It is "" if _id is missing as well.
							folderUnit.put(COLUMNNAME_SERVER_UNIQUEID, id);
						}
						if(folderCursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_NAME) != -1){
							folderName = folderCursor.getString(folderCursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_NAME));
							folderUnit.put(COLUMNNAME_SYNCING_FOLDER_NAME, folderName);
						}
						if(folderCursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_PATH) != -1){
							folderPath = folderCursor.getString(folderCursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_PATH));
							folderUnit.put(COLUMNNAME_SYNCING_FOLDER_PATH, folderPath);
						}
						if(folderCursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1){
							timeUsed = folderCursor.getString(folderCursor.getColumnIndex(COLUMNNAME_TIMEUSED));
							folderUnit.put(COLUMNNAME_TIMEUSED, timeUsed);
						}
						
						arrayData.add(folderUnit);
						folderCursor.moveToNext();
					} while (folderCursor.isAfterLast() == false);
				}
				// The table is dropped even when it had no rows, and the drop is what lets the
				// caller recreate it with the current schema.
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SYNCING_FOLDER_TABLE);
				result = true;
			} catch (Exception e) {
				DebugLog.log(e);
			}finally{
				if(folderCursor != null){
					folderCursor.close();
				}
			}
		}
		return result;
	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db,
			ArrayList<HashMap<String, Object>> arrayData) {
		boolean result = false;
		if(db != null && arrayData != null && arrayData != null){
			try {
				// An empty list inserts nothing and returns false, even though nothing failed.
				if(arrayData.size() > 0){
					int i = 0;
					do {
						// A key that is missing or null becomes "", which satisfies NOT NULL. A
						// value that is not a String throws ClassCastException, which is caught
						// and logged, and the remaining rows are not inserted.
						HashMap<String, Object> addressUnit = arrayData.get(i);
						ContentValues folderValue = new ContentValues();
						String serverUniqueID = "";
						String folderName = "";
						String folderPath = "";
						String timeUsed = "";
						
						if(addressUnit.get(COLUMNNAME_SERVER_UNIQUEID) != null){
							serverUniqueID = (String)addressUnit.get(COLUMNNAME_SERVER_UNIQUEID);
						}
						folderValue.put(COLUMNNAME_SERVER_UNIQUEID, serverUniqueID);
						
						if(addressUnit.get(COLUMNNAME_SYNCING_FOLDER_NAME) != null){
							folderName = (String)addressUnit.get(COLUMNNAME_SYNCING_FOLDER_NAME);
						}
						folderValue.put(COLUMNNAME_SYNCING_FOLDER_NAME, folderName);
						
						if(addressUnit.get(COLUMNNAME_SYNCING_FOLDER_PATH) != null){
							folderPath = (String)addressUnit.get(COLUMNNAME_SYNCING_FOLDER_PATH);
						}
						folderValue.put(COLUMNNAME_SYNCING_FOLDER_PATH, folderPath);
						
						if(addressUnit.get(COLUMNNAME_TIMEUSED) != null){
							timeUsed = (String)addressUnit.get(COLUMNNAME_TIMEUSED);
						}
						folderValue.put(COLUMNNAME_TIMEUSED, timeUsed);

						// _id is not copied, so the restored rows get new autoincrement ids. A
						// failed insert is not detected here.
						db.insert(TABLENAME_SYNCING_FOLDER_TABLE, null, folderValue);
						i++;
					} while (i < arrayData.size());
					result = true;
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		return result;
	}
}
