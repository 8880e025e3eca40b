/*
 * Defines the schema of the offline file table and carries its rows across a schema version
 * change. beforeUpgradeVersion reads every row, newest time_used first, into a list of maps keyed
 * by column name and then drops the table. afterUpgradeVersion recreates the table from
 * CREATE_TABLE_SQL and inserts one row per map. The list passed to both calls is the only state
 * they share, so they must run in that order with the same list, or the dropped rows are lost.
 * Columns missing from the old table are skipped when read and written back as empty strings.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no instance state; each method works only on the database and list it is given.
 */
public class OfflineFileInfoDatabase implements DatabaseInterface
{

	/**
	 * _id is read in beforeUpgradeVersion but never written back, so rows restored by
	 * afterUpgradeVersion get new autoincrement ids in the order the list holds them.
	 */
	public static final String COLUMNNAME_ID = "_id";
	/**
	 * The manager class finds, updates and deletes rows by this column alone or together with
	 * from_path and file_name. The table declares no unique constraint, so such a match can cover
	 * several rows.
	 */
	public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
	public static final String COLUMNNAME_SERVER_NAME = "server_name";
	public static final String COLUMNNAME_FILE_NAME  = "file_name";
	public static final String COLUMNNAME_EXTENSION = "extension";
	public static final String COLUMNNAME_LINK_ID  = "link_id";
	public static final String COLUMNNAME_DURATION  = "duration";
	/**
	 * Stored as text, like duration, so any numeric comparison must parse the value first.
	 */
	public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
	public static final String COLUMNNAME_FROM_PATH = "from_path";
	public static final String COLUMNNAME_TO_PATH = "to_path";
	public static final String COLUMNNAME_TASK_STATUS = "task_status";
	public static final String COLUMNNAME_TASK_ACTION = "task_action";
	public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
	/**
	 * SQLite gives DATETIME columns numeric affinity. A text value such as the yyyy-MM-dd HH:mm:ss
	 * string the manager writes into complete_time stays text and sorts by time.
	 */
	public static final String COLUMNNAME_INSERT_TIME = "insert_time";
	public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
	public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
	public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
	public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
	public static final String COLUMNNAME_CONFLICT_POLICY = "conflict_policy";
	public static final String COLUMNNAME_IMAGE_URL = "image_url";
	public static final String COLUMNNAME_FILE_ID = "file_id";
	public static final String COLUMNNAME_TYPE = "type";
	public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
	/**
	 * Sort key for beforeUpgradeVersion, which reads rows in descending order of this column.
	 */
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	public static final String TABLENAME_OFFLINE_FILE_INFO_TABLE = "OfflineFileInfoTable";

