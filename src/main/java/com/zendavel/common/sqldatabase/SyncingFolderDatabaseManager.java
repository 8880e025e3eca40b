/*
 * Keeps SyncingFolderTable in its own database, using the schema from SyncingFolderDatabase, and
 * gives delete, insert, update and query calls keyed by server id and folder name. Insert, and
 * update unless told otherwise, stamp time_used with the current local time. Every query sorts
 * newest time_used first, so the most recently used folders come first. Write calls close the
 * database, while cursor-returning queries leave it open for the caller to close the cursor.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncingFolderDatabaseManager extends SQLiteOpenHelperManager {
	public final static String DATABASENAME_SYNCING_FOLDER_INFO = "syncing_folder_info_db";
	public final static int DATABASEVERSION_SYNCING_FOLDER_INFO = 1;
	
	private static final String TABLE = "SyncingFolderTable";
    private static final String SERVER_UNIQUE_ID = "server_unique_id";
    private static final String FOLDER_NAME = "syncing_folder_name";
    private static final String FOLDER_PATH = "syncing_folder_path";
    private static final String TIME_USED = "time_used";
	
	public SyncingFolderDatabaseManager(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASENAME_SYNCING_FOLDER_INFO, factory, DATABASEVERSION_SYNCING_FOLDER_INFO);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){ 
		// The superclass setup runs first, then the table is created under the shared lock
		// inherited from the superclass.
		super.onCreate(db);
		synchronized (mDatabaseLock) {
			db.execSQL(SyncingFolderDatabase.CREATE_TABLE_SQL);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);		
    	// Dropping the table and calling onCreate again rebuilds the current schema, and every row
    	// in the table is lost.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    	onCreate( db );
	}
	
	public void delete(String serverId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE, SERVER_UNIQUE_ID +"=?", new String[]{serverId});
		db.close();
	}

	public void delete(String serverId, String folderName){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE, SERVER_UNIQUE_ID +"=? and " + 
						 FOLDER_NAME + "=?", 
						 new String[]{serverId, folderName});
		db.close();
	}

	public void insert(ContentValues values){
		// time_used is overwritten even if the caller set it, and the caller's ContentValues
		// object is changed.
		values.put(TIME_USED, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE, null, values);		
		db.close();
	}
	
	public void update(ContentValues values, String serverId){
		values.put(TIME_USED, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();		
		db.update(TABLE, values, SERVER_UNIQUE_ID +"=?", new String[]{serverId});
		db.close();
	}
	
	/**
	 * Passing false updates a row without touching time_used, so its place in the newest-first
	 * order stays the same.
	 */
	public void update(ContentValues values, String serverId, boolean needResetTimeStamp){
		if(needResetTimeStamp){
			values.put(TIME_USED, getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();		
		db.update(TABLE, values, SERVER_UNIQUE_ID +"=?", new String[]{serverId});
		db.close();
	}
	
	public Cursor query(){
		return query(null);
	}

	/**
	 * A null serverId returns every row. The returned cursor keeps the database open until the
	 * caller closes it.
	 */
	public Cursor query(String serverId){
		SQLiteDatabase db = this.getReadableDatabase();
		
		if(serverId == null){
			return db.query(TABLE, null, null, null, null, null, TIME_USED + " DESC");				
		}else{
			return db.query(TABLE, null, SERVER_UNIQUE_ID +"=?", new String[]{serverId}, 
							null, null, TIME_USED + " DESC");
		}
	}
	
	public Cursor query(String serverId, String folderName){
		SQLiteDatabase db = this.getReadableDatabase();

		// If either argument is null or empty, no query runs and null is returned, so callers must
		// check for null.
		if(serverId == null || serverId.equals("") || folderName == null || folderName.equals("")){
			return null;
		}else{
			return db.query(TABLE, null, SERVER_UNIQUE_ID +"=? and " +
									  FOLDER_NAME + "=?", 
									  new String[]{serverId, folderName},
									  null, null, TIME_USED + " DESC");
		}
	}

	/**
	 * Counts every row through query(null), and the finally block closes the cursor even if
	 * getCount throws.
	 */
	public int getDataCount(){
		Cursor cursor = query(null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}


    /**
     * Zero-padded local time, so the text sorts in time order under the DESC queries.
     */
    private String getDateTimeNow()
    {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String strDateTime = dateformat.format(curDate);
        return strDateTime;
    }
}
