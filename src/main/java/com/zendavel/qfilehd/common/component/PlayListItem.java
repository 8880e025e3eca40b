/*
 * Holds a playlist id and name set once in the constructor and read back through getters, with no
 * setters.
 */
package com.zendavel.qfilehd.common.component;

/**
 * One playlist of the NAS music station: its pl_id and name.
 */
public class PlayListItem {
	private String mPlaylistID = "";
	private String mPlaylistName = "";

	public PlayListItem(String id, String name) {
		mPlaylistID = id;
		mPlaylistName = name;
	}

	public String getPlaylistID() {
		return mPlaylistID;
	}

	public String getPlaylistName() {
		return mPlaylistName;
	}
}
