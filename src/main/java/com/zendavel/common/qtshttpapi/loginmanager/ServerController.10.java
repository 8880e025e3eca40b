package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import com.zendavel.shareserverinfo.controller.ShareServerProfileConfiguration;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;

/**
 * Builds Server objects from database cursor rows. Also acts as the ShareServerProfileCallback
 * passed to the share-server profile controller.
 */
public class ServerController implements ShareServerProfileCallback {
    private Context context;
    private ShareServerProfileController shareServerProfileCtrl;

    /**
     * Function :getServerInfo
     * Description: get server info by cursor
     */
    private Server getServerInfo(Cursor cursor) {
        // This default-constructed Server is what the caller gets back if any read below throws,
        // so one bad column turns the whole row into an empty Server rather than a partly filled
        // one.
        Server server = new Server();
        try {
            String columnID = "";
            String columnUniqueID = "";
            String columnPairID = "";
            String columnName = "";
            String columnHostIP = "";
            String columnLocalIP = "";
            String columnCloudNAS = "";
            String columnDDNS = "";
            String columnInternetIP = "";
            String columnUserName = "";
            String columnUserPasswd = "";
            String columnRememberPasswd = "";
            // SSL login is stored as a string flag, not a boolean; "0" is the default when the
            // column is missing.
            String columnUseSSLLogin = "0";
            String columnPort = "8080";
            String columnTimeUsed = "";
            String columnSystemPort = "8080";
            String columnSystemSSLPort = "443";
            String columnWebPort = "80";
            String columnWebSSLPort = "8081";
            String columnWebDavPort = "80";
            String columnLoginRefresh = "";
            String columnPhotoAutoUploadPath = "";
            String columnNAS_UID = "";
            String columnFWversion = "";
            String columnMAC0 = "";
            String columnMACList = "";
            int columnInternalHttpPort = 8080;
            int columnInternalHttpsPort = 8080;
            int columnExternalHttpPort = 8080;
            int columnExternalHttpsPort = 8080;
            String columnLastConnectionAddr = "";
            String columnLastConnectionPort = "";
            String columnAlreadyTryServerAddressList = "";
            String columnConnectList = "";
            // -1 stands for no recorded connection type when the column is absent.
            int columnLastConnectType = -1;
            boolean columnRememberLoginFirstPriority = false;
            boolean columnUseAutoPort = false;
            String columnUserInputInternalPort = "8080";
            String columnUserInputExternalPort = "8080";
            int columnHostUseInputPortMode = 0;
            String columnModelName = "";
            String columnInternalModelName = "";
            String columnDisplayModelName = "";
            boolean columnIsQGenie = false;
            boolean columnIsGuestLogin = false;
            int columnLoginFirstPriority = 0;
            // Unlike the other flags, this one and user_home default to true when the column is
            // absent.
            boolean columnUnknownDomainIP = true;
            boolean columnSystemCmdProcessFailed = false;
            boolean columnUserHome= true;
            boolean columnEnableAutoUpload = false;
            boolean columnSslCertificatePass = false;
            int columnPairStatus = 0;
            int columnUnpairStatus = 0;
            boolean columnNeedToUpdatePairAtNextLogin = false;
            String columnGroupUID = "";
            boolean columnIsTVRemoteServer = false;
            boolean columnIsOpeninNas = false;
            String columnOpeninUploadPath = "";
            boolean columnHasSSLLoginPass = false;
            String columnNasUserUid = "";

            // Every column is optional. getColumnIndex returns -1 when the cursor lacks the
            // column, and that field keeps its default from above. This lets rows from tables with
            // fewer columns still load.
            if (cursor.getColumnIndex("_id") != -1)
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));

            if (cursor.getColumnIndex("unique_id") != -1){
                columnUniqueID = cursor.getString(cursor.getColumnIndex("unique_id"));
            }
            if (cursor.getColumnIndex("pair_id") != -1){
                columnPairID = cursor.getString(cursor.getColumnIndex("pair_id"));
            }
            if (cursor.getColumnIndex("name") != -1){
                columnName = cursor.getString(cursor.getColumnIndex("name"));
            }
            if (cursor.getColumnIndex("hostip") != -1)
                columnHostIP = cursor.getString(cursor.getColumnIndex("hostip"));

            if (cursor.getColumnIndex("internetip") != -1)
                columnInternetIP = cursor.getString(cursor.getColumnIndex("internetip"));

            if (cursor.getColumnIndex("localip") != -1)
                columnLocalIP = cursor.getString(cursor.getColumnIndex("localip"));

            if (cursor.getColumnIndex("mycloudnas") != -1)
                columnCloudNAS = cursor.getString(cursor.getColumnIndex("mycloudnas"));

            if (cursor.getColumnIndex("ddns") != -1)
                columnDDNS = cursor.getString(cursor.getColumnIndex("ddns"));

