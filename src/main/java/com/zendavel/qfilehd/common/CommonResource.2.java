package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.widget.ImageView;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

/**
 * Static holder for shared app state: bitmap and file loading helpers, folder path and
 * media list state, and the start, stop and binding logic for the download, audio and
 * upload services.
 */
public class CommonResource {
	private static FileItem fileItem = null;
	private static ArrayList<FileItem> audioList = null;
	private static ArrayList<FileItem> photoList = null;
	private static ArrayList<FileItem> videoList = null;
	private static ArrayList<FileItem> fileList = null;
	private static LinkedList<String> currentFolderPath = null;
	private static LinkedList<String> currentSearchFolderPath = null;
	private static DownloadCenter downloadCenter = null;
	private static FileItem currentPhotoItem;
	private static int currentAudioIndex;
	private static Thread showFocusPhotoThread;
	private static Thread getNextPhotoThread;
	private static Thread getpreviousPhotoThread;
	private static Intent currentAudioPlayerServiceIntent;
	private static DownloadService sDownloadService;
	private static DownloadServiceToken mDownloadServiceToken;
	private static AudioPlayerService sAudioPlayerService;
	private static AudioServiceToken mAudioServiceToken;
	private static HashMap<Context, AudioServiceBinder> sConnectionMap;
	private static Context mContext;
	private static Intent mCurrentDownloadServiceIntent;
	private static HashMap<Context, DownloadServiceBinder> sDownloadServiceConnectionMap;

	public static Intent getCurrentAudioPlayerServiceIntent() {
		return currentAudioPlayerServiceIntent;
	}

	public static Thread getShowFocusPhotoThread() {
		return showFocusPhotoThread;
	}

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

	public static Bitmap getBitmapFromServer(FileItem currentAudioFile) {
		String fileUrl = currentAudioFile.getPath() + "&type=thumb";
		return getBitmapFromServer(fileUrl);
	}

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

	public static ImageView getImageViewbyFile(ImageView albumImageView,
			File albumFile) {
		return getImageViewbyFile(albumImageView, albumFile, 1);
	}

	public static Bitmap getBitmapByFile(File albumFile, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(albumFile.getAbsolutePath(),
				options);
		return bitmap;
	}

	public static ImageView getImageViewbyFile(ImageView albumImageView,
			File albumFile, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeFile(albumFile.getAbsolutePath(),
				options);
		albumImageView.setImageBitmap(bm);
		return albumImageView;
	}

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

	public static File getFileFromServer(File downloadFile, String fileUrl) {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);
			URLConnection urlConnection = myFileUrl.openConnection();
			urlConnection.connect();

			DebugLog.log("ready to get file length");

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

	public static boolean isExternalStorageExist() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	@SuppressWarnings("deprecation")
	public static long getExternalFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long freeSpace = blockSize * availableBlocks;
		return freeSpace;
	}

	public static long getServerFileSize(Session session, FileItem downloadFile) {
		long totalFileLengthBytes = 0;
		URL myFileUrl = null;
		String destUrl = "http://" + session.getServerHost()
				+ "/MSV2/api/get_file_api.php?sid=" + session.getSid() + "&f="
				+ downloadFile.getPath() + "&from=gphone";
		try {
			myFileUrl = new URL(destUrl);
			URLConnection urlConnection = myFileUrl.openConnection();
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

	private static ProgressDialog loadingProgressDialog;

	/**
	 * Show loading progress dialog.
	 *
	 * @param context
	 *            the context
	 */
	public static void showLoadingProgressDialog(final Context context) {
		loadingProgressDialog = ProgressDialog.show(context, null,
				context.getResources().getString(R.string.loading), true,
				false);
	}
	public static void showLoadingProgressDialog(final Context context, boolean isIndeterminate, boolean isCancelable) {
		loadingProgressDialog = ProgressDialog.show(context, null,
				context.getResources().getString(R.string.loading), isIndeterminate,
				isCancelable);
	}

	/**
	 * Dismiss loading progress dialog.
	 */
	public static void dismissLoadingProgressDialog() {
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
			loadingProgressDialog.dismiss();
		}
	}

	public static class DownloadServiceToken {
		ContextWrapper mWrappedContext;

		DownloadServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	public static DownloadService getDownloadService() {
		return sDownloadService;
	}

	public static void startDownloadService(Activity context) {
		mDownloadServiceToken = CommonResource.bindToDownloadService(context.getApplicationContext());
		mContext = context;
	}

	public static void stopDownloadService() {
		CommonResource.unbindFromDownloadService(mDownloadServiceToken);
	}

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

	public static void unbindFromDownloadService() {
		CommonResource.unbindDownloadService(mDownloadServiceToken);
	}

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

	private static class DownloadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		DownloadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			sDownloadService = ((DownloadService.DownloadServiceBinder) service)
					.getService();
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

	public static AudioPlayerService getAudioService() {
		return sAudioPlayerService;
	}

	public static void startAudioService(Activity context) {
		mAudioServiceToken = CommonResource.bindToAudioPlayerService(context, null);
	}

	public static void stopAudioService() {
		CommonResource.unbindFromAudioPlayerService(mAudioServiceToken);
	}

	public static class AudioServiceToken {
		ContextWrapper mWrappedContext;

		AudioServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	public static AudioServiceToken bindToAudioPlayerService(Activity context) {
		return bindToAudioPlayerService(context, null);
	}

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
				sAudioPlayerService.stop();
				sAudioPlayerService.resetAll();
				cw.stopService(currentAudioPlayerServiceIntent);
				DebugLog.log("unbindFromAudioPlayerService stopService");
			}
			currentAudioPlayerServiceIntent = null;
			sAudioPlayerService = null;
		}
	}

	private static class AudioServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		AudioServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			sAudioPlayerService = ((AudioPlayerService.ServiceBinder) service)
					.getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			if (sAudioPlayerService != null) {
				sAudioPlayerService.stop();
			}
			sAudioPlayerService = null;
		}
	}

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

	public static void stopCurrentAudioPlay() {
		if (sAudioPlayerService != null) {
			sAudioPlayerService.stop();
			sAudioPlayerService.clearPlaylist();
			sAudioPlayerService.hideNotificationBar();
		}
	}

	private static Intent mCurrentUploadServiceIntent;
	private static UploadService sUploadService;
	private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap;
	private static UploadServiceToken mUploadServiceToken;

	private static class UploadServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		UploadServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			sUploadService = ((UploadService.UploadServiceBinder) service)
					.getService();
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

	public static UploadService getUploadService() {
		return sUploadService;
	}

	public static void startUploadService(Context context) {
		mUploadServiceToken = CommonResource.bindToUploadService(context.getApplicationContext());
		mContext = context.getApplicationContext();
	}

	public static void stopUploadService() {
		CommonResource.unbindFromUploadService(mUploadServiceToken);
	}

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
}
