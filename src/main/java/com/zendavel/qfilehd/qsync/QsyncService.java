/*
 * Watches the device media store for new images and videos and turns each one into an upload task
 * for up to two configured servers: a Qsync server and a QGenie auto-upload server. It also
 * exposes static controls over the queue of those tasks. Lifecycle callbacks post INIT and DEINIT
 * to a dedicated handler thread. INIT collects the servers, starts the upload task manager, queues
 * media added since the saved highest media ids, registers content observers and can start
 * background scans of existing photos; DEINIT undoes this. Public static bulk operations go to a
 * second status handler thread when it exists and otherwise run on the caller's thread, and each
 * action returns without acting if another holds the shared completion flag. Most state is static
 * and shared between the service instance, both handler threads, the observers and the scan
 * threads, while pause flags, saved media ids and upload options live in the "qfile_preferences"
 * shared preferences.
 */
package com.zendavel.qfilehd.qsync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.CloudLinkInfoManager;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.util.MediaStoreUtil;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Receives callbacks from the QsyncMediaTableObserver instances it registers during INIT, each
 * carrying a media id and file path, and turns them into one upload task per server in
 * mServerList.
 */
public class QsyncService extends Service implements ImageVideoContentUpdateListener {

    public static final String SERVICE_NAME = "QsyncService";
    private static final String TAG = "QsyncService - ";
    /**
     * Message codes for mHandler: INIT runs doInitializeQsyncServiceRunnable and DEINIT runs
     * doDeinitializeQsyncServiceRunnable, one after the other on the same service handler thread.
     */
    public static final int INIT = 0;
    public static final int DEINIT = 1;
    public final static int MEDIA_TYPE_IMAGE = 1;
    /**
     * The static block copies these two URIs, together with the two video URIs, into
     * OBSERVED_MEDIA_URIS. INIT and the observers use that combined array.
     */
    public final static Uri[] OBSERVED_IMAGE_URIS = {MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    };
    public final static Uri[] OBSERVED_VIDEO_URIS = {MediaStore.Video.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };
    /**
     * Static, so it outlives a single service instance. INIT rebuilds it with at most the Qsync
     * server and the QGenie server, actionRemoveTasksByServer drops entries, and DEINIT clears it.
     * Notification checks and media callbacks iterate it.
     */
    private static ArrayList<Server> mServerList = new ArrayList<>();
    /**
     * Created and initialized once by INIT. It is set back to null when initialize() fails or when
     * DEINIT deinitializes it, and every task built here is given it as its manager.
     */
    private static QsyncUploadTaskManager mCameraUploadManager = null;
    private static Context mAppContext = null;
    /**
     * Set to false while an INIT run or an existing-photo scan is in progress, and back to true
     * when either ends, including on an early return or an exception.
     */
    private static boolean mIsReady = true;
    /**
     * Written only by the existing-photo scan, as the sum of its image, screenshot and video row
     * counts. For example, 120 + 15 + 8 gives 143.
     */
    private static int mFakedMediaTotalCount = 0;
    private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;
    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;
    /**
     * Shared busy flag for every status action. Each action sets it to false before its work and
     * back to true after it, and an action that finds it false returns without doing anything.
     */
    private static boolean mPrevoiusActionCompleted = true;
    /**
     * Set only at the end of a complete INIT and cleared by DEINIT. While it is true, further INIT
     * messages stop early.
     */
    private static boolean mIsInited = false;

    //public Usage
    public void showNotification(boolean isShow) {
        try {
            showNotificationInfo();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Returns false while an INIT run or an existing-photo scan is still in progress.
     */
    public static boolean isReady() {
        return mIsReady;
    }

    /**
     * Returns true only when both pause flags read 0 and the incomplete count reported by
     * CommonResource is a positive number. For example, flags 0 and 0 with a count of "3" gives
     * true, while either flag at 1 gives false. Before onCreate has set mAppContext, it returns
     * false.
     */
    public static boolean isWorking() {
        if (mAppContext != null) {
            int isPaused = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
            int isPausedForQGenie = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);
            if (isPaused == 0 && isPausedForQGenie == 0 && CommonResource.getAutoPhotoUploadIncompleteCount() != null
                    && Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount()) > 0) {
                return true;
            }
        }
        return false;
    }

