/*
 * Central holder of app-wide configuration: fixed constants, shared-preference key names, int
 * codes for settings, and mutable static fields that act as process-wide runtime values. Three
 * helpers open the preferences file named by PREFERENCES_NAME to resolve the download folder and
 * the cache directory, falling back to paths built from external storage or the context's cache
 * directories. Every member is static, so a write to any mutable field affects every reader in the
 * process. Loading the class logs a message, and a private object logs again if it is ever
 * finalized.
 */
package com.zendavel.qfilehd.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.zendavel.debugtools.DebugLog;

import java.io.File;

public class SystemConfig {
    static {
        // Runs once, on class initialization; reading a compile-time constant such as
        // DEBUG_LOG_TAG is inlined by Java and does not trigger it, while touching a mutable field
        // or calling a method does.
        DebugLog.log(SystemConfig.class.getName() + " has been initialized!!!");
    }

    /**
     * Three distinct codes, 0 to 2, for the advance-search file size filter.
     */
    public final static int ADVANCE_SEARCH_FILE_SIZE_AMY = 0;
    public final static int ADVANCE_SEARCH_FILE_SIZE_BIGGER = 1;
    public final static int ADVANCE_SEARCH_FILE_SIZE_SMALLER = 2;
    public final static int DATABASE_VERSION = 6;
    public final static boolean DEBUG = true;
    public final static boolean DEBUG_PRINT_OUT = false;
    public final static boolean LITE = true;
    public final static boolean SIX_SOFTWARE = false;
    public static final String DEBUG_LOG_TAG = "QfileHD";
    public final static String DOWNLOAD_FOLDER_NAME = "localfolder";
    public final static String CACHE_FOLDER_NAME = "cache";
    public final static int PHOTO_AUTO_UPLOAD_EXISTING_NO = 0;
    public final static int PHOTO_AUTO_UPLOAD_EXISTING_YES = 1;
    
    /**
     * Preference key strings: each value is the name actually written into a SharedPreferences
     * file, so changing a value leaves previously saved settings under the old key, while renaming
     * only the constant is harmless.
     */
    public final static String PREFERENCES_UPLOAD_LIST = "PreferencesUploadList";
    public final static String PREFERENCES_UPLOAD_LIST_NAME = "PreferencesUploadListName";
    public final static String PREFERENCES_UPLOAD_LIST_PATH = "PreferencesUploadListPath";
    public final static String PREFERENCES_UPLOAD_LIST_CONTENT = "PreferencesUploadListContent";
    public final static String PREFERENCES_PHOTO_UPLOAD_FORDER_PATH = "PreferencesPhotoUploadForderPath";
    public final static String PREFERENCES_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS = "photo_auto_upload_existing_photos";
	public final static String PREFERENCES_QGENIE_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS = "qgenie_photo_auto_upload_existing_photos";
    /**
     * Name of the SharedPreferences file that getDownloadPath, isSetToDefaultDownloadPath and
     * getAvailableCacheDirectory open in private mode.
     */
    public final static String PREFERENCES_NAME = "qfile_preferences";
    public final static String PREFERENCES_NAME_QGENIE_INITIAL_SETTING = "qgenie_initial_setting";
    public final static String PREFERENCES_WEBDAV_ENABLE = "webdav_enable";
	public final static String PREFERENCES_SHOW_HIDDEN_FILES = "show_hidden_files";
    public final static String PREFERENCES_AUTO_LOGIN = "auto_login";
    public final static String PREFERENCES_SECOND_LAUNCH = "second_launch";
    public final static String PREFERENCES_NO_SUPPORT_MESAGE = "no_support_msg";
    public final static String PREFERENCES_VIDEO_PLAYBACK_RESOLUTION = "video_playback_resolution";
    public final static String PREFERENCES_VIDEO_QUALITY_RULE = "video_quality_rule";
    public final static String PREFERENCES_VIEW_PHOTO_RULE = "view_photo_rule";
    public final static String PREFERENCES_DOWNLOAD_FOLDER_PATH = "download_folder_path";
    public final static String PREFERENCES_UPLOAD_RULE = "upload_rule";
    public final static String PREFERENCES_DOWNLOAD_RULE = "download_rule";
    public final static String PREFERENCES_CACHE_FOLDER_PATH = "cache_folder_path";
    public final static String PREFERENCES_WIFI_ONLY = "wifi_only";
    public final static String PREFERENCES_PAUSE_PHOTO_AUTO_UPLOAD = "pause_photo_auto_upload";
    public final static String PREFERENCES_REMEMBER_VIDEO_PLAYBACK_RESOLUTION = "remember_video_playback_resolution";
    public final static String PREFERENCES_UPLOAD_AFTER_EDIT = "upload_after_edit";
    public final static String PREFERENCES_VIDEO_PLAYBACK_PLAYER = "video_playback_player";
    public final static String PREFERENCES_SHOW_OPEN_VIDEO_MESSAGE = "show_open_video_message";
    public final static String PREFERENCES_SHOW_REALTIME_TRANSCODE_WARNING_MESSAGE = "show_realtime_transcode_warning_message";
    public final static String PREFERENCES_ADVANCE_SEARCH_FILE_SIZE = "advance_search_file_size";
    public final static String PREFERENCES_DEBUG_TOAST = "debug_toast";
    public final static String PREFERENCES_RESET_PHOTO_AUTO_UPLOAD = "reset_photo_auto_upload";
	
