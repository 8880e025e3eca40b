/*
 * Shows the server's on-the-fly transcode jobs for one video file and keeps the list current while
 * the screen is visible. onResume starts a first load behind a loading dialog, or a silent load
 * once the adapter exists. Each finished load posts mSilentUpdateRunnable 3000 ms later, and that
 * runnable starts the next silent load, so polling runs as a chain until stopUpdate clears
 * mDoUpdate and removes the pending post. The adapter reports a removal through
 * mRemoveItemHandler, which stops polling, cancels the chosen job in the background, and restarts
 * polling afterwards if the activity is still resumed.
 */
package com.zendavel.qfilehd.activity.onlinetranscodemanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundOnlineTranscodeTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.TranscodeTaskListItemAdapter;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.VideoTranscodeController;

import java.util.ArrayList;

public class OnlineTranscodeManagementActivity extends CommonActivity {

    private ListView mListView = null;
    private TranscodeTaskListItemAdapter mTranscodeTaskListItemAdapter = null;
    private Session mSession = null;

    private String mFolderPath = "";
    private String mFilename = "";
    /**
     * Read from the video info in onCreate; in the code shown it is only written to the debug log.
     */
    private int mResolution = 0;

    /**
     * Gate for the polling chain: the runnable and both load tasks check it before scheduling more
     * work, so clearing it in stopUpdate ends polling after the current load.
     */
    private boolean mDoUpdate = false;

    private AsyncSilentUpdateTask mAsyncSilentUpdateTask = null;

    private AsyncUpdateTask mAsyncUpdateTask = null;

    private AsyncRemoveItemTask mAsyncRemoveItemTask = null;

    /**
     * Tracks whether the activity is between onResume and onPause, so a removal that finishes
     * while paused does not restart polling.
     */
    private boolean mResumed = false;

    /**
     * Built when the activity is constructed on the main thread, so delayed runnables posted here
     * run on the UI thread and may touch the list and adapter.
     */
    private Handler mMainThreadHandler = new Handler();

    private FileItem mFileItem = null;
    private VideoInfo mVideoInfo = null;

