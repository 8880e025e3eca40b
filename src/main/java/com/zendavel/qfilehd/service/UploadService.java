/*
 * Keeps a queue of file uploads as an Android service and runs them one at a time on a
 * single-thread pool, persisting each item's state through UploadDatabaseManager. Every queued
 * FileItem is paired with a QfileUploadTask in mFileItemToTaskMap, and the item's position in
 * mUploadList sets display and scan order. addUploadItem and the restart methods wake a manager
 * thread, whose pass through manageUploadQueue submits the oldest WAITING item when nothing is
 * active. A finished task reports back through the Observer update method, which sets the item's
 * status, drops it from the active maps, writes its row and wakes the manager again. Bulk actions
 * are posted to a status HandlerThread and skipped while another is in progress, and INIT/DEINIT
 * messages on a second HandlerThread build and tear down the pool and reload the queue from the
 * database. Nearly all state is static, so it is shared by every instance of the service.
 */
package com.zendavel.qfilehd.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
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
import com.zendavel.qfilehd.common.util.ItemProcessListenerInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Observer is needed because addUploadItem registers this service on each task with addObserver,
 * so task results come back through update.
 */
public class UploadService extends Service implements Observer  {
	
	/**
	 * onBind hands this binder to clients, and getService gives them the running instance so they
	 * can call the public queue methods directly.
	 */
	public class UploadServiceBinder extends Binder {
		public UploadService getService() {
			return UploadService.this;
		}
	}
	
	/**
	 * getService here returns the enclosing instance, just as UploadServiceBinder does.
	 */
	public class MyBinder extends Binder {
  		public UploadService getService() {
  			return UploadService.this;
  		}
  	}

	/**
	 * Codes for mHandler: onCreate sends INIT and onDestroy sends DEINIT.
	 */
	public final static int INIT = 0;
	public final static int DEINIT = 1;
	/**
	 * The STATUS_ codes are the what values for mStatusHandler, and its switch maps each one to a
	 * single action method, so every code must stay distinct.
	 */
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
	private final static int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
	private final static int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
	private final static int STATUS_STOP_ALL_TASKS = 3;
	private final static int STATUS_PAUSE_ALL_TASKS = 4;
	private final static int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
	private final static int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
	private final static int STATUS_REMOVE_ALL_TASKS = 7;
	private final static int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
	private final static int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
	private final static int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
	
	/**
	 * With one pool thread, a second submitted task waits in the executor's queue until the first
	 * finishes.
	 */
	public final static int DEFAULT_THREAD_POOL_SIZE = 1;
	/**
	 * manageUploadQueue submits only while mActiveTaskMap holds fewer entries than this, so with a
	 * value of 1 the manager starts a new upload only after update or a stop or pause clears the
	 * active one. startItem does not check this limit.
	 */
	public final static int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;

	// FileItem.mTransferStatus values used here: 0 waiting, 1 running, 2 completed, 3 failed,
	// 5 stopped, 6 skipped, 7 paused (Wi-Fi only), 9 authentication failed, 10 SSL certificate failed
	private static volatile Object mManageThreadLock = new Object();
	/**
	 * Guarded by mManageThreadLock. True means at least one wake-up request is pending and the
	 * manager has not consumed it yet.
	 */
	private static boolean mManageThreadNotified = false;
	/**
	 * Created by INIT and shut down and set to null by DEINIT, so submit calls depend on INIT
	 * having run.
	 */
	private static ThreadPoolExecutor mThreadPool = null;
	/**
	 * Raw CopyOnWriteArrayList in insertion order, which is why reads need a FileItem cast. Its
	 * iterators walk a snapshot, so loops that call removeItem, stopItem or startItem while
	 * iterating do not fail.
	 */
	private static CopyOnWriteArrayList mUploadList = new CopyOnWriteArrayList(new ArrayList<FileItem>());
	/**
	 * Holds the task for every queued item, keyed by FileItem equality. Most scans ignore list
	 * entries that have no entry here.
	 */
	private static ConcurrentHashMap<FileItem, QfileUploadTask> mFileItemToTaskMap = new ConcurrentHashMap<FileItem, QfileUploadTask>();
	/**
	 * Items whose task has been submitted and not yet cleared by update, stopItem, pauseItem or a
	 * remove. Its size is the gate manageUploadQueue checks.
	 */
	private static ConcurrentHashMap<FileItem, QfileUploadTask> mActiveTaskMap = new ConcurrentHashMap<FileItem, QfileUploadTask>();
	/**
	 * Keyed by task rather than item, so a running upload can be found and interrupted with
	 * Future.cancel(true).
	 */
	private static ConcurrentHashMap<QfileUploadTask, Future<QfileTaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<QfileUploadTask, Future<QfileTaskResult>>();
	/**
	 * Runs ManageThreadPoolRunnable. INIT creates it and DEINIT interrupts it.
	 */
	private static Thread mProcessUploadListThread = null;
	/**
	 * The counters are recomputed by notificationInfo after every change and read by isWorking and
	 * getUploadStatusInfo. They are not updated on their own.
	 */
	private static int mTotal = 0;
	private static int mCompleted = 0;
	private static int mFailed = 0;
	private static int mIncomplete = 0;
	private static int mWaiting = 0;
	/**
	 * Overwritten on each call to getUploadStatusInfo or getUploadTransferRate.
	 */
	private static float mTransferRate = 0;
	/**
	 * Index into TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It moves one
	 * step after each automatic retry, stops at the last entry, and goes back to 0 whenever an
	 * item is added.
	 */
	private static int mRetryThresholdIndex = 0;
	/**
	 * Becomes true only after INIT has reloaded the database, and the manager does not submit
	 * anything while it is false.
	 */
	private static boolean mIsInitialized = false;
	private static boolean mShowNotification = false;
	/**
	 * Set by stopCurrentRunningTaskAndThread to hold the manager. Cleared by
	 * startAllIncompletedNotStopTasksAndThread, INIT and DEINIT.
	 */
	private static boolean mIsAppPauseThread = false;
	/**
	 * Runs INIT/DEINIT and the delayed NotifyManageThreadRunnable used for automatic retry.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;
	private final IBinder mBinder = new UploadServiceBinder();
	/**
	 * Uptime at which the current idle period began. manageUploadQueue resets it whenever a
	 * waiting item exists or a retry fires, so only idle time counts toward the retry interval.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	public int NF_ID = 2;
	private PendingIntent mContent = null;
	/**
	 * Busy flag for the bulk actions. Each action method does nothing while it is false, so a
	 * request that arrives during another action is dropped rather than queued.
	 */
	private boolean mPrevoiusActionCompleted = true;
	/**
	 * When this thread and mStatusHandler exist, the public bulk methods post a message and return
	 * at once. Otherwise they run the action on the caller's thread.
	 */
	private static HandlerThread mStatusHandlerThread = null;
	private static Handler mStatusHandler = null;
    /**
     * Called with onProcessingComplete after completed or all tasks are removed.
     */
    private ItemProcessListenerInterface mItemProcessListener = null;
    /**
     * A CopyOnWriteArrayList, so listeners can be added or removed while notificationInfo or
     * mOnUploadTaskListener iterates it.
     */
    private List<OnUploadTransferListener> mOnUploadTransferListenerList = new CopyOnWriteArrayList<OnUploadTransferListener>();
	
