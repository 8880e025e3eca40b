/*
 * Value holder filled once by its constructor, with no setters; isConfigured arrives as a number
 * and is read back as a flag.
 */
package com.zendavel.common.udpsearch;

import java.util.ArrayList;

/**
 * A server found by the LAN search, as read from its reply.
 */
public class ServerDeviceItem {

	private String mServerName;
	private String mLocalAddress;
	private int mIsConfigured;
	private int mAdminPortNumber;
	private String mPreamble;

	public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber,
			ArrayList<byte[]> macAddressList, String preamble) {
		mServerName = serverName;
		mLocalAddress = localAddress;
		mIsConfigured = isConfigured;
		mAdminPortNumber = adminPortNumber;
		mPreamble = preamble;
	}

	public String getServerName() {
		return mServerName;
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}

	public boolean getIsConfigured() {
		// Any non-zero value counts as configured, e.g. 2 gives true.
		return mIsConfigured != 0;
	}

	public int getAdminPortNumber() {
		return mAdminPortNumber;
	}

	public String getPreamble() {
		return mPreamble;
	}
}