	public final static String PREFERENCES_RESET_QGENIE_PHOTO_AUTO_UPLOAD = "reset_qgenie_photo_auto_upload";
	
    public final static String PREFERENCES_RESET_OPENIN_PHOTO_AUTO_UPLOAD = "reset_openin_photo_auto_upload";
    
    public final static String PREFERENCES_PAUSE_QGENIE_PHOTO_AUTO_UPLOAD = "pause_qgenie_photo_auto_upload";
    
    public final static String PREFERENCES_QGENIE_DONT_SHOW_AGAIN_ADMIN = "qgenie_dont_show_again_admin";
    public final static String PREFERENCES_QGENIE_DONT_SHOW_AGAIN_WIFI = "qgenie_dont_show_again_wifi";
    
    public final static String PREFERENCES_SSL_PLAYBACK_DONT_SHOW_AGAIN = "ssl_playback_dont_show_again";
    public final static String SERVER_LIST_PATH = "server.xml";
    public final static String PREFERENCES_SYNC_MAIN ="sync_main";
    public final static String PREFERENCES_SYNC_HANDLE = "sync_handle";
    public final static String PREFERENCES_SYNC_PATH = "sync_path";
    public final static String PREFERENCES_SYNC_SIZE = "sync_size";
    /**
     * The stored keys are "server_name" and "server_ip", not sync-prefixed strings, so data
     * written under them must be read back with exactly these values.
     */
    public final static String PREFERENCES_SYNC_SERVER = "server_name";
    public final static String PREFERENCES_SYNC_IP = "server_ip";
    public final static String PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME = "photo_upload_use_original_filename";
	public final static String PREFERENCES_QGENIE_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME = "qgenie_photo_upload_use_original_filename";
    /**
     * Both original-filename defaults are 0.
     */
    public final static int PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
    public final static int PREFERENCES_QGENIE_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
    public final static String PREFERENCES_FILELIST_TEXT_MARQUEE = "filelist_text_marquee";
    public final static int PREFERENCES_FILELIST_TEXT_MARQUEE_DEFAULT_VALUE = 1;
    public final static String DEFAULT_SONG_CACHE_NUMBER = "500";
    public final static String PREFERENCES_FOLDER_SIZE = "folder_size";
    public final static String PREFERENCES_DISPLAY_PHOTO_THUMB_ON_LISTING = "display_photo_thumb_on_listing";
    public final static String PREFERENCES_FILE_LIST_SORTING_TYPE = "file_list_sorting_type";
    public final static String PREFERENCES_FILE_LIST_SORTING_DIRECTION = "file_list_sorting_direction";
    public final static String PREFERENCES_IS_LIST_VIEW_TYPE = "is list view";
    public final static int FILE_LIST_SORTING_TYPE_FILE_NAME = 0;
    public final static int FILE_LIST_SORTING_TYPE_DATE_MODIFIED = 1;
    public final static int FILE_LIST_SORTING_TYPE_FILE_SIZE = 2;
    public final static int FILE_LIST_SORTING_TYPE_FILE_TYPE = 3;
    public final static int FILE_LIST_SORTING_DIRECTION_A2Z = 0;
    public final static int FILE_LIST_SORTING_DIRECTION_Z2A = 1;
    /**
     * Mutable flag, false at startup.
     */
    public static boolean ENABLE_INTERNAL_DEBUG_MODE = false;
    public final static String PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION = "show_transfer_status_notification";
    
