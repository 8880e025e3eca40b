/*
 * Builds Cast MediaInfo objects from CastMediaItem values and keeps a per-install random
 * identifier. buildMediaInfo maps the item's MIME type to a metadata type, stores title, subtitle,
 * studio, the caller's unique ID and package name, and adds two images. getUniqueID loads the
 * identifier from SharedPreferences once and caches it for the rest of the process, creating and
 * saving it on first use.
 */
package com.zendavel.chromecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;

import java.util.UUID;

public class CastUtils {
	public static final String MEDIA_METADATA_KEY_UNIQUE_ID = "uniqueID";
	public static final String MEDIA_METADATA_KEY_APP_PACKAGE_NAME = "appPackageName";
	/**
	 * Process-wide cache filled by getUniqueID; null means the preferences have not been read yet.
	 */
	private static String UNIQUE_ID = null;
	private static final String  PREF_UNIQUE_ID= "PREF_UNIQUE_ID";
	private static String VIDEO_TYPE = "video";
	private static String AUDIO_TYPE = "audio";
	private static String PHOTO_TYPE = "image";
	
	public static String getIpAddr(Context context) {
	   return NetworkCheck.getIPAddress(true);
	}
	
	/**
	 * Returns null for a null item; otherwise the MediaInfo uses the file URL as content ID and a
	 * buffered stream type.
	 */
	public static MediaInfo buildMediaInfo(Context context,CastMediaItem mediaObj,int mediaPlayType, String uniqueID,String appPackageName) {
		if (mediaObj == null) {
			return null;
		}

		String url = mediaObj.getFileUrl();
		// Left at 0 when the item has no MIME type, instead of going through
		// filterMediaMetadataType.
		int metaDataType = 0;
		if(mediaObj.getMimeType()!= null){
			metaDataType = filterMediaMetadataType(mediaObj.getMimeType());
		}
		MediaMetadata mediaMetadata = new MediaMetadata(metaDataType);
		mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE,mediaObj.getSubTitle());
		mediaMetadata.putString(MediaMetadata.KEY_TITLE,mediaObj.getTitle());
		mediaMetadata.putString(MediaMetadata.KEY_STUDIO,mediaObj.getStudio());
		// Custom string keys let the receiver read back the sender's unique ID and package name.
		mediaMetadata.putString(MEDIA_METADATA_KEY_UNIQUE_ID,uniqueID);
		mediaMetadata.putString(MEDIA_METADATA_KEY_APP_PACKAGE_NAME,appPackageName);
		// The small image is added before the big one, so the receiver sees them in that order.
		mediaMetadata.addImage(new WebImage(Uri.parse(mediaObj.getImageUrl())));
		mediaMetadata.addImage(new WebImage(Uri.parse(mediaObj.getBigImageUrl())));
		// The content type is required by the builder and may be neither null nor empty, so an
		// item without a MIME type is sent with the wildcard type.
		String contentType = (mediaObj.getMimeType() != null && mediaObj.getMimeType().length() > 0) ? mediaObj.getMimeType() : "*/*";
		return new MediaInfo.Builder(url).
		        setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).
		        setContentType(contentType).
		        setMetadata(mediaMetadata).
		        build();
	}
	
	/**
	 * Matches by substring in the order video, audio, image: "video/mp4" gives MOVIE, "audio/mpeg"
	 * gives MUSIC_TRACK, and "application/pdf" falls through to GENERIC.
	 */
	private static int filterMediaMetadataType(String fileMimeType){
		int fileType = MediaMetadata.MEDIA_TYPE_GENERIC;
		if(fileMimeType.contains(VIDEO_TYPE)){
			fileType = MediaMetadata.MEDIA_TYPE_MOVIE;
		}else if(fileMimeType.contains(AUDIO_TYPE)){
			fileType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
		}else if(fileMimeType.contains(PHOTO_TYPE)){
			fileType = MediaMetadata.MEDIA_TYPE_PHOTO;
		}
		return fileType;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot each generate a different ID; the context
	 * is used only while the cache is empty.
	 */
	public static synchronized String getUniqueID(Context context) {
	    if (UNIQUE_ID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(
	                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        UNIQUE_ID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (UNIQUE_ID == null) {
	            // No saved ID exists yet, so a random UUID is created and written with commit,
	            // which saves before returning, so later launches read the same value.
	            UNIQUE_ID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, UNIQUE_ID);
	            editor.commit();
	        }
	    }
	    return UNIQUE_ID;
	}
}
