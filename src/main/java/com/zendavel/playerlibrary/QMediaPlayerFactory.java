/*
 * Maps integer player-type codes to IMediaPlayer implementations and back, and answers whether a
 * file extension can be played. It checks by player, or by the app's playback modes, looking the
 * extension up case-insensitively in fixed tables. For the Android player, aac and flac also need
 * HelperUtil.isHoneycombMR1OrLater to be true, and mkv needs HelperUtil.isICSOrLater. A null
 * extension matches no entry, so the checks return false for it.
 */
package com.zendavel.playerlibrary;

import android.content.Context;

import com.zendavel.common.util.HelperUtil;

public class QMediaPlayerFactory {
	
	/**
	 * Codes are plain ints compared by value with ==; NONE is what getPlayerType returns for an
	 * unrecognised object.
	 */
	public static int MEDIAPLAYER_TYPE_NONE = 0;
	public static int MEDIAPLAYER_TYPE_ANDROID = 1;
	public static int MEDIAPLAYER_TYPE_OPLAYER = 2;
	public static int MEDIAPLAYER_TYPE_VLC = 3;
	
	public static int SUPPORT_FORMAT_TYPE_ALL = 0;
	public static int SUPPORT_FORMAT_TYPE_DIRECT = 1;
	public static int SUPPORT_FORMAT_TYPE_TRANSCODE = 2;
	
	/**
	 * Entries are lowercase but every lookup uses equalsIgnoreCase, so "MP3" and "mp3" match
	 * alike.
	 */
	private static final String[] ANDROID_MEDIAPLAYER_SUPPORT_FORMAT = 
		new String[]{"mp3", "mp4", "m4a", "aac", "3gp", "flac", "xmf", "mxmf", "rtttl", "rtx", "imy", "ogg", "mkv", "wav", "ota", "mid"};
	
	private static final String[] OPLAYER_SUPPORT_FORMAT = 
		new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma"};
	
	private static final String[] VLC_SUPPORT_FORMAT = 
		new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts" };
	
	private static final String[] APP_DIRECT_PLAYBACK_SUPPORT_FORMAT = 
		new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts" };
	
	private static final String[] APP_REALTIME_TRANSCODE_SUPPORT_FORMAT = 
		new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts", "mka" };

	private static final String[] APP_SUPPORT_FORMAT_ALL = 
			new String[]{"aac", "flac", "au", "aiff", "aif", "ogg", "m4a", "ac3", "wma", "mp3", "wav", "ape", "m4r", "m4b", "wv", "ra", "dts", "mka" };

	/**
	 * Any code other than OPLAYER or VLC, including NONE, falls back to a new Android player; the
	 * context is passed only to the other two.
	 */
	public static IMediaPlayer getMediaPlayer(Context context, 
											  int playerType){
		
		if(playerType == MEDIAPLAYER_TYPE_ANDROID){
			
			return new AndroidMediaPlayerImpl();
		}
		else if(playerType == MEDIAPLAYER_TYPE_OPLAYER){
			
			return new OplayerMediaPlayerImpl(context);
		}
		else if(playerType == MEDIAPLAYER_TYPE_VLC){

			return new VlcMediaPlayerImpl(context);
		}
		
		return new AndroidMediaPlayerImpl();
	}
	
	/**
	 * Reverse of getMediaPlayer by instanceof; a null argument fails every test and gives NONE.
	 */
	public static int getPlayerType(IMediaPlayer mediaPlayerImpl){
		
		if(mediaPlayerImpl instanceof AndroidMediaPlayerImpl)
			return MEDIAPLAYER_TYPE_ANDROID;
		else if(mediaPlayerImpl instanceof OplayerMediaPlayerImpl)
			return MEDIAPLAYER_TYPE_OPLAYER;
		else if(mediaPlayerImpl instanceof VlcMediaPlayerImpl)
			return MEDIAPLAYER_TYPE_VLC;
		
		return MEDIAPLAYER_TYPE_NONE;
	}
	
