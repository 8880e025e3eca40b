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
import java.util.concurrent.CopyOnWriteArrayList;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.common.util.HashUtil;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.PhotoUtil;
import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.activity.onlinetranscodemanagement.OnlineTranscodeManagementActivity;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.common.component.LocalUriThumbnailDecoder;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import com.zendavel.util.HttpRequestSSLUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.net.ssl.HttpsURLConnection;
import org.apache.commons.io.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Static holder for shared app state: bitmap and file loading helpers, folder path and
 * media list state, and the start, stop and binding logic for the download, audio and
 * upload services.
 */
public class CommonResource {
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_TRY_TUTK = "connecttutk";
	/**
	 * The values 0 to 3 of this group, together with STORAGE_SIZE_LESS_THAN_CONFIG_SIZE and
	 * NO_SPACE_LEFT_ON_DEVICE below, share their values with the codes
	 * checkDownloadFolderAvailableSize returns as bare literals, so a change here must be matched
	 * there by hand.
	 */
	public static final int CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE = 0;
	public static final int CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE = 1;
	public static final String DELETE_FROM_UPLOAD_LIST = "Remove From Upload List";
	public static final String FAVORITE_DELETE_FROM_LIST = "Delete from List";
	public static final String FAVORITE_DOWNLOADING = "Downloading...";
	public static final String FAVORITE_STOP_DOWNLOADING = "Stop Downloading";
	public static final String FAVORITE_WAITING_FOR_DOWNLOAD = "Waiting for Downloading...";
	/**
	 * These format names match the suffixes getOfflineTranscodedPath appends as its own literals
	 * ("&format=mp4_360" and "&format=mp4_720"); the two places are not linked by reference, so
	 * renaming one does not update the other.
	 */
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
	/**
	 * getFullHostName appends the same suffix and checkIsMyQNAPcloud searches for it, both through
	 * their own string literals rather than through this constant.
	 */
	public static final String MYQNAPCLOUD_FULL_PATH = ".myqnapcloud.com";
	public static final int NORMAL_VIEW_MODE = 1;
	/**
	 * updateNotification posts and cancels the transfer summary with the literal 555555, which
	 * equals NOTIFICATION_TRANSFER_SUMMARY_ID, and currentAudioPlayerNotification starts out as
	 * the audio id until setCurrentAudioPlayerNotification changes it.
	 */
	public static final int NOTIFICATION_AUDIO_SERVICE_ID = 111111;
	public static final int NOTIFICATION_DOWNLOAD_SERVICE_ID = 222222;
	public static final int NOTIFICATION_QSYNC_SERVICE_ID = 444444;
	public static final int NOTIFICATION_TRANSFER_SUMMARY_ID = 555555;
	public static final int NOTIFICATION_UPLOAD_SERVICE_ID = 333333;
	public static final int NO_SPACE_LEFT_ON_DEVICE = 3;
	/**
	 * getThumbnailFromServer builds its User-Agent header from the same text written as a literal,
	 * followed by a space and QfileApplication.getVersion().
	 */
	public static final String QFILE_AGENT_NAME = "QNAP Qfile for Android";
	/**
	 * isSupportQgenieThumbnail compares firmware strings against the same value written as a
	 * literal.
	 */
	public static final String QGENIE_THUMBNAIL_SUPPORT = "3.1.1-A11";
	public static final String RENAME_FROM_UPLOAD_LIST = "Rename";
	/**
	 * videoPlaybackStartActivity passes the literal 12345, equal to this value, to
	 * startActivityForResult, so a result handler can match the request against this constant.
	 */
	public static final int REQUEST_CODE_VIDEO_STREAMING = 12345;
	public static final int SINGLE_AUDIO_MODE = 0;
	public static final int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE = 2;
	public static final int THREAD_AUDIO_PLAY_PRIORITY = 8;
	public static final int THREAD_DOWNLOAD_FAVORITE_PRIORITY = 2;
	public static final int WINDOW_DEFAULT_HEIGHT = 800;
	public static final int WINDOW_DEFAULT_WIDTH = 480;

	/**
	 * One dialog reference for the whole app: each showLoadingProgressDialog call overwrites it,
	 * so dismissLoadingProgressDialog reaches only the dialog from the latest show call.
	 */
	private static ProgressDialog loadingProgressDialog;
	private static FileItem fileItem = null;
	private static ArrayList<FileItem> audioList = null;
	private static ArrayList<FileItem> photoList = null;
	private static ArrayList<FileItem> videoList = null;
	private static ArrayList<FileItem> fileList = null;
	/**
	 * Path segments of the folder being browsed. getCurrentFolderPath joins them and is called by
	 * thumbnail, cache naming and playback code, so the list must be set before any of those run,
	 * since the join loop reads it without a null check.
	 */
	private static LinkedList<String> currentFolderPath = null;
	/**
	 * Same form as currentFolderPath, for the folder of search results; read by
	 * getCurrentSearchFolderPath.
	 */
	private static LinkedList<String> currentSearchFolderPath = null;
	private static DownloadCenter downloadCenter = null;

	/**
	 * Type tags stored as the values of the extension tables below and compared by isAudioType;
	 * isFileSizeOverLimitation checks FOLDER_TYPE to skip folders.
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

	/**
	 * Each table maps a lower-case extension without its dot to one of the type tags above, so a
	 * lookup is a membership test: a non-null get means the extension belongs to that kind.
	 * Callers such as checkFileSupportStreaming and the MediaStore helpers lower-case the
	 * extension before looking it up.
	 */
	public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> DOCUMENT_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
	/**
	 * Starts with 3gp and mp4; showVideoPlayerSelectDlg adds webm at run time once it sees an
	 * Android major version of 4 or more, so the contents depend on whether that method has run.
	 */
	public static HashMap<String, String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
	/**
	 * Filled in the static block; showVideoPlayerSelectDlg uses it to decide whether an
	 * original-resolution file can go to a cast device without checkChromecastVideoFormat.
	 */
	public static HashMap<String, String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();

	static AlertDialog isTheSameNASAlertDlg = null;
	public static Session selectedSession = null;
	/**
	 * mOutputDeviceInfo and mOutputMode only pass values between callers through their setters and
	 * getters; nothing in this class acts on them.
	 */
	protected static OutputDeviceInfo mOutputDeviceInfo = null;
	private static int mOutputMode = 0;
	protected static Activity mCurrentActivity = null;
	private static ChromeCastManager mCastManager = null;
	/**
	 * Shared by the two picker dialogs built in showVideoPlayerSelectDlg and
	 * videoPlaybackPreProcess: each resets it to false before showing, the dialog's checkbox
	 * toggles it, and the row click reads it to decide whether to save the choice in preferences.
	 */
	private static boolean isRememberVideoSelect = false;

	/**
	 * Filled by setSearchPathList with new FileItem objects built from the caller's items;
	 * getAdvancedSearchPathList hands out this live list itself.
	 */
	private static ArrayList<FileItem> advancedSearchPathList = new ArrayList<FileItem>();
	/**
	 * The advanced search fields start empty; cleanAdvancedSearchInfo sets them all back to empty
	 * except the file size, which becomes "0", and also clears the advanced_search_qsirch flag.
	 */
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

		// Runs once when the class is first initialized. The tables are plain HashMaps filled here
		// and read later from many threads; within this class only
		// SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST is written again after this point.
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

		// Extensions that, at original resolution, go to a connected cast device without the
		// checkChromecastVideoFormat step in showVideoPlayerSelectDlg; adding an entry widens that
		// direct path.
		String[] chromecast_video_extensions = {"mp4"};

		for (String item : chromecast_video_extensions) {
			CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put(item, VIDEO_TYPE);
		}