    /**
     * Media type codes 1 to 4; no type uses 0.
     */
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_AUDEO = 3;
    public final static int TYPE_DOCUMENT = 4;
    public final static int PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = 0;
    /**
     * Audio status values are plain strings, so compare them with equals, not by reference.
     */
    public final static String STATUS_AUDIO_IS_STOPED = "is stoped";
    public final static String STATUS_AUDIO_IS_PLAYING = "is playing";
    public final static String STATUS_AUDIO_IS_PAUSED = "is paused";
    /**
     * Upload rule codes 0 to 2.
     */
    public final static int UPLOAD_ALWAYS = 0;
    public final static int UPLOAD_NO_ACTION = 1;
    public final static int UPLOAD_ALWAYS_ASK_ME = 2;
    /**
     * Video quality codes 0 to 3, with 3 selecting realtime transcoding.
     */
    public final static int VIDEO_QUALITY_RULE_LOW = 0;
    public final static int VIDEO_QUALITY_RULE_HIGH = 1;
    public final static int VIDEO_QUALITY_RULE_ORIGINAL = 2;
    public final static int VIDEO_QUALITY_RULE_REALTIME_TRANSCODING = 3;
    public final static int VIEW_PHOTO_RULE_LOW = 0;
    public final static int VIEW_PHOTO_RULE_HIGH = 1;
    
    
    /**
     * Runtime values rather than constants: they start at 0, so code that reads them before any
     * assignment gets, for example, a window width of 0 pixels.
     */
    public static int WINDOW_WIDTH = 0;
    public static int WINDOW_HEIGHT = 0;
    public static int DENSITY_DPI = 0;    
    public static int MOVE_WRITE_RULE = 0;
    public static int UPLOAD_WRITE_RULE = 1;
    public static int DOWNLOAD_WRITE_RULE = 0;
    /**
     * The defaults match the named codes: VIEW_PHOTO_RULE 0 is VIEW_PHOTO_RULE_LOW and
     * VIDEO_QUALITY_RULE 2 is VIDEO_QUALITY_RULE_ORIGINAL.
     */
    public static int VIEW_PHOTO_RULE = 0;
    public static int VIDEO_QUALITY_RULE = 2;
    public static String CURRENTLY_PLAYED_PLAYLIST_ID = "";
    /**
     * Created empty, so all its metric fields stay zero until something fills this shared
     * instance.
     */
    public static DisplayMetrics DISPLAY_METRICS = new DisplayMetrics();    
    public static enum PlayerStatus {
    	PREPARING,PLAYING,PAUSED,STOP
    };
    
    /**
     * Player codes span 0 to 3; the VLC player code is 0 even though it is declared last.
     */
    public final static int VIDEO_PLAYBACK_NATIVE_PALYER = 1;    
    public final static int VIDEO_PLAYBACK_OTHER_PALYER = 2;
    public final static int VIDEO_PLAYBACK_ALWAYS_ASK_ME = 3;
    public final static int VIDEO_PLAYBACK_QFILE_VLC_PALYER = 0;
    public static final String CURRENTLY_PLAYED_PLAYLIST_NAME = "Recently Play List";
    /**
     * Key strings for passing file attributes in a Bundle.
     */
    public static final String FILE_NAME = "item_file_name";
    public static final String FILE_TYPE = "item_file_type";
    public static final String FILE_MD = "item_file_last_date";
    public static final String FILE_SIZE = "item_file_size";
    public static final String FILE_BUNDLE = "item_file_bundle";
    
    /**
     * Intent action flags, all 0 or false at startup.
     */
    public static int ACTION_GET_CONTENT = 0;
    public static int ACTION_SEND = 0;
    public static int ACTION_SEND_MULTIPLE = 0;
    public static boolean ACTION_SEND_ADD_TO_UPLOAD = false;
    
