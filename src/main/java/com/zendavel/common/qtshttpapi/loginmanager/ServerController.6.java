package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.qtshttpapi.util.MD5;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stores Server profiles as rows in the server list database or as Server elements in server.xml,
 * and marks them for auto upload or open-in.
 */
public class ServerController implements ShareServerProfileCallback {
	private Context context;

	private int databaseVersion;
	private String databaseName;
	
	/**
	 * Inserts one server row. Returns false for a null server or when any step throws. Returns
	 * true once the row is inserted and the upload links have been attempted.
	 */
	private boolean newServerToDB(Server server, String uniqueid) {
		boolean isOperationSuccess = false;

		if (server == null) {
			return false;
		}

		try {
			String uniqueID = "";

			ContentValues cv = new ContentValues();

			// A non-empty caller-supplied id is reused as the row key. Otherwise a random UUID is
			// generated.
			if (uniqueid != null && !uniqueid.isEmpty()) {
				uniqueID = uniqueid;
			} else {
				uniqueID = UUID.randomUUID().toString();
			}
			cv.put("unique_id", uniqueID);

			String pairID = server.getPairID();
			cv.put("pair_id", pairID);

			String name = server.getName();
			cv.put("name", name);

			String host = server.getHost();
			cv.put("hostip", host);

			String externalIP = server.getExternalIP();
			cv.put("internetip", externalIP);

			String localIP = server.getLocalIPstring();
			cv.put("localip", localIP);

			String myCloudNAS = server.getMycloudnas();
			cv.put("mycloudnas", myCloudNAS);

			String ddns = server.getDDNS();
			cv.put("ddns", ddns);

			String userName = server.getUsername();
			cv.put("login_id", userName);

			String password = server.getPassword();
			// The password is stored only in the form produced by passwordEncode for the current
			// security version.
			cv.put("login_password", DatabaseUtil.passwordEncode(password,getSecurityVersion()));

			// Only the exact string "1" counts as true. A null value throws, which makes the
			// method return false.
			boolean doRememberPassword = server.getDoRememberPassword().equals("1") ? true : false;
			cv.put("remember_password", doRememberPassword);

			boolean isSSL = server.getSSL().equals("1") ? true : false;
			cv.put("ssl_login", isSSL);

			// Integer.parseInt throws on a null or non-numeric port string. The outer catch then
			// returns false, and nothing is inserted because insert comes later.
			int port = Integer.parseInt(server.getPort());
			cv.put("port", port);

			int systemPort = Integer.parseInt(server.getSystemPort());
			cv.put("system_port", systemPort);

			int systemSSLPort = Integer.parseInt(server.getSystemSSLPort());
			cv.put("system_ssl_port", systemSSLPort);

			int webPort = Integer.parseInt(server.getWebPort());
			cv.put("web_port", webPort);

			int webSSLPort = Integer.parseInt(server.getWebSSLPort());
			cv.put("web_ssl_port", webSSLPort);

			String webdavPort = server.getWebDavPort();
			cv.put("webdav_port", webdavPort);

			String isLoginRefresh = server.getLoginRefresh();
			cv.put("login_refresh", isLoginRefresh);

			String songCacheNumber = String.valueOf(server.getSongCacheNumber());
			cv.put("song_cache_number", songCacheNumber);

			String photoAutoUploadPath = server.getPhotoAutoUploadPath();
			cv.put("photo_auto_upload_path", photoAutoUploadPath);

			String nasUid = server.getNASUid();
			cv.put("nas_uid", nasUid);

			String firmwareVersion = server.getFWversion();
			cv.put("fw_version", firmwareVersion);

			String macAddress0 = server.getMAC0();
			cv.put("mac0", macAddress0);

			String macList = ConverMacListToString(server.getMacList());
			cv.put("mac_list", macList);

			String internalHttpPort = String.valueOf(server.getInternalHttpPort());
			cv.put("internal_http_port", internalHttpPort);

			String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
			cv.put("internal_https_port", internalHttpsPort);

			String externalHttpPort = String.valueOf(server.getExternalHttpPort());
			cv.put("external_http_port", externalHttpPort);

			String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
			cv.put("external_https_port", externalHttpsPort);

			String lastConnectAddress = server.getLastConnectAddr();
			cv.put("last_connect_address", lastConnectAddress);

			String lastSuccessPort = server.getLastConnectPort();
			cv.put("last_connect_port", lastSuccessPort);

			String alreadyTryAddressList = server.getAlreadyTryListString();
			cv.put("already_try_address_list", alreadyTryAddressList);

			String connectList = server.getConnectListString();
			cv.put("connect_list", connectList);

			String lastConnectType = String.valueOf(server.getLastConnectType());
			cv.put("last_connect_type", lastConnectType);

			// Stored as the string "1" or "0", unlike the boolean columns around it.
			String isRememberLoginFirstPriority = "0";

			if (server.isRememberLoginFirstPriority()) {
				isRememberLoginFirstPriority = "1";
			}

			cv.put("remember_login_first_priority", isRememberLoginFirstPriority);

			String tempLoginFirstPriority = String.valueOf(server.getLoginFirstPriority());
			cv.put("login_first_priority", tempLoginFirstPriority);

			boolean isUseAutoPort = server.isUseAutoPort();
			cv.put("use_auto_port", isUseAutoPort);

			String userInputInternalPort = server.getUserInputInternalPort();
			cv.put("user_input_internal_port", userInputInternalPort);

			String userInputExternalPort = server.getUserInputExternalPort();
			cv.put("user_input_external_port", userInputExternalPort);

			int userInputPortMode = server.getHostUseInputPortMode();
			cv.put("user_input_port_mode", userInputPortMode);

			String modelName = server.getModelName();
			cv.put("model_name", modelName);

			String internalModelName = server.getInternalModelName();
			cv.put("internal_model_name", internalModelName);

			String displayModelName = server.getDisplayModelName();
			cv.put("display_model_name", displayModelName);

			cv.put("is_qgenie", server.isQGenie());
			cv.put("is_guest_login", server.isGuestLogin());
			cv.put("unknown_domainip", server.isUnknownDomainIP());
			cv.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());
			cv.put("user_home", server.isUserHome());
			cv.put("qsync", server.isEnableAutoUpload());
			cv.put("ssl_certificate_stored", server.isSslCertificatePass());
			cv.put("pair_status", server.getPairStatus());
			cv.put("unpair_status", server.getUnpairStatus());
			cv.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());
			cv.put("qtoken", server.getQtoken());

