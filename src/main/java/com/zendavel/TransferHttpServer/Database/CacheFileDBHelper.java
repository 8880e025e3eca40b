/*
 * Stores cached-file records (name, size, update time in seconds) in one SQLite table and the byte
 * ranges held for each file in a second table, linked by cache_file_info_id. updateCacheFileInfo
 * inserts or updates a file row by name and writes the row id back into the object, and callers
 * pass that id to updateCacheFileSectionsInfo, which deletes the file's old ranges and inserts the
 * new list. Lookups go through selectFrom, which builds a parameterised "field = ?" WHERE clause
 * and returns a cursor already on its first row, or null when nothing matches. Every data method
 * takes its SQLiteDatabase from the caller and never opens or closes it.
 */
package com.zendavel.TransferHttpServer.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.TransferHttpServer.Common.CommFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheFileDBHelper extends SQLiteOpenHelper {
	/**
	 * Compared against SQLiteDatabase.insert results, which are -1 when the insert fails.
	 */
	public final static int DATEBASE_ERROR = -1; 


	/**
	 * Raising this makes onUpgrade run, which drops both tables and every cached record.
	 */
	public final static int DATABASE_VERSION = 1;
	public final static String DATABASE_NAME = "cache_file_info.db";
	
    // Table Names
    public static final String TABLE_CACHE_FILE_INFO = "CacheFileInfo";
    /**
     * Section rows have no foreign key; they stay tied to their file only through
     * cache_file_info_id as written by this class.
     */
    public static final String TABLE_CACHE_FILE_SECTIONS_INFO = "CacheFileSectionsInfo";	
	 
    // CacheFileInfo Table - column names
    public static final String KEY_ID = "_id";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_FILE_SIZE = "file_size";
    public static final String KEY_UPDATE_TIME = "update_time";
     
    // CacheFileSectionsInfo Table - column names
    public static final String KEY_CACHE_FILE_INFO_ID = "cache_file_info_id";
    public static final String KEY_BEGIN_ADDR = "begin_addr";
    public static final String KEY_END_ADDR = "end_addr";
    
    // CacheFileInfo Table - create statement
    private final static String CREATE_CACHE_FILE_INFO = "CREATE TABLE "
    		+ TABLE_CACHE_FILE_INFO + "(" 
    		+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
    		+ KEY_FILE_NAME+ " TEXT," 
    		+ KEY_FILE_SIZE + " INTEGER,"
    		+ KEY_UPDATE_TIME+ " INTEGER" + ")"; 
	
    // CacheFileSectionsInfo Table create statement
    private final static String CREATE_CACHE_FILE_SECTIONS_INFO = "CREATE TABLE "
    		+ TABLE_CACHE_FILE_SECTIONS_INFO + "(" 
    		+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
    		+ KEY_CACHE_FILE_INFO_ID + " INTEGER,"
    		+ KEY_BEGIN_ADDR + " INTEGER,"
    		+ KEY_END_ADDR + " INTEGER" + ")"; 

    public CacheFileDBHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public CacheFileDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public static String getDBFullPathName(Context ctx){
    	return ctx.getCacheDir() + File.separator + DATABASE_NAME;
	}   

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		CommFunc.log("onCreate");
		// Both tables are created with no index, so lookups by file_name and cache_file_info_id
		// scan the table.
		db.execSQL(CacheFileDBHelper.CREATE_CACHE_FILE_INFO);
    	db.execSQL(CacheFileDBHelper.CREATE_CACHE_FILE_SECTIONS_INFO);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		CommFunc.log("onUpgrade");
		// No data migration: all file and section rows are lost on any version change.
		db.execSQL("DROP TABLE IF EXISTS " + CacheFileDBHelper.TABLE_CACHE_FILE_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + CacheFileDBHelper.TABLE_CACHE_FILE_SECTIONS_INFO);
		// create new tables
        onCreate(db);
	}

    /**
     * Integer fields are put as strings; the INTEGER column affinity stores numeric text as
     * integers. Returns null for a null input, which updateCacheFileInfo treats as failure.
     */
    public ContentValues getCacheFileInfo(CacheFileInfo fileInfo){
    	ContentValues   cacheFileInfo = null; 
    	
    	if (fileInfo != null) {
	    	cacheFileInfo = new ContentValues();
	    	cacheFileInfo.put(CacheFileDBHelper.KEY_FILE_NAME, fileInfo.getFileName());
	        cacheFileInfo.put(CacheFileDBHelper.KEY_FILE_SIZE, String.valueOf(fileInfo.getFileSize()));
	        cacheFileInfo.put(CacheFileDBHelper.KEY_UPDATE_TIME, String.valueOf(fileInfo.getUpdateTime()));
    	}
    	
    	return cacheFileInfo; 

    }
    
    /**
     * Clears only the file table; section rows stay until removeAllCacheFileSectionsInfo runs.
     */
    public void removeAllCacheFileInfo(SQLiteDatabase db){
    	db.delete(CacheFileDBHelper.TABLE_CACHE_FILE_INFO, null, null);
    }
    
    /**
     * Negative ids are ignored and nothing is deleted.
     */
    public void deleteCacheFileInfo(SQLiteDatabase db, long fileId){ 
		if (fileId >= 0){
	    	db.delete(CacheFileDBHelper.TABLE_CACHE_FILE_INFO, KEY_ID + "=" + String.valueOf(fileId), null);
	    }
    }

    /**
     * Returns true only when a row was inserted and found again, or when exactly one existing row
     * was updated. On insert the new id is copied into fileInfo; on update fileInfo keeps whatever
     * id it already had.
     */
    public boolean updateCacheFileInfo(SQLiteDatabase db, CacheFileInfo fileInfo){
    	boolean    retValue = false; 
    	
    	if (db != null && fileInfo != null){
    		CacheFileInfo   	_fileInfo = null; 
    		ContentValues       cacheFileInfo = null;

    		// Stamps the time as epoch seconds cast to int, e.g. 1500000000123 ms becomes
    		// 1500000000.
    		fileInfo.setUpdateTime((int)(System.currentTimeMillis()/1000l));
    		
        	cacheFileInfo = getCacheFileInfo(fileInfo);
        	
        	if (cacheFileInfo != null){
        	
	        	// Matching is by file name alone; if several rows share a name, only the first row
	        	// returned by the cursor is used.
	        	_fileInfo = queryCacheFileInfo(db, fileInfo.getFileName());
	        	
	        	if (_fileInfo == null){
	        		if (db.insert(CacheFileDBHelper.TABLE_CACHE_FILE_INFO, null, cacheFileInfo) != DATEBASE_ERROR) {
	        			// Re-queries by name to read the id, since the insert result is only
	        			// checked against DATEBASE_ERROR.
	        			_fileInfo = queryCacheFileInfo(db, fileInfo.getFileName());
	        			if (_fileInfo != null){
	            			fileInfo.setId(_fileInfo.getId());
	        				retValue = true; 
	        			}
	        		}
	        	}
	        	else{
	        		if (db.update(CacheFileDBHelper.TABLE_CACHE_FILE_INFO, cacheFileInfo, KEY_ID + "=" + _fileInfo.getId(), null) == 1) { 
	    				retValue = true; 
	        		}
	        	}
        	}
    	}


		return retValue; 
	}
  
    /**
     * Returns null when db is null, the name is null or empty, or no row matches; the file name
     * comes from the argument, not from the column.
     */
    public CacheFileInfo queryCacheFileInfo(SQLiteDatabase db, String cacheFileName){  
		CacheFileInfo		        cacheFileInfo = null; 
		Cursor                      cursor = null;
		int                         idx; 
		
		if (db != null){
			cursor = selectFrom(db, TABLE_CACHE_FILE_INFO, KEY_FILE_NAME, cacheFileName);
			if(cursor != null){ 
	        	cacheFileInfo = new CacheFileInfo(); 
	            idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_ID);  
	            cacheFileInfo.setId(cursor.getLong(idx));
	            cacheFileInfo.setFileName(cacheFileName);
	            idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_FILE_SIZE);  
	            cacheFileInfo.setFileSize(cursor.getInt(idx));
	            idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_UPDATE_TIME);  
	            cacheFileInfo.setUpdateTime(cursor.getInt(idx));
	            // selectFrom hands over an open cursor, so it must be closed here.
	            cursor.close();
			} 
		}
		
		return cacheFileInfo;
	}  

    /**
     * Returns null for a null input, which makes updateCacheFileSectionsInfo stop and return
     * false.
     */
    public ContentValues getCacheFileSectionsInfo(CacheFileSectionsInfo fileSectionsInfo){
    	ContentValues   cacheFileSectionsInfo = null; 
    	
    	if (fileSectionsInfo != null) {
	    	cacheFileSectionsInfo = new ContentValues();
	    	cacheFileSectionsInfo.put(CacheFileDBHelper.KEY_CACHE_FILE_INFO_ID, String.valueOf(fileSectionsInfo.getFileId()));
	    	cacheFileSectionsInfo.put(CacheFileDBHelper.KEY_BEGIN_ADDR, String.valueOf(fileSectionsInfo.getBeginAddr()));
	    	cacheFileSectionsInfo.put(CacheFileDBHelper.KEY_END_ADDR, String.valueOf(fileSectionsInfo.getEndAddr()));
    	}
    	
    	return cacheFileSectionsInfo; 
    }

    public void removeAllCacheFileSectionsInfo(SQLiteDatabase db){
    	db.delete(CacheFileDBHelper.TABLE_CACHE_FILE_SECTIONS_INFO, null, null);
    }

    /**
     * Removes every section of one file and logs how many rows went; negative ids are ignored.
     */
    public void deleteCacheFileSectionsInfo(SQLiteDatabase db, long fileId){ 
    	int      retCnt; 
    	
		if (fileId >= 0)
		{
			retCnt = db.delete(CacheFileDBHelper.TABLE_CACHE_FILE_SECTIONS_INFO, KEY_CACHE_FILE_INFO_ID + "=" + String.valueOf(fileId), null);
			CommFunc.log("Delete File Sections: count=" + retCnt);
		}
		
    }
    
    /**
     * Replaces a file's ranges: old rows are deleted first, then each item gets fileId set on it
     * and is inserted. With no transaction here, a failed insert returns false after the old rows
     * are gone and earlier new rows are kept. A null or empty list just clears the sections and
     * returns true.
     */
    public boolean updateCacheFileSectionsInfo(SQLiteDatabase db, long fileId, List<CacheFileSectionsInfo> fileSectionsInfoList){
    	boolean       retValue = false; 

    	if (db != null){
    		ContentValues       cacheFileSectionsInfo = null;

    		deleteCacheFileSectionsInfo(db, fileId);
           	
        	if (fileSectionsInfoList != null && fileSectionsInfoList.size() > 0){		
        		for(CacheFileSectionsInfo fileSectionsInfo : fileSectionsInfoList){
        			fileSectionsInfo.setFileId(fileId);
        			cacheFileSectionsInfo = getCacheFileSectionsInfo(fileSectionsInfo);
        			
        			if (cacheFileSectionsInfo != null){
		        		if(db.insert(CacheFileDBHelper.TABLE_CACHE_FILE_SECTIONS_INFO, null, cacheFileSectionsInfo) == DATEBASE_ERROR){
		        			return retValue; 
		        		}
        			}
        			else{
        				return retValue; 
        			}
        		}
        	}
        	
        	retValue = true; 
    	}

		return retValue; 
	}
  
    /**
     * Returns ranges sorted by begin_addr ascending, or null (not an empty list) when the file has
     * no sections.
     */
    public List<CacheFileSectionsInfo> queryCacheFileSectionsInfo(SQLiteDatabase db, long fileId){  
    	List<CacheFileSectionsInfo> cacheFileSectionsInfoList = null; 
		Cursor                      cursor = null;
		int                         idx; 

		if (db != null){
			// the returned cursor is already positioned on the first row
			cursor = selectFrom(db, TABLE_CACHE_FILE_SECTIONS_INFO, KEY_CACHE_FILE_INFO_ID, String.valueOf(fileId), KEY_BEGIN_ADDR, true);
	
			if(cursor != null){
				CacheFileSectionsInfo	cacheFileSectionsInfo;
				
				cacheFileSectionsInfoList = new ArrayList<CacheFileSectionsInfo>();
				
				do 	
				{
					cacheFileSectionsInfo = new CacheFileSectionsInfo();
					idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_ID);  
					cacheFileSectionsInfo.setId(cursor.getLong(idx));
					cacheFileSectionsInfo.setFileId(fileId);
			        idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_BEGIN_ADDR);  
			        cacheFileSectionsInfo.setBeginAddr(cursor.getInt(idx));
			        idx = cursor.getColumnIndex(CacheFileDBHelper.KEY_END_ADDR);  
			        cacheFileSectionsInfo.setEndAddr(cursor.getInt(idx));
			        cacheFileSectionsInfoList.add(cacheFileSectionsInfo);
			    }while (cursor.moveToNext());
				
		        cursor.close();
			} 
		}
		
		return cacheFileSectionsInfoList;
	}  
	

	/**
	 * An empty value makes this return null, so a lookup for an empty name finds nothing.
	 */
	public Cursor selectFrom(SQLiteDatabase db, String tableName, String fieldName, String fieldValue)
	{
		if (db == null || tableName == null || tableName.length() <= 0 || fieldName == null || fieldName.length() <= 0 || fieldValue == null || fieldValue.length() <= 0)
			return null;

		String[] fieldNameArray = { fieldName };
		String[] fieldValueArray = { fieldValue };
		return selectFrom(db, tableName, fieldNameArray, fieldValueArray);
	}

	/**
	 * Wraps the single sort column in an array; a null sort column is skipped, giving an unsorted
	 * query.
	 */
	public Cursor selectFrom(SQLiteDatabase db, String tableName, String fieldName, String fieldValue, String orderByFieldName, boolean orderByAsc)
	{
		if (db == null || tableName == null || tableName.length() <= 0 || fieldName == null || fieldName.length() <= 0 || fieldValue == null || fieldValue.length() <= 0)
			return null;

		String[] fieldNameArray = { fieldName };
		String[] fieldValueArray = { fieldValue };
		String[] orderByFieldNameArray = { orderByFieldName };
		return selectFrom(db, tableName, fieldNameArray, fieldValueArray, orderByFieldNameArray, orderByAsc);
	}

	public Cursor selectFrom(SQLiteDatabase db, String tableName, String[] fieldNameArray, String[] fieldValueArray)
	{
		// Passing null for the sort columns leaves out ORDER BY.
		return selectFrom(db, tableName, fieldNameArray, fieldValueArray, null, false);
	}

	/**
	 * Table and column names are concatenated into the SQL while values are bound as arguments.
	 * Example: fields {cache_file_info_id}, order {begin_addr}, ascending gives "SELECT * FROM
	 * CacheFileSectionsInfo WHERE cache_file_info_id = ? ORDER BY begin_addr ASC".
	 */
	public Cursor selectFrom(SQLiteDatabase db, String tableName, String[] fieldNameArray, String[] fieldValueArray, String[] orderByFieldNameArray, boolean orderByAsc)
	{
		if (db == null || tableName == null || tableName.length() <= 0 || fieldNameArray == null || fieldValueArray == null || fieldNameArray.length != fieldValueArray.length)
			return null;

		String fieldNameString = "";
		for (int i = 0; i < fieldNameArray.length; ++i)
		{
			if (fieldNameString.length() > 0)
				fieldNameString += " AND ";

			fieldNameString += fieldNameArray[i] + " = ?";
		}
		String selectQuery = "SELECT * FROM " + tableName + " WHERE " + fieldNameString;
		if (orderByFieldNameArray != null)
		{
			String orderByFieldNameString = "";
			for (int i = 0; i < orderByFieldNameArray.length; ++i)
			{
				// Null or empty sort names are dropped; one ASC or DESC applies to all sort
				// columns.
				if (orderByFieldNameArray[i] == null || orderByFieldNameArray[i].length() <= 0)
					continue;

				if (orderByFieldNameString.length() > 0)
					orderByFieldNameString += ", ";

				orderByFieldNameString += orderByFieldNameArray[i];
			}
			if (orderByFieldNameString.length() > 0)
				selectQuery += " ORDER BY " + orderByFieldNameString + " " + (orderByAsc ? "ASC" : "DESC");
		}
		Cursor cursor = null;
		try
		{
			// The caller owns a returned cursor and must close it; an empty result is closed here
			// and reported as null. Only IllegalStateException is caught, so other exceptions
			// reach the caller.
			cursor = db.rawQuery(selectQuery, fieldValueArray);
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor;
			}
			else
			{
				if (cursor != null)
					cursor.close();
				return null;
			}
		}
		catch (IllegalStateException e)
		{
			if (cursor != null)
				cursor.close();
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns -1 for invalid arguments, otherwise the count of rows changed in the row whose _id
	 * equals id.
	 */
	public int updateTo(SQLiteDatabase db, String tableName, int id, String fieldName, String fieldValue)
	{
		if (db == null || tableName == null || tableName.length() <= 0 || fieldName == null || fieldName.length() <= 0 || fieldValue == null || fieldValue.length() <= 0)
			return -1;

		String[] fieldNameArray = { fieldName };
		String[] fieldValueArray = { fieldValue };
		return updateTo(db, tableName, id, fieldNameArray, fieldValueArray);
	}

	public int updateTo(SQLiteDatabase db, String tableName, int id, String[] fieldNameArray, String[] fieldValueArray)
	{
		if (db == null || tableName == null || tableName.length() <= 0 || fieldNameArray == null || fieldValueArray == null || fieldNameArray.length != fieldValueArray.length)
			return -1;

		ContentValues values = new ContentValues();
		for (int i = 0; i < fieldNameArray.length; ++i)
			values.put(fieldNameArray[i], fieldValueArray[i]);
		// Every value is stored as a string and the row is picked by _id only.
		return db.update(tableName, values, KEY_ID + "=" + id, null);
	}
	
}
