/*
 * Holds URL templates for the airplay api.php commands, meant as String.format patterns, and the
 * key names read from each command's response. Every command template starts with BASE, so its
 * first three %s fill the base and the rest follow in query order.
 */
package com.zendavel.qfilehd.controller.common;

public class AirplayRequestConfig {
	
	/**
	 * Three leading placeholders come before "/airplay/", so format arguments for any command must
	 * list these three values first.
	 */
	public static final String BASE="%s%s%s/airplay/";
	
	/**
	 * Takes five arguments in order: the three base values, then d, then play_item, while
	 * keep_playing is fixed at 1. For example, formatting with a, b, c, x, y gives
	 * "abc/airplay/api.php?cmd=playlist&d=x&keep_playing=1&play_item=y".
	 */
	public static final String COMMAND_PLAY = BASE + "api.php?cmd=playlist&d=%s&keep_playing=1&play_item=%s";

	/**
	 * Takes four arguments: the three base values, then d; the pause, playlist status and current
	 * item status templates take the same four.
	 */
	public static final String COMMAND_STOP = BASE + "api.php?cmd=stop&d=%s";

	public static final String COMMAND_PAUSE = BASE + "api.php?cmd=pause&d=%s";
	
	public static final String COMMAND_PLAYLIST_STATUS = BASE + "api.php?cmd=playlist_status&d=%s";
	
	public static final String COMMAND_CURRENT_ITEM_STATUS = BASE + "api.php?cmd=status&d=%s";
	
	/**
	 * Takes six arguments: the three base values, then d, id and pl_md5 in that order.
	 */
	public static final String COMMAND_PLAYLIST_GOTO = BASE + "api.php?cmd=playlist_goto&d=%s&id=%s&pl_md5=%s";
	
	/**
	 * Playlist status request key
	 * **/
	public static final String PLAYLIST_STATUS_RETURNKEY_A="a";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_CURRENT_ITEM="current_item";
	
	/**
	 * Playlist status uses the key "dur" while current item status uses "duration", so the two key
	 * sets are not interchangeable.
	 */
	public static final String PLAYLIST_STATUS_RETURNKEY_DURATION="dur";

	public static final String PLAYLIST_STATUS_RETURNKEY_ID="id";

	public static final String PLAYLIST_STATUS_RETURNKEY_ITEMS="items";

	public static final String PLAYLIST_STATUS_RETURNKEY_PID="pid";

	public static final String PLAYLIST_STATUS_RETURNKEY_PL_MD5="pl_md5";

	public static final String PLAYLIST_STATUS_RETURNKEY_STATUS="status";

	public static final String PLAYLIST_STATUS_RETURNKEY_URL="url";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_TYPE="type";

	public static final String PLAYLIST_STATUS_RETURNKEY_NAME="name";

	public static final String PLAYLIST_STATUS_RETURNKEY_EXT="ext";

	public static final String PLAYLIST_STATUS_RETURNKEY_META="meta";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_PLAYLIST_INFO="playlist_info";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_TRANSITION="transition";
	
	public static final String PLAYLIST_STATUS_RETURNKEY_MESSAGE="message";
	
	/**
	 * Current item status request key
	 * **/
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_CURRENT_ITEM="current_item";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_STATUS="status";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_DURATION="duration";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_POSITION="position";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_PLAYITEM_ID="playitem_id";

	public static final String CURRENT_ITEM_STATUS_RETURNKEY_PL_MD5="pl_md5";
	
	public static final String CURRENT_ITEM_STATUS_RETURNKEY_MESSAGE="message";
	
	
	
	/**
	 * Play request key
	 * **/
	public static final String PLAY_RETURNKEY_STATUS="status";
	
	
	/**
	 * Stop request key
	 * **/
	public static final String STOP_RETURNKEY_STATUS="status";
	
	/**
	 * Pause request key
	 * **/
	public static final String PAUSE_RETURNKEY_STATUS="status";
	
	
	/**
	 * Playlist goto request key
	 * **/
	public static final String PLAYLIST_GOTO_RETURNKEY_STATUS="status";
}
