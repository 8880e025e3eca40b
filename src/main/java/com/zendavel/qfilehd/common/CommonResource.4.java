package com.zendavel.qfilehd.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CommonResource {
	public static String FOLDER_TYPE = "Folder";
	public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	private static Context mContext;

	private static Uri shareDataUri;
	private static ArrayList<Uri> shareDataUris;
	private static String intentType;

	public static boolean isFileSizeOverLimitation(final Context context, final FileItem fileItem) {
		boolean overLimitation = false;

		if (context != null && fileItem != null) {
			if (fileItem.getType().equals(FOLDER_TYPE) == false) {
				// A size that is not a decimal number makes parseLong throw NumberFormatException,
				// which this method does not catch.
				long fileSize = Long.parseLong(fileItem.getSize());
				// 2147483648 is 2^31 bytes (2 GiB); only files at or above this size are probed,
				// and smaller files always pass.
				if (fileSize >= 2147483648L) {
					RandomAccessFile r = null;
					String testFileName = SystemConfig.getDownloadPath(context) + "fileSizeOverLimitation";
					// This starts true so that any exception in the probe leaves the file reported
					// as over the limit; it is cleared only after the write and close both
					// succeed.
					overLimitation = true;
					// Try to allocate a file of the same size to see whether the storage supports it
					try {
						r = new RandomAccessFile(testFileName, "rws");
						// Seeking to fileSize - 1 and writing one byte makes the file extend to
						// the full size, so the write fails with an IOException if the storage
						// cannot hold a file that large.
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
						// The probe file is deleted whether or not the allocation worked, so no
						// full-size file is left in the download folder.
						final File file = new File(testFileName);
						file.delete();
					}

					if (overLimitation) {
						try {
							Thread varThread = new Thread() {
								@Override
								public void run() {
									// Toast needs a Looper on the thread that shows it, and this
									// worker thread has none until prepare is called.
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

	private static String getCachePhotoThumbName(Session session, FileItem photoFile) {
		String thumbPath = CommonResource.getCurrentFolderPath();
		// Slashes become dashes, so server "nas", folder "/Public/photo" and file "a.jpg" give
		// "nas-Public-photo-a.jpg".
		thumbPath = thumbPath.replace("/", "-");
		return session.getServerName() + thumbPath + "-" + photoFile.getName();
	}

	public static boolean checkFileSupportStreaming(FileItem fileItem) {
		boolean result = false;
		// The extension is lowercased before lookup, so the keys in both type maps must be
		// lowercase.
		String extension = fileItem.getExtention().toLowerCase();
		if (AUDIO_TYPE_LIST.get(extension) != null || VIDEO_TYPE_LIST.get(extension) != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Quality 0 and 1 use the offline 360P and 720P transcodes, 2 uses the original and 3 uses
	 * real-time transcoding. Any other value, or a transcode that does not exist, falls back to
	 * the plain HTTP path.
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
		// VIDEO_QUALITY_RULE only sets the label in the log and debug toast; the returned path
		// depends on the quality argument alone.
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
		ConfigDebugToast.show(mContext, "Video quality: " + videoQualityString + " path: " + transcodingFilePath, Toast.LENGTH_LONG);

		return transcodingFilePath;
	}

	/**
	 * This returns "" when the requested transcode is not marked "1", and getTranscodingFilePath
	 * reads "" as the signal to fall back.
	 */
	private static String getOfflineTranscodedPath(FileItem fileItem, int quality) {
		String transcodingFilePath = "";
		try {
			if (quality == 0 
					&& fileItem.getVideoTranscoded360P().equals("1")) {
				// For example, the 360P file is requested as "<httpPath>&format=mp4_360".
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

	private static String getRealTimeTranscodingPath(FileItem fileItem) {
		String realTimeTranscodingFilePath = "";

		String pathUrl = fileItem.getHttpPath();

		if(fileItem.getSupportRealTimeTranscoding().equals("1")){
			realTimeTranscodingFilePath = pathUrl + "&rrt=1";
		}

		return realTimeTranscodingFilePath;
	}

	/**
	 * Single and multiple shares use separate slots, but both set the same intentType, so the last
	 * call decides the type.
	 */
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
	 * Content URIs take the provider's display name and file URIs take the last path segment. Any
	 * other scheme gives "unknown_<segment>_yyyy-MM-dd HH-mm-ss", with the slashes and colons of
	 * the timestamp turned into dashes.
	 */
	public static String getFileNameByUri(Uri u, ContentResolver contentResolver) {
		String fileName = "unknown";

		Uri filePathUri = u;
		if (u.getScheme().toString().compareTo("content") == 0) {
			Cursor cursor = contentResolver.query(u, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndex("_display_name");
				fileName = Uri.parse(cursor.getString(column_index)).getLastPathSegment().toString();
				if (column_index >= 0) {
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

	private static String getLocalFileName(String fileName) {
		// Only the last path segment is kept, so a name such as "../x" becomes "x" and the output
		// file stays inside the target folder; a null, empty, "." or ".." name becomes "unknown".
		String name = (fileName == null) ? "" : new File(fileName).getName();
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = "unknown";
		}
		return name;
	}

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

	public static void saveFilesToDownloadFolder(Context context, ArrayList<Uri> uris, ContentResolver contentResolver) {
		for(int i = 0; i < uris.size(); i++){
			saveFileToDownloadFolder(context, uris.get(i), contentResolver);
		}
	}

	public static void saveFilesToNas(String currentPath, ArrayList<Uri> uris, ContentResolver contentResolver, Session session) {
		for(int i = 0; i < uris.size(); i++){
			saveFileToNas(currentPath, uris.get(i), contentResolver, session);
		}
	}

	public static void saveFileToNas(String currentPath, Uri u, ContentResolver contentResolver, Session session) {
		InputStream in = null;
		OutputStream out = null;

		try {

			if (u == null || u.equals("") || contentResolver == null) {
				DebugLog.log("Save file to Nas failed");
			} else {
				in = new BufferedInputStream(contentResolver.openInputStream(u));

				String fileName = getLocalFileName(getFileNameByUri(u, contentResolver));

				// The content is first copied into the external cache, and the upload item then
				// points at that cached copy.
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

	public static void showMessageAlarm(Context ct, String title, String msg) {
		new AlertDialog.Builder(ct).setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton(ct.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create().show();
	}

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
	
	public static String getFullHostName(Server selServer) {
		String hostFullName = "";
		if(selServer != null && !selServer.getHost().isEmpty()){
			hostFullName = selServer.getHost();
			// A host with no dot is treated as a device name and gets the cloud suffix, so "abc"
			// becomes "abc.myqnapcloud.com"; a dotted host is returned unchanged.
			if(!hostFullName.isEmpty() && hostFullName.indexOf(".") == -1){
				hostFullName = selServer.getHost() + ".myqnapcloud.com";
			}
		}
		
		return hostFullName;
	}
	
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
	 * This counts matches that do not overlap, so "aaa" holds "aa" once. An empty content never
	 * moves the index forward, so callers must pass a non-empty string.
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
	 * Unlike checkIPTheSame, an empty value on either side counts as a match, and only null counts
	 * as a mismatch.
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
}