    /**
     * Returns null instead of an intent when any argument is null. The three extra keys must match
     * the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, Session session, FileItem pFileItem, VideoInfo pVideoInfo) {
        if(context == null || session == null || pFileItem == null || pVideoInfo == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClass(context, OnlineTranscodeManagementActivity.class);
        intent.putExtra("session", session);
        intent.putExtra("fileItem", pFileItem);
        intent.putExtra("videoInfo", pVideoInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_transcode_management);
        findViewById(R.id.backButton).setOnClickListener(backEvent);
        findViewById(R.id.PlayButton).setOnClickListener(playEvent);
        mListView = (ListView) findViewById(R.id.listView_commonlist);
        Intent intent = getIntent();
        // The file item and video info are dereferenced right below, so this activity relies on
        // being started with an intent from createIntent.
        mSession = intent.getParcelableExtra("session");
        mFileItem = intent.getParcelableExtra("fileItem");
        mVideoInfo = intent.getParcelableExtra("videoInfo");

        mFolderPath = mFileItem.getFolderPath();
        mFilename = mFileItem.getName();
        mResolution = mVideoInfo.getResolution();

        DebugLog.log("Resolution: " + mResolution);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before startUpdate so that a removal finishing during the load sees the
        // activity as resumed.
        mResumed = true;
        startUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        stopUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopUpdate();
        // A first load or a removal may still be running with its dialog showing. Dismissing it
        // here keeps the dialog from outliving the activity, and the dismiss listener also cancels
        // that task.
        if(mAsyncUpdateTask != null && mAsyncUpdateTask.mProgressDialog != null) {
            mAsyncUpdateTask.mProgressDialog.dismiss();
        }
        if(mAsyncRemoveItemTask != null && mAsyncRemoveItemTask.mProgressDialog != null) {
            mAsyncRemoveItemTask.mProgressDialog.dismiss();
        }
    }

    /**
     * If back key is pushed, end activity
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The event is passed as null. If the key handling dereferences it and throws
                // NullPointerException, the catch below closes the screen directly.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    /**
     * If play button is pushed, show the video player selection dialog
     */
    private View.OnClickListener playEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                CommonResource.showVideoPlayerSelectDlg(OnlineTranscodeManagementActivity.this, mSession, mFileItem, mVideoInfo);
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen closes whatever request or result code comes back, so returning from the
        // launched player leaves this activity.
        finish();
    }

    private void startUpdate() {
        this.mDoUpdate = true;
        // Any pending post and any running silent load are dropped first, so calling startUpdate
        // twice in a row leaves only one load in flight.
        this.mMainThreadHandler.removeCallbacks(this.mSilentUpdateRunnable);

        if(this.mAsyncSilentUpdateTask != null) {
            this.mAsyncSilentUpdateTask.cancel(true);
            this.mAsyncSilentUpdateTask = null;
        }

        // A null adapter means no load has succeeded yet. For example, if the first load was
        // dismissed, the next onResume shows the dialog again instead of polling silently.
        if(this.mTranscodeTaskListItemAdapter == null) {
            this.mAsyncUpdateTask = new AsyncUpdateTask();
            this.mAsyncUpdateTask.execute();
        } else {
            this.mAsyncSilentUpdateTask = new AsyncSilentUpdateTask();
            this.mAsyncSilentUpdateTask.execute();
        }
    }

    /**
     * Only the silent polling is cancelled here. A running first load is left alone; when it
     * finishes it finds mDoUpdate false and schedules nothing.
     */
    private void stopUpdate() {
        this.mDoUpdate = false;
        this.mMainThreadHandler.removeCallbacks(this.mSilentUpdateRunnable);
        if(this.mAsyncSilentUpdateTask != null) {
            this.mAsyncSilentUpdateTask.cancel(true);
            this.mAsyncSilentUpdateTask = null;
        }
    }

    /**
     * First, visible load. It builds the task list on a worker thread and then creates or
     * refreshes the adapter on the UI thread.
     */
    private class AsyncUpdateTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog;
        private ArrayList<BackgroundOnlineTranscodeTask> mTasks = new ArrayList<>();
        /**
         * Status value from the fetch. It stays -1 unless the fetch runs and returns something,
         * and any negative value leaves the current list unchanged.
         */
        private int mEst = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.mProgressDialog = ProgressDialog.show(OnlineTranscodeManagementActivity.this, null, getResources().getString(R.string.loading), true, true);
            this.mProgressDialog.setCancelable(true);
            this.mProgressDialog.setCanceledOnTouchOutside(false);
            // Dismissing the dialog by back press cancels the whole load. onCancelled then skips
            // onPostExecute, so no adapter is built and no polling is scheduled.
            this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    AsyncUpdateTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<VideoTranscodeController.OnTheFlyTranscodeTaskData> resultDatas = new ArrayList<>();
            // The fetch fills resultDatas and returns the status. An empty result with a status of
            // 0 or more still replaces the shown list with an empty one.
            this.mEst = VideoTranscodeController.fetchOnTheFlyTranscodeStatus(OnlineTranscodeManagementActivity.this.mSession, OnlineTranscodeManagementActivity.this.mFolderPath, OnlineTranscodeManagementActivity.this.mFilename, resultDatas);
            if(resultDatas.size() > 0) {
                for(VideoTranscodeController.OnTheFlyTranscodeTaskData data: resultDatas) {
                    // Each server entry becomes a task object that carries the session, so the
                    // adapter can later hand it back for cancellation through its own cancel
                    // method.
                    BackgroundOnlineTranscodeTask task = new BackgroundOnlineTranscodeTask.Builder()
                            .setSession(mSession)
                            .setPid(data.getPid())
                            .setUsername(data.getUsername())
                            .setHost(data.getIp())
                            .setResolution(data.getResolution())
                            .build();
                    this.mTasks.add(task);
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            this.mProgressDialog = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(this.mEst >= 0) {
                if(OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter == null) {
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter = new TranscodeTaskListItemAdapter(OnlineTranscodeManagementActivity.this, this.mTasks);
                    OnlineTranscodeManagementActivity.this.mListView.setAdapter(OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter);
                } else {
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.setData(this.mTasks);
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.notifyDataSetChanged();
                }
                // The handler is set again on every refresh, so even a newly created adapter can
                // report removals.
                OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.setRemoveItemHandler(OnlineTranscodeManagementActivity.this.mRemoveItemHandler);
            }

            if(this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            this.mProgressDialog = null;

            if(OnlineTranscodeManagementActivity.this.mDoUpdate) {
                // Polling starts only here or in the silent task. A load that fails with a
                // negative status still schedules the next attempt 3000 ms later.
                OnlineTranscodeManagementActivity.this.mMainThreadHandler.postDelayed(OnlineTranscodeManagementActivity.this.mSilentUpdateRunnable, 3000);
            }
        }
    }

    /**
     * Background refresh with no dialog, used once the adapter exists. Its result handling matches
     * the first load, but it shows no progress.
     */
    private class AsyncSilentUpdateTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<BackgroundOnlineTranscodeTask> mTasks = new ArrayList<>();
        private int mEst = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<VideoTranscodeController.OnTheFlyTranscodeTaskData> resultDatas = new ArrayList<>();
            this.mEst = VideoTranscodeController.fetchOnTheFlyTranscodeStatus(OnlineTranscodeManagementActivity.this.mSession, OnlineTranscodeManagementActivity.this.mFolderPath, OnlineTranscodeManagementActivity.this.mFilename, resultDatas);
            if(resultDatas.size() > 0) {
                for(VideoTranscodeController.OnTheFlyTranscodeTaskData data: resultDatas) {
                    BackgroundOnlineTranscodeTask task = new BackgroundOnlineTranscodeTask.Builder()
                            .setSession(mSession)
                            .setPid(data.getPid())
                            .setUsername(data.getUsername())
                            .setHost(data.getIp())
                            .setResolution(data.getResolution())
                            .build();
                    this.mTasks.add(task);
                }
            }

            return null;
        }

        /**
         * Nothing is rescheduled on cancel, so a cancelled silent load ends the chain unless
         * startUpdate or the runnable starts a new one.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(this.mEst >= 0) {
                if(OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter == null) {
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter = new TranscodeTaskListItemAdapter(OnlineTranscodeManagementActivity.this, this.mTasks);
                    OnlineTranscodeManagementActivity.this.mListView.setAdapter(OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter);
                } else {
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.setData(this.mTasks);
                    OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.notifyDataSetChanged();
                }
                OnlineTranscodeManagementActivity.this.mTranscodeTaskListItemAdapter.setRemoveItemHandler(OnlineTranscodeManagementActivity.this.mRemoveItemHandler);
            }

            if(OnlineTranscodeManagementActivity.this.mDoUpdate) {
                OnlineTranscodeManagementActivity.this.mMainThreadHandler.postDelayed(OnlineTranscodeManagementActivity.this.mSilentUpdateRunnable, 3000);
            }
        }
    }

    /**
     * One step of the polling chain. It replaces any silent load still running with a fresh one,
     * and does nothing once stopUpdate has cleared mDoUpdate.
     */
    private Runnable mSilentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(mDoUpdate) {
                if(mAsyncSilentUpdateTask != null) {
                    mAsyncSilentUpdateTask.cancel(true);
                }
                mAsyncSilentUpdateTask = new AsyncSilentUpdateTask();
                mAsyncSilentUpdateTask.execute();
            }
        }
    };

    /**
     * Receives the task to remove in msg.obj from the list adapter. A message without a task is
     * ignored.
     */
    Handler mRemoveItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BackgroundOnlineTranscodeTask task = (BackgroundOnlineTranscodeTask)msg.obj;
            if(task != null) {
                // Polling stops during removal so a refresh cannot repopulate the list while the
                // task is being cancelled. Both outcomes of AsyncRemoveItemTask call startUpdate
                // again while the activity is resumed.
                OnlineTranscodeManagementActivity.this.stopUpdate();
                OnlineTranscodeManagementActivity.this.mAsyncRemoveItemTask = new AsyncRemoveItemTask(task);
                OnlineTranscodeManagementActivity.this.mAsyncRemoveItemTask.execute();
            }
        }
    };

    /**
     * Cancels one transcode job off the UI thread behind a dismissable loading dialog, then
     * resumes polling.
     */
    private class AsyncRemoveItemTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog;
        private BackgroundOnlineTranscodeTask mRemoveTask;

        public AsyncRemoveItemTask(BackgroundOnlineTranscodeTask removeTask) {
            this.mRemoveTask = removeTask;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.mProgressDialog = ProgressDialog.show(OnlineTranscodeManagementActivity.this, null, getResources().getString(R.string.loading), true, true);
            this.mProgressDialog.setCancelable(true);
            this.mProgressDialog.setCanceledOnTouchOutside(false);
            this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    AsyncRemoveItemTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(this.mRemoveTask != null) {
                // A blocking call to the task's own cancel. The adapter's list is not edited here;
                // the removal shows up on the next refresh.
                this.mRemoveTask.cancel();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            this.mProgressDialog = null;
            // Dismissing the dialog early lands here, and polling resumes the same way as after a
            // normal finish. Because the adapter already exists, startUpdate takes the silent
            // path.
            if(OnlineTranscodeManagementActivity.this.mResumed) {
                OnlineTranscodeManagementActivity.this.startUpdate();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            this.mProgressDialog = null;

            // If the user left the screen during removal, polling stays off, and onResume restarts
            // it later.
            if(OnlineTranscodeManagementActivity.this.mResumed) {
                OnlineTranscodeManagementActivity.this.startUpdate();
            }
        }
    }
}
