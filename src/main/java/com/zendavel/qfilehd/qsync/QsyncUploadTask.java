/*
 * Uploads one local file to a NAS folder over HTTP as a Callable task and reports the outcome to
 * Observable observers. call() checks its inputs and the network policy, reloads the server record
 * and acquires a session. It may skip a file the server already has, then makes up to three
 * attempts: firmware 4.0.0 or newer gets a resumable chunked upload with a single multipart POST
 * as fallback. The two inner entities stream the file and update the task's byte count and speed
 * as they write. cancel() can run on another thread and is seen through mCancel. A static map
 * shared by all tasks records the remote names chosen per server.
 */
package com.zendavel.qfilehd.qsync;

import android.content.Context;
import android.media.ExifInterface;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.EasySSLSocketFactory;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.qsync.QsyncTaskResult.ReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Progress fields are zeroed at the start of each call() and then written by the upload entities
 * while they stream. Tasks compare through equals(), which looks at server, credentials and paths
 * rather than identity.
 */
public class QsyncUploadTask extends Observable implements Callable<QsyncTaskResult>
{
	/**
	 * Supplies the Context used for preferences, network checks and the server lookup; call()
	 * fails with INVALID_PARAMETER when it or its context is null.
	 */
	private QsyncUploadTaskManager mTaskManager = null;
	/**
	 * Values for mStatus. PROCESSING holds while call() runs, and each return from call() leaves
	 * one of the DONE_* values, SKIPPED, DELETED, STOPPED or WAITING.
	 */
	public static final int WAITING = 0;
	public static final int DONE_SUCCESS = 1;
	public static final int DONE_FAILED = 2;
	public static final int PROCESSING = 3;
	public static final int STOPPED = 4;
	public static final int SKIPPED = 5;
	public static final int DELETED = 6;
	public static final int DONE_FAILED_WIFI_ONLY = 7;
	public static final int DONE_FAILED_PERMISSION_DENIED = 8;
	public static final int DONE_FAILED_AUTHENTICATION_FAILURE = 9;
	public static final int DONE_FAILED_SSLCERTIFICATE_FAILURE = 10;

	/**
	 * Row kinds for list display, either a real task or a section header; this class only stores
	 * and returns the value.
	 */
	public static final int LIST_TYPE_TASK = 0;
	public static final int LIST_TYPE_INCOMPLETE_HEADER = 1;
	public static final int LIST_TYPE_COMPLETED_HEADER = 2;

	private int mStatus = WAITING;
	protected int mListType = LIST_TYPE_TASK;
	
	private Server mServer = null;
	private Session mSession = null;
	private String mSrcFileName = "";
	private String mDstFolderPath = "";
	/**
	 * Server-issued id of the chunked upload. It stays empty until start_chunked_upload succeeds
	 * and is kept across attempts and later calls, so a later attempt first asks the server how
	 * many bytes it already holds.
	 */
	private String mUploadId = "";
	/**
	 * Sent as upload_root_dir in the chunked requests; when empty, call() derives it from the
	 * first segment of mDstFolderPath.
	 */
	private String mTempDstRootFolderPath = "";
	/**
	 * Bytes sent so far, or the resume offset in chunked mode; the entities write it while
	 * streaming and getProgress() reads it.
	 */
	private long mTransferedFileLengthInBytes = 0;
	private long mTotalFileLengthInBytes = 0;
	private float mAverageTransferSpeedInBytesPerSecond = 0;

	/**
	 * Set by cancel(); call() checks it between steps, and the read and write loops check it on
	 * each pass to stop early.
	 */
	private boolean mCancel = false;
	/**
	 * Set through setCancelByAPP() and cleared at the start of call(); when true, a cancel ends as
	 * UPLOAD_PAUSED with status WAITING instead of CANCELED with status STOPPED.
	 */
	private boolean mCancelByAPP = false;
	/**
	 * A value of 1 subjects the task to the wifi_only preference in the checks in call() that test
	 * this field.
	 */
	private int mNetworkPolicy = 0;
	/**
	 * A value of 0 sends overwrite=1 to the server; any other value sends overwrite=0, and 1 also
	 * asks the server first whether the file exists and skips it if so.
	 */
	private int mOverwritePolicy = 0;
	/**
	 * Shared by every task: server id mapped to (local file name mapped to chosen remote name).
	 * The entity constructors read and extend it so that two local files do not get the same
	 * remote name, and the remove and clear methods prune it.
	 */
	private static HashMap<String, HashMap<String, String>> mUploadedFileNameMap = new HashMap<String, HashMap<String, String>>();
	
	private String mInsertTime = "";

	private HttpClient mHttpClient = null;
	private HttpPost mHttpPost = null;
	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpContext mHttpContext;
	private HttpParams mHttpParams;

	private ErrorHandlingContext mErrorHandlingContext = null;

	/**
	 * Passed to acquireSession on the next run and cleared right after; retry() sets it.
	 */
	private boolean mGetCloudLinkInfo = false;
	/**
	 * When true, none of the wifi_only checks can fail the task.
	 */
	private boolean mForce3GTransfer = false;
	/**
	 * Reapplied in call() to the server copy reloaded from storage, which replaces mServer.
	 */
	private boolean isSSLCertificatePass = false;
	
	/**
	 * Codes from the start_chunked_upload JSON "status"; only SUCCESS is tested here.
	 */
	public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
	public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;

	/**
	 * Codes from get_chunked_upload_status; only SUCCESS leads to a resume, and any other code
	 * makes the upload restart from zero with a new id.
	 */
	public static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;

	/**
	 * The two endpoints use different success values: chunked_upload reports 0 and the standard
	 * upload reports 1.
	 */
	public static final int CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public static final int UPLOAD_STATUS_SUCCESS = 1;
	