    /**
     * The fixed-width, zero-padded pattern makes string order match time order, which the two
     * comparators rely on. Two items stamped within the same second compare equal. It uses the
     * default locale and time zone.
     */
    private String getDateTimeNow()
    {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date = new Date();
    	String dateTimeNow = dateFormat.format(date);
    	
    	return dateTimeNow;
    }
    
    public void setShowNotification(boolean notify)
    {
    	// This flag only gates CommonResource.updateNotification in notificationInfo, and INIT and
    	// DEINIT overwrite it.
    	mShowNotification = notify;
    }
    
	/**
	 * One pass per wake-up, and each pass submits at most one item. The loop ends only through an
	 * exception, normally the interrupt sent by DEINIT.
	 */
	private final Runnable ManageThreadPoolRunnable = new Runnable()
	{
		@Override
		public void run() {
			try
			{
				while(true)
				{
					// While not initialized or held, the pass is skipped but the thread still
					// waits, so the next notify resumes normal work.
					if(mIsInitialized == true && mIsAppPauseThread == false)
					{
						manageUploadQueue();
					}	
					
					synchronized (mManageThreadLock)
					{
						DebugLog.log("mManageThreadLock.wait(): " + mManageThreadLock);
						// This waits with no timeout until notifyTaskManagerThread has been
						// called since the last pass, so a call made during a pass is kept.
						// Interrupting this thread during DEINIT makes wait throw, which is
						// caught below and ends the loop.
						while(!mManageThreadNotified)
							mManageThreadLock.wait();
						mManageThreadNotified = false;
					}
				}
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
			}
		}
	};

	/**
	 * Callable from any thread. Setting the flag under the lock before notifyAll ensures the wait
	 * loop sees it, even if the manager is busy and not waiting yet.
	 */
	public void notifyTaskManagerThread()
	{
		synchronized(mManageThreadLock)
		{
			DebugLog.log("mManageThreadLock.notifyAll()");
			mManageThreadNotified = true;
			mManageThreadLock.notifyAll();
		}
	}
	
	/**
	 * Posted with a delay on mHandler to wake the manager for the automatic-retry check.
	 * manageUploadQueue removes it before rescheduling, so at most one stays pending.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable()
	{
		@Override
		public void run() {
			try
			{
				notifyTaskManagerThread();
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
			}
		}
	};
	
	/**
	 * This uses the last mIncomplete count, which includes failed, stopped and Wi-Fi-paused items,
	 * so it stays true until every item succeeds, is skipped or is removed.
	 */
	public synchronized boolean isWorking() {
		return (mIncomplete > 0);
	}
	
	/**
	 * Builds the display list: a type-1 header, then incomplete items oldest insert first, then a
	 * type-2 header, then succeeded and skipped items by complete time. A header appears only when
	 * its section is non-empty, so an empty queue returns an empty list. For example, A waiting, B
	 * succeeded and C skipped gives header, A, header, then B and C in complete-time order. Items
	 * without a task are left out.
	 */
	public ArrayList<FileItem> getUploadList()
	{
		ArrayList<FileItem> resultList =  new ArrayList<FileItem>();
		
		if((mUploadList != null) && (mUploadList.size() > 0)) {
			final ArrayList<FileItem> completedItemList = new ArrayList<FileItem>();
			final ArrayList<FileItem> incompleteItemList = new ArrayList<FileItem>();
			final Iterator<FileItem> itr = mUploadList.listIterator();

			while(itr.hasNext()) {
				final FileItem fileItem = itr.next();
				final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null) {
					if(fileItem.mTransferStatus == FileItem.DONE_SUCCESS) {
						// Succeeded items report their full length and skipped ones report zero,
						// so their progress displays as finished or empty whatever the task last
						// recorded.
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
						completedItemList.add(fileItem);
					} else if(fileItem.mTransferStatus == FileItem.SKIPPED) {
						task.setTransferedFileLengthInBytes(0);
						completedItemList.add(fileItem);
					} else {
						incompleteItemList.add(fileItem);
					}
				}
			}
			
			Collections.sort(incompleteItemList, new InsertTimeComparator());
			Collections.sort(completedItemList, new CompleteTimeComparator());
			
			if(incompleteItemList.size() > 0) {
				FileItem incompleteHeaderItem = new FileItem();
				
				// header row for the incomplete section
				incompleteHeaderItem.setListType(1);
				resultList.add(incompleteHeaderItem);
			}
			
			resultList.addAll(incompleteItemList);
			
			if(completedItemList.size() > 0) {
				FileItem completedHeaderTask = new FileItem();
				
				// header row for the completed section
				completedHeaderTask.setListType(2);
				resultList.add(completedHeaderTask);
			}
			
			resultList.addAll(completedItemList);
		}
		
