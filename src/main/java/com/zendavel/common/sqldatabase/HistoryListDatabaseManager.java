/*
 * Records history items per server in the historylist table and stamps each with time_used on
 * insert and, by default, on update. Delete, update and query select rows by server_id instead of
 * _id, so each call covers every row sharing that server id. Reads come back newest first, ordered
 * by the timestamp text. Errors are logged and followed by the superclass close, never thrown to
 * callers.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryListDatabaseManager extends SQLiteDatabaseManager
{
    public HistoryListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    public HistoryListDatabaseManager(Context context)
    {
        // Uses the default database name from SQLiteDatabaseManager with schema version 4.
        super(context, SQLiteDatabaseManager.getDefaultDatabaseName(context), null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        DebugLog.log("onCreate() called");

        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized(mDatabaseLock)
        {
            String createTableString = "CREATE TABLE if not exists historylist (_id INTEGER primary key autoincrement, "
                    + "server_id text not null, "
                    + "historyItem text not null, "
                    + "time_used DATETIME not null);";

            db.execSQL(createTableString);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        DebugLog.log("onOpen() called");

        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized(mDatabaseLock)
        {
            // Repeats the create on every open so the table exists even when the file was created
            // without it; on an existing table the statement does nothing.
            String createTableString = "CREATE TABLE if not exists historylist (_id INTEGER primary key autoincrement, "
                    + "server_id text not null, "
                    + "historyItem text not null, "
                    + "time_used DATETIME not null);";

            db.execSQL(createTableString);
        }
    }

    /**
     * Removes all rows whose server_id equals id, not the row with that _id.
     */
    public void delete(String id)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("historylist", "server_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    public void insert(ContentValues values)
    {
        try
        {
            // time_used is written into the caller's ContentValues, so that object is changed
            // after the call. The caller must still supply server_id and historyItem, both not
            // null.
            values.put("time_used", getDateTimeNow());
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert("historylist", null, values);
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    public void update(ContentValues values, String id)
    {
        try
        {
            values.put("time_used", getDateTimeNow());

            SQLiteDatabase db = this.getWritableDatabase();

            db.update("historylist", values, "server_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    /**
     * With update_time false the stored time_used is kept, so the entries keep their place in the
     * newest-first order.
     */
    public void update(ContentValues values, String id, boolean update_time)
    {
        try
        {
            if(update_time)
                values.put("time_used", getDateTimeNow());

            SQLiteDatabase db = this.getWritableDatabase();

            db.update("historylist", values, "server_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    public Cursor query()
    {
        return query(null);
    }

    public Cursor query(String id)
    {
        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            // Sorting on the time_used text gives newest first because of the format built in
            // getDateTimeNow.
            if(id != null)
                cursor = db.query("historylist", null, "server_id=?", new String[]{id}, null, null, "time_used DESC");
            else
                cursor = db.query("historylist", null, null, null, null, null, "time_used DESC");
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }

        return cursor;
    }

    /**
     * Fields are zero-padded and run from year down to second, so text order equals time order.
     * Entries written within the same second tie, and the default time zone is used.
     */
    private String getDateTimeNow()
    {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);
        Date date = new Date();
        return fmt.format(date);
    }
}
