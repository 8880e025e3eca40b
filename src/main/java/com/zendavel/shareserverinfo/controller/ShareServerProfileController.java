/*
 * A process-wide singleton; init must come before sync, or sync returns having done nothing. sync
 * loads the shared list into a map by group UID, then walks the app's list and removes each match.
 * Matched profiles are compared by time, and unmatched app profiles go to the store. Entries still
 * left in the map afterwards are handed to the callback as new to the app.
 */
package com.zendavel.shareserverinfo.controller;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ServerInfo;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Syncs the app's server profiles with the shared profile store (ShareServerInfoController), by
 * group UID: profiles only the store has are added to the app, profiles only the app has are added
 * to the store, and for profiles in both the one with the later LastMTime wins.
 */
public class ShareServerProfileController {
	private static ShareServerProfileController mInstance = null;
	private ShareServerProfileConfiguration mConfiguration = null;

	public static synchronized ShareServerProfileController getInstance() {
		if (mInstance == null) {
			mInstance = new ShareServerProfileController();
		}
		return mInstance;
	}

	public synchronized void init(ShareServerProfileConfiguration configuration) {
		mConfiguration = configuration;
	}

	public synchronized void sync(ArrayList<ServerInfo> appServerInfoList) {
		// Without init, a context or a list, sync returns quietly and raises no error.
		if (mConfiguration == null || mConfiguration.getContext() == null || appServerInfoList == null) {
			return;
		}
		ShareServerInfoController shareServerInfoController = new ShareServerInfoController(mConfiguration.getContext());
		ShareServerProfileCallback callback = mConfiguration.getCallback();

		HashMap<String, ServerInfo> sharedProfiles = new HashMap<String, ServerInfo>();
		ArrayList<ServerInfo> sharedList = shareServerInfoController.getShareServerInfoList();
		if (sharedList != null) {
			for (ServerInfo serverInfo : sharedList) {
				// A later shared profile with the same group UID replaces an earlier one in this
				// map.
				sharedProfiles.put(serverInfo.getGroupUID(), serverInfo);
			}
		}

		for (ServerInfo appServerInfo : appServerInfoList) {
			// This removes rather than gets, so whatever stays in the map afterwards exists only
			// in the shared store. A second app profile with the same group UID finds no entry
			// left and is added to the store as new.
			ServerInfo sharedServerInfo = sharedProfiles.remove(appServerInfo.getGroupUID());
			if (sharedServerInfo == null) {
				shareServerInfoController.newShareServerInfo(appServerInfo);
			} else {
				// The times have the fixed-width HelperUtil format, so text order is time order.
				int order = appServerInfo.getLastMTime().compareTo(sharedServerInfo.getLastMTime());
				// Example: app time "…10:05" against shared "…09:30" gives order > 0, so the app's
				// copy goes to the store. Equal times change nothing on either side.
				if (order > 0) {
					shareServerInfoController.updateShareServerInfo(appServerInfo);
				} else if (order < 0 && callback != null) {
					callback.updateAppServerInfo(sharedServerInfo);
				}
			}
		}

		// What is left is only in the shared store
		if (callback != null) {
			for (ServerInfo sharedServerInfo : sharedProfiles.values()) {
				DebugLog.log("ShareServerProfileController - new shared profile: " + sharedServerInfo.getGroupUID());
				callback.newAppServerInfo(sharedServerInfo);
			}
		}
	}
}
