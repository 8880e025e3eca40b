/*
 * Downloads one file or folder from a server as a Callable and reports the outcome to observers
 * and to a speed listener. call() checks its inputs, local free space and the folder-size limit,
 * reloads the stored server record, applies the overwrite and Wi-Fi-only policies and acquires a
 * session. A folder is then expanded into one queued download per child, and a file is transferred
 * for real. A file is written to a ".download" temp file next to its destination, then moved into
 * place and stamped with the item's time. When the session firmware passes the 4.0.0 check, a
 * resumable transfer is tried first and a full transfer is the fallback. cancel() may be called
 * from another thread: it sets a flag that the copy loops poll and disconnects the open
 * connection.
 */
package com.zendavel.qfilehd.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.talraren.util.FileSizeConvert;

/**
 * Each instance is one queued transfer; the finally block of call() notifies observers exactly
 * once per run with the QfileTaskResult, including early returns.
 */
public class QfileDownloadTask extends Observable implements Callable<QfileTaskResult> {
	private Server 					mServer						= null;
    private FileItem 				mFileItem					= null;
    private Session 				mSession					= null;
    /**
     * Bytes written so far; a resumed transfer starts it at the existing temp file's length, and
     * getProgress and the speed figure both read it.
     */
    private long					mTransferedFileLengthInBytes= 0;
    /**
     * Expected size, parsed from the FileItem size string in setFileItem and again in call(); the
     * copy loops treat only an exact match with the transferred count as complete.
     */
    private long					mTotalFileLengthInBytes 	= 0;
    /**
     * Bytes per second since the transfer began; it is written only through setAverageSpeed so the
     * listener hears every change.
     */
    private float 					mAverageTransferSpeedInBytesPerSecond = 0;
    /**
     * Only the value 1 lets the "wifi_only" preference block a transfer.
     */
    private int	 					mNetworkPolicy 				= 0;
    /**
     * A value of 1 skips a download whose destination already exists; a value of 0 deletes an
     * existing destination before the finished temp file is moved in.
     */
    private int						mOverwritePolicy 			= 0;
    private Context 				mContext 					= null;
    private ErrorHandlingContext 	mErrorHandlingContext 		= null;
    /**
     * Shared with cancel(), which disconnects it from a separate thread; the copy code and the
     * finally block set it back to null.
     */
    private HttpURLConnection 		mHttpUrlConnection 			= null;
    /**
     * Set by retry() and passed to the next acquireSession call, which then clears it, so only the
     * first attempt after a retry asks for it.
     */
    private boolean					mGetCloudLinkInfo			= false;
    /**
     * When true, the "wifi_only" preference is ignored both before and after the transfer.
     */
    private boolean					mForce3GTransfer			= false;
    /**
     * Reapplied to the server record that call() reloads, since that record replaces mServer.
     */
    private boolean					isSSLCertificatePass		= false;
    
    /**
     * Polled after each buffer in both copy loops and checked before the fallback transfer and
     * before failures are mapped to error codes.
     */
    private boolean 	mCancel 						= false;
    private OnDownloadTaskListener mOnDownloadTaskListener 	= null;
    
    public Server getServer() {
		return new Server(mServer);
	}

	public void setServer(Server server) {
		this.mServer = new Server(server);
	}
	
    public Session getUser() {
		return mSession;
	}

	public void setUser(Session session) {
		if(session != null)
			this.mSession = new Session(session);
		else
			this.mSession = null;
	}
	
	public String getServerHost()  {
        return null != mServer ? mServer.getHost() : null;
    }
    
    public String getServerName()  {
        return null != mServer ? mServer.getName() : null;
    }
    
    /**
     * Returns a whole percentage, truncated: 250 of 1000 bytes gives 25, and 999 of 1000 gives 99.
     * An unknown total of 0 or less returns 0, which avoids dividing by zero.
     */
    public int getProgress()  {
        int progress = 0;
        if(mTotalFileLengthInBytes > 0)
        {
            progress = (int)(((float)mTransferedFileLengthInBytes / (float)mTotalFileLengthInBytes) * 100);
        }
        return progress;
    }
    
    public FileItem getFileItem() {
		return mFileItem;
	}

