/*
 * Stores and retrieves saved server entries in a local database table through
 * SyncServerInfoDatabaseManager, with the group UID as the lookup key. Each public method opens
 * its own database manager, performs one query or write, and closes it again. All of them are
 * synchronized on the controller instance, so calls through the same controller never overlap.
 * Cursor rows become ServerInfo objects through getServerInfo, which reads columns by name, while
 * updates and inserts build ContentValues under the same column names, so a new field has to be
 * added in all three places. Failures are logged and reported as null or false rather than thrown.
 */
package com.zendavel.shareserverinfo.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ServerInfo;
import com.zendavel.sqldatabase.SyncServerInfoDatabaseManager;

import java.util.ArrayList;

public class ShareServerInfoController {
    /**
     * Used only to construct a database manager in each call; the controller keeps no open
     * connection between calls.
     */
    private Context context = null;
    
    public ShareServerInfoController(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the query gives no cursor and an empty list when the table has no rows. If
     * reading fails part way, it returns the entries read before the exception.
     */
    public synchronized ArrayList<ServerInfo> getShareServerInfoList() {
        ArrayList<ServerInfo> shareServerInfoArrayList = null;
        SyncServerInfoDatabaseManager dbManager = new SyncServerInfoDatabaseManager(context, null);
        Cursor dbCursor = dbManager.query();
        // A null cursor skips reading, and the returned list stays null rather than empty.
        if(dbCursor != null) {
            try {
                shareServerInfoArrayList = new ArrayList<ServerInfo>();
                // moveToFirst guards the do-while so an empty cursor adds nothing; the loop then
                // advances with moveToNext and stops once isAfterLast is true.
                if(dbCursor.moveToFirst()) {
                    do {
                        ServerInfo shareServerInfo = getServerInfo(dbCursor);
                        shareServerInfoArrayList.add(shareServerInfo);
                        dbCursor.moveToNext();
                    } while(!dbCursor.isAfterLast());
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            // Closed after the try block, so the cursor is released whether the loop finished or
            // an exception was logged.
            dbCursor.close();
        }
        dbManager.close();
        return shareServerInfoArrayList;
    }
    
    /**
     * Returns null for a null or empty UID without touching the database. It also returns null
     * when no row comes back or when the first row's group_uid differs from the argument.
     */
    public synchronized ServerInfo getShareServerInfo(String groupUIDString) {
        ServerInfo shareServerInfo = null;
        if(groupUIDString != null && !groupUIDString.equals("")) {
            SyncServerInfoDatabaseManager dbManager = new SyncServerInfoDatabaseManager(context, null);
            Cursor dbCursor = dbManager.query(groupUIDString);
            if(dbCursor != null) {
                try {
                    if(dbCursor.moveToFirst()) {
                        String groupUID = "";
                        // If the cursor has no group_uid column, the value stays "", which cannot
                        // equal the non-empty argument, so the method returns null.
                        int groupUIDIndex = dbCursor.getColumnIndex("group_uid");
                        if(groupUIDIndex != -1) {
                            groupUID = dbCursor.getString(dbCursor.getColumnIndex("group_uid"));
                        }
                        if(groupUID.equals(groupUIDString)) {
                            shareServerInfo = getServerInfo(dbCursor);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                dbCursor.close();
            }
            // The manager is only created inside the UID check, so a null or empty argument never
            // opens one.
            dbManager.close();
        }
        return shareServerInfo;
    }

    /**
     * true means only that delete and close raised no exception; it does not show that any row
     * with this UID existed.
     */
    public synchronized boolean deleteShareServerInfo(String groupUID) {
        boolean deleteServerInfoState = false;
        try {
            SyncServerInfoDatabaseManager dbManager = new SyncServerInfoDatabaseManager(context, null);
            dbManager.delete(groupUID);
            dbManager.close();
            deleteServerInfoState = true;
        } catch (Exception e) {
            DebugLog.log(e);
            deleteServerInfoState = false;
        }
        return deleteServerInfoState;
    }

    /**
     * Returns false for a null argument or when building the values or the database write throws.
     * Otherwise it writes every column from the ServerInfo onto the row found by its group UID.
     * Flag fields such as remember_password are stored as the int the getters return, not as
     * booleans.
     */
    public synchronized boolean updateShareServerInfo(ServerInfo shareServerInfo) {
        boolean updateServerInfoState = false;
        if(shareServerInfo != null) {
            try {
                ContentValues shareServerInfoContentValues = new ContentValues();
                String key = "name";
                String value = shareServerInfo.getHostName();
                shareServerInfoContentValues.put(key, value);
                key = "hostip";
                value = shareServerInfo.getHostAddress();
                shareServerInfoContentValues.put(key, value);
                key = "login_id";
                value = shareServerInfo.getUserName();
                shareServerInfoContentValues.put(key, value);
                key = "remember_password";
                int boolValue = shareServerInfo.getRememberPassword();
                shareServerInfoContentValues.put(key, boolValue);
                key = "ssl_login";
                boolValue = shareServerInfo.getUseSSL();
                shareServerInfoContentValues.put(key, boolValue);
                key = "use_auto_port";
                boolValue = shareServerInfo.getUseAutoPort();
                shareServerInfoContentValues.put(key, boolValue);
                // Six port columns follow (LAN HTTP and HTTPS, internet HTTP and HTTPS, web HTTP
                // and HTTPS), each copied as an int.
                key = "internal_http_port";
                int iValue = shareServerInfo.getLanPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "internal_https_port";
                iValue = shareServerInfo.getLanSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "external_http_port";
                iValue = shareServerInfo.getInternetPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "external_https_port";
                iValue = shareServerInfo.getInternetSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "web_port";
                iValue = shareServerInfo.getWebPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "web_ssl_port";
                iValue = shareServerInfo.getWebSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "user_input_port_mode";
                iValue = shareServerInfo.getPortPolicy();
                shareServerInfoContentValues.put(key, iValue);
                // String columns for addresses, model names, group UID and last-used time follow;
                // a null getter result goes into the ContentValues as a null.
                key = "localip";
                value = shareServerInfo.getLanIP();
                shareServerInfoContentValues.put(key, value);
                key = "mycloudnas";
                value = shareServerInfo.getMyQNAPcloud();
                shareServerInfoContentValues.put(key, value);
                key = "ddns";
                value = shareServerInfo.getDDNS();
                shareServerInfoContentValues.put(key, value);
                key = "internetip";
                value = shareServerInfo.getExternalIP();
                shareServerInfoContentValues.put(key, value);
                key = "mac0";
                value = shareServerInfo.getMac0();
                shareServerInfoContentValues.put(key, value);
                key = "model_name";
                value = shareServerInfo.getModelName();
                shareServerInfoContentValues.put(key, value);
                key = "display_model_name";
                value = shareServerInfo.getDisplayModelName();
                shareServerInfoContentValues.put(key, value);
                key = "group_uid";
                value = shareServerInfo.getGroupUID();
                shareServerInfoContentValues.put(key, value);
                // The UID is kept here because value is reused for time_used on the next lines,
                // and the UID is needed afterwards as the update key.
                String groupUID = value;
                key = "time_used";
                value = shareServerInfo.getLastMTime();
                shareServerInfoContentValues.put(key, value);
                SyncServerInfoDatabaseManager dbManager = new SyncServerInfoDatabaseManager(context, null);
                // The row is chosen by group UID, so the group_uid column itself is rewritten with
                // the same value.
                dbManager.update(shareServerInfoContentValues, groupUID, false);
                dbManager.close();
                // Reached only when no exception was raised; the update's own outcome is not read
                // here.
                updateServerInfoState = true;
            } catch (Exception e) {
                DebugLog.log(e);
                updateServerInfoState = false;
            }
        } else {
            updateServerInfoState = false;
        }
        return updateServerInfoState;
    }
    
    /**
     * Inserts a new entry unless a row with the same group UID is already stored, in which case it
     * returns false and writes nothing. It also returns false for null input or when any step
     * throws.
     */
    public synchronized boolean newShareServerInfo(ServerInfo shareServerInfo) {
        boolean createServerInfoState = false;
        if(shareServerInfo != null) {
            try {
                // The values are built exactly as in updateShareServerInfo, so a column added to
                // one method must be added to the other.
                ContentValues shareServerInfoContentValues = new ContentValues();
                String key = "name";
                String value = shareServerInfo.getHostName();
                shareServerInfoContentValues.put(key, value);
                key = "hostip";
                value = shareServerInfo.getHostAddress();
                shareServerInfoContentValues.put(key, value);
                key = "login_id";
                value = shareServerInfo.getUserName();
                shareServerInfoContentValues.put(key, value);
                key = "remember_password";
                int boolValue = shareServerInfo.getRememberPassword();
                shareServerInfoContentValues.put(key, boolValue);
                key = "ssl_login";
                boolValue = shareServerInfo.getUseSSL();
                shareServerInfoContentValues.put(key, boolValue);
                key = "use_auto_port";
                boolValue = shareServerInfo.getUseAutoPort();
                shareServerInfoContentValues.put(key, boolValue);
                key = "internal_http_port";
                int iValue = shareServerInfo.getLanPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "internal_https_port";
                iValue = shareServerInfo.getLanSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "external_http_port";
                iValue = shareServerInfo.getInternetPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "external_https_port";
                iValue = shareServerInfo.getInternetSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "web_port";
                iValue = shareServerInfo.getWebPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "web_ssl_port";
                iValue = shareServerInfo.getWebSSLPort();
                shareServerInfoContentValues.put(key, iValue);
                key = "user_input_port_mode";
                iValue = shareServerInfo.getPortPolicy();
                shareServerInfoContentValues.put(key, iValue);
                key = "localip";
                value = shareServerInfo.getLanIP();
                shareServerInfoContentValues.put(key, value);
                key = "mycloudnas";
                value = shareServerInfo.getMyQNAPcloud();
                shareServerInfoContentValues.put(key, value);
                key = "ddns";
                value = shareServerInfo.getDDNS();
                shareServerInfoContentValues.put(key, value);
                key = "internetip";
                value = shareServerInfo.getExternalIP();
                shareServerInfoContentValues.put(key, value);
                key = "mac0";
                value = shareServerInfo.getMac0();
                shareServerInfoContentValues.put(key, value);
                key = "model_name";
                value = shareServerInfo.getModelName();
                shareServerInfoContentValues.put(key, value);
                key = "display_model_name";
                value = shareServerInfo.getDisplayModelName();
                shareServerInfoContentValues.put(key, value);
                key = "group_uid";
                value = shareServerInfo.getGroupUID();
                shareServerInfoContentValues.put(key, value);
                key = "time_used";
                value = shareServerInfo.getLastMTime();
                shareServerInfoContentValues.put(key, value);
                // Opened only after the values are built, so a failure while reading the
                // ServerInfo never creates a manager.
                SyncServerInfoDatabaseManager dbManager = new SyncServerInfoDatabaseManager(context, null);
                String groupUID = shareServerInfo.getGroupUID();
                // Duplicate check: the first row the query returns is converted and its UID
                // compared with the new one.
                Cursor dbCursor = dbManager.query(groupUID);
                if(dbCursor != null) {
                    try {
                        if(dbCursor.moveToFirst()) {
                            String dbGroupUID = getServerInfo(dbCursor).getGroupUID();
                            if(dbGroupUID.equals(groupUID)) {
                                // already stored: release the cursor and database before leaving
                                dbCursor.close();
                                dbManager.close();
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        // A failure during the duplicate check is only logged; the cursor is then
                        // closed and the insert still goes ahead.
                        DebugLog.log(e);
                    }
                    dbCursor.close();
                }
                // Also reached when the query returned no cursor or no rows, which is the normal
                // path for a UID not yet stored.
                dbManager.insert(shareServerInfoContentValues);
                dbManager.close();
                createServerInfoState = true;
            } catch (Exception e) {
                DebugLog.log(e);
                createServerInfoState = false;
            }
        } else {
            createServerInfoState = false;
        }
        return createServerInfoState;
    }

    /**
     * Converts the row the cursor currently points at and leaves the cursor's position and open
     * state unchanged. Each column is looked up by name and read only if present, so a missing
     * column keeps its default of "" or 0.
     */
    private ServerInfo getServerInfo(Cursor dbCursor) {
        String id = "";
        String hostName = "";
        String hostAddress = "";
        String userName = "";
        int rememberPassword = 0;
        int useSSL = 0;
        int useAutoPort = 0;
        int lanPort = 0;
        int lanSSLPort = 0;
        int internetPort = 0;
        int internetSSLPort = 0;
        int webPort = 0;
        int webSSLPort = 0;
        int policy = 0;
        String lanIP = "";
        String myQNAPcloud = "";
        String ddns = "";
        String externalIP = "";
        String mac0 = "";
        String modelName = "";
        String displayModelName = "";
        String groupUID = "";
        String timeUsed = "";
        int columnIndex = 0;
        ServerInfo shareServerInfo = new ServerInfo();
        try {
            columnIndex = dbCursor.getColumnIndex("_id");
            if(columnIndex != -1) {
                // The integer row id is stored on the ServerInfo as text, e.g. 7 becomes "7".
                id = String.valueOf(dbCursor.getInt(dbCursor.getColumnIndex("_id")));
            }
            columnIndex = dbCursor.getColumnIndex("name");
            if(columnIndex != -1) {
                hostName = dbCursor.getString(dbCursor.getColumnIndex("name"));
            }
            columnIndex = dbCursor.getColumnIndex("hostip");
            if(columnIndex != -1) {
                hostAddress = dbCursor.getString(dbCursor.getColumnIndex("hostip"));
            }
            columnIndex = dbCursor.getColumnIndex("login_id");
            if(columnIndex != -1) {
                userName = dbCursor.getString(dbCursor.getColumnIndex("login_id"));
            }
            // The three flag columns are read as ints and passed through unchanged, matching how
            // update and insert write them.
            columnIndex = dbCursor.getColumnIndex("remember_password");
            if(columnIndex != -1) {
                rememberPassword = dbCursor.getInt(dbCursor.getColumnIndex("remember_password"));
            }
            columnIndex = dbCursor.getColumnIndex("ssl_login");
            if(columnIndex != -1) {
                useSSL = dbCursor.getInt(dbCursor.getColumnIndex("ssl_login"));
            }
            columnIndex = dbCursor.getColumnIndex("use_auto_port");
            if(columnIndex != -1) {
                useAutoPort = dbCursor.getInt(dbCursor.getColumnIndex("use_auto_port"));
            }
            columnIndex = dbCursor.getColumnIndex("internal_http_port");
            if(columnIndex != -1) {
                lanPort = dbCursor.getInt(dbCursor.getColumnIndex("internal_http_port"));
            }
            columnIndex = dbCursor.getColumnIndex("internal_https_port");
            if(columnIndex != -1) {
                lanSSLPort = dbCursor.getInt(dbCursor.getColumnIndex("internal_https_port"));
            }
            columnIndex = dbCursor.getColumnIndex("external_http_port");
            if(columnIndex != -1) {
                internetPort = dbCursor.getInt(dbCursor.getColumnIndex("external_http_port"));
            }
            columnIndex = dbCursor.getColumnIndex("external_https_port");
            if(columnIndex != -1) {
                internetSSLPort = dbCursor.getInt(dbCursor.getColumnIndex("external_https_port"));
            }
            columnIndex = dbCursor.getColumnIndex("web_port");
            if(columnIndex != -1) {
                webPort = dbCursor.getInt(dbCursor.getColumnIndex("web_port"));
            }
            columnIndex = dbCursor.getColumnIndex("web_ssl_port");
            if(columnIndex != -1) {
                webSSLPort = dbCursor.getInt(dbCursor.getColumnIndex("web_ssl_port"));
            }
            columnIndex = dbCursor.getColumnIndex("user_input_port_mode");
            if(columnIndex != -1) {
                policy = dbCursor.getInt(dbCursor.getColumnIndex("user_input_port_mode"));
            }
            columnIndex = dbCursor.getColumnIndex("localip");
            if(columnIndex != -1) {
                lanIP = dbCursor.getString(dbCursor.getColumnIndex("localip"));
            }
            columnIndex = dbCursor.getColumnIndex("mycloudnas");
            if(columnIndex != -1) {
                myQNAPcloud = dbCursor.getString(dbCursor.getColumnIndex("mycloudnas"));
            }
            columnIndex = dbCursor.getColumnIndex("ddns");
            if(columnIndex != -1) {
                ddns = dbCursor.getString(dbCursor.getColumnIndex("ddns"));
            }
            columnIndex = dbCursor.getColumnIndex("internetip");
            if(columnIndex != -1) {
                externalIP = dbCursor.getString(dbCursor.getColumnIndex("internetip"));
            }
            columnIndex = dbCursor.getColumnIndex("mac0");
            if(columnIndex != -1) {
                mac0 = dbCursor.getString(dbCursor.getColumnIndex("mac0"));
            }
            columnIndex = dbCursor.getColumnIndex("model_name");
            if(columnIndex != -1) {
                modelName = dbCursor.getString(dbCursor.getColumnIndex("model_name"));
            }
            columnIndex = dbCursor.getColumnIndex("display_model_name");
            if(columnIndex != -1) {
                displayModelName = dbCursor.getString(dbCursor.getColumnIndex("display_model_name"));
            }
            columnIndex = dbCursor.getColumnIndex("group_uid");
            if(columnIndex != -1) {
                groupUID = dbCursor.getString(dbCursor.getColumnIndex("group_uid"));
            }
            // time_used is read as a string and stored through setLastMTime, the same value
            // getLastMTime supplies when writing.
            columnIndex = dbCursor.getColumnIndex("time_used");
            if(columnIndex != -1) {
                timeUsed = dbCursor.getString(dbCursor.getColumnIndex("time_used"));
            }
            // The setters run only after every column has been read, so an exception in any read
            // leaves the returned object as freshly constructed, with none of the row's values.
            shareServerInfo.setId(id);
            shareServerInfo.setHostName(hostName);
            shareServerInfo.setHostAddress(hostAddress);
            shareServerInfo.setUserName(userName);
            shareServerInfo.setRememberPassword(rememberPassword);
            shareServerInfo.setUseSSL(useSSL);
            shareServerInfo.setUseAutoPort(useAutoPort);
            shareServerInfo.setLanPort(lanPort);
            shareServerInfo.setLanSSLPort(lanSSLPort);
            shareServerInfo.setInternetPort(internetPort);
            shareServerInfo.setInternetSSLPort(internetSSLPort);
            shareServerInfo.setWebPort(webPort);
            shareServerInfo.setWebSSLPort(webSSLPort);
            shareServerInfo.setPortPolicy(policy);
            shareServerInfo.setLanIP(lanIP);
            shareServerInfo.setMyQNAPcloud(myQNAPcloud);
            shareServerInfo.setDDNS(ddns);
            shareServerInfo.setExternalIP(externalIP);
            shareServerInfo.setMac0(mac0);
            shareServerInfo.setModelName(modelName);
            shareServerInfo.setDisplayModelName(displayModelName);
            shareServerInfo.setGroupUID(groupUID);
            shareServerInfo.setLastMTime(timeUsed);
        } catch (Exception e) {
            // The error is logged and the object is still returned, so a failed read gives callers
            // a ServerInfo rather than an exception.
            DebugLog.log(e);
        }
        return shareServerInfo;
    }

}
