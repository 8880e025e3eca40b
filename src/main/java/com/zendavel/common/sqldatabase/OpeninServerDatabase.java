/*
 * Carries the OpeninServer table, which records a server id and a time_used value per row, across
 * a schema version change. beforeUpgradeVersion copies every row into the given list as maps,
 * newest time_used first, and then drops the table. afterUpgradeVersion inserts the maps back.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class OpeninServerDatabase implements DatabaseInterface {

	public final static String TABLENAME_OPENINSERVERTABLE = "OpeninServer";
	public final static String COLUMNNAME_OPENINSERVERID = "OpeninServerID";
	public final static String COLUMNNAME_ID = "_id";
	public final static String COLUMNNAME_TIMEUSED = "time_used";
	
	public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists "  + TABLENAME_OPENINSERVERTABLE + " ("
			+ COLUMNNAME_ID + " INTEGER primary key autoincrement, "
			+ COLUMNNAME_OPENINSERVERID + " text not null, "
			+ COLUMNNAME_TIMEUSED + " DATETIME not null"
			+ ");";
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		boolean returnValue = false;
		if(db==null || arrayData==null){		
			return returnValue;
		}
		// Creating the table first means the query below finds an empty table instead of throwing
		// when the table was never created.
		db.execSQL(CREATE_TABLE_SQL);
		Cursor cursor = null;
		try{
			cursor = db.query(TABLENAME_OPENINSERVERTABLE,
							  null, 
						      null, 
						      null, 
						      null, 
						      null, 
						      COLUMNNAME_TIMEUSED + " DESC");
			if(cursor != null){
				if(cursor.moveToFirst()){
					do{
						HashMap<String,Object> tmpHashMap = new HashMap<String,Object>();
						// Columns are read without checking getColumnIndex, so the old table must
						// already have both columns. A -1 index makes getString throw; the
						// exception is logged and the table is left undropped.
						String serverName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_OPENINSERVERID));
						tmpHashMap.put(COLUMNNAME_OPENINSERVERID, serverName);
						String time_used = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED));
						tmpHashMap.put(COLUMNNAME_TIMEUSED, time_used);	
						arrayData.add(tmpHashMap);
						cursor.moveToNext();
					}while(!cursor.isAfterLast());
				}
				
			}
			db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_OPENINSERVERTABLE);
			returnValue = true;
		}catch(Exception e){
			DebugLog.log(e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return returnValue;
	}

	/**
	 * Does not create the table, so the table must exist before this call. _id is not restored, so
	 * rows get new ids. Returns true only if the list held at least one map and no exception was
	 * thrown.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		boolean returnValue = false;
		if(db==null || arrayData==null){		
			return returnValue;
		}
		if(arrayData==null){
			return returnValue;
		}
		try{
			if(arrayData.size() > 0){
				int i = 0;
				do{
					HashMap<String, Object> tmpHashMap = arrayData.get(i);
						ContentValues values = new ContentValues();
						String openinServerID = (String)tmpHashMap.get(COLUMNNAME_OPENINSERVERID);
						values.put(COLUMNNAME_OPENINSERVERID, openinServerID);
						String timeUsed = (String)tmpHashMap.get(COLUMNNAME_TIMEUSED);
						values.put(COLUMNNAME_TIMEUSED, timeUsed);	
						db.insert(TABLENAME_OPENINSERVERTABLE, null, values);
						i++;
				}while(i < arrayData.size());
				returnValue = true;
			}
		}catch(Exception e){
			DebugLog.log(e);
		}		
		return returnValue;
	}
}
