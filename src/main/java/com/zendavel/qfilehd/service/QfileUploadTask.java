/*
 * Uploads one local file to a NAS file-manager CGI over Apache HttpClient and reports the outcome
 * to observers and the caller. The setters (server, file item, local file name, remote folder,
 * context) must be called before call(), which validates input, reloads the server record, applies
 * the Wi-Fi-only preference, acquires a session and then sends the file either as a resumable
 * chunked upload or as one multipart POST. The transfer counters are shared: the entity writers
 * advance mTransferedFileLengthInBytes while getProgress and the speed listener read it. mUploadId
 * outlives a run, so a later call() first asks the server how much of that upload it already
 * holds. cancel() may run on another thread; it sets a flag that the write and read loops check,
 * and it aborts the pending POST.
 */
package com.zendavel.qfilehd.service;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.EasySSLSocketFactory;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;


/**
 * The result is returned from call() and also passed to notifyObservers, so an executor caller and
 * any registered Observer both see each outcome.
 */
public class QfileUploadTask extends Observable implements Callable<QfileTaskResult> {

	/**
	 * Values of the JSON "status" field; the code compares only the SUCCESS values, and a chunked
	 * request succeeds on 0 while the standard upload succeeds on 1.
	 */
	public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
	public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;
	public static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;
	public static final int CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int UPLOAD_STATUS_SUCCESS = 1;

	/**
	 * Called synchronously from setAverageSpeed, so during a transfer it runs on the uploading
	 * thread once per 4096-byte buffer.
	 */
	public interface OnUploadTaskListener {
		public void onUploadTask(float speed);
	}
	private Server mServer;
	private FileItem mFileItem;
	private Session mSession;
	private String mSrcFileName;
	private String mDstFolderPath;
	/**
	 * An empty value means there is no chunked upload on the server yet. startChunkedUpload fills
	 * it, and it is kept between runs so a rerun can resume.
	 */
	private String mUploadId;
	/**
	 * "/" plus the first segment of the destination path, sent as upload_root_dir; for example,
	 * "/Public/a" gives "/Public".
	 */
	private String mTempDstRootFolderPath;
	/**
	 * Bytes sent so far. For a resumed upload it starts at the offset the server reported, not at
	 * zero.
	 */
	private long mTransferedFileLengthInBytes;
	private long mTotalFileLengthInBytes;
	private float mAverageTransferSpeedInBytesPerSecond;
	private long mFileLastModifiedTime;
	private int mNetworkPolicy;
	private int mOverwritePolicy;
	private Context mContext;
	private HttpParams mHttpParams;
	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpContext mHttpContext;
	/**
	 * Written by cancel() from another thread and polled by call() and by the loops in both
	 * writeTo methods and the response readers.
	 */
	private boolean mCancel;
	private HttpClient mHttpClient;
	private HttpPost mHttpPost;
	private ErrorHandlingContext mErrorHandlingContext;
	/**
	 * Set by retry() and passed once to acquireSession, then cleared, so only the first run after
	 * a retry asks for it.
	 */
	private boolean mGetCloudLinkInfo;
	private boolean mForce3GTransfer;
	private boolean isSSLCertificatePass;
	private OnUploadTaskListener mOnUploadTaskListener;
	
	public QfileUploadTask() {
		super();
		mServer = null;
		mFileItem = null;
		mSession = null;
		mSrcFileName = "";
		mDstFolderPath = "";
		mUploadId = "";
		mTempDstRootFolderPath = "";
		mTransferedFileLengthInBytes = 0;
		mTotalFileLengthInBytes = 0;
		mAverageTransferSpeedInBytesPerSecond = 0;
		mFileLastModifiedTime = 0;
		mNetworkPolicy = 0;
		mOverwritePolicy = 0;
		mContext = null;		
		mCancel = false;
		mHttpClient = null;
		mHttpPost = null;
		mErrorHandlingContext = null;
		mGetCloudLinkInfo = false;
		mForce3GTransfer = false;
		isSSLCertificatePass = false;
		mOnUploadTaskListener = null;
	}
	