	/**
	 * IF NOT EXISTS lets this statement run repeatedly without error: the manager runs it on every
	 * open, and afterUpgradeVersion runs it again before restoring rows. Only server_unique_id,
	 * file_name and extension are declared not null.
	 */
	public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists OfflineFileInfoTable "  + "("
			+ COLUMNNAME_ID + " INTEGER primary key autoincrement, "
			+ COLUMNNAME_SERVER_UNIQUEID + " text not null, "
			+ COLUMNNAME_SERVER_NAME + " text, "
			+ COLUMNNAME_FILE_NAME + " text not null, "
			+ COLUMNNAME_EXTENSION + " text not null, "
			+ COLUMNNAME_LINK_ID + " text, "
			+ COLUMNNAME_DURATION + " text, "
			+ COLUMNNAME_FILE_TOTAL_SIZE + " text, "
			+ COLUMNNAME_FROM_PATH + " text, "
			+ COLUMNNAME_TO_PATH + " text, "
			+ COLUMNNAME_TASK_STATUS + " text, "
			+ COLUMNNAME_TASK_ACTION + " text, "
			+ COLUMNNAME_CONTENT_TYPE + " text, "
			+ COLUMNNAME_INSERT_TIME + " DATETIME, "
			+ COLUMNNAME_MODIFY_TIME + " DATETIME, "
			+ COLUMNNAME_COMPLETE_TIME + " DATETIME, "
			+ COLUMNNAME_NETWORK_POLICY + " text, "
			+ COLUMNNAME_OVERWRITE_POLICY + " text, "
			+ COLUMNNAME_CONFLICT_POLICY + " text, "
			+ COLUMNNAME_IMAGE_URL + " text, "
			+ COLUMNNAME_FILE_ID + " text, "
			+ COLUMNNAME_TYPE + " text, "
			+ COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
			+ COLUMNNAME_TIMEUSED + " DATETIME"
			+ ");";

	/**
	 * Snapshot-then-drop step of an upgrade. It returns false without touching the database if
	 * either argument is null. It also returns false if the query or the drop throws, in which
	 * case the table is left in place. An empty table is still dropped, and true is returned with
	 * nothing added. Rows are appended to the caller's list, so entries already in it are kept.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		boolean returnValue = false;
		if(db==null || arrayData==null){		
			return returnValue;
		}
		Cursor cursor = null;
		try{
			// The table is queried without being created first. If it is absent, the query throws,
			// the catch logs the exception, and the method returns false.
			cursor = db.query(TABLENAME_OFFLINE_FILE_INFO_TABLE,
				      null, 
				      null, 
				      null, 
				      null, 
				      null, 
				      COLUMNNAME_TIMEUSED + " DESC");
			if(cursor != null){
				// moveToFirst returns false for an empty result, which skips the do-while.
				// Otherwise the loop runs at least once and stops once moveToNext has moved past
				// the last row.
				if(cursor.moveToFirst()){
					do{
						HashMap<String,Object> tmpHashMap = new HashMap<String,Object>();
						
						// Each column is looked up by name and skipped when getColumnIndex gives
						// -1, so a table built by an earlier schema with fewer columns can still
						// be copied. Values are read with getString, so numbers come out as their
						// string form and SQL NULL comes out as null.
						if((cursor.getColumnIndex(COLUMNNAME_ID) != -1)){
							String _id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_ID));
							tmpHashMap.put(COLUMNNAME_ID, _id);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID) != -1)){
							String server_unique_id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID));
							tmpHashMap.put(COLUMNNAME_SERVER_UNIQUEID, server_unique_id);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_SERVER_NAME) != -1)){
							String server_name = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME));
							tmpHashMap.put(COLUMNNAME_SERVER_NAME, server_name);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_FILE_NAME) != -1)){
							String file_name = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_NAME));
							tmpHashMap.put(COLUMNNAME_FILE_NAME, file_name);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_EXTENSION) != -1)){
							String extension = cursor.getString(cursor.getColumnIndex(COLUMNNAME_EXTENSION));
							tmpHashMap.put(COLUMNNAME_EXTENSION, extension);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_LINK_ID) != -1)){
							String link_id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID));
							tmpHashMap.put(COLUMNNAME_LINK_ID, link_id);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_DURATION) != -1)){
							String duration = cursor.getString(cursor.getColumnIndex(COLUMNNAME_DURATION));
							tmpHashMap.put(COLUMNNAME_DURATION, duration);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE) != -1)){
							String file_size = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE));
							tmpHashMap.put(COLUMNNAME_FILE_TOTAL_SIZE, file_size);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_FROM_PATH) != -1)){
							String from_path = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH));
							tmpHashMap.put(COLUMNNAME_FROM_PATH, from_path);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_TO_PATH) != -1)){
							String to_path = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH));
							tmpHashMap.put(COLUMNNAME_TO_PATH, to_path);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_TASK_STATUS) != -1)){
							String task_status = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS));
							tmpHashMap.put(COLUMNNAME_TASK_STATUS, task_status);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_TASK_ACTION) != -1)){
							String task_action = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION));
							tmpHashMap.put(COLUMNNAME_TASK_ACTION, task_action);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE) != -1)){
							String content_type = cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE));
							tmpHashMap.put(COLUMNNAME_CONTENT_TYPE, content_type);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_INSERT_TIME) != -1)){
							String insert_time = cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME));
							tmpHashMap.put(COLUMNNAME_INSERT_TIME, insert_time);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME) != -1)){
							String modify_time = cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME));
							tmpHashMap.put(COLUMNNAME_MODIFY_TIME, modify_time);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME) != -1)){
							String complete_time = cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME));
							tmpHashMap.put(COLUMNNAME_COMPLETE_TIME, complete_time);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY) != -1)){
							String network_policy = cursor.getString(cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY));
							tmpHashMap.put(COLUMNNAME_NETWORK_POLICY, network_policy);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY) != -1)){
							String overwrite_policy = cursor.getString(cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY));
							tmpHashMap.put(COLUMNNAME_OVERWRITE_POLICY, overwrite_policy);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_CONFLICT_POLICY) != -1)){
							String conflict_policy = cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONFLICT_POLICY));
							tmpHashMap.put(COLUMNNAME_CONFLICT_POLICY, conflict_policy);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_IMAGE_URL) != -1)){
							String image_url = cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_URL));
							tmpHashMap.put(COLUMNNAME_IMAGE_URL, image_url);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_FILE_ID) != -1)){
							String file_id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_ID));
							tmpHashMap.put(COLUMNNAME_FILE_ID, file_id);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_TYPE) != -1)){
							String type = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TYPE));
							tmpHashMap.put(COLUMNNAME_TYPE, type);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) != -1)){
							String local_file_last_modify_time = cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME));
							tmpHashMap.put(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, local_file_last_modify_time);
						}
						
						if((cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1)){
							String time_used = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED));
							tmpHashMap.put(COLUMNNAME_TIMEUSED, time_used);
						}
						
						// The map is added only after every column has been read, so an exception
						// partway through a row leaves that row out.
						arrayData.add(tmpHashMap);
						cursor.moveToNext();
					}while(!cursor.isAfterLast());
				}
				
			}
			// Runs only after the cursor loop has finished. The cursor is still open at this point
			// and is closed in finally.
			db.execSQL("DROP TABLE IF EXISTS "+ TABLENAME_OFFLINE_FILE_INFO_TABLE);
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
	 * Restore step. With a null argument it returns false before creating anything. Otherwise it
	 * creates the table, so after the call the table exists even when arrayData is empty. The
	 * result is true only when at least one map was processed without an exception.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData) {
		boolean returnValue = false;
		if(db==null || arrayData==null){		
			return returnValue;
		}
		// This call sits outside the try, so a failure here propagates to the caller instead of
		// being logged.
		db.execSQL(CREATE_TABLE_SQL);
		if(arrayData==null){
			return returnValue;
		}
		try{
			if(arrayData.size() > 0){
				int i = 0;
				// The do-while is guarded by the size check above, so get(0) never runs on an
				// empty list.
				do{
					HashMap<String, Object> tmpHashMap = arrayData.get(i);
					ContentValues values = new ContentValues();
					
					// A missing or null entry becomes an empty string. This keeps the three
					// not-null columns insertable even for rows read from a table that lacked
					// them; the DATETIME columns likewise receive empty strings rather than NULL.
					// Each value is cast to String, so a non-String map value throws
					// ClassCastException. That exception is logged and ends the loop, and rows
					// already inserted are kept.
					String server_unique_id = "";
					if(tmpHashMap.get(COLUMNNAME_SERVER_UNIQUEID)!=null){
						server_unique_id = (String)tmpHashMap.get(COLUMNNAME_SERVER_UNIQUEID);
					}
					values.put(COLUMNNAME_SERVER_UNIQUEID, server_unique_id);
					
					String server_name = "";
					if(tmpHashMap.get(COLUMNNAME_SERVER_NAME)!=null){
						server_name = (String)tmpHashMap.get(COLUMNNAME_SERVER_NAME);
					}
					values.put(COLUMNNAME_SERVER_NAME, server_name);
					
					String file_name = "";
					if(tmpHashMap.get(COLUMNNAME_FILE_NAME)!=null){
						file_name = (String)tmpHashMap.get(COLUMNNAME_FILE_NAME);
					}
					values.put(COLUMNNAME_FILE_NAME, file_name);
					
					String extension = "";
					if(tmpHashMap.get(COLUMNNAME_EXTENSION)!=null){
						extension = (String)tmpHashMap.get(COLUMNNAME_EXTENSION);
					}
					values.put(COLUMNNAME_EXTENSION, extension);
					
					String link_id = "";
					if(tmpHashMap.get(COLUMNNAME_LINK_ID)!=null){
						link_id = (String)tmpHashMap.get(COLUMNNAME_LINK_ID);
					}
					values.put(COLUMNNAME_LINK_ID, link_id);
					
					String duration = "";
					if(tmpHashMap.get(COLUMNNAME_DURATION)!=null){
						duration = (String)tmpHashMap.get(COLUMNNAME_DURATION);
					}
					values.put(COLUMNNAME_DURATION, duration);
					
					String file_total_size = "";
					if(tmpHashMap.get(COLUMNNAME_FILE_TOTAL_SIZE)!=null){
						file_total_size = (String)tmpHashMap.get(COLUMNNAME_FILE_TOTAL_SIZE);
					}
					values.put(COLUMNNAME_FILE_TOTAL_SIZE, file_total_size);
					
					String from_path = "";
					if(tmpHashMap.get(COLUMNNAME_FROM_PATH)!=null){
						from_path = (String)tmpHashMap.get(COLUMNNAME_FROM_PATH);
					}
					values.put(COLUMNNAME_FROM_PATH, from_path);
					
					String to_path = "";
					if(tmpHashMap.get(COLUMNNAME_TO_PATH)!=null){
						to_path = (String)tmpHashMap.get(COLUMNNAME_TO_PATH);
					}
					values.put(COLUMNNAME_TO_PATH, to_path);
					
					String task_status = "";
					if(tmpHashMap.get(COLUMNNAME_TASK_STATUS)!=null){
						task_status = (String)tmpHashMap.get(COLUMNNAME_TASK_STATUS);
					}
					values.put(COLUMNNAME_TASK_STATUS, task_status);
					
					String task_action = "";
					if(tmpHashMap.get(COLUMNNAME_TASK_ACTION)!=null){
						task_action = (String)tmpHashMap.get(COLUMNNAME_TASK_ACTION);
					}
					values.put(COLUMNNAME_TASK_ACTION, task_action);
					
					String content_type = "";
					if(tmpHashMap.get(COLUMNNAME_CONTENT_TYPE)!=null){
						content_type = (String)tmpHashMap.get(COLUMNNAME_CONTENT_TYPE);
					}
					values.put(COLUMNNAME_CONTENT_TYPE, content_type);
					
					String insert_time = "";
					if(tmpHashMap.get(COLUMNNAME_INSERT_TIME)!=null){
						insert_time = (String)tmpHashMap.get(COLUMNNAME_INSERT_TIME);
					}
					values.put(COLUMNNAME_INSERT_TIME, insert_time);
					
					String modify_time = "";
					if(tmpHashMap.get(COLUMNNAME_MODIFY_TIME)!=null){
						modify_time = (String)tmpHashMap.get(COLUMNNAME_MODIFY_TIME);
					}
					values.put(COLUMNNAME_MODIFY_TIME, modify_time);
					
					String complete_time = "";
					if(tmpHashMap.get(COLUMNNAME_COMPLETE_TIME)!=null){
						complete_time = (String)tmpHashMap.get(COLUMNNAME_COMPLETE_TIME);
					}
					values.put(COLUMNNAME_COMPLETE_TIME, complete_time);
					
					String network_policy = "";
					if(tmpHashMap.get(COLUMNNAME_NETWORK_POLICY)!=null){
						network_policy = (String)tmpHashMap.get(COLUMNNAME_NETWORK_POLICY);
					}
					values.put(COLUMNNAME_NETWORK_POLICY, network_policy);
					
					String overwrite_policy = "";
					if(tmpHashMap.get(COLUMNNAME_OVERWRITE_POLICY)!=null){
						overwrite_policy = (String)tmpHashMap.get(COLUMNNAME_OVERWRITE_POLICY);
					}
					values.put(COLUMNNAME_OVERWRITE_POLICY, overwrite_policy);
					
					String conflict_policy = "";
					if(tmpHashMap.get(COLUMNNAME_CONFLICT_POLICY)!=null){
						conflict_policy = (String)tmpHashMap.get(COLUMNNAME_CONFLICT_POLICY);
					}
					values.put(COLUMNNAME_CONFLICT_POLICY, conflict_policy);
					
					String image_url = "";
					if(tmpHashMap.get(COLUMNNAME_IMAGE_URL)!=null){
						image_url = (String)tmpHashMap.get(COLUMNNAME_IMAGE_URL);
					}
					values.put(COLUMNNAME_IMAGE_URL, image_url);
					
					String file_id = "";
					if(tmpHashMap.get(COLUMNNAME_FILE_ID)!=null){
						file_id = (String)tmpHashMap.get(COLUMNNAME_FILE_ID);
					}
					values.put(COLUMNNAME_FILE_ID, file_id);
					
					String type = "";
					if(tmpHashMap.get(COLUMNNAME_TYPE)!=null){
						type = (String)tmpHashMap.get(COLUMNNAME_TYPE);
					}
					values.put(COLUMNNAME_TYPE, type);
					
					String local_file_last_modify_time = "";
					if(tmpHashMap.get(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME)!=null){
						local_file_last_modify_time = (String)tmpHashMap.get(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME);
					}
					values.put(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, local_file_last_modify_time);
					
					String time_used = "";
					if(tmpHashMap.get(COLUMNNAME_TIMEUSED)!=null){
						time_used = (String)tmpHashMap.get(COLUMNNAME_TIMEUSED);
					}
					values.put(COLUMNNAME_TIMEUSED, time_used);
					
					// SQLiteDatabase.insert reports a failed row by returning -1 instead of
					// throwing, and the loop moves on to the next map.
					db.insert(TABLENAME_OFFLINE_FILE_INFO_TABLE, null, values);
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
