/*
 * Stores upload task records in uploadinfotable. A row holds the server's connection fields, login
 * fields, source and destination names, paths, task status and action, policies, album fields and
 * timestamps. The table is created with "if not exists" both on first creation and on every open.
 * Deletes and updates choose rows by server id, optionally narrowed by file name and path. Queries
 * return open cursors that the caller must close, while the write and count methods close the
 * database themselves.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadDatabaseManager extends SQLiteDatabaseManager {
	
	public UploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public UploadDatabaseManager(Context context)
	{
		// Default constructor: the name comes from the superclass helper, at schema version 4 with
		// no cursor factory.
		super(context, SQLiteDatabaseManager.getDefaultDatabaseName(context), null, 4);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){		
		synchronized (mDatabaseLock) {
			// No column other than _id has a constraint, so an insert may supply any subset of
			// columns and the others stay NULL.
			String DATABASE_CREATE = ("CREATE TABLE if not exists uploadinfotable (_id INTEGER primary key autoincrement, server_id text, server_name text, server_host text, server_local_ip text, server_mycloudnas_name text, server_ddns text, server_external_ip text, server_port text, ssl_login text, user_name text, password text, file_size text, "
					+ "source_file_name text, destination_file_name text, from_path text, to_path text, task_status text, task_action text, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, network_policy text, overwrite_policy text, "
					+ "link_id text, image_url text, imageloader_filename text, album_id text, album_name text, file_id text, type text, user_policy text);"); 
			db.execSQL(DATABASE_CREATE);
		}
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		synchronized (mDatabaseLock) {
			// This repeats the onCreate statement, so a database opened without this table gains
			// it. When the table exists, it does nothing.
			String DATABASE_CREATE = ("CREATE TABLE if not exists uploadinfotable (_id INTEGER primary key autoincrement, server_id text, server_name text, server_host text, server_local_ip text, server_mycloudnas_name text, server_ddns text, server_external_ip text, server_port text, ssl_login text, user_name text, password text, file_size text, "
					+ "source_file_name text, destination_file_name text, from_path text, to_path text, task_status text, task_action text, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, network_policy text, overwrite_policy text, "
					+ "link_id text, image_url text, imageloader_filename text, album_id text, album_name text, file_id text, type text, user_policy text);"); 
			db.execSQL(DATABASE_CREATE);
		}	
	}

	/**
	 * The match uses to_path, not from_path, together with the server id and source file name.
	 */
	public void delete(String serverId, String to_path, String source_file_name){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("uploadinfotable", "server_id=? and to_path=? and source_file_name=?", new String[]{serverId, to_path, source_file_name});
		db.close();
	}
	
	public void delete(String serverId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("uploadinfotable", "server_id=?", new String[]{serverId});
		db.close();
	}
	
	public void deleteAll(){
		SQLiteDatabase db = this.getWritableDatabase();	
		db.delete("uploadinfotable", null, null);
		db.close();
	}
	
	public void insert(ContentValues values){
		SQLiteDatabase db = this.getWritableDatabase();	
		db.insert("uploadinfotable", null, values);		
		db.close();
	}
	
	/**
	 * Matching on server id alone updates every task of that server, and each of them gets the
	 * same complete_time when the flag is set.
	 */
	public void update(ContentValues values, String serverId, boolean is_complete){
		if(is_complete)
			values.put("complete_time", getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();	
		db.update("uploadinfotable", values, "server_id=?", new String[]{serverId});
		db.close();
	}
	
	/**
	 * The match ignores paths, so tasks with the same source file name in different folders on one
	 * server are all updated.
	 */
	public void update(ContentValues values, String serverId, String source_file_name, boolean is_complete){
		if(is_complete)
			values.put("complete_time", getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();	
		db.update("uploadinfotable", values, "server_id=? and source_file_name=?", new String[]{serverId, source_file_name});
		db.close();
	}
	
	public Cursor queryAll(){
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
		
	}
	
	/**
	 * The four cases depend on which arguments are null, and a null argument drops that filter.
	 * The sort order does not change the count. -1 is returned only if no cursor comes back.
	 */
	public int getCount(String serverId, String source_file_name){
		int resultCount = -1;
		Cursor cursor = null;
		SQLiteDatabase db = this.getReadableDatabase();
		if(serverId==null && source_file_name==null){
			cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");		
		}else if(serverId!=null && source_file_name==null){
			cursor = db.query("uploadinfotable", null, "server_id=?", new String[]{serverId}, null, null, "insert_time ASC");
		}else if(serverId==null && source_file_name!=null){
			cursor = db.query("uploadinfotable", null, "source_file_name=?", new String[]{source_file_name}, null, null, "insert_time ASC");
		}else{
			cursor = db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{serverId, source_file_name}, null, null, "insert_time DESC");
		}
		
		if (cursor != null) {
			resultCount = cursor.getCount();
			cursor.close();
		}
		db.close();
		return resultCount;
	}
	
	public Cursor query(String serverId, String source_file_name){
		SQLiteDatabase db = this.getReadableDatabase();
		// With both arguments or neither, rows come newest insert_time first. With exactly one
		// argument they come oldest first: query("a", null) lists server a's tasks from the
		// earliest inserted.
		if(serverId==null && source_file_name==null){
			return db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");		
		}else if(serverId!=null && source_file_name==null){
			return db.query("uploadinfotable", null, "server_id=?", new String[]{serverId}, null, null, "insert_time ASC");			
		}else if(serverId==null && source_file_name!=null){		
			return db.query("uploadinfotable", null, "source_file_name=?", new String[]{source_file_name}, null, null, "insert_time ASC");
		}else{
			return db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{serverId, source_file_name}, null, null, "insert_time DESC");
		}
	}
	
	
    /**
     * Local time in "yyyy-MM-dd HH:mm:ss", the same form the other managers use for their DATETIME
     * columns.
     */
    private String getDateTimeNow()
    {
            SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date();
            String strDateTime = dateformat1.format(curDate);
            return strDateTime;
    }
}