	/**
	 * Runs the whole upload on the calling thread and returns the outcome. Every path sets mStatus
	 * before returning, and failures are mapped to a result code rather than thrown. The finally
	 * block shuts down the HTTP pool and notifies observers with this task once per run, after the
	 * status is final.
	 */
	@Override
	public QsyncTaskResult call()
	{
		QsyncTaskResult taskResult = null;
		// Counters restart at zero; a chunked resume later sets the transferred count to the
		// offset the server reports.
		mTotalFileLengthInBytes = 0;
		mTransferedFileLengthInBytes = 0;
		mStatus = WAITING;
		mCancel = false;
		mHttpClient = null;
		mHttpPost = null;
		// A fresh error context per run, so errors from an earlier run do not carry over and
		// cancel() reaches the context this run's login uses.
		mErrorHandlingContext = new ErrorHandlingContext();

		try
		{
			taskResult = new QsyncTaskResult();
			mStatus = PROCESSING;
			// Clears any earlier pause request; only a setCancelByAPP() made during this run turns
			// a cancel into a pause.
			mCancelByAPP = false;

			//  Check parameters
			if(mServer == null)
			{
				DebugLog.log("DONE_FAILED: mServer == null");
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}
			if(mSrcFileName.length() <= 0)
			{
				DebugLog.log("DONE_FAILED: mSrcFileName = " + mSrcFileName);
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}
			if(mDstFolderPath.length() <= 0)
			{
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}
			//  get temp destination root folder path
			if(mTempDstRootFolderPath.length() <= 0)
			{
				// Takes the first path segment as the upload root: "/home/.Qsync/cam" splits into
				// "", "home", ".Qsync" and "cam", so the root becomes "/home".
				String tempReturnDstFolderPathArray[] = mDstFolderPath.split("/");
				if(tempReturnDstFolderPathArray != null && tempReturnDstFolderPathArray.length > 0)
				{
					mTempDstRootFolderPath = "/" + tempReturnDstFolderPathArray[1];
				}
			}

			if(mTaskManager == null)
			{
				DebugLog.log("DONE_FAILED: mTaskManager == null");
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}		
			if(mTaskManager.getContext() == null)
			{
				DebugLog.log("DONE_FAILED: mTaskManager.getContext() == null");
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}		
			if(NetworkCheck.networkIsAvailable(mTaskManager.getContext()) == false)
			{
				DebugLog.log("DONE_FAILED: SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION == false");
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.CONNECT_FAILED);				
				return taskResult;
			}
			
			//  get server latest info
			Server tempServer = new ServerController(mTaskManager.getContext()).getServer(mServer.getID());
			// The server is reloaded by id through ServerController; if no record comes back, the
			// task fails with INVALID_PARAMETER.
			if(tempServer == null)
			{
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.INVALID_PARAMETER);				
				return taskResult;
			}
			// When the stored record's remember-password flag is not "1", the password given with
			// the task is copied onto the reloaded server.
			if(!tempServer.getDoRememberPassword().equals("1"))
				tempServer.setPassword(mServer.getPassword());
			mServer = new Server(tempServer);
			
			if(isSSLCertificatePass)
				mServer.setSslCertificatePass(true);
			
			//check force 3g or not
			if(mForce3GTransfer==false 
					&& mTaskManager.getContext().getSharedPreferences(
							"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
		    		&& mNetworkPolicy == 1
		    		&& NetworkCheck.isAvailable() == true
		    		&& NetworkCheck.getConnectiveType() != 2)//wifi
			{
				// Reached when the task is not forced, wifi_only is 1, the policy is 1, a network
				// is up and the connection type is not 2; the task then fails before contacting
				// the server.
				mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
				taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);				
				return taskResult;
			}
			