			// Group UID is the MD5 of the first MAC address plus the current GMT time
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			String macAddressStringBuilder = macAddress0;
			String macAddressStirng = macAddressStringBuilder + Long.toString(cal.getTimeInMillis());
			// Hashes mac0 followed by the epoch milliseconds. For example, a mac0 of "m" at 12345
			// ms hashes "m12345", and a null mac0 hashes "null12345". The GMT calendar does not
			// change getTimeInMillis, which is zone-independent.
			String groupUID = MD5.getMD5(macAddressStirng.getBytes());
			cv.put("group_uid", groupUID);

			cv.put("tv_remote_devices", server.isTVRemoteServer());
			cv.put("is_openin_nas", server.isOpeninServer());
			cv.put("openin_upload_path", server.getOpeninUploadPath());
			cv.put("has_ssl_login_pass", server.isHasSSLLoginPass());
			cv.put("NasUserUid", server.getNasUserId());
			// A new database manager is opened for each call and closed after the insert.
			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);

			serverListDBManager.insert(cv);
			serverListDBManager.close();
			
			// These links use the same uniqueID written to unique_id. Their results are not
			// checked, so success is reported once the insert has run.
			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					setQGenieAutoUploadServerByServerIDToDB(uniqueID);
				} else {
					setQsyncServerByServerIDToDB(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToDB(uniqueID);
			}

			isOperationSuccess = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return isOperationSuccess;
	}
	/**
	 * Inserts a copy of a server under a new unique_id. Returns false for a null server, when a
	 * row with the same group UID already exists, or when any step throws.
	 */
	private boolean newCopyServerToDB(Server server) {
		boolean isOperationSuccess = false;

		if (server == null) {
			return false;
		}

		try {
			String uniqueID = "";

			ContentValues cv = new ContentValues();

			// A copy always gets a fresh unique_id but keeps the source's group_uid, so copies of
			// one server share a group.
			uniqueID = UUID.randomUUID().toString();
			cv.put("unique_id", uniqueID);

			String pairID = server.getPairID();
			cv.put("pair_id", pairID);

			String name = server.getName();
			cv.put("name", name);

			String host = server.getHost();
			cv.put("hostip", host);

			String externalIP = server.getExternalIP();
			cv.put("internetip", externalIP);

			String localIP = server.getLocalIPstring();
			cv.put("localip", localIP);

			String myCloudNAS = server.getMycloudnas();
			cv.put("mycloudnas", myCloudNAS);

			String ddns = server.getDDNS();
			cv.put("ddns", ddns);

			String userName = server.getUsername();
			cv.put("login_id", userName);

			String password = server.getPassword();
			cv.put("login_password", DatabaseUtil.passwordEncode(password,getSecurityVersion()));

			boolean doRememberPassword = server.getDoRememberPassword().equals("1") ? true : false;
			cv.put("remember_password", doRememberPassword);

			boolean isSSL = server.getSSL().equals("1") ? true : false;
			cv.put("ssl_login", isSSL);

			int port = Integer.parseInt(server.getPort());
			cv.put("port", port);

			int systemPort = Integer.parseInt(server.getSystemPort());
			cv.put("system_port", systemPort);

			int systemSSLPort = Integer.parseInt(server.getSystemSSLPort());
			cv.put("system_ssl_port", systemSSLPort);

			int webPort = Integer.parseInt(server.getWebPort());
			cv.put("web_port", webPort);

			int webSSLPort = Integer.parseInt(server.getWebSSLPort());
			cv.put("web_ssl_port", webSSLPort);

			String webdavPort = server.getWebDavPort();
			cv.put("webdav_port", webdavPort);

			String isLoginRefresh = server.getLoginRefresh();
			cv.put("login_refresh", isLoginRefresh);

			String songCacheNumber = String.valueOf(server.getSongCacheNumber());
			cv.put("song_cache_number", songCacheNumber);

			String photoAutoUploadPath = server.getPhotoAutoUploadPath();
			cv.put("photo_auto_upload_path", photoAutoUploadPath);

			String nasUid = server.getNASUid();
			cv.put("nas_uid", nasUid);

			String firmwareVersion = server.getFWversion();
			cv.put("fw_version", firmwareVersion);

			String macAddress0 = server.getMAC0();
			cv.put("mac0", macAddress0);

			String macList = ConverMacListToString(server.getMacList());
			cv.put("mac_list", macList);

			String internalHttpPort = String.valueOf(server.getInternalHttpPort());
			cv.put("internal_http_port", internalHttpPort);

			String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
			cv.put("internal_https_port", internalHttpsPort);

			String externalHttpPort = String.valueOf(server.getExternalHttpPort());
			cv.put("external_http_port", externalHttpPort);

			String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
			cv.put("external_https_port", externalHttpsPort);

			String lastConnectAddress = server.getLastConnectAddr();
			cv.put("last_connect_address", lastConnectAddress);

			String lastSuccessPort = server.getLastConnectPort();
			cv.put("last_connect_port", lastSuccessPort);

			String alreadyTryAddressList = server.getAlreadyTryListString();
			cv.put("already_try_address_list", alreadyTryAddressList);

			String connectList = server.getConnectListString();
			cv.put("connect_list", connectList);

			String lastConnectType = String.valueOf(server.getLastConnectType());
			cv.put("last_connect_type", lastConnectType);

			String isRememberLoginFirstPriority = "0";

			if (server.isRememberLoginFirstPriority()) {
				isRememberLoginFirstPriority = "1";
			}

			cv.put("remember_login_first_priority", isRememberLoginFirstPriority);

			String tempLoginFirstPriority = String.valueOf(server.getLoginFirstPriority());
			cv.put("login_first_priority", tempLoginFirstPriority);

			boolean isUseAutoPort = server.isUseAutoPort();
			cv.put("use_auto_port", isUseAutoPort);

			String userInputInternalPort = server.getUserInputInternalPort();
			cv.put("user_input_internal_port", userInputInternalPort);

			String userInputExternalPort = server.getUserInputExternalPort();
			cv.put("user_input_external_port", userInputExternalPort);

			int userInputPortMode = server.getHostUseInputPortMode();
			cv.put("user_input_port_mode", userInputPortMode);

			String modelName = server.getModelName();
			cv.put("model_name", modelName);

			String internalModelName = server.getInternalModelName();
			cv.put("internal_model_name", internalModelName);

			String displayModelName = server.getDisplayModelName();
			cv.put("display_model_name", displayModelName);

			cv.put("is_qgenie", server.isQGenie());
			cv.put("is_guest_login", server.isGuestLogin());
			cv.put("unknown_domainip", server.isUnknownDomainIP());
			cv.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());
			cv.put("user_home", server.isUserHome());
			cv.put("qsync", server.isEnableAutoUpload());
			cv.put("ssl_certificate_stored", server.isSslCertificatePass());
			cv.put("pair_status", server.getPairStatus());
			cv.put("unpair_status", server.getUnpairStatus());
			cv.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());
			cv.put("qtoken", server.getQtoken());

			// A copy keeps the group UID of the original server
			String groupUID = server.getGroupUID();
			cv.put("group_uid", groupUID);

			cv.put("tv_remote_devices", server.isTVRemoteServer());
			String modifyTime = server.getModifiedTime();
			cv.put("is_openin_nas", server.isOpeninServer());
			cv.put("openin_upload_path", server.getOpeninUploadPath());
			cv.put("has_ssl_login_pass", server.isHasSSLLoginPass());
			cv.put("NasUserUid", server.getNasUserId());
			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);

			// Skip the copy if a server with the same group UID is already stored
			Cursor cursor = serverListDBManager.queryByGroupUID(groupUID);

			// Only the first row with this group UID is compared; a match returns false before
			// insert, so no row is added and the upload links are not set.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						Server movedToServer = getServerInfo(cursor);
						if (movedToServer.getGroupUID().equals(groupUID)) {
							return false;
						}
					}
				} catch (Exception ex) {
					DebugLog.log(ex);
				}
				cursor.close();
			}
			// Unlike the plain insert in newServerToDB, this passes the source's modified time
			// along with the row.
			serverListDBManager.insert(cv, modifyTime);
			serverListDBManager.close();
			
			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					setQGenieAutoUploadServerByServerIDToDB(uniqueID);
				} else {
					setQsyncServerByServerIDToDB(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToDB(uniqueID);
			}

			isOperationSuccess = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return isOperationSuccess;
	}
	/**
	 * Appends a Server element with a new random id to server.xml, or creates the file when it is
	 * empty. Parse, configuration and IO errors return false.
	 */
	private boolean newServerToXML(Server server) {
		boolean isOperationSuccess = false;
		
		try {
			String uniqueID = "";
			String serverInfoString = FileController.read(context, "server.xml");
			// Empty file content means there is no server list yet, so createServer builds a new
			// document instead.
			if (serverInfoString.length() > 0) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(serverInfoString));
				Document doc = db.parse(is);

				// Get the root element
				Element serverListNode = doc.getDocumentElement();
				
				// Create a new Server Element
				UUID tempUUID = UUID.randomUUID();
				
				uniqueID = tempUUID.toString();
				Element newServerNode = getServerNodeInfo(doc, server, uniqueID);
				
				// Add Server Element to Document
				serverListNode.appendChild(newServerNode);
				String xmlString = FileController.xmltoStr(doc);
				isOperationSuccess = FileController.write(context, "server.xml", xmlString);

				// When auto upload is enabled, the returned result is that of the link step, which
				// replaces the result of the file write.
				if (server.isEnableAutoUpload()) {
					if (server.isQGenie()) {
						isOperationSuccess = setQGenieAutoUploadServerByServerIDToXML(uniqueID);
					} else {
						isOperationSuccess = setQsyncServerByServerIDToXML(uniqueID);
					}
				}

				// The open-in link result is not reflected in the returned value.
				if (server.isOpeninServer()) {
					setOpenInUploadServerByServerIDToXML(uniqueID);
				}
			} else {
				isOperationSuccess = createServer(server);
			}

		} catch (ParserConfigurationException e)
		{
			DebugLog.log(e);
			isOperationSuccess = false;
		} catch (SAXException e)
		{
			DebugLog.log(e);
			isOperationSuccess = false;
		} catch (IOException e)
	    {
			DebugLog.log(e);
			isOperationSuccess = false;
	    }
		
		return isOperationSuccess;
	}
	
	/**
	 * Writes server.xml holding a ServerList root with only this one Server element, replacing any
	 * existing content.
	 */
	private boolean createServer(Server server) {
		boolean isOperationSuccess = false;
		
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			String uniqueID = "";
			
			// Create the root element and add to the document
		    Element serverListNode = document.createElement("ServerList");
		    document.appendChild(serverListNode);
		    
		    // Create a new Server Element
		    UUID tempUUID = UUID.randomUUID();
		    
		    uniqueID = tempUUID.toString();
			Element serverNode = getServerNodeInfo(document, server, uniqueID);
		    
		    // Add the Server Element to the Document
			serverListNode.appendChild(serverNode);
			
			String xmlString = FileController.xmltoStr(document);
			isOperationSuccess = FileController.write(context, "server.xml", xmlString);

			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					isOperationSuccess = setQGenieAutoUploadServerByServerIDToXML(uniqueID);
				} else {
					isOperationSuccess = setQsyncServerByServerIDToXML(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToXML(uniqueID);
			}

		} catch (ParserConfigurationException pce)
		{
			isOperationSuccess = false;
		}

		return isOperationSuccess;
	}
	
	/**
	 * Synchronized so concurrent callers add servers one at a time. The modified time is always
	 * refreshed before adding. A null or empty serverID, or a null server, returns false without
	 * changes.
	 */
	public synchronized boolean newServerById(String serverID, Server server)
	{
		boolean isOperationSuccess = false;
		
		if(serverID != null && !serverID.equals("") && server != null)
		{
			server.updateModifiedTime();
			isOperationSuccess = newServerById(server);
		}
		
		return isOperationSuccess;
	}
	
	/**
	 * Same checks as the public overload, but the modified time is refreshed only when
	 * isSetModifyTime is true, so a caller can keep an existing timestamp.
	 */
	private boolean newServerById(String serverID, Server server, boolean isSetModifyTime)
	{
		boolean isOperationSuccess = false;
		
		if(serverID != null && !serverID.equals("") && server != null)
		{
			if(isSetModifyTime) {
				server.updateModifiedTime();
			}
			isOperationSuccess = newServerById(server);
		}
		
		return isOperationSuccess;
	}

}
