/*
 * Carries the QgenieServer table across a schema upgrade in two calls that share one list.
 * beforeUpgradeVersion copies each row's QgenieServerID and time_used into a map, appends it to
 * the list and then drops the table. afterUpgradeVersion inserts every saved map back as a new
 * row. The table must exist again before the second call, because that method never creates it.
 * The old _id values are not carried over, so the rows get new ones.
 */
package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QgenieServerDatabase implements DatabaseInterface
{
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists QgenieServer (_id INTEGER primary key autoincrement, "+
    	"QgenieServerID text not null, "+
    	"time_used DATETIME not null);";

	public static final String TABLENAME_QGENIESERVERTABLE = "QgenieServer";
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_QGENIESERVERID = "QgenieServerID";
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData)
	{
		boolean bRet = false;
		//init database
    	if(db!=null && arrayData!=null)
    	{
    		Cursor cursor = null;
			// Creating the table first lets the query below return an empty cursor instead of
			// failing when the table never existed.
			db.execSQL(CREATE_TABLE_SQL);
			try
			{
				// Rows are read newest first, so afterUpgradeVersion later inserts them in that
				// same order.
				cursor = db.query(TABLENAME_QGENIESERVERTABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED+" DESC");
				if (cursor != null && cursor.moveToFirst())
				{ 
					// moveToFirst returning true guarantees at least one row, so the body may run
					// before isAfterLast is tested.
					do 
					{	
						HashMap<String,Object> data = new HashMap<String,Object>();
						String id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_QGENIESERVERID));
						data.put(COLUMNNAME_QGENIESERVERID, id);
						String timeUsed = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED));
						data.put(COLUMNNAME_TIMEUSED, timeUsed);
						arrayData.add(data);
						cursor.moveToNext();
					}while (cursor.isAfterLast() == false);
				}
				
				// The drop runs only after all rows are copied. An exception earlier leaves the
				// table in place and returns false, though maps already added stay in arrayData.
				db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_QGENIESERVERTABLE);
				
				bRet = true;
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
			}
			finally
			{
				if(cursor!=null)
				{
					cursor.close();
					cursor = null;
				}
			}
    	}
		return bRet;
	}
	
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayData)
	{
		boolean bRet = false;
		//post init database
		try
		{
	    	if(db!=null && arrayData!=null)
	    	{
				if(arrayData!=null )
				{
					// An empty list returns false even though nothing needed restoring.
					if(arrayData.size()>0)
					{
						for(int i=0;i<arrayData.size();i++)
						{
							HashMap<String,Object> data = arrayData.get(i);
							ContentValues values = new ContentValues();
							String id = (String) data.get(COLUMNNAME_QGENIESERVERID);
							values.put(COLUMNNAME_QGENIESERVERID, id);
							String timeUsed = (String) data.get(COLUMNNAME_TIMEUSED);
							values.put(COLUMNNAME_TIMEUSED, timeUsed);
							// db.insert reports a failed row by returning -1 instead of throwing,
							// so bRet only shows that the loop reached its end.
							db.insert(TABLENAME_QGENIESERVERTABLE, null, values);
						}
						bRet = true;
					}
				}
	    	}
		}
		catch(Exception ex)
		{
			DebugLog.log(ex);
		}
		return bRet;
	}

}
