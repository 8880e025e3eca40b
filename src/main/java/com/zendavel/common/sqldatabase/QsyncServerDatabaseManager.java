/*
 * Reads and writes the QsyncServer table, matching rows on the QsyncServerID column rather than
 * _id. There is no schema of its own here: the base onCreate and onOpen create QsyncServer only
 * when the app package matches their qsync branch. Every write stamps or keeps time_used, then
 * opens and closes a writable handle. Cursors come back sorted newest first and must be closed by
 * the caller.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QsyncServerDatabaseManager extends SQLiteDatabaseManager
{
	   public QsyncServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
	   {
		   super(context, name, factory, version);
	   }

	   /**
	    * Uses the file name chosen by getDefaultDatabaseName and version 4, the same value as
	    * GLOBAL_VALUE_DATABASE_VERSION.
	    */
	   public QsyncServerDatabaseManager(Context context) 
	   {
		   super(context, SQLiteDatabaseManager.getDefaultDatabaseName(context), null, 4);
	   }

	   /**
	    * QsyncServerID is not declared unique, so every row carrying that value is removed.
	    */
	   public void delete(String id)
	   {
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.delete("QsyncServer", "QsyncServerID=?", new String[] { id });	
		   db.close();
	   }
	    
	   /**
	    * Adds time_used to the caller's ContentValues before the insert, which changes that
	    * object.
	    */
	   public void insert(ContentValues values)
	   {
		   values.put("time_used", getDateTimeNow());				   
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.insert("QsyncServer", null, values);
		   db.close();
	   }

	   public void update(ContentValues values, String id)
	   {
		   values.put("time_used", getDateTimeNow());		   
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("QsyncServer", values, "QsyncServerID=?", new String[] { id });
		   db.close();
	   }

	   /**
	    * With isUpdateDate false, time_used changes only if values already includes it.
	    */
	   public void update(ContentValues values, String id, boolean isUpdateDate)
	   {
		   if ( isUpdateDate == true ) {
			   values.put("time_used", getDateTimeNow());
		   }
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("QsyncServer", values, "QsyncServerID=?", new String[] { id });
		   db.close();
	   }
	   
	   public Cursor query() 
	   {
	      return this.query(null);
	   }

	   /**
	    * A null id returns every row, while a non-null id matches QsyncServerID. The handle is
	    * left open for the returned cursor.
	    */
	   public Cursor query(String id) 
	   {
		   SQLiteDatabase db = this.getReadableDatabase();	   
		   
		   if ( id == null )
			   return db.query("QsyncServer", null, null, null, null, null, "time_used DESC");

		   return db.query("QsyncServer", null, "QsyncServerID=?", new String[] { id }, null, null, "time_used DESC");
	   }

	    
	   /**
	    * Closes its own cursor in finally after reading the count.
	    */
	   public int getQsyncServerDataCount()
	   {
	      Cursor cursor = this.query(null);	    
		  try {
			  return cursor.getCount();
		  } finally {
			  cursor.close();
		  }
	    }
	   
	   /**
	    * Text in this fixed-width pattern sorts in time order, which the time_used DESC sorts
	    * depend on.
	    */
	   private String getDateTimeNow()
	   {
		   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   Date date = new Date();
		   return dateFormat.format(date);
	   }
	   
	   
}
