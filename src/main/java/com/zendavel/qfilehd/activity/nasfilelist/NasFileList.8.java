package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NasFileList extends CommonActivity {

    /**
     * Page size for every folder fetch; it is static, so changing it affects all instances.
     */
    public static int showCount = 500;
    private boolean FilterList;
    private Session session = null;
    /**
     * An empty list means the view is at the share root.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    /**
     * When true, the next cached listing skips the cache and asks the server.
     */
    private boolean refreshFlag = false;
    private String filter_key;
    public Handler noNetworkHandler;
    public Handler serverRequestFailedHandler;
    public Handler pathExistsHandler;
    public Handler mQuotaLimitExceededHandler;


    /**
     * Watches a downloaded local file and queues it for upload to mNasPath once it has changed.
     */
    public static class FileObserverListener extends FileObserver {

        private String mNasPath = null;
        private String mLocalFile = null;
        private boolean mFileChanged = false;

        public FileObserverListener(String nasPath, String watchFile) {
            super(watchFile);
            mNasPath = nasPath;
            mLocalFile = watchFile;
        }

        @Override
        public void onEvent(int event, String path) {
            // Masking with 0xFFF (the value of FileObserver.ALL_EVENTS) drops flag bits such as
            // IN_ISDIR, so the cases below match the bare event code.
            switch (event & 0x00000FFF)
            {
            case FileObserver.MODIFY:
                mFileChanged = true;
                break;
            case FileObserver.ATTRIB:
                mFileChanged = true;
                break;
            default:
                break;
            }
        }

        public void backToSave(Context context, Server server) {
            // Uploads only after a MODIFY or ATTRIB event was seen on the local copy.
            if (mFileChanged) {
                FileItem fileItem = FileItem.valueOf(new File(mLocalFile));
                // Upload file back to NAS
                UploadService uploadService = CommonResource.getUploadService();
                if (uploadService != null) {
                    // Clears the saved upload list only while the service queue is empty, so
                    // entries still pending are not dropped.
                    if (uploadService.getUploadList().size() == 0 ) {
                        context.getSharedPreferences(
                                "PreferencesUploadList", 0)
                                .edit()
                                .clear()
                                .commit();
                    }
                    // true makes the upload overwrite the file already on the NAS.
                    boolean replace_replace = true;
                    uploadService.addUploadItem(server, fileItem, mNasPath, replace_replace);
                }
                // Runs even when getUploadService returned null, in which case nothing was queued
                // above.
                Intent it = new Intent();
                it.setClass(context, UploadService.class);
                it.putExtra("server", server);
                context.startService(it);
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, UploadCenter.class);
                context.startActivity(intent);
                // Stops watching once the upload has been handed off.
                NasFileList.unmonitorFile();
            }
        }
    }


    /**
     * Each instance builds its own operation map, so one task runs one operation, chosen by key,
     * on its own fields.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>
    {
        private String mCurrentPath = "";
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        private boolean mDoListInBackground = false;
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = 0;

        @Override
        protected ArrayList<FileItem> doInBackground(String... arg0)
        {
            // Expects at least two arguments: the path and an mOperationMap key.
            mCurrentPath = arg0[0];
            String taskOperation = arg0[1];
            // An unknown key runs nothing, and the task returns mTaskFileList unchanged, null for
            // a new task.
            doBackgroundOperation operation = mOperationMap.get(taskOperation);
            if (operation != null)
            {
                operation.invoke();
            }
            // The cached list was shown; fetch the current one from the server as well
            if (mDoListInBackground)
            {
                // Only reached after a non-empty cached list was shown; a second task fetches the
                // same path without the cache so the view can be replaced by server data.
                new BackgroundOperationTask().execute(mCurrentPath, "doListItemsInCurrentPathNoCache");
                mDoListInBackground = false;
            }

            return mTaskFileList;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        private class doAddFolderInCurrentPath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                if (mBundle != null)
                {
                    String addFolder = mBundle.getString("addFolder");

                    // A null or empty folder name does nothing, not even a refresh.
                    if (addFolder != null && !addFolder.equals("")) {
                        int result = ListController.addFolder(session,
                                CommonResource.getCurrentFolderPath(), addFolder, serverRequestFailedHandler);
                        // Codes 2 and 33 are reported as an existing path, 4 sets mErrorCode, and
                        // 9 reports the quota limit. For any non-empty name the list is refreshed
                        // after this, whatever the code.
                        if ( result == 2 ||
                        		result == 33 ) {
                        	DebugLog.log("NasFileList - Path Exists: " + addFolder);
                            pathExistsHandler.sendEmptyMessage(0);
                        } else if (result == 4) {
                            mErrorCode = 1;
                        } else if (result == 9) {
                        	mQuotaLimitExceededHandler.sendEmptyMessage(0);
                        }
                        //show refreshing
                        ((doBackgroundOperation)mOperationMap.get("doListItemsInCurrentPath")).invoke();
                    }
                }
            }
        }

        private class doRenamePath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try
                {
                    if (mBundle != null)
                    {
                        String renamePath = mBundle.getString("renamePath");
                        String oldName = mBundle.getString("renameOldFile");
                        String newName = mBundle.getString("renameNewFile");

                        if (renamePath != null && oldName != null && newName != null)
                        {
                            ListController.rename(session, renamePath, oldName, newName,
                                    serverRequestFailedHandler);
                            // Pauses 3 s before relisting; an interrupt ends the operation through
                            // the catch with no refresh.
                            Thread.sleep(3000);
                            ((doBackgroundOperation)mOperationMap.get("doListItemsInCurrentPath")).invoke();
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
            }
        }

        private class doDeletePath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try
                {
                    if (mBundle != null)
                    {
                        String deletePath = mBundle.getString("deletePath");
                        String deleteName = mBundle.getString("deleteFile");

                        if (deletePath != null && deleteName != null)
                        {
                            NasDaemonTaskState state = ListController.deletePath(session, deletePath, deleteName,
                                    serverRequestFailedHandler);
                            // Only status 1 or 6 registers a background delete, clears the cache
                            // and relists; any other status leaves the list as it was.
                            if (state.getStatus() == 1 || state.getStatus() == 6)
                            {
                                ArrayList<String> deleteNameList = new ArrayList<String>();
                                deleteNameList.add(deleteName);

                                BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                                        .setSession(session)
                                        .setStartTime(TimeHelper.getDateTimeNow())
                                        .setPid(state.getPid())
                                        .setSource(deletePath)
                                        .setFileList(deleteNameList)
                                        .setState(state)
                                        .build();

                                BackgroundTaskManager.getInstance().add(task);
                                // The cache entry name is the cache dir plus the URL-encoded path,
                                // e.g. "/Public" becomes "<cacheDir>/%2FPublic".
                                CacheParse.deleteCache(NasFileList.this.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                                ((doBackgroundOperation)mOperationMap.get("doListItemsInCurrentPath")).invoke();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
            }
        }

        private class doMultipleDeletion implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try
                {
                    if (mBundle != null)
                    {
                        ArrayList<String> pathList = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> fileList = mBundle.getStringArrayList("multiDeleteNames");
                        // The first path is the source for every name in fileList. A missing or
                        // empty list throws, which the catch below logs, and then no refresh runs.
                        String deletePath = pathList.get(0);

                        NasDaemonTaskState state = new NasDaemonTaskState();
                        state = ListController.multiDelete(session, pathList.get(0), fileList,
                        		fileList.size(), serverRequestFailedHandler);

                        // Unlike the single delete, the list below is refreshed whatever the
                        // status; only the cache clear and the task registration depend on it.
                        if (state.getStatus() == 1 || state.getStatus() == 6)
                        {
                            CacheParse.deleteCache(NasFileList.this.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                        	BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().
                                    setSession(session).
                                    setStartTime(TimeHelper.getDateTimeNow()).
                                    setPid(state.getPid()).
                                    setSource(deletePath).
                                    setFileList(fileList).
                                    setState(state).
                                    build();
                        	BackgroundTaskManager.getInstance().add(task);
                        }
                        ((doBackgroundOperation)mOperationMap.get("doListItemsInCurrentPath")).invoke();
                    }
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
            }
        }

        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                // With no network, only the handler fires and mTaskFileList keeps its previous
                // value.
                if (!NetworkCheck.networkIsAvailable(NasFileList.this))
                {
                    noNetworkHandler.sendEmptyMessage(0);
                }
                else if (FilterList){
                    int mSortType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                    int mSortDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.search(session, NasFileList.this, CommonResource.getCurrentFolderPath(), filter_key, mSortType, mSortDirection);
                    FilterList = false;
                    filter_key = "";
                    mDoListInBackground = false;
                }
                else if ( mLinkedCurrentFolderPath.size() > 0 ){
                    int mSortType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                    int mSortDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                    // Fetches items 0 to showCount, so at most 500 entries by default.
                    mTaskFileList = ListController.getFileListInFolder(
                            session, mCurrentPath, NasFileList.this, 0, NasFileList.showCount,
                            serverRequestFailedHandler, true, mSortType, mSortDirection);
                }
                else {
                    mTaskFileList = ListController.getShareRootFolderList(session, NasFileList.this,
                            serverRequestFailedHandler, true);
                }
            }
        }

        private class doListItemsInCurrentPath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                DebugLog.log("++++++++");
                if (!NetworkCheck.networkIsAvailable(NasFileList.this))
                {
                    // Cleared so that the post-execution step receives no list when offline.
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                }
                else
                {
                    String readFileListFromCache = "";

                    // "/" and "" both read the cache stored under the key "root".
                    if (!(mCurrentPath.equals("/") || mCurrentPath.equals("")))
                    {
                        readFileListFromCache = FileController.read(SelServer, mCurrentPath,
                                NasFileList.this);
                    }
                    else
                    {
                        readFileListFromCache = FileController.read(SelServer, "root",
                                NasFileList.this);
                    }
                    DebugLog.log("FilterList: "+FilterList+", refreshFlag: "+refreshFlag);
                    DebugLog.log("xmlString(from cache): " + readFileListFromCache.toString());

                    if (FilterList){
                        int mSortType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                        int mSortDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                        mTaskFileList = ListController.search(session, NasFileList.this, CommonResource.getCurrentFolderPath(), filter_key, mSortType, mSortDirection);
                        FilterList = false;
                        filter_key = "";
                        mDoListInBackground = false;
                    }
                    else if (refreshFlag == false && (refreshFlag || !readFileListFromCache.toString().equals("")))
                    {
                        // Show the cached list first
                        if (!(mCurrentPath.equals("/") || mCurrentPath.equals("")))
                        {
                            int openHiddenShare = 0;
                            SharedPreferences sPreferences = NasFileList.this.getSharedPreferences("qfile_preferences", 2);
                            if(sPreferences!= null)
                            {
                                // Hidden items stay excluded unless the show_hidden_files
                                // preference is non-zero.
                                openHiddenShare = sPreferences.getInt("show_hidden_files", 0);
                            }
                            mTaskFileList = CacheParse.parse(
                                    readFileListFromCache, session, openHiddenShare);
                        }
                        else
                        {
                            mTaskFileList = CacheParse.parseRoot(
                                    readFileListFromCache, session);

                            // At the root, ToGoBox sessions holding a non-empty Qsync sid have it
                            // verified after the cached list is parsed.
                            if (session.isToGoBox() && session.getQsyncSid() != null && session.getQsyncSid().length() > 0)
                                AuthController.verifyQsyncSid(session, new ErrorHandlingContext());
                        }

                        // An empty parsed cache triggers an immediate server fetch and no
                        // background refresh; a null parse result falls to the else branch and
                        // still schedules one.
                        if (mTaskFileList != null && mTaskFileList.size() == 0)
                        {
                            if ( mLinkedCurrentFolderPath.size() > 0 ){
                                int mSortType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                                int mSortDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                                mTaskFileList = ListController.getFileListInFolder(
                                        session, mCurrentPath, NasFileList.this, 0, NasFileList.showCount,
                                        serverRequestFailedHandler, true, mSortType, mSortDirection);
                            }
                            else {
                                mTaskFileList = ListController.getShareRootFolderList(
                                        session, NasFileList.this, serverRequestFailedHandler,true);
                            }
                            mDoListInBackground = false;
                            refreshFlag = false;
                        }
                        else
                            mDoListInBackground = true;

                        DebugLog.log("mDoListInBackground: "+mDoListInBackground);
                    }
                    else
                    {
                        if ( mLinkedCurrentFolderPath.size() > 0 ){
                            int mSortType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
                            int mSortDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
                            mTaskFileList = ListController.getFileListInFolder(
                                    session, mCurrentPath, NasFileList.this, 0, NasFileList.showCount,
                                    serverRequestFailedHandler, true, mSortType, mSortDirection);
                        }
                        else {
                            mTaskFileList = ListController.getShareRootFolderList(
                                    session, NasFileList.this, serverRequestFailedHandler,true);
                        }
                        // refreshFlag forces a single server fetch and is reset once it has been
                        // used.
                        refreshFlag = false;

                    }
                }
            }
        }

        {
            // These keys are the operation names passed as the second execute argument.
            mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
        }
    }

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    /**
     * Implementations run on the task's background thread and report through the task's fields.
     */
    public interface doBackgroundOperation {
        void invoke();
    }

}
