/*
 * Plain data holder for one server profile, with no checks or conversions on what is stored.
 * ShareServerProfileController matches profiles by getGroupUID and picks the newer copy by
 * comparing getLastMTime texts.
 */
package com.zendavel.shareserverinfo;

/**
 * A server profile as shared between apps, keyed by its group UID. Ports and flags are ints (flags
 * 1 or 0); LastMTime is the time of the last change.
 */
public class ServerInfo {
	/**
	 * Every text field starts as "" and every int as 0, so a freshly built profile never returns
	 * null. A getter returns null only after its setter was given null.
	 */
	private String mId = "";
	/**
	 * This is the sync key: ShareServerProfileController maps profiles by this value, so two
	 * profiles with the same group UID count as the same server.
	 */
	private String mGroupUID = "";
	private String mHostName = "";
	private String mHostAddress = "";
	private String mDDNS = "";
	private String mExternalIP = "";
	private String mLanIP = "";
	private String mMyQNAPcloud = "";
	private String mMac0 = "";
	private String mModelName = "";
	private String mDisplayModelName = "";
	private String mUserName = "";
	/**
	 * The sync compares this as text. An empty value sorts before any non-empty one, so a profile
	 * with no time loses to any copy that has one.
	 */
	private String mLastMTime = "";
	private int mWebPort = 0;
	private int mWebSSLPort = 0;
	private int mLanPort = 0;
	private int mLanSSLPort = 0;
	private int mInternetPort = 0;
	private int mInternetSSLPort = 0;
	private int mPortPolicy = 0;
	private int mUseAutoPort = 0;
	private int mUseSSL = 0;
	private int mRememberPassword = 0;

	/**
	 * The id has a setter but no getter in this class.
	 */
	public void setId(String id) {
		mId = id;
	}

	public String getGroupUID() {
		return mGroupUID;
	}

	public void setGroupUID(String value) {
		mGroupUID = value;
	}

	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String value) {
		mHostName = value;
	}

	public String getHostAddress() {
		return mHostAddress;
	}

	public void setHostAddress(String value) {
		mHostAddress = value;
	}

	public String getDDNS() {
		return mDDNS;
	}

	public void setDDNS(String value) {
		mDDNS = value;
	}

	public String getExternalIP() {
		return mExternalIP;
	}

	public void setExternalIP(String value) {
		mExternalIP = value;
	}

	public String getLanIP() {
		return mLanIP;
	}

	public void setLanIP(String value) {
		mLanIP = value;
	}

	public String getMyQNAPcloud() {
		return mMyQNAPcloud;
	}

	public void setMyQNAPcloud(String value) {
		mMyQNAPcloud = value;
	}

	public String getMac0() {
		return mMac0;
	}

	public void setMac0(String value) {
		mMac0 = value;
	}

	public String getModelName() {
		return mModelName;
	}

	public void setModelName(String value) {
		mModelName = value;
	}

	public String getDisplayModelName() {
		return mDisplayModelName;
	}

	public void setDisplayModelName(String value) {
		mDisplayModelName = value;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String value) {
		mUserName = value;
	}

	public String getLastMTime() {
		return mLastMTime;
	}

	/**
	 * The sync compares this text character by character, so profiles only order by time when all
	 * use one format. ServerInfoHelper.getDateTimeNow() gives the current time in the HelperUtil
	 * format.
	 */
	public void setLastMTime(String value) {
		mLastMTime = value;
	}

	public int getWebPort() {
		return mWebPort;
	}

	/**
	 * The port is stored as given, with no range check; 0 is the default for a profile that never
	 * set it.
	 */
	public void setWebPort(int value) {
		mWebPort = value;
	}

	public int getWebSSLPort() {
		return mWebSSLPort;
	}

	public void setWebSSLPort(int value) {
		mWebSSLPort = value;
	}

	public int getLanPort() {
		return mLanPort;
	}

	public void setLanPort(int value) {
		mLanPort = value;
	}

	public int getLanSSLPort() {
		return mLanSSLPort;
	}

	public void setLanSSLPort(int value) {
		mLanSSLPort = value;
	}

	public int getInternetPort() {
		return mInternetPort;
	}

	public void setInternetPort(int value) {
		mInternetPort = value;
	}

	public int getInternetSSLPort() {
		return mInternetSSLPort;
	}

	public void setInternetSSLPort(int value) {
		mInternetSSLPort = value;
	}

	public int getPortPolicy() {
		return mPortPolicy;
	}

	public void setPortPolicy(int value) {
		mPortPolicy = value;
	}

	public int getUseAutoPort() {
		return mUseAutoPort;
	}

	public void setUseAutoPort(int value) {
		mUseAutoPort = value;
	}

	public int getUseSSL() {
		return mUseSSL;
	}

	public void setUseSSL(int value) {
		mUseSSL = value;
	}

	public int getRememberPassword() {
		return mRememberPassword;
	}

	/**
	 * Like the other flags, this stores any int given; nothing here limits it to 1 or 0.
	 */
	public void setRememberPassword(int value) {
		mRememberPassword = value;
	}

	/** Builds an empty profile, filled through the setters. */
	public static class Builder {
		/**
		 * Each call gives a new, independent profile. The builder keeps no state, so two builds
		 * never share fields.
		 */
		public ServerInfo build() {
			return new ServerInfo();
		}
	}
}
