package com.zendavel.qfilehd.common;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.common.util.HashUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.OnDownloadListener;
import com.zendavel.qfilehd.service.OnUploadListener;
import com.zendavel.qfilehd.service.UploadService;
import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CommonResource {
	/**
	 * Keys are lowercase extensions without the dot, because lookups lowercase first. Only a
	 * non-null value matters, not what it holds.
	 */
	public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	
	private static DownloadService sDownloadService;
	private static UploadService sUploadService;
	private static List<OnDownloadListener> mOnDownloadListenerList;
	private static List<OnUploadListener> mOnUploadListenerList;
	private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList;
	private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList;
	
	private static String mAutoPhotoUploadTotalCount;
	private static String mAutoPhotoUploadCompletedCount;
	private static String mAutoPhotoUploadIncompleteCount;
	private static float mAutoPhotoUploadAverageSpeed;
	private static String mCurrentExtractFolderPath;
	
	/**
	 * Returns an empty string when server is null or nothing mismatches. Otherwise it returns the
	 * localized wrong-NAS message naming each mismatched address type. NASInfoData[1] is checked
	 * against the myQNAPcloud host and NASInfoData[2] against the DDNS host.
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
				// With no stored myQNAPcloud name, the full host name is used. A mismatch counts
				// only if that name is itself a myQNAPcloud address.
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
				DDNSHostName = server.getDDNS();
				if (!checkTwoAddressIsTheSame(DDNSHostName, NASInfoData[2])){
					// When both checks fail, the types are joined by a newline, giving
					// "myQNAPcloud\nDDNS".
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
	 * Removes the stored certificate for the old server id before copying. The identity fields and
	 * connect lists are then cleared on the copy, and the copy is returned.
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
	 * ct must be an Activity because it is cast to post the dialog on the UI thread. Nothing is
	 * shown when ct is null or no ServerController exists. Exceptions are logged, not thrown.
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
					    		// Cancel marks updateServer so the same-NAS check is ignored for
					    		// it. OK instead runs displayNASInfo with the same data.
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

    public static void checkServer(Context ct, Server server){
    	String id = server.getID();
    	String loginRefresh = server.getLoginRefresh();
    	SharedPreferences mPreviousIdPref = ct.getSharedPreferences("qfile_preferences",Context.MODE_PRIVATE);
    	String previousId = mPreviousIdPref.getString("serverID", "");
    	// The cache is cleared only when this server id differs from the last stored one, or when
    	// a login refresh is pending. Logging in again to the same server keeps its cache.
    	if(!(id.toString().equals(previousId.toString())) || !loginRefresh.toString().equals(""))
        {
	    	// The id is stored before clearing, so a later call with the same id skips clearing
	    	// unless loginRefresh is set again.
	    	mPreviousIdPref.edit().putString("serverID", id).commit();
	 	    ServerRuntimeDataManager.getServerController();
	 	   File cacheDir = ct.getCacheDir();
	 	  String Hash256String="";
		  if( server != null && !( id.isEmpty() ) )
		  {
			  Hash256String = HashUtil.computeSha256HexString(server.getID());
			  Hash256String = Hash256String + "/";
			  if(!FileController.checkDirectory(cacheDir, Hash256String))
			  {
				  // If the per-server folder check fails, the suffix is dropped and the path falls
				  // back to the cache root.
				  Hash256String ="";
			  }
		  }
	 	  // per-server cache folder, named by the hashed server id
			File nasImgCacheFolder = new File(cacheDir.getAbsolutePath() + Hash256String+ "/");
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
			
			// Clearing loginRefresh stops the next call for the same server from wiping the cache
			// again.
			server.setLoginRefresh("");
        }
    }
    
    /**
     * The counts are stored as given, possibly null. Listeners are called only if the list is
     * non-empty, and that list must be non-null. A null count is passed as 0. A non-numeric count
     * makes Integer.valueOf throw before any listener runs.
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
    private static String mDownloadTotalCount;
	private static String mDownloadCompletedCount;
	private static String mDownloadFailedCount;
	private static String mDownloadIncompleteCount;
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
    
    private static String mUploadTotalCount;
	private static String mUploadCompletedCount;
	private static String mUploadFailedCount;
	private static String mUploadIncompleteCount;
    /**
     * Same rules as setDownloadInfo, applied to the upload counts and upload listeners.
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
     * Two listener kinds are fed. Progress listeners get total, completed and incomplete. Transfer
     * listeners get the incomplete count with the last stored average speed.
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
     * Pushes the new speed along with the stored incomplete count, so speed updates need not
     * resend the counts.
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
    
    public static String getAutoPhotoUploadAverageSpeed(){
    	// The fraction is truncated before formatting, for example 1536.7 passes 1536, and "/s" is
    	// appended to the converted size.
    	return FileSizeConvert.convertToStringRepresentation((long)mAutoPhotoUploadAverageSpeed)+"/s";
    }
    
    public static void setCurrentExtractFolderPath(String path){
    	mCurrentExtractFolderPath = path;
    }
    
    public static String getCurrentExtractFolderPath(){
    	return mCurrentExtractFolderPath;
    }
    
    
    public static boolean hasTransferTasks(Server server){
    	// A service that is not set counts as having no tasks for this server.
    	return (sDownloadService!=null && sDownloadService.hasTasks(server)) 
    			|| (sUploadService!=null && sUploadService.hasTasks(server));
    }
    
    public static boolean isAutoUploadServer(Server server){
    	ServerController controller = ServerRuntimeDataManager.getServerController();
    	if (controller != null) {
			Server autoUploadServer = controller.getQsyncServer();
			// Servers are matched by id, not by object identity.
			if(server != null && autoUploadServer != null && server.getID().equals(autoUploadServer.getID())){
				return true;
			}
		}
    	return false;
    }
    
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
    
    public static boolean hasIncompleteTransferTasks(){
    	// A null count means no incomplete tasks. A non-numeric count throws
    	// NumberFormatException.
    	return (mUploadIncompleteCount != null && Integer.valueOf(mUploadIncompleteCount) > 0) 
    			|| (mDownloadIncompleteCount != null && Integer.valueOf(mDownloadIncompleteCount) > 0)
    			|| (mAutoPhotoUploadIncompleteCount != null && Integer.valueOf(mAutoPhotoUploadIncompleteCount) > 0);
    }
    
    /**
     * The counts are set to "0" rather than null so updateNotification can parse them. No
     * listeners are notified.
     */
    public static void resetAutoPhotoUploadInfo(){
    	mAutoPhotoUploadTotalCount ="0";
    	mAutoPhotoUploadCompletedCount = "0";
    	mAutoPhotoUploadIncompleteCount ="0";
    	mAutoPhotoUploadAverageSpeed = 0;
    }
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
    			// Integer.parseInt throws on a null or non-numeric total. The catch below then
    			// logs it and leaves the notification untouched. resetAutoPhotoUploadInfo stores
    			// "0" so the auto-upload total parses.
    			if(downtc <= 0 && uptc <=0 && autotc <= 0){
    				// The same id 555555 is used for notify and cancel, so both act on one
    				// notification.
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
    				// The notification is shown only when the preference is exactly 1. The default
    				// 0, or any other value, cancels it.
    				int showNotification = mSp.getInt("show_transfer_status_notification", 0);
    				if(showNotification == 1){
    					mNotification.contentView = contentView;
    					mNotification.contentIntent = pendingIntent;
    					mNotification.icon = R.drawable.q;
    					// FLAG_ONLY_ALERT_ONCE lets repeated updates under the same id refresh the
    					// text without alerting again.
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
    public static Uri getMediaStoreThumbnailContentUri(Context ct,String path)
    {
    	String extention = "";
    	Uri uri = null; 
    	Cursor cur = null;
		try {
			// The extension is the text after the last dot, lowercased, for example
			// "/sdcard/DCIM/IMG.JPG" gives "jpg". A dot at index 0 or at the end leaves it empty.
			int dotIndex = path.lastIndexOf('.');

			if (dotIndex > 0 && dotIndex < path.length() - 1) {
				extention = path.substring(dotIndex + 1).toLowerCase();
			}
			if (PHOTO_TYPE_LIST.get(extention) != null) {
				// The row is matched by exact equality of the _data column with path. A path that
				// is not indexed gives no row and a null result.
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
					// The video branch returns a Video.Thumbnails URI built from the Video.Media
					// id. getMediaStoreThumbnailContentUriPath returns the Video.Media URI
					// instead.
					uri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoId);
				}
			} 
		} catch (Exception e) {
			DebugLog.log(e);
		}finally {
			// The cursor is closed on every path, including when the query or getInt throws.
			if (cur!=null) {
				cur.close();
			}
		}
		DebugLog.log("uri: "+uri);
		return uri;
    }
    
    public static boolean isImage(String path){
    	String extention = "";
		try {
			int dotIndex = path.lastIndexOf('.');

			// Uses the same extension rule as the MediaStore lookups, so "photo." or ".png" are
			// not images.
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
					// Unlike getMediaStoreThumbnailContentUri, the video URI here is the
					// Video.Media one, returned as a string.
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
}