		DebugLog.log("com.zendavel.qfilehd.activity.welcomepage.common.CommonResource has been initialized!!!");
	}

	/**
	 * Calling any static method forces class initialization in Java, so this call makes the static
	 * block above run at a moment the caller chooses; it does nothing else and always returns
	 * true.
	 */
	public static boolean init() {
		return true;
	}

	/**
	 * Viewing state shared across screens: the photo being shown, the index in the audio list, and
	 * the threads that load the focused, next and previous photo.
	 */
	private static FileItem currentPhotoItem = null;
	private static int currentAudioIndex = 0;
	private static Thread showFocusPhotoThread = null;
	private static Thread getNextPhotoThread = null;
	private static Thread getpreviousPhotoThread = null;

	/**
	 * Set by bindToAudioPlayerService and used by unbindFromAudioPlayerService to stop the service
	 * once the last binding is gone; it is null before any bind and after that stop.
	 */
	private static Intent currentAudioPlayerServiceIntent = null;

	public static void setCurrentAudioPlaylistIsShown(boolean b) {
		currentAudioPlaylistIsShown = b;
	}

	public static boolean isCurrentAudioPlaylistIsShown() {
		return currentAudioPlaylistIsShown;
	}

	private static int currentAudioPlayerNotification = CommonResource.NOTIFICATION_AUDIO_SERVICE_ID;

	public static void setCurrentAudioPlayerNotification(int id) {
		currentAudioPlayerNotification = id;
	}

	public static int getCurrentAudioPlayerNotification() {
		return currentAudioPlayerNotification;
	}

	private static boolean currentAudioPlaylistIsShown = false;

	public static void setCurrentAudioPlayerServiceIntent(Intent currentAudioPlayerServiceIntent) {
		CommonResource.currentAudioPlayerServiceIntent = currentAudioPlayerServiceIntent;
	}

	/**
	 * Service binding state. Each bind call wraps a context in a new ContextWrapper, records that
	 * wrapper with its ServiceConnection in the matching map and returns a token holding the
	 * wrapper; unbind looks the wrapper up in the map, so the token from a bind call is what
	 * undoes it. The s-prefixed service fields are written by the ServiceConnection callbacks and
	 * read through the getters.
	 */
	private static DownloadServiceToken mDownloadServiceToken = null;
	private static DownloadService sDownloadService = null;
	private static AudioPlayerService sAudioPlayerService = null;
	private static AudioServiceToken mAudioServiceToken = null;
	private static HashMap<Context, AudioServiceBinder> sConnectionMap = new HashMap<Context, AudioServiceBinder>();
	/**
	 * Last context handed to a start or bind call; getAvailableCacheDir, saveFileToNas and
	 * getTranscodingFilePath read it, so they depend on a service having been started or bound
	 * first.
	 */
	private static Context mContext = null;
	private static Intent mCurrentDownloadServiceIntent = null;
	private static HashMap<Context, DownloadServiceBinder> sDownloadServiceConnectionMap = new HashMap<Context, DownloadServiceBinder>();
	private static UploadServiceToken mUploadServiceToken = null;
	private static UploadService sUploadService = null;
	private static Intent mCurrentUploadServiceIntent = null;
	private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap = new HashMap<Context, UploadServiceBinder>();

    // Keeps the context the audio service was bound with.
	public static class AudioServiceToken {
		ContextWrapper mWrappedContext;

		AudioServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

    // Keeps the context the download service was bound with.
	public static class DownloadServiceToken {
		ContextWrapper mWrappedContext;

		DownloadServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

    // Keeps the context the upload service was bound with.
	public static class UploadServiceToken {
		ContextWrapper mWrappedContext;

		UploadServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Forwards connection events to an optional caller callback. onServiceConnected stores the
	 * service before forwarding, so the callback can already call getAudioService(); the binder
	 * passed in must be an AudioPlayerService.ServiceBinder or the cast throws.
	 */
	private static class AudioServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		AudioServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			sAudioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The callback hears about the loss first, while sAudioPlayerService is still set;
			// then playback is stopped and the static reference cleared, so getAudioService()
			// returns null afterwards.
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			if (sAudioPlayerService != null) {
				sAudioPlayerService.stop();
			}

			sAudioPlayerService = null;
		}
	}

	/**
	 * Same pattern as AudioServiceBinder for the download service: the connected DownloadService
	 * is stored in sDownloadService before the callback runs, and cleared after it on disconnect.
	 */
	private static class DownloadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		DownloadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			sDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sDownloadService = null;
		}
	}

	/**
	 * Same pattern for the upload service, storing and clearing sUploadService around the
	 * callback.
	 */
	private static class UploadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		UploadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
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

	/**
	 * Data handed to the app by a share intent. The single-URI and multi-URI overloads of
	 * putSharingData each set only their own field and both overwrite intentType, so a later call
	 * of one form leaves the other form's field as it was.
	 */
	private static Uri shareDataUri = null;
	private static ArrayList<Uri> shareDataUris = null;
	private static String intentType = "";

	/**
	 * Transfer counters kept as the decimal strings handed in. The setters and
	 * hasIncompleteTransferTasks parse them with Integer.valueOf and updateNotification with
	 * Integer.parseInt, so any non-null value must be a plain integer or a NumberFormatException
	 * follows.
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
	/**
	 * Bytes per second as last reported; getAutoPhotoUploadAverageSpeed truncates it to a long and
	 * formats it with a "/s" suffix.
	 */
	private static float mAutoPhotoUploadAverageSpeed = 0;
	/**
	 * Copy-on-write lists, so listeners can be added or removed while another thread iterates.
	 */
	private static List<OnDownloadListener> mOnDownloadListenerList = new CopyOnWriteArrayList<OnDownloadListener>();
	private static List<OnUploadListener> mOnUploadListenerList = new CopyOnWriteArrayList<OnUploadListener>();
	private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList = new CopyOnWriteArrayList<OnAutoPhotoUploadListener>();
	private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList = new CopyOnWriteArrayList<OnAutoPhotoUploadTransferListener>();

	/**
	 * Side length in pixels of the square bitmapOverlay scales its result to; nothing in this
	 * class changes it, so the overlaid video thumbnails come out 96 by 96.
	 */
	private static int mCalcGridViewColumnWidth = 96;
	private static String mCurrentExtractFolderPath = "";
	/**
	 * Created on demand by startTransferHttpServer and set back to null when starting fails or the
	 * server is stopped, so a non-null value means the last start succeeded.
	 */
	private static TransferHttpServer mTransferHttpServer = null;

	/**
	 * A static field keeps this object reachable while the class is loaded, so its finalize log
	 * line can appear only once the class itself is unloaded.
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


	public static Intent getCurrentAudioPlayerServiceIntent() {
		return currentAudioPlayerServiceIntent;
	}

	public static Thread getShowFocusPhotoThread() {
		return showFocusPhotoThread;
	}

	/**
	 * Interrupts the previous focus-photo thread if it is still alive, stores the new one and
	 * starts it. The argument must be non-null and not yet started, since Thread.start throws
	 * IllegalThreadStateException on a second start; interrupt only signals the old thread, which
	 * stops where its own code checks for interruption.
	 */
	public static void setShowFocusPhotoThread(Thread showPhotoThread) {
		if (showFocusPhotoThread!=null && showFocusPhotoThread.isAlive())
		{
			showFocusPhotoThread.interrupt();
		}
		CommonResource.showFocusPhotoThread = showPhotoThread;
		showPhotoThread.start();
	}

	public static void setGetNextPhotoThread(Thread getNextPhotoThread) {
		CommonResource.getNextPhotoThread = getNextPhotoThread;
	}

	public static Thread getGetNextPhotoThread() {
		return getNextPhotoThread;
	}

	public static void setGetpreviousPhotoThread(Thread getpreviousPhotoThread) {
		CommonResource.getpreviousPhotoThread = getpreviousPhotoThread;
	}

	public static Thread getGetpreviousPhotoThread() {
		return getpreviousPhotoThread;
	}

	/**
	 * Adds "&type=thumb" to the item's path, so that path must already be a URL carrying a query
	 * string; the result is null when the fetch or the decode fails.
	 */
	public static Bitmap getBitmapFromServer(FileItem currentAudioFile) {
		String fileUrl = currentAudioFile.getPath() + "&type=thumb";
		return getBitmapFromServer(fileUrl);
	}

	/**
	 * Opens a plain URLConnection with no setConnectionInfo step, so HTTPS hosts get the
	 * platform's default certificate checks. A FileNotFound, malformed URL or other I/O error is
	 * logged and null returned; BitmapFactory also returns null for bytes it cannot decode.
	 */
	public static Bitmap getBitmapFromServer(String fileUrl) {
		URL myFileUrl = null;
		Bitmap bm = null;
		InputStream is;
		try {
			myFileUrl = new URL(fileUrl);
			URLConnection urlConnection = myFileUrl.openConnection();
			urlConnection.connect();
			is = urlConnection.getInputStream();

			bm = BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (MalformedURLException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		
		return bm;
	}

	/**
	 * Sample size 1 decodes at full resolution.
	 */
	public static ImageView getImageViewbyFile(ImageView albumImageView,
			File albumFile) {
		return getImageViewbyFile(albumImageView, albumFile, 1);
	}

	/**
	 * inSampleSize shrinks each dimension by that factor: a 4000 by 3000 file with sampleSize 4
	 * decodes to 1000 by 750, about a sixteenth of the memory. BitmapFactory treats values of 1 or
	 * less as 1 and returns null when the file is missing or not an image.
	 */
	public static Bitmap getBitmapByFile(File albumFile, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(albumFile.getAbsolutePath(),
				options);
		return bitmap;
	}

	/**
	 * Same decode as getBitmapByFile, then sets the result on the given view and returns that same
	 * view rather than a new one.
	 */
	public static ImageView getImageViewbyFile(ImageView albumImageView,
			File albumFile, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeFile(albumFile.getAbsolutePath(),
				options);
		albumImageView.setImageBitmap(bm);
		return albumImageView;
	}

	/**
	 * Decodes at full size, then turns a landscape bitmap 90 degrees clockwise so it fills a
	 * portrait view: a 1600 by 1200 image becomes 1200 by 1600, while a square or portrait image
	 * is left unrotated.
	 */
	public static ImageView getFullImageViewbyFile(ImageView albumImageView,
			File albumFile) {
		Bitmap bm = BitmapFactory.decodeFile(albumFile.getAbsolutePath());

		int width = bm.getWidth();
		int height = bm.getHeight();
		DebugLog.log("width: " + bm.getWidth());
		DebugLog.log("height: " + bm.getHeight());

		Matrix matrix = new Matrix();
		if (width > height)
			matrix.setRotate(90);

		bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

		albumImageView.setImageBitmap(bm);
		return albumImageView;
	}

	/**
	 * Streams the URL body into a sibling file with a "temp" suffix and moves it onto downloadFile
	 * only after the whole body is written, so a broken transfer never leaves a partial file under
	 * the final name. Errors are logged, and downloadFile is returned either way, so callers must
	 * check that it exists.
	 */
	public static File getFileFromServer(File downloadFile, String fileUrl) {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);
			URLConnection urlConnection = myFileUrl.openConnection();
			urlConnection.connect();

			DebugLog.log("ready to get file length");

			// getContentLength returns -1 when the server sends no length; the value is only
			// logged here.
			int fileLength = urlConnection.getContentLength();

			DebugLog.log("file length:" + fileLength);

			InputStream is;
			// Download into a temporary file first, then move it into place
			File tempFile = new File(downloadFile.getAbsoluteFile() + "temp");
			is = urlConnection.getInputStream();
			FileOutputStream downloadingOutputStream = new FileOutputStream(tempFile);
			byte data[] = new byte[8192];
			int numread;
			while ((numread = is.read(data)) > 0) {
				downloadingOutputStream.write(data, 0, numread);
			}
			
			downloadingOutputStream.flush();
			downloadingOutputStream.close();

			// Commons IO moveFile throws FileExistsException, an IOException caught below, when
			// downloadFile already exists, so the target must be absent for the move to happen.
			FileUtils.moveFile(tempFile, downloadFile);
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (MalformedURLException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		return downloadFile;
	}

	public static File getSmallAlbumFileFromServer(File downloadFile,
			FileItem serverFile) {
		// Requests the server's small thumbnail; as with getBitmapFromServer, the item's path must
		// already carry a query string for the "&" to be valid.
		String photoUrl = serverFile.getPath() + "&type=thumb&size=s100";
		return getFileFromServer(downloadFile, photoUrl);
	}

	public static void setFileItem(FileItem fileItem) {
		CommonResource.fileItem = fileItem;
	}

	public static FileItem getFileItem() {
		return fileItem;
	}

	public static void setCurrentFolderPath(LinkedList<String> currentFolderPath) {
		CommonResource.currentFolderPath = currentFolderPath;
	}

	public static LinkedList<String> getCurrentFolderPathLinkedList() {
		return currentFolderPath;
	}

	/**
	 * Concatenates the segments with no separator, so each segment carries its own slash:
	 * ["/Public", "/Photos"] gives "/Public/Photos", and an empty list gives "".
	 */
	public static String getCurrentFolderPath() {
		String currentPath = "";
		for (String path : currentFolderPath) {
			currentPath = currentPath + path;
		}
		return currentPath;
	}

	public static void setCurrentSearchFolderPath(
			LinkedList<String> currentFolderPath) {
		CommonResource.currentSearchFolderPath = currentFolderPath;
	}

	public static LinkedList<String> getCurrentSearchFolderPathLinkedList() {
		return currentSearchFolderPath;
	}

	/**
	 * Same join as getCurrentFolderPath over the search path segments, with the same requirement
	 * that the list was set first.
	 */
	public static String getCurrentSearchFolderPath() {
		String currentPath = "";
		for (String path : currentSearchFolderPath) {
			currentPath = currentPath + path;
		}
		return currentPath;
	}

	public static void setCurrentAudioIndex(int currentAudioIndex) {
		CommonResource.currentAudioIndex = currentAudioIndex;
	}

	public static int getCurrentAudioIndex() {
		return CommonResource.currentAudioIndex;
	}

	public static void setCurrentPhotoItem(FileItem currentPhotoItem) {
		CommonResource.currentPhotoItem = currentPhotoItem;
	}

	public static FileItem getCurrentPhotoItem() {
		return currentPhotoItem;
	}

	public static void setAudioList(ArrayList<FileItem> audioList) {
		CommonResource.audioList = audioList;
	}

	public static ArrayList<FileItem> getAudioList() {
		return audioList;
	}

	public static void setPhotoList(ArrayList<FileItem> photoList) {
		CommonResource.photoList = photoList;
	}

	public static ArrayList<FileItem> getPhotoList() {
		return photoList;
	}

	public static void setVideoList(ArrayList<FileItem> videoList) {
		CommonResource.videoList = videoList;
	}

	public static ArrayList<FileItem> getVideoList() {
		return videoList;
	}

	public static void setFileList(ArrayList<FileItem> fileList) {
		CommonResource.fileList = fileList;
	}

	public static ArrayList<FileItem> getFileList() {
		return fileList;
	}

	public static void setDownloadFavoriteListActivity(DownloadCenter downloadFavoriteList) {
		CommonResource.downloadCenter = downloadFavoriteList;
	}

	public static DownloadCenter getDownloadFavoriteListActivity() {
		return CommonResource.downloadCenter;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or a removed card
	 * returns false.
	 */
	public static boolean isExternalStorageExist() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	/**
	 * Free bytes on primary external storage: block size times available blocks, both held in long
	 * before the multiply, so 4096-byte blocks times 2,000,000 free blocks give 8,192,000,000 with
	 * no int overflow. The int getters are deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static long getExternalFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long freeSpace = blockSize * availableBlocks;
		return freeSpace;
	}

	/**
	 * Requests the file through get_file_api.php only to read its Content-Length header; the body
	 * is not read. Returns 0 when any exception is caught and -1 when the server sends no length.
	 * getSSL() supplies the scheme prefix, as in getThumbnailFromServer, and HTTPS connections get
	 * the server's certificate handling through setConnectionInfo before connect.
	 */
	public static long getServerFileSize(Session session, FileItem downloadFile) {
		long totalFileLengthBytes = 0;
		URL myFileUrl = null;
		String destUrl = session.getSSL() + session.getServerHost()
				+ "/MSV2/api/get_file_api.php?sid=" + session.getSid() + "&f="
				+ downloadFile.getPath() + "&from=gphone";
		try {
			myFileUrl = new URL(destUrl);
			URLConnection urlConnection = myFileUrl.openConnection();
			if (urlConnection instanceof HttpsURLConnection) {
				setConnectionInfo((HttpsURLConnection) urlConnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
			}
			urlConnection.connect();

			DebugLog.log("ready to get file length");

			totalFileLengthBytes = urlConnection.getContentLength();

			DebugLog.log("file length: " + totalFileLengthBytes);
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (MalformedURLException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		return totalFileLengthBytes;
	}

	/**
	 * Show loading progress dialog.
	 *
	 * @param context
	 *            the context
	 */
	public static void showLoadingProgressDialog(final Context context) {
		// Indeterminate and not cancelable, so the user cannot back out of it; the caller must
		// close it with dismissLoadingProgressDialog.
		loadingProgressDialog = ProgressDialog.show(context, null,
				context.getResources().getString(R.string.loading), true,
				false);
	}
	/**
	 * Lets the caller choose whether the spinner is indeterminate and whether back cancels it;
	 * like the plain overload, it replaces the stored dialog reference.
	 */
	public static void showLoadingProgressDialog(final Context context, boolean isIndeterminate, boolean isCancelable) {
		loadingProgressDialog = ProgressDialog.show(context, null,
				context.getResources().getString(R.string.loading), isIndeterminate,
				isCancelable);
	}

	/**
	 * Dismiss loading progress dialog.
	 */
	public static void dismissLoadingProgressDialog() {
		// isShowing keeps this from dismissing a dialog that is already gone; the field keeps its
		// reference afterwards, so repeat calls are no-ops until the next show.
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
			loadingProgressDialog.dismiss();
		}
	}

	public static DownloadService getDownloadService() {
		return sDownloadService;
	}

	/**
	 * Binds through the application context, so the binding is not tied to the activity's
	 * lifetime. bindToDownloadService sets mContext to the application context, and the next line
	 * then replaces it with the activity.
	 */
	public static void startDownloadService(Activity context) {
		mDownloadServiceToken = CommonResource.bindToDownloadService(context.getApplicationContext());
		mContext = context;
	}

	/**
	 * Goes through unbindFromDownloadService, which also stops the service when this was the last
	 * binding.
	 */
	public static void stopDownloadService() {
		CommonResource.unbindFromDownloadService(mDownloadServiceToken);
	}

	/**
	 * Unbinds the saved token's connection, empties the whole connection map and stops the
	 * service, whatever other bindings exist. Because the map is cleared, a later unbind with any
	 * other token finds nothing and returns after logging. sDownloadService is nulled even when
	 * the saved intent or wrapped context was missing.
	 */
	public static void forceStopDownloadService() {
		if (mDownloadServiceToken == null) {
			DebugLog.logE("Trying to unbind with null token");
			return;
		}

		if (mCurrentDownloadServiceIntent != null && mDownloadServiceToken.mWrappedContext != null) {
			if (sDownloadServiceConnectionMap != null && sDownloadServiceConnectionMap.size() > 0) {
				DownloadServiceBinder sb = sDownloadServiceConnectionMap.remove(mDownloadServiceToken.mWrappedContext);
				if (sb != null)
					mDownloadServiceToken.mWrappedContext.unbindService(sb);
				sDownloadServiceConnectionMap.clear();
			}
			mDownloadServiceToken.mWrappedContext.stopService(mCurrentDownloadServiceIntent);
			mCurrentDownloadServiceIntent = null;
		}
		DebugLog.log("sDownloadService = null");
		sDownloadService = null;
	}

	public static DownloadServiceToken bindToDownloadService(Context context) {
		return bindToDownloadService(context, null);
	}

	/**
	 * Starts the service before binding so it keeps running while no one is bound, until
	 * stopService runs. Flags 0 leave out BIND_AUTO_CREATE, so the bind depends on that start. On
	 * success the wrapper and binder go into sDownloadServiceConnectionMap and a token for the
	 * wrapper is returned; on failure null is returned and nothing is recorded.
	 */
	public static DownloadServiceToken bindToDownloadService(
			Context context, ServiceConnection callback) {
		Context realActivity = context.getApplicationContext();
		if (realActivity == null) {
			realActivity = context;
		}
		mContext = context;
		ContextWrapper cw = new ContextWrapper(realActivity);
		try {
			mCurrentDownloadServiceIntent = new Intent(cw, Class.forName("com.zendavel.qfilehd.service.DownloadService"));
		} catch (ClassNotFoundException e) {
			DebugLog.log(e);
		}
		cw.startService(mCurrentDownloadServiceIntent);
		DownloadServiceBinder sb = new DownloadServiceBinder(callback);

		try {
			if (cw.bindService(new Intent().setClass(cw, Class.forName("com.zendavel.qfilehd.service.DownloadService")),
					sb, 0)) {
				sDownloadServiceConnectionMap.put(cw, sb);
				return new DownloadServiceToken(cw);
			}
		} catch (ClassNotFoundException e) {
			DebugLog.log(e);
		}

		DebugLog.logE("Failed to bind to service");
		return null;
	}

	/**
	 * Delegates to unbindDownloadService, which only unbinds: unlike
	 * unbindFromDownloadService(token), it never stops the service or clears sDownloadService,
	 * even when the last binding goes.
	 */
	public static void unbindFromDownloadService() {
		CommonResource.unbindDownloadService(mDownloadServiceToken);
	}

	/**
	 * Removes the token's entry from the map and unbinds it; a null token or one already removed
	 * is logged and ignored, so calling it twice is harmless.
	 */
	public static void unbindDownloadService(DownloadServiceToken token) {
		if (token == null) {
			DebugLog.logE("Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		DownloadServiceBinder sb = sDownloadServiceConnectionMap.remove(cw);

		if (sb == null) {
			DebugLog.log("Trying to unbind for unknown Context");
			return;
		}

		cw.unbindService(sb);
	}

	/**
	 * Unbinds the token's connection and, when the map is then empty, stops the started service
	 * and clears sDownloadService, so a fresh bind is needed before getDownloadService returns a
	 * service again.
	 */
	public static void unbindFromDownloadService(DownloadServiceToken token) {
		if (token == null) {
			DebugLog.logE("Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		DownloadServiceBinder sb = sDownloadServiceConnectionMap.remove(cw);

		if (sb == null) {
			DebugLog.logE("Trying to unbind for unknown Context");
			return;
		}

		cw.unbindService(sb);
		if (sDownloadServiceConnectionMap.isEmpty()) {
			if (mCurrentDownloadServiceIntent != null) {
				cw.stopService(mCurrentDownloadServiceIntent);
				mCurrentDownloadServiceIntent = null;
			}
			sDownloadService = null;
		}
	}

	public static AudioPlayerService getAudioService() {
		return sAudioPlayerService;
	}

	/**
	 * Binds through the activity itself, with no callback, and keeps the token for
	 * stopAudioService.
	 */
	public static void startAudioService(Activity context) {
		mAudioServiceToken = CommonResource.bindToAudioPlayerService(context, null);
	}

	public static void stopAudioService() {
		CommonResource.unbindFromAudioPlayerService(mAudioServiceToken);
	}

	public static AudioServiceToken bindToAudioPlayerService(Activity context) {
		return bindToAudioPlayerService(context, null);
	}

	/**
	 * Binds through the parent activity when the given one is embedded in another, else through
	 * the activity itself, not the application context, so the binding belongs to that activity.
	 * As for the download service, startService runs before a bind with flags 0. Unlike the other
	 * bind methods, failure returns null without a log line.
	 */
	public static AudioServiceToken bindToAudioPlayerService(
			Activity context, ServiceConnection callback) {
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		currentAudioPlayerServiceIntent = new Intent(cw, AudioPlayerService.class);
		cw.startService(currentAudioPlayerServiceIntent);
		AudioServiceBinder sb = new AudioServiceBinder(callback);

		if (cw.bindService((new Intent()).setClass(cw, AudioPlayerService.class), sb, 0)) {
			sConnectionMap.put(cw, sb);
			return new AudioServiceToken(cw);
		}
		return null;
	}

	/**
	 * When this removes the last binding, playback is stopped and the service reset before
	 * stopService, and both static references are cleared so getAudioService returns null. The
	 * stop and reset are skipped when the service never connected.
	 */
	public static void unbindFromAudioPlayerService(AudioServiceToken token) {
		if (token == null) {
			DebugLog.log("Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		AudioServiceBinder sb = sConnectionMap.remove(cw);

		if (sb == null) {
			DebugLog.log("Trying to unbind for unknown Context");
			return;
		}

		DebugLog.log("unbindFromAudioPlayerService unbindService");
		cw.unbindService(sb);
		if (sConnectionMap.isEmpty()) {
			if (currentAudioPlayerServiceIntent != null) {
				if (sAudioPlayerService != null) {
					sAudioPlayerService.stop();
					sAudioPlayerService.resetAll();
				}
				cw.stopService(currentAudioPlayerServiceIntent);
				DebugLog.log("unbindFromAudioPlayerService stopService");
			}
			currentAudioPlayerServiceIntent = null;
			sAudioPlayerService = null;
		}
	}

	/**
	 * Copies the list so later edits by the caller do not change the queue, then clears the queue,
	 * switches output, clears it again, queues the copy, records the server id and plays
	 * currentItem. A null or empty list returns at once, and when no audio service is bound
	 * nothing plays and an error is logged, so a bind must have completed first.
	 */
	public static void playbackSongList(ArrayList<FileItem> listFile, FileItem currentItem, boolean isChromecastMode, String serverId) {
		if (listFile == null || listFile.size() == 0)
			return;
		ArrayList<FileItem> playlist = new ArrayList<FileItem>();
		playlist.addAll(listFile);
		if (sAudioPlayerService != null) {
			sAudioPlayerService.clearPlaylist();
			// 4: Google Cast output, 0: default output
			int outputMode = isChromecastMode ? 4 : 0;
			sAudioPlayerService.switchOutputMode(outputMode, null);
			sAudioPlayerService.clearPlaylist();
			sAudioPlayerService.enqueue(playlist, 2);
			sAudioPlayerService.setServerId(serverId);
			if (playlist.size() > 0)
				sAudioPlayerService.play(currentItem);
		} else {
			DebugLog.logE("Audio Player service is null");
		}
	}

	/**
	 * Leaves the service bound and running; it only stops playback, empties the queue and hides
	 * the notification.
	 */
	public static void stopCurrentAudioPlay() {
		if (sAudioPlayerService != null) {
			sAudioPlayerService.stop();
			sAudioPlayerService.clearPlaylist();
			sAudioPlayerService.hideNotificationBar();
		}
	}

	public static UploadService getUploadService() {
		return sUploadService;
	}

	/**
	 * Unlike startDownloadService, mContext ends up as the application context here, since both
	 * the bind call and this line use it.
	 */
	public static void startUploadService(Context context) {
		mUploadServiceToken = CommonResource.bindToUploadService(context.getApplicationContext());
		mContext = context.getApplicationContext();
	}

	public static void stopUploadService() {
		CommonResource.unbindFromUploadService(mUploadServiceToken);
	}

	/**
	 * Mirrors forceStopDownloadService: unbinds the saved token, clears the whole map, stops the
	 * service and nulls sUploadService.
	 */
	public static void forceStopUploadService() {
		if (mUploadServiceToken == null) {
			DebugLog.logE("Trying to unbind with null token");
			return;
		}

		if (mCurrentUploadServiceIntent != null && mUploadServiceToken.mWrappedContext != null) {
			if (sUploadServiceConnectionMap != null && sUploadServiceConnectionMap.size() > 0) {
				UploadServiceBinder sb = sUploadServiceConnectionMap.remove(mUploadServiceToken.mWrappedContext);
				if (sb != null)
					mUploadServiceToken.mWrappedContext.unbindService(sb);
				sUploadServiceConnectionMap.clear();
			}
			mUploadServiceToken.mWrappedContext.stopService(mCurrentUploadServiceIntent);
			mCurrentUploadServiceIntent = null;
		}
		DebugLog.log("sUploadService = null");
		sUploadService = null;
	}

	public static UploadServiceToken bindToUploadService(Context context) {
        return bindToUploadService(context, null);
    }
    
    /**
     * Same start-then-bind sequence as bindToDownloadService, preferring the application context
     * and binding with flags 0; the result is null when the class cannot be found or the bind
     * fails.
     */
    public static UploadServiceToken bindToUploadService(Context context, ServiceConnection callback) {
    	Context realActivity = context.getApplicationContext();
        if (realActivity == null) {
            realActivity = context;
        }
        mContext = context;
        ContextWrapper cw = new ContextWrapper(realActivity);
        
        try{
        	mCurrentUploadServiceIntent = new Intent(cw, Class.forName("com.zendavel.qfilehd.service.UploadService"));
        } catch (ClassNotFoundException e) {
            DebugLog.log(e);
        }
        cw.startService(mCurrentUploadServiceIntent);

        UploadServiceBinder binder = new UploadServiceBinder(callback);
        try{
        	if (cw.bindService(new Intent().setClass(cw, Class.forName("com.zendavel.qfilehd.service.UploadService")), binder, 0)){
	            sUploadServiceConnectionMap.put(cw, binder);
	            return new UploadServiceToken(cw);
	        }
        } catch (ClassNotFoundException e) {
            DebugLog.log(e);
        }

        DebugLog.logE("Failed to bind to service");
        return null;
         
    }

    /**
     * Only unbinds; the service keeps running and sUploadService keeps its value even when no
     * binding is left.
     */
    public static void unbindFromUploadService() {
    	unbindUploadService(mUploadServiceToken);
    }
    
    /**
     * Null or unknown tokens are logged and ignored, so a second call with the same token does
     * nothing.
     */
    public static void unbindUploadService(UploadServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        UploadServiceBinder binder = sUploadServiceConnectionMap
                .remove(cw);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        } else {
            cw.unbindService(binder);
        }
    }

    /**
     * Unbinds and, when the map is then empty, stops the service and clears both the saved intent
     * and sUploadService.
     */
    public static void unbindFromUploadService(UploadServiceToken token) {
    	if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        UploadServiceBinder binder = sUploadServiceConnectionMap.remove(cw);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        } else {
            cw.unbindService(binder);
        	
        	if (sUploadServiceConnectionMap.isEmpty()) {
	            // last binding is gone, so stop the service
                if (mCurrentUploadServiceIntent != null) {
                    cw.stopService(mCurrentUploadServiceIntent);
                    mCurrentUploadServiceIntent = null;
                }
                DebugLog.log("sUploadService = null");
	            sUploadService = null;
	        }
        }
    }
    
    /**
     * Returns null until a service start or bind has saved mContext.
     */
    public static File getAvailableCacheDir(){
        File dir = null;
        if(mContext != null){
            dir = mContext.getExternalCacheDir();

            if(dir==null){ // might be null if not available
                dir = mContext.getCacheDir();
            }
        }

        return dir; 
    }

    /**
     * Makes sure a thumbnail exists through getThumbnail, then decodes the cache file named from
     * getCachePhotoThumbName through PhotoUtil.decodeImageBitmap with size for both sides, and
     * rotates it by its EXIF tag. Returns null when getThumbnail fails, when no cache directory is
     * available or when the cache file is absent.
     */
    public static Bitmap getBitmapPhotoThumbnail(Session session, FileItem photoFile, int size){

        Bitmap bitmapThumbnail = null;

        if(getThumbnail(session, photoFile, size)) {
			File currentCachePhotoFile = null;

			File cacheDir = getAvailableCacheDir();
			if (cacheDir != null) {
				String CacheImageName = getCachePhotoThumbName(session, photoFile);
				currentCachePhotoFile = new File(cacheDir, thumbnailFileNameGenerator(CacheImageName) + ".thumb");
			}

			if (currentCachePhotoFile != null && currentCachePhotoFile.exists())
				bitmapThumbnail = rotationPhoto(PhotoUtil.decodeImageBitmap(currentCachePhotoFile.getPath(), size, size), currentCachePhotoFile);
		}
        return bitmapThumbnail;
    }
    
    /**
     * Returns true when a file is available for the thumbnail. A size that does not parse as a
     * long ends the call with false before any network use. Local items use their own path; remote
     * items use a cache file named by hashing getCachePhotoThumbName plus ".thumb", downloaded
     * from the server only when it is missing.
     */
    private static boolean getThumbnail(Session session, FileItem photoFile, int size){
        
        DebugLog.log("photoFile name: " + photoFile.getName());
        DebugLog.log("photoFile size: " + photoFile.getSize());
    	
		long totalFileSize = 0;

		try {
			totalFileSize = Long.parseLong(photoFile.getSize());
		} catch (Exception e) {
			DebugLog.log(e);
			return false;
		}

		File currentCachePhotoFile = null;

		if (photoFile.isLocalFile()) {
			// Directly read file.
			currentCachePhotoFile = new File(photoFile.getPath());
		} else {
			File cacheDir = getAvailableCacheDir();
			if (cacheDir != null) {
				String CacheImageName = getCachePhotoThumbName(session, photoFile);
				currentCachePhotoFile = new File(cacheDir, thumbnailFileNameGenerator(CacheImageName) + ".thumb");
			}

			if (currentCachePhotoFile == null || !currentCachePhotoFile.exists()) {
				// Download the image if cache not exists.
				try {
					// Any exception during the download means no thumbnail, and the method reports
					// false.
					currentCachePhotoFile = getThumbnailFromServer(session, currentCachePhotoFile, photoFile, size, totalFileSize);
				} catch (Exception e) {
					DebugLog.log(e);
					return false;
				}

				// File.deleteOnExit only registers the file for removal when the VM exits
				// normally, so the download stays usable as cache for the rest of the process.
				if (currentCachePhotoFile != null) {
					currentCachePhotoFile.deleteOnExit();
				}
			}
		}
        
        return currentCachePhotoFile != null;
    }

    /**
     * Static synchronized locks on the class, so only one thumbnail download runs at a time across
     * all callers. The body goes to a ".temp" file beside destFile and is renamed onto destFile
     * only when Content-Length is positive and equals the bytes read; otherwise destFile is
     * deleted and null returned.
     */
    private static synchronized File getThumbnailFromServer(Session session, File destFile,
                                                    FileItem downloadFile, int size, long totalFileSize) {

        DebugLog.log("downloadFile: path = " + downloadFile.getPath() + ", name = " + downloadFile.getName());

        HttpURLConnection urlConn = null;
        String fileUrl;

        InputStream is = null;
        FileOutputStream fos = null;
        File tempFile = null;

        try {
            String downloadFilePath;

            // Items found by search carry the folder they live in; others are taken to be in the
            // folder being browsed.
            if (downloadFile.getSearchPath() == null) {
                downloadFilePath = replaceBlank(URLEncoder.encode(getCurrentFolderPath(), "UTF-8"));
            } else {
                downloadFilePath = replaceBlank(URLEncoder.encode(downloadFile.getSearchPath(), "UTF-8"));
            }

            String downloadFileName = replaceBlank(URLEncoder.encode(downloadFile.getName(), "UTF-8"));

            // The Qsync session id is sent when it is non-empty; otherwise the normal session id
            // is used.
            fileUrl = session.getSSL()
                    + session.getServerHost()
                    + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid="
                    + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
                    + "&path=" + downloadFilePath + "&name=" + downloadFileName + "&size=" + size;

            // the session id is masked in the log
            DebugLog.log("fileUrl = " + fileUrl.replaceAll("sid=[^&]*", "sid=***"));

            if (session.getSSL().equals("http://")) {
                urlConn = (HttpURLConnection) new URL(fileUrl).openConnection();
            } else {
                urlConn = (HttpsURLConnection) new URL(fileUrl).openConnection();
                setConnectionInfo((HttpsURLConnection) urlConn, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
            }

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);

            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
            // Read timeout 15 seconds and connect timeout 10 seconds; either expiry throws an
            // IOException that the catch below handles.
            urlConn.setReadTimeout(15000);
            urlConn.setConnectTimeout(10000);
            urlConn.setRequestProperty("Connection", "close");
            urlConn.setRequestProperty("Charset", "UTF-8");
            is = urlConn.getInputStream();

            // Same hashed name as the cache file, so the temp file sits next to it and differs
            // only by its ".temp" suffix.
            String tempFileName =
                    CommonResource.thumbnailFileNameGenerator(CommonResource.getCachePhotoThumbName(session, downloadFile));

            DebugLog.log("tempFileName: " + tempFileName);

            tempFile = new File(destFile.getParent(), tempFileName + ".temp");
            fos = new FileOutputStream(tempFile);

            DebugLog.log("start downloading thumbnail...");
            int numread;
            byte buf[] = new byte[8192];
            int numtotalread = 0;

            while ((numread = is.read(buf)) > 0) {
                numtotalread += numread;
                DebugLog.log("total read: " + numtotalread + " bytes");
                fos.write(buf, 0, numread);
            }
            fos.flush();

            int contentLength = urlConn.getContentLength();
            DebugLog.log("contentLength: " + contentLength);
            DebugLog.log("numtotalread: " + numtotalread);

            // Example: a 5,120-byte body with Content-Length 5120 is kept; a response sent without
            // a length (getContentLength gives -1) or cut short is discarded, so only complete
            // thumbnails reach the cache from this method.
            if (contentLength > 0 && numtotalread == contentLength) {
                tempFile.renameTo(destFile);
            } else {
                destFile.delete();
                destFile = null;
            }
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
            destFile.delete();
            destFile = null;
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            destFile.delete();
            destFile = null;
        } catch (IOException e) {
            DebugLog.log(e);
            destFile.delete();
            destFile = null;
        } finally {
            try {
                // After a successful rename the temp name no longer exists, so this only removes
                // leftovers from failed or rejected downloads.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        return destFile;
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+" and a literal plus becomes "%2B".
     * Replacing "+" with "%20" therefore touches only encoded spaces: "a b+c" encodes to "a+b%2Bc"
     * and leaves here as "a%20b%2Bc".
     */
    private static String replaceBlank(String instr) {
        String output = instr;
        if (instr.contains("+")) {
            output = instr.replace("+", "%20");
        }
        return output;
    }

    /**
     * Rotates the bitmap according to the EXIF orientation of the file and saves the result back to it.
     * @param bm bitmap decoded from the file
     * @param file photo file
     * @return bitmap
     */
    public static Bitmap rotationPhoto(Bitmap bm, File file){
    	// A file whose EXIF cannot be read comes back with the bitmap unchanged.
    	ExifInterface ei = null;
    	try{
    		ei = new ExifInterface(file.getPath());	
    	}
    	catch(IOException e){
    		DebugLog.log(e);
    		return bm;
    	}
        // -1 is the fallback when the tag is missing; like every value other than the 90 and 270
        // cases, it leaves the bitmap as it is, so 180-degree and mirrored orientations are not
        // changed here.
        int tag = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        
        if(tag == ExifInterface.ORIENTATION_ROTATE_90){
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            // The rotated bitmap is written back over the file, and Bitmap.compress writes no
            // EXIF, so a later call on the same file finds no orientation tag and does not rotate
            // it a second time.
            bm = Bitmap.createBitmap(bm, 0,0,bm.getWidth(), bm.getHeight(), matrix, true);
           saveFile(file,bm);
        }
        else if(tag == ExifInterface.ORIENTATION_ROTATE_270){
            Matrix matrix = new Matrix();
            matrix.setRotate(-90);
            bm = Bitmap.createBitmap(bm, 0,0,bm.getWidth(), bm.getHeight(), matrix, true);
            saveFile(file,bm);
        }
        
        return bm;
    }
    /**
     * Writes JPEG at quality 100 whatever the original format was; errors are only logged.
     */
    private static void saveFile(File file,Bitmap bm){
             try {
                 FileOutputStream out = new FileOutputStream(file);
                 bm.compress(Bitmap.CompressFormat.JPEG, 100, out); 
                 out.close();
             } catch (Exception e) {
                 DebugLog.log(e);
             }
         
         
     }

    /**
     * Unlike hasAvailableSize, the limit comes from the index argument rather than the saved
     * preference, and free space on the volume plays no part in the result. It returns false only
     * when the limit is non-zero and adjustSize plus the folder's current size exceeds it: with a
     * limit of 1,000,000,000, a folder of 900,000,000 and a 200,000,000-byte file, the sum
     * 1,100,000,000 fails.
     */
    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context ct, long adjustSize, int index) {

        File path = new File(SystemConfig.getDownloadPath(ct));
        
        if(path!= null && path.exists()){

            String[] Size_text = ct.getResources().getStringArray(R.array.limit_value);
            // Entries of R.array.limit_value must parse as longs, and index must lie inside the
            // array.
            long configavailable = Long.parseLong(Size_text[index]);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long localFolderAvailable = blockSize * availableBlocks;
            long pathSize = 0;
            try {
                pathSize = FileSizeConvert.getFileListSize(path);
            } catch (Exception e) {
                DebugLog.log(e);
            }
            if(adjustSize + pathSize > configavailable && configavailable!=0){
                DebugLog.log("adjustSize: " + adjustSize + ", pathSize: " + pathSize +", configavailable: " +configavailable);
                return false;
            }
            else {
                return true;
            }
        }
        else{
            return true;
        }
    }

    /**
     * Returns true when the file must not be downloaded: either hasAvailableSize rejects it and
     * shows its own toast, or the storage cannot hold a file that large. The size string must
     * parse as a long. Because of the short-circuit, the size probe only runs when space is
     * available.
     */
    public static boolean checkFile(Context ct,FileItem fileItem){

        return !hasAvailableSize(ct, fileItem.getName(), Long.parseLong(fileItem.getSize())) || isFileSizeOverLimitation(ct, fileItem);
    }
    /**
     * The limit comes from the folder_size preference used as an index into R.array.limit_value,
     * where 0 means unlimited; available is the smaller of that limit and the volume's free space.
     * Every false result also posts a toast through runOnUiThread, so ct must be an Activity.
     */
    public static boolean hasAvailableSize(final Context ct, String file_name, long adjust_file_size) {

        File path = new File(SystemConfig.getDownloadPath(ct));

        String[] Size_text = ct.getResources().getStringArray(R.array.limit_value);

        SharedPreferences settings = ct.getSharedPreferences("qfile_preferences", 0);
        int index = settings.getInt("folder_size", 0);
        long configAvailable = Long.parseLong(Size_text[index]);

        if(path!= null && path.exists()){

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long localFolderAvailable = blockSize * availableBlocks;

            // a configured limit of 0 means unlimited
            long available;
            if(configAvailable == 0L){
                available = localFolderAvailable;
            }
            else if(configAvailable < localFolderAvailable){
                available = configAvailable;
            }
            else {
                available = localFolderAvailable;
            }

            long pathSize = 0;
            try {
                pathSize = org.talraren.util.FileSizeConvert.getFileSize(path);
            } catch (Exception e) {
                DebugLog.log(e);
            }

            if(file_name == null)
            	file_name = "";
            
            if(configAvailable!=0) { // not unlimited
                // When the limit is larger than the free space, only the new file is compared with
                // free space: limit 5 GB, free 2 GB and a 3 GB file fail whatever the folder
                // already holds. Otherwise the folder's size counts too: limit 1 GB, free 10 GB,
                // folder 800 MB and a 300 MB file make 1.1 GB and fail.
                if(configAvailable > localFolderAvailable){
                    if(adjust_file_size > available){
                    	final String ms_file_name = file_name;
                    	((Activity)ct).runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                    	Toast.makeText(ct, ms_file_name + " " + ct.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
							}
						});                    	
                        return false;
                    }
                }
                else
                {
                    if((adjust_file_size + pathSize) > available){
                    	final String ms_file_name = file_name;
                    	((Activity)ct).runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                    	Toast.makeText(ct, ms_file_name + " " + ct.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
							}
						});
                        return false;
                    }
                }
            }
            else if(adjust_file_size > available){
            	final String ms_file_name = file_name;
            	((Activity)ct).runOnUiThread(new Runnable() {
					@Override
					public void run() {
                    	Toast.makeText(ct, ms_file_name + " " + ct.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
					}
				});
                return false;
            }
        }
        else{
        	((Activity)ct).runOnUiThread(new Runnable() {
				@Override
				public void run() {
                	Toast.makeText(ct, ct.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
				}
			});
        	return false;

        }

        return true;
    }

	/**
	 * Only non-folder items of 2147483648 bytes (2 GiB) or more are probed, and the probe decides:
	 * it creates a test file in the download folder, seeks to size minus one and writes a single
	 * byte. If that works the file fits and the result is false; any failure, such as a file
	 * system whose largest file is smaller, leaves true and shows a toast. Null arguments give
	 * false.
	 */
	public static boolean isFileSizeOverLimitation(final Context context, final FileItem fileItem) {
		boolean overLimitation = false;

		if (context != null && fileItem != null) {
			if (fileItem.getType().equals(FOLDER_TYPE) == false) {
				long fileSize = Long.parseLong(fileItem.getSize());
				if (fileSize >= 2147483648L) {
					RandomAccessFile r = null;
					String testFileName = SystemConfig.getDownloadPath(context) + "fileSizeOverLimitation";
					overLimitation = true;
					// Try to allocate a file of the same size to see whether the storage supports it
					try {
						// Mode "rws" writes content and metadata through to storage on each
						// update.
						r = new RandomAccessFile(testFileName, "rws");
						r.seek(fileSize - 1);
						r.writeByte(255);
						r.close();
						overLimitation = false;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The test file is removed whether or not the write worked.
						final File file = new File(testFileName);
						file.delete();
					}

					if (overLimitation) {
						try {
							// Toast needs a Looper on the thread that creates it, so a new thread
							// prepares its own Looper and loops to display the message, which lets
							// this method be called from threads without one.
							Thread varThread = new Thread() {
								@Override
								public void run() {
									Looper.prepare();
									Toast.makeText(context, fileItem.getName() + " " + "file size is over limitation !!", Toast.LENGTH_SHORT).show();
									Looper.loop();
								}
							};
							varThread.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return overLimitation;
	}

	/**
	 * Returns true only when the download path exists; otherwise a toast is shown, which needs the
	 * caller to be on a thread with a Looper. Exceptions are logged and give false.
	 */
	public static boolean checkDownloadFolderAvailable(Context ct) {
		boolean result = false;
		try {
			File path = new File(SystemConfig.getDownloadPath(ct));
			if (path != null && path.exists()) {
				result = true;
			} else {
				Toast.makeText(ct, ct.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return result;
	}

	/**
	 * The name is the server name, then the current folder path with every "/" turned into "-",
	 * then "-" and the file name: server "nas1", folder "/Public/Photos" and file "a.jpg" give
	 * "nas1-Public-Photos-a.jpg".
	 */
	private static String getCachePhotoThumbName(Session session, FileItem photoFile) {
		String thumbPath = CommonResource.getCurrentFolderPath();
		thumbPath = thumbPath.replace("/", "-");
		return session.getServerName() + thumbPath + "-" + photoFile.getName();
	}

	/**
	 * True for audio and video extensions only; the extension is lower-cased first, so "MP4" and
	 * "mp4" both count.
	 */
	public static boolean checkFileSupportStreaming(FileItem fileItem) {
		boolean result = false;
		String extension = fileItem.getExtention().toLowerCase();
		if (AUDIO_TYPE_LIST.get(extension) != null || VIDEO_TYPE_LIST.get(extension) != null) {
			result = true;
		}
		return result;
	}

	/**
	 * quality 0 and 1 ask for the 360P and 720P offline files, 2 the original and 3 real-time
	 * transcoding; any case that yields no path, including unknown quality values, falls back to
	 * the original http path. For example quality 1 on a file whose 720P flag is not "1" returns
	 * the original path. The logged label comes from SystemConfig.VIDEO_QUALITY_RULE, not from
	 * quality.
	 */
	public static String getTranscodingFilePath(FileItem fileItem, int quality) {
		String transcodingFilePath = "";

		String pathUrl = fileItem.getHttpPath();

		if (quality == 0) {
			transcodingFilePath = getOfflineTranscodedPath(fileItem, quality);
		} else if (quality == 1) {
			transcodingFilePath = getOfflineTranscodedPath(fileItem, quality);
		} else if (quality == 2) {
			transcodingFilePath = fileItem.getHttpPath();
		} else if (quality == 3) {
			if(fileItem.getSupportRealTimeTranscoding().equals("1")){
				transcodingFilePath = getRealTimeTranscodingPath(fileItem);
			}
		}

		if (transcodingFilePath.equals("")) {
			transcodingFilePath = fileItem.getHttpPath();
		}

		String videoQualityString = "";
		if (SystemConfig.VIDEO_QUALITY_RULE == 0) {
			videoQualityString = "360P";
		} else if (SystemConfig.VIDEO_QUALITY_RULE == 1) {
			videoQualityString = "720P";
		} else if (SystemConfig.VIDEO_QUALITY_RULE == 2) {
			videoQualityString = "Original";
		} else if (SystemConfig.VIDEO_QUALITY_RULE == 3) {
			videoQualityString = "Real time";
		}

		DebugLog.log("Video quality: " + videoQualityString + " path: " + transcodingFilePath);
		// ConfigDebugToast gets mContext, the context saved by the last service start, not one
		// from the caller.
		ConfigDebugToast.show(mContext, "Video quality: " + videoQualityString + " path: " + transcodingFilePath, Toast.LENGTH_LONG);

		return transcodingFilePath;
	}

	/**
	 * Returns "" unless the matching transcoded flag is "1", which the caller treats as no offline
	 * file; an exception while reading the flag is caught and also gives "".
	 */
	private static String getOfflineTranscodedPath(FileItem fileItem, int quality) {
		String transcodingFilePath = "";
		try {
			if (quality == 0 
					&& fileItem.getVideoTranscoded360P().equals("1")) {
				transcodingFilePath = fileItem.getHttpPath() + "&format=mp4_360";
			} else if (quality == 1
					&& fileItem.getVideoTranscoded720P().equals("1")) {
				transcodingFilePath = fileItem.getHttpPath() + "&format=mp4_720";
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return transcodingFilePath;
	}

	/**
	 * Adds "&rrt=1" only when the file reports real-time transcoding support; otherwise returns
	 * "".
	 */
	private static String getRealTimeTranscodingPath(FileItem fileItem) {
		String realTimeTranscodingFilePath = "";

		String pathUrl = fileItem.getHttpPath();

		if(fileItem.getSupportRealTimeTranscoding().equals("1")){
			realTimeTranscodingFilePath = pathUrl + "&rrt=1";
		}

		return realTimeTranscodingFilePath;
	}

	public static void putSharingData(Uri data, String type) {
		shareDataUri = data;
		intentType = type;
	}

	public static void putSharingData(ArrayList<Uri> datas, String type) {
		shareDataUris = datas;
		intentType = type;
	}

	public static Uri getSharingUri() {
		return shareDataUri;
	}

	public static ArrayList<Uri> getSharingUris() {
		return shareDataUris;
	}

	public static String getIntentType() {
		return intentType;
	}

	/**
	 * Picks a name for a shared URI by scheme: for content URIs the _display_name column of the
	 * first row, for file URIs the last path segment, and for any other scheme "unknown_" plus the
	 * last segment plus the current time as yyyy-MM-dd HH-mm-ss, with "/" and ":" turned into "-".
	 * It stays "unknown" when a content query has no rows or no _display_name column.
	 */
	public static String getFileNameByUri(Uri u, ContentResolver contentResolver) {
		String fileName = "unknown";

		Uri filePathUri = u;
		if (u.getScheme().toString().compareTo("content") == 0) {
			Cursor cursor = contentResolver.query(u, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndex("_display_name");
				if (column_index >= 0) {
					fileName = Uri.parse(cursor.getString(column_index)).getLastPathSegment().toString();
					fileName = cursor.getString(column_index);
				}

			}
		} else if (u.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getLastPathSegment().toString();
		} else {
			Date curDate = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String currentTime = sdf.format(curDate);
			currentTime = currentTime.replace("/", "-");
			currentTime = currentTime.replace(":", "-");
			fileName = fileName + "_" + filePathUri.getLastPathSegment().toString() + "_" + currentTime;
		}

		return fileName;
	}

	/**
	 * Keeps only the last path component of the suggested name, so a display name with slashes
	 * cannot place the copy outside the target folder; "../x/report.pdf" becomes "report.pdf", and
	 * empty, "." and ".." become "unknown".
	 */
	private static String getLocalFileName(String fileName) {
		String name = (fileName == null) ? "" : new File(fileName).getName();
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = "unknown";
		}
		return name;
	}

	/**
	 * Reads the _data column of the first row, so the URI must match a row in a provider that has
	 * that column.
	 */
	public static String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = { "_data" };

		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}

	/**
	 * Copies the shared content in 1 KB chunks into the download folder under the cleaned name; a
	 * file of that name already there is overwritten, since FileOutputStream truncates it. Streams
	 * are closed in finally with close errors ignored, and open or copy errors are only logged.
	 */
	public static void saveFileToDownloadFolder(Context context, Uri u, ContentResolver contentResolver) {
		InputStream in = null;
		OutputStream out = null;

		try {

			if (u == null || u.equals("") || contentResolver == null) {
				DebugLog.log("Save file to download folder failed");
			} else {
				in = new BufferedInputStream(contentResolver.openInputStream(u));

				String fileName = getLocalFileName(getFileNameByUri(u, contentResolver));

				File saveFileDestination = new File(SystemConfig.getDownloadPath(context), fileName);

				out = new BufferedOutputStream(new FileOutputStream(saveFileDestination));

				byte[] buffer = new byte[1024];
				int length;

				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}
		} catch (FileNotFoundException fnfe) {
			DebugLog.log(fnfe);
		} catch (IOException ioe) {
			DebugLog.log(ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Saves each URI in order; a failure is logged inside saveFileToDownloadFolder and does not
	 * stop the rest.
	 */
	public static void saveFilesToDownloadFolder(Context context, ArrayList<Uri> uris, ContentResolver contentResolver) {
		for(int i = 0; i < uris.size(); i++){
			saveFileToDownloadFolder(context, uris.get(i), contentResolver);
		}
	}

	/**
	 * Same per-item loop as saveFilesToDownloadFolder, queueing each copy for upload.
	 */
	public static void saveFilesToNas(String currentPath, ArrayList<Uri> uris, ContentResolver contentResolver, Session session) {
		for(int i = 0; i < uris.size(); i++){
			saveFileToNas(currentPath, uris.get(i), contentResolver, session);
		}
	}

	/**
	 * Copies the shared content into the external cache directory of mContext, then queues that
	 * copy on the bound upload service for currentPath on the session's server. Both mContext and
	 * the upload service must already be set up, for example by startUploadService. A session with
	 * no server keeps the copy but queues nothing.
	 */
	public static void saveFileToNas(String currentPath, Uri u, ContentResolver contentResolver, Session session) {
		InputStream in = null;
		OutputStream out = null;

		try {

			if (u == null || u.equals("") || contentResolver == null) {
				DebugLog.log("Save file to Nas failed");
			} else {
				in = new BufferedInputStream(contentResolver.openInputStream(u));

				String fileName = getLocalFileName(getFileNameByUri(u, contentResolver));

				File saveFileDestination = new File(mContext.getExternalCacheDir(), fileName);

				out = new BufferedOutputStream(new FileOutputStream(saveFileDestination));

				byte[] buffer = new byte[1024];
				int length;

				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}

				Server server = session.getServer();
				if (server != null) {
					FileItem saveFileItem = new FileItem(fileName, "", "", saveFileDestination.getAbsolutePath(), saveFileDestination.getParent());
					getUploadService().addUploadItem(server, saveFileItem, currentPath, true);
				} else {
					DebugLog.log("Session == nullSave file failed");
				}

			}
		} catch (FileNotFoundException fnfe) {
			DebugLog.log(fnfe);
		} catch (IOException ioe) {
			DebugLog.log(ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Not cancelable by back or an outside touch, so the user must press OK; it builds and shows
	 * the dialog directly, so it must run on the UI thread.
	 */
	public static void showMessageAlarm(Context ct, String title, String msg) {
		new AlertDialog.Builder(ct).setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton(ct.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Posts the dialog to the UI thread, so it can be called from a worker thread; ct must be an
	 * Activity, and any other Context makes the cast throw, which is caught and logged. The OK
	 * button only closes the dialog.
	 */
	public static void showMessageDialog(final Context ct, final String title, final String msg) {
		if (ct != null) {
			try {
				((Activity) ct).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(ct).setIcon(R.drawable.alertmsg).setTitle(title).setMessage(msg).setPositiveButton(ct.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create().show();
					}
				});

			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	}
	
	/**
	 * A bare device name with no dot gets the MYQNAPCLOUD_FULL_PATH suffix appended, so "mynas"
	 * becomes "mynas" followed by that suffix; any host with a dot, such as an IP or a domain, is
	 * returned as is, and a null server or empty host gives "".
	 */
	public static String getFullHostName(Server selServer) {
		String hostFullName = "";
		if(selServer != null && !selServer.getHost().isEmpty()){
			hostFullName = selServer.getHost();
			if(!hostFullName.isEmpty() && hostFullName.indexOf(".") == -1){
				hostFullName = selServer.getHost() + ".myqnapcloud.com";
			}
		}
		
		return hostFullName;
	}
	
	/**
	 * True for exactly the hosts getFullHostName would extend: non-empty and without any dot.
	 */
	public static boolean checkHostIsDeviceName(Server selServer) {
		boolean result = false;
		String hostFullName = "";
		
		if(selServer != null && !selServer.getHost().isEmpty()){
			hostFullName = selServer.getHost();
			if(!hostFullName.isEmpty() && hostFullName.indexOf(".") == -1){
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean checkIsDDNS(String host) {
		boolean isDdns = false;
		// Check not MyQNAPcloud
		isDdns = !checkIsMyQNAPcloud(host);

		// Check not IP
		if(isDdns){
			// Reached only for hosts outside the cloud domain. A DDNS name here must be non-empty,
			// must neither start nor end with a dot, must contain a dot and must hold at least one
			// ASCII letter: "a.b" passes, while an all-digit dotted IPv4 string, a dotless device
			// name or ".host." fails.
			if(host == null || host.isEmpty()){
				isDdns = false;
			}
			else if(host.charAt(0) == '.' || host.charAt(host.length()-1) == '.'){
				isDdns = false;
			}
			else if(host.indexOf(".") != -1){
				isDdns = false;
				for ( int i = 0 ; i < host.length() ; i++ ){
					if( (host.charAt(i) >= 'A' && host.charAt(i) <= 'Z')
								|| (host.charAt(i) >= 'a' && host.charAt(i) <= 'z') ){
						isDdns = true;
						break;
					}
				}
			}
			else{
				isDdns = false;
			}
		}

		return isDdns;
	}
	
	/**
	 * Checks shape only: no leading or trailing space, exactly three dots, and nothing but digits
	 * and dots; the parts are not range-checked, and names or IPv6 strings give false.
	 */
	public static boolean checkIsLanExternalIP(String host) {
		boolean isIP = false;
		if(host == null || host.isEmpty()){
			isIP = false;
		}
		else if(CommonResource.countOccurrences(host, ".") != 3){
			isIP = false;
		}
		else if(host.charAt(0) == ' ' || host.charAt(host.length()-1) == ' '){
			isIP = false;
		}
		else {
			isIP = true;
			for ( int i = 0 ; i < host.length() ; i++ ){
				if((host.charAt(i) < '0' || host.charAt(i) > '9') && host.charAt(i) != '.'){
					isIP = false;
					break;
				}
			}
		}
		return isIP;
	}
	
	/**
	 * Counts non-overlapping matches from left to right: "aaaa" with "aa" gives 2. content must
	 * not be empty, because the search index moves forward by its length.
	 */
	public static int countOccurrences(String container, String content) {
	    int index = 0, subCtr = 0;
	    while (true) {
	        index = container.indexOf(content, index);
	        if (index == -1) {
	            break;
	        } else {
	            index += content.length();
	            subCtr++;
	        }
	    }
	    return subCtr;
	}
	
	/**
	 * Case-insensitive substring test for the cloud domain suffix; null and empty hosts give
	 * false.
	 */
	public static boolean checkIsMyQNAPcloud(String host) {
		boolean isMyQNAPcloud = false;
		if(host == null || host.isEmpty()){
			isMyQNAPcloud = false;
		}
		else if(host.toLowerCase().contains(".myqnapcloud.com")){
			isMyQNAPcloud = true;
		}
		return isMyQNAPcloud;
	}
	
	/**
	 * null on either side gives false, both empty gives true, one empty gives false, and otherwise
	 * the strings are compared ignoring case; the DefaultLocale suppression covers toLowerCase
	 * being called without a Locale.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean checkIPTheSame(String firstIP, String secondIP) {
		boolean theSame = false;
		if(firstIP == null || secondIP == null){
			theSame = false;
		}
		else if(firstIP.isEmpty() && secondIP.isEmpty()){
			theSame = true;
		}
		else if(firstIP.isEmpty() || secondIP.isEmpty()){
			theSame = false;
		}
		else if(firstIP.toLowerCase().equals(secondIP.toLowerCase())){
			theSame = true;
		}
		else{
			theSame = false;
		}
		return theSame;
	}
	
	/**
	 * Differs from checkIPTheSame on empty input: if either side is empty the two count as the
	 * same, so a missing address never reports a mismatch; null still gives false.
	 */
	public static boolean checkTwoAddressIsTheSame(String secondAddress,
			String localIP) {
		boolean theSame = true;
		if(secondAddress == null || localIP == null){
			theSame = false;
		}
		else if(secondAddress.isEmpty() || localIP.isEmpty()){
			theSame = true;
		}
		else if(secondAddress.toLowerCase().equals(localIP.toLowerCase())){
			theSame = true;
		}
		else{
			theSame = false;
		}
		return theSame;
	}
	
	/**
	 * Compares the saved server with names reported by the device, reading NASInfoData[1] as the
	 * cloud name and NASInfoData[2] as the DDNS name, so the array needs at least three entries.
	 * Each mismatch adds a label, joined by a newline when both fail, and a non-empty label list
	 * becomes the R.string.login_wrong_nas message; "" means no mismatch or a null server.
	 */
	public static String checkIsSameNAS(Context ct,Server server,String[] NASInfoData){
		String ServerHostName = "";
		String MycloudHostName = "";
		String DDNSHostName = "";
		String wrongNasMsg = "";
		String wrongType = "";
		
		if (server != null){
			//myQNAPcloud
			if (ErrorCode.validNASFWversion("4.0.0", server.getFWversion())
					&& NASInfoData[1] != null
					&& (server.isSameNasConfirmSuccess() || !NASInfoData[1].isEmpty()))
			{
				// Without a saved cloud name the host itself is used: a dotless device name
				// becomes its cloud form through getFullHostName and is compared, while hosts
				// outside the cloud domain skip this check.
				if (server.getMycloudnas().isEmpty()){
					ServerHostName = getFullHostName(server);
					if (checkIsMyQNAPcloud(ServerHostName) &&
							!checkIPTheSame(ServerHostName, NASInfoData[1]))
					{
						wrongType = "myQNAPcloud";
					}
				}
				else{
					MycloudHostName = server.getMycloudnas();
					if (!checkIPTheSame(MycloudHostName, NASInfoData[1]))
					{
						wrongType = "myQNAPcloud";
					}
				}
			}
			//DDNS
			if (!server.isUnknownDomainIP()
					&& NASInfoData[2] != null){
				// checkTwoAddressIsTheSame treats an empty side as a match, so a server without a
				// saved DDNS name never fails this check.
				DDNSHostName = server.getDDNS();
				if (!checkTwoAddressIsTheSame(DDNSHostName, NASInfoData[2])){
					if (!wrongType.isEmpty()){
						wrongType += "\n";
					}
					wrongType += "DDNS";
				}

			}
			if (!wrongType.isEmpty()){
				wrongNasMsg = ct.getResources().getString(R.string.login_wrong_nas,wrongType);
				return wrongNasMsg;
			}
		}else{
			return wrongNasMsg;
		}
		return wrongNasMsg;
	}
	
	/**
	 * Removes the stored certificate for the server id, then returns a new Server built from
	 * oldServer with its MAC, model names and firmware cleared, the QGenie flag and same-NAS
	 * confirmation reset, and both connect lists emptied.
	 */
	public static Server cleanSever(Server oldServer,Context context){
		CertificateHelper.removeCertification(oldServer.getID(), context);
		Server updateServer = new Server(oldServer);
		updateServer.setMAC0("");
		updateServer.setModelName("");
		updateServer.setFWversoin("");
		updateServer.setInternalModelName("");
		updateServer.setDisplayModelName("");
		updateServer.setIsQGenie(false);
		updateServer.setSameNasConfirmSuccess(false);
		updateServer.CleanAlreadyConnectList();
		updateServer.CleanConnectList();
		return updateServer;
	}
	
	/**
	 * Shows the dialog only when a ServerController exists and ct is non-null, posting it to the
	 * UI thread, so ct must be an Activity. OK starts a displayNASInfo task with every argument
	 * plus the server handler; Cancel marks updateServer to ignore the same-NAS check. Exceptions
	 * while setting up are logged.
	 */
	public static void showConfirmDialog(final Context ct,
										 final String title, 
										 final String msg, 
										 final Server updateServer, 
								 		 final Server oldServer, 
								 		 final Session updateSession,
								 		 final String updateServerID,
								 		 final String[] NASInfoData,
								 		 final int isFromEasymodeLogin) {
		try {	
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			if (serverController  != null && ct != null)
			{
				((Activity)ct).runOnUiThread(new Runnable(){
					public void run()
					{
						new StyledDialog.Builder(ct)
					    .setIconResource(R.drawable.ic_dialog)
					    .setTitle(title)
					    .setMessage(msg)
					    .setPositiveButton(ct.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
								new displayNASInfo(ct, 
												   updateSession, 
												   ServerRuntimeDataManager.getserverHandler(),									    				
								    			   updateServer, 
								    		 	   oldServer,
												   NASInfoData, 
												   title,
												   msg,
												   updateServerID,
												   isFromEasymodeLogin).execute(); 

					        }                                          
					    })
					    .setNegativeButton(ct.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int which){
					    		if(updateServer != null)
					    		{
					    			updateServer.setIgnoreSameNAS(true);
					    		}		        	
					        	
					        }
					     }).show();
					}
				});
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

    /**
     * Runs only when the server id differs from the serverID saved in preferences or the server
     * has a pending loginRefresh value. It saves the new id, deletes cached files and empties
     * loginRefresh, so a second call for the same server does nothing.
     */
    public static void checkServer(Context ct, Server server){
    	String id = server.getID();
    	String loginRefresh = server.getLoginRefresh();
    	SharedPreferences mPreviousIdPref = ct.getSharedPreferences("qfile_preferences",Context.MODE_PRIVATE);
    	String previousId = mPreviousIdPref.getString("serverID", "");
    	if(!(id.toString().equals(previousId.toString())) || !loginRefresh.toString().equals(""))
        {
	    	mPreviousIdPref.edit().putString("serverID", id).commit();
	 	    ServerRuntimeDataManager.getServerController();
	 	   File cacheDir = ct.getCacheDir();
	 	  String Hash256String="";
		  if( server != null && !( id.isEmpty() ) )
		  {
			  // The cache subfolder is the SHA-256 hex of the server id plus "/"; when
			  // FileController.checkDirectory reports false the name is blanked, and java.io.File
			  // folds the doubled slash, so the path below then names the cache directory itself.
			  Hash256String = HashUtil.computeSha256HexString(server.getID());
			  Hash256String = Hash256String + "/";
			  if(!FileController.checkDirectory(cacheDir, Hash256String))
			  {
				  Hash256String ="";
			  }
		  }
	 	  // per-server cache folder, named by the hashed server id
			File nasImgCacheFolder = new File(cacheDir.getAbsolutePath() + "/" + Hash256String+ "/");
			// Files are deleted one level deep; File.delete fails on directories that still hold
			// files, so nested folders and their contents stay.
			if (nasImgCacheFolder.isDirectory()  && nasImgCacheFolder.exists())
			{
				File[] files = nasImgCacheFolder.listFiles();
				for (File f : files) {
					f.delete();
				}
				nasImgCacheFolder.delete();
			}else{
				File[] files = cacheDir.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
			
			server.setLoginRefresh("");
        }
    }
    
    /**
     * Stores the four counters as given; only when at least one listener is registered are they
     * parsed, with null read as 0, and passed to each listener's onDoanload. For example "12",
     * "10", "1", "1" reach listeners as 12, 10, 1, 1.
     */
    public static void setDownloadInfo(String totalCount,String completedCount,String failedCount,String incompleteCount){
    	mDownloadTotalCount = totalCount;
    	mDownloadCompletedCount = completedCount;
    	mDownloadFailedCount = failedCount;
    	mDownloadIncompleteCount = incompleteCount;
    	if(mOnDownloadListenerList.size()>0){
    		int totalc = 0,completec = 0,failedc = 0,incorc = 0;
    		if(totalCount != null){
    			totalc = Integer.valueOf(totalCount);
    		}
    		if(completedCount != null){
    			completec = Integer.valueOf(completedCount);
    		}
    		if(failedCount != null){
    			failedc = Integer.valueOf(failedCount);
    		}
    		if(incompleteCount != null){
    			incorc = Integer.valueOf(incompleteCount);
    		}
    		for(OnDownloadListener listener : mOnDownloadListenerList){
    			if(listener != null){
    				listener.onDoanload(totalc, completec, failedc, incorc);
    			}
    		}
    	}
    }
    public static String getDownloadTotalCount(){
    	return mDownloadTotalCount;
    }
    
    public static String getDownloadCompletedCount(){
    	return mDownloadCompletedCount;
    }
    
    public static String getDownloadFailedCount(){
    	return mDownloadFailedCount;
    }
    
    public static String getDownloadIncompleteCount(){
    	return mDownloadIncompleteCount;
    }
    /**
     * Same flow as setDownloadInfo for the upload counters, calling onUpload on each registered
     * listener.
     */
    public static void setUploadInfo(String totalCount,String completedCount,String failedCount,String incompleteCount){
    	mUploadTotalCount = totalCount;
    	mUploadCompletedCount = completedCount;
    	mUploadFailedCount = failedCount;
    	mUploadIncompleteCount = incompleteCount;
    	if(mOnUploadListenerList.size()>0){
        	int totalc = 0,completec = 0,failedc = 0,incorc = 0;
    		if(totalCount != null){
    			totalc = Integer.valueOf(totalCount);
    		}
    		if(completedCount != null){
    			completec = Integer.valueOf(completedCount);
    		}
    		if(failedCount != null){
    			failedc = Integer.valueOf(failedCount);
    		}
    		if(incompleteCount != null){
    			incorc = Integer.valueOf(incompleteCount);
    		}
    		for(OnUploadListener listener : mOnUploadListenerList){
    			if(listener != null){
    				listener.onUpload(totalc, completec, failedc, incorc);
    			}
    		}
    	}
    }
    public static String getUploadTotalCount(){
    	return mUploadTotalCount;
    }
    
    public static String getUploadCompletedCount(){
    	return mUploadCompletedCount;
    }
    
    public static String getUploadFailedCount(){
    	return mUploadFailedCount;
    }
    
    public static String getUploadIncompleteCount(){
    	return mUploadIncompleteCount;
    }

    /**
     * The null checks read the fields just set from the arguments, so they act as checks on the
     * arguments. Auto photo upload listeners get total, completed and incomplete counts; transfer
     * listeners get the incomplete count with the last speed stored by
     * setAutoPhotoUploadAverageSpeed.
     */
    public static void setAutoPhotoUploadInfo(String totalCount,String completedCount,String incompleteCount){
    	mAutoPhotoUploadTotalCount = totalCount;
    	mAutoPhotoUploadCompletedCount = completedCount;
    	mAutoPhotoUploadIncompleteCount = incompleteCount;
    	if(mOnAutoPhotoUploadListenerList.size()>0){
    		int totalc = 0,completec = 0,incorc = 0;
    		if(mAutoPhotoUploadTotalCount != null){
    			totalc = Integer.valueOf(totalCount);
    		}
    		if(mAutoPhotoUploadCompletedCount != null){
    			completec = Integer.valueOf(completedCount);
    		}
    		if(mAutoPhotoUploadIncompleteCount != null){
    			incorc = Integer.valueOf(incompleteCount);
    		}
    		for(OnAutoPhotoUploadListener listener : mOnAutoPhotoUploadListenerList){
    			if(listener != null){
    				listener.onAutoPhotoUpload(totalc, completec, incorc);
    			}
    		}
    	}
    	if(mOnAutoPhotoUploadTransferListenerList.size()>0){
    		int incorc = 0;
    		if(mAutoPhotoUploadIncompleteCount != null){
    			incorc = Integer.valueOf(incompleteCount);
    		}
    		for(OnAutoPhotoUploadTransferListener listener : mOnAutoPhotoUploadTransferListenerList){
    			if(listener != null){
    				listener.onAutoPhotoUploadTransfer(incorc, mAutoPhotoUploadAverageSpeed);
    			}
    		}
    	}
    }
    
    public static String getAutoPhotoUploadTotalCount(){
    	return mAutoPhotoUploadTotalCount;
    }
    
    public static String getAutoPhotoUploadCompletedCount(){
    	return mAutoPhotoUploadCompletedCount;
    }
    
    public static String getAutoPhotoUploadIncompleteCount(){
    	return mAutoPhotoUploadIncompleteCount;
    }
    
    /**
     * Transfer listeners are told the new speed together with the incomplete count already stored,
     * so no new call to setAutoPhotoUploadInfo is needed.
     */
    public static void setAutoPhotoUploadAverageSpeed(float speed){
    	mAutoPhotoUploadAverageSpeed = speed;
    	if(mOnAutoPhotoUploadTransferListenerList.size()>0){
    		int incorc = 0;
    		if(mAutoPhotoUploadIncompleteCount != null){
    			incorc = Integer.valueOf(mAutoPhotoUploadIncompleteCount);
    		}
    		for(OnAutoPhotoUploadTransferListener listener : mOnAutoPhotoUploadTransferListenerList){
    			if(listener != null){
    				listener.onAutoPhotoUploadTransfer(incorc, speed);
    			}
    		}
    	}
    }
    
    /**
     * The float is truncated to whole bytes before formatting: 1536.9 becomes 1536, shown in the
     * size format of FileSizeConvert.convertToStringRepresentation followed by "/s".
     */
    public static String getAutoPhotoUploadAverageSpeed(){
    	return FileSizeConvert.convertToStringRepresentation((long)mAutoPhotoUploadAverageSpeed)+"/s";
    }
    
    public static void setCurrentExtractFolderPath(String path){
    	mCurrentExtractFolderPath = path;
    }
    
    public static String getCurrentExtractFolderPath(){
    	return mCurrentExtractFolderPath;
    }
    
    
    /**
     * An unbound service counts as having no tasks for the server.
     */
    public static boolean hasTransferTasks(Server server){
    	return (sDownloadService!=null && sDownloadService.hasTasks(server)) 
    			|| (sUploadService!=null && sUploadService.hasTasks(server));
    }
    
    /**
     * Compares ids with the controller's Qsync server; a null server, a missing controller or no
     * Qsync server gives false.
     */
    public static boolean isAutoUploadServer(Server server){
    	ServerController controller = ServerRuntimeDataManager.getServerController();
    	if (controller != null) {
			Server autoUploadServer = controller.getQsyncServer();
			if(server != null && autoUploadServer != null && server.getID().equals(autoUploadServer.getID())){
				return true;
			}
		}
    	return false;
    }
    
/**
 * Same id comparison against the controller's QGenie auto upload server.
 */
public static boolean isQGenieAutoUploadServer(Server server){
    	ServerController controller = ServerRuntimeDataManager.getServerController();
    	if (controller != null) {
			Server autoUploadServer = controller.getQGenieAutoUploadServer();
			if(server != null && autoUploadServer != null && server.getID().equals(autoUploadServer.getID())){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * True when any of the upload, download or auto photo incomplete counters parses to more than
     * zero; null counters are skipped.
     */
    public static boolean hasIncompleteTransferTasks(){
    	return (mUploadIncompleteCount != null && Integer.valueOf(mUploadIncompleteCount) > 0) 
    			|| (mDownloadIncompleteCount != null && Integer.valueOf(mDownloadIncompleteCount) > 0)
    			|| (mAutoPhotoUploadIncompleteCount != null && Integer.valueOf(mAutoPhotoUploadIncompleteCount) > 0);
    }
    
    /**
     * Resets the auto photo counters and speed without notifying any listener.
     */
    public static void resetAutoPhotoUploadInfo(){
    	mAutoPhotoUploadTotalCount ="0";
    	mAutoPhotoUploadCompletedCount = "0";
    	mAutoPhotoUploadIncompleteCount ="0";
    	mAutoPhotoUploadAverageSpeed = 0;
    }
    /**
     * Cancels the transfer summary when the download, upload and auto upload totals are all zero
     * or less; otherwise builds the incomplete counts into one line and posts it only when the
     * show_transfer_status_notification preference is 1, which defaults to 0. FLAG_ONLY_ALERT_ONCE
     * keeps repeated updates from alerting again. A total that fails to parse throws, and the
     * exception is logged.
     */
    public static void updateNotification(Context ct){
    	try {
    		if(ct != null){
    			NotificationManager mNotificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);	
    			Notification mNotification = new Notification();
    			Intent intent = new Intent(ct, TransferStatusSummary.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    			PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent, 0);
    			RemoteViews contentView = new RemoteViews(ct.getPackageName(), R.layout.notification_transfer_summary);
    			String downloadTotalCount = CommonResource.getDownloadTotalCount();
    			String uploadTotalCount = CommonResource.getUploadTotalCount();
    			String autouploadTotalString = getAutoPhotoUploadTotalCount();
    			int downtc = Integer.parseInt(downloadTotalCount);
    			int uptc = Integer.parseInt(uploadTotalCount);
    			int autotc = Integer.parseInt(autouploadTotalString);
    			if(downtc <= 0 && uptc <=0 && autotc <= 0){
    				mNotificationManager.cancel(555555);
    			}else{
    				String downloadStatusString = ct.getResources().getString(R.string.str_download_incomplete_tasks) + 
    						ct.getResources().getString(R.string.comma) + getDownloadIncompleteCount();
    				String uploadStatusString = ct.getResources().getString(R.string.str_upload_incomplete_tasks) +
    						ct.getResources().getString(R.string.comma) +getUploadIncompleteCount();
    				String autoUploadStatusString = ct.getResources().getString(R.string.str_auto_upload_incomplete_tasks) +
    						ct.getResources().getString(R.string.comma) + getAutoPhotoUploadIncompleteCount();
    				DebugLog.log("uploadStatusString: "+uploadStatusString);
    				DebugLog.log("downloadStatusString: "+downloadStatusString);
    				DebugLog.log("autoUploadStatusString: "+autoUploadStatusString);
    				String statusString = downloadStatusString+"  "+uploadStatusString +"  "+autoUploadStatusString;
    				contentView.setTextViewText(R.id.textView_Title, ct.getString(R.string.str_transfer_status));
    				contentView.setTextViewText(R.id.textView_Message, statusString);
    				SharedPreferences mSp = ct.getSharedPreferences("qfile_preferences",Context.MODE_PRIVATE);
    				int showNotification = mSp.getInt("show_transfer_status_notification", 0);
    				if(showNotification == 1){
    					mNotification.contentView = contentView;
    					mNotification.contentIntent = pendingIntent;
    					mNotification.icon = R.drawable.q;
    					mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
    					mNotificationManager.notify(555555, mNotification);
    				}else{
    					mNotificationManager.cancel(555555);
    				}
    			}
    		}
		} catch (Exception e) {
			DebugLog.log(e);
		}
    }
    /**
     * Takes the text after the last dot, lower-cased, only when that dot is neither the first nor
     * the last character: "/a/IMG.JPG" gives "jpg" and ".hidden" gives none. Image or video
     * extensions are looked up in the matching MediaStore table by exact _data path and the row's
     * content URI returned; no match, another type or any exception gives null.
     */
    public static Uri getMediaStoreThumbnailContentUri(Context ct,String path)
    {
    	String extention = "";
    	Uri uri = null; 
    	Cursor cur = null;
		try {
			int dotIndex = path.lastIndexOf('.');

			if (dotIndex > 0 && dotIndex < path.length() - 1) {
				extention = path.substring(dotIndex + 1).toLowerCase();
			}
			if (PHOTO_TYPE_LIST.get(extention) != null) {
				cur = ct.getContentResolver().query(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID }, "_data=? ",
						new String[] { path }, null);
				if (cur != null && cur.moveToFirst()) {
					int Id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
					uri = ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Id);
				}
			} else if (VIDEO_TYPE_LIST.get(extention) != null) {
				cur = ct.getContentResolver().query(
						android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Video.Media._ID }, "_data=? ",
						new String[] { path }, null);
				if (cur != null && cur.moveToFirst()) {
					int videoId = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
					// Like the image branch, this is the media row's URI, the same one that
					// getMediaStoreThumbnailContentUriPath returns as a string.
					uri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
				}
			} 
		} catch (Exception e) {
			DebugLog.log(e);
		}finally {
			if (cur!=null) {
				cur.close();
			}
		}
		DebugLog.log("uri: "+uri);
		return uri;
    }
    
    /**
     * Same extension rule as getMediaStoreThumbnailContentUri; true only for an extension in
     * PHOTO_TYPE_LIST, and exceptions such as a null path give false.
     */
    public static boolean isImage(String path){
    	String extention = "";
		try {
			int dotIndex = path.lastIndexOf('.');

			if (dotIndex > 0 && dotIndex < path.length() - 1) {
				extention = path.substring(dotIndex + 1).toLowerCase();
			}
			if (PHOTO_TYPE_LIST.get(extention) != null) {
				return true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}	
		return false;
    }
    
    /**
     * Same lookup as getMediaStoreThumbnailContentUri, returning the URI as a string or null.
     */
    public static String getMediaStoreThumbnailContentUriPath(Context ct,String path)
    {
    	String extention = "";
    	String uri = null;
    	Cursor cur = null;
		try {
			int dotIndex = path.lastIndexOf('.');

			if (dotIndex > 0 && dotIndex < path.length() - 1) {
				extention = path.substring(dotIndex + 1).toLowerCase();
			}
			if (PHOTO_TYPE_LIST.get(extention) != null) {
				cur = ct.getContentResolver().query(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID }, "_data=? ",
						new String[] { path }, null);
				if (cur != null && cur.moveToFirst()) {
					int Id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
					uri = ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Id).toString();
				}
			} else if (VIDEO_TYPE_LIST.get(extention) != null) {
				cur = ct.getContentResolver().query(
						android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Video.Media._ID }, "_data=? ",
						new String[] { path }, null);
				if (cur != null && cur.moveToFirst()) {
					int videoId = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
					// As in getMediaStoreThumbnailContentUri, the video URI is the Video.Media
					// one, here returned as a string.
					uri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString();
				}
			} 
		} catch (Exception e) {
			DebugLog.log(e);
		}finally {
			if (cur!=null) {
				cur.close();
			}
		}
		DebugLog.log("uri: "+uri);
		return uri;
    }
	/**
	 * Finds the file's MediaStore row id by exact _data path, then asks for its MICRO_KIND
	 * thumbnail. Images return it as is; videos get video_icon drawn over it and are scaled by
	 * bitmapOverlay. No match, an unknown extension or any exception gives null.
	 */
	public static Bitmap getMediaStoreThumbnail(Context context,String  filePath){
		try {
			String fileExt = "";
			int index = filePath.lastIndexOf('.');
			if (index > 0 && index < filePath.length() - 1) {
				fileExt = filePath.substring(index + 1).toLowerCase();
			}
			Bitmap bitmap = null;
			long id = -1;
			Cursor cursor = null;
			if(PHOTO_TYPE_LIST.get(fileExt)!=null){
				cursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{ MediaStore.Images.Media._ID},
						MediaStore.Images.Media.DATA + "=? ",
						new String[] {filePath}, null);
				
			}else if(VIDEO_TYPE_LIST.get(fileExt)!=null){
				cursor = context.getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[]{ MediaStore.Video.Media._ID},
						MediaStore.Video.Media.DATA + "=? ",
						new String[] {filePath}, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Images.Media._ID and Video.Media._ID are both BaseColumns._ID, so this
					// column name fits either table.
					int imageId_ColIdx = cursor.getColumnIndex( MediaStore.Video.Media._ID);
					id = cursor.getInt(imageId_ColIdx);
				}
				cursor.close();
			}
			if(id >-1){
				if(PHOTO_TYPE_LIST.get(fileExt)!=null){
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,null);
				}else if(VIDEO_TYPE_LIST.get(fileExt)!=null){
					Bitmap bmVideoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),id,MediaStore.Video.Thumbnails.MICRO_KIND,null);
					Bitmap playbackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_icon);
					bitmap =  bitmapOverlay(bmVideoThumbnail,playbackIcon);
				}
			}
			return bitmap;
			
		} catch (Exception e) {
			// here ignore any exception as application needs to show thumbnail or icons only.
		    DebugLog.log(e);
		}
		return null;
	}

	/**
	 * Draws bottomBitmap, stretches topBitmap to the same size over it, then scales the result to
	 * a square of mCalcGridViewColumnWidth pixels without keeping the aspect ratio: a 128 by 96
	 * thumbnail comes out 96 by 96. Any exception, such as a null bitmap, gives null.
	 */
	public static Bitmap bitmapOverlay(Bitmap bottomBitmap, Bitmap topBitmap)
	{
		try{
			Bitmap bmOverlay  =  Bitmap.createBitmap(bottomBitmap.getWidth(),bottomBitmap.getHeight(),bottomBitmap.getConfig());
			Bitmap bmTopScale = Bitmap.createScaledBitmap(topBitmap, bottomBitmap.getWidth(), bottomBitmap.getHeight(), false);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bottomBitmap, 0,  0,  null);
			canvas.drawBitmap(bmTopScale,0, 0, null);
			bmTopScale.recycle();
			//scale the combined bitmap to the grid column width
			return Bitmap.createScaledBitmap(bmOverlay,  CommonResource.mCalcGridViewColumnWidth,CommonResource.mCalcGridViewColumnWidth , false);
		} catch (Exception e) {
			// here ignore any exception as application needs to show thumbnail or icons only.
		    DebugLog.log(e);
        }
		return null;
	}
	

	/**
	 * A SHA-256 hex digest is always 64 characters, so cache file names stay fixed in length and
	 * free of path characters whatever the server, folder or file name.
	 */
	public static String thumbnailFileNameGenerator(String imageUri) {
		return HashUtil.computeSha256HexString(imageUri);
	}
	
	/**
	 * 显示视频流播放操作对话框(转码资源只剩下原始清晰度)
	 * @param currentFile <p> 视频文件
	 * @param videoInfo <p> 视频信息
	 */
	public static void showOnlineVideoStreamingManagementOriginalChoiceDialog (Activity activity,Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		// Does nothing off the main thread, since the dialog must be built there. Row 0 plays with
		// the given videoInfo through showVideoPlayerSelectDlg, row 1 opens
		// OnlineTranscodeManagementActivity, row 2 plays a copy of videoInfo set to resolution 0,
		// and row 3 closes the dialog.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			CharSequence[] choices = {activity.getResources().getString(R.string.str_playback_now), activity.getResources().getString(R.string.str_online_transcode_management), activity.getResources().getString(R.string.str_playback_original_file), activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			choiceDialog.setCustomTitle(titleView);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialogInterface, int item) {
					// The file's folder is set before any action: its search path when non-empty,
					// else the folder being browsed.
					String path = CommonResource.getCurrentFolderPath();
					if (currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0) {
						path = currentFile.getSearchPath();
					}
					currentFile.setFolderPath(path);
					switch (item) {
					case 0:
						CommonResource.showVideoPlayerSelectDlg(activity, session, currentFile, videoInfo);
						break;
					
					case 1:
						Intent intent = OnlineTranscodeManagementActivity.createIntent(activity, session, currentFile, videoInfo);
						activity.startActivity(intent);
						break;
						
					case 2:
						VideoInfo newVideoInfo = new VideoInfo(videoInfo);
						newVideoInfo.setResolution(0);
						CommonResource.showVideoPlayerSelectDlg(activity, session, currentFile, newVideoInfo);
						break;
					case 3:
						dialogInterface.dismiss();
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alertDlg = choiceDialog.create();		
			alertDlg.show();
		} 
	}


	/**
	 * 显示转码失败后，播放操作对话框(非管理员)
	 * @param currentFile <p> 视频文件
	 * @param videoInfo <p> 视频信息
	 */
	public static void showOnlineVideoTranscodeNonAdminUserChoiceDialog (final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		// Main thread only, like the other choice dialogs. Retry runs
		// streamingVideoCheckNASResourceState again with the same videoInfo; the second row plays
		// the original through a copy of videoInfo set to resolution 0.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			CharSequence[] choices = {activity.getResources().getString(R.string.retry), activity.getResources().getString(R.string.str_playback_original_file), activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			choiceDialog.setCustomTitle(titleView);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialogInterface, int item) {
					if (item == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
					} else if (item == 1) {
						VideoInfo newVideoInfo = new VideoInfo(videoInfo);
						newVideoInfo.setResolution(0);
						CommonResource.showVideoPlayerSelectDlg(activity, session, currentFile, newVideoInfo);
					} else if (item == 2) {
						dialogInterface.dismiss();
					}
				}
			});
			AlertDialog alertDlg = choiceDialog.create();		
			alertDlg.show();
		} 
	}

	/**
	 * 显示转码失败后，播放操作对话框(未知错误)
	 * @param currentFile <p> 视频文件
	 * @param videoInfo <p> 视频信息
	 */
	public static void showOnlineVideoTranscodeUnknownErrorChoiceDialog (final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		
		// Same three actions as showOnlineVideoTranscodeNonAdminUserChoiceDialog with a different
		// title; the rows are tested with separate if statements, which behaves the same because
		// item holds one value.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			CharSequence[] choices = {activity.getResources().getString(R.string.retry), activity.getResources().getString(R.string.str_playback_original_file), activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(activity);
			
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_error_online_transcode_failed);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			choiceDialog.setCustomTitle(titleView);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialogInterface, int item) {
					if (item == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
					}
					if (item == 1) {
						VideoInfo newVideoInfo = new VideoInfo(videoInfo);
						newVideoInfo.setResolution(0);
						CommonResource.showVideoPlayerSelectDlg(activity, session, currentFile, newVideoInfo);
					}
					if (item == 2) {
						dialogInterface.dismiss();
					}
				}
			});
			AlertDialog alertDlg = choiceDialog.create();		
			alertDlg.show();
		}
	}


	/**
	 * 当前线程启动视频流播放过程
	 * @param currentFile <p> 视频文件
	 */
	public static void startOnlineVideoStreamingProcess(final Activity activity,final Session session,final FileItem currentFile) {	
		// Off the main thread the call is a no-op: no dialog is shown and no task starts.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			// The loading dialog stays up while videoPlaybackPreProcess asks the NAS off the UI
			// thread; the task dismisses it when it ends.
			CommonResource.showLoadingProgressDialog(activity, false, false);
			new Thread(new VideoPlaybackPreProcessTask(activity, session, currentFile)).start();
		}
	}
	
	
	/**
	 * 使用其他程序进行视频流播放
	 * @param activity <p>当前显示视频的Activity
	 * @param session <p>session
	 * @param currentFile <p>通过该链接参数，获取视频流播放链接
	 */
	public static void streamingVideoWithOtherApps (final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		// The suggestion dialog appears while show_open_video_message is 1, its default. The
		// checkbox writes 0 or 1 the moment it is toggled, so ticking it and then dismissing the
		// dialog still hides it next time; only OK goes on to videoPlaybackStartActivity.
		final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		final int showMessage = preferences.getInt("show_open_video_message", 1);
		if (showMessage == 1) {
			View view = View.inflate(activity, R.layout.checkbox_framelayout, null);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			checkbox.setText(R.string.str_do_not_show_this_message_again);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					DebugLog.log("isChecked: " + isChecked);
					SharedPreferences.Editor edit = preferences.edit();
					if (isChecked) {
						edit.putInt("show_open_video_message", 0).commit();
					} else {
						edit.putInt("show_open_video_message", 1).commit();
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		builder.setTitle(R.string.str_choose_application);
			builder.setMessage(R.string.str_open_video_suggestion_message)
			   .setView(view)
	    		.setCancelable(true)
	    		.setPositiveButton(android.R.string.ok,
	    				new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				videoPlaybackStartActivity(activity, session,  currentFile, videoInfo);
	    			}
	    		}).show();
		} else {
			videoPlaybackStartActivity(activity, session,  currentFile, videoInfo); 
		}
	}

	static void playwithVLC(final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo,final boolean intoChromecast){
		// The loading dialog shown here is not dismissed in this method. A null session counts as
		// admin; the MIME type is picked, the details go to VLCPlayerActivity.setVideoInfo, and
		// VlcSubtitlePlaybackTask then starts on a new thread.
		showLoadingProgressDialog(activity);
		String adminValue = "";
		if(session==null){
			// local files are always played with admin rights
			adminValue="1";
		}else{
			adminValue = session.isAdmin()?"1":"0";
		}
		
		MimeTypeParser Mimeparser = new MimeTypeParser();
		XmlResourceParser xrp = activity.getResources().getXml(R.xml.mimetypes);
		MimeTypes types = null;
		try {
			types = Mimeparser.fromXmlResource(xrp);
		} catch (XmlPullParserException e1) {
			DebugLog.log(e1);
		} catch (IOException e1) {
			DebugLog.log(e1);
		}
		
		final String httpLink = 
				videoInfo.getMediaURL();
		Uri.parse(httpLink);
		
		ConfigDebugToast.show(activity, "http Link: " + httpLink, Toast.LENGTH_LONG);
		DebugLog.log("http Link: " + httpLink);
		
		String mimetype ="";
		//resolution 0 is the original file
		if(videoInfo.getResolution()==0){
			// Original files take their MIME type from the file name; transcoded streams are
			// "video/mp4", or "video/flv" for real-time transcoding.
			if(types!=null){
				mimetype = types.getMimeType(currentFile.getName());
			}else{
				mimetype = "video/*";
			}
		} else {
			if (!videoInfo.isRealTimeTranscode()) {
				mimetype = "video/mp4";
			} else {
				mimetype = "video/flv";
			}
		}
		DebugLog.log("Mime type: " + mimetype);
		videoInfo.setMimeType(mimetype);
		VLCPlayerActivity.setVideoInfo(currentFile, session, videoInfo, getCurrentFolderPath(), adminValue,intoChromecast);
		new Thread(new VlcSubtitlePlaybackTask(activity)).start();
	}

	/**
	 * With a connected cast session, playback goes to playwithVLC unless the format must first
	 * pass checkChromecastVideoFormat. Otherwise the saved video_playback_player value is used
	 * when the file allows it, and the picker dialog is shown when it does not or when nothing was
	 * saved. ActivityNotFoundException gives a toast; other exceptions are logged.
	 */
	public static void showVideoPlayerSelectDlg(final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo){
		try {
			final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			int videoPlaybackPlayerPreferenceValue = preferences.getInt("video_playback_player", 3);
			ChromeCastManager castManager = QfileApplication.getCastManager(activity);
			boolean isAdminUser = true;
			if(session!=null){
				isAdminUser = session.isAdmin();
			}
			final String adminValue = isAdminUser?"1":"0";
			
			// canEnableChromecastFunction returns true for every session, so this branch depends
			// only on the cast manager being present and connected.
			if(canEnableChromecastFunction(session)&&castManager!=null&&castManager.isApplicationConnected()){
				if(videoInfo.getResolution()==0){
					// formats the Chromecast cannot play directly are checked first
					if(CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())==null){
						checkChromecastVideoFormat(activity, session, currentFile, videoInfo);
						return;
					}
				}else if(videoInfo.isRealTimeTranscode()){
					// A real-time transcoded stream always goes through the format check, whatever
					// its extension.
					checkChromecastVideoFormat(activity, session, currentFile, videoInfo);
					return;
				}
				playwithVLC(activity, session, currentFile, videoInfo, false);
			}else{
				// Takes the text before the first dot of the release string: "8.1.0" gives 8 and
				// "11" stays 11. A release that does not start with a number makes parseInt throw,
				// which the outer catch logs, and no player starts.
				String osVersion = Build.VERSION.RELEASE;
				int dotIndex = osVersion.indexOf(".");
				String androidVersion = dotIndex > 0 ? osVersion.substring(0, dotIndex) : osVersion;
				//add ver 4.0 for webm 
				if(Integer.parseInt(androidVersion)>=4){
					SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("webm", VIDEO_TYPE);
				}
				boolean checkPlayerpermit = true;
				// the native player only plays system supported formats without real time transcoding
				if(videoPlaybackPlayerPreferenceValue==1&&currentFile!=null&&videoInfo!=null
						&&(SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())==null||videoInfo.isRealTimeTranscode())){
					// The native player is refused for extensions outside
					// SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST and for real-time streams, so a saved
					// native choice with an ".mkv" file falls through to the picker dialog.
					checkPlayerpermit = false;
				}
				// 3 means no player was remembered, so the user is asked
				if(videoPlaybackPlayerPreferenceValue!=3&&(videoPlaybackPlayerPreferenceValue>=3||checkPlayerpermit)){
					// Reached when a saved value is usable: 0 always, 1 when permitted, and 2 or
					// any value above 3, which all end in the last else and go to other apps.
					if(videoPlaybackPlayerPreferenceValue==0){
						//0 is vlc
						playwithVLC(activity, session, currentFile, videoInfo,false);
					}else if(videoPlaybackPlayerPreferenceValue==1){
						//1 is native videoPlayer
						NativeVideoPlayerActivity.setVideoInfo(currentFile, session, videoInfo, getCurrentFolderPath(),isAdminUser?"1":"0");
						Intent it = new Intent (); 
						it.setClass(activity, NativeVideoPlayerActivity.class); 
						activity.startActivity(it);
					}else{
						streamingVideoWithOtherApps(activity, session, currentFile, videoInfo);
					}
				}else{
					
					// The in-app player row is always offered, the native row only for
					// system-supported formats that are not real-time, and the other-apps row
					// always; playerChoiseList records, by row position, the preference value
					// saved when the remember box is ticked.
					boolean isPermitnativePlayer = false;
					boolean isPermitVLCPlayer = true;
					if(currentFile!=null&&videoInfo!=null
							&&SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())!=null
							&&!videoInfo.isRealTimeTranscode()){
						isPermitnativePlayer = true;
					}
					final ArrayList<Integer> playerChoiseList = new ArrayList<Integer>();
					final ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();
					final String titleVLC = activity.getResources().getString(R.string.appName);
					if (isPermitVLCPlayer) {
						HashMap<String, Object> mapChoose = new HashMap<String, Object>();
						mapChoose.put("item_master_info", titleVLC);
						arrayChoiceList.add(mapChoose);
						playerChoiseList.add(0);
					}
					
					final String titleNative = activity.getResources().getString(R.string.android_system_native_player);
					if (isPermitnativePlayer) {
						HashMap<String, Object> mapChoose = new HashMap<String, Object>();
						mapChoose.put("item_master_info", titleNative);
						arrayChoiceList.add(mapChoose);
						playerChoiseList.add(1);
					}
					
					isRememberVideoSelect = false;
					String title_text_others_big = activity.getResources().getString(R.string.other_video_player);
					HashMap<String, Object> mapChoose = new HashMap<String, Object>();
					mapChoose.put("item_master_info", title_text_others_big);
					arrayChoiceList.add(mapChoose);
					playerChoiseList.add(2);
					
					DialogManager.showMultiItemDialog(activity, activity.getResources().getString(R.string.please_select_the_video_player), arrayChoiceList, true, false, new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								isRememberVideoSelect = true;
							}else{
								isRememberVideoSelect = false;
							}					
						}}, new View.OnClickListener() {					
							public void onClick(View v) {
								if(DialogManager.getMultiItemDialog()!=null){
			   						DialogManager.getMultiItemDialog().dismiss();
			   					}
							}
						}, new View.OnClickListener() {
							public void onClick(View v) {
								int Position = 0;
								UtilViewHolder holder = (UtilViewHolder) v.getTag();
								if (holder != null) {
									Position = holder.position;
								}
								SharedPreferences.Editor edit = preferences.edit();
								if(isRememberVideoSelect){
									edit.putInt("video_playback_player", playerChoiseList.get(Position)).commit();
								}
								if(DialogManager.getMultiItemDialog()!=null){
									DialogManager.getMultiItemDialog().dismiss();
			    				}
								// The chosen row is matched by its title text rather than by its
								// value in playerChoiseList.
								if(arrayChoiceList.get(Position).containsValue(titleVLC)){
									playwithVLC( activity,  session,  currentFile,  videoInfo,false);
								}else if(arrayChoiceList.get(Position).containsValue(titleNative)){
									NativeVideoPlayerActivity.setVideoInfo(currentFile, session, videoInfo, getCurrentFolderPath(), adminValue);
									Intent it = new Intent (); 
									it.setClass(activity, NativeVideoPlayerActivity.class); 
									activity.startActivity(it);
								}else{
									streamingVideoWithOtherApps(activity, session, currentFile, videoInfo);
								}
							}
					});
				}
			}
		} catch (ActivityNotFoundException e) {
			DebugLog.log(e);
			Toast.makeText(activity, R.string.str_open_video_suggestion_message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Opens the video URL with an ACTION_VIEW intent for other apps, typed by the same MIME rules
	 * as playwithVLC and carrying the fromQfile extra, and expects a result under request code
	 * 12345. The details also go to VLCPlayerActivity.setVideoInfo. If no app handles the intent,
	 * ActivityNotFoundException is caught and a toast shows the suggestion text.
	 */
	private static void videoPlaybackStartActivity(Activity activity, Session session, final FileItem currentFile, VideoInfo videoInfo) {

		try {
			MimeTypeParser mtp = new MimeTypeParser();
			XmlResourceParser in = activity.getResources().getXml(R.xml.mimetypes);
			MimeTypes mimeTypes = null;
			try {
				mimeTypes = mtp.fromXmlResource(in);
			} catch (XmlPullParserException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			}
			
			boolean isAdminUser = false;
			if(session== null){
				isAdminUser= true;
			}else{
				isAdminUser= session.isAdmin();
			}
			
			String mimeType;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String uriStr = videoInfo.getMediaURL();
			Uri uri = Uri.parse(uriStr);
			
			ConfigDebugToast.show(activity, "http Link: " + uriStr, Toast.LENGTH_LONG);
			DebugLog.log("http Link: " + uriStr);
			if (videoInfo.getResolution() == 0) {
				if (mimeTypes != null) {
					mimeType = mimeTypes.getMimeType(currentFile.getName());
				} else {
					mimeType = "video/*";
				}
			} else {
				if (!videoInfo.isRealTimeTranscode()) {
					mimeType = "video/mp4";
				} else {
					mimeType = "video/flv";
				}
			}
			videoInfo.setMimeType(mimeType);
			VLCPlayerActivity.setVideoInfo(currentFile,session,videoInfo, getCurrentFolderPath(), (isAdminUser ? "1" : "0"),false);
			DebugLog.log("Mime type: " + mimeType);
			intent.setDataAndType(uri, mimeType);
			intent.putExtra("fromQfile", true);
			activity.startActivityForResult(intent, 12345);
		} catch (ActivityNotFoundException e) {
			DebugLog.log(e);
			Toast.makeText(activity, R.string.str_open_video_suggestion_message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Runs RealtimeTranscodeWarningTask on a new thread and returns at once.
	 */
	public static void streamingVideoPlaybackProcess(final Activity activity, final Session session, final FileItem item, final VideoInfo videoInfo) {
		new Thread(new RealtimeTranscodeWarningTask(videoInfo, activity, session, item)).start();
	}

	/**
	 * Shows the loading dialog on the calling thread, then calls item.getState on a worker thread.
	 * A "Preparing" status first shows a warning whose OK button starts
	 * OnTheFlyTranscodeStatusTask; any other status starts that task straight away. The dialog is
	 * dismissed from the worker, which Dialog.dismiss allows by posting to the dialog's own
	 * thread.
	 */
	public static void streamingVideoCheckNASResourceState(final Activity activity, final Session session, final FileItem item, final VideoInfo videoInfo){
		showLoadingProgressDialog(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				item.getState(session, getCurrentFolderPath(), activity);
				if (item.getStatus() != null && item.getStatus().equals("Preparing")) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogManager.warningWarningWarningDialog(activity, activity.getString(R.string.tools_nas_title), activity.getString(R.string.transcode_is_preparing), activity.getString(R.string.dialog_ok),
							// postivebutton and event
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new Thread(new OnTheFlyTranscodeStatusTask(item, session, activity, videoInfo)).start();
										}
									},
									// negative button and event
									null);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new Thread(new OnTheFlyTranscodeStatusTask(item, session, activity, videoInfo)).start();
						}
					});
				}
				dismissLoadingProgressDialog();
			}
		}).start();
	}
	
	/**
	 * available is the smaller of the configured limit and the free space, or the free space when
	 * the limit is 0. The result is false when size plus the folder's current size exceeds it:
	 * limit 2,000,000,000, free 5,000,000,000, folder 1,500,000,000 and size 600,000,000 make
	 * 2,100,000,000 and fail.
	 */
	public static boolean checkAvailableSize(Context context, long size) {
		File path = new File(SystemConfig.getDownloadPath(context));
		if (path != null && path.exists()) {
			SharedPreferences mSettings = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			String[] arryAvailableList = context.getResources().getStringArray(R.array.limit_value);

			long available = 0;
			long limitvalue = 0;
			long pathSize = 0;
			limitvalue = Long.parseLong(arryAvailableList[mSettings.getInt("folder_size", 0)]);

			StatFs localfolderstat = new StatFs(path.getPath());
			long blocksize = localfolderstat.getBlockSize();
			long availableBlock = localfolderstat.getAvailableBlocks();
			long localfolderavailable = blocksize * availableBlock;
			if (limitvalue == 0) {
				available = localfolderavailable;
			} else if (limitvalue < localfolderavailable) {
				available = limitvalue;
			} else {
				available = localfolderavailable;
			}

			try {
				pathSize = org.talraren.util.FileSizeConvert.getFileSize(path);
			} catch (Exception e) {
				DebugLog.log(e);
			}

			if (size + pathSize > available && available != 0) {
				DebugLog.log(new StringBuilder("size: ").append(size).append(", pathSize: ").append(pathSize).append(", available: ").append(available).toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Initializes the shared ImageLoader once with a thread priority two below normal, one cached
	 * size per image in memory, MD5-named disk files, newest-first task order and
	 * LocalUriThumbnailDecoder; later calls return the same instance and do not use context.
	 */
	public static ImageLoader getImageLoaderInstance(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!ImageLoader.getInstance().isInited()) {
			   ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                       .threadPriority(Thread.NORM_PRIORITY - 2)
                       .denyCacheImageMultipleSizesInMemory()
                       .discCacheFileNameGenerator(new Md5FileNameGenerator())
                       .tasksProcessingOrder(QueueProcessingType.LIFO)
                       .imageDecoder(new LocalUriThumbnailDecoder(false,context.getApplicationContext()))
                       .build();
			ImageLoader.getInstance().init(config);
		}
		return imageLoader;
	}

    /**
     * Check if the available size enable for download to "Download directory"
     * @param context activity context
     * @param adjustSize file size you want to check
     * @return 0 if the size fits, 1 if it exceeds the configured limit,
     *         2 if the storage is smaller than the configured limit, 3 if no storage is available
     */
    public static int checkDownloadFolderAvailableSize(Context context, long adjustSize){
		File path = new File(SystemConfig.getDownloadPath(context));
		int returnvalue = 0;
		if (path != null && path.exists()) {
			SharedPreferences mSettings = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			int folder_size = mSettings.getInt("folder_size", 0);
			String[] arryAvailableList = context.getResources().getStringArray(R.array.limit_value);
			long limitvalue = 0;
			long pathSize = 0;
			limitvalue = Long.parseLong(arryAvailableList[folder_size]);

			StatFs localfolderstat = new StatFs(path.getPath());
			long blocksize = localfolderstat.getBlockSize();
			long availableBlock = localfolderstat.getAvailableBlocks();
			long localfolderavailable = blocksize * availableBlock;

			try {
				pathSize = FileSizeConvert.getFileListSize(path);
			} catch (Exception e) {
				DebugLog.log(e);
			}

            // The checks run in order and the first match wins: no free space gives 3 before any
            // limit check; then a non-zero limit exceeded by adjustSize plus the folder size gives
            // 1; then a non-zero limit larger than the free space gives 2. Example: limit 10 GB,
            // free 4 GB, folder 2 GB, adjustSize 1 GB: 3 GB fits the limit, but 4 GB free is under
            // 10 GB, so the result is 2.
            if(localfolderavailable ==0){
                returnvalue=3;
            }
			else if ((adjustSize + pathSize) > limitvalue && limitvalue != 0) {
				DebugLog.log(new StringBuilder("adjustSize: ").append(adjustSize).append(", pathSize: ").append(pathSize).append(", configavailable: ").append(limitvalue).toString());
				returnvalue = 1;
			}else if(localfolderavailable < limitvalue && limitvalue != 0){
                returnvalue = 2;
            }
		} 
		return returnvalue;
	}

	/**
	 * Calls ListController.getMediaFileStat for the file, then chooses a resolution code: 0 for
	 * the original, 1 to 5 for 240P to 1080P, with real-time transcoding as a separate flag. If a
	 * resolution was remembered, that choice is resolved against what the file and server offer
	 * and processed at once; otherwise a picker is built. fileItemResolution is the smaller side:
	 * a 1920 by 1080 video gives 1080.
	 */
	static void videoPlaybackPreProcess(final Activity activity, final Session session, final FileItem currentFile) {
		ListController.getMediaFileStat(session, getCurrentFolderPath(), activity, null, currentFile);
		final int fileItemResolution = Math.min(currentFile.getWidth(), currentFile.getHeight());
		final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		int remember_video_playback_resolution = 0;
		int video_playback_resolution = 0;

		remember_video_playback_resolution = preferences.getInt("remember_video_playback_resolution", 0);
		video_playback_resolution = preferences.getInt("video_playback_resolution", 0);

		final boolean isAdminUser = session.isAdmin();
		final boolean rttHWSupport = currentFile.getSupportRealTimeTranscoding().equals("1") ? true : false;
		// Files under a path containing "@Transcode" never get real-time options.
		final boolean folderPathCanRTT = getCurrentFolderPath().contains("@Transcode") ? false : true;
		
		final ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();
		boolean hasOfflineTranscoding240P = false;
		boolean hasOfflineTranscoding360P = false;
		boolean hasOfflineTranscoding480P = false;
		boolean hasOfflineTranscoding720P = false;
		boolean hasOfflineTranscoding1080P = false;
		
		final HashMap<Integer, Integer> offlineVideoMap = new HashMap<Integer, Integer>();
		// offlineVideoMap holds the codes playable without real-time transcoding: 0, the original,
		// is always present, and 1 to 5 are added for each offline transcode whose flag is "1".
		offlineVideoMap.put(0, 0);
		// check VODTranscodeAvailable
		if (currentFile.getVideoTranscoded240P()!= null && !currentFile.getVideoTranscoded240P().equals("") && currentFile.getVideoTranscoded240P().equals("1")){
			hasOfflineTranscoding240P = true;
			offlineVideoMap.put(1, 1);
		}
		if (currentFile.getVideoTranscoded360P()!= null && !currentFile.getVideoTranscoded360P().equals("") && currentFile.getVideoTranscoded360P().equals("1")){
			hasOfflineTranscoding360P = true;
			offlineVideoMap.put(2, 2);
		}
		if (currentFile.getVideoTranscoded480P()!= null && !currentFile.getVideoTranscoded480P().equals("") && currentFile.getVideoTranscoded480P().equals("1")){
			hasOfflineTranscoding480P = true;
			offlineVideoMap.put(3, 3);
		}
		if (currentFile.getVideoTranscoded720P()!= null && !currentFile.getVideoTranscoded720P().equals("") && currentFile.getVideoTranscoded720P().equals("1")){
			hasOfflineTranscoding720P = true;
			offlineVideoMap.put(4, 4);
		}
		if (currentFile.getVideoTranscoded1080P()!= null && !currentFile.getVideoTranscoded1080P().equals("") && currentFile.getVideoTranscoded1080P().equals("1")){
			hasOfflineTranscoding1080P = true;
			offlineVideoMap.put(5, 5);
		}
		
		//Previously remember video playback resolution
		if (remember_video_playback_resolution == 1) {
			
			// Saved values carry real-time transcoding in bit 0x1000: 4100 is 0x1004, meaning 720P
			// with real-time transcoding, and the masking below leaves 4.
			boolean isRealtiemTranscode = false;
			isRealtiemTranscode = ((video_playback_resolution & 0x1000) > 0)? true: false;
			boolean isVersion411 = false;
			isVersion411 = (HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0)?true:false;
			
			// strip the real-time transcoding flag
			video_playback_resolution = (video_playback_resolution|0x1000) - 0x1000;
			
			int chooseVideoResolution = -1;
			
			// A remembered real-time choice is kept for an admin on supporting hardware outside
			// "@Transcode" folders, and when isVersion411 holds only if the video is at least as
			// tall as that level; otherwise getVideoResolutionRTTCaseCheck1 picks the lowest
			// offline transcode or a fallback. In an "@Transcode" folder the original is used.
			if (isRealtiemTranscode) {
				if(isAdminUser && rttHWSupport){
					if (folderPathCanRTT){
						if (isVersion411){
							if (fileItemResolution >= transferVideoResolutionDefineToReal(video_playback_resolution)){
								chooseVideoResolution = video_playback_resolution;
							}else{
								chooseVideoResolution = getVideoResolutionRTTCaseCheck1(session, offlineVideoMap, currentFile);
							}
						}else{
							chooseVideoResolution = video_playback_resolution;
						}
					}else{
						chooseVideoResolution = 0;
					}
				}else{
					chooseVideoResolution = getVideoResolutionRTTCaseCheck1(session, offlineVideoMap, currentFile);
				}
			} else {
				//first check previous record
				if(offlineVideoMap.get(video_playback_resolution) != null){
					// offlineVideoMap always holds 0, so a remembered original stays the original
					// here; otherwise the remembered offline level is used when present, then the
					// lowest offline transcode available.
					chooseVideoResolution = video_playback_resolution;
				} else if (offlineVideoMap.get(1) != null) {
					chooseVideoResolution = 1;
				} else if (offlineVideoMap.get(2) != null) {
					chooseVideoResolution = 2;
				} else if (offlineVideoMap.get(3) != null) {
					chooseVideoResolution = 3;
				} else if (offlineVideoMap.get(4) != null) {
					chooseVideoResolution = 4;
				} else if (offlineVideoMap.get(5) != null) {
					chooseVideoResolution = 5;
				}else{
					// With no offline transcode at all, an admin on supporting hardware outside
					// "@Transcode" gets real-time transcoding at the remembered level, or at 240P
					// when the firmware check passes and the video is shorter than that level;
					// everyone else gets the original.
					if(isAdminUser && rttHWSupport){
						if(folderPathCanRTT){
							if (HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0){
								if (fileItemResolution >= transferVideoResolutionDefineToReal(video_playback_resolution)){
									chooseVideoResolution = video_playback_resolution;
									isRealtiemTranscode = true;
								}else{
									chooseVideoResolution = 1;
									isRealtiemTranscode = true;
								}
							}else{
								chooseVideoResolution = video_playback_resolution;
								isRealtiemTranscode = true;
							}
						}else{
							chooseVideoResolution = 0;
						}
					} else {
						chooseVideoResolution = 0;
					}
				}
			}
			if(chooseVideoResolution == -1){
				if(isAdminUser && rttHWSupport){
					chooseVideoResolution = video_playback_resolution;
					isRealtiemTranscode = true;
				}else{
					chooseVideoResolution = 0;
				}
			}
			// Processes the resolved choice at once; no dialog is shown in this branch.
			VideoPlaybackProcess vpp = new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(chooseVideoResolution,isRealtiemTranscode));
			vpp.process();
		}
		// always ask for choosing resolution
		if (remember_video_playback_resolution == 0) {
			int  count = 0;
			// A new map per call; keys are dialog row positions from 0, so row n of
			// arrayChoiceList processes mVideoPlaybackResolutionMap.get(n).
			mVideoPlaybackResolutionMap = new HashMap<Integer, VideoPlaybackProcess>();
			
			// For each level an offline transcode is offered when it exists and the video is at
			// least that tall; otherwise a real-time row is offered to admins on supporting
			// hardware, outside "@Transcode", when the "4.1.1" check passes and the video is tall
			// enough. Example: a 1080-high video with 360P and 720P transcodes, for such an admin,
			// lists 240P real-time, 360P, 480P real-time, 720P, 1080P real-time and Original.
			if (hasOfflineTranscoding240P == true){
				if (fileItemResolution >= 240) {
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "240P");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(1, false)));
					count++;
				}
			}else{
				if (rttHWSupport && folderPathCanRTT && (fileItemResolution >= 240) && HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0 && isAdminUser){
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "240P (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(1, true)));
					count++;
				}
			}
			
			if (hasOfflineTranscoding360P == true){
				if (fileItemResolution >= 360) {
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "360P");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(2, false)));
					count++;
				}
			}else{
				if (rttHWSupport && folderPathCanRTT &&(fileItemResolution >= 360) && HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0 && isAdminUser){
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "360P (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(2, true)));
					count++;
				}
			}
			
			if (hasOfflineTranscoding480P == true){
				if (fileItemResolution >= 480) {
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "480P");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(3, false)));
					count++;
				}
			}else{
				if (rttHWSupport && folderPathCanRTT && (fileItemResolution >= 480) && HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0 && isAdminUser){
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "480P (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(3, true)));
					count++;
				}
			}
			
			if (hasOfflineTranscoding720P == true){
				if (fileItemResolution >= 720) {
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "720P");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(4, false)));
					count++;
				}
			}else{
				if (rttHWSupport && folderPathCanRTT && (fileItemResolution >= 720) && HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0 && isAdminUser){
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "720P (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(4, true)));
					count++;
				}
			}
			
			if (hasOfflineTranscoding1080P == true){
				if (fileItemResolution >= 1080) {
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "1080P");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, false)));
					count++;
				}
			}else{
				if (rttHWSupport && folderPathCanRTT && (fileItemResolution >= 1080) && (HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0) && isAdminUser){
					HashMap<String, Object> choiceList = new HashMap<String, Object>();
					choiceList.put("item_master_info", "1080P (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));
					count++;
				}
			}
			
			// Adds one more real-time row, processed as code 5, only when compareNASFWversion
			// against "4.1.0" returns exactly 0.
			if (rttHWSupport && folderPathCanRTT && (HelperUtil.compareNASFWversion("4.1.0",session.getFirmwareVersion())==0) && isAdminUser){
				HashMap<String, Object> choiceList = new HashMap<String, Object>();
				choiceList.put("item_master_info", activity.getString(R.string.on_the_fly_transcoding));
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));
				count++;
			}
			
			// The original is always the last row, so the map holds at least one entry.
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put("item_master_info", activity.getString(R.string.str_rule_video_quality_original));
			arrayChoiceList.add(choiceList);
			mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(0, false)));

			// The caller's loading dialog is closed before the picker appears or the single choice
			// is processed.
			dismissLoadingProgressDialog();
			isRememberVideoSelect = false;
			// With only the original on offer, the dialog is skipped and the original is processed
			// at once.
			if (mVideoPlaybackResolutionMap.size() > 1) {
                DialogManager.showMultiItemDialog(activity, activity.getString(R.string.please_select_the_video_quality), arrayChoiceList, true, false, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							isRememberVideoSelect = true;
						} else {
							isRememberVideoSelect = false;
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DialogManager.getMultiItemDialog() != null) {
                            DialogManager.getMultiItemDialog().dismiss();
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int Position = 0;
						UtilViewHolder holder = (UtilViewHolder) v.getTag();
						if (holder != null) {
							Position = holder.position;
						}
						int videoResolution;
						boolean isRealtiemTranscode;
						SharedPreferences.Editor edit = preferences.edit();

						// When the remember box is ticked, the saved value is the row's code with
						// 0x1000 added for real-time, so 720P real-time is saved as 4100, and
						// remember_video_playback_resolution becomes 1 so later calls skip the
						// picker.
						if (isRememberVideoSelect) {
							videoResolution = mVideoPlaybackResolutionMap.get(Position).getVideoInfo().getResolution();
							isRealtiemTranscode = mVideoPlaybackResolutionMap.get(Position).getVideoInfo().isRealTimeTranscode();
							if (isRealtiemTranscode) {
								videoResolution = videoResolution | 0x1000;
							}
							edit.putInt("video_playback_resolution", videoResolution).commit();
							edit.putInt("remember_video_playback_resolution", 1).commit();
						}

						if (DialogManager.getMultiItemDialog() != null) {
                            DialogManager.getMultiItemDialog().dismiss();
						}
						if (Position < mVideoPlaybackResolutionMap.size()) {
							mVideoPlaybackResolutionMap.get(Position).process();
						}
					}
				});
			} else if (mVideoPlaybackResolutionMap.size() == 1) {
				mVideoPlaybackResolutionMap.get(0).process();
			}
		}
	}

	static void addPaddingForTitleTextView(Context context, TextView tv) {
		int left_and_right_padding = context.getResources().getDimensionPixelOffset(R.dimen.preference_child_padding_side);
		int top_and_bottom_padding = context.getResources().getDimensionPixelOffset(R.dimen.preference_item_padding_inner);
		tv.setPadding(left_and_right_padding, top_and_bottom_padding, left_and_right_padding, top_and_bottom_padding);
	}

    /**
     * Maps codes 1 to 5 to 240, 360, 480, 720 and 1080 lines; any other code, including 0 for the
     * original, gives 240.
     */
    private static int transferVideoResolutionDefineToReal(int defineResolution)
    {
        int realResolution = 240;

        switch (defineResolution) {
            case 1:
                realResolution = 240;
                break;
            case 2:
                realResolution = 360;
                break;
            case 3:
                realResolution = 480;
                break;
            case 4:
                realResolution = 720;
                break;
            case 5:
                realResolution = 1080;
                break;
        }

        return realResolution;
    }

    /**
     * Returns the lowest offline transcode available; with none, it returns
     * getVideoResolutionRTTCaseCheck2's result when compareNASFWversion against "4.1.1" is not
     * negative, else 0 for the original. Key 0 is not checked here, so the original is never
     * picked from the map.
     */
    private static int getVideoResolutionRTTCaseCheck1(Session session, HashMap<Integer, Integer> offlineVideoMap, FileItem currentFile)
    {
        boolean supportMultiResolutionRTT = true;
        int resolution = 0;

        if (offlineVideoMap.get(1) != null) {
            resolution = 1;
        }
        else if (offlineVideoMap.get(2) != null) {
            resolution = 2;
        }
        else if (offlineVideoMap.get(3) != null) {
            resolution = 3;
        }
        else if (offlineVideoMap.get(4) != null) {
            resolution = 4;
        }
        else if (offlineVideoMap.get(5) != null) {
            resolution = 5;
        }
        else {
            if (HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) < 0) {
                supportMultiResolutionRTT = false;
            }

            if (supportMultiResolutionRTT) {
                resolution = getVideoResolutionRTTCaseCheck2(session, currentFile);
            }
            else {
                resolution = 0;
            }
        }
        return resolution;
    }

    /**
     * Returns 1, the 240P code, when the file supports real-time transcoding and the user is an
     * admin; otherwise 0, the original.
     */
    private static int getVideoResolutionRTTCaseCheck2(Session session, FileItem currentFile)
    {
        boolean rttHWSupport = false;
        boolean isAdminUser = false;

        int resolution = 0;

        if (currentFile.getSupportRealTimeTranscoding().equals("1")) {
            rttHWSupport = true;
        }
        else {
            rttHWSupport = false;
        }

        isAdminUser = session.isAdmin();

        if (rttHWSupport && isAdminUser) {
            resolution = 1;
        }
        else {
            resolution = 0;
        }
        return resolution;
    }

    public static void setActiveServer(Server server){
        mActiveServer = server;
    }

    public static Server getActiveServer(){
        return mActiveServer;
    }

    /**
     * false removes the listener; true adds it only when absent, so registering twice still gives
     * one callback per event. Removing an unknown listener is a no-op.
     */
    public static void setOnDownloadListener(OnDownloadListener onDownloadListener, boolean isSet){
        if (!isSet){
            mOnDownloadListenerList.remove(onDownloadListener);
        }else if (!mOnDownloadListenerList.contains(onDownloadListener)){
            mOnDownloadListenerList.add(onDownloadListener);
        }
    }

    public static void setOnUploadListener(OnUploadListener onUploadListener, boolean isSet){
        if (!isSet){
            mOnUploadListenerList.remove(onUploadListener);
        }else if (!mOnUploadListenerList.contains(onUploadListener)){
            mOnUploadListenerList.add(onUploadListener);
        }
    }

    public static void setOnAutoPhotoUploadListener(OnAutoPhotoUploadListener onAutoPhotoUploadListener, boolean isSet){
        if (!isSet){
            mOnAutoPhotoUploadListenerList.remove(onAutoPhotoUploadListener);
        }else if (!mOnAutoPhotoUploadListenerList.contains(onAutoPhotoUploadListener)){
            mOnAutoPhotoUploadListenerList.add(onAutoPhotoUploadListener);
        }
    }

    public static void setOnAutoPhotoUploadTransferListener(OnAutoPhotoUploadTransferListener onAutoPhotoUploadTransferListener, boolean isSet){
        if (!isSet){
            mOnAutoPhotoUploadTransferListenerList.remove(onAutoPhotoUploadTransferListener);
        }else if (!mOnAutoPhotoUploadTransferListenerList.contains(onAutoPhotoUploadTransferListener)){
            mOnAutoPhotoUploadTransferListenerList.add(onAutoPhotoUploadTransferListener);
        }
    }

    /**
     * type must be non-null; both the "audio" and "music" tags count as audio.
     */
    public static boolean isAudioType(String type){
        return type.equals(AUDIO_TYPE) || type.equals(MUSIC_TYPE);
    }

    public static void setRenderDeviceOutputMode(int type){
        mOutputMode = type;
    }

    public static int getRenderDeviceOutputMode(){
        return mOutputMode;
    }

    public static void setOutputDeviceInfo(OutputDeviceInfo info){
        mOutputDeviceInfo = info;
    }

    public static OutputDeviceInfo getOutputDeviceInfo(){
        return mOutputDeviceInfo;
    }

    /**
     * True only when the session's host is exactly the IPv4 loopback address; a null session gives
     * false.
     */
    public static boolean isCloudlinkConnection(Session session) {
        if (session != null && session.getServerHost().equals("127.0.0.1"))
            return true;
        else
            return false;
    }


    /**
     * Needs a bound audio service, since getAudioService() is used without a null check. With
     * items queued it saves the queue, index and position, sets a bad index or a position past the
     * duration to 0, resets, switches output, resets again, requeues and resumes the same item at
     * the saved position: index 7 in a five-item queue restarts at item 0. With nothing queued
     * only the output changes.
     */
    public static void localStreamingPlaybackAndChromecastSwitch(boolean isChromecastMode) {
        if (getAudioService().getQueue() != null && getAudioService().getQueue().size() > 0) {
            int currentPlayNowPlayingListIdx = getAudioService().getCurrentAudioIndex();
            if (currentPlayNowPlayingListIdx < 0 || currentPlayNowPlayingListIdx >= getAudioService().getQueue().size() )
            {
                currentPlayNowPlayingListIdx = 0;
            }

            ArrayList<FileItem> currentNowPlayingList = new  ArrayList<FileItem>();
            currentNowPlayingList.addAll(getAudioService().getQueue());


            int currentPosition = getAudioService().getCurrentPosition();
            if (currentPosition < 0 || currentPosition > getAudioService().getDuration())
            {
                currentPosition = 0;
            }


            getAudioService().reset();
            if (!isChromecastMode)
                getAudioService().switchOutputMode(0, null);
            else
                getAudioService().switchOutputMode(4, null);

            getAudioService().reset();
            getAudioService().enqueue(currentNowPlayingList, 2);

            getAudioService().play(currentNowPlayingList.get(currentPlayNowPlayingListIdx), currentPosition);
        }
        else // nothing queued: only switch the output mode
        {
            if (!isChromecastMode)
                getAudioService().switchOutputMode(0, null);
            else
                getAudioService().switchOutputMode(4, null);
        }
    }

    public static String getLocalFileUrl(FileItem fileItem, boolean localFile) {
        String realFilePath = "";

        if (fileItem != null)
        {
            if (localFile)
            {
                realFilePath = "file:/" + fileItem.getPath() + "/" + fileItem.getName();
            }
            else
            {
                realFilePath = fileItem.getPath() + "/" + fileItem.getName();
            }
        }
        return realFilePath;
    }

    public static String removeFileUrl(String fileUrl)
    {
        String new_filePath = fileUrl;
        if (fileUrl != null && !fileUrl.isEmpty() && fileUrl.startsWith("file:/")) {
            int idx = fileUrl.indexOf("/");
            new_filePath = fileUrl.substring(idx+1, fileUrl.length());
        }
        return new_filePath;
    }

    /**
     * Anything without "http:" or "https:" counts as local, including content URIs and relative
     * paths; null is not local.
     */
    public static boolean isLocalFile(String filePath) {
        boolean localFile = false;
        if (filePath == null || filePath.contains("http:") || filePath.contains("https:"))
            localFile = false;
        else
            localFile = true;
        return localFile;
    }


    /**
     * Only ToGo box sessions are checked. The firmware string is compared as text, character by
     * character and ignoring case, not as numbers: "3.1.0" sorts before "3.1.1-A11" and gives
     * false, while "3.2.0" gives true. A null firmware keeps true.
     */
    public static boolean isSupportQgenieThumbnail(Session session) {
        boolean result = true;

        if (session != null && session.isToGoBox()) {
            if (session.getFirmwareVersion() != null && session.getFirmwareVersion().compareToIgnoreCase("3.1.1-A11") < 0) {
                result = false;
            }

        }
        return result;
    }

    /**
     * Returns true for every session, including null.
     */
    public static boolean canEnableChromecastFunction(Session session) {
        boolean isSupport = true;
        if (session != null)
            isSupport = true;
        else
            isSupport = true;
        return isSupport;
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and otherwise posts it
     * there.
     */
    public static void checkChromecastVideoFormat(Activity activity, Session session, FileItem fileItem, VideoInfo videoInfo){

        activity.runOnUiThread(new CheckChromecastVideoFormatTask(activity, session, fileItem , videoInfo));
    }






    /**
     * Copies the addresses found for a device into the Server being saved and hands it to the
     * ServerController. domains must hold four entries: [0] a comma list of local IPs, [1] the
     * cloud name, used only when non-empty, [2] the DDNS name and [3] the external IP; null
     * entries leave the old values. Nothing happens without a ServerController.
     */
    public static class updateServerList implements Runnable{
        Context context = null;
        Server server = null;
        Server selServer = null;
        Session session = null;
        String ServerID = null;
        String[] domains = null;
        public updateServerList(Context ct, Server updateServer, Server oldServer, Session updateSession, String updateServerID, String[] updateDomains) {
            context = ct;
            server = updateServer;
            session = updateSession;
            ServerID = updateServerID;
            domains = updateDomains;
            selServer = oldServer;
        }
        /**
         * vlink id and mapped port come from the old server and the password from the session; the
         * server is then marked same-NAS confirmed, made the auto-login server, updated under
         * ServerID, and SystemConfig.UPDATE_SERVERLIST is set.
         */
        public void run() {

            ServerController sController = ServerRuntimeDataManager.getServerController();
            if(sController != null){
                ErrorHandlingContext errorContext = new ErrorHandlingContext();
                // Fetched before the update; a null or empty result leaves the server's stored app
                // version unchanged.
                String appVersion = AuthController.getFileStationAppVersion( session, errorContext );

                if(domains[0]!=null){
                    HashMap<String, String> ips = new HashMap<String, String>();
                    // Each IP maps to itself, so the map acts as a set: "a,b" gives entries a and
                    // b, and a repeated IP appears once.
                    String[] iplist = domains[0].split(",");
                    for(int i=0;i<iplist.length;i++){
                        ips.put(iplist[i], iplist[i]);
                    }
                    server.setLocalIP(ips);
                }
                if(domains[1]!=null&&!domains[1].isEmpty()){
                    server.setMycloudnas(domains[1]);
                }
                if(domains[2]!=null){
                    server.setDDNS(domains[2]);
                }

                if(domains[3]!=null){
                    server.setExternalIP(domains[3]);
                }

                server.setUnknownDomainIP(false);
                server.setVlinkId(selServer.getVlinkId());
                server.setMappedLocalPort(selServer.getMappedLocalPort());
                if(appVersion!=null && appVersion.length()>0)
                    server.setFileStationAppVersion(appVersion);

                if( session!=null )
                    server.setPassword( session.getPassword ());
                server.updateModifiedTime();   // update modified time
                server.setSameNasConfirmSuccess(true);
                sController.setAutoLoginServerByServerID(ServerID);
                sController.updateServer(ServerID, server);



                if( server.isQGenie() )
                    Device.setDate( server.getHost(), server.getWebPort(), server.getMAC0() );

                SystemConfig.UPDATE_SERVERLIST = true;
            }

        }
    }


    /**
     * Replaces the contents in place, so a list obtained earlier from getAdvancedSearchPathList
     * sees the new items; list must be non-null.
     */
    public static void setSearchPathList(ArrayList<FileItem> list) {
        advancedSearchPathList.clear();
        for(int i=0;i<list.size();i++){
            FileItem item = new FileItem(list.get(i));
            advancedSearchPathList.add(item);

        }
    }

    public static ArrayList<FileItem> getAdvancedSearchPathList(){
        return advancedSearchPathList;
    }

    public static String getAdvancedSearchKeyword(){
        return advanced_search_keyword;
    }
    public static void setAdvancedSearchKeyword(String keyword){
        advanced_search_keyword = keyword;
    }

    public static String getAdvancedSearchLocation(){
        return advanced_search_location;
    }
    public static void setAdvancedSearchLocation(String location){
        advanced_search_location = location;
    }

    public static String getAdvancedSearchFileType(){
        return advanced_search_fileType;
    }
    public static void setAdvancedSearchFileType(String type){
        advanced_search_fileType = type;
    }

    public static String getAdvancedSearchFileTypeInput(){
        return advanced_search_fileTypeInput;
    }
    public static void setAdvancedSearchFileTypeInput(String typeInput){
        advanced_search_fileTypeInput = typeInput;
    }

    public static String getAdvancedSearchFileSizeType(){
        return advanced_search_fileSizeType;
    }
    public static void setAdvancedSearchFileSizeType(String advanced_search_fileSizeType) {
        CommonResource.advanced_search_fileSizeType = advanced_search_fileSizeType;
    }


    public static String getAdvancedSearchFileSize() {
        return advanced_search_fileSize;
    }
    public static void setAdvancedSearchFileSize(String advanced_search_fileSize) {
        CommonResource.advanced_search_fileSize = advanced_search_fileSize;
    }


    public static String getAdvancedSearchFileSizeUnit() {
        return advanced_search_fileSizeUnit;
    }
    public static void setAdvancedSearchFileSizeUnit(String advanced_search_fileSizeUnit) {
        CommonResource.advanced_search_fileSizeUnit = advanced_search_fileSizeUnit;
    }
    public static String getAdvancedSearchModifydatetype() {
        return advanced_search_modifydatetype;
    }
    public static void setAdvancedSearchModifydatetype(
            String advanced_search_modifydatetype) {
        CommonResource.advanced_search_modifydatetype = advanced_search_modifydatetype;
    }


    public static String getAdvancedSearchModifydate1() {
        return advanced_search_modifydate1;
    }
    public static void setAdvancedSearchModifydate1(String advanced_search_modifydate1) {
        CommonResource.advanced_search_modifydate1 = advanced_search_modifydate1;
    }


    public static String getAdvancedSearchModifydate2() {
        return advanced_search_modifydate2;
    }
    public static void setAdvancedSearchModifydate2(String advanced_search_modifydate2) {
        CommonResource.advanced_search_modifydate2 = advanced_search_modifydate2;
    }

    public static String getAdvancedSearchQwnerType() {
        return advanced_search_ownerType;
    }
    public static void setAdvancedSearchQwnerType(String advanced_search_ownerType) {
        CommonResource.advanced_search_ownerType = advanced_search_ownerType;
    }

    public static String getAdvancedSearchOwner() {
        return advanced_search_owner;
    }
    public static void setAdvancedSearchOwner(String advanced_search_owner) {
        CommonResource.advanced_search_owner = advanced_search_owner;
    }

    /**
     * Resets the fields and the qsirch flag but not the path list or isInAdvancedSearchMode; the
     * file size becomes "0" rather than "".
     */
    public static void cleanAdvancedSearchInfo(){
        setQsirchAdvancedSearch(false);
        advanced_search_keyword = "";
        advanced_search_location= "";
        advanced_search_fileType= "";
        advanced_search_fileTypeInput= "";
        advanced_search_fileSizeType= "";
        advanced_search_fileSize= "0";
        advanced_search_fileSizeUnit= "";
        advanced_search_modifydatetype= "";
        advanced_search_modifydate1 = "";
        advanced_search_modifydate2 = "";
        advanced_search_ownerType= "";
        advanced_search_owner= "";
    }

    /**
     * Hands certificate handling for the server id and flag to HttpRequestSSLUtil; the context may
     * be null, as every caller in this class passes. Any exception is logged and the connection is
     * left as it was.
     */
    public static void setConnectionInfo(HttpsURLConnection conn, String serverId, boolean is_certification, Context mContext){
        try {
            HttpRequestSSLUtil httpRequestSSLUtil = new HttpRequestSSLUtil(mContext, serverId, is_certification);
            httpRequestSSLUtil.setConnectionInfo(conn);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Builds HttpRequestSSLUtil with an empty server id and true, calls setVerifierState(0) and
     * then applies it to conn; errors are only logged.
     */
    public static void setConnectionPass(HttpsURLConnection conn, Context mContext){
        try {
            HttpRequestSSLUtil httpRequestSSLUtil = new HttpRequestSSLUtil(mContext, "", true);
            httpRequestSSLUtil.setVerifierState(0);
            httpRequestSSLUtil.setConnectionInfo(conn);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Keeps everything up to and including the last "/": "/a/b/c.txt" gives "/a/b/". A string with
     * no slash, or only a leading one such as "/c.txt", is returned unchanged.
     */
    public static String getFolderPath(String filePath){
        String folderPath = filePath;
        int idx = filePath.lastIndexOf("/");
        if(idx > 0){
            folderPath = filePath.substring(0, idx+1);
        }
        return folderPath;
    }

    /**
     * Takes the text after the last dot without lower-casing it: "clip.MP4" gives "MP4". Without a
     * dot, or with a dot only at the start, the whole input comes back, so "README" gives
     * "README"; a dot in a folder name also counts, so "a/b.c/file" gives "c/file".
     */
    public static String getExtention(String filePath){
        String fileExt = filePath;
        int idx = filePath.lastIndexOf(".");
        if(idx > 0){
            fileExt = filePath.substring(idx+1, filePath.length());
        }
        return fileExt;
    }

    /**
     * True only when a server instance exists and reports that it is listening.
     */
    public static boolean isTransferHttpServerStarted(){
        return (mTransferHttpServer != null && mTransferHttpServer.isHttpServerListening());
    }

    /**
     * isStart true reuses or creates the server and starts it for serverId; if starting fails the
     * instance is dropped and false returned. isStart false stops and drops any instance and
     * always returns true.
     */
    public static boolean startTransferHttpServer(Context context, boolean isStart, String serverId) {
        boolean result = true;
        if(isStart) {
            if(mTransferHttpServer == null) {
                mTransferHttpServer = new TransferHttpServer(context);
            }

            if(!mTransferHttpServer.startHttpServer(serverId)) {
                mTransferHttpServer = null;
                result = false;
            }
        }
        else {
            if(mTransferHttpServer != null) {
                mTransferHttpServer.stopHttpServer();
            }
            mTransferHttpServer = null;
        }

        return result;
    }

    /**
     * Starts or reuses the transfer server on every call, then asks it for a local URL for oriUrl;
     * if the server cannot start or gives no URL, oriUrl is returned unchanged, and a null oriUrl
     * stays null.
     */
    public static String getUrlFromTransferHttpServer(Context context, String oriUrl, String serverId) {
        String result = oriUrl;

        if(oriUrl != null) {
            DebugLog.log("0226  getUrlFromTransferHttpServer -> serverId:"+serverId);
            startTransferHttpServer(context, true, serverId);

            if(mTransferHttpServer != null) {
                String temp = mTransferHttpServer.getTransferUrl(oriUrl);
                if(temp != null) {
                    result = temp;
                }
            }
        }

        return result;
    }

    public static boolean isQsirchAdvancedSearch() {
        return advanced_search_qsirch;
    }

    public static void setQsirchAdvancedSearch(boolean is_qsirch) {
        advanced_search_qsirch = is_qsirch;
    }


    public static boolean isInAdvancedSearchMode() {
        return isInAdvancedSearchMode;
    }

    public static void setInAdvancedSearchMode(boolean isInAdvancedSearchMode) {
        CommonResource.isInAdvancedSearchMode = isInAdvancedSearchMode;
    }
}