	@Override
	public QfileTaskResult call() {
		// Clears the flag so a task that was cancelled can be run again.
		mCancel = false;
		DebugLog.log("++++++++");
		QfileTaskResult uploadFileTaskResult = null; 
		
		mTransferedFileLengthInBytes = 0;		
    	mHttpClient = null;
    	mHttpPost = null;
    	// A fresh context for each run, because cancel() signals this object and acquireSession
    	// reports its error code through it.
    	mErrorHandlingContext = new ErrorHandlingContext();
    	
		try {
			uploadFileTaskResult = new QfileTaskResult();
			uploadFileTaskResult.mFileItem = mFileItem;			
			mFileItem.mTransferStatus = FileItem.UPLOADING;
	    	
	    	// Each missing input ends the run as INVALIDPARAM and leaves the item UPLOADING; the
	    	// finally block still notifies observers.
	    	if(mServer == null) {	    		
	    		uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
	    		return uploadFileTaskResult;
	    	}
	    	
	    	if(mSrcFileName.length() <= 0) {	    		
	    		uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
	    		return uploadFileTaskResult;	    		
	    	}
	    	
	    	if(mDstFolderPath.length() <= 0) {	    		
	    		uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
	    		return uploadFileTaskResult;	    		
	    	}
	    	
	    	if(mFileItem == null) {	    		
	    		uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
	    		return uploadFileTaskResult;	    		
	    	}
	    	
	    	if(mContext == null) {
	    		DebugLog.log("mContext == null");
	    		uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
	    		return uploadFileTaskResult;
	    	}
	    	
			if(SessionManager.getSingletonObject() == null) {				
				uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return uploadFileTaskResult;
			}
			
			// Only this check, and the Wi-Fi-only one below, also mark the item itself as failed.
			if(NetworkCheck.networkIsAvailable(mContext) == false) {
				mFileItem.mTransferStatus = FileItem.DONE_FAILED;
				uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED);
				return uploadFileTaskResult;
			}			
			DebugLog.log("mServer.getID(): "+ mServer.getID());
			// Prefers the stored record for this server ID and falls back to the one given to
			// setServer when none is found. If the record's remember-password flag is not "1", the
			// password is taken from the given server.
			Server mServerTmp = new ServerController(mContext).getServer(mServer.getID());	
			if(mServerTmp==null) {
				DebugLog.log("server is null!!!");
				mServerTmp=mServer;
			}
			if (!mServerTmp.getDoRememberPassword().equals("1")) {
				mServerTmp.setPassword(mServer.getPassword());				
			}
			mServer=new Server(mServerTmp);
			
			if(isSSLCertificatePass){
				mServer.setSslCertificatePass(true);
			}
			
			// Refuses the upload when it is not forced, the "wifi_only" preference is 1, the
			// network policy is 1 and a connection of a type other than 2 is active.
			if(mForce3GTransfer==false
					&& mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
					&& ( mNetworkPolicy == 1 )) {
				if(NetworkCheck.isAvailable() && (NetworkCheck.getConnectiveType() != 2 )) {
					mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
					uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
					return uploadFileTaskResult;
				}
			}
			
			DebugLog.log("mDstFolderPath: "+ mDstFolderPath);
			// A leading slash makes the first element empty, which is why index 1 is used:
			// "/Public/a/b" splits into "", "Public", "a", "b" and gives "/Public".
			String[] paths = mDstFolderPath.split("/");
			DebugLog.log("paths.length: "+ paths.length);
			if ( paths != null && paths.length > 0 ) {
				mTempDstRootFolderPath = ("/" + paths[1]);
				DebugLog.log("mTempDstRootFolderPath: "+ mTempDstRootFolderPath);
			}
			
			
			mSession = SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
			mGetCloudLinkInfo = false;
			// Error code 3 becomes AUTHFAILED, 41 becomes FAILED_SSLCERTIFICATE and anything else
			// becomes FAILED. When the task was cancelled, no error is set before returning.
			if(mSession == null || mSession.getSid().length() <=0 || mErrorHandlingContext.getErrorCode() != 0) {	
				if(mCancel == false){
					if(mErrorHandlingContext.getErrorCode() == 3){
						uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.AUTHFAILED);
					}
					else if(mErrorHandlingContext.getErrorCode() == 41){
						uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
					}
					else{
						uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED);
					}
				}
				return uploadFileTaskResult;
			}				
			// The same prefix test picks the Qsync sid in every request below, so without that sid
			// no request could be built.
			if( mDstFolderPath.startsWith("/home/.Qsync") ) {
				if( mSession.getQsyncSid().length() == 0) {
					uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED);
					return uploadFileTaskResult;
				}
			}
			// Creates the destination folder by splitting at the last slash: "/Public/a/b" gives
			// parent "/Public/a" and name "b". The call's outcome is not examined.
			int	index = mDstFolderPath.lastIndexOf("/");			
			if(index > 0){
				ListController.addFolder(mSession, mDstFolderPath.substring(0, index), 
						mDstFolderPath.substring(index+1, mDstFolderPath.length()), null);
			}	
						
			// With policy 1 an existing remote file is skipped. The local size is still recorded
			// as the total, and nothing is transferred.
			if(mOverwritePolicy == 1){
				boolean blnRes = checkUploadFileExistOnNAS();
				DebugLog.log("File exist on NAS: "+blnRes+", File name: "+mSrcFileName);
				if(blnRes == true){
					File uploadFile = new File(mSrcFileName);
					if(uploadFile.exists()){
						mTotalFileLengthInBytes = uploadFile.length();
					}					
					mFileItem.mTransferStatus = FileItem.SKIPPED;
					uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.SKIPPED);
					return uploadFileTaskResult;
				}
			}
						
			// Built only after the session exists, because both schemes take their port from the
			// session.
			initHttpClient();
			
			boolean isUploadSuccess = false;
			// Uses the resumable path when validNASFWversion accepts the session firmware against
			// "4.0.0". If that fails without a cancel, the network is up and the destination is
			// not Qsync, one standard POST is tried with a newly acquired session and a reset
			// error context.
			if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
				DebugLog.log("resumeUploadFiletoServer() called");
				isUploadSuccess = resumeUploadFiletoServer();
				if (!isUploadSuccess 
						&& !mCancel
						&& NetworkCheck.networkIsAvailable(mContext)
						&& !mDstFolderPath.startsWith("/home/.Qsync")
						) {
					mErrorHandlingContext.reset();
					mSession = SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
					isUploadSuccess = uploadFiletoServer();
				}				
			}
			else{
				isUploadSuccess = uploadFiletoServer();
			}
			
			// Calling this here and again in finally is fine, because the first call nulls the
			// manager and the second does nothing.
			deinitHttpClient();
			if(isUploadSuccess == true){
				mFileItem.mTransferStatus = FileItem.DONE_SUCCESS;
				uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.SUCCESS);
			}
			else {
				// A failure without cancel is FAILED. After a cancel, the result is
				// FAILED_WIFI_ONLY when the Wi-Fi-only rule holds at that moment, and CANCELED
				// otherwise.
				if(mCancel == false){
					uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED);
				} else {
					if (mForce3GTransfer == false
							&& NetworkCheck.isAvailable() 
							&& (NetworkCheck.getConnectiveType() != 2 ) 
							&& (mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1 &&  ( mNetworkPolicy == 1 )) ){

						mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
						uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
					} else {
						uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.CANCELED);
					}
				}
			}
		} catch(Exception e) {
			DebugLog.log(e);
			uploadFileTaskResult.setError(QfileTaskResult.ReturnCode.EXCEPTIONTHROWN);
			uploadFileTaskResult.setException(e);
		} finally {
			deinitHttpClient();
			
			setChanged();
			notifyObservers(uploadFileTaskResult);		
			
			DebugLog.log("--------");
		} 
		
		return uploadFileTaskResult;
	}		
	
	public Server getServer() {
		return new Server(mServer);
	}
	
	public void setServer(Server server) {
		mServer = new Server(server);
	}
	
	public FileItem getFileItem() {
		return mFileItem;
	}
	
	public void setFileItem(FileItem fileItem) {
		mFileItem = fileItem;
	}
	
	public Session getUser() {
		return mSession;
	}
	/**
	 * call() replaces this copy with the session it acquires, so a value set here does not decide
	 * which session uploads.
	 */
	public void setUser(Session user) {
		if(user != null)
			mSession = new Session(user );
		else
			mSession = null;
	}
	
	public String getServerHost() {
		return mServer!=null?mServer.getHost():null;
	}
	
	public String getServerName() {
		return mServer!=null?mServer.getName():null;
	}
	
	public String getLocalFileName() {
		return new String(mSrcFileName);
	}
	
	/**
	 * The total is updated only when the file exists; otherwise the previous total stays.
	 */
	public void setLocalFileName(String localFileName) {
		mSrcFileName = new String(localFileName);
		File uploadFile = new File(mSrcFileName);
		
		if(uploadFile.exists())
			mTotalFileLengthInBytes = uploadFile.length(); 		
	}
	
	public String getRemoteFolderPath() {
		return new String(mDstFolderPath);
	}
	
	public void setRemoteFolderPath(String remoteFolderPath) {
		mDstFolderPath = new String(remoteFolderPath);
	}
	
	/**
	 * Integer percent, truncated: 512 of 2048 bytes gives 25. A zero total gives 0 instead of
	 * dividing.
	 */
	public int getProgress() {
		return (mTotalFileLengthInBytes > 0)?(int)(((float)mTransferedFileLengthInBytes / mTotalFileLengthInBytes)*100):0;		 
	}
	
	public long getTransferedFileLengthInBytes() {
		return mTransferedFileLengthInBytes;
	}
	
	public void setTransferedFileLengthInBytes(long transferedlength) {
		mTransferedFileLengthInBytes = transferedlength; 
	}
	
	public long getTotalFileLengthBytes() {
		return mTotalFileLengthInBytes;
	}
	
	public void setTotalFileLengthBytes(long totalLength) {
		mTotalFileLengthInBytes = totalLength; 		
	}
	
	public float getAverageSpeed() {
		return mAverageTransferSpeedInBytesPerSecond;
	}
	
	public void setAverageSpeed(float averageSpeed) {
		mAverageTransferSpeedInBytesPerSecond = averageSpeed;
		if(mOnUploadTaskListener != null){
			mOnUploadTaskListener.onUploadTask(averageSpeed);
		}
	}
	
	public int getNetworkPolicy() {
		return mNetworkPolicy;
	}
	
	public void setNetworkPolicy(int networkPolicy) {
		mNetworkPolicy = networkPolicy; 
	}
	
	public int getOverwritePolicy() {
		return mOverwritePolicy;
	}
	
	public void setOverwritePolicy(int overwritePolicy) {
		mOverwritePolicy = overwritePolicy; 
	}
	
	public boolean isForce3GTransfer() {
		return mForce3GTransfer;
	}
	
	public void setForce3GTransfer(boolean force3GTransfer) {
		mForce3GTransfer = force3GTransfer; 
	}
	
	/**
	 * Resets the item to WAITING and zeroes progress and speed, and makes the next session request
	 * ask for cloud link info. mUploadId is left as it is, so the next run tries to resume.
	 */
	public void retry() {
		mGetCloudLinkInfo = true;
		mFileItem.mTransferStatus = FileItem.WAITING;
		setTransferedFileLengthInBytes(0);
		setAverageSpeed(0);
	}
	
	public Context getContext() {
		
		return mContext;
	}
	
	public void setContext(Context ct) {
		
		mContext = ct;
	}

	/**
	 * The abort runs on its own thread so the caller does not wait for it. It aborts whatever POST
	 * is set when that thread runs, and the cancel flag also stops the write and read loops.
	 */
	public void cancel() {
		mCancel = true;
		Thread abortThread = new Thread() {
			public void run() {
				if(mHttpPost != null){
					mHttpPost.abort();
					mHttpPost = null;
				}
			}
		};
		abortThread.start();
		
		if(mErrorHandlingContext != null)
			mErrorHandlingContext.cancel();
		
	}
	
	public boolean isCancelled() {
		return mCancel; 
	}

	/**
	 * Without a session, plain HTTP uses 8080 and HTTPS uses 443. With a session, both use the
	 * session port. The limits are 10 connections in total and 3 per route, with no
	 * Expect-continue, HTTP/1.1, a utf8 charset and 30-second connect and read timeouts.
	 */
	private void initHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		if( mSession == null ) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(mServer.getID()), 443));
		} else {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(mServer.getID()), mSession.getPortInt()));
		}
    	
    	mHttpParams = new BasicHttpParams();
		mHttpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
		mHttpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(3));
    	mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
    	HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
    	HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
    	mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
    	mHttpContext = new BasicHttpContext();
    	mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	}
			
	private void deinitHttpClient() {
		if(mClientConnectionManager != null){
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}
	
	/**
	 * With no upload ID, a new chunked upload is started. Otherwise the server's stored size
	 * becomes the resume offset, and a negative answer restarts from 0 with a new ID. For example,
	 * a stored size of 3,145,728 makes the next chunked request send from that byte. If no chunked
	 * upload can be started, the standard POST is used instead.
	 */
	private boolean resumeUploadFiletoServer(){
		boolean chunked_upload = false;
		
		if(mUploadId == null || mUploadId.equals("")){
			chunked_upload = startChunkedUpload();
		}
		else {
			long size = getChunkedUploadStatus();
			
			if(size >= 0){
				chunked_upload = true;
				mTransferedFileLengthInBytes = size;
			}
			else {
				mTransferedFileLengthInBytes = 0;
				chunked_upload = startChunkedUpload();
			}
		}
		
		boolean isUploadSuccess = false;
		
		if(chunked_upload == true){
			isUploadSuccess = chunkedUpload();
		}
		else {
			isUploadSuccess = uploadFiletoServer();
		}
		
		return isUploadSuccess;
	}
	
	
	/**
	 * A multipart body made of a header part, the whole file and a closing boundary. The "*****"
	 * boundary must match the content type set by the caller. Because the body is not repeatable,
	 * the client cannot resend it.
	 */
	class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
		private File mFile;
		private String mRequestHeader;
		private String mRequestTailer;	
		
		public UploadFileEntity(File file, String contentType) {
			super();
			String lineEnd = "\r\n";
			String twoHyphens = "--";		
			String boundary =  "*****";
			
			mFile = file;
			
			setContentType(contentType);

			
			mRequestHeader = twoHyphens + boundary + lineEnd;
			mRequestHeader += "Content-Disposition: form-data;name=\"uploadfile\";filename=\"" + mFile.getName() +"\"" + lineEnd;
			mRequestHeader += "Content-Type: application/x-www-form-urlencoded" + lineEnd;
			mRequestHeader += lineEnd;	
			
			mRequestTailer = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;						
		}
		
		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			return new FileInputStream(mFile);
		}
		
		@Override
		public long getContentLength() {
			// The length must equal the bytes writeTo emits, because the entity is sent unchunked.
			// The tailer "\r\n--*****--\r\n" is 13 bytes, so a 150-byte header and a 1,000-byte
			// file give 1,163.
			long contentLength = -1;
			try {
				final int requestHeaderLength = mRequestHeader.getBytes("UTF-8").length;
				int requestTailer = mRequestTailer.length();
				contentLength = requestHeaderLength + mFile.length() + requestTailer;
			} catch(Exception e) {
				DebugLog.log(e);
			}
			
			return contentLength;
		}

		@Override
		public boolean isRepeatable() {
			return false;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}
		
		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			 if (outstream == null)
				 throw new IllegalArgumentException("Output stream may not be null");
			
			// Writes the header, then 4096-byte buffers until end of file, a cancel, or the
			// counter reaching the total, then the tailer.
			InputStream localUploadInputStream = new FileInputStream(mFile);
			try {
				long timeSpent = 0;
				long startTime = SystemClock.uptimeMillis();
				int inputcount=1;
				
				int bytesRead = -1;
				final int maxBufferSize = 4096;
				byte[] buffer = new byte[maxBufferSize];
				outstream.write(mRequestHeader.getBytes("UTF-8"));
				while (!mCancel && (bytesRead = localUploadInputStream.read(buffer)) != -1
						&& mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
					inputcount++;
					// The counter starts at 1, so System.gc first runs on the 99th buffer and then
					// every 100 buffers after that.
					if(inputcount%100 == 0)
					{
						System.gc();
					}
					outstream.write(buffer, 0, bytesRead);
					mTransferedFileLengthInBytes += bytesRead;
					timeSpent = SystemClock.uptimeMillis() - startTime;
					
					// Average speed since this write began: 1,048,576 bytes after 2,000 ms gives
					// 524,288 bytes per second.
					float averageTransferedSpeed = mTransferedFileLengthInBytes / (timeSpent/1000.f);
					
					setAverageSpeed(averageTransferedSpeed);								
				}
				outstream.write(mRequestTailer.getBytes());
				outstream.flush();
			} finally {
				outstream.close();
				localUploadInputStream.close();
			}
		}
		
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	/**
	 * A single POST with func=upload and type=standard that resets the counter to 0. It returns
	 * true only for HTTP 200 with a JSON status of 1, and any exception gives false.
	 */
	private boolean uploadFiletoServer() {
		DebugLog.log("uploadFiletoServer() called");	
		try {
			String boundary =  "*****";		

			File uploadFile = new File(mSrcFileName);
			
			if(uploadFile.exists()) {
				mTransferedFileLengthInBytes = 0;
				mTotalFileLengthInBytes = uploadFile.length();
				
				setAverageSpeed(0);

				DebugLog.log("uploadFile.getPath(): "+uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: "+mTotalFileLengthInBytes);
				DebugLog.log("mDstFolderPath: "+ mDstFolderPath);
	
	
				// URLEncoder turns spaces into "+", and replaceBlank turns those into "%20".
				String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath, "UTF-8");				
				// The progress key is the destination with slashes turned into dashes and a
				// trailing dash, followed by the encoded name: "/Public/a" and "my file.txt" give
				// "-Public-a-my%20file.txt".
				String replace = mDstFolderPath.replace("/", "-");
				replace += "-";
				String encodedCallBack =URLEncoder.encode(replace,"UTF-8");
				encodedCallBack=replaceBlank(encodedCallBack);				
				encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
				
				
				String encodedFilename = URLEncoder.encode(uploadFile.getName());
				encodedFilename = replaceBlank(encodedFilename);
				
				String sid = mSession.getSid();
				if( mDstFolderPath.startsWith("/home/.Qsync") ) {
					sid = mSession.getQsyncSid();
				}
				
				
				// The overwrite flag is inverted from the policy: policy 0 sends overwrite=1, and
				// any other policy sends 0.
				String destUrl = ( mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + 
						"/cgi-bin/filemanager/utilRequest.cgi?func=upload&type=standard&sid=" + 
						sid + "&dest_path=" + encodedDstFolderPath + "&overwrite=" +
						( (mOverwritePolicy == 0)? "1": "0" )+"&progress="+encodedCallBack+encodedFilename);	
				mHttpPost = new HttpPost(destUrl);
				
				UploadFileEntity uploadFileEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary);
				uploadFileEntity.setChunked(false);
				uploadFileEntity.setContentEncoding(HTTP.UTF_8);
				long contentLength = uploadFileEntity.getContentLength();
				
				DebugLog.log("contentLength: "+ contentLength);
				
				mHttpPost.setEntity(uploadFileEntity);
				HttpResponse httpResponse = mHttpClient.execute(mHttpPost, mHttpContext);
				StatusLine statusLine = httpResponse.getStatusLine();
				
				if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = httpResponse.getEntity();					
					InputStream is = resEntity.getContent();					
					int readcount;					
					int outputcount=1;
					StringBuffer sb = new StringBuffer();
					// Reads byte by byte as chars, so multi-byte UTF-8 in the reply is not decoded
					// as text. A cancel stops reading, and the partial text then goes to the JSON
					// parser.
					while (!mCancel && -1 != (readcount=is.read())) {
						outputcount++;
						if(outputcount%100 == 0)
						{
							System.gc();
						}
						sb.append((char) readcount);
					}
					
					String response = sb.toString().trim();					
					DebugLog.log("response:" + response);
					
					// an HTTP 200 can still carry a refused upload in its JSON status
					return new JSONObject(response).getInt("status") == UPLOAD_STATUS_SUCCESS;
				}
				else {
					DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
				}
			}
		} catch(Exception e) {
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Returns the size the server holds for mUploadId when the status is 0. Any other status, a
	 * network error or a parse error gives -1, which the caller treats as "start over".
	 */
	private long getChunkedUploadStatus(){
			
		long size = -1;
		
		try {
			String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath, "UTF-8");				
			encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
			
			String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");				
			encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
			String sid = mSession.getSid();
			if( mDstFolderPath.startsWith("/home/.Qsync") ) {
				sid = mSession.getQsyncSid();
			}
			
			String destUrl = ( mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + 
					"/cgi-bin/filemanager/utilRequest.cgi?func=get_chunked_upload_status" + 
					"&sid=" + sid + 
					"&upload_id=" + mUploadId + 
					"&upload_root_dir=" + encodedTempDstRootFolderPath	
					);
			
			DebugLog.log("destUrl: "+ maskSid(destUrl, sid));
				
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: " + response);
			
			JSONObject jsonObj = new JSONObject(response);
			int status = jsonObj.getInt("status");
			if(status == GET_CHUNKED_UPLOAD_STATUS_SUCCESS){					
				size = Long.parseLong(jsonObj.getString("size"));
			}
		} catch(Exception e) {
			DebugLog.log(e);
		}
		
		return size;
	}
	
	/**
	 * Asks the server to drop the partial chunked upload for mUploadId. The returned status is
	 * parsed but not acted on, and errors are only logged.
	 */
	private void deleteChunkedUploadfile(){
		
		try 
		{
			String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");				
			encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
			
			String sid = mSession.getSid();
			if( mDstFolderPath.startsWith("/home/.Qsync") ) {
				sid = mSession.getQsyncSid();
			}
			
			String destUrl = ( mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + 
					"/cgi-bin/filemanager/utilRequest.cgi?func=delete_chunked_upload_file" + 
					"&sid=" + sid + 
					"&upload_id=" + mUploadId + 
					"&upload_root_dir=" + encodedTempDstRootFolderPath
					);
			
			DebugLog.log("destUrl: "+ maskSid(destUrl, sid));
				
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: " + response);
			
			JSONObject jsonObj = new JSONObject(response);
			jsonObj.getInt("status");
		
		} catch(Exception e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Returns true only for status 0 together with a non-empty upload_id, which it stores in
	 * mUploadId. Any failure returns false, and the caller then falls back to the standard upload.
	 */
	private boolean startChunkedUpload(){
		
		try {			
			String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");				
			encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
			String sid = mSession.getSid();
			if( mDstFolderPath.startsWith("/home/.Qsync") ) {
				sid = mSession.getQsyncSid();
			}
			
			String destUrl = ( mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + 
					"/cgi-bin/filemanager/utilRequest.cgi?func=start_chunked_upload" + 
					"&sid=" + sid + 
					"&upload_root_dir=" + encodedTempDstRootFolderPath
					);
			
			DebugLog.log("destUrl: "+ maskSid(destUrl, sid));
				
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: " + response);
			
			JSONObject jsonObj = new JSONObject(response);
			int status = jsonObj.getInt("status");
			if(status == START_CHUNKED_UPLOAD_STATUS_SUCCESS){					
				mUploadId = jsonObj.getString("upload_id");
				if(mUploadId != null && mUploadId.length() > 0)
					return true;				
			} else {
				DebugLog.log("status: "+ status);
			}
		
		} catch(Exception e) {
			DebugLog.log(e);
		}
	
		return false;
	}
		
	/**
	 * The body has two form parts: "Filename", holding a backslash and the file name, and
	 * "Filedata", holding the file bytes from the resume offset onward, followed by the closing
	 * boundary.
	 */
	class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable {
		private File mFile;
		private String mRequestHeader;
		private String mRequestTailer;	
		
		public ChunkedUploadFileEntity(File file, String contentType) {
			super();
			String lineEnd = "\r\n";
			String twoHyphens = "--";		
			String boundary =  "*****";
			
			mFile = file;
			
			setContentType(contentType);

			
			mRequestHeader = twoHyphens + boundary + lineEnd;
			
			mRequestHeader += "Content-Disposition: form-data; name=\"Filename\"" + lineEnd;
			mRequestHeader += lineEnd;
			mRequestHeader += "\\" + mFile.getName() + lineEnd;
			
			mRequestHeader += twoHyphens + boundary + lineEnd;
			mRequestHeader += "Content-Disposition: form-data; name=\"Filedata\"; " + "filename=\"" + mFile.getName() +"\"" + lineEnd;
			mRequestHeader += "Content-Type: application/octet-stream" + lineEnd;
			mRequestHeader += lineEnd;	
			
			mRequestTailer = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;						
		}
		
		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			return new FileInputStream(mFile);
		}
		
		@Override
		public long getContentLength() {
			long contentLength = -1;
			try {
				// only the part of the file after the resume offset is sent
				final int requestHeaderLength = mRequestHeader.getBytes("UTF-8").length;
				int requestTailer = mRequestTailer.length();
				// Only the part after the offset is counted: a 10,000-byte file resumed at 4,000
				// adds 6,000 plus the header and the 13-byte tailer.
				contentLength = requestHeaderLength + mFile.length() - mTransferedFileLengthInBytes + requestTailer;
				
			} catch(Exception e) {
				DebugLog.log(e);
			}
			
			return contentLength;
		}

		@Override
		public boolean isRepeatable() {
			return false;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}
		
		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			 if (outstream == null)
				 throw new IllegalArgumentException("Output stream may not be null");
			
			InputStream localUploadInputStream = new FileInputStream(mFile);
			try {
				long timeSpent = 0;
				long startTime = SystemClock.uptimeMillis();
				int inputcount=1;			
				
				// The counter keeps the resume offset, so the speed includes bytes sent earlier.
				// Resuming at 4,000 and sending 2,000 more in one second reports 6,000 bytes per
				// second.
				long startPosition = mTransferedFileLengthInBytes;
				int bytesRead = -1;
				final int maxBufferSize =4096;
				byte[] buffer = new byte[maxBufferSize];
				outstream.write(mRequestHeader.getBytes("UTF-8"));
					
				// The bytes come from this random-access reader positioned at the offset. It is
				// closed before the tailer is written when the loop ends normally.
				RandomAccessFile tempUploadRandomAccessFile = new RandomAccessFile(mFile, "r");
				tempUploadRandomAccessFile.seek(startPosition);
															
				while (!mCancel 						
						&& (bytesRead = tempUploadRandomAccessFile.read(buffer)) != -1
						&& mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
	
					inputcount++;
					if(inputcount%100 == 0)
					{
						System.gc();
					}
					outstream.write(buffer, 0, bytesRead);
					mTransferedFileLengthInBytes += bytesRead;
					timeSpent = SystemClock.uptimeMillis() - startTime;
					
					float averageTransferedSpeed = mTransferedFileLengthInBytes / (timeSpent/1000.f);
					
					setAverageSpeed(averageTransferedSpeed);
				}
				
				tempUploadRandomAccessFile.close();
				outstream.write(mRequestTailer.getBytes());
				outstream.flush();				
				
			} finally {
				outstream.close();
				localUploadInputStream.close();
			}
		}
		
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	/* 
	Replaces the '+' that URLEncoder produces for spaces with %20.
	*/
	private static String replaceBlank(String str) {
		String dest = "";
		// URLEncoder already writes a literal "+" as "%2B", so any "+" left here came from a
		// space.
		if(str.contains("+"))
		{
			dest = str.replace("+", "%20");
		}
		else
		{
			dest = str;
		}
		return dest;
	}
	
	// Keeps the session id out of the log.
	private static String maskSid(String url, String sid) {
		// Returns the URL unchanged for an empty sid, because replacing "" would insert the mask
		// between every character.
		if(sid == null || sid.length() == 0)
			return url;
		return url.replace(sid, "***");
	}

	
	/**
	 * Sends from the current counter as the offset, with the file size, settime=1 and the
	 * modification time in whole seconds (1,700,000,000,123 ms becomes 1,700,000,000). It succeeds
	 * only for HTTP 200 with a JSON status of 0.
	 */
	private boolean chunkedUpload() {
		try {
			String boundary =  "*****";		
						
			File uploadFile = new File(mSrcFileName);
			
			if(uploadFile.exists()) {
				// The counter is not reset here, because it carries the resume offset that the URL
				// and the entity both use.
				mTotalFileLengthInBytes = uploadFile.length();
				setAverageSpeed(0);

				DebugLog.log("uploadFile.getPath(): "+uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: "+mTotalFileLengthInBytes);
				DebugLog.log("mDstFolderPath: "+ mDstFolderPath);
	
	
				String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath, "UTF-8");				
				encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
				
				String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");				
				encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
				
				String sid = mSession.getSid();
				if( mDstFolderPath.startsWith("/home/.Qsync") ) {
					sid = mSession.getQsyncSid();
				}
				
				String destUrl = ( mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + 
						"/cgi-bin/filemanager/utilRequest.cgi?func=chunked_upload" + 							
						"&sid=" + sid + 
						"&upload_id=" + mUploadId + 
						"&settime=" + 1 + 
						"&mtime=" + uploadFile.lastModified()/1000 + 
						"&offset=" + mTransferedFileLengthInBytes + 
						"&dest_path=" + encodedDstFolderPath +
						"&overwrite=" +
						( (mOverwritePolicy == 0)? "1": "0" ) +
						"&filesize=" + mTotalFileLengthInBytes +
						"&upload_root_dir=" +encodedTempDstRootFolderPath	
						);
				
				DebugLog.log("destUrl: "+ maskSid(destUrl, sid));
				mHttpPost = new HttpPost(destUrl);
				
				ChunkedUploadFileEntity uploadFileEntity = new ChunkedUploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary);
				uploadFileEntity.setChunked(false);
				uploadFileEntity.setContentEncoding(HTTP.UTF_8);
				long contentLength = uploadFileEntity.getContentLength();
				
				DebugLog.log("contentLength: "+ contentLength);
				
				mHttpPost.setEntity(uploadFileEntity);
				
				HttpResponse httpResponse = mHttpClient.execute(mHttpPost, mHttpContext);
				StatusLine statusLine = httpResponse.getStatusLine();
				
				if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = httpResponse.getEntity();
					InputStream is = resEntity.getContent();
					int readcount;					
					int outputcount=1;
					StringBuffer sb = new StringBuffer();

					while (!mCancel && -1 != (readcount=is.read())) {
						outputcount++;
						if(outputcount%100 == 0)
						{
							System.gc();
							
						}
						sb.append((char) readcount);
					}
					
					String response = sb.toString().trim();					
					DebugLog.log("response:" + response);

					// A cancel during the transfer or the reply asks the server to delete the
					// partial file before the status is checked.
					if(mCancel == true){
						deleteChunkedUploadfile();
					}
							
					// an HTTP 200 can still carry a refused upload in its JSON status
					return new JSONObject(response).getInt("status") == CHUNKED_UPLOAD_STATUS_SUCCESS;
				}
				else {
					DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
				}
			}
		} catch(Exception e) {
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Sends a stat request for the destination file. It returns true when the reply has at least
	 * one "datas" entry whose "epochmt" is neither empty nor "0". Any error returns false, so the
	 * upload goes ahead.
	 */
	private boolean checkUploadFileExistOnNAS(){
		try{
			File uploadFile = new File(mSrcFileName);
			
			String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath, "UTF-8");
			encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
			
			String encodedFilename = URLEncoder.encode(uploadFile.getName(), "UTF-8");
			encodedFilename = replaceBlank(encodedFilename); 
			String fileTotal="1",stringPath = encodedDstFolderPath,fileName = encodedFilename;
			String sid = mSession.getSid();
			if( mDstFolderPath.startsWith("/home/.Qsync") ) {
				sid = mSession.getQsyncSid();
			}
			
				String destURL = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+
								"/cgi-bin/filemanager/utilRequest.cgi?func=stat&" +
								"sid="+sid+
								"&file_total="+fileTotal+
								"&path="+stringPath+
								"&file_name="+fileName;
			DebugLog.log("destUrl: "+ maskSid(destURL, sid));
			
			String strResonse =  HttpRequestHelper.get(destURL,mSession);
			DebugLog.log("response: " + strResonse);
		    // Replies without that field are treated as "not found" without being parsed.
		    if(strResonse.contains("epochmt"))
	        {
				JSONObject jsonObjectRootReadDir = new JSONObject(strResonse);
				JSONArray jsonArrayDatas = new JSONArray(jsonObjectRootReadDir.getString("datas").toString());
				
				for (int i = 0; i < jsonArrayDatas.length(); i++) {
					String strNas_mt = "";
					strNas_mt = jsonArrayDatas.getJSONObject(i).getString("epochmt");
					if(!(strNas_mt.equals("")|| strNas_mt.equals("0"))){
						return true;
					}
				}
	        }
		} catch(Exception e) {
			DebugLog.log(e);
		}
		
		return false;
	}

	public void setOnUploadTaskListener(OnUploadTaskListener listener){
		mOnUploadTaskListener = listener;
	}

	public boolean isSSLCertificatePass() {
		return isSSLCertificatePass;
	}

	/**
	 * Only applied in call(), which turns it on for the reloaded server when true and never turns
	 * it off.
	 */
	public void setSSLCertificatePass(boolean isSSLCertificatePass) {
		this.isSSLCertificatePass = isSSLCertificatePass;
	}
}
