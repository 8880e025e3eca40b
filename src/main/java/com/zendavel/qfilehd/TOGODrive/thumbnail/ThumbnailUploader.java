/*
 * Uploads a file item's thumbnail bitmap to a server with two HTTP calls made on an AsyncTask. A
 * GET starts a chunked upload and returns an upload ID, then one multipart POST sends the
 * thumbnail as a JPEG written to a temporary file. Destination folders come from the "source_path"
 * parameter inside the item's path string, and the root folder is its first segment.
 * startUploadThumb stores the item and session in fields that the task reads later, so a second
 * call made before the task runs replaces them.
 */
package com.zendavel.qfilehd.TOGODrive.thumbnail;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ThumbnailUploader {
	private Session mSession;
	private FileItem fileItem;
	
	/**
	 * AsyncTask requires execute to be called from the main thread.
	 */
	public void startUploadThumb(FileItem fileItem,Session session) {
		this.fileItem=fileItem;
		this.mSession=session;
		UploadBackgroundTask mUploadBackgroundtask = new UploadBackgroundTask();
		mUploadBackgroundtask.execute();
	}
	private class UploadBackgroundTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Status value the server returns when the upload has been started.
		 */
		private static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
		/**
		 * Stays 0 here, so the POST always sends overwrite=1.
		 */
		private int mOverwritePolicy = 0;
		@Override
		protected Void doInBackground(Void... args) {
			// Both requests need a non-empty session ID, and the POST runs only when the first
			// call returned a non-empty upload ID.
			if (fileItem != null && mSession!= null && mSession.getSid().length() > 0) {
				String uploadId = startChunkedUpload();
				if (uploadId!=null && uploadId.length() > 0) {
					chunkedUpload(uploadId);
				}
			}
			return null;
		}
		/**
		 * Returns null on an empty response, a non-success status or any exception, such as
		 * invalid JSON.
		 */
		private String startChunkedUpload(){
			String dstFolderPath = getSourceDir();
			String mTempDstRootFolderPath=getRootDir();
			try {
				String encodedTempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath,"UTF-8"));
				String mSidstr=mSession.getSid();
				// Paths under this special home prefix use the session's alternate ID instead of
				// the ordinary one.
				if(dstFolderPath.startsWith("/home/.Qsync")){
					mSidstr = mSession.getQsyncSid();
				}
				StringBuilder urlStr=new StringBuilder(String.valueOf(mSession.getSSL())).append(mSession.getServerHost())
						.append(mSession.getPort())
						.append("/cgi-bin/filemanager/utilRequest.cgi?")
						.append("func=start_chunked_upload&sid=").append(mSidstr)
						.append("&upload_root_dir=").append(encodedTempDstRootFolderPath);
				String str = HttpRequestHelper.get(urlStr.toString(), mSession);
				if (str!=null && str.length() > 0) {
					JSONObject resObj = new JSONObject(str);
					int status = resObj.getInt("status");
					if (status == START_CHUNKED_UPLOAD_STATUS_SUCCESS) {
						// get upload ID
						return resObj.getString("upload_id");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Example: "/Public/photos" splits into "", "Public", "photos", so index 1 gives
		 * "/Public"; "Public/photos" uses index 0 and gives the same result. An empty path yields
		 * "/".
		 */
		private String getRootDir(){
			String dstFolderPath = getSourceDir();
			String mTempDstRootFolderPath="";
			if(dstFolderPath.startsWith("/")){
				mTempDstRootFolderPath = dstFolderPath.split("/")[1];
			}else{
				mTempDstRootFolderPath = dstFolderPath.split("/")[0];
			}
			// A split segment never contains a slash, so the slash is always prepended.
			if(!mTempDstRootFolderPath.startsWith("/")){
				mTempDstRootFolderPath="/"+mTempDstRootFolderPath;
			}
			return mTempDstRootFolderPath;
		}
		/**
		 * Scans the "&"-separated pieces of the item path, and the last piece containing
		 * "source_path" wins. For example, "source_path=%2FPublic%2Fpics" gives "/Public/pics".
		 * Returns "" when no such piece exists.
		 */
		private String getSourceDir(){
			String dstFolderPath="";
			String apiStrings[] = fileItem.getPath().split("&");
			for(String apiString : apiStrings){
				if(apiString.contains("source_path")){
					dstFolderPath = apiString.split("=")[1].replace("%2F", "/");
					try {
						dstFolderPath=replaceBlank(URLDecoder.decode(dstFolderPath,"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			return dstFolderPath;
		}

		private String replaceBlank(String fileName) {
			if(fileFilter(fileName)){
				fileName=fileName.replace("+","%20");
			}
			return fileName;
		}
		private boolean fileFilter(String fileName) {
			boolean filter=false;
			if(fileName.contains("+")){
				filter=true;
			}
			return filter;
		}
		/**
		 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps
		 * "/x/thumb1" from matching "/x/thumb10/a". Returns false if either path cannot be
		 * resolved.
		 */
		private boolean isWithinDir(File dir, File target) {
			try {
				String dirPath = dir.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
				return targetPath.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
		private void chunkedUpload(String uploadId) {
			String boundary = "*****";
			
			String dstFolderPath = getSourceDir();
			String mTempDstRootFolderPath=getRootDir();
			File thumbTempDir = null;
			File file;
			File externalDir = Environment.getExternalStorageDirectory();
			File tempParent;
			try {
				// createTempFile guarantees a fresh, unique name; it is then deleted and recreated
				// as a directory, and either step failing aborts the upload.
				tempParent = File.createTempFile("thumb", null, externalDir);
			} catch (IOException e) {
				return;
			}
			if (!tempParent.delete() || !tempParent.mkdir()) {
				return;
			}
			thumbTempDir = new File(tempParent, fileItem.getName());
			// Refuses an item name that would place the temp file outside its own temp folder.
			if (!isWithinDir(tempParent, thumbTempDir)) {
				tempParent.delete();
				return;
			}
			file = thumbTempDir;
			if(file.exists()){
				file.delete();
			}
			try {
				String encodedTempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath,"UTF-8"));
				String encodedDstFolderPath = replaceBlank(URLEncoder.encode(dstFolderPath,"UTF-8"));
				String mSidstr=mSession.getSid();
				if(dstFolderPath.startsWith("/home/.Qsync")){
					mSidstr = mSession.getQsyncSid();
				}
				ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
				// A null thumbnail throws here; the exception is caught below and the cleanup
				// still runs.
				fileItem.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, outputstream);
				byte[] outByteArray = outputstream.toByteArray();
				FileOutputStream outputRadius = new FileOutputStream(thumbTempDir);
				outputRadius.write(outByteArray);
				outputRadius.close();
				outputstream.close();
				
				// offset 0 and the full file size send the whole JPEG as a single chunk. mtime is
				// the temp file's modification time in seconds, and thumbnail_origin_filesize is
				// the original item's size.
				StringBuilder urlStr=new StringBuilder(String.valueOf(mSession.getSSL())).append(mSession.getServerHost())
						.append(mSession.getPort())
						.append("/cgi-bin/filemanager/utilRequest.cgi?")
						.append("func=chunked_upload")
						.append("&sid=").append(mSidstr)
						.append("&upload_id=").append(uploadId)
						.append("&settime=").append(1)
						.append("&mtime=").append((file.lastModified()/1000))
						.append("&offset=").append(0)
						.append("&dest_path=").append(encodedDstFolderPath)
						.append("&overwrite=").append(mOverwritePolicy==0 ? 1 : 0)
						.append("&filesize=").append(file.length())
						.append("&thumbnailsize=").append(80)
						.append("&thumbnail_origin_filesize=").append(fileItem.getSize())
						.append("&upload_root_dir=").append(encodedTempDstRootFolderPath);
				
				HttpClient mHttpClient = new DefaultHttpClient();
				HttpContext mHttpContext = new BasicHttpContext();
				// The boundary in the content type must match the one ChunkedUpload writes into
				// the body.
				ChunkedUpload httpEntity = new ChunkedUpload(file, "multipart/form-data;boundary="+boundary,true);
				// Without chunking, the client sends a Content-Length taken from getContentLength.
				httpEntity.setChunked(false);
				httpEntity.setContentEncoding("UTF-8");
				httpEntity.getContentLength();
				// httpPost
				HttpPost mHttpPost = new HttpPost(urlStr.toString());
				mHttpPost.setEntity(httpEntity);
				HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
				int status = response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after success or a caught exception; the file goes first because a directory
			// can only be deleted when empty.
			file.delete();
			tempParent.delete();
		}
	}
}