			//  login to server
			mSession = SessionManager.getSingletonObject().acquireSession(mServer,mGetCloudLinkInfo, mErrorHandlingContext);
			// Cloud-link info is therefore requested only on the first run after retry().
			mGetCloudLinkInfo = false;
			// Login counts as failed on a null session, an empty sid or any nonzero error code,
			// even when a session object came back.
			if(mSession == null || mSession.getSid().length() == 0 || mErrorHandlingContext.getErrorCode() != 0)
			{
				if(!mCancel)
				{
					// Error code 3 maps to the authentication-failure status and 41 to the
					// certificate-failure status; any other code is a plain failure.
					if(mErrorHandlingContext.getErrorCode() == 3)
					{
						mStatus = DONE_FAILED_AUTHENTICATION_FAILURE;
						taskResult.setResult(ReturnCode.AUTHENTICATION_FAILED);
					}
					else if( mErrorHandlingContext.getErrorCode() == 41)
					{
						mStatus = DONE_FAILED_SSLCERTIFICATE_FAILURE;
						taskResult.setResult(ReturnCode.FAILED_SSLCERTIFICATE);
					}
					else
					{
						mStatus = DONE_FAILED;
						taskResult.setResult(ReturnCode.FAILED);
					}
				}
				else
				{
					// A cancel during login is recorded as DONE_FAILED_WIFI_ONLY when the
					// connection-type and preference conditions hold; otherwise
					// setCancelTaskStatus chooses between pause and stop. The later cancel
					// branches run the same test with the network policy added.
					if(mForce3GTransfer==false 
							&& NetworkCheck.isAvailable() == true
							&& NetworkCheck.getConnectiveType() != 2
							&& mTaskManager.getContext().getSharedPreferences(
									"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1)
					{
						mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
						taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
					}else{
						setCancelTaskStatus(taskResult);
					}					
				}
				return taskResult;
			}


			//  check if destination folder path is available
			if(mDstFolderPath.startsWith("/home/.Qsync") == true &&
				mSession.getQsyncSid().length() == 0) //  check if Qsync function is supported
			{
				// Targets under /home/.Qsync need the session's Qsync sid; without it the task
				// fails as AUTHENTICATION_FAILED before any transfer.
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.AUTHENTICATION_FAILED);				
				return taskResult;
			}

			//  start to transfer file to server
			if(mOverwritePolicy == 1)
			{
				// Under overwrite policy 1, a file the server already has is skipped. The total
				// length is still filled in so the skipped task reports its size.
				boolean checkUploadResult = checkUploadFileExistOnNAS();
				
				if(checkUploadResult == true)
				{
					File uploadFile = new File(mSrcFileName);
		        	if(uploadFile.exists())
			        {
			    		mTotalFileLengthInBytes = uploadFile.length();				    		
			        }
					if(!mCancel)
					{
						mStatus = SKIPPED;
						taskResult.setResult(ReturnCode.SKIPPED);				
						return taskResult;						
					}
					else{
						if(mForce3GTransfer==false && NetworkCheck.isAvailable() == true 
								&& NetworkCheck.getConnectiveType() != 2
								&& mTaskManager.getContext().getSharedPreferences(
										"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
					    		&& mNetworkPolicy == 1)
						{
							mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
							taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
						}else{
							setCancelTaskStatus(taskResult);
						}
						return taskResult;
					}	
				}
			}
		
	        // Checked again after login. A source removed in the meantime ends as DELETED; if the
	        // task was cancelled, a cancel result is set instead and control falls through to the
	        // final return.
	        File uploadFile = new File(mSrcFileName);		
        	if(uploadFile.exists() == false )
	        {
        		if(!mCancel)
				{
        			mStatus = DELETED;
        			taskResult.setResult(ReturnCode.SOURCE_FILE_DELETED);				
        			return taskResult;					
				}
				else{
					if(mForce3GTransfer==false && NetworkCheck.isAvailable() == true 
							&& NetworkCheck.getConnectiveType() != 2
							&& mTaskManager.getContext().getSharedPreferences(
									"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
				    		&& mNetworkPolicy == 1)
					{
						mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
						taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
					}else{
						setCancelTaskStatus(taskResult);
					}					
				}
	        }
        	else{
        		//  create destination path if necessary
    			int nPos = mDstFolderPath.lastIndexOf("/"); 
    			// Creates the last segment of the destination under its parent: "/home/.Qsync/cam"
    			// adds "cam" inside "/home/.Qsync". A path whose only slash is the leading one,
    			// such as "/cam", is left alone.
    			if(nPos > 0)
    				ListController.addFolder(mSession, mDstFolderPath.substring(0, nPos), mDstFolderPath.substring(nPos + 1, mDstFolderPath.length()), null);
    			// Up to three attempts, each building a fresh connection pool and shutting it down
    			// afterwards. Because mUploadId survives between attempts, a later chunked attempt
    			// can resume from the server's offset instead of starting over.
    			int nRetryTimes = 3;
    			for(int nTryTimes = 0 ; nTryTimes < nRetryTimes ; nTryTimes++)
    			{
    				if(!mCancel)
    				{
    					// init http client
	    				initHttpClient();
					
	    				boolean bReturnUpload = false;    			
						// Firmware 4.0.0 and later use the chunked protocol. If it fails, the
						// standard POST is tried within the same attempt unless the task was
						// cancelled, the network is down or the target is under /home/.Qsync.
						if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))//support chunk upload				
						{  
							bReturnUpload = resumeUploadFiletoServer(); 
							if(bReturnUpload==false && 
								!mCancel && 
								NetworkCheck.networkIsAvailable(mTaskManager.getContext()) && 
								!mDstFolderPath.startsWith("/home/.Qsync"))
							{							
								bReturnUpload = uploadFiletoServer();
							}							
						}
						else{
							bReturnUpload = uploadFiletoServer();      						
						}
	                
						// Released before the result is examined; the finally block calls it
						// again, and that second call does nothing because the manager field is
						// then null.
						deinitHttpClient();
		                if(bReturnUpload == true)
		                {
                			mStatus = DONE_SUCCESS;
                			taskResult.setResult(ReturnCode.SUCCESS);				
                			return taskResult;	
		                }
		                else
		                {
		                	// A failed attempt ends the task here only when it was cancelled;
		                	// otherwise the loop tries again.
		                	if(mCancel)//if cancelled stop
	        				{
		                		if(mForce3GTransfer==false && NetworkCheck.isAvailable() == true 
										&& NetworkCheck.getConnectiveType() != 2
										&& mTaskManager.getContext().getSharedPreferences(
												"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
							    		&& mNetworkPolicy == 1)
								{
									mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
									taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
								}else{
									setCancelTaskStatus(taskResult);
								}
		                		return taskResult;
	        				}  						                
		                }
    				}
    				else
    				{
    					// A cancel seen before an attempt starts leaves the loop, and the cancel
    					// result is set below.
    					break;
    				}    				
    			}  
    			// Reached when all three attempts failed and no cancel was seen.
    			if(!mCancel)
    			{
    				mStatus = DONE_FAILED;
    				taskResult.setResult(ReturnCode.FAILED);				
    				return taskResult;	
    			}
    			else
    			{
    				if(mForce3GTransfer==false && NetworkCheck.isAvailable() == true 
							&& NetworkCheck.getConnectiveType() != 2
							&& mTaskManager.getContext().getSharedPreferences(
									"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
				    		&& mNetworkPolicy == 1)
		    		{
						mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
						taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
					}else{
						setCancelTaskStatus(taskResult);
					}
    			}
    				
        	}						
		}
		catch(Exception e)
		{
			DebugLog.log(e);			
			// Any exception thrown in the steps above lands here; a cancelled task is reported as
			// a cancel rather than as EXCEPTION_THROWN.
			if(!mCancel)
			{
				mStatus = DONE_FAILED;
				taskResult.setResult(ReturnCode.EXCEPTION_THROWN);				
				taskResult.setException(e);
				return taskResult;	
			}
			else
			{
				if(mForce3GTransfer==false && NetworkCheck.isAvailable() == true 
						&& NetworkCheck.getConnectiveType() != 2
						&& mTaskManager.getContext().getSharedPreferences(
								"qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
			    		&& mNetworkPolicy == 1)
				{
					mStatus = QsyncUploadTask.DONE_FAILED_WIFI_ONLY;
					taskResult.setResult(ReturnCode.FAILED_WIFI_ONLY);								
				}else{
					setCancelTaskStatus(taskResult);
				}				
			}			
		} finally 
		{
			// Runs on every exit path, including the early returns, so the observers see the
			// mStatus already set by that path.
			deinitHttpClient();
			
			//  Notify the status
			setChanged();		
			notifyObservers(this);
		}

		return taskResult;
	}
	
	/**
	 * Maps a cancel to its result: a cancel flagged by setCancelByAPP() becomes UPLOAD_PAUSED with
	 * status WAITING, and any other becomes CANCELED with status STOPPED.
	 */
	private void setCancelTaskStatus(QsyncTaskResult taskResult)
	{
		if(mCancelByAPP)
		{
			mStatus = WAITING;
			taskResult.setResult(ReturnCode.UPLOAD_PAUSED);
		}
		else{
			mStatus = STOPPED;
			taskResult.setResult(ReturnCode.CANCELED);				
		}
	}


	public boolean isCancelled()
	{
		return mCancel;
	}
	
	public void setCancelByAPP()
	{
		mCancelByAPP = true;
	}
	
	public boolean isCancelledByAPP()
	{
		return mCancelByAPP;
	}

	/**
	 * Can be called from another thread while call() runs. The flag stops the loops and the checks
	 * in call(). The POST is aborted on a new thread, so cancel() returns without waiting, and a
	 * blocked execute() or write then fails into the callers' catch blocks.
	 */
	public void cancel()
	{
		mCancel = true;

		new Thread() 
		{
		    public void run()
		    {
		    	if(mHttpPost != null)
		    	{
					mHttpPost.abort();
					mHttpPost = null;
				}
		    }
			
		}.start();
		
		if(mErrorHandlingContext != null)
			mErrorHandlingContext.cancel();
	}

	/**
	 * Two tasks are equal when the server address fields, port, credentials, local file path and
	 * remote folder all match; status, progress and upload id play no part.
	 */
	public boolean equals(Object task)
	{
		boolean flag = false;
		QsyncUploadTask t = (QsyncUploadTask)task;
		if(t != null)
		{
			Server server = t.getServer();
			if(mServer != null && server != null && 
				mServer.getHost().equals(server.getHost()) && 
				mServer.getLocalIP().equals(server.getLocalIP()) && 
				mServer.getMycloudnas().equals(server.getMycloudnas()) && 
				mServer.getDDNS().equals(server.getDDNS()) && 
				mServer.getExternalIP().equals(server.getExternalIP()) && 
				mServer.getPort().equals(server.getPort()) && 
				mServer.getUsername().equals(server.getUsername()) &&
				mServer.getPassword().equals(server.getPassword()) &&
				this.getLocalFilePath().equals(t.getLocalFilePath()) && 
				this.getLocalFileName().equals(t.getLocalFileName()) &&
				this.getRemoteFolderPath().equals(t.getRemoteFolderPath()))
			{
				flag = true;
			}
		}
		return flag;
	}

	public QsyncUploadTaskManager getManager()
	{
		return mTaskManager;
	}

	public void setManager(QsyncUploadTaskManager manager)
	{
		mTaskManager = manager;
	}

	public Server getServer()
	{
		return new Server(mServer);
	}

	public void setServer(Server server)
	{
		Server s = new Server(server);
		mServer = s;
	}

	public Session getUser()
	{
		return (mSession != null) ? new Session(mSession) : null;
	}

	public void setUser(Session session)
	{
		if(session != null)
		{
			mSession = new Session(session);
		}
		else
		{
			mSession = null;
		}
	}

	public String getLocalFileName()
	{
		return new String(mSrcFileName);
	}

	/**
	 * Holds the path given to new File() in every existence, size and upload step; call() rejects
	 * an empty value.
	 */
	public void setLocalFileName(String path)
	{
		mSrcFileName = new String(path);
	}

	/**
	 * Returns -1 when the source file does not exist, and checks the file system on every call.
	 */
	public long getLocalFileSizeInBytes()
	{
		long content_length = -1;
		File uploadFile = new File(mSrcFileName);
    	if(uploadFile != null)
        {
    		if(uploadFile.exists())
        	{
	    		content_length = uploadFile.length();					    		
        	}
        }
		return content_length;
	}

	public String getLocalFilePath()
	{
		String path = "";
		File uploadFile = new File(mSrcFileName);
    	if(uploadFile != null)
        {
    		path = uploadFile.getPath();
        }
		return path;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public void setStatus(int status)
	{
		mStatus = status;
	}

	/**
	 * Puts the task back to WAITING and makes its next login ask for cloud-link info.
	 */
	public void retry()
	{
		mGetCloudLinkInfo = true;
		setStatus(WAITING);
	}

	public String getRemoteFolderPath()
	{
		return new String(mDstFolderPath);
	}
	
	/**
	 * Shows Qsync paths in display form: "/home/.Qsync/cam" becomes "/Qsync/cam", and other paths
	 * pass unchanged.
	 */
	public String getDisplayRemoteFolderPath()
	{
		return mDstFolderPath.replace("/home/.Qsync" , "/Qsync");
	}

	/**
	 * Target NAS folder; call() rejects an empty value, creates its last segment, and derives the
	 * upload root from its first segment.
	 */
	public void setRemoteFolderPath(String path)
	{
		mDstFolderPath = new String(path);
	}

	public long getTransferedFileLengthInBytes()
	{
		return mTransferedFileLengthInBytes;
	}

	public void setTransferedFileLengthInBytes(long length)
	{
		mTransferedFileLengthInBytes = length;
	}

	public long getTotalFileLengthInBytes()
	{
		return mTotalFileLengthInBytes;
	}

	public void setTotalFileLengthInBytes(long length)
	{
		mTotalFileLengthInBytes = length;
	}

	/**
	 * Integer percent, truncated: 1500 of 4000 bytes gives 37.5, which becomes 37, and the result
	 * is 0 while the total is unknown. In chunked mode the count includes the resumed offset, so a
	 * resumed upload starts above 0.
	 */
	public int getProgress()
	{
		int progress = 0;
		if(mTotalFileLengthInBytes > 0)
		{
			progress = (int)((float)mTransferedFileLengthInBytes / mTotalFileLengthInBytes * 100);
		}
		return progress;
	}

	public float getAverageSpeed()
	{
		return mAverageTransferSpeedInBytesPerSecond;
	}

	public void setAverageSpeed(float speed)
	{
		mAverageTransferSpeedInBytesPerSecond = speed;
	}

	public int getNetworkPolicy()
	{
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int policy)
	{
		mNetworkPolicy = policy;
	}

	public int getOverwritePolicy()
	{
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int policy)
	{
		mOverwritePolicy = policy;
	}

	public boolean isForce3GTransfer()
	{
		return mForce3GTransfer;
	}

	public void setForce3GTransfer(boolean flag)
	{
		mForce3GTransfer = flag;
	}

	public String getInsertTime()
	{
		return mInsertTime;
	}

	public void setInsertTime(String insertTime)
	{
		mInsertTime = new String(insertTime);
	}

	public int getListType()
	{
		return mListType;
	}
	
	public void setListType(int listType)
	{
		mListType = listType;
	}
	
	/**
	 * Builds a pool of at most 10 connections, 5 per route, with 30-second connect and read
	 * timeouts and Expect: 100-continue off. Both schemes use the session's port, or 8080 and 443
	 * when no session exists. HTTPS goes through EasySSLSocketFactory keyed by the server id, and
	 * the upload methods later raise the read timeout to 60 seconds.
	 */
	private void initHttpClient()
	{ 
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    if (mSession == null)
		{
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(mServer.getID()), 443));
		}
		else
		{
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));	
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(mServer.getID()), mSession.getPortInt()));
		}
	    mHttpParams = new BasicHttpParams();
		mHttpParams.setParameter("http.conn-manager.max-total", 10);
		mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(5));
		mHttpParams.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
		mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams,schemeRegistry);
		mHttpContext = new BasicHttpContext();
	    mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);		
	}
	
	/**
	 * Shuts the pool down, closing its connections; the null check makes a repeated call do
	 * nothing.
	 */
	private void deinitHttpClient()
	{
		//  release http resource
		if(mClientConnectionManager != null)
		{
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}		
	}

	/**
	 * With a known upload id, asks the server how many bytes it holds and resumes from that
	 * offset; an empty id or a failed query resets the offset to 0 and requests a new id. If the
	 * server reports 65536 bytes, chunkedUpload sends from offset 65536. Returns true only when
	 * the chunked POST reports success.
	 */
	private boolean resumeUploadFiletoServer()
	{
		boolean isUploadSuccess = false;
		boolean doChunkedUpload = false;
		if(mUploadId != null && !mUploadId.equals(""))
		{
			long status = getChunkedUploadStatus();
			if(status >= 0)
			{
				mTransferedFileLengthInBytes = status;
				doChunkedUpload = true;
			}
			else
			{
				mTransferedFileLengthInBytes = 0;
				doChunkedUpload = startChunkedUpload();
			}						
		}else
		{
			doChunkedUpload = startChunkedUpload();
		}
		
		if(doChunkedUpload)
		{
			isUploadSuccess = chunkedUpload();
		}
		DebugLog.log("isUploadSuccess: "+isUploadSuccess);
		return isUploadSuccess;
	}
		
	/**
	 * Sends the whole file in one multipart POST to the standard upload endpoint and returns true
	 * only for HTTP 200 with a JSON status of 1. Any exception, including the one caused by an
	 * abort from cancel(), is logged and gives false. Counters restart at zero, so progress covers
	 * this POST alone.
	 */
	private boolean uploadFiletoServer()
	{
		try
		{	
			String BOUNDARY = "*****";
			File uploadFile = new File(mSrcFileName);
        	if(uploadFile.exists())
	        {
	    		mTransferedFileLengthInBytes = 0;
	    		mTotalFileLengthInBytes = uploadFile.length();
	    		mAverageTransferSpeedInBytesPerSecond = 0;

	    		// The progress value is the folder path with slashes turned into dashes plus a
	    		// trailing dash, so "/home/cam" gives "-home-cam-". The encoded file name is
	    		// appended directly after it in the URL.
	    		String progress = mDstFolderPath.replace("/", "-");
	    		progress = URLEncoder.encode(progress+"-","UTF-8");
	    		progress = replaceBlank(progress);
	    		String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath,"UTF-8");
	    		encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
	    		String sessionID = mSession.getSid();
	    		// Qsync folders use the session's Qsync sid instead of the normal sid; every other
	    		// request here chooses the same way.
	    		if(mDstFolderPath.startsWith("/home/.Qsync"))
				{
	    	    	sessionID = mSession.getQsyncSid();
				}
	    		
	    		String url = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?"+
	    			             "func=upload&type=standard&sid="+sessionID+"&dest_path="+encodedDstFolderPath+
	    			             "&overwrite="+((mOverwritePolicy==0)?1:0)+"&progress="+progress+
	    			             replaceBlank(URLEncoder.encode(uploadFile.getName()));
	    		
	            // A new client over the pool built by initHttpClient, replacing the client built
	            // there, so initHttpClient must run before this method.
	            mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	            mHttpPost = new HttpPost(url);
	            UploadFileEntity formMultiPartEntity =this. new UploadFileEntity(uploadFile, "multipart/form-data;boundary="+BOUNDARY);
	            mHttpClient.getParams().setParameter("http.socket.timeout", new Integer(60*1000));
	            // Not chunked, so the request carries the Content-Length from getContentLength().
	            formMultiPartEntity.setChunked(false);
	            formMultiPartEntity.setContentEncoding("UTF-8");
	            formMultiPartEntity.getContentLength();
				mHttpPost.setEntity(formMultiPartEntity);
				
				HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
		    	StatusLine status = response.getStatusLine();
		    	int statusCode = status.getStatusCode();
		    	if(statusCode == 200)	    		 
		    	{
		    		HttpEntity resEntity = response.getEntity();
		    		InputStream is=resEntity.getContent();
		    		StringBuffer resmsg = new StringBuffer();
		    		int outputcount = 1;
		    		// The reply is read one byte at a time until end of stream. A cancel stops
		    		// reading early and whatever was read is parsed; a parse failure returns false
		    		// through the catch.
		    		while(!mCancel)
		    		{		    			
			    		int i = is.read();
			    		if(i==-1)
			    		{
			    			break;
			    		}			         
			            outputcount++;
			            if(outputcount%100==0)
			            {
			            	System.gc();
			            }
			            resmsg.append((char)(i));			             
			        }//end while
		    		// an HTTP 200 can still carry a refused upload in its JSON status
		    		return new JSONObject(resmsg.toString().trim()).getInt("status") == UPLOAD_STATUS_SUCCESS;
		    	}	    					
	        }		
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}	
		
		return false;
	}
	
	/**
	 * Asks the server how many bytes of mUploadId it holds under the root folder. Returns that
	 * size, or -1 when the reply is empty, its status is not 0, or anything throws; the caller
	 * treats -1 as a reason to start again.
	 */
	private long getChunkedUploadStatus()
	{
		long returnSize = -1;  		
		try
		{					
    		String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath,"UTF-8");
    		encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
    		String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath,"UTF-8");
    		encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
    		String sessionID = mSession.getSid();
    		if(mDstFolderPath.startsWith("/home/.Qsync"))
			{
    	    	sessionID = mSession.getQsyncSid();
			}
    		
    		String url = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?"+
    			             "func=get_chunked_upload_status"+"&sid="+sessionID+"&upload_id="+mUploadId+"&upload_root_dir="+encodedTempDstRootFolderPath;
    		String returnString = HttpRequestHelper.get(url, mSession);
    		
    		if(returnString != null && returnString.length() > 0)
    		{
    			JSONObject rootObj = new JSONObject(returnString);
    			int nstatus = rootObj.getInt("status");    			
    			if(nstatus == GET_CHUNKED_UPLOAD_STATUS_SUCCESS)
    			{
    				String size = rootObj.getString("size");
    				returnSize = Long.parseLong(size);
    			}
    		}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}	
		
		return returnSize;
	}
	
	/**
	 * Requests a new upload id for the root folder and stores it in mUploadId; returns true only
	 * for status 0 with a non-empty id. On a non-zero status or an exception before the
	 * assignment, mUploadId keeps its previous value.
	 */
	private boolean startChunkedUpload()
	{
		boolean returnGetUploadIdResult = false;  
		try
		{							
    		String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath,"UTF-8");
    		encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
    		String sessionID = mSession.getSid();
    		if(mDstFolderPath.startsWith("/home/.Qsync"))
			{
    	    	sessionID = mSession.getQsyncSid();
			}
    		
    		String url = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?"+
    			             "func=start_chunked_upload"+"&sid="+sessionID+"&upload_root_dir="+encodedTempDstRootFolderPath;
    		String returnString = HttpRequestHelper.get(url, mSession);
    		
    		if(returnString != null && returnString.length() > 0)
    		{
    			JSONObject rootObj = new JSONObject(returnString);
    			int nstatus = rootObj.getInt("status");    			
    			if(nstatus == START_CHUNKED_UPLOAD_STATUS_SUCCESS)
    			{
    				mUploadId = rootObj.getString("upload_id");
    				if(mUploadId != null && mUploadId.length() > 0)
    					returnGetUploadIdResult = true;
    			}
    		}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}	
		
		return returnGetUploadIdResult;
	}
	
	/**
	 * Forgets the remote name recorded for one local file on one server. Returns false only when
	 * either argument is null, and true even when nothing was recorded.
	 */
	public boolean removeUploadedFileNameMap(String server_id, String file_name)
	{
		boolean result = false;
		if(server_id != null && file_name != null)
		{
			if(mUploadedFileNameMap != null)
			{
				HashMap<String, String> fileNameMap = mUploadedFileNameMap.get(server_id);
				if(fileNameMap != null)
					fileNameMap.remove(file_name);
			}
			
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Drops the recorded names for every server; the map is static, so this affects all tasks.
	 */
	public boolean removeAllUploadedFileNameMap()
	{
		if(mUploadedFileNameMap != null)
			mUploadedFileNameMap.clear();
		return true;
	}
	
	/**
	 * Drops the recorded names for one server; returns false only for a null id.
	 */
	public boolean clearUploadedFileNameMap(String server_id)
	{
		boolean result = false;
		if(server_id == null)
			result = false;
		else 
		{
			if(mUploadedFileNameMap != null)
			mUploadedFileNameMap.remove(server_id); 
			result = true;
		}
		return result;
	}
	
	/**
	 * Sends the file from offset mTransferedFileLengthInBytes to the end in one multipart POST to
	 * chunked_upload. The URL carries the upload id, offset, total size, root folder, and the
	 * local modification time in seconds as mtime with settime=1. Returns true only for HTTP 200
	 * with JSON status 0.
	 */
	private boolean chunkedUpload()
	{
		try
		{	
			String BOUNDARY = "*****";
			File uploadFile = new File(mSrcFileName);
        	if(uploadFile.exists())
	        {
	    		// The total is the full file size, not the remaining part, so progress runs from
	    		// offset/total up to 100 percent.
	    		mTotalFileLengthInBytes = uploadFile.length();	    		
	    		mAverageTransferSpeedInBytesPerSecond = 0;

	    		String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath,"UTF-8");
	    		encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
	    		String encodedTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath,"UTF-8");
	    		encodedTempDstRootFolderPath = replaceBlank(encodedTempDstRootFolderPath);
	    		String sessionID = mSession.getSid();
	    		if(mDstFolderPath.startsWith("/home/.Qsync"))
				{
	    	    	sessionID = mSession.getQsyncSid();
				}
	    		
	    		String url = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?"+
	    			             "func=chunked_upload&sid="+sessionID+"&upload_id="+mUploadId+
	    			             "&settime="+"1"+
	    			             "&mtime="+(uploadFile.lastModified() / 1000)+
	    			             "&offset="+mTransferedFileLengthInBytes+
	    			             "&dest_path="+encodedDstFolderPath+
	    			             "&overwrite="+((mOverwritePolicy==0)?1:0)+
	    			             "&filesize="+mTotalFileLengthInBytes+
	    			             "&upload_root_dir="+encodedTempDstRootFolderPath;

	            mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	            mHttpPost = new HttpPost(url);
	            // Built after the offset is fixed, because its content length subtracts that
	            // offset.
	            ChunkedUploadFileEntity formMultiPartEntity =this. new ChunkedUploadFileEntity(uploadFile, "multipart/form-data;boundary="+BOUNDARY);
	            mHttpClient.getParams().setParameter("http.socket.timeout", new Integer(60*1000));
	            formMultiPartEntity.setChunked(false);
	            formMultiPartEntity.setContentEncoding("UTF-8");
	            formMultiPartEntity.getContentLength();
				mHttpPost.setEntity(formMultiPartEntity);
				
				HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
		    	StatusLine status = response.getStatusLine();
		    	int statusCode = status.getStatusCode();
		    	if(statusCode == 200)	    		 
		    	{
		    		HttpEntity resEntity = response.getEntity();
		    		InputStream is=resEntity.getContent();
		    		StringBuffer resmsg = new StringBuffer();
		    		int outputcount = 1;
		    		while(!mCancel)
		    		{		    			
			    		int i = is.read();
			    		if(i==-1)
			    		{
			    			break;
			    		}			         
			            outputcount++;
			            if(outputcount%100==0)
			            {
			            	System.gc();
			            }
			            resmsg.append((char)(i));			             
			        }//end while
		    		// an HTTP 200 can still carry a refused upload in its JSON status
		    		return new JSONObject(resmsg.toString().trim()).getInt("status") == CHUNKED_UPLOAD_STATUS_SUCCESS;
		    	}	    					
	        }		
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}	
		
		return false;
	}
	
	/**
	 * URLEncoder writes a space as '+' and a literal '+' as %2B, so this turns only the encoded
	 * spaces into %20: "my cam" becomes "my+cam" and then "my%20cam".
	 */
	private static String replaceBlank(String path)
	{
		if(path.contains("+"))
		{
			return path.replace("+", "%20");
		}
		else
		{
			return path;
		}
	}

	/**
	 * Predicts the remote name the upload would use, which is the photo time plus the extension
	 * unless the original-name preference is set, and asks the server to stat it in the
	 * destination folder. Returns true when any returned entry has an epochmt that is neither
	 * empty nor "0". A missing file, a reply without epochmt or any exception gives false.
	 */
	private boolean checkUploadFileExistOnNAS()
	{
		try
		{
			File file = new File(mSrcFileName);
	    	if(file.exists())
	        {
	    		ExifInterface exif = null;
	    		
	    		try{
	    			exif = new ExifInterface(file.getPath());
	    		}catch(IOException e){
	    			DebugLog.log(e);
	    		}
	    		// The EXIF capture time is preferred and the file's modification time is the
	    		// fallback; either becomes yyyy-MM-dd HH.mm.ss, with dots separating the time
	    		// fields.
	    		String cameraDate = exif.getAttribute(ExifInterface.TAG_DATETIME);	    		
	    		if(cameraDate == null)
				{
					long modifyDate = file.lastModified();
					Date date = new Date(modifyDate);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());

					cameraDate = formatter.format(date); 	    			
				}
				else
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					Date date = format.parse(cameraDate);
					format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
					cameraDate = format.format(date);  
				}
	    		
				// The extension keeps its dot, as in ".jpg". A name without a dot throws here, and
				// the method then returns false through the catch.
				String ext = file.getName().substring(file.getName().lastIndexOf("."));
	    		
	    		String filename = file.getName();
	    		if(mTaskManager.getContext().getSharedPreferences(
	        			"qfile_preferences", Context.MODE_PRIVATE)
						.getInt("photo_upload_use_original_filename", 0) == 0)
	    		{
	    			filename = cameraDate + ext;
	    		}  
	    		
				String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath,"UTF-8");
				encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
				filename = URLEncoder.encode(filename, "UTF-8");
				filename = replaceBlank(filename);				
				String sessionID = mSession.getSid();
				if(mDstFolderPath.startsWith("/home/.Qsync"))
				{
	    	    	sessionID = mSession.getQsyncSid();
				}
				String url = mSession.getSSL()+mSession.getServerHost()+mSession.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?"+
						"func=stat"+"&sid="+sessionID+"&file_total=1&path="+encodedDstFolderPath+"&file_name="+filename;
				String returnString = HttpRequestHelper.get(url, mSession);
				// Only a reply containing epochmt is parsed, and its datas array is checked entry
				// by entry.
				if(returnString.contains("epochmt"))
				{
					JSONObject rootObj = new JSONObject(returnString);	

				    JSONArray datas = new JSONArray(rootObj.getString("datas").toString());

				    for(int i=0;i<datas.length();i++){
				    	JSONObject jsonObj = datas.getJSONObject(i);
				    	String info = jsonObj.getString("epochmt");
				    	
				    	if(!info.equals("") && !info.equals("0")){
				    		return true;				    		
				    	}
				    }
				}
				
	        }
    	}catch(Exception e)
    	{
    		DebugLog.log(e);
    	}
		return false;
	}
	
	public boolean isSSLCertificatePass()
    {
    	return isSSLCertificatePass;
    }
    
    public void setSSLCertificatePass(boolean isPass)
    {
    	this.isSSLCertificatePass = isPass;
    }
	
	/**
	 * Request body for the standard upload: a multipart header for the form field uploadfile, the
	 * raw file bytes, then the closing boundary. Its constructor also chooses the remote file name
	 * and records it in the shared map, so building an entity changes that map.
	 */
	class UploadFileEntity extends AbstractHttpEntity implements Cloneable
	{
		private String mRequestHeader;
		private String mRequestTailer;
		private File mFile;

		public UploadFileEntity(File file, String mime)
		{
			
			try
			{
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String BOUNDARY = "*****";

				mFile = file;
				setContentType(mime);
				ExifInterface exif = null;
				
				try{
	    			exif = new ExifInterface(file.getPath());
	            }catch(IOException e)
	            {
	            	DebugLog.log(e);
	            }
	    		
	    		String cameraDate = exif.getAttribute(ExifInterface.TAG_DATETIME);	    		
	    		if(cameraDate == null)
				{
					long modifyDate = file.lastModified();//get the last modified date
					Date date = new Date(modifyDate);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
					//change the date format to yyyy-MM-dd HH.mm.ss to make uploaded file name 
					cameraDate = formatter.format(date); 
				}
				else
				{
					// A capture time that still fails to parse falls back to the file's
					// modification time, so the name is always date based when renaming applies.
					try
					{
						//  normalize the date separators before parsing
						cameraDate = cameraDate.replace("/", ":");
						cameraDate = cameraDate.replace("-", ":");
						SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						Date date = format.parse(cameraDate);
						format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
						cameraDate = format.format(date);  //make date be yyyy-MM-dd HH.mm.ss
					}
					catch(Exception e)
					{
						DebugLog.log(e);
						long modifyDate = file.lastModified();
						Date date = new Date(modifyDate);
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
						cameraDate = formatter.format(date);
					}
				}

				String ext = file.getName().substring(file.getName().lastIndexOf("."));
				String filename = file.getName();
				
				// QGenie servers read a separate keep-original-name preference; a value of 0 in
				// the preference that applies selects the date-based name.
				if(mServer.isQGenie())
				{
					if(mTaskManager.getContext().getSharedPreferences(
		        			"qfile_preferences", Context.MODE_PRIVATE)
							.getInt("qgenie_photo_upload_use_original_filename", 0) == 0)
		    		{
						filename = cameraDate + ext;
		    		}
				}
				else{
					if(mTaskManager.getContext().getSharedPreferences(
		        			"qfile_preferences", Context.MODE_PRIVATE)
							.getInt("photo_upload_use_original_filename", 0) == 0)
					{
						filename = cameraDate + ext;
					}
				}
								
				//  record the uploaded file name per server and avoid name collisions
				if(mUploadedFileNameMap != null)
				{
					// Collision example: the map holds IMG_1.jpg mapped to D.jpg, and IMG_2.jpg
					// also computes D.jpg, so it becomes D-1.jpg, or D-2.jpg if that is taken too,
					// within 100 tries. A local name already present as a key is never renamed,
					// and when the name is free the loop only counts down.
					int limitedtime = 100;
					int index = 1;
					HashMap<String, String> fileNameMap = mUploadedFileNameMap.get(mServer.getID());				
					if(fileNameMap != null)
					{
						do
						{
							if(fileNameMap.containsValue(filename) && !fileNameMap.containsKey(file.getName()))
							{
								filename = cameraDate+"-"+String.valueOf(index)+ext;
								index++;
								if(!fileNameMap.containsValue(filename))
									break;
							}
						}while(--limitedtime > 0);
					}
					else 
					{
						fileNameMap = new HashMap<String, String>();
					}
					fileNameMap.put(file.getName(), filename);
					mUploadedFileNameMap.put(mServer.getID(), fileNameMap);
				}
					
				// The header is measured in UTF-8 bytes, so Content-Length stays exact for
				// non-ASCII file names.
				mRequestHeader = 
				twoHyphens + BOUNDARY + lineEnd +
				"Content-Disposition: form-data;name=\"uploadfile\";filename=\"" + filename + "\"" + lineEnd +
				"Content-Type: application/x-www-form-urlencoded" + lineEnd + lineEnd;

				mRequestTailer = lineEnd + twoHyphens + BOUNDARY + twoHyphens + lineEnd;
	    	}
			catch(Exception e) 
			{
				DebugLog.log(e);
			}
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException 
		{
			// Opens a new stream on each call; writeTo opens its own stream.
			return new FileInputStream(mFile);
		}

		/**
		 * Header bytes plus file size plus the 13-byte tailer; a 120-byte header and a 5000-byte
		 * file give 5133. Returns -1 if the header was never built.
		 */
		@Override
		public long getContentLength()
		{
		    long contentLen = -1;
			try
			{
				int headerlen = mRequestHeader.getBytes("UTF-8").length;
				int tailerlen = mRequestTailer.length();
				contentLen = (headerlen + mFile.length() + tailerlen);
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			return contentLen;
			
		}

		/**
		 * Reported as not repeatable, so HttpClient does not replay this body on its own.
		 */
		public boolean isRepeatable()
		{
			return false;
		}

		public boolean isStreaming()
		{
			return false;
		}	 

		/**
		 * Writes the header, the file in 4096-byte reads, then the tailer. After each read it
		 * updates the task's transferred count and average speed and publishes the speed through
		 * CommonResource. Stops early on cancel, end of file, or once the count reaches the total,
		 * and closes both streams in the finally block.
		 */
		public void writeTo(OutputStream outstream) throws IOException
		{
			if (outstream == null)
			{
				throw new IllegalArgumentException("Output stream may not be null");
			}
			InputStream instream = new FileInputStream(mFile);
			try {
				long instartTime = SystemClock.uptimeMillis();
				int inputcount = 1;
				int bufferSize = 4096;
				byte[] tmpBuffer = new byte[bufferSize];
				int readdate;
				outstream.write(mRequestHeader.getBytes("UTF-8"));
				while(!mCancel){
				    readdate = instream.read(tmpBuffer);				    
				    if(readdate == -1 || mTransferedFileLengthInBytes >= mTotalFileLengthInBytes)
				    {
				    	break;
				    }				             
		            inputcount++;
		            if(inputcount%100==0)
		            {
		            	System.gc();
		            }
		            outstream.write(tmpBuffer, 0, readdate);						
					mTransferedFileLengthInBytes += readdate;					
					// Speed example: 1 MiB sent 4 seconds after writeTo began gives 1048576 / 4 =
					// 262144 bytes per second.
					float elapseTimeInSeconds = (float)((SystemClock.uptimeMillis() - instartTime) / 1000.0);
					mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
					CommonResource.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);
		         }               
				outstream.write(mRequestTailer.getBytes());
				outstream.flush();
			} 
			finally 
			{
				outstream.close();
				instream.close();
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException 
		{
			return super.clone();
		}

	}
	
	/**
	 * Request body for a chunked_upload call: a Filename field whose value is the name prefixed
	 * with a backslash, then a Filedata part carrying the file from the current offset to the end,
	 * then the closing boundary. Naming and the shared name map work as in UploadFileEntity.
	 */
	class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable
	{
		private String mRequestHeader;
		private String mRequestTailer;
		private File mFile;

		public ChunkedUploadFileEntity(File file, String mime)
		{
			
			try
			{
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String BOUNDARY = "*****";

				mFile = file;
				setContentType(mime);
				ExifInterface exif = null;
				  
				try{
	    			exif = new ExifInterface(file.getPath());
	            }catch(IOException e)
	            {
	            	DebugLog.log(e);
	            }
	    		
	    		String cameraDate = exif.getAttribute(ExifInterface.TAG_DATETIME);	    		
	    		if(cameraDate == null)
				{
					long modifyDate = file.lastModified();
					Date date = new Date(modifyDate);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());

					cameraDate = formatter.format(date); 	    			
				}
				else
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					Date date = format.parse(cameraDate);
					format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
					cameraDate = format.format(date);  
				}

				String ext = file.getName().substring(file.getName().lastIndexOf("."));
				String filename = file.getName();
				
				if(mServer.isQGenie())
				{
					if(mTaskManager.getContext().getSharedPreferences(
		        			"qfile_preferences", Context.MODE_PRIVATE)
							.getInt("qgenie_photo_upload_use_original_filename", 0) == 0)
		    		{
						filename = cameraDate + ext;
		    		}
				}
				else{
					if(mTaskManager.getContext().getSharedPreferences(
		        			"qfile_preferences", Context.MODE_PRIVATE)
							.getInt("photo_upload_use_original_filename", 0) == 0)
					{
						filename = cameraDate + ext;
					}
				}
				
				//  record the uploaded file name per server and avoid name collisions
				if(mUploadedFileNameMap != null)
				{
					int limitedtime = 100;
					int index = 1;
					HashMap<String, String> fileNameMap = mUploadedFileNameMap.get(mServer.getID());				
					if(fileNameMap != null)
					{
						do
						{
							if(fileNameMap.containsValue(filename) && !fileNameMap.containsKey(file.getName()))
							{
								filename = cameraDate+"-"+String.valueOf(index)+ext;
								index++;
								if(!fileNameMap.containsValue(filename))
									break;
							}
						}while(--limitedtime > 0);
					}
					else 
					{
						fileNameMap = new HashMap<String, String>();
					}
					fileNameMap.put(file.getName(), filename);
					mUploadedFileNameMap.put(mServer.getID(), fileNameMap);
				}
							
				mRequestHeader = 
				twoHyphens + BOUNDARY + lineEnd +
				"Content-Disposition: form-data; name=\"Filename\"" + lineEnd +
				lineEnd +
				"\\" + filename + lineEnd +
				twoHyphens + BOUNDARY + lineEnd +
				"Content-Disposition: form-data; name=\"Filedata\"; " +
				"filename=\"" + filename + "\"" + lineEnd +
				"Content-Type: application/octet-stream" + lineEnd + lineEnd;

				mRequestTailer = lineEnd + twoHyphens + BOUNDARY + twoHyphens + lineEnd;
				
	    	}
			catch(Exception e) 
			{
				DebugLog.log(e);
			}
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException 
		{
			return new FileInputStream(mFile);
		}

		/**
		 * Only the remaining part of the file counts: a 200-byte header, a 10000-byte file, an
		 * offset of 4000 and the 13-byte tailer give 6213. It reads the offset at call time, so it
		 * is correct only before writeTo starts advancing it.
		 */
		@Override
		public long getContentLength()
		{
		    long contentLen = -1;
			try
			{
				int headerlen = mRequestHeader.getBytes("UTF-8").length;
				int tailerlen = mRequestTailer.length();
				contentLen = (headerlen + mFile.length() - mTransferedFileLengthInBytes + tailerlen);
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			return contentLen;
			
		}

		public boolean isRepeatable()
		{
			return false;
		}

		public boolean isStreaming()
		{
			return false;
		}	 

		public void writeTo(OutputStream outstream) throws IOException
		{
			if (outstream == null)
			{
				throw new IllegalArgumentException("Output stream may not be null");
			}
			InputStream instream = new FileInputStream(mFile);
			try {
				long instartTime = SystemClock.uptimeMillis();
				int inputcount = 1;
				int bufferSize = 4096;
				byte[] tmpBuffer = new byte[bufferSize];
				int readdate;
				outstream.write(mRequestHeader.getBytes("UTF-8"));
				RandomAccessFile tempUploadRandomAccessFile =null;
				// The bytes come from this RandomAccessFile, because it can seek to the resume
				// offset.
				tempUploadRandomAccessFile =new RandomAccessFile(mFile,"r");
				//  resume from the offset already on the server
				tempUploadRandomAccessFile.seek(mTransferedFileLengthInBytes);
				while(!mCancel){
				    readdate = tempUploadRandomAccessFile.read(tmpBuffer);	
				    
				    if(readdate == -1 || mTransferedFileLengthInBytes >= mTotalFileLengthInBytes){
				    	break;
				    }				             
		            inputcount++;
		            if(inputcount%100==0)
		            {
		            	System.gc();
		            }
		            outstream.write(tmpBuffer, 0, readdate);						
					// The count starts at the resume offset, so the speed computed below also
					// includes bytes sent in earlier attempts.
					mTransferedFileLengthInBytes += readdate;					
					float elapseTimeInSeconds = (float)((SystemClock.uptimeMillis() - instartTime) / 1000.0);
					mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
					CommonResource.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);
	    
		         }                
				tempUploadRandomAccessFile.close();				
				outstream.write(mRequestTailer.getBytes());				
				outstream.flush();
			} 
			finally 
			{
				outstream.close();
				instream.close();
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException 
		{
			return super.clone();
		}

	}
}
