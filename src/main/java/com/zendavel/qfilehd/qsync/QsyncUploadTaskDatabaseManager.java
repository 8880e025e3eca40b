/*
 * Keeps a queue of file-upload tasks in the SQLite table photoautouploadtable, with each row
 * holding the file, the destination folder, the server's connection details and a numeric status.
 * insert and update stamp insert_time with the current local time. The query methods order by that
 * column, so tasks come back oldest first unless a caller picks another order. The read methods
 * rebuild a Server and a QsyncUploadTask from each row. Rows are matched for update and delete by
 * server id, file name, file path and destination folder. Every method opens its own database
 * handle and closes it before returning, so no connection is shared between calls.
 */
package com.zendavel.qfilehd.qsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.database.QfileDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class QsyncUploadTaskDatabaseManager extends QfileDatabaseManager {
    /**
     * Passes the database name "qfile_db" and schema version 6 to the shared superclass, which
     * owns opening the database file.
     */
    public QsyncUploadTaskDatabaseManager(Context context) {
        super(context, "qfile_db", null, 6);
    }

    /**
     * Adds insert_time to the caller's ContentValues before inserting, so the caller's object is
     * changed too. Returns true only when SQLiteDatabase.insert reports a row id rather than -1.
     */
    public boolean insert(ContentValues values) {
        boolean ret = false;
        values.put("insert_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        long insertResult = db.insert("photoautouploadtable", null, values);
        if(insertResult != -1)
        ret =true ;
        db.close();
        return ret;
    }

    /**
     * values must carry server_id, upload_file_name, upload_file_path and upload_dest_folder as
     * Strings, because the same object is both the new column data and the source of the WHERE
     * arguments. A missing key gives a null argument, and a non-String value fails the cast.
     */
    public boolean update(ContentValues values, boolean updateTime) {
        boolean returnValue = false;
        // When updateTime is true, the row's insert_time moves to now, so the task sorts as the
        // newest in every insert_time ordering.
        if(updateTime)
            values.put("insert_time", getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();

        int nRows = db.update("photoautouploadtable", values, "server_id=? and upload_file_name=? and upload_file_path=? and upload_dest_folder=?",
                new String[] { (String)values.get("server_id"), (String)values.get("upload_file_name"), (String)values.get("upload_file_path"), (String)values.get("upload_dest_folder")});
        DebugLog.log("nRows: " + nRows);
        // A true result means at least one row matched the four-column key. Zero matches returns
        // false and does not insert a new row.
        if(nRows >0)
            returnValue = true;

        db.close();
        return returnValue;
    }

    /**
     * Uses the same four-column key as update, built from the task's server id, local file name,
     * local file path and remote folder. A null task or a task with no server returns false
     * without opening the database.
     */
    public boolean delete(QsyncUploadTask task) {
        boolean returnValue = false;
        if(task != null &&  task.getServer() != null){
            Server server = task.getServer();
            SQLiteDatabase db = this.getWritableDatabase();

            int nRows = db.delete("photoautouploadtable", "server_id=? and upload_file_name=? and upload_file_path=? and upload_dest_folder=?",
                    new String[] { server.getID(), task.getLocalFileName(), task.getLocalFilePath(), task.getRemoteFolderPath()});
            if(nRows >0)
                returnValue = true;
            db.close();
        }
        return returnValue;
    }

    /**
     * Drops the whole table instead of deleting its rows, so the schema is removed as well. Later
     * inserts and queries need the table to exist again.
     */
    public void deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS photoautouploadtable");
        db.close();
    }

    /**
     * Removes only rows whose upload_task_status is 1, the same value getAllIncompletedTask and
     * querySSLIncompletedTaskCount leave out. Rows with status 0 or 2 stay.
     */
    public void deleteAllCompletedTask(){
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsDeleted = db.delete("photoautouploadtable", "upload_task_status=?",
                new String[] {Integer.valueOf(1).toString()});
        DebugLog.log("rowsDeleted: " + rowsDeleted);
        db.close();

    }
    /**
     * A null or empty serverID deletes nothing and does not open the database. Otherwise every
     * task for that server goes, whatever its status.
     */
    public void deleteAllTaskByServerID(String serverID){
        if(serverID !=null && !serverID.equals("")){
            SQLiteDatabase db = this.getWritableDatabase();
            int rowsDeleted = db.delete("photoautouploadtable", "server_id=?",
                    new String[] {serverID});
            DebugLog.log("deleteAllTaskByServerID: " + rowsDeleted);
            db.close();
        }
    }

    /**
     * Returns at most rowLimit status-0 rows, oldest insert_time first. For example, rowLimit 5
     * with eight waiting rows gives the five earliest. The limit is passed to SQL as a string,
     * such as "5".
     */
    public ArrayList<QsyncUploadTask> getWaitingTask(int rowLimit){
        ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("photoautouploadtable", null, "upload_task_status=?",
                new String[] {Integer.valueOf(0).toString()}, null, null,
                "insert_time ASC", Integer.valueOf(rowLimit).toString());

        try {
        // moveToFirst already returns false on an empty result, so the getCount check adds no case
        // of its own. An empty table yields an empty list, not null.
        if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
            do {
                QsyncUploadTask newTask = new QsyncUploadTask();
                Server server = new Server();
                server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                // The local IP column is stored as a single string, and Server converts it into a
                // map before it is set on the server.
                HashMap<String, String> nIPlist = server.ConverStringToIPList(lanIP);
                server.setLocalIP(nIPlist);
                server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                newTask.setServer(server);
                newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                // local_file_size is read as text and parsed. A null or non-numeric value throws
                // NumberFormatException, which ends the whole read.
                newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
                newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                // Status is set from the query's filter rather than read from the row, which holds
                // because only status-0 rows are selected.
                newTask.setStatus(QsyncUploadTask.WAITING);
                newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                taskList.add(newTask);
            }while (cursor.moveToNext());

        }
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return taskList;
    }


    /**
     * Selects every row with status 2, with no row limit, oldest first. Each row is rebuilt the
     * same way as in getWaitingTask and tagged DONE_FAILED.
     */
    public ArrayList<QsyncUploadTask> getAllFailedTask( ){
        ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("photoautouploadtable", null, "upload_task_status=?",
                new String[] {Integer.valueOf(2).toString()}, null, null,
                "insert_time ASC" ,null);

        if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
            do {
                QsyncUploadTask newTask = new QsyncUploadTask();
                Server server = new Server();
                server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                HashMap<String, String> nIPlist = server.ConverStringToIPList(lanIP);
                server.setLocalIP(nIPlist);
                server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                newTask.setServer(server);
                newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
                newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                newTask.setStatus(QsyncUploadTask.DONE_FAILED);
                newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                taskList.add(newTask);
            }while (cursor.moveToNext());

        }
        // The null check guards the close only. The database handle is closed in every case.
        if (cursor != null)
            cursor.close();
        db.close();
        return taskList;
    }

    /**
     * Selects all rows whose status is not 1, so status 0, 2 and 3 rows are all returned, oldest
     * first. Each task's status is set to DONE_FAILED rather than read from the row.
     */
    public ArrayList<QsyncUploadTask> getAllIncompletedTask( ){
        ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("photoautouploadtable", null, "upload_task_status<>?",
                new String[] {Integer.valueOf(1).toString()}, null, null,
                "insert_time ASC" ,null);

        if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
            do {
                QsyncUploadTask newTask = new QsyncUploadTask();
                Server server = new Server();
                server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                HashMap<String, String> nIPlist = server.ConverStringToIPList(lanIP);
                server.setLocalIP(nIPlist);
                server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                newTask.setServer(server);
                newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
                newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                newTask.setStatus(QsyncUploadTask.DONE_FAILED);
                newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                taskList.add(newTask);
            }while (cursor.moveToNext());

        }
        if (cursor != null)
            cursor.close();
        db.close();
        return taskList;
    }

    /**
     * Counts rows with server_use_ssl equal to "1" whose status is not 1. Only getCount is used,
     * so the moveToFirst call and the DESC ordering do not change the result.
     */
    public int querySSLIncompletedTaskCount(){
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Both arguments are bound as text: "1" for the SSL flag and "1" from Integer.valueOf(1)
        // for the status.
        Cursor cursor = db.query("photoautouploadtable", null, "server_use_ssl=? and upload_task_status<>?",
                new String[] {"1",
                        Integer.valueOf(1).toString()
                }, null,null,"insert_time DESC");

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Reads every row regardless of status, oldest first. Unlike the filtered readers, this method
     * reads each task's status from its row.
     */
    public ArrayList<QsyncUploadTask> queryAll() {
        ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("photoautouploadtable", null, null,null, null, null, "insert_time ASC");

        if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
            do {
                QsyncUploadTask newTask = new QsyncUploadTask();
                Server server = new Server();
                server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                HashMap<String, String> nIPlist = server.ConverStringToIPList(lanIP);
                server.setLocalIP(nIPlist);
                server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                newTask.setServer(server);
                newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
                newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                // getInt reads the stored status. The check below then rewrites PROCESSING, so
                // callers of this method never see that state.
                newTask.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
                newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                // status 3 is reported as waiting (0)
                if(newTask.getStatus() == QsyncUploadTask.PROCESSING){
                    newTask.setStatus(QsyncUploadTask.WAITING);
                }
                taskList.add(newTask);

            }while (cursor.moveToNext());

        }
        if (cursor != null)
            cursor.close();
        db.close();
        return taskList;
    }

    /**
     * sortBy is put straight into ORDER BY, so it must be a column name or a valid SQL expression.
     * For example, "insert_time" with false gives "insert_time DESC". Stored statuses are returned
     * as they are, without the PROCESSING to WAITING rewrite that the no-argument queryAll
     * applies.
     */
    public ArrayList<QsyncUploadTask> queryAll(String sortBy , boolean isSortAscending) {
        ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();

        SQLiteDatabase db = this.getReadableDatabase();
        String orderBy = sortBy + (isSortAscending? " ASC" : " DESC");
        Cursor cursor = db.query("photoautouploadtable", null, null,null, null, null, orderBy);

        if(cursor != null) {
            DebugLog.log("calling cursor.moveToFirst()");

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    DebugLog.log("cursor.getCount() > 0, new task");
                    QsyncUploadTask newTask = new QsyncUploadTask();
                    Server server = new Server();
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                    HashMap<String, String> nIPlist = server.ConverStringToIPList(lanIP);
                    server.setLocalIP(nIPlist);
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    newTask.setServer(server);
                    newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
                    newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    newTask.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
                    newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    taskList.add(newTask);

                } while (cursor.moveToNext());

            }
            // Runs only when the cursor is non-null, after the loop has read any rows. db.close
            // below runs on every path.
            cursor.close();
        }
        db.close();
        return taskList;
    }


    /**
     * Gets the count by loading and rebuilding every row through queryAll, so it counts tasks of
     * all statuses. It also throws on any row that fails to parse. queryAll never returns null, so
     * the 0 branch is not reached.
     */
    public int getAllTaskInfoDataCount() {
        ArrayList<QsyncUploadTask> taskList = queryAll();
        return taskList != null ? taskList.size() : 0;
    }


    /**
     * Formats the current time in the device's default time zone with fixed-width, zero-padded
     * fields. Plain text ordering therefore matches time order: "09:05:00" sorts before
     * "10:00:00", which is what the "insert_time ASC" and "DESC" orderings rely on.
     */
    private String getDateTimeNow(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
}