            if (cursor.getColumnIndex("login_id") != -1)
                columnUserName = cursor.getString(cursor.getColumnIndex("login_id"));

            if (cursor.getColumnIndex("login_password") != -1)
                columnUserPasswd = cursor.getString(cursor.getColumnIndex("login_password"));

            if (cursor.getColumnIndex("remember_password") != -1)
                columnRememberPasswd = cursor.getString(cursor.getColumnIndex("remember_password"));

            if (cursor.getColumnIndex("ssl_login") != -1)
                columnUseSSLLogin = cursor.getString(cursor.getColumnIndex("ssl_login"));

            if (cursor.getColumnIndex("port") != -1)
                columnPort = cursor.getString(cursor.getColumnIndex("port"));

            if (cursor.getColumnIndex("time_used") != -1)
                columnTimeUsed = cursor.getString(cursor.getColumnIndex("time_used"));

            if (cursor.getColumnIndex("system_port") != -1)
                columnSystemPort = cursor.getString(cursor.getColumnIndex("system_port"));

            if (cursor.getColumnIndex("system_ssl_port") != -1)
                columnSystemSSLPort = cursor.getString(cursor.getColumnIndex("system_ssl_port"));

            if (cursor.getColumnIndex("web_port") != -1)
                columnWebPort = cursor.getString(cursor.getColumnIndex("web_port"));

            if (cursor.getColumnIndex("web_ssl_port") != -1)
                columnWebSSLPort = cursor.getString(cursor.getColumnIndex("web_ssl_port"));

            if (cursor.getColumnIndex("webdav_port") != -1)
                columnWebDavPort = cursor.getString(cursor.getColumnIndex("webdav_port"));

            if (cursor.getColumnIndex("login_refresh") != -1)
                columnLoginRefresh = cursor.getString(cursor.getColumnIndex("login_refresh"));

            // The song cache number is read but not used
            if (cursor.getColumnIndex("song_cache_number") != -1)
                cursor.getString(cursor.getColumnIndex("song_cache_number"));

            if (cursor.getColumnIndex("photo_auto_upload_path") != -1)
                columnPhotoAutoUploadPath = cursor.getString(cursor.getColumnIndex("photo_auto_upload_path"));

            if (cursor.getColumnIndex("nas_uid") != -1)
                columnNAS_UID = cursor.getString(cursor.getColumnIndex("nas_uid"));

            if (cursor.getColumnIndex("fw_version") != -1)
                columnFWversion = cursor.getString(cursor.getColumnIndex("fw_version"));

            if (cursor.getColumnIndex("mac0") != -1){
                columnMAC0 = cursor.getString(cursor.getColumnIndex("mac0"));
            }

            if (cursor.getColumnIndex("mac_list") != -1){
                columnMACList = cursor.getString(cursor.getColumnIndex("mac_list"));
            }

