package com.zendavel.qfilehd.common;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.mediaplayer.component.OutputDeviceInfo;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.OnDownloadListener;
import com.zendavel.qfilehd.service.OnUploadListener;
import com.zendavel.qfilehd.service.UploadService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide static state shared by activities and services: file-type tables, current
 * selections, bound service instances, transfer counters and listener lists. Every field lives as
 * long as the class does, so anything stored here stays reachable until it is replaced or cleared.
 */
public class CommonResource {
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_TRY_TUTK = "connecttutk";
	/**
	 * These result codes share one range with STORAGE_SIZE_LESS_THAN_CONFIG_SIZE (2) and
	 * NO_SPACE_LEFT_ON_DEVICE (3), so a new code must not reuse 0 to 3.
	 */
	public static final int CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE = 0;
	public static final int CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE = 1;
	public static final String DELETE_FROM_UPLOAD_LIST = "Remove From Upload List";
	public static final String FAVORITE_DELETE_FROM_LIST = "Delete from List";
	public static final String FAVORITE_DOWNLOADING = "Downloading...";
	public static final String FAVORITE_STOP_DOWNLOADING = "Stop Downloading";
	public static final String FAVORITE_WAITING_FOR_DOWNLOAD = "Waiting for Downloading...";
	public static final String FILELIST_VIDEOINFO_FLV_720 = "flv_720";
	public static final String FILELIST_VIDEOINFO_MP4_1080 = "mp4_1080";
	public static final String FILELIST_VIDEOINFO_MP4_240 = "mp4_240";
	public static final String FILELIST_VIDEOINFO_MP4_360 = "mp4_360";
	public static final String FILELIST_VIDEOINFO_MP4_480 = "mp4_480";
	public static final String FILELIST_VIDEOINFO_MP4_720 = "mp4_720";
	public static final String FILELIST_VIDEOINFO_RTT_SUPPORT = "rtt_support";
	public static final int FULL_PHOTO_HORIZONTAL_MODE = 2;
	public static final int FULL_PHOTO_NONE_MODE = 0;
	public static final int FULL_PHOTO_VERTICAL_MODE = 1;
	public static final int FULL_VIEW_MODE = 0;
	public static final int GOTO_CHOOSE_AUTO_UPLOAD_NAS = 2;
	public static final int GOTO_QFILE_LOGIN = 1;
	public static final int INTIAL_KB_BUFFER = 120;
	public static final int LIST_AUDIO_MODE = 1;
	public static final String MYQNAPCLOUD_FULL_PATH = ".myqnapcloud.com";
	public static final int NORMAL_VIEW_MODE = 1;
	/**
	 * Android treats a notification posted with an existing ID as a replacement, so these IDs must
	 * stay distinct or one service's notification would overwrite another's.
	 */
	public static final int NOTIFICATION_AUDIO_SERVICE_ID = 111111;
	public static final int NOTIFICATION_DOWNLOAD_SERVICE_ID = 222222;
	public static final int NOTIFICATION_QSYNC_SERVICE_ID = 444444;
	public static final int NOTIFICATION_TRANSFER_SUMMARY_ID = 555555;
	public static final int NOTIFICATION_UPLOAD_SERVICE_ID = 333333;
	public static final int NO_SPACE_LEFT_ON_DEVICE = 3;
	public static final String QFILE_AGENT_NAME = "QNAP Qfile for Android";
	public static final String QGENIE_THUMBNAIL_SUPPORT = "3.1.1-A11";
	public static final String RENAME_FROM_UPLOAD_LIST = "Rename";
	public static final int REQUEST_CODE_VIDEO_STREAMING = 12345;
	public static final int SINGLE_AUDIO_MODE = 0;
	public static final int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE = 2;
	public static final int THREAD_AUDIO_PLAY_PRIORITY = 8;
	public static final int THREAD_DOWNLOAD_FAVORITE_PRIORITY = 2;
	public static final int WINDOW_DEFAULT_HEIGHT = 800;
	public static final int WINDOW_DEFAULT_WIDTH = 480;

	private static ProgressDialog loadingProgressDialog;
	private static FileItem fileItem = null;
	private static ArrayList<FileItem> audioList = null;
	private static ArrayList<FileItem> photoList = null;
	private static ArrayList<FileItem> videoList = null;
	private static ArrayList<FileItem> fileList = null;
	private static LinkedList<String> currentFolderPath = null;
	private static LinkedList<String> currentSearchFolderPath = null;
	private static DownloadCenter downloadCenter = null;

	/**
	 * These type names are not final. The static block below copies their current values into the
	 * maps, so reassigning one later does not change entries already stored.
	 */
	public static String QSYNC_FOLDER_TYPE = "QSyncFolder";
	public static String FOLDER_TYPE = "Folder";
	public static String AUDIO_TYPE = "audio";
	public static String MUSIC_TYPE = "music";
	public static String PHOTO_TYPE = "image";
	public static String VIDEO_TYPE = "video";
	public static String DOCUMENT_TYPE = "document";
	public static String ARCHIVE_TYPE = "archive";
	public static String SUBTITLE_TYPE = "text";

