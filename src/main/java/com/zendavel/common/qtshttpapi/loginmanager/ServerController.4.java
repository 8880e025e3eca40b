package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.AutoLoginServerDatabaseManager;
import com.zendavel.common.sqldatabase.OpeninServerDatabaseManager;
import com.zendavel.common.sqldatabase.QgenieServerDatabaseManager;
import com.zendavel.common.sqldatabase.QsyncServerDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the chosen auto-login, Qsync, QGenie and OpenIn servers either in SQLite tables or in XML
 * files, depending on usingDatabase. Public methods are synchronized on this instance, so their
 * read-modify-write of the XML files does not interleave within one instance.
 */
public class ServerController implements ShareServerProfileCallback{
    private boolean usingDatabase;
    private String databaseName;
    private int databaseVersion;
    private Context context;

    public synchronized boolean setAutoLoginServerByServerID(String serverID){
        boolean success;
        if(usingDatabase){
            success = setAutoLoginServerByServerIDToDB(serverID);
        }else{
            success = setAutoLoginServerByServerIDToXML(serverID);
        }
        return success;
    }

    private boolean setAutoLoginServerByServerIDToDB(String serverID){
        // A null or empty id is refused without opening the database.
        if(serverID == null || serverID.equals("")){
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("AutoLoginID", serverID);
        AutoLoginServerDatabaseManager dbMgr = new AutoLoginServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            // The table is kept as a single row. The first row is overwritten when present, and a
            // row is inserted only when none exists.
            if(c.moveToFirst()) {
                // _id is read as an int and passed to update as its decimal string, so row 3 is
                // updated with "3".
                String updateID = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                dbMgr.update(values, updateID);
            } else {
                dbMgr.insert(values);
            }
            // The cursor is closed before its manager.
            c.close();
        } else {
            dbMgr.insert(values);
        }
        dbMgr.close();
        // Any non-empty id yields true, because the result of update or insert is not checked.
        return true;
    }

