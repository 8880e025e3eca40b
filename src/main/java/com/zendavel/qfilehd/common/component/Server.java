/*
 * Holds one saved NAS server profile and moves it between Android components as a Parcelable. The
 * profile covers identity, credentials, addresses, port choices, last-connection state, device
 * details and pairing data. Address sets are kept as a HashMap whose keys equal their values, or
 * as an ArrayList. They travel through parcels and the string-based constructors as
 * semicolon-terminated strings: ConverIPListToString builds them, and ConverStringToIPList and
 * ConverStringToIPArrayList parse them back. writeToParcel and the Server(Parcel) constructor must
 * handle the same fields in the same order, because a parcel carries no field names. The
 * duplicate-host checks compare the host against the local, cloud, DDNS and external addresses,
 * after first adding the cloud domain suffix to a bare name that has no dot.
 */
package com.zendavel.qfilehd.common.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.qfilehd.common.CommonResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Server implements Parcelable {
	public static final int INTERNAL_PORT_FIRST		= 0;		//use internal port first
	public static final int EXTERNAL_PORT_FIRST		= 1;		//use external port first
	public static final int INTERNAL_PORT_ONLY		= 2;		//use internal port only
	public static final int EXTERNAL_PORT_ONLY		= 3;		//use external port only
	
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	/**
	 * Android finds this creator by the exact field name CREATOR when unparceling.
	 * createFromParcel hands the whole parcel to Server(Parcel), which reads the fields back in
	 * the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Server> CREATOR= new Parcelable.Creator<Server>() {		
		
		@Override
		public Server createFromParcel(Parcel in) {
			return new Server(in);
		}

		@Override
		public Server[] newArray(int size) {
			return new Server[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * one read without the matching write shifts every later value into the wrong field. Booleans
	 * arrive as ints, and only 1 means true, so any other value becomes false.
	 */
	public Server(Parcel in) {	
		ID = in.readString();
		name = in.readString();
		host = in.readString();
		username = in.readString();
		password = in.readString();
		port = in.readString();
		webDavPort = in.readString();
		doRememberPassword = in.readString();
		useSSL = in.readString();
		// Local IPs arrive as one string such as "a;b;" and are rebuilt into a map in which each
		// address is both key and value.
		local_ips = ConverStringToIPList(in.readString());
		mycloudnas = in.readString();
		ddns = in.readString();
		external_ip = in.readString();
		loginRefresh = in.readString();
		enableAutoUpload = (in.readInt() == 1) ? true : false;
		songCacheNumber = in.readInt();
		mDateModified = in.readString();
		mPhotoAutoUploadPath = in.readString();
		isConfigured = (in.readInt() == 1) ? true : false;
		vlinkId = in.readString();
		mappedLocalPort = in.readInt();
		
		mPreamble = in.readString();
		mNASUid = in.readString();
		mFWversion = in.readString();
		mMAC0 = in.readString();
		mInternalHttpPort = in.readInt();
		mInternalHttpsPort = in.readInt();
		mExternalHttpPort = in.readInt();
		mExternalHttpsPort = in.readInt();
		mLastConnectAddr = in.readString();
		mLastConnectPort = in.readString();
		
		// The tried-address map and the connect list use the same string format, but only the list
		// keeps duplicates and order.
		mAlreadyTryAddressList = ConverStringToIPList( in.readString() );
		mConnectAddressList = ConverStringToIPArrayList( in.readString() );
		mLastConnectType = in.readInt();
		
		mRememberLoginFirstPriority = (in.readInt() == 1) ? true : false;
		mLoginFirstPriority = in.readInt();
		
		this.tutkTunnelIP = in.readString();
		this.systemPort = in.readString();
		this.systemSSLPort = in.readString();
		this.webPort = in.readString();
		this.webSSLPort = in.readString();
		this.fileStationAppVersion = in.readString();
		this.modelName = in.readString();
		this.internalModelName = in.readString();
		this.displayModelName = in.readString();
		this.isQGenie = (in.readInt() == 1) ? true : false;
		this.isGuestLogin = (in.readInt() == 1) ? true : false;
		this.battery = in.readInt();
		this.charging = (in.readInt() == 1) ? true : false;
		this.useAutoPort = (in.readInt() == 1) ? true : false;
		this.userInputInternalPort = in.readString();
		this.userInputExternalPort = in.readString();
		this.hostUseInputPortMode = in.readInt();
		this.unknownDomainIP = (in.readInt() == 1) ? true : false;
		this.sameNasConfirmSuccess = (in.readInt() == 1) ? true : false;
		this.isOpeninServer = (in.readInt() == 1) ? true : false;
		this.openinUploadPath = in.readString();
		this.sslCertificatePass = (in.readInt() == 1) ? true : false;
		this.hasSSLLoginPass = (in.readInt() == 1) ? true : false;
		this.uniqueID = in.readString();
		this.groupUID = in.readString();
		this.pairID = in.readString();
		this.pairStatus = in.readInt();
		this.unpairStatus = in.readInt();
		this.needToUpdatePairAtNextLogin = (in.readInt() == 1) ? true : false;
		this.qtoken = in.readString();
		this.nasUserId = in.readString();
		// macList was written with writeStringList, so it must be read with the matching
		// createStringArrayList and stay last in both methods.
		this.macList = in.createStringArrayList();
	}

	/**
	 * Leaves every field at its declared default, including an empty ID rather than a random one;
	 * Builder starts from this constructor.
	 */
	public Server() {
		
	}

	/**
	 * Copies every field of the given server, and a null argument leaves all declared defaults.
	 * The maps and lists (local_ips, mAlreadyTryAddressList, mConnectAddressList, macList) are
	 * assigned by reference, so the copy and the source share the same objects.
	 */
	public Server(Server server) {
		if(server != null) {
			this.ID = server.ID;
			this.name = server.name;
			this.host = server.host;
			this.username = server.username;
			this.password = server.password;
			this.doRememberPassword = server.doRememberPassword;
	        this.port = server.port;
	        this.useSSL = server.useSSL;
	        this.local_ips = server.local_ips;
	        this.mycloudnas = server.mycloudnas;
	        this.ddns = server.ddns;
	        this.external_ip = server.external_ip;
	        this.loginRefresh = server.loginRefresh;
	        this.webDavPort = server.webDavPort;
	        this.mDateModified = server.mDateModified;	        
	        this.enableAutoUpload = server.enableAutoUpload;
	        this.songCacheNumber = server.songCacheNumber;
	        this.mPhotoAutoUploadPath = server.mPhotoAutoUploadPath;
	        this.isConfigured = server.isConfigured;
	        this.vlinkId = server.vlinkId;
	        this.mappedLocalPort = server.mappedLocalPort;
	        
	        this.mNASUid = server.mNASUid;
	        this.mFWversion = server.mFWversion;
	        this.mPreamble = server.mPreamble;
	        this.mMAC0 = server.mMAC0;
	        this.mInternalHttpPort = server.mInternalHttpPort;
	        this.mInternalHttpsPort = server.mInternalHttpsPort;
	        this.mExternalHttpPort = server.mExternalHttpPort;
	        this.mExternalHttpsPort = server.mExternalHttpsPort;
	        this.mLastConnectAddr = server.mLastConnectAddr;
	        this.mLastConnectPort = server.mLastConnectPort;
	        // Shared with the source, so AddAlreadyTryAddress, CleanAlreadyConnectList or
	        // CleanConnectList on either instance changes what both see.
	        this.mAlreadyTryAddressList = server.mAlreadyTryAddressList;
	        this.mConnectAddressList = server.mConnectAddressList;
	        this.mLastConnectType = server.mLastConnectType;
	        
	        this.mRememberLoginFirstPriority = server.mRememberLoginFirstPriority;
	        this.mLoginFirstPriority = server.mLoginFirstPriority;
	        
	        this.tutkTunnelIP = server.getTutkTunnelIP();
	        this.systemPort = server.getSystemPort();
	        this.systemSSLPort = server.getSystemSSLPort();
	        this.webPort = server.getWebPort();
	        this.webSSLPort = server.getWebSSLPort();
	        this.fileStationAppVersion = server.getFileStationAppVersion();
	        this.modelName = server.getModelName();
	        this.internalModelName = server.getInternalModelName();
	        this.displayModelName = server.getDisplayModelName();
	        this.isQGenie = server.isQGenie();
	        this.isGuestLogin = server.isGuestLogin();
	        this.battery = server.getBattery();
	        this.charging = server.isCharging();
	        this.useAutoPort = server.isUseAutoPort();
	        this.userInputInternalPort = server.getUserInputInternalPort();
	        this.userInputExternalPort = server.getUserInputExternalPort();
	        this.hostUseInputPortMode = server.getHostUseInputPortMode();
	        this.unknownDomainIP = server.isUnknownDomainIP();
	        this.sameNasConfirmSuccess = server.isSameNasConfirmSuccess();
	        this.isOpeninServer = server.isOpeninServer();
	        this.openinUploadPath = server.openinUploadPath;
	        this.sslCertificatePass = server.isSslCertificatePass();
	        this.hasSSLLoginPass = server.isHasSSLLoginPass();
	        this.uniqueID = server.uniqueID;
	        this.groupUID = server.groupUID;
	        this.macList = server.macList;
	        this.pairID = server.pairID;
	        this.pairStatus = server.pairStatus;
	        this.unpairStatus = server.unpairStatus;
	        this.needToUpdatePairAtNextLogin = server.needToUpdatePairAtNextLogin;
	        this.qtoken = server.qtoken;
	        this.systemCmdProcessFailed = server.systemCmdProcessFailed;
	        this.userHome = server.userHome;
	        this.isTVRemoteServer = server.isTVRemoteServer;
	        this.nasUserId = server.nasUserId;
		}
	}

	/**
	 * Generates a fresh random UUID string as the ID, so two servers built with the same name and
	 * host still have different IDs and never compare equal.
	 */
	public Server(String name, String host) {
		UUID guid = UUID.randomUUID();
		this.ID = guid.toString();
		this.name = name;
		this.host = host;
	}
	
	/**
	 * The ID is taken as given, not generated. Every other field keeps its declared default, such
	 * as port "8080" and doRememberPassword "1".
	 */
	public Server(String ID, String name, String host, String username, String password) {		
		this.ID = ID;
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
	}
	
	public Server(String ID, String name, String host, String username, String password,  int songCacheNumber) {		
		this.ID = ID;
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
		this.songCacheNumber = songCacheNumber;
	}
	
	/**
	 * local_ips comes as a semicolon-separated string and is parsed with ConverStringToIPList, so
	 * "a;b;" becomes a map holding a and b. The string must be non-null, because the parser calls
	 * isEmpty on it.
	 */
	public Server(String ID, String name, String host, String username, String password, String doRememberPassword, String port, 
			String useSSL, String local_ips, String mycloudnas, String ddns, String external_ip, int songCacheNumber)
	{		
		this.ID = ID;
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
		this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.songCacheNumber = songCacheNumber;
	}
	
	/**
	 * Restores a profile from flat string and int values. alreadytrylist and connectlist use the
	 * same semicolon format as local_ips and must also be non-null strings.
	 */
	public Server(String ID, String name, String host, String username, String password,  String doRememberPassword, String port, 
			String useSSL, String local_ips, String mycloudnas, String ddns, String external_ip, int songCacheNumber, 
			String loginRefresh, String webDavPort, String modifiedTime, boolean enableAutoUpload, String photoAutoUploadPath,
			String nasUid, String fwVersion, String mac0, int internalHttpPort, int internalHttpsPort, int externalHttpPort, 
			int externalHttpsPort, String lastConnectAddr, String lastConnectPort, String alreadytrylist, 
			String connectlist, int lastConnectType, boolean rememberLoginFirstPriority, int loginFirstPriority)
	{		
		this.ID = ID;
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
		this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.songCacheNumber = songCacheNumber;
        this.loginRefresh = loginRefresh;
        this.webDavPort = webDavPort;
        this.mDateModified = modifiedTime;
        this.enableAutoUpload = enableAutoUpload;
        this.mPhotoAutoUploadPath = photoAutoUploadPath;
        this.mNASUid = nasUid;
        this.mFWversion = fwVersion;
        this.mMAC0 = mac0;
        this.mInternalHttpPort = internalHttpPort;
        this.mInternalHttpsPort = internalHttpsPort;
        this.mExternalHttpPort = externalHttpPort;
        this.mExternalHttpsPort = externalHttpsPort;
        this.mLastConnectAddr = lastConnectAddr;
        this.mLastConnectPort = lastConnectPort;
        
        this.mAlreadyTryAddressList = ConverStringToIPList( alreadytrylist );
        this.mConnectAddressList = ConverStringToIPArrayList( connectlist );
        this.mLastConnectType = lastConnectType;
        
        this.mRememberLoginFirstPriority = rememberLoginFirstPriority;
        this.mLoginFirstPriority = loginFirstPriority;
	}
	
	/**
	 * Takes the same data as the previous constructor, except that password comes after useSSL in
	 * the argument list. songCacheNumber and enableAutoUpload are not taken and keep their
	 * defaults of 500 and false. Arguments passed in the other constructor's order would store the
	 * password in a different field.
	 */
	public Server(String ID, String name, String host, String username, String doRememberPassword, String port, String useSSL, String password, String local_ips, 
			   String mycloudnas, String ddns, String external_ip, String loginRefresh, String webDavPort, String modifiedTime, String photoAutoUploadPath,
			   String nasUid, String fwVersion, String mac0, int internalHttpPort, int internalHttpsPort, int externalHttpPort, 
			   int externalHttpsPort, String lastConnectAddr, String lastConnectPort, 
			   String alreadyTryList, String connectlist, int lastConnectType, 
			   boolean rememberLoginFirstPriority, int loginFirstPriority)
	{		
		this.ID = ID;
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
        this.port = port;
        this.doRememberPassword = doRememberPassword;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.loginRefresh = loginRefresh;
        this.webDavPort = webDavPort;
        this.mDateModified = modifiedTime;
        this.mPhotoAutoUploadPath = photoAutoUploadPath;
        this.mNASUid = nasUid;
        this.mFWversion = fwVersion;
        this.mMAC0 = mac0;
        this.mInternalHttpPort = internalHttpPort;
        this.mInternalHttpsPort = internalHttpsPort;
        this.mExternalHttpPort = externalHttpPort;
        this.mExternalHttpsPort = externalHttpsPort;
        this.mLastConnectAddr = lastConnectAddr;
        this.mLastConnectPort = lastConnectPort;
        
        this.mAlreadyTryAddressList = ConverStringToIPList( alreadyTryList );
        this.mConnectAddressList = ConverStringToIPArrayList( connectlist );
        this.mLastConnectType = lastConnectType;
        
        this.mRememberLoginFirstPriority = rememberLoginFirstPriority;
        this.mLoginFirstPriority = loginFirstPriority;
	}
	
	/**
	 * Generates a random ID like the two-argument constructor, then sets the configured flag, the
	 * port and the preamble; other fields keep their defaults.
	 */
	public Server(String name, String host, boolean isConfigured, String port, String preamble)
	{
		UUID guid = UUID.randomUUID();
		this.ID = guid.toString();
		this.name = name;
		this.host = host;
		this.isConfigured = isConfigured;
		this.port = port;
		mPreamble = preamble;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ID);
		dest.writeString(name);
		dest.writeString(host);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(port);
		dest.writeString(webDavPort);
		dest.writeString(doRememberPassword);
		dest.writeString(useSSL);
		dest.writeString(ConverIPListToString(local_ips));
		dest.writeString(mycloudnas);
		dest.writeString(ddns);
		dest.writeString(external_ip);
		dest.writeString(loginRefresh);
		dest.writeInt((enableAutoUpload) ? 1 : 0);
		dest.writeInt(songCacheNumber);
		dest.writeString(mDateModified);
		dest.writeString(mPhotoAutoUploadPath);
		dest.writeInt((isConfigured) ? 1 : 0);
		dest.writeString(vlinkId);
		dest.writeInt(mappedLocalPort);
		dest.writeString(mPreamble);
		
		dest.writeString(mNASUid);
		dest.writeString(mFWversion);
		dest.writeString(mMAC0);
		dest.writeInt(mInternalHttpPort);
		dest.writeInt(mInternalHttpsPort);
		dest.writeInt(mExternalHttpPort);
		dest.writeInt(mExternalHttpsPort);
		dest.writeString(mLastConnectAddr);
		dest.writeString(mLastConnectPort);
		dest.writeString(ConverIPListToString(mAlreadyTryAddressList));
		// The connect list uses the ArrayList overload, which keeps the list's order and
		// duplicates.
		dest.writeString(ConverIPListToString(mConnectAddressList));
		dest.writeInt(mLastConnectType);
		
		dest.writeInt((mRememberLoginFirstPriority) ? 1 : 0);
		dest.writeInt(mLoginFirstPriority);
		
		dest.writeString(this.tutkTunnelIP);
		dest.writeString(this.systemPort);
		dest.writeString(this.systemSSLPort);
		dest.writeString(this.webPort);
		dest.writeString(this.webSSLPort);
		dest.writeString(this.fileStationAppVersion);		
		dest.writeString(this.modelName);
		dest.writeString(this.internalModelName);
		dest.writeString(this.displayModelName);
		dest.writeInt((this.isQGenie) ? 1 : 0);
		dest.writeInt((this.isGuestLogin) ? 1 : 0);
		dest.writeInt(this.battery);
		dest.writeInt((this.charging) ? 1 : 0);
		dest.writeInt((this.useAutoPort) ? 1 : 0);
		dest.writeString(this.userInputInternalPort);
		dest.writeString(this.userInputExternalPort);
		dest.writeInt(this.hostUseInputPortMode);
		dest.writeInt((this.unknownDomainIP) ? 1 : 0);
		dest.writeInt((this.sameNasConfirmSuccess) ? 1 : 0);
		dest.writeInt((this.isOpeninServer) ? 1 : 0);
		dest.writeString(this.openinUploadPath);
		dest.writeInt((this.sslCertificatePass) ? 1 : 0);
		dest.writeInt((this.hasSSLLoginPass) ? 1 : 0);
		dest.writeString(this.uniqueID);
		dest.writeString(this.groupUID);
		dest.writeString(this.pairID);
		dest.writeInt(this.pairStatus);
		dest.writeInt(this.unpairStatus);
		dest.writeInt((this.needToUpdatePairAtNextLogin) ? 1 : 0);
		dest.writeString(this.qtoken);
		dest.writeString(this.nasUserId);
		dest.writeStringList(this.macList);
	}

	@Override
    public boolean equals(Object o) {		
		Server serverCompare = (Server) o;
        return serverCompare != null && ID.equals(serverCompare.ID) && host.equals(serverCompare.host) 
               && username.equals(serverCompare.username) && password.equals(serverCompare.password) && port.equals(serverCompare.port)
               && useSSL.equals(serverCompare.useSSL);
    }
	
	/**
	 * This overload is chosen at compile time when the argument's static type is Server, and it
	 * adds the port-selection settings. When both servers use auto port, the user-input ports and
	 * mode are ignored. Example: both with useAutoPort true and internal ports 8080 and 9000
	 * compare equal, but both false with those ports do not.
	 */
	public boolean equals(Server serverCompare) {
        return serverCompare != null && ID.equals(serverCompare.ID)
        		&& host.equals(serverCompare.host) 
               && username.equals(serverCompare.username) && password.equals(serverCompare.password) 
               && port.equals(serverCompare.port) && useAutoPort == serverCompare.useAutoPort 
               && (useAutoPort || (userInputInternalPort.equals(serverCompare.userInputInternalPort) 
              		 && userInputExternalPort.equals(serverCompare.userInputExternalPort) 
              		 && hostUseInputPortMode == serverCompare.hostUseInputPortMode))
               && useSSL.equals(serverCompare.useSSL);
    }
	
	/**
	 * Overwrites connection details in place but keeps ID, webDavPort, songCacheNumber and the
	 * modified time. The maps and the list are stored by reference. Unlike setLocalIP, a null or
	 * empty local_ips map here does replace the current one.
	 */
	public void setServerInfo( String name, String host, String username, String password,  String doRememberPassword, String port,
							   String useSSL, HashMap<String, String> local_ips, String mycloudnas, String ddns,
							   String external_ip,  String loginRefresh, boolean enableAutoUpload, String photoAutoUploadPath,
							   String nasUid, String fwVersion, String mac0, int internalHttpPort, int internalHttpsPort, int externalHttpPort, 
							   int externalHttpsPort, String lastConnectAddr, String lastConnectPort, 
							   HashMap<String, String> alreadyTryAddressList, ArrayList<String> connectList, int lastConnectType)
	{
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
		this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = local_ips;
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.loginRefresh = loginRefresh;
        this.enableAutoUpload = enableAutoUpload;
        this.mPhotoAutoUploadPath = photoAutoUploadPath;
        this.mNASUid = nasUid;
        this.mFWversion = fwVersion;
        this.mMAC0 = mac0;
        this.mInternalHttpPort = internalHttpPort;
        this.mInternalHttpsPort = internalHttpsPort;
        this.mExternalHttpPort = externalHttpPort;
        this.mExternalHttpsPort = externalHttpsPort;
        
        this.mLastConnectAddr = lastConnectAddr;
        this.mLastConnectPort = lastConnectPort;
        this.mAlreadyTryAddressList = alreadyTryAddressList;
        this.mConnectAddressList = connectList;
                
        this.mLastConnectType = lastConnectType;
	}
	
	public String getID() {
		return ID;
	}
	
	public void setID(String ID) {
		this.ID = ID;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPort() {
		return port;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public String getSSL() {
		return useSSL;
	}
	
	public void setSSL(String ssl) {
		this.useSSL = ssl;
	}
	
	public String getDoRememberPassword() {
		return doRememberPassword;
	}
	
	public void setRememberPassword(String rememberPassword) {
		doRememberPassword = rememberPassword;
	}
		
	public String getHost() {
		return host;
	}
	
	/**
	 * The host expansion is done by CommonResource.getFullHostName with this server as input.
	 */
	public String getFullHost() {
		return CommonResource.getFullHostName(this);
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller reach this server and any
	 * copies that share the map.
	 */
	public HashMap<String, String> getLocalIP() {
		return local_ips;
	}
	
	/**
	 * Serializes the local-IP map in the same "a;b;" format the parcel uses, which
	 * setLocalIPstring accepts back.
	 */
	public String getLocalIPstring() {
		return this.ConverIPListToString(this.getLocalIP());
	}
	
	/**
	 * A fixed server-side folder. getDisplayPhotoAutoUploadPath rewrites this same prefix for
	 * display.
	 */
	public String getQsyncPath() {
		return "/home/.Qsync/";
	}
	
	public String getPhotoAutoUploadPath() {
		return mPhotoAutoUploadPath;
	}
	
	public String getNASUid() {
		return mNASUid;
	}
	
	public String getFWversion() {
		return mFWversion;
	}
	
	public String getLastConnectAddr() {
		return mLastConnectAddr;
	}
	
	public int getLastConnectType() {
		return mLastConnectType;
	}
	
	public String getLastConnectPort() {
		return mLastConnectPort;
	}
	
	public String getMAC0() {
		return mMAC0;
	}
	
	public int getInternalHttpPort() {
		return mInternalHttpPort;
	}
	
	public int getInternalHttpsPort() {
		return mInternalHttpsPort;
	}
	
	public int getExternalHttpPort() {
		return mExternalHttpPort;
	}
	
	public int getExternalHttpsPort() {
		return mExternalHttpsPort;
	}
	
	/**
	 * Replaces every occurrence of "/home/.Qsync" with "/Qsync". For example, "/home/.Qsync/Camera
	 * Uploads" becomes "/Qsync/Camera Uploads", the same string
	 * getQGenieQsyncDefaultCameraUploadPath returns. Paths without that prefix are returned
	 * unchanged.
	 */
	public String getDisplayPhotoAutoUploadPath() {
		String displayPath = mPhotoAutoUploadPath.replace("/home/.Qsync", "/Qsync");
		return displayPath;
	}

	public void setPhotoAutoUploadPath(String path) {
		mPhotoAutoUploadPath = path;
	}
	
	public void setNASUid(String Uid) {
		mNASUid = Uid;
	}
	
	public void setFWversoin(String version) {
		mFWversion = version;
	}
	
	public void setLastConnectAddr(String addr) {
		mLastConnectAddr = addr;
	}
	
	public void setLastConnectType(int type) {
		mLastConnectType = type;
	}
	
	public void setLastConnectPort(String port) {
		mLastConnectPort = port;
	}	
	
	public void setMAC0(String Mac0) {
		mMAC0 = Mac0;
	}
	
	public void setInternalHttpPort(int InternalHttpPort) {
		mInternalHttpPort = InternalHttpPort;
	}
	
	public void setInternalHttpsPort(int InternalHttpsPort) {
		mInternalHttpsPort = InternalHttpsPort;
	}
	
	public void setExternalHttpPort(int ExternalHttpPort) {
		mExternalHttpPort = ExternalHttpPort;
	}
	
	public void setExternalHttpsPort(int ExternalHttpsPort) {
		mExternalHttpsPort = ExternalHttpsPort;
	}
	
	public String getQsyncDefaultCameraUploadPath() {
		return "/home/.Qsync/Camera Uploads";
	}
	public String getQGenieQsyncDefaultCameraUploadPath() {
		return "/Qsync/Camera Uploads";
	}
	
	public boolean isEnableAutoUpload() {
		return enableAutoUpload;
	}
	
	public void setEnableAutoUpload(boolean enable) {
		enableAutoUpload = enable;
	}
	
	public String getVlinkId() {
		return vlinkId;
	}
	
	public void setVlinkId( String id ) {
		// Stores a new String with the same characters instead of the caller's instance.
		vlinkId = new String( id );
	}	
	
	public int getMappedLocalPort() {
		return mappedLocalPort;
	}
	
	public void setMappedLocalPort( int port ) {
		mappedLocalPort = port;
	}
	
	
	/**
	 * Ignores null or empty maps, so the previous local addresses stay. setLocalIPstring with an
	 * empty string is the way to clear them.
	 */
	public void setLocalIP(HashMap<String, String> local_ips) {
		
		if( local_ips != null && local_ips.size() > 0 )
			this.local_ips = local_ips;
	}

	public String getMycloudnas() {
		return mycloudnas;
	}

	/**
	 * A null argument keeps the old value, but an empty string does replace it.
	 */
	public void setMycloudnas(String mycloudnas) {
		if( mycloudnas != null )
			this.mycloudnas = mycloudnas;
	}

	public String getDDNS() {
		return ddns;
	}

	/**
	 * Same rule as setMycloudnas: null is ignored and an empty string is stored.
	 */
	public void setDDNS(String ddns) {
		if( ddns != null )
			this.ddns = ddns;
	}

	public String getExternalIP() {
		return external_ip;
	}

	/**
	 * Same rule as setMycloudnas: null is ignored and an empty string is stored.
	 */
	public void setExternalIP(String external_ip) {
		if( external_ip != null )
			this.external_ip = external_ip;		
	}
	
	public String getLoginRefresh() {
		return loginRefresh;
	}
	
	public void setLoginRefresh(String loginRefresh) {
		this.loginRefresh = loginRefresh;
	}
	
	public void setSongCacheNumber( int number ) {
		this.songCacheNumber = number;
	}
	
	public int getSongCacheNumber() {
		return songCacheNumber;
	}
	
	public void setWebDavPort(String webDavPort) {
		this.webDavPort = webDavPort;
	}
	public String getWebDavPort() {
		return webDavPort;
	}
	
	/**
	 * Reset last connection information
	 */
	public void resetLastConnectionInfo()
	{
		// Sets all four ports to -1, their starting value. It sets the type to 0 and the port to
		// "-1", whereas a fresh object starts with -1 and "". A reset server therefore does not
		// match a new one field for field.
		mInternalHttpPort = -1;
		mInternalHttpsPort = -1;
		mExternalHttpPort = -1;
		mExternalHttpsPort = -1;
		mLastConnectType = 0;
		mLastConnectAddr = "";
		mLastConnectPort = "-1";		
	}
	
	/**
	 * Update modified time to the current time
	 */
	public void updateModifiedTime() {
		// Stamps the current time in the device's default time zone as year/month/day followed by
		// 24-hour hours:minutes:seconds. A new formatter is built on every call.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mDateModified = sdf.format(date);
	}
	
	/**
	 * Get modified time
	 */
	public String getModifiedTime() {
		return mDateModified;
	}

	/**
	 * Use to check this Server is configured or not.
	 */
	private boolean isConfigured = false;
	public void setIsConfigured( boolean isConfig ) {
		isConfigured = isConfig;
	}
	
	public boolean getIsConfigured() {
		return isConfigured;
	}

	private String mPreamble = "";
	public void setPreamble( String preamble )
	{
		mPreamble = preamble;
	}
	public String getPreamble() {
		return mPreamble;
	}
	
	public void SetConnectList( ArrayList<String> list ) {
		mConnectAddressList = list;
	}
	
	/**
	 * Returns the live list, so callers that add to it change this server and any copies that
	 * share the list.
	 */
	public ArrayList<String> GetConnectList() {
		return mConnectAddressList;
	}
	
	/**
	 * Clears the list in place, so copies made with the copy constructor lose their entries too.
	 */
	public void CleanConnectList() {
		mConnectAddressList.clear();
	}
	
	public void SetAlreadyTryAddress( HashMap<String, String> list ) {
		mAlreadyTryAddressList = list;
	}
	/**
	 * Stores the address as both key and value, so adding the same address twice keeps a single
	 * entry.
	 */
	public void AddAlreadyTryAddress( String addr ) {
		mAlreadyTryAddressList.put(addr, addr);
	}
	public void CleanAlreadyConnectList() {
		mAlreadyTryAddressList.clear();
	}
	public HashMap<String, String> GetAlreadytryList() {
		return mAlreadyTryAddressList;
	}
		
	/**
	 * Scans the values one by one, so the cost grows with the map size. Because it checks values,
	 * it also works for maps set through SetAlreadyTryAddress whose keys differ from their values.
	 */
	public boolean IsAlreadyTry( String addr ) {		
		for(Map.Entry<String, String> entry : mAlreadyTryAddressList.entrySet()) {	             	            	
            if( entry.getValue().equals(addr) )
            	return true;
        }
        
		return false;
	}
	
	/**
	 * Appends each value followed by ";". An empty map gives "", and a map holding a and b gives
	 * "a;b;" or "b;a;", depending on HashMap order.
	 */
	public String ConverIPListToString(HashMap<String, String> list)
	{
		String convertString = "";
		for (Map.Entry<String, String> entry : list.entrySet()) {			
                convertString += entry.getValue() + ";";
        }
        
        return convertString;
	}
	
	/**
	 * Keeps list order and duplicates, so ["x","x","y"] gives "x;x;y;".
	 */
	public String ConverIPListToString(ArrayList<String> list)
	{
		String convertString = "";
		for( String ip : list )
		{
			convertString += ip + ";";
		}
		return convertString;
	}

	/**
	 * Splits on ";" and uses each piece as both key and value. String.split drops trailing empty
	 * pieces, so "a;b;" yields {a, b}, while "a;;b" also stores an empty-string entry. If
	 * splitting leaves nothing, as for ";", the whole input string becomes the single entry. Empty
	 * input yields an empty map, and the input must not be null.
	 */
	public HashMap<String, String> ConverStringToIPList( String ipstring ) {
		HashMap<String, String> listNew = new HashMap<String, String>();
		if(ipstring.isEmpty() == false) {
			String[] iplist = ipstring.split(";");
			for( int i = 0; i < iplist.length; i++ ) {			
				listNew.put( iplist[i], iplist[i]);		
			}
			
			if( listNew.size() == 0 )
				listNew.put( ipstring, ipstring );
			
			return listNew;
		}
		return listNew;
	}
	/**
	 * Splits the same way as the map version but keeps order and duplicates, so "a;a;b;" gives [a,
	 * a, b] and ";" gives [";"].
	 */
	public ArrayList<String> ConverStringToIPArrayList( String ipstring ) {
		ArrayList<String> listNew = new ArrayList<String>();		
		if(ipstring.isEmpty() == false) {			
			String[] iplist = ipstring.split(";");
			for( int i = 0; i < iplist.length; i++ )				
				listNew.add( iplist[i]);				
			
			if( listNew.size() == 0 )
				listNew.add( ipstring );
			
			return listNew;
		}
		return listNew;
	}


	private String vlinkId = "";
	/**
	 * Starts at -1 until setMappedLocalPort stores a port.
	 */
	private int mappedLocalPort = -1;		
	private String ID = "";	//server ID
	private String name = "";
	private String host = "";
	private String displayModelName = "";
	private String username = "";
	private String password = "";
	private HashMap<String, String> local_ips = new HashMap<String, String>();	
	private String mycloudnas = "";
	private String ddns = "";
	private String external_ip = "";
	/**
	 * Default port string. Both equals methods call port.equals, so it has to stay non-null.
	 */
	private String port = "8080";
	private String webDavPort = "80";
	/**
	 * This flag is kept as a string and defaults to "1".
	 */
	private String doRememberPassword = "1";
	private String useSSL = "";
	private String loginRefresh = "";	
	private boolean enableAutoUpload = false;
	/**
	 * Defaults to 500 unless a constructor that takes songCacheNumber, setSongCacheNumber or the
	 * parcel supplies another value.
	 */
	private int songCacheNumber = 500;
	private boolean sslCertificatePass = false;
	private boolean hasSSLLoginPass = false;
	
	private String systemPort = "8080";
	private String systemSSLPort = "443";
	private String webPort = "80";
	private String webSSLPort = "8081";
	
	private boolean isQGenie = false;
	private boolean isGuestLogin = false;
	private int battery = 100;
	private boolean charging = true;
	
	private boolean useAutoPort = true;	//set internet port to auto select or default
	private String userInputInternalPort = "8080";
	private String userInputExternalPort = "8080";
	/**
	 * Compared in equals(Server) only when useAutoPort is false; defaults to 0.
	 */
	private int hostUseInputPortMode = 0;

	private String mDateModified = "";				//Use to keep the last modified time for this server	
	private String mPhotoAutoUploadPath = "";	//Camera Upload path 	
	private String mNASUid = "";				//NAS Unique string ID
	private String mFWversion = "";				//Server version, ex: 4.0.1 ...etc.
	private String mMAC0 = "";					//Server MAC0
	private int mInternalHttpPort = -1;			//internal HTTP port that used for server connection.
	private int mInternalHttpsPort = -1;		//internal HTTPS port that used for server connection.
	private int mExternalHttpPort = -1;			//external HTTP port that used for server connection.
	private int mExternalHttpsPort = -1;		//external HTTPS port that used for server connection.
	private String mLastConnectAddr = "";		//Last connection address
	private String mLastConnectPort = "";		//Last connection port
	
	/**
	 * Stays -1 until a connection type is stored; resetLastConnectionInfo sets it to 0 instead.
	 */
	private int mLastConnectType = -1; 
	/**
	 * When filled by this class, keys equal values. The map is shared by reference with copies and
	 * with callers of GetAlreadytryList.
	 */
	private HashMap<String, String> mAlreadyTryAddressList = new HashMap<String, String>();
	private ArrayList<String> mConnectAddressList = new ArrayList<String>();
	
	private boolean mRememberLoginFirstPriority = false;
	private int mLoginFirstPriority = 0;
	
	/**
	 * The default is the loopback address.
	 */
	private String tutkTunnelIP = "127.0.0.1";
	private String fileStationAppVersion = "";
	private boolean unknownDomainIP = true;
	private boolean sameNasConfirmSuccess = false;
	private boolean ignoreSameNAS = false;
	private boolean isOpeninServer = false;
	private String openinUploadPath = "";

	public String getSystemPort() {
		return systemPort;
	}
	public void setSystemPort(String systemPort) {
		this.systemPort = systemPort;
	}
	public String getSystemSSLPort() {
		return systemSSLPort;
	}
	public void setSystemSSLPort(String systemSSLPort) {
		this.systemSSLPort = systemSSLPort;
	}
	public String getWebPort() {
		return webPort;
	}
	public void setWebPort(String webPort) {
		this.webPort = webPort;
	}
	public String getWebSSLPort() {
		return webSSLPort;
	}
	public void setWebSSLPort(String webSSLPort) {
		this.webSSLPort = webSSLPort;
	}

	public boolean isRememberLoginFirstPriority() {
		return mRememberLoginFirstPriority;
	}

	public void setRememberLoginFirstPriority(boolean mRememberLoginFirstPriority) {
		this.mRememberLoginFirstPriority = mRememberLoginFirstPriority;
	}

	public int getLoginFirstPriority() {
		return mLoginFirstPriority;
	}

	public void setLoginFirstPriority(int mLoginFirstPriority) {
		this.mLoginFirstPriority = mLoginFirstPriority;
	}
	
	/**
	 * Adds the cloud domain suffix to a bare, dotless host only when mycloudnas already equals
	 * host plus that suffix. It then returns true if the name equals a local IP exactly, equals
	 * mycloudnas or ddns ignoring case, or equals external_ip exactly. Example: host "nas" whose
	 * mycloudnas is "nas" plus the suffix expands and matches mycloudnas. Host "nas" with an empty
	 * mycloudnas stays "nas" and is true only if another field equals "nas".
	 */
	public boolean hasDuplicateHostInfo()
	{
		boolean result = false;
		// host must be non-null here, because the copy is taken from it directly.
		String hostFullName = new String( host );
		if( hostFullName.isEmpty() == false && 
			hostFullName.indexOf(".") == -1	&& 
			mycloudnas.equals( host + ".myqnapcloud.com" )	)
		{
			hostFullName = host + ".myqnapcloud.com";
		}
		
		for(Map.Entry<String, String> entry : getLocalIP().entrySet()) {          	            	
        	if( entry.getValue().equals(hostFullName) )
        		return true;
		}
				
		// Checked only when no local IP matched, because the loop above returns as soon as one
		// does.
		if( hostFullName.compareToIgnoreCase(mycloudnas) == 0 )
			result = true;
		else if( hostFullName.compareToIgnoreCase(ddns) == 0 )
			result = true;
		else if( hostFullName.compareTo(external_ip) == 0 )
			result = true;		
		return result;
	}
	
	/**
	 * Returns the first match in this order: 1 for a local IP, 3 for the cloud name or any host
	 * containing the cloud domain, 7 for the DDNS name or anything CommonResource.checkIsDDNS
	 * accepts, 2 for the external IP, and 0 otherwise. Unlike hasDuplicateHostInfo, any non-empty
	 * dotless host gets the suffix. So host "nas" returns 3 unless a local IP equals the expanded
	 * name.
	 */
	public int getDuplicateHostInfoType()
	{
		String hostFullName = new String( host );
		if( hostFullName.isEmpty() == false && 
			hostFullName.indexOf(".") == -1 )
		{
			hostFullName = host + ".myqnapcloud.com";
		}
		
		for( Map.Entry<String, String> entry : getLocalIP().entrySet() ) {          	            	
        	// The local IP comparison is case-sensitive, while the cloud and DDNS names below
        	// compare ignoring case.
        	if( entry.getValue().compareTo(hostFullName) == 0 )
        		return 1;
		}
				
		if( hostFullName.compareToIgnoreCase(mycloudnas) == 0 )
			return 3;
		else if( hostFullName.toLowerCase().contains(".myqnapcloud.com") )
			return 3;
		else if( hostFullName.compareToIgnoreCase(ddns) == 0 )
			return 7;
		else if(CommonResource.checkIsDDNS(hostFullName))
			return 7;
		else if( hostFullName.compareTo(external_ip) == 0 )
			return 2;
		return 0;
	}

	public void setTutkTunnelIP(String ip) {
		this.tutkTunnelIP = ip;
	}
	
	public String getTutkTunnelIP() {
		return this.tutkTunnelIP;
	}
	
	public String getFileStationAppVersion() {
		return fileStationAppVersion;
	}

	public void setFileStationAppVersion(String fileStationAppVersion) {
		this.fileStationAppVersion = fileStationAppVersion;
	}
	
	/**
	 * Returns true in either of two cases, comparing ignoring case. First, this host (a dotless
	 * name gets the suffix) contains the cloud domain and equals the other server's full host name
	 * or its cloud name. Second, the other server's cloud name contains the cloud domain and
	 * equals this server's cloud name. A null server gives false. Example: this host "nas" and the
	 * other's mycloudnas "NAS" plus the suffix give true.
	 */
	public boolean hasSameCloudLinkName( Server server ) {
		boolean result = false;
		if( server != null )
		{
			String hostFullName = new String( host );
			if( hostFullName.isEmpty() == false && 
				hostFullName.indexOf(".") == -1	)	
				hostFullName = host + ".myqnapcloud.com";
		
			// The other server's full name comes from CommonResource.getFullHostName, the same
			// call that getFullHost makes.
			String serverHostName = CommonResource.getFullHostName(server);
			if( hostFullName.toLowerCase().contains("myqnapcloud") &&
					(
					hostFullName.toLowerCase().equals(serverHostName.toLowerCase()) ||
					hostFullName.toLowerCase().equals(server.getMycloudnas().toLowerCase()) 	) )
				result = true;
			else if( server.getMycloudnas().toLowerCase().contains("myqnapcloud") && 
					getMycloudnas().toLowerCase().equals(server.getMycloudnas().toLowerCase()))
				result = true;			
		}
		
		return result;
	}
	
	/**
	 * Counts a missing MAC on either side as a possible match, so only two non-empty, different
	 * MAC0 values give false. A null server also gives false. Example: "" against "00:11" gives
	 * true, and "00:11" against "00:22" gives false.
	 */
	public boolean hasEmptyOrSameMacAddress( Server server )
	{
		boolean result = false;
		if( server != null )
		{
			if( this.getMAC0().isEmpty() )
				result = true;
			else if( server.getMAC0().isEmpty() )
				result = true;
			else if( server.getMAC0().length() > 0 && this.getMAC0().length() > 0 &&
					 server.getMAC0().equals(this.getMAC0()) )					
				result = true;
		}
		return result;
	}
	
	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getInternalModelName() {
		return internalModelName;
	}

	public void setInternalModelName(String internalModelName) {
		this.internalModelName = internalModelName;
	}
	
	public String getDisplayModelName() {
		return displayModelName;
	}

	public void setDisplayModelName(String displayModelName) {
		this.displayModelName = displayModelName;
	}
	
	public boolean isQGenie() {
		return isQGenie;
	}

	public void setIsQGenie(boolean isQgenie) {
		this.isQGenie = isQgenie;
	}
	
	public boolean isGuestLogin() {
		return isGuestLogin;
	}

	public void setIsGuestLogin(boolean isGuestLogin) {
		this.isGuestLogin = isGuestLogin;
	}
	
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}
	
	public boolean isCharging() {
		return charging;
	}

	public void setCharging(boolean charging) {
		this.charging = charging;
	}
	
	public boolean isUseAutoPort() {
		return useAutoPort;
	}

	public void setUseAutoPort(boolean useAutoPort) {
		this.useAutoPort = useAutoPort;
	}
	
	public String getUserInputInternalPort() {
		return userInputInternalPort;
	}

	public void setUserInputInternalPort(String userInputInternalPort) {
		this.userInputInternalPort = userInputInternalPort;
	}
	
	public String getUserInputExternalPort() {
		return userInputExternalPort;
	}

	public void setUserInputExternalPort(String userInputExternalPort) {
		this.userInputExternalPort = userInputExternalPort;
	}
	
	public int getHostUseInputPortMode() {
		return hostUseInputPortMode;
	}

	public void setHostUseInputPortMode(int hostUseInputPortMode) {
		this.hostUseInputPortMode = hostUseInputPortMode;
	}
	
	public boolean isUnknownDomainIP() {
		return unknownDomainIP;
	}

	public void setUnknownDomainIP(boolean unknownDomainIP) {
		this.unknownDomainIP = unknownDomainIP;
	}
	
	public boolean isSameNasConfirmSuccess() {
		return sameNasConfirmSuccess;
	}

	public void setSameNasConfirmSuccess(boolean sameNasConfirmSuccess) {
		this.sameNasConfirmSuccess = sameNasConfirmSuccess;
	}

	// Set when the user cancels the same-NAS question for this server.
	public void setIgnoreSameNAS(boolean ignoreSameNAS) {
		this.ignoreSameNAS = ignoreSameNAS;
	}

	public boolean isOpeninServer() {
		return isOpeninServer;
	}

	public void setOpeninServer(boolean isOpenin) {
		this.isOpeninServer = isOpenin;
	}
	
	public String getOpeninUploadPath() {
		return openinUploadPath;
	}

	public void setOpeninUploadPath(String openinUploadPath) {
		this.openinUploadPath = openinUploadPath;
	}
	public boolean isSslCertificatePass() {
		return sslCertificatePass;
	}

	public void setSslCertificatePass(boolean mSslCertificatePass) {
		this.sslCertificatePass = mSslCertificatePass;
	}

	public boolean isHasSSLLoginPass() {
		return hasSSLLoginPass;
	}

	public void setHasSSLLoginPass(boolean hasSSLLoginPass) {
		this.hasSSLLoginPass = hasSSLLoginPass;
	}
	
	private String modelName = "";
	private String internalModelName = "";

	// Members used by the shared server profiles library (loginmanager.ServerController)
	private String uniqueID = "";				//unique ID of the stored profile
	private String groupUID = "";				//profile ID shared between apps
	/**
	 * Stored by reference in setMacList and shared with copies. It is parceled with
	 * writeStringList.
	 */
	private ArrayList<String> macList = new ArrayList<String>();
	private String pairID = "";
	private int pairStatus = 0;
	private int unpairStatus = 0;
	private boolean needToUpdatePairAtNextLogin = false;
	private String qtoken = "";
	private boolean systemCmdProcessFailed = false;
	private boolean userHome = false;
	private boolean isTVRemoteServer = false;
	private String nasUserId = "";

	public String getUniqueID() {
		return uniqueID;
	}
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	public String getGroupUID() {
		return groupUID;
	}
	public void setGroupUID(String groupUID) {
		this.groupUID = groupUID;
	}
	public ArrayList<String> getMacList() {
		return macList;
	}
	public void setMacList(ArrayList<String> macList) {
		this.macList = macList;
	}
	public String getPairID() {
		return pairID;
	}
	public void setPairID(String pairID) {
		this.pairID = pairID;
	}
	public int getPairStatus() {
		return pairStatus;
	}
	public void setPairStatus(int pairStatus) {
		this.pairStatus = pairStatus;
	}
	public int getUnpairStatus() {
		return unpairStatus;
	}
	public void setUnpairStatus(int unpairStatus) {
		this.unpairStatus = unpairStatus;
	}
	public boolean isNeedToUpdatePairAtNextLogin() {
		return needToUpdatePairAtNextLogin;
	}
	public void setNeedToUpdatePairAtNextLogin(boolean needToUpdatePairAtNextLogin) {
		this.needToUpdatePairAtNextLogin = needToUpdatePairAtNextLogin;
	}
	public String getQtoken() {
		return qtoken;
	}
	public void setQtoken(String qtoken) {
		this.qtoken = qtoken;
	}
	public boolean isSystemCmdProcessFailed() {
		return systemCmdProcessFailed;
	}
	public void setSystemCmdProcessFailed(boolean systemCmdProcessFailed) {
		this.systemCmdProcessFailed = systemCmdProcessFailed;
	}
	public boolean isUserHome() {
		return userHome;
	}
	public void setUserHome(boolean userHome) {
		this.userHome = userHome;
	}
	public boolean isTVRemoteServer() {
		return isTVRemoteServer;
	}
	public void setTVRemoteServer(boolean isTVRemoteServer) {
		this.isTVRemoteServer = isTVRemoteServer;
	}
	public String getNasUserId() {
		return nasUserId;
	}
	public void setNasUserId(String nasUserId) {
		this.nasUserId = nasUserId;
	}
	/**
	 * Returns the same map as GetAlreadytryList; only the capitalization of the name differs.
	 */
	public HashMap<String, String> getAlreadytryList() {
		return mAlreadyTryAddressList;
	}
	/**
	 * Gives the tried addresses in the "a;b;" form that the string constructors accept back.
	 */
	public String getAlreadyTryListString() {
		return ConverIPListToString(mAlreadyTryAddressList);
	}
	public ArrayList<String> getConnectList() {
		return mConnectAddressList;
	}
	public String getConnectListString() {
		return ConverIPListToString(mConnectAddressList);
	}
	/**
	 * Parses the string with ConverStringToIPList. Unlike setLocalIP, an empty string replaces the
	 * map with an empty one, and null is not accepted.
	 */
	public void setLocalIPstring(String localIPs) {
		this.local_ips = ConverStringToIPList(localIPs);
	}
	/**
	 * Stored as given, without checking it against the format that updateModifiedTime writes.
	 */
	public void setModifiedTime(String modifiedTime) {
		this.mDateModified = modifiedTime;
	}

	/**
	 * Builds a Server field by field; fields that are not set keep their declared defaults.
	 */
	public static class Builder {
		/**
		 * The builder owns one Server made with the no-argument constructor. Unset fields keep
		 * their declared defaults, and the ID stays "" rather than a random UUID.
		 */
		private Server server = new Server();

		public Builder setName(String name) {
			server.setName(name);
			return this;
		}
		public Builder setHost(String host) {
			server.setHost(host);
			return this;
		}
		public Builder setConfigured(boolean isConfigured) {
			server.setIsConfigured(isConfigured);
			return this;
		}
		public Builder setSystemPort(String systemPort) {
			server.setSystemPort(systemPort);
			return this;
		}
		public Builder setUsername(String username) {
			server.setUsername(username);
			return this;
		}
		public Builder setPassword(String password) {
			server.setPassword(password);
			return this;
		}
		public Builder setModelName(String modelName) {
			server.setModelName(modelName);
			return this;
		}
		public Builder setDoRememberPassword(String doRememberPassword) {
			server.setRememberPassword(doRememberPassword);
			return this;
		}
		public Builder setIsQGenie(boolean isQGenie) {
			server.setIsQGenie(isQGenie);
			return this;
		}
		public Builder setTVRemoteServer(boolean isTVRemoteServer) {
			server.setTVRemoteServer(isTVRemoteServer);
			return this;
		}
		/**
		 * Returns the same instance on every call, so setters called after build change the server
		 * that was already returned.
		 */
		public Server build() {
			return server;
		}
	}
}