	public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> DOCUMENT_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();

	static AlertDialog isTheSameNASAlertDlg = null;
	public static Session selectedSession = null;
	protected static OutputDeviceInfo mOutputDeviceInfo = null;
	private static int mOutputMode = 0;
	protected static Activity mCurrentActivity = null;
	private static ChromeCastManager mCastManager = null;
	private static boolean isRememberVideoSelect = false;

	private static ArrayList<FileItem> advancedSearchPathList = new ArrayList<FileItem>();
	private static boolean advanced_search_qsirch = false;
	private static String advanced_search_keyword = "";
	private static String advanced_search_location = "";
	private static String advanced_search_fileType = "";
	private static String advanced_search_fileTypeInput = "";
	private static String advanced_search_fileSizeType = "";
	private static String advanced_search_fileSize = "";
	private static String advanced_search_fileSizeUnit = "";
	private static String advanced_search_modifydatetype = "";
	private static String advanced_search_modifydate1 = "";
	private static String advanced_search_modifydate2 = "";
	private static String advanced_search_ownerType = "";
	private static String advanced_search_owner = "";
	private static boolean isInAdvancedSearchMode = false;

	static {

		// Static initializers run in textual order, so the type-name fields declared above already
		// hold their strings here. Moving those declarations below this block would store null as
		// every map value.
		AUDIO_TYPE_LIST.put("mp3", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("m4a", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("aac", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("wav", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("flac", AUDIO_TYPE);

		PHOTO_TYPE_LIST.put("jpg", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("jpeg", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("png", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("gif", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("bmp", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("webp", PHOTO_TYPE);

		VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("avi", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mpg", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mpeg", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("ts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2ts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("wmv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("divx", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mov", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mkv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("flv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rm", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rmvb", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("vob", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m4v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("asf", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("trp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m1v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2t", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mod", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("tod", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("tp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rmp4", VIDEO_TYPE);

		// A subset of VIDEO_TYPE_LIST; an extension listed here but missing there would not be
		// treated as video by a check on the main table.
		SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
		SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);

		DOCUMENT_TYPE_LIST.put("txt", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("doc", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("docx", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("xls", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("xlsx", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("pdf", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("htm", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("html", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("ppt", DOCUMENT_TYPE);
		DOCUMENT_TYPE_LIST.put("pptx", DOCUMENT_TYPE);

		ARCHIVE_TYPE_LIST.put("7z", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("gzip", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("gz", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("zip", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("bzip2", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("bz2", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("tar", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("rar", ARCHIVE_TYPE);
		ARCHIVE_TYPE_LIST.put("tgz", ARCHIVE_TYPE);

		SUBTITLE_TYPE_LIST.put("sub", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("sst", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("son", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("srt", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("ssa", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("ass", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("smi", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("psb", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("pjs", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("stl", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("tts", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("vsf", SUBTITLE_TYPE);
		SUBTITLE_TYPE_LIST.put("zeg", SUBTITLE_TYPE);

		// Only mp4 is listed for casting. Adding a format means adding it to this array, and it
		// belongs in VIDEO_TYPE_LIST as well.
		String[] chromecast_video_extensions = {"mp4"};

		for (String item : chromecast_video_extensions) {
			CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put(item, VIDEO_TYPE);
		}

		DebugLog.log("com.zendavel.qfilehd.activity.welcomepage.common.CommonResource has been initialized!!!");
	}

	/**
	 * Calling any static method forces class initialization, so this call guarantees the type
	 * tables above are filled; the returned value carries no other meaning.
	 */
	public static boolean init() {
		return true;
	}

	private static FileItem currentPhotoItem = null;
	private static int currentAudioIndex = 0;
	private static Thread showFocusPhotoThread = null;
	private static Thread getNextPhotoThread = null;
	private static Thread getpreviousPhotoThread = null;

	private static Intent currentAudioPlayerServiceIntent = null;

	public static void setCurrentAudioPlaylistIsShown(boolean b) {
		currentAudioPlaylistIsShown = b;
	}

	public static boolean isCurrentAudioPlaylistIsShown() {
		return currentAudioPlaylistIsShown;
	}

	/**
	 * Defaults to the audio service notification until a caller sets a different ID.
	 */
	private static int currentAudioPlayerNotification = CommonResource.NOTIFICATION_AUDIO_SERVICE_ID;

	public static void setCurrentAudioPlayerNotification(int id) {
		currentAudioPlayerNotification = id;
	}

	public static int getCurrentAudioPlayerNotification() {
		return currentAudioPlayerNotification;
	}

	/**
	 * Declared after the accessors that use it. This still works because methods read the field at
	 * call time, after class initialization has set it to false.
	 */
	private static boolean currentAudioPlaylistIsShown = false;

	public static void setCurrentAudioPlayerServiceIntent(Intent currentAudioPlayerServiceIntent) {
		CommonResource.currentAudioPlayerServiceIntent = currentAudioPlayerServiceIntent;
	}

	private static DownloadServiceToken mDownloadServiceToken = null;
	private static DownloadService sDownloadService = null;
	private static AudioPlayerService sAudioPlayerService = null;
	private static AudioServiceToken mAudioServiceToken = null;
	/**
	 * Keyed by Context and holding strong references, so an entry keeps its Context alive until it
	 * is removed.
	 */
	private static HashMap<Context, AudioServiceBinder> sConnectionMap = new HashMap<Context, AudioServiceBinder>();
	private static Context mContext = null;
	private static Intent mCurrentDownloadServiceIntent = null;
	private static HashMap<Context, DownloadServiceBinder> sDownloadServiceConnectionMap = new HashMap<Context, DownloadServiceBinder>();
	private static UploadServiceToken mUploadServiceToken = null;
	private static UploadService sUploadService = null;
	private static Intent mCurrentUploadServiceIntent = null;
	private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap = new HashMap<Context, UploadServiceBinder>();

	/**
	 * Wraps the context a bind was made from, so the matching binder can later be found in the
	 * connection map by that context.
	 */
	public static class AudioServiceToken {
		ContextWrapper mWrappedContext;

		AudioServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	public static class DownloadServiceToken {
		ContextWrapper mWrappedContext;

		DownloadServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	public static class UploadServiceToken {
		ContextWrapper mWrappedContext;

		UploadServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Publishes the bound service instance in a static field and forwards each event to an
	 * optional caller callback.
	 */
	private static class AudioServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		AudioServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			// The cast throws ClassCastException if the binder did not come from
			// AudioPlayerService. The static is set before the callback runs, so the callback can
			// already read it.
			sAudioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The callback runs first and still sees the service instance. After that, playback is
			// stopped and the reference is dropped.
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			if (sAudioPlayerService != null) {
				sAudioPlayerService.stop();
			}

			sAudioPlayerService = null;
		}
	}

	private static class DownloadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		DownloadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			// Same order as the audio binder: store the service, then notify the callback. A
			// binder of another type throws ClassCastException.
			sDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The callback is notified while sDownloadService is still set; the reference is
			// cleared only afterwards.
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sDownloadService = null;
		}
	}

	private static class UploadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		UploadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			// The service is stored before the callback so the callback can use it; a foreign
			// binder type throws ClassCastException.
			sUploadService = ((UploadService.UploadServiceBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sUploadService = null;
		}
	}

	private static Uri shareDataUri = null;
	private static ArrayList<Uri> shareDataUris = null;
	private static String intentType = "";

	/**
	 * Counts are stored as display strings starting at "0", not as numbers, so arithmetic needs
	 * parsing first.
	 */
	private static String mDownloadTotalCount = "0";
	private static String mDownloadCompletedCount = "0";
	private static String mDownloadFailedCount = "0";
	private static String mDownloadIncompleteCount = "0";

	private static String mUploadTotalCount = "0";
	private static String mUploadCompletedCount = "0";
	private static String mUploadFailedCount = "0";
	private static String mUploadIncompleteCount = "0";

	private static String mAutoPhotoUploadTotalCount = "0";
	private static String mAutoPhotoUploadCompletedCount = "0";
	private static String mAutoPhotoUploadIncompleteCount = "0";
	private static float mAutoPhotoUploadAverageSpeed = 0;
	/**
	 * Plain ArrayLists with no synchronization; adding or removing listeners while another thread
	 * iterates can throw ConcurrentModificationException.
	 */
	private static List<OnDownloadListener> mOnDownloadListenerList = new ArrayList<OnDownloadListener>();
	private static List<OnUploadListener> mOnUploadListenerList = new ArrayList<OnUploadListener>();
	private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList = new ArrayList<OnAutoPhotoUploadListener>();
	private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList = new ArrayList<OnAutoPhotoUploadTransferListener>();

	/**
	 * Default column width used until a calculated value replaces it.
	 */
	private static int mCalcGridViewColumnWidth = 96;
	private static String mCurrentExtractFolderPath = "";
	private static TransferHttpServer mTransferHttpServer = null;

	/**
	 * This object is reachable only through a static final field, so its finalizer can run only
	 * once the class itself becomes unreachable. It may never run while the process is alive.
	 */
	private static final Object FINAL = new Object() {
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			DebugLog.log("com.zendavel.qfilehd.activity.welcomepage.common.CommonResource has been finalized!!!");
		}
	};
	// video resolution
	private static HashMap<Integer, VideoPlaybackProcess> mVideoPlaybackResolutionMap = new HashMap<>();


	private static Server mActiveServer = null;

}
