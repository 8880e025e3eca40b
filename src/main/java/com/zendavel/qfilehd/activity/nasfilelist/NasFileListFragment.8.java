package com.zendavel.qfilehd.activity.nasfilelist;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {
    /**
     * Row to scroll back to after a list loads; -1 means none. It is used only while it is below
     * the list view's item count, otherwise both views go to the top.
     */
    public static int resumePosition = -1;

    private DownloadService mDownloadService;
    private UploadService mUploadService;
    private Session session = null;
    private LinearLayout multiMenu;
    private FrameLayout footerMenu;
    private ErrorHandlingContext mErrorHandlingContext;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * Volatile because it is read on the worker thread in doInBackground and cleared on the UI
     * thread in onPostExecute.
     */
    private volatile boolean mConfirmAddServer;
    private String mRootPath;
    private ActionMode mActionMode;
    private int mFileCount;
    private boolean refreshFlag = false;
    private View mRootView;
    private PickMode currentPickMode;
    private String currentPath;
    public  BackgroundOperationTask mBackgroundTask;

    public Handler serverRequestFailedHandler;

    public Handler pathExistsHandler;

    public Handler mQuotaLimitExceededHandler;


    private AbsListView.OnScrollListener scrollEvent;

    public interface doBackgroundOperation {
        public void invoke();
    }

    /**
     * Runs one named operation from mOperationMap on a worker thread and returns mTaskFileList.
     * onPostExecute redraws the views only if the user is still in the folder the task was created
     * for.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private ProgressDialog mProgressDialog;
        private String mCurrentPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        private boolean mDoListInBackground = false;
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = 0;
        private boolean mFoundNas = false;
        private String mCreateNewFolderNameTemp = "";
        private int mOPType = 0;

        @Override
        protected ArrayList<FileItem> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");
            try {
                if (currentOperation[0] != null) {
                    // Reused across runs, but reset so errors from an earlier run do not carry
                    // into this one.
                    if (mErrorHandlingContext == null) {
                        mErrorHandlingContext = new ErrorHandlingContext();
                    } else {
                        mErrorHandlingContext.reset();
                    }
                    // Acquired on every run before the operation, because each operation and
                    // onPostExecute read session.
                    session = SessionManager.getSingletonObject().acquireSession(((NasFileListHD) mActivity).getServer(), mErrorHandlingContext);
                    mDownloadService = CommonResource.getDownloadService();
                    if (mDownloadService == null) {
                        CommonResource.startDownloadService(mActivity);
                        mDownloadService = CommonResource.getDownloadService();
                    }
                    mUploadService = CommonResource.getUploadService();
                    if (mUploadService == null) {
                        CommonResource.startUploadService(mActivity);
                        mUploadService = CommonResource.getUploadService();
                    }
                    DebugLog.log("currentOperation: " + currentOperation[0]);
                    // The name must be a key in mOperationMap. An unknown name makes get return
                    // null, and the NullPointerException lands in the catch below, so the task
                    // returns whatever mTaskFileList holds.
                    mOperationMap.get(currentOperation[0]).invoke();

                    // A saved server matches when the host is equal ignoring case and the
                    // username, port and SSL setting are exactly equal. The first match ends the
                    // loop, and mFoundNas later suppresses the add-server prompt.
                    if (mConfirmAddServer) {
                        ServerController serverController = new ServerController(mActivity);
                        ArrayList<Server> serverList = serverController.getServerList();

                        Server SelServer = ((NasFileListHD) mActivity).getServer();
                        for (Server server : serverList) {
                            if (server.getHost().compareToIgnoreCase(SelServer.getHost()) == 0 &&
                                    server.getUsername().compareTo(SelServer.getUsername()) == 0 &&
                                    server.getPort().compareTo(SelServer.getPort()) == 0 &&
                                    server.getSSL().compareTo(SelServer.getSSL()) == 0) {
                                mFoundNas = true;
                                break;
                            }
                        }
                    }
                } else {
                    DebugLog.log("Shall not happen! currentOperation[0] is null!");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            if (mTaskFileList != null)
                DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + BackgroundOperationTask.this.mTaskFileList.size());
            return mTaskFileList;
        }

        private class doAddFolderInCurrentPath implements doBackgroundOperation {
            @Override
            public void invoke() {
                if (mBundle != null) {
                    String addPath = mBundle.getString("addFolder");
                    // Kept so onPostExecute can select the new folder after relisting. It is
                    // cleared there once used.
                    mCreateNewFolderNameTemp = addPath;
                    // A null or empty name skips both the server call and the relisting.
                    if (addPath != null && !addPath.equals("")) {
                        int status = ListController.addFolder(session, CommonResource.getCurrentFolderPath(), addPath, serverRequestFailedHandler);
                        // Statuses 2 and 33 are both handled as an existing path. Status 4 sets
                        // mErrorCode to 1, which onPostExecute shows as permission denied.
                        if (status == 2 ||
                                status == 33) {
                            DebugLog.log("Path Exists: " + addPath);
                            pathExistsHandler.sendEmptyMessage(0);
                        } else if (status == 4) {
                            mErrorCode = 1;
                        } else if (status == 9) {
                            mQuotaLimitExceededHandler.sendEmptyMessage(0);
                        }
                        // Relists whatever the status, so the returned list reflects the server
                        // after the attempt.
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }
            }
        }

        private class doDeletePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                if (mBundle != null) {
                    String deletePath = mBundle.getString("deletePath");
                    String deleteFile = mBundle.getString("deleteFile");
                    if (deletePath != null && deleteFile != null) {
                        NasDaemonTaskState result = ListController.deletePath(session,
                                                                              deletePath,
                                                                              deleteFile,
                                                                              serverRequestFailedHandler);
                        // Only statuses 1 and 6 register a background task, drop the cache and
                        // relist. Any other status leaves the shown list unchanged.
                        if (result.getStatus() == 1 ||
                                result.getStatus() == 6) {
                            ArrayList<String> fileList = new ArrayList<String>();
                            fileList.add(deleteFile);
                            BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                                    .setSession(session)
                                    .setStartTime(TimeHelper.getDateTimeNow())
                                    .setPid(result.getPid())
                                    .setSource(deletePath)
                                    .setFileList(fileList)
                                    .setState(result)
                                    .build();
                            BackgroundTaskManager.getInstance().add(task);
                            // The cache file is named by the URL-encoded path, e.g. "/Public"
                            // becomes "%2FPublic" under the cache directory.
                            CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                            mOperationMap.get("doListItemsInCurrentPath").invoke();
                        }
                    }
                }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            // A silent task never showed a dialog or changed the list, so cancelling it leaves the
            // UI alone. refreshFlag is cleared either way.
            if (!mSilentMode) {
                // The lists are emptied only if the user is still in the folder this task was
                // loading.
                if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                    if (mTaskFileList != null && mTaskFileList.size() > 0) {
                        mTaskFileList.clear();
                    }
                    if (mFileList != null) {
                        DebugLog.log("Calling mFileList.clear()");
                        mFileList.clear();
                    }
                    initCancelledNoticeView();
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }
            refreshFlag = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> fileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(fileList);
            int mNewFilePoscount = 0;
            if(session!=null)
                ((TextView)mRootView.findViewById(R.id.header_server)).setText(session.getServerName());
            if (session!=null && session.isToGoBox()) {
                ((ImageView)mRootView.findViewById(R.id.Sharelink_button)).setVisibility(View.GONE);
                ((ImageView)mRootView.findViewById(R.id.AirplayButton)).setVisibility(View.GONE);
                ((ImageView)mRootView.findViewById(R.id.DLNAButton)).setVisibility(View.GONE);
               if (session.isAdmin())
                    ((ImageView)mRootView.findViewById(R.id.TogoboxSettings_button)).setVisibility(View.VISIBLE);
               else
                   ((ImageView)mRootView.findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);

            } else {
                ((ImageView)mRootView.findViewById(R.id.Sharelink_button)).setVisibility(View.VISIBLE);
                ((ImageView)mRootView.findViewById(R.id.AirplayButton)).setVisibility(View.VISIBLE);
                ((ImageView)mRootView.findViewById(R.id.DLNAButton)).setVisibility(View.VISIBLE);
                ((ImageView)mRootView.findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);
            }

            if (!isCancelled()) {
                CommonResource.setFileList(fileList);
                if (fileList != null)
                    DebugLog.log("fileList.size(): " + fileList.size());
                //Check to see if the current shown directory is the same as when this task was invoked
                //If the user has moved to a new folder then don't update the view
                boolean doUpdateView = false;
                if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                    doUpdateView = true;
                }
                if (doUpdateView) {
                    initViewComponents();
                    // 1: single pick mode, 2: multi pick mode
                    switch ($SWITCH_TABLE$com$qnap$qfilehd$activity$nasfilelist$NasFileListFragment$PickMode()[currentPickMode.ordinal()]) {
                        case 1:
                            listViewForSingleParameterSetting();
                            multiMenu.setVisibility(View.GONE);
                            footerMenu.setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
                            // Both "/" and "" count as the root. There, search and multi-select
                            // are hidden and the back button takes the home drawable.
                            if(!currentPath.equals("/") && !currentPath.equals("")) {
                                ((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
                                ((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
                                ((Button) mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_back_effect);
                            } else {
                                ((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
                                ((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
                                ((Button) mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_home_effect);
                                ((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
                            }
                            ((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);

                            if(session != null && session.isToGoBox())
                                mRootView.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            listViewForMultiParameterSetting();
                            footerMenu.setVisibility(View.GONE);
                            multiMenu.setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
                            ((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
                            ((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
                            ((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
                            ((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    if (fileList == null) {
                        initNetworkErrorNoticeView();
                    } else if (fileList.size() > 0) {
                        // At the root, when the session has a non-empty Qsync sid, a Qsync entry
                        // goes in at index 0 before the list is passed on.
                        if ((mCurrentPath.equals("/") || mCurrentPath.equals("")) &&
                                session.getQsyncSid() != null &&
                                session.getQsyncSid().length() > 0) {
                            FileItem qsyncItem = new FileItem();
                            qsyncItem.setType(CommonResource.QSYNC_FOLDER_TYPE);
                            fileList.add(0, qsyncItem);
                        }

                        if (mOPType == 1) {
                            ((NasFileListHD) mActivity).setServerName(session == null ? null : session.getServerName());
                        }

                        // The first load and the root go to the activity's folder pane. Other
                        // folders are sorted here instead.
                        if (mOPType == 1 ||
                            mCurrentPath.equals("/") ||
                            mCurrentPath.equals("")) {
                            ((NasFileListHD) mActivity).addItemFolders(fileList);
                        } else {
                            sortingFile(fileList);
                        }
                        setFileList(fileList, 0);
                        // Position of the folder just created, or -1 when there is none. It is
                        // applied after the resume position, so it wins.
                        mNewFilePoscount = getItemPositionInFileList(fileList, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);
                    } else {
                        initNoFileNoticeView();
                    }

                    refreshFlag = false;
                    // The count and the options menu are left alone while an action mode is
                    // active.
                    if (mActionMode == null) {
                        mFileCount = fileList == null ? 0 : fileList.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }
                DebugLog.log("resumePosition: " + resumePosition);
                if (resumePosition != -1 && resumePosition < mListView.getCount()) {
                    mListView.setSelection(resumePosition);
                    mGridView.setSelection(resumePosition);
                } else {
                    mListView.setSelection(0);
                    mGridView.setSelection(0);
                }

                if (!mCreateNewFolderNameTemp.equals("") && mNewFilePoscount != -1) {
                    mListView.setSelection(mNewFilePoscount);
                    mGridView.setSelection(mNewFilePoscount);
                    mCreateNewFolderNameTemp = "";
                }

                //Restore the scroll listener
                mListView.setOnScrollListener(scrollEvent);
                mGridView.setOnScrollListener(scrollEvent);

                // After the list is shown, a silent reload without cache runs for the same path.
                // Any earlier background task is cancelled first so only one reload is pending.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    mBackgroundTask = new BackgroundOperationTask(mCurrentPath, null);
                    mBackgroundTask.mSilentMode = true;
                    mBackgroundTask.execute("doListItemsInCurrentPathNoCache");
                }

                // Only a non-silent task owns the progress dialog and the add-server prompt.
                // mConfirmAddServer is reset so the prompt appears at most once.
                if (!mSilentMode) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        DebugLog.log("mProgressDialog.dismiss()");
                        mProgressDialog.dismiss();
                    }
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas)
                            showConfirmAddServerDialog();
                    }
                }
                // Op type 1 is the first load. A permission error or an empty or null list shows a
                // dialog that closes the activity.
                if (mOPType == 1) {
                    if (mErrorCode == 1 ||
                            fileList == null || fileList.size() <= 0) {
                        MessageDialog.show(mActivity, R.string.warning,
                                mErrorCode == 1 ? R.string.str_permission_denied :
                                        R.string.str_there_was_an_error_loading_the_current_folder, R.string.ok, new MessageDialog.onClickPositiveButtonListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                });
                    } else if (mRootPath != null && mRootPath.length() > 1) {
                        // Expects a leading slash. "/Public/Photos" splits to ["", "Public",
                        // "Photos"], and starting at index 1 yields ["/Public", "/Photos"].
                        // Without the leading slash the first segment would be dropped.
                        String[] paths = mRootPath.split("/");
                        mLinkedCurrentFolderPath.clear();
                        for (int i = 1; i < paths.length; i++)
                            mLinkedCurrentFolderPath.add("/" + paths[i]);
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                        ((NasFileListHD) mActivity).setItemFolderSelected(mLinkedCurrentFolderPath.get(0).replace("/", ""), true);
                        // The follow-up uses op type 2, so it does not repeat the root-path
                        // handling, and cancelling it also closes the activity.
                        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null, 2).execute("doListItemsInCurrentPath");
                        return;
                    }
                } else if (mErrorCode == 1) {
                    MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                }
            } else {
                // A cancelled first load or root-path follow-up leaves nothing to show, so the
                // activity is closed.
                if (mOPType == 1 ||
                        mOPType == 2) {
                    mActivity.finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

}
