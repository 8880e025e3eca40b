/*
 * Keeps one SQLite file with three task tables: download, upload and photo auto-upload. Every open
 * recreates any table that is missing. When the schema version rises, onUpgrade passes one shared
 * list to each inner table class in turn. Each beforeUpgradeVersion copies every row into string
 * maps and drops its table. Each afterUpgradeVersion recreates the tables through the outer
 * onCreate and reinserts the rows, adding policy columns from stored preferences. The inner
 * classes are non-static so they can reach onCreate and mContext, and all database opening is
 * serialized on one static lock.
 */
package com.zendavel.qfilehd.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.controller.ServerController;

import java.util.ArrayList;
import java.util.HashMap;

public class QfileDatabaseManager extends SQLiteOpenHelper
{
  /**
   * File name handed to SQLiteOpenHelper by the one-argument constructor; every helper built that
   * way opens the same database file.
   */
  public static final String DATABASENAME = "qfile_db";
  /**
   * Static, so it is one lock object for every helper instance in the process. The get*Database
   * overrides lock on it so that two different helper objects cannot open the file at the same
   * time. The shown code never reassigns it.
   */
  private static volatile Object mDatabaseLock = new Object();
  /**
   * Kept for the upgrade path, where the inner classes read preferences and build a
   * ServerController from it. When it is null those steps are skipped and the defaults are used.
   */
  private Context mContext = null;
    
  /**
   * Schema version 6 is passed here. When the file on disk holds a lower version, the next
   * get*Database call runs onUpgrade with the stored number as oldVersion and 6 as newVersion,
   * then stores 6.
   */
  public QfileDatabaseManager(Context context)
  {
    super(context, DATABASENAME, null, 6);
    mContext = context;
  }
  
