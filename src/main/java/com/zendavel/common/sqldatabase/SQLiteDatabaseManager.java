/*
 * Wraps SQLiteOpenHelper so the app's tables are chosen by the running app's package name.
 * onCreate builds them for a new file, and onOpen repeats the same if not exists statements for an
 * existing one. A single static lock serializes creating tables, opening handles and closing
 * across all instances and subclasses. getReadableDatabase and getWritableDatabase retry once
 * after a failure and return null if that also fails. onUpgrade passes data through
 * GlobalValueDatabase's before and after steps, and getDefaultDatabaseName maps the package name
 * to a file name.
 */
package com.zendavel.common.sqldatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLiteDatabaseManager extends SQLiteOpenHelper 
{
	private static final String TAG  = "SQLiteDatabaseManager - ";
	

	
	/**
	 * Both version constants hold 4, the number QsyncServerDatabaseManager's context constructor
	 * also passes.
	 */
	public static final int GLOBAL_VALUE_DATABASE_VERSION = 4;
	public static final String DATABASENAME_QMUSIC = "qmusic_db";
	public static final String DATABASENAME_QPHOTO = "qhoto_db";
	public static final String DATABASENAME_QVIDEO = "qvideo_db";
	public static final String DATABASENAME_QNAP = "qnap_db";
	public static final String DATABASENAME_QPHOTOHD = "qhotohd_db";
	public static final String DATABASENAME_QMUSICHD = "qmusichd_db";
	public static final String DATABASENAME_QFILE = "qfile_universal_db";
	public static final String DATABASENAME_QFILEHD = "qfilehd_db";
	public static final String DATABASENAME_QMANAGER = "qmanager_universal_db";
	public static final String DATABASENAME_QMANAGERHD = "qmanagerhd_db";
	public static final String DATABASENAME_QSYNC = "qsync_db";
	public static final String DATABASENAME_SYNCED_VIEW = "synced_view_db";
	public static final int DATABASEVERSION_QNAP = 4;

	protected Context mContext = null;
	private String mAppPackageName = "";

	/**
	 * Static, so every helper of any subclass shares one monitor. Java monitors are reentrant,
	 * which lets onCreate and onOpen take it again while running inside a getter that already
	 * holds it.
	 */
	protected static volatile Object mDatabaseLock = new Object(); //parent mutex
	
	/**
	 * The package name is read once and fixed for this instance, so which tables get created
	 * depends on the running app, not on the file name.
	 */
	public SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		mContext = context;
		mAppPackageName = HelperUtil.getVlinkAppPackageName(context);
		
	}


	/**
	 * SQLiteOpenHelper calls this only when the file has no schema version yet; later opens rely
	 * on onOpen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		DebugLog.log("onCreate() called");
		DebugLog.log("mDatabaseLock: " + mDatabaseLock);
		synchronized (mDatabaseLock) {
			
			// This package gets only autouploadalbumtable and no serverlist; every other package
			// gets serverlist plus at most one extra table group.
			if ( mAppPackageName.equalsIgnoreCase("com.zendavel.qfile") ) {
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
						+ "time_used DATETIME not null, " 
						+ "display_name text not null, " 
						+ "bucket_id text, " 
						+ "album_id text" 
						+ ");");
			} else {

				// Many columns here are not null with no default, including each BOOLEAN flag and
				// the port integers, so every insert must supply all of them; nullable columns may
				// be left out.
				db.execSQL("CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "
						+ "name text not null, " 
						+ "hostip text not null, " 
						+ "internetip text, " 
						+ "localip text, " 
						+ "mycloudnas text, " 
						+ "ddns text, "  
						+ "login_id text, " 
						+ "login_password text, "
						+ "remember_password BOOLEAN not null," 
						+ "ssl_login BOOLEAN not null,"
						+ "port INTEGER not null," 
						+ "system_port INTEGER not null,"
						+ "system_ssl_port INTEGER not null," 
						+ "web_port INTEGER not null,"
						+ "web_ssl_port INTEGER not null,"
						+ "time_used DATETIME not null,"
						+ "webdav_port text, "
						+ "login_refresh text, "
						+ "song_cache_number text, "
						+ "photo_auto_upload_path text, " 
						+ "nas_uid text, " 
						+ "fw_version text, " 
						+ "mac0 text, " 
						+ "mac_list text, " 
						+ "internal_http_port text, " 
						+ "internal_https_port text, " 
						+ "external_http_port text, " 
						+ "external_https_port text, " 
						+ "last_connect_address text, "
						+ "last_connect_port text, "
						+ "already_try_address_list text, " 
						+ "connect_list text, "
						+ "last_connect_type text, "
						+ "remember_login_first_priority text, "
						+ "use_auto_port BOOLEAN not null,"
						+ "user_input_internal_port text, "
						+ "user_input_external_port text, "
						+ "user_input_port_mode INTEGER not null,"
						+ "model_name text, "
						+ "internal_model_name text, "
						+ "display_model_name text, "
						+ "is_qgenie BOOLEAN not null,"
						+ "is_guest_login BOOLEAN not null,"
						+ "login_first_priority text, "
						+ "unknown_domainip BOOLEAN not null, "
						+ "system_cmd_process_failed BOOLEAN not null, "
						+ "user_home BOOLEAN not null, "
						+ "qsync BOOLEAN not null, "
						+ "ssl_certificate_stored BOOLEAN not null, "
						+ "pair_status INTEGER not null, "
						+ "unpair_status INTEGER not null, "
						+ "need_to_update_pair_at_next_login BOOLEAN not null, "	
						+ "qtoken text, "
						+ "group_uid text,"
						+ "tv_remote_devices BOOLEAN, "
						
						+ "is_openin_nas BOOLEAN not null, "
						+ "openin_upload_path text, "
						
						+ "has_ssl_login_pass BOOLEAN not null, "	
						
						+ "NasUserUid text" 	
						+ ");");
	
				// The branches are checked in order and at most one matches, so each package gets
				// a single extra group or none.
				if( mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic") ) {
					db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, "
							+ "server_id text not null, "
							+ "FileName text not null, "
							+ "FileType text not null, "
							+ "Extension text not null, "
							+ "LinkID text, "
							+ "SongID text, "
							+ "ImagePath text, "
							+ "audio_playtime text, "
							+ "Title text, "
							+ "Artist text, "
							+ "Album text, "
							+ "Tracknumber text, "
							+ "Genre text,"
							+ "Year text,"
							+ "favorite text,"
							+ "time_used DATETIME not null" 
							+ ");");
				} else if( mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")
						|| mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd") ) {
					db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
							+ "Name text not null, "
							+ "Path text not null " 
							+ ");");
				} else if( mAppPackageName.equalsIgnoreCase("com.zendavel.qsync") ) {
					// For this package both autouploadalbumtable and QsyncServer are created, and
					// QsyncServer is the table QsyncServerDatabaseManager uses.
					db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
							+ "time_used DATETIME not null, " 
							+ "display_name text not null, " 
							+ "bucket_id text, " 
							+ "album_id text" 
							+ ");");
					
					db.execSQL("CREATE TABLE if not exists QsyncServer (_id INTEGER primary key autoincrement, "
							+ "QsyncServerID text not null, "
							+ "time_used DATETIME not null);");
				} 
			}	
		}
	}

	/**
	 * Runs on every open, after any onCreate or onUpgrade, so tables missing from an existing file
	 * are added here. if not exists skips tables already present, and it never adds columns to an
	 * existing table.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) 
	{
		DebugLog.log("onOpen() called");
		DebugLog.log("mDatabaseLock: " + mDatabaseLock);
		synchronized (mDatabaseLock) {
			// The base onOpen runs first, then the table statements.
			super.onOpen(db);

			if ( mAppPackageName.equalsIgnoreCase("com.zendavel.qfile") ) {
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
						+ "time_used DATETIME not null, " 
						+ "display_name text not null, " 
						+ "bucket_id text, " 
						+ "album_id text" 
						+ ");");
			} else {

				// Kept the same as the onCreate statement, so the columns match whichever path
				// creates the table.
				db.execSQL("CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "						
						+ "name text not null, " 
						+ "hostip text not null, " 
						+ "internetip text, " 
						+ "localip text, " 
						+ "mycloudnas text, " 
						+ "ddns text, " 						
						+ "login_id text, " 
						+ "login_password text, "
						+ "remember_password BOOLEAN not null," 
						+ "ssl_login BOOLEAN not null,"
						+ "port INTEGER not null," 
						+ "system_port INTEGER not null,"
						+ "system_ssl_port INTEGER not null," 
						+ "web_port INTEGER not null,"
						+ "web_ssl_port INTEGER not null,"
						+ "time_used DATETIME not null,"
						+ "webdav_port text, "
						+ "login_refresh text, "
						+ "song_cache_number text, "
						+ "photo_auto_upload_path text, " 
						+ "nas_uid text, " 
						+ "fw_version text, " 
						+ "mac0 text, " 
						+ "mac_list text, " 
						+ "internal_http_port text, " 
						+ "internal_https_port text, " 
						+ "external_http_port text, " 
						+ "external_https_port text, " 
						+ "last_connect_address text, "
						+ "last_connect_port text, "
						+ "already_try_address_list text, " 
						+ "connect_list text, "
						+ "last_connect_type text, "
						+ "remember_login_first_priority text, "
						+ "use_auto_port BOOLEAN not null,"
						+ "user_input_internal_port text, "
						+ "user_input_external_port text, "
						+ "user_input_port_mode INTEGER not null,"
						+ "model_name text, "
						+ "internal_model_name text, "
						+ "display_model_name text, "
						+ "is_qgenie BOOLEAN not null,"
						+ "is_guest_login BOOLEAN not null,"
						+ "login_first_priority text, "
						+ "unknown_domainip BOOLEAN not null, "
						+ "system_cmd_process_failed BOOLEAN not null, "
						+ "user_home BOOLEAN not null, "
						+ "qsync BOOLEAN not null, "
						+ "ssl_certificate_stored BOOLEAN not null, "
						+ "pair_status INTEGER not null, "
						+ "unpair_status INTEGER not null, "
						+ "need_to_update_pair_at_next_login BOOLEAN not null, "	
						+ "qtoken text, "
						+ "group_uid text,"
						+ "tv_remote_devices BOOLEAN, "
						
						+ "is_openin_nas BOOLEAN not null, "
						+ "openin_upload_path text, "
						
						+ "has_ssl_login_pass BOOLEAN not null, "
						
						+ "NasUserUid text" 	
						+ ");");
	
				if ( mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic") ) {
					db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, "
							+ "server_id text not null, "
							+ "FileName text not null, "
							+ "FileType text not null, "
							+ "Extension text not null, "
							+ "LinkID text, "
							+ "SongID text, "
							+ "ImagePath text, "
							+ "audio_playtime text, "
							+ "Title text, "
							+ "Artist text, "
							+ "Album text, "
							+ "Tracknumber text, "
							+ "Genre text,"
							+ "Year text,"
							+ "favorite text,"
							+ "time_used DATETIME not null" 
							+ ");");
				} else if ( mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")
						|| mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd") ) {
					db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
							+ "Name text not null, "
							+ "Path text not null " 
							+ ");");
				} else if( mAppPackageName.equalsIgnoreCase("com.zendavel.qsync") ) {
					db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
							+ "time_used DATETIME not null, " 
							+ "display_name text not null, " 
							+ "bucket_id text, " 
							+ "album_id text" 
							+ ");");
					
					db.execSQL("CREATE TABLE if not exists QsyncServer (_id INTEGER primary key autoincrement, "
							+ "QsyncServerID text not null, "
							+ "time_used DATETIME not null);");
				}
			}
		}
	}
		
	/**
	 * Takes the instance monitor and then mDatabaseLock, in the same order as the getters, so a
	 * close cannot overlap another helper's open or table creation.
	 */
	@Override
	public synchronized void close()
	{
		DebugLog.log("close() called");
		DebugLog.log("mDatabaseLock: " + mDatabaseLock);
		synchronized (mDatabaseLock) {
			super.close();
		}
	}


	/**
	 * SQLiteOpenHelper calls this when the stored version is lower than the one passed to the
	 * constructor.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		DebugLog.log("onUpgrade() called");
		if( oldVersion<newVersion )
		{
			GlobalValueDatabase globalValueDatabes = new GlobalValueDatabase();
			ArrayList<HashMap<String, Object>> arrayData = new ArrayList<HashMap<String,Object>>();
			// The after step runs only when the before step returns true, and it receives the same
			// list the before step filled.
			if(globalValueDatabes.beforeUpgradeVersion(db, arrayData))
			{
				globalValueDatabes.afterUpgradeVersion(db, arrayData);
			}
		}
	}



   
	   /**
	    * On an exception the failure is logged and one more attempt is made. When the message
	    * names DatabaseObjectNotClosedException, the helper is closed first so the retry opens a
	    * fresh handle.
	    */
	   @Override
	   public synchronized SQLiteDatabase getReadableDatabase()
	   {
		   SQLiteDatabase database = null;
		   synchronized (mDatabaseLock)
		   {
			   try
			   {
				   database = super.getReadableDatabase();
			   }
			   catch(Exception ex)
			   {
				   DebugLog.log(ex);
				   String errorMessage = ex.getMessage();
				   DebugLog.log(TAG + "Exception handle - getReadableDatabase again");
				   try
				   {
				       // If the exception message is null, this contains call throws inside the
				       // inner try, so no retry happens and null is returned.
				       if(errorMessage.contains("DatabaseObjectNotClosedException"))
				       {
				    	   super.close();
				       }
					   database = super.getReadableDatabase();
				   }
				   catch(Exception ex2)
				   {
					   DebugLog.log(ex2);
				   }
			   }
		}
		// Null when the retry also failed.
		return database;
	}

		/**
		 * Same recovery as getReadableDatabase: one retry, preceded by super.close when the
		 * message names DatabaseObjectNotClosedException, and null if the retry fails too.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase()
		{
			SQLiteDatabase database = null;
			synchronized (mDatabaseLock)
			{
				try
				{
					database = super.getWritableDatabase();
				}
				catch(Exception ex)
				{
				    DebugLog.log(ex);
				    String errorMessage = ex.getMessage();
				    DebugLog.log(TAG + "Exception handle - getWritableDatabase again");
				    try
				    {
				    	   if(errorMessage.contains("DatabaseObjectNotClosedException"))
				    	   {
				    		   super.close();
				    	   }
						   database = super.getWritableDatabase();
					   }
					   catch(Exception ex2)
					   {
						   DebugLog.log(ex2);
					   }
				   }
			}
		return database;
	}
		
	
	/**
	 * Compares the package name against each known package without regard to case, in order. The
	 * first match picks its file name constant, and an unmatched package falls back to
	 * DATABASENAME_QNAP. QsyncServerDatabaseManager's context constructor uses this, so in the
	 * package of the DATABASENAME_QSYNC branch it opens that file.
	 */
	public static String getDefaultDatabaseName(Context context)
	{
		String name = "";
		
		if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic"))
			name = DATABASENAME_QMUSIC;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto"))
			name = DATABASENAME_QPHOTO;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo"))
			name = DATABASENAME_QVIDEO;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd"))
			name = DATABASENAME_QPHOTOHD;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager"))
				name = DATABASENAME_QMANAGER;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanagerhd"))
			name = DATABASENAME_QMANAGERHD;
		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qsync"))
			name = DATABASENAME_QSYNC;
		else
			name = DATABASENAME_QNAP;
	    
		return name;
	}
	
}