            // Port columns read as ints are parsed from strings. An empty or NULL stored value
            // throws NumberFormatException rather than falling back to the 8080 default.
            if (cursor.getColumnIndex("internal_http_port") != -1)
                columnInternalHttpPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("internal_http_port")));

            if (cursor.getColumnIndex("internal_https_port") != -1)
                columnInternalHttpsPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("internal_https_port")));

            if (cursor.getColumnIndex("external_http_port") != -1)
                columnExternalHttpPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("external_http_port")));

            if (cursor.getColumnIndex("external_https_port") != -1)
                columnExternalHttpsPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("external_https_port")));

            if (cursor.getColumnIndex("last_connect_address") != -1)
                columnLastConnectionAddr = cursor.getString(cursor.getColumnIndex("last_connect_address"));

            if (cursor.getColumnIndex("last_connect_port") != -1)
                columnLastConnectionPort = cursor.getString(cursor.getColumnIndex("last_connect_port"));

            if (cursor.getColumnIndex("already_try_address_list") != -1)
                columnAlreadyTryServerAddressList = cursor.getString(cursor.getColumnIndex("already_try_address_list"));

            if (cursor.getColumnIndex("connect_list") != -1)
                columnConnectList = cursor.getString(cursor.getColumnIndex("connect_list"));

            if (cursor.getColumnIndex("last_connect_type") != -1)
                columnLastConnectType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("last_connect_type")));

            // Flag columns count as true only for the exact string "1"; "0", "true" or "" all give
            // false. A NULL value throws on equals and loses the row.
            if (cursor.getColumnIndex("remember_login_first_priority") != -1)
                if (cursor.getString(cursor.getColumnIndex("remember_login_first_priority")).equals("1"))
                    columnRememberLoginFirstPriority = true;
                else
                    columnRememberLoginFirstPriority = false;

            if (cursor.getColumnIndex("use_auto_port") != -1)
                if (cursor.getString(cursor.getColumnIndex("use_auto_port")).equals("1"))
                    columnUseAutoPort = true;
                else
                    columnUseAutoPort = false;

            if (cursor.getColumnIndex("user_input_internal_port") != -1)
                columnUserInputInternalPort = cursor.getString(cursor.getColumnIndex("user_input_internal_port"));

            if (cursor.getColumnIndex("user_input_external_port") != -1)
                columnUserInputExternalPort = cursor.getString(cursor.getColumnIndex("user_input_external_port"));

            if (cursor.getColumnIndex("user_input_port_mode") != -1)
                columnHostUseInputPortMode = Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_input_port_mode")));

            if (cursor.getColumnIndex("model_name") != -1)
                columnModelName = cursor.getString(cursor.getColumnIndex("model_name"));

            if (cursor.getColumnIndex("internal_model_name") != -1)
                columnInternalModelName = cursor.getString(cursor.getColumnIndex("internal_model_name"));

            if (cursor.getColumnIndex("display_model_name") != -1)
                columnDisplayModelName = cursor.getString(cursor.getColumnIndex("display_model_name"));

            if (cursor.getColumnIndex("is_qgenie") != -1)
                if (cursor.getString(cursor.getColumnIndex("is_qgenie")).equals("1"))
                    columnIsQGenie = true;
                else
                    columnIsQGenie = false;
            if (cursor.getColumnIndex("is_guest_login") != -1)
                if (cursor.getString(cursor.getColumnIndex("is_guest_login")).equals("1"))
                    columnIsGuestLogin = true;
                else
                    columnIsGuestLogin = false;

            // Parsed as an int, unlike remember_login_first_priority, which is a "1" flag; the two
            // columns must not be swapped.
            if (cursor.getColumnIndex("login_first_priority") != -1)
                columnLoginFirstPriority = Integer.parseInt(cursor.getString(cursor.getColumnIndex("login_first_priority")));

            if (cursor.getColumnIndex("unknown_domainip") != -1) {
                if (cursor.getString(cursor.getColumnIndex("unknown_domainip")).equals("1"))
                    columnUnknownDomainIP = true;
                else
                    columnUnknownDomainIP = false;
            }

            if (cursor.getColumnIndex("system_cmd_process_failed") != -1){
                if (cursor.getString(cursor.getColumnIndex("system_cmd_process_failed")).equals("1")){
                    columnSystemCmdProcessFailed = true;
                }else{
                    columnSystemCmdProcessFailed = false;
                }
            }

            if (cursor.getColumnIndex("user_home") != -1) {
                if (cursor.getString(cursor.getColumnIndex("user_home")).equals("1"))
                    columnUserHome = true;
                else
                    columnUserHome = false;
            }

            if (cursor.getColumnIndex("qsync") != -1) {
                if (cursor.getString(cursor.getColumnIndex("qsync")).equals("1"))
                    columnEnableAutoUpload = true;
                else
                    columnEnableAutoUpload = false;
            }

            if (cursor.getColumnIndex("ssl_certificate_stored") != -1){
                if (cursor.getString(cursor.getColumnIndex("ssl_certificate_stored")).equals("1")){
                    columnSslCertificatePass = true;
                }else{
                    columnSslCertificatePass = false;
                }
            }

            if (cursor.getColumnIndex("pair_status") != -1)
                columnPairStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("pair_status")));

            if (cursor.getColumnIndex("unpair_status") != -1)
                columnUnpairStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("unpair_status")));

            if (cursor.getColumnIndex("need_to_update_pair_at_next_login") != -1){
                if (cursor.getString(cursor.getColumnIndex("need_to_update_pair_at_next_login")).equals("1")){
                    columnNeedToUpdatePairAtNextLogin = true;
                }else{
                    columnNeedToUpdatePairAtNextLogin = false;
                }
            }

            if (cursor.getColumnIndex("group_uid") != -1){
                columnGroupUID = cursor.getString(cursor.getColumnIndex("group_uid"));
            }

            String columnQtoken="";
            if (cursor.getColumnIndex("qtoken") != -1){
                // qtoken is the only column checked for NULL; a NULL here keeps the empty string.
                // Other string columns pass a NULL straight through, so those Server fields can be
                // null despite their "" defaults.
                String stringQtoken = cursor.getString(cursor.getColumnIndex("qtoken"));
                if(stringQtoken!=null) {
                    columnQtoken = stringQtoken;
                }
            }

            if (cursor.getColumnIndex("tv_remote_devices") != -1){
                if (cursor.getString(cursor.getColumnIndex("tv_remote_devices")).equals("1")){
                    columnIsTVRemoteServer = true;
                }else{
                    columnIsTVRemoteServer = false;
                }
            }

            if (cursor.getColumnIndex("is_openin_nas") != -1){
                if (cursor.getString(cursor.getColumnIndex("is_openin_nas")).equals("1")){
                    columnIsOpeninNas = true;
                }else{
                    columnIsOpeninNas = false;
                }
            }
            if (cursor.getColumnIndex("openin_upload_path") != -1){
                columnOpeninUploadPath = cursor.getString(cursor.getColumnIndex("openin_upload_path"));
            }

            if (cursor.getColumnIndex("has_ssl_login_pass") != -1){
                if (cursor.getString(cursor.getColumnIndex("has_ssl_login_pass")).equals("1")){
                    columnHasSSLLoginPass = true;
                }else{
                    columnHasSSLLoginPass = false;
                }
            }
            if(cursor.getColumnIndex("NasUserUid")!=-1){
                columnNasUserUid = cursor.getString(cursor.getColumnIndex("NasUserUid"));
            }

            // Only the stored password is transformed before use. It is decoded with
            // DatabaseUtil.passwordDecode under the current getSecurityVersion(), so the version
            // must match the one the stored value was written with.
            server = new Server(columnID, columnName, columnHostIP, columnUserName, columnRememberPasswd, columnPort,
                    columnUseSSLLogin, DatabaseUtil.passwordDecode(columnUserPasswd, getSecurityVersion()), columnLocalIP, columnCloudNAS,
                    columnDDNS, columnInternetIP, columnLoginRefresh, columnWebDavPort, columnTimeUsed, columnPhotoAutoUploadPath,
                    columnNAS_UID, columnFWversion, columnMAC0,columnInternalHttpPort,columnInternalHttpsPort,columnExternalHttpPort,
                    columnExternalHttpsPort,columnLastConnectionAddr,columnLastConnectionPort,columnAlreadyTryServerAddressList,columnConnectList,
                    columnLastConnectType, columnRememberLoginFirstPriority, columnLoginFirstPriority);
            // Fields not taken by the constructor are applied one by one. An exception partway
            // through this list returns a Server with only the earlier setters applied, since
            // server was already reassigned above.
            server.setUniqueID(columnUniqueID);
            server.setPairID(columnPairID);
            // The MAC list is stored as one string and split into a list by
            // ConverStringToMacArrayList; an absent column passes "".
            server.setMacList(ConverStringToMacArrayList(columnMACList));
            server.setSystemPort(columnSystemPort);
            server.setSystemSSLPort(columnSystemSSLPort);
            server.setWebPort(columnWebPort);
            server.setWebSSLPort(columnWebSSLPort);
            server.setUseAutoPort(columnUseAutoPort);
            server.setUserInputInternalPort(columnUserInputInternalPort);
            server.setUserInputExternalPort(columnUserInputExternalPort);
            server.setHostUseInputPortMode(columnHostUseInputPortMode);
            server.setModelName(columnModelName);
            server.setInternalModelName(columnInternalModelName);
            server.setDisplayModelName(columnDisplayModelName);
            server.setIsQGenie(columnIsQGenie);
            server.setIsGuestLogin(columnIsGuestLogin);
            server.setUnknownDomainIP(columnUnknownDomainIP);
            server.setSystemCmdProcessFailed(columnSystemCmdProcessFailed);
            server.setUserHome(columnUserHome);
            server.setEnableAutoUpload(columnEnableAutoUpload);
            server.setSslCertificatePass(columnSslCertificatePass);
            server.setPairStatus(columnPairStatus);
            server.setUnpairStatus(columnUnpairStatus);
            server.setNeedToUpdatePairAtNextLogin(columnNeedToUpdatePairAtNextLogin);
            server.setQtoken(columnQtoken);
            server.setGroupUID(columnGroupUID);
            server.setTVRemoteServer(columnIsTVRemoteServer);
            server.setOpeninServer(columnIsOpeninNas);
            server.setOpeninUploadPath(columnOpeninUploadPath);
            server.setHasSSLLoginPass(columnHasSSLLoginPass);
            server.setNasUserId(columnNasUserUid);
        } catch (Exception e) {
            // Every failure ends here: a non-numeric or NULL value passed to Integer.parseInt, or
            // a NULL flag column reaching equals("1"). The error is only logged and the method
            // still returns a Server, so callers cannot tell a failed row from a valid one.
            DebugLog.log(e);
        }
        return server;
    }

    /**
     * The controller is re-initialised with a fresh configuration on every call. context must
     * already be set, because the configuration builder takes it, and this object is registered as
     * the callback.
     */
    private void checkShareServerProfileCtrlInit(){
        this.shareServerProfileCtrl = ShareServerProfileController.getInstance();
        ShareServerProfileConfiguration configuration = new ShareServerProfileConfiguration.Builder(context).setCallback(this).build();
        shareServerProfileCtrl.init(configuration);
    }


}
