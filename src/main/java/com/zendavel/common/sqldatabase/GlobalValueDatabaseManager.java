/*
 * Keeps a single-row table, globalvalue, that holds four integer version numbers. The same
 * database also gets an upload-info table, created each time the database is opened. Callers seed
 * the row with initGlobalTableValue. After that, each getter reads one column and each update
 * method overwrites one column, both finding the row by querying the whole table and taking the
 * first record. Writes open a writable handle, change the row and close it. On any exception the
 * error is logged and the superclass close is called instead, so callers never see the failure.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

public class GlobalValueDatabaseManager extends SQLiteDatabaseManager
{
    public GlobalValueDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * One constant for each version column of globalvalue; the stored columns start at 0 after
     * initGlobalTableValue.
     */
    public static final int            SECURITY_VERSION                     = 1;
    public static final int            DATABASE_VERSION                     = 5;
    public static final int            TRANSFER_STATUS_VERSION              = 1;
    public static final int            OFFLINE_FILE_INFO_DATABASE_VERSION   = 1;


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        synchronized(mDatabaseLock)
        {
            // Each version column is not null, so an insert must supply all four values, as
            // initGlobalTableValue does.
            String createTableString = "CREATE TABLE if not exists globalvalue (_id INTEGER primary key autoincrement, "
                    + "security_version INTEGER not null, "
                    + "database_version INTEGER not null, "
                    + "transfer_status_version INTEGER not null, "
                    + "offline_file_info_database_version INTEGER not null);";

            db.execSQL(createTableString);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        synchronized(mDatabaseLock)
        {
            // This table is created in onOpen rather than onCreate, so it is added to databases
            // that already exist as well as to new ones; "if not exists" makes the repeat on every
            // open do nothing once the table is there.
            String createTableString = "CREATE TABLE if not exists uploadinfotable (_id INTEGER primary key autoincrement, "
                    + "server_id text, "
                    + "server_name text, "
                    + "server_host text, "
                    + "server_local_ip text, "
                    + "server_mycloudnas_name text, "
                    + "server_ddns text, "
                    + "server_external_ip text, "
                    + "server_port text, "
                    + "ssl_login text, "
                    + "user_name text, "
                    + "password text, "
                    + "file_size text, "
                    + "source_file_name text, "
                    + "destination_file_name text, "
                    + "from_path text, "
                    + "to_path text, "
                    + "task_status text, "
                    + "task_action text, "
                    + "content_type text, "
                    + "insert_time DATETIME, "
                    + "modify_time DATETIME, "
                    + "complete_time DATETIME, "
                    + "network_policy text, "
                    + "overwrite_policy text, "
                    + "link_id text, "
                    + "image_url text, "
                    + "imageloader_filename text, "
                    + "album_id text, "
                    + "album_name text, "
                    + "file_id text, "
                    + "type text, "
                    + "user_policy text);";

            db.execSQL(createTableString);
        }
    }

    /**
     * Inserts the seed row only when the table has zero rows, with all four versions set to 0;
     * with one or more rows nothing changes, so repeated calls add no duplicates. If query returns
     * null after a failure, nothing is inserted.
     */
    public void initGlobalTableValue() {
        DebugLog.log("initGlobalTableValue");
        Cursor cursor = query(null);
        if(cursor!=null && cursor.getCount() == 0)
        {
            ContentValues values = new ContentValues();
            values.put("security_version", 0);
            values.put("database_version", 0);
            values.put("transfer_status_version", 0);
            values.put("offline_file_info_database_version", 0);
            insert(values);
        }
    }

    public void updateSecurityVersion(int version)
    {
        DebugLog.log("updateSecurityVersion");
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            // The id comes from the first row; on an empty table it is an empty string, which
            // can't match any integer _id, so the update changes nothing, and initGlobalTableValue
            // must run first.
            String id = getGlobalValueId();

            ContentValues values = new ContentValues();
            values.put("security_version", version);

            db.update("globalvalue", values, "_id=?", new String[]{id});
            // The handle is closed only on success; if a step throws, the catch calls the
            // superclass close instead.
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    /**
     * Same steps as updateSecurityVersion, applied to the database_version column.
     */
    public void updateDatabaseVersion(int version)
    {
        DebugLog.log("updateDatabaseVersion");
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String id = getGlobalValueId();

            ContentValues values = new ContentValues();
            values.put("database_version", version);

            db.update("globalvalue", values, "_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    /**
     * Same steps as updateSecurityVersion, applied to the transfer_status_version column.
     */
    public void updateTransferStatusVersion(int version)
    {
        DebugLog.log("updateTransferStatusVersion");
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String id = getGlobalValueId();

            ContentValues values = new ContentValues();
            values.put("transfer_status_version", version);

            db.update("globalvalue", values, "_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    /**
     * Same steps as updateSecurityVersion, applied to the offline_file_info_database_version
     * column.
     */
    public void updateOfflineFileInfoDatabaseVersion(int version) {
        DebugLog.log("updateOfflineFileInfoDatabaseVersion");
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String id = getGlobalValueId();

            ContentValues values = new ContentValues();
            values.put("offline_file_info_database_version", version);

            db.update("globalvalue", values, "_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }
    }

    /**
     * Returns the first row's _id as text for use in whereArgs; stays an empty string when there
     * is no row, the cursor is null or reading throws.
     */
    private String getGlobalValueId() {
        String id = "";
        Cursor cursor = query(null);
        if(cursor!=null)
        {
            try {
                if(cursor.moveToFirst())
                {
                    id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                }
            }
            catch(Exception e) {
                DebugLog.log(e);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Deletes by _id; after the only row is removed, getters return 0 and updates match nothing
     * until initGlobalTableValue inserts a new row.
     */
    public void delete(String id)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("globalvalue", "_id=?", new String[]{id});
            db.close();
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }

    }

    /**
     * SQLiteDatabase.insert reports a failed insert, such as a missing not-null column, by
     * returning -1 rather than throwing, so that case does not reach the catch.
     */
    public void insert(ContentValues values)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            db.insert("globalvalue", null, values);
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

    /**
     * A null id returns every row, otherwise only the row whose _id matches. The result is null if
     * opening or querying throws, and the caller must close a returned cursor.
     */
    public Cursor query(String id)
    {
        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            if(id != null)
                cursor = db.query("globalvalue", null, "_id=?", new String[]{id}, null, null, null);
            else
                cursor = db.query("globalvalue", null, null, null, null, null, null);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            super.close();
        }

        return cursor;
    }

    /**
     * Reads security_version from the first row. It returns 0 when there is no row, the cursor is
     * null or the read throws, which is the same value a freshly seeded row holds.
     */
    public int getSecurityVersion()
    {
        int version = 0;

        Cursor cursor = query(null);
        if(cursor!=null)
        {
            try {
                if(cursor.moveToFirst())
                {
                    version = cursor.getInt(cursor.getColumnIndex("security_version"));
                }
            }
            catch(Exception e) {
                DebugLog.log(e);
            }
            cursor.close();
        }

        return version;
    }

    /**
     * Same lookup as getSecurityVersion for database_version, with 0 as the fallback.
     */
    public int getDatabaseVersion()
    {
        int version = 0;

        Cursor cursor = query(null);
        if(cursor!=null)
        {
            try {
                if(cursor.moveToFirst())
                {
                    version = cursor.getInt(cursor.getColumnIndex("database_version"));
                }
            }
            catch(Exception e) {
                DebugLog.log(e);
            }

            cursor.close();
        }

        return version;
    }

    /**
     * Same lookup as getSecurityVersion for transfer_status_version, with 0 as the fallback.
     */
    public int getTransferStatusVersion()
    {
        int version = 0;

        Cursor cursor = query(null);
        if(cursor!=null)
        {
            try {
                if(cursor.moveToFirst())
                {
                    version = cursor.getInt(cursor.getColumnIndex("transfer_status_version"));
                }
            }
            catch(Exception e) {
                DebugLog.log(e);
            }
            cursor.close();
        }

        return version;
    }

    /**
     * Same lookup as getSecurityVersion for offline_file_info_database_version, with 0 as the
     * fallback.
     */
    public int getOfflineFileInfoDatabaseVersion() {
        int version = 0;

        Cursor cursor = query(null);
        if(cursor!=null)
        {
            try {
                if(cursor.moveToFirst())
                {
                    version = cursor.getInt(cursor.getColumnIndex("offline_file_info_database_version"));
                }
            }
            catch(Exception e) {
                DebugLog.log(e);
            }
            cursor.close();
        }

        return version;
    }
}
