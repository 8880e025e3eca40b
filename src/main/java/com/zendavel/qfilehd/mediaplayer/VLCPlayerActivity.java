/*
 * Plays one video, either in an embedded player fragment or on a connected cast receiver, and
 * moves playback between the two while keeping position, quality choice and subtitles in step.
 * Callers fill the static fields through setVideoInfo, setVideoFile or setShareLink before
 * starting the activity; onCreate then builds the media URL in setUpUrlContent, prepares the cast
 * item and creates the fragment in streaming or cast mode. The fragment reports user actions back
 * through the IPlayerCallback methods, while cast events arrive through VideoChromecastListener.
 * Seeks and quality changes on real-time transcoded streams run on a worker thread that fetches
 * subtitles and then hands the new URL to Handlers on the main thread. onDestroy clears most of
 * the static state, so the next launch must set it again.
 */
package com.zendavel.qfilehd.mediaplayer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.parser.JsonParser;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.media.DefaultPlayListPlayerPanel;
import com.zendavel.media.IPlayerCallback;
import com.zendavel.media.MultiZoneParam;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qfilehd.controller.ListController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VLCPlayerActivity extends ActionBarActivity implements IPlayerCallback{
	
	public final static String	TAG								= "VLCPlayerActivity - ";

	/**
	 * Message codes for progressDialogHandler: SHOW closes any dialog already on screen and opens
	 * a new one, and DISMISS hides the current dialog and drops the reference.
	 */
	private static final int	PROGRESS_DIALOG_SHOW							= 1;
	private static final int	PROGRESS_DIALOG_DISMISS							= 2;
	/**
	 * Static inputs are written by the static setters before the activity starts and read in
	 * onCreate; the session is also read by the static subtitle and seek-position helpers, which
	 * run on worker threads and have no activity instance.
	 */
	private static FileItem currentVideoFile = null;
	private static String shareLink = null;
	private static Session session = null;

	private static String		mCurrentFolderPath				= "";
	private static FileItem		mFileItem						= null;
	private static VideoInfo	mVideoInfo						= null;
	private static String		mIsAdmin						= "";
	/**
	 * Set by setVideoInfo or by the "fromQfile" intent extra; it gates the quality list, the cast
	 * item setup and whether the cast button is shown in onPrepareOptionsMenu.
	 */
	private static boolean 		mIsFromQfile					= false;
	/**
	 * When true, setUpUrlContent disconnects the cast device, and the listener then ignores
	 * exactly one disconnect callback and clears the flag.
	 */
	private static boolean 		mDisconnectChromecast			= false;
	/**
	 * Starts false and is not assigned anywhere in this class, so the WebDAV branch of
	 * setUpUrlContent is entered only if that changes.
	 */
	private boolean 			webDavTurnOn					= false;
	
	private static File downloadSubtitleFile = null;
	/**
	 * Subtitle files handed to the player fragment by setSubtitleToVLC; it is filled by the folder
	 * scan in setUpUrlContent and rebuilt by downloadRealtimeSubtitle, which clears it first.
	 */
	static ArrayList<SubtitleInfoItem> mSubtitleInfoList = new ArrayList<SubtitleInfoItem>();
	private static String subtitleName = "";
	private static String mServerId = "";
	
	/**
	 * Maps a position in mQualityList to the VideoPlaybackProcess that produces that quality, so
	 * key 0 matches the first menu entry; it is filled in getVideoResolutionTable.
	 */
	private HashMap<Integer, VideoPlaybackProcess> mVideoPlaybackResolutionMap = new HashMap<Integer, VideoPlaybackProcess>();
	
	private ActionBar mActionBar;
	private String mMediaUrl 						= "";
	/**
	 * The last URL sent to the player or the cast receiver; quality changes compare against it to
	 * skip reloading a stream that is already playing.
	 */
	private String mMediaPreviousUrl 				= "";
	private String mMediaMime 						= "";
	private String mMediaImageUrl 					= "";
    
	/**
	 * Index into mQualityList of the quality now selected; it is passed to the fragment so the
	 * menu shows the matching entry.
	 */
	private int mQualityIndex = 0;
	private ProgressDialog mProgressDialog;
	private ChromeCastManager mCastManager;
	private QnapPlayListPlayerFragment mPlayerFragment 		= null;
	private String mMediaTitle 						= "";
	private String mQualityList[] 					= null;
	private TextView mDeviceNameTextView			= null;
	private Context mContext						= null;
	private PowerManager mPowerManager;
	/**
	 * Set when playback finishes or the cast receiver reports position 0 outside buffering and
	 * idle; play() then restarts from the beginning instead of resuming.
	 */
	private boolean mEndReached 					= false;
	private Thread mGetSeekSecondThread				= null;
	/**
	 * Remembers whether the previous source was a real-time transcode with seek support, so
	 * leaving such a stream for a plain one goes through the worker thread and refreshes
	 * subtitles.
	 */
	private boolean mLastTimeIsRTT					= false;
	private long mOrgSeekPos						= 0;
	private int mPlaybackState						= PLAYER_STATE_IDLE;
	/**
	 * Chooses the target of every control action: STREAMING drives the local fragment, CHROMOCAST
	 * drives the cast manager; the two multi-room values are not checked anywhere in this class.
	 */
	private PlaybackMode mPlaybackMode				= PlaybackMode.STREAMING;
	private MediaCastListenerImpl mMediaCastListenerImpl = new VideoChromecastListener();
	private String mRemotedeviceName				= "" ;
	private int mContentType						= 0;	//0: URL, 1: local file
	private long mLocalMediaDuration				= 0;	//Unit is millisecond
	private long mVideoDuration						= 0;	//Unit is millisecond
	/**
	 * Stays false until the cast receiver sends its first position update, so play() does not
	 * resume a receiver that has not loaded anything yet.
	 */
	private boolean canPlayVideo					= false;
	private int mVolumeValue 						= 0;
	/**
	 * Set when the user leaves with Back or the home button, so onStop does not pause a local file
	 * that is being cast.
	 */
	private boolean mClickBackKey					= false;
	/**
	 * Holds one of the MultiZone* values below; pause() and stop() set it, and onResume and the
	 * metadata callback read it to avoid restarting media the user paused or stopped.
	 */
	private int multiZoneStatus 					= MultiZoneIdle;
    /**
     * Last cast position in milliseconds, used as the resume point when playback returns from the
     * receiver to local streaming.
     */
    private int mChromecastSeekBarPos 				= 0;
	/**
	 * The pending seek worker; each new seek or quality change stops it and replaces it, so only
	 * the latest request can reach the player.
	 */
	private processSeekStep mProcessSeekRunnable 	= null;
	/**
	 * Handoff from the seek worker to playLocationHandler: the requested position in milliseconds
	 * and the untransferred seek URL, used to ask the server for the exact start second.
	 */
	private long mSeekOffsetGetPos					= 0;
	private String mSeekUrlGetPos					= "";
	
	public enum PlaybackMode{
		STREAMING,
		CHROMOCAST,
		MULTIROOM_AIRPLAY,
		MULTIROOM_DLNA
	}
	
	public static final int PLAYER_STATE_NONE = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int PLAYER_STATE_STOP = 5;

	public static final int MultiZoneIdle = 0;
	public static final int MultiZonePlay = 1;
	public static final int MultiZonePause = 2;
	public static final int MultiZonePlayEnd = 3;
	public static final int MultiZoneStop = 4;
	
	/**
	 * Receives events from the cast manager while the activity is resumed (registered in onResume,
	 * removed in onPause) and mirrors them onto the fragment, the progress dialog and the playback
	 * mode.
	 */
	public class VideoChromecastListener extends MediaCastListenerImpl{

		@Override
		public void onRemoteMediaInvoke(){

			DebugLog.log(TAG + "onChromecastInvoke()");

			// The cast item is rebuilt before loading so the receiver gets the current URL, which
			// may have changed with a quality switch, and starts at the fragment's present
			// position.
			refreshCastMediaItem();
			mCastManager.loadMedia(true, mPlayerFragment.getPlayTime());
			mDeviceNameTextView.setText(mRemotedeviceName);
			mDeviceNameTextView.setVisibility(View.VISIBLE);
			mDeviceNameTextView.bringToFront();
			mPlaybackMode = PlaybackMode.CHROMOCAST;
			switchMultiZone(PlaybackMode.CHROMOCAST);
		}

		@Override
		public void onDeviceConnected(CastDevice device){
			// The device name is only stored and a waiting dialog shown here; media loading starts
			// later in onRemoteMediaInvoke.
			String remoteDeivce = device.getFriendlyName();
			mRemotedeviceName = mContext.getString(R.string.remote_device_name, remoteDeivce);
			DebugLog.log(TAG + "onDeviceConnected() play time:" + mPlayerFragment.getPlayTime());
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		}

		@Override
		public void onDeviceDisconnected(){
			DebugLog.log(TAG + "onDeviceDisconnected()");
			
			// This disconnect was requested by setUpUrlContent, so the flag is consumed and the UI
			// stays as it is.
			if(mDisconnectChromecast){
				mDisconnectChromecast = false;
				return;
			}
			
			mDisconnectChromecast = false;
			mDeviceNameTextView.setVisibility(View.INVISIBLE);
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			mPlayerFragment.showControlBarLayout(false);
			mPlaybackMode = PlaybackMode.STREAMING;
			switchMultiZone(PlaybackMode.STREAMING);
		}

		@Override
		public void updateSeekbar(int position, int duration){
			DebugLog.log(TAG + "updateSeekbar( ) position:" + position);
			
			// The first position report shows the receiver has media loaded, which lets play()
			// resume it.
			if(!canPlayVideo){
				canPlayVideo = true;
			}
			
			// Position 0 while the receiver is neither buffering nor idle is taken as the end of
			// playback; the fragment is set to IDLE and then PAUSED so its controls reset and show
			// the play button.
			if(position == 0){
				if((mCastManager.getPlayerState() != PLAYER_STATE_BUFFERING) && (mCastManager.getPlayerState() != PLAYER_STATE_IDLE)){
					mEndReached = true;
					mPlayerFragment.setPlayerState(PLAYER_STATE_IDLE);
					mPlayerFragment.setPlayerState(PLAYER_STATE_PAUSED);
				}
			}else{
				mEndReached = false;
			}
			
			mChromecastSeekBarPos = position;
			// The position is kept in milliseconds so switchMultiZone can resume local streaming
			// from the same point.
			mPlayerFragment.updateMultiZonePlayTime(position);
		}

		@Override
		public void updateMediaStatus(int mediaStatus){
			mPlaybackState = mediaStatus;
		}

		@Override
		public void onFailed(String msg, int statusCode, int operation){
			DebugLog.log(TAG + "onFailed()");
			if(progressDialogHandler != null){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
			
			resetPlayerStatus();
			mPlayerFragment.updateChromecastUIStatus(true);
		}

		@Override
		public void onMediaPlayEnd(){
			DebugLog.log(TAG + "onMediaPlayEnd() mLocalMediaDuration:" + mLocalMediaDuration);
			if(progressDialogHandler != null){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
			
			resetPlayerStatus();
			mPlayerFragment.updateChromecastUIStatus(true);
		}
		
		@Override
		public void onVolumeChanged(double value){
			mVolumeValue = (int)value;

			if(mPlayerFragment != null)
			{
				DebugLog.log(TAG + "vlc onVolumeChanged() mVolumeValue:" + mVolumeValue);
				mPlayerFragment.setVolumeSeekBarValue(mVolumeValue);
			}
		}
		
		@Override
		public void onRemoteMediaPlayerMetadataUpdated(final int contentChangeType){
			DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() contentChange:" + contentChangeType);
			// Change types 1 and 3 end playback unless the receiver is already idle; type 2
			// confirms that playback started, but only when the user has not pressed stop.
			if((contentChangeType == 1) || (contentChangeType == 3)) {
				if(mCastManager.getPlayerState() != PLAYER_STATE_IDLE){
					resetPlayerStatus();
					mPlayerFragment.updateChromecastUIStatus(true);
				}
			}else if(contentChangeType == 2) {
				if((multiZoneStatus != MultiZoneStop) && (mCastManager.getPlayerState() == PLAYER_STATE_PLAYING)){
					setPlaybackStatus(PLAYER_STATE_PLAYING);
					mCastManager.startRefreshTimer();
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				}
			}else{
				// For any other change type the receiver's idle reason decides: reason 3 resets
				// the player, otherwise a playing receiver restarts the refresh timer and closes
				// the dialog.
				int idleReason = mCastManager.getRemoteMediaPlayer().getMediaStatus().getIdleReason();
				if(idleReason == 3){
					resetPlayerStatus();
					mPlayerFragment.updateChromecastUIStatus(true);
				}else{
					if(mCastManager.getPlayerState() == PLAYER_STATE_PLAYING){
						mCastManager.startRefreshTimer();
						setPlaybackStatus(PLAYER_STATE_PLAYING);
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
					}
					
					// After stop() the dialog opened there must be closed once the receiver
					// reports back.
					if(multiZoneStatus == MultiZoneStop){
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
					}
				}
			}
		}
	
		@Override
		public void onRemoteMediaPlayerStatusUpdated(int mediaStatus) {
			DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated() mediaStatus:" + mediaStatus);
		}
	}

	/**
	 * Player panel that suppresses touch gestures which would act on the local player while the
	 * video plays on the cast receiver.
	 */
	public class VideoPlayerPanel extends DefaultPlayListPlayerPanel{

		private static final long serialVersionUID = 1L;

		@Override
		public void doSeekTouch(float coef, float gesturesize, boolean seek){
			// Gestures with coef above 0.5 or a size under 1 in magnitude are ignored, as are all
			// seek gestures in cast mode; seeking there goes through seek() and the cast manager.
			if((coef > 0.5) || (Math.abs(gesturesize) < 1)){
				return;
			}
			
			if(mPlaybackMode == PlaybackMode.CHROMOCAST){
				return;
			}
			
			super.doSeekTouch(coef, gesturesize, seek);
		}

		@Override
		public void doVolumeTouch(float y_changed){
			
			// Volume in cast mode is changed through changeVolumn, so the local volume gesture is
			// ignored.
			if(mPlaybackMode == PlaybackMode.CHROMOCAST){
				return;
			}
			
			super.doVolumeTouch(y_changed);
		}

		@Override
		public void pause(){
			DebugLog.log(TAG + "VideoPlayerPanel() pause");
			super.pause();
		}
	}
	
	/**
	 * Copies the file, session and video info so later changes by the caller do not affect this
	 * player; null arguments leave the previous values in place, while the folder path, admin flag
	 * and cast-disconnect flag are always overwritten.
	 */
	public static void setVideoInfo(FileItem file, Session se, VideoInfo videoInfo, String currentFolderPath, String isAdmin, boolean isChromecast){
		
		if(file != null){
			mFileItem = new FileItem(file);
		}
		
		if(se != null){
			session = new Session(se);
		}
		
		if(videoInfo != null){
			mVideoInfo = new VideoInfo(videoInfo);
		}

		mCurrentFolderPath = currentFolderPath;
		mIsAdmin = isAdmin;
		mIsFromQfile = true;
		mDisconnectChromecast = isChromecast;
		// The server id is used when URLs are passed through the transfer HTTP server; a session
		// without a server gives an empty id.
		if(se != null) {
			mServerId = (se.getServer() != null) ? se.getServer().getID() : "";
		}
	}
	
	/**
	 * Stores references without copying; the file supplies the HTTP or WebDAV path when no
	 * VideoInfo is set.
	 */
	public static void setVideoFile(FileItem file, Session se){
		currentVideoFile = file;
		session = se;
	}
	
	/**
	 * A non-empty link is used as the media URL when the intent carries no action.
	 */
	public static void setShareLink(String link){
		shareLink = link;
	}
	
	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState){
		// Order matters: the dialog is shown before any loading, and mCastManager must be assigned
		// before setUpUrlContent because that method may call disconnect on it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_player);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled (true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.q);
		
		mContext = this;
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        loadViews();
		mCastManager = QfileApplication.getCastManager(this);
		//Video source could be URL or local file
		setUpUrlContent();
		
		if(mIsFromQfile){
			setUpChromecastContent();
		}
		
		// Streaming mode is chosen when cast is not allowed for this session or no cast
		// application is connected; otherwise the fragment starts in cast mode and the media is
		// loaded onto the receiver at once.
		if (!CommonResource.canEnableChromecastFunction(session) || !mCastManager.isApplicationConnected()) {
			if (mPlayerFragment == null) {
				DebugLog.log(TAG + "onCreate() url:" + mMediaUrl);
				mMediaPreviousUrl = mMediaUrl;
				// With a quality list or a title and a session the full fragment is built with the
				// quality menu and seek controls; otherwise a plain fragment gets just the URL and
				// title.
				if ((mQualityList != null || !mMediaTitle.isEmpty()) && (session != null)) {
					mPlayerFragment = QnapPlayListPlayerFragment.newInstance(this, new VideoPlayerPanel(), mMediaUrl,
							mMediaTitle, mQualityList, mQualityIndex, null);
					mPlayerFragment.updateSeekControl(isLockSeekMode(mVideoInfo), needSeekCallback(mVideoInfo));
					setSubtitleToVLC();
					// Starting on a seekable real-time transcode marks the stream, so a later
					// switch to a plain quality goes through the worker thread.
					boolean tempRTT = mVideoInfo.isRealTimeTranscode();
					if (tempRTT == true && needSeekCallback(mVideoInfo)) {
						mLastTimeIsRTT = true;
					} else {
						mLastTimeIsRTT = false;
					}
				} else {
					mPlayerFragment = QnapPlayListPlayerFragment.newInstance(mMediaUrl, mMediaTitle);
					setSubtitleToVLC();
				}
			}
		}else{
			mPlaybackMode = PlaybackMode.CHROMOCAST;
			DebugLog.log("VLCPlayerActivity onCreate() init use Multi Zone");
			long tempVideoDuration = getVideoDuration();
			// The cast volume is read as a fraction and scaled to 0 to 100 for the fragment's
			// volume bar, for example 0.35 becomes 35.
			mVolumeValue = (int)(mCastManager.getDeviceVolume() * 100);
			DebugLog.log(TAG + "VLCPlayerActivity mVolumeValue:" + mVolumeValue);
			MultiZoneParam multiParam = new MultiZoneParam(tempVideoDuration, 0, mVolumeValue);
	        DebugLog.log(TAG + "onCreate() url:" + mMediaUrl);
	        mMediaPreviousUrl = mMediaUrl;
            mPlayerFragment = QnapPlayListPlayerFragment.newInstance(new VideoPlayerPanel(), mMediaUrl, mMediaTitle, mQualityList, mQualityIndex, multiParam);
            mPlayerFragment.setVolumeSeekBarValue(mVolumeValue);
            mCastManager.loadMedia(true, 0);
	        
            if(mCastManager.getConnectDeviceName().length() > 0){
				mRemotedeviceName = mContext.getString(R.string.remote_device_name, mCastManager.getConnectDeviceName());
				mDeviceNameTextView.setText(mRemotedeviceName);
				mDeviceNameTextView.setVisibility(View.VISIBLE);
				mDeviceNameTextView.bringToFront();
			}	
		}
		
		// Next and previous are disabled because this activity plays a single file and next() and
		// previous() do nothing.
		if(mPlayerFragment != null) {
			mPlayerFragment.enableNextPrevious(false);
		}
		switchContent(mPlayerFragment);	
	}

    /**
     * The first subtitle in the list is passed with true and the rest with false, so with entries
     * [a.srt, a.en.srt] only a.srt gets the flag.
     */
    private void setSubtitleToVLC(){
    	if(mSubtitleInfoList.size() > 0)
    	{			    		
    		for(int i = 0; i < mSubtitleInfoList.size(); i ++ )
    		{
    			mPlayerFragment.setImportSubtitle(mSubtitleInfoList.get(i).getSubtitleFilePath(), mSubtitleInfoList.get(i).getSubtitleDisplayName(), (i==0));
    		}
    	}
    }
    
    /**
     * Seek is locked for a real-time transcode when HelperUtil.compareNASFWversion("4.1.2",
     * firmware) is negative; with no video info nothing is locked.
     */
    private boolean isLockSeekMode(final VideoInfo videoInfo){
    	if(videoInfo == null){
    		return false;
    	}
    	
    	boolean lockSeek = false;
    	boolean isRTT = videoInfo.isRealTimeTranscode();
    	// session must be non-null whenever video info is present, since its firmware version is
    	// read here without a check.
    	boolean canUseSeek = (HelperUtil.compareNASFWversion("4.1.2", session.getFirmwareVersion()) >= 0) ? true : false;
    	if((isRTT == true) && (canUseSeek == false)){
    		lockSeek = true;
    	}
    	
    	DebugLog.log(TAG + "isLockSeekMode() lockSeek:" + lockSeek);
    	return lockSeek;
    }
    
    /**
     * Exact complement of isLockSeekMode for real-time transcodes: seeking is done by reloading
     * the stream with an "&ss=" offset when the same comparison is zero or more; non-transcoded or
     * absent video info gives false.
     */
    private boolean needSeekCallback(final VideoInfo videoInfo){
    	if(videoInfo == null){
    		return false;
    	}
    	
    	boolean seekCallback = false;
    	boolean isRTT = videoInfo.isRealTimeTranscode();
    	boolean canUseSeek = (HelperUtil.compareNASFWversion("4.1.2", session.getFirmwareVersion()) >= 0) ? true : false;
    	if((isRTT == true) && (canUseSeek == true)){
    		seekCallback = true;
    	}
    	
    	DebugLog.log(TAG + "needSeekCallback() seekCallback:" + seekCallback);
    	return seekCallback;
    }
	
	/**
	 * Only IDLE, PLAYING and PAUSED reach the fragment; other state codes are logged and dropped.
	 */
	public void setPlaybackStatus(int state){
	    DebugLog.log(TAG + "setPlaybackStatus() state:" + state);	
		switch(state){
			case PLAYER_STATE_IDLE:
				mPlayerFragment.setPlayerState(PLAYER_STATE_IDLE);
				break;		
			case PLAYER_STATE_PLAYING:
				mPlayerFragment.setPlayerState(PLAYER_STATE_PLAYING);
				break;
			case PLAYER_STATE_PAUSED:
				mPlayerFragment.setPlayerState(PLAYER_STATE_PAUSED);
				break;
		}
	}

	/**
	 * Puts the fragment and the cast bookkeeping back to the stopped state: position 0, refresh
	 * timer stopped and end reached, so the next play() reloads from the start.
	 */
	private void resetPlayerStatus(){

		mPlaybackState = PLAYER_STATE_STOP;
		mPlayerFragment.videoOut();
		mPlayerFragment.updateMultiZonePlayTime(0);
		mCastManager.cancelRefreshTimer();
		mEndReached = true;
		mChromecastSeekBarPos = 0;
	}

	/**
	 * Builds the cast item from the current URL: a local file is served through the transfer HTTP
	 * server with an empty server id, and a loopback http URL is remapped with the server id, as
	 * is its thumbnail; the thumbnail is set only for non-local content.
	 */
	private void refreshCastMediaItem(){

		CastMediaItem mediaItem = new CastMediaItem();
		mediaItem.setTitle(mMediaTitle);

		String chromecastMediaUrl = mMediaUrl;
		
		if((mFileItem != null) && (mContentType == 1)){
			chromecastMediaUrl = CommonResource.getLocalFileUrl(mFileItem, false);
			chromecastMediaUrl = CommonResource.getUrlFromTransferHttpServer(this, chromecastMediaUrl, "");
		}else if((mMediaUrl.startsWith("http")) && (mMediaUrl.contains("127.0.0.1"))){
			chromecastMediaUrl = CommonResource.getUrlFromTransferHttpServer(this, mMediaUrl, mServerId);
			mMediaImageUrl = CommonResource.getUrlFromTransferHttpServer(this, mMediaImageUrl, mServerId);
		}
		// Recording the URL the receiver actually gets lets a later quality change detect that
		// nothing changed.
		mMediaPreviousUrl = chromecastMediaUrl;
		mediaItem.setFileUrl(chromecastMediaUrl);
		DebugLog.log(" 1223 refreshCastMediaItem() : chromecastMediaUrl:"+ chromecastMediaUrl);
		mediaItem.setMimeaType(mMediaMime);
		
		if(mContentType != 1){
			mediaItem.setImageUrl(mMediaImageUrl);
		}

		mCastManager.setPlayMediaContent(mediaItem, mContentType);
		mCastManager.setMediaDuration(mLocalMediaDuration);
	}

	public void switchContent(Fragment fragment){
		// Replaces whatever fragment is in content_frame, so calling it again swaps the player
		// rather than stacking a second one.
		getSupportFragmentManager().beginTransaction().replace( R.id.content_frame, fragment).setTransition( FragmentTransaction.TRANSIT_ENTER_MASK ).commit();
	}

	private void loadViews(){
		mDeviceNameTextView = (TextView)findViewById(R.id.textView_remoteDeviceName);
		// The power manager is kept for onStop, which checks whether the screen is on.
		mPowerManager = (PowerManager)VLCPlayerActivity.this.getSystemService(Context.POWER_SERVICE);
	}
	
	/**
	 * Same mapping as refreshCastMediaItem, run once in onCreate for Qfile launches and skipped
	 * when no cast manager exists.
	 */
	private void setUpChromecastContent(){
		if(mCastManager != null){
			CastMediaItem mediaItem = new CastMediaItem();
			mediaItem.setTitle(mMediaTitle);

			String chromecastMediaUrl = mMediaUrl;

			if((mFileItem != null) && (mContentType == 1)){
				chromecastMediaUrl = CommonResource.getLocalFileUrl(mFileItem, false);
				chromecastMediaUrl = CommonResource.getUrlFromTransferHttpServer(this, chromecastMediaUrl, "");
			}else if((mMediaUrl.startsWith("http")) && (mMediaUrl.contains("127.0.0.1"))){
				chromecastMediaUrl = CommonResource.getUrlFromTransferHttpServer(this, mMediaUrl, mServerId);
				mMediaImageUrl = CommonResource.getUrlFromTransferHttpServer(this, mMediaImageUrl, mServerId);
			}
			mMediaPreviousUrl = chromecastMediaUrl;
			mediaItem.setFileUrl(chromecastMediaUrl);
			mediaItem.setMimeaType(mMediaMime);
			DebugLog.log(TAG + "setUpChromecastContent() url:" + mMediaUrl);

			if(mContentType != 1){
				mediaItem.setImageUrl(mMediaImageUrl);
			}

			mCastManager.setPlayMediaContent(mediaItem, mContentType);
			mCastManager.setMediaDuration(mLocalMediaDuration);
		}
	}
	
	/**
	 * Passes the position found by the seek-position thread to the fragment; arg1 is -1 when the
	 * position came out as 0.
	 */
	private final Handler updateSeekOffsetHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mPlayerFragment.updateSeekOffset(msg.arg1);
	        }
		}
	};
	/**
	 * Runs on the main thread after the seek worker finishes: it reloads subtitles, starts the new
	 * URL with the requested offset in arg1, then asks the server on a new thread for the exact
	 * start second.
	 */
	private final Handler playLocationHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				setSubtitleToVLC();
				mMediaUrl = msg.obj.toString();
				mPlayerFragment.playLocation(msg.obj.toString(), mMediaTitle, mQualityList, mQualityIndex, null, msg.arg1);
				
	            mMediaPreviousUrl = mMediaUrl;
			    new Thread(new Runnable() {
					@Override
					public void run() {
						DebugLog.log("7. playUrl seekUrl: " + mSeekUrlGetPos);
						DebugLog.log("8. playUrl time: " + mSeekOffsetGetPos);
						// The untransferred URL is used for the query; a result of 0 or less,
						// including the -1 error value, falls back to the requested position.
						long newPos = getSeekPosFromNAS(mSeekUrlGetPos);
						if(newPos <= 0)
						{
							newPos = mSeekOffsetGetPos;
						}
						Message msg = Message.obtain();
						if (msg != null)
						{
							// 0 is sent as -1, the same convention processSeekStep uses for
							// position 0.
							if(newPos == 0)
							{
								msg.arg1 = -1;
							}
							else
							{
								msg.arg1 = (int) newPos;
							}
						}
						updateSeekOffsetHandler.sendMessage(msg);
					}
				}).start();
	        }
		}
	};
	/**
	 * Used by the non-real-time path of processSeekStep: reloads subtitles and switches the
	 * fragment to the new URL at the position in arg1.
	 */
	private final Handler changeLocationHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			if (Looper.myLooper() == Looper.getMainLooper()) {
				setSubtitleToVLC();
				mMediaUrl = msg.obj.toString();
				mPlayerFragment.changeLocation(msg.obj.toString(),msg.arg1, true);
	            mMediaPreviousUrl = mMediaUrl;
	        }
		}
	};
	private Handler progressDialogHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (Looper.myLooper() == Looper.getMainLooper()) {
	    		switch (msg.what) {
	    		case PROGRESS_DIALOG_SHOW:
	    			// No dialog is created while the activity is finishing, since it would outlive
	    			// its window.
	    			if (isFinishing()) {
	    				break;
	    			}
	    			if (mProgressDialog != null)
	    			{
	    				// An open dialog is closed before a new one is made, so repeated SHOW
	    				// messages leave a single dialog on screen.
	    				if (mProgressDialog.isShowing())
	    				{
	    					mProgressDialog.dismiss();
	    					mProgressDialog = null;
	    				}
	    			}
	    			CharSequence loading = getString(R.string.wating);
		    		mProgressDialog = new ProgressDialog(VLCPlayerActivity.this);
		    		if (mProgressDialog != null)
		    		{
		    			mProgressDialog.setMessage(loading);
		    			mProgressDialog.setCanceledOnTouchOutside(false);
		    			mProgressDialog.show();
		    		}
	    			break;
	    		case PROGRESS_DIALOG_DISMISS:
	    			// The reference is cleared even when the dialog was not showing, so the next
	    			// SHOW always builds a fresh one.
	    			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
	    				mProgressDialog.dismiss();
	    			mProgressDialog = null;
	    			break;
	    		}
    		}
    	}
    };
    
	@Override
	protected void onResume(){
		// The listener is registered only while the activity is in the foreground; onPause removes
		// it.
		if(mCastManager != null){
			mCastManager.setCastListener(mMediaCastListenerImpl);
		}

		// A cast local file that was paused by onStop resumes here, unless the user paused it with
		// the pause control.
		if((mContentType == 1) && (multiZoneStatus != MultiZonePause)){

			if(mCastManager.getPlayerState() == PLAYER_STATE_PAUSED){
				mCastManager.startRefreshTimer();
				mCastManager.play();
			}
		}

		super.onResume();
	}

	@Override
	protected void onDestroy(){

		// The cast media state is cleared and the worker and all Handler queues are emptied so no
		// delayed message touches the fragment after destruction.
		super.onDestroy();
		
		if(mCastManager != null){
			mCastManager.clearMediaState();
			mCastManager.cancelRefreshTimer();
		}
		
		if(progressDialogHandler != null){
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		}
		
        if (mProcessSeekRunnable != null) {
        	mProcessSeekRunnable.stopThread();
        }
		if (mGetSeekSecondThread != null) {
			mGetSeekSecondThread.interrupt();
			mGetSeekSecondThread = null;
		}
		mProcessSeekRunnable = null;
		
        if(updateSeekOffsetHandler != null) {
        	updateSeekOffsetHandler.removeCallbacksAndMessages(null);
        }
        if(playLocationHandler != null) {
        	playLocationHandler.removeCallbacksAndMessages(null);
        }
        if(changeLocationHandler != null) {
        	changeLocationHandler.removeCallbacksAndMessages(null);
        }
        if(progressDialogHandler != null) {
        	progressDialogHandler.removeCallbacksAndMessages(null);
        }
        
        // Static fields outlive the activity, so these are reset to keep the next launch from
        // picking up this video's session, file or subtitles.
        mIsFromQfile = false;
        mMediaUrl = "";
        mVideoInfo = null;
        session = null;
        mFileItem = null;
        subtitleName = "";
        resetSubtitle();
	}

	@Override
	protected void onPause(){

		if(mCastManager != null){
			mCastManager.removeCastListener(mMediaCastListenerImpl);
		}

		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		DebugLog.log(TAG + "VLCPlayerActivity onStop()");
		// Casting a local file is paused when the activity goes to the background without the user
		// pressing Back and while the screen is still on; onResume restarts it.
		if((mContentType == 1) && (mClickBackKey == false) && (mPowerManager.isScreenOn() == true)){
			if(mCastManager.getPlayerState() == PLAYER_STATE_PLAYING){
				mCastManager.pause();
				mCastManager.cancelRefreshTimer();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The flag must be set before finish() so the following onStop does not pause the
			// cast.
			mClickBackKey = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();

		// The media-route button is added only when the session allows cast.
		if(CommonResource.canEnableChromecastFunction(session)){
			inflater.inflate(R.menu.multi_room_menu, menu);
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The cast manager is told to show its UI only for Qfile launches whose session allows
		// cast.
		if(mIsFromQfile){
			if(!CommonResource.canEnableChromecastFunction(session)){
				mCastManager.onUiVisibilityChanged(false);
			}else{
				mCastManager.onUiVisibilityChanged(true);	
			}
		}else{
			mCastManager.onUiVisibilityChanged(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean isPressSlideMenu = true;
		int id = item.getItemId();

		switch(id){
			case android.R.id.home:
				mClickBackKey = true;
				finish();
				break;
			default:
				isPressSlideMenu = super.onOptionsItemSelected(item);
		}
		return isPressSlideMenu;
	}
	
	/**
	 * For URL content the file's duration string, in seconds, is converted to milliseconds, for
	 * example "125" becomes 125000; an empty string falls back to mVideoDuration; for local
	 * content the stored mLocalMediaDuration is returned.
	 */
	private long getVideoDuration(){

		long result = 0;

		if(mContentType == 0){
			if(mFileItem != null){
				// A non-numeric duration string makes Integer.valueOf throw.
				if(!mFileItem.getDuration().equals("")){
					result = (Integer.valueOf(mFileItem.getDuration())) * 1000;
				}else if(mVideoDuration > 0){
					result = mVideoDuration;
				}
			}
		}else{
			result = mLocalMediaDuration;
		}

		return result;
	}
	
	/**
	 * Resolves the media URL in order: a VIEW intent, a share link, a WebDAV path, a local file
	 * when there is no session, and otherwise the remote HTTP URL; it then looks for matching .srt
	 * files, passes the URL through the transfer server and, for Qfile launches, builds the
	 * quality menu.
	 */
	private void setUpUrlContent(){
		Intent intent = getIntent();
		Uri newUrl = null;
		String localFileFolderPath = "";
		
		if(intent != null){
			String action = intent.getAction();
			
			if(mDisconnectChromecast){
				mCastManager.disconnect();
			}
			
			if(action != null){
				if(action.equals(Intent.ACTION_VIEW)){
					mMediaUrl = getIntent().getDataString();
					mIsFromQfile = getIntent().getBooleanExtra("fromQfile", false);
					// A content: URI is resolved to a file path and display name so the folder can
					// be searched for subtitles and the file cast as local content.
					if(mMediaUrl.contains("content:")){
						newUrl = Uri.parse(mMediaUrl);
						String tempUrl = CommonResource.getFilePathFromContentUri(newUrl, getContentResolver());
						String title = CommonResource.getFileNameByUri(newUrl, getContentResolver());
						mMediaUrl = tempUrl;
						
						mMediaTitle = title;
						mContentType = 1;
						localFileFolderPath = CommonResource.getFolderPath(mMediaUrl);
					}else if(mMediaUrl.contains("file:/")){
						mContentType = 1;
						
						if(mFileItem != null){
							mMediaTitle = mFileItem.getName();
							localFileFolderPath = mFileItem.getOriginalPath();
						}
					}
				}
			}else if(shareLink != null && !shareLink.equals("")){
				mMediaUrl = shareLink;
			}else if(webDavTurnOn){
				if(session != null){
					String[] array = currentVideoFile.getWebDavPath().split("://");
				    String path = "";
				    try{
				    	path = array[0] + "://" + URLEncoder.encode(session.getUsername(), "UTF-8") + ":" + URLEncoder.encode(session.getPassword(), "UTF-8") + "@" + array[1];
				    	String toastMsg = array[0] + "://" + session.getUsername() + ":" + "*****" + "@" + array[1];
				    	ConfigDebugToast.show(this, "WebDav Link: " + toastMsg, Toast.LENGTH_LONG);
				    }catch (UnsupportedEncodingException e){
				    	DebugLog.log(e);
						}
				    mMediaUrl = path;
				}else{
					mMediaUrl = currentVideoFile.getWebDavPath();
			    	ConfigDebugToast.show(this, "WebDav Link: " + mMediaUrl, Toast.LENGTH_LONG);
				}
				DebugLog.log("WebDav Link: " + mMediaUrl);
			}else if(session == null){
				// Without a session the file is treated as local; a duration of "95" seconds is
				// stored as 95000 ms.
				mContentType = 1;
				if(mVideoInfo != null){
					mMediaUrl = mVideoInfo.getMediaURL();
				}else{
					mMediaUrl = CommonResource.getLocalFileUrl(mFileItem, false);
				}
				if((mFileItem != null) && (!mFileItem.getDuration().isEmpty())){
					mLocalMediaDuration = Integer.valueOf(mFileItem.getDuration()) * 1000;
				}
				
				// The title is the part after the last slash, for example
				// "/sdcard/Movies/trip.mp4" gives "trip.mp4"; a slash at index 0 leaves the title
				// unchanged.
				int pos = mMediaUrl.lastIndexOf("/");
				if(pos > 0){
					mMediaTitle = mMediaUrl.substring(pos + 1, mMediaUrl.length());
				}
				
				localFileFolderPath = CommonResource.getFolderPath(mMediaUrl);
			}else{
				mContentType = 0;
				if(mVideoInfo != null){
					mMediaUrl = mVideoInfo.getMediaURL();
				}else if(currentVideoFile != null){
					mMediaUrl = currentVideoFile.getHttpPath();
				}
			}
		}

		// Subtitles are searched only for local content with a known folder and title; the base
		// name without its last extension must prefix the file name.
		if((mContentType == 1) && (!localFileFolderPath.isEmpty()) && (!mMediaTitle.isEmpty())){
			String videoFileName = mMediaTitle;
			// For "trip.mp4" the base is "trip", which matches "trip.srt" and "trip.en.srt"; a
			// title whose only dot is at index 0 is used whole.
			if(mMediaTitle.lastIndexOf(".") > 0){
				videoFileName = mMediaTitle.substring(0, mMediaTitle.lastIndexOf("."));
			}
			
			File folder = new File(localFileFolderPath);
			File[] files = folder.listFiles();
			
			// listFiles() returns null when the folder can't be read
			if(files != null)
			{
				for(int i = 0; i < files.length; i ++ )
				{
					File file = files[i];
					// Any name ending in "srt" counts, with or without a dot before it.
					if((file.getName().startsWith(videoFileName)) && (file.getName().endsWith("srt")))
					{
						SubtitleInfoItem subtitleItem = new SubtitleInfoItem();
						subtitleItem.setSubtitleFilePath(file.getPath());
						if(mSubtitleInfoList != null){
							mSubtitleInfoList.add(subtitleItem);
						}
					}
				}
			}
		}
        
		if(!mMediaUrl.isEmpty())
		{
			DebugLog.log("1. playUrl: " + mMediaUrl.toString());
			// Every non-empty URL goes through the transfer HTTP server with this session's server
			// id, so the player and later steps see the mapped URL.
			String url = CommonResource.getUrlFromTransferHttpServer(this, mMediaUrl.toString(), mServerId);
			DebugLog.log("2. playUrl: " + url);
			mMediaUrl = url;
		}
		
		if(mIsFromQfile && (!mMediaUrl.isEmpty())){
			if(mIsFromQfile){
				// Both the file and the video info are needed to build the menu; without either
				// the title, image, mime type and quality list keep their defaults.
				if((mFileItem == null) || (mVideoInfo == null)){
					return;
				}
				
				mMediaTitle = mFileItem.getName();
				if(session == null){
		           mMediaImageUrl = CommonResource.getLocalFileUrl(mFileItem, false);
				}else{
		           mMediaImageUrl = generateUrl(session, mFileItem);
				}
		           
				mMediaMime = mVideoInfo.getMimeType();	
				mLocalMediaDuration = getVideoDuration();

				ArrayList<HashMap<String, String>> arrayChoiceList = getVideoResolutionTable(mIsAdmin, mCurrentFolderPath, mFileItem, mVideoInfo);
				
				if(arrayChoiceList != null){
					mQualityList	= convertToQualityList(arrayChoiceList);
				}
				
				if(mQualityList != null){
					// A single entry is always the original quality at index 0; otherwise the
					// entry matching the current resolution is looked up.
					if(mQualityList.length == 1){
						mQualityIndex = 0;
					}else{
						mQualityIndex	= getSelectResolutionIndex(mQualityList);
					}
				}
		
				DebugLog.log("qualityIndex:" + mQualityIndex);
		    }
		}
	}
	
	/**
	 * Builds a thumbnail request of size 80 for the item; the folder is the item's search path
	 * when set, otherwise the current folder, and any exception yields an empty string.
	 */
	private String generateUrl(Session session, FileItem item){
		String generatedUrl = "";
		int thumbSize = 80;

		try{
			String folderPath = "";
			
			if(item.getSearchPath() == null){
				folderPath = URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8");
			}else{
				folderPath = URLEncoder.encode(item.getSearchPath(), "UTF-8");
			}
			
			// URLEncoder turns spaces into "+", which replaceBlank changes to "%20", so "My Movie"
			// becomes "My%20Movie".
			folderPath = HttpRequestHelper.replaceBlank(folderPath);
			String fileName = HttpRequestHelper.replaceBlank(URLEncoder.encode(item.getName(), "UTF-8"));
			generatedUrl = session.getSSL() + session.getServerHost() + session.getPort()
						+ "/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=" 
						+ session.getSid() 
						+ "&path=" + folderPath 
						+ "&name=" + fileName 
						+ "&size=" + thumbSize;
		}catch (Exception e){
			DebugLog.log(e);
		}
		
		return generatedUrl;
	}

	/**
	 * Returns the quality menu as one-entry maps under "item_master_info" and fills
	 * mVideoPlaybackResolutionMap with a matching VideoPlaybackProcess under the same index; an
	 * empty or null folder path returns null and adds nothing.
	 */
	private ArrayList<HashMap<String, String>> getVideoResolutionTable(	String adminValue, String currentFolderPath, final FileItem file, final VideoInfo videoInfo){
			
		ArrayList<HashMap<String, String>> arrayChoiceList = null;
		
		if ((currentFolderPath == null) || (currentFolderPath.equals("")))
		{
			return arrayChoiceList;		
		}
		
		HashMap<String, String> choiceList;
		boolean isAdmin = ((adminValue != null) && (adminValue.equals("1"))) ? true : false;
		
		arrayChoiceList = new ArrayList<HashMap<String, String>>();

		// The shorter side of the frame is compared with each level, so a 1920x1080 file qualifies
		// for 1080P and below.
		int resWidth = Math.min(file.getWidth(), file.getHeight());
		boolean transcodeHW = false;
		if(file.getSupportRealTimeTranscoding().equals("1")){
			transcodeHW = true;
		}
		boolean notInTranscodeFolder = false;
		// The folder checked here is the global current folder from CommonResource, not the
		// currentFolderPath argument.
		if(CommonResource.getCurrentFolderPath().contains("@Transcode")){
			notInTranscodeFolder = false;
		}else{
			notInTranscodeFolder = true;
		}	

		// Offline video
		boolean offlineVideo240 = false;
		boolean offlineVideo360 = false;	
		boolean offlineVideo480 = false;
		boolean offlineVideo720 = false;
		boolean offlineVideo1080 = false;
		int cnt = 0;
        HashMap<Integer, Integer> offlineVideoMap = new HashMap<Integer, Integer>();
        if ((file.getVideoTranscoded240P() != null) 
        		&& (!file.getVideoTranscoded240P().equals(""))
        		&& (file.getVideoTranscoded240P().equals("1")))
        {
    		offlineVideo240	= true;
    		offlineVideoMap.put(1, 1);
        }
        
        if ((file.getVideoTranscoded360P() != null)
        		&& (!file.getVideoTranscoded360P().equals("")) 
        		&& (file.getVideoTranscoded360P().equals("1")))
        {
    		offlineVideo360 = true;
    		offlineVideoMap.put(2, 2);
        }

        if ((file.getVideoTranscoded480P() != null)
        		&& (!file.getVideoTranscoded480P().equals("")) 
        		&& (file.getVideoTranscoded480P().equals("1")))
        {
        	offlineVideo480		= true;
        	offlineVideoMap.put(3, 3);
        }
        
        if ((file.getVideoTranscoded720P() != null && !file.getVideoTranscoded720P().equals("")) 
        		&& (file.getVideoTranscoded720P().equals("1")))
        {
        	offlineVideo720		= true;
        	offlineVideoMap.put(4, 4);
        }
        
        if ((file.getVideoTranscoded1080P() != null && !file.getVideoTranscoded1080P().equals("")) 
        		&& (file.getVideoTranscoded1080P().equals("1")))
        {
        	offlineVideo1080	= true;
        	offlineVideoMap.put(5, 5);
        }

		// For each level a pre-transcoded copy wins; otherwise an on-the-fly option is offered
		// only with hardware transcoding, outside "@Transcode" folders, for admins, and when
		// comparing "4.1.1" with the firmware gives zero or more.
		if(offlineVideo240)
		{
			if(resWidth >= 240)
			{
				choiceList = new HashMap<String, String>();
				choiceList.put("item_master_info", "240P");
				arrayChoiceList.add(choiceList);
				// Each added entry increments cnt, keeping map keys equal to list positions; for a
				// 1920x1080 file with only a 720P copy and no hardware transcoding the list is
				// ["720P", original] and the map is {0: level 4, 1: level 0}.
				mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(1, false)));
				cnt++;
			}
		}else if(transcodeHW && notInTranscodeFolder && (resWidth >= 240)){
			//Real Time Transcode 240P
			if(HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0){
				if(isAdmin){
					choiceList = new HashMap<String, String>();
					choiceList.put("item_master_info", "240P (" + getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(1, true)));
					cnt++;
				}
			}
		}
		
		if(offlineVideo360)
		{
			if(resWidth >= 360)
			{
				choiceList = new HashMap<String, String>();
				choiceList.put("item_master_info", "360P");
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(2, false)));
				cnt++;					
			}
		}else if(transcodeHW && notInTranscodeFolder && (resWidth >= 360)){
			//Real Time Transcode 360P
			if(HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0){
				if(isAdmin){
					choiceList = new HashMap<String, String>();
					choiceList.put("item_master_info", "360P (" + getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(2, true)));
					cnt++;
				}
			}
		}		
		
		if(offlineVideo480)
		{
			if(resWidth >= 480)
			{
				choiceList = new HashMap<String, String>();
				choiceList.put("item_master_info", "480P");
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(3, false)));
				cnt++;						
			}
		}else if(transcodeHW && notInTranscodeFolder && (resWidth >= 480)){
			//Real Time Transcode 480P
			if(HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0){
				if(isAdmin){
					choiceList = new HashMap<String, String>();
					choiceList.put("item_master_info", "480P (" + getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(3, true)));
					cnt++;
				}
			}
		}
		
		if(offlineVideo720)
		{
			if(resWidth >= 720)
			{
				choiceList = new HashMap<String, String>();
				choiceList.put("item_master_info", "720P");
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(4, false)));
				cnt++;	
			}
		}else if(transcodeHW && notInTranscodeFolder && (resWidth >= 720)){
			//Real Time Transcode 720P
			if(HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0){
				if(isAdmin){
					choiceList = new HashMap<String, String>();
					choiceList.put("item_master_info", "720P (" + getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(4, true)));
					cnt++;
				}
			}
		}
		
		if(offlineVideo1080)
		{
			if(resWidth >= 1080)
			{
				choiceList = new HashMap<String, String>();
				choiceList.put("item_master_info", "1080P");
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(5, false)));
				cnt++;	
			}
		}else if(transcodeHW && notInTranscodeFolder && (resWidth >= 1080)){
			//Real Time Transcode 1080P
			if(HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0){
				if(isAdmin){
					choiceList = new HashMap<String, String>();
					choiceList.put("item_master_info", "1080P (" + getString(R.string.on_the_fly_transcoding) + ")");
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(5, true)));
					cnt++;
				}
			}
		}
		
		if(transcodeHW)
		{
			if(notInTranscodeFolder)
			{
				//Real Time Transcode Origin
				if(isAdmin)
				{
					// An extra full on-the-fly entry is offered only when the firmware comparison
					// with "4.1.0" is exactly zero.
					if(HelperUtil.compareNASFWversion("4.1.0", session.getFirmwareVersion()) == 0)
					{
						choiceList = new HashMap<String, String>();
						choiceList.put("item_master_info", getString(R.string.on_the_fly_transcoding));
						arrayChoiceList.add(choiceList);
						mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(5, true)));
						cnt++;
					}
				}
			}
		}


		// The original file is always the last entry, which getSelectResolutionIndex also uses as
		// its fallback.
		choiceList = new HashMap<String, String>();
		choiceList.put("item_master_info", getString(R.string.str_rule_video_quality_original));
		arrayChoiceList.add(choiceList);
		mVideoPlaybackResolutionMap.put(cnt, new VideoPlaybackProcess(this, session, file, new VideoInfo(0, false)));
		
		return arrayChoiceList;
	}
	
	/**
	 * Flattens each map's values in list order; since every map holds one entry, the resulting
	 * array lines up with the indexes of mVideoPlaybackResolutionMap.
	 */
	private String[] convertToQualityList(ArrayList<HashMap<String, String>> arrayChoiceList){
		
		ArrayList<String> list = new ArrayList<String>();

		for(int i = 0; i < arrayChoiceList.size(); i ++ ){
			HashMap<String, String> choiceMap	= arrayChoiceList.get(i);

			for (Map.Entry<String, String> entry : choiceMap.entrySet()){
				String value	= entry.getValue();
				list.add(value);
				DebugLog.log("URL value:" + value);
			}
		}

		String arrayQuality[]	= new String[list.size()];
		String arrayQualityResult[]	= list.toArray(arrayQuality);
		return arrayQualityResult;
	}
	
	/**
	 * Maps the current resolution code 1 to 5 onto "240P" to "1080P" and returns the index of the
	 * last menu entry containing that text; no match, or any other code, selects the last entry,
	 * the original.
	 */
	private int getSelectResolutionIndex(String[] qualityList){
		String resolutionString = "default";
		int index = 0;
		boolean isOriginFile = true;
		int type = 0;
		type = mVideoInfo.getResolution();
		// strip the 0x1000 mode flag
		type |= 0x1000;
		type -= 0x1000;
		switch (type) 
		{
			case 1:
				resolutionString = "240P";
				break;
			case 2:
				resolutionString = "360P";
				break;
			case 3:
				resolutionString = "480P";
				break;
			case 4:
				resolutionString = "720P";
				break;
			case 5:
				resolutionString = "1080P";
				break;
		}
		
		if(qualityList != null){
			for(int i = 0; i < qualityList.length; i ++ ){
				// Later matches overwrite earlier ones, so with "720P" and "720P (on-the-fly)"
				// both in the list the later entry is chosen.
				if(qualityList[i].contains(resolutionString)){
					index = i;
					isOriginFile = false;
				}
			}
			
			if(isOriginFile){
				index = qualityList.length - 1;
			}
		}

		return index;
	}
	
	@Override
	public void play(){
		DebugLog.log(TAG + "VLCPlayerActivity play()");
		
		if(mPlaybackMode == PlaybackMode.CHROMOCAST){

			// After the end the media is reloaded from 0 instead of resumed; otherwise play
			// resumes only once the receiver has reported a position.
			if(mEndReached){
				if(progressDialogHandler != null){
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				}
				multiZoneStatus = MultiZonePlay;
				mEndReached = false;
				mPlayerFragment.updateMultiZonePlayTime(0);
				mPlayerFragment.setPlayerState(PLAYER_STATE_PLAYING);
				mCastManager.loadMedia(true, 0);
				mCastManager.startRefreshTimer();
			}else if(canPlayVideo){
				mCastManager.play();
			}
		}
		else if(mPlaybackMode == PlaybackMode.STREAMING){
			// In streaming mode the activity acts only when a seekable real-time transcode has
			// ended; normal play and resume are handled inside the fragment.
			if(mEndReached && needSeekCallback(mVideoInfo)){
				if(progressDialogHandler != null){
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				}
		 		String location = mVideoInfo.getMediaURL();
		        // Only https URLs go through the transfer server here.
		        if ((location != null) && (!location.isEmpty()) && (location.startsWith("https")))
				{
			        DebugLog.log("1. playUrl: " + location);
					String url = CommonResource.getUrlFromTransferHttpServer(this, location, mServerId);
			        location = url;
			        DebugLog.log("2. playUrl: " + location);
				}
		    	mMediaPreviousUrl = location;
		    	mPlayerFragment.playLocation(location, mMediaTitle, mQualityList, mQualityIndex, null, 0);
			}
		}
	}

	@Override
	public void pause(){

		DebugLog.log(TAG + "VLCPlayerActivity pause()");

		// Pause is forwarded only to the cast receiver; the status keeps onResume and the metadata
		// callback from restarting it.
		if(mPlaybackMode == PlaybackMode.CHROMOCAST){
			multiZoneStatus = MultiZonePause;
			mCastManager.pause();
		}
	}

	@Override
	public void stop(){

		DebugLog.log(TAG + "VLCPlayerActivity stop()");

		// Stopping a cast resets the position and shows a waiting dialog that the next metadata
		// update closes.
		if(mPlaybackMode == PlaybackMode.CHROMOCAST){
			resetPlayerStatus();
			multiZoneStatus = MultiZoneStop;
			mPlayerFragment.setPlayerState(PLAYER_STATE_IDLE);
			mCastManager.stop();
			
			if(progressDialogHandler != null){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			}
		}
	}

	@Override
	public void forward(){
		
		DebugLog.log(TAG + "VLCPlayerActivity forward() play time:" + mPlayerFragment.getPlayTime());
		
		// Skips 10 seconds; for example 65000 ms gives 75000, and backward from 4000 ms is clamped
		// to 0.
		long position = mPlayerFragment.getPlayTime() + 10000;
		if(position < 0){
			position = 0;
		}
		seek(position);
	}

	@Override
	public void backward(){

		DebugLog.log(TAG + "VLCPlayerActivity backward()");

		long position = mPlayerFragment.getPlayTime() - 10000;
		if(position < 0){
			position = 0;
		}
		seek(position);
	}
	
	@Override
	public void changeVolumn(int volumn){
		
		DebugLog.log(TAG + "VLCPlayerActivity changeVolumn() volumn:" + volumn);
		
		// The volume bar drives the receiver only in cast mode.
		if(mPlaybackMode == PlaybackMode.CHROMOCAST){
			mCastManager.setVolume(volumn);
		}
	}
	
	@Override
	public void encounterError(){
		if(progressDialogHandler != null){
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		}
	}
	
	@Override
	public void handlePlayError() {
		DebugLog.log(TAG + "VLCPlayerActivity handlePlayError()");
		finish();
	}
	
	@Override
	public void onVideoOut(){
		DebugLog.log(TAG + "VLCPlayerActivity videoOut()");

		if(mPlaybackMode == PlaybackMode.CHROMOCAST){
			DebugLog.log(TAG + "videoOut() CHROMOCAST mode");
			mEndReached = true;
		}
	}
	
	@Override
	public void onPlayerPlay(){
		if(mPlaybackMode == PlaybackMode.STREAMING){
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		}
	}
	
	@Override
	public void onPlayerPause(){
		if(mPlaybackMode == PlaybackMode.STREAMING){
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		}
	}
	
	@Override
	public void onPlayerStop(){
	}
	
	@Override
	public void onPlayerEnd(){
		mEndReached = true;
	}
	
	/**
	 * In cast mode the refresh timer stops during the seek so stale positions do not move the seek
	 * bar; in streaming mode only seekable real-time transcodes are handled, by reloading the
	 * stream at a new offset.
	 */
	@Override
	public void seek(final long time){
		
		DebugLog.log(TAG + "VLCPlayerActivity seek() time:" + time);
		
		if(mPlaybackMode == PlaybackMode.CHROMOCAST){
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			mCastManager.cancelRefreshTimer();
			mCastManager.seek(time);
		}else if(mPlaybackMode == PlaybackMode.STREAMING){
			if((!needSeekCallback(mVideoInfo)) || (mVideoInfo == null)){
				return;
			}
			
			// The offset is whole seconds, so 95300 ms becomes "&ss=95"; seekUrl keeps the
			// untransferred form for the later start-second query.
			int seekTime = (int)(time / 1000);
			DebugLog.log("0. playUrl time: " + time);
			mOrgSeekPos = seekTime;
    		String location = mVideoInfo.getMediaURL();
			location = location + "&ss=" + seekTime;
			String seekUrl = location;
			
	        if ((location != null) && (!location.isEmpty()) && (location.startsWith("https")))
	        {
	        	DebugLog.log("1. playUrl: " + location);
				String url = CommonResource.getUrlFromTransferHttpServer(this, location, mServerId);
	        	location = url;
	        	DebugLog.log("2. playUrl: " + location);
	        }
	        String transferLoaction = location;
	        
	        // Any earlier seek worker is stopped and interrupted before the new one starts, so
	        // quick repeated seeks cannot load an older position afterwards.
	        if(mProcessSeekRunnable != null) {
	        	mProcessSeekRunnable.stopThread();
	        }
			if (mGetSeekSecondThread != null) {
				mGetSeekSecondThread.interrupt();
				mGetSeekSecondThread = null;
			}
			mProcessSeekRunnable = new processSeekStep(time, seekUrl, transferLoaction, true);
			mGetSeekSecondThread = new Thread(mProcessSeekRunnable);
			mGetSeekSecondThread.start();
		}
	}
	
	/**
	 * Rebuilds the subtitle list from the server and returns true when a non-empty file was
	 * downloaded; the name and modify time are fetched only when no name is known yet and the seek
	 * time is "0", otherwise the time sent is "0".
	 */
	public static boolean downloadRealtimeSubtitle(String seekTime)
	{
		boolean returnValue = false;
		resetSubtitle();
		String mTime = "0";
		if(subtitleName.isEmpty() && seekTime.equals("0")) {
			mTime = getSubtitleNameFromNAS(); 
		}

		if(!subtitleName.isEmpty())
		{
        	SubtitleInfoItem subtitleItem = new SubtitleInfoItem();
        	subtitleItem.setSubtitleDisplayName(subtitleName);
        	subtitleItem.setSubtitlePathName(subtitleName);
        	// The loading flag in ListController is raised only for the duration of the download.
        	ListController.isloading = true;
        	downloadSubtitleFile = ListController.downloadRealtimeSubtitlefromServer(session, mCurrentFolderPath, subtitleName, subtitleName, seekTime, mTime);
        	ListController.isloading = false;
        	if((downloadSubtitleFile != null) && (downloadSubtitleFile.length() > 0)){
        		returnValue = true;
        		subtitleItem.setSubtitleFilePath(downloadSubtitleFile.getPath());
        	}
        	
        	// Only a successfully downloaded file is added, so a failed download leaves the list
        	// empty after the reset above.
        	if((mSubtitleInfoList != null) && (returnValue == true))
        	{			    		
        		mSubtitleInfoList.add(subtitleItem);
        	}
		}
		return returnValue;
	}
	
	private static void resetSubtitle()
	{
    	downloadSubtitleFile = null;
    	mSubtitleInfoList.clear();
	}
	
	/**
	 * Replaces every "+" with "%20"; a string without "+" is returned as is.
	 */
	public static String replaceBlank(String str){
		String dest = "";
		if (str.contains("+")) {
			dest = str.replace("+", "%20");
		} else {
			dest = str;
		}
		return dest;
	}
	
	/**
	 * Asks the server for the subtitle list of the current file and stores the first entry's name
	 * in subtitleName; it returns that entry's m_time, or "0" when the reply lacks either field or
	 * the request fails.
	 */
	public static String getSubtitleNameFromNAS() {
		String mTime = "0";
		String folderPath = "";
        String fileName = "";
		
		try {
			String xmlString = "";

            folderPath = replaceBlank(java.net.URLEncoder.encode(mCurrentFolderPath, "UTF-8"));
            fileName = replaceBlank(java.net.URLEncoder.encode(mFileItem.getName(), "UTF-8"));
            
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?"
                    + "func=subtitle&sid="
                    + session.getSid() + "&subfunc=list&index=0"
                    + "&path=" + folderPath
                    + "&file_name=" + fileName;
            
            xmlString = HttpRequestHelper.get(destUrl, session);
            
            if(!(xmlString.equals("")))
			{
		    	// The substring test avoids parsing replies that cannot hold the wanted fields.
		    	if(xmlString.contains("name") && xmlString.contains("m_time"))
		    	{
		    		JsonParser root = new JsonParser(xmlString,"datas");
			    	subtitleName = root.getTagValueByIndex("name",0);
			    	mTime  = root.getTagValueByIndex("m_time",0);
		    	}
			}
		}catch (Exception e){
			DebugLog.log(e);
		}
		
		return mTime;
	}
	
	/**
	 * Turns the viewer URL into a start-second query and converts the reply to milliseconds,
	 * returning -1 when the reply is empty or parsing fails.
	 */
	public static long getSeekPosFromNAS(String seekUrl)
	{
		long newPos = -1;
		try {
            
            seekUrl = seekUrl.replace("func=get_viewer", "func=get_start_second");
            DebugLog.log(TAG + " 12345 destUrl: " + seekUrl);
            String xmlString = HttpRequestHelper.get(seekUrl, session);
            DebugLog.log(TAG + " 12345 xmlString: " + xmlString);
            String allSecondData = "0";
            if(!(xmlString.equals("")))
			{
            	JSONObject mainObject = new JSONObject(xmlString);
            	String mTime = mainObject.getString("start_second");
                if (mTime != null && (!mTime.isEmpty()))
                {
                	// The fraction is padded or cut to three digits: "12.5" gives "12" + "500" =
                	// 12500 and "12.34567" gives 12345; a value without a dot is parsed as it
                	// stands.
                	int dotpos = mTime.indexOf(".");
                	if(dotpos > 0)
                	{
                		String secondData = mTime.substring(0, dotpos);
                		String millisecondData = mTime.substring(dotpos + 1);
                		if(millisecondData.length() > 3)
                		{
                			allSecondData = secondData + millisecondData.substring(0, 3);
                		}
                		else
                		{
                			allSecondData = secondData + (millisecondData + "000").substring(0, 3);
                		}
                	}
                	newPos = Integer.parseInt(allSecondData);
                }
			}
		}catch (Exception e){
			DebugLog.log(e);
		}
		return newPos;
	}
	
	/**
	 * Switches quality while keeping the position; a URL equal to mMediaPreviousUrl only closes
	 * the dialog, and every return path sends DISMISS or leaves the dialog for the player or
	 * receiver to close.
	 */
	@Override
	public void onSelectQualityItem(int position, long playposition){
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		mQualityIndex	= position;
		
		if (mPlayerFragment != null){
			if(mPlaybackMode == PlaybackMode.STREAMING){
				if(mContentType == 0){
					// changeVideoSource replaces mVideoInfo with the chosen entry's info, which
					// the steps below read.
					changeVideoSource(position);

					if(mVideoInfo == null){
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
						return;
					}
					
					String location	= mVideoInfo.getMediaURL();
					DebugLog.log(TAG + "onSelectQualityItem() url:" + location);
					String noTranslateUrl = location;
					if ((location != null) && (!location.isEmpty()) && (location.startsWith("https")))
					{
				        DebugLog.log(TAG + "1. playUrl: " + location);
						String url = CommonResource.getUrlFromTransferHttpServer(this, location, mServerId);
				        location = url;
				        DebugLog.log(TAG + "2. playUrl: " + location);
					}
					
					boolean tempRTT = mVideoInfo.isRealTimeTranscode();
					if(tempRTT == true){
						// A seekable real-time transcode is restarted at the current second
						// through the worker, which fetches subtitles first; without seek support
						// the stream starts from 0.
						if(needSeekCallback(mVideoInfo)){
							int seekTime = (int)(playposition / 1000);
							location = location + "&ss=" + seekTime;
							String noTranslateSeekPosUrl = noTranslateUrl + "&ss=" + seekTime;
							String seekUrl = location;
							if(mMediaPreviousUrl.equals(seekUrl)){
								progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
								return;
							}
							mLastTimeIsRTT = true;
					        if(mProcessSeekRunnable != null) {
					        	mProcessSeekRunnable.stopThread();
					        }
							if (mGetSeekSecondThread != null) {
								mGetSeekSecondThread.interrupt();
								mGetSeekSecondThread = null;
							}
							mProcessSeekRunnable = new processSeekStep(playposition, noTranslateSeekPosUrl, seekUrl, true);
							mGetSeekSecondThread = new Thread(mProcessSeekRunnable);
							mGetSeekSecondThread.start();
						}else{
							DebugLog.log(TAG + "onSelectQualityItem() isRTT true");
							setSubtitleToVLC();
							mMediaUrl = location;
							mPlayerFragment.changeLocation(location, 0, false);
							mMediaPreviousUrl = location;
						}
					}else{
						if(mMediaPreviousUrl.equals(location)){
							progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
							return;
						}
						// Coming from a real-time transcode, the plain stream still goes through
						// the worker so subtitles are fetched again from time "0" before the
						// switch.
						if(mLastTimeIsRTT){
							String newUrl = location;						
					        if(mProcessSeekRunnable != null) {
					        	mProcessSeekRunnable.stopThread();
					        }
							if (mGetSeekSecondThread != null) {
								mGetSeekSecondThread.interrupt();
								mGetSeekSecondThread = null;
							}
							mProcessSeekRunnable = new processSeekStep(playposition, newUrl, newUrl, false);
							mGetSeekSecondThread = new Thread(mProcessSeekRunnable);
							mGetSeekSecondThread.start();
							mLastTimeIsRTT = false;
						}else{
							DebugLog.log(TAG + "onSelectQualityItem() isRTT false");
							mMediaUrl = location;
							setSubtitleToVLC();
							mPlayerFragment.changeLocation(location, playposition, true);
							mMediaPreviousUrl = location;
						}
					}
				}else{
					DebugLog.log(TAG + "onSelectQualityItem() CONTENT_TYPE_LOCAL_FILE");
					// A local file has only one source, so the player reloads only if the last URL
					// differs from it.
					if(mMediaPreviousUrl.equals(mMediaUrl)){
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
						return;
					}
					setSubtitleToVLC();
					mPlayerFragment.changeLocation(mMediaUrl, 0, false);
					mMediaPreviousUrl = mMediaUrl;
				}

				// Disable next and previous buttons
				if(mPlayerFragment != null) {
					mPlayerFragment.enableNextPrevious(false);
					// Seek locking and callback depend on the new video info, so they are
					// refreshed after every streaming change.
					mPlayerFragment.updateSeekControl(isLockSeekMode(mVideoInfo), needSeekCallback(mVideoInfo));
				}
			}else if(mPlaybackMode == PlaybackMode.CHROMOCAST){

				changeVideoSource(position);
				if(mVideoInfo == null){
					progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
					return;
				}else{
		    		
					String location = mVideoInfo.getMediaURL();
					DebugLog.log(TAG + "onSelectQualityItem() url:" + location);
					if ((location != null) && (!location.isEmpty()) && (location.startsWith("https")))
					{
				        DebugLog.log(TAG + "1. playUrl: " + location);
						String url = CommonResource.getUrlFromTransferHttpServer(this, location, mServerId);
				        location = url;
				        DebugLog.log(TAG + "2. playUrl: " + location);
					}
					
					boolean tempRTT = mVideoInfo.isRealTimeTranscode();
					if(tempRTT == true)
					{
						// The cast receiver gets the offset in the URL, and loadMedia below also
						// receives the position.
						if(needSeekCallback(mVideoInfo)){
							int seekTime = (int)(playposition / 1000);
							location = location + "&ss=" + seekTime;
						}						
					}
		    		mMediaUrl	= location;
		    		
		    		// Only a changed URL reloads the receiver, clearing its state and restarting
		    		// the refresh timer.
		    		if(!mMediaPreviousUrl.equals(location)){
		    			mMediaPreviousUrl = location;
			    		mCastManager.clearMediaState();
			    		mCastManager.cancelRefreshTimer();
			    		DebugLog.log(TAG + "onSelectQualityItem() CHROMOCAST");
			    		refreshCastMediaItem();
			    		mCastManager.loadMedia(true, playposition);
						mCastManager.startRefreshTimer();
		    		}else{
		    			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		    		}

					mPlayerFragment.setPlayerState(PLAYER_STATE_PLAYING);	
				}
			}
		}
	}
	
	/**
	 * An index without an entry leaves mVideoInfo unchanged; otherwise the process is run with
	 * stream processing off and its video info is taken.
	 */
	private void changeVideoSource(int position){
		VideoPlaybackProcess videoItem = mVideoPlaybackResolutionMap.get(Integer.valueOf(position));
		
		if (videoItem != null)
		{
			videoItem.enableStreamProcess(false);
			videoItem.process();
			mVideoInfo = videoItem.getVideoInfo();
		}
	}
	
	/**
	 * Moving to cast puts the fragment in multi-zone mode with the duration and cast volume;
	 * moving back to streaming resumes a seekable real-time transcode at the last cast position
	 * through the worker, while other streams just leave multi-zone mode.
	 */
	private void switchMultiZone(PlaybackMode mode){

		DebugLog.log(TAG + "VLCPlayerActivity switchToMultiZone()");

		if(mode == PlaybackMode.CHROMOCAST){
			if(mPlayerFragment != null){
				long duration = getVideoDuration();
	        
				if(mContentType == 0){
					MultiZoneParam multiParam = new MultiZoneParam(duration, 0, mVolumeValue);
					mPlayerFragment.enableMultiZoneMode(multiParam);
				}else{
					MultiZoneParam multiParam = new MultiZoneParam(duration, 0, mVolumeValue);
					mPlayerFragment.enableMultiZoneMode(multiParam);
				}
			}
		}else if(mode == PlaybackMode.STREAMING){
			// mVideoInfo must be set when returning from cast, as it is read here without a null
			// check.
			boolean tempRTT = mVideoInfo.isRealTimeTranscode();
    		String location	= mVideoInfo.getMediaURL();
    		
			if(tempRTT == true){
		 		if(needSeekCallback(mVideoInfo)){
					// mChromecastSeekBarPos is in milliseconds, so 95300 gives "&ss=95".
					int seekTime = mChromecastSeekBarPos / 1000;
					location = location + "&ss=" + seekTime;
					String seekUrl = location;
					
					if(mMediaPreviousUrl.equals(seekUrl)){
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
					}else{
						if ((mGetSeekSecondThread != null) && (mGetSeekSecondThread.isAlive()))
						{
							mGetSeekSecondThread.interrupt();
							mGetSeekSecondThread = null;
						}
						mLastTimeIsRTT = true;
						
				        if(mProcessSeekRunnable != null) {
				        	mProcessSeekRunnable.stopThread();
				        }
						if (mGetSeekSecondThread != null) {
							mGetSeekSecondThread.interrupt();
							mGetSeekSecondThread = null;
						}
				        String newLocation = seekUrl;
				        if ((seekUrl != null) && (!seekUrl.isEmpty()) && (seekUrl.startsWith("https")))
				        {
				        	newLocation = CommonResource.getUrlFromTransferHttpServer(this, seekUrl, mServerId);
					    }
						mProcessSeekRunnable = new processSeekStep(mChromecastSeekBarPos, seekUrl, newLocation, true);
						mGetSeekSecondThread = new Thread(mProcessSeekRunnable);
						mGetSeekSecondThread.start();
					}
				}else{
					DebugLog.log(TAG + "onSelectQualityItem() isRTT true");
					mMediaUrl = location;

					if(mPlayerFragment != null){
						mPlayerFragment.disableMultiZoneMode();
					}
				}
			}else{
				
				if(mPlayerFragment != null){
					mPlayerFragment.disableMultiZoneMode();
				}
			}
		}
	}
	
	/**
	 * Background step for seeks and quality changes: it downloads subtitles for the new position,
	 * then posts the new URL to playLocationHandler for real-time streams or to
	 * changeLocationHandler otherwise. stopThread only sets a flag that run checks between steps,
	 * so a download already in progress still finishes.
	 */
	private class processSeekStep implements Runnable {
		private boolean isRunning = true;
		private long seekTime		= 0;
		private String seekUrl		= "";
		private String seekTransferUrl		= "";
		private boolean isRealTimeCase		= true;

		public processSeekStep(final long time, final String url, final String transferUrl, final boolean isRealtime) {
			seekTime = time;
			seekUrl = url;
			seekTransferUrl = transferUrl;
			isRealTimeCase = isRealtime;
		}

		@Override
		public void run() {
			if (!isRunning) { return; }
			long newPos = seekTime;
			if (!isRunning) { return; }
			
			DebugLog.log("4. playUrl download subtitle, newPos = " + newPos);
			if(isRealTimeCase)
			{
				// Real-time streams request subtitles from the seek time in milliseconds; plain
				// streams always start from "0".
				downloadRealtimeSubtitle(String.valueOf(seekTime));
			}
			else
			{
				downloadRealtimeSubtitle("0");
			}
			if (!isRunning) { return; }
			DebugLog.log("5. playUrl +++++");
			Message msg = Message.obtain();
			if(isRealTimeCase) {
				if (msg != null)
				{
					msg.obj = seekTransferUrl;
					DebugLog.log("6. playUrl transferLoaction: " + seekTransferUrl);
					// A position of 0 is sent as -1 in arg1.
					if(newPos == 0)
					{
						msg.arg1 = -1;
					}
					else
					{
						msg.arg1 = (int) newPos;
					}
					// The URL and time are stored for playLocationHandler, which reads them in its
					// follow-up start-second query.
					mSeekUrlGetPos = seekUrl;
					mSeekOffsetGetPos = seekTime;
				}
				playLocationHandler.sendMessage(msg);
			} else {
				if (msg != null)
				{
					msg.obj = seekTransferUrl;
					msg.arg1 = (int) newPos;
				}				
				changeLocationHandler.sendMessage(msg);
			}
		}
		
	    public void stopThread()
	    {
			isRunning = false;
	    }
	}

	@SuppressLint("NewApi")
	@Override
	public void hideActionBar(boolean hide) {
		// The action bar is hidden only if it is showing, while show is called unconditionally.
		if (hide) {
			if(mActionBar.isShowing()) {
				mActionBar.hide();
			}
		} else {
			mActionBar.show();
		}
	}

	/**
	 * Left empty; the next and previous controls are disabled in onCreate and after each quality
	 * change.
	 */
	@Override
	public void next() {
	}

	@Override
	public void previous() {
	}

}