	/**
	 * A size string that is not a number throws NumberFormatException here, so the item must have
	 * a numeric size before it is set.
	 */
	public void setFileItem(FileItem mFileItem) {
		this.mFileItem = mFileItem;
		this.mTotalFileLengthInBytes	= Long.parseLong(mFileItem.getSize());
	}

	public long getTransferedFileLengthInBytes() {
		return mTransferedFileLengthInBytes;
	}

	public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes) {
		this.mTransferedFileLengthInBytes = transferedFileLengthInBytes;
	}

	public long getTotalFileLengthBytes() {
		return mTotalFileLengthInBytes;
	}

	public void setTotalFileLengthBytes(long totalFileLengthBytes) {
		this.mTotalFileLengthInBytes = totalFileLengthBytes;
	}

	public float getAverageSpeed() {
		return mAverageTransferSpeedInBytesPerSecond;
	}

	/**
	 * The listener is called on every update, resets to 0 included, on the thread that makes the
	 * update, which during a copy is the thread running call().
	 */
	public void setAverageSpeed(float averageSpeed) {
		this.mAverageTransferSpeedInBytesPerSecond = averageSpeed;
		if(mOnDownloadTaskListener != null)
			mOnDownloadTaskListener.onDownloadTask(averageSpeed);
	}

	public int getNetworkPolicy() {
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int networkPolicy) {
		this.mNetworkPolicy = networkPolicy;
	}

	public int getOverwritePolicy() {
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int overwritePolicy) {
		this.mOverwritePolicy = overwritePolicy;
	}

	public boolean isForce3GTransfer() {
		return mForce3GTransfer;
	}

	public void setForce3GTransfer(boolean force3gTransfer) {
		mForce3GTransfer = force3gTransfer;
	}	
	
	/**
	 * Prepares the task to be submitted again: status back to WAITING, progress and speed zeroed,
	 * and the next session request flagged to fetch cloud link info.
	 */
	public void retry() {
		mGetCloudLinkInfo = true;
		this.mFileItem.mTransferStatus = FileItem.WAITING;
		setTransferedFileLengthInBytes(0L);
		setAverageSpeed(0F);
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}
	
    /**
     * The flag is set first so a copy loop stops after its current buffer. disconnect runs on a
     * new thread, so the caller returns without waiting for it, and it can make a read that is
     * blocked in a copy loop fail with an IOException, which that loop's method catches.
     */
    public void cancel() {
        mCancel = true;
        
        // The ErrorHandlingContext exists only after call() has started.
        if(mErrorHandlingContext != null)
            mErrorHandlingContext.cancel();
        
        Thread thisThread = new Thread(){
            public void run()
            {
                if(mHttpUrlConnection != null)
                {
                    mHttpUrlConnection.disconnect();
                    mHttpUrlConnection = null;
                }
            }
        };
        
        thisThread.start();
    }

    public boolean isCancelled() {
        return mCancel;
    }
    
    /**
     * The file size must be strictly less than the free space and, unless the configured limit is
     * 0 (no limit), the file size plus the current size of the download folder must be strictly
     * less than the limit. For example, with a limit of 1,000,000, free space of 5,000,000, a
     * folder of 600,000 and a file of 300,000, 900,000 is less than 1,000,000, so this returns
     * true. Any failure while reading settings returns false.
     */
    private boolean checkLocalSpace(){
    	boolean enoughLocalSpace = false;
    	File path;
    	long limitValue;
    	try {
    		File dstFile = new File(SystemConfig.getDownloadPath(mContext) + mServer.getName() + "/" + mFileItem.getName());
    		path = new File(SystemConfig.getDownloadPath(mContext));
    		// The "folder_size" preference is an index into R.array.limit_value. An index out of
    		// range or an entry that is not a number lands in the catch and makes the check fail.
    		String[] limitValueStrings = mContext.getResources().getStringArray(R.array.limit_value);
    		SharedPreferences pref_setting = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
    		limitValue = Long.parseLong(limitValueStrings[pref_setting.getInt("folder_size", 0)]);
		} catch (Exception e) {
			DebugLog.log(e);
			return false;
		}
    		
		// A download root that does not exist yet counts as too little space, so the method
		// returns false.
		if(path != null && path.exists()){
			DebugLog.log("path.getPath(): "+path.getPath());
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			DebugLog.log("blockSize: "+blockSize);
			long availableBlocks = stat.getAvailableBlocks();
			DebugLog.log("availableBlocks: "+availableBlocks);
			// Free bytes are the block size times the available blocks, for example 4096 × 1000 =
			// 4,096,000.
			long localFolderAvailable = blockSize * availableBlocks;
			DebugLog.log("localFolderAvailable: "+localFolderAvailable);

    		DebugLog.log("mFileItem.getSize(): "+mFileItem.getSize());
    		try {
    			// Measures the whole download root, every server's subfolder included, not only
    			// this server's folder.
    			long pathSize = FileSizeConvert.getFileSize(path);
				DebugLog.log("pathSize: "+pathSize);
    			if(Long.parseLong(mFileItem.getSize()) < localFolderAvailable
    					&& (limitValue == 0 || Long.parseLong(mFileItem.getSize()) + pathSize < limitValue))
					enoughLocalSpace = true;
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
    	return enoughLocalSpace;
    }

    @SuppressLint("WorldReadableFiles")
	public QfileTaskResult call()
    {
    	DebugLog.log("++++++++");
        QfileTaskResult result = null;
        boolean isDownloadSucceed = false;
        // A fresh context on each run, stored in the field so that cancel() reaches the one in
        // use.
        mErrorHandlingContext = new ErrorHandlingContext();
        setAverageSpeed(0F);
        mHttpUrlConnection = null;
        
        try
        {
            result = new QfileTaskResult();
            result.mFileItem = mFileItem;
            mFileItem.mTransferStatus = FileItem.DOWNLOADING;
            if(mServer == null)
            {
                result.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            }
            
            if(mFileItem == null)
            {
            	DebugLog.log("mFileItem == null");
                result.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            }
            
            if(mContext == null)
            {
            	DebugLog.log("mContext == null");
                result.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            }
            
            // Space is checked before any network work, so a full device fails fast with
            // INSUFFICIENTSPACE.
            if(!checkLocalSpace()){
            	DebugLog.log("checkLocalSpace() failed");
            	 result.setError(QfileTaskResult.ReturnCode.INSUFFICIENTSPACE);
            	 return result;
            }
            DebugLog.log("mServer.getID(): "+mServer.getID());
            // Reloads the server by ID so its current stored settings apply, and keeps the task's
            // own copy if no stored record is found.
            Server tmpServer = new ServerController(mContext).getServer(mServer.getID());
            if(tmpServer == null){
            	DebugLog.log("server is null!!!");
            	tmpServer = mServer;
            }
            // When the stored record does not remember its password, the password carried by the
            // task's server is used in its place.
            if (!(tmpServer.getDoRememberPassword().equals("1"))){
            	tmpServer.setPassword(mServer.getPassword());
            }
            // The reloaded record replaces mServer, which is why the SSL certificate flag has to
            // be set again on it.
            mServer = new Server(tmpServer);
            if(isSSLCertificatePass)
            	mServer.setSslCertificatePass(true);
            
            mTotalFileLengthInBytes	= Long.parseLong(mFileItem.getSize());
			// With overwrite policy 1, an existing destination ends the task as SKIPPED before any
			// network access.
			if(mOverwritePolicy == 1){
				File destFile = new File(mFileItem.getDownloadDestPath() + mFileItem.getName());
				if(destFile != null && destFile.exists()){
					mFileItem.mTransferStatus = FileItem.SKIPPED;
					result.setError(QfileTaskResult.ReturnCode.SKIPPED);
					return result;
				}
			}

			if(!NetworkCheck.networkIsAvailable(mContext)){
				mFileItem.mTransferStatus = FileItem.DONE_FAILED;
            	result.setError(QfileTaskResult.ReturnCode.FAILED);
            	return result;
			}
			
			SharedPreferences pref_setting = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			// Applies only when the transfer is not forced, the preference is 1 and the network
			// policy is 1. Any connection type other than 2 then fails the task with
			// FAILED_WIFI_ONLY.
			if(!mForce3GTransfer && pref_setting.getInt("wifi_only", 0) == 1){
				if(mNetworkPolicy == 1){
					if(NetworkCheck.isAvailable() && NetworkCheck.getConnectiveType() != 2){
						mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
		            	result.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
		            	return result;
					}
				}
			}
			// mGetCloudLinkInfo is cleared right after use, so later attempts in this task do not
			// ask for cloud link info.
			mSession = SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
			mGetCloudLinkInfo = false;
			// A session counts only with a non-empty sid and an error code of 0; anything else
			// falls to the error mapping below.
			if(mSession != null && mSession.getSid().length() > 0 && mErrorHandlingContext.getErrorCode() == 0)
			{
				// For a folder, success means its children were queued, not that any bytes were
				// downloaded.
				if(mFileItem.getType().equals(CommonResource.FOLDER_TYPE))
				{
					isDownloadSucceed = addFilesInFolderToDownloadList(mSession, mFileItem);
				}
				else if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
				{
					isDownloadSucceed = resumeDownloadFileFromServer(mSession, mFileItem);
					if(!isDownloadSucceed && !mCancel){
						mErrorHandlingContext.reset();
						mSession = SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
						isDownloadSucceed = downloadFileFromServer(mSession, mFileItem);
					}
				}
				else
				{
					isDownloadSucceed = downloadFileFromServer(mSession, mFileItem);
				}
				
				DebugLog.log("done downloading file: "+mFileItem.getName());
				if(isDownloadSucceed)
				{
					mFileItem.mTransferStatus = FileItem.DONE_SUCCESS;
	                result.setError(QfileTaskResult.ReturnCode.SUCCESS);
	                return result;
				}
				else
				{
					// The Wi-Fi-only rule is checked again because the connection type may have
					// changed during the transfer. Any other failed transfer is reported as
					// CANCELED.
					if(!mForce3GTransfer && NetworkCheck.isAvailable() && NetworkCheck.getConnectiveType() != 2 
							&& pref_setting.getInt("wifi_only", 0) == 1
							&& mNetworkPolicy == 1){
						mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
		            	result.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
		            	return result;
					}
					
					result.setError(QfileTaskResult.ReturnCode.CANCELED);
	                return result;
				}
			}
			else if(!mCancel){
				if(mErrorHandlingContext.getErrorCode() == 3){
					mFileItem.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
	            	result.setError(QfileTaskResult.ReturnCode.AUTHFAILED);
				}else if(mErrorHandlingContext.getErrorCode() == 41){
					mFileItem.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
	            	result.setError(QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
	            }else{
					mFileItem.mTransferStatus = FileItem.DONE_FAILED;
	            	result.setError(QfileTaskResult.ReturnCode.FAILED);
				}
			}
        }
        catch(Exception e)
        {
        	DebugLog.log(e);
            result.setError(QfileTaskResult.ReturnCode.EXCEPTIONTHROWN);
            result.setException(e);
        }
        finally
        {
            // Runs on every path, early returns included, so observers always receive the result.
            mHttpUrlConnection = null;
            
            setChanged();
            notifyObservers(result);
        }
        
        return result;
    }
    
    @SuppressLint("HandlerLeak") 
    private synchronized boolean resumeDownloadFileFromServer(Session session, FileItem downloadingFileItem)
    {
        if(mFileItem == null)
            return false;
        // The temp file takes the destination name plus ".download": a destination folder
        // "dl/srv/" and the name "a.txt" give "dl/srv/a.txt.download".
        File tempDestFile = new File(mFileItem.getDownloadDestPath() + downloadingFileItem.getName() + ".download");
        File tempDirFile = new File(mFileItem.getDownloadDestPath());
        File destFile = new File(mFileItem.getDownloadDestPath() + downloadingFileItem.getName());
        
        // Rejects names whose canonical path leaves the destination folder, such as "../x", before
        // any file is created.
        if(!isInsideFolder(tempDirFile, destFile) || !isInsideFolder(tempDirFile, tempDestFile))
            return false;
        
        long startPeriod = SystemClock.uptimeMillis();
        
        try
        {
            DebugLog.log("tempDestFile.getAbsolutePath(): "+tempDestFile.getAbsolutePath());
        	
            boolean isTmpDestFileReady = false;
            // An existing temp file's length becomes the resume offset. Otherwise the folders and
            // an empty temp file are created and the offset is 0.
            if(tempDestFile.exists())
            {
            	DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): "+tempDestFile.length());
            	mTransferedFileLengthInBytes = tempDestFile.length();
            	isTmpDestFileReady = true;
            }
            else
            {
            	DebugLog.log("tempDestFile.exists() is false");
            	mTransferedFileLengthInBytes = 0;
            	tempDirFile.mkdirs();
            	isTmpDestFileReady = tempDestFile.createNewFile();
            }
            DebugLog.log("isTmpDestFileReady: "+isTmpDestFileReady);
            DebugLog.log("mTransferedFileLengthInBytes: "+mTransferedFileLengthInBytes);
            
            if(isTmpDestFileReady)
            {
            	// URLEncoder turns spaces into '+', and replaceBlank rewrites them as %20; a
            	// literal '+' in a name was already encoded as %2B, so it is unaffected.
            	String encodedPath = replaceBlank(URLEncoder.encode(downloadingFileItem.getPath(), "UTF-8"));
                String encodedName = replaceBlank(URLEncoder.encode(downloadingFileItem.getName(), "UTF-8"));
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi/"+encodedName;
                // The offset parameter asks the server to send the file from that byte onward,
                // matching the bytes already in the temp file.
                String content = "func=download&sid=" + session.getSid() + "&isfolder=0" + "&source_path=" + encodedPath + "&source_file=" + encodedName + "&source_total=1" + "&offset=" + mTransferedFileLengthInBytes;
                
                HashMap<String, String> extraPostRequestHeaderFields = new HashMap<String, String>();
                extraPostRequestHeaderFields.put("Charset", "UTF-8");
                extraPostRequestHeaderFields.put("Content-Type", "application/x-www-form-urlencoded");
                extraPostRequestHeaderFields.put("Connection", "close");
                
                DebugLog.log("destUrl: "+destUrl);
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");
                // Stored in the field so that cancel() can disconnect it during the read loop.
                mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(destUrl, session, content, extraPostRequestHeaderFields);
                if(null == mHttpUrlConnection)
                    return false;
                
                InputStream is = mHttpUrlConnection.getInputStream();
                if(null != is)
                {
                    RandomAccessFile tempDestRandomAccessFile = new RandomAccessFile(tempDestFile, "rw");
                    // Seeking to the offset makes new bytes continue after the kept ones instead
                    // of overwriting them.
                    tempDestRandomAccessFile.seek(mTransferedFileLengthInBytes);
                    
                    byte[] buf = new byte[8192];
                    int numread;
                    
                    // Stops at the expected total, at end of stream, or on cancel once the current
                    // buffer is written. Speed counts the resumed bytes too: 2,000,000 bytes after
                    // 4 seconds gives 500,000 bytes per second.
                    while(mTransferedFileLengthInBytes < mTotalFileLengthInBytes)
                    {
                        numread = is.read(buf);
                        
                        if (numread <= 0) {
                            break;
                        }
                        
                        mTransferedFileLengthInBytes += numread;
                        float elapseTimeInSeconds = (float)(SystemClock.uptimeMillis() - startPeriod) / (float)1000;
                        setAverageSpeed(mTransferedFileLengthInBytes / elapseTimeInSeconds);
                        tempDestRandomAccessFile.write(buf, 0, numread);
                        
                        if(mCancel)
                            break;
                    }
                    
                    tempDestRandomAccessFile.close();
                    mHttpUrlConnection = null;
                    DebugLog.log("-----------End of Transfer------------");
                    // A short transfer returns false and leaves the temp file in place, so the
                    // next resumable attempt continues from its length.
                    if(mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                    {
                    	// Only a complete transfer deletes an existing destination file under
                    	// overwrite policy 0.
                    	if(mOverwritePolicy == 0)
                    		destFile.delete();
					
                        // Commons IO moveFile throws if the destination exists, so under any
                        // overwrite policy other than 0 an existing file makes the move fail; the
                        // IOException catch then returns false.
                        FileUtils.moveFile(tempDestFile, destFile);
						
						// With no server time, the current time is used. Otherwise a "yyyy-MM-dd
						// HH:mm:ss" value is rewritten as "yyyy/MM/dd HH:mm:ss", and a date with
						// no time keeps a trailing space.
						String strDate = downloadingFileItem.getTime();
						DebugLog.log("strDate: "+strDate);
						if(strDate==null || strDate.equals("")){
							
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");    
							Date curDate = new Date(System.currentTimeMillis());//Get current time
							strDate = formatter.format(curDate);    
						}else{
							String strTime = "";
							String[] array = strDate.split(" ");
							strDate = array[0];
							
							if(array.length>1)
								strTime = array[1];
							
							strDate = strDate.replaceAll("-", "/");		
							strDate = strDate+" "+strTime;
						}
						DebugLog.log("strDate: "+strDate);
						try
						{
							// An IllegalStateException while parsing or setting the time falls
							// back to stamping the file with the current time.
							destFile.setLastModified(new Date(strDate).getTime());
						}
						catch (IllegalStateException e) {
							DebugLog.log(e);
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");    
							Date curDate = new Date(System.currentTimeMillis());//Get current time
							strDate = formatter.format(curDate);
							destFile.setLastModified(new Date(strDate).getTime());								
						}
                        return true;
                    }
                    else
                    {
                        // Logs the last buffer as text, which may hold a server message instead of
                        // file data.
                        String response = new String(buf);
                        DebugLog.log("response: "+response);
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            else
                return false;
        }
        catch (SocketTimeoutException e)
        {
        	DebugLog.log(e);
            return false;
        } catch (FileNotFoundException e) {
        	DebugLog.log(e);
            return false;
        } catch (MalformedURLException e) {
        	DebugLog.log(e);
            return false;
        } catch (IOException e) {
        	DebugLog.log(e);
            return false;
        }
    }
    
    @SuppressLint("HandlerLeak") 
    private synchronized boolean downloadFileFromServer(Session session, FileItem downloadingFileItem)
    {
        if(mFileItem == null)
            return false;
        File tempDestFile = new File(mFileItem.getDownloadDestPath() + downloadingFileItem.getName() + ".download");
        File tempDirFile = new File(mFileItem.getDownloadDestPath());
        File destFile = new File(mFileItem.getDownloadDestPath() + downloadingFileItem.getName());
        
        if(!isInsideFolder(tempDirFile, destFile) || !isInsideFolder(tempDirFile, tempDestFile))
            return false;
        
        long startPeriod = SystemClock.uptimeMillis();
        // A full transfer always restarts from zero, so the counter and speed are reset before any
        // bytes arrive.
        mTransferedFileLengthInBytes = 0;
        setAverageSpeed(0F);
        
        DebugLog.log("tempDestFile.getAbsolutePath(): "+tempDestFile.getAbsolutePath());
        
        try
        {
            // Any old temp file is discarded, so createNewFile below always starts from an empty
            // file.
            if(tempDestFile.exists())
            {
                tempDestFile.delete();
            }
            else
            {
                tempDirFile.mkdirs();
            }
            boolean isTmpDestFileReady = false;
            
            isTmpDestFileReady = tempDestFile.createNewFile();
            
            if(isTmpDestFileReady)
            {
                String encodedPath = replaceBlank(URLEncoder.encode(downloadingFileItem.getPath(), "UTF-8"));
                String encodedName = replaceBlank(URLEncoder.encode(downloadingFileItem.getName(), "UTF-8"));
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi/"+encodedName;
                String content = "func=download&sid=" + session.getSid() + "&isfolder=0" + "&source_path=" + encodedPath + "&source_file=" + encodedName + "&source_total=1";
                
                HashMap<String, String> extraPostRequestHeaderFields = new HashMap<String, String>();
                extraPostRequestHeaderFields.put("Charset", "UTF-8");
                extraPostRequestHeaderFields.put("Content-Type", "application/x-www-form-urlencoded");
                extraPostRequestHeaderFields.put("Connection", "close");
                
                DebugLog.log("destUrl: "+destUrl);
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");
                mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(destUrl, session, content, extraPostRequestHeaderFields);
                // Without a connection the empty temp file is removed before returning.
                if(null == mHttpUrlConnection)
                {
                    tempDestFile.delete();
                    return false;
                }
                
                InputStream is = mHttpUrlConnection.getInputStream();
                if(null != is)
                {
                    FileOutputStream tempDestOutputStream = new FileOutputStream(tempDestFile);
                    
                    int numread;
                    byte[] buf = new byte[8192];
                    // Reads until end of stream or cancel with no cap at the total, so extra bytes
                    // from the server make the completion check fail.
                    while((numread = is.read(buf)) > 0)
                    {
                        mTransferedFileLengthInBytes += numread;
                        float elapseTimeInSeconds = (float)(SystemClock.uptimeMillis() - startPeriod) / (float)1000;
                        setAverageSpeed(mTransferedFileLengthInBytes / elapseTimeInSeconds);
                        tempDestOutputStream.write(buf, 0, numread);
                        
                       if(mCancel)
                            break;
                    }
                    
                    tempDestOutputStream.flush();
                    tempDestOutputStream.close();
                    DebugLog.log("-----------End of Transfer------------");
                    // Only an exact byte count moves the file into place. With overwrite policy 0
                    // an existing destination is deleted first.
                    if(mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                    {
                    	if(mOverwritePolicy == 0)
                    		destFile.delete();
                    	DebugLog.log("++++++++ moveFile()");
                        FileUtils.moveFile(tempDestFile, destFile);
                        DebugLog.log("-------- moveFile()");
                        
						String strDate = downloadingFileItem.getTime();
						if(strDate==null || strDate.equals("")){
							
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");    
							Date curDate = new Date(System.currentTimeMillis());//Get current time
							strDate = formatter.format(curDate);    
						}else{
							String strTime = "";
							String[] array = strDate.split(" ");
							strDate = array[0];
							
							if(array.length>1)
								strTime = array[1];
							
							strDate = strDate.replaceAll("-", "/");		
							strDate = strDate+" "+strTime;
						}
						// Unlike the resumable path, no catch wraps this parse, so a time string
						// that Date cannot parse throws out of the method after the move; call()
						// then reports EXCEPTIONTHROWN.
						destFile.setLastModified(new Date(strDate).getTime());
						
                        return true;
                    }
                    else
                    {
                        // A short or long transfer deletes the temp file here, unlike the
                        // resumable path, which keeps it.
                        String response = new String(buf);
                        DebugLog.log("response: "+response);
                        tempDestFile.delete();
                        return false;
                    }
                }
                else
                {
                    tempDestFile.delete();
                    return false;
                }
            }
            else
                return false;
        } catch (SocketTimeoutException e) {
        	DebugLog.log(e);
            return false;
        } catch (FileNotFoundException e) {
        	DebugLog.log(e);
            return false;
        } catch (MalformedURLException e) {
        	DebugLog.log(e);
            return false;
        } catch (IOException e) {
        	DebugLog.log(e);
            return false;
        }
    }
    
    /**
     * Reset to true at the start of each folder expansion, cleared by the listing error listener,
     * and read once the listing call returns.
     */
    private boolean mAddFilesInFolderRtnVal 	= false;
    private synchronized boolean addFilesInFolderToDownloadList(Session session, FileItem downloadingFolderItem)
    {
    	DebugLog.log("addFilesInFolderToDownloadList");
    	// The user's sort type and direction are passed to the listing call and apply to the
    	// returned child list.
    	int filesSortingType = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
    	int filesSortingDirection = mContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
        mAddFilesInFolderRtnVal = true;
        ListController.OnFileListInFolderErrorListener onFileListInFolderErrorListener = new ListController.OnFileListInFolderErrorListener() {
			
			@Override
			public void onFileListInFolderError(Exception ex, String responseString) {
				String qsError = "";
                if(ex != null)
                {
                    qsError = mContext.getString(R.string.error_generic) + ex.getMessage();
                    
                    if(responseString != null)
                    {
                        qsError += " response: " + responseString;
                    }
                    
                    DebugLog.log("Server request failed message: " + qsError);
                }
                
                mAddFilesInFolderRtnVal = false;
			}
		};
		
        // File items inside the folder being downloaded
        ArrayList<FileItem> vecSubFolderFileItem = null;
        
		// Builds the remote folder path, adding "/" only when the parent lacks one: "/Share" or
		// "/Share/" with "Docs" both give "/Share/Docs", and a null parent gives "/Docs".
		String downloadingFolderItemPath = downloadingFolderItem.getPath();
		if(downloadingFolderItemPath == null)
		{
		    downloadingFolderItemPath = "/" + downloadingFolderItem.getName();
		}
		else
		{
		    if(downloadingFolderItemPath.lastIndexOf("/") == downloadingFolderItemPath.length()-1)
		            downloadingFolderItemPath += downloadingFolderItem.getName();
		        else
		            downloadingFolderItemPath += "/" + downloadingFolderItem.getName();
		}
		// Lists every entry in the folder, from index 0 up to Integer.MAX_VALUE.
		vecSubFolderFileItem = ListController.getFileListInFolder(session, downloadingFolderItemPath, mContext, 0, Integer.MAX_VALUE, null, true, filesSortingType, filesSortingDirection, onFileListInFolderErrorListener);
		
		if(mAddFilesInFolderRtnVal && !mCancel)
		{
			// The local folder is the item's destination path plus its name, with "/" added only
			// if missing. It is checked against the destination root and then created if absent.
			String SubFolderFilePath = downloadingFolderItem.getDownloadDestPath();
			if(SubFolderFilePath != null)
			{
	            if(SubFolderFilePath.lastIndexOf("/") != SubFolderFilePath.length() - 1)
	            {
	                SubFolderFilePath += "/";
	            }
	
	            SubFolderFilePath += downloadingFolderItem.getName();
	            
	            File subFolder = new File(SubFolderFilePath);
	            if(!isInsideFolder(new File(downloadingFolderItem.getDownloadDestPath()), subFolder))
	            {
	                return false;
	            }
	            if(!subFolder.exists() || !subFolder.isDirectory())
	            {
	                subFolder.mkdirs();
	            }
	        }
            
            // Children get this folder plus a trailing "/" as their destination path, which the
            // download methods join directly with each child's name.
            SubFolderFilePath += "/";
            
            // Download sub items of current path
    		DownloadService ds = CommonResource.getDownloadService();
            // Each child is queued as its own download with this folder's remote path, unless
            // CommonResource reports it as over the size limit. Without a download service nothing
            // is queued and the method still returns true.
            if(ds != null)
            {
                for(FileItem subFileItem : vecSubFolderFileItem)
                {
                    subFileItem.setDownloadDestPath(SubFolderFilePath);
                    
					if(!CommonResource.isFileSizeOverLimitation(mContext, subFileItem))
						ds.addDownloadItem(mServer, subFileItem, downloadingFolderItemPath, true);
                }
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. The added separator keeps "/a/b" from
     * matching "/a/bc", and the folder itself is not counted as inside. Any IOException makes the
     * check fail.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if(!base.endsWith(File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            DebugLog.log(e);
            return false;
        }
    }
    
    /**
     * Used on URLEncoder output, where every '+' stands for a space, giving %20 as in a URL path.
     */
    private static String replaceBlank(String str) {
        return str.contains("+") ? str.replace("+", "%20") : str;
    }
	
	/**
	 * Receives the average speed in bytes per second each time setAverageSpeed runs.
	 */
	public interface OnDownloadTaskListener
	{
		void onDownloadTask(float avgSpeed);
	}
	
	public void setOnDownloadTaskListener(OnDownloadTaskListener listener)
	{
		mOnDownloadTaskListener = listener;
	}

	public boolean isSSLCertificatePass() {
		return isSSLCertificatePass;
	}

	/**
	 * Only takes effect at the next call(), where it is copied onto the reloaded server.
	 */
	public void setSSLCertificatePass(boolean isSSLCertificatePass) {
		this.isSSLCertificatePass = isSSLCertificatePass;
	}
	
}
