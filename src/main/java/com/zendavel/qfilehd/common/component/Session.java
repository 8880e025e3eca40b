/*
 * Holds one login's connection details for a server: name, host, credentials, session ids, ports,
 * URL scheme, login method and link fields. It is Parcelable, and the Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. getServer and setServer each build a new
 * Server from the one given. Constructors range from empty defaults to a full login result that
 * sets both port forms and the scheme.
 */
package com.zendavel.qfilehd.common.component;

import android.os.Parcel;
import android.os.Parcelable;

public class Session implements Parcelable {
    /**
     * SSLOFF and SSLON are the scheme prefixes stored in useSSL.
     */
    public final static String SSLOFF = "http://";
    public final static String SSLON = "https://";
    /**
     * The ten-argument constructor compares its ssl argument against "1"; any other value selects
     * SSLOFF.
     */
    public final static String requestON = "1";
    public final static String requestOFF = "0";
	private Server mServer = new Server ();
	private String serverName = "";
    private String serverHost = "";
    /**
     * Holds the port with a leading colon, while mPort holds the number. setPortInt and the
     * ten-argument constructor set both, e.g. 8080 gives ":8080" and 8080.
     */
    private String serverPort = "";
    private String username = "";
    private String password = "";
    private String serverWebDavPort = "";
    /**
     * Stores a scheme prefix, not a flag, so callers can prepend it to a host.
     */
    private String useSSL = SSLOFF;
    private boolean isAdmin = false;
    private String sid = "";
    private String qsyncSid = "";
    private String firmwareVersion = "";
    private int mPort = 8080;
    private long mVerifiedPeriod = 0;
    private int mLoginMethod = 0;
    private String mVlinkId = "";
    private String mVlinkHost = "";
    private String mDeviceIP = "";
	private String mQWebPort = "";
	private String mQWebSSLPort = "";
	private String mWfmPort = "";
	private String mWfmSSLPort = "";
	private boolean mIsToGoBox = false;
	private int mConnectiveType = 2;
	public static final int METHOD_HOST = 0;
	public static final int METHOD_LOCAL = 1;
	public static final int METHOD_MYCLOUDNAS = 2;
	public static final int METHOD_DDNS = 3;
	public static final int METHOD_EXTERNAL = 4;
	public static final int METHOD_TUTK_TUNNEL = 5;
	public static final int METHOD_TUTK_TUNNEL_RETRY = 6;
	
	public static final int CLOUDLINK_TIMEOUT = 60000;

	/**
	 * The read order must match writeToParcel field for field; adding or moving a field in one
	 * without the other shifts every later value.
	 */
	public Session(Parcel in) {
        mServer = in.readParcelable(Server.class.getClassLoader());
		serverName = in.readString();
        serverHost = in.readString();
        serverPort = in.readString();
        username = in.readString();
        password = in.readString();
        serverWebDavPort = in.readString();
        useSSL = in.readString();
        // Booleans travel as ints, and any value other than 1 reads as false.
        isAdmin = (in.readInt() == 1) ? true : false;
        sid = in.readString();
        qsyncSid = in.readString();
        firmwareVersion = in.readString();
        mPort = in.readInt();
        mVerifiedPeriod = in.readLong();
        mLoginMethod = in.readInt();
        mVlinkId = in.readString();
        mVlinkHost = in.readString();
        mDeviceIP = in.readString();
        mQWebPort = in.readString();
        mQWebSSLPort = in.readString();
        mWfmPort = in.readString();
        mWfmSSLPort = in.readString();
        mIsToGoBox = (in.readInt() == 1) ? true : false;
        mConnectiveType = in.readInt();
	 }

	public Session(){}

	/**
	 * A null argument leaves every field at its default.
	 */
	public Session(Session user) {
        if (user != null) {
    		mServer = new Server (user.getServer());
			serverName = new String (user.serverName);
	        serverHost = new String (user.serverHost);
	        isAdmin = user.isAdmin;
	        sid = new String (user.sid);
	        qsyncSid = new String (user.qsyncSid);
	        serverPort = new String(user.serverPort);
	        serverWebDavPort = user.serverWebDavPort;
	        useSSL = new String(user.useSSL);
	        username = new String(user.username);
	        password = new String(user.password);
	        firmwareVersion = new String(user.firmwareVersion);
	        mPort = user.mPort;
            mVerifiedPeriod = user.mVerifiedPeriod;
            mLoginMethod = user.mLoginMethod;
            mVlinkId = user.mVlinkId;
            mVlinkHost = user.mVlinkHost;
            mDeviceIP = user.mDeviceIP;
            mQWebPort = user.mQWebPort;
            mQWebSSLPort = user.mQWebSSLPort;
            mWfmPort = user.mWfmPort;
            mWfmSSLPort = user.mWfmSSLPort;
            mIsToGoBox = user.mIsToGoBox;
            mConnectiveType = user.mConnectiveType;
        }
	}

    /**
     * serverPort stays "" and mPort keeps 8080, so the two port forms do not agree until
     * setPortInt is called.
     */
    public Session(String sn, String sh, String u, String p) {
    	mServer = new Server ();
    	serverName = sn;
    	serverHost = sh;
    	username = u;
    	password = p;
    }

