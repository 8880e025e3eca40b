/*
 * The sync's way into the app's profile store: it can add or replace a profile, or delete one by
 * group UID with a cancel listener.
 */
package com.zendavel.shareserverinfo;

/**
 * Implemented by the app's server store: ShareServerProfileController calls it to add, update or
 * delete the app's copy of a shared server profile.
 */
public interface ShareServerProfileCallback {
	void newAppServerInfo(ServerInfo serverInfo);

	void updateAppServerInfo(ServerInfo serverInfo);

	void deleteAppServerInfo(String groupUID, ProcessListenerInterface listener);
}
