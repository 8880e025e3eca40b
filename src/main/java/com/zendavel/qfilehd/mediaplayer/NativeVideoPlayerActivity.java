/*
 * Plays one video full-screen in a VideoView. Its source URL comes from the launching intent or
 * from static fields that the static setters must fill before the activity starts. When
 * file-browser video info is present, it builds a list of quality labels (transcoded resolutions,
 * then the original), each paired by position with a VideoPlaybackProcess, and gives the labels to
 * the custom media controller. Picking a label re-runs that process, swaps the stream URL and
 * restores the playback position once the player is prepared. A progress dialog shows until
 * playback starts; an error or completion closes the activity.
 */
package com.zendavel.qfilehd.mediaplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MediaControllerCustom;
import com.zendavel.qfilehd.common.uicomponent.VideoViewCustom;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoPlaybackProcess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NativeVideoPlayerActivity extends CommonActionBarActivity {
	public  ProgressDialog dialog;
	private CountDownTimer timer;
	private VideoView currentVideo;
	/**
	 * Static fields carry the caller's choice into the next instance, so they are shared by every
	 * instance of this activity and must be set before it starts.
	 */
	private static FileItem currentVideoFile = null;
	private static String shareLink = null;
	private boolean isPlaying = false;
	private boolean webDavTurnOn = false;	
	private static Session session = null;
	
	/**
	 * Filled only by setVideoInfo; mIsFromQfile can also be overwritten from an ACTION_VIEW intent
	 * extra in onCreate.
	 */
	private static String mCurrentFolderPath = "";
	private static FileItem mFileItem = null;
	private static VideoInfo mVideoInfo = null;
	private static String mIsAdmin = "";
	private static boolean mIsFromQfile = false;
	private static String mServerId = "";
	
	private VideoViewCustom currentVideoCustom;
	Handler handler = new Handler();
	public Thread thread;
	private MediaControllerCustom mMediaCtrlCustom = null;
	/**
	 * Keyed by the same position as the quality label list, so index i of the labels given to the
	 * controller selects the process stored under key i.
	 */
	private HashMap<Integer, VideoPlaybackProcess> mVideoPlaybackResolutionMap = new HashMap<Integer, VideoPlaybackProcess>();
	private OnVideoQualitySelectListener mOnVideoQualitySelectListener = new OnVideoQualitySelectListener();
	
	/**
	 * Also marks the launch as coming from the file browser and caches the server ID, or "" when
	 * the session has no server, for every setVideoURI call.
	 */
	public static void setVideoInfo(FileItem fileItem, Session in_session,
			VideoInfo videoInfo, String currentFolderPath, String isAdmin) {
		mFileItem = fileItem;
		session = in_session;
		mVideoInfo = videoInfo;
		mCurrentFolderPath = currentFolderPath;
		mIsAdmin = isAdmin;
		mIsFromQfile = true;
		if(session != null) {
    		mServerId = session.getServer() != null ? session.getServer().getID() : "";
    	}
	}

	/**
	 * Used by the WebDav and HTTP URL branches of onCreate when no VideoInfo is set.
	 */
	public static void setVideoFile(FileItem fileItem, Session in_session ) {
		currentVideoFile = fileItem;
		session = in_session;
	}
	
	/**
	 * Takes priority over file-based URLs when the intent has no action and the link is non-empty.
	 */
	public static void setShareLink(String in_url) {
		shareLink = in_url;
	}
	
	/**
	 * Playback position in milliseconds saved just before a quality switch; 0 means start from the
	 * beginning.
	 */
	private int mCurrentDuration = 0;
	
	/**
	 * Posted to the main-thread handler so the dialog is dismissed on the UI thread, and only if
	 * it is still visible.
	 */
	private Runnable mDismissProgressDialogRunnable = new Runnable()
	{
		public void run()
		{
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.hd_video_player);
		
		// Cancelable, non-indeterminate "waiting" dialog that stays up until the poller below or
		// onPrepared dismisses it.
		dialog = ProgressDialog.show(this, null, getResources().getString(R.string.wating), false, true);
		currentVideoCustom = (VideoViewCustom)findViewById(R.id.CurrentVideo);
		// Polls whether playback has begun. The first check runs on the new thread; after that the
		// same Runnable is re-posted to the main handler every 500 ms until isPlaying() is true.
		thread = new Thread(new Runnable() {
	
	            @Override
	            public void run() {
	            	if(currentVideoCustom.isPlaying())
	                {
	            		handler.post(mDismissProgressDialogRunnable);
	                }
	                else
	                {
	                    handler.postDelayed(thread, 500);
	                }
	            }
        });
		//Start the Thread
		thread.start();
		
		String mediaUrl = "";

		webDavTurnOn = false;
		// URL priority: ACTION_VIEW data string first; with no action, a share link, then WebDav,
		// then the VideoInfo media URL, then the file's HTTP path. Any other non-null action
		// leaves mediaUrl empty.
		Intent intent = getIntent();
		if( intent != null )
		{
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_VIEW) ) {
					mediaUrl = getIntent().getDataString();
					mIsFromQfile = getIntent().getBooleanExtra("fromQfile", false);
				}				
			}
			else if (shareLink!=null && !shareLink.equals("") )
				mediaUrl = shareLink;
			else if ( webDavTurnOn )
			{	if (session != null)
				{
					String myURL = currentVideoFile.getWebDavPath(); 
					String strSplit[] = myURL.split("://"); 
					try {
						
						mediaUrl = 	strSplit[0] + "://" 
								 + URLEncoder.encode(session.getUsername(), "UTF-8") + ":" 
								 + URLEncoder.encode(session.getPassword(), "UTF-8") + "@" 
								 + strSplit[1] ;
						
						// Debug copy of the same URL with the password replaced by asterisks.
						String msg = strSplit[0] + "://" 
								   + session.getUsername() + ":" + "*****" + "@" 
								   + strSplit[1];
						
						ConfigDebugToast.show(this, "WebDav Link: "+msg, Toast.LENGTH_LONG);
						
					} catch (UnsupportedEncodingException e) {
						DebugLog.log(e);                             
					}    
				}
				else{
					mediaUrl = currentVideoFile.getWebDavPath();
					ConfigDebugToast.show(this, "WebDav Link: "+mediaUrl, Toast.LENGTH_LONG);
				}
				DebugLog.log("WebDav Link: "+mediaUrl);                              
			}
			else
			{
				// VideoInfo wins over the file's HTTP path because it may point at a transcoded
				// stream.
				if(mVideoInfo != null){
					mediaUrl = mVideoInfo.getMediaURL();
				}
				else if(currentVideoFile != null) {
					mediaUrl = currentVideoFile.getHttpPath();
				}
				ConfigDebugToast.show(this, "http Link: "+mediaUrl, Toast.LENGTH_LONG);
				DebugLog.log("http Link: "+mediaUrl);
			}			
		}

		DebugLog.log("mediaUrl: "+ mediaUrl);
		
		// Quality choices exist only when setVideoInfo supplied all the needed data; otherwise
		// items stays null and the controller gets no quality menu.
		int qualityIndex = 0;
		String items[] = null;
		if (mIsFromQfile && mFileItem != null && mVideoInfo != null) {
			ArrayList<HashMap<String, String>> arrayChoiceList = getVideoResolutionTable(mIsAdmin, mCurrentFolderPath, mFileItem, mVideoInfo);
			if (arrayChoiceList != null)
				items = convertToQualityList(arrayChoiceList);
			// With a single label, which is always the original entry, index 0 is used directly
			// without matching the current resolution.
			if (items != null) {
				if (items.length == 1)
					qualityIndex = 0;
				else
					qualityIndex = getSelectResolutionIndex(items);
			}
			DebugLog.log("qualityIndex:" + qualityIndex);
		}
		
		mMediaCtrlCustom = new MediaControllerCustom(this);
		mMediaCtrlCustom.setAnchorView( (FrameLayout)findViewById(R.id.videoViewContainer));
		// The quality menu is offered only with at least two labels, i.e. at least one transcoded
		// resolution besides the original.
		if (items != null && items.length > 1) {
			mMediaCtrlCustom.setVideoQualitySelectListener(mOnVideoQualitySelectListener, items);
			mMediaCtrlCustom.setQualityIndex(qualityIndex);
		} else
			mMediaCtrlCustom.setVideoQualitySelectListener(null, null);
		
		currentVideoCustom.setVideoURI(Uri.parse(mediaUrl), mServerId);
		currentVideoCustom.setMediaController(mMediaCtrlCustom);
		
		// Prepare fires both on the first load and after each quality switch, so the position
		// restore lives here rather than after start().
		currentVideoCustom.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {	
				if(dialog != null ) {
					dialog.dismiss();
				}
				changeSeekPosition();
			}
		});
		
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The caller receives RESULT_FIRST_USER.
		currentVideoCustom.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(NativeVideoPlayerActivity.this, R.string.nosupport_MPEG, Toast.LENGTH_LONG).show();
				DebugLog.logE("what = " + what + ", extra = " + extra);
				setResult(RESULT_FIRST_USER);
				finish();
				return true;
			}
		});
		currentVideoCustom.requestFocus();
		currentVideoCustom.start();
		// Closing on completion returns the user to the previous screen as soon as the video ends.
		currentVideoCustom.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp)
            {            	
            	NativeVideoPlayerActivity.this.finish();
            }
        });
                
		// Action bar is configured but hidden to keep the player full-screen.
		if(mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle("");
			mActionBar.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Dismiss the progress dialog and clear the static playback state.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog !=null ) {
			dialog.dismiss();
		}
		// shareLink, currentVideoFile and mServerId are not reset here, so they keep their values
		// into the next launch unless the setters overwrite them.
		mFileItem = null;
		session = null;
		mVideoInfo = null;
		mCurrentFolderPath = null;
		mIsAdmin = null;
		mIsFromQfile = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {		
		case KeyEvent.KEYCODE_BACK:			
			finish();
			break;	
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps the current VideoInfo resolution to a label and returns the position of the last label
	 * containing it; with no match it returns the last position, the original entry.
	 */
	private int getSelectResolutionIndex(String[] items) {
		boolean isOriginFile = true;
		int resolutionItemIndex = 0;
		
		// clear the 0x1000 flag bit to get the plain resolution id
		int selectedResolution = mVideoInfo.getResolution()|0x1000;
		selectedResolution-=(0x1000);
		
		// Codes 1 to 5 map to 240P through 1080P. Any other code keeps "default", which no label
		// contains, so the original entry is chosen.
		String tempStr = "default";
		switch (selectedResolution) {
		case 1:
			tempStr = "240P";
			break;		
		case 2:
			tempStr = "360P";
			break;
		case 3:
			tempStr = "480P";			
			break;		
		case 4:
			tempStr = "720P";
			break;		
		case 5:
			tempStr = "1080P";
			break;
		default:
			break;
		}
		
		// Example: resolution 0x1003 gives 3, "480P"; with labels ["240P", "480P", "Original"] the
		// loop ends with index 1. An on-the-fly label such as "480P (...)" would also match.
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].contains(tempStr)) {
					resolutionItemIndex = i;
					isOriginFile = false;	
				}
			}
			if (isOriginFile) {
				resolutionItemIndex = items.length - 1;
			}
		}
		
		return resolutionItemIndex;
	}
	
	/**
	 * Called by the media controller with the position of the chosen label, which is also the key
	 * into mVideoPlaybackResolutionMap.
	 */
	public class OnVideoQualitySelectListener implements MediaControllerCustom.VideoQualitySelectListener{

		@Override
		public void onSelectQualityItem(int index) {
			DebugLog.log("onSelectQualityItem index:" + index);
			
			if (dialog != null)
				dialog.show();
			else
				dialog = ProgressDialog.show(NativeVideoPlayerActivity.this, null, NativeVideoPlayerActivity.this.getResources().getString(R.string.wating), false, true);
				
			// process() with stream processing disabled builds the VideoInfo for that resolution,
			// which then replaces the shared mVideoInfo. With no entry at the index, the current
			// mVideoInfo stays.
			VideoPlaybackProcess videoItem = mVideoPlaybackResolutionMap.get(index);
			if (videoItem != null) {
				videoItem.enableStreamProcess(false);
				videoItem.process();
				mVideoInfo = videoItem.getVideoInfo();
			}
			// Saved before the URI changes so changeSeekPosition can return to it once the new
			// source is prepared.
			mCurrentDuration = currentVideoCustom.getCurrentPosition();
			changeVideoSource();
		}
	}
	
	/**
	 * Relies on mVideoInfo already holding the newly selected stream; the dialog shown by the
	 * listener is dismissed in onPrepared.
	 */
	private void changeVideoSource() {
		DebugLog.log("change mediaUrl: "+ mVideoInfo.getMediaURL());
						
		String url = mVideoInfo.getMediaURL();
		currentVideoCustom.setVideoURI(Uri.parse(url), mServerId);
		currentVideoCustom.start();
	}
	
	/**
	 * Real-time transcoded streams restart at 0 even after a switch. Other sources resume at
	 * mCurrentDuration; for example, 42000 seeks to 42 s.
	 */
	private void changeSeekPosition() {
		boolean isRTT = false;
		
		if (mVideoInfo != null)
			isRTT = mVideoInfo.isRealTimeTranscode();
		
		if (mCurrentDuration > 0) {
			if (isRTT) {
				currentVideoCustom.seekTo(0);
			} else {
				currentVideoCustom.seekTo(mCurrentDuration);
			}
				
		} else {
			currentVideoCustom.seekTo(0);
		}
	}
	
	/**
	 * Flattens each single-entry map into its value in list order, keeping label positions equal
	 * to the keys of mVideoPlaybackResolutionMap.
	 */
	private String[] convertToQualityList(ArrayList<HashMap<String, String>> arrayChoiceList) {
		ArrayList<String> ql = new ArrayList<String>();
		
		for (int i = 0; i < arrayChoiceList.size(); i++) {
			HashMap<String, String> map = arrayChoiceList.get(i);
			for (Map.Entry<String, String> entry : map.entrySet()) {
		        String value = entry.getValue();
		        ql.add(value);
		        DebugLog.log("URL value:" + value);
		    }
		}

		String qualityList[] = new String[ql.size()];
		qualityList = ql.toArray(qualityList);
				
		return qualityList;
	}
	
	/**
	 * Returns null when the folder path is null or empty. Otherwise it returns the labels in order
	 * 240P, 360P, 480P, 720P, 1080P (each only if allowed), followed by the original entry,
	 * filling the process map under matching keys.
	 */
	private ArrayList<HashMap<String, String>> getVideoResolutionTable(
			String isAdmin, String currentFolderPath, FileItem fileItem, VideoInfo videoInfo) {
		ArrayList<HashMap<String, String>> arrayChoiceList= null;

		if (currentFolderPath != null && !currentFolderPath.equals("")) {
			boolean isAdminUser = false;
			// Only the string "1" counts as admin; null or any other value does not.
			if (isAdmin != null && isAdmin.equals("1"))
				isAdminUser = true;
			else
				isAdminUser = false;

			// 1. prepare array and h/w resolution
			arrayChoiceList = new ArrayList<HashMap<String, String>>();
			
			// Example: a 1920x1080 file gives 1080, so all five resolutions pass the size checks;
			// 1280x720 gives 720, so the 1080P entry is skipped.
			int h_w_maxResolution = Math.min(fileItem.getWidth(), fileItem.getHeight());	// the smaller side limits which resolutions are offered
			
			// on-the-fly transcoding is not enabled
			boolean isH_W_reSloution_Support_On_The_Fly = false;
			
			// 2. for transcode folder
			boolean is_currentFolderPath_Support_On_The_Fly = true;
			// The shared folder path from CommonResource is checked, not the currentFolderPath
			// parameter; a path containing "@Transcode" turns off the on-the-fly entries.
			final String TRANSCDOE_FIELD = "@Transcode";
			if (CommonResource.getCurrentFolderPath().contains(TRANSCDOE_FIELD)){
				is_currentFolderPath_Support_On_The_Fly = false;
			}
			
			/*
			 * 3. Check if we don't have view file in transcode folder -> we 
			 * need to have transcode video file 
			 */
			
			// 3.1 Check offline transcoded files of the item
			boolean needToHave240PFile = false;
			boolean needToHave360PFile = false;
			boolean needToHave480PFile = false;
			boolean needToHave720PFile = false;
			boolean needToHave1080PFile = false;
			// A resolution counts as transcoded only when its flag is exactly "1"; null, empty or
			// other values leave it unavailable.
			HashMap<Integer, Integer> availableVideoResolution = new HashMap<Integer, Integer>();
			
			if (fileItem.getVideoTranscoded240P() != null && !fileItem.getVideoTranscoded240P().equals("")) {
				if ((fileItem.getVideoTranscoded240P().equals("1"))) {
					needToHave240PFile = true;
					availableVideoResolution.put(1, 1);
				} else {
					needToHave240PFile = false;
				}
			}
			
			if (fileItem.getVideoTranscoded360P() != null && !fileItem.getVideoTranscoded360P().equals("")) {
				if ((fileItem.getVideoTranscoded360P().equals("1"))) {
					needToHave360PFile = true;
					availableVideoResolution.put(2, 2);
				} else {
					needToHave360PFile = false;
				}
			}
			
			if (fileItem.getVideoTranscoded480P() != null && !fileItem.getVideoTranscoded480P().equals("")) {
				if ((fileItem.getVideoTranscoded480P().equals("1"))) {
					needToHave480PFile = true;
					availableVideoResolution.put(3, 3);
				} else {
					needToHave480PFile = false;
				}
			}
			
			if (fileItem.getVideoTranscoded720P() != null && !fileItem.getVideoTranscoded720P().equals("")) {
				if ((fileItem.getVideoTranscoded720P().equals("1"))) {
					needToHave720PFile = true;
					availableVideoResolution.put(4, 4);
				} else {
					needToHave720PFile = false;
				}
			}
			
			if (fileItem.getVideoTranscoded1080P() != null && !fileItem.getVideoTranscoded1080P().equals("")) {
				if ((fileItem.getVideoTranscoded1080P().equals("1"))) {
					needToHave1080PFile = true;
					availableVideoResolution.put(5, 5);
				} else {
					needToHave1080PFile = false;
				}
			}
			
			// Next free position, shared by the label list and the process map so both stay
			// aligned.
			int count = 0;
			// 3.2 add 240P?
			if (needToHave240PFile) {
				if (h_w_maxResolution >= 240) {
					
					HashMap<String, String> choiceList = new HashMap<String, String>();
					String keyValue="item_master_info";
					String itemMasterInfo = "240P";				
					choiceList.put(keyValue,itemMasterInfo);
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(
									1, false)));
					count++;
				}
			} else {
				// On-The_Fly
				if (isH_W_reSloution_Support_On_The_Fly
						&& is_currentFolderPath_Support_On_The_Fly) {
					// An on-the-fly entry also needs the size check, admin rights, and
					// HelperUtil.compareNASFWversion("4.1.1", firmware) to return zero or more.
					if (h_w_maxResolution >= 240) {
						if (HelperUtil.compareNASFWversion("4.1.1",
								session.getFirmwareVersion()) >= 0) {
							if (isAdminUser) {
								HashMap<String, String> choiceList = new HashMap<String, String>();
								String keyValue = "item_master_info";
								String itemMasterInfo = "240P " + "("
										+ getString(R.string.on_the_fly_transcoding)
										+ ")";
								choiceList.put(keyValue, itemMasterInfo);
								arrayChoiceList.add(choiceList);
								mVideoPlaybackResolutionMap.put(count,
										new VideoPlaybackProcess(this, session,
												fileItem, new VideoInfo(
														1,
														true)));
								count++;
							}
						} 
					}
				}
			}

			// 3.3 Add 360P?
			if (needToHave360PFile) {
				if (h_w_maxResolution >= 360) {
					HashMap<String, String> choiceList = new HashMap<String, String>();
					String keyValue = "item_master_info";
					String itemMasterInfo = "360P";
					choiceList.put(keyValue, itemMasterInfo);
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,
							new VideoPlaybackProcess(this, session, fileItem,
									new VideoInfo(
											2,
											false)));
					count++;
				}
			} else {
				// On-The_Fly
				if (isH_W_reSloution_Support_On_The_Fly
						&& is_currentFolderPath_Support_On_The_Fly) {
					if (h_w_maxResolution >= 360) {
						if (HelperUtil.compareNASFWversion("4.1.1",
								session.getFirmwareVersion()) >= 0) {
							if (isAdminUser) {
								// Add 360P

								HashMap<String, String> choiceList = new HashMap<String, String>();
								String keyValue = "item_master_info";
								String itemMasterInfo = "360P " + "("
										+ getString(R.string.on_the_fly_transcoding)
										+ ")";
								choiceList.put(keyValue, itemMasterInfo);
								arrayChoiceList.add(choiceList);
								mVideoPlaybackResolutionMap.put(count,
										new VideoPlaybackProcess(this, session,
												fileItem, new VideoInfo(
														2,
														true)));
								count++;
							}
						}
					}
				}
			}
			
			// 3.4 Add 480P?
			if (needToHave480PFile) {
				// Add 480P
				if (h_w_maxResolution >= 480) {
					HashMap<String, String> choiceList = new HashMap<String, String>();
					String keyValue = "item_master_info";
					String itemMasterInfo = "480P";
					choiceList.put(keyValue, itemMasterInfo);
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,
							new VideoPlaybackProcess(this, session, fileItem,
									new VideoInfo(
											3,
											false)));
					count++;
				}
			} else {
				// On-The_Fly
				if (isH_W_reSloution_Support_On_The_Fly
						&& is_currentFolderPath_Support_On_The_Fly) {
					if (h_w_maxResolution >= 480) {
						if (HelperUtil.compareNASFWversion("4.1.1",
								session.getFirmwareVersion()) >= 0) {
							if (isAdminUser) {
								// Add 480P

								HashMap<String, String> choiceList = new HashMap<String, String>();
								String keyValue = "item_master_info";
								String itemMasterInfo = "480P " + "("
										+ getString(R.string.on_the_fly_transcoding)
										+ ")";
								choiceList.put(keyValue, itemMasterInfo);
								arrayChoiceList.add(choiceList);
								mVideoPlaybackResolutionMap.put(count,
										new VideoPlaybackProcess(this, session,
												fileItem, new VideoInfo(
														3,
														true)));
								count++;
							}
						} 
					}
				}
			}

			// 3.5 Add 720P?
			if (needToHave720PFile) {
				// Add 720P

				if (h_w_maxResolution >= 720) {
					HashMap<String, String> choiceList = new HashMap<String, String>();
					String keyValue = "item_master_info";
					String itemMasterInfo = "720P";
					choiceList.put(keyValue, itemMasterInfo);
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,
							new VideoPlaybackProcess(this, session, fileItem,
									new VideoInfo(
											4,
											false)));
					count++;
				}
			} else {
				// On-The_Fly
				if (isH_W_reSloution_Support_On_The_Fly
						&& is_currentFolderPath_Support_On_The_Fly) {
					if (h_w_maxResolution >= 720) {
						if (HelperUtil.compareNASFWversion("4.1.1",
								session.getFirmwareVersion()) >= 0) {
							if (isAdminUser) {
								// Add 720P

								HashMap<String, String> choiceList = new HashMap<String, String>();
								String keyValue = "item_master_info";
								String itemMasterInfo = "720P " + "("
										+ getString(R.string.on_the_fly_transcoding)
										+ ")";
								choiceList.put(keyValue, itemMasterInfo);
								arrayChoiceList.add(choiceList);
								mVideoPlaybackResolutionMap.put(count,
										new VideoPlaybackProcess(this, session,
												fileItem, new VideoInfo(
														4,
														true)));
								count++;
							}
						} 
					}
				}
			}

			// 3.6 Add 1080P
			if (needToHave1080PFile) {
				// Add 1080P
				if (h_w_maxResolution >= 1080) {
					HashMap<String, String> choiceList = new HashMap<String, String>();
					String keyValue = "item_master_info";
					String itemMasterInfo = "1080P";
					choiceList.put(keyValue, itemMasterInfo);
					arrayChoiceList.add(choiceList);
					mVideoPlaybackResolutionMap.put(count,
							new VideoPlaybackProcess(this, session, fileItem,
									new VideoInfo(
											5,
											false)));
					count++;
				}
			} else {
				// On-The_Fly
				if (isH_W_reSloution_Support_On_The_Fly
						&& is_currentFolderPath_Support_On_The_Fly) {
					if (h_w_maxResolution >= 1080) {
						if (HelperUtil.compareNASFWversion("4.1.1",
								session.getFirmwareVersion()) >= 0) {
							if (isAdminUser) {
								// Add 1080P

								HashMap<String, String> choiceList = new HashMap<String, String>();
								String keyValue = "item_master_info";
								String itemMasterInfo = "1080P " + "("
										+ getString(R.string.on_the_fly_transcoding)
										+ ")";
								choiceList.put(keyValue, itemMasterInfo);
								arrayChoiceList.add(choiceList);
								mVideoPlaybackResolutionMap.put(count,
										new VideoPlaybackProcess(this, session,
												fileItem, new VideoInfo(
														5,
														true)));
								count++;
							}
						} 
					}
				}
			}

			// 3.7 Add on the fly
			if (isH_W_reSloution_Support_On_The_Fly
					&& is_currentFolderPath_Support_On_The_Fly) {
				// This generic entry checks the "4.1.0" comparison for exactly zero rather than
				// zero or more, and uses resolution code 5 with on-the-fly set.
				if (isAdminUser) {
					if (HelperUtil.compareNASFWversion("4.1.0",
							session.getFirmwareVersion()) == 0) {
						// Add on the fly

						HashMap<String, String> choiceList = new HashMap<String, String>();
						String keyValue = "item_master_info";
						String itemMasterInfo = getString(R.string.on_the_fly_transcoding);
						choiceList.put(keyValue, itemMasterInfo);
						arrayChoiceList.add(choiceList);
						mVideoPlaybackResolutionMap.put(count, new VideoPlaybackProcess(this, session,
										fileItem, new VideoInfo(
												5,
												true)));
						count++;
					} 
				}
			}
			
			// 3.8 Add original resolution
			HashMap<String, String> choiceList = new HashMap<String, String>();
			String keyValue = "item_master_info";
			String itemMasterInfo = getString(R.string.str_rule_video_quality_original);
			choiceList.put(keyValue, itemMasterInfo);
			arrayChoiceList.add(choiceList);
			mVideoPlaybackResolutionMap.put(count, new VideoPlaybackProcess(this, session,
					fileItem, new VideoInfo(
							0,
							false)));

		}	// if (currentFolderPath != null && !currentFolderPath.equals("")) 
				
		// The caller gets the labels while the matching processes are left in
		// mVideoPlaybackResolutionMap for onSelectQualityItem.
		return arrayChoiceList;
	}
}
