package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectViewHolder;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

public class NasFileList extends CommonActivity {
    /**
     * Static paging and scroll state, shared by every instance and reset to 0, 500 and -1 whenever
     * a folder is entered.
     */
    public static int resumePosition = -1;
    public static int showStart = 0;
    public static int showCount = 500;
    private Session session = null;
    private ArrayList<FileItem> mFileList = null;
    private ListView mListView = null;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    MultiSelectAdapter mFileListAdapter;
    private int mLastItemSelectedPosition;
    public BackgroundOperationTask mBackgroundTask;
    private Dialog dialog;
    private ImageView fileIcon;
    private TextView fileName;
    private ProgressBar progress;
    private Button cancelBtn;
    private Thread openThread;
    boolean downloadFlag;
    private FileItem currentFile;
    File downloadFile;
    private Handler dismissDialog;

    private void itemOnClickForSingleModeProgress(View view) {
        MultiSelectViewHolder holder = (MultiSelectViewHolder) view.getTag();
        int index = holder.position;
        ShowHideUpperMene(View.GONE);

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        view = factory.inflate(R.layout.reading_progressbar, null);
        dialog = new Dialog(NasFileList.this);
        dialog.setContentView(view);

        fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
        fileName = (TextView) dialog.findViewById(R.id.read_file_name);
        progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress);
        cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);

        progress.setMax(100);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel clears both flags, stops the open thread and deletes the partial copy
                // under Qfile/tmp. That copy is named after currentFile, so it must still refer to
                // the item being fetched.
                downloadFlag = false;
                ListController.isloading = false;
                File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qfile/tmp/" + currentFile.getName());
                if (openThread != null)
                    openThread.interrupt();
                openThread = null;
                tempDestFile.delete();
                dialog.dismiss();
            }
        });

        // List positions include the header views, the file list does not
        int count = mListView.getHeaderViewsCount();
        // With one header view, list position 3 maps to mFileList index 2. Only the upper bound is
        // checked here.
        int fileIndex = index - count;
        if (mFileList != null && fileIndex < mFileList.size()) {
            DebugLog.log("NasFileList - index: " + index);
            FileItem fileItem = mFileList.get(fileIndex);
            DebugLog.log("NasFileList - fileItem.getName(): " + fileItem.getName());

            // QSync folders are not opened
            if (fileItem != null && !fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) {
                // Set before the thread is built, because the thread, the cancel button and the
                // streaming call all read currentFile rather than fileItem.
                currentFile = fileItem;
                // The thread checks downloadFlag only once, when it starts. On success it sends
                // message 0 to dismissDialog. On a null download or a cleared flag it resets
                // isloading and closes the dialog itself.
                openThread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (downloadFlag) {
                                    updateProgress();
                                    downloadFile = ListController.downloadFilefromServer(session, currentFile);
                                    if (downloadFile != null)
                                        dismissDialog.sendEmptyMessage(0);
                                    else {
                                        ListController.isloading = false;
                                        if (openThread != null) {
                                            openThread.interrupt();
                                        }
                                        dialog.dismiss();
                                    }
                                } else {
                                    ListController.isloading = false;
                                    if (openThread != null) {
                                        openThread.interrupt();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });

                // When ACTION_GET_CONTENT is 1, audio, photo, video and document items skip the
                // players and take the download path. This check comes first, so it overrides
                // every type branch below. It needs a network and enough free space for the file's
                // size.
                if (SystemConfig.ACTION_GET_CONTENT == 1 && (fileItem.getType().equals(CommonResource.AUDIO_TYPE) || fileItem.getType().equals(CommonResource.PHOTO_TYPE) || fileItem.getType().equals(CommonResource.VIDEO_TYPE) || fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else if (CommonResource.hasAvailableSize(this, currentFile.getName(), Long.valueOf(currentFile.getSize())))
                        startOpenThread();
                } else if (fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) {
                    // Search results carry their own parent path, which replaces the current path.
                    // Empty segments from leading or doubled slashes are dropped. For example
                    // "/Public/Music" becomes ["/Public", "/Music"], and opening folder "Album"
                    // then adds "/Album".
                    if (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0) {
                        DebugLog.log("NasFileList - fileItem.getSearchPath(): " + fileItem.getSearchPath());
                        mLinkedCurrentFolderPath.clear();
                        String[] arraySearchPath = fileItem.getSearchPath().split("/");
                        for (int j = 0; j < arraySearchPath.length; ++j) {
                            if (arraySearchPath[j].length() > 0) {
                                mLinkedCurrentFolderPath.add("/" + arraySearchPath[j]);
                            }
                        }
                    }

                    // Without a search path the folder name is appended to the path already held,
                    // so the list keeps one entry per level.
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

                    // Paging state is reset and any running listing task is cancelled, so a
                    // listing of the previous folder does not post its result over the new one.
                    showStart = 0;
                    showCount = 500;
                    resumePosition = -1;
                    mLastItemSelectedPosition = 0;
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");

                } else if (fileItem.getType().equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else {
                        FileDetail.setFileItem(fileItem);
                        if (CommonResource.checkFileSupportStreaming(fileItem)) {
                            AudioPlayer.setAudioList(ListController.getAudioList(mFileList), fileItem);
                            // Any running audio service is stopped and forgotten before the new
                            // player starts, so only one playback service is active.
                            if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
                                stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
                                CommonResource.setCurrentAudioPlayerServiceIntent(null);
                            }
                            Intent intent = new Intent();
                            intent.setClass(NasFileList.this, AudioPlayer.class);
                            intent.putExtra("server", SelServer);
                            intent.putExtra("session", session);
                            startActivity(intent);
                        } else {
                            streamingAudioWithOtherApps();
                        }
                    }
                } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else {
                        PhotoPlayer.setPhotoList(ListController.getPhotoList(mFileList), fileItem);
                        FileDetail.setFileItem(fileItem);
                        Intent intent = new Intent();
                        intent.putExtra("server", SelServer);
                        intent.putExtra("session", session);
                        intent.setClass(NasFileList.this, PhotoPlayer.class);
                        startActivity(intent);
                    }
                } else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else {
                        // Firmware older than 3.8.0 gets the download-and-open confirmation
                        // instead of streaming.
                        if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
                            showConfirmDownloadAndOpenDialog();
                        } else {
                            String videoPath = fileItem.getPath();
                            // The download link is turned into a viewer link by swapping the query
                            // value. For example "...func=download&..." becomes
                            // "...func=get_viewer&...".
                            videoPath = videoPath.replace("func=download", "func=get_viewer");
                            fileItem.setHttpPath(videoPath);

                            DebugLog.log("NasFileList - videoPath: " + videoPath);

                            NativeVideoPlayerActivity.setVideoFile(fileItem, this.session);
                            FileDetail.setFileItem(fileItem);

                            if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
                                stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
                            }

                            if (CommonResource.checkFileSupportStreaming(fileItem)) {

                                try {
                                    new Intent();
                                    boolean useWebDAV = false;
                                    if (useWebDAV) {
                                        if (session != null) {
                                            String[] arrayFileList = fileItem.getWebDavPath().split("://");
                                            String url = "";
                                            try {
                                                // Credentials go into the user-info part of the link
                                                url = arrayFileList[0] + "://" + URLEncoder.encode(session.getUsername(), "UTF-8") + ":" + URLEncoder.encode(session.getPassword(), "UTF-8") + "@" + arrayFileList[1];
                                            } catch (UnsupportedEncodingException ex) {
                                                DebugLog.log(ex);
                                            }
                                            Uri mediaUri = Uri.parse(url);
                                            url = arrayFileList[0] + "://" + session.getUsername() + ":" + "*****" + "@" + arrayFileList[1];
                                            ConfigDebugToast.show(NasFileList.this, "WebDav Link: " + url, Toast.LENGTH_LONG);
                                            DebugLog.log("NasFileList - WebDav Link: " + url);
                                        } else {
                                            Uri mediaUri = Uri.parse(fileItem.getWebDavPath());
                                            ConfigDebugToast.show(NasFileList.this, "WebDav Link: " + fileItem.getWebDavPath(), Toast.LENGTH_LONG);
                                            DebugLog.log("NasFileList - fileItem.getWebDavPath(): " + fileItem.getWebDavPath());
                                        }
                                    } else {
                                        // The transcoding URL, chosen by VIDEO_QUALITY_RULE,
                                        // replaces the viewer path stored a few lines above.
                                        String url = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
                                        Uri mediaUri = Uri.parse(url);
                                        fileItem.setHttpPath(url);
                                    }
                                    // currentFile is the same object as fileItem here, so it
                                    // carries the HTTP path just set.
                                    CommonResource.startOnlineVideoStreamingProcess(this, session, currentFile);
                                } catch (Exception ex) {
                                    DebugLog.log(ex);
                                    // The missing-player case is recognised only by the
                                    // exception's message text.
                                    if (ex.getMessage().contains("No Activity found to handle Intent")) {
                                        Toast.makeText(this, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                                    }
                                    DebugLog.logE("error: " + ex.getMessage());
                                }
                            } else {
                                // Videos that cannot be streamed are downloaded and opened
                                // locally.
                                startOpenThread();
                            }
                        }
                    }
                } else if (fileItem.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else {
                        startOpenThread();
                    }
                } else {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else if (CommonResource.hasAvailableSize(this, currentFile.getName(), Long.valueOf(currentFile.getSize())))
                        startOpenThread();
                }
            }
        }
    }

    /**
     * Multi-select mode toggles the checkbox, stores its state under the raw list position and
     * recounts every selection to refresh the counter. Unlike single mode, the position is not
     * adjusted for header views.
     */
    private void itemOnClickForMultiModeProgress(View view) {
        MultiSelectViewHolder holder = (MultiSelectViewHolder) view.getTag();
        holder.cBox.toggle();
        int position = holder.position;
        if (mFileListAdapter != null) {
            int listViewItemCount = mFileListAdapter.getCount();
            int selectCounter = 0;
            mFileListAdapter.isSelected.put(position, holder.cBox.isChecked());

            for (int c = 0; c < listViewItemCount; c++) {
                if (mFileListAdapter.isSelected.get(c)) {
                    selectCounter++;
                }
            }
            TextView selectCount = (TextView) findViewById(R.id.selectCount);
            selectCount.setText(String.valueOf(selectCounter));
        }
    }

    /**
     * Deletes the given names inside a single folder. Only the first path is used, so every name
     * must belong to mPaths.get(0). Dismissing the progress dialog cancels the task.
     */
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private ProgressDialog mProgressDialog;
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        private NasDaemonTaskState mResult = new NasDaemonTaskState();

        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths) {
            mNames = names;
            mPaths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Back can dismiss the dialog but a touch outside cannot. Every dismissal cancels
                // the task, including the one in onPostExecute, where the task has already
                // finished.
                mProgressDialog = ProgressDialog.show(NasFileList.this, null, getResources().getString(R.string.loading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        AsyncMultiDeleteTask.this.cancel(true);
                    }
                });
            } catch (Exception ex) {
                // If the dialog cannot be shown, the task is cancelled instead of running without
                // a progress indicator.
                DebugLog.log(ex);
                this.cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... params) {
            try {
                mResult = ListController.multiDelete(session, mPaths.get(0), mNames, mNames.size(), null);
                // Any status other than 1 or 6 is overwritten with -3 before being recorded.
                // Either way the delete is registered with BackgroundTaskManager under the
                // returned pid.
                if (mResult.getStatus() != 1 && mResult.getStatus() != 6) {
                    mResult.setStatus(-3);

                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session)
                            .setStartTime(TimeHelper.getDateTimeNow()).setPid(mResult.getPid())
                            .setSource(mPaths.get(0)).setFileList(mNames).setState(mResult).build();
                    BackgroundTaskManager.getInstance().add(task);
                } else {
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session)
                            .setStartTime(TimeHelper.getDateTimeNow()).setPid(mResult.getPid())
                            .setSource(mPaths.get(0)).setFileList(mNames).setState(mResult).build();
                    BackgroundTaskManager.getInstance().add(task);

                    // The folder's cache file is named by its URL-encoded path, so "/Public/A"
                    // maps to "%2FPublic%2FA" in the cache directory. It is cleared only for
                    // statuses 1 and 6.
                    CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                }
            } catch (Exception ex) {
                // On an exception the result returned is whatever mResult held at that point,
                // either the initial empty state or the value from multiDelete.
                DebugLog.log(ex);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("NasFileList - onCancelled() called");
            if (mProgressDialog != null && mProgressDialog.isShowing() && !NasFileList.this.isFinishing()) mProgressDialog.dismiss();

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);

            // The background task list opens after every completed run, whatever the status. A
            // cancelled task only closes the dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !NasFileList.this.isFinishing()) mProgressDialog.dismiss();
            Intent intent = new Intent(NasFileList.this, BackgroundTaskListActivity.class);
            startActivity(intent);
        }

    }
}
