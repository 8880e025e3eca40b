/*
 * Persists upload task records in the uploadinfotable table of the qfile_db database and rebuilds
 * them as QfileUploadTask objects. Write and count methods open a database handle and close it
 * before returning, while query hands an open cursor to its caller. An update marked complete
 * stamps complete_time with the local clock, but insert stores the caller's values as given.
 * queryAll reads rows newest first and combines each row's stored policies with shared-preference
 * defaults; getCount and query apply the same four filter choices on server and file name.
 */
package com.zendavel.qfilehd.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.database.QfileDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UploadDatabaseManager extends QfileDatabaseManager {
    //extend base class Constructor
    public UploadDatabaseManager(Context context,
                                 String name,
                                 SQLiteDatabase.CursorFactory factory,
                                 int version) {
        // Lets a caller choose database name, cursor factory and version, unlike the
        // single-argument form.
        super(context, name, factory, version);
    }

    public UploadDatabaseManager(Context context) {
        // Same qfile_db name and version 6 as DownloadDatabaseManager, so both managers open one
        // database file.
        super(context, "qfile_db", null, 6);
    }

    public void delete(String serverId, String uploadPath, String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Uploads are matched by their to_path, not from_path; all three values must match for a
        // row to be removed.
        db.delete("uploadinfotable", "server_id=? and to_path=? and source_file_name=?", new String[]{serverId, uploadPath, fileName});
        db.close();
    }

    public void deleteByServerId(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every upload record of that server, whatever its path or status.
        db.delete("uploadinfotable", "server_id=?", new String[]{id});
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause empties the table without dropping it.
        db.delete("uploadinfotable", null, null);
        db.close();
    }

    public void insert(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // values is inserted unchanged, so any insert_time used for ordering must come from the
        // caller.
        db.insert("uploadinfotable", null, values);
        db.close();
    }

    public void update(ContentValues values, String id, boolean isComplete) {
        // complete_time is written into the caller's ContentValues, and only when isComplete is
        // true.
        if (isComplete)
            values.put("complete_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("uploadinfotable", values, "_id=?", new String[]{id});
        db.close();
    }

    public void update(ContentValues values, String serverId, String fileName, boolean isComplete) {

        if (isComplete)
            values.put("complete_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        // No path in the filter, so every row with this server and file name is updated, whatever
        // its folders.
        db.update("uploadinfotable", values, "server_id=? and "
                + "source_file_name=?", new String[]{serverId, fileName});
        db.close();
    }

    public ArrayList<QfileUploadTask> queryAll(Context ctx) {
        ArrayList<QfileUploadTask> mUploadTaskList = new ArrayList<QfileUploadTask>();
        // When ctx is null the database is never opened and an empty list is returned, since the
        // preference defaults need a Context.
        if (ctx != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            // If insert_time uses the fixed-width yyyy-MM-dd HH:mm:ss form, text order equals time
            // order and DESC lists the newest upload first.
            Cursor cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
            try {
            if (cursor != null) {
                cursor.moveToFirst();

                int isWifiSyncForUpload = ctx.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                int uploadRule = ctx.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                int networkPolicyRule = 0;
                // Only a stored 1 selects policy 1; upload_rule 2, or an absent key read as 0,
                // gives 0.
                if (isWifiSyncForUpload == 1)
                    networkPolicyRule = 1;
                int overwritePolicyRule = 0;
                if (uploadRule == 1)
                    overwritePolicyRule = 1;

                int count = cursor.getCount();
                // The do-while reads a row before testing, so it may only run when at least one
                // row exists.
                if (count > 0) {
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        int id = new Integer(_id).intValue();
                        // Reset from the defaults for each row so a stored policy never leaks into
                        // the next record.
                        int networkPolicy = networkPolicyRule;
                        int overwritePolicy = overwritePolicyRule;
                        //convert record to QfileUploadTask
                        Server tmpServer = new Server();
                        tmpServer.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                        tmpServer.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                        tmpServer.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                        String LocalIP_String = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                        // The local addresses are stored as one string and turned back into a map
                        // by Server.
                        HashMap<String, String> LocalIP = tmpServer.ConverStringToIPList(LocalIP_String);
                        tmpServer.setLocalIP(LocalIP);
                        tmpServer.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                        tmpServer.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                        tmpServer.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                        tmpServer.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                        tmpServer.setSSL(cursor.getString(cursor.getColumnIndex("ssl_login")));
                        tmpServer.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                        tmpServer.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                        String fileName = cursor.getString(cursor.getColumnIndex("source_file_name"));
                        // Example: Report.PDF has its last dot at 6, giving type pdf; .profile
                        // (dot at 0) and data. (trailing dot) keep an empty type.
                        int dotIndex = fileName.lastIndexOf('.');
                        String type = "";
                        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                            type = fileName.substring(dotIndex + 1).toLowerCase();
                        }
                        String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                        String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                        String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                        String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                        String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));

                        // A non-null network_policy overrides the wifi_only default, so wifi_only
                        // 1 with a stored 0 gives 0; a non-numeric value makes valueOf throw and
                        // ends the load.
                        String networkPolicy_str = cursor.getString(cursor.getColumnIndex("network_policy"));
                        if (networkPolicy_str != null)
                            networkPolicy = Integer.valueOf(networkPolicy_str);

                        // overwrite_policy overrides the upload_rule default in the same way.
                        String overwritePolicy_str = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                        if (overwritePolicy_str != null)
                            overwritePolicy = Integer.valueOf(overwritePolicy_str);

                        FileItem fTmp = new FileItem(fileName, type, "", fromPath, "", modifyTime, false, "", "", "", "", "", fileSize, null);
                        // task_status must parse as an integer; a null or non-numeric value throws
                        // NumberFormatException, and the finally block still closes cursor and
                        // database.
                        fTmp.mTransferStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
                        // an interrupted upload is reset to no action
                        if (fTmp.mTransferStatus == FileItem.UPLOADING)
                            fTmp.mTransferStatus = FileItem.WAITING;
                        fTmp.setInsertTime(insertTime);
                        fTmp.setCompleteTime(completeTime);
                        // to_path becomes the upload target, while from_path went into the
                        // constructor as the item's path.
                        fTmp.setTargetPath(toPath);

                        QfileUploadTask task = new QfileUploadTask();
                        task.setNetworkPolicy(networkPolicy);
                        task.setOverwritePolicy(overwritePolicy);
                        task.setServer(tmpServer);
                        task.setFileItem(fTmp);

                        mUploadTaskList.add(task);
                        // Stepping past the last row makes isAfterLast true, which ends the loop.
                        cursor.moveToNext();
                    } while (cursor.isAfterLast() != true);
                }
            }
            } finally {
                if (cursor != null)
                    cursor.close();
                // Runs even when parsing a row throws, so neither handle stays open.
                db.close();
            }
        }

        return mUploadTaskList;
    }

    /**
     * Returns the number of matching rows, or -1 only if the query yields no cursor. Null
     * arguments drop their filter, and both null counts the whole table; the sort order in each
     * branch does not affect the count.
     */
    public int getCount(String server_id, String file_name) {

        SQLiteDatabase db = this.getReadableDatabase();
        int count = -1;

        Cursor cursor = null;
        if (server_id == null && file_name == null)
            cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
        else if (server_id != null && file_name == null)
            cursor = db.query("uploadinfotable", null, "server_id=?", new String[]{server_id}, null, null, "insert_time ASC");
        else if (server_id == null && file_name != null)
            cursor = db.query("uploadinfotable", null, "source_file_name=?", new String[]{file_name}, null, null, "insert_time ASC");
        else
            cursor = db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{server_id, file_name}, null, null, "insert_time DESC");

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Uses the same four filters as getCount, but returns the cursor open and does not close the
     * database, so the caller owns the cursor and must close it. Rows filtered by server alone or
     * file name alone come in ascending insert_time, the other two cases descending.
     */
    public Cursor query(String server_id, String file_name) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        if (server_id == null && file_name == null)
            cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
        else if (server_id != null && file_name == null)
            cursor = db.query("uploadinfotable", null, "server_id=?", new String[]{server_id}, null, null, "insert_time ASC");
        else if (server_id == null && file_name != null)
            cursor = db.query("uploadinfotable", null, "source_file_name=?", new String[]{file_name}, null, null, "insert_time ASC");
        else
            cursor = db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{server_id, file_name}, null, null, "insert_time DESC");

        return cursor;
    }

    private String getDateTimeNow() {
        // Formats in the device's default time zone; a new formatter per call keeps a
        // SimpleDateFormat, which is not thread-safe, from being shared between threads.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        String nowString = sdfDate.format(nowDate);
        return nowString;
    }
}