		return resultList;
	}
	
	/**
	 * Compares server IDs with equals, so the caller's Server can be a different object. Any
	 * queued item for that server counts, whatever its status, and a null server gives false.
	 */
	public synchronized boolean hasTasks(Server server)
	{
		if(server != null && mUploadList.size() > 0) {
			Iterator<FileItem> itr = mUploadList.listIterator();
			
			while(itr.hasNext())
			{
				FileItem fileItem = itr.next();
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null)
				{
					Server taskServer = task.getServer();
					
					if(taskServer != null)
					{
						if(taskServer.getID().equals(server.getID()) == true)
							return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Synchronized on the service, so it runs one at a time with the other synchronized mutators.
	 * It either submits the oldest waiting item or, when none is waiting, manages the
	 * automatic-retry timer.
	 */
	public synchronized void manageUploadQueue()
	{
		if(mUploadList.size() > 0)
		{
			boolean doUpload = true;
			DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());
			
			// With a limit of 1, a pass while a task is active does nothing. The next chance comes
			// when update, stopItem or pauseItem clears the active entry and the manager is woken.
			if(mActiveTaskMap.size() < DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT)
			{
				FileItem waitingItem = getFirstWaitingItem();
				
				// Any pending delayed wake-up is dropped first, so the branch below can schedule a
				// fresh one without stacking duplicates.
				if(mHandler != null)
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				
				if(waitingItem == null)
				{
					doUpload = false;
					long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
					float elapseTimeInSeconds = (float)(autoRetryCurrentPeriod - mAutoRetryStartPeriod) / (float)1000.0;
					
					// Retry is considered only when the network is up and some item is neither
					// succeeded, stopped nor skipped, for example a failed or Wi-Fi-paused one.
					if((NetworkCheck.networkIsAvailable(this) == true) && (areAllItemsUploaded() == false))
					{
						// Failed items are reset only after the queue has been idle longer than
						// the current interval, and each retry then moves to the next entry. For a
						// table of 30 and 60 seconds, the first reset comes after more than 30
						// idle seconds and every later one after more than 60.
						if(elapseTimeInSeconds > (float)TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])
						{
							resetAllFailedTaskToWaiting();
							mAutoRetryStartPeriod = SystemClock.uptimeMillis();
							
							if(mRetryThresholdIndex < (TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1))
								mRetryThresholdIndex++;
						}
						
						// The wake-up is always rescheduled, using the interval at the possibly
						// advanced index converted to milliseconds. While something remains
						// undone, the manager therefore keeps polling without any other notify.
						if(mHandler != null)
							mHandler.postDelayed(NotifyManageThreadRunnable, TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
					}
				}
				else
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				
				if(doUpload == true)
				{
					QfileUploadTask task = mFileItemToTaskMap.get(waitingItem);
	
					if(task != null)
					{
						// The task goes to the pool first and is then recorded in both active
						// maps. Its progress listener is attached last.
						Future<QfileTaskResult> newFuture = mThreadPool.submit(task);
						mActiveFutureTaskMap.put(task, newFuture);
						mActiveTaskMap.put(waitingItem, task);
						task.setOnUploadTaskListener(mOnUploadTaskListener);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the WAITING item with the earliest insert time, or null. Collections.sort is stable,
	 * so items stamped in the same second keep their list order and the first-added wins.
	 */
	private FileItem getFirstWaitingItem()
	{
		if((mUploadList != null) && (mUploadList.size() > 0)) {
			ArrayList<FileItem> waitingItemList =  new ArrayList<FileItem>();
			Iterator<FileItem> itr = mUploadList.listIterator();
			
			while(itr.hasNext())
			{
				FileItem fileItem = itr.next();
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null)
				{
					if(fileItem.mTransferStatus == FileItem.WAITING)
						waitingItemList.add(fileItem);
				}
			}
			
			Collections.sort(waitingItemList, new InsertTimeComparator());
			
			if(waitingItemList.size() > 0)
				return waitingItemList.get(0);
			else
				return null;
		}
		else
			return null;
	}
	
	/**
	 * True when every item with a task has succeeded, been stopped or been skipped. It is also
	 * true for an empty list. Waiting, uploading, failed and Wi-Fi-paused items make it false.
	 */
	private boolean areAllItemsUploaded()
	{
		if((mUploadList != null) && (mUploadList.size() > 0))
		{
			Iterator<FileItem> itr = mUploadList.listIterator();
			
			while(itr.hasNext())
			{
				FileItem fileItem = itr.next();
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null)
				{
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.STOPPED && fileItem.mTransferStatus != FileItem.SKIPPED)
					{
						DebugLog.log("fileItem.mTransferStatus: " + fileItem.mTransferStatus);
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Only generic, authentication and SSL failures go back to WAITING, and Wi-Fi-paused items
	 * keep their state. Nothing is written to the database and the counters are not recomputed
	 * here.
	 */
	private void resetAllFailedTaskToWaiting()
	{
		Iterator<FileItem> itr = mUploadList.listIterator();
		
		while(itr.hasNext())
		{
			FileItem item = itr.next();
			
			if(item.mTransferStatus == FileItem.DONE_FAILED || item.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE || item.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE)
			{
				item.mTransferStatus = FileItem.WAITING;
			}
		}
	}
	
	/**
	 * Reads both preferences, and any stored value other than 1 maps to policy 0. The insert time
	 * is stamped here, before queuing, so the item sorts after earlier ones. server is
	 * dereferenced before any null check, so it must not be null.
	 */
	public synchronized void addUploadItem(Server server, FileItem item, String targetPath, boolean writeToDB) {
		DebugLog.log("server.getID(): " + server.getID());
		
		int wifiOnly = 0;
		int overwrite = 0;
		
		wifiOnly = this.getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("wifi_only", 0);
		overwrite = this.getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
		
		int networkPolicy = wifiOnly == 1 ? 1 : 0;
		int overwritePolicy = overwrite == 1 ? 1 : 0;
		
		item.setInsertTime(getDateTimeNow());
		this.addUploadItem(server, item, targetPath, networkPolicy, overwritePolicy);
		
		if(writeToDB == true)
			writeFileInfoIntoDB(server, item, false, networkPolicy, overwritePolicy);
	}
	
	/**
	 * INIT also uses this overload to reload stored tasks, and because it stamps no insert time,
	 * reloaded items keep their stored order. The task gets its own Server copy. The map entry is
	 * made before the list add, so a scan that finds the item in the list also finds its task. A
	 * null server or item skips straight to the recount and wake-up. If an equal item is added
	 * again, the map keeps only the newest task and the list holds both entries.
	 */
	public synchronized void addUploadItem(Server server, FileItem item, String targetPath, int networkPolicy, int overwritePolicy) {

		if(server != null && item != null) {
			DebugLog.log("++++++++");
			DebugLog.log("server.getID(): " + server.getID());

			final QfileUploadTask newUploadTask = new QfileUploadTask();
			
			item.setTargetPath(targetPath);
			newUploadTask.setFileItem(item);
			newUploadTask.setServer(new Server(server));
			newUploadTask.setLocalFileName(item.getPath());
			newUploadTask.setRemoteFolderPath(targetPath);
			newUploadTask.setContext(this);
			newUploadTask.setNetworkPolicy(networkPolicy);
			newUploadTask.setOverwritePolicy(overwritePolicy);
			newUploadTask.addObserver(this);
			
			mFileItemToTaskMap.put(item, newUploadTask);
			mUploadList.add(item);
			mRetryThresholdIndex = 0;
			DebugLog.log("--------");
		}
		
		notificationInfo();
		notifyTaskManagerThread();
	}
	
	/**
	 * Removes the first equal list entry, its task mapping and its database row, and cancels the
	 * upload if it is active. The listener is detached before cancelling, so no progress callback
	 * follows. The manager is not woken here.
	 */
	public synchronized void removeItem(FileItem fileItem) {
		int position = mUploadList.indexOf(fileItem);
		DebugLog.log("position: " + position);
		
		if(position >= 0 && position < mUploadList.size()) {
			mUploadList.remove(position);
			
			if(fileItem != null) {
				DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());
				QfileUploadTask removeTask = mFileItemToTaskMap.remove(fileItem);

				if(removeTask != null) {
					DebugLog.log("deleteFileInfoFromDB - removeTask.getServer().getID(): " + removeTask.getServer().getID());
					deleteFileInfoFromDB(removeTask.getServer(), fileItem, false);
				}
				
				DebugLog.log("fileItem: " + fileItem.getName());
				QfileUploadTask removeActiveTask = mActiveTaskMap.remove(fileItem);
				
				if(removeActiveTask != null) {
					removeActiveTask.setOnUploadTaskListener(null);
					final Future<QfileTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);

					if(removeActiveTaskFuture != null) {
						// Both cancellations are used: the task's own cancel call, then
						// cancel(true), which interrupts the pool thread if the task is running.
						removeActiveTask.cancel();	
						removeActiveTaskFuture.cancel(true);
					}
				} else {
					DebugLog.log("Current removed task is not running!");
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
		
		notificationInfo();
	}
	
	/**
	 * Matching items are collected first and removed afterwards, because removeItem edits the list
	 * and maps. removeItem already recounts for each item, and the final call covers the case
	 * where nothing matched.
	 */
	private synchronized void removeAllServerItems(Server server)
	{
		ArrayList<FileItem> removeItemList =  new ArrayList<FileItem>();
		Iterator<FileItem> itr = mUploadList.listIterator();
		
		while(itr.hasNext())
		{
			FileItem fileItem = itr.next();
			QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
			
			if(task != null)
			{				
				if(task.getServer().getID().equals(server.getID()))
				{
					removeItemList.add(fileItem);
				}
			}
		}
		
		for(FileItem removeItem : removeItemList)
		{
			removeItem(removeItem);
		}
		
		notificationInfo();
	}
	
	/**
	 * Cancels every active task, then clears the active maps and the list. mFileItemToTaskMap and
	 * the database are left as they are. DEINIT clears the map afterwards, and
	 * actionRemoveAllTasks deletes the rows.
	 */
	private synchronized void removeAllItems() {
		Iterator<Entry<FileItem, QfileUploadTask>> it = null;
		synchronized(mActiveTaskMap) {
			it  = mActiveTaskMap.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry<FileItem, QfileUploadTask> entry = it.next();
				QfileUploadTask removeActiveTask = entry.getValue();
				final Future<QfileTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
				
				if(removeActiveTaskFuture != null) {
					removeActiveTask.cancel();	
					removeActiveTaskFuture.cancel(true);
				}
			}
		}
		
		// Listeners must be detached before mActiveTaskMap is cleared, because that map is the
		// only place these tasks are still reachable.
		resetUploadTaskListener();
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mUploadList.clear();
		notificationInfo();
	}
	
	public QfileUploadTask getTask(FileItem item) {
		// Returns null for an item that is not queued.
		return (mFileItemToTaskMap != null) ? mFileItemToTaskMap.get(item) : null;
	}
	
	/**
	 * Restarts one queued item at once, bypassing the manager's active-task limit and the WAITING
	 * check. retry() is called on the task before it is submitted again.
	 */
	public synchronized void startItem(FileItem fileItem) {
		int position = mUploadList.indexOf(fileItem);
		
		if(position >= 0 && position < mUploadList.size()) {
			if(fileItem != null) {
				final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					
				if(task != null) {
					task.retry();
					final Future<QfileTaskResult> newFuture = mThreadPool.submit(task);
					mActiveFutureTaskMap.put(task, newFuture);
					mActiveTaskMap.put(fileItem, task);
					task.setOnUploadTaskListener(mOnUploadTaskListener);
				}
			}
		}
		
		notificationInfo();
		notifyTaskManagerThread();
	}
	
	/**
	 * Like the other public bulk methods, this posts its message to the status thread when one
	 * exists and otherwise runs the action inline under this method's lock.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		else
			changeAllIncompletedTaskPolicy();
	}
	
	/**
	 * Applies the current upload_rule preference to every item that has not succeeded or been
	 * skipped, and writes each changed row.
	 */
	private void changeAllIncompletedTaskPolicy()
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			final int overwritePolicy = (getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("upload_rule", 0) == 1) ? 1 : 0;
			
			if((mUploadList != null) && (mUploadList.size() > 0))
			{
				final Iterator<FileItem> itr = mUploadList.listIterator();

				while(itr.hasNext())
				{
					FileItem fileItem = itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED))
					{
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					
						if(task != null)
						{
							task.setOverwritePolicy(overwritePolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		else
			actionStartAllIncompletedTasks();
	}
	
	/**
	 * Resets to WAITING every item except succeeded, skipped and uploading ones, which includes
	 * stopped, failed and Wi-Fi-paused items. Progress is zeroed and rows are written. The manager
	 * then starts them one at a time in insert order.
	 */
	private void actionStartAllIncompletedTasks() {

		if(mPrevoiusActionCompleted == true) {
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			if(mUploadList != null && mUploadList.size() > 0) {
				@SuppressWarnings("unused")
				boolean overwritePolicy = true;
				final int overwrite = this.getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
				
				if(overwrite == 1)
					overwritePolicy = true;
				else
					overwritePolicy = false;
			
				final Iterator<FileItem> itr = mUploadList.listIterator();
				
				while(itr.hasNext()) {
					final FileItem fileItem = itr.next();
					
					// An uploading item is left alone so its running transfer is not reset
					// mid-way.
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.SKIPPED && fileItem.mTransferStatus != FileItem.UPLOADING) {
						fileItem.mTransferStatus = FileItem.WAITING;
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
						
						if(task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasksForce3G()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		else
			actionStartAllIncompletedTasksForce3G();
	}
	
	/**
	 * Selects the same items as actionStartAllIncompletedTasks, but marks each task to transfer
	 * over mobile data and writes no rows, so the stored status changes only at the item's next
	 * write. actionPauseAllTasks leaves tasks with this mark running.
	 */
	private void actionStartAllIncompletedTasksForce3G()
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mUploadList != null) && (mUploadList.size() > 0))
			{
				final Iterator<FileItem> itr = mUploadList.listIterator();
				
				while(itr.hasNext())
				{
					final FileItem fileItem = itr.next();
					
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.SKIPPED && fileItem.mTransferStatus != FileItem.UPLOADING)
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
						
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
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
	
	public synchronized void startAllOverwriteSkippedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		else
			actionStartAllOverwriteSkippedTasks();
	}
	
	/**
	 * Only SKIPPED items are requeued. Their overwrite policy becomes 0 in both the task and the
	 * row, which is the value addUploadItem gives when upload_rule is not 1.
	 */
	private void actionStartAllOverwriteSkippedTasks()
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mUploadList != null) && (mUploadList.size() > 0))
			{
				final Iterator<FileItem> itr = mUploadList.listIterator();
				
				while(itr.hasNext())
				{
					final FileItem fileItem = itr.next();
					
					if(fileItem.mTransferStatus == FileItem.SKIPPED)
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
						
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							task.setOverwritePolicy(0);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), 0);
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedWifiPausedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		else
			actionStartAllIncompletedWifiPausedTasks();
	}
	
	/**
	 * Items in any of the four failure states go back to WAITING with the network policy taken
	 * from the current wifi_only preference. An item that is still uploading is restarted, and
	 * every other item is left alone.
	 */
	private void actionStartAllIncompletedWifiPausedTasks() {
		DebugLog.log("actionStartAllIncompletedWifiPausedTasks(), mPrevoiusActionCompleted: " + mPrevoiusActionCompleted);

		if(mPrevoiusActionCompleted == true) {
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mUploadList != null) && (mUploadList.size() > 0)) {
				final Iterator<FileItem> itr = mUploadList.listIterator();
				
				while(itr.hasNext()) {
					final FileItem fileItem = itr.next();
					final int networkPolicy = ((this.getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("wifi_only", 0) == 1) ? 1 : 0);
					
					if(fileItem.mTransferStatus != FileItem.DONE_FAILED_WIFI_ONLY && fileItem.mTransferStatus != FileItem.DONE_FAILED && fileItem.mTransferStatus != FileItem.DONE_FAILED_AUTHENTICATION_FAILURE && fileItem.mTransferStatus != FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE) {
						if(fileItem.mTransferStatus == FileItem.UPLOADING) {
							// stopItem sets STOPPED and cancels the upload, and startItem then
							// submits the task again right away, outside the manager's
							// one-at-a-time check.
							stopItem(fileItem);
							startItem(fileItem);
						}
						continue;
					}
					
					fileItem.mTransferStatus = FileItem.WAITING;
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					
					if(task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						task.setNetworkPolicy(networkPolicy);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void stopAllTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		else
			actionStopAllTasks();
	}
	
	/**
	 * Stops every item that has not succeeded or been skipped, waiting ones included. They stay
	 * out of the queue until a start-all method requeues them.
	 */
	private void actionStopAllTasks() {
		if(mPrevoiusActionCompleted == true) {
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mUploadList != null) && (mUploadList.size() > 0)) {
				final Iterator<FileItem> itr = mUploadList.listIterator();

				while(itr.hasNext()) {
					final FileItem fileItem = itr.next();
					
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.SKIPPED)
						stopItem(fileItem);
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void pauseAllTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		else
			actionPauseAllTasks();
	}
	
	/**
	 * Moves unfinished items to the Wi-Fi-paused state through pauseItem, unless the task is
	 * marked for mobile transfer or the NetworkCheck conditions below do not hold.
	 */
	private void actionPauseAllTasks() {
		if(mPrevoiusActionCompleted == true) {
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mUploadList != null) && (mUploadList.size() > 0)) {
				NetworkCheck.networkIsAvailable(this);
				final Iterator<FileItem> itr = mUploadList.listIterator();

				while(itr.hasNext())
				{
					final FileItem fileItem = itr.next();
					
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.SKIPPED && fileItem.mTransferStatus != FileItem.DONE_FAILED_WIFI_ONLY) {
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
						
						if(!task.isForce3GTransfer() && NetworkCheck.isAvailable() && NetworkCheck.getConnectiveType() != 2)
							pauseItem(fileItem);
					}
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllCompletedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		else
			actionRemoveAllCompletedTasks();
	}
	
	/**
	 * Walks from the end so removing index i never shifts an index not yet visited. For example,
	 * with A done, B waiting and C done, i=2 removes C, i=1 keeps B and i=0 removes A.
	 */
	private void actionRemoveAllCompletedTasks() {
		if(mPrevoiusActionCompleted == true) {
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			for(int i = mUploadList.size() - 1; i >= 0; i--) {
				final FileItem item = (FileItem)mUploadList.get(i);
				
				if(item != null && (item.mTransferStatus == FileItem.DONE_SUCCESS || item.mTransferStatus == FileItem.SKIPPED)) {
					final QfileUploadTask removeTask = mActiveTaskMap.remove(item);

					if(removeTask != null) {
						removeTask.setOnUploadTaskListener(null);
						final Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
						
						if(removeTaskFuture != null) {
							removeTask.cancel();
							removeTaskFuture.cancel(true);
							mFileItemToTaskMap.remove(item);
							DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + item.getName());
						}
					}
					// The list entry and its row are removed only when the mapping is found at
					// this point.
					final QfileUploadTask task = mFileItemToTaskMap.remove(item);

					if(task != null) {
						mUploadList.remove(i);
						deleteFileInfoFromDB(task.getServer(), item, false);
					}
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;

			// The listener is told only after the counters and the busy flag have been updated.
			if(mItemProcessListener != null) {
				mItemProcessListener.onProcessingComplete();
			}
		}
	}
	
	public synchronized void removeAllServerTasks(Server server)
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			final Message msg = Message.obtain();
			
			msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			// The server travels in msg.obj, and the status handler ignores the message if it is
			// null.
			msg.obj = server;
			mStatusHandler.sendMessage(msg);
		}
		else
			actionRemoveAllServerTasks(server);
	}
	
	/**
	 * In-memory items go first, then every row with this server's ID is deleted.
	 */
	private void actionRemoveAllServerTasks(Server server)
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeAllServerItems(server);
			deleteByServerIdFromDB(server);
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void cancelAllRunningTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			final Message msg = Message.obtain();
			
			msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage(msg);
		}
		else
			actionCancelAllRunningTasks();
	}
	
	/**
	 * Runs on the caller's thread. It cancels active uploads for the given server whose item is
	 * UPLOADING and sets mIsAppPauseThread, so the manager submits nothing until
	 * startAllIncompletedNotStopTasksAndThread. It returns true if at least one upload was
	 * cancelled, and false without acting while another bulk action is running.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(Server server)
	{
		boolean retHasTask = false;
		
		if(mPrevoiusActionCompleted == true) {
			mPrevoiusActionCompleted = false;
			final ArrayList<FileItem> runningFileItemList =  new ArrayList<FileItem>();
			
			// Keys are copied first so the loop below can look up the maps without iterating them.
			synchronized (mActiveTaskMap) {
				final Iterator<Entry<FileItem, QfileUploadTask>> it = mActiveTaskMap.entrySet().iterator();
				
				while(it.hasNext()) {
					final Map.Entry<FileItem, QfileUploadTask> entry = it.next();
					
					if(entry != null && entry.getKey() != null) {
						runningFileItemList.add(entry.getKey());
					}
				}
			}
			
			for(FileItem fileItem : runningFileItemList) {
				final QfileUploadTask runningTask = mActiveTaskMap.get(fileItem);

				// Entries are read here, not removed, and the item's status is not changed, so
				// update or a later stop must clear them.
				if(runningTask != null && runningTask.getServer().getID().equals(server.getID()) && (fileItem.mTransferStatus == FileItem.UPLOADING)) {
					final Future<QfileTaskResult> runningTaskFuture =mActiveFutureTaskMap.get(runningTask);
					
					if(runningTaskFuture != null) {
						runningTask.cancel();
						runningTaskFuture.cancel(true);
						retHasTask = true;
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
	
	/**
	 * Removes and cancels every active upload and writes its row. The item's status is not changed
	 * by this method.
	 */
	private void actionCancelAllRunningTasks()
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			ArrayList<FileItem> removeFileItemList =  new ArrayList<FileItem>();
			
			synchronized (mActiveTaskMap)
			{
				Iterator<Entry<FileItem, QfileUploadTask>> it = mActiveTaskMap.entrySet().iterator();
				
				while(it.hasNext())
				{
					Map.Entry<FileItem, QfileUploadTask> entry = it.next();
					
					if(entry != null && entry.getKey() != null)
					{
						removeFileItemList.add(entry.getKey());
					}
				}
			}
			
			for(FileItem fileItem : removeFileItemList)
			{
				QfileUploadTask removeTask = mActiveTaskMap.remove(fileItem);
				
				if(removeTask != null)
				{
					removeTask.setOnUploadTaskListener(null);
					Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
					
					if(removeTaskFuture != null)
					{
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
				}
				else
				{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
			
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllTasks()
	{	
		if(mStatusHandler != null && mStatusHandlerThread != null)
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		else
			actionRemoveAllTasks();
	}
	
	/**
	 * Clears memory, then deletes the whole table, then notifies the item listener.
	 */
	private void actionRemoveAllTasks()
	{
		if(mPrevoiusActionCompleted == true)
		{
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			removeAllItems();
			deleteAllFileInfoFromDB();
			mPrevoiusActionCompleted = true;
			
			if(mItemProcessListener != null) {
				mItemProcessListener.onProcessingComplete();
			}
		}
	}
	
	/**
	 * The item is marked STOPPED before anything is cancelled, so any scan that runs meanwhile
	 * already skips it. Its row is written through the removed active task and again through the
	 * mapping, and both writes target the same server ID and file name.
	 */
	public synchronized void stopItem(FileItem fileItem) {
		final int position = mUploadList.indexOf(fileItem);
		
		if(position >= 0 && position < mUploadList.size()) {
			if(fileItem != null) {
				fileItem.mTransferStatus = FileItem.STOPPED;
				DebugLog.log("fileItem: " + fileItem.getName());
				final QfileUploadTask removeTask = mActiveTaskMap.remove(fileItem);
				
				if(removeTask != null) {
					removeTask.setOnUploadTaskListener(null);
					final Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
					
					if(removeTaskFuture != null) {
						removeTask.cancel();	
						removeTaskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);

				if(task != null) {
					writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
	}
	
	/**
	 * Runs inline, releases the hold set by stopCurrentRunningTaskAndThread, and requeues every
	 * item except succeeded, skipped and stopped ones. Unlike actionStartAllIncompletedTasks, it
	 * also resets uploading items to WAITING and leaves stopped ones alone.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread()
	{
		if(mPrevoiusActionCompleted == true)
		{
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			
			if(mUploadList != null && mUploadList.size() > 0)
			{
				@SuppressWarnings("unused")
				boolean overwritePolicy = true;
				final int overwrite = this.getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
				
				if(overwrite == 1)
					overwritePolicy = true;
				else
					overwritePolicy = false;
			
				final Iterator<FileItem> itr = mUploadList.listIterator();
				
				while(itr.hasNext())
				{
					final FileItem fileItem = itr.next();
					
					if(fileItem.mTransferStatus != FileItem.DONE_SUCCESS && fileItem.mTransferStatus != FileItem.SKIPPED && fileItem.mTransferStatus != FileItem.STOPPED)
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
						
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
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
	 * Puts the item in the Wi-Fi-paused state unless it is STOPPED, cancels it if active, and
	 * writes its row. resetAllFailedTaskToWaiting does not touch this state, so the item waits for
	 * a start-all request.
	 */
	public synchronized void pauseItem(FileItem fileItem) {
		final int position = mUploadList.indexOf(fileItem);
		
		if(position >= 0 && position < mUploadList.size()) {
			if(fileItem != null && fileItem.mTransferStatus != FileItem.STOPPED) {
				fileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
				DebugLog.log("fileItem: " + fileItem.getName());
				final QfileUploadTask removeTask = mActiveTaskMap.remove(fileItem);

				if(removeTask != null) {
					removeTask.setOnUploadTaskListener(null);
					final Future<QfileTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);

					if(removeTaskFuture != null) {
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);

				if(task != null) {
					writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
	}

	/**
	 * Returns null when the item is not queued and an empty string when it is queued without a
	 * task.
	 */
	public synchronized String getServerHost(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);
			
			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);					
					return (task != null) ? task.getServerHost() : "";
				}
			}			
		}
		
		return null;
	}
	
	/**
	 * Same lookup rule as getServerHost: null when the item is not queued, an empty string when it
	 * is queued without a task.
	 */
	public synchronized String getServerName(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);
			
			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					return (task != null) ? task.getServerName() : "";				
				}
			}			
		}
		
		return null;
	}
	
	/**
	 * Returns -1 when the item is not queued and 0 when it has no task, so callers can tell the
	 * two apart.
	 */
	public synchronized int getProgress(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);

			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					return (task != null) ? task.getProgress() : 0;
				}
			}
		}

		return -1;
	}
	
	/**
	 * Same sentinels as getProgress: -1 when not queued, 0 when there is no task.
	 */
	public synchronized float getAverageSpeed(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);
			
			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					return (task != null) ? task.getAverageSpeed() : 0;
				}
			}
		}

		return -1;
	}
	
	/**
	 * Returns 0 when the item is not queued or has no task.
	 */
	public synchronized long getTransferedFileLengthInBytes(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);
			
			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					
					if(task != null) {
						return task.getTransferedFileLengthInBytes();
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns 0 when the item is not queued or has no task.
	 */
	public synchronized long getTotalFileLengthInBytes(FileItem fileItem) {
		if(mUploadList != null) {
			final int position = mUploadList.indexOf(fileItem);
			
			if(position >= 0 && position < mUploadList.size()) {
				if(fileItem != null) {
					final QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
					
					return (task != null) ? task.getTotalFileLengthBytes() : 0;
				}
			}
		}
		
		return 0;
	}
	
	public String getInsertTime(FileItem fileItem)
	{
		if(fileItem != null)
			return fileItem.getInsertTime();
		else
			return "";
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder object.
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		DebugLog.log("onCreate() called");
        super.onCreate();
        
        try
        {
        	// The handler threads are static, so they are created once and reused by later service
        	// instances; each instance posts to them through its own handlers. INIT is still sent on
        	// every onCreate.
        	if(mHandlerThread == null)
        	{
        		mHandlerThread = new HandlerThread("UploadServiceHandlerThread");
        		mHandlerThread.start();
        	}
        	
        	if(mHandlerThread != null)
        	{
                // Create a Handler to handle message from HandlerThread.
        		mHandler = new Handler(mHandlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        DebugLog.log("msg.what: " + msg.what);
                        
                        switch (msg.what) 
                        {
                            case INIT:
                            	try
                            	{
                            		// Cleared first, so manager passes woken by the reloading
                            		// addUploadItem calls below submit nothing until the reload is
                            		// done.
                            		mIsInitialized = false;
                            		// The cast holds because newFixedThreadPool returns a
                            		// ThreadPoolExecutor.
                            		mThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                	// The manager starts before the reload. It blocks until the
                                	// first notify and skips its pass until mIsInitialized is set.
                                	mProcessUploadListThread = new Thread(ManageThreadPoolRunnable);
                                	mProcessUploadListThread.start();
    	                            
                                	UploadDatabaseManager sqliteUploadlistDB = new UploadDatabaseManager(UploadService.this);
        	                        // The database is closed before the loop, and the 5-argument
        	                        // addUploadItem writes nothing back. Reloading therefore
        	                        // leaves rows and insert times unchanged.
        	                        final ArrayList<QfileUploadTask> taskList = sqliteUploadlistDB.queryAll(UploadService.this);
                                    sqliteUploadlistDB.close();
                                    
        	                        for(final QfileUploadTask task : taskList)
        	                        {
                                    	addUploadItem(task.getServer(), task.getFileItem(), task.getFileItem().getTargetPath(), task.getNetworkPolicy(), task.getOverwritePolicy());
        	                        }
        	                        
        	                        mShowNotification = true;
        	                        mIsInitialized = true;
        	                        mIsAppPauseThread = false;
        	                        // This wake-up starts the first real pass now that
        	                        // initialization is done.
        	                        notifyTaskManagerThread();
                            	}
                            	catch(Exception ex)
                            	{
                            		DebugLog.log(ex);
                            	}
                                break;
                                
                            case DEINIT:
                            	// Flags go off first so the manager stops submitting. Active
                            	// uploads are then cancelled, the manager is interrupted out of
                            	// its wait, the pool threads are interrupted, and the remaining
                            	// maps are emptied. Database rows stay, so the next INIT restores
                            	// the queue.
                            	mShowNotification = false;
                                mIsInitialized = false;
                                mIsAppPauseThread = false;
                                removeAllItems();
                                mProcessUploadListThread.interrupt();
                                mProcessUploadListThread = null;
                                mThreadPool.shutdownNow();
                                mThreadPool = null;
                                mUploadList.clear();
                                mFileItemToTaskMap.clear();
                                mActiveFutureTaskMap.clear();
                                resetUploadTaskListener();
                                mActiveTaskMap.clear();
                                break;
                        }
                    }
                };
        	}

        	if(mHandler != null && mHandlerThread != null)
        	{	
        		mHandler.sendEmptyMessage(INIT);
        	}
        	
        	if(mStatusHandlerThread == null)
        	{
        		mStatusHandlerThread = new HandlerThread("UploadServiceStatusHandlerThread");
        		mStatusHandlerThread.start();
        	}
        	
        	if(mStatusHandlerThread != null)
        	{
                // Create a Handler to handle message from HandlerThread.
        		mStatusHandler = new Handler(mStatusHandlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        DebugLog.log("Status Handler: " + msg.what);
                        
                        switch (msg.what) 
                        {
                        	case STATUS_START_ALL_INCOMPLETED_TASKS:
                        		actionStartAllIncompletedTasks();
                        		break;
                        		
                        	case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
                        		actionStartAllIncompletedTasksForce3G();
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
                        		
                        	case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
                        		changeAllIncompletedTaskPolicy();
                        		break;
                        		
                        	case STATUS_REMOVE_ALL_TASKS:
                        		actionRemoveAllTasks();
                        		break;
                        		
                        	case STATUS_REMOVE_ALL_SERVER_TASKS:
                        		// The server object was set by removeAllServerTasks.
                        		final Server server = (Server)msg.obj;
                        		
                        		if(server != null)
                        			actionRemoveAllServerTasks(server);
                        		
                        		break;
                        		
                        	case STATUS_CANCEL_ALL_RUNNING_TASKS:
                        		actionCancelAllRunningTasks();
                        		break;
                        }
                    }
                };
        	}        	
        }
        catch(Exception ex)
        {
        	DebugLog.log(ex);
        }
	}

	@Override
	public void onDestroy() {
		DebugLog.log("onDestroy() called");
		
		if(mHandler != null) {
			// A pending retry wake-up is dropped before DEINIT is queued, so it cannot fire
			// against the torn-down state.
			mHandler.removeCallbacks(NotifyManageThreadRunnable);
		}
		
		if(mHandler != null && mHandlerThread != null) {	
			mHandler.sendEmptyMessage(DEINIT);
		}
		
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		DebugLog.log("onRebind() called");
		
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.log("onStart() called");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("onStartCommand() called");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLog.log("onUnbind() called");
		return super.onUnbind(intent);
	}
	
	/**
	 * The counts come from the last notificationInfo. The rate is the average speed of the first
	 * active task that reports a positive one, or 0 when none does.
	 */
	public SummaryInfo getUploadStatusInfo()
	{
		mTransferRate = 0;
		
		if(mActiveTaskMap.size() > 0)
		{
			synchronized (mActiveTaskMap)
			{
				Iterator<Entry<FileItem, QfileUploadTask>> it  = mActiveTaskMap.entrySet().iterator();
				
				while(it.hasNext())
				{
					Map.Entry<FileItem, QfileUploadTask> entry = it.next();
					QfileUploadTask task = entry.getValue();				
					
					if(task != null)
					{
						if(task.getAverageSpeed() > 0)
						{
							mTransferRate = task.getAverageSpeed();
							break;
						}
					}
				}	
			}
		}
		
		return new SummaryInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete), (Float.toString(mTransferRate)));
	}
	
	/**
	 * Wraps notificationInfo so an exception from it cannot escape update before its finally block
	 * wakes the manager.
	 */
	private void showNotification()
	{
		try
		{
			notificationInfo();
		}
		catch(Exception ex)
		{
			DebugLog.log(ex);
		}
	}
	
	/**
	 * Recounts from the list and publishes the result. Uploading, stopped and Wi-Fi-paused items
	 * add only to the total and the incomplete count. For example, succeeded, skipped, auth-failed
	 * and waiting items give total 4, completed 2, failed 1, waiting 1 and incomplete 2.
	 */
	private void notificationInfo()
	{
		if(mUploadList != null)
		{
			int fileItemCompletedCount = 0;
			int fileItemFailedCount = 0;
			int fileItemWaitingCount = 0;
			int fileItemTotalCount = mUploadList.size();
			Iterator<FileItem> itr = mUploadList.listIterator();
			
			while(itr.hasNext())
			{
				FileItem fileItem = itr.next();
				
				if(fileItem.mTransferStatus == FileItem.DONE_SUCCESS)
				{
					fileItemCompletedCount++;
				}
				else if(fileItem.mTransferStatus == FileItem.SKIPPED)
				{
					fileItemCompletedCount++;
				}
				else if(fileItem.mTransferStatus == FileItem.DONE_FAILED || fileItem.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE || fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE)
				{
					fileItemFailedCount++;
				}
				else if(fileItem.mTransferStatus == FileItem.WAITING)
				{
					fileItemWaitingCount++;
				}
			}
			
			mTotal = fileItemTotalCount;
			mCompleted = fileItemCompletedCount;
			mFailed = fileItemFailedCount;
			mWaiting = fileItemWaitingCount;
			mIncomplete = fileItemTotalCount - fileItemCompletedCount;
			CommonResource.setUploadInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete));
			
			if(mShowNotification == true)
				CommonResource.updateNotification(this);
			
		    // Each listener receives the fresh incomplete count and the current rate.
		    if(mOnUploadTransferListenerList.size() > 0) {
		    	for(final OnUploadTransferListener listener : mOnUploadTransferListenerList) {
		    		if(listener != null) {
		    			listener.onUploadTransfer(mIncomplete, getUploadTransferRate());
		    		}
		    	}
		    }
		}
	}

    /**
     * Compares insert-time strings without regard to case, so earlier stamps sort first. A null
     * time is treated as an empty string, which sorts before any stamp, and if either item is null
     * the two compare equal.
     */
    private class InsertTimeComparator implements Comparator<Object> {
    	public int compare(Object arg0, Object arg1) {
    		final FileItem it1 = (FileItem)arg0;
    		final FileItem it2 = (FileItem)arg1;
    		
    		String strIt1 = "";
    		String strIt2 = "";
    		
    		if(it1 != null && it2 != null) {
    			strIt1 = it1.getInsertTime();
    			
    			if(strIt1 == null) {
    				strIt1 = "";
    			}
    			
    			strIt2 = it2.getInsertTime();
    			
    			if(strIt2 == null) {
    				strIt2 = "";
    			}
    		}
    		
			return strIt1.toLowerCase().compareTo(strIt2.toLowerCase());
		}
    }
    
    /**
     * Same rules as InsertTimeComparator, applied to complete times.
     */
    private class CompleteTimeComparator implements Comparator<Object> {
    	public int compare(Object arg0, Object arg1) {
    		final FileItem it1 = (FileItem)arg0;
    		final FileItem it2 = (FileItem)arg1;
    		
    		String strIt1 = "";
    		String strIt2 = "";
    		
    		if(it1 != null && it2 != null) {
    			strIt1 = it1.getCompleteTime();
    			
    			if(strIt1 == null) {
    				strIt1 = "";
    			}
    			
    			strIt2 = it2.getCompleteTime();
    			
    			if(strIt2 == null) {
    				strIt2 = "";
    			}
    		}
    		
			return strIt1.toLowerCase().compareTo(strIt2.toLowerCase());
		}
    }
    
	/**
	 * Upserts one row keyed by server ID and file name: it counts matching rows, then inserts or
	 * updates. Two queued files with the same name on one server therefore share a row.
	 * complete_time is written only when completeTimeUpdate is true, and a null server writes
	 * nothing.
	 */
	private synchronized void writeFileInfoIntoDB(Server serverInfo, FileItem file, boolean completeTimeUpdate, int networkPolicy, int overwritePolicy) {
		if(serverInfo==null){
			DebugLog.logE("Server is null");			
			return;			
		}
		DebugLog.log("serverInfo.getID(): " + serverInfo.getID() + ", file.getTargetPath(): " + file.getTargetPath() + ", file.getName(): " + file.getName());
		final ContentValues values = new ContentValues();
		values.put("server_id", serverInfo.getID());
		values.put("server_name", serverInfo.getName());
		values.put("server_host", serverInfo.getHost());
		values.put("server_local_ip", serverInfo.getLocalIPstring());
		values.put("server_mycloudnas_name", serverInfo.getMycloudnas());
		values.put("server_ddns", serverInfo.getDDNS());
		values.put("server_external_ip", serverInfo.getExternalIP());
		values.put("server_port", serverInfo.getPort());
		values.put("ssl_login", serverInfo.getSSL());
		values.put("user_name", serverInfo.getUsername());
		values.put("password", serverInfo.getPassword());
		
		values.put("file_size", file.getSize());
		values.put("source_file_name", file.getName());
		values.put("destination_file_name", file.getName());
		values.put("from_path", file.getPath());
		values.put("to_path", file.getTargetPath());		
		values.put("task_status", Integer.toString(file.mTransferStatus));
		values.put("task_action", "Upload");
		values.put("content_type", "File");
		values.put("insert_time", file.getInsertTime());
		values.put("modify_time", file.getTime());
		values.put("network_policy", Integer.valueOf(networkPolicy).toString());
		values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
		
		if(completeTimeUpdate)
			values.put("complete_time", file.getCompleteTime());
		
		UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
		
		// The count check and the write run under this method's lock, so concurrent writes from
		// this service cannot both insert the same key.
		final int count = sqliteUploadlist.getCount(serverInfo.getID(), file.getName());		
		if(count == 0)
			sqliteUploadlist.insert(values);
		else
			sqliteUploadlist.update(values, serverInfo.getID(), file.getName(), completeTimeUpdate);
		sqliteUploadlist.close();
	}
	
	/**
	 * Deletes every row whose server ID matches, whatever its path or name.
	 */
	private synchronized void deleteByServerIdFromDB(Server serverInfo) {
		UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
		sqliteUploadlist.deleteByServerId(serverInfo.getID());
		sqliteUploadlist.close();
	}
	
	/**
	 * A single delete matches server ID, target path and name. deleteAll empties the table
	 * instead, and a null server does nothing.
	 */
	private synchronized void deleteFileInfoFromDB(Server serverInfo, FileItem file, boolean deleteAll) {
		if(serverInfo != null) {
			DebugLog.log("serverInfo.getID(): " + serverInfo.getID() + ", file.getTargetPath(): " + file.getTargetPath() + ", file.getName(): " + file.getName());
			UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
			
			if(!deleteAll)
				sqliteUploadlist.delete(serverInfo.getID(), file.getTargetPath(), file.getName());
			else
				sqliteUploadlist.deleteAll();
			
			sqliteUploadlist.close();
		}
	}
	
	private synchronized void deleteAllFileInfoFromDB()
	{
		UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
		sqliteUploadlist.deleteAll();
		sqliteUploadlist.close();
	}
	
	/**
	 * Receives a task's result. Unless the task was cancelled, the result code sets the item's
	 * final status. The item then leaves the active maps, gets a complete time if it succeeded or
	 * was skipped, and has its row written. The finally block always wakes the manager, so the
	 * next waiting item starts even after an error here.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try
		{
			final QfileUploadTask task = (QfileUploadTask)observable;
			final QfileTaskResult result = (QfileTaskResult)data;
			
			if(task != null && result != null)
			{
				// The item is found through the FileItem carried in the result. A result for an
				// item already removed from the list updates nothing.
				final int index = mUploadList.indexOf(result.mFileItem);
				if(index != -1 && index < mUploadList.size())
				{
					boolean updateCompleteTime = false;
				
					FileItem item = (FileItem)mUploadList.get(index); 
				
					if(item != null)
					{
						DebugLog.log("item.getName(): " + item.getName());
						
						// A cancelled task keeps the status that stopItem, pauseItem or the caller
						// already set.
						if(!task.isCancelled())
						{
							if(result.getError() == QfileTaskResult.ReturnCode.SUCCESS)
							{
								item.mTransferStatus = FileItem.DONE_SUCCESS;
								updateCompleteTime = true;
							}
							else if(result.getError() == QfileTaskResult.ReturnCode.SKIPPED)
							{
								item.mTransferStatus = FileItem.SKIPPED;
								updateCompleteTime = true;
							}
							else if(result.getError() == QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY)
							{
								item.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
							}
							else if(result.getError() == QfileTaskResult.ReturnCode.AUTHFAILED)
							{
								item.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
							}
							else if(result.getError() == QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE)
							{
								item.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
							}
							else
							{
								DebugLog.log("item.mTransferStatus = FileItem.DONE_FAILED");
								item.mTransferStatus = FileItem.DONE_FAILED;
							}
						}
						
						// These removals shrink mActiveTaskMap, which is what lets the next
						// manageUploadQueue pass submit another item.
						mActiveFutureTaskMap.remove(task);
						QfileUploadTask removeTask = mActiveTaskMap.remove(item);
						
						if(removeTask != null)
							removeTask.setOnUploadTaskListener(null);
					
						if(updateCompleteTime)
							item.setCompleteTime(getDateTimeNow());
							
						writeFileInfoIntoDB(task.getServer(), item, updateCompleteTime, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
					else
					{
						DebugLog.log("mUploadList.get(index) is null! index: " + index);
					}
				}
				else
				{
					DebugLog.log("mUploadList.get(index) out of bound! index: " + index);
				}
				
				showNotification();
			}
			else
			{
				DebugLog.log("taskFuture.get() is null!");
			}
		}
		catch(Exception ex)
		{
			DebugLog.log(ex);
		}
		finally
		{
			notifyTaskManagerThread();
		}
	}
	
    public void setItemProcessListener(ItemProcessListenerInterface listener) {
    	mItemProcessListener = listener;
    }
    
    /**
     * add=true appends the listener only if it is not already present. add=false removes it.
     */
    public void setOnUploadTransferListener(OnUploadTransferListener listener, boolean add) {
    	if(!add) {
    		mOnUploadTransferListenerList.remove(listener);
    	} else if(!mOnUploadTransferListenerList.contains(listener)) {
    		mOnUploadTransferListenerList.add(listener);
    	}
    }
    
    /**
     * Same selection as getUploadStatusInfo, the first positive average speed or 0, but without
     * locking the map.
     */
    private float getUploadTransferRate() {
    	mTransferRate = 0;
		
		if(mActiveTaskMap.size() > 0) {
			final Iterator<Entry<FileItem, QfileUploadTask>> it = mActiveTaskMap.entrySet().iterator();
				
			while(it.hasNext()) {
				final Map.Entry<FileItem, QfileUploadTask> entry = it.next();
				final QfileUploadTask task = entry.getValue();
					
				if(task != null) {
					if(task.getAverageSpeed() > 0) {
						mTransferRate = task.getAverageSpeed();
						break;
					}
				}
			}
		}
		
		return mTransferRate;
	}
    
    /**
     * Detaches the listener from every task still in mActiveTaskMap, so those tasks stop reporting
     * progress.
     */
    private void resetUploadTaskListener() {
    	if(mActiveTaskMap.size() > 0) {
    		for(final Entry<FileItem, QfileUploadTask> entry : mActiveTaskMap.entrySet()) {
    			final QfileUploadTask task = entry.getValue();
    			
    			if(task != null) {
    				task.setOnUploadTaskListener(null);
    			}
    		}
    	}
    }
    
    /**
     * Attached to each task when it is submitted. It forwards the task's rate together with
     * mIncomplete, which reflects the last recount rather than this moment.
     */
    private QfileUploadTask.OnUploadTaskListener mOnUploadTaskListener = new QfileUploadTask.OnUploadTaskListener() {
    	@Override
    	public void onUploadTask(float transferRate) {
    		if(mOnUploadTransferListenerList.size() > 0) {
    			for(final OnUploadTransferListener listener : mOnUploadTransferListenerList) {
    				if(listener != null) {
    					listener.onUploadTransfer(mIncomplete, transferRate);
    				}
    			}
    		}
    	}
	};
    
    /**
     * Called with the incomplete count and the latest transfer rate, both from notificationInfo
     * and on each task progress report.
     */
    public static interface OnUploadTransferListener {
    	public void onUploadTransfer(int incompleteCount, float transferRate);
    }
}
