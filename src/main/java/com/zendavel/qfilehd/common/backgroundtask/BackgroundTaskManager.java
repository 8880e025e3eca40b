/*
 * Keeps one process-wide list of background tasks and polls their status on a fixed pool of three
 * threads, sending each changed task to registered listeners. Cancels run on a second pool of the
 * same size, so they do not wait behind polling. Every public method that touches the list or the
 * pools first calls initialize(), which lazily rebuilds whatever stopUpdateStatus() or
 * deinitialize() tore down. Tasks must extend BackgroundTaskBase, because status checks cast to
 * it. Polling continues only while startUpdateStatus() has set the flag; each polling runnable
 * sleeps and then resubmits itself until its task leaves the unknown or processing state.
 */
package com.zendavel.qfilehd.common.backgroundtask;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundTaskBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {
	private final static int DEFAULT_THREAD_POOL_SIZE = 3;
	/**
	 * Seconds to wait between successive polls of one task. The index advances after each wait, so
	 * the waits go 2, 2, 2, 4, 8 and so on, then stay at 600 from the tenth wait on.
	 */
	public final static int[] RETRY_INTERVAL_IN_SECONDS = {2, 2, 2, 4, 8, 30, 60, 120, 300, 600};

	private List<BackgroundTask> taskList;
	/**
	 * Copy-on-write, so pool threads can iterate while listeners are added or removed without
	 * ConcurrentModificationException.
	 */
	private List<StatusUpdateListener> mStatusUpdateListenerList = new CopyOnWriteArrayList<StatusUpdateListener>();
	private Executor updateTaskExecutor;
	private Executor operateTaskExecutor;
	/**
	 * Polling threads read this to decide whether to notify listeners and reschedule.
	 */
	private boolean doUpdateTaskStatus = false;
	private static BackgroundTaskManager instance;
	/**
	 * Its finalize() runs only when the JVM collects this static object, and it then releases the
	 * manager's pools and list.
	 */
	private static final Object FINALIZER = new Object() {
        protected void finalize() throws Throwable {
            DebugLog.log(BackgroundTaskManager.class.getClass().getName() + " being unloaded!!!");
            if (instance != null) {
				instance.deinitialize();
			}
            super.finalize();
        }
    };

	public static synchronized BackgroundTaskManager getInstance() {
		if (instance == null) {
			instance = new BackgroundTaskManager();
		}
		return instance;
	}

	private BackgroundTaskManager() {
	}

	/**
	 * Listeners are notified on the calling thread while the manager lock is held. Adding a task
	 * does not start polling; that needs updateStatus() or startUpdateStatus(). Duplicates are
	 * kept.
	 */
	public synchronized boolean add(BackgroundTask task) {
		initialize();
		boolean result = taskList.add(task);
		notifyStatusUpdateListener(task);
		return result;
	}
	
	/**
	 * Only the first occurrence is removed. Listeners are told before the queued cancel runs, and
	 * the cancel runnable notifies them again afterwards.
	 */
	public synchronized boolean remove(BackgroundTask task) {
		initialize();
		int index = taskList.indexOf(task);
		if (index != -1 && index < taskList.size()) {
			BackgroundTask t = taskList.remove(index);
			if (t != null) {
				operateTaskExecutor.execute(new CancelTaskRunnable(t));
			}
			notifyStatusUpdateListener(task);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Unlike remove(), the task stays in the list. The cancel is only queued, and only for a task
	 * that is present.
	 */
	public synchronized boolean cancel(BackgroundTask task) {
		initialize();
		int index = taskList.indexOf(task);
		if (index != -1 && index < taskList.size()) {
			operateTaskExecutor.execute(new CancelTaskRunnable(task));
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The flag must be set before updateStatus(), so that the queued runnables notify listeners
	 * and keep rescheduling.
	 */
	public synchronized boolean startUpdateStatus() {
		doUpdateTaskStatus = true;
		return updateStatus();
	}

	/**
	 * Queues one polling runnable for each task whose status is unknown or still processing. If
	 * the flag is off, each such task is queried once with no notification. Returns false in every
	 * case.
	 */
	public synchronized boolean updateStatus() {
		initialize();
		for (BackgroundTask task : taskList) {
			// status -1: not known yet, so it still has to be queried
			if (((BackgroundTaskBase)task).getState().getStatus() == -1 || ((BackgroundTaskBase)task).isProcessing() == true) {
				updateTaskExecutor.execute(new QueryTaskStatusRunnable(task));
			}
		}
		return false;
	}

	/**
	 * Does nothing while any listener is registered. shutdownNow() interrupts runnables asleep
	 * between polls; they catch the interruption and do not resubmit.
	 */
	public synchronized boolean stopUpdateStatus() {
		if (mStatusUpdateListenerList.size() <= 0) {
			doUpdateTaskStatus = false;
			if (updateTaskExecutor != null) {
				((ExecutorService) updateTaskExecutor).shutdownNow();
				updateTaskExecutor = null;
			}
		}
		return false;
	}

	public synchronized void setStatusUpdateListener(StatusUpdateListener statusUpdateListener, boolean add) {
		if (add == false) {
			mStatusUpdateListenerList.remove(statusUpdateListener);
		}
		else {
			if (mStatusUpdateListenerList.contains(statusUpdateListener) == false) {
				mStatusUpdateListenerList.add(statusUpdateListener);
			}
		}
	}

	/**
	 * True only at the final index. With three tasks, only the one at index 2 qualifies. The list
	 * must already exist, because initialize() is not called here.
	 */
	public synchronized boolean isLastElement(BackgroundTask task) {
		int index = taskList.indexOf(task);
		if (index != -1 && index < taskList.size() && index == taskList.size() - 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Counts tasks whose status is not 1 or that are still processing, so unknown (-1) tasks count
	 * as incomplete.
	 */
	public synchronized int getIncompleteTaskCount() {
		int count = 0;
		initialize();
		for (BackgroundTask t : taskList) {
			if (((BackgroundTaskBase)t).getState().getStatus() != 1 || ((BackgroundTaskBase)t).getState().isProcessing()) {
				++count;
			}
		}
		return count;
	}
	
	public synchronized int getCompletedTaskCount() {
		int count = 0;
		initialize();
		for (BackgroundTask t : taskList) {
			if (((BackgroundTaskBase)t).getState().hasCompleted()) {
				++count;
			}
		}
		return count;
	}
	
	public synchronized int getRunningTaskCount() {
		int count = 0;
		initialize();
		for (BackgroundTask t : taskList) {
			if (((BackgroundTaskBase)t).getState().isProcessing()) {
				++count;
			}
		}
		return count;
	}
	
	public synchronized int getTotalTaskCount() {
		initialize();
		return taskList.size();
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock. It is empty before the list
	 * is first created.
	 */
	public synchronized ArrayList<BackgroundTask> getTaskList() {
		ArrayList<BackgroundTask> list = new ArrayList<BackgroundTask>();
		if (list != null && taskList != null) {
			list.addAll(taskList);
		}
		return list;
	}

	/**
	 * Both pools have exactly three threads and unbounded queues, so extra runnables wait in the
	 * queue instead of being rejected.
	 */
	private synchronized void initialize() {
		if (taskList == null) {
			taskList = Collections.synchronizedList(new ArrayList<BackgroundTask>());
		}
		if (updateTaskExecutor == null) {
			BlockingQueue<Runnable> updateTaskQueue = new LinkedBlockingQueue<Runnable>();
			updateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, updateTaskQueue);
		}
		if (operateTaskExecutor == null) {
			BlockingQueue<Runnable> operateTaskQueue = new LinkedBlockingQueue<Runnable>();
			operateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, operateTaskQueue);
		}
	}

	/**
	 * The flag is cleared first, so a poll that wakes from its sleep does not reschedule.
	 */
	private synchronized void deinitialize() {
		doUpdateTaskStatus = false;
		if (operateTaskExecutor != null) {
			((ExecutorService) operateTaskExecutor).shutdownNow();
			operateTaskExecutor = null;
		}
		if (updateTaskExecutor != null) {
			((ExecutorService) updateTaskExecutor).shutdownNow();
			updateTaskExecutor = null;
		}
		if (taskList != null) {
			taskList.clear();
			taskList = null;
		}
	}

	/**
	 * Listeners run on whichever thread calls this, including pool threads.
	 */
	private void notifyStatusUpdateListener(BackgroundTask task) {
		if (mStatusUpdateListenerList.size() > 0) {
			for (StatusUpdateListener listener : mStatusUpdateListenerList) {
				if (listener != null) {
					listener.onUpdate(task);
				}
			}
		}
	}

	private class QueryTaskStatusRunnable implements Runnable {
		BackgroundTask mTask;
		/**
		 * Kept in the runnable, which resubmits itself, so the back-off keeps growing across polls
		 * of the same task.
		 */
		private int mRetryThresholdIndex = 0;

		public QueryTaskStatusRunnable(BackgroundTask task) {
			mTask = task;
		}

		@Override
		public void run() {
			if (mTask != null) {
				mTask.queryStatus();
				if (doUpdateTaskStatus) {
					notifyStatusUpdateListener(mTask);
					if (((BackgroundTaskBase)mTask).getState().getStatus() == -1 || ((BackgroundTaskBase)mTask).isProcessing() == true) {
						try {
							// The sleep holds one of the three update threads. With more than
							// three tasks polling, the others wait in the queue.
							Thread.sleep(RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
							// stay on the longest interval once the end of the table is reached
							if (mRetryThresholdIndex < RETRY_INTERVAL_IN_SECONDS.length - 1) {
								++mRetryThresholdIndex;
							}
							// Checked again after the sleep, because stopUpdateStatus() may have
							// cleared the flag or shut the pool in the meantime.
							if (doUpdateTaskStatus && updateTaskExecutor != null && ((ExecutorService) updateTaskExecutor).isShutdown() == false) {
								updateTaskExecutor.execute(this);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private class CancelTaskRunnable implements Runnable {
		BackgroundTask mTask;

		public CancelTaskRunnable(BackgroundTask task) {
			mTask = task;
		}

		@Override
		public void run() {
			if (mTask != null) {
				mTask.cancel();
				notifyStatusUpdateListener(mTask);
			}
		}
	}
}