  /**
   * Lets the caller choose the file name, cursor factory and version; creation, opening and
   * upgrade then follow the same path as with the default constructor.
   */
  public QfileDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
    mContext = context;
  }

  /**
   * SQLiteOpenHelper calls this when the file has no schema yet, and each afterUpgradeVersion also
   * calls it directly on a database where other tables still exist. Both cases work because every
   * CREATE statement uses "if not exists", so tables that are already present are left untouched.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    //Create download, upload and auto upload tables.
    DebugLog.log("onCreate() called");
    DebugLog.log("mDatabaseLock: " + mDatabaseLock);
    // The three tables share no keys, so their creation order does not matter.
    db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
    db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
    db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
  }
  
  /**
   * Runs on every open, after any create or upgrade step. Issuing the CREATE statements again
   * restores, empty, any of the three tables that is absent when the file opens; tables that exist
   * keep their rows and schema.
   */
  @Override
  public void onOpen(SQLiteDatabase db)
  {
      DebugLog.log("onOpen() called");
      DebugLog.log("mDatabaseLock: " + mDatabaseLock);
      super.onOpen(db);
      db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
      db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
      db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
  }
  
  //When update version
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    DebugLog.log("onUpgrade() called");
    
    // SQLiteOpenHelper only calls onUpgrade when the stored version is lower, so this test holds
    // on that path. A direct call with equal or descending numbers does nothing.
    if(oldVersion < newVersion)
    {
      // Built on this outer instance, so the onCreate and mContext they use inside
      // afterUpgradeVersion belong to this helper.
      DownloadDatabase downloadDatabase = new DownloadDatabase();
      UploadDatabase uploadDatabase = new UploadDatabase();
      AutoUploadDatabase autoUploadDatabase = new AutoUploadDatabase();
      // One list serves all three tables. Each beforeUpgradeVersion appends to it and the matching
      // afterUpgradeVersion reads it, so it must be cleared between tables or rows from one table
      // would be reinserted into the next.
      ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<HashMap<String, Object>>();

      //Download
      if(downloadDatabase.beforeUpgradeVersion(db, arrayServerData))
      {
          // Runs only when the snapshot and the drop both succeeded. When beforeUpgradeVersion
          // returns false, its exception came before the drop, so the download table keeps its old
          // schema and rows. Its onCreate call also creates the other two tables if they are
          // missing.
          downloadDatabase.afterUpgradeVersion(db, arrayServerData);
      }
      // Clearing here keeps download rows out of the upload step that reuses the same list.
      arrayServerData.clear();
      //Upload
      if(uploadDatabase.beforeUpgradeVersion(db, arrayServerData))
      {
          // Same rule as for downloads: it rebuilds only when the upload snapshot and drop
          // succeeded.
          uploadDatabase.afterUpgradeVersion(db, arrayServerData);
      }
      // Clearing again keeps upload rows out of the auto-upload step.
      arrayServerData.clear();
      //Auto upload
      if(autoUploadDatabase.beforeUpgradeVersion(db, arrayServerData))
      {
          // Auto-upload rows are rebuilt last, and that step also reads server details through
          // ServerController before inserting.
          autoUploadDatabase.afterUpgradeVersion(db, arrayServerData);
      }
    }
  }
    
  @Override
  public synchronized SQLiteDatabase getReadableDatabase()
  {
      // The synchronized keyword takes this instance's monitor and this block then takes the
      // static lock. Both getters take the two locks in that same order, so a reader and a writer
      // on the same or different instances never wait on each other in opposite order.
      synchronized (mDatabaseLock) {
          return super.getReadableDatabase();    
      }
  }
  
  @Override
  public synchronized SQLiteDatabase getWritableDatabase()
  {
      // Same two-lock order as getReadableDatabase. An onCreate, onOpen or onUpgrade triggered by
      // this call therefore runs while both locks are held.
      synchronized (mDatabaseLock) {
          return super.getWritableDatabase();    
      }
  }
  
  /**
   * Holds the column names and CREATE statement for the download task table, plus the two upgrade
   * steps that copy its rows out and put them back. It is a non-static inner class, so it needs an
   * outer helper instance; afterUpgradeVersion relies on that for onCreate and mContext.
   */
  public class DownloadDatabase
  {
    /**
     * Name used by the CREATE, query, DROP and insert statements below, so all four always target
     * the same table.
     */
    public static final String TABLENAME_DOWNLOADINFOTABLE = "downloadinfotable";
    
    //Column SQL
    public static final String COLUMNNAME_ID = "_id";
    /**
     * These names are the table's columns and also the keys of the maps passed between
     * beforeUpgradeVersion and afterUpgradeVersion. Renaming one changes both the schema and the
     * map key at once.
     */
    public static final String COLUMNNAME_SERVER_ID = "server_id"; 
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_SERVER_HOST = "server_host";
    public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
    public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
    public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
    public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
    public static final String COLUMNNAME_SERVER_PORT = "server_port";
    public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
    public static final String COLUMNNAME_USER_NAME = "user_name";
    public static final String COLUMNNAME_PASSWORD = "password";
    /**
     * The stored column is named file_size even though the constant says total size; existing rows
     * and queries use that stored name.
     */
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
    public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_TASK_STATUS = "task_status";
    public static final String COLUMNNAME_TASK_ACTION = "task_action";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    /**
     * Neither policy column is read by beforeUpgradeVersion, so an older table that lacks them
     * still copies out. afterUpgradeVersion always writes them from preferences.
     */
    public static final String COLUMNNAME_NETWORK_POLICY ="network_policy";
    public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
    
    /**
     * Every data column is text except the three DATETIME times, and none is NOT NULL, so null map
     * values are inserted as NULL. _id autoincrements and is never copied, so reinserted rows
     * receive fresh ids.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " +
            TABLENAME_DOWNLOADINFOTABLE + " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_SERVER_ID + " text, " +
            COLUMNNAME_SERVER_NAME + " text, " +
            COLUMNNAME_SERVER_HOST + " text, " +
            COLUMNNAME_SERVER_LOCAL_IP + " text, " +
            COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
            COLUMNNAME_SERVER_DDNS + " text, " +
            COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
            COLUMNNAME_SERVER_PORT + " text, " +
            COLUMNNAME_SSL_LOGIN + " text, " +
            COLUMNNAME_USER_NAME + " text, " +
            COLUMNNAME_PASSWORD + " text, " +
            COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
            COLUMNNAME_SOURCE_FILE_NAME + " text, " +
            COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
            COLUMNNAME_FROM_PATH + " text, " +
            COLUMNNAME_TO_PATH + " text, " +
            COLUMNNAME_TASK_STATUS + " text, " +
            COLUMNNAME_TASK_ACTION + " text, " +
            COLUMNNAME_CONTENT_TYPE + " text, " +
            COLUMNNAME_INSERT_TIME + " DATETIME, " +
            COLUMNNAME_MODIFY_TIME + " DATETIME, " +
            COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
            COLUMNNAME_NETWORK_POLICY + " text, " +
            COLUMNNAME_OVERWRITE_POLICY + " text);";

    /**
     * Returns true only after every row has been copied into arrayServerData and the table
     * dropped. It returns false, leaving the table in place, when the list is null or any call
     * throws, because the DROP is the last statement in the try. Rows are appended, newest
     * insert_time first.
     */
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
    {
        boolean result = false;
        if(arrayServerData == null)
        {
            //failed
            return result;
        }
        try
        {
            // A null column list selects all columns. Sorting by insert_time DESC fixes the list
            // order, and afterUpgradeVersion inserts in that order, so the newest old row receives
            // the lowest new _id.
            Cursor cursor = db.query(TABLENAME_DOWNLOADINFOTABLE, null, null, null, null, null, "insert_time DESC");
            if(cursor != null)
            {
                // moveToFirst is false on an empty table. The list then stays empty, but the table
                // is still dropped and true returned, so the rebuild runs with nothing to
                // reinsert.
                if(cursor.moveToFirst())
                {
                    do
                    {
                        HashMap<String, Object> serverData = new HashMap<String, Object>();                       
                        // getColumnIndex gives -1 for a column the old table lacks, and
                        // getString(-1) throws. The catch below then returns false and the old
                        // table is kept. Every column read here must therefore exist in every
                        // schema this code upgrades from.
                        String serverId = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID));
                        serverData.put(COLUMNNAME_SERVER_ID, serverId);
                        String serverName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME));
                        serverData.put(COLUMNNAME_SERVER_NAME, serverName);
                        String serverHostIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST));
                        serverData.put(COLUMNNAME_SERVER_HOST, serverHostIP);
                        String serverLocalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP));
                        serverData.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
                        String serverMyCloudnas = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                        serverData.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
                        String serverDDNS = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS));
                        serverData.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
                        String serverExternalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP));
                        serverData.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
                        String serverPort = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT));
                        serverData.put(COLUMNNAME_SERVER_PORT, serverPort);
                        String sslLogin = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN));
                        serverData.put(COLUMNNAME_SSL_LOGIN, sslLogin);
                        String userName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME));
                        serverData.put(COLUMNNAME_USER_NAME, userName);
                        String userPassword = cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD));
                        serverData.put(COLUMNNAME_PASSWORD, userPassword);
                        // All values, sizes included, are copied as strings, so
                        // afterUpgradeVersion can cast each map value back to String.
                        String localFileTotalSize = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE));
                        serverData.put(COLUMNNAME_FILE_TOTAL_SIZE, localFileTotalSize);
                        String sourceFileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME));
                        serverData.put(COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
                        String destinationFileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME));
                        serverData.put(COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
                        String fromPath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH));
                        serverData.put(COLUMNNAME_FROM_PATH, fromPath);
                        String toPath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH));
                        serverData.put(COLUMNNAME_TO_PATH, toPath);
                        String taskStatus = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS));
                        serverData.put(COLUMNNAME_TASK_STATUS, taskStatus);
                        String taskAction = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION));
                        serverData.put(COLUMNNAME_TASK_ACTION, taskAction);
                        String contentType = cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE));
                        serverData.put(COLUMNNAME_CONTENT_TYPE, contentType);
                        // The DATETIME columns are read as text, so their stored text form is
                        // reinserted unchanged, with no date parsing.
                        String insertTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME));
                        serverData.put(COLUMNNAME_INSERT_TIME, insertTime);
                        String modifyTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME));
                        serverData.put(COLUMNNAME_MODIFY_TIME, modifyTime);
                        String completeTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME));
                        serverData.put(COLUMNNAME_COMPLETE_TIME, completeTime);
                        
                        arrayServerData.add(serverData);
                        // Advancing before the isAfterLast test ends the loop right after the last
                        // row. With 3 rows, the third moveToNext moves past the end and the loop
                        // stops after exactly 3 maps.
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
            }
            // The drop comes only after the full copy, so a failure while reading leaves the old
            // table intact instead of losing its rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_DOWNLOADINFOTABLE);
            result = true;
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            // onUpgrade sees false and skips afterUpgradeVersion for this table, which then keeps
            // its previous schema.
            result = false;
        }
        return result;
    }
    
    /**
     * Recreates the tables through the outer onCreate. It then works out the two policy strings
     * once from preferences and inserts one row per map, in list order. The policy strings are the
     * same for every row.
     */
    public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
    {
        //Old version upgrade to new verion procases:
        //1. create new db
        //2. save old data to db
        //3. set overwrite_policy and network_policy value on all data
        
        onCreate(db);//1.
        
        //3.
        String overwritePolicyString = Integer.valueOf(0).toString();
        // Both policies default to "0". They keep that value when there is no context or no
        // preferences object.
        String networkPolicyString = Integer.valueOf(0).toString();
                
        if(mContext != null)
        {
            // Reads two ints, download_rule and wifi_only, from the private preferences file; a
            // key that was never stored reads as 0.
            SharedPreferences sp = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
            if(sp != null)
            {
                int overwrite = sp.getInt("download_rule", 0);
                int wifi_only = sp.getInt("wifi_only", 0);
                // Only the stored value 1 maps to "1"; every other int maps to "0". For example,
                // download_rule 1 and wifi_only 2 give an overwrite policy of "1" and a network
                // policy of "0" on every reinserted row.
                if(overwrite == 1) {
                    overwritePolicyString = Integer.valueOf(1).toString();
                } else {
                    overwritePolicyString = Integer.valueOf(0).toString();
                }

                if(wifi_only == 1) {
                    networkPolicyString = Integer.valueOf(1).toString();
                } else {
                    networkPolicyString = Integer.valueOf(0).toString();
                }
            }
        }
        
        // With an empty or null list the tables have already been recreated, so the method stops
        // here with an empty download table.
        if(arrayServerData == null || arrayServerData.size() <= 0)
        {
            return;
        }
        
        //2.
        HashMap<String, Object> serverData;
        // A do-while is used because the check above guarantees at least one element, so get(0) is
        // always valid on the first pass.
        int count = 0;
        do
        {
            serverData = arrayServerData.get(count);
            ContentValues values = new ContentValues();
            // Each map value was stored as a String or null. A null value is put as SQL NULL,
            // which every column of this table accepts.
            String serverId = (String)serverData.get(COLUMNNAME_SERVER_ID);
            values.put(COLUMNNAME_SERVER_ID, serverId);
            String serverName = (String)serverData.get(COLUMNNAME_SERVER_NAME);
            values.put(COLUMNNAME_SERVER_NAME, serverName);
            String serverHostIP = (String)serverData.get(COLUMNNAME_SERVER_HOST);
            values.put(COLUMNNAME_SERVER_HOST, serverHostIP);
            String serverLocalIP = (String)serverData.get(COLUMNNAME_SERVER_LOCAL_IP);
            values.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
            String serverMyCloudnas = (String)serverData.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
            values.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
            String serverDDNS = (String)serverData.get(COLUMNNAME_SERVER_DDNS);
            values.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
            String serverExternalIP = (String)serverData.get(COLUMNNAME_SERVER_EXTERNAL_IP);
            values.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
            String serverPort = (String)serverData.get(COLUMNNAME_SERVER_PORT);
            values.put(COLUMNNAME_SERVER_PORT, serverPort);
            String sslLogin = (String)serverData.get(COLUMNNAME_SSL_LOGIN);
            values.put(COLUMNNAME_SSL_LOGIN, sslLogin);
            String userName = (String)serverData.get(COLUMNNAME_USER_NAME);
            values.put(COLUMNNAME_USER_NAME, userName);
            String userPassword = (String)serverData.get(COLUMNNAME_PASSWORD);
            values.put(COLUMNNAME_PASSWORD, userPassword);
            String localFileTotalSize = (String)serverData.get(COLUMNNAME_FILE_TOTAL_SIZE);
            values.put(COLUMNNAME_FILE_TOTAL_SIZE, localFileTotalSize);
            String sourceFileName = (String)serverData.get(COLUMNNAME_SOURCE_FILE_NAME);
            values.put(COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
            String destinationFileName = (String)serverData.get(COLUMNNAME_DESTINATION_FILE_NAME);
            values.put(COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
            String fromPath = (String)serverData.get(COLUMNNAME_FROM_PATH);
            values.put(COLUMNNAME_FROM_PATH, fromPath);
            String toPath = (String)serverData.get(COLUMNNAME_TO_PATH);
            values.put(COLUMNNAME_TO_PATH, toPath);
            String taskStatus = (String)serverData.get(COLUMNNAME_TASK_STATUS);
            values.put(COLUMNNAME_TASK_STATUS, taskStatus);
            String taskAction = (String)serverData.get(COLUMNNAME_TASK_ACTION);
            values.put(COLUMNNAME_TASK_ACTION, taskAction);
            String contentType = (String)serverData.get(COLUMNNAME_CONTENT_TYPE);
            values.put(COLUMNNAME_CONTENT_TYPE, contentType);
            String insertTime = (String)serverData.get(COLUMNNAME_INSERT_TIME);
            values.put(COLUMNNAME_INSERT_TIME, insertTime);
            String modifyTime = (String)serverData.get(COLUMNNAME_MODIFY_TIME);
            values.put(COLUMNNAME_MODIFY_TIME, modifyTime);
            String completeTime = (String)serverData.get(COLUMNNAME_COMPLETE_TIME);
            values.put(COLUMNNAME_COMPLETE_TIME, completeTime);
            
            // These two columns do not come from the old row. Every row gets the same
            // preference-derived values, computed once above.
            values.put(COLUMNNAME_OVERWRITE_POLICY, overwritePolicyString);
            values.put(COLUMNNAME_NETWORK_POLICY, networkPolicyString);
            // insert returns the new row id, or -1 on error; the value is not checked, so the loop
            // goes on to the next map either way.
            db.insert(TABLENAME_DOWNLOADINFOTABLE, null, values);
            
            // The loop ends once count reaches the list size, so each map is inserted exactly
            // once.
            count++;
        }while(count < arrayServerData.size());
   
    }
  }
  
  /**
   * Same structure and column set as DownloadDatabase, but for uploadinfotable. The overwrite
   * policy for reinserted rows comes from the upload_rule preference instead of download_rule.
   */
  public class UploadDatabase{
      //=Upload info table=
      public static final String TABLENAME_UPLOADINFOTABLE = "uploadinfotable";
      
      //Column SQL
      public static final String COLUMNNAME_ID = "_id";
      /**
       * Same names as the download table. The two tables are rebuilt one after the other with one
       * shared list, but the list is cleared in between, so their rows never mix.
       */
      public static final String COLUMNNAME_SERVER_ID = "server_id"; 
      public static final String COLUMNNAME_SERVER_NAME = "server_name";
      public static final String COLUMNNAME_SERVER_HOST = "server_host";
      public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
      public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
      public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
      public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
      public static final String COLUMNNAME_SERVER_PORT = "server_port";
      public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
      public static final String COLUMNNAME_USER_NAME = "user_name";
      public static final String COLUMNNAME_PASSWORD = "password";
      public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
      public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
      public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
      public static final String COLUMNNAME_FROM_PATH = "from_path";
      public static final String COLUMNNAME_TO_PATH = "to_path";
      public static final String COLUMNNAME_TASK_STATUS = "task_status";
      public static final String COLUMNNAME_TASK_ACTION = "task_action";
      public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
      public static final String COLUMNNAME_INSERT_TIME = "insert_time";
      public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
      public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
      public static final String COLUMNNAME_NETWORK_POLICY ="network_policy";
      public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
      
      /**
       * Identical column layout to the download table, so the null-handling and fresh-_id rules
       * described there apply here too.
       */
      public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " +
              TABLENAME_UPLOADINFOTABLE + " (" +
              COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
              COLUMNNAME_SERVER_ID + " text, " +
              COLUMNNAME_SERVER_NAME + " text, " +
              COLUMNNAME_SERVER_HOST + " text, " +
              COLUMNNAME_SERVER_LOCAL_IP + " text, " +
              COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
              COLUMNNAME_SERVER_DDNS + " text, " +
              COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
              COLUMNNAME_SERVER_PORT + " text, " +
              COLUMNNAME_SSL_LOGIN + " text, " +
              COLUMNNAME_USER_NAME + " text, " +
              COLUMNNAME_PASSWORD + " text, " +
              COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
              COLUMNNAME_SOURCE_FILE_NAME + " text, " +
              COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
              COLUMNNAME_FROM_PATH + " text, " +
              COLUMNNAME_TO_PATH + " text, " +
              COLUMNNAME_TASK_STATUS + " text, " +
              COLUMNNAME_TASK_ACTION + " text, " +
              COLUMNNAME_CONTENT_TYPE + " text, " +
              COLUMNNAME_INSERT_TIME + " DATETIME, " +
              COLUMNNAME_MODIFY_TIME + " DATETIME, " +
              COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
              COLUMNNAME_NETWORK_POLICY + " text, " +
              COLUMNNAME_OVERWRITE_POLICY + " text);";
      
      /**
       * Copies every upload row, newest insert_time first, into arrayServerData and then drops the
       * table. It returns true only when both steps finish; on a null list or any exception it
       * returns false and the table stays.
       */
      public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
      {
          boolean result = false;
          if(arrayServerData == null)
          {
              //failed
              return result;
          }
          
          try
          {
              Cursor cursor = db.query(TABLENAME_UPLOADINFOTABLE, null, null, null, null, null, "insert_time DESC");
              // Here the cursor is used without a separate null test. Any exception from the query
              // or the cursor, including a column missing from the old schema, is caught below,
              // and the result is false.
              if(cursor.moveToFirst())
              {
                  do
                  {
                      HashMap<String, Object> serverData = new HashMap<String, Object>();
                      String serverId = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID));
                      serverData.put(COLUMNNAME_SERVER_ID, serverId);
                      String serverName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME));
                      serverData.put(COLUMNNAME_SERVER_NAME, serverName);
                      String serverHostIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST));
                      serverData.put(COLUMNNAME_SERVER_HOST, serverHostIP);
                      String serverLocalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP));
                      serverData.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
                      String serverMyCloudnas = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                      serverData.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
                      String serverDDNS = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS));
                      serverData.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
                      String serverExternalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP));
                      serverData.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
                      String serverPort = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT));
                      serverData.put(COLUMNNAME_SERVER_PORT, serverPort);
                      String sslLogin = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN));
                      serverData.put(COLUMNNAME_SSL_LOGIN, sslLogin);
                      String userName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME));
                      serverData.put(COLUMNNAME_USER_NAME, userName);
                      String userPassword = cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD));
                      serverData.put(COLUMNNAME_PASSWORD, userPassword);
                      String localFileTotalSize = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE));
                      serverData.put(COLUMNNAME_FILE_TOTAL_SIZE, localFileTotalSize);
                      String sourceFileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME));
                      serverData.put(COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
                      String destinationFileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME));
                      serverData.put(COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
                      String fromPath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH));
                      serverData.put(COLUMNNAME_FROM_PATH, fromPath);
                      String toPath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH));
                      serverData.put(COLUMNNAME_TO_PATH, toPath);
                      String taskStatus = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS));
                      serverData.put(COLUMNNAME_TASK_STATUS, taskStatus);
                      String taskAction = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION));
                      serverData.put(COLUMNNAME_TASK_ACTION, taskAction);
                      String contentType = cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE));
                      serverData.put(COLUMNNAME_CONTENT_TYPE, contentType);
                      String insertTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME));
                      serverData.put(COLUMNNAME_INSERT_TIME, insertTime);
                      String modifyTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME));
                      serverData.put(COLUMNNAME_MODIFY_TIME, modifyTime);
                      String completeTime = cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME));
                      serverData.put(COLUMNNAME_COMPLETE_TIME, completeTime);

                      arrayServerData.add(serverData);
                      // Advancing and then testing isAfterLast visits each row exactly once and
                      // stops after the last.
                      cursor.moveToNext();
                  }while(!cursor.isAfterLast());
              }
              // Dropped only after every row is in the list, so a failed read keeps the old upload
              // table.
              db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_UPLOADINFOTABLE);
              result = true;
          }
          catch(Exception e)
          {
              DebugLog.log(e);
              result = false;
          }
          return result;
      }
      
      /**
       * Rebuilds the upload table the same way as the download version. The policy columns are
       * filled once from the upload_rule and wifi_only preferences and applied to every reinserted
       * row.
       */
      public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
      {
          //Old version upgrade to new verion procases:
          //1. create new db
          //2. save old data to db
          //3. set overwrite_policy and network_policy value on all data
          
          onCreate(db);//1.
          
          //3.
          String overwritePolicyString = Integer.valueOf(0).toString();
          // Both policies stay "0" when there is no context or no preferences object.
          String networkPolicyString = Integer.valueOf(0).toString();
                  
          if(mContext != null)
          {
              SharedPreferences sp = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
              if(sp != null)
              {
                  // upload_rule, not download_rule, sets the overwrite policy here; wifi_only is
                  // shared with the download rebuild. Only the value 1 maps to "1".
                  int overwrite = sp.getInt("upload_rule", 0);
                  int wifi_only = sp.getInt("wifi_only", 0);
                  if(overwrite == 1) {
                      overwritePolicyString = Integer.valueOf(1).toString();
                  } else {
                      overwritePolicyString = Integer.valueOf(0).toString();
                  }

                  if(wifi_only == 1) {
                      networkPolicyString = Integer.valueOf(1).toString();
                  } else {
                      networkPolicyString = Integer.valueOf(0).toString();
                  }
              }
          }
          
          // A null or empty list leaves a freshly created, empty upload table.
          if(arrayServerData == null || arrayServerData.size() <= 0)
          {
              return;
          }
          
          //2.
          HashMap<String, Object> serverData;
          // Safe to read index 0 first because the size check above guarantees at least one map.
          int count = 0;
          do
          {
              serverData = arrayServerData.get(count);
              ContentValues values = new ContentValues();
              String serverId = (String)serverData.get(COLUMNNAME_SERVER_ID);
              values.put(COLUMNNAME_SERVER_ID, serverId);
              String serverName = (String)serverData.get(COLUMNNAME_SERVER_NAME);
              values.put(COLUMNNAME_SERVER_NAME, serverName);
              String serverHostIP = (String)serverData.get(COLUMNNAME_SERVER_HOST);
              values.put(COLUMNNAME_SERVER_HOST, serverHostIP);
              String serverLocalIP = (String)serverData.get(COLUMNNAME_SERVER_LOCAL_IP);
              values.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
              String serverMyCloudnas = (String)serverData.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
              values.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
              String serverDDNS = (String)serverData.get(COLUMNNAME_SERVER_DDNS);
              values.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
              String serverExternalIP = (String)serverData.get(COLUMNNAME_SERVER_EXTERNAL_IP);
              values.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
              String serverPort = (String)serverData.get(COLUMNNAME_SERVER_PORT);
              values.put(COLUMNNAME_SERVER_PORT, serverPort);
              String sslLogin = (String)serverData.get(COLUMNNAME_SSL_LOGIN);
              values.put(COLUMNNAME_SSL_LOGIN, sslLogin);
              String userName = (String)serverData.get(COLUMNNAME_USER_NAME);
              values.put(COLUMNNAME_USER_NAME, userName);
              String userPassword = (String)serverData.get(COLUMNNAME_PASSWORD);
              values.put(COLUMNNAME_PASSWORD, userPassword);
              String localFileTotalSize = (String)serverData.get(COLUMNNAME_FILE_TOTAL_SIZE);
              values.put(COLUMNNAME_FILE_TOTAL_SIZE, localFileTotalSize);
              String sourceFileName = (String)serverData.get(COLUMNNAME_SOURCE_FILE_NAME);
              values.put(COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
              String destinationFileName = (String)serverData.get(COLUMNNAME_DESTINATION_FILE_NAME);
              values.put(COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
              String fromPath = (String)serverData.get(COLUMNNAME_FROM_PATH);
              values.put(COLUMNNAME_FROM_PATH, fromPath);
              String toPath = (String)serverData.get(COLUMNNAME_TO_PATH);
              values.put(COLUMNNAME_TO_PATH, toPath);
              String taskStatus = (String)serverData.get(COLUMNNAME_TASK_STATUS);
              values.put(COLUMNNAME_TASK_STATUS, taskStatus);
              String taskAction = (String)serverData.get(COLUMNNAME_TASK_ACTION);
              values.put(COLUMNNAME_TASK_ACTION, taskAction);
              String contentType = (String)serverData.get(COLUMNNAME_CONTENT_TYPE);
              values.put(COLUMNNAME_CONTENT_TYPE, contentType);
              String insertTime = (String)serverData.get(COLUMNNAME_INSERT_TIME);
              values.put(COLUMNNAME_INSERT_TIME, insertTime);
              String modifyTime = (String)serverData.get(COLUMNNAME_MODIFY_TIME);
              values.put(COLUMNNAME_MODIFY_TIME, modifyTime);
              String completeTime = (String)serverData.get(COLUMNNAME_COMPLETE_TIME);
              values.put(COLUMNNAME_COMPLETE_TIME, completeTime);
              
              // The policy values come from preferences, not from the old row, so every reinserted
              // upload gets the same pair.
              values.put(COLUMNNAME_OVERWRITE_POLICY, overwritePolicyString);
              values.put(COLUMNNAME_NETWORK_POLICY, networkPolicyString);
              // A failed insert returns -1 and is not checked; the next map is still processed.
              db.insert(TABLENAME_UPLOADINFOTABLE, null, values);
              
              count++;
          }while(count < arrayServerData.size());
      }
  }
  
  /**
   * Holds the column set and upgrade steps for the photo auto-upload table. Unlike the other two
   * tables, almost every column is NOT NULL. On upgrade, its server id and name are taken from the
   * server returned by getQsyncServer rather than from the old rows.
   */
  public class AutoUploadDatabase{
      //=Auto upload table=
      public static final String TABLENAME_PHOTOAUTOUPLOADINFOTABLE = "photoautouploadtable";
      
      //Column SQL
      public static final String COLUMNNAME_ID = "_id"; 
      /**
       * Stored as text, like every other flag in these tables; it is copied through the upgrade
       * unchanged.
       */
      public static final String COLUMNNAME_SERVER_USE_SSL = "server_use_ssl";
      /**
       * The only data column without NOT NULL. beforeUpgradeVersion never reads it, and
       * afterUpgradeVersion leaves it NULL when no server is found.
       */
      public static final String COLUMNNAME_SERVER_ID = "server_id"; 
      public static final String COLUMNNAME_SERVER_NAME = "server_name";
      public static final String COLUMNNAME_SERVER_HOST = "server_host";
      public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
      public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
      public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
      public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
      public static final String COLUMNNAME_SERVER_PORT = "server_port";
      public static final String COLUMNNAME_USER_NAME = "user_name";
      public static final String COLUMNNAME_PASSWORD = "password";
      /**
       * The stored column is local_file_size, unlike the file_size column in the other two tables,
       * so map keys here differ from theirs.
       */
      public static final String COLUMNNAME_LOCAL_FILE_TOTAL_SIZE = "local_file_size";
      public static final String COLUMNNAME_UPLOAD_FILE_NAME = "upload_file_name";
      public static final String COLUMNNAME_UPLOAD_FILE_PATH = "upload_file_path";
      public static final String COLUMNNAME_UPLOAD_DEST_FOLDER = "upload_dest_folder";
      public static final String COLUMNNAME_UPLOAD_TASK_STATUS = "upload_task_status";
      public static final String COLUMNNAME_INSERT_TIME = "insert_time";
      /**
       * Both policy columns are NOT NULL, so every reinserted row must carry them;
       * afterUpgradeVersion always puts both.
       */
      public static final String COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY ="upload_task_network_policy";
      public static final String COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY = "upload_task_overwrite_policy";
      
      /**
       * Every column except _id and server_id is NOT NULL. An insert whose map holds null for any
       * of them fails for that row, so the values supplied by afterUpgradeVersion must all be
       * non-null.
       */
      public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " +
              TABLENAME_PHOTOAUTOUPLOADINFOTABLE + " (" +
              COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
              COLUMNNAME_SERVER_USE_SSL + " text not null, " +
              COLUMNNAME_SERVER_ID + " text, " +
              COLUMNNAME_SERVER_NAME + " text not null, " +
              COLUMNNAME_SERVER_HOST + " text not null, " +
              COLUMNNAME_SERVER_LOCAL_IP + " text not null, " +
              COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text not null, " +
              COLUMNNAME_SERVER_DDNS + " text not null, " +
              COLUMNNAME_SERVER_EXTERNAL_IP + " text not null, " +
              COLUMNNAME_SERVER_PORT + " text not null, " +
              COLUMNNAME_USER_NAME + " text not null, " +
              COLUMNNAME_PASSWORD + " text not null, " +
              COLUMNNAME_LOCAL_FILE_TOTAL_SIZE + " text not null, " +
              COLUMNNAME_UPLOAD_FILE_NAME + " text not null, " +
              COLUMNNAME_UPLOAD_FILE_PATH + " text not null, " +
              COLUMNNAME_UPLOAD_DEST_FOLDER + " text not null, " +
              COLUMNNAME_UPLOAD_TASK_STATUS + " text not null," +
              COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY + " text not null," +
              COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY + " text not null," +
              COLUMNNAME_INSERT_TIME + " DATETIME not null);";
      
      /**
       * Copies every auto-upload row, newest first, and then drops the table. It reads neither
       * server_id, server_name nor the two policy columns, so an old table without them still
       * copies out. It returns false, keeping the table, on a null list or any exception.
       */
      public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
      {
          boolean result = false;
          if(arrayServerData == null)
          {
              //failed
              return result;
          }
          
          try
          {
              // Sorted by insert_time DESC, so the reinsert order, and with it the new _id order,
              // is newest first.
              Cursor cursor = db.query(TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null, null, null, null, "insert_time DESC");
              if(cursor != null)
              {
                  // An empty table leaves the list empty; the table is still dropped and true
                  // returned.
                  if(cursor.moveToFirst())
                  {
                      do
                      {
                          HashMap<String, Object> serverData = new HashMap<String, Object>();
                          // getColumnIndex gives -1 for a column the old table lacks, and
                          // getString(-1) throws. The catch then returns false and the old table
                          // is kept.
                          String serverUseSSL = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_USE_SSL));
                          serverData.put(COLUMNNAME_SERVER_USE_SSL, serverUseSSL);
                          String serverHostIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST));
                          serverData.put(COLUMNNAME_SERVER_HOST, serverHostIP);
                          String serverLocalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP));
                          serverData.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
                          String serverMyCloudnas = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                          serverData.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
                          String serverDDNS = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS));
                          serverData.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
                          String serverExternalIP = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP));
                          serverData.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
                          String serverPort = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT));
                          serverData.put(COLUMNNAME_SERVER_PORT, serverPort);
                          String userName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME));
                          serverData.put(COLUMNNAME_USER_NAME, userName);
                          String userPassword = cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD));
                          serverData.put(COLUMNNAME_PASSWORD, userPassword);
                          String localFileTotalSize = cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE));
                          serverData.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, localFileTotalSize);
                          String fileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_NAME));
                          serverData.put(COLUMNNAME_UPLOAD_FILE_NAME, fileName);
                          String filePath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_PATH));
                          serverData.put(COLUMNNAME_UPLOAD_FILE_PATH, filePath);
                          String destFolder = cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_DEST_FOLDER));
                          serverData.put(COLUMNNAME_UPLOAD_DEST_FOLDER, destFolder);
                          String taskStatus = cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_STATUS));
                          serverData.put(COLUMNNAME_UPLOAD_TASK_STATUS, taskStatus);
                          // Despite the variable name, this is the row's insert_time; it is stored
                          // under that key and written back to the same column.
                          String timeUsed = cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME));
                          serverData.put(COLUMNNAME_INSERT_TIME, timeUsed);
                          
                          arrayServerData.add(serverData);
                          cursor.moveToNext();
                      }while(!cursor.isAfterLast());
                  }
              }
              // The drop happens only after the full copy, so reading errors leave the old table
              // and its rows in place.
              db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PHOTOAUTOUPLOADINFOTABLE);
              result = true;
          }
          catch(Exception e)
          {
              DebugLog.log(e);
              result = false;
          }
          return result;
      }
      
      /**
       * Recreates the tables, then reinserts each row with the two policy columns taken from
       * preferences. Server id and name come from the server returned by getQsyncServer, when
       * there is one.
       */
      public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData)
      {
          //Old version upgrade to new verion procases:
          //1. create new db
          //2. save old data to db
          //3. set overwrite_policy and network_policy value on all data
          
          onCreate(db);//1.
          
          // This check comes before the preference read and before building ServerController, so
          // an empty snapshot costs only the onCreate call.
          if(arrayServerData == null || arrayServerData.size() <= 0)
          {
              return;
          }
          
          //3.
          String overwritePolicyString = Integer.valueOf(0).toString();
          // Both policies default to "0" when no context or preferences object is available.
          String networkPolicyString = Integer.valueOf(0).toString();
                  
          if(mContext != null)
          {
              SharedPreferences sp = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
              if(sp != null)
              {
                  // Uses the same upload_rule and wifi_only keys as UploadDatabase, so manual and
                  // automatic uploads get the same policy pair after the upgrade. Only the value 1
                  // maps to "1".
                  int overwrite = sp.getInt("upload_rule", 0);
                  int wifi_only = sp.getInt("wifi_only", 0);
                  if(overwrite == 1) {
                      overwritePolicyString = Integer.valueOf(1).toString();
                  } else {
                      overwritePolicyString = Integer.valueOf(0).toString();
                  }

                  if(wifi_only == 1) {
                      networkPolicyString = Integer.valueOf(1).toString();
                  } else {
                      networkPolicyString = Integer.valueOf(0).toString();
                  }
              }
          }
          
          //Get current QSync name and ID
          Server qsyncServer = null;
          if(mContext != null)
          {
              // Built only when mContext is set. If getQsyncServer yields null, the rows are
              // inserted without a server id.
              ServerController serverController = new ServerController(mContext);
              if(serverController != null)
              {
                  qsyncServer = serverController.getQsyncServer();
              }
          }
          
          //2.
          HashMap<String, Object> serverData;
          int count = 0;
          do
          {
              serverData = arrayServerData.get(count);
              ContentValues values = new ContentValues();
              // With a server, its id and name go on every row. Without one, server_name is set to
              // an empty string, which satisfies its NOT NULL constraint, and server_id is left
              // out, so it is stored as NULL.
              if(qsyncServer != null) {
                  values.put(COLUMNNAME_SERVER_ID, qsyncServer.getID());
                  values.put(COLUMNNAME_SERVER_NAME, qsyncServer.getName());
              } else {
                  values.put(COLUMNNAME_SERVER_NAME, "");
              }
              // The remaining values come from the old row unchanged. A null in any of them breaks
              // a NOT NULL constraint, and that single row's insert fails.
              String serverUseSSL = (String)serverData.get(COLUMNNAME_SERVER_USE_SSL);
              values.put(COLUMNNAME_SERVER_USE_SSL, serverUseSSL);
              String serverHostIP = (String)serverData.get(COLUMNNAME_SERVER_HOST);
              values.put(COLUMNNAME_SERVER_HOST, serverHostIP);
              String serverLocalIP = (String)serverData.get(COLUMNNAME_SERVER_LOCAL_IP);
              values.put(COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
              String serverMyCloudnas = (String)serverData.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
              values.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
              String serverDDNS = (String)serverData.get(COLUMNNAME_SERVER_DDNS);
              values.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
              String serverExternalIP = (String)serverData.get(COLUMNNAME_SERVER_EXTERNAL_IP);
              values.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
              String serverPort = (String)serverData.get(COLUMNNAME_SERVER_PORT);
              values.put(COLUMNNAME_SERVER_PORT, serverPort);
              String userName = (String)serverData.get(COLUMNNAME_USER_NAME);
              values.put(COLUMNNAME_USER_NAME, userName);
              String userPassword = (String)serverData.get(COLUMNNAME_PASSWORD);
              values.put(COLUMNNAME_PASSWORD, userPassword);
              String localFileTotalSize = (String)serverData.get(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE);
              values.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, localFileTotalSize);
              String fileName = (String)serverData.get(COLUMNNAME_UPLOAD_FILE_NAME);
              values.put(COLUMNNAME_UPLOAD_FILE_NAME, fileName);
              String filePath = (String)serverData.get(COLUMNNAME_UPLOAD_FILE_PATH);
              values.put(COLUMNNAME_UPLOAD_FILE_PATH, filePath);
              String destFolder = (String)serverData.get(COLUMNNAME_UPLOAD_DEST_FOLDER);
              values.put(COLUMNNAME_UPLOAD_DEST_FOLDER, destFolder);
              String taskStatus = (String)serverData.get(COLUMNNAME_UPLOAD_TASK_STATUS);
              values.put(COLUMNNAME_UPLOAD_TASK_STATUS, taskStatus);
              String timeUsed = (String)serverData.get(COLUMNNAME_INSERT_TIME);
              values.put(COLUMNNAME_INSERT_TIME, timeUsed);
              
              // Both NOT NULL policy columns are always supplied from the strings computed once
              // above, so they never cause an insert to fail.
              values.put(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, overwritePolicyString);
              values.put(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, networkPolicyString);
              // insert returns -1 when a constraint fails; the result is not checked, so the
              // remaining maps are still inserted.
              db.insert(TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, values);
              
              // The loop stops when count equals the list size, so each snapshot row is inserted
              // at most once.
              count++;
          }while(count < arrayServerData.size());
      }
  }
}