    private boolean setAutoLoginServerByServerIDToXML(String serverID){
        boolean success = false;
        try {
            String serverXMLInfo = FileController.read(context, "gloable.xml");
            DocumentBuilder docBuilder;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            if (serverXMLInfo.length() > 0) {
                is.setCharacterStream(new StringReader(serverXMLInfo));
                // A parse error drops to the catch, so the file is left as it is and false is
                // returned.
                Document doc = docBuilder.parse(is);
                Element root = doc.getDocumentElement();

                // Earlier AutoLogin elements are detached from their parents before the new entry
                // is appended to the root.
                NodeList serverNodeList = doc.getElementsByTagName("AutoLogin");
                if (serverNodeList.getLength() > 0) {
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
                    }
                }
                Element newLogin = doc.createElement("AutoLogin");
                Element newLoginID = doc.createElement("AutoLoginID");
                newLoginID.appendChild(doc.createTextNode(serverID));
                newLogin.appendChild(newLoginID);
                root.appendChild(newLogin);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: " + xmlString);
                success = FileController.write(context, "gloable.xml", xmlString);
            }else{
                // Empty content starts a new document:
                // <gloableValue><AutoLogin><AutoLoginID>id</AutoLoginID></AutoLogin></gloableValue>.
                Document doc = docBuilder.newDocument();
                Element value = doc.createElement("gloableValue");
                doc.appendChild(value);
                Element newLogin = doc.createElement("AutoLogin");
                Element newLoginID = doc.createElement("AutoLoginID");
                newLoginID.appendChild(doc.createTextNode(serverID));
                newLogin.appendChild(newLoginID);
                value.appendChild(newLogin);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: " + xmlString);
                success = FileController.write(context, "gloable.xml", xmlString);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return success;
    }

    /*
    * AutoUpload API
    */
    public synchronized String getQsyncServerId(){
        String serverID = "";
        // Each call reads from one store only, the database or the XML files, chosen by
        // usingDatabase.
        if(usingDatabase){
            serverID = getQsyncServerIdFromDB();
        }else{
            serverID = getQsyncServerIdFromXML();
        }
        return serverID;
    }

    // for database
    private String getQsyncServerIdFromDB(){
        String serverID = "";
        QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    // An error reading the row is logged and leaves the empty default.
                    serverID = c.getString(c.getColumnIndex("QsyncServerID"));
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return serverID;
    }

    // for XML
    private String getQsyncServerIdFromXML(){
        // An empty string, never null, means no Qsync server was found.
        String serverID = "";
        try {
            String serverXMLInfo = FileController.read(context, "qsync.xml");
            if(serverXMLInfo.length()==0){
                // if we couldn't find the value from qsync.xml, we will find from server.xml
                serverXMLInfo = FileController.read(context, "server.xml");
            }
            DebugLog.log("ServerController - xmlString: "+serverXMLInfo);
            // When both files are empty, nothing is parsed and the empty default is returned.
            if (serverXMLInfo.length() > 0) {
                DocumentBuilder docBuilder;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                docBuilder = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(serverXMLInfo));
                Document doc = docBuilder.parse(is);

                NodeList serverNodeList = doc.getElementsByTagName("QsyncServer");
                if (serverNodeList.getLength() > 0) {
                    // The first QsyncServerID with non-empty text wins. The inner break leaves the
                    // child loop, and the check below leaves the outer one.
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        NodeList tmpnode = serverNodeList.item(i).getChildNodes();
                        for (int j = 0; j < tmpnode.getLength(); j++) {
                            String nodeName = tmpnode.item(j).getNodeName();
                            if (nodeName.equals("QsyncServerID")) {
                                String tempServerID = null;
                                // An element without children, such as <QsyncServerID/>, has no
                                // first child and is skipped.
                                if (tmpnode.item(j).getFirstChild() != null) {
                                    tempServerID = tmpnode.item(j).getFirstChild().getNodeValue();
                                }
                                if (tempServerID != null && tempServerID.length() > 0) {
                                    serverID = tempServerID;
                                    break;
                                }
                            }
                        }
                        if (serverID.length() > 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return serverID;
    }

    public synchronized Server getQsyncServer(){
        Server server;
        if(usingDatabase){
            server = getQsyncServerFromDB();
        }else{
            server = getQsyncServerFromXML();
        }
        return server;
    }

    // for database
    private Server getQsyncServerFromDB(){
        // Null when the table has no row or the lookup fails.
        Server server = null;
        QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String qsyncServerID = c.getString(c.getColumnIndex("QsyncServerID"));
                    server = getServerFromDB(qsyncServerID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getQsyncServerFromXML(){
        // Only this XML path sets the auto upload flag on the returned server. The database path
        // returns the server as getServerFromDB builds it.
        String serverID = getQsyncServerIdFromXML();
        Server server = null;
        // An empty id skips the lookup and yields null.
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //set autoUpload to true
            server.setEnableAutoUpload(true);
        }
        return server;
    }

    public synchronized boolean setQsyncServerByServerID(String serverID){
        boolean success;
        if(usingDatabase){
            success = setQsyncServerByServerIDToDB(serverID);
        }else{
            success = setQsyncServerByServerIDToXML(serverID);
        }
        return success;
    }

    // for database
    private boolean setQsyncServerByServerIDToDB(String serverID){
        try{
            // A null id is saved as an empty string, which the getters read back as "no Qsync
            // server".
            if(serverID == null){
                serverID = "";
            }
            ContentValues values = new ContentValues();
            values.put("QsyncServerID", serverID);
            QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
            Cursor c = dbMgr.query();
            if (c != null) {
                if (c.moveToFirst()) {
                    String updateID = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                    dbMgr.update(values, updateID);
                } else {
                    dbMgr.insert(values);
                }
                c.close();
            } else {
                dbMgr.insert(values);
            }
            dbMgr.close();
        }catch (Exception e){
            DebugLog.log(e);
        }
        // Returns true even when the write threw, since the exception is only logged.
        return true;
    }

    // for XML
    private boolean setQsyncServerByServerIDToXML(String serverID){
        boolean success = false;
        try {
            String serverXMLInfo = FileController.read(context, "qsync.xml");
            DocumentBuilder docBuilder;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            InputSource is = new InputSource();

            if (serverXMLInfo.length() > 0) {
                is.setCharacterStream(new StringReader(serverXMLInfo));

                Document doc = docBuilder.parse(is);
                Element root = doc.getDocumentElement();

                // Same steps as the AutoLogin setter, but with qsync.xml, QsyncServer and
                // QsyncServerID.
                NodeList serverNodeList = doc.getElementsByTagName("QsyncServer");
                if (serverNodeList.getLength() > 0) {
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
                    }
                }
                Element newQsync = doc.createElement("QsyncServer");
                Element newQsyncID = doc.createElement("QsyncServerID");
                newQsyncID.appendChild(doc.createTextNode(serverID));
                newQsync.appendChild(newQsyncID);
                root.appendChild(newQsync);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: "+xmlString);
                success = FileController.write(context, "qsync.xml", xmlString);
            } else {
                // Empty content starts a new document rooted at qsyncValue that holds one
                // QsyncServer entry.
                Document doc = docBuilder.newDocument();
                Element value = doc.createElement("qsyncValue");
                doc.appendChild(value);
                Element newQsync = doc.createElement("QsyncServer");
                Element newQsyncID = doc.createElement("QsyncServerID");
                newQsyncID.appendChild(doc.createTextNode(serverID));
                newQsync.appendChild(newQsyncID);
                value.appendChild(newQsync);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: "+xmlString);
                success = FileController.write(context, "qsync.xml", xmlString);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return success;
    }

    public synchronized Server getQGenieAutoUploadServer(){
        Server server;
        if(usingDatabase){
            server = getQGenieAutoUploadServerFromDB();
        }else{
            server = getQGenieAutoUploadServerFromXML();
        }
        return server;
    }

    // for database
    private Server getQGenieAutoUploadServerFromDB(){
        // Null when the QGenie table has no row or reading it fails.
        Server server = null;
        QgenieServerDatabaseManager dbMgr = new QgenieServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String qgenieID = c.getString(c.getColumnIndex("QgenieServerID"));
                    server = getServer(qgenieID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getQGenieAutoUploadServerFromXML(){
        String serverID = getQGenieAutoUploadServerIdFromXML();
        Server server = null;
        // An empty id skips the lookup and yields null.
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //set autoUpload to true
            server.setEnableAutoUpload(true);
        }
        return server;
    }

    public synchronized Server getOpenInUploadServer(){
        Server server;
        if(usingDatabase){
            server = getOpenInUploadServerFromDB();
        }else{
            server = getOpenInUploadServerFromXML();
        }
        return server;
    }

    // for database
    private Server getOpenInUploadServerFromDB(){
        // Null when the OpenIn table has no row or reading it fails.
        Server server = null;
        OpeninServerDatabaseManager dbMgr = new OpeninServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String openinID = c.getString(c.getColumnIndex("OpeninServerID"));
                    server = getServer(openinID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getOpenInUploadServerFromXML(){
        String serverID = getOpenInUploadServerIdFromXML();
        Server server = null;
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //mark as OpenIn server
            server.setOpeninServer(true);
        }
        return server;
    }

    public synchronized boolean updateServer(String serverID, Server server){
        boolean success;
        if(usingDatabase){
            success = updateServerToDB(serverID, server, true);
        }else{
            success = updateServerToXML(serverID, server);
        }
        // Shared server info is synced after every update, whether or not the update succeeded.
        this.syncSharedServerInfo();
        return success;
    }

    private boolean updateServerToDB(String serverID, Server server, boolean setLastAccessTimeFlag){
        // A null or empty id, or a null server, is refused before any lookup.
        if(serverID==null || serverID.equals("") || server ==null){
            return false;
        }else{
            // Only an existing row is updated. An unknown id returns false and never inserts a
            // row.
            if(getServerByUniqueID(serverID)==null){
                return false;
            }else{
                try {
                    ContentValues values = new ContentValues();
                    String value = server.getName();
                    values.put("name", value);
                    value = server.getHost();
                    values.put("hostip", value);
                    value = server.getExternalIP();
                    values.put("internetip", value);
                    value = server.getLocalIPstring();
                    values.put("localip", value);
                    value = server.getMycloudnas();
                    values.put("mycloudnas", value);
                    value = server.getDDNS();
                    values.put("ddns", value);
                    value = server.getUsername();
                    values.put("login_id", value);
                    String encoded = server.getPassword();
                    // The password is encoded only when remember-password is "1"; otherwise the
                    // stored password is blanked. A null remember flag throws here, and the update
                    // returns false.
                    if(server.getDoRememberPassword().equals("1"))
                    {
                        encoded = DatabaseUtil.passwordEncode(encoded, getSecurityVersion());
                        values.put("login_password", encoded);
                    }
                    else{
                        values.put("login_password", "");
                    }
                    boolean registerPw = server.getDoRememberPassword().equals("1");
                    // ContentValues booleans land in SQLite as 1 or 0.
                    // remember_login_first_priority below is written as the string "1" or "0"
                    // instead.
                    values.put("remember_password", registerPw);
                    boolean ssl_login = server.getSSL().equals("1");
                    values.put("ssl_login", ssl_login);
                    // Integer.parseInt throws on an empty, null or non-numeric port, such as "" or
                    // "80a". The catch below then returns false, and no column of the row is
                    // written.
                    values.put("port", Integer.parseInt(server.getPort()));
                    values.put("system_port", Integer.parseInt(server.getSystemPort()));
                    values.put("system_ssl_port", Integer.parseInt(server.getSystemSSLPort()));
                    values.put("web_port", Integer.parseInt(server.getWebPort()));
                    values.put("web_ssl_port", Integer.parseInt(server.getWebSSLPort()));
                    value = server.getWebDavPort();
                    values.put("webdav_port", value);
                    value = server.getLoginRefresh();
                    values.put("login_refresh", value);
                    // These numeric values are stored as decimal strings, so a cache count of 20
                    // becomes "20".
                    value = String.valueOf(server.getSongCacheNumber());
                    values.put("song_cache_number",value);
                    value = server.getPhotoAutoUploadPath();
                    values.put("photo_auto_upload_path", value);
                    value = server.getNASUid();
                    values.put("nas_uid", value);
                    value = server.getFWversion();
                    values.put("fw_version", value);

                    value = server.getMAC0();
                    values.put("mac0", value);
                    value = ConverMacListToString(server.getMacList());
                    values.put("mac_list", value);
                    value = String.valueOf(server.getInternalHttpPort());
                    values.put("internal_http_port", value);
                    value = String.valueOf(server.getInternalHttpsPort());
                    values.put("internal_https_port", value);
                    value = String.valueOf(server.getExternalHttpPort());
                    values.put("external_http_port", value);
                    value = String.valueOf(server.getExternalHttpsPort());
                    values.put("external_https_port", value);
                    value = server.getLastConnectAddr();
                    values.put("last_connect_address", value);
                    value = server.getLastConnectPort();
                    values.put("last_connect_port", value);
                    value = server.getAlreadyTryListString();
                    values.put("already_try_address_list", value);
                    value = server.getConnectListString();
                    values.put("connect_list", value);
                    value = String.valueOf(server.getLastConnectType());
                    values.put("last_connect_type",value);

                    if(server.isRememberLoginFirstPriority())
                        value = "1";
                    else
                        value = "0";
                    values.put("remember_login_first_priority",value);
                    value = String.valueOf(server.getLoginFirstPriority());
                    values.put("login_first_priority",value);
                    if(server.isUseAutoPort())
                        values.put("use_auto_port",true);
                    else
                        values.put("use_auto_port",false);

                    value = server.getUserInputInternalPort();
                    values.put("user_input_internal_port",value);
                    value = server.getUserInputExternalPort();
                    values.put("user_input_external_port",value);
                    values.put("user_input_port_mode",server.getHostUseInputPortMode());

                    value = server.getModelName();
                    values.put("model_name", value);

                    value = server.getInternalModelName();
                    values.put("internal_model_name", value);

                    value = server.getDisplayModelName();
                    values.put("display_model_name", value);

                    values.put("is_qgenie", server.isQGenie());

                    values.put("is_guest_login", server.isGuestLogin());

                    values.put("unknown_domainip", server.isUnknownDomainIP());


                    values.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());

                    values.put("user_home", server.isUserHome());

                    values.put("qsync", server.isEnableAutoUpload());

                    values.put("ssl_certificate_stored", server.isSslCertificatePass());

                    value = server.getPairID();
                    values.put("pair_id", value);

                    values.put("pair_status", server.getPairStatus());

                    values.put("unpair_status", server.getUnpairStatus());

                    values.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());

                    value = server.getQtoken();
                    values.put("qtoken", value);

                    value = server.getGroupUID();
                    values.put("group_uid", value);

                    values.put("tv_remote_devices", server.isTVRemoteServer());

                    values.put("is_openin_nas", server.isOpeninServer());

                    value = server.getOpeninUploadPath();
                    values.put("openin_upload_path", value);

                    values.put("has_ssl_login_pass", server.isHasSSLLoginPass());

                    value = server.getNasUserId();
                    values.put("NasUserUid", value);

                    // The server row is written first, and only then are the auto upload and
                    // OpenIn tables pointed at the same serverID.
                    ServerListDatabaseManager dbMgr = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
                    // setLastAccessTimeFlag is forwarded unchanged; updateServer always passes
                    // true.
                    dbMgr.update(values, serverID, setLastAccessTimeFlag);
                    dbMgr.close();

                    //add server to the auto upload table (QGenie or Qsync)
                    if(server.isEnableAutoUpload()){
                        if(server.isQGenie()){
                            setQGenieAutoUploadServerByServerIDToDB(serverID);
                        }else{
                            setQsyncServerByServerIDToDB(serverID);
                        }
                    }

                    //add server to OpeninTable
                    if(server.isOpeninServer()) {
                        setOpenInUploadServerByServerIDToDB(serverID);
                    }

                    return true;
                } catch (Exception e) {
                    DebugLog.log(e);
                    return false;
                }
            }
        }
    }

}
