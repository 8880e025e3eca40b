/*
 * Runs a process-wide download queue for files on remote servers, persists it in a local database
 * and reports progress to bound clients. All queue state is static and shared across service
 * instances: mDownloadList holds the items in insertion order, mFileItemToTaskMap links each item
 * to its QfileDownloadTask, and two active maps track submitted tasks and their futures. On
 * create, an INIT message on a dedicated handler thread builds a one-thread pool, starts a manager
 * thread and reloads saved tasks. The manager thread sleeps on mManageThreadLock until
 * notifyTaskManagerThread() wakes it, then submits the oldest waiting item. Finished tasks report
 * back through update(), which records the status, saves it and wakes the manager thread again.
 * Bulk actions are posted to a second handler thread and guarded by a busy flag.
 */
package com.zendavel.qfilehd.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.common.policy.TransferPolicy;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.SummaryInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements Observer so that each QfileDownloadTask created in addDownloadItem can report its
 * finished result through update().
 */
public class DownloadService extends Service implements Observer  {

	public static final int 	        DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT   = 1;
	/**
	 * Worker count of the pool built on INIT; manageDownloadQueue also starts nothing while any
	 * task is active, so queued downloads run one after another.
	 */
	public static final int 	        DEFAULT_THREAD_POOL_SIZE 	            = 1;
	/**
	 * Message codes understood by mHandler: INIT rebuilds the pool and manager thread and reloads
	 * saved tasks, DEINIT tears them down and clears the in-memory queue.
	 */
	public static final int 	        INIT 		                            = 0;
	public static final int 	        DEINIT 		                            = 1;
	
	//Status handler
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS                =0;
	private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS          =1;
	private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS    =2;
	private static final int STATUS_STOP_ALL_TASKS                             =3;
	private static final int STATUS_PAUSE_ALL_TASKS							  =4;
	private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS                 =5;
	private static final int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY=6;
	private static final int STATUS_REMOVE_ALL_TASKS						   =7;
	private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS     =8;
	/**
	 * The only status message with a payload: the Server whose tasks are removed travels in
	 * msg.obj, and a null server is ignored by the handler.
	 */
	private static final int STATUS_REMOVE_ALL_SERVER_TASKS                    =9;
	private static final int STATUS_CANCEL_ALL_RUNNING_TASKS                   =10;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G       =11;
	
	/**
	 * Monitor the manager thread waits on; notifyTaskManagerThread() sets mManageThreadNotified
	 * under this lock so that a wake-up sent while the thread is busy is not lost.
	 */
	private static volatile Object                      mManageThreadLock               = new Object();
	private static boolean                              mManageThreadNotified           = false;
	/**
	 * Built on each INIT and shut down with shutdownNow() on DEINIT; every download task is
	 * submitted here.
	 */
	private static ThreadPoolExecutor                   mThreadPool                     = null;    
	
	/**
	 * Every queued FileItem in insertion order, including finished ones until they are removed;
	 * copy-on-write so the manager thread, handler threads and UI callers can iterate snapshots
	 * while others add or remove. It is a raw list, so every read casts to FileItem.
	 */
	private static CopyOnWriteArrayList                 mDownloadList                   = new CopyOnWriteArrayList( new ArrayList() );
	/**
	 * Maps each queued item to its task; lookups use the FileItem object as key, so they depend on
	 * FileItem's equals and hashCode. Items whose key is missing here are skipped by most scans
	 * below.
	 */
	private static ConcurrentHashMap<FileItem, QfileDownloadTask>   mFileItemToTaskMap  = new ConcurrentHashMap<FileItem, QfileDownloadTask>();			
	/**
	 * Items whose task has been submitted and not yet finished, cancelled or removed; while this
	 * map is non-empty manageDownloadQueue starts nothing new.
	 */
	private static ConcurrentHashMap<FileItem, QfileDownloadTask>   mActiveTaskMap      = new ConcurrentHashMap<FileItem, QfileDownloadTask>();
	/**
	 * Future of each submitted task, kept so cancel(true) can interrupt the worker thread running
	 * it.
	 */
	private static ConcurrentHashMap<QfileDownloadTask, Future<QfileTaskResult>>  mActiveFutureTaskMap 	= new ConcurrentHashMap<QfileDownloadTask, Future<QfileTaskResult>>();		

	private static Thread                               mProcessDownloadListThread      = null;
	public static int                                   NF_ID                           = 2;
	/**
	 * Counters recomputed by notificationInfo() on each refresh and read by
	 * getDownloadStatusInfo() and isWorking().
	 */
	private static int                                  mTotal                          = 0;
	private static int                                  mCompleted                      = 0;
	private static int                                  mFailed                         = 0;
	private static int                                  mWaiting                        = 0;
	private static int                                  mIncomplete                     = 0;
	private static float                                mTransferRate                   = 0;
	
	/**
	 * Index into TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS choosing the
	 * current auto-retry wait; reset to 0 whenever an item is added.
	 */
	private static int                                  mRetryThresholdIndex            = 0;
	/**
	 * False while INIT runs and after DEINIT; the manager thread skips queue processing and
	 * notificationInfo skips the system notification until it is true.
	 */
	private static boolean                              mIsInitialized                  = false;
	private static boolean                              mShowNotification               = false;
	/**
	 * Set by stopCurrentRunningTaskAndThread to keep the manager thread from starting tasks;
	 * cleared by INIT, DEINIT and startAllIncompletedNotStopTasksAndThread.
	 */
	private static boolean                              mIsAppPauseThread               = false;
	
	/**
	 * Thread and handler for INIT and DEINIT; static, so they outlive one service instance.
	 */
	private static HandlerThread                        mHandlerThread                  = null;
	private static Handler                              mHandler                        = null;	
	