    /**
     * The WebDAV port is kept as the String "80", not as an int.
     */
    public static int WEBDAV_TURNON = 0;
    public static String WEBDAV_PORT = "80";
    
    public static int DISPLAY_PHOTO_THUMB = 1;
    public static int VIDEOPLAYER_TURNON = 0;
    /**
     * ConfigDebugToast.show does nothing unless this is exactly 1, so the default of 0 suppresses
     * every debug toast.
     */
    public static int ENABLE_DEBUG_TOAST = 0;
    public static boolean IS_EXTERNAL_STORAGE_WRITEABLE = false;
	public static boolean SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;
	
    public static boolean UPDATE_SERVERLIST = false;    
    
    /**
     * Example: with external storage at /storage/emulated/0, this returns
     * /storage/emulated/0/QfileHD/localfolder/, always ending in a slash.
     */
    public static String getDefaultDownloadPath(Context context){
    	return new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/QfileHD/").append(DOWNLOAD_FOLDER_NAME).append("/").toString();
    }
    
    public static String getDownloadPath(Context context){
    	// Built the same way as getDefaultDownloadPath, so an unset key yields that default path.
    	String defaultPath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/QfileHD/").append(DOWNLOAD_FOLDER_NAME).append("/").toString();
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String storedPath = prefs.getString(PREFERENCES_DOWNLOAD_FOLDER_PATH, defaultPath);
    	// A stored value lacking a trailing slash is fixed and saved back, e.g. "/sdcard/Movies"
    	// becomes "/sdcard/Movies/" and later calls skip this branch; an empty stored string is
    	// returned unchanged.
    	if (storedPath != null && !storedPath.equals("")&& !storedPath.endsWith("/")) {
    		storedPath = new StringBuilder().append(storedPath).append("/").toString();
    		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    		editor.putString(PREFERENCES_DOWNLOAD_FOLDER_PATH, storedPath);
		    // commit() writes synchronously, so the normalized path is on disk before the method
		    // returns.
		    editor.commit();
    	}
    	
    	return storedPath;
    }
    
    public static boolean isSetToDefaultDownloadPath(Context context){
    	String defaultPath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/QfileHD/").append(DOWNLOAD_FOLDER_NAME).append("/").toString();
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String storedPath = prefs.getString(PREFERENCES_DOWNLOAD_FOLDER_PATH, defaultPath);
    	
    	// Compares the raw stored value with no slash normalization: an unset key gives true,
    	// while "/…/QfileHD/localfolder" saved without its final slash gives false.
    	if(storedPath.compareTo(defaultPath) == 0)
    		return true;
    	else
    		return false;
    }
    
    public static File getAvailableCacheDirectory(Context context){
    	
    	// getExternalCacheDir returns null when shared storage is unavailable, which is why both
    	// null and a missing directory fall back to the internal cache directory.
    	File file = context.getExternalCacheDir();

		if (null == file || !file.exists()) {
			file = context.getCacheDir();
		}
    	
    	// An empty default means no custom subfolder, and the chosen base directory is returned as
    	// is.
    	String custCachePath = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    			.getString(PREFERENCES_CACHE_FOLDER_PATH, "");
		
    	if (custCachePath.length() > 0)
    	{
    		// The custom path is resolved under the base, e.g. base /…/cache with "thumbs" gives
    		// /…/cache/thumbs.
    		File custFile = new File(file, custCachePath);
    		if (!custFile.exists())
    		{
				// If mkdirs fails, the result is the internal cache directory, even when the base
				// was the external one.
				if (!custFile.mkdirs())
					file = context.getCacheDir();
				else
					file = custFile;
    		}
    		else
    			file = custFile;
    	}
    	return file;
    }
    
    /**
     * Held by a static final field, so this object stays reachable, and its finalizer can log,
     * only once the class itself becomes unreachable.
     */
    private static final Object FINAL = new Object() {
    	@Override
    	protected void finalize() throws Throwable {
    		super.finalize();
    		DebugLog.log(SystemConfig.class.getName() + " has been finalized!!!");
    	}
    };
}
