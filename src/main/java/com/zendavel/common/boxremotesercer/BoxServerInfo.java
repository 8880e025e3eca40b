/*
 * Holds the credentials and endpoint of the local NAS. Username and password are fixed at
 * construction. Address, port (kept as text) and model name are set afterwards and read back as ""
 * until set.
 */
package com.zendavel.common.boxremotesercer;

/**
 * Login data of the NAS that runs on this device (read by BoxServerHelper from system properties).
 */
public class BoxServerInfo {
	private String mUsername;
	private String mPassword;
	private String mAddress = "";
	private String mPort = "";
	private String mModelName = "";

	public BoxServerInfo(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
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

	public String getModelName() {
		return mModelName;
	}

	public void setModelName(String modelName) {
		mModelName = modelName;
	}
}
