/*
 * Keeps a table of OpeninServer rows, each an OpeninServerID string with a time_used timestamp, in
 * a database file opened through the SQLiteDatabaseManager base helper. The table is created by
 * onCreate for a new file and by onOpen for an existing one, both under the shared static
 * mDatabaseLock. Each write method opens the writable database, runs one statement matched on _id
 * and closes it again. Reads return cursors sorted by time_used DESC, and the caller must close
 * them.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpeninServerDatabaseManager extends SQLiteDatabaseManager
{
	   /**
	    * Replaces the base onCreate without calling super, so a file first created through this
	    * helper gets only the OpeninServer table.
	    */
	   public void onCreate(SQLiteDatabase db)
	   {
		   synchronized (mDatabaseLock) {
	            db.execSQL("CREATE TABLE if not exists OpeninServer (_id INTEGER primary key autoincrement, " +
				   		"OpeninServerID text not null, " +
				   		"time_used DATETIME not null);");
		   }
	   }
	    
	   public void onOpen(SQLiteDatabase db) 
	   {
		   synchronized (mDatabaseLock) {
	            
	            db.execSQL("CREATE TABLE if not exists OpeninServer (_id INTEGER primary key autoincrement, " +
				   		"OpeninServerID text not null, " +
				   		"time_used DATETIME not null);");
		   }
	   }
	   
	   public OpeninServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
	   {
		   super(context, name, factory, version);
	   }
	   

	   
	   public void delete(String id)
	   {
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.delete("OpeninServer", "_id=?", new String[] { id });	
		   db.close();
	   }
	    
	   /**
	    * Puts time_used into the caller's ContentValues, so that object still holds the stamp
	    * after the call; OpeninServerID must already be in it because the column is not null.
	    */
	   public void insert(ContentValues values)
	   {
		   values.put("time_used", getDateTimeNow());				   
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.insert("OpeninServer", null, values);
		   db.close();
	   }

	   public void update(ContentValues values, String id)
	   {
		   values.put("time_used", getDateTimeNow());		   
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("OpeninServer", values, "_id=?", new String[] { id });
		   db.close();
	   }

	   /**
	    * With isUpdateDate false, time_used keeps its stored value unless values already carries
	    * one.
	    */
	   public void update(ContentValues values, String id, boolean isUpdateDate)
	   {
		   if ( isUpdateDate == true ) {
			   values.put("time_used", getDateTimeNow());
		   }
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("OpeninServer", values, "_id=?", new String[] { id });
		   db.close();
	   }
	   
	   public Cursor query() 
	   {
	      return this.query(null);
	   }

	   /**
	    * A null id returns every row; otherwise only the row whose _id matches. The database stays
	    * open because the returned cursor still reads from it.
	    */
	   public Cursor query(String id) 
	   {
		   SQLiteDatabase db = this.getReadableDatabase();	   
		   
		   if ( id == null )
			   return db.query("OpeninServer", null, null, null, null, null, "time_used DESC");

		   return db.query("OpeninServer", null, "_id=?", new String[] { id }, null, null, "time_used DESC");
	   }

	    
	   /**
	    * Counts by running the full query, and closes the cursor in finally even if getCount
	    * throws.
	    */
	   public int getOpeninServerDataCount()
	   {
	      Cursor cursor = this.query(null);	    
		  try {
			  return cursor.getCount();
		  } finally {
			  cursor.close();
		  }
	    }
	   
	   /**
	    * Zero-padded fields from year down to second make text order match time order, which the
	    * time_used DESC sorts rely on; the default time zone applies.
	    */
	   private String getDateTimeNow()
	   {
		   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   Date date = new Date();
		   return dateFormat.format(date);
	   }
	   
	   
}
