/*
 * Keeps a list of upload tasks (QsyncUploadTask) that is persisted in a database and runs them one
 * at a time on a single-worker executor. A background manager thread takes the first waiting task,
 * submits it, and then blocks on a shared monitor until notifyUploadManagerThread wakes it. When
 * nothing is waiting, the thread schedules an auto-retry through a Handler, with intervals taken
 * from TransferPolicy that grow as retries repeat. Each task reports back through the Observer
 * update callback, which stores its status, frees its running slot and wakes the manager. Most
 * state is static and shared with the static helpers, and the lists stay null until initialize
 * creates them.
 */
package com.zendavel.qfilehd.qsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.zendavel.common.policy.TransferPolicy;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.talraren.filemanager.util.FileUtils;

public class QsyncUploadTaskManager implements Observer {
	/**
	 * Static, so the static database helpers such as removeTaskFromDatabase(task) use whatever
	 * Context the last Context constructor stored; the no-argument constructor leaves it
	 * unchanged.
	 */
	private static Context mContext = null;
	/**
	 * Has a single worker; together with the size check in addTaskToThreadPool, at most one upload
	 * is submitted at a time.
	 */
	private ThreadPoolExecutor mCameraUploadThreadPool = null;
	/**
	 * Futures in submission order; removeRunningTaskAt removes by index here and by key in
	 * mRunningTaskMap, so the two collections must keep the same entries.
	 */
	private static CopyOnWriteArrayList mRunningTaskFutureList = null;
	/**
	 * Maps each submitted Future to its task; its size is the number of occupied running slots,
	 * compared against DEFAULT_THREAD_POOL_SIZE.
	 */
	private static ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask> mRunningTaskMap = null;
	private Thread mManageUploadThread = null;
	/**
	 * Every known task, loaded from the database in initialize and appended by addTask; being
	 * copy-on-write, the manager thread can iterate it while other threads add or remove, each
	 * iterator seeing a snapshot.
	 */
	private static CopyOnWriteArrayList mTaskList = null;
	/**
	 * Monitor the manager thread waits on; only notifyUploadManagerThread notifies it.
	 */
	private static volatile Object mManageUploadNotifier = new Object();
	/**
	 * Set under the monitor by notifyUploadManagerThread and cleared by the manager after it
	 * wakes, so a wake-up sent while the manager is busy is not lost.
	 */
	private static boolean mManageUploadNotified = false;
	private static final int DEFAULT_THREAD_POOL_SIZE = 1;
	private static final int DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS = 1000 * 60;	// 60 seconds
	private static final int DEFAULT_WAIT_THREAD_TIME = 3000;	// 3 seconds
	private boolean mCancel = false;
	/**
	 * Uptime at which the current auto-retry wait began; reset after each pass that found waiting
	 * work and after each retry.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	/**
	 * Index into TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS; it rises by one
	 * per auto-retry up to the last element, and addTask resets it to 0.
	 */
	private int mRetryThresholdIndex = 0;
	/**
	 * Created on the thread that builds the manager and used to post the delayed wake-up
	 * NotifyManageThreadRunnable.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Orders tasks by their insert-time strings, compared in lower case; a null time counts as "",
	 * so a task without a time sorts before one with any time, and if either task is null both
	 * strings stay "" and the pair compares equal.
	 */
	private class InsertTimeComparator implements Comparator<Object>{
		public int compare(Object obj1, Object obj2){
			QsyncUploadTask it1 = (QsyncUploadTask)obj1;
			QsyncUploadTask it2 = (QsyncUploadTask)obj2;
			String s1 = "";
			String s2 = "";
			
			if (it1 != null && it2 != null){
				s1 = it1.getInsertTime();
				if (s1 == null)
					s1 = "";
				s2 = it2.getInsertTime();
				if (s2 == null)
					s2 = "";
			}
			    
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}
	
	/**
	 * Leaves the static mContext as it was, so database helpers keep using the previously stored
	 * Context.
	 */
	public QsyncUploadTaskManager(){
		super();
	}
	
