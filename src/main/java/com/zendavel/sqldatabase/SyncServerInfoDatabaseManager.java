/*
 * Keeps one SQLite table, syncServerInfo, of group_uid strings, each with a time_used timestamp
 * and keyed by an autoincrement _id. Updates, deletes and filtered queries all match rows by
 * group_uid. Each insert, update, delete and query method except deleteAll catches any exception,
 * logs it and calls the base close() instead of rethrowing, so the caller never sees the failure.
 */
package com.zendavel.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.sqldatabase.SQLiteOpenHelperManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.util.ServerInfoHelper;

public class SyncServerInfoDatabaseManager extends SQLiteOpenHelperManager
{
	public static final String DATABASENAME_SYNC_SERVER_INFO = "sync_server_info_db";
	/**
	 * Raising this number makes onUpgrade run, and onUpgrade discards all stored rows.
	 */
	public static final int DATABASEVERSION_SYNC_SERVER_INFO = 1;
	public SyncServerInfoDatabaseManager(Context context, SQLiteDatabase.CursorFactory factory) 
	{
		super(context, DATABASENAME_SYNC_SERVER_INFO, factory, DATABASEVERSION_SYNC_SERVER_INFO);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		super.onCreate(db);
		synchronized (mDatabaseLock) 
		{
			// IF NOT EXISTS keeps this harmless when the table is already there, for example when
			// onUpgrade reaches it again. mDatabaseLock comes from the base class.
			db.execSQL("CREATE TABLE if not exists syncServerInfo (_id INTEGER primary key autoincrement, time_used DATETIME not null, group_uid text not null)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		super.onUpgrade(db, oldVersion, newVersion);
		// The table is dropped before being recreated, so an upgrade loses every row rather than
		// migrating it.
		db.execSQL("DROP TABLE IF EXISTS syncServerInfo");
		onCreate(db);
	}
	
	public void deleteAll() {
		// Unlike the other writers, this one does not catch exceptions, so they reach the caller.
		getWritableDatabase().delete("syncServerInfo", null, null);
	}
	public void insert(ContentValues initialValues)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();  
			// time_used and group_uid are NOT NULL, so SQLite rejects a row missing either.
			// SQLiteDatabase.insert reports that through its return value rather than by throwing.
			db.insert("syncServerInfo", null, initialValues);	
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			super.close();
		}
	}	
	public void update(ContentValues args, String group_uid)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();  			
			// group_uid has no unique constraint, so every matching row is changed. When nothing
			// matches, nothing changes.
			db.update("syncServerInfo", args, " group_uid=?", new String[]{group_uid});
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			super.close();
		}
	}
	public void update(ContentValues args, String group_uid, boolean dateTimeUpdateFlag)
	{
		try
		{
			// The timestamp is written into the caller's args map, so the map still holds the
			// added time_used entry after the call.
			if(dateTimeUpdateFlag)
				args.put("time_used", ServerInfoHelper.getDateTimeNow()); 	
			SQLiteDatabase db = getWritableDatabase();  			
			db.update("syncServerInfo", args, " group_uid=?", new String[]{group_uid});
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			super.close();
		}
	}
	public void delete(String group_uid)
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();  			
			db.delete("syncServerInfo", " group_uid=?", new String[]{group_uid});
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			super.close();
		}
	}
	public Cursor queryAll()
	{
		return query();
	}
	public Cursor query()
	{
		return query(null);
	}
	/**
	 * A null group_uid returns all rows in no set order. Otherwise only matching rows are
	 * returned, sorted by time_used descending. The result is null if the query throws, and the
	 * caller must close any returned cursor.
	 */
	public Cursor query(String group_uid)
	{
		Cursor result = null;
		try
		{			
			SQLiteDatabase db = getWritableDatabase();
			if(group_uid == null)
				result =  db.query("syncServerInfo", null, null, null, null, null, null);	
			else
				result =  db.query("syncServerInfo", null, " group_uid=?", new String[]{group_uid}, null, null, "time_used DESC");	
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			super.close();
		}
		return result;
	}	
}
