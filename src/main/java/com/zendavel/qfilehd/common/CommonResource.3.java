package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.IBinder;
import android.os.StatFs;
import android.widget.Toast;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.common.util.PhotoUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.service.UploadService;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class CommonResource {

    private static Context mContext = null;

    private static UploadService sUploadService = null;
    private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap;

    public static class UploadServiceToken {
        ContextWrapper mWrappedContext;

        UploadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    private static class UploadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        UploadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before the callback runs, so the callback can already use sUploadService.
            sUploadService = ((UploadService.UploadServiceBinder) service).getService();
            if(mCallback != null){
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback, so the callback can still reach the service while
            // handling the disconnect.
            sUploadService = null;
        }
    }

	private static UploadServiceToken mUploadServiceToken;
	private static Intent mCurrentUploadServiceIntent;

	public static UploadServiceToken bindToUploadService(Context context) {
        return bindToUploadService(context, null);
    }
    
    /**
     * The service is started before binding, so it outlives individual bindings. Each call wraps
     * the application context in a new ContextWrapper, so each token maps to its own entry.
     * Returns null if binding fails.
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
        	// Flags 0 omit BIND_AUTO_CREATE, so this bind relies on the startService call above
        	// having created the service.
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

    public static void unbindFromUploadService() {
    	unbindUploadService(mUploadServiceToken);
    }
    
    public static void unbindUploadService(UploadServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        UploadServiceBinder binder = (UploadServiceBinder) sUploadServiceConnectionMap
                .remove(cw);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        } else {
            cw.unbindService(binder);
        }
    }

    /**
     * Unlike unbindUploadService, this also stops the service once no bindings remain.
     */
    public static void unbindFromUploadService(UploadServiceToken token) {
    	if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        UploadServiceBinder binder = (UploadServiceBinder) sUploadServiceConnectionMap.remove(cw);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        } else {
            cw.unbindService(binder);
        	
        	// The service is stopped and sUploadService cleared only after the last registered
        	// binding is removed.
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
     * Prefers external cache and falls back to internal. Returns null until bindToUploadService
     * has stored a context.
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
     * Returns null when getThumbnail fails, there is no cache directory, or the cache file is
     * absent. Rotation may rewrite the cache file.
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
     * Returns true when a thumbnail file is available. For a local file this is its own path,
     * which is not checked for existence. Otherwise it is the cache file, downloaded if absent. A
     * size that does not parse as a long returns false before any download.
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
					currentCachePhotoFile = getThumbnailFromServer(session, currentCachePhotoFile, photoFile, size, totalFileSize);
				} catch (Exception e) {
					DebugLog.log(e);
					return false;
				}

				if (currentCachePhotoFile != null) {
					currentCachePhotoFile.deleteOnExit();
				}
			}
		}
        
        return currentCachePhotoFile != null;
    }

    /**
     * Synchronized, so only one thumbnail download runs at a time. Two requests for the same item
     * would otherwise write to the same temp name.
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

            if (downloadFile.getSearchPath() == null) {
                downloadFilePath = replaceBlank(URLEncoder.encode(getCurrentFolderPath(), "UTF-8"));
            } else {
                downloadFilePath = replaceBlank(URLEncoder.encode(downloadFile.getSearchPath(), "UTF-8"));
            }

            String downloadFileName = replaceBlank(URLEncoder.encode(downloadFile.getName(), "UTF-8"));

            // The Qsync sid is used when it is non-empty; otherwise the session sid is used.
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
            urlConn.setReadTimeout(15000);
            urlConn.setConnectTimeout(10000);
            urlConn.setRequestProperty("Connection", "close");
            urlConn.setRequestProperty("Charset", "UTF-8");
            is = urlConn.getInputStream();

            String tempFileName =
                    CommonResource.thumbnailFileNameGenerator(CommonResource.getCachePhotoThumbName(session, downloadFile));

            DebugLog.log("tempFileName: " + tempFileName);

            // Bytes go to a ".temp" file in the cache file's directory, so checks of
            // destFile.exists() never see a half-written thumbnail.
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

            int contentLength = (int) urlConn.getContentLength();
            DebugLog.log("contentLength: " + contentLength);
            DebugLog.log("numtotalread: " + numtotalread);

            // The temp file replaces the cache file only when the server sent a positive
            // Content-Length and exactly that many bytes arrived. For example, 20480 announced and
            // 20480 read means the rename happens. A missing length (-1) or a short read removes
            // the cache file and returns null, so a partial download is never cached.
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
            // After a successful rename the temp file no longer exists, so this only removes
            // leftovers from a failed or short download.
            try {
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
     * URLEncoder turns a space into "+" and a literal plus into "%2B", so only spaces are
     * rewritten here. For example, "my photo.jpg" becomes "my+photo.jpg" and then
     * "my%20photo.jpg".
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
    	ExifInterface ei = null;
    	try{
    		ei = new ExifInterface(file.getPath());	
    	}
    	catch(IOException e){
    		DebugLog.log(e);
    		// If EXIF cannot be read, the bitmap is returned unrotated.
    		return bm;
    	}
        int tag = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        
        // Only 90 and 270 degree orientations are rotated. The result is saved back as a JPEG at
        // quality 100.
        if(tag == ExifInterface.ORIENTATION_ROTATE_90){
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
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
    private static void saveFile(File file,Bitmap bm){
             try {
                 FileOutputStream out = new FileOutputStream(file);
                 // The re-encoded JPEG carries no EXIF orientation, so a later call on this file
                 // does not rotate it again.
                 bm.compress(Bitmap.CompressFormat.JPEG, 100, out); 
                 out.close();
             } catch (Exception e) {
                 DebugLog.log(e);
             }
         
         
     }

    /**
     * index selects an entry of R.array.limit_value. A missing download folder counts as enough
     * space.
     */
    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context ct, long adjustSize, int index) {

        File path = new File(SystemConfig.getDownloadPath(ct));
        
        if(path!= null && path.exists()){

            String[] Size_text = ct.getResources().getStringArray(R.array.limit_value);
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
            // A limit of 0 means no limit. Otherwise folder contents plus adjustSize must fit the
            // limit. For example, a limit of 1000, contents of 900 and adjustSize 200 give 1100,
            // which returns false.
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
     * Returns true when the file should not be downloaded. A non-numeric size makes Long.parseLong
     * throw.
     */
    public static boolean checkFile(Context ct,FileItem fileItem){

        // The space check runs first and may show a toast. isFileSizeOverLimitation runs only when
        // space is available.
        return !hasAvailableSize(ct, fileItem.getName(), Long.parseLong(fileItem.getSize())) || isFileSizeOverLimitation(ct, fileItem);
    }
    public static boolean hasAvailableSize(final Context ct, String file_name, long adjust_file_size) {

        File path = new File(SystemConfig.getDownloadPath(ct));

        String[] Size_text = ct.getResources().getStringArray(R.array.limit_value);

        SharedPreferences settings = ct.getSharedPreferences("qfile_preferences", 0);
        int index = settings.getInt("folder_size", 0);
        // The index comes from the "folder_size" preference, defaulting to entry 0.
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
                // When the limit exceeds free disk space, only the new file is compared with free
                // space. Otherwise contents plus the new file are compared with the limit. For
                // example, a 500 MB limit with 2 GB free, 450 MB stored and a 100 MB file gives
                // 550 MB, which fails.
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
}