    public static void pause() {
        if (mAppContext != null) {
            // Both pause keys are written with commit(), so they are stored before pause()
            // returns. Queued tasks are not changed here; notifyImageVideoContentChanged and
            // showNotificationInfo read these keys later.
            mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 1).commit();
            mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("pause_qgenie_photo_auto_upload", 1).commit();
        }
    }

    public static void resume() {
        if (mAppContext != null) {
            // Clears both pause keys with commit(). Already paused tasks are not restarted here;
            // that is done by the start* actions.
            mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 0).commit();
            mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("pause_qgenie_photo_auto_upload", 0).commit();
        }
    }

    /**
     * Recomputes totals from the manager's task list and publishes them to CommonResource as
     * strings. It then refreshes the system notification, but only when at least one server is not
     * paused and some tasks are still incomplete.
     */
    public static void showNotificationInfo() {
        int fileItemTotalCount = 0;
        int fileItemSuccessCount = 0;
        int fileItemIncompleteCount = 0;

        ArrayList<QsyncUploadTask> uploadList = QsyncUploadTaskManager.getTaskList();

        if (uploadList != null) {
            fileItemTotalCount = uploadList.size();
            DebugLog.log(TAG + "fileItemTotalCount: " + fileItemTotalCount);
            for (int i = 0; i < fileItemTotalCount; i++) {
                // status 1: completed, status 5: completed but skipped
                if (uploadList.get(i).getStatus() == QsyncUploadTask.DONE_SUCCESS
                        || uploadList.get(i).getStatus() == QsyncUploadTask.SKIPPED) {
                    fileItemSuccessCount++;
                }
            }
            // For example, 10 tasks of which 6 are DONE_SUCCESS and 1 is SKIPPED gives a success
            // count of 7 and an incomplete count of 3.
            fileItemIncompleteCount = fileItemTotalCount - fileItemSuccessCount;
            DebugLog.log(TAG + "fileItemTotalCount: " + fileItemTotalCount + ", fileItemSuccessCount: " + fileItemSuccessCount);
        }
        // Published even when the task list is null, in which case all three values are "0" and
        // replace the earlier ones.
        CommonResource.setAutoPhotoUploadInfo(Integer.toString(fileItemTotalCount), Integer.toString(fileItemSuccessCount), Integer.toString(fileItemIncompleteCount));

        if (mAppContext != null) {
            int isPaused = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
            int isPausedForQGenie = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);
            boolean updateNotification = false;
            // Each server is checked against its own pause key: the QGenie server uses
            // pause_qgenie_photo_auto_upload and the others use pause_photo_auto_upload. With an
            // empty server list, or with every listed server paused, the notification is left as
            // it is.
            if (mServerList.size() > 0) {
                for (Server uploadServer : mServerList) {
                    if (uploadServer.isQGenie() && isPausedForQGenie == 0) {
                        updateNotification = true;
                    }
                    if (!uploadServer.isQGenie() && isPaused == 0) {
                        updateNotification = updateNotification | true;
                    }
                }
            }

            if (updateNotification && fileItemIncompleteCount > 0) {
                DebugLog.log(TAG + "updateNotification");
                CommonResource.updateNotification(mAppContext);
            }
        }
    }

    /**
     * The task is taken out of the running set before the task list. The manager thread is then
     * woken so it can move on, and the counts are refreshed last so they no longer include the
     * task.
     */
    public static void removeTask(QsyncUploadTask uploadTask) {
        QsyncUploadTaskManager.removeRunningTask(uploadTask);
        QsyncUploadTaskManager.removeTask(uploadTask);
        QsyncUploadTaskManager.notifyUploadManagerThread();
        showNotificationInfo();
    }

    /**
     * A null task is ignored. The task leaves the running set and is stored as STOPPED through
     * pauseTaskInDatabase. Unlike startTask, it does not refresh the notification.
     */
    public static void stopTask(QsyncUploadTask uploadTask) {
        if (uploadTask != null) {
            QsyncUploadTaskManager.removeRunningTask(uploadTask);
            uploadTask.setStatus(QsyncUploadTask.STOPPED);
            QsyncUploadTaskManager.pauseTaskInDatabase(mAppContext, uploadTask);
            QsyncUploadTaskManager.notifyUploadManagerThread();
        }
    }

    /**
     * retry() runs before the database update, so the state that is stored is the one after the
     * retry. The manager thread is then woken to pick up the task.
     */
    public static void startTask(QsyncUploadTask uploadTask) {
        if (uploadTask != null) {
            uploadTask.retry();
            QsyncUploadTaskManager.startTaskInDatabase(mAppContext, uploadTask);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            showNotificationInfo();
        }
    }

    //life control
    @Override
    public IBinder onBind(Intent arg0) {
        DebugLog.log(TAG + "onBind() called");
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(TAG + "onStartCommand() called");
        if (mHandler != null && mHandlerThread != null) {
            mHandler.sendEmptyMessage(INIT);
        }

        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        DebugLog.log(TAG + "onStart() called");
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        DebugLog.log(TAG + "onCreate() called");
        super.onCreate();
        if (mAppContext == null)
            mAppContext = getApplicationContext();

        if (mHandlerThread == null && mHandler == null) {
            mHandlerThread = new HandlerThread("QsyncServiceHandlerThread");
            mHandlerThread.start();
            // INIT and DEINIT both run on this single looper, so one always finishes before the
            // other starts.
            mHandler = new Handler(mHandlerThread.getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case INIT:
                            new doInitializeQsyncServiceRunnable().run();
                            break;
                        case DEINIT:
                            new doDeinitializeQsyncServiceRunnable().run();
                            break;
                    }
                }
            };

        }

        if (mStatusHandlerThread == null && mStatusHandler == null) {
            mStatusHandlerThread = new HandlerThread("autoUploadServiceStatusHandlerThread");
            mStatusHandlerThread.start();
            // Runs the bulk task actions one at a time in posting order. Each message code maps to
            // exactly one action method.
            mStatusHandler = new Handler(mStatusHandlerThread.getLooper()) {
                public void handleMessage(Message msg) {
                    DebugLog.log(TAG + "Status Handler: " + msg.what);
                    switch (msg.what) {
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
                        case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
                            changeAllIncompletedTaskPolicy();
                            break;
                        case STATUS_REMOVE_ALL_TASKS:
                            actionRemoveAllTasks();
                            break;
                        case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
                            actionStartAllIncompleteAndSkippedTasks();
                            break;
                        case STATUS_CANCEL_ALL_RUNNING_TASKS:
                            actionCancelAllRunningTasks();
                            break;
                        case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
                            actionStartAllIncompletedTasksForce3G();
                            break;
                        // For this code the Message carries the media id in arg1 and the URI path
                        // in obj, as packed by updateLatestMediaIdToPreference.
                        case STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID: {
                            String uriPath = (String) msg.obj;
                            int maxId = msg.arg1;
                            QsyncService.actionUpdateLatestMediaIdToPreference(uriPath, maxId);
                            break;
                        }
                        // obj carries the server ID packed by removeTasksByServerID.
                        case STATUS_REMOVE_TASKS_BY_SERVER: {
                            String serverID = (String) msg.obj;
                            QsyncService.actionRemoveTasksByServer(serverID);
                            break;
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.log(TAG + "onDestroy() called");
        try {
            if (mHandler != null && mHandlerThread != null) {
                mHandler.sendEmptyMessage(DEINIT);
            }
            super.onDestroy();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        DebugLog.log(TAG + "onLowMemory() called");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLog.log(TAG + "onRebind() called");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.log(TAG + "onUnbind() called");
        return super.onUnbind(intent);
    }

    //	Binder Section
    public class MyBinder extends Binder {
        public QsyncService getService() {
            return QsyncService.this;
        }
    }

    /**
     * Message codes for mStatusHandler. Their values only need to be distinct from each other.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
    private static final int STATUS_STOP_ALL_TASKS = 3;
    private static final int STATUS_PAUSE_ALL_TASKS = 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
    private static final int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
    private static final int STATUS_REMOVE_ALL_TASKS = 7;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 9;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 10;
    private static final int STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID = 11;
    private static final int STATUS_REMOVE_TASKS_BY_SERVER = 12;
    private final MyBinder mBinder = new MyBinder();
    /**
     * Holds four entries, sized from the two arrays above, which are initialized earlier in
     * textual order. The static block fills it with video URIs first and image URIs second: video
     * internal, video external, image internal, image external.
     */
    public static final Uri[] OBSERVED_MEDIA_URIS = new Uri[OBSERVED_IMAGE_URIS.length + OBSERVED_VIDEO_URIS.length];

    static {
        int index = 0;
        for (int i = 0; i < OBSERVED_VIDEO_URIS.length; i++) {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_VIDEO_URIS[i];
        }
        for (int i = 0; i < OBSERVED_IMAGE_URIS.length; i++) {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_IMAGE_URIS[i];
        }
    }

    /**
     * Set by INIT and used by the scan threads and by observer registration.
     */
    private ContentResolver mContentResolver = null;
    /**
     * Maps a server ID to its existing-photo scan thread. A scan is started only when the entry is
     * null, and only DEINIT sets entries back to null after interrupting the thread.
     */
    private HashMap<String, Thread> mAddExistingPhotoToDatabaseThreadHashMap = new HashMap<>();
    /**
     * The observers registered by INIT, kept so they can be unregistered before re-registering and
     * during DEINIT.
     */
    private ArrayList<QsyncMediaTableObserver> mMediaObservers = new ArrayList<>();

    /**
     * The result is a new ArrayList, so callers can add or remove entries without touching the
     * list that getSortedTaskList returned. The task objects themselves are shared.
     */
    public static ArrayList<QsyncUploadTask> getUploadList() {
        ArrayList<QsyncUploadTask> returnList;
        returnList = new ArrayList<>();
        returnList.addAll(QsyncUploadTaskManager.getSortedTaskList());
        return returnList;
    }

    //Exposed Usage
    public static void removeAllCompletedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        } else {
            actionRemoveAllCompletedTasks();
        }
    }

    private static void actionRemoveAllCompletedTasks() {
        // While the flag is held, a second action that arrives returns without doing anything
        // instead of waiting.
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionRemoveAllCompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllCompletedTasks(mAppContext);
            showNotificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void removeAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        } else {
            actionRemoveAllTasks();
        }
    }

    /**
     * Removes every task through the manager, then refreshes counts so the notification reflects
     * an empty queue.
     */
    private static void actionRemoveAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionRemoveAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllTasks(mAppContext);
            showNotificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        } else {
            actionStartAllIncompletedTasks();
        }
    }

    /**
     * Marks incomplete tasks as waiting, then wakes the manager thread so it starts processing
     * them.
     */
    private static void actionStartAllIncompletedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteTasksForce3G() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        } else {
            actionStartAllIncompletedTasksForce3G();
        }
    }

    /**
     * Uses the manager's Force3G variant to mark incomplete tasks as waiting, then wakes the
     * manager thread.
     */
    private static void actionStartAllIncompletedTasksForce3G() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToWaitingForce3G(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllOverwriteSkippedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
        } else {
            actionStartAllOverwriteSkippedTasks();
        }
    }

    /**
     * Moves skipped tasks back to waiting through setAllSkippedTaskToOverwriteWaiting, then wakes
     * the manager thread.
     */
    private static void actionStartAllOverwriteSkippedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllOverwriteSkippedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllSkippedTaskToOverwriteWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteAndSkippedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
        } else {
            actionStartAllIncompleteAndSkippedTasks();
        }
    }

    /**
     * Moves both incomplete and skipped tasks to waiting in one manager call, then wakes the
     * manager thread.
     */
    private static void actionStartAllIncompleteAndSkippedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompleteAndSkippedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedAndSkippedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void cancelAllRunningTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_CANCEL_ALL_RUNNING_TASKS);
        } else {
            actionCancelAllRunningTasks();
        }
    }

    /**
     * Unlike the other bulk operations, this one always runs on the caller's thread, though it is
     * still guarded by the busy flag. Running tasks and their thread are cancelled first. Then
     * only incomplete tasks that are not stopped go back to waiting, so tasks the user stopped
     * stay stopped.
     */
    public static void cancelCurrentRunningTaskAndRestartThread() {
        if (mPrevoiusActionCompleted) {
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.cancelAllRunningTasksAndThread();
            QsyncUploadTaskManager.setAllIncompletedNotStopTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Only takes tasks out of the running set and wakes the manager thread. Statuses are left as
     * they are, whereas actionStopAllTasks also marks incomplete tasks as stopped.
     */
    private static void actionCancelAllRunningTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionCancelAllRunningTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllRunningTasks();
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Saves the highest handled media id under the observed URI's path. For EXTERNAL_CONTENT_URI
     * that path is "/external/images/media". INIT reads the same key, with -1 as the default, to
     * find media added while the service was not running.
     */
    public static void updateLatestMediaIdToPreference(String uriPath, int maxId) {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID;
            msg.arg1 = maxId;
            msg.obj = uriPath;
            mStatusHandler.sendMessage(msg);
        } else {
            actionUpdateLatestMediaIdToPreference(uriPath, maxId);
        }
    }

    private static void actionUpdateLatestMediaIdToPreference(String uriPath, int maxId) {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionUpdateLatestMediaIdToPreference()");
            mPrevoiusActionCompleted = false;
            if (mAppContext != null) {
                DebugLog.log("uriPath: " + uriPath + ", maxId: " + maxId);
                // commit() stores the value before the busy flag is released. The key is the URI
                // path, so each of the four observed URIs keeps its own id.
                mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit()
                        .putInt(uriPath, maxId).commit();
            }
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllWifiOnlyFailedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        } else {
            actionStartAllIncompletedWifiPausedTasks();
        }
    }

    /**
     * Moves tasks that failed under the wifi-only policy back to waiting, then wakes the manager
     * thread.
     */
    private static void actionStartAllIncompletedWifiPausedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedWifiPausedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllWifiOnlyFailedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void stopAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        } else {
            actionStopAllTasks();
        }
    }

    /**
     * Running tasks are removed before incomplete tasks are marked stopped. The manager thread is
     * not woken here.
     */
    private static void actionStopAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStopAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllRunningTasks();
            QsyncUploadTaskManager.setAllIncompletedTaskToStopped(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    public static void pauseAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        } else {
            actionPauseAllTasks();
        }
    }

    /**
     * Only changes stored statuses to paused. The running set and the manager thread are left
     * untouched.
     */
    private static void actionPauseAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionPauseAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToPaused(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    public static void removeTasksByServerID(String serverID) {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_TASKS_BY_SERVER;
            msg.obj = serverID;
            mStatusHandler.sendMessage(msg);
        } else {
            actionRemoveTasksByServer(serverID);
        }
    }

    private static void actionRemoveTasksByServer(String serverID) {
        // A null or empty ID, or another action holding the busy flag, ends the call before any
        // change is made.
        if (serverID == null || serverID.equals("") || !mPrevoiusActionCompleted)
            return;
        DebugLog.log(TAG + "actionRemoveTasksByServer()");
        mPrevoiusActionCompleted = false;
        QsyncUploadTaskManager.removeTasksByServerID(mAppContext, serverID);
        // The Iterator's remove() is used because removing from mServerList inside a for-each loop
        // would throw ConcurrentModificationException. Once the server is gone, new media is no
        // longer queued for it.
        Iterator<Server> serverIterator = mServerList.iterator();
        while (serverIterator.hasNext()) {
            Server uploadServer = serverIterator.next();
            if (serverID.equals(uploadServer.getID())) {
                serverIterator.remove();
            }
        }
        mPrevoiusActionCompleted = true;
    }

    public static void updateAllIncompletedTaskOverwritePolicy() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
        } else {
            changeAllIncompletedTaskPolicy();
        }
    }

    /**
     * Hands all incomplete tasks to the manager to update their overwrite policy.
     */
    private static void changeAllIncompletedTaskPolicy() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "changeAllIncompletedTaskPolicy()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.updateAllIncompletedTaskOverwritePolicy(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    public static int getFakedMediaTotalCount() {
        return mFakedMediaTotalCount;
    }

    @Override
    public void notifyImageVideoContentChanged(QsyncMediaTableObserver object, int mediaId, String mediaPath) {
        for (Server uploadServer : mServerList) {
            if (uploadServer != null) {
                DebugLog.log(TAG + "uriPath: " + object.getUri().getPath() + ", maxId: " + mediaId + ", mediaPath: " + mediaPath);
                QsyncUploadTask newUploadTask = new QsyncUploadTask();
                newUploadTask.setServer(uploadServer);
                newUploadTask.setLocalFileName(mediaPath);
                newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
                newUploadTask.setManager(mCameraUploadManager);
                int wifiOnly = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                // Only a stored 1 selects policy 1. Any other value, such as 0 or 2, gives policy
                // 0. The same mapping applies to upload_rule below.
                if (wifiOnly == 1)
                    newUploadTask.setNetworkPolicy(1);
                else
                    newUploadTask.setNetworkPolicy(0);
                int overwrite = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                if (overwrite == 1)
                    newUploadTask.setOverwritePolicy(1);
                else
                    newUploadTask.setOverwritePolicy(0);
                mCameraUploadManager.addTask(newUploadTask);

                if (mAppContext != null) {
                    int isPaused = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
                    int isPausedForQGenie = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);
                    boolean isQGenie = newUploadTask.getServer().isQGenie();
                    // The task is first added and then stored as paused if the pause flag for its
                    // kind of server is 1, so paused servers still collect tasks.
                    if (isQGenie) {
                        if (isPausedForQGenie == 1) {
                            QsyncUploadTaskManager.pauseTaskInDatabase(getApplicationContext(), newUploadTask);
                        }
                    } else {
                        if (isPaused == 1) {
                            QsyncUploadTaskManager.pauseTaskInDatabase(getApplicationContext(), newUploadTask);
                        }
                    }
                }

                QsyncUploadTaskManager.notifyUploadManagerThread();
                // Goes through the status handler, so the write is serialized with the other bulk
                // actions. With two servers the same id is saved twice.
                updateLatestMediaIdToPreference(object.getUri().getPath(), mediaId);
                showNotificationInfo();
            }
        }
        if (mServerList.size() == 0) {
            DebugLog.log(TAG + "autoUploadServer is empty!!!");
        }
    }

    /**
     * Performs INIT on the service handler thread while holding the service instance lock, which
     * DEINIT also takes. It marks the service as inited only when every step completes.
     */
    private class doInitializeQsyncServiceRunnable implements Runnable

    {
        public void run() {
            try {
                synchronized (QsyncService.this) {
                    DebugLog.log(TAG + "++++++++");
                    // The finally block below sets this back to true however the run ends.
                    mIsReady = false;

                    // These two calls run on every INIT, including ones that stop at the mIsInited
                    // check just below.
                    TutkTunnelWrapper.acquireSingletonObject();
                    CloudLinkInfoManager.getInstance().init(getApplicationContext());

                    if (mIsInited) {
                        return;
                    }

                    //1. Collect the configured upload servers
                    ServerController controller = new ServerController(QsyncService.this);
                    // Rebuilt from the controller on each full INIT, with the Qsync server first
                    // and the QGenie server second, each added only if the controller returns one.
                    mServerList.clear();
                    Server qsyncServer = controller.getQsyncServer();
                    if (qsyncServer != null)
                        mServerList.add(qsyncServer);
                    Server qgenieAutoUploadServer = controller.getQGenieAutoUploadServer();
                    if (qgenieAutoUploadServer != null) {
                        mServerList.add(qgenieAutoUploadServer);
                    }
                    // With no server configured, all stored tasks are removed through a fresh
                    // manager instance, not the shared one. Every saved media id is then reset to
                    // -1. On the next INIT with a server, -1 fails the savedMaxId >= 0 test, so no
                    // backlog is queued; the current highest id is simply recorded.
                    if (mServerList.size() == 0) {
                        //No upload server: drop all tasks and reset the saved media ids
                        QsyncUploadTaskManager mgr = new QsyncUploadTaskManager(QsyncService.this);
                        mgr.removeAllTaskFromDatabase();
                        for (Uri uri : QsyncService.OBSERVED_MEDIA_URIS) {
                            updateLatestMediaIdToPreference(uri.getPath(), -1);
                        }
                        return;
                    }

                    mContentResolver = getContentResolver();
                    if (mContentResolver == null)
                        return;

                    //2. Start auto upload manager
                    if (mCameraUploadManager == null) {
                        mCameraUploadManager = new QsyncUploadTaskManager(QsyncService.this);
                        if (!mCameraUploadManager.initialize()) {
                            mCameraUploadManager = null;
                            return;
                        }
                    }

                    //3. Compare latest media id with latest saved id
                    for (Uri uri : OBSERVED_MEDIA_URIS) {
                        int currentMaxId = MediaStoreUtil.getLatestMediaRecordId(QsyncService.this, uri);
                        int savedMaxId = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt(uri.getPath(), -1);
                        DebugLog.log(TAG + "uriPath: " + uri.getPath() + ", currentMaxId: " + currentMaxId + ", savedMaxId: " + savedMaxId);
                        if (currentMaxId > savedMaxId && savedMaxId >= 0) {
                            for (int indexId = savedMaxId + 1; indexId <= currentMaxId; indexId++) {
                                String mediaPath = MediaStoreUtil.getFilePathById(QsyncService.this, uri, indexId);
                                if (mediaPath == null || mediaPath.length() <= 0) {
                                    continue;
                                }
                                for (Server uploadServer : mServerList) {
                                    QsyncUploadTask newUploadTask = new QsyncUploadTask();
                                    newUploadTask.setServer(uploadServer);
                                    newUploadTask.setLocalFileName(mediaPath);
                                    newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
                                    newUploadTask.setManager(mCameraUploadManager);
                                    int wifiOnly = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                                    if (wifiOnly == 1)
                                        newUploadTask.setNetworkPolicy(1);
                                    else
                                        newUploadTask.setNetworkPolicy(0);
                                    int overwrite = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                                    if (overwrite == 1)
                                        newUploadTask.setOverwritePolicy(1);
                                    else
                                        newUploadTask.setOverwritePolicy(0);
                                    mCameraUploadManager.addTask(newUploadTask);
                                }
                            }
                        }
                        // Records the current highest id for every URI, even when no backlog was
                        // queued. The write is posted to the status thread, so it happens after
                        // this point.
                        updateLatestMediaIdToPreference(uri.getPath(), currentMaxId);
                    }
                    // The manager thread may already wait, so it is woken for the backlog queued above.
                    QsyncUploadTaskManager.notifyUploadManagerThread();

                    //Remove media observer
                    for (QsyncMediaTableObserver ob : mMediaObservers) {
                        mContentResolver.unregisterContentObserver(ob);
                    }
                    mMediaObservers.clear();

                    //4. Listen media table update event
                    for (Uri uri : OBSERVED_MEDIA_URIS) {
                        // new Handler() binds to the looper of the thread running INIT, which is
                        // the service handler thread.
                        QsyncMediaTableObserver ob = new QsyncMediaTableObserver(new Handler(), mAppContext, uri, QsyncService.this);
                        // notifyForDescendants is true, so changes to individual rows under each
                        // URI are reported as well.
                        mContentResolver.registerContentObserver(uri, true, ob);
                        mMediaObservers.add(ob);
                    }

                    // Each reset flag is cleared before that server's tasks are removed. A reset
                    // only touches tasks for the server that is currently configured.
                    if (getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("reset_photo_auto_upload", 0) == 1) {
                        SharedPreferences.Editor edit = getSharedPreferences("qfile_preferences", MODE_PRIVATE).edit();
                        edit.putInt("reset_photo_auto_upload", 0).commit();
                        if (qsyncServer != null)
                            QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, qsyncServer.getID());
                    }
                    if (getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("reset_qgenie_photo_auto_upload", 0) == 1) {
                        SharedPreferences.Editor edit = getSharedPreferences("qfile_preferences", MODE_PRIVATE).edit();
                        edit.putInt("reset_qgenie_photo_auto_upload", 0).commit();
                        if (qgenieAutoUploadServer != null)
                            QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, qgenieAutoUploadServer.getID());
                    }
                    // Set to true when either existing-photo flag is off. When both scans start,
                    // each scan refreshes the notification itself.
                    boolean bShowNotification = false;
                    int flag = getSharedPreferences("qfile_preferences", MODE_PRIVATE)
                            .getInt("photo_auto_upload_existing_photos", 0);
                    if (flag == 1) {
                        // A scan starts only when the flag is 1, the server exists and no thread
                        // is recorded for its ID, so one server never has two scans started from
                        // here.
                        if (qsyncServer != null && mAddExistingPhotoToDatabaseThreadHashMap.get(qsyncServer.getID()) == null) {
                            Thread uploadExistingPhotoThread = new Thread(new UploadExistingPhotosRunnable(qsyncServer));
                            if (uploadExistingPhotoThread != null) {
                                uploadExistingPhotoThread.start();
                                mAddExistingPhotoToDatabaseThreadHashMap.put(qsyncServer.getID(), uploadExistingPhotoThread);
                            }
                        }
                    } else {
                        bShowNotification = true;
                    }
                    int qgenieFlag = getSharedPreferences("qfile_preferences", MODE_PRIVATE)
                            .getInt("qgenie_photo_auto_upload_existing_photos", 0);
                    if (qgenieFlag == 1) {
                        if (qgenieAutoUploadServer != null && mAddExistingPhotoToDatabaseThreadHashMap.get(qgenieAutoUploadServer.getID()) == null) {
                            Thread uploadExistingPhotoThread = new Thread(new UploadExistingPhotosRunnable(qgenieAutoUploadServer));
                            if (uploadExistingPhotoThread != null) {
                                uploadExistingPhotoThread.start();
                                mAddExistingPhotoToDatabaseThreadHashMap.put(qgenieAutoUploadServer.getID(), uploadExistingPhotoThread);
                            }
                        }
                    } else {
                        bShowNotification = true;
                    }

                    if (bShowNotification)
                        showNotificationInfo();
                    // Reached only after every step above has succeeded, and from then on INIT
                    // messages stop early until DEINIT runs.
                    mIsInited = true;
                    DebugLog.log(TAG + "--------");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                // This runs on every exit, including the early returns for no server, a null
                // resolver or a failed manager initialize. Only an INIT that reaches the end marks
                // the service as inited, so after an early return the next INIT runs the full
                // setup again; after a full one, INIT messages stop at the mIsInited check until
                // DEINIT clears it.
                mIsReady = true;
            }
        }
    }


    /**
     * Queues one task for one server per existing file, in three groups: external-storage images
     * whose path contains "dcim", images whose path contains "screenshots", and videos whose path
     * contains "dcim", each ordered by _ID. The server's earlier tasks are replaced, and its
     * existing-photos flag is cleared only after a full run.
     */
    private class UploadExistingPhotosRunnable implements Runnable {

        private Server uploadServer = null;

        public UploadExistingPhotosRunnable(Server server) {
            uploadServer = server;
        }

        public void run() {
            try {
                // If the manager or resolver is missing, nothing is queued. The notification is
                // still refreshed afterwards.
                if ((mCameraUploadManager == null) || (mContentResolver == null)) {
                } else {
                    mIsReady = false;
                    if (uploadServer != null) {
                        int wifiOnly = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                        int overwrite = mAppContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                        String[] img = {
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_MODIFIED
                        };
                        // SQLite LIKE ignores case for ASCII letters, so '%dcim%' also matches
                        // paths containing "DCIM".
                        Cursor cursorImage = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img,
                                MediaStore.Images.Media.DATA +
                                        " LIKE '%dcim%'", null, MediaStore.Images.Media._ID);
                        Cursor cursorScreenshots = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img,
                                MediaStore.Images.Media.DATA +
                                        " LIKE '%screenshots%'", null, MediaStore.Images.Media._ID);
                        String[] video = {
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_MODIFIED
                        };
                        Cursor cursorVideo = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video,
                                MediaStore.Video.Media.DATA +
                                        " LIKE '%dcim%'", null, MediaStore.Video.Media._ID);

                        int imageCount = 0, screenshotCount = 0, videoCount = 0;
                        if (cursorImage != null) imageCount = cursorImage.getCount();
                        if (cursorScreenshots != null) screenshotCount = cursorScreenshots.getCount();
                        if (cursorVideo != null) videoCount = cursorVideo.getCount();
                        // Adds up the row counts before any rows are read. A null cursor counts as
                        // 0.
                        mFakedMediaTotalCount = imageCount + screenshotCount + videoCount;

                        // Removing this server's tasks first means a rescan replaces the queue for
                        // that server instead of adding to it.
                        QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, uploadServer.getID());

                        QsyncUploadTask newUploadTask;

                        //Add image files first
                        if (cursorImage != null)
                            cursorImage.moveToFirst();
                        if (imageCount > 0) {
                            // Only the first task of each group wakes the manager thread and then
                            // sleeps one second; the rest are just added, and one final wake
                            // follows all three groups. If DEINIT's interrupt lands before or
                            // during one of these sleeps, sleep throws InterruptedException. The
                            // catch below then ends the scan with the flag still 1, so a later
                            // INIT scans again.
                            boolean doNotifyMgr = true;
                            do {
                                // getColumnIndexOrThrow throws if DATA is missing from the result,
                                // which the catch below logs.
                                String path = cursorImage.getString(cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                if (path != null && path.length() > 0) {
                                    newUploadTask = new QsyncUploadTask();
                                    newUploadTask.setServer(uploadServer);
                                    newUploadTask.setLocalFileName(path);
                                    newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());

                                    if (wifiOnly == 1)
                                        newUploadTask.setNetworkPolicy(1);
                                    else
                                        newUploadTask.setNetworkPolicy(0);
                                    if (overwrite == 1) {
                                        newUploadTask.setOverwritePolicy(1);
                                    } else {
                                        newUploadTask.setOverwritePolicy(0);
                                    }
                                    newUploadTask.setManager(mCameraUploadManager);
                                    mCameraUploadManager.addTask(newUploadTask);
                                    if (doNotifyMgr) {
                                        QsyncUploadTaskManager.notifyUploadManagerThread();
                                        doNotifyMgr = false;
                                        Thread.sleep(1000);
                                    }
                                    // The counts are refreshed after every added task, so the
                                    // notification follows the scan's progress.
                                    showNotificationInfo();
                                }
                            } while (cursorImage.moveToNext());
                        }

                        //Add screenshot files next
                        if (cursorScreenshots != null)
                            cursorScreenshots.moveToFirst();
                        if (screenshotCount > 0) {
                            boolean doNotifyMgr = true;
                            do {
                                String path = cursorScreenshots.getString(cursorScreenshots.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                if (path != null && path.length() > 0) {
                                    newUploadTask = new QsyncUploadTask();
                                    newUploadTask.setServer(uploadServer);
                                    newUploadTask.setLocalFileName(path);
                                    newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());

                                    if (wifiOnly == 1)
                                        newUploadTask.setNetworkPolicy(1);
                                    else
                                        newUploadTask.setNetworkPolicy(0);
                                    if (overwrite == 1) {
                                        newUploadTask.setOverwritePolicy(1);
                                    } else {
                                        newUploadTask.setOverwritePolicy(0);
                                    }
                                    newUploadTask.setManager(mCameraUploadManager);
                                    mCameraUploadManager.addTask(newUploadTask);
                                    if (doNotifyMgr) {
                                        QsyncUploadTaskManager.notifyUploadManagerThread();
                                        doNotifyMgr = false;
                                        Thread.sleep(1000);
                                    }
                                    showNotificationInfo();
                                }
                            } while (cursorScreenshots.moveToNext());
                        }

                        //Add video files next
                        if (cursorVideo != null)
                            cursorVideo.moveToFirst();
                        if (videoCount > 0) {
                            boolean doNotifyMgr = true;
                            do {
                                String path = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                                if (path != null && path.length() > 0) {
                                    newUploadTask = new QsyncUploadTask();
                                    newUploadTask.setServer(uploadServer);
                                    newUploadTask.setLocalFileName(path);
                                    newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());

                                    if (wifiOnly == 1)
                                        newUploadTask.setNetworkPolicy(1);
                                    else
                                        newUploadTask.setNetworkPolicy(0);
                                    if (overwrite == 1) {
                                        newUploadTask.setOverwritePolicy(1);
                                    } else {
                                        newUploadTask.setOverwritePolicy(0);
                                    }
                                    newUploadTask.setManager(mCameraUploadManager);
                                    mCameraUploadManager.addTask(newUploadTask);
                                    if (doNotifyMgr) {
                                        QsyncUploadTaskManager.notifyUploadManagerThread();
                                        doNotifyMgr = false;
                                        Thread.sleep(1000);
                                    }
                                    showNotificationInfo();
                                }
                            } while (cursorVideo.moveToNext());
                        }
                        // A final wake so the manager thread sees every task added after the first
                        // one in each group.
                        QsyncUploadTaskManager.notifyUploadManagerThread();

                        // Cleared only after all three groups are queued, and for the kind of
                        // server being scanned, so INIT does not start this scan again.
                        SharedPreferences.Editor edit = getSharedPreferences("qfile_preferences", MODE_PRIVATE).edit();
                        if (uploadServer.isQGenie()) {
                            edit.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
                        } else {
                            edit.putInt("photo_auto_upload_existing_photos", 0).commit();
                        }
                    }
                }
                // Also runs when the manager or resolver was missing, so the counts are still
                // published.
                showNotificationInfo();
            } catch (Exception e) {
                DebugLog.log(e);
                DebugLog.log("QsyncService - exception: " + e.getMessage());
            }
            // Placed after the catch, so it is reached both after a normal end and after an
            // exception.
            mIsReady = true;
        }
    }

    /**
     * Performs DEINIT under the same instance lock as INIT. It interrupts scans, forgets the
     * servers, unregisters observers, shuts down the manager and releases the tunnel singleton.
     */
    private class doDeinitializeQsyncServiceRunnable implements Runnable

    {
        public void run() {
            try {
                synchronized (QsyncService.this) {
                    for (Server uploadServer : mServerList) {
                        if (mAddExistingPhotoToDatabaseThreadHashMap.get(uploadServer.getID()) != null) {
                            // The interrupt reaches the scan thread's Thread.sleep calls, and the
                            // entry is then set to null so a later INIT may start a new scan for
                            // that server.
                            mAddExistingPhotoToDatabaseThreadHashMap.get(uploadServer.getID()).interrupt();
                            mAddExistingPhotoToDatabaseThreadHashMap.put(uploadServer.getID(), null);
                        }
                    }
                    mServerList.clear();

                    //Remove media observer
                    for (QsyncMediaTableObserver ob : mMediaObservers) {
                        mContentResolver.unregisterContentObserver(ob);
                    }
                    mMediaObservers.clear();

                    DebugLog.log(TAG + "mCameraUploadManager.deinitialize() called");
                    if (mCameraUploadManager != null) {
                        // The manager is deinitialized and cleared, so the next INIT creates and
                        // initializes a fresh one.
                        mCameraUploadManager.deinitialize();
                        mCameraUploadManager = null;
                    }
                    TutkTunnelWrapper.releaseSingletonObject();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                mIsReady = true;
                // Clearing mIsInited here lets the next INIT run the full setup again.
                mIsInited = false;
            }
        }
    }

}
