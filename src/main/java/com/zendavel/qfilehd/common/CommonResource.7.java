package com.zendavel.qfilehd.common;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.StatFs;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.LocalUriThumbnailDecoder;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class CommonResource {

	private static boolean isRememberVideoSelect = false;
	private static HashMap<Integer, VideoPlaybackProcess> mVideoPlaybackResolutionMap = null;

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
			// With no session, the user is treated as admin, and the player receives "1".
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
				// Transcoded streams have fixed containers: mp4 for offline copies and flv for
				// real-time.
				if (!videoInfo.isRealTimeTranscode()) {
					mimeType = "video/mp4";
				} else {
					mimeType = "video/flv";
				}
			}
			videoInfo.setMimeType(mimeType);
			// The player gets the file and session before the intent is sent, so it has them when
			// it starts.
			VLCPlayerActivity.setVideoInfo(currentFile,session,videoInfo, getCurrentFolderPath(), (isAdminUser ? "1" : "0"),false);
			DebugLog.log("Mime type: " + mimeType);
			intent.setDataAndType(uri, mimeType);
			intent.putExtra("fromQfile", true);
			// Any activity handling ACTION_VIEW for this type may open. "fromQfile" lets the
			// receiver tell these launches apart.
			activity.startActivityForResult(intent, 12345);
		} catch (ActivityNotFoundException e) {
			DebugLog.log(e);
			Toast.makeText(activity, R.string.str_open_video_suggestion_message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	public static void streamingVideoPlaybackProcess(final Activity activity, final Session session, final FileItem item, final VideoInfo videoInfo) {
		// Playback processing runs on a new thread each call; nothing here waits for it or cancels
		// it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final VideoPlaybackProcess ProcessNow = new VideoPlaybackProcess(activity, session, item, videoInfo);
				ProcessNow.process();
			}
		}).start();
	}

	public static void streamingVideoCheckNASResourceState(final Activity activity, final Session session, final FileItem item, final VideoInfo videoInfo){
		showLoadingProgressDialog(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checks the state on the server off the UI thread, and the dialog and playback
				// are posted back to it.
				item.getState(session, getCurrentFolderPath(), activity);
				// While the server reports "Preparing", the user sees a warning first, and
				// playback starts only after OK.
				if (item.getStatus() != null && item.getStatus().equals("Preparing")) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogManager.warningWarningWarningDialog(activity, activity.getString(R.string.tools_nas_title), activity.getString(R.string.transcode_is_preparing), activity.getString(R.string.dialog_ok),
							// postivebutton and event
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											streamingVideoPlaybackProcess(activity, session, item,videoInfo);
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
							streamingVideoPlaybackProcess(activity, session, item,videoInfo);
						}
					});
				}
				dismissLoadingProgressDialog();
			}
		}).start();
	}
	
	/**
	 * Returns false only when the new size plus what the download folder already holds exceeds the
	 * usable space.
	 */
	public static boolean checkAvailableSize(Context context, long size) {
		File path = new File(SystemConfig.getDownloadPath(context));
		// If the download folder does not exist, the size check is skipped and true is returned.
		if (path != null && path.exists()) {
			SharedPreferences mSettings = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			String[] arryAvailableList = context.getResources().getStringArray(R.array.limit_value);

			long available = 0;
			long limitvalue = 0;
			long pathSize = 0;
			// The saved "folder_size" is an index into R.array.limit_value. An index outside the
			// array throws ArrayIndexOutOfBoundsException, and a non-numeric entry throws
			// NumberFormatException.
			limitvalue = Long.parseLong(arryAvailableList[mSettings.getInt("folder_size", 0)]);

			StatFs localfolderstat = new StatFs(path.getPath());
			long blocksize = localfolderstat.getBlockSize();
			long availableBlock = localfolderstat.getAvailableBlocks();
			long localfolderavailable = blocksize * availableBlock;
			// limit_value entries are byte counts, and 0 means no limit. Otherwise the smaller of
			// the limit and the free space wins. For example, a 1 GB limit with 500 MB free gives
			// 500 MB.
			if (limitvalue == 0) {
				available = localfolderavailable;
			} else if (limitvalue < localfolderavailable) {
				available = limitvalue;
			} else {
				available = localfolderavailable;
			}

			// If measuring the folder fails, pathSize stays 0 and only the new size is checked.
			try {
				pathSize = org.talraren.util.FileSizeConvert.getFileSize(path);
			} catch (Exception e) {
				DebugLog.log(e);
			}

			// A computed available of 0 never blocks. This happens when no limit is set and StatFs
			// reports no free blocks.
			if (size + pathSize > available && available != 0) {
				DebugLog.log(new StringBuilder("size: ").append(size).append(", pathSize: ").append(pathSize).append(", available: ").append(available).toString());
				return false;
			}
		}
		return true;
	}

	public static ImageLoader getImageLoaderInstance(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The image loader is shared process-wide and is configured only on the first call; later
		// calls ignore the context.
		if (!ImageLoader.getInstance().isInited()) {
			   // Builds the loader configuration only when this first call initializes it.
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

            // The checks run in order, so no free space (3) is reported before the limit overrun
            // (1), and the overrun before the limit exceeding the device (2). A missing folder
            // returns 0.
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

	static void videoPlaybackPreProcess(final Activity activity, final Session session, final FileItem currentFile) {
		ListController.getMediaFileStat(session, getCurrentFolderPath(), activity, null, currentFile);
		// The shorter side of the video is used as its resolution. For example, 1920x1080 gives
		// 1080, so it can offer entries up to 1080P.
		final int fileItemResolution = Math.min(currentFile.getWidth(), currentFile.getHeight());
		final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		int remember_video_playback_resolution = 0;
		int video_playback_resolution = 0;

		remember_video_playback_resolution = preferences.getInt("remember_video_playback_resolution", 0);
		video_playback_resolution = preferences.getInt("video_playback_resolution", 0);

		final boolean isAdminUser = session.isAdmin();
		// Throws NullPointerException if the file has no real-time support value.
		final boolean rttHWSupport = currentFile.getSupportRealTimeTranscoding().equals("1") ? true : false;
		// Real-time transcoding is never offered for paths containing "@Transcode".
		final boolean folderPathCanRTT = getCurrentFolderPath().contains("@Transcode") ? false : true;
		
		final ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();
		boolean hasOfflineTranscoding240P = false;
		boolean hasOfflineTranscoding360P = false;
		boolean hasOfflineTranscoding480P = false;
		boolean hasOfflineTranscoding720P = false;
		boolean hasOfflineTranscoding1080P = false;
		
		final HashMap<Integer, Integer> offlineVideoMap = new HashMap<Integer, Integer>();
		// Key 0 (original quality) is always present, so a saved index of 0 always matches in the
		// lookup of the previous record.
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
			
			boolean isRealtiemTranscode = false;
			// Bit 0x1000 of the saved value marks real-time transcoding; the lower bits hold the
			// resolution index (0 original, 1 to 5 for 240P to 1080P).
			isRealtiemTranscode = ((video_playback_resolution & 0x1000) > 0)? true: false;
			boolean isVersion411 = false;
			isVersion411 = (HelperUtil.compareNASFWversion("4.1.1",session.getFirmwareVersion())>=0)?true:false;
			
			// strip the real-time transcoding flag
			video_playback_resolution = (video_playback_resolution|0x1000) - 0x1000;
			
			int chooseVideoResolution = -1;
			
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
			// -1 means none of the branches above picked a resolution. Admins with hardware
			// real-time transcoding fall back to the saved index with real-time on; everyone else
			// gets the original.
			if(chooseVideoResolution == -1){
				if(isAdminUser && rttHWSupport){
					chooseVideoResolution = video_playback_resolution;
					isRealtiemTranscode = true;
				}else{
					chooseVideoResolution = 0;
				}
			}
			// Playback runs directly on the calling thread; no dialog is shown in this branch.
			VideoPlaybackProcess vpp = new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(chooseVideoResolution,isRealtiemTranscode));
			vpp.process();
		}
		// always ask for choosing resolution
		if (remember_video_playback_resolution == 0) {
			// count is both the map key and the row position in arrayChoiceList. Entries must be
			// added to both in the same order, or a tap would play a different quality than the
			// one shown.
			int  count = 0;
			mVideoPlaybackResolutionMap = new HashMap<Integer, VideoPlaybackProcess>();
			
			// A ready offline copy is listed only if the file is at least that tall. When an
			// offline copy exists, no real-time entry is offered for that resolution, even if the
			// offline one is skipped.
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
			
			// This only applies when the firmware compares equal to "4.1.0". It adds one real-time
			// entry without a fixed resolution label, sent as index 5.
			if (rttHWSupport && folderPathCanRTT && (HelperUtil.compareNASFWversion("4.1.0",session.getFirmwareVersion())==0) && isAdminUser){
				HashMap<String, Object> choiceList = new HashMap<String, Object>();
				choiceList.put("item_master_info", activity.getString(R.string.on_the_fly_transcoding));
				arrayChoiceList.add(choiceList);
				mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));
				count++;
			}
			
			// Original quality is always added last and is not counted, so the map always holds at
			// least this one entry.
			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			choiceList.put("item_master_info", activity.getString(R.string.str_rule_video_quality_original));
			arrayChoiceList.add(choiceList);
			mVideoPlaybackResolutionMap.put(count,new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(0, false)));

			dismissLoadingProgressDialog();
			// The checkbox state is kept in a static field. It is reset here so a tick from an
			// earlier dialog does not carry over.
			isRememberVideoSelect = false;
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
						// With no holder tag, Position stays 0 and the first listed entry plays.
						int Position = 0;
						UtilViewHolder holder = (UtilViewHolder) v.getTag();
						if (holder != null) {
							Position = holder.position;
						}
						int videoResolution;
						boolean isRealtiemTranscode;
						SharedPreferences.Editor edit = preferences.edit();

						if (isRememberVideoSelect) {
							videoResolution = mVideoPlaybackResolutionMap.get(Position).getVideoInfo().getResolution();
							isRealtiemTranscode = mVideoPlaybackResolutionMap.get(Position).getVideoInfo().isRealTimeTranscode();
							if (isRealtiemTranscode) {
								// Stores the real-time flag in the same int as the index. For
								// example, 720P real-time is 4 | 0x1000 = 0x1004 (4100), which the
								// remembered-choice branch splits apart again.
								videoResolution = videoResolution | 0x1000;
							}
							edit.putInt("video_playback_resolution", videoResolution).commit();
							// Once saved, later calls take the remembered branch above and skip
							// this dialog.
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
		// The same padding is applied to both sides, and the same to top and bottom.
		tv.setPadding(left_and_right_padding, top_and_bottom_padding, left_and_right_padding, top_and_bottom_padding);
	}
}
