/*
 * A plain holder for one subtitle file; each field starts as "", so the getters return "" rather
 * than null until a setter is given null.
 */
package com.zendavel.media.component;

/**
 * A subtitle file that VLCPlayerActivity passes to the player: the local file path, the name shown
 * to the user and the name of the subtitle file on the NAS.
 */
public class SubtitleInfoItem {
	private String mSubtitleDisplayName = "";
	private String mSubtitleFilePath    = "";
	private String mSubtitlePathName    = "";

	public String getSubtitleDisplayName() {
		return mSubtitleDisplayName;
	}

	public void setSubtitleDisplayName(String name) {
		mSubtitleDisplayName = name;
	}

	public String getSubtitleFilePath() {
		return mSubtitleFilePath;
	}

	public void setSubtitleFilePath(String path) {
		mSubtitleFilePath = path;
	}

	public void setSubtitlePathName(String pathName) {
		mSubtitlePathName = pathName;
	}
}
