package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerController implements ShareServerProfileCallback
{
    private boolean usingDatabase = false;

    private Context context;

    private String databaseName;

    private int databaseVersion;

	/**
	 * Writes a server's settings to every database row of its copy group. Needs a non-empty
	 * groupUID and a non-null server, otherwise returns false. True means no exception was thrown,
	 * not that a row changed.
	 */
	private boolean updateCopyServerToDB(String groupUID, Server server){
        boolean result = false;
        if(groupUID!=null && ! groupUID.equals("") && server!=null)
        {
            try
            {
                ContentValues serverValue = new ContentValues();
                String name = server.getName();
				serverValue.put("name", name);
                String host = server.getHost();
				serverValue.put("hostip", host);
                String internetIP = server.getExternalIP();
				serverValue.put("internetip", internetIP);
                String localIP = server.getLocalIPstring();
				serverValue.put("localip", localIP);
                String mycloudnas = server.getMycloudnas();
				serverValue.put("mycloudnas", mycloudnas);
                String ddns = server.getDDNS();
				serverValue.put("ddns", ddns);
                String loginID = server.getUsername();
				serverValue.put("login_id", loginID);
                String loginPWD = server.getPassword();

                // The password is stored only when the remember flag is exactly "1". Any other
                // value, null aside, stores an empty password.
                if(server.getDoRememberPassword().equals("1"))
                {
                	// Stored encoded with the current security version, not as plain text.
                	serverValue.put("login_password",  DatabaseUtil.passwordEncode(loginPWD, this.getSecurityVersion()));
                }else{
                	serverValue.put("login_password", "");
                }

                // The Server keeps this flag as a "1"/other string, but the column gets a Boolean.
                boolean remPwd = server.getDoRememberPassword().equals("1") ? true : false ;
				serverValue.put("remember_password", Boolean.valueOf(remPwd));
                boolean sslLogin = server.getSSL().equals("1") ? true : false;
				serverValue.put("ssl_login", Boolean.valueOf(sslLogin));
				// A null or non-numeric port string throws here. The outer catch then returns
				// false and nothing is written.
				serverValue.put("port", Integer.valueOf(Integer.parseInt(server.getPort())));
				serverValue.put("system_port", Integer.valueOf(Integer.parseInt(server.getSystemPort())));
				serverValue.put("system_ssl_port", Integer.valueOf(Integer.parseInt(server.getSystemSSLPort())));
				serverValue.put("web_port", Integer.valueOf(Integer.parseInt(server.getWebPort())));
				serverValue.put("web_ssl_port", Integer.valueOf(Integer.parseInt(server.getWebSSLPort())));
                String webDavPort = server.getWebDavPort();
				serverValue.put("webdav_port", webDavPort);
                String loginRefresh = server.getLoginRefresh();
				serverValue.put("login_refresh", loginRefresh);
                String songCacheNumber = String.valueOf(server.getSongCacheNumber());
				serverValue.put("song_cache_number", songCacheNumber);
                String photoAutoUploadPath = server.getPhotoAutoUploadPath();
				serverValue.put("photo_auto_upload_path", photoAutoUploadPath);
                String nasUID = server.getNASUid();
				serverValue.put("nas_uid", nasUID);
                String fwVersion = server.getFWversion();
				serverValue.put("fw_version", fwVersion);
                String mac0 = server.getMAC0();
				serverValue.put("mac0", mac0);
                String macList = this.ConverMacListToString(server.getMacList());
				serverValue.put("mac_list", macList);
                String internalHttpPort = String.valueOf(server.getInternalHttpPort());
				serverValue.put("internal_http_port", internalHttpPort);
                String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
				serverValue.put("internal_https_port", internalHttpsPort);
                String externalHttpPort = String.valueOf(server.getExternalHttpPort());
				serverValue.put("external_http_port", externalHttpPort);
                String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
				serverValue.put("external_https_port", externalHttpsPort);
                String lastConnectAddr = server.getLastConnectAddr();
				serverValue.put("last_connect_address", lastConnectAddr);
                String lastConnectPort = server.getLastConnectPort();
				serverValue.put("last_connect_port", lastConnectPort);
                String alreadyTryList = server.getAlreadyTryListString();
				serverValue.put("already_try_address_list", alreadyTryList);
                String connectList = server.getConnectListString();
				serverValue.put("connect_list", connectList);
                String lastConnectType = String.valueOf(server.getLastConnectType());
				serverValue.put("last_connect_type", lastConnectType);
                // Unlike the Boolean columns around it, this flag is stored as the string "1" or
                // "0".
                String rememberLoginFirstPriority = server.isRememberLoginFirstPriority() ? "1":"0";
				serverValue.put("remember_login_first_priority", rememberLoginFirstPriority);
                String loginFirstPriority = String.valueOf(server.getLoginFirstPriority());
				serverValue.put("login_first_priority", loginFirstPriority);
				serverValue.put("use_auto_port", Boolean.valueOf(server.isUseAutoPort()));
                String inputInternalPort = server.getUserInputInternalPort();
				serverValue.put("user_input_internal_port", inputInternalPort);
                String inputExternalPort = server.getUserInputExternalPort();
				serverValue.put("user_input_external_port", inputExternalPort);
				serverValue.put("user_input_port_mode", Integer.valueOf(server.getHostUseInputPortMode()));
                String modelName = server.getModelName();
				serverValue.put("model_name", modelName);
                String internalModelName = server.getInternalModelName();
				serverValue.put("internal_model_name", internalModelName);
                String displayModelName = server.getDisplayModelName();
				serverValue.put("display_model_name", displayModelName);
				serverValue.put("is_qgenie", Boolean.valueOf(server.isQGenie()));
				serverValue.put("is_guest_login", Boolean.valueOf(server.isGuestLogin()));
				serverValue.put("unknown_domainip", Boolean.valueOf(server.isUnknownDomainIP()));
				serverValue.put("system_cmd_process_failed", Boolean.valueOf(server.isSystemCmdProcessFailed()));
				serverValue.put("user_home", Boolean.valueOf(server.isUserHome()));
				serverValue.put("qsync", Boolean.valueOf(server.isEnableAutoUpload()));
				serverValue.put("ssl_certificate_stored", Boolean.valueOf(server.isSslCertificatePass()));
				serverValue.put("pair_status", Integer.valueOf(server.getPairStatus()));
				serverValue.put("unpair_status", Integer.valueOf(server.getUnpairStatus()));
				serverValue.put("need_to_update_pair_at_next_login", Boolean.valueOf(server.isNeedToUpdatePairAtNextLogin()));
                String pairID = server.getPairID();
				serverValue.put("pair_id", pairID);
                String qtoken = server.getQtoken();
				serverValue.put("qtoken", qtoken);
				serverValue.put("group_uid", groupUID);
                String modifyTime = server.getModifiedTime();
				serverValue.put("time_used", modifyTime);
				serverValue.put("tv_remote_devices", Boolean.valueOf(server.isTVRemoteServer()));
				serverValue.put("is_openin_nas", Boolean.valueOf(server.isOpeninServer()));
                String openinUploadPath = server.getOpeninUploadPath();
				serverValue.put("openin_upload_path", openinUploadPath);
				serverValue.put("has_ssl_login_pass", Boolean.valueOf(server.isHasSSLLoginPass()));
                String nasUserId = server.getNasUserId();
				serverValue.put("NasUserUid", nasUserId);

                // A new manager is opened on every call with the configured name and version.
                ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
                Cursor cur = serverListDBManager.queryByGroupUID(groupUID);

                // With no cursor, the row is updated by treating groupUID as a unique ID.
                if(cur!=null)
                {
                    try
                    {
                        // If the group has no rows, nothing is updated, yet the method still
                        // returns true.
                        if(cur.moveToFirst())
                        {
                            // From here on, server holds the stored row, so the auto-upload and
                            // open-in checks below read the stored flags, not the caller's.
                            server = this.getServerInfo(cur);
                            // An entry without a group UID is updated through its unique ID
                            if(server.getGroupUID().equals(""))
                            {
                                Cursor cursor = serverListDBManager.queryByUniqueId(groupUID);
                                if(cursor!=null)
                                {
                                    serverListDBManager.update(serverValue, groupUID, false);
                                }
                            }
                            else
                            {
                                serverListDBManager.updateByGroupUID(serverValue, groupUID, false);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        DebugLog.log(e);
                    }
                    // Runs even when the update above threw, because that exception is caught
                    // inside.
                    cur.close();
                }
                else
                {
                    Cursor cursor = serverListDBManager.queryByUniqueId(groupUID);
                    if(cursor!=null)
                    {
                        serverListDBManager.update(serverValue, groupUID, false);
                    }
                }

                // The auto-upload target is recorded as a QGenie target or a Qsync target, never
                // both.
                if(server.isEnableAutoUpload()==true){

                    if(server.isQGenie()){
                        this.setQGenieAutoUploadServerByServerIDToDB(groupUID);
                    }else{
                        this.setQsyncServerByServerIDToDB(groupUID);
                    }
                }

                if(server.isOpeninServer()==true){
                    this.setOpenInUploadServerByServerIDToDB(groupUID);
                }

                serverListDBManager.close();
                result = true;
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }

        }
        return result;
    }

	/**
	 * Rewrites an XML entry by deleting it and adding it again under the same ID. Entries whose
	 * remember flag is not "1" are written with an empty password. If the delete fails, nothing is
	 * added and false is returned.
	 */
	private boolean updateServerToXML(String uniqueID, Server server)
	{
		boolean boolReturnValue = false;
		try{
			Server tmpServer = new Server(server);
			if(!tmpServer.getDoRememberPassword().equals("1"))
			{
				tmpServer.setPassword("");
			}

			if(deleteServer(uniqueID))
			{
				boolReturnValue = newServerById(uniqueID, tmpServer);
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
		}

		return boolReturnValue;
	}

	/**
	 * Only the database backend supports this. With XML storage it always returns false.
	 */
	public synchronized boolean updateServerPairInfo(String serverUnigueID, Server server){

    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			// Passing true asks the manager to update the date-time along with the pair fields.
			boolReturnValue = updateServerPairInfoToDB(serverUnigueID, server, true);
		}

    	return boolReturnValue;
    }

	/**
	 * Changes only the pair ID, pair and unpair status, and the next-login pair flag. Every other
	 * column is left as it is.
	 */
	private boolean updateServerPairInfoToDB(String serverUnigueID, Server server, boolean dateTimeUpdate){
    	boolean result = false;

		if(serverUnigueID!=null && ! serverUnigueID.equals("") && server!=null){
			try
			{
				ContentValues serverValue = new ContentValues();
				String pairID = server.getPairID();
				serverValue.put("pair_id", pairID);
				serverValue.put("pair_status", Integer.valueOf(server.getPairStatus()));
				serverValue.put("unpair_status", Integer.valueOf(server.getUnpairStatus()));
				serverValue.put("need_to_update_pair_at_next_login", Boolean.valueOf(server.isNeedToUpdatePairAtNextLogin()));

				ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
				serverListDBManager.update(serverValue, serverUnigueID, dateTimeUpdate);
				serverListDBManager.close();

				result = true;
			}catch(Exception e)
			{
				DebugLog.log(e);
			}
		}

		return result;
    }

    /**
     * Only the database backend supports this. With XML storage it always returns false.
     */
    public synchronized boolean updateServerDomainList(String serverUnigueID, Server server){

    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = updateServerDomainListToDB(serverUnigueID, server, true);
		}

    	return boolReturnValue;
    }

    /**
     * Updates the stored password and the address fields: unknown-domain flag, login refresh,
     * internet, local, mycloudnas and DDNS. The password follows the same rule as a full update:
     * encoded only when the remember flag is "1", otherwise empty.
     */
    private boolean updateServerDomainListToDB(String serverUnigueID, Server server, boolean dateTimeUpdate){
    	boolean result = false;

		if(serverUnigueID!=null && ! serverUnigueID.equals("") && server!=null){
			try
			{
				ContentValues serverValue = new ContentValues();

				String loginPWD = server.getPassword();

	            if(server.getDoRememberPassword().equals("1"))
	            {
	            	serverValue.put("login_password",  DatabaseUtil.passwordEncode(loginPWD, this.getSecurityVersion()));
	            }else{
	            	serverValue.put("login_password", "");
	            }
				serverValue.put("unknown_domainip", Boolean.valueOf(server.isUnknownDomainIP()));

                String loginRefresh = server.getLoginRefresh();
				serverValue.put("login_refresh", loginRefresh);
                String internetIP = server.getExternalIP();
				serverValue.put("internetip", internetIP);
                String localIP = server.getLocalIPstring();
				serverValue.put("localip", localIP);
                String mycloudnas = server.getMycloudnas();
				serverValue.put("mycloudnas", mycloudnas);
                String ddns = server.getDDNS();
				serverValue.put("ddns", ddns);

				ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
				serverListDBManager.update(serverValue, serverUnigueID, dateTimeUpdate);
				serverListDBManager.close();

				result = true;
			}catch(Exception e)
			{
				DebugLog.log(e);
			}
		}

		return result;
	}

	/**
	 * Clears stored passwords for servers that do not remember them, then syncs the shared server
	 * info. The sync runs whatever the storage step returned.
	 */
	public synchronized boolean updateServerList()
	{
    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = updateServerListToDB();
		}else{
			boolReturnValue = updateServerListToXML();
		}

		this.syncSharedServerInfo();

		return boolReturnValue;

	}

	/**
	 * An empty or null server list returns false. Otherwise it returns true, even when a single
	 * row update fails.
	 */
	private boolean updateServerListToDB()
	{
		boolean boolReturnValue = false;
		try{
			ArrayList<Server> serverList = getServerList();
			if(serverList!=null && serverList.size() >0)
			{

				for(Server serverItem: serverList)
				{
					String serverID = serverItem.getUniqueID();
					String rememberPassword = serverItem.getDoRememberPassword();
					// Only "0" and "" count as not remembered here. Any other value keeps its
					// password. A null flag throws, and the catch returns false.
					if(rememberPassword.equals("0") || rememberPassword.equals(""))
					{
						DebugLog.log("ServerController - rememberPassword = false, ServerID = "+serverID);
						serverItem.setPassword("");
						// Passes false, so this rewrite does not request the date-time update.
						updateServerToDB(serverID, serverItem, false);
					}
				}
				boolReturnValue = true;
			}
			else
			{
				boolReturnValue = false;
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Same rules as the database variant, but each entry is deleted and added again. A failed
	 * delete is logged and the loop moves on to the next server.
	 */
	private boolean updateServerListToXML()
	{
		boolean boolReturnValue = false;
		try{
			ArrayList<Server> serverList = getServerList();
			if(serverList!=null && serverList.size() >0)
			{

				for(Server serverItem: serverList)
				{
					String serverID = serverItem.getUniqueID();
					String rememberPassword = serverItem.getDoRememberPassword();
					if(rememberPassword.equals("0") || rememberPassword.equals(""))
					{
						DebugLog.log("ServerController - rememberPassword = false, ServerID = "+serverID);
						serverItem.setPassword("");
						// The new entry is added only after the old one is gone, so a failed
						// delete never leaves two entries with the same ID.
						if(deleteServer(serverID))
			    		{
							newServerById(serverID, serverItem,false);
			    		}
						else
						{
							DebugLog.logE("ServerController - Delete server failed");
						}
					}
				}
				boolReturnValue = true;
			}
			else
			{
				boolReturnValue = false;
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Dispatches to the database or server.xml backend, depending on the storage mode.
	 */
	public synchronized boolean deleteServer(String serverID)
	{
		boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = deleteServerFromDB(serverID);
		}else{
			boolReturnValue = deleteServerFromXML(serverID);
		}
		return boolReturnValue;

	}

	/**
	 * No check is made on serverID. Returns true unless the manager throws.
	 */
	private boolean deleteServerFromDB(String serverID)
	{
		boolean boolReturnValue = false;
		try{

			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
			serverListDBManager.delete(serverID);
			serverListDBManager.close();

			boolReturnValue = true;

		}catch(Exception e)
		{
			DebugLog.log(e);
		}
		return boolReturnValue;
	}

    /**
     * Removes every row of the copy group in one call.
     */
    private boolean deleteCopyServerFromDB(String groupUID)
    {
        boolean boolReturnValue = false;
        try
        {
            ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
            serverListDBManager.deleteByGroupUID(groupUID);
            serverListDBManager.close();
            boolReturnValue = true;
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        return boolReturnValue;
    }

	/**
	 * Removes the Server element whose ID child matches serverID. A null or empty ID returns
	 * false. An empty file skips parsing and goes straight to the resets below.
	 */
	private boolean deleteServerFromXML(String serverID){
		boolean boolReturnValue = false;
		if(serverID!=null && ! serverID.equals("")){
			try {
				String XMLServerInfo = FileController.read(context, "server.xml");
				if(XMLServerInfo.length() > 0){
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();

					is.setCharacterStream(new StringReader(XMLServerInfo));
					Document doc = db.parse(is);
					NodeList serverNodeList = doc.getElementsByTagName("Server");
					if(serverNodeList.getLength() >0){
						for(int i = 0 ;i< serverNodeList.getLength();i++){
							String ID = "";
							if(serverNodeList.item(i).getNodeType() == Node.ELEMENT_NODE){
								NodeList childNodeList = serverNodeList.item(i).getChildNodes();
								for (int j = 0; j < childNodeList.getLength(); j++) {
									// If an entry has several ID children, the last non-empty one
									// wins. Its value is trimmed before comparing.
									if(childNodeList.item(j).getNodeName().equals("ID")){
										if (childNodeList.item(j).hasChildNodes()) {
											if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
												ID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
											}
										}
									}
								}

								// The matching entry is removed and the result of writing the file is returned
								if(ID.equals(serverID)){
									// Returning below skips the auto-login, Qsync, QGenie and
									// open-in resets. Those run only when no entry matched.
									Node tmpNode = serverNodeList.item(i);
									Node parentNode = tmpNode.getParentNode();
									parentNode.removeChild(tmpNode);

									String strContent = FileController.xmltoStr(doc);
									return FileController.write(context, "server.xml", strContent);
								}
							}
						}
					}

				}

				// Any role still pointing at the deleted ID is cleared by setting it to an empty
				// ID.
				String AutoLoginServerID = this.getAutoLoginServerIdFromXML();
				if(AutoLoginServerID!=null && serverID.equals(AutoLoginServerID)){
					this.setAutoLoginServerByServerIDToXML("");
				}

				String qsyncServerID = this.getQsyncServerId();
				if(qsyncServerID!=null){
					if(serverID.equals(qsyncServerID)){
						this.setQsyncServerByServerIDToXML("");
					}
				}

				String qgenieAutoUploadServerID = this.getQGenieAutoUploadServerIdFromXML();
				if(qgenieAutoUploadServerID!=null){
					if(serverID.equals(qgenieAutoUploadServerID)){
						this.setQGenieAutoUploadServerByServerIDToXML("");
					}
				}

				String openinUploadServerID = this.getOpenInUploadServerIdFromXML();
				if(openinUploadServerID!=null){
					if(serverID.equals(openinUploadServerID)){
						this.setOpenInUploadServerByServerIDToXML("");
					}
				}


				// True here also covers the case where no entry matched serverID.
				boolReturnValue = true;
			} catch (SAXException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			} catch (ParserConfigurationException e) {
				DebugLog.log(e);
			}
		}
  		return boolReturnValue;
  	}

    /**
     * Removes the first Server element whose groupUID matches. Matching uses the groupUID and
     * uniqueID children, not the ID child used by deleteServerFromXML.
     */
    private boolean deleteCopyServerFromXML(String groupUID)
    {
        boolean boolReturnValue = false;
        if(groupUID!=null && ! groupUID.equals(""))
        {
            try
            {
                String XMLServerInfo = FileController.read(context, "server.xml");
                if(XMLServerInfo.length() > 0){
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();

                    is.setCharacterStream(new StringReader(XMLServerInfo));
                    Document doc = db.parse(is);
                    // Takes the removed entry's uniqueID so the auto-login check below can compare
                    // against it.
                    String serverID = "";
                    NodeList serverNodeList = doc.getElementsByTagName("Server");
                    if(serverNodeList.getLength() >0){
                        for(int i = 0 ;i< serverNodeList.getLength();i++){
                                String ID = "";
                                String tmpServerID = "";
                                if(serverNodeList.item(i).getNodeType() == Node.ELEMENT_NODE){
                                        NodeList childNodeList = serverNodeList.item(i).getChildNodes();
                                        for (int j = 0; j < childNodeList.getLength(); j++) {
                                            if(childNodeList.item(j).getNodeName().equals("groupUID")){
                                                if (childNodeList.item(j).hasChildNodes()) {
                                                    if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                                                        ID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
                                                    }
                                                }
                                            }
                                            else if(childNodeList.item(j).getNodeName().equals("uniqueID")){
                                                if (childNodeList.item(j).hasChildNodes()) {
                                                    if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                                                        tmpServerID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
                                                    }
                                                }
                                            }
                                        }

                                        if(ID.equals(groupUID))
                                        {
                                            serverID = tmpServerID;
                                            Node tmpNode = serverNodeList.item(i);
                                            Node parentNode = tmpNode.getParentNode();
                                            parentNode.removeChild(tmpNode);

                                            String strContent = FileController.xmltoStr(doc);
                                            // The write result is ignored. The method still
                                            // returns true after a successful parse.
                                            FileController.write(context, "server.xml", strContent);
                                            // Only the first match is removed. Later entries in
                                            // the same group stay in the file.
                                            break;
                                        }
                                }
                            }
                    }

                    String AutoLoginServerID = this.getAutoLoginServerIdFromXML();
                    if(AutoLoginServerID!=null && serverID.equals(AutoLoginServerID)){
                        // Cleared through the public setter, not the XML-specific one used in
                        // deleteServerFromXML.
                        this.setAutoLoginServerByServerID("");
                    }
                }


                boolReturnValue = true;

            } catch (SAXException e) {
                DebugLog.log(e);
            } catch (IOException e) {
                DebugLog.log(e);
            } catch (ParserConfigurationException e) {
                DebugLog.log(e);
            }
        }
        return boolReturnValue;
    }

	/**
	 * Dispatches to the database or server.xml backend, depending on the storage mode.
	 */
	public synchronized boolean newServer(Server server)
	{
    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = newServerToDB(server);
		}else{
			boolReturnValue = newServerToXML(server);
		}

		return boolReturnValue;

	}

	private boolean newServerToDB(Server server)
	{
		// Delegates to the two-argument overload with an empty string.
		boolean boolReturnValue = this.newServerToDB(server, "");
		return boolReturnValue;
	}
}
