/*
 * Stores QgenieServer rows, each holding a QgenieServerID and the time it was last used, through
 * the locking and retry logic of the SQLiteDatabaseManager base. The same CREATE TABLE if not
 * exists statement runs both when the file is new and on every later open, under the static
 * mDatabaseLock. Inserts and updates stamp time_used, open a writable handle, change rows matched
 * on _id and close the handle. Query results come back newest first, and the cursor belongs to the
 * caller.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QgenieServerDatabaseManager extends SQLiteDatabaseManager
{
	   /**
	    * Overrides the base schema entirely; because super is not called, this helper creates no
	    * serverlist or other base tables.
	    */
	   public void onCreate(SQLiteDatabase db)
	   {
		   synchronized (mDatabaseLock) {
	            db.execSQL("CREATE TABLE if not exists QgenieServer (_id INTEGER primary key autoincrement, " +
	            		"QgenieServerID text not null, " +
	            		"time_used DATETIME not null);");
	        }
			
	   }
	    
	   /**
	    * Repeating the statement on open covers a file that already exists but lacks this table;
	    * if not exists makes it a no-op otherwise.
	    */
	   public void onOpen(SQLiteDatabase db) 
	   {
		   synchronized (mDatabaseLock) {
	            
	            db.execSQL("CREATE TABLE if not exists QgenieServer (_id INTEGER primary key autoincrement, " +
            		"QgenieServerID text not null, " +
            		"time_used DATETIME not null);");
		   }
	   }
	   
	   public QgenieServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
	   {
		   super(context, name, factory, version);
	   }
	   

	   
	   public void delete(String id)
	   {
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.delete("QgenieServer", "_id=?", new String[] { id });	
		   db.close();
	   }
	    
	   /**
	    * The current time is written into the passed ContentValues itself, so reusing that object
	    * later carries the stamp along.
	    */
	   public void insert(ContentValues values)
	   {
		   values.put("time_used", getDateTimeNow());				   
		   SQLiteDatabase db = this.getWritableDatabase();
		   db.insert("QgenieServer", null, values);
		   db.close();
	   }

	   public void update(ContentValues values, String id)
	   {
		   values.put("time_used", getDateTimeNow());		   
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("QgenieServer", values, "_id=?", new String[] { id });
		   db.close();
	   }

	   /**
	    * Passing false updates only the given columns and leaves the stored time_used alone.
	    */
	   public void update(ContentValues values, String id, boolean isUpdateDate)
	   {
		   if ( isUpdateDate == true ) {
			   values.put("time_used", getDateTimeNow());
		   }
		   SQLiteDatabase db = this.getWritableDatabase();		   
		   db.update("QgenieServer", values, "_id=?", new String[] { id });
		   db.close();
	   }
	   
	   public Cursor query() 
	   {
	      return this.query(null);
	   }

	   /**
	    * A null id selects all rows; a non-null id is bound as an argument against _id. The
	    * readable database is not closed, since the cursor depends on it.
	    */
	   public Cursor query(String id) 
	   {
		   SQLiteDatabase db = this.getReadableDatabase();	   
		   
		   if ( id == null )
			   return db.query("QgenieServer", null, null, null, null, null, "time_used DESC");

		   return db.query("QgenieServer", null, "_id=?", new String[] { id }, null, null, "time_used DESC");
	   }

	    
	   /**
	    * The cursor is closed in finally, whether or not getCount returns normally.
	    */
	   public int getQgenieServerDataCount()
	   {
	      Cursor cursor = this.query(null);	    
		  try {
			  return cursor.getCount();
		  } finally {
			  cursor.close();
		  }
	    }
	   
	   /**
	    * The yyyy-MM-dd HH:mm:ss layout sorts as text in time order, so time_used DESC lists the
	    * latest use first.
	    */
	   private String getDateTimeNow()
	   {
		   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   Date date = new Date();
		   return dateFormat.format(date);
	   }
	   
	   
}
