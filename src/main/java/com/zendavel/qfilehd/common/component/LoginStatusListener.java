package com.zendavel.qfilehd.common.component;

/**
 * Receives connection-type changes, battery info and debug messages.
 */
public interface LoginStatusListener {

	// Key used to register and unregister a LoginStatusListener
	public static final String EXTRA_INFO_KEY_NAME = "login_status_listener";

	public void notifyConnectionTypeChange( String connectionType);
	public void notifyBatteryInfo( String info, String backuppfolderName );
	public void showDebugInformationInToast(String msg);

}
