/*
 * Gives callers row-level access to the offline file table: insert, update, delete, count and
 * query. Rows are matched by server_unique_id alone or by server_unique_id, from_path and
 * file_name together. Each write opens the writable database, runs one statement and closes the
 * database. The Cursor-returning queries leave the database open and hand the cursor to the caller
 * to close, while getCount closes both before returning, and checkFileExist does the same when no
 * exception is thrown. onCreate and onOpen both run CREATE_TABLE_SQL under the inherited
 * mDatabaseLock.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineFileInfoDatabaseManager extends SQLiteDatabaseManager
{
	
	public OfflineFileInfoDatabaseManager(Context context,
			String name,
			SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public OfflineFileInfoDatabaseManager(Context context) {
		// Uses schema version 4 and the inherited default database name.
		super(context, getDefaultDatabaseName(context), null, 4);
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
        synchronized(mDatabaseLock)
        {
        	db.execSQL(OfflineFileInfoDatabase.CREATE_TABLE_SQL);
        }
    }

	/**
	 * Running the IF NOT EXISTS create on every open brings the table back if it is missing, such
	 * as after beforeUpgradeVersion dropped it.
	 */
	@Override
	 public void onOpen( SQLiteDatabase db )
	 {
		 synchronized(mDatabaseLock){
				db.execSQL(OfflineFileInfoDatabase.CREATE_TABLE_SQL);
		 } 
	 }
	
	/**
	 * Matches on all three key columns. The placeholders are server_unique_id, from_path and
	 * file_name in that order, and whereValue must stay aligned with them.
	 */
	public void delete(String server_unique_id, String from_path, String file_name)
	{
		SQLiteDatabase db = getWritableDatabase();
		String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + "=?";
		String[] whereValue = {server_unique_id, from_path, file_name};
		db.delete(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, where, whereValue);
		db.close();	
	}
	
	/**
	 * Removes every row with this server_unique_id, whatever its path or name.
	 */
	public void delete(String server_unique_id)
	{
		SQLiteDatabase db = getWritableDatabase();
		String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?";
		String[] whereValue = {server_unique_id};
		db.delete(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, where, whereValue);
		db.close();
	}
	
	public void deleteAll()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, null, null);
		db.close();
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.insert(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, null, values);
		db.close();
	}
	
	/**
	 * When updateCompleteTime is true, complete_time is written into the caller's own
	 * ContentValues object, so the caller sees the added entry after the call. Every row with this
	 * server_unique_id is updated.
	 */
	public void update(ContentValues values, String server_unique_id, boolean updateCompleteTime)
	{
		if(updateCompleteTime)
			values.put(OfflineFileInfoDatabase.COLUMNNAME_COMPLETE_TIME,  getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?";
		String[] whereValue = {server_unique_id};
		db.update(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, values, where, whereValue);
		db.close();
	}
	
	public void update(ContentValues values, String server_unique_id, String from_path, String file_name, boolean updateCompleteTime)
	{
		if(updateCompleteTime)
			values.put(OfflineFileInfoDatabase.COLUMNNAME_COMPLETE_TIME,  getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		// The placeholder order here is server_unique_id, file_name, from_path, unlike delete, and
		// whereValue follows that same order.
		String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH + "=?";
		String[] whereValue = {server_unique_id, file_name, from_path};
		db.update(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, values, where, whereValue);
		db.close();
	}
	
	/**
	 * The returned cursor is still open and the database is not closed, so the caller must close
	 * the cursor. Rows are sorted by file_name ascending.
	 */
	public Cursor queryAll()
	{
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE,
						 null, 
						 null, 
						 null, 
						 null, 
						 null, 
						 OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
		return cursor;
	}
	
	public int getCount(String unique_id)
	{
		// Stays -1 only if query returns null. A null unique_id counts every row in the table.
		int count = -1;
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		if(unique_id == null)
		{
			cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
				      null, 
				      null, 
				      null, 
				      null, 
				      null, 
				      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
		}
		else
		{
			String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?";
			String[] whereValue = {unique_id};
			cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
				      null, 
				      where, 
				      whereValue, 
				      null, 
				      null, 
				      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
		}

		if(cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		db.close();
		return count;
	}

	public Cursor query(String unique_id)
	{
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		if(unique_id == null)
		{
			cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
				      null, 
				      null, 
				      null, 
				      null, 
				      null, 
				      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
		}
		else
		{
			String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?";
			String[] whereValue = {unique_id};
			cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
				      null, 
				      where, 
				      whereValue, 
				      null, 
				      null, 
				      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
		}

		return cursor;
	}
	
	/**
	 * A null unique_id ignores from_path and file_name and returns every row. If the query throws,
	 * the exception is logged and null is returned, so callers must check for null.
	 */
	public Cursor query(String unique_id, String from_path, String file_name)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try
		{
			if(unique_id == null)
			{
				cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
					      null, 
					      null, 
					      null, 
					      null, 
					      null, 
					      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
			}
			else
			{
				String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH + "=?";
				String[] whereValue = {unique_id, file_name, from_path};
				cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
					      null, 
					      where, 
					      whereValue, 
					      null, 
					      null, 
					      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
			}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}

		return cursor;
	}
	
	/**
	 * With a null unique_id this reports true whenever the table has any row at all. Any exception
	 * is logged and reported as false.
	 */
	public boolean checkFileExist(String unique_id, String from_path, String file_name)
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			int count = -1;
			Cursor cursor = null;
			if(unique_id == null)
			{
				cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
					      null, 
					      null, 
					      null, 
					      null, 
					      null, 
					      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
			}
			else
			{
				String where = OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + "=? and " + OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH + "=?";
				String[] whereValue = {unique_id, file_name, from_path};
				cursor = db.query(OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, 
					      null, 
					      where, 
					      whereValue, 
					      null, 
					      null, 
					      OfflineFileInfoDatabase.COLUMNNAME_FILE_NAME + " ASC");
			}
			if(cursor != null)
			{
				count = cursor.getCount();
				cursor.close();
			}
			db.close();
			return (count > 0);	
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}
		return false;
	}
	
	private String getDateTimeNow()
	{
		// A new formatter on each call means no SimpleDateFormat instance, which is not
		// thread-safe, is shared. The result uses the default time zone in a fixed-width form that
		// sorts by time as text.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
}
