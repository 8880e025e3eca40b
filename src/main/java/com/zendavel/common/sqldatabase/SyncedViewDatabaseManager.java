/*
 * Stores per-file records for a synced view in SyncedViewInfoTable, where a row is found by its
 * server id, source path and file name, and carries its sizes, paths and timestamps. The table is
 * created with "if not exists" both when the database is first created and on every open, so a
 * database file that lacks the table gets it before any query runs. Each delete, insert, update
 * and count call opens a writable or readable database, runs one statement and closes it. The
 * methods that return a Cursor leave the database open, so the caller must close the cursor. The
 * completion time is stamped only when an update passes the complete flag.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncedViewDatabaseManager extends SQLiteDatabaseManager {
	public SyncedViewDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public SyncedViewDatabaseManager(Context context)
	{
		// Default constructor: fixed database name "synced_view_db" at schema version 4, with no
		// cursor factory.
		super(context, "synced_view_db", null, 4);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){		
		synchronized (mDatabaseLock) {
			// The DATETIME columns get the text strings that getDateTimeNow makes. Only
			// server_unique_id, file_name and extension are NOT NULL, so every insert must supply
			// those three.
			String DATABASE_CREATE = ("CREATE TABLE if not exists SyncedViewInfoTable (_id INTEGER primary key autoincrement, server_unique_id text not null, server_name text, file_name text not null, extension text not null, " +
					"file_size text, from_path text, to_path text, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, local_file_last_modify_time DATETIME, time_used DATETIME);"); 
			db.execSQL(DATABASE_CREATE);
		}	
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		synchronized (mDatabaseLock) {
			// This repeats the onCreate statement, so an existing database that lacks the table
			// gets it when opened. When the table is there, "if not exists" makes this do nothing.
			String DATABASE_CREATE = ("CREATE TABLE if not exists SyncedViewInfoTable (_id INTEGER primary key autoincrement, server_unique_id text not null, server_name text, file_name text not null, extension text not null, " +
					"file_size text, from_path text, to_path text, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, local_file_last_modify_time DATETIME, time_used DATETIME);"); 
			db.execSQL(DATABASE_CREATE);
		}
	}
	/**
	 * All three columns must match. In SQL a NULL column never equals a bound value, so a row with
	 * a NULL from_path is never removed here.
	 */
	public void delete(String serverId, String fromPath, String fileName){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("SyncedViewInfoTable", "server_unique_id=? and from_path=? and file_name=?", new String[]{serverId,fromPath,fileName});
		db.close();
	}
	
	public void delete(String serverId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("SyncedViewInfoTable", "server_unique_id=?", new String[]{serverId});
		db.close();
	}
	
	public void deleteAll(){
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("SyncedViewInfoTable", null, null);
		db.close();
	}
	
	public void insert(ContentValues values){
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("SyncedViewInfoTable", null, values);		
		db.close();
	}
	
	/**
	 * The completion stamp is put into the caller's ContentValues, so that object is changed.
	 * Without the flag, complete_time keeps its old value.
	 */
	public void update(ContentValues values, String serverId, boolean is_complete){
		if(is_complete){
			values.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update("SyncedViewInfoTable", values, "server_unique_id=?", new String[]{serverId});
		db.close();
	}
	
	public void update(ContentValues values, String serverId, String fromPath, String fileName, boolean is_complete){
		if(is_complete){
			values.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// The bind array is in placeholder order (server id, file name, from path), which differs
		// from the order of the parameters.
		db.update("SyncedViewInfoTable", values, "server_unique_id=? and file_name=? and from_path=?", new String[]{serverId,fileName,fromPath});
		db.close();
	}
	
	/**
	 * The database stays open so the returned cursor can be read. The caller closes the cursor.
	 */
	public Cursor queryAll(){
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query("SyncedViewInfoTable", null, null, null, null, null, "file_name ASC");
	}
	
	public int getCount(String serverId){
		SQLiteDatabase db = this.getReadableDatabase();
		// -1 is returned only if the query gives no cursor. A table with no rows gives 0.
		int resultCount = -1;
		Cursor cursor = null;
		
		if(serverId == null){
			cursor = db.query("SyncedViewInfoTable", null, null, null, null, null, "file_name ASC");
		}else{
			cursor = db.query("SyncedViewInfoTable", null, "server_unique_id=?", new String[]{serverId}, null, null, "file_name ASC");
		}
		
		if (cursor != null) {
			resultCount = cursor.getCount();
			cursor.close();
		}
		db.close();
		return resultCount;
	}
	
	public Cursor query(String serverId){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		if(serverId == null){
			cursor = db.query("SyncedViewInfoTable", null, null, null, null, null, "file_name ASC");
		}else{
			cursor = db.query("SyncedViewInfoTable", null, "server_unique_id=?", new String[]{serverId}, null, null, "file_name ASC");			
		}
		return cursor;
	}
	
	/**
	 * A null serverId ignores fromPath and fileName and returns every row. If the query throws,
	 * the error is logged and null is returned.
	 */
	public Cursor query(String serverId, String fromPath, String fileName){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			if(serverId == null){
				cursor = db.query("SyncedViewInfoTable", null, null, null, null, null, "file_name ASC");
			}else{
				cursor = db.query("SyncedViewInfoTable", null, "server_unique_id=? and file_name=? and from_path=?", new String[]{serverId,fileName,fromPath}, null, null, "file_name ASC");			
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return cursor;
	}
	
	public boolean checkFileExist(String serverId, String fromPath, String fileName){
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			Cursor cursor = null;
			int resultCount = -1;
			
			// With a null serverId, the result is true whenever the table has any row at all.
			if(serverId == null){
				cursor = db.query("SyncedViewInfoTable", null, null, null, null, null, "file_name ASC");
			}else{
				cursor = db.query("SyncedViewInfoTable", null, "server_unique_id=? and file_name=? and from_path=?", new String[]{serverId,fileName,fromPath}, null, null, "file_name ASC"); 			
			}
			
			if (cursor != null) {
				resultCount = cursor.getCount();
				cursor.close();
			}
			// The close is inside the try, so a query exception skips it and the method returns
			// false.
			db.close();
			
			return resultCount > 0 ? true: false;		
			
		}catch(Exception e){
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Local time as zero-padded "yyyy-MM-dd HH:mm:ss" text. The fixed width means these strings
	 * sort as text in time order.
	 */
	private String getDateTimeNow()
	{
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			String strDateTime = dateformat.format(curDate);
			return strDateTime;
	}
}