	public QsyncUploadTaskManager(Context ct){
		super();
		mContext = ct;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	/**
	 * Builds fresh shared collections, the pool and the manager thread, and clears mCancel so a
	 * manager shut down by deinitialize can be started again; any exception is logged and yields
	 * false.
	 */
	public synchronized boolean initialize(){
		try {
			mCancel = false;
			mRunningTaskFutureList = new CopyOnWriteArrayList(new ArrayList());
			if (mRunningTaskFutureList == null)
				return false;
			
			mRunningTaskMap = new ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask>();
			if (mRunningTaskMap == null)
				return false;
			
			mCameraUploadThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
			if (mCameraUploadThreadPool == null)
				return false;
			
			mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
			if (mManageUploadThread == null)
				return false;
			
			mTaskList = new CopyOnWriteArrayList(new ArrayList());
			if (mTaskList == null)
				return false;
			
			// The database is loaded before the thread starts, so the first manager pass already
			// sees the persisted tasks.
			loadDatabase();
			
			mManageUploadThread.start();

		} catch (Exception e){
			DebugLog.log(e);
			return false;
		}
		
		return true;
	}
	
	public synchronized boolean deinitialize(){
		try {
			// Set before the wake-up below so the woken manager loop sees it and leaves its while
			// loop instead of waiting again.
			mCancel = true;
			
			notifyUploadManagerThread();	// notify the manage thread to wake up and exit
			
			DebugLog.log("calling removeAllTasks()");
			removeAllRunningTasks();
			
			// Interrupting also ends a wait() that the notify may have missed; the manager's catch
			// block does not restart the thread because mCancel is already true.
			mManageUploadThread.interrupt();
			mManageUploadThread = null;

			DebugLog.log("shut down mCameraUploadThreadPool");
			// shutdownNow interrupts the worker that is still uploading, in addition to the
			// futures cancelled by removeAllRunningTasks.
			mCameraUploadThreadPool.shutdownNow();
			mCameraUploadThreadPool = null;
			
			if (mTaskList != null){
				mTaskList.clear();
				// Set to null so the static helpers take their null-list early return instead of
				// working on a cleared list.
				mTaskList = null;
			}
			
			if (mHandler != null) {
				// Drops any pending delayed wake-up so it cannot fire after shutdown.
				mHandler.removeCallbacks(NotifyManageThreadRunnable);
				// The manager loop checks mHandler for null before every use, so clearing it stops
				// further retry scheduling.
				mHandler = null;
			}
			
		} catch (Exception e){
			DebugLog.log(e);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false when the single running slot is taken or submission throws. The manager
	 * registers itself as the task's manager and observer before submitting, so update() receives
	 * the task's completion.
	 */
	public synchronized boolean addTaskToThreadPool(QsyncUploadTask newUploadTask) {
		try {	
			// With DEFAULT_THREAD_POOL_SIZE at 1, this passes only when mRunningTaskMap is empty.
			if (mRunningTaskMap.size() < DEFAULT_THREAD_POOL_SIZE){
				newUploadTask.setManager(this);
				
				// reset average speed for each uploading file
				CommonResource.setAutoPhotoUploadAverageSpeed(0.0f);
				
				DebugLog.log("submit new task into thread pool");
				newUploadTask.addObserver(this);
				// Uses the class lock that the static synchronized methods such as
				// removeRunningTaskAt also hold, so they cannot see the map entry without its
				// matching list entry.
				synchronized (QsyncUploadTaskManager.class) {
					Future<QsyncTaskResult> newFuture = mCameraUploadThreadPool.submit(newUploadTask);				
					mRunningTaskMap.put(newFuture, newUploadTask);
					mRunningTaskFutureList.add(newFuture);
				}
				
				return true;
			}
			
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		DebugLog.log("add new task into thread pool failed!!!");
		return false;
	}
	
	/**
	 * True only when an equal task sits in the running map, processing (status 3) or submitted and
	 * not yet started (status 0), so the same task never runs twice at once.
	 */
	public synchronized boolean isProcessing(QsyncUploadTask newUploadTask) {

		boolean ret = false;
		if (newUploadTask != null) {
			synchronized (mRunningTaskMap) {
				Iterator it = mRunningTaskMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry = (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask>) it.next();
					QsyncUploadTask task = entry.getValue();

					if (task == null)
						continue;

					// Matches by equals and not by identity, unlike cancelRunningTask and
					// removeRunningTask, which compare with ==.
					if (task.equals(newUploadTask) && (task.getStatus() == QsyncUploadTask.PROCESSING || task.getStatus() == QsyncUploadTask.WAITING)) {
						return true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Deletes only completed rows in the database; mTaskList is left unchanged.
	 */
	public synchronized boolean removeAllCompletedTaskFromDatabase(){
		try {	
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mgr.deleteAllCompletedTask();
		} catch (Exception e){
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Deletes every row in the database but leaves mTaskList and the running set unchanged.
	 */
	public synchronized boolean removeAllTaskFromDatabase(){
		try {	
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mgr.deleteAll();
		} catch (Exception e){
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Walks backward so removing index i does not shift elements still to be visited. Each
	 * DONE_SUCCESS or SKIPPED task loses its running entry, its database row and its list entry,
	 * in that order.
	 */
	public synchronized static void removeAllCompletedTasks(Context context){
		try {
			for (int i = mTaskList.size() - 1 ; i >= 0; i--){
				QsyncUploadTask task = (QsyncUploadTask) mTaskList.get(i);
				if (task.getStatus() == QsyncUploadTask.DONE_SUCCESS || task.getStatus() == QsyncUploadTask.SKIPPED){
					removeRunningTask(task);
					removeTaskFromDatabase(task);
					mTaskList.remove(i);
				}
			}	
		} catch (Exception e){
			DebugLog.log(e);
		}
	}
	
	public synchronized static void removeAllTasks(Context context){
		try {	
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);
			mgr.deleteAll();
			if (mTaskList != null) {
				if (mTaskList.size() > 1) {
					QsyncUploadTask task = (QsyncUploadTask) mTaskList.get(0);
					task.removeAllUploadedFileNameMap();
				}
				mTaskList.clear();
			}
        } catch (Exception e){
			DebugLog.log(e);
		}
	}
	
	/**
	 * Deletes the server's rows in one database call, then removes each matching task from the
	 * running set, deletes its row again through removeTaskFromDatabase (which also clears its
	 * uploaded-file-name entry) and drops it from the list.
	 */
	public synchronized static void removeTasksByServerID(Context context, String serverID){
		try {	
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);
			mgr.deleteAllTaskByServerID(serverID);
			
			if (mTaskList != null){
				// Iterates from the end so that remove(i) does not move elements that have not
				// been checked yet.
				for (int i = mTaskList.size() - 1 ; i >= 0 ; i--){
					QsyncUploadTask task = (QsyncUploadTask)mTaskList.get(i);
					if (task.getServer().getID().equals(serverID)){
						removeRunningTask(task);
						removeTaskFromDatabase(task);
						mTaskList.remove(i);
					}
				}
			}
		} catch (Exception e){
			DebugLog.log(e);
		}
	}
	
	/**
	 * Posted with a delay by the manager loop, it runs on the Handler's thread and only wakes the
	 * manager, which then re-evaluates the waiting tasks and retry timing.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable(){
		public void run(){
			try {
				notifyUploadManagerThread();
			} catch (Exception e){
				DebugLog.log(e);
			}
		}
	};
	
	/**
	 * Collects WAITING tasks in list order and stops at count, then sorts only those by insert
	 * time. With count 1, as the manager passes, the pick is the first WAITING task in list order.
	 * Returns null for an empty or null list and an empty list when nothing is waiting.
	 */
	private ArrayList<QsyncUploadTask> getSortedWaitingItems(int count){
		ArrayList<QsyncUploadTask> waitingItemList = null; 

		if (mTaskList != null && mTaskList.size() > 0){
			waitingItemList = new ArrayList<QsyncUploadTask>();
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				if (task.getStatus() == QsyncUploadTask.WAITING){
					waitingItemList.add(task);
					if (waitingItemList.size() == count)
						break;
				}
			}
			
			// Sorting a list of at most count elements, so earlier tasks beyond the cut-off are
			// not considered.
			Collections.sort(waitingItemList, new InsertTimeComparator());
		}
		
		return waitingItemList;
	}
	
	/**
	 * True when every non-null task is DONE_SUCCESS, STOPPED, SKIPPED or DELETED, and also for a
	 * null or empty list; the first task in any other status makes it false.
	 */
	private boolean areAllQsyncItemsUploaded(){
		boolean ret = true;

		if (mTaskList!= null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				int taskStatus = QsyncUploadTask.DONE_SUCCESS;
				if (task != null)
					taskStatus = task.getStatus();
				// Null entries are skipped and do not count as pending.
				if (task != null){
					if (taskStatus != QsyncUploadTask.DONE_SUCCESS && 
						taskStatus != QsyncUploadTask.STOPPED &&
						taskStatus != QsyncUploadTask.SKIPPED &&
						taskStatus != QsyncUploadTask.DELETED){
						
						DebugLog.log("task.getStatus() : " + task.getStatus());
						ret = false;
						break;
					}
				}
			}
		}
		
		return ret;

	}

	/**
	 * Each pass either submits the first waiting task or, when none is waiting, runs the
	 * auto-retry timer, and then blocks on mManageUploadNotifier until woken.
	 */
	private class ThreadPoolManagerRunnable implements Runnable {
		public void run() {
			try {
				while (!mCancel) {
					// Asks for one task because the pool has one slot.
					ArrayList<QsyncUploadTask> taskList = getSortedWaitingItems(1);

					// Clears the previously scheduled wake-up so that at most one delayed notify
					// posted by this loop is pending.
					if (mHandler != null)
						mHandler.removeCallbacks(NotifyManageThreadRunnable);

					if (taskList != null && taskList.size() > 0) {
						for (QsyncUploadTask task : taskList) {
							// Skips a task that is already queued or running; a false from
							// addTaskToThreadPool means the slot is taken, so the loop stops
							// trying.
							if (isProcessing(task) == false) {
								if (addTaskToThreadPool(task) == false) {
									break;
								}
							}
						}
						// The retry interval is measured from the last pass that found waiting
						// work.
						mAutoRetryStartPeriod = SystemClock.uptimeMillis();
					} else {
						long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
						// Elapsed time in seconds as a float, for example 90500 ms since the start
						// gives 90.5.
						float elapseTimeInSeconds = (autoRetryCurrentPeriod - mAutoRetryStartPeriod) / (float) 1000.0;

						// Retrying is considered only with a network and with at least one task
						// that is not finished, stopped, skipped or deleted.
						if (NetworkCheck.networkIsAvailable(getContext()) && !areAllQsyncItemsUploaded()) {

							boolean doAutoRetry = true;
							// When the reported connection type is 3 and the wifi_only preference
							// is 1, no retry is scheduled.
							if (NetworkCheck.getConnectiveType() == 3) {
								SharedPreferences settingsPrefs = getContext().getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
								if (settingsPrefs.getInt("wifi_only", 0) == 1)
									doAutoRetry = false;
							}

							if (doAutoRetry) {
								// Once the elapsed time exceeds the current interval, stalled
								// tasks are requeued, the timer restarts and the index moves on
								// until it reaches the last array element, where it stays until
								// addTask resets it.
								if (elapseTimeInSeconds > TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) {
									// The requeued tasks are picked up on the next pass, which
									// begins when the delayed wake-up below fires or another
									// notify arrives.
									setAllIncompletedNotStoppedTaskToWaiting(mContext);

									mAutoRetryStartPeriod = SystemClock.uptimeMillis();

									if (mRetryThresholdIndex < TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1) {
										++mRetryThresholdIndex;
									}
								}
								CommonResource.setAutoPhotoUploadAverageSpeed(0.0f);

								if (mHandler != null) {
									// Converts the current interval from seconds to milliseconds;
									// if the index just advanced, this already uses the next,
									// longer interval. Since the wait has no timeout, this posted
									// runnable is what starts the next pass while idle.
									mHandler.postDelayed(NotifyManageThreadRunnable, TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
								}
							}
						}

					}

					// The wait has no timeout. Only notifyAll on this monitor or an interrupt
					// wakes it. A notify sent while the loop is outside wait() sets
					// mManageUploadNotified, so the loop runs again instead of waiting.
					synchronized (mManageUploadNotifier) {
						DebugLog.log("mManageUploadNotifier.wait(): " + mManageUploadNotifier);
						// The flag is tested under the monitor, so a notify issued between the
						// pass above and this check makes the loop skip the wait.
						if (!mManageUploadNotified)
							mManageUploadNotifier.wait();
						// Cleared after waking so the next pass waits again unless another notify
						// arrives.
						mManageUploadNotified = false;
					}

				}
				
			} catch (Exception e){
				DebugLog.log(e);
				DebugLog.log("ThreadPoolManagerRunnable: an exception has happened!");
				// Any exception, including the InterruptedException from wait(), ends this
				// runnable; unless the manager is cancelled, a replacement thread is started and
				// woken so that pending work is re-examined.
				if (!mCancel) {
					mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
					mManageUploadThread.start();
					notifyUploadManagerThread();
				}	

			}
		}
	}

	/**
	 * Appends every stored row to mTaskList, which initialize creates just before calling this;
	 * nothing is loaded when no Context was given.
	 */
	private void loadDatabase(){
		if (mContext != null){
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mTaskList.addAll(mgr.queryAll());
		}
	}
	
	/**
	 * Persists the task and adds it to memory only when it is new. The update is tried first, and
	 * a new row is inserted only when no row was updated; because result stays false on the update
	 * path, a task already stored is not added to mTaskList twice. A null task or server returns
	 * false without touching the database.
	 */
	public synchronized boolean addTask(QsyncUploadTask newUploadTask){
		boolean result = false;

		if (newUploadTask == null || newUploadTask.getServer() == null)
			return result;
		
		try {
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			ContentValues values = new ContentValues();
			
			values.put("server_id", newUploadTask.getServer().getID());
			values.put("server_name", newUploadTask.getServer().getName());
			values.put("server_use_ssl", newUploadTask.getServer().getSSL());
			values.put("server_host", newUploadTask.getServer().getHost());
			values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
			values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
			values.put("server_ddns", newUploadTask.getServer().getDDNS());
			values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
			values.put("server_port", newUploadTask.getServer().getPort());
			values.put("user_name", newUploadTask.getServer().getUsername());
			values.put("password", newUploadTask.getServer().getPassword());
			values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
			values.put("upload_file_name", newUploadTask.getLocalFileName());
			values.put("upload_file_path", newUploadTask.getLocalFilePath());
			values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
			values.put("upload_task_status", newUploadTask.getStatus());
			values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
			values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());

			// Passes false for updateTime, the same flag the other non-final status writes use.
			boolean isUpdated = mgr.update(values, false);
			
			if (!isUpdated)		// newly added data
				result = mgr.insert(values);
			mgr.close();
			
			// Nothing wakes the manager here; the new task starts on the manager's next pass.
			if (result){
				DebugLog.log("maxId file: " + newUploadTask.getLocalFilePath() + " " + newUploadTask.getLocalFileName());
				// The insert time set here is what InsertTimeComparator orders by.
				newUploadTask.setInsertTime(TimeHelper.getDateTimeNow());
				mTaskList.add(newUploadTask);
				// Restarts the auto-retry backoff from the first, shortest interval.
				mRetryThresholdIndex = 0;
			}
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Clears the running entry and database row first, then removes the first task equal to the
	 * argument from mTaskList; returns true only when a list entry was removed.
	 */
	public synchronized static boolean removeTask(QsyncUploadTask task){
		try {
			if (task==null || task.getServer() == null)
				return false;
			
			removeRunningTask(task);
			removeTaskFromDatabase(task);
			
			if (mTaskList != null){
				QsyncUploadTask removeTask = null;
				ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
				while (itr.hasNext()) {
					QsyncUploadTask iterTask = itr.next();
					// Matches by equals, so a distinct but equal object passed in still finds the
					// stored task.
					if (iterTask.equals(task)){
						removeTask = iterTask;
						break;
					}
				}
				
				if (removeTask != null) {
					// The uploaded-file-name entry is keyed by server ID and the bare file name
					// from FileUtils.getFileName.
					removeTask.removeUploadedFileNameMap(
							removeTask.getServer().getID(), FileUtils.getFileName(task.getLocalFileName()));
					
					int index = mTaskList.indexOf(removeTask);
					
					if (index >= 0 && index < mTaskList.size()){
						mTaskList.remove(index);
						return true;
					}	
				}
			}

		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Clears the task's uploaded-file-name entry and deletes its row using the static mContext;
	 * returns the database delete result, or false for a null task or server or on an exception.
	 */
	public synchronized static boolean removeTaskFromDatabase(QsyncUploadTask task){
		boolean result = false;
		
		if (task==null || task.getServer() == null)
			return result;

		try {
			task.removeUploadedFileNameMap(task.getServer().getID(), FileUtils.getFileName(task.getLocalFileName()));
			
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			DebugLog.log("removing: " + task.getLocalFilePath() + " " + FileUtils.getFileName(task.getLocalFileName()));
			result = mgr.delete(task);
			mgr.close();
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Same as the overload above but with the caller's Context instead of the static mContext.
	 */
	public synchronized static boolean removeTaskFromDatabase(Context context, QsyncUploadTask task){
		boolean result = false;
		
		if (task==null || task.getServer() == null)
			return result;

		try {
			task.removeUploadedFileNameMap(task.getServer().getID(), FileUtils.getFileName(task.getLocalFileName()));
			
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);
			DebugLog.log("removing: " + task.getLocalFilePath() + " " + FileUtils.getFileName(task.getLocalFileName()));
			result = mgr.delete(task);
			mgr.close();
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Stops the upload and records STOPPED in the database.
	 */
	public synchronized static boolean pauseTaskInDatabase(Context context, QsyncUploadTask task){
		try {
			if (task==null || task.getServer() == null)
				return false;
			
			DebugLog.log("pause: " + task.getLocalFilePath() + " " + task.getLocalFileName());
			// The running future is cancelled before the status is set, so the worker is
			// interrupted before STOPPED is written.
			cancelRunningTask(task);
			task.setStatus(QsyncUploadTask.STOPPED);
			updateTaskInDatabase(context, task, false);
			
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Puts the task back to WAITING with progress and speed zeroed and stores it; the manager is
	 * not woken here.
	 */
	public synchronized static boolean startTaskInDatabase(Context context, QsyncUploadTask task){
		try {
			if (task==null || task.getServer() == null)
				return false;
			
			DebugLog.log("start: " + task.getLocalFilePath() + " " + task.getLocalFileName());
			task.setStatus(QsyncUploadTask.WAITING);
			task.setTransferedFileLengthInBytes(0);
			task.setAverageSpeed(0.0f);
			
			updateTaskInDatabase(context, task, false);
			
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Static and locks only the notifier monitor, so it can be called from the static helpers,
	 * update() and the Handler thread.
	 */
	public static void notifyUploadManagerThread(){
		DebugLog.log("entering synchronized(mManageUploadNotifier): " + mManageUploadNotifier);
		synchronized(mManageUploadNotifier){
			DebugLog.log("calling mManageUploadNotifier.notifyAll()");
			// The flag is set before notifyAll so that a manager not yet in wait() still runs
			// another pass.
			mManageUploadNotified = true;
			mManageUploadNotifier.notifyAll();
			DebugLog.log("called mManageUploadNotifier.notifyAll()");
		}
	}
	
	/**
	 * Writes the same columns as addTask but only updates; updateTime is passed on to the database
	 * manager unchanged. Uses the static mContext, unlike the static overload below.
	 */
	public synchronized boolean updateTaskInDatabase(QsyncUploadTask newUploadTask, boolean updateTime){
		boolean result = false;
		
		if (newUploadTask == null || newUploadTask.getServer() == null)
			return result;
		
		try {
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			ContentValues values = new ContentValues();
			
			values.put("server_id", newUploadTask.getServer().getID());
			values.put("server_name", newUploadTask.getServer().getName());
			values.put("server_use_ssl", newUploadTask.getServer().getSSL());
			values.put("server_host", newUploadTask.getServer().getHost());
			values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
			values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
			values.put("server_ddns", newUploadTask.getServer().getDDNS());
			values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
			values.put("server_port", newUploadTask.getServer().getPort());
			values.put("user_name", newUploadTask.getServer().getUsername());
			values.put("password", newUploadTask.getServer().getPassword());
			values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
			values.put("upload_file_name", newUploadTask.getLocalFileName());
			values.put("upload_file_path", newUploadTask.getLocalFilePath());
			values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
			values.put("upload_task_status", newUploadTask.getStatus());
			values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
			values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());
			
			result = mgr.update(values, updateTime);
			mgr.close();
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Static counterpart that uses the caller's Context; returns false for a null task or server
	 * or when the update throws.
	 */
	public static synchronized boolean updateTaskInDatabase(Context context, QsyncUploadTask newUploadTask, boolean updateTime){	
		boolean result = false;
		
		if (newUploadTask == null || newUploadTask.getServer() == null)
			return result;
		
		try {
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);
			ContentValues values = new ContentValues();
			
			values.put("server_id", newUploadTask.getServer().getID());
			values.put("server_name", newUploadTask.getServer().getName());
			values.put("server_use_ssl", newUploadTask.getServer().getSSL());
			values.put("server_host", newUploadTask.getServer().getHost());
			values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
			values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
			values.put("server_ddns", newUploadTask.getServer().getDDNS());
			values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
			values.put("server_port", newUploadTask.getServer().getPort());
			values.put("user_name", newUploadTask.getServer().getUsername());
			values.put("password", newUploadTask.getServer().getPassword());
			values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
			values.put("upload_file_name", newUploadTask.getLocalFileName());
			values.put("upload_file_path", newUploadTask.getLocalFilePath());
			values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
			values.put("upload_task_status", newUploadTask.getStatus());
			values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
			values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());
			
			result = mgr.update(values, updateTime);
			mgr.close();
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Observer callback fired by a task, on whichever thread notifies it. Non-cancelled tasks have
	 * their status stored: DELETED removes them, and the others are written. The task then leaves
	 * the running set so the single slot frees up, and the finally block wakes the manager even
	 * after an exception so the next waiting task can start.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			QsyncUploadTask task = (QsyncUploadTask)data;
			if (task != null){
				DebugLog.log("local file: " + task.getLocalFileName());
				DebugLog.log("remote folder: " + task.getRemoteFolderPath());
				// Cancelled tasks are not written here; whoever cancelled them, for example
				// pauseTaskInDatabase, has stored their status.
				if (!task.isCancelled()){
					DebugLog.log("updateTaskInDatabase() - task status: " + task.getStatus());
					if (task.getStatus() == QsyncUploadTask.DELETED) {
						removeTask(task);
					} else {
						// updateTime ends up true exactly for SKIPPED and DONE_SUCCESS, and false
						// for every other status.
						if (task.getStatus() == QsyncUploadTask.SKIPPED)
							updateTaskInDatabase(task, true);
						else
							updateTaskInDatabase(task, (task.getStatus() == QsyncUploadTask.DONE_SUCCESS) ? true : false);
					}
				}
				// removeRunningTask also calls cancel on a Future that has already completed,
				// which has no effect on it.
				removeRunningTask(task); //task is completed, canceled, or stopped, remove it from running set
				if (mContext != null)
					QsyncService.showNotificationInfo();
			}
		} catch (Exception e){
			DebugLog.log(e);
		} finally {
			notifyUploadManagerThread();
		}
	}
	
	//create array list. If it will be modified, synchronization is necessary.
	public static ArrayList<QsyncUploadTask> getTaskList(){
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		if (mTaskList != null) {
			DebugLog.log("mTaskList.size(): " + mTaskList.size());
			// The copy holds the same task objects, so changing a task through it changes the
			// shared task.
			taskList.addAll(mTaskList);
		}
		
		return taskList;
	}
	
	/**
	 * Builds the display order: a header entry with list type 1, then incomplete tasks, then a
	 * header with list type 2, then DONE_SUCCESS and SKIPPED tasks. For example, A (WAITING), B
	 * (DONE_SUCCESS) and C (SKIPPED) give [header1, A, header2, B, C]; an empty group gets no
	 * header.
	 */
	public static ArrayList<QsyncUploadTask> getSortedTaskList(){
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		try {		
			if (mTaskList != null) {
				
				ArrayList<QsyncUploadTask> completedTaskList = new ArrayList<QsyncUploadTask>();
				ArrayList<QsyncUploadTask> incompleteTaskList = new ArrayList<QsyncUploadTask>();
				
				taskList.addAll(mTaskList); 

				for (int i = 0; i < taskList.size(); i++){
					QsyncUploadTask task = taskList.get(i);
					// Finished tasks are shown as fully transferred, while skipped ones show zero
					// bytes.
					if (task.getStatus() == QsyncUploadTask.DONE_SUCCESS) {
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthInBytes());
						completedTaskList.add(task);
					} else if (task.getStatus() == QsyncUploadTask.SKIPPED) {
						task.setTransferedFileLengthInBytes(0);
						completedTaskList.add(task);
					} else {
						incompleteTaskList.add(task);
					}
				}

				if (mRunningTaskMap.size() > 0) {
					synchronized (mRunningTaskMap) {
						Iterator it = mRunningTaskMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry = (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask>) it.next();
							QsyncUploadTask task = entry.getValue();
							
							if (task == null)
								continue;
							
							for (QsyncUploadTask taskInList : taskList) {	// synchronize
								if (task == taskInList) {
									taskInList.setTotalFileLengthInBytes(task.getTotalFileLengthInBytes());
									taskInList.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
									taskInList.setAverageSpeed(task.getAverageSpeed());
									taskInList.setStatus(task.getStatus());
									break;
								}
							}
						}
					}
				}
				
				// The list is rebuilt from the two groups, so list order within each group follows
				// mTaskList.
				taskList.clear();
				if (incompleteTaskList.size() > 0){
					// Header rows are blank tasks that carry only a list type, with no server or
					// file.
					QsyncUploadTask incompleteHeaderTask = new QsyncUploadTask();
					incompleteHeaderTask.setListType(1);
					taskList.add(incompleteHeaderTask);
				}
				taskList.addAll(incompleteTaskList); //incomplete tasks come first
				if (completedTaskList.size() > 0){
					QsyncUploadTask completedHeaderTask = new QsyncUploadTask();
					completedHeaderTask.setListType(2);
					taskList.add(completedHeaderTask);
				}

				taskList.addAll(completedTaskList); //append completed tasks at the end of tasks

			}
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return taskList;
	}
	
	/**
	 * Cancels and removes the entry at this index from both collections. A negative index such as
	 * -1 from indexOf passes the bound check, the get throws, and the method logs and returns
	 * false. Returns true even when the slot held no future.
	 */
	public static synchronized boolean removeRunningTaskAt(int taskIndex){
		boolean result = false;
		
		try {
			if (taskIndex <= mRunningTaskFutureList.size() - 1){
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>)mRunningTaskFutureList.get(taskIndex);
				if (taskFuture != null) {
					QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
					if (task != null) {
						task.cancel();
						// Interrupts the worker if it is running; the task's own cancel flag is
						// set first so update() skips writing its status.
						taskFuture.cancel(true); // cancel without waiting
					}

					// The list entry and map entry are removed together to keep both collections
					// matching.
					mRunningTaskFutureList.remove(taskIndex);
					mRunningTaskMap.remove(taskFuture);
				}
				result = true;
			}
		} catch (Exception e){
			DebugLog.log(e);
		}
		
		return result;
	}
	
	/**
	 * Finds the entry holding this exact object, cancels the task and its future, and then removes
	 * the entry by its index. Returns true when the task is not running, and false only for null
	 * input or an exception.
	 */
	public static synchronized boolean cancelRunningTask(QsyncUploadTask task){
		boolean result = true;
		
		try {
			if (mRunningTaskMap == null || task==null)
				return false;
			
			Future<QsyncTaskResult> futureToBeRemoved = null;
			
			synchronized(mRunningTaskMap) {
				Iterator it = mRunningTaskMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry = (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask>) it.next();
					QsyncUploadTask taskInMap = entry.getValue();

					if (taskInMap == null)
						continue;

					if (taskInMap == task) {
						taskInMap.cancel();
						Future<QsyncTaskResult> futureInMap = entry.getKey();
						if (futureInMap != null) {
							futureInMap.cancel(true); // cancel without waiting
							futureToBeRemoved = futureInMap;
							break;
						}
					}
				}
			}

			// removeRunningTaskAt cancels again and removes the future from both the list and the
			// map.
			if (futureToBeRemoved != null)
				removeRunningTaskAt(mRunningTaskFutureList.indexOf(futureToBeRemoved));

		} catch (Exception e){
			DebugLog.log(e);
			return false;
		}
		
		return result;
	}
	
	/**
	 * Like cancelRunningTask, but without cancelling inside the loop; removeRunningTaskAt still
	 * cancels the task and future it removes. Returns true whether or not the task was found.
	 */
	public static synchronized boolean removeRunningTask(QsyncUploadTask task){
		try {
			if (mRunningTaskMap == null || task==null)
				return false;

			Future<QsyncTaskResult> futureToBeRemoved = null;
			synchronized(mRunningTaskMap) {
				Iterator it = mRunningTaskMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry = (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask>) it.next();
					QsyncUploadTask taskInMap = entry.getValue();

					if (taskInMap == null)
						continue;

					// Identity comparison: only the same object that was submitted matches.
					if (taskInMap == task) {
						Future<QsyncTaskResult> futureInMap = entry.getKey();
						if (futureInMap != null) {
							futureToBeRemoved = futureInMap;
							break;
						}
					}
				}
			}

			if (futureToBeRemoved != null) {
				removeRunningTaskAt(mRunningTaskFutureList.indexOf(futureToBeRemoved));
			}
			return true;
		} catch (Exception e){
			DebugLog.log(e);
		}

		return false;
	}
	
	/**
	 * Cancels the task and future without removing them from the running collections.
	 */
	public static synchronized boolean cancelAllRunningTasksAndThread(){
		boolean result = true;
		
		try {
			// cancels the first running task that is still mapped
			while (mRunningTaskFutureList.size() > 0) {
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>)mRunningTaskFutureList.get(0);
				QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
				if (task != null) {
					task.cancel();
					// Marks the stop as app-initiated, which lets
					// setAllIncompletedNotStopTaskToWaiting requeue the task even though it is
					// STOPPED.
					task.setCancelByAPP();
					taskFuture.cancel(true);	// cancel without waiting
					break;
				}
			}
		} catch (Exception e){
			DebugLog.log(e);
			return false;
		}
		
		return result;
	}
	
	/**
	 * Repeatedly cancels the head future and removes it from the running collections. Returns true
	 * when the list empties this way; if a head future still reports not done, both collections
	 * are cleared at once and false is returned.
	 */
	public static synchronized boolean removeAllRunningTasks(){
		boolean result = false;
		
		try {
			while (mRunningTaskFutureList.size() > 0) {
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>)mRunningTaskFutureList.get(0);
				QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
				if (task != null) {
					task.cancel();
					taskFuture.cancel(true);	// cancel without waiting
					task.removeUploadedFileNameMap(task.getServer().getID(), FileUtils.getFileName(task.getLocalFileName()));
				}
				// After cancel returns, isDone is true for that future, so this branch is reached
				// only when the head had no mapped task and its future was left running.
				if (taskFuture.isDone() == false) {
					mRunningTaskFutureList.clear();
					mRunningTaskMap.clear();
					DebugLog.log("taskFuture.isDone() returns false");
					return result;
				} else {
					mRunningTaskFutureList.remove(0);
					QsyncUploadTask removedTask = mRunningTaskMap.remove(taskFuture);
					if (removedTask == null) {
						DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
					}
				}
			
			}
		} catch (Exception e){
			DebugLog.log(e);
			return result;
		}
		
		return true;

	}
	
	/**
	 * Cancels and removes each running entry whose task belongs to serverID, and clears its
	 * uploaded-file-name entry.
	 */
	public static synchronized boolean removeRunningTasksByServerID(String serverID){
		boolean result = true;
		
		try {
			int count = 0;
			while (mRunningTaskFutureList.size() > 0 && count < mRunningTaskFutureList.size()) {
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>)mRunningTaskFutureList.get(count);
				QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
				if (task != null && task.getServer().getID().equals(serverID)) {
					task.cancel();
					taskFuture.cancel(true);	// cancel without waiting
					task.removeUploadedFileNameMap(task.getServer().getID(), FileUtils.getFileName(task.getLocalFileName()));
					
					mRunningTaskFutureList.remove(count);
					QsyncUploadTask removedTask = mRunningTaskMap.remove(taskFuture);
					if (removedTask == null) {
						DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
					}
				} 
				count++;
			}
		} catch (Exception e){
			DebugLog.log(e);
			return false;
		}
		
		return result;

	}

	/**
	 * Auto-retry reset used by the manager loop: tasks that are not DONE_SUCCESS, SKIPPED, STOPPED
	 * or PROCESSING go back to WAITING with zero progress and are stored; their overwrite policy
	 * is kept and the manager is not woken.
	 */
	public static synchronized void setAllIncompletedNotStoppedTaskToWaiting(Context context){
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;
		
		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
				task.getStatus() != QsyncUploadTask.SKIPPED &&
				task.getStatus() != QsyncUploadTask.STOPPED &&
				task.getStatus() != QsyncUploadTask.PROCESSING){
				
				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				
				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Like the method above, but also requeues STOPPED tasks and sets each requeued task's
	 * overwrite policy from the upload_rule preference.
	 */
	public static synchronized void setAllIncompletedTaskToWaiting(Context context) {
		if (context == null || (mTaskList == null)
				|| mTaskList.size() <= 0)
			return;

		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		// A stored value of 1 gives policy 1; any other value, including a missing key, gives 0.
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;

		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS && task.getStatus() != QsyncUploadTask.SKIPPED && task.getStatus() != QsyncUploadTask.PROCESSING) {

				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(overwritePolicy);

				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Requeues every task that is not DONE_SUCCESS or SKIPPED, except STOPPED tasks that were not
	 * stopped by cancelAllRunningTasksAndThread. Unlike the neighbouring variants, this one also
	 * resets PROCESSING tasks.
	 */
	public static synchronized void setAllIncompletedNotStopTaskToWaiting(Context context) {
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;

		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;

		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS && task.getStatus() != QsyncUploadTask.SKIPPED && (task.getStatus() != QsyncUploadTask.STOPPED || (task.getStatus() == QsyncUploadTask.STOPPED && task.isCancelledByAPP()))) {

				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(overwritePolicy);

				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Same rule as setAllIncompletedNotStoppedTaskToWaiting, restricted to one server, and it also
	 * applies the upload_rule overwrite policy.
	 */
	public static synchronized void setAllIncompletedNotStoppedTaskToWaitingByServerID(Context context, String serverID) {
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;

		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;

		boolean bNotifyUploadManager = false;
		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS
					&& task.getStatus() != QsyncUploadTask.SKIPPED
					&& task.getStatus() != QsyncUploadTask.STOPPED
					&& task.getStatus() != QsyncUploadTask.PROCESSING
					&& task.getServer().getID().equals(serverID)) {

				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(overwritePolicy);

				updateTaskInDatabase(context, task, false);
				bNotifyUploadManager = true;
			}
		}
		
		// Wakes the manager only when at least one task was changed.
		if (bNotifyUploadManager == true)
			notifyUploadManagerThread();
	}
	
	/**
	 * Like the server-filtered method above but also requeues STOPPED tasks of that server.
	 */
	public static synchronized void setAllIncompletedTaskToWaitingByServerID(Context context, String serverID) {
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;

		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;

		boolean bNotifyUploadManager = false;
		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS && task.getStatus() != QsyncUploadTask.SKIPPED && task.getStatus() != QsyncUploadTask.PROCESSING && task.getServer().getID().equals(serverID)) {

				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(overwritePolicy);

				updateTaskInDatabase(context, task, false);
				bNotifyUploadManager = true;
			}
		}
		
		if (bNotifyUploadManager == true)
			notifyUploadManagerThread();
		
	}
	
	/**
	 * Changes only the in-memory tasks: nothing is written to the database and the manager is not
	 * woken.
	 */
	public static synchronized void setAllIncompletedTaskToWaitingForce3G(Context context){
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;
		
		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
				task.getStatus() != QsyncUploadTask.SKIPPED &&
				task.getStatus() != QsyncUploadTask.PROCESSING){
				
				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				// Tasks flagged here are exempt from setAllIncompletedTaskToPaused.
				task.setForce3GTransfer(true);
			}
		}
	}
	
	/**
	 * Requeues only SKIPPED tasks and sets their overwrite policy to 0 regardless of the
	 * upload_rule preference.
	 */
	public static synchronized void setAllSkippedTaskToOverwriteWaiting(Context context){
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;
		
		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() == QsyncUploadTask.SKIPPED){
				
				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(0);
				
				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Requeues everything except DONE_SUCCESS and PROCESSING tasks, so SKIPPED and STOPPED tasks
	 * are included, using the upload_rule overwrite policy.
	 */
	public static synchronized void setAllIncompletedAndSkippedTaskToWaiting(Context context){
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;

		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;

		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
				task.getStatus() != QsyncUploadTask.PROCESSING) {
				
				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);
				task.setOverwritePolicy(overwritePolicy);
				
				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Requeues only tasks that ended in DONE_FAILED_WIFI_ONLY or DONE_FAILED, and copies the
	 * current wifi_only preference into each task's network policy.
	 */
	public static synchronized void setAllWifiOnlyFailedTaskToWaiting(Context context) {
		if (context == null || (mTaskList == null) || mTaskList.size() <= 0)
			return;

		int uploadWifiOnly = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		// A stored value of 1 gives network policy 1; anything else gives 0.
		if (settingsPrefs.getInt("wifi_only", 0) == 1)
			uploadWifiOnly = 1;

		ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
		while (itr.hasNext()) {
			QsyncUploadTask task = itr.next();
			if (task.getStatus() == QsyncUploadTask.DONE_FAILED_WIFI_ONLY || task.getStatus() == QsyncUploadTask.DONE_FAILED) {
				task.setNetworkPolicy(uploadWifiOnly);
				task.setStatus(QsyncUploadTask.WAITING);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed(0.0f);

				updateTaskInDatabase(context, task, false);
			}
		}
	}
	
	/**
	 * Marks every task that is not DONE_SUCCESS or SKIPPED as STOPPED and stores it; running
	 * futures are not cancelled here.
	 */
	public static synchronized void setAllIncompletedTaskToStopped(Context context){
		if (context == null)
			return;
		
		if (mTaskList != null){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
					task.getStatus() != QsyncUploadTask.SKIPPED) {
					task.setStatus(QsyncUploadTask.STOPPED);
					updateTaskInDatabase(context, task, false);
				}
			}
		}
		
		CommonResource.setAutoPhotoUploadAverageSpeed(0.0f);
	}
	
	/**
	 * Same as setAllIncompletedTaskToStopped, but only for tasks of the given server.
	 */
	public static synchronized void setAllIncompletedTaskToStoppedByServerID(Context context, String serverID){
		if (context == null)
			return;
		
		if (mTaskList != null){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
					task.getStatus() != QsyncUploadTask.SKIPPED &&
					task.getServer().getID().equals(serverID)) {
					task.setStatus(QsyncUploadTask.STOPPED);
					updateTaskInDatabase(context, task, false);
				}
			}
		}
		
		CommonResource.setAutoPhotoUploadAverageSpeed(0.0f);
	}
	
	/**
	 * For unfinished tasks not flagged by setAllIncompletedTaskToWaitingForce3G, cancels the
	 * upload and stores DONE_FAILED_WIFI_ONLY when a network is available and the reported
	 * connection type is not 2.
	 */
	public static synchronized void setAllIncompletedTaskToPaused(Context context) {
		if (context == null)
			return;

		if (mTaskList != null) {
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS
						&& task.getStatus() != QsyncUploadTask.SKIPPED) {
					// The network check runs once per task, so each task is judged by the network
					// state at the moment it is reached.
					if (!task.isForce3GTransfer() && NetworkCheck.networkIsAvailable(context) && NetworkCheck.getConnectiveType() != 2){
						cancelRunningTask(task);
						task.setStatus(QsyncUploadTask.DONE_FAILED_WIFI_ONLY);
						updateTaskInDatabase(context, task, false);
					}
				}
			}
		}

		CommonResource.setAutoPhotoUploadAverageSpeed(0.0f);
	}
	
	/**
	 * Applies the upload_rule overwrite policy to every task not DONE_SUCCESS or SKIPPED,
	 * PROCESSING included, and stores each one without changing its status.
	 */
	public static synchronized void updateAllIncompletedTaskOverwritePolicy(Context context) {
		if (context == null)
			return;
		
		int overwritePolicy = 0;
		SharedPreferences settingsPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		if (settingsPrefs.getInt("upload_rule", 0) == 1)
			overwritePolicy = 1;
		
		if (mTaskList != null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = itr.next();
				if (task.getStatus() != QsyncUploadTask.DONE_SUCCESS &&
					task.getStatus() != QsyncUploadTask.SKIPPED){
					
					task.setOverwritePolicy(overwritePolicy);
					updateTaskInDatabase(context, task, false);				
				}
			}
		}
	}
}
