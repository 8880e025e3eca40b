package com.zendavel.qfilehd.common;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.HashUtil;
import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.onlinetranscodemanagement.OnlineTranscodeManagementActivity;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class CommonResource {
	public static String VIDEO_TYPE = "video";
	public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	private static int mCalcGridViewColumnWidth;
	public static HashMap<String,String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String,String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
	private static boolean isRememberVideoSelect = false;
	public static Bitmap getMediaStoreThumbnail(Context context,String  filePath){
		try {
			String fileExt = "";
			// A dot at index 0 or as the last character gives an empty extension. For example,
			// "/dir/Clip.MP4" gives "mp4".
			int index = filePath.lastIndexOf('.');
			if (index > 0 && index < filePath.length() - 1) {
				fileExt = filePath.substring(index + 1).toLowerCase();
			}
			Bitmap bitmap = null;
			long id = -1;
			Cursor cursor = null;
			// The photo list is checked before the video list, so an extension found in both is
			// treated as a photo.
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
					// Image and video tables share the same "_id" column name, so the video
					// constant also works for the image query.
					int imageId_ColIdx = cursor.getColumnIndex( MediaStore.Video.Media._ID);
					id = cursor.getInt(imageId_ColIdx);
				}
				cursor.close();
			}
			// id stays -1 when no row matches or the extension is in neither list, and the method
			// then returns null.
			if(id >-1){
				if(PHOTO_TYPE_LIST.get(fileExt)!=null){
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,null);
				}else if(VIDEO_TYPE_LIST.get(fileExt)!=null){
					// If no thumbnail exists, getThumbnail may return null. bitmapOverlay then
					// fails inside its own catch and returns null.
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

	public static Bitmap bitmapOverlay(Bitmap bottomBitmap, Bitmap topBitmap)
	{
		try{
			// The play icon is stretched to the thumbnail's full size, not centred at its own
			// size.
			Bitmap bmOverlay  =  Bitmap.createBitmap(bottomBitmap.getWidth(),bottomBitmap.getHeight(),bottomBitmap.getConfig());
			Bitmap bmTopScale = Bitmap.createScaledBitmap(topBitmap, bottomBitmap.getWidth(), bottomBitmap.getHeight(), false);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bottomBitmap, 0,  0,  null);
			canvas.drawBitmap(bmTopScale,0, 0, null);
			bmTopScale.recycle();
			//scale the combined bitmap to the grid column width
			Bitmap bmImai = Bitmap.createScaledBitmap(bmOverlay,  CommonResource.mCalcGridViewColumnWidth,CommonResource.mCalcGridViewColumnWidth , false);
			return bmImai;
		} catch (Exception e) {
			// here ignore any exception as application needs to show thumbnail or icons only.
		    DebugLog.log(e);
        }
		return null;
	}
	

	public static String thumbnailFileNameGenerator(String imageUri) {
		// The same URI always maps to the same 64-character hex name, and that name contains no
		// path separators.
		return HashUtil.computeSha256HexString(imageUri);
	}
	
	/**
	 * 显示视频流播放操作对话框(转码资源只剩下原始清晰度)
	 * @param currentFile <p> 视频文件
	 * @param videoInfo <p> 视频信息
	 */
	public static void showOnlineVideoStreamingManagementOriginalChoiceDialog (Activity activity,Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		// This dialog only appears on the main thread. A call from any other thread does nothing.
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
					// A search hit carries its own folder path, which replaces the current folder.
					// This runs before the switch, so it also happens on Cancel.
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
						// The copy keeps resolution 0 (the original file) from changing the
						// caller's VideoInfo.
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
						// Retry starts the NAS resource check again with the unchanged VideoInfo.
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
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			// The loading dialog is dismissed on the UI thread before the empty VideoInfo is
			// handed to playback.
			CommonResource.showLoadingProgressDialog(activity, false, false);
			new Thread(new Runnable() {
			
				public void run() {
					// playback continues on the UI thread once the loading dialog is gone
					activity.runOnUiThread(new Runnable() {				
						public void run() {
							dismissLoadingProgressDialog();
							VideoInfo item = new VideoInfo();
							streamingVideoWithOtherApps(activity, session, currentFile, item);
						}
					});
				}
			}).start();
		}
	}
	
	
	/**
	 * 使用其他程序进行视频流播放
	 * @param activity <p>当前显示视频的Activity
	 * @param session <p>session
	 * @param currentFile <p>通过该链接参数，获取视频流播放链接
	 */
	public static void streamingVideoWithOtherApps (final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo) {
		final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		// The default of 1 means the hint is shown. Ticking the checkbox stores 0, which skips the
		// hint on later calls.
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
			// Only OK starts playback. Cancelling the hint dialog plays nothing.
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
		showLoadingProgressDialog(activity);
		String adminValue = "";
		// A null session means a local file, which gets admin value "1".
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
			// The original file's MIME type comes from its name via the mimetypes XML. Transcoded
			// output is mp4 when prepared ahead and flv when transcoded in real time.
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
		// The player reads its input from this static handoff, so it must be set before the
		// activity is started below.
		VLCPlayerActivity.setVideoInfo(currentFile, session, videoInfo, getCurrentFolderPath(), adminValue,intoChromecast);
		new Thread(new Runnable() {
			public void run() {
					activity.runOnUiThread(new Runnable() {								
							public void run() {
								dismissLoadingProgressDialog();
							}
						});
						Intent it = new Intent (); 
						it.setClass(activity, VLCPlayerActivity.class); 
						activity.startActivity(it); 
					}
				}).start();
	}

	public static void showVideoPlayerSelectDlg(final Activity activity,final Session session,final FileItem currentFile,final VideoInfo videoInfo){
		try {
			final SharedPreferences preferences = activity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			// Stored player values are 0 for VLC, 1 for the native player and 2 for other apps.
			// The default 3 means no choice is remembered, so the user is asked.
			int videoPlaybackPlayerPreferenceValue = preferences.getInt("video_playback_player", 3);
			ChromeCastManager castManager = QfileApplication.getCastManager(activity);
			boolean isAdminUser = true;
			if(session!=null){
				isAdminUser = session.isAdmin();
			}
			final String adminValue = isAdminUser?"1":"0";
			
			// While a Chromecast session is connected, the stored player preference is ignored.
			if(canEnableChromecastFunction(session)&&castManager!=null&&castManager.isApplicationConnected()){
				if(videoInfo.getResolution()==0){
					// formats the Chromecast cannot play directly are checked first
					if(CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())==null){
						checkChromecastVideoFormat(activity, session, currentFile, videoInfo);
						return;
					}
				}else if(videoInfo.isRealTimeTranscode()){
					checkChromecastVideoFormat(activity, session, currentFile, videoInfo);
					return;
				}
				playwithVLC(activity, session, currentFile, videoInfo, false);
			}else{
				String osVersion = Build.VERSION.RELEASE;
				int dotIndex = osVersion.indexOf(".");
				// The major version is the text before the first dot. For example, "4.4.2" gives
				// 4, and "10" has no dot and is used whole.
				String androidVersion = dotIndex > 0 ? osVersion.substring(0, dotIndex) : osVersion;
				//add ver 4.0 for webm 
				if(Integer.parseInt(androidVersion)>=4){
					// Putting the same key on every call only overwrites the existing entry.
					SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("webm", VIDEO_TYPE);
				}
				boolean checkPlayerpermit = true;
				// the native player only plays system supported formats without real time transcoding
				if(videoPlaybackPlayerPreferenceValue==1&&currentFile!=null&&videoInfo!=null
						&&(SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())==null||videoInfo.isRealTimeTranscode())){
					checkPlayerpermit = false;
				}
				// 3 means no player was remembered, so the user is asked
				if(videoPlaybackPlayerPreferenceValue!=3&&(videoPlaybackPlayerPreferenceValue>=3||checkPlayerpermit)){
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
					
					boolean isPermitnativePlayer = false;
					boolean isPermitVLCPlayer = true;
					if(currentFile!=null&&videoInfo!=null
							&&SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(currentFile.getExtention())!=null
							&&!videoInfo.isRealTimeTranscode()){
						isPermitnativePlayer = true;
					}
					// playerChoiseList runs parallel to arrayChoiceList and maps each row position
					// to the value stored as the preference. For example, without the native row
					// the rows [VLC, other] store 0 and 2.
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
					
					// The flag is static and is reset for each new chooser, so a tick from an
					// earlier dialog does not carry over.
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
								// A row without a UtilViewHolder tag acts as position 0, the VLC
								// row.
								int Position = 0;
								UtilViewHolder holder = (UtilViewHolder) v.getTag();
								if (holder != null) {
									Position = holder.position;
								}
								SharedPreferences.Editor edit = preferences.edit();
								if(isRememberVideoSelect){
									// The choice is only remembered when the checkbox was ticked
									// before a row was tapped.
									edit.putInt("video_playback_player", playerChoiseList.get(Position)).commit();
								}
								if(DialogManager.getMultiItemDialog()!=null){
									DialogManager.getMultiItemDialog().dismiss();
			    				}
								// The action is picked by matching the row's title text. The
								// position is used only to pick the stored preference value.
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
}
