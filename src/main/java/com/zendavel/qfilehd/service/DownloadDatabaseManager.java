/*
 * Persists download task records in the downloadinfotable table of the qfile_db database and
 * rebuilds them as QfileDownloadTask objects. Every method opens its own database handle and
 * closes it before returning, so no connection is held between calls. insert stamps insert_time,
 * and an update marked complete stamps complete_time, both with the local clock. queryAll reads
 * rows newest first and combines each row's stored policies with shared-preference defaults, while
 * getCount reports how many rows match a server, a file name or both.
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

public class DownloadDatabaseManager extends QfileDatabaseManager {
    public DownloadDatabaseManager(Context context) {
        // Uses the database name qfile_db at version 6, the same pair UploadDatabaseManager
        // passes, so both managers open one database file and their version numbers should move
        // together.
        super(context, "qfile_db", null, 6);
    }

    public void delete(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the row whose primary key is id; an id with no matching row deletes nothing and
        // raises no error.
        db.delete("downloadinfotable", "_id=?", new String[]{id});
        db.close();
    }

    public void delete(String serverId, String fromPath, String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // All three values must match, so a file of the same name from another remote folder on
        // the same server is kept.
        db.delete("downloadinfotable", "server_id=? and from_path=? and source_file_name=?", new String[]{serverId, fromPath, fileName});
        db.close();
    }

    public void deleteByServerId(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Drops every download record of that server, whatever its path or status.
        db.delete("downloadinfotable", "server_id=?", new String[]{id});
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the table itself remains.
        db.delete("downloadinfotable", null, null);
        db.close();
    }

    public void insert(ContentValues values) {
        // The timestamp is written into the caller's ContentValues, so the caller's object gains
        // insert_time after the call, and any insert_time it set is overwritten.
        values.put("insert_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("downloadinfotable", null, values);
        db.close();
    }

    public void update(ContentValues values, String id, boolean isComplete) {
        // complete_time is stamped only when isComplete is true; otherwise the row's existing
        // complete_time stays unless values itself carries one.
        if (isComplete)
            values.put("complete_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("downloadinfotable", values, "_id=?", new String[]{id});
        db.close();
    }

    public void update(ContentValues values, String serverId, String fileName, boolean isComplete) {

        if (isComplete)
            values.put("complete_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        // The filter has no path, so every row sharing this server and file name is updated, even
        // rows from different folders.
        db.update("downloadinfotable", values, "server_id=? and "
                + "source_file_name=?", new String[]{serverId, fileName});
        db.close();
    }

    public ArrayList<QfileDownloadTask> queryAll(Context ctx) {
        ArrayList<QfileDownloadTask> mDownloadTaskList = new ArrayList<QfileDownloadTask>();
        // When ctx is null the database is never opened and an empty list is returned, since the
        // preference defaults below need a Context.
        if (ctx != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            // insert_time is stored as yyyy-MM-dd HH:mm:ss, whose fixed-width fields sort as text
            // in time order, so DESC puts the newest download first.
            Cursor cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
            try {
            if (cursor != null) {
                cursor.moveToFirst();
                int isWifiSyncForDownload = ctx.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                int downloadRule = ctx.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
                int networkPolicyRule = 0;
                // Only a stored 1 selects policy 1; for example download_rule 2, or an absent key
                // read as 0, gives 0.
                if (isWifiSyncForDownload == 1)
                    networkPolicyRule = 1;
                int overwritePolicyRule = 0;
                if (downloadRule == 1)
                    overwritePolicyRule = 1;

                int count = cursor.getCount();
                // The do-while reads a row before testing, so it may only run when at least one
                // row exists.
                if (count > 0) {
                    do {
                        // Reset from the defaults for each row so one row's stored policy never
                        // carries into the next.
                        int networkPolicy = networkPolicyRule;
                        int overwritePolicy = overwritePolicyRule;
                        //convert record to QfileDownloadTask
                        Server tmpServer = new Server();
                        tmpServer.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                        tmpServer.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                        tmpServer.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                        String LocalIP_String = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                        // server_local_ip holds the local addresses as one string, which Server
                        // turns back into a map.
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
                        // Example: Photo.JPG has its last dot at 5, giving type jpg; .bashrc (dot
                        // at 0) and archive. (dot last) keep an empty type.
                        int dotIndex = fileName.lastIndexOf('.');
                        String type = "";
                        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                            type = fileName.substring(dotIndex + 1).toLowerCase();
                        }
                        String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                        String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String type_mime = cursor.getString(cursor.getColumnIndex("content_type"));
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

                        String overwritePolicy_str = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                        if (overwritePolicy_str != null)
                            overwritePolicy = Integer.valueOf(overwritePolicy_str);

                        FileItem fTmp = new FileItem(fileName, type, "", fromPath, "", modifyTime, false, "", "", "", "", "", fileSize, null);
                        // task_status must parse as an integer; a null or non-numeric value throws
                        // NumberFormatException, and the finally block still closes cursor and
                        // database.
                        fTmp.mTransferStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
                        // an interrupted download is reset to no action
                        if (fTmp.mTransferStatus == FileItem.DOWNLOADING)
                            fTmp.mTransferStatus = FileItem.WAITING;
                        // to_path becomes the download destination, while from_path went into the
                        // constructor as the item's path.
                        fTmp.setDownloadDestPath(toPath);
                        fTmp.setType(type_mime);
                        fTmp.setInsertTime(insertTime);
                        fTmp.setCompleteTime(completeTime);

                        QfileDownloadTask task = new QfileDownloadTask();
                        task.setNetworkPolicy(networkPolicy);
                        task.setOverwritePolicy(overwritePolicy);
                        task.setServer(tmpServer);
                        task.setFileItem(fTmp);

                        mDownloadTaskList.add(task);
                        // Stepping past the last row makes isAfterLast true, which ends the loop.
                        cursor.moveToNext();
                    } while (cursor.isAfterLast() != true);
                }
            }
            } finally {
                if (cursor != null)
                    cursor.close();
                // Runs even when a row fails to parse, so neither handle stays open after an
                // exception.
                db.close();
            }
        }

        return mDownloadTaskList;
    }


    /**
     * Null arguments drop their filter: both null counts the whole table, one null filters on the
     * other column, both set must both match. Returns -1 only if the query yields no cursor; the
     * sort order in each branch does not change the count.
     */
    public int getCount(String server_id, String file_name) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = -1;

        Cursor cursor = null;
        if (server_id == null && file_name == null)
            cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
        else if (server_id != null && file_name == null)
            cursor = db.query("downloadinfotable", null, "server_id=?", new String[]{server_id}, null, null, "insert_time ASC");
        else if (server_id == null && file_name != null)
            cursor = db.query("downloadinfotable", null, "source_file_name=?", new String[]{file_name}, null, null, "insert_time ASC");
        else
            cursor = db.query("downloadinfotable", null, "server_id=? and source_file_name=?", new String[]{server_id, file_name}, null, null, "insert_time DESC");

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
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
