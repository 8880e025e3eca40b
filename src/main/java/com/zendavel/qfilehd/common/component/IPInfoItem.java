/*
 * Holds one candidate connection address for a server: address and port as strings, ping time, a
 * port type, a connection type, flags for a single try and a user-entered port, a URL status and a
 * certificate common name. Access is through plain getters and setters. Static constants name the
 * port types, connection types and address kinds.
 */
package com.zendavel.qfilehd.common.component;

public class IPInfoItem {
    private String mAddress = "";
    private String mPort = "";
    /**
     * Stays -1 until a ping time is set.
     */
    private int mPingTime = -1;
    /**
     * Defaults to InternalPort.
     */
    private int mPorttype = 1;
    /**
     * Defaults to UNKNOWN.
     */
    private int mConnectIPType = 0;

    public static final int UNKNOWN = 0;
    // used in mPorttype
    public static final int InternalPort = 1;
    public static final int ExternalPort = 2;
    public static final int MappedPort = 3;

    // used in mConnectIPType
    public static final int CloudLink = 4;
    public static final int CloudLinkRetry = 5;
    public static final int CloudLinkRelay = 6;
    public static final int DDNS = 7;

    private boolean mOneTry = false;
    private boolean mUseUserInputPort = false;

    private int urlStatus = 66;

    private String certificateCommonName = "";

    /**
     * Empty address and port, with every other field at its declared default.
     */
    public IPInfoItem() {
        mAddress = "";
        mPort = "";
    }

    /**
     * The connection type comes before the port type here, the reverse of the field order, so
     * callers must match this argument order.
     */
    public IPInfoItem(String address, String port, int pingtime, int connectIPtype, int porttype, boolean oneTry,
            boolean useUserInputPort) {
        mAddress = address;
        mPort = port;
        mPingTime = pingtime;
        mPorttype = porttype;
        mConnectIPType = connectIPtype;
        mOneTry = oneTry;
        mUseUserInputPort = useUserInputPort;
    }

    public boolean getOneTry() {
        return mOneTry;
    }

    public void setOneTry(boolean isOneTry) {
        mOneTry = isOneTry;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public int getPingTime() {
        return mPingTime;
    }

    public void setPingTime(int PingTime) {
        mPingTime = PingTime;
    }

    public int getPorttype() {
        return mPorttype;
    }

    public void setPorttype(int Porttype) {
        mPorttype = Porttype;
    }

    public int getConnectIPType() {
        return mConnectIPType;
    }

    public void setConnectIPType(int ConnectIPType) {
        mConnectIPType = ConnectIPType;
    }

    public boolean isUseUserInputPort() {
        return mUseUserInputPort;
    }

    public void setUseUserInputPort(boolean useUserInputPort) {
        mUseUserInputPort = useUserInputPort;
    }

    public int getUrlStatus() {
        return urlStatus;
    }

    public void setUrlStatus(int urlStatus) {
        this.urlStatus = urlStatus;
    }

    public String getCertificateCommonName() {
        return certificateCommonName;
    }

    public void setCertificateCommonName(String commonName) {
        certificateCommonName = commonName;
    }

    /**
     * Loopback address, plus two lower-case names that spell out the CloudLink and CloudLinkRetry
     * constants.
     */
    public static final String TUTKaddr = "127.0.0.1";
    public static final String FirstTUTK = "cloudlink";
    public static final String SecondTUTK = "cloudlinkretry";

    /**
     * These address kinds reuse the values 1 to 3 of the port type constants, so a bare number
     * does not show which set it came from.
     */
    public static final int LANIP = 1;
    public static final int WANIP = 2;
    public static final int myQNAPcloud = 3;
}
