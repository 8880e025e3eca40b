package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.utils.DevTaskTp;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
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

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    public Handler serverRequestFailedHandler;
    public Handler noNetworkHandler;

    public interface doBackgroundOperation {
        public void invoke();
    }

    /**
     * Folder listings request items starting at 0, up to this many.
     */
    public static int showCount = 500;
    private Session session = null;

    private Handler mCastProgressHandler;
    /**
     * An empty path list means the current view is the share root, which is listed with
     * getShareRootFolderList instead of a folder listing.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private boolean FilterList;
    private String filter_key;
    protected boolean mConnectCastManually;
    private boolean mCancelClickItemCastProcess;
    private FileItem currentFile;
    private String mSelectItemType;
    private Dialog dialog;
    private boolean refreshFlag = false;
    private View mRootView;

    private class EjectBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String storage = bundle.getString("storage");
            if (storage != null) {
                setQgenieInfo();
                DevTaskTp<String> task = new DevTaskTp<String>();
                // The eject task takes the action name first and the storage name second.
                String params[] = new String[2];
                params[0] = "eject";
                params[1] = storage;
                task.execute(params);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setCancelable(false);
                // "sd" is matched ignoring case; any other storage value gets the USB message.
                if (storage.equalsIgnoreCase("sd"))
                    dialog.setMessage(R.string.eject_message_sd);
                else
                    dialog.setMessage(R.string.eject_message_usb);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Confirming the eject returns the list to the root path.
                        mRootView.findViewById(R.id.RootPath).performClick();
                    }
                });
                dialog.show();
            }
        }

    }

    public interface FinishFirmwareCheckListener {
        public void didFinishFirmwareCheck(HashMap<String, String> map);
    }

    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Any key while the cast progress dialog is up cancels the pending cast action;
            // returning false leaves the key unconsumed, so the dialog still handles it.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    public class BaseChromecastListener extends MediaCastListenerImpl {
        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
            // The playback starts only if the cast device was connected from this screen, the user
            // has not cancelled, and a file is still selected.
            if (mConnectCastManually && !mCancelClickItemCastProcess && currentFile != null) {
                mCastProgressHandler.sendEmptyMessage(2);
                if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
                } else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                }
            } else {
                // A cancel is consumed by the next invoke, so the following one can proceed again.
                mCancelClickItemCastProcess = false;
            }
        }

        @Override
        public void onDeviceConnected(CastDevice device) {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            mConnectCastManually = true;
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
        }
    }

    /**
     * Runs one named list, delete or rename operation off the UI thread and returns the resulting
     * file list.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private String mCurrentPath = "";
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();
        private boolean mDoListInBackground = false;
        private ArrayList<FileItem> mTaskFileList = null;

        // Runs the operation whose name is passed as the first parameter
        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            // The map is refilled on every run; an unknown or missing operation name does nothing
            // and returns mTaskFileList unchanged, which starts as null.
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            mOperationMap.put("doRenamePath", new doRenamePath());
            if (params != null && params.length > 0) {
                doBackgroundOperation operation = mOperationMap.get(params[0]);
                if (operation != null) {
                    operation.invoke();
                }
            }
            return mTaskFileList;
        }

        private class doListItemsInCurrentPath implements doBackgroundOperation {

            @Override
            public void invoke() {
                DebugLog.log("++++++++");
                if (!NetworkCheck.networkIsAvailable(getActivity())) {
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                } else {
                    Server SelServer = ((NasFileListHD) mActivity).getServer();
                    String xmlString = "";
                    // Both "/" and "" read the share-root listing, cached under the key "root".
                    if (!mCurrentPath.equals("/") && !mCurrentPath.equals("")) {
                        xmlString = FileController.read(SelServer, mCurrentPath, mActivity);
                    } else {
                        xmlString = FileController.read(SelServer, "root", mActivity);
                    }
                    DebugLog.log("FilterList: " + FilterList + ", refreshFlag: " + refreshFlag);
                    DebugLog.log("xmlString(from cache): " + xmlString.toString());
                    if (FilterList) {
                        int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                .getInt("file_list_sorting_type", 0);
                        int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                .getInt("file_list_sorting_direction", 0);
                        mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(), filter_key,
                                compareType, compareDirection);
                        // A filter is used for one listing only; the flag and key are cleared
                        // right after the search.
                        FilterList = false;
                        filter_key = "";
                        mDoListInBackground = false;
                    } else if (!refreshFlag && (refreshFlag || !xmlString.toString().equals(""))) {
                        if (!mCurrentPath.equals("/") && !mCurrentPath.equals("")) {
                            int showHiddenItems = 0;
                            SharedPreferences settings = mActivity.getSharedPreferences("qfile_preferences", 2);
                            if (settings != null) {
                                showHiddenItems = settings.getInt("show_hidden_files", 0);
                            }

                            mTaskFileList = CacheParse.parse(xmlString, session, showHiddenItems);
                        } else {
                            mTaskFileList = CacheParse.parseRoot(xmlString, session);
                            // On a TOGO box the root listing also re-verifies the Qsync sid, but
                            // only when one is present and non-empty.
                            if (session.isToGoBox()) {
                                if (session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
                                    AuthController.verifyQsyncSid(session, new ErrorHandlingContext());
                                }
                            }
                        }
                        // An empty list parsed from the cache falls back to a server fetch and
                        // clears refreshFlag; a non-empty one is kept and mDoListInBackground is
                        // set instead.
                        if (mTaskFileList != null && mTaskFileList.size() == 0) {
                            if (mLinkedCurrentFolderPath.size() > 0) {
                                int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                        .getInt("file_list_sorting_type", 0);
                                int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                        .getInt("file_list_sorting_direction", 0);
                                mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, mActivity, 0, showCount, serverRequestFailedHandler, true,
                                        compareType, compareDirection);
                            } else {
                                mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                            }
                            mDoListInBackground = false;
                            refreshFlag = false;
                        } else {
                            mDoListInBackground = true;
                        }
                        DebugLog.log("mDoListInBackground: " + mDoListInBackground);
                    } else {
                        if (mLinkedCurrentFolderPath.size() > 0) {
                            int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                    .getInt("file_list_sorting_type", 0);
                            int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                    .getInt("file_list_sorting_direction", 0);
                            mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, mActivity, 0, showCount, serverRequestFailedHandler, true,
                                    compareType, compareDirection);

                        } else {
                            mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);

                        }
                        refreshFlag = false;
                    }
                }
            }
        }

        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {

            @Override
            public void invoke() {
                // Unlike the cached listing, this path always asks the server; with no network it
                // leaves mTaskFileList as it was.
                if (!NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.sendEmptyMessage(0);
                } else if (FilterList) {
                    int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                            .getInt("file_list_sorting_type", 0);
                    int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                            .getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(), filter_key,
                            compareType, compareDirection);
                    FilterList = false;
                    filter_key = "";
                    mDoListInBackground = false;

                } else if (mLinkedCurrentFolderPath.size() > 0) {
                    int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                            .getInt("file_list_sorting_type", 0);
                    int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                            .getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, mActivity, 0, showCount, serverRequestFailedHandler, true,
                            compareType, compareDirection);

                } else {
                    mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                    // Only the share-root listing updates the search path list.
                    CommonResource.setSearchPathList(mTaskFileList);
                }
            }
        }

        private class doMultipleDeletion implements doBackgroundOperation {

            @Override
            public void invoke() {
                try {
                    // Without a bundle there is nothing to delete and no relisting takes place.
                    if (mBundle != null) {
                        ArrayList<String> paths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> name = mBundle.getStringArrayList("multiDeleteNames");
                        String checkPath = paths.get(0);
                        NasDaemonTaskState taskState = new NasDaemonTaskState();
                        // Every name is deleted relative to the first path only; an empty path
                        // list throws and ends up in the catch below.
                        taskState = ListController.multiDelete(session, paths.get(0), name, name.size(), serverRequestFailedHandler);
                        // Only statuses 1 and 6 clear the cache and register a tracked background
                        // delete task.
                        if (taskState.getStatus() == 1
                                || taskState.getStatus() == 6) {
                            // The cache entry is keyed by the URL-encoded folder path, so dropping
                            // it keeps the relisting below from parsing the listing taken before
                            // the delete.
                            CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(checkPath, "UTF-8"));
                            BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow())
                                    .setPid(taskState.getPid()).setSource(checkPath).setFileList(name).setState(taskState).build();
                            BackgroundTaskManager.getInstance().add(task);
                        }
                        // The folder is relisted whatever the delete status was, so the result
                        // reflects the server's state.
                        mOperationMap.get("doListItemsInCurrentPath").invoke();

                    }
                } catch (Exception e) {
                   DebugLog.log(e);

                }
            }

        }

        private class doRenamePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    if (mBundle != null) {
                        String path, oldFile, newFile;
                        path = mBundle.getString("renamePath");
                        oldFile = mBundle.getString("renameOldFile");
                        newFile = mBundle.getString("renameNewFile");
                        // All three names are required; if any is missing neither the rename nor
                        // the relisting runs.
                        if (path != null && oldFile != null && newFile != null) {
                            ListController.rename(session, path, oldFile, newFile, serverRequestFailedHandler);
                            // Waits 3 s on this background thread before relisting the renamed
                            // folder.
                            Thread.sleep(3000);
                            mOperationMap.get("doListItemsInCurrentPath").invoke();

                        }
                    }
                } catch (Exception e) {

                   DebugLog.log(e);
                }
            }
        }
    }

    /**
     * Watches the local copy of a NAS file; a content change or an attribute change marks it as
     * needing upload back to mNasPath.
     */
    public static class FileObserverListener extends FileObserver {

        private String mNasPath = null;
        private String mLocalFile = null;
        private boolean mFileChanged = false;

        public FileObserverListener(String nasPath, String file) {
            super(file);
            mNasPath = nasPath;
            mLocalFile = file;
        }

        @Override
        public void onEvent(int event, String path) {
            // Masking with 0xfff keeps only the event-type bits, so flag bits set alongside MODIFY
            // or ATTRIB do not stop the cases from matching.
            switch (event & 0x00000fff) {
                case FileObserver.MODIFY:
                    mFileChanged = true;
                    break;
                case FileObserver.ATTRIB:

                    mFileChanged = true;
                    break;
            }
        }

        /**
         * Does nothing unless a change was seen; context must be an Activity, because the prompt
         * is posted to its UI thread.
         */
        public void backToSave(final Context context, final Server SelServer) {
            if (mFileChanged) {
                final SharedPreferences settings = context.getSharedPreferences("qfile_preferences", 2);
                // upload_after_edit: 2 (the default) asks each time, 0 uploads without asking, 1
                // does nothing; the "remember" box stores 0 for yes and 1 for no.
                int preferenceUploadToNAS = settings.getInt("upload_after_edit", 2);
                if (preferenceUploadToNAS == 2) {

                    final String message = context.getResources().getString(R.string.the_file_have_been_modified_do_you_want_to_upload);
                    final String remember = context.getResources().getString(R.string.remember_this_setting);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            // Built on the UI thread, because the check box is a view shown in the
                            // dialog.
                            final CheckBox rememberCheckBox = new CheckBox(context);
                            rememberCheckBox.setText(remember);
                            new AlertDialog.Builder(context).setMessage(message)
                                    .setView(rememberCheckBox).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (rememberCheckBox.isChecked()) {
                                        settings.edit()
                                                .putInt("upload_after_edit", 0)
                                                .apply();
                                    }
                                    uploadFile(context, SelServer);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (rememberCheckBox.isChecked()) {
                                        settings.edit()
                                                .putInt("upload_after_edit", 1).apply();
                                    }
                                }
                            }).show();
                        }
                    });

                } else if (preferenceUploadToNAS == 0) {
                    uploadFile(context, SelServer);
                }
            }
        }

        /**
         * Queues the local file for upload to mNasPath, starts the upload service and brings up
         * the upload center.
         */
        final void uploadFile(Context context, Server SelServer) {
            FileItem tmp = FileItem.valueOf(new File(mLocalFile));

            UploadService us = CommonResource.getUploadService();
            // Without a running upload service no item is queued, but the service and upload
            // center are still started.
            if (us != null) {
                // When no uploads are pending, the stored upload list is cleared before the new
                // item is added.
                if (us.getUploadList().size() == 0) {
                    context.getSharedPreferences("PreferencesUploadList", 0).edit().clear().commit();
                }
                us.addUploadItem(SelServer, tmp, mNasPath, true);
            }

            Intent intent = new Intent();
            intent.setClass(context, UploadService.class);
            intent.putExtra("server", SelServer);
            context.startService(intent);

            Intent intent2 = new Intent();
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.setClass(context, UploadCenter.class);
            context.startActivity(intent2);

            // Monitoring stops once the upload is queued.
            unmonitorFile();
        }
    }

}