	/**
	 * The version checks run only after a table match, so extension is never dereferenced when it
	 * is null; an unknown player code uses the combined check in the last branch.
	 */
	public static boolean checkSupportFormat(int playerType, String extension){
		
		int i;
		boolean supportFormat = false;
		
		if(playerType == MEDIAPLAYER_TYPE_ANDROID){
			for(i = 0; i < ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length; i++){
				if(ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					
					boolean buildVersionSupport = false;
					
					// Example: "FLAC" matches the table, but it returns true only when
					// isHoneycombMR1OrLater holds; "mp3" takes the else branch and is always
					// accepted.
					if(extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("flac")){
						if(HelperUtil.isHoneycombMR1OrLater())
							buildVersionSupport = true;
					}
					else if(extension.equalsIgnoreCase("mkv")){
						if(HelperUtil.isICSOrLater())
							buildVersionSupport = true;
					}
					else{
						buildVersionSupport = true;
					}
					
					if(buildVersionSupport)
						supportFormat = true;
					
					// Stops at the first table match; later entries cannot change the result.
					break;
				}
			}
		}
		else if(playerType == MEDIAPLAYER_TYPE_OPLAYER){
			for(i = 0; i < OPLAYER_SUPPORT_FORMAT.length; i++){
				
				if(OPLAYER_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					
					boolean buildVersionSupport = false;
					
					buildVersionSupport = true;
					
					if(buildVersionSupport)
						supportFormat = true;
					
					break;
				}
			}
		}
		else if(playerType == MEDIAPLAYER_TYPE_VLC){
			for(i = 0; i < VLC_SUPPORT_FORMAT.length; i++){
				
				if(VLC_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					
					supportFormat = true;
					
					break;
				}
			}
		}
		else{
			// Any other code is checked against the VLC table first, then the Android table. For
			// example, "aac" is accepted here by the VLC table whatever the platform version,
			// while "mkv" is absent there and so still depends on isICSOrLater.
			for(i = 0; i < VLC_SUPPORT_FORMAT.length; i++){
				if(VLC_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					supportFormat = true;
					
					break;
				}
			}
			
			if(!supportFormat){
				for(i = 0; i < ANDROID_MEDIAPLAYER_SUPPORT_FORMAT.length; i++){
					if(ANDROID_MEDIAPLAYER_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
						
						boolean buildVersionSupport = false;
						
						if(extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("flac")){
							if(HelperUtil.isHoneycombMR1OrLater())
								buildVersionSupport = true;
						}
						else if(extension.equalsIgnoreCase("mkv")){
							if(HelperUtil.isICSOrLater())
								buildVersionSupport = true;
						}
						else{
							buildVersionSupport = true;
						}
						
						if(buildVersionSupport)
							supportFormat = true;
						
						break;
					}
				}
			}
		}
		
		return supportFormat;
	}
	
	/**
	 * An unknown mode code matches no branch and returns false. The direct-playback table lacks
	 * "mka", so "mka" is true for ALL and TRANSCODE but false for DIRECT.
	 */
	public static boolean checkAPPSupportFormat(int supportFormatType, String extension){
		
		boolean supportFormat = false;
		
		if(supportFormatType == SUPPORT_FORMAT_TYPE_ALL){
			for(int i = 0; i < APP_SUPPORT_FORMAT_ALL.length; i++){
				if(APP_SUPPORT_FORMAT_ALL[i].equalsIgnoreCase(extension)){
					
					supportFormat = true;
					
					break;
				}
			}
		}
		else if(supportFormatType == SUPPORT_FORMAT_TYPE_DIRECT){
			for(int i = 0; i < APP_DIRECT_PLAYBACK_SUPPORT_FORMAT.length; i++){
				if(APP_DIRECT_PLAYBACK_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					
					supportFormat = true;
					
					break;
				}
			}
		}
		else if(supportFormatType == SUPPORT_FORMAT_TYPE_TRANSCODE){
			for(int i = 0; i < APP_REALTIME_TRANSCODE_SUPPORT_FORMAT.length; i++){
				if(APP_REALTIME_TRANSCODE_SUPPORT_FORMAT[i].equalsIgnoreCase(extension)){
					
					supportFormat = true;
					
					break;
				}
			}
		}
		
		return supportFormat;
	}
}
