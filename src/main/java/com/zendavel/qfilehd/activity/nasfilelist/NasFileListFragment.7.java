package com.zendavel.qfilehd.activity.nasfilelist;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener{

    /**
     * Paging state is static, so it is shared by every instance of this fragment. showCount
     * matches the page size of 500 used by BackgroundGetMoreFileTask.
     */
    public static int totalItem = 0;
    public static int showStart = 0;
    public static int showCount = 500;

    public  Handler         serverRequestFailedHandler;
    private Session         session                     = null;
    private EjectBroadcast  ejectBroadcast;
    private TextView        numberofFiles               = null;
    private View.OnClickListener moreEvent;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    private ChromeCastManager mCastManager              = null;
    private FileItem       currentFile;

    private Handler mCastProgressHandler;
    private boolean mCancelClickItemCastProcess;
    private String mSelectItemType;

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    public interface doBackgroundOperation {
        void invoke();
    }

    private void registerEjectBroadcastEvent() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                session = getSession();
                if (session != null) {
                    // The receiver is registered only for admin sessions on a ToGo box. The
                    // session field is assigned from this worker thread.
                    if (session.isToGoBox() && session.isAdmin()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("eject_storage");
                        getActivity().registerReceiver(ejectBroadcast, filter);
                    }
                }
            }});
        thread.start();
    }

    private void unregisterEjectBroadcastEvent() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same test as registration. unregisterReceiver throws
                // IllegalArgumentException for a receiver that was never registered.
                session = getSession();
                if (session != null) {
                    if (session.isToGoBox() && session.isAdmin()) {
                        getActivity().unregisterReceiver(ejectBroadcast);
                    }
                }
            }});
        thread.start();
    }

    private void gotoPhotoPlayer() {
        if (currentFile != null) {
            Intent intent = new Intent();
            Server SelServer = ((NasFileListHD) mActivity).getServer();
            intent.putExtra("server", SelServer);
            intent.putExtra("session", session);
            intent.setClass(mActivity, PhotoPlayer.class);
            startActivity(intent);
        }
    }

    private void gotoAudioPlayer() {
        if (currentFile == null) {
            return;
        }
        // If this file is already the current audio, the player is only brought to the front and
        // the playlist is left as it is.
        if (AudioPlayerService.iSamesAudio(currentFile)) {
            Intent intent = new Intent(mActivity, AudioPlayer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            // The playlist holds only the audio files loaded so far, not unloaded pages of the
            // folder.
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayer.setAudioList(audioList, currentFile);
            Server SelServer = ((NasFileListHD) mActivity).getServer();
            // Falls back to the session's server ID. It stays empty if neither server is
            // available.
            String serverId = "";
            if(SelServer!=null)
                serverId = SelServer.getID();
            else if(session!=null && session.getServer()!=null)
                serverId = session.getServer().getID();
            CommonResource.playbackSongList(audioList, currentFile,
                    mCastManager.isApplicationConnected(), serverId);
            Intent intent = new Intent();
            intent.setClass(mActivity, AudioPlayer.class);
            intent.putExtra("server", SelServer);
            intent.putExtra("session", session);
            startActivity(intent);
        }
    }

    private void showWaitCastProcessDlg(String type) {
        mSelectItemType = type;
        // The cancel flag is reset each time the dialog is shown, so an earlier cancel does not
        // affect this one.
        mCancelClickItemCastProcess = false;
        String message = mActivity.getResources().getString(
                R.string.connecting);
        mCastProgressHandler = DialogManager.getWaitingDialogHandler(
                getActivity(), message, false,
                new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }

    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Any key sets the cancel flag and clears currentFile, so gotoPhotoPlayer and
            // gotoAudioPlayer return without starting anything. Returning false lets the dialog
            // still handle the key itself.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }


    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        private ProgressDialog mProgressDialog;
        private NasDaemonTaskState mResult = new NasDaemonTaskState();

        public AsyncMultiDeleteTask(ArrayList<String> fileNames, ArrayList<String> folderPaths) {
            mNames = fileNames;
            mPaths = folderPaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getString(R.string.loading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Dismissing the dialog, for example with back, cancels the task. onCancelled then
                // runs instead of onPostExecute, so the task list is not opened.
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
                this.cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... params) {
            try {
                // Only the first entry of mPaths is used as the source folder, so every name in
                // mNames must belong to that one folder. An empty mPaths throws here, the
                // exception is logged, and the initial empty NasDaemonTaskState is returned.
                mResult = ListController.multiDelete(session, mPaths.get(0), mNames, mNames.size(), null);
                switch (mResult.getStatus()) {
                // Statuses 1 and 6 count as an accepted delete. Only in that case is the folder's
                // cached listing removed.
                case 1:
                case 6:
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                    .setSession(session)
                    .setStartTime(TimeHelper.getDateTimeNow())
                    .setPid(mResult.getPid())
                    .setSource(mPaths.get(0))
                    .setFileList(mNames)
                    .setState(mResult)
                    .build();
                    BackgroundTaskManager.getInstance().add(task);
                    // The cache file is named after the URL-encoded folder path, e.g. "/Public/a
                    // b" becomes "<cacheDir>/%2FPublic%2Fa+b".
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                    break;
                // Any other status is forced to -3 but is still added as a background task, so the
                // task list opened in onPostExecute shows the failed delete too.
                default:
                    mResult.setStatus(-3);
                    BackgroundDeleteTask tempTask = new BackgroundDeleteTask.Builder()
                    .setSession(session)
                    .setStartTime(TimeHelper.getDateTimeNow())
                    .setPid(mResult.getPid())
                    .setSource(mPaths.get(0))
                    .setFileList(mNames)
                    .setState(mResult)
                    .build();
                    BackgroundTaskManager.getInstance().add(tempTask);
                    break;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            // The dialog is not dismissed while the activity is finishing.
            if ((mProgressDialog != null) && (mProgressDialog.isShowing()) && (!mActivity.isFinishing())) {
                mProgressDialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);
            if ((mProgressDialog != null) && (mProgressDialog.isShowing()) && (!mActivity.isFinishing())) {
                mProgressDialog.dismiss();
            }
            Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
            startActivity(intent);
        }
    }

    private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<FileItem> > {
        private ArrayList<FileItem> mTaskFileList = null;
        private String mCurrentPath = "";
        private int mStart = 0;
        private int mCount = 500;
        public BackgroundGetMoreFileTask(String strCurrentPath,int start){
            mCurrentPath = strCurrentPath;
            mStart = start;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removing the listener stops "more" from starting a second page load while this one
            // runs.
            numberofFiles.setText(getString(R.string.loading));
            numberofFiles.setOnClickListener(null);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            // No request is made while the folder path stack is empty. The task then returns null.
            if (mLinkedCurrentFolderPath.size() > 0) {
                int sort_type = mActivity.getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                int sort_direction = mActivity.getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, mActivity, mStart, mCount, serverRequestFailedHandler,true,sort_type,  sort_direction);
            }
            return mTaskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            super.onPostExecute(result);
            // Ignore results for a folder the user has already left
            if (!mCurrentPath.equals(CommonResource.getCurrentFolderPath()))
                return;
            if (result != null) {
                if (result.size() > 0) {
                    if (mFileList != null) {
                        mFileList.addAll(result);
                        CommonResource.setFileList(mFileList);
                        int folderNumber = 0;
                        int fileNumber = 0;
                        // Counts the whole accumulated list, not just this page. Example: 3
                        // folders and 1 file read "3 folders, 1 file".
                        for (FileItem fileItem : mFileList) {
                            if (fileItem.getType().equals(CommonResource.FOLDER_TYPE))
                                folderNumber++;
                            else
                                fileNumber++;
                        }
                        String resutofFolderandFile = "";
                        if (folderNumber > 0) {
                            resutofFolderandFile = folderNumber + (folderNumber > 1
                                    ? " " + getResources().getString(R.string.folders)
                                    : " " + getResources().getString(R.string.folder));
                            if (fileNumber > 0) {
                                resutofFolderandFile += ", ";
                                resutofFolderandFile += fileNumber + (fileNumber > 1
                                        ? " " + getResources().getString(R.string.files)
                                        : " " + getResources().getString(R.string.file));
                            }
                        } else if (fileNumber > 0) {
                            resutofFolderandFile = fileNumber + (fileNumber > 1
                                    ? " " + getResources().getString(R.string.files)
                                    : " " + getResources().getString(R.string.file));
                        }
                        // This page reaches the end of the folder. Example: totalItem 1200, mStart
                        // 500, mCount 500 gives 1000 < 1200, so the label reads "1000/1200, more"
                        // and stays clickable.
                        if (totalItem <= mStart + mCount) {
                            numberofFiles.setText(resutofFolderandFile);
                            numberofFiles.setOnClickListener(null);
                        } else {
                            numberofFiles.setText((mStart + mCount) + "/" + totalItem + ", " + getString(R.string.menu_more));
                            numberofFiles.setOnClickListener(moreEvent);
                        }
                        numberofFiles.setPadding(0, 10, 0, 0);
                    }
                    if (mFileListAdapter != null) {
                        mFileListAdapter.addData(result);
                        mFileListAdapter.notifyDataSetChanged();
                    }
                    if (mFileGridAdapter != null) {
                        mFileGridAdapter.addData(result);
                        mFileGridAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A null result, including when the folder path stack was empty, brings back the
                // "more" link so the user can retry. It uses the static showStart/showCount, not
                // this task's mStart.
                numberofFiles.setText((showStart + showCount) + "/" + totalItem + ", " + getString(R.string.menu_more));
                numberofFiles.setOnClickListener(moreEvent);
            }
            // Thumbnail loading restarts here on every path that reaches this point. The
            // constructor of BackgroundOperationTask stops it.
            startLoadingThumbnail();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancel the "more" link is restored the same way, because onPreExecute removed it.
            numberofFiles.setText((showStart + showCount) + "/" + totalItem + ", " + getString(R.string.menu_more));
            numberofFiles.setOnClickListener(moreEvent);
        }

    }

    /**
     * Runs one of the operations in mOperationMap (listing, adding, renaming or deleting)
     * while a progress dialog is shown.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_ADD_FOLDER = "addFolder";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";

        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;

        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        private ProgressDialog mProgressDialog;
        private String mCurrentPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;

        private class doRenamePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    if (mBundle != null) {
                        String renamePath = mBundle.getString(PARAM_RENAME_PATH);
                        String renameOldFile = mBundle.getString(PARAM_RENAME_OLD_FILE);
                        String renameNewFile = mBundle.getString(PARAM_RENAME_NEW_FILE);
                        // Any missing bundle value skips the rename without reporting an error.
                        if ((renamePath == null) || (renameOldFile == null) || (renameNewFile == null))
                            return;
                        ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
                        // Runs on the task's worker thread. After a fixed 3000 ms pause, the
                        // listing is reloaded through the same operation map.
                        Thread.sleep(3000);
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

        }

        /**
         * Keys are plain string literals. A lookup with a misspelled key returns null, and the
         * resulting exception is only caught and logged by the calling operation.
         */
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();

        public BackgroundOperationTask(String strCurrentPath,Bundle bundle) {
            mCurrentPath = strCurrentPath;
            mBundle = bundle;
            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            // Runs on the thread that creates the task, before execute.
            stopLoadingThumbnail();
        }

        private boolean mDoListInBackground = false;
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = SUCCESS;
        private boolean mFoundNas = false;
        private String mCreateNewFolderNameTemp = "";
        /**
         * Stays OP_STANDARD unless the three-argument constructor is used.
         */
        private int mOPType = OP_STANDARD;

        public BackgroundOperationTask(String strCurrentPath,Bundle bundle,int opType) {
            this(strCurrentPath, bundle);
            mOPType = opType;
        }

        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try {
                // Silent mode shows no dialog and leaves the scroll listeners in place.
                if (!mSilentMode){
                    mProgressDialog = ProgressDialog.show(mActivity, null, getResources().getString(R.string.loading), true, true);
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cancel(true);
                        }
                    });

                    // Scroll listeners are removed while the dialog is shown so that scrolling
                    // does not start paging during the operation.
                    if(mListView != null){
                        mListView.setOnScrollListener(null);
                    }
                    if(mGridView != null){
                        mGridView.setOnScrollListener(null);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
                this.cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }
    }

}