    /**
     * port must be a decimal integer string, or Integer.parseInt throws NumberFormatException, and
     * ssl must not be null.
     */
    public Session(String sn, String sh, String u, String p, boolean isa, String s, String port, String ssl, String firmware, String deviceIp) {
    	mServer = new Server ();
    	serverName = sn;
    	serverHost = sh;
    	username = u;
    	password = p;
    	isAdmin = isa;
    	sid = s;
    	firmwareVersion = firmware;
    	serverPort = ":" + port;
    	mPort = Integer.parseInt(port);
    	if (ssl.equals(requestON))
    		useSSL = SSLON;
    	else
    		useSSL = SSLOFF;

    	mDeviceIP = deviceIp;
    }

    public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Server getServer() {
		return new Server (mServer);
	}

	public void setServer(Server server) {
		mServer = new Server (server);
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

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getQsyncSid() {
		return qsyncSid;
	}

	public void setQsyncSid(String qsyncSid) {
		this.qsyncSid = qsyncSid;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getSSL() {
		return useSSL;
	}

	public void setSSL(boolean _useSSL) {
		if (_useSSL)
			useSSL = SSLON;
		else
			useSSL = SSLOFF;
	}

	/**
	 * Returns the colon-prefixed form, e.g. ":8080", or "" when no port was set.
	 */
	public String getPort() {
		return serverPort;
	}

	public void setPortInt(int port) {
		mPort = port;
		serverPort = ":" + port;
	}

	public int getPortInt() {
		return mPort;
	}
	
	public void setServerHost(String host)
	{
		serverHost = host;
	}

	public String getServerHost()
	{
		return serverHost;
	}

	public void setServerName (String sname) {
	    serverName = sname;
	}

    public String getServerName() {
    	return serverName;
    }

    public void setWebDavPort(String port) {
   		serverWebDavPort = port;
   	}

    public String getWebDavPort() {
    	return serverWebDavPort;
    }

    public long getVerifiedPeriod() {
        return mVerifiedPeriod;
    }

    public void setVerifiedPeriod(long verifiedPeriod) {
        mVerifiedPeriod = verifiedPeriod;
    }

    public void setLoginMethod(int loginMethod)
    {
        mLoginMethod = loginMethod;
    }

    public int getLoginMethod()
    {
        return mLoginMethod;
    }

    public void setVlinkId(String vlinkId)
    {
        mVlinkId = vlinkId;
    }

    public String getVlinkId()
    {
        return mVlinkId;
    }

    public void setVlinkHost(String host)
    {
        mVlinkHost = host;
    }

    public String getVlinkHost()
    {
        return mVlinkHost;
    }

	public String getQWebPort() {
		return mQWebPort;
	}

	public void setQWebPort(String mQWebPort) {
		this.mQWebPort = mQWebPort;
	}

	public String getQWebSSLPort() {
		return mQWebSSLPort;
	}

	public void setQWebSSLPort(String mQWebSSLPort) {
		this.mQWebSSLPort = mQWebSSLPort;
	}

	public String getWfmPort() {
		return mWfmPort;
	}

	public void setWfmPort(String mWfmPort) {
		this.mWfmPort = mWfmPort;
	}

	public String getWfmSSLPort() {
		return mWfmSSLPort;
	}

	public void setWfmSSLPort(String mWfmSSLPort) {
		this.mWfmSSLPort = mWfmSSLPort;
	}

    public String getDeviceIP() {
        return mDeviceIP;
    }

    public void setDeviceIP(String deviceIP) {
        this.mDeviceIP = deviceIP;
    }

	public boolean isToGoBox() {
		return mIsToGoBox;
	}

	public void setIsToGoBox(boolean mIsToGoBox) {
		this.mIsToGoBox = mIsToGoBox;
	}

	public int getConnectiveType() {
		return mConnectiveType;
	}

	public void setConnectiveType(int mConnectiveType) {
		this.mConnectiveType = mConnectiveType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Server is written first and read back with Server's class loader.
		dest.writeParcelable(mServer, flags);
		dest.writeString(serverName);
		dest.writeString(serverHost);
		dest.writeString(serverPort);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(serverWebDavPort);
		dest.writeString(useSSL);
		// Written as 1 or 0 to match the int read in the Parcel constructor.
		dest.writeInt((isAdmin == true) ? 1 : 0);
		dest.writeString(sid);
		dest.writeString(qsyncSid);
		dest.writeString(firmwareVersion);
		dest.writeInt(mPort);
		dest.writeLong(mVerifiedPeriod);
		dest.writeInt(mLoginMethod);
		dest.writeString(mVlinkId);
		dest.writeString(mVlinkHost);
		dest.writeString(mDeviceIP);
		dest.writeString(mQWebPort);
		dest.writeString(mQWebSSLPort);
		dest.writeString(mWfmPort);
		dest.writeString(mWfmSSLPort);
		dest.writeInt((mIsToGoBox == true) ? 1 : 0);
		dest.writeInt(mConnectiveType);
	}
	
	/**
	 * Parcelable unmarshalling uses this creator; createFromParcel goes through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Session> CREATOR
	 = new Parcelable.Creator<Session>() {

		@Override
		public Session createFromParcel(Parcel source) {
			return new Session(source);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}
	};
}
