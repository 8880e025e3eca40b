package com.zendavel.common.qtshttpapi.loginmanager;
import android.content.Context;

import com.zendavel.common.R;
import com.zendavel.common.qtshttpapi.util.MD5;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.util.Calendar;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializes a saved server profile into XML elements; the context may be null, in which case
 * getAppName yields an empty name.
 */
public class ServerController implements ShareServerProfileCallback {
    private Context context;

    // Resolves the display name of the current app from its package name
    private String getAppName()
    {
		// Stays empty when there is no context or the package matches none of the listed apps, so
		// callers always get a non-null string.
		String name ="";
		if(context != null) {
			// The package name is compared ignoring case and looked up again for each branch; the
			// first match wins.
			if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic")) 
				name = context.getString(R.string.qmusic);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) 
				name = context.getString(R.string.qphoto);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo")) 
				name = context.getString(R.string.qvideo);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager")) 
				name = context.getString(R.string.qmanager);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile")) 
				name = context.getString(R.string.qfile);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd"))
				name = context.getString(R.string.qphotohd);
		}
    	return name;
    }

    // Builds the XML element holding all settings of the given server
    private Element getServerNodeInfo(Document doc, Server server, String serverID) {
    	// The Server element is always created, so a null server yields an empty Server element
    	// rather than null.
    	Element serverNode = doc.createElement("Server");
    	if (server != null) {
			// Every value is read before any element is built, so an exception from a getter or a
			// port parse stops the method before any child is attached.
			String name = server.getName();
	    	String host = server.getHost();
	    	String username = server.getUsername();
	    	// The stored password is the encoded form, and its text depends on getSecurityVersion,
	    	// so anything decoding it must use the same version.
	    	String password = DatabaseUtil.passwordEncode(server.getPassword(), getSecurityVersion());
	    	String rememberPassword = server.getDoRememberPassword();
	    	String port = server.getPort();
	    	String useSSL = server.getSSL();
	    	String local_ips = server.getLocalIPstring();
	    	String mycloudnas = server.getMycloudnas();
	    	String ddns = server.getDDNS();
	    	String external_ip = server.getExternalIP();
	    	String loginRefresh = server.getLoginRefresh();
	    	String webDavPort = server.getWebDavPort();
	    	String modifiedTime = server.getModifiedTime();
	    	String photoAutoUploadPath = server.getPhotoAutoUploadPath();
	    	String nas_uid = server.getNASUid();
	    	String fwVersion = server.getFWversion();
	    	String mac0 = server.getMAC0();
	    	int internalHttpPort = server.getInternalHttpPort();
	    	int internalHttpsPort = server.getInternalHttpsPort();
	    	int externalHttpPort = server.getExternalHttpPort();
	    	
	    	int externalHttpsPort = server.getExternalHttpsPort();
	    	String lastConnectAddr = server.getLastConnectAddr();
	    	String lastConnectPort = server.getLastConnectPort();
	    	String alreadyTryList = ConverIPListToString(server.getAlreadytryList());
	    	String connectList = ConverIPListToString(server.getConnectList());
	    	int lastConnectType = server.getLastConnectType();
	    	boolean rememberLoginFirstPriority = server.isRememberLoginFirstPriority();
	    	int loginFirstPriority = server.getLoginFirstPriority();
	    	String fileStationAppVersion = server.getFileStationAppVersion();
	    	String modelName = server.getModelName();
	    	String internalModelName = server.getInternalModelName();
	    	String displayModelName = server.getDisplayModelName();
	    	boolean isQGenie = server.isQGenie();
	    	boolean isGuestLogin = server.isGuestLogin();
	    	boolean useAutoPort = server.isUseAutoPort();
	    	
	    	String userInputInternalPort = server.getUserInputInternalPort();
	    	String userInputExternalPort = server.getUserInputExternalPort();
	    	int userUseInputPortMode = server.getHostUseInputPortMode();
	    	
	    	String systemPort = server.getSystemPort();
	    	String systemSSLPort = server.getSystemSSLPort();
	    	boolean unknownDomainIP = server.isUnknownDomainIP();
	    	String openinUploadPath = server.getOpeninUploadPath();
	    	boolean sslCertificatePass = server.isSslCertificatePass();
	    	
	    	String uniqueID;
	    	// An empty unique ID falls back to the server ID, so the uniqueID element is never
	    	// left blank while an ID exists; a null unique ID would throw here.
	    	if(server.getUniqueID().equals("")){
	    		uniqueID = server.getID();
	    	}else{
	    		uniqueID = server.getUniqueID();
	    	}
			// parseInt throws NumberFormatException on empty or non-numeric text, which aborts the
			// whole node; only a plain decimal such as "8080" gets through.
			int webPort = Integer.parseInt(server.getWebPort());
	    	int webSSLPort = Integer.parseInt(server.getWebSSLPort());
	    	String.valueOf(server.getSongCacheNumber());
	    	String pairID = server.getPairID();
	    	String macList = ConverMacListToString(server.getMacList());
	    	// The epoch millisecond count is the same in every time zone, so the GMT calendar does
	    	// not change the value.
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));  
	    	// The candidate group ID is mac0 followed by the decimal millisecond count, e.g. "AB"
	    	// and 42 give "AB42"; a null mac0 becomes the text "null".
	    	String tmpGroupUID = mac0 + Long.toString(cal.getTimeInMillis());
	    	// The hash is computed on every call but used only when the server has no group UID,
	    	// so an unsaved profile gets a new value each time it is written.
	    	String groupUIDMd5 = MD5.getMD5(tmpGroupUID.getBytes());
	    	String groupUID = "";
	    	// An existing group UID always wins, which keeps it stable once one has been stored on
	    	// the server.
	    	if(server.getGroupUID().equals("")){
	    		groupUID = groupUIDMd5;
	    	}else{
	    		groupUID = server.getGroupUID();
	    	}
	    	boolean hasSSLLoginPass = server.isHasSSLLoginPass();
	    	String qtoken = server.getQtoken();
	    	
	    	// These tag names are the keys of the written XML, so renaming one changes the stored
	    	// format.
	    	Element ID = doc.createElement("ID");
	    	Element serverName = doc.createElement("ServerName");
	    	Element serverHost = doc.createElement("ServerHost");
	    	Element serverUsername = doc.createElement("username");
	    	Element serverPassword = doc.createElement("password");
	    	Element serverRememberPassword = doc.createElement("autoLogin");
	    	Element serverPort = doc.createElement("port");
	    	Element serverUseSSL = doc.createElement("useSSL");
	    	Element serverLocalIP = doc.createElement("localip");
	    	Element serverMycloudnas = doc.createElement("mycloudnas");
	    	Element serverDDNS = doc.createElement("ddns");
	    	Element serverExternailIP = doc.createElement("externalip");
	    	Element serverLoginRefresh = doc.createElement("loginRefresh");
	    	
	    	Element serverSongCacheNumber = doc.createElement("SongCacheNumber");
	    	Element serverWebDavPort = doc.createElement("WebDavPort");
	    	Element serverModifiedTime = doc.createElement("ModifiedTime");
	    	Element serverPhotoAutoUploadPath = doc.createElement("PhotoAutoUploadPath");
	    	Element serverNASUID = doc.createElement("NASUID");
	    	Element serverFWversion = doc.createElement("FWversion");
	    	Element serverMAC0 = doc.createElement("MAC0");
	    	Element serverInternalHttpPort = doc.createElement("InternalHttpPort");
	    	Element serverInternalHttpsPort = doc.createElement("InternalHttpsPort");
	    	Element serverExternalHttpPort = doc.createElement("ExternalHttpPort");
	    	Element serverExternalHttpsPort = doc.createElement("ExternalHttpsPort");
	    	Element serverLastConnect = doc.createElement("LastConnectAddr");
	    	Element serverLastPort = doc.createElement("LastConnectPort");
	    	Element serverAlreadyTryAddressList = doc.createElement("AlreadyTryAddressList");
	    	Element serverConnectList = doc.createElement("connectList");
	    	Element serverLastConnectType = doc.createElement("LastConnectType");
	    	Element serverIsRememberLoginFirstPriority = doc.createElement("RememberLoginFirstPriority");
	    	Element serverLoginFirstPriority = doc.createElement("LoginFirstPriority");
	    	Element serverFileStationAppVersion = doc.createElement("FileStationAppVersion");
	    	Element serverModelName = doc.createElement("ModelName");
	    	Element serverInternalModelName = doc.createElement("InternalModelName");
	    	Element serverDisplayModelName = doc.createElement("DisplayModelName");
	    	Element serverIsQGenie = doc.createElement("isQGenie");
	    	Element serverIsGuestLogin = doc.createElement("isGuestLogin");
	    	Element serverUseAutoPort = doc.createElement("useAutoPort");
	    	
	    	Element serverUserInputInternalPort = doc.createElement("userInputInternalPort");
	    	Element serverUserInputExternalPort = doc.createElement("userInputExternalPort");
	    	Element serverUserUseInputPortMode = doc.createElement("userInputPortMode");

	    	Element serverSystemPort = doc.createElement("SystemPort");
	    	Element serverSystemSSLPort = doc.createElement("SystemSSLPort");
	    	Element serverUnknownDomainIP = doc.createElement("unknownDomainIP");
	    	Element serverOpeninUploadPath = doc.createElement("openinUploadPath");
	    	Element serverSslCertificatePass = doc.createElement("sslCertificatePass");
	    	Element serverUniqueID = doc.createElement("uniqueID");
	    	
	    	Element serverWebPort = doc.createElement("webPort");
	    	Element serverWebSSLPort = doc.createElement("webSSLPort");
	    	Element serverPairID = doc.createElement("pairID");
	    	Element serverMacList = doc.createElement("macList");
	    	Element serverGroupUID = doc.createElement("groupUID");
	    	Element serverHasSSLLoginPass = doc.createElement("hasSSLLoginPass");
	    	Element serverQtoken = doc.createElement("qtoken");
	    	
	        // The ID element takes the caller's serverID, not server.getID(), so the two can
	        // differ.
	        ID.appendChild(doc.createTextNode(serverID));
	    	serverName.appendChild(doc.createTextNode(name));
	    	serverHost.appendChild(doc.createTextNode(host));
	    	serverUsername.appendChild(doc.createTextNode(username));
	    	serverPassword.appendChild(doc.createTextNode(password));
	    	serverRememberPassword.appendChild(doc.createTextNode(rememberPassword));
	    	serverPort.appendChild(doc.createTextNode(port));
	    	serverUseSSL.appendChild(doc.createTextNode(useSSL));
	    	serverLocalIP.appendChild(doc.createTextNode(local_ips));
	    	serverMycloudnas.appendChild(doc.createTextNode(mycloudnas));
	    	serverDDNS.appendChild(doc.createTextNode(ddns));
	    	serverExternailIP.appendChild(doc.createTextNode(external_ip));
	    	serverLoginRefresh.appendChild(doc.createTextNode(loginRefresh));
	    	
	    	// The song cache number is always stored as 500
	    	serverSongCacheNumber.appendChild(doc.createTextNode("500"));
	    	serverWebDavPort.appendChild(doc.createTextNode(webDavPort));
	    	serverModifiedTime.appendChild(doc.createTextNode(modifiedTime));
	    	serverPhotoAutoUploadPath.appendChild(doc.createTextNode(photoAutoUploadPath));
	    	serverNASUID.appendChild(doc.createTextNode(nas_uid));
	    	serverFWversion.appendChild(doc.createTextNode(fwVersion));
	    	serverMAC0.appendChild(doc.createTextNode(mac0));
	    	// One temporary string is reused for every int field; each assignment must come right
	    	// before the matching append.
	    	String strPortTmep = String.valueOf(internalHttpPort);
	    	serverInternalHttpPort.appendChild(doc.createTextNode(strPortTmep));
	    	strPortTmep = String.valueOf(internalHttpsPort);
	    	serverInternalHttpsPort.appendChild(doc.createTextNode(strPortTmep));
	    	strPortTmep = String.valueOf(externalHttpPort);
	    	serverExternalHttpPort.appendChild(doc.createTextNode(strPortTmep));
	    	
	    	strPortTmep = String.valueOf(externalHttpsPort);
	    	serverExternalHttpsPort.appendChild(doc.createTextNode(strPortTmep));
	    	serverLastConnect.appendChild(doc.createTextNode(lastConnectAddr));
	    	serverLastPort.appendChild(doc.createTextNode(lastConnectPort));
	    	serverAlreadyTryAddressList.appendChild(doc.createTextNode(alreadyTryList));
	    	serverConnectList.appendChild(doc.createTextNode(connectList));
	    	strPortTmep = String.valueOf(lastConnectType);
	    	serverLastConnectType.appendChild(doc.createTextNode(strPortTmep));
	    	// Booleans are written as "1" or "0", never as "true" or "false".
	    	serverIsRememberLoginFirstPriority.appendChild(doc.createTextNode(rememberLoginFirstPriority?"1":"0"));
	    	strPortTmep = String.valueOf(loginFirstPriority);
	    	serverLoginFirstPriority.appendChild(doc.createTextNode(strPortTmep));
	    	serverFileStationAppVersion.appendChild(doc.createTextNode(fileStationAppVersion));
	    	serverModelName.appendChild(doc.createTextNode(modelName));
	    	serverInternalModelName.appendChild(doc.createTextNode(internalModelName));
	    	serverDisplayModelName.appendChild(doc.createTextNode(displayModelName));
	    	serverIsQGenie.appendChild(doc.createTextNode(isQGenie?"1":"0"));
	    	serverIsGuestLogin.appendChild(doc.createTextNode(isGuestLogin?"1":"0"));
	    	serverUseAutoPort.appendChild(doc.createTextNode(useAutoPort?"1":"0"));
	
	    	serverUserInputInternalPort.appendChild(doc.createTextNode(userInputInternalPort));
	    	serverUserInputExternalPort.appendChild(doc.createTextNode(userInputExternalPort));
	    	strPortTmep = String.valueOf(userUseInputPortMode);
	    	serverUserUseInputPortMode.appendChild(doc.createTextNode(strPortTmep));
	    	
	    	serverSystemPort.appendChild(doc.createTextNode(systemPort));
	    	serverSystemSSLPort.appendChild(doc.createTextNode(systemSSLPort));
	    	serverUnknownDomainIP.appendChild(doc.createTextNode(unknownDomainIP?"1":"0"));
	    	serverOpeninUploadPath.appendChild(doc.createTextNode(openinUploadPath));
	    	serverSslCertificatePass.appendChild(doc.createTextNode(sslCertificatePass?"1":"0"));
	    	serverUniqueID.appendChild(doc.createTextNode(uniqueID));
	    	serverWebPort.appendChild(doc.createTextNode(String.valueOf(webPort)));
	    	serverWebSSLPort.appendChild(doc.createTextNode(String.valueOf(webSSLPort)));
	    	serverPairID.appendChild(doc.createTextNode(pairID));
	    	serverMacList.appendChild(doc.createTextNode(macList));
	    	serverGroupUID.appendChild(doc.createTextNode(groupUID));
	    	serverHasSSLLoginPass.appendChild(doc.createTextNode(hasSSLLoginPass?"1":"0"));
	    	serverQtoken.appendChild(doc.createTextNode(qtoken));
			
	    	// Children are appended in this fixed order, which is the order they appear in the
	    	// output.
	    	serverNode.appendChild(ID);
	    	serverNode.appendChild(serverName);
	    	serverNode.appendChild(serverHost);
	    	serverNode.appendChild(serverUsername);
	    	serverNode.appendChild(serverPassword);
	    	serverNode.appendChild(serverRememberPassword);
	    	serverNode.appendChild(serverPort);
	    	serverNode.appendChild(serverUseSSL);
	    	serverNode.appendChild(serverLocalIP);
	    	serverNode.appendChild(serverMycloudnas);
	    	serverNode.appendChild(serverDDNS);
	    	serverNode.appendChild(serverExternailIP);
	    	serverNode.appendChild(serverLoginRefresh);	
	    	
	    	serverNode.appendChild(serverSongCacheNumber);
	    	serverNode.appendChild(serverWebDavPort);
	    	serverNode.appendChild(serverModifiedTime);
	    	serverNode.appendChild(serverPhotoAutoUploadPath);
	    	serverNode.appendChild(serverNASUID);
	    	serverNode.appendChild(serverFWversion);
	    	serverNode.appendChild(serverMAC0);
	    	serverNode.appendChild(serverInternalHttpPort);
	    	serverNode.appendChild(serverInternalHttpsPort);
	    	serverNode.appendChild(serverExternalHttpPort);
	    	serverNode.appendChild(serverExternalHttpsPort);
	    	serverNode.appendChild(serverLastConnect);
	    	serverNode.appendChild(serverLastPort);
	    	serverNode.appendChild(serverAlreadyTryAddressList);
	    	serverNode.appendChild(serverConnectList);
	    	serverNode.appendChild(serverLastConnectType);
	    	serverNode.appendChild(serverIsRememberLoginFirstPriority);
	    	serverNode.appendChild(serverLoginFirstPriority);
	    	serverNode.appendChild(serverFileStationAppVersion);
	    	serverNode.appendChild(serverModelName);
	    	serverNode.appendChild(serverInternalModelName);
	    	serverNode.appendChild(serverDisplayModelName);
	    	serverNode.appendChild(serverIsQGenie);
	    	serverNode.appendChild(serverIsGuestLogin);
	    	serverNode.appendChild(serverUseAutoPort);
	    	
	    	serverNode.appendChild(serverUserInputInternalPort);
	    	serverNode.appendChild(serverUserInputExternalPort);
	    	serverNode.appendChild(serverUserUseInputPortMode);
	    	
	    	serverNode.appendChild(serverSystemPort);
	    	serverNode.appendChild(serverSystemSSLPort);
	    	serverNode.appendChild(serverUnknownDomainIP);
	    	serverNode.appendChild(serverOpeninUploadPath);
	    	serverNode.appendChild(serverSslCertificatePass);
	    	serverNode.appendChild(serverUniqueID);
	    	serverNode.appendChild(serverWebPort);
	    	serverNode.appendChild(serverWebSSLPort);
	    	serverNode.appendChild(serverPairID);
	    	serverNode.appendChild(serverMacList);
	    	serverNode.appendChild(serverGroupUID);
	    	serverNode.appendChild(serverHasSSLLoginPass);
	    	serverNode.appendChild(serverQtoken);
	    }
    	return serverNode;
	}
}