	/**
	 * Thread and handler for the bulk status actions, so callers of the public bulk methods return
	 * without waiting for the work.
	 */
	private static HandlerThread                        mStatusHandlerThread            = null;
	private static Handler                              mStatusHandler                  = null;
	
	
	private final IBinder                               mBinder                         = new DownloadServiceBinder();
	/**
	 * Uptime in milliseconds when the queue last had waiting work or a retry last fired;
	 * manageDownloadQueue measures the auto-retry wait from here.
	 */
	private long                                        mAutoRetryStartPeriod           = SystemClock.uptimeMillis();  
	private Context                                     mAppContext                     = null;	
	public boolean                                      isDownloading                   = false;
	private PendingIntent                               mContent                        = null;
	/**
	 * Busy flag shared by the bulk actions: each sets it false while running, and a call that
	 * finds it false returns at once without doing anything, so an overlapping request is dropped
	 * rather than queued.
	 */
	private boolean                                     mPrevoiusActionCompleted        = true;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating
     * without a ConcurrentModificationException.
     */
    private List<OnDownloadTransferListener> mOnDownloadTransferListenerList           = new CopyOnWriteArrayList<OnDownloadTransferListener>();
	/**
	 * Formats the current local time as a fixed-width string with the most significant field
	 * first; insert and complete times are sorted as strings by the comparators, so this layout
	 * makes string order match time order.
	 */
	private String getDateTimeNow()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return formatter.format(date);
	}
	
	/**
	 * Sets up both handler threads and sends INIT; the handlers are created only if null, and
	 * onDestroy nulls them, so each new instance builds handlers bound to itself.
	 */
	@Override
	public void onCreate (){
		DebugLog.log("onCreate() called");
		super.onCreate();
		// Application context handed to every task created by addDownloadItem.
		mAppContext = getApplicationContext();
		try {					
			// The handler threads and all state are static, so the threads are created once per
			// process and shared by every instance of this service. The handlers are rebuilt for
			// each instance, so their messages reach the current one. INIT is still sent on each
			// onCreate and rebuilds the pool and the manager thread.
			if( mHandler == null ){
				if( mHandlerThread == null ){
					mHandlerThread = new HandlerThread( "DownloadServiceHandlerThread" );
					mHandlerThread.start();
				}
				
				mHandler = new Handler( mHandlerThread.getLooper() ){
					@Override
					public void handleMessage( Message msg ){
						switch( msg.what ){
						case INIT:
							// Keeps the manager thread from processing the queue while the pool
							// and list are being rebuilt.
							mIsInitialized                  = false;
							
							try{
								mThreadPool                 = (ThreadPoolExecutor)Executors.newFixedThreadPool( DEFAULT_THREAD_POOL_SIZE );
								// The new manager thread first finds mIsInitialized false, skips
								// the queue and waits; the notify at the end of INIT lets it run
								// its first pass.
								mProcessDownloadListThread  = new Thread( ManageThreadPoolRunnable );
								mProcessDownloadListThread.start();	
								DownloadDatabaseManager sqliteDownloadlistDB = new DownloadDatabaseManager( DownloadService.this );
								// Reloads every saved task so the queue survives process restarts.
								ArrayList<QfileDownloadTask> taskList = sqliteDownloadlistDB.queryAll( DownloadService.this );

								sqliteDownloadlistDB.close();										
						
								// Re-adds each saved task through the int overload, which writes
								// nothing to the database and keeps the stored insert time and
								// policies.
								for( final QfileDownloadTask task:taskList ) {	
									addDownloadItem(task.getServer(), task.getFileItem(), task.getFileItem().getPath(), task.getNetworkPolicy(), task.getOverwritePolicy());
								}
								mShowNotification           = true;								
							}catch( Exception e ){
								DebugLog.log( e );
							}		
							// Set even when loading threw, so the queue still runs with whatever
							// items were added before the failure.
							mIsInitialized                  = true;
							mIsAppPauseThread				= false;
							notifyTaskManagerThread();
							break;
						case DEINIT:
							try {
								mIsInitialized	= false;
								mShowNotification   = false;
								mIsAppPauseThread = false;
								// Interrupting the manager thread makes its wait() throw, which
								// ends its loop; shutdownNow() likewise interrupts a running
								// download.
								mProcessDownloadListThread.interrupt();
								mProcessDownloadListThread = null;
								mThreadPool.shutdownNow();															
								
								mDownloadList.clear();
								mFileItemToTaskMap.clear();
								mActiveFutureTaskMap.clear();  
								// Must run before mActiveTaskMap.clear(), because it walks that
								// map to detach the rate listener from each active task.
								resetDownloadTaskListener();
								mActiveTaskMap.clear();														
							} catch (Exception e) {
								DebugLog.log( e );
							}		
							break;										
						}
					}					
				};		
			}				
			
			// Sent on every onCreate, even when the handler already existed, so each instance gets
			// a fresh pool and manager thread.
			if( (mHandler != null) && (mHandlerThread != null) )
				mHandler.sendEmptyMessage( INIT );
			
			if( mStatusHandler == null ){
				if( mStatusHandlerThread == null ){
					mStatusHandlerThread = new HandlerThread( "DownloadServiceStatusHandlerThread" );
					mStatusHandlerThread.start();
				}
				
				mStatusHandler = new Handler( mStatusHandlerThread.getLooper() ){
					@Override
					public void handleMessage( Message msg ){
						DebugLog.log("Status Handler: " + msg.what);
						switch( msg.what ){
						case STATUS_START_ALL_INCOMPLETED_TASKS:							
							actionStartAllIncompletedTasks();					
							break;
						case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:							
							actionStartAllOverwriteSkippedTasks();
							break;																	
						case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:							
							actionStartAllIncompletedWifiPausedTasks();
							break;	
						case STATUS_STOP_ALL_TASKS:
							actionStopAllTasks();
							break;
						case STATUS_PAUSE_ALL_TASKS:
							actionPauseAllTasks();
							break;
						case STATUS_REMOVE_ALL_COMPLETED_TASKS:
							actionRemoveAllCompletedTasks();
							break;
						case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
							changeAllIncompletedTaskPolicy();
							break;		
						case STATUS_REMOVE_ALL_TASKS:
							actionRemoveAllTasks();
							break;
						case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
							actionStartAllIncompleteAndSkippedTasks();
							break;
						case STATUS_REMOVE_ALL_SERVER_TASKS:
						{
							// The Server comes from removeAllServerTasks; a null object skips the
							// removal.
							Server serverObj =(Server)msg.obj;
							if( serverObj != null ){
								actionRemoveAllServerTasks( serverObj );
							}
						}
							break;
						case STATUS_CANCEL_ALL_RUNNING_TASKS:
							actionCancelAllRunningTasks();
							break;
						case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
							actionStartAllIncompletedTasksForce3G();
							break;
						}
					}					
				};
			}	
			
		} catch( Exception e ){
			DebugLog.log(e);
		}		
	}
	
	/**
	 * Cancels any pending retry wake-up and queues DEINIT, then nulls both handlers so the public
	 * bulk methods fall back to running inline on the caller's thread; the handler threads
	 * themselves are not quit and are reused by the next onCreate.
	 */
	@Override
	public void onDestroy(){
		DebugLog.log("onDestroy() called");
		if( mHandler != null ){
			mHandler.removeCallbacks( NotifyManageThreadRunnable );
		}
		
		if( (mHandler != null) && (mHandlerThread != null) )
			mHandler.sendEmptyMessage( DEINIT );
		mHandler = null;
		mStatusHandler = null;

		super.onDestroy();		
	}
	
	@Override
	public IBinder onBind( Intent intent ){		
		return mBinder;
	}
	
	@Override
	public void onRebind( Intent intent ){
		DebugLog.log("onRebind() called");
		super.onRebind( intent );		
	}
	
	@Override
	public void onStart( Intent intent, int startId ){
		DebugLog.log("onStart() called");
		super.onStart( intent, startId );
	}
	
	@Override 
	public int onStartCommand( Intent intent, int flags, int startId ){
		DebugLog.log("onStartCommand() called");
		return super.onStartCommand(intent, flags, startId );
	}
	
	@Override
	public boolean onUnbind( Intent intent ){
		DebugLog.log("onUnbind() called");
		return super.onUnbind( intent );
	}
	
	public void setShowNotification( boolean notify ){
		mShowNotification               = notify;
	}
	
	private final Runnable ManageThreadPoolRunnable = new Runnable() {
		public void run() {
			try {
				// Runs until an exception leaves the loop, such as the InterruptedException thrown
				// by wait() after DEINIT interrupts this thread.
				while( true ) {										
					// Skips the queue before INIT finishes and while
					// stopCurrentRunningTaskAndThread has paused starting new tasks, but still
					// waits for the next wake-up.
					if( mIsInitialized && !mIsAppPauseThread )
						manageDownloadQueue();				
					
					synchronized( mManageThreadLock ){							
						DebugLog.log("mManageThreadLock.wait(): " + mManageThreadLock);
						// A notifyAll() that arrives while manageDownloadQueue is running sets
						// mManageThreadNotified, so the loop runs again instead of waiting.
						if( !mManageThreadNotified )
							mManageThreadLock.wait();
						// Cleared after each wake so the next pass blocks until another notify
						// arrives.
						mManageThreadNotified = false;
					}
				}

			} catch (Exception e) {
				DebugLog.log(e);
			} 
		}
    };
	
    /**
     * Wakes the manager thread for one more pass; if the thread is busy rather than waiting, the
     * flag makes it loop again instead of sleeping.
     */
    public void notifyTaskManagerThread() {
		synchronized( mManageThreadLock ){					
			DebugLog.log("mManageThreadLock.notifyAll(): " + mManageThreadLock);
			mManageThreadNotified = true;
			mManageThreadLock.notifyAll();												
		}
	}
    
    /**
     * Posted with a delay by manageDownloadQueue as the auto-retry timer; each queue pass and
     * onDestroy remove it first, so only one is pending at a time.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable() {
		public void run() {
			try{
				notifyTaskManagerThread();								
			} catch( Exception e ){
				DebugLog.log( e );
			}			
		}
	};
	
	public class MyBinder extends Binder {
    	public DownloadService getService(){
            return DownloadService.this;
        }
    }
	
	/**
	 * Returned by onBind, so a bound client can call the public methods of the running service
	 * directly.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService(){
			return DownloadService.this;
		}
	}
	
	/**
	 * True while any item is neither DONE_SUCCESS nor SKIPPED, judged from the counts of the last
	 * notificationInfo() refresh.
	 */
	public synchronized boolean isWorking(){
		return mIncomplete > 0;
	}

	
	/**
	 * Orders FileItems by completion time string, case-insensitively; a null time counts as empty
	 * and sorts first, and if either item is null both sides compare as empty, giving 0.
	 */
	private class CompleteTimeComparator implements Comparator<Object>
	{  
		public int compare(Object arg0, Object arg1)
		{  
			FileItem it1 = (FileItem)arg0;
			FileItem it2 = (FileItem)arg1;
			String s1 = "";
			String s2 = "";
			if( (it1 != null) && (it2 != null) )
			{
				s1 = it1.getCompleteTime();
				if( s1 == null )
					s1 = "";
				s2 = it2.getCompleteTime();
				if( s2 == null )
					s2 = "";
			}
			return s1.toLowerCase().compareTo( s2.toLowerCase() );
		}  
	} 	
	
	/**
	 * Same ordering by insert time; getFirstWaitingItem relies on it to start the oldest waiting
	 * item first.
	 */
	private class InsertTimeComparator implements Comparator<Object>
	{  
		public int compare(Object arg0, Object arg1)
		{  
			FileItem it1 = (FileItem)arg0;
			FileItem it2 = (FileItem)arg1;
			String s1 = "";
			String s2 = "";
			if( (it1 != null) && (it2 != null) )
			{
				s1 = it1.getInsertTime();
				if( s1 == null )
					s1 = "";
				s2 = it2.getInsertTime();
				if( s2 == null )
					s2 = "";
			}
			return s1.toLowerCase().compareTo( s2.toLowerCase() );
		}  
	} 
	
	/**
	 * Builds the list shown to the user: a header item with list type 1, unfinished items by
	 * insert time, then a header with list type 2 and finished items (DONE_SUCCESS or SKIPPED) by
	 * completion time. Each header appears only when its group is non-empty, and items without a
	 * task are left out. For waiting A, downloading C and succeeded B the result has five entries:
	 * header 1, A and C, header 2, B. It also rewrites transferred bytes, to the full length for
	 * successes and to 0 for skips.
	 */
	public ArrayList<FileItem> getDownloadList(){
		
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		
		if( (mDownloadList != null) && (mDownloadList.size() > 0) ){				
			
			ArrayList<FileItem> completedItemList = new ArrayList<FileItem>();
			ArrayList<FileItem> incompleteItemList = new ArrayList<FileItem>();
			
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();		
				
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );
				if( task != null ){
					if( fileItem.mTransferStatus == FileItem.DONE_SUCCESS ){
						task.setTransferedFileLengthInBytes( task.getTotalFileLengthBytes() );
						completedItemList.add( fileItem );
					} else if( fileItem.mTransferStatus == FileItem.SKIPPED ){
						task.setTransferedFileLengthInBytes( 0L );
						completedItemList.add( fileItem );
					} else {
						incompleteItemList.add( fileItem );
					}	
				}												
			}
			
	        Collections.sort( incompleteItemList, new InsertTimeComparator() );
	        Collections.sort( completedItemList, new CompleteTimeComparator() );
	        
	        if( incompleteItemList.size() > 0 ){
	        	FileItem incompleteHeaderItem = new FileItem();
	        	incompleteHeaderItem.setListType( 1 );
	        	resultList.add( incompleteHeaderItem );	        	
	        }
	        resultList.addAll( incompleteItemList );
	        
	        if( completedItemList.size() > 0 ){
	        	FileItem completedHeaderTask = new FileItem();
	        	completedHeaderTask.setListType( 2 );
	        	resultList.add( completedHeaderTask );	        	
	        }
			resultList.addAll( completedItemList );			
		}
		
		return resultList;
	}

	/**
	 * True when any queued item with a task belongs to a server whose ID equals the given one; the
	 * comparison calls equals on the task server's ID.
	 */
	public synchronized boolean hasTasks( Server server ){
		
		if( (server != null) && (mDownloadList.size() > 0) ){
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );
				if( task != null  ){
					Server taskServer = task.getServer();
					if( (taskServer != null) && (taskServer.getID().equals( server.getID() )) )
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Detects a duplicate by equal time, name, download destination and target path rather than by
	 * object identity, so a new FileItem for the same remote file is still found.
	 */
	public synchronized boolean isInDownloadList( FileItem item )
	{
		if( mDownloadList.size() > 0 ){
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem tmpFileItem = (FileItem)itr.next();
				if( tmpFileItem.getTime().equals( item.getTime() ) && 
					tmpFileItem.getName().equals( item.getName() ) && 
					tmpFileItem.getDownloadDestPath().equals( item.getDownloadDestPath() ) && 
					tmpFileItem.getTargetPath().equals( item.getTargetPath() ) 
					)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * One pass of the manager thread. It returns when the list is empty or a task is active;
	 * otherwise it submits the oldest WAITING item. With none waiting, it handles auto-retry: if
	 * the network is up and something is unfinished, then once the idle time passes the current
	 * threshold all failed items go back to WAITING and the threshold index moves on; a delayed
	 * wake-up is posted either way.
	 */
	public synchronized void manageDownloadQueue() {
		if( mDownloadList.size() <= 0 )
			return;

		DebugLog.log("mThreadPool.getActiveCount(): " + mThreadPool.getActiveCount());
		DebugLog.log("mThreadPool.getQueue().size(): " + mThreadPool.getQueue().size());
		DebugLog.log("mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size());
		DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());

		// Enforces one download at a time through this path; update() removes the finished task
		// from the map and wakes the thread to start the next.
		if( mActiveTaskMap.size() >= 1 )
			return;

		boolean doDownload            = true;
		FileItem waitingItem          = getFirstWaitingItem();  

		// Drops any pending retry wake-up so that at most one is queued after this pass.
		if( mHandler != null ){
			mHandler.removeCallbacks( NotifyManageThreadRunnable );
		}

		if( waitingItem == null ){
			doDownload = false;
			long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
			// Idle time in seconds as a float, e.g. 45500 ms since the last start gives 45.5.
			float elapseTimeInSeconds = ( autoRetryCurrentPeriod - mAutoRetryStartPeriod )/(float)1000;

			// No delayed wake-up is posted when the network is down or every item is succeeded,
			// stopped or skipped, so the thread sleeps until some other call notifies it.
			if( NetworkCheck.networkIsAvailable( this ) &&
					!areAllItemsDownloaded() ){
				if( elapseTimeInSeconds >  TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] ){
					// Puts failed items back in the queue; the delayed wake-up below then finds
					// them waiting and starts the oldest.
					resetAllFailedTaskToWaiting(); 
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
					// Moves to the next, presumably longer, wait until the last table entry is
					// reached, after which every later retry uses that last entry.
					if( mRetryThresholdIndex < (TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length-1) )
						mRetryThresholdIndex++;
				}

				if( mHandler != null ){
					// The threshold, possibly just advanced, is in seconds and is turned into
					// milliseconds for the delay.
					mHandler.postDelayed( NotifyManageThreadRunnable, 
							TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000 );
				}
			}
		} else {
			// There is work, so the idle clock restarts; retry waits count only from when the
			// queue last ran dry.
			mAutoRetryStartPeriod = SystemClock.uptimeMillis();
		}

		if( doDownload ){
			QfileDownloadTask task = mFileItemToTaskMap.get( waitingItem );
			if( task != null ){
				// Records the future and the active entry so the item can be cancelled and so
				// later passes see a task running, then attaches the rate listener.
				Future<QfileTaskResult> newFuture = mThreadPool.submit( task );
				mActiveFutureTaskMap.put( task, newFuture );
				mActiveTaskMap.put( waitingItem, task );
				task.setOnDownloadTaskListener( mOnDownloadTaskListener );
			}
		}	
	}
	
	
	/**
	 * Combines the counts from the last refresh with the speed of the first active task that
	 * reports a positive average speed, or 0 if none does.
	 */
	public SummaryInfo getDownloadStatusInfo(){
		
		mTransferRate = 0;
		if( mActiveTaskMap.size() > 0 ){
			Iterator entries = mActiveTaskMap.entrySet().iterator();
			while( entries.hasNext() ){
			    Map.Entry entry = (Map.Entry)entries.next();
			    QfileDownloadTask task = (QfileDownloadTask)entry.getValue();
			    if( (task != null) && (task.getAverageSpeed() > 0) ){
			    	mTransferRate = task.getAverageSpeed();
			    	break;
			    }
			}
		}
		
		return new SummaryInfo( Integer.toString( mTotal ), Integer.toString( mCompleted ), Integer.toString( mFailed ), Integer.toString( mIncomplete ), Float.toString( mTransferRate ) );
	}
	
	/**
	 * Returns the WAITING item with the earliest insert time among those that have a task, or null
	 * when there is none.
	 */
	private FileItem getFirstWaitingItem(){
		
		FileItem item = null;
		if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
			
			ArrayList<FileItem> waitingItemList = new ArrayList<FileItem>();
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );
				
				if( (task != null) && (fileItem.mTransferStatus == FileItem.WAITING) ){
					task.setTransferedFileLengthInBytes( task.getTransferedFileLengthInBytes() );
					waitingItemList.add( fileItem );
				}
			}
			
	        Collections.sort( waitingItemList, new InsertTimeComparator() );
			if( waitingItemList.size() > 0 )
				item = waitingItemList.get( 0 );			
		}
		
		return item;		
	}
	
	/**
	 * True when every item with a task is DONE_SUCCESS, STOPPED or SKIPPED; an empty list also
	 * gives true. Waiting, downloading, failed and Wi-Fi-paused items keep auto-retry alive.
	 */
	private boolean areAllItemsDownloaded(){
		
		if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();
				if( (mFileItemToTaskMap.get( fileItem ) != null) && 
						(fileItem.mTransferStatus != FileItem.DONE_SUCCESS) &&
						(fileItem.mTransferStatus != FileItem.STOPPED) &&
						(fileItem.mTransferStatus != FileItem.SKIPPED) ){
					DebugLog.log("fileItem.mTransferStatus: " + fileItem.mTransferStatus);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Only the three failure statuses are retried; DONE_FAILED_WIFI_ONLY and STOPPED items stay as
	 * they are.
	 */
	private void resetAllFailedTaskToWaiting(){
		
		Iterator itr = mDownloadList.listIterator();
		while( itr.hasNext() ){
			FileItem item = (FileItem)itr.next();
			if( (item.mTransferStatus == FileItem.DONE_FAILED) || 
					(item.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE) ||
					(item.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE) ){
				item.mTransferStatus = FileItem.WAITING;
			}
		}	
	}
	
	
	/**
	 * Entry point for a new download: reads the preferences, where wifi_only equal to 1 gives
	 * network policy 1 and download_rule equal to 1 gives overwrite policy 1, and any other value
	 * gives 0. It then stamps the insert time so the item queues behind older ones.
	 */
	public synchronized void addDownloadItem( Server server, FileItem item, String path, boolean writeToDB ){
		
		int networkPolicy = 0;
		int overwritePolicy = 0;
		
		if( getSharedPreferences( "qfile_preferences", Context.MODE_PRIVATE ).getInt("wifi_only", 0) == 1)
			networkPolicy = 1;
		else
			networkPolicy = 0;
		
		if( getSharedPreferences( "qfile_preferences", Context.MODE_PRIVATE ).getInt("download_rule", 0) == 1)
			overwritePolicy = 1;
		else
			overwritePolicy = 0;
		
		item.setInsertTime( getDateTimeNow() );		
		
		addDownloadItem( server, item, path, networkPolicy, overwritePolicy );
		// Saves the item as a new database row only when asked, without a completion time.
		if( writeToDB )
			writeFileInfoIntoDB( server, item, false, networkPolicy, overwritePolicy );
		
	}
	
	/**
	 * Creates the task for an item, maps it, appends the item and wakes the manager thread. A null
	 * server or item adds nothing but still refreshes counts and wakes the thread. Adding the same
	 * item twice appends it again and replaces its map entry.
	 */
	public synchronized void addDownloadItem( Server server, FileItem item, String path, int networkPolicy, int overwritePolicy ){
		
		if( ( server != null ) && (item != null) ){
			
			DebugLog.log("++++++++");			
			// The same path is stored both as the target path and as the item's path.
			item.setTargetPath( path );			
			QfileDownloadTask newDownloadTask = new QfileDownloadTask();		
			item.setPath( path );			
			newDownloadTask.setServer( new Server( server ) );			
			newDownloadTask.setFileItem( item );			
			newDownloadTask.setContext( mAppContext );			
			newDownloadTask.setNetworkPolicy( networkPolicy );		
			newDownloadTask.setOverwritePolicy( overwritePolicy );			
			// Lets update() receive the task's result when it finishes.
			newDownloadTask.addObserver( this );
			mFileItemToTaskMap.put( item, newDownloadTask );
			
			mDownloadList.add( item );
			DebugLog.log("mDownloadList.size(): " + mDownloadList.size());

			// A new item restarts the auto-retry schedule from its first, shortest table entry.
			mRetryThresholdIndex = 0;
			DebugLog.log("--------");
		}
		
		notificationInfo();	
		notifyTaskManagerThread();	
	}
	
	/**
	 * Takes an item out of the list and task map, deletes its database row using the task's
	 * server, and cancels its download if active. Items not in the list are ignored apart from the
	 * counts refresh.
	 */
	public synchronized void removeItem( FileItem fileItem ){
				
		int position = mDownloadList.indexOf( fileItem );			
		if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
			
			mDownloadList.remove( position );
			DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());
			QfileDownloadTask removeTask = mFileItemToTaskMap.remove( fileItem );
			if( removeTask != null )
				deleteFileInfoFromDB( removeTask.getServer(), fileItem, false );

			DebugLog.log("fileItem: " + fileItem.getName());
			QfileDownloadTask removeActiveTask = mActiveTaskMap.remove( fileItem );
			if( removeActiveTask != null ){						
				removeActiveTask.setOnDownloadTaskListener( null );								
				Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeActiveTask );
				if( removeTaskFuture != null ){
					// The task is told to cancel before its future is cancelled with interruption,
					// which interrupts the worker thread.
					removeActiveTask.cancel();
					removeTaskFuture.cancel(true);
				}
			} else{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}
			
		}			
		notificationInfo();		
	}

	
	/**
	 * Collects matching items first and removes them afterwards, so the removals do not change the
	 * list being scanned; each removeItem call also deletes that item's row.
	 */
	private synchronized void removeAllServerItems( Server server ){
		
		ArrayList<FileItem> removeItemList = new ArrayList<FileItem>(); 
		Iterator itr = mDownloadList.listIterator();
		while( itr.hasNext() ){
			FileItem fileItem = (FileItem)itr.next();
			QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );
			if( task != null ){		
				DebugLog.log("task.getServer().getID(): " + task.getServer().getID());
				DebugLog.log("server.getID(): " + server.getID());
				if( task.getServer().getID().equals( server.getID() ) )
					removeItemList.add( fileItem );				
			}	
		}	
		
		Iterator itr2 = removeItemList.iterator();
		while( itr2.hasNext() ){
			FileItem fileItem = (FileItem)itr2.next();			
			removeItem( fileItem );
		}
		
		notificationInfo();
	}
	
	/**
	 * Cancels every active download and empties the list and active maps; the database is left to
	 * the caller.
	 */
	private synchronized void removeAllItems(){
		 
		Iterator entries = mActiveTaskMap.entrySet().iterator();
		while( entries.hasNext() ){
		    Map.Entry entry = (Map.Entry)entries.next();
		    QfileDownloadTask removeActiveTask = (QfileDownloadTask)entry.getValue();		
			Future<QfileTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove( removeActiveTask );
			if( removeActiveTaskFuture != null ){
				removeActiveTask.cancel();
				removeActiveTaskFuture.cancel(true);				
			}
		}	
		
		resetDownloadTaskListener();
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mDownloadList.clear();
		
		notificationInfo();
	}
	
	public QfileDownloadTask getTask( FileItem item ){
		return (mFileItemToTaskMap != null) ? mFileItemToTaskMap.get( item ) : null;
	}
	
	/**
	 * Restarts one item right away: retry() resets the task, which is then submitted directly.
	 * This bypasses the one-at-a-time check in manageDownloadQueue, so it can run alongside
	 * another active task.
	 */
	public synchronized void startItem( FileItem fileItem ){
		
		int position = mDownloadList.indexOf( fileItem );	
		
		if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
			QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
			if( task != null ){	
				task.retry();
				
				Future<QfileTaskResult> newFuture = mThreadPool.submit( task );
				mActiveFutureTaskMap.put( task, newFuture );
				mActiveTaskMap.put( fileItem, task );
				task.setOnDownloadTaskListener( mOnDownloadTaskListener );
			}

		}		
		notificationInfo();	
		notifyTaskManagerThread();
	}

	
	/**
	 * Like the other public bulk methods, this queues the action on the status thread when that
	 * handler exists and otherwise runs it inline; after onDestroy the handlers are null, so the
	 * work runs on the caller's thread.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY );
		} else {
			changeAllIncompletedTaskPolicy();
		}					
	}
	
	/**
	 * Applies the current download_rule preference to every item that is neither DONE_SUCCESS nor
	 * SKIPPED and saves each one.
	 */
	private void changeAllIncompletedTaskPolicy(){
		
		if( mPrevoiusActionCompleted ){
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			
			int overwritePolicy = 0;			
			if( getSharedPreferences( "qfile_preferences", Context.MODE_PRIVATE ).getInt("download_rule", 0) == 1)
				overwritePolicy = 1;
			else
				overwritePolicy = 0;	

			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
							(fileItem.mTransferStatus != FileItem.SKIPPED) ){
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setOverwritePolicy( overwritePolicy );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
						}
					}
				}
			}
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Moves every unfinished item to a new base folder, keeping the last segment of its old
	 * destination as a per-server folder. An old destination of "/sdcard/Download/NAS1/" splits
	 * into "", "sdcard", "Download" and "NAS1", so with path "/storage/X/" the new destination is
	 * "/storage/X/NAS1/"; path is joined directly, so it needs a trailing slash. Active downloads
	 * are cancelled and progress is reset.
	 */
	public synchronized void changeAllIncompletedTaskDownloadPath( String path, boolean downloadContinue ){
		
		DebugLog.log("changeAllIncompletedTaskDownloadPath()");		
		ArrayList<FileItem> currentDownloadingList = new ArrayList<FileItem>();
		if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
			Iterator itr = mDownloadList.listIterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();		
				if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
						(fileItem.mTransferStatus != FileItem.SKIPPED) ){
					 
					String serverNickName = "";
					String pathArray[] = fileItem.getDownloadDestPath().split("/");
					if( (pathArray != null) && (pathArray.length > 0) ){
						serverNickName = pathArray[ pathArray.length - 1 ];
					}		
					
					if( fileItem.mTransferStatus == FileItem.DOWNLOADING ){
						currentDownloadingList.add( fileItem );
					}
					
					// A downloading item always goes back to WAITING because its task is cancelled
					// below; others are requeued only when downloadContinue is set.
					if( downloadContinue || (fileItem.mTransferStatus == FileItem.DOWNLOADING) )
						fileItem.mTransferStatus = FileItem.WAITING;					   
					
					QfileDownloadTask removeTask = mActiveTaskMap.remove( fileItem );
					mActiveTaskMap.putAll( mActiveTaskMap );
					if( removeTask != null ){
						removeTask.setOnDownloadTaskListener( null );
						Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeTask );
						if( removeTaskFuture != null ){
							removeTask.cancel();
							removeTaskFuture.cancel(true);
						}
					} else{
						DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
					}
					
					QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
					fileItem.setDownloadDestPath( path + serverNickName + "/" );
					if( task != null ){			
						task.setTransferedFileLengthInBytes( 0L );
						task.setAverageSpeed( 0 );
						writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
					}
				}
			}
		}
		
		// If something was downloading, the first such item is restarted at once through
		// startItem, which also refreshes and wakes; otherwise only the refresh and wake-up are
		// done. Without downloadContinue the manager thread is not woken here.
		if( downloadContinue ){
			if( (currentDownloadingList != null) && (currentDownloadingList.size() > 0) ){
				startItem( currentDownloadingList.get(0) );
			}
			else{
				notificationInfo();		
				notifyTaskManagerThread();
			}
		}
	}

	public synchronized void startAllIncompletedTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_START_ALL_INCOMPLETED_TASKS );	
		} else {
			actionStartAllIncompletedTasks();
		}						
	}
	
	/**
	 * Requeues every item that is not DONE_SUCCESS, SKIPPED or DOWNLOADING, including STOPPED and
	 * failed ones, with progress reset, then saves each one and wakes the manager thread.
	 */
	private void actionStartAllIncompletedTasks(){
		
		if( mPrevoiusActionCompleted ){		
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
							(fileItem.mTransferStatus != FileItem.SKIPPED) &&
							(fileItem.mTransferStatus != FileItem.DOWNLOADING) ){
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
						}
					}
				}
			}
	
			notificationInfo();		
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		
	}
	
	/**
	 * Runs inline on the caller's thread and ends the pause set by
	 * stopCurrentRunningTaskAndThread. Unlike actionStartAllIncompletedTasks it leaves STOPPED
	 * items alone but requeues DOWNLOADING ones.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread(){
		
		if( mPrevoiusActionCompleted ){		
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
							(fileItem.mTransferStatus != FileItem.SKIPPED) &&
							(fileItem.mTransferStatus != FileItem.STOPPED) ){
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
						}
					}
				}
			}
	
			notificationInfo();		
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasksForce3G(){
		
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G );	
		} else {
			actionStartAllIncompletedTasksForce3G();
		}				
	}
	
	/**
	 * Same selection as actionStartAllIncompletedTasks, but marks each task to transfer over
	 * mobile data, which also exempts it from actionPauseAllTasks; nothing is written to the
	 * database here.
	 */
	private void actionStartAllIncompletedTasksForce3G(){
		if( mPrevoiusActionCompleted ){		
			DebugLog.log("actionStartAllIncompletedTasksForce3G()");
			mPrevoiusActionCompleted = false;
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
							(fileItem.mTransferStatus != FileItem.SKIPPED) &&
							(fileItem.mTransferStatus != FileItem.DOWNLOADING) ){
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							task.setForce3GTransfer(true);
						}
					}
				}
			}
	
			notificationInfo();		
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}		
	}
	

	public synchronized void startAllOverwriteSkippedTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS );	
		} else {
			actionStartAllOverwriteSkippedTasks();
		}				
	}
	
	/**
	 * Requeues only SKIPPED items and forces overwrite policy 0 on them, both in the task and in
	 * the saved row.
	 */
	private void actionStartAllOverwriteSkippedTasks(){
		
		if( mPrevoiusActionCompleted ){	
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();	
					if( fileItem.mTransferStatus == FileItem.SKIPPED ){	
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							task.setOverwritePolicy( 0 );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), 0 );
						}						
					}
				}
			}
	
			notificationInfo();	
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
		
	}
	

	public synchronized void startAllIncompletedAndSkippedTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS );	
		} else {
			actionStartAllIncompleteAndSkippedTasks();
		}						
	}
	
	/**
	 * Requeues everything except DONE_SUCCESS and DOWNLOADING, so skipped items run again, and
	 * applies the current download_rule preference to each.
	 */
	private void actionStartAllIncompleteAndSkippedTasks(){
		
		if( mPrevoiusActionCompleted ){		
			DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
			mPrevoiusActionCompleted = false;
			
			int overwritePolicy = 0;			
			if( getSharedPreferences( "qfile_preferences", Context.MODE_PRIVATE ).getInt("download_rule", 0) == 1)
				overwritePolicy = 1;
			else
				overwritePolicy = 0;	
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && 
							(fileItem.mTransferStatus != FileItem.DOWNLOADING) ){
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							task.setOverwritePolicy( overwritePolicy );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
						}
					}
				}
			}
	
			notificationInfo();		
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
		
	}

	
	public synchronized void startAllIncompletedWifiPausedTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS );	
		} else {
			actionStartAllIncompletedWifiPausedTasks();
		}				
	}
	
	/**
	 * Requeues only failed items, including Wi-Fi-paused ones; the wifi_only preference is re-read
	 * for every item and applied to each requeued task.
	 */
	private void actionStartAllIncompletedWifiPausedTasks(){
		
		if( mPrevoiusActionCompleted ){		
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
	
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();	
					
					int networkPolicy = 0;
					if( getSharedPreferences( "qfile_preferences", Context.MODE_PRIVATE ).getInt("wifi_only", 0) == 1)
						networkPolicy = 1;
					else
						networkPolicy = 0;
					
					
					if( (fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY) || 
							(fileItem.mTransferStatus == FileItem.DONE_FAILED) || 
							(fileItem.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE) || 
							(fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE))  {	
						fileItem.mTransferStatus = FileItem.WAITING;
						QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );	
						if( task != null ){			
							task.setTransferedFileLengthInBytes( 0L );
							task.setAverageSpeed( 0 );
							task.setNetworkPolicy( networkPolicy );
							writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
						}						
					}
				}
			}
	
			notificationInfo();	
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		
	}

	
	
	public synchronized void stopAllTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_STOP_ALL_TASKS );	
		} else {
			actionStopAllTasks();
		}				
	}
	
	/**
	 * Calls stopItem on each item that is not DONE_SUCCESS or SKIPPED; the manager thread is not
	 * woken because stopped items are never picked as waiting.
	 */
	private void actionStopAllTasks(){
		
		if( mPrevoiusActionCompleted ){	
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) &&
							(fileItem.mTransferStatus != FileItem.SKIPPED) )	 					
						stopItem( fileItem );
				}
			}		
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void pauseAllTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_PAUSE_ALL_TASKS );	
		} else {
			actionPauseAllTasks();
		}				
	}
	
	/**
	 * Pauses unfinished items by marking them DONE_FAILED_WIFI_ONLY, but only for tasks not forced
	 * onto mobile data, and only when NetworkCheck reports a connection whose type is not 2.
	 */
	private void actionPauseAllTasks(){
		
		if( mPrevoiusActionCompleted ){	
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if( (mDownloadList != null) && (mDownloadList.size() > 0) ){
				// Its result is not used; the checks below read NetworkCheck.isAvailable() and
				// NetworkCheck.getConnectiveType() instead.
				NetworkCheck.networkIsAvailable(this);
				Iterator itr = mDownloadList.listIterator();
				while( itr.hasNext() ){
					FileItem fileItem = (FileItem)itr.next();		
					if( (fileItem.mTransferStatus != FileItem.DONE_SUCCESS) &&
							(fileItem.mTransferStatus != FileItem.SKIPPED) ){
						
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						
						if( (!task.isForce3GTransfer()) &&
							(NetworkCheck.isAvailable()) &&
							(NetworkCheck.getConnectiveType() != 2) )
							pauseItem( fileItem );
						
					}
				}
			}		
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}		
	
	public synchronized void removeAllCompletedTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_REMOVE_ALL_COMPLETED_TASKS );	
		} else {
			actionRemoveAllCompletedTasks();
		}					
	}
	
	/**
	 * Walks the list from the end so that remove(i) does not shift items not yet visited. Only
	 * finished items that still have a task are dropped from the list and the database; any active
	 * future left for them is cancelled first.
	 */
	private void actionRemoveAllCompletedTasks(){
		
		if( mPrevoiusActionCompleted ){
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
	
			for( int i = mDownloadList.size() - 1; i >= 0; i-- ){
				FileItem item = (FileItem)mDownloadList.get( i );
				if( (item != null) && 
					(item.mTransferStatus == FileItem.DONE_SUCCESS || item.mTransferStatus == FileItem.SKIPPED) ){
					
					QfileDownloadTask removeTask = mActiveTaskMap.remove( item );
					if( removeTask != null ){
						removeTask.setOnDownloadTaskListener( null );		

						Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeTask );
						if( removeTaskFuture != null ){
							removeTask.cancel();
							removeTaskFuture.cancel(true);
							mFileItemToTaskMap.remove( item );
							DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + item.getName());
						}					
					} 
					
					QfileDownloadTask task = mFileItemToTaskMap.remove( item );
					if( task != null ){	
						mDownloadList.remove(i);
						deleteFileInfoFromDB( task.getServer(), item, false );
					}					
				}
			}
	
			notificationInfo();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Passes the server to the status thread in msg.obj, as the handler for
	 * STATUS_REMOVE_ALL_SERVER_TASKS expects.
	 */
	public synchronized void removeAllServerTasks( Server server ){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){		
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			msg.obj = server;
			mStatusHandler.sendMessage( msg );
		} else {
			actionRemoveAllServerTasks( server );
		}							
	}
	
	/**
	 * Removes the server's items from memory, each with its own row, and then deletes by server ID
	 * from the database as well.
	 */
	private void actionRemoveAllServerTasks( Server server ){
		
		if( mPrevoiusActionCompleted ){
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;	
					
					
			removeAllServerItems( server );	
			
			deleteByServerIdFromDB( server );
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Runs inline: cancels the downloading tasks of the given server and, if any was cancelled,
	 * pauses the manager thread until startAllIncompletedNotStopTasksAndThread or INIT clears the
	 * pause. Returns whether a task was cancelled; the entries stay in the active maps here. The
	 * log line in the else branch also fires for active items of other servers.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread( Server server){
		
		boolean retHasTask = false;
		if( mPrevoiusActionCompleted ){
			mPrevoiusActionCompleted = false;
			ArrayList<FileItem> runningFileItemList = new ArrayList<FileItem>(); 
			// Collect all current running tasks.
			if( mActiveTaskMap.size() > 0 ){				
				Iterator entries = mActiveTaskMap.entrySet().iterator();			
				while( entries.hasNext() ){
				    Map.Entry entry = (Map.Entry)entries.next();
				    if( (entry != null ) && (entry.getKey() != null ) ){
				    	runningFileItemList.add( (FileItem) entry.getKey() );
				    }
				}			
			}
			// Cancel the running tasks of the same server and pause the manage thread.
			Iterator itr = runningFileItemList.iterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();	
				QfileDownloadTask runningTask = mActiveTaskMap.get( fileItem );
				if( (runningTask != null) && 
					(runningTask.getServer().getID().equals( server.getID() )) && 
					(fileItem.mTransferStatus == FileItem.DOWNLOADING) ){
					Future<QfileTaskResult> runningTaskFuture = mActiveFutureTaskMap.get( runningTask );
					if( runningTaskFuture != null ){
						runningTask.cancel();
						retHasTask = true;
						runningTaskFuture.cancel( true );	
						mIsAppPauseThread = true;
					}
					
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
			
			notifyTaskManagerThread();			
			mPrevoiusActionCompleted = true;
		}

		return retHasTask;	
	}
	
	public synchronized void cancelAllRunningTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){		
			Message msg = Message.obtain();
			msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage( msg );
		} else {
			actionCancelAllRunningTasks();
		}						
	}
	
	/**
	 * Snapshots the active keys first, then removes, cancels and saves each task; item statuses
	 * are not changed here.
	 */
	private void actionCancelAllRunningTasks(){
		
		if( mPrevoiusActionCompleted ){
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			ArrayList<FileItem> removeFileItemList = new ArrayList<FileItem>(); 
			synchronized( mActiveTaskMap ){ 
				Iterator entries = mActiveTaskMap.entrySet().iterator();			
				while( entries.hasNext() ){
				    Map.Entry entry = (Map.Entry)entries.next();
				    if( (entry != null ) && (entry.getKey() != null ) ){
				    	removeFileItemList.add( (FileItem) entry.getKey() );
				    }
				}			
			}

			Iterator itr = removeFileItemList.iterator();
			while( itr.hasNext() ){
				FileItem fileItem = (FileItem)itr.next();
				QfileDownloadTask removeTask = mActiveTaskMap.remove( fileItem );
				if( removeTask != null ){
					removeTask.setOnDownloadTaskListener( null );
					Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeTask );
					if( removeTaskFuture != null ){
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
					writeFileInfoIntoDB( removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy() );
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}

			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllTasks(){
		if( (mStatusHandler != null) && (mStatusHandlerThread != null) ){			
			mStatusHandler.sendEmptyMessage( STATUS_REMOVE_ALL_TASKS );	
		} else {
			actionRemoveAllTasks();
		}		
	}
	
	/**
	 * Clears memory first, then every database row.
	 */
	private void actionRemoveAllTasks(){
		
		if( mPrevoiusActionCompleted ){
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			
			removeAllItems();		
	
			deleteAllFileInfoFromDB();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Marks the item STOPPED before cancelling, so update() from the cancelled task keeps that
	 * status. STOPPED items are never picked as waiting, never auto-retried, and do not keep
	 * auto-retry alive. The row is saved once through the active task and again through the mapped
	 * task.
	 */
	public synchronized void stopItem( FileItem fileItem ){
		
		int position = mDownloadList.indexOf( fileItem );			
		if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
			DebugLog.log("fileItem: " + fileItem.getName());
			fileItem.mTransferStatus = FileItem.STOPPED;						
			QfileDownloadTask removeTask = mActiveTaskMap.remove( fileItem );
			if( removeTask != null ){
				removeTask.setOnDownloadTaskListener( null );			
				Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeTask );
				if( removeTaskFuture != null ){
					removeTask.cancel();
					removeTaskFuture.cancel(true);
				}
				writeFileInfoIntoDB( removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy() );
			} else {
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}	
			
			QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );								
			if( task != null ){	
				writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
			}
		}		
	}
	
	/**
	 * Items already STOPPED are left alone; others become DONE_FAILED_WIFI_ONLY, which auto-retry
	 * does not touch but actionStartAllIncompletedWifiPausedTasks and the broad start actions
	 * requeue.
	 */
	public synchronized void pauseItem( FileItem fileItem ){
		
		int position = mDownloadList.indexOf( fileItem );			
		if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
			if( fileItem.mTransferStatus == FileItem.STOPPED )
				return;
			DebugLog.log("fileItem: " + fileItem.getName());
			fileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
						
			QfileDownloadTask removeTask = mActiveTaskMap.remove( fileItem );
			if( removeTask != null ){
				removeTask.setOnDownloadTaskListener( null );			
				Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove( removeTask );
				if( removeTaskFuture != null ){
					removeTask.cancel();
					removeTaskFuture.cancel(true);
				}
				writeFileInfoIntoDB( removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy() );
			} else {
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}	
			
			QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );								
			if( task != null ){	
				writeFileInfoIntoDB( task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy() );
			}
		}		
	}
	
	/**
	 * Returns null when the item is not in the list or has no task.
	 */
	public String getServerHost( FileItem fileItem ){
		
		String serverHost = null;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );				
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					serverHost = task.getServerHost();
			}
		}	
		
		return serverHost;
	}
	
	public String getServerName( FileItem fileItem ){
		
		String serverName = null;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );				
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					serverName = task.getServerName();
			}
		}	
		
		return serverName;
	}
	
	/**
	 * Returns -1 when the item is not queued, and 0 when it is queued but has no task.
	 */
	public int getProgress( FileItem fileItem ){
		
		int progress = 0;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );	
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					progress = task.getProgress();
				return progress;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns -1 when the item is not queued, and 0 when it has no task.
	 */
	public float getAverageSpeed( FileItem fileItem ){
		
		float speed = 0;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );	
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					speed = task.getAverageSpeed();
				return speed;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns 0 both when the item is not queued and when it has no task.
	 */
	public long getTransferedFileLengthInBytes( FileItem fileItem ){
		
		long length = 0;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );	
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					length = task.getTransferedFileLengthInBytes();
				return length;
			}
		}
		
		return length;
	}
	
	public long getTotalFileLengthInBytes( FileItem fileItem ){
		
		long length = 0;
		if( mDownloadList != null ){
			int position = mDownloadList.indexOf( fileItem );	
			if( (position >= 0) && (position < mDownloadList.size()) && (fileItem != null) ){
				QfileDownloadTask task = mFileItemToTaskMap.get( fileItem );		
				if( task != null )
					length = task.getTotalFileLengthBytes();
				return length;
			}
		}
		
		return length;
	}	
	
	public String getInsertTime( FileItem fileItem ){			
		return (fileItem != null) ? fileItem.getInsertTime() : "";
	}	
	
	/**
	 * Keys are positions in mDownloadList, not in the header-and-sorted list from getDownloadList,
	 * and values are progress figures. An exception is logged and the map built so far is
	 * returned.
	 */
	public HashMap<Integer, Integer> getActiveTaskProgressMap(){
		
		HashMap<Integer, Integer> taskListProgressMap = new HashMap<Integer, Integer>();
		try{
			Iterator entries = mActiveTaskMap.entrySet().iterator();
			while( entries.hasNext() ){
			    Map.Entry entry = (Map.Entry)entries.next();
			    int taskIndex = mDownloadList.indexOf( entry.getKey() );
			    if( taskIndex != -1 ){
			    	QfileDownloadTask task = (QfileDownloadTask)entry.getValue();
			    	if( task != null ){
			    		int progress = task.getProgress();
			    		taskListProgressMap.put( taskIndex, progress );
			    	}
			    }
			}
		} catch( Exception e ){
			DebugLog.log( e );
		}
		
		return taskListProgressMap;
	}
	
	/**
	 * Wraps the refresh so that a failure in a listener or in the notification is logged instead
	 * of thrown to update().
	 */
	private void showNotification()
	{
		try
		{						
			notificationInfo();	
		}
		catch( Exception e )
		{
			DebugLog.log(e);
		}
	}

	/**
	 * Recounts statuses and publishes them to CommonResource, the system notification once
	 * initialized, and the listeners. For five items, two succeeded, one skipped, one DONE_FAILED
	 * and one waiting, the result is total 5, completed 3, failed 1, waiting 1 and incomplete 5
	 * minus 3, which is 2. Downloading, stopped and Wi-Fi-paused items count only toward
	 * incomplete.
	 */
	private void notificationInfo(){
		
		int fileItemCompletedCount    = 0;
		int fileItemFailedCount 	  = 0;
		int fileItemWaiting           = 0;
		int fileItemTotalCount 		  = mDownloadList.size();
		
		for( int i = 0; i < fileItemTotalCount; i++ ){
			if( ((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.DONE_SUCCESS ){
				fileItemCompletedCount++;
			} else if( ((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.SKIPPED ){
				fileItemCompletedCount++;	
			} else if( (((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.DONE_FAILED) ||
					    (((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE) ||
					    (((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE)){
				fileItemFailedCount++;
			} else if( ((FileItem)mDownloadList.get( i )).mTransferStatus == FileItem.WAITING ){	
				fileItemWaiting++;
			}
		}	
		
		mTotal                     = fileItemTotalCount;
		mCompleted                 = fileItemCompletedCount;
		mFailed                    = fileItemFailedCount;
		mWaiting				   = fileItemWaiting;
		mIncomplete                = fileItemTotalCount - fileItemCompletedCount;	
		
		CommonResource.setDownloadInfo( Integer.toString( mTotal ),
									Integer.toString( mCompleted ),
									Integer.toString( mFailed ),
									Integer.toString( mIncomplete ) );
		if (mIsInitialized) {
			CommonResource.updateNotification(this);
		}
		if( mOnDownloadTransferListenerList.size() > 0 ){
			for( OnDownloadTransferListener listener : mOnDownloadTransferListenerList ) {
				if( listener != null )					
					listener.onDownloadTransfer( mIncomplete, getDownloadTransferRate() );
			}
		}
	}
	
	/**
	 * Saves an item as an insert or an update keyed by server ID and file name, so two items with
	 * the same name on one server share a row. The complete time is written only when
	 * completeTimeUpdate is set, and a null server logs and returns without writing.
	 */
	private synchronized void writeFileInfoIntoDB( Server serverInfo, FileItem file, boolean completeTimeUpdate, int networkPolicy, int overwritePolicy )
	{	
		if( serverInfo == null ){
			DebugLog.logE("Server is null");
			return;
		}
		
		ContentValues values = new ContentValues();	
		values.put( "server_id", serverInfo.getID() );
		values.put( "server_name", serverInfo.getName() );
		values.put( "server_host", serverInfo.getHost() );
		values.put( "server_local_ip", serverInfo.getLocalIPstring() );
		values.put( "server_mycloudnas_name", serverInfo.getMycloudnas() );
		values.put( "server_ddns", serverInfo.getDDNS() );
		values.put( "server_external_ip", serverInfo.getExternalIP() );
		values.put( "server_port", serverInfo.getPort() );		
		values.put( "ssl_login", serverInfo.getSSL() );		
		values.put( "user_name", serverInfo.getUsername() );
		values.put( "password", serverInfo.getPassword() );		 		
		values.put( "file_size", file.getSize() );		
		values.put( "source_file_name",file.getName() ) ;						
		String destFileName = file.getName();		
		values.put( "destination_file_name", destFileName ) ;
		values.put( "from_path", file.getTargetPath() ) ;
		values.put( "to_path", file.getDownloadDestPath() ) ;
		values.put( "task_status", Integer.toString( file.mTransferStatus ) );	
		values.put( "task_action", "Download" );		
		values.put( "content_type", file.getType() );	
		values.put( "insert_time", file.getInsertTime() );
		values.put( "modify_time", file.getTime() );
		values.put( "network_policy", Integer.valueOf( networkPolicy ).toString() );
		values.put( "overwrite_policy", Integer.valueOf( overwritePolicy ).toString() );
		if( completeTimeUpdate ){
			values.put( "complete_time", file.getCompleteTime() );
		}
		DownloadDatabaseManager sqliteDownloadlist          = new DownloadDatabaseManager( this );
		int count = sqliteDownloadlist.getCount( serverInfo.getID(), file.getName() );
		if( count == 0 )
			sqliteDownloadlist.insert( values );
		else
			sqliteDownloadlist.update( values, serverInfo.getID(), file.getName(), completeTimeUpdate );
		sqliteDownloadlist.close();
	}
	
	private synchronized void deleteByServerIdFromDB( Server serverInfo )
	{		
		DownloadDatabaseManager sqliteDownloadlist = new DownloadDatabaseManager( this );
		sqliteDownloadlist.deleteByServerId( serverInfo.getID() );
		
		sqliteDownloadlist.close();	
	}
	
	/**
	 * Deletes the row matching server ID, target path and file name, or every row when deleteAll
	 * is true.
	 */
	private synchronized void deleteFileInfoFromDB( Server serverInfo, FileItem file, boolean deleteAll )
	{		
		DownloadDatabaseManager sqliteDownloadlist = new DownloadDatabaseManager( this );
		if( !deleteAll )
			sqliteDownloadlist.delete( serverInfo.getID(), file.getTargetPath(), file.getName() );
		else
			sqliteDownloadlist.deleteAll();
		
		sqliteDownloadlist.close();	
	}
	
	private synchronized void deleteAllFileInfoFromDB()
	{			
		DownloadDatabaseManager sqliteUploadlist = new DownloadDatabaseManager( this );
		sqliteUploadlist.deleteAll();
		
		sqliteUploadlist.close();	
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
		try {

			QfileDownloadTask task = (QfileDownloadTask)observable;			
			QfileTaskResult result = (QfileTaskResult)data;						
			if( (task != null) && (result != null) ){
				// The item is found from the result's FileItem rather than from the task; an item
				// removed meanwhile gives -1 and is only logged.
				int index = mDownloadList.indexOf( result.mFileItem );
				if( (index != -1) && (index < mDownloadList.size()) ){
					boolean updateCompleteTime			 = false;
					FileItem item = (FileItem)mDownloadList.get( index );					
					if( item != null ){
						DebugLog.log("item.getName(): " + item.getName());
						if( !task.isCancelled() ){							
							if( result.getError() == QfileTaskResult.ReturnCode.SUCCESS ){
								item.mTransferStatus = FileItem.DONE_SUCCESS;
								updateCompleteTime = true;
							} else if( result.getError() == QfileTaskResult.ReturnCode.SKIPPED ){
								item.mTransferStatus = FileItem.SKIPPED;
								updateCompleteTime = true;
							} else if( result.getError() == QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY ){
								item.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;	
							} else if( result.getError() == QfileTaskResult.ReturnCode.AUTHFAILED ) {
								item.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
							} else if( result.getError() == QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE ) {
								item.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
							} else {
								DebugLog.log("item.mTransferStatus = FileItem.DONE_FAILED");
								item.mTransferStatus = FileItem.DONE_FAILED;
							}													
						} 
						mActiveFutureTaskMap.remove( task );				
						QfileDownloadTask removeTask = mActiveTaskMap.remove( item );
						if( removeTask != null ){
							removeTask.setOnDownloadTaskListener( null );
						} 
						
						if( updateCompleteTime ){
							item.setCompleteTime( getDateTimeNow() );
						}	
						writeFileInfoIntoDB( task.getServer(), item, updateCompleteTime, task.getNetworkPolicy(), task.getOverwritePolicy() );
					} else {
						DebugLog.log("mDownloadList.get(index) is null! index: " + index);
					}
				} else {
					DebugLog.log("mDownloadList.get(index) out of bound! index: " + index);
				}			
				showNotification();			
			} else {
				DebugLog.log("taskFuture.get() is null!");
			}
		} catch( Exception e ) {
			DebugLog.log( e );
		} finally {			
			notifyTaskManagerThread();
		}	
	}
	
	/**
	 * Attached to each submitted task and detached when it leaves the active map; forwards the
	 * task's rate to every listener along with the incomplete count from the last refresh.
	 */
	private QfileDownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new QfileDownloadTask.OnDownloadTaskListener(){
		public void onDownloadTask( float transferRate ) {
			if( mOnDownloadTransferListenerList.size() > 0 ){							
				for( OnDownloadTransferListener listener : mOnDownloadTransferListenerList ) {
					if( listener != null )					
						listener.onDownloadTransfer( mIncomplete, transferRate );
				}				
			}
		}	
	};
	
	public interface OnDownloadTransferListener {
		public abstract void onDownloadTransfer( int pendingCount, float transferRate );
	}
	
	/**
	 * With add true the listener is registered once even if passed again; with add false it is
	 * removed.
	 */
	public void setOnDownloadTransferListener( OnDownloadTransferListener listener, boolean add ){
		if( !add )
			mOnDownloadTransferListenerList.remove( listener );
		else if( !mOnDownloadTransferListenerList.contains( listener ) )
			mOnDownloadTransferListenerList.add( listener );
	}
	
	/**
	 * Takes the first active task with a positive average speed; with several active tasks the one
	 * chosen follows the ConcurrentHashMap's iteration order, which is not defined. Returns 0 when
	 * none is found.
	 */
	private float getDownloadTransferRate()	{		
		mTransferRate = 0;
		if( mActiveTaskMap.size() > 0 ){
			Iterator entries = mActiveTaskMap.entrySet().iterator();
			while( entries.hasNext() ){
			    Map.Entry entry = (Map.Entry)entries.next();
			    QfileDownloadTask task = (QfileDownloadTask)entry.getValue();
			    if( (task != null) && (task.getAverageSpeed() > 0) ){
			    	mTransferRate = task.getAverageSpeed();
			    	return mTransferRate;
			    }
			}
		}
		return mTransferRate;
	}
	
	/**
	 * Detaches the rate listener from every active task so that cancelled tasks stop forwarding
	 * rates.
	 */
	private void resetDownloadTaskListener(){
		if( mActiveTaskMap.size() > 0 ){
			Iterator entries = mActiveTaskMap.entrySet().iterator();
			while( entries.hasNext() ){
			    Map.Entry entry = (Map.Entry)entries.next();
			    QfileDownloadTask task = (QfileDownloadTask)entry.getValue();
			    if( task != null ){
			    	task.setOnDownloadTaskListener( null );
			    }
			}
		}
	}
	
	
}
