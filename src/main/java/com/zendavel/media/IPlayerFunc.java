/*
 * The counterpart of IPlayerCallback: the host drives the fragment through these calls and hears
 * back through the callback. playLocation starts an item with its title, its quality list with the
 * current index, and a MultiZoneParam. changeLocation swaps the source of what is playing. The
 * multi-zone calls switch that mode on and off and push the remote play time into the fragment.
 */
package com.zendavel.media;

/**
 * The commands that a host activity gives to a player fragment (QnapPlayerFragment,
 * QnapPlayListPlayerFragment, QnapMiniPlayer).
 */
public interface IPlayerFunc {
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex, MultiZoneParam multiZoneParam);

	/**
	 * offsetTime is in milliseconds.
	 */
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex, MultiZoneParam multiZoneParam, long offsetTime);

	public void changeLocation(String location);

	public void changeLocation(String location, long time, boolean play);

	public long getPlayTime();

	public void enableNextPrevious(boolean enable);

	public void setImportSubtitle(String path, String displayName, boolean clear);

	public void enableMultiZoneMode(MultiZoneParam multiZoneParam);

	public void disableMultiZoneMode();

	public void updateMultiZonePlayTime(long time);

	public void updateSeekControl(boolean lockSeek, boolean seekCallback);

	public void updateSeekOffset(long offsetTime);

	public void dismissAllSettingDlg();
}
