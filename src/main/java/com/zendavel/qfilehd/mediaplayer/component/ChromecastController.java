/*
 * Plays an in-memory playlist of FileItem objects on a cast device through ChromeCastManager,
 * behind the MusicPlayerInterface contract. A play request goes through getMediaInfo, which works
 * on a new thread: it stats remote files, builds a CastMediaItem in refreshCastMediaItem, then
 * asks the cast manager to load that item at a seek position. Device callbacks arrive on the inner
 * MediaChromecastListener. It updates the shared status, position and end-reached fields, posts
 * HandlerCallbackDefineValue codes to the registered Handler, and calls next() when media ends.
 * Every local status change reaches the status listener through updatePlayerStatus. URL building
 * reads the session and server id, so setSession and setServerId belong before play calls.
 */
package com.zendavel.qfilehd.mediaplayer.component;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.controller.ListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class ChromecastController implements MusicPlayerInterface {
	private static final String                 TAG                            = "ChromecastController - ";
	/**
	 * Created eagerly so the same instance is registered in init and refreshCastMediaItem and
	 * removed again in release.
	 */
	private MediaCastListenerImpl               mMediaCastListenerImpl         = new MediaChromecastListener();
	private ChromeCastManager              mCastManager                   = null;
	
	private Context                             mContext                       = null;
	private MimeTypes                           mMimeTypes                     = null;
	
	/**
	 * 0 for non-local (streamed) files and 1 for local files served over the transfer HTTP server;
	 * refreshCastMediaItem passes it to setPlayMediaContent.
	 */
	private int                                 mContentType                   = 0;
	/**
	 * Matched by identity (==) in previous, next, getRandomIndex and the playlist edits. An equal
	 * but distinct FileItem is therefore not found, and those methods fall back to index 0 or -1.
	 */
	private FileItem                            mCurrentAudioFile              = null;
	private ArrayList<FileItem>                 mAudioList                     = new ArrayList<FileItem>();
	
	private Handler                             mHandlerCallback               = null;
	private AudioErrorListener                  mAudioPlayerErrorListener      = null;
	private AudioPlayerStatusListener           mAudioPlayerStatusListener     = null;
	/**
	 * Local mirror of the player state, written by updatePlayerStatus and by updateMediaStatus.
	 */
	private int                                 mAudioPlayerStatus             = PLAYER_STATUS_NONE;
	private int                                 mCurrentLoopStatus             = LOOP_ALL;
	private int                                 mCurrentShuffleStatus          = SHUFFLE_OFF;
	private int                                 mVolume                        = 50;
	private int                                 mLastPlayedTime                = 0;                                                 //the last playback position reported by the cast device
	/**
	 * Target of a pending play(file, pos); getCurrentPosition reports it until the first seekbar
	 * update resets it to -1.
	 */
	private int                                 mPlayThenSeekPos               = -1;                                                //to seek and play the file
	
	/**
	 * Set on media end, stop and failure, and cleared only after a new item is built; while true,
	 * play() reloads the current file from 0 instead of resuming.
	 */
	private boolean                             mEndReached                    = false;

	private boolean                             mDisconnectToResetCastManager  = false;
	
	/**
	 * Never becomes null, because setServerId ignores null or empty values.
	 */
	private String                              mServerId                      = "";
	
	private Session mSession = null;
	
	/**
	 * Each callback updates this controller's shared fields, then forwards the event to the status
	 * listener, the error listener or mHandlerCallback as a Message code.
	 */
	protected class MediaChromecastListener extends MediaCastListenerImpl {

		@Override
		public void onRemoteMediaInvoke() {
			DebugLog.log(TAG + "onRemoteMediaInvoke: ");
			// With no Handler set, the PREPARING status change is skipped too, not only the
			// message.
			if (mHandlerCallback != null) {
				updatePlayerStatus(PLAYER_STATUS_PREPARING);
				Message msg = Message.obtain();
				msg.what = HandlerCallbackDefineValue.CHROMECAST_REMOTE_MEDIA_INVOKE;
				mHandlerCallback.sendMessage(msg);
			}
		}

		@Override
		public void onDeviceConnected(CastDevice device) {
			DebugLog.log(TAG + "onDeviceConnected: ");
			mDisconnectToResetCastManager = false;
			if (mHandlerCallback != null) {
				updatePlayerStatus(PLAYER_STATUS_PREPARING);
				Message msg = Message.obtain();
				msg.what = HandlerCallbackDefineValue.CHROMECAST_DEVICE_CONNECTED;
				mHandlerCallback.sendMessage(msg);
			}
		}

		@Override
		public void onDeviceDisconnected() {
			DebugLog.log(TAG + "onDeviceDisconnected: ");
			mDisconnectToResetCastManager = true;
			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = HandlerCallbackDefineValue.CHROMECAST_DEVICE_DISCONNECTED;
				mHandlerCallback.sendMessage(msg);
			}
		}

		@Override
		public void onFailed(String msg, int statusCode, int operation) {
			DebugLog.log(TAG + "onFailed: ");
			// Any failure stops local tracking: the refresh timer is cancelled, end-reached is set
			// and STOP is published.
			resetPlayerStatus();
			if (operation == 7 || operation == 6) {
				mCastManager.disconnect();
			}
			// Every cast failure reaches the error listener as (-2, 0), whatever the operation or
			// status code.
			if (mAudioPlayerErrorListener != null) {
				mAudioPlayerErrorListener.onAudioError(-2, 0);
			}
		}

		@Override
		public void updateSeekbar(int position, int duration) {
			// Each progress report clears the pending seek, so getCurrentPosition switches from
			// the requested position to the reported one.
			mLastPlayedTime = position;
			mPlayThenSeekPos = -1;
		}

		@Override
		public void updateMediaStatus(int mediaStatus) {
			// mediaStatus :
			// MediaStatus.PLAYER_STATE_UNKNOWN = 0;
			// MediaStatus.PLAYER_STATE_IDLE = 1;
			// MediaStatus.PLAYER_STATE_PLAYING = 2;
			// MediaStatus.PLAYER_STATE_PAUSED = 3;
			// MediaStatus.PLAYER_STATE_BUFFERING = 4
			DebugLog.log(TAG + "updateMediaStatus() mediaStatus :" + mediaStatus);
			DebugLog.log(TAG + "updateMediaStatus() mAudioPlayerStatus :" + mAudioPlayerStatus);
			// Status is re-published only when it differs, so repeated identical device reports
			// don't reach the listener again.
			if (mediaStatus == MediaStatus.PLAYER_STATE_PLAYING) {
				if (mAudioPlayerStatus != PLAYER_STATUS_PLAYING) {
					updatePlayerStatus(PLAYER_STATUS_PLAYING);
				}
				mAudioPlayerStatus = PLAYER_STATUS_PLAYING;
			} else if (mediaStatus == MediaStatus.PLAYER_STATE_PAUSED) {
				if (mAudioPlayerStatus != PLAYER_STATUS_PAUSED) {
					updatePlayerStatus(PLAYER_STATUS_PAUSED);
				}
				mAudioPlayerStatus = PLAYER_STATUS_PAUSED;
			} else if (mediaStatus == MediaStatus.PLAYER_STATE_BUFFERING) {
				// Buffering keeps the current status
			} else if (mediaStatus == MediaStatus.PLAYER_STATE_IDLE) {
				if (mAudioPlayerStatus != PLAYER_STATUS_STOP) {
					updatePlayerStatus(PLAYER_STATUS_STOP);
				}
				mAudioPlayerStatus = PLAYER_STATUS_STOP;
			}
		}

		@Override
		public void onMediaPlayEnd() {
			// The end flag is set first. If next() finds nothing to play (empty list, or the last
			// item without LOOP_ALL), a later play() restarts the current file from 0.
			mEndReached = true;
			next();
		}

		@Override
		public void onVolumeChanged(double volume) {
			// The device volume arrives as a double and is truncated, e.g. 47.9 becomes 47.
			mVolume = (int) volume;
			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = HandlerCallbackDefineValue.CHROMECAST_VOLUME_CHANGED;
				mHandlerCallback.sendMessage(msg);
			}
		}

		@Override
		public void onRemoteMediaPlayerMetadataUpdated(int contentChange) {
			// Codes 1 and 3 are handled as a content change: tracking resets and the Handler gets
			// CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP. Any other code only restarts the
			// refresh timer.
			if (contentChange == 1 || contentChange == 3) {
				resetPlayerStatus();
				if (mHandlerCallback != null) {
					Message msg = Message.obtain();
					msg.what = HandlerCallbackDefineValue.CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP;
					mHandlerCallback.sendMessage(msg);
				}
			} else {
				mCastManager.startRefreshTimer();
			}
			DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated: " + contentChange);
		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated(int mediaStatus) {
			if (mediaStatus == 5) {
				resetPlayerStatus();
			}
			DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated: " + mediaStatus);
		}
	}

	/********************************************************************************************************************/
	/***************************************** Declared in MusicPlayerInterface Class *****************************************/
	/********************************************************************************************************************/
	@Override
	public void play() {
		DebugLog.log(TAG + "play()");
		
		// After an end, stop or failure, play() reloads the current file from position 0 through
		// getMediaInfo rather than resuming on the device.
		if (mEndReached) {
			updatePlayerStatus(PLAYER_STATUS_PREPARING);
			mLastPlayedTime = 0;
			mPlayThenSeekPos = -1;
			getMediaInfo(mCurrentAudioFile, 0);
			return;
		}
		
		
		// Resumes only when the device is not already playing, and restarts the refresh timer
		// along with it.
		if (mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) {
			mCastManager.play();
			mCastManager.startRefreshTimer();
		}
	}
	
	@Override
	public void play(FileItem fileItem) {
		play(fileItem, 0);
	}
	
	@Override
	public void play(FileItem fileItem, int seekPos) {
		if (fileItem != null) {
			DebugLog.log(TAG + "play() fileItem: " + fileItem.getName() + "seekPos: " + seekPos);
			// Stored before the asynchronous load so getCurrentPosition reports the target at
			// once. After play(file, 30000) it returns 30000 until the first seekbar update;
			// play(file) stores 0, which falls through to mLastPlayedTime.
			mPlayThenSeekPos = seekPos;
			getMediaInfo(fileItem, seekPos);
		}
	}
	
	/**
	 * Each call starts its own thread. Remote files are passed through
	 * ListController.getMediaFileStat before refreshCastMediaItem reads their fields. Exceptions
	 * are only logged, so a failed load leaves the status where it was, for example PREPARING when
	 * play() set it.
	 */
	private void getMediaInfo(final FileItem fileItem, final int seekPos){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mCurrentAudioFile = fileItem;
					if (!CommonResource.isLocalFile(fileItem.getPath())) {
						ListController.getMediaFileStat(mSession, CommonResource.getCurrentFolderPath(), mContext, null, fileItem);
					}
					refreshCastMediaItem(fileItem);
					// Cleared only after the item is built, so an exception in
					// refreshCastMediaItem leaves play() in reload mode.
					mEndReached = false;
					mCastManager.loadMedia(true, seekPos);
					mCastManager.startRefreshTimer();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}).start();
	}

	@Override
	public void pause() {
		mCastManager.pause();
		// PAUSED is set locally without waiting for the device; when the device confirms,
		// updateMediaStatus sees no change and does not publish it again.
		updatePlayerStatus(PLAYER_STATUS_PAUSED);
	}

	@Override
	public void stop() {
		DebugLog.log(TAG + "stop()");
		stopMediaPlayer();
	}

	/**
	 * LOOP_SINGLE replays the current item, and shuffle picks a random other index. Otherwise it
	 * steps back, wrapping to the last item only under LOOP_ALL. A current file missing from the
	 * list counts as index 0: with three items, LOOP_ALL plays index 2 and other modes do nothing.
	 */
	@Override
	public void previous() {
		// Find current played sequence in list
		int currentAudioIndex = 0;
		for (int i = 0; i < mAudioList.size(); i++) {
			if (mCurrentAudioFile == mAudioList.get(i)) {
				currentAudioIndex = i;
				break;
			}
		}

		// Check current index
		if ((mAudioList.size() > 0) && (currentAudioIndex == mAudioList.size())) {
			DebugLog.log(TAG + "cannot find correct index");
		}

		// Log
		DebugLog.log(TAG + "Current Audio Index: " + currentAudioIndex);
		if (mCurrentAudioFile != null && mCurrentAudioFile.getName() != null) {
			DebugLog.log(TAG + "Current Audio File: " + mCurrentAudioFile.getName());
			DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
		}

		// Decide the previous sequence
		if (mAudioList.isEmpty()) {
			return;
		}
		FileItem previousFile;
		if (mCurrentLoopStatus == LOOP_SINGLE) {
			previousFile = mAudioList.get(currentAudioIndex);
		} else if (mCurrentShuffleStatus == SHUFFLE_ON) {
			previousFile = mAudioList.get(getRandomIndex());
		} else if ((currentAudioIndex - 1) >= 0) {
			previousFile = mAudioList.get(currentAudioIndex - 1);
		} else if (mCurrentLoopStatus == LOOP_ALL) {
			previousFile = mAudioList.get(mAudioList.size() - 1);
		} else {
			return;
		}

		// Log
		if (previousFile != null) {
			DebugLog.log(TAG + "Previous Audio File: " + previousFile.getName());
		}

		// Play
		play(previousFile);
	}

	/**
	 * Mirrors previous(), stepping forward. With three items and the current one at index 2,
	 * LOOP_ALL plays index 0 and other non-single, non-shuffle modes return without playing. A
	 * current file missing from the list counts as index 0, so next plays index 1.
	 */
	@Override
	public void next() {
		// Find current played sequence in list
		int currentAudioIndex = 0;
		for (int i = 0; i < mAudioList.size(); i++) {
			if (mCurrentAudioFile == mAudioList.get(i)) {
				currentAudioIndex = i;
				break;
			}
		}

		// Check current index
		if ((mAudioList.size() > 0) && (currentAudioIndex == mAudioList.size())) {
			DebugLog.log(TAG + "cannot find correct index");
		}

		// Log
		DebugLog.log(TAG + "Current Audio Index: " + currentAudioIndex);
		if (mCurrentAudioFile != null && mCurrentAudioFile.getName() != null) {
			DebugLog.log(TAG + "Current Audio File: " + mCurrentAudioFile.getName());
			DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
		}

		// Decide the next sequence
		if (mAudioList.isEmpty()) {
			return;
		}
		FileItem nextFile;
		if (mCurrentLoopStatus == LOOP_SINGLE) {
			nextFile = mAudioList.get(currentAudioIndex);

		} else if (mCurrentShuffleStatus == SHUFFLE_ON) {
			nextFile = mAudioList.get(getRandomIndex());
		} else if (currentAudioIndex < mAudioList.size() - 1) {
			nextFile = mAudioList.get(currentAudioIndex + 1);
		} else if (mCurrentLoopStatus == LOOP_ALL) {
			nextFile = mAudioList.get(0);
		} else {
			return;
		}

		// Log
		if (nextFile != null) {
			DebugLog.log(TAG + "Next Audio File: " + nextFile.getName());
		}

		// Play
		play(nextFile);
	}

	/**
	 * Clears the playlist, the cast manager's media state and the timer, then publishes NONE; the
	 * cast listener stays registered, unlike after release.
	 */
	@Override
	public void reset() {
		mCurrentAudioFile = null;
		clearPlaylist();
		mCastManager.clearMediaState();
		mCastManager.cancelRefreshTimer();
		updatePlayerStatus(PLAYER_STATUS_NONE);
	}

	@Override
	public void release() {
		reset();
		if (mCastManager != null) {
			// After this, device events no longer reach this controller's listener.
			mCastManager.removeCastListener(mMediaCastListenerImpl);
		}
	}

	@Override
	public void setRepeatMode(int repeatMode) {
		// Stored without validation; any value other than LOOP_SINGLE or LOOP_ALL makes
		// previous/next stop at the list ends.
		mCurrentLoopStatus = repeatMode;
	}

	@Override
	public void setShuffleMode(int shuffleMode) {
		mCurrentShuffleStatus = shuffleMode;
	}

	@Override
	public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
		mAudioPlayerStatusListener = listener;
	}

	@Override
	public void setErrorListener(AudioErrorListener listener) {
		mAudioPlayerErrorListener = listener;
	}

	@Override
	public void setVolume(int value) {
		// Clamps into 0..getMaxVolume(), e.g. 130 becomes 100 and -5 becomes 0. mVolume changes
		// only when the device reports the new volume back.
		if(value > getMaxVolume()){
			value = getMaxVolume();
		}else if(value < 0){
			value = 0;
		}
		mCastManager.setVolume(value);
	}

	@Override
	public void clearPlaylist() {
		if (mAudioList != null) {
			mAudioList.clear();
		}
		mCurrentAudioFile = null;
	}

	@Override
	public int seek(int pos) {
		mCastManager.seek(pos);
		// Returns 0 whatever the cast manager does with the seek.
		return 0;
	}

	@Override
	public int getPlayerStatus() {
		return mAudioPlayerStatus;
	}

	@Override
	public int getRepeatMode() {
		return mCurrentLoopStatus;
	}

	@Override
	public int getShuffleMode() {
		return mCurrentShuffleStatus;
	}

	@Override
	public int getDuration() {
		// Unit: millisecond
		return (mCurrentAudioFile != null && !mCurrentAudioFile.getDuration().equals("")) ? (Integer.valueOf(mCurrentAudioFile.getDuration()) * 1000)
				: (int) mCastManager.getMediaDuration();
	}

	@Override
	public int getCurrentPosition() {
		// Only a pending seek above 0 wins, so right after play(file, 45000) this returns 45000.
		return (mPlayThenSeekPos > 0) ? mPlayThenSeekPos : mLastPlayedTime;
	}

	@Override
	public int getMaxVolume() {
		return 100;
	}

	@Override
	public int getCurrentVolume() {
		return (int) mCastManager.getDeviceVolume();
	}

	@Override
	public FileItem getCurrentPlaybackFile() {
		// As a side effect, the first item becomes current when nothing is current, the list is
		// non-empty and the player is idle or stopped.
		if (mCurrentAudioFile == null && mAudioList.size() > 0 && (mAudioPlayerStatus == PLAYER_STATUS_NONE || mAudioPlayerStatus == PLAYER_STATUS_STOP)) {
			mCurrentAudioFile = mAudioList.get(0);
		}
		return mCurrentAudioFile;
	}

	@Override
	public ArrayList<FileItem> getPlaylist() {
		return mAudioList;
	}

	@Override
	public void changeAudioListData(int position, FileItem itemData) {
		if (mAudioList != null) {
			// Replaces by index. If the replaced item was current, identity lookups no longer find
			// it; an index out of range throws.
			mAudioList.set(position, itemData);
		}
	}

	@Override
	public void addPlaylistItems(ArrayList<FileItem> list, int action) {
		synchronized (this) {
			// Action 1 inserts after the current file. For [A,B,C] with B current, X is placed at
			// index 2, giving [A,B,X,C]. A missing current file inserts at 0, a current last item
			// appends, and an empty list inserts at 0. Action 0 prepends; any other action
			// appends.
			if (action == 1) {
				// Insert right after the current file
				int playPos = -1;
				if (mAudioList != null) {
					int size = mAudioList.size();
					if (mCurrentAudioFile != null) {
						for (int i = 0; i < mAudioList.size(); i++) {
							if (mCurrentAudioFile == mAudioList.get(i)) {
								playPos = i;
								break;
							}
						}
					}
					if ((playPos + 1) < size) {
						addToPlayList(list, (playPos + 1));
					} else if (mAudioList.size() == 0) {
						addToPlayList(list, 0);
					} else {
						addToPlayList(list, Integer.MAX_VALUE);
					}
				}
			} else if (action == 0) {
				addToPlayList(list, 0);
			} else {
				addToPlayList(list, Integer.MAX_VALUE);
			}

			// The listener gets code 65536 after every add, whatever the action.
			notifyChange(65536);
		}
	}

	@Override
	public void deletePlaylistItems(ArrayList<FileItem> list) {
		synchronized (this) {
			// Search
			if (list != null && list.size() > 0) {
				for (FileItem item : list) {
					// Scans backwards so removals don't shift indices still to be checked, and
					// removes every identical occurrence. When the current file is removed, the
					// item that slid into its index plays: for [A,B,C], removing current C calls
					// playItem(2), which wraps to A.
					for (int i = mAudioList.size() - 1; i >= 0; i--) {
						if (item == mAudioList.get(i)) {
							mAudioList.remove(i);
							if (item == mCurrentAudioFile) {
								playItem(i);
							}
						}
					}
				}
			}

			// An emptied list also drops the current file.
			if (mAudioList.size() == 0) {
				clearPlaylist();
			}
		}
	}

	@Override
	public boolean isPlaying() {
		return (mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) ? true : false;
	}

	@Override
	public boolean isNowPlayinglistReady() {
		return true;
	}

	@Override
	public boolean isPlayerStatusReady() {
		return true;
	}

	@Override
	public void setHandlerCallback(Handler handler) {
		mHandlerCallback = handler;
	}

	@Override
	public void initStatus() {
		//Don't do anything		
	}

	@Override
	public void deinitStatus() {
		//Don't do anything		
	}

	/********************************************************************************************************************/
	/***************************************** Public functions for MusicPlayer *****************************************/
	/********************************************************************************************************************/
	public void setContext(Context context){
		mContext = context;
	}

	/********************************************************************************************************************/
	/***************************************************** Basic settings ***********************************************/
	/********************************************************************************************************************/
	public ChromecastController(Context context) {
		// getMimeTypes needs mContext, and init needs mCastManager, to read the volume and
		// register the listener; the assignments must come first.
		mContext = context;
		mCastManager = QfileApplication.getCastManager(context);
		getMimeTypes();
		init();
	}

	private void init() {
		mVolume = (int) mCastManager.getDeviceVolume();
		mCastManager.setCastListener(mMediaCastListenerImpl);
	}

	private void refreshCastMediaItem(FileItem fileItem) {
		if (fileItem != null) {
			mCurrentAudioFile = fileItem;
			boolean isTypeStreaming = (CommonResource.isLocalFile(mCurrentAudioFile.getPath())) ? false : true;
			if (isTypeStreaming == true) {
				mContentType = 0;
			} else {
				mContentType = 1;
			}

			// Falls back to the file name when the title is null or empty. The MIME type is looked
			// up from the file name.
			String title = ((mCurrentAudioFile.getTitle() == null) || (mCurrentAudioFile.getTitle() != null && mCurrentAudioFile.getTitle().equals(""))) ? mCurrentAudioFile
			    .getName() : mCurrentAudioFile.getTitle();
			String url = mCurrentAudioFile.getPath();
			// The MIME type is looked up by file name, not by path or URL.
			String mimeType = mMimeTypes.getMimeType(mCurrentAudioFile.getName());
			long duration = 0;

			CastMediaItem mediaItem = new CastMediaItem();
			mediaItem.setTitle(title);
			String imageUrl = "";

			if (mContentType == 1) {
				// Local file: serve it through the transfer HTTP server
				url = CommonResource.getLocalFileUrl(mCurrentAudioFile, false);
				url = CommonResource.getUrlFromTransferHttpServer(mContext, url, mServerId);
				mediaItem.setFileUrl(url);
				// Path and name are joined with "/" to measure the local file. The result is
				// written back to the FileItem, so the duration check below and getDuration use
				// it.
				mCurrentAudioFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(mCurrentAudioFile.getPath() + "/" + mCurrentAudioFile.getName())));
			} else {
				// Plain http URLs go to the device as given.
				if (!url.isEmpty() && (url.startsWith("https") || url.contains("127.0.0.1"))) {
					DebugLog.log("1. playUrl: " + url);
					url = CommonResource.getUrlFromTransferHttpServer(mContext, url, mServerId);
					DebugLog.log("2. playUrl: " + url);
				}
				imageUrl = MultiSelectAdapter.generateUrl(mSession, mCurrentAudioFile);
				mediaItem.setFileUrl(url);
				mediaItem.setImageUrl(imageUrl);
			}
			
			// Duration stays 0 when the string is empty.
			if (!mCurrentAudioFile.getDuration().equals("")) {
				duration = (Integer.valueOf(mCurrentAudioFile.getDuration()) * 1000);
			}

			mediaItem.setMimeaType(mimeType);
			DebugLog.log(TAG + "title: " + title);
			DebugLog.log(TAG + "url: " + url);
			DebugLog.log(TAG + "mimeType: " + mimeType);
			DebugLog.log(TAG + "imageUrl: " + imageUrl);
			DebugLog.log(TAG + "mContentType: " + mContentType);

			// Content, duration, PREPARED status and listener registration all happen before
			// getMediaInfo calls loadMedia.
			mCastManager.setPlayMediaContent(mediaItem, mContentType);
			mCastManager.setMediaDuration(duration);
			updatePlayerStatus(PLAYER_STATUS_PREPARED);
			mCastManager.setCastListener(mMediaCastListenerImpl);
		}
	}

	/**
	 * Parses R.xml.mimetypes. Every error is only logged and leaves mMimeTypes null.
	 */
	private void getMimeTypes() {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Synchronized on this, the same monitor the playlist edits use. It sets end-reached so the
	 * next play() reloads from 0. The device is told to stop only while it is playing, paused or
	 * buffering, but STOP is always published.
	 */
	synchronized private void stopMediaPlayer() {
		DebugLog.log(TAG + "stopMediaPlayer()");
		mEndReached = true;
		mLastPlayedTime = 0;
		if (mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
			mCastManager.stop();
		}
		updatePlayerStatus(PLAYER_STATUS_STOP);
	}

	private void updatePlayerStatus(int status) {
		DebugLog.log(TAG + "!!!!!!!updatePlayerStatus: " + status);
		mAudioPlayerStatus = status;
		if (mAudioPlayerStatusListener != null) {
			mAudioPlayerStatusListener.onPlayerStatusChanged(mAudioPlayerStatus);
		}
	}

	/**
	 * On a collision with the current index it moves to the next index, wrapping: size 4, current
	 * 3, random 3 gives 0. With one item it returns 0, the current item. nextInt throws on an
	 * empty list, which is why callers check isEmpty first.
	 */
	private int getRandomIndex() {
		Random r = new Random();
		int randomIndex = r.nextInt(mAudioList.size());
		// Find current played sequence in list
		int currentAudioIndex = 0;
		for (int i = 0; i < mAudioList.size(); i++) {
			if (mCurrentAudioFile == mAudioList.get(i)) {
				currentAudioIndex = i;
				break;
			}
		}
		// Avoid picking the current file again
		if (randomIndex == currentAudioIndex) {
			randomIndex = (currentAudioIndex + 1) % mAudioList.size();
		}

		DebugLog.log(TAG + "Random index: " + randomIndex);
		return randomIndex;
	}

	/**
	 * Clamps position into 0..size, so Integer.MAX_VALUE appends and negatives prepend. Items keep
	 * their order: inserting [X,Y] at 1 into [A,B] gives [A,X,Y,B].
	 */
	private void addToPlayList(ArrayList<FileItem> list, int position) {
		int addlen = list.size();
		int playListLen = 0;
		if (position < 0) {
			playListLen = 0;
			position = 0;
		} else if (mAudioList != null) {
			playListLen = mAudioList.size();
		}

		ensurePlayListCapacity(playListLen + addlen);

		if (position > playListLen) {
			position = playListLen;
		}

		for (int i = 0; i < addlen; i++) {
			mAudioList.add(position + i, list.get(i));
		}
	}

	/**
	 * Recreates a null list and pre-grows capacity so the per-item inserts don't trigger repeated
	 * resizes.
	 */
	private void ensurePlayListCapacity(int size) {
		if (mAudioList == null) {
			mAudioList = new ArrayList<FileItem>();
		}
		if (size > mAudioList.size()) {
			mAudioList.ensureCapacity(size);
		}
	}

	private void notifyChange(int what) {
		if (mAudioPlayerStatusListener != null) {
			mAudioPlayerStatusListener.notifyChange(what);
		}
	}

	/**
	 * An index past the end wraps to item 0; a negative index or an empty list stops playback
	 * instead.
	 */
	private void playItem(int index) {
		if (mAudioList.size() > 0) {
			if (index >= 0) {
				if (index < mAudioList.size()) {
					play(mAudioList.get(index));
				} else {
					play(mAudioList.get(0));
				}
			} else {
				stopMediaPlayer();
			}
		} else {
			stopMediaPlayer();
		}
	}

	/**
	 * Shared by the failure, content-change and status callbacks. It cancels the refresh timer and
	 * marks end-reached so a later play() reloads from 0, then publishes STOP.
	 */
	private void resetPlayerStatus() {
		mCastManager.cancelRefreshTimer();
		mEndReached = true;
		mLastPlayedTime = 0;
		updatePlayerStatus(PLAYER_STATUS_STOP);
	}

	public Session getSession() {
		return mSession;
	}

	public void setSession(Session session) {
		mSession = session;
	}
	public void setServerId(String serverId) {
		// A null or empty id keeps the previous value.
		if (serverId != null && !serverId.isEmpty()) {
			mServerId = serverId;
		}
	}
}
