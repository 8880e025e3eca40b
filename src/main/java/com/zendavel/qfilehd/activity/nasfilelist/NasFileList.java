/*
 * Android activity that browses folders on a server session and lists them in a multi-select
 * ListView with a paged footer; taps, context menus and a multi-select toolbar start viewers,
 * players, transfers and file operations. The current folder is kept as a linked list of
 * "/segment" strings, handed to CommonResource before each listing. Every listing or folder
 * operation runs through BackgroundOperationTask: it looks up a named operation, fills
 * mTaskFileList on a worker thread, and rebuilds the views in onPostExecute only if the user is
 * still in the same folder. A cached listing is shown first and then replaced by a silent reload
 * from the server, and the footer's "more" action appends further 500-item pages through
 * BackgroundGetMoreFileTask. Opened files are downloaded on their own thread and watched with a
 * FileObserver, so that a changed local copy is uploaded back when the activity resumes.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.SettingActivity;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinklist.ShareLinkList;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;
import android.app.ProgressDialog;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.activity.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectViewHolder;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.uploadfile.PhotoGallery;
import com.zendavel.qfilehd.uploadfile.component.CameraConfigurationManager;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import org.talraren.filemanager.SdCardManagerActivity;
import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each activity instance owns its own view state, but the paging counters, the selection map, the
 * camera output URI and the file observer are static, so static helpers and any later instance
 * share them.
 */
@SuppressWarnings("deprecation")
public class NasFileList extends CommonActivity {
    /**
     * Points at the adapter's selection map, captured in multiEvent. The multi-download thread
     * reads it later, after resetToSinglePickMode has already been called on the UI thread.
     */
    private static Map<Integer, Boolean> mMultiSelectList;

    /**
     * Row to restore after a reload; -1 means none. onScroll stores the first visible row plus
     * one, and moreEvent stores the adapter's first visible position plus one. onPostExecute
     * selects the row only while it is below the list's count, and row 0 otherwise.
     */
    public static int resumePosition = -1;
    /**
     * Offset of the last page appended by BackgroundGetMoreFileTask. It is reset to 0 on every
     * folder change, and moreEvent asks for showStart + 500.
     */
    public static int showStart = 0;
    /**
     * Number of items asked for in the first request of a folder. setFileList compares it with
     * totalItem to decide whether the footer offers another page.
     */
    public static int showCount = 500;
    /**
     * Changed only through setCacheCount. setFileList treats the list as complete when this equals
     * totalItem and is not 0, so a value of 0 never counts as complete.
     */
    public static int cacheCount = 0;
    private Session session = null;

    /**
     * Items currently shown. The context menu, the multi-select scan and the download queue index
     * it directly with adapter positions; the single-tap path subtracts the header count first.
     */
    private ArrayList<FileItem> mFileList = null;

    private ListView mListView = null;

    /**
     * Current folder as path segments, each with a leading slash, e.g. "/Public" followed by
     * "/photos"; an empty list is the share root. QsyncFolderClickEvent adds "/home/.Qsync" as one
     * element, which is why the breadcrumb code rewrites that prefix before counting segments.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * When true, doListItemsInCurrentPath ignores the cached listing and asks the server. Listings
     * and cancellations set it back to false.
     */
    private boolean refreshFlag = false;

    /**
     * Request codes for the camera intents. showUploadOptionMenu and onActivityResult use the
     * literal values 1 and 2, which equal these.
     */
    private final int REQ_TAKE_PICTURE = 1;
    private final int REQ_TAKE_VIDEO = 2;

    /**
     * The progress bar, the dialog and the icon and name views are rebuilt on every single-mode
     * tap. startOpenThread, updateProgress, dismissDialog and the cancel button then share them.
     */
    private ProgressBar progress;
    /**
     * Worker that downloads and opens the last tapped file. A new one is created on each tap, but
     * only startOpenThread starts it.
     */
    private Thread openThread;

    private Dialog dialog;

    /**
     * Local copy written by openThread. dismissDialog reads it to build either the returned
     * content URI or the view intent.
     */
    File downloadFile;

    /**
     * File chosen by the last single-mode tap. The reading dialog, the open thread, the video
     * streaming call and streamingAudioWithOtherApps all use it.
     */
    private FileItem currentFile;

    /**
     * Table from file names to MIME types, loaded once in onCreate by getMimeTypes.
     */
    private MimeTypes mMimeTypes;
    /**
     * Created once by updateFileListLayout and refilled with setData after that. Its isSelected
     * map holds the multi-select state by position.
     */
    MultiSelectAdapter mFileListAdapter = null;
    /**
     * Concatenation of mLinkedCurrentFolderPath, built in initViewComponents, or "/" at the share
     * root. At the root, search, multi-select and the context menu entries are hidden.
     */
    private String currentPath = "";

    /**
     * Search text. The next listing consumes it once and then clears it.
     */
    private String filter_key = "";

    /**
     * Each BackgroundOperationTask run fetches these again from CommonResource and starts a
     * service that is missing.
     */
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    /**
     * Folder of the first item queued by a multi-download. It is recorded only while the download
     * service holds exactly one item.
     */
    private static String downloadServiceFolderModePath = "";
    /**
     * Non-null while a multi-download is being queued. Further download taps are ignored until
     * mMultiDownloadInitializeFinishHandler clears it.
     */
    private static Thread multiDownloadInitialThread = null;


    /**
     * Set in onCreate for a browse-folder intent and read in doInBackground on a worker thread,
     * hence volatile. onPostExecute clears it and offers to save the server when no saved server
     * matches.
     */
    private volatile boolean mConfirmAddServer = false;

    /**
     * One-shot request to run a search instead of a folder listing. The listing operation clears
     * it together with filter_key.
     */
    private boolean FilterList;

    /**
     * Last row highlighted with the D-pad. onKeyDown puts the list selection back on it when focus
     * leaves a toolbar.
     */
    private int mLastItemSelectedPosition = 0;

    InputMethodManager imm;

    /**
     * Its ordinal is passed to the adapter as the adapter mode, so the order of the enum constants
     * matters.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    /**
     * Reset and reused by each BackgroundOperationTask when it acquires a session.
     */
    private ErrorHandlingContext mErrorHandlingContext = null;

    /**
     * Ratios of the current window size to an 800 by 480 layout.
     */
    public double mScaleH = SystemConfig.WINDOW_HEIGHT / 800.0;
    public double mScaleW = SystemConfig.WINDOW_WIDTH / 480.0;

    /**
     * True when either camera check succeeds. The photo and video capture upload choices depend on
     * it.
     */
    public boolean mHasCamera = false;

    /**
     * Holds only the silent no-cache reload that follows a cached listing. Refresh, back,
     * breadcrumbs and folder entry cancel it before starting a new listing.
     */
    public BackgroundOperationTask mBackgroundTask = null;

    /**
     * Lets the first onResume after onCreate skip its reload, because onCreate has already started
     * one.
     */
    private boolean mIsOnCreateCalled = false;

    /**
     * Enumeration of current pick mode (single, multiple).
     */
    private enum PickMode {
        /**
         * MODE_SINGLE_PICK has ordinal 0 and MODE_MULTI_PICK has ordinal 1; these ordinals are the
         * values the adapter receives.
         */
        MODE_SINGLE_PICK, MODE_MULTI_PICK;
    }

    /**
     * Folder opened by the Qsync entry. setPath and pathEvent shorten this prefix to "/Qsync" so
     * its two parts count as one, which matches the single list element QsyncFolderClickEvent
     * adds.
     */
    private String mQsyncFolderPath = "/home/.Qsync";
    /**
     * Appends the Qsync folder to the path as one element and resets paging and scroll restore, so
     * the folder opens at its first page and top row.
     */
    private OnClickListener QsyncFolderClickEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mLinkedCurrentFolderPath.add(mQsyncFolderPath);
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

            showStart = 0;
            showCount = 500;
            resumePosition = -1;

            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    /**
     * Builds the long-press menu for a row. The item id decides the action in
     * onContextItemSelected: 6 download (files only), 1 with the copy label, 3 rename, 2 with the
     * move label, 0 delete, 9 share link, 7 compress and 8 extract.
     */
    private OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenuInfo menuInfo) {
            if (v.getId() == mListView.getId()) {

                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

                    // A position at or beyond the list size, such as the footer, gets no menu.
                    if (info.position < mFileList.size()) {
                        FileItem downloadFile = mFileList.get(info.position);
                        menu.setHeaderTitle(downloadFile.getName());

                        // At "/" or "" nothing is added, so the menu stays empty at the share
                        // root.
                        if (!currentPath.toString().equals("") && !currentPath.toString().equals("/")) {
                            if (downloadFile.getType() != CommonResource.FOLDER_TYPE)
                                menu.add(0, 6, 0,
                                        getResources().getString(R.string.download));
                            menu.add(0, 1, 0, getResources().getString(R.string.copy));
                            if (session != null) {
                                // Rename, move and delete are offered to ToGoBox administrators
                                // and to every user of other sessions.
                                if ((session.isToGoBox() && session.isAdmin()) || (!session.isToGoBox())) {
                                    menu.add(0, 3, 0, getResources().getString(R.string.rename));
                                    menu.add(0, 2, 0, getResources().getString(R.string.move));
                                    menu.add(0, 0, 0, getResources().getString(R.string.delete));
                                }
                                // A ToGoBox that is not charging and reports a battery value of 7
                                // or less has copy, move and delete greyed out, while rename stays
                                // enabled. findItem returns null for items that were not added for
                                // a non-admin, hence the checks.
                                if (session.isToGoBox() && !session.getServer().isCharging() && session.getServer().getBattery() <= 7) {
                                    if (menu.findItem(1) != null)
                                        menu.findItem(1).setEnabled(false);
                                    if (menu.findItem(2) != null)
                                        menu.findItem(2).setEnabled(false);
                                    if (menu.findItem(0) != null)
                                        menu.findItem(0).setEnabled(false);

                                }
                            }
                            // Share link, compress and extract are offered only when the session
                            // is not a ToGoBox. Share link also needs an admin or a session that
                            // passes the 4.1.0 firmware check. For a folder, the selected server
                            // must pass the 4.0.0 check as well.
                            if (session == null || !session.isToGoBox()) {
                                if (session != null && (session.isAdmin() || ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()))) {
                                    if (downloadFile.getType() != CommonResource.FOLDER_TYPE || ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion()))
                                        menu.add(0, 9, 0, getResources().getString(R.string.share_link));
                                }
                                if (ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion())) {
                                    menu.add(0, 7, 0, getResources().getString(R.string.str_compress_zip));
                                }
                                // Extract appears only for extensions found in
                                // CommonResource.ARCHIVE_TYPE_LIST.
                                if (CommonResource.ARCHIVE_TYPE_LIST.get(downloadFile.getExtention()) != null) {
                                    menu.add(0, 8, 0, getResources().getString(R.string.str_extract));
                                }
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    Log.e("error", "bad menuInfo", e);

                }

            }
        }
    };
    /**
     * Forces a reload of the current folder from the server: refreshFlag bypasses the cache, and
     * paging and scroll restore start over. Any pending silent reload is cancelled so it cannot
     * finish after this one. Without a network only a toast is shown.
     */
    private OnClickListener enterRefreshEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                NasFileList.this.refreshFlag = false;
            } else {
                NasFileList.this.refreshFlag = true;
                resumePosition = -1;
                mLastItemSelectedPosition = 0;
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                if (mBackgroundTask != null) {
                    mBackgroundTask.cancel(true);
                    mBackgroundTask = null;
                }
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };

    /**
     * Starts a search for the text in the filter box. Unlike the Enter key handler set in
     * onCreate, it does not validate the text first.
     */
    private OnClickListener filterEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                FilterList = true;
                filter_key = ((EditText) findViewById(R.id.filter_edit)).getText()
                        .toString();
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };

    private OnClickListener searchCancelEvent = new OnClickListener() {
        public void onClick(View v) {

            ((EditText) findViewById(R.id.filter_edit)).setText("");
        }
    };

    private OnClickListener moreEvent = new OnClickListener() {
        // Paging loads 500 items per request. Each press asks for the page 500 past the loaded
        // offset, and the restore position is set to the first visible row plus one.
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                NasFileList.this.refreshFlag = true;
                // Stores the first visible row plus one for the next full reload, which restores
                // that row if it is still in range.
                resumePosition = NasFileList.this.mFileListAdapter.getFirstVisibleItemPosition() + 1;

                // Example: with showStart 0 this asks for items starting at 500. showStart becomes
                // 500 only if the task returns a non-empty page, so a failed request retries the
                // same offset.
                new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart + 500).execute();
            }
        }
    };

    /**
     * Tag 0, set by setEnable at the share root, only shows a warning. Any other tag asks for a
     * new folder name and creates the folder through BackgroundOperationTask.
     */
    private OnClickListener enterAddFolderEvent = new OnClickListener() {
        // Shared by the dialog callbacks and the delayed keyboard request, so it is a field of the
        // listener rather than a local variable.
        EditText et;


        public void onClick(View v) {

            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        NasFileList.this);
                switch (Integer.parseInt(v.getTag().toString())) {
                    case 0:
                        builder.setTitle(R.string.warning)
                                .setMessage(R.string.cant_change)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                // click ok to do nothing.
                                            }
                                        }).show();

                        break;
                    default:
                        // Prefilled with the default name and selected as a whole on focus, so
                        // typing replaces it.
                        et = new EditText(NasFileList.this);
                        et.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        et.setText(R.string.new_folder);
                        et.setSelectAllOnFocus(true);
                        builder.setTitle(R.string.new_a_folder)
                                .setMessage(R.string.folder_name)
                                .setView(et)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                try {
                                                    // A name that validateFileName rejects shows a
                                                    // warning and nothing is sent. An accepted name is
                                                    // refined by getRefinedFileName and passed under the
                                                    // addFolder key.
                                                    if (CommonFunctions.validateFileName(et.getText().toString()) == false) {
                                                        MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
                                                    } else {
                                                        // Makes the listing after the new folder is created
                                                        // come from the server rather than the cache.
                                                        refreshFlag = true;

                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                                        BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
                                                        newBackgroundTask.execute("doAddFolderInCurrentPath");
                                                    }
                                                } catch (Exception e) {
                                                    DebugLog.log(e);
                                                }
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // click cancel to do nothing.
                                            }
                                        }).show();
                        et.requestFocus();
                        // The keyboard is requested 200 ms after the dialog is shown, not
                        // immediately.
                        et.postDelayed(new Runnable() {
                            public void run() {
                                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(et, 0);
                            }
                        }, 200);
                        break;
                }
                // The upper menu is closed whichever branch ran.
                ShowHideUpperMene(View.GONE);
            }
        }
    };

    /**
     * Tag 0 at the share root only shows a warning. Otherwise the upload source menu opens and the
     * current folder is saved as the upload destination preference.
     */
    private OnClickListener enterUploadEvent = new OnClickListener() {
        public void onClick(View v) {

            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                switch (Integer.parseInt(v.getTag().toString())) {
                    case 0:
                        new AlertDialog.Builder(NasFileList.this)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.cant_upload)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                // click ok to do nothing.
                                            }
                                        }).show();
                        break;
                    default:
                        showUploadOptionMenu();

                        // Commits the current folder under PreferencesPhotoUploadForderPath in
                        // qfile_preferences synchronously, right after the source menu is shown.
                        SharedPreferences setting = getSharedPreferences("qfile_preferences", 0);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putString("PreferencesPhotoUploadForderPath", CommonResource.getCurrentFolderPath());
                        editor.commit();

                        break;
                }
                ShowHideUpperMene(View.GONE);
            }
        }
    };

    /**
     * Opens the transfer summary screen. A network is required.
     */
    private OnClickListener enterTransferStatusEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                Intent transfer = new Intent();
                transfer.setClass(NasFileList.this,
                        TransferStatusSummary.class);
                startActivity(transfer);
                ShowHideUpperMene(View.GONE);
            }
        }
    };

    /**
     * Administrators always reach the share link list. Other users need firmware that passes the
     * 4.1.0 check, or they get an admin-only toast. With no session yet, the tap does nothing.
     */
    private OnClickListener enterShareLinkListEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            if (session != null) {
                if (session.isAdmin()) {
                    Intent shareLinkListActivity = new Intent();
                    shareLinkListActivity.setClass(NasFileList.this,
                            ShareLinkList.class);
                    shareLinkListActivity.putExtra("server", SelServer);
                    startActivity(shareLinkListActivity);
                    ShowHideUpperMene(View.GONE);
                } else if (ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
                    Intent intent = new Intent();
                    intent.setClass(NasFileList.this, ShareLinkList.class);
                    intent.putExtra("server", SelServer);
                    startActivity(intent);
                    ShowHideUpperMene(View.GONE);
                } else {
                    Toast.makeText(NasFileList.this, R.string.only_admin, Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    private OnClickListener enterToGoBoxSettingsEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }

            if (session != null) {
                if (session.isToGoBox() && (true)) {
                    if (session.getSSL().equals("http://")) {
                        ShowHideUpperMene(View.GONE);

                        String mac = session.getServer().getMAC0();
                        Intent intent = SettingActivity.newIntent(NasFileList.this, session.getServer().getName(), session.getServerHost(), session.getPortInt(), session.getQWebPort(), Utilities.getMacFromBssid(mac));

                        startActivity(intent);
                    } else {
                        MessageDialog.show(NasFileList.this, R.string.appName, R.string.togobox_not_support_ssl);
                    }
                }
            }
        }
    };

    /**
     * Toggles the upper menu through updateUpperMenuStatus.
     */
    private OnClickListener enterMoreMenuEvent = new OnClickListener() {
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };

    /**
     * Opens the media type chooser for the device list and closes the upper menu.
     */
    private OnClickListener enterAirPlayEvent = new OnClickListener() {
        public void onClick(View v) {
            showAirplayOptionMenu();
            ShowHideUpperMene(View.GONE);
        }
    };

    /**
     * Opens the device list in DLNA mode. An empty file list is handed over through the static
     * MultiMediaDeviceActivity.setFileList before the activity starts.
     */
    private OnClickListener enterDLNAEvent = new OnClickListener() {
        public void onClick(View v) {

            ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();

            ShowHideUpperMene(View.GONE);

            Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("MultiMediaDeviceType", "DLNA");

            MultiMediaDeviceActivity.setFileList(fileItemList);
            multiMediaIntent.putExtras(bundle);
            multiMediaIntent.putExtra("server", SelServer);
            startActivity(multiMediaIntent);

        }
    };

    /**
     * Opens the local download folder browser in mode 1, with the folder size limit taken from
     * GlobalSettings.
     */
    private OnClickListener enterDownloadFolderEvent = new OnClickListener() {
        public void onClick(View v) {
            Intent fileManagerActivity = new Intent();
            fileManagerActivity.setClass(NasFileList.this,
                    FileManagerActivity.class);
            fileManagerActivity.putExtra("server", SelServer);
            fileManagerActivity
                    .putExtra(
                            "limit",
                            GlobalSettings
                                    .getFolderSize(NasFileList.this, 0))
                    .putExtra("header",
                            getResources().getString(R.string.localFolder))
                    .putExtra("MODE", 1);
            startActivity(fileManagerActivity);
            ShowHideUpperMene(View.GONE);
        }
    };
    /**
     * With CLEAR_TOP, an existing settings activity in the task is brought back and the activities
     * above it are closed, instead of stacking a new one.
     */
    private OnClickListener enterSettingEvent = new OnClickListener() {
        public void onClick(View v) {
            Intent global_settings = new Intent();
            global_settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            global_settings.setClass(NasFileList.this,
                    GlobalSettings.class);
            global_settings.putExtra("server", SelServer);
            startActivity(global_settings);

            ShowHideUpperMene(View.GONE);
        }
    };

    /**
     * Select-all toggle: when every row is already selected it clears them all, otherwise it
     * selects them all, and then it counts again. Example: 3 rows with 2 selected become 3
     * selected; a second tap clears them to 0.
     */
    private OnClickListener multi_allEvent = new OnClickListener() {
        public void onClick(View v) {
            if (mFileListAdapter != null) {

                boolean treadAsSelAll = true;
                int totalCount = mFileListAdapter.getCount();
                int selCount = 0;
                for (int idx = 0; idx < totalCount; idx++) {

                    if (!mFileListAdapter.isSelected.get(idx)) {
                        treadAsSelAll = false;
                    }
                }
                if (treadAsSelAll) {
                    for (int idx = 0; idx < totalCount; idx++) {
                        mFileListAdapter.isSelected.put(idx, false);
                    }
                } else {
                    for (int idx = 0; idx < totalCount; idx++) {
                        mFileListAdapter.isSelected.put(idx, true);
                    }
                }
                mFileListAdapter.notifyDataSetChanged();

                for (int idx = 0; idx < totalCount; idx++) {
                    if (mFileListAdapter.isSelected.get(idx)) {
                        selCount++;
                    }
                }
                ((TextView) findViewById(R.id.selectCount))
                        .setText(selCount + "");
            }
        }
    };

    /**
     * Switches between single and multi pick. It needs at least one item, and it reaches the
     * adapter through the HeaderViewListAdapter that ListView wraps around it once a footer has
     * been added.
     */
    private OnClickListener pickModeEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null != mListView && null != mFileList
                    && mFileList.size() >= 1) {
                final HeaderViewListAdapter adapterHeader = (HeaderViewListAdapter) mListView
                        .getAdapter();

                if (null != adapterHeader) {
                    final MultiSelectAdapter adapter = (MultiSelectAdapter) adapterHeader
                            .getWrappedAdapter();

                    if (null != adapter) {

                        switch (currentPickMode) {
                            case MODE_SINGLE_PICK:
                                currentPickMode = PickMode.MODE_MULTI_PICK;
                                showMultiSelectMode();
                                break;
                            case MODE_MULTI_PICK:
                                currentPickMode = PickMode.MODE_SINGLE_PICK;
                                showSingleSelectMode();
                                break;

                            default:
                                break;
                        }
                        // The adapter gets the new mode's ordinal and redraws. A failure is logged
                        // and the toolbar change stays in place.
                        try {
                            adapter.setMode(currentPickMode.ordinal());
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        // A keyboard opened from the filter box is hidden when the mode changes.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
                        }
                    }
                }
            }
        }
    };

    /**
     * Acts like the hardware back key. The null event is never read by the back branch of
     * onKeyDown, and a NullPointerException finishes the activity.
     */
    private OnClickListener backEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
                }
                NasFileList.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }

        }
    };

    /**
     * Home hides the keyboard and closes this activity, whatever folder is open.
     */
    private OnClickListener homeEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
            finish();
        }
    };

    /**
     * Toggles the search bar. If the layout lookup fails, the activity finishes.
     */
    private OnClickListener searchEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int flSearchLayoutVisability = ((RelativeLayout) findViewById(R.id.filterLayout)).getVisibility();
                if (flSearchLayoutVisability == View.VISIBLE) {
                    setFilterLayoutEnable(false);
                } else {
                    setFilterLayoutEnable(true);
                }
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    /**
     * Runs the multi-select action chosen by the button tag set in setMultiButton. Tag 4 only
     * toggles the upper menu. Other tags collect the selected rows on a worker thread and then act
     * on the UI thread, and the list returns to single pick right after the thread starts.
     */
    private OnClickListener multiEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                final HeaderViewListAdapter adapterHeader = (HeaderViewListAdapter) mListView
                        .getAdapter();
                if (adapterHeader != null) {
                    final MultiSelectAdapter adapter = (MultiSelectAdapter) adapterHeader
                            .getWrappedAdapter();
                    if (null != adapter) {
                        // Selection map keyed by adapter position. It is also published as
                        // mMultiSelectList for the download case.
                        final Map<Integer, Boolean> checkList = adapter.isSelected;
                        final ArrayList<String> name = new ArrayList<String>();
                        final ArrayList<String> paths = new ArrayList<String>();
                        final ArrayList<FileItem> items = new ArrayList<FileItem>();
                        mMultiSelectList = checkList;
                        final int action = (Integer) v.getTag();
                        if (action == 4) {
                            updateUpperMenuStatus();
                        } else {
                            //If the value is 3, select the Download.
                            final boolean isMultiDownload = ((Integer) v.getTag() == 3);

                            DebugLog.log("isMultiDownload: " + isMultiDownload);

                            // Scanning runs on a new thread, and every dialog change is posted
                            // back with runOnUiThread because views may only be touched on the UI
                            // thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    // Show loading progress dialog
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            CommonResource.showLoadingProgressDialog(NasFileList.this, false, false);
                                        }
                                    });

                                    // Name of the first selected row, used later as the default
                                    // zip name.
                                    String tempOriginalCompressFilename = "";
                                    long totalSelectedFileSize = 0;
                                    // Walks map keys 0 to size minus 1 as mFileList indices. An
                                    // exception on one row is logged and that row is skipped.
                                    for (int i = 0; i < checkList.size(); i++) {
                                        try {
                                            if (checkList.get(i)) {
                                                // A download that includes any folder stops the
                                                // whole action with a cannot-download-folder dialog.
                                                if (mFileList.get(i).getType().equalsIgnoreCase("Folder") && isMultiDownload) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            CommonResource.dismissLoadingProgressDialog();
                                                            AlertDialog.Builder dialog = new AlertDialog.Builder(NasFileList.this);
                                                            dialog.setTitle(R.string.str_wrong);
                                                            dialog.setMessage(R.string.str_cannot_download_folder);
                                                            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                            dialog.show();
                                                        }
                                                    });
                                                    return;
                                                }

                                                name.add(mFileList.get(i).getName());
                                                items.add(mFileList.get(i));

                                                if (tempOriginalCompressFilename.equals("")) {
                                                    tempOriginalCompressFilename = mFileList.get(i).getName();
                                                }

                                                // Search results carry their own folder in
                                                // getSearchPath; other rows belong to the current
                                                // folder. name and paths stay parallel, with one
                                                // entry per selected row.
                                                if (mFileList.get(i).getSearchPath() == null) {
                                                    paths.add(CommonResource.getCurrentFolderPath());
                                                } else {
                                                    paths.add(mFileList.get(i).getSearchPath());
                                                }

                                                DebugLog.log("i: " + i + ", mFileList.get(i).getSize(): " + mFileList.get(i).getSize());

                                                // The size strings are parsed and added up, e.g.
                                                // sizes 1000 and 2500 give a running total of 3500
                                                // after the second row.
                                                totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
                                                DebugLog.log("totalSelectedFileSize: " + totalSelectedFileSize);

                                                // For a download, free space is checked against the
                                                // running total after each row, so the action stops
                                                // at the first row that no longer fits. Only the
                                                // loading dialog is dismissed here.
                                                if ((action == 3) && !CommonResource.hasAvailableSize(NasFileList.this, "", totalSelectedFileSize)) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            CommonResource.dismissLoadingProgressDialog();
                                                        }
                                                    });
                                                    return;
                                                }
                                            }
                                        } catch (Exception e) {
                                            DebugLog.log(e);
                                        }

                                    }
                                    // copy for zip function use only
                                    final String originaCompressFilename = tempOriginalCompressFilename;

                                    // Dismiss loading progress dialog
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            CommonResource.dismissLoadingProgressDialog();

                                            // Nothing happens when no row ended up selected.
                                            if (name.size() > 0) {
                                                // The action comes from the button tag: 0 delete, 1
                                                // move, 2 copy, 3 download, 5 zip, 6 share link. Tag
                                                // 4 never reaches this switch.
                                                switch (action) {
                                                    case 0:
                                                        AlertDialog.Builder deldialog = new AlertDialog.Builder(
                                                                NasFileList.this);
                                                        deldialog
                                                                .setTitle(R.string.delete);
                                                        deldialog
                                                                .setMessage(R.string.areYouSure);
                                                        deldialog.setNegativeButton(
                                                                R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                    }
                                                                });
                                                        deldialog
                                                                .setPositiveButton(
                                                                        R.string.confirm,
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int whichButton) {
                                                                                try {
                                                                                    // Makes the listing after the delete come from the
                                                                                    // server rather than the cache.
                                                                                    refreshFlag = true;

                                                                                    new AsyncMultiDeleteTask(name, paths).execute();
                                                                                } catch (Exception e) {
                                                                                    DebugLog.log(e);
                                                                                }

                                                                            }
                                                                        });
                                                        deldialog.show();
                                                        break;
                                                    case 1:

                                                        Intent multuMove = new Intent();
                                                        multuMove
                                                                .setClass(
                                                                        NasFileList.this,
                                                                        UploadFolderSelector.class);
                                                        multuMove.putExtra("server", SelServer);
                                                        // Copy and move both open the folder selector and
                                                        // differ only in the "function" extra (4 copy, 5
                                                        // move). name and paths must be passed as parallel
                                                        // lists.
                                                        multuMove
                                                                .putExtra(
                                                                        "function",
                                                                        5)
                                                                .putExtra(
                                                                        "filename",
                                                                        name)
                                                                .putExtra(
                                                                        "filepath",
                                                                        paths);
                                                        startActivity(multuMove);
                                                        break;
                                                    case 2:
                                                        Intent multuCopy = new Intent();
                                                        multuCopy
                                                                .setClass(
                                                                        NasFileList.this,
                                                                        UploadFolderSelector.class);
                                                        multuCopy.putExtra("server", SelServer);
                                                        multuCopy
                                                                .putExtra(
                                                                        "function",
                                                                        4)
                                                                .putExtra(
                                                                        "filename",
                                                                        name)
                                                                .putExtra(
                                                                        "filepath",
                                                                        paths);
                                                        startActivity(multuCopy);
                                                        break;
                                                    case 3:
                                                        // Queuing starts only if the download folder check
                                                        // passes and no other queuing thread is running;
                                                        // otherwise the tap does nothing.
                                                        if (CommonResource.checkDownloadFolderAvailable(NasFileList.this)) {
                                                            if (multiDownloadInitialThread == null) {
                                                                CommonResource.showLoadingProgressDialog(NasFileList.this, false, false);
                                                                multiDownloadInitialThread = new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            File cacheFolder = NasFileList.this.getCacheDir();
                                                                            // Each selected item is copied before it is queued.
                                                                            // The copy's destination is the download path
                                                                            // followed by "<server name>/", and its source
                                                                            // folder is its search path if it has one.
                                                                            ArrayList<FileItem> fileItemList = mFileList;
                                                                            for (int i = 0; i < mMultiSelectList.size(); i++) {
                                                                                try {
                                                                                    if (mMultiSelectList.get(i)) {
                                                                                        String path = CommonResource.getCurrentFolderPath();

                                                                                        FileItem fileItem = new FileItem(fileItemList.get(i));
                                                                                        fileItem.setDownloadDestPath(SystemConfig.getDownloadPath(NasFileList.this) + session.getServerName() + "/");
                                                                                        if (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0) {
                                                                                            path = fileItem.getSearchPath();
                                                                                        }
                                                                                        mDownloadService.addDownloadItem(SelServer, fileItem, path, true);
                                                                                        // Only the first queued item sets
                                                                                        // downloadServiceFolderModePath.
                                                                                        if (mDownloadService.getDownloadList().size() == 1) {
                                                                                            if (fileItemList.get(i).getSearchPath() == null) {
                                                                                                downloadServiceFolderModePath = CommonResource.getCurrentFolderPath();
                                                                                            } else {
                                                                                                downloadServiceFolderModePath = fileItemList.get(i).getSearchPath();
                                                                                            }
                                                                                        }
                                                                                        // Cached files whose names contain the item name,
                                                                                        // with "/" turned into "-", are deleted.
                                                                                        for (File f : cacheFolder.listFiles()) {
                                                                                            if (f.getName().contains(fileItemList.get(i).getName().toString().replace("/", "-"))) {
                                                                                                f.delete();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    DebugLog.log(e);
                                                                                }

                                                                            }

                                                                            // The handler runs on the main thread, where it
                                                                            // clears the guard and opens the download center.
                                                                            mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);

                                                                        } catch (Exception e) {
                                                                            DebugLog.log(e);
                                                                        }
                                                                    }
                                                                });

                                                                multiDownloadInitialThread.start();
                                                            }

                                                        }
                                                        break;
                                                    case 5:
                                                        if ((name != null) && (name.size() > 0)) {
                                                            // The zip name is the first selected name without
                                                            // its last extension, e.g. "photo.2020.jpg" gives
                                                            // "photo.2020". A name without a dot is used
                                                            // unchanged.
                                                            String zipFilename = originaCompressFilename;
                                                            if (originaCompressFilename.contains(".")) {
                                                                zipFilename = originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf("."));
                                                            }
                                                            Intent intentZipSettings = new Intent();
                                                            intentZipSettings.setClass(NasFileList.this, ZipSettingsActivity.class);

                                                            Bundle bundleZipSettings = new Bundle();
                                                            bundleZipSettings.putString("zip_file_path", CommonResource.getCurrentFolderPath());
                                                            bundleZipSettings.putString("zip_file_name", zipFilename);
                                                            bundleZipSettings.putStringArrayList("zip_content_item_list", name);
                                                            intentZipSettings.putExtras(bundleZipSettings);
                                                            intentZipSettings.putExtra("server", SelServer);
                                                            startActivity(intentZipSettings);
                                                        }
                                                        break;
                                                    // Share link settings receive every selected
                                                    // FileItem together with the current folder.
                                                    case 6:
                                                        Intent intent = ShareLinkSettingEx.createIntent(NasFileList.this, SelServer, CommonResource.getCurrentFolderPath(), items);
                                                        startActivity(intent);
                                                        break;
                                                    default:

                                                }
                                            }
                                        }
                                    });

                                }
                            }).start();
                            // Runs as soon as the worker starts, so the toolbar goes back to
                            // single mode while the selection is still being read from the
                            // captured map.
                            resetToSinglePickMode();
                        }
                    }
                }
            }
        }
    };
    /**
     * Main-thread end of multi-download queuing. Once the guard is cleared here, the next download
     * tap can start a new queuing thread.
     */
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                multiDownloadInitialThread = null;
                CommonResource.dismissLoadingProgressDialog();
                Intent intentDownloadCenter = new Intent(NasFileList.this, DownloadCenter.class);
                startActivity(intentDownloadCenter);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * In multi mode, a row click toggles the row's check box.
     */
    OnItemClickListener onUpdateItemCheckedStatusEvent = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            itemOnClickForMultiModeProgress(view);
        }
    };

    /**
     * In single mode, a row click opens the file or enters the folder.
     */
    OnItemClickListener singleEvent = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                long id) {

            itemOnClickForSingleModeProgress(view);
        }
    };

    /**
     * True while an open download is running. updateProgress keeps polling only while it is set,
     * and the cancel button clears it.
     */
    boolean downloadFlag = false;

    /**
     * Main-thread completion of openThread. In get-content mode the downloaded file is returned as
     * a content URI result and the activity finishes. Otherwise the file is opened with a view
     * intent and watched for edits.
     */
    private Handler dismissDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent intent = new Intent();
                Bundle bl = new Bundle();
                intent.putExtras(bl);
                DebugLog.log("content://com.qnaphd.qfile" + downloadFile);
                DebugLog.log(Uri.parse("content://com.qnaphd.qfile" + downloadFile).toString());
                intent.setData(Uri.parse("content://com.qnaphd.qfile" + downloadFile));
                // -1 is Activity.RESULT_OK.
                NasFileList.this.setResult(-1, intent);

                if (openThread != null)
                    openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                NasFileList.this.finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The type comes from the file name through the MIME table. monitorFile is started
                // before startActivity so edits made in the viewer are caught, and it is stopped
                // again if no app can open the file.
                Uri data = FileUtils.getUri(downloadFile);
                String type = mMimeTypes.getMimeType(downloadFile.getName());   // 设置intent的data和Type属性。
                intent.setDataAndType(data, type);
                FileDetail.setFileItem(currentFile);
                try {
                    monitorFile(CommonResource.getCurrentFolderPath(), downloadFile.getAbsolutePath());
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    unmonitorFile();
                    Toast.makeText(NasFileList.this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                }

                if (openThread != null)
                    openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
            }
        }
    };
    public Handler noNetworkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG)
                    .show();
        }
    };
    /**
     * Reports a failed server request. msg.obj carries the exception, and an optional "response"
     * string in the message data is appended. Nothing is shown when the exception or its message
     * is null.
     */
    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Exception e = (Exception) msg.obj;
            if (e != null) {
                if (e.getMessage() != null) {
                    String message = getString(R.string.error_generic) + e.getMessage();
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String response = bundle.getString("response");
                        if (response != null) {
                            message += " response: " + response;
                        }
                    }
                    ConfigDebugToast.show(NasFileList.this, message, Toast.LENGTH_LONG);
                    DebugLog.log(message);
                }
            }
        }
    };

    /**
     * Posted by doAddFolderInCurrentPath for the result codes it treats as an existing name.
     */
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(NasFileList.this, getString(R.string.the_folder_or_file_name_already_exists_please_use_another_name), Toast.LENGTH_LONG).show();
        }
    };

    public Handler mQuotaLimitExceededHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(NasFileList.this, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * progressHandler is created on the main thread, so the repeated update_progress posts run
     * there every 300 ms.
     */
    private Handler progressHandler = new Handler();
    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    /**
     * Handles breadcrumb clicks. The path is split on "/" to count its parts, and the clicked slot
     * decides how many trailing elements are removed from mLinkedCurrentFolderPath before the
     * folder is listed again.
     */
    private OnClickListener pathEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int thisID = v.getId();
            String tempCurrentPath = new String(currentPath);
            // Shortens the Qsync prefix to a single part so the part count matches the list:
            // "/home/.Qsync/docs" has two elements but splits into four parts, while "/Qsync/docs"
            // splits into three.
            if ((mQsyncFolderPath.length() > 0) && tempCurrentPath.startsWith(mQsyncFolderPath)) {
                tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath, "/Qsync");
            }

            // Example: "/Public/a/b" gives ["", "Public", "a", "b"], so pathcount is 4. "/" gives
            // an empty array, because split drops trailing empty strings.
            String[] paths = tempCurrentPath.split("/");
            int pathcount = paths.length;
            boolean isTempFolder;
            // With four or more parts the slots show the last four parts (see setPath): slot 1 is
            // three levels up, slot 2 two, slot 3 one, and slot 4 is the current folder.
            if (pathcount >= 4) {
                isTempFolder = true;
            } else {
                isTempFolder = false;
            }
            if (currentPickMode != null) {
                resetToSinglePickMode();
            }
            resumePosition = -1;
            mLastItemSelectedPosition = 0;
            switch (thisID) {
                // Example for "/Public/a/b": removing three elements goes back to the share root.
                // With fewer parts the loop removes pathcount minus 1 elements, which also ends at
                // the root.
                case R.id.PathView1:
                    if (isTempFolder) {
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        for (int i = 1; i < pathcount; i++) {

                            mLinkedCurrentFolderPath.removeLast();
                        }
                    }
                    break;
                // With pathcount 2, slot 2 is already the current folder, so nothing reloads.
                // Otherwise only the first element is kept, e.g. "/A/B" (pathcount 3) drops one
                // element and lists "/A".
                case R.id.PathView2:
                    if (pathcount == 2) {
                        return;
                    } else if (isTempFolder) {
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        for (int i = 2; i < pathcount; i++) {

                            mLinkedCurrentFolderPath.removeLast();
                        }

                    }
                    break;
                // With pathcount 3, slot 3 is the current folder and nothing reloads. With more
                // parts, one element is dropped.
                case R.id.PathView3:
                    if (pathcount == 3) {
                        return;
                    } else if (isTempFolder) {
                        mLinkedCurrentFolderPath.removeLast();
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        for (int i = 3; i < pathcount; i++) {

                            mLinkedCurrentFolderPath.removeLast();
                        }

                    }
                    break;
                // With four or more parts, slot 4 is the current folder, so it returns without
                // reloading.
                case R.id.PathView4:
                    if (pathcount >= 4) {
                        return;
                    }
                    break;
            }
            // The shortened path is handed over, and a pending silent reload is cancelled before
            // the new listing starts.
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }

            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    /**
     * Tracks the scroll position for restoring after reloads. A visible reload detaches it in
     * onPreExecute, and onPostExecute reattaches it only after restoring the selection.
     */
    private OnScrollListener scrollEvent = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Example: first visible row 10 stores 11; the top row stores -1.
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
            DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
        }
    };

    /**
     * For D-pad selection, moves focus from the previously focused child to the selected row and
     * records that row for onKeyDown.
     */
    OnItemSelectedListener itemListOnItemSelected = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            DebugLog.log("NasFileList - onItemSelected - position: " + position);
            if (parent.getFocusedChild() != null) {
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
            mLastItemSelectedPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Row click listener handed to the adapter in single mode. The clicked view's tag must be a
     * MultiSelectViewHolder.
     */
    View.OnClickListener itemOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.log("NasFileList - itemOnClickEvent");
            itemOnClickForSingleModeProgress(v);
        }
    };

    /**
     * Row click listener handed to the adapter in multi mode, with the same tag requirement.
     */
    View.OnClickListener itemOnClickEventForMulitMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.log("NasFileList - itemOnClickEventForMulitMode");
            itemOnClickForMultiModeProgress(v);
        }
    };



	/**
	 * At most one file observer exists at a time. monitorFile replaces it, and onResume uploads
	 * through it.
	 */
	private static FileObserverListener currentFileObserverListener = null;
	LayoutInflater mInflater;
	/**
	 * Footer row under the list. It shows the folder and file counts, "more" for the next page, or
	 * a loading text.
	 */
	private TextView numberofFiles = null;
	private LinearLayout listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private LinearLayout multiMenu = null;
	private FrameLayout footerMenu = null;

	/**
	 * Builds the footer, wires the buttons, reads the start folder from the intent, starts the
	 * transfer services if needed and begins the first listing. getMimeTypes throws if the MIME
	 * table cannot be parsed, which aborts onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.log("NasFileList - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nas_file_list);

		mListView = (ListView) findViewById(R.id.MediaCenterListView);
		numberofFiles = new TextView(this);
		// 40 dp converted to pixels for the footer height.
		float mFooterHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		numberofFiles.setHeight((int) mFooterHeight);
		numberofFiles.setWidth(SystemConfig.WINDOW_WIDTH);
		numberofFiles.setGravity(Gravity.CENTER_HORIZONTAL);
		numberofFiles.setPadding(0, 5, 0, 0);
		numberofFiles.setTextColor(Color.rgb(119, 119, 119));
		numberofFiles.setTextSize(16);
		numberofFiles.setTypeface(null, Typeface.BOLD);
		numberofFiles.setOnClickListener(null);
		numberofFiles.setBackgroundResource(R.drawable.bg_nas_file_list_footerview);
		numberofFiles.setNextFocusDownId(R.id.refresh_button);
		// Added here once, as not selectable. updateFileListLayout removes and re-adds it whenever
		// its selectability changes.
		mListView.addFooterView(numberofFiles, null, false);
		mListView.setFooterDividersEnabled(false);

		listViewLayout = (LinearLayout) findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) findViewById(R.id.NoSuchTypeFileNoticeLayout);

		multiMenu = (LinearLayout) findViewById(R.id.MultiMenu);
		footerMenu = (FrameLayout) findViewById(R.id.Footer);

		((ImageView) findViewById(R.id.refresh_button)).setOnClickListener(enterRefreshEvent);
		((ImageView) findViewById(R.id.addFolderButton)).setOnClickListener(enterAddFolderEvent);
		((ImageView) findViewById(R.id.uploadButton)).setOnClickListener(enterUploadEvent);
		((ImageView) findViewById(R.id.transferStatusButton)).setOnClickListener(enterTransferStatusEvent);
		((ImageView) findViewById(R.id.MoreButton)).setOnClickListener(enterMoreMenuEvent);
		((ImageView) findViewById(R.id.Sharelink_button)).setOnClickListener(enterShareLinkListEvent);
		((ImageView) findViewById(R.id.AirplayButton)).setOnClickListener(enterAirPlayEvent);
		((ImageView) findViewById(R.id.DLNAButton)).setOnClickListener(enterDLNAEvent);
		((ImageView) findViewById(R.id.TogoboxSettings_button)).setOnClickListener(enterToGoBoxSettingsEvent);
		((ImageView) findViewById(R.id.DownloadfolderButton)).setOnClickListener(enterDownloadFolderEvent);
		((ImageView) findViewById(R.id.SettingButton)).setOnClickListener(enterSettingEvent);
		((Button) findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
		((Button) findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
		((Button) findViewById(R.id.backButton)).setOnClickListener(backEvent);
		((Button) findViewById(R.id.homeButton)).setOnClickListener(homeEvent);
		((Button) findViewById(R.id.searchButton)).setOnClickListener(searchEvent);

		((EditText) findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the filter box starts a search. A text that validateFileName rejects
				// shows a warning and returns false, so the key is not consumed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
						Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return false;
					}
					if (imm.isActive())
						imm.showSoftInput(((EditText) findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
					filter_key = ((EditText) findViewById(R.id.filter_edit)).getText().toString();
					if (!CommonFunctions.validateFileName(filter_key)) {
						MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
						return false;
					}

					FilterList = true;

					new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute(new String[] { "doListItemsInCurrentPath" });

					return true;
				}
				return false;
			}
		});

		((Button) findViewById(R.id.multiselectbutton)).setOnClickListener(pickModeEvent);
		((Button) findViewById(R.id.multi_all)).setOnClickListener(multi_allEvent);
		((Button) findViewById(R.id.button_Close)).setOnClickListener(pickModeEvent);

		// Single pick is the starting mode. The adapter does not exist yet, so only the list and
		// the toolbars are set up.
		showSingleSelectMode();
		mErrorHandlingContext = new ErrorHandlingContext();
		mInflater = LayoutInflater.from(this);

		getMimeTypes();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		resumePosition = -1;

		Intent intent = getIntent();
		String action = intent.getAction();

		// A browse-folder intent carries a complete server description and a folder path. That
		// server replaces SelServer only when the path is not empty, and mConfirmAddServer then
		// asks, after the first listing, whether to save it.
		if (action != null && action.compareTo("com.zendavel.common.intent.action.BROWSE_FOLDER") == 0) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String serverId = extras.getString("server_id");
				String serverName = extras.getString("server_name");
				String serverHost = extras.getString("server_host");
				String serverPort = extras.getString("server_port");
				String username = extras.getString("username");
				String password = extras.getString("password");
				String usessl = extras.getString("use_ssl");
				String path = extras.getString("nas_folder_path");

				Server server = new Server();
				server.setID(serverId);
				server.setName(serverName);
				server.setHost(serverHost);
				server.setPort(serverPort);
				server.setUsername(username);
				server.setPassword(password);
				server.setSSL(usessl);
				if (path != null && path.length() > 0) {
					SelServer = server;
					mLinkedCurrentFolderPath.clear();
					String[] paths = path.split("/");
					DebugLog.log("SelServer.getID(): " + SelServer.getID());
					DebugLog.log("SelServer.getHost(): " + SelServer.getHost());
					DebugLog.log("SelServer.getUsername(): " + SelServer.getUsername());
					DebugLog.log("SelServer.getSSL(): " + SelServer.getSSL());
					DebugLog.log("path: " + path);
					// Example: "/Public/photos/" adds "/Public" and "/photos". Empty parts from
					// leading, doubled or trailing slashes are skipped.
					for (int pathIndex = 0; pathIndex < paths.length; ++pathIndex) {
						if (paths[pathIndex].length() > 0) {
							DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
							mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
						}
					}
					mConfirmAddServer = true;
				}
			}
		}

		// current_folder_path appends its parts, in the same format, after anything the browse
		// intent already added.
		String path = intent.getStringExtra("current_folder_path");
		if (path != null && path.length() > 0) {
			String[] paths = path.split("/");
			for (int pathIndex = 0; pathIndex < paths.length; ++pathIndex) {
				if (paths[pathIndex].length() > 0) {
					DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
					mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
				}
			}
		}

		CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

		// Starts the services when they are not yet available. The task fetches them again in
		// doInBackground.
		mDownloadService = CommonResource.getDownloadService();
		if (mDownloadService == null)
			CommonResource.startDownloadService(this);
		mUploadService = CommonResource.getUploadService();
		if (mUploadService == null)
			CommonResource.startUploadService(this);

		// If camera detection fails, a toast is shown and mHasCamera stays false.
		try {
			mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist();
		} catch (Exception e) {
			DebugLog.log(e);
			Toast.makeText(this, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
		}

		initViewComponents();
		DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
		DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
		// Set before the listing starts, so the onResume that follows onCreate skips its own
		// reload.
		mIsOnCreateCalled = true;
		new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute(new String[] { "doListItemsInCurrentPath" });
	}

	protected void onPause() {
		super.onPause();
		DebugLog.log("onPause");
	}

	protected void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		try {
			if (!NetworkCheck.networkIsAvailable(this)) {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				return;
			}

			// The first resume right after onCreate skips the reload, since onCreate already started one
			if (!mIsOnCreateCalled) {
				BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null);
				// A silent task leaves the list and the dialogs alone until its result arrives,
				// and it always asks the server rather than the cache.
				task.mSilentMode = true;
				task.execute(new String[] { "doListItemsInCurrentPathNoCache" });
			}
			else
				mIsOnCreateCalled = false;
		} catch (NullPointerException e) {
			DebugLog.log(e);
			CommonFunctions.backToLogin(this, SelServer);
		} catch (Exception e) {
			DebugLog.log(e);
		}

		// A file opened from this screen and changed since then is uploaded back by backToSave.
		// The observer is then stopped either way, so edits made after this resume are no longer
		// watched.
		if (currentFileObserverListener != null) {
			currentFileObserverListener.backToSave(this, SelServer);
			unmonitorFile();
		}
		checkFunctionEnable();
	}

	protected void onRestart() {
		super.onRestart();
		DebugLog.log("onRestart");
	}

	protected void onDestroy() {
		super.onDestroy();
		DebugLog.log("onDestroy");
	}

	public void onLowMemory() {
		super.onLowMemory();
		DebugLog.log("onLowMemory");
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.log("onSaveInstanceState");
	}

	protected void onStart() {
		super.onStart();
		DebugLog.log("onStart");
	}

	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
	}

	/**
	 * Rebuilds currentPath from the segment list and refreshes the header, the buttons and the
	 * breadcrumbs. It runs before each visible listing and after each silent one.
	 */
	private void initViewComponents() {

		if (session != null) {
			((TextView) findViewById(R.id.header_server)).setText(session.getServerName());
			((TextView) findViewById(R.id.header_server)).setSelected(true);
		}

		// Example: ["/Public", "/a"] gives "/Public/a"; an empty list gives "/".
		String folderPath = "";
		for (String path : mLinkedCurrentFolderPath)
			folderPath += path;
		if (folderPath.equals(""))
			folderPath = "/";
		currentPath = folderPath;
		initListView();
		if (currentPath.equals("/") || currentPath.equals("")) {
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		}
		setMultiButton();
		setEnable();
		setPath();
	}

	/**
	 * Asks whether to save the server that came from a browse-folder intent. Confirming stores it
	 * under its own ID through ServerController.
	 */
	private void showConfirmAddServerDialog() {
		AlertDialog.Builder deldialog = new AlertDialog.Builder(this);
		deldialog.setTitle(R.string.appName);
		deldialog.setMessage(R.string.str_confirm_add_nas);
		deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					ServerController serverController = new ServerController(NasFileList.this);
					serverController.newServerById(SelServer.getID(), SelServer);
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		deldialog.show();
	}

	/**
	 * Used for a video when the server fails the 3.8.0 firmware check: on confirmation the file is
	 * downloaded and opened locally instead of streamed.
	 */
	private void showConfirmDownloadAndOpenDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.appName);
		dialog.setMessage(R.string.str_confirm_video_download);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					startOpenThread();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Tags the add-folder and upload buttons 1 inside a folder and 0 at the share root, where
	 * their listeners only show a warning. At the root, search is hidden and the filter bar is
	 * closed.
	 */
	private void setEnable() {
		if (mLinkedCurrentFolderPath.size() > 0) {
			((ImageView) findViewById(R.id.addFolderButton)).setImageDrawable(getResources().getDrawable(R.drawable.btn_add_folder_effect));
			((ImageView) findViewById(R.id.uploadButton)).setImageDrawable(getResources().getDrawable(R.drawable.btn_upload_effect));
			((ImageView) findViewById(R.id.addFolderButton)).setTag(1);
			((ImageView) findViewById(R.id.uploadButton)).setTag(1);
			findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.uploadButton)).setImageDrawable(getResources().getDrawable(R.drawable.btn_upload_effect));
			((ImageView) findViewById(R.id.addFolderButton)).setTag(0);
			((ImageView) findViewById(R.id.uploadButton)).setTag(0);
			findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
			setFilterLayoutEnable(false);
		}
		((EditText) findViewById(R.id.filter_edit)).setCursorVisible(true);
		checkFunctionEnable();
	}

	/**
	 * Tags the multi-select buttons with the action numbers multiEvent switches on, then hides
	 * some actions depending on the session type. Hidden buttons keep their tags.
	 */
	private void setMultiButton() {
		ImageView multiDel = (ImageView) findViewById(R.id.multiDel);
		ImageView multiCopy = (ImageView) findViewById(R.id.multiCopy);
		ImageView multiMove = (ImageView) findViewById(R.id.multiMove);
		ImageView multiDownload = (ImageView) findViewById(R.id.multiDownload);
		ImageView multiMore = (ImageView) findViewById(R.id.imageView_EditMoreButton);
		ImageView multiCompress = (ImageView) findViewById(R.id.imageView_Compress);
		ImageView multiShareLink = (ImageView) findViewById(R.id.imageView_ShareLink);
		multiDel.setTag(0);
		multiCopy.setTag(2);
		multiMove.setTag(1);
		multiDownload.setTag(3);
		multiMore.setTag(4);
		multiCompress.setTag(5);
		multiShareLink.setTag(6);
		multiDel.setOnClickListener(multiEvent);
		multiCopy.setOnClickListener(multiEvent);
		multiMove.setOnClickListener(multiEvent);
		multiDownload.setOnClickListener(multiEvent);
		multiMore.setOnClickListener(multiEvent);
		multiCompress.setOnClickListener(multiEvent);
		multiShareLink.setOnClickListener(multiEvent);

		// ToGoBox sessions never show compress or share link, and their non-admin users also lose
		// move, delete and more. Search results hide compress and share link. Other sessions show
		// each of the two according to the 4.0.0 and 4.1.0 firmware checks.
		if (session != null) {
			if (session.isToGoBox()) {
				multiCompress.setVisibility(View.GONE);
				multiShareLink.setVisibility(View.GONE);
				if (!session.isAdmin()) {
					multiMove.setVisibility(View.GONE);
					multiDel.setVisibility(View.GONE);
					multiMore.setVisibility(View.GONE);
				}
			} else if (FilterList) {
				multiCompress.setVisibility(View.GONE);
				multiShareLink.setVisibility(View.GONE);
			} else {
				if (ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
					multiCompress.setVisibility(View.VISIBLE);
				} else {
					multiCompress.setVisibility(View.GONE);
				}

				if (ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
					multiShareLink.setVisibility(View.VISIBLE);
				} else {
					multiShareLink.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the list and hides the notice layout.
	 */
	private void initListView() {
		DebugLog.log("show listview");
		if (listViewLayout != null)
			listViewLayout.setVisibility(View.VISIBLE);
		if (noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces the list with the empty-folder notice. Multi-select stays visible only while
	 * mFileList still holds items.
	 */
	private void initNoFileNoticeView() {
		DebugLog.log("show no file notice");
		listViewLayout = (LinearLayout) findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) findViewById(R.id.NoSuchTypeFileNoticeLayout);
		if (mFileList != null && mFileList.size() > 0)
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		else
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.noAll);
		if (listViewLayout != null)
			listViewLayout.setVisibility(View.INVISIBLE);
		if (noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shown when a listing returns null, for example when there is no network.
	 */
	private void initNetworkErrorNoticeView() {
		DebugLog.log("show network error notice");
		if (mFileList != null && mFileList.size() > 0)
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		else
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.str_there_was_an_error_loading_the_current_folder);
		if (listViewLayout != null)
			listViewLayout.setVisibility(View.INVISIBLE);
		if (noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Total item count of the folder, set through setTotal. It decides whether the footer offers
	 * "more".
	 */
	public static int totalItem = 0;
	
	/**
	 * Shown by onCancelled when the cancelled listing was for the folder that is still current. It
	 * uses the layouts found in onCreate.
	 */
	private void initCancelledNoticeView()
	{
		DebugLog.log("show cancelled notice");
		if(mFileList != null && mFileList.size()> 0)
		{
			((Button)findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);			
		}
		else
		{
			((Button)findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		}
		TextView noSuchTypeofFileTextView = (TextView) findViewById(R.id.NoSuchTypeofFileTextView);
		noSuchTypeofFileTextView.setText(R.string.cancel);		
		listViewLayout.setVisibility(View.INVISIBLE);
		noticeTextViewLayout.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Installs a listing: counts folders (Qsync entries included) and files, chooses the footer
	 * text, then hands the list to the adapter. For a null or empty list it only stores the list.
	 */
	private void setFileList(ArrayList<FileItem> fileList,int headerViewFolderItemCount)
	{
		int folderNumber = 0;
		int fileNumber = 0;
		mFileList = fileList;
		DebugLog.log("fileList.size() :"+(fileList != null ? fileList.size() : 0));
		if(fileList != null && fileList.size() > 0)
		{
		for(FileItem fileItem : fileList)
		{
			if(fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE))
			{
				folderNumber++;
			}
			else
			{
				fileNumber++;
			}
			
		}		
		String resutofFolderandFile = "";
		if(folderNumber>0)
		{
			// Example: 3 folders and 1 file give "3 folders, 1 file". The header count is added to
			// the number shown, but the plural is chosen from folderNumber alone.
			resutofFolderandFile = (folderNumber+headerViewFolderItemCount) + ( folderNumber > 1 ? " "+getResources().getString(R.string.folders) : " "+getResources().getString(R.string.folder) );
			if(fileNumber>0)
				resutofFolderandFile += ", " +fileNumber +  (fileNumber > 1 ? " "+getResources().getString(R.string.files) : " "+getResources().getString(R.string.file)) ;			
		}
		else if(fileNumber > 0)
			resutofFolderandFile =  fileNumber+  (fileNumber > 1 ? " "+getResources().getString(R.string.files) : " "+getResources().getString(R.string.file)) ;
		// Example: with totalItem 1200, showCount 500 and cacheCount 500, neither the first
		// condition nor totalItem <= showCount holds, so the footer shows "more". With totalItem
		// 300 and cacheCount 300, it shows the counts.
		boolean tag =false;
		boolean footerViewSelectable = false;
		// When everything is already loaded, the footer shows the item count; otherwise it offers "more".
		if(((cacheCount==totalItem || showCount>totalItem) && cacheCount!=0))
		{
			numberofFiles.setText(resutofFolderandFile);
			numberofFiles.setOnClickListener(null);
		}
		else if(!tag)
		{
			if(totalItem<=showCount)
			{			
				numberofFiles.setText(resutofFolderandFile);
				numberofFiles.setOnClickListener(null);
			}	
			else
			{		
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
			footerViewSelectable = true;
			}
		}
		else
		{
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
			footerViewSelectable = true;
		}
		numberofFiles.setPadding(0, 10, 0, 0);
		// Fast scroll and the context menu listener are set again on every install.
		mListView.setLongClickable(false);
		mListView.setFastScrollEnabled(true);
		mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		
		DebugLog.log("NasFileList - files: " + resutofFolderandFile);
		updateFileListLayout(footerViewSelectable);
		}
	}
/**
 * Creates the adapter on first use and refills it after that, then re-adds the footer with the
 * requested selectability. Called from any thread other than the main one, it does nothing.
 */
private void updateFileListLayout(boolean footerViewSelectable )
{
	if(Looper.myLooper() == Looper.getMainLooper())
	{
	if(mFileListAdapter==null)
	{
		mFileListAdapter= new MultiSelectAdapter(this, SelServer,session,mFileList, R.layout.listview_item,
				new String[] { "ItemImage", "ItemTitle", "ItemText" , "ItemSize", "listImage"},
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemText , R.id.ItemSize, R.id.listImage}, currentPickMode.ordinal());
	}
		else
	{
		mFileListAdapter.updateSessionInfo(session);
		mFileListAdapter.setData(mFileList);
		mFileListAdapter.notifyDataSetChanged();
	}
	mFileListAdapter.setQsyncFolderOnclickListener(QsyncFolderClickEvent);
	mFileListAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
	mFileListAdapter.setOnClickListener(itemOnClickEvent);
	// setAdapter runs on every install; because a footer is present, ListView wraps the adapter in
	// a HeaderViewListAdapter again.
	mListView.setAdapter(mFileListAdapter);
	// Removing and re-adding the footer is how its selectable flag is changed.
	if(numberofFiles != null)
		mListView.removeFooterView(numberofFiles);	
	if(footerViewSelectable)
		mListView.addFooterView(numberofFiles, null, true);
	else
		mListView.addFooterView(numberofFiles, null, false);
	}
}
	
/**
 * Runs the chosen context menu item on the long-pressed row. The row's folder is its search path
 * for search results and the current folder otherwise. Returns false without a network or for an
 * unknown id.
 */
@Override
public boolean onContextItemSelected(final MenuItem item) {
	if(!NetworkCheck.networkIsAvailable(this))
	{
		Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
		return false;
	}
	// menuInfo.position indexes mFileList directly. The menu listener built a menu only when that
	// position was inside the list.
	final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	final FileItem serverFile = mFileList.get(menuInfo.position);
	int itemItemID = item.getItemId(); 
	
	final String path = (serverFile.getSearchPath() == null ) ? CommonResource.getCurrentFolderPath() : serverFile.getSearchPath();
	refreshFlag = true;
	
	switch (itemItemID) {
	// Delete goes through AsyncMultiDeleteTask with one-element lists, after a confirmation.
	case 0:
		// Delete
		final String delPath = path;
		
		AlertDialog.Builder deldialog = new AlertDialog.Builder(this);
		deldialog.setTitle(R.string.delete);
		deldialog.setMessage(R.string.areYouSure);
		
		deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					refreshFlag = true;
					ArrayList<String> files = new ArrayList<String>();
					files.add(serverFile.getName());
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(delPath);
					(new AsyncMultiDeleteTask(files,paths)).execute();
				}catch(Exception e){
					
					DebugLog.log(e);
				}
			}
		});
		
		deldialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		deldialog.show();
		break;
	// Rename: the dialog's soft keyboard is forced visible when the text field gets focus.
	case 3:
		// Rename
		final String renamePath = path; 
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		final EditText et = new EditText(this);
		et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		et.setSingleLine();
		et.setText(serverFile.getName());
		builder1.setTitle(R.string.rename).setView(et)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
								if(!CommonFunctions.validateFileName(et.getText().toString())){
									MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
									return;
								}
								// Before renaming, the folder's cached listing is dropped: it is
								// stored under the URL-encoded path inside the cache directory,
								// e.g. "/Public/a b" becomes "%2FPublic%2Fa+b". If encoding fails,
								// the error is logged and the rename still goes ahead.
								CacheParse.deleteCache(NasFileList.this.getCacheDir() + "/" + URLEncoder.encode(renamePath ,"UTF-8"));
								 
								}catch(UnsupportedEncodingException e){
									DebugLog.log(e); 
								}
								refreshFlag = true;
								Bundle bundle  = new Bundle();
								bundle.putString("renamePath", renamePath);
								bundle.putString("renameOldFile", serverFile.getName());
								bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
								// doRenamePath waits 3 seconds after the request before listing
								// the folder again.
								BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(),bundle);
								newBackgroundTask.execute( "doRenamePath");
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}); 
		final AlertDialog renameDialog = builder1.create();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() { 

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus)
				renameDialog.getWindow().setSoftInputMode(  
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
				
			}  
		});
		renameDialog.show(); 
		
		
		break;
	// Item 1, added under the copy label, opens the folder selector with function 1 for this one
	// file.
	case 1:
		// Upload
		Intent intent1 = new Intent();
		intent1.setClass(this, UploadFolderSelector.class);
		intent1.putExtra("server", SelServer);		
		intent1.putExtra("function", 1).putExtra("filename", serverFile.getName()).putExtra("filepath", path);				
		startActivity(intent1);
		break;
	// Item 2, added under the move label, opens the folder selector with function 2.
	case 2:
		// Copy
		Intent intent2 = new Intent();
		intent2.setClass(this, UploadFolderSelector.class);
		intent2.putExtra("server", SelServer);
		intent2.putExtra("function", 2).putExtra("filename", serverFile.getName()).putExtra("filepath", path);
		startActivity(intent2);
		break;
	// Download runs only when CommonResource.checkFile returns false. The item gets a target
	// folder (its search path, if any) and a destination of the download path plus the server
	// name, and then the download center opens.
	case 6:		
		// Download
		if(!CommonResource.checkFile(this, serverFile) )
		{
			String targetPath  = new String(CommonResource.getCurrentFolderPath());
			if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length()> 0)
				 targetPath = serverFile.getSearchPath();
			serverFile.setTargetPath(targetPath);
			serverFile.setDownloadDestPath(SystemConfig.getDownloadPath(this)+session.getServerName()+"/");
			if(mDownloadService != null)
				mDownloadService.addDownloadItem(SelServer, serverFile,path,true);
			
			Intent intent = new Intent();
			intent.setClass(this, DownloadCenter.class);	
			startActivity(intent);
		}
		break;
	// Compress: the zip name is the file name without its last extension, e.g. "a.tar.gz" gives
	// "a.tar", and the full file name is the only content.
	case 7:
		// Zip
		if( serverFile != null){			
		    String zipFileName = serverFile.getName();
		    
			if(zipFileName != null)
			{
			String fullFileName = zipFileName;
			ArrayList<String> tmpZipContentFileItemList = new ArrayList<String> ();
			tmpZipContentFileItemList.add(fullFileName);
			
			if(zipFileName.contains(".")){
				zipFileName = zipFileName.substring(0, zipFileName.lastIndexOf("."));
			}
			
			Intent intent = new Intent();
			intent.setClass(this, ZipSettingsActivity.class);			
			
			Bundle bundleZipFileInfo = new Bundle();
			bundleZipFileInfo.putString("zip_file_path", CommonResource.getCurrentFolderPath());
			bundleZipFileInfo.putString("zip_file_name", zipFileName);
			bundleZipFileInfo.putStringArrayList("zip_content_item_list", tmpZipContentFileItemList);
			
			intent.putExtras(bundleZipFileInfo);
			
			intent.putExtra("server", SelServer);
			
			startActivity(intent);
			}
		}
		break;
	// Extract into the current folder. The archive's full path is the current folder plus "/" plus
	// the name, even for search results.
	case 8:
		// Unzip
		if( serverFile != null){
			DebugLog.log("serverFile.getPath(): " + serverFile.getPath());
			DebugLog.log("serverFile.getName(): " + serverFile.getName());
			
			DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
			
			ArrayList<String> tmpUnzipContentFileItemList = new ArrayList<String> ();
			tmpUnzipContentFileItemList.add(serverFile.getName());
			
			Intent intent = new Intent();
			intent.setClass(this, UnzipSettingsActivity.class);
			Bundle bundleUnzipFileInfo = new Bundle();
			bundleUnzipFileInfo.putString("unzip_file_dest_path", CommonResource.getCurrentFolderPath());
			bundleUnzipFileInfo.putString("unzip_file_full_path_name", CommonResource.getCurrentFolderPath() + "/" + serverFile.getName());			
			bundleUnzipFileInfo.putStringArrayList("unzip_content_item_list", tmpUnzipContentFileItemList);
			
			intent.putExtras(bundleUnzipFileInfo);
			intent.putExtra("server", SelServer);
			startActivity(intent);
		}
		break;
	// Share link passes the row's bitmap from the adapter through a static setter before the
	// settings screen starts.
	case 9:
		// Share link
		if(serverFile != null)
		{
			Intent intent = ShareLinkSettingEx.createIntent(this, SelServer, path, serverFile);	
			ShareLinkSettingEx.setFileImageBitmap(mFileListAdapter.getBitmapAt(menuInfo.position));
			startActivity(intent);
		}
		break;
	default:
		return false;
	}
	return true;
}

	/**
	 * Options items 1 and 2 open the local folder browser and the global settings. The superclass
	 * result is returned in every case.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
           switch (item.getItemId()) {	

           
           case 1: 	
        	   Intent i1 = new Intent();
        	   i1.setClass(this, FileManagerActivity.class);
        	   i1.putExtra("server", SelServer); 
        	   i1.putExtra("limit", GlobalSettings.getFolderSize(this, 0)).putExtra("header", getResources().getString(R.string.localFolder)).putExtra("MODE", 1);
        	   startActivity(i1); 
           break;
           
           case 2:

        	   Intent i2 = new Intent();
        	   i2.setClass(this, GlobalSettings.class);
        	   i2.putExtra("server", SelServer);
        	   startActivity(i2);
           break;
           
           
           }

           return super.onOptionsItemSelected(item);
    }  

	/**
	 * Target file of the last camera capture. It is static so onActivityResult can read it back.
	 */
	public static Uri outputFileUri = null;

	/**
	 * Mirrors the upper menu's visibility; it starts as View.GONE, whose value is 8.
	 */
	private int showUpperMenu = 8;
		
	/**
	 * Back first leaves multi pick; otherwise it goes up one folder, or finishes at the root. The
	 * D-pad keys move focus between the toolbars, the breadcrumbs and the list. Returns true for
	 * handled keys and false after finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;		
		// Back key: leave multi-pick mode or go up one folder, finishing at the top level
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A pending silent reload is cancelled first, whatever back does next.
			if (mBackgroundTask != null) {
				mBackgroundTask.cancel(true);
				mBackgroundTask = null;
			}
			if (currentPickMode == PickMode.MODE_MULTI_PICK) {
				resetToSinglePickMode();
			}
			else {
				resumePosition = -1;
				mLastItemSelectedPosition = 0;
				// Inside a folder, the mode is reset to single pick before leaving it.
				if (!currentPath.equals("/") && !currentPath.equals("")) {
					resetToSinglePickMode();
				}
				// Example: ["/Public", "/a"] drops "/a" and lists "/Public"; an empty list
				// finishes the activity.
				if (mLinkedCurrentFolderPath.size() > 0) {
					mLinkedCurrentFolderPath.removeLast();
					CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
					if (mBackgroundTask != null) {
						mBackgroundTask.cancel(true);
						mBackgroundTask = null;
					}
					new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null)
							.execute("doListItemsInCurrentPath");
				}
				else {
					finish();
					result = false;
				}
			}
			return result;
		}
		switch(keyCode) {
	    // Up from the search bar jumps to the back button. Up from a toolbar button puts the list
	    // selection back on the last highlighted row, and the superclass still handles the key
	    // afterwards.
	    case KeyEvent.KEYCODE_DPAD_UP:
	    	if(findViewById(R.id.filter_edit).isFocused()
	    			||findViewById(R.id.button_SearchCancel).isFocused()
	    			||findViewById(R.id.filter_button).isFocused()){
	    		findViewById(R.id.backButton).requestFocus();
	    		return result;
	    	}
	    	else if (findViewById(R.id.MultiMenu).getVisibility() == View.VISIBLE)
			{
				DebugLog.log("NasFileList - 6666666");
				if(findViewById(R.id.UpperLayout).getVisibility() == View.VISIBLE)
				{
					DebugLog.log("NasFileList - 8888");
					if (findViewById(R.id.multiDel).isFocused()|| findViewById(R.id.imageView_Compress).isFocused()
					|| findViewById(R.id.imageView_ShareLink).isFocused())
					{
						DebugLog.log("NasFileList - 11111111111111");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
				else
				{
					DebugLog.log("NasFileList - 7777777");
					if (findViewById(R.id.multiCopy).isFocused() || findViewById(R.id.multiDownload).isFocused()
							|| findViewById(R.id.multiMove).isFocused() || findViewById(R.id.imageView_EditMoreButton).isFocused())
					{	
						DebugLog.log("NasFileList - 222222222222222");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
			}
			else
			{
				DebugLog.log("NasFileList - 3333333333333");
				if (findViewById(R.id.UpperLayout).getVisibility() == View.VISIBLE)
				{
					if (findViewById(R.id.Sharelink_button).isFocused() || findViewById(R.id.AirplayButton).isFocused()
							|| findViewById(R.id.DLNAButton).isFocused() || findViewById(R.id.DownloadfolderButton).isFocused()
							|| findViewById(R.id.TogoboxSettings_button).isFocused() || findViewById(R.id.SettingButton).isFocused()) 
					{
						DebugLog.log("NasFileList - 4444444444444");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
				else
				{
					if (findViewById(R.id.refresh_button).isFocused() || findViewById(R.id.addFolderButton).isFocused()
							|| findViewById(R.id.uploadButton).isFocused() || findViewById(R.id.transferStatusButton).isFocused()
							|| findViewById(R.id.MoreButton).isFocused()) 
					{
						DebugLog.log("NasFileList - 555555555555555");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
			}
	    	result = super.onKeyDown(keyCode, event);
	        break;
	    // Down from the top bar goes to the search field when the bar is open, and otherwise to
	    // the rightmost visible breadcrumb. Down from a breadcrumb selects the last highlighted
	    // row.
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	    	if ( findViewById(R.id.backButton).isFocused() || findViewById(R.id.homeButton).isFocused() 
	    			|| findViewById(R.id.searchButton).isFocused() || findViewById(R.id.multiselectbutton).isFocused() || findViewById(R.id.multi_all).isFocused() 
	    			|| findViewById(R.id.button_Close).isFocused() || findViewById(R.id.filter_edit).isFocused()
	    			|| findViewById(R.id.button_SearchCancel).isFocused() || findViewById(R.id.filter_button).isFocused())
	    	{
	    		if (findViewById(R.id.filterLayout).getVisibility() != View.GONE &&
	    				!findViewById(R.id.filter_edit).isFocused() &&
	    				!findViewById(R.id.button_SearchCancel).isFocused() &&
	    				!findViewById(R.id.filter_button).isFocused())
	    		{
	    			findViewById(R.id.filter_edit).requestFocus();
	    		}
	    		else
	    		{
		    		if (findViewById(R.id.PathView4).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView4).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView3).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView3).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView2).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView2).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView1).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView1).requestFocus();
		    		}
	    		}
	    	}
	    	else
	    	{
		    	if (findViewById(R.id.PathView1).isFocused() || findViewById(R.id.PathView2).isFocused()
		    			|| findViewById(R.id.PathView3).isFocused() || findViewById(R.id.PathView4).isFocused())		    	
		    		mListView.setSelection(mLastItemSelectedPosition);
		    	result = super.onKeyDown(keyCode, event);
	    	}
	    	break;
	    // Left wraps from back (or home, when back is gone) to refresh, and from refresh to share
	    // link while the upper menu is hidden.
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	    	if (findViewById(R.id.backButton).isFocused() || (findViewById(R.id.homeButton).isFocused() && findViewById(R.id.backButton).getVisibility()==View.GONE))
	    		findViewById(R.id.refresh_button).requestFocus();
	    	else if(findViewById(R.id.refresh_button).isFocused() && findViewById(R.id.UpperLayout).getVisibility() == View.GONE)
	    		findViewById(R.id.Sharelink_button).requestFocus();
	    	else
	    		result = super.onKeyDown(keyCode, event);
	        break;
	    // Right from the pick buttons goes to the rightmost visible breadcrumb. Right from More
	    // goes to back, and from Settings to More.
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	if (findViewById(R.id.multiselectbutton).isFocused() || findViewById(R.id.button_Close).isFocused())
	    	{   
	    		if (findViewById(R.id.PathView4).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView4).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView3).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView3).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView2).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView2).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView1).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView1).requestFocus();
	    		}
	    	}
	    	else
	    	{
		    	if (findViewById(R.id.MoreButton).isFocused())
		    		findViewById(R.id.backButton).requestFocus();
		    	else if (findViewById(R.id.SettingButton).isFocused())
			    	findViewById(R.id.MoreButton).requestFocus();
		    	else
		    		result = super.onKeyDown(keyCode, event);
	    	}
	        break;
	    default:
	    	result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Upload sources: photo gallery, camera, video camera, download folder and SD card. The camera
	 * choices write to a file from FileUploadController and come back through onActivityResult
	 * with request code 1 or 2.
	 */
	private void showUploadOptionMenu() {
		final String[] items = new String[5];
		items[0] = getResources().getString(R.string.select_dialog_upload_photo);
		items[1] = getResources().getString(R.string.select_dialog_upload_camera);
		items[2] = getResources().getString(R.string.select_dialog_upload_video_camera);
		items[3] = getResources().getString(R.string.str_from_the_download_folder);
		items[4] = getResources().getString(R.string.str_from_the_sd_card);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				// Each choice needs a precondition: external storage for the gallery, a detected
				// camera for capture. Otherwise it shows a warning instead.
				switch (item){
					case 0:
						if(CommonResource.isExternalStorageExist())
	    				{
	    					Intent intent = new Intent();
	    					intent.setClass(NasFileList.this, PhotoGallery.class); 
	    					intent.putExtra("server", SelServer);
	    					startActivity(intent);
	    				}
	    				else
	    				{
	    					new AlertDialog.Builder(NasFileList.this)
	    					.setCancelable(false)
	    					.setTitle(R.string.warning)
	    					.setMessage(R.string.noExternalStorageMounted)
	    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							dialog.dismiss();
	    						}			    			
	    					})
	    					.create().show();
	    				}	
						break;
					case 1:
						// outputFileUri is set before the intent starts, so the result handler
						// knows which file was written.
						if (mHasCamera) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session, NasFileList.this));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent, 1);
						}
						else {
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.no_camera_device)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create().show();
						}
						break;
					case 2:
						if (mHasCamera) {
							Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, NasFileList.this));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent, 2);
						}
						else {
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.no_camera_device)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create().show();
						}

						break;
					case 3:
						Intent intent2 = new Intent();
						intent2.setClass(NasFileList.this, FileManagerActivity.class);
						intent2.putExtra("server", SelServer);
						intent2.putExtra("MODE", 0);
						startActivity(intent2);
						break;
					// SD card browsing opens in mode 4 with the selected server.
					case 4:
						Intent intent3 = new Intent();
						intent3.setClass(NasFileList.this, SdCardManagerActivity.class);
						intent3.putExtra("MODE", 4);
						intent3.putExtra("server", SelServer);
						startActivity(intent3);  
				}
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}

	/**
	 * The first three Airplay choices filter mFileList by type and show a warning when nothing
	 * matches. The control choice passes an empty list, and the web choice opens a page on the
	 * session's host using the session's scheme prefix.
	 */
	private void showAirplayOptionMenu() {
		final String[] items = new String[5];
		items[0] = getResources().getString(R.string.str_dialog_photo_file);
		items[1] = getResources().getString(R.string.str_dialog_audio_file);
		items[2] = getResources().getString(R.string.str_dialog_video_file);
		items[3] = getResources().getString(R.string.str_dialog_airplay_control);
		items[4] = getResources().getString(R.string.str_dialog_airplay_web);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setTitle(getString(R.string.str_dialog_title_airplay));
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				ArrayList<FileItem> fileList = new ArrayList<FileItem>();
				Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "Airplay");
				multiMediaIntent.putExtras(bundle);
				multiMediaIntent.putExtra("server", SelServer);
				switch (item){
					case 0:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);				
						if (fileList.size() > 0)
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);					
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 1:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 2:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 3:
						MultiMediaDeviceActivity.setFileList(fileList);
						startActivity(multiMediaIntent);
						break;		
					case 4:
						Uri uri = Uri.parse(session.getSSL()+session.getServerHost() + "/airplay/web/pc/login.pc.php");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						break;				
				}
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}

	/**
	 * DLNA version of the media chooser, with the same type filtering and an empty list for the
	 * control choice.
	 */
	private void showDLNAOptionMenu() {
		final String[] items = new String[4];
		items[0] = getResources().getString(R.string.str_dialog_photo_file);
		items[1] = getResources().getString(R.string.str_dialog_audio_file);
		items[2] = getResources().getString(R.string.str_dialog_video_file);
		items[3] = getResources().getString(R.string.str_dialog_dlna_control);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				ArrayList<FileItem> fileList = new ArrayList<FileItem>();
				Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "DLNA");
				multiMediaIntent.putExtras(bundle);
				multiMediaIntent.putExtra("server", SelServer);
				switch (item){
					case 0:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);				
						if (fileList.size() > 0)
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);					
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 1:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 2:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;	
					case 3:
						MultiMediaDeviceActivity.setFileList(fileList);
						startActivity(multiMediaIntent);
						break;
				}
				dialogInterface.dismiss();
			}
		});
		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}
	
	/**
	 * Sets the upper menu's visibility and remembers it for updateUpperMenuStatus.
	 */
	public void ShowHideUpperMene(int nMenuStatus) {
		((FrameLayout) findViewById(R.id.UpperLayout)).setVisibility(nMenuStatus);
		showUpperMenu = nMenuStatus;
	}	

	private TextView currentPathTitle = null;
	
	
	/**
	 * Switches the toolbars to multi-select and clears every selection flag, so the counter starts
	 * at 0.
	 */
	private void showMultiSelectMode(){
		
		if (mListView == null){
			mListView = (ListView) findViewById(R.id.MediaCenterListView);	
		}
		
		listViewForMultiParameterSetting();
		
		footerMenu.setVisibility(View.GONE);
		multiMenu.setVisibility(View.VISIBLE);		
	
		//add for multiselect modify the footer menu		
		((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);	
		((Button)findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);

		
		setFilterLayoutEnable(false);

		((Button)findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);		
		((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.INVISIBLE);

		((Button)findViewById(R.id.button_Close)).setVisibility(Button.VISIBLE);
		int selectCount = 0;
		if (mFileListAdapter!=null) {
			int count = mFileListAdapter.getCount();
			for (int i=0;i<count;i++) {
				mFileListAdapter.isSelected.put(i, false);
			}
		}
		((TextView)findViewById(R.id.selectCount)).setText(selectCount+"");				
		ShowHideUpperMene(View.GONE);

		((FrameLayout)findViewById(R.id.Upper)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);

	}

	/**
	 * Single mode: single choice, long clicks for the context menu, and the single-mode row
	 * listener. The scroll listener is detached here and reattached by onPostExecute.
	 */
	private void listViewForSingleParameterSetting() {
		mListView.setLongClickable(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(singleEvent);			
		mListView.setOnItemSelectedListener(itemListOnItemSelected);
			
		mListView.setItemsCanFocus(true);	
		mListView.setOnScrollListener(null);
		
		if (mFileListAdapter != null ){
			mFileListAdapter.setOnClickListener(itemOnClickEvent);
			mFileListAdapter.setItemLongClickable(true);
		}
	}

	/**
	 * Multi mode: multiple choice, no long clicks, and row clicks toggle check boxes.
	 */
	private void listViewForMultiParameterSetting() {
		mListView.setLongClickable(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);			
		mListView.setOnItemSelectedListener(itemListOnItemSelected);
			
		mListView.setItemsCanFocus(true);	
		mListView.setOnScrollListener(null);
		if (mFileListAdapter != null ){
			mFileListAdapter.setOnClickListener(itemOnClickEventForMulitMode);
			mFileListAdapter.setItemLongClickable(false);
		}
	}

	/**
	 * Restores the single-mode toolbars. Search and multi-select are shown only inside a folder,
	 * and search never for ToGoBox sessions. Errors are logged, not thrown.
	 */
	private void showSingleSelectMode() {


		try{
			if (mListView == null){
				mListView = (ListView) findViewById(R.id.MediaCenterListView);
			}
		
			listViewForSingleParameterSetting();
			multiMenu.setVisibility(View.GONE);
			footerMenu.setVisibility(View.VISIBLE);		
				

			
			((Button)findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);	
			((Button)findViewById(R.id.multi_all)).setVisibility(Button.INVISIBLE);
		
			
			if (!currentPath.equals("/") && !currentPath.equals("")) 
			{
				
				((Button)findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.VISIBLE);
			} else {
				((Button)findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
				((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.INVISIBLE);
			}
			
	
			
			((Button)findViewById(R.id.button_Close)).setVisibility(Button.INVISIBLE);
			
			ShowHideUpperMene(View.GONE);
			((FrameLayout)findViewById(R.id.Upper)).setVisibility(View.VISIBLE);
			((FrameLayout)findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);
			
			

			if (session != null && session.isToGoBox()) {
				findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		
	}
	
	/**
	 * Resets to single pick only when the adapter can be reached through the list's
	 * HeaderViewListAdapter wrapper. With an empty list the mode is left as it is.
	 */
	private void resetToSinglePickMode(){
		if ((mListView != null) && (mFileList != null) && (mFileList.size()>=1)) {
			HeaderViewListAdapter listAdapter =
				(HeaderViewListAdapter) mListView.getAdapter();
			if (listAdapter != null) {
				MultiSelectAdapter adapter =
					(MultiSelectAdapter) listAdapter.getWrappedAdapter();
				if (adapter != null) {
					currentPickMode = PickMode.MODE_SINGLE_PICK;
					showSingleSelectMode();
					try{
						adapter.setMode(currentPickMode.ordinal());
						adapter.notifyDataSetChanged();
					}catch(Exception e){
						DebugLog.log(e);
					}
				}
			}
		}
	}
	

	
	
	/**
	 * Shows or hides the search bar, and the soft keyboard together with it.
	 */
	private void setFilterLayoutEnable(boolean value){
		if (value == false){
			((RelativeLayout) findViewById(R.id.filterLayout)).setVisibility(View.GONE);
			if (imm.isActive()) {
		 		imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.filter_edit)).getWindowToken(), 0); //強制隱藏鍵盤
		 	}
		}else {
			((RelativeLayout) findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
			if (imm.isActive()) {
					imm.showSoftInput(((EditText)findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
		 	}
		}
		
	}
	

	

	

	
	/**
	 * Flips between VISIBLE and GONE; any other stored value becomes VISIBLE.
	 */
	private void updateUpperMenuStatus() {

		if (showUpperMenu==View.VISIBLE) {
			showUpperMenu = View.GONE;
		}else {
			showUpperMenu = View.VISIBLE;
		}
		
		ShowHideUpperMene(showUpperMenu);
	}

	/**
	 * Shows the reading dialog for currentFile and starts openThread. downloadFlag must be set
	 * before the thread runs, because the thread downloads only while it is true.
	 */
	private void startOpenThread() {
		fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
		fileName.setText(currentFile.getName());
		progress.setProgress(0);
		dialog.show();
		downloadFlag = true;
		ListController.isloading = true;
		// A Java thread can be started only once; each tap builds a new openThread before this
		// runs.
		if(openThread != null)
			openThread.start();
	}
	private TextView fileName;
	private ImageView fileIcon;
	int temp;

	/**
	 * Copies the download progress into the bar and schedules itself again in 300 ms while
	 * downloadFlag is set.
	 */
	private void updateProgress() {
		temp = ListController.getProgress();

		progress.setProgress(temp);
		if (downloadFlag)
			progressHandler.postDelayed(update_progress, 300);
	}

	/**
	 * Parses res/xml/mimetypes into mMimeTypes. Parse and read errors are rethrown as
	 * RuntimeException.
	 */
	private void getMimeTypes() {
		final MimeTypeParser mtp = new MimeTypeParser();

		final XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);

		} catch (final XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (final IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}

	/**
	 * Static setter for the folder's total item count, read by setFileList and the "more" task.
	 */
	public static void setTotal(int total) {
		totalItem = total;
	}


	/**
	 * Static setter for the count that setFileList compares with totalItem.
	 */
	public static void setCacheCount(int show) {
		cacheCount = show;
	}

	public static int getCacheCount() {
		return cacheCount;
	}


	/**
	 * Fills the four breadcrumb slots: the title slot plus up to three further parts, showing only
	 * the last four parts of deep paths. Click listeners are attached whenever the split yields
	 * any part.
	 */
	private void setPath() {
		currentPathTitle = (TextView) findViewById(R.id.CurrentPath);
		TextView path2 = (TextView) findViewById(R.id.CurrentPath2);
		TextView path3 = (TextView) findViewById(R.id.CurrentPath3);
		TextView path4 = (TextView) findViewById(R.id.CurrentPath4);

		String tempCurrentPath = new String(currentPath);
		
		if (mQsyncFolderPath.length()>0) {
			if (tempCurrentPath.startsWith(mQsyncFolderPath)) {
				tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath,"/Qsync");
			}
		}
			


		// The first part equal to "qsync", ignoring case, is shown as "Qsync".
		final String[] paths = tempCurrentPath.split("/");

		DebugLog.log("tempCurrentPath = "+ tempCurrentPath);
		
		for (int i = 0; i < paths.length; i++) {
			String tmpStr = paths[i]; 
			tmpStr = tmpStr.toLowerCase();
			if (tmpStr.equals("qsync")) {
				paths[i] = "Qsync";
				break;
			}
		}
		

		// For "/" the split yields nothing, so only the title "/" is shown.
		if (paths.length == 0){
			currentPathTitle.setText("/");
			path2.setVisibility(View.INVISIBLE);
			path3.setVisibility(View.INVISIBLE);
			path4.setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
			
		}else{
			currentPathTitle.setText("/");
			// Example: "/Public" splits into ["", "Public"] (length 2) and shows "/" then
			// "Public". A length of 1 only comes from an empty path.
			switch (paths.length) {
				case 1:
					path2.setVisibility(View.INVISIBLE);
					path3.setVisibility(View.INVISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					break;
				case 2:
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.INVISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					path2.setText(paths[1]);
					break;
				case 3:
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.VISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					path2.setText(paths[1]);
					path3.setText(paths[2]);
					break;
				default: // show only the last four path segments
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.VISIBLE);
					path4.setVisibility(View.VISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.VISIBLE);
					{
						// Example: "/A/B/C/D" gives the title "A" and the slots "B", "C", "D".
						// "/A/B/C" (length 4) has an empty first part, so the title is "/".
						if (paths[paths.length - 4].equals("")) {
							currentPathTitle.setText("/");
						} else {
							currentPathTitle.setText(paths[paths.length - 4]);
						}


						path2.setText(paths[paths.length - 3]);
						path3.setText(paths[paths.length - 2]);
						path4.setText(paths[paths.length - 1]);
						
					}
					
					
					break;
			}
			// The listeners are set in every non-empty case; pathEvent works out what each slot
			// means from the same part count.
			final ImageView NasNamePath = (ImageView)findViewById(R.id.PathView1);
			NasNamePath.setOnClickListener(pathEvent);
			final ImageView Path1Path = (ImageView)findViewById(R.id.PathView2);
			Path1Path.setOnClickListener(pathEvent);
			final ImageView Path2Path = (ImageView)findViewById(R.id.PathView3);
			Path2Path.setOnClickListener(pathEvent);
			final ImageView CurrentPath = (ImageView)findViewById(R.id.PathView4);
			CurrentPath.setOnClickListener(pathEvent);
		}
	}

	/**
	 * Camera results: a written file is queued for upload to the current folder and the upload
	 * service is started. For QGenie servers the same camera opens again at once for another
	 * capture; for others the upload center opens. Any failure other than a user cancel shows an
	 * upload-failed toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
		case 2:
			if (resultCode == RESULT_OK) {
                // outputFileUri is static and was set when the capture started.
                File tmp = new File(outputFileUri.getPath());
                DebugLog.log("tmpFileExist: "+tmp.exists());
                if (tmp.exists()&&mUploadService!=null) {
                	FileItem item = FileItem.convertToMediaFileItem(outputFileUri.getPath());
                	mUploadService.addUploadItem(SelServer,item,CommonResource.getCurrentFolderPath(),true);
					Intent intent = new Intent();
					intent.setClass(this, UploadService.class);
					intent.putExtra("server",SelServer);
					startService(intent);
					if (!SelServer.isQGenie()){
						Intent intent1 = new Intent();
						intent1.setClass(this, UploadCenter.class);
						startActivity(intent1);
					}else{
						if (requestCode == 1){
							Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session, this));
							intent2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent2, 1);
						}else if (requestCode == 2){
							Intent intent3 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, this));
							intent3.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent3, 2);
						}
					}
                }else{
                	Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
			} else {
				if (resultCode != RESULT_CANCELED){
					Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
				}
			}
			break;
        }
	}
	
	/**
	 * Streams an audio file in another app: func=download in the file's URL is replaced with
	 * func=get_viewer, and the result is stored as its HTTP path.
	 */
	private void streamingAudioWithOtherApps() {
		if(currentFile != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
			currentFile.setHttpPath(pathUrl);
			Uri data = Uri.parse(currentFile.getHttpPath());
			
					ConfigDebugToast.show(NasFileList.this, "http Link: " +currentFile.getHttpPath(), Toast.LENGTH_LONG);
					
					DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
					DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());
					
					String type = mMimeTypes.getMimeType(currentFile.getName());
					intent.setDataAndType(data, type);
					startActivity(intent);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Dialog dialog = null;
		switch(id) {   
        case 0:   
        	View contentview = inflater.inflate(R.layout.widget_sharelink_dialog, null);
        	((EditText) contentview.findViewById(R.id.editText_SharelinkInput)).setInputType(InputType.TYPE_CLASS_TEXT);
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setCancelable(false)
        			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					EditText editTextShareLinkInput = (EditText) ((AlertDialog) dialog).findViewById(R.id.editText_SharelinkInput);
        					NativeVideoPlayerActivity.setShareLink(editTextShareLinkInput.getText().toString());
        					
        					// Empty input is stored, but nothing is opened.
        					if(editTextShareLinkInput.getText().length() > 0) {
        						if(CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
        						    stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
        						 }
        						
        						Intent intent = new Intent(Intent.ACTION_VIEW);
        						Uri data = Uri.parse(editTextShareLinkInput.getText().toString());
        						String type = "video/*"; 
        						intent.setDataAndType(data, type);
        						
        						ConfigDebugToast.show(NasFileList.this, "share Link: " +editTextShareLinkInput.getText().toString(), Toast.LENGTH_LONG);
        						
        						startActivity(intent);
        					}
        				}
        			})
        			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			}).setView(contentview);
        	dialog = builder.create();
        	dialog.setTitle(R.string.str_input_sharelink);
        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		default:
			break;           
		}   
		return dialog; 
	}

	/**
	 * Replaces any previous observer, so only one local file is watched at a time.
	 */
	public static void monitorFile(String nasPath, String localFile) {
		unmonitorFile();
		currentFileObserverListener = new FileObserverListener(nasPath, localFile);
		currentFileObserverListener.startWatching();
	}
	
	/**
	 * Does nothing when no file is being watched.
	 */
	public static void unmonitorFile() {
		if (currentFileObserverListener != null) {
			currentFileObserverListener.stopWatching();
			currentFileObserverListener = null;
		}
	}

	/**
	 * ToGoBox sessions hide search. When the box is not charging and its battery value is 7 or
	 * less, move, copy, delete and upload are disabled; otherwise they are enabled again.
	 */
	private void checkFunctionEnable(){
		if (session != null && session.isToGoBox()) {
			findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
			boolean disableFunctions = false;
			Server serverQGenie = session.getServer();
			if (serverQGenie != null){
				if (!serverQGenie.isCharging() && serverQGenie.getBattery() <= 7){
					disableFunctions = true;
				}
			}
			if (disableFunctions){
				((ImageView) findViewById(R.id.multiMove)).setEnabled(false);
				((ImageView) findViewById(R.id.multiCopy)).setEnabled(false);
				((ImageView) findViewById(R.id.multiDel)).setEnabled(false);
				((ImageView) findViewById(R.id.uploadButton)).setEnabled(false);
			}else{
				((ImageView) findViewById(R.id.multiMove)).setEnabled(true);
				((ImageView) findViewById(R.id.multiCopy)).setEnabled(true);
				((ImageView) findViewById(R.id.multiDel)).setEnabled(true);
				((ImageView) findViewById(R.id.uploadButton)).setEnabled(true);
			}
		}
	}
    private Button cancelBtn;

    /**
     * Handles a tap in single mode. It builds the reading dialog and maps the list position to
     * mFileList. Then, by item type, it returns media in get-content mode, enters folders, plays
     * audio, photos and video, or downloads and opens everything else.
     */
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
        // Cancel stops the polling, interrupts the open thread and deletes the partial file under
        // the external storage tmp folder.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
        // Example: with no header views, position 5 is mFileList index 5. The footer's position
        // equals mFileList.size(), so it is ignored.
        int fileIndex = index - count;
        if (mFileList != null && fileIndex < mFileList.size()) {
            DebugLog.log("NasFileList - index: " + index);
            FileItem fileItem = mFileList.get(fileIndex);
            DebugLog.log("NasFileList - fileItem.getName(): " + fileItem.getName());

            // QSync folders are not opened
            if (fileItem != null && !fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) {
                // The thread is created for every remaining type, but only the download branches
                // start it through startOpenThread.
                currentFile = fileItem;
                openThread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The flag is checked inside the thread, so a cancel before the
                                // thread runs dismisses the dialog without downloading. A null
                                // downloaded file also just dismisses it.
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

                // Get-content mode returns audio, photo, video and document files to the caller
                // after a free-space check. Other types go on to the normal handling.
                if (SystemConfig.ACTION_GET_CONTENT == 1 && (fileItem.getType().equals(CommonResource.AUDIO_TYPE) || fileItem.getType().equals(CommonResource.PHOTO_TYPE) || fileItem.getType().equals(CommonResource.VIDEO_TYPE) || fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))) {
                    if (!NetworkCheck.networkIsAvailable(this))
                        Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    else if (CommonResource.hasAvailableSize(this, currentFile.getName(), Long.valueOf(currentFile.getSize())))
                        startOpenThread();
                } else if (fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) {
                    // A folder from search results rebuilds the whole path from its search path
                    // before the name is appended, e.g. search path "/Public/a" with name "b"
                    // gives "/Public/a/b".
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

                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

                    // Entering a folder resets paging and scroll restore and cancels a pending
                    // silent reload.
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
                        // Formats that can be streamed go to the built-in player with the folder's
                        // audio list, after any running audio service is stopped. Other formats
                        // are streamed in another app.
                        if (CommonResource.checkFileSupportStreaming(fileItem)) {
                            AudioPlayer.setAudioList(ListController.getAudioList(mFileList), fileItem);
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
                        // For servers that fail the 3.8.0 firmware check, the video is downloaded
                        // first, after a confirmation.
                        if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
                            showConfirmDownloadAndOpenDialog();
                        } else {
                            // The viewer URL is derived from the download URL, as for audio.
                            String videoPath = fileItem.getPath();
                            videoPath = videoPath.replace("func=download", "func=get_viewer");
                            fileItem.setHttpPath(videoPath);

                            DebugLog.log("NasFileList - videoPath: " + videoPath);

                            NativeVideoPlayerActivity.setVideoFile(fileItem, this.session);
                            FileDetail.setFileItem(fileItem);

                            if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
                                stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
                            }

                            // A video that can be streamed gets a transcoding URL chosen by
                            // VIDEO_QUALITY_RULE and is started through CommonResource. Others are
                            // downloaded and opened.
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
                                        String url = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
                                        Uri mediaUri = Uri.parse(url);
                                        fileItem.setHttpPath(url);
                                    }
                                    CommonResource.startOnlineVideoStreamingProcess(this, session, currentFile);
                                } catch (Exception ex) {
                                    DebugLog.log(ex);
                                    if (ex.getMessage().contains("No Activity found to handle Intent")) {
                                        Toast.makeText(this, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                                    }
                                    DebugLog.logE("error: " + ex.getMessage());
                                }
                            } else {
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
     * Toggles the tapped row's check box, stores the new state and counts all selected rows again
     * for the counter.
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
     * Deletes the given names, grouped by their matching entry in mPaths and deleted folder by
     * folder. Dismissing the progress dialog cancels the task.
     */
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private ProgressDialog mProgressDialog;
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        /**
         * State of the last folder processed, which is also what the task returns.
         */
        private NasDaemonTaskState mResult = new NasDaemonTaskState();

        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths) {
            mNames = names;
            mPaths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Cancelable progress dialog; dismissing it cancels the task.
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
                DebugLog.log(ex);
                this.cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... params) {
            try {
                ArrayList<String> donePaths = new ArrayList<String>();
                // Example: names [a, b, c] with paths [/x, /y, /x] send one request for /x with
                // [a, c] and one for /y with [b].
                for (int p = 0; p < mPaths.size(); p++) {
                    String path = mPaths.get(p);
                    if (donePaths.contains(path)) continue;
                    donePaths.add(path);
                    ArrayList<String> names = new ArrayList<String>();
                    for (int n = 0; n < mNames.size(); n++) {
                        if (path.equals(mPaths.get(n))) names.add(mNames.get(n));
                    }
                    mResult = ListController.multiDelete(session, path, names, names.size(), null);
                    // A result other than success or processing is marked failed. A
                    // BackgroundDeleteTask is registered either way, but only a successful request
                    // drops the folder's cached listing.
                    if (mResult.getStatus() != NasDaemonTaskState.STATUS_SUCCESS && mResult.getStatus() != NasDaemonTaskState.STATUS_PROCESSING) {
                        mResult.setStatus(NasDaemonTaskState.STATUS_FAILED);

                        BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session)
                                .setStartTime(TimeHelper.getDateTimeNow()).setPid(mResult.getPid())
                                .setSource(path).setFileList(names).setState(mResult).build();
                        BackgroundTaskManager.getInstance().add(task);
                    } else {
                        BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session)
                                .setStartTime(TimeHelper.getDateTimeNow()).setPid(mResult.getPid())
                                .setSource(path).setFileList(names).setState(mResult).build();
                        BackgroundTaskManager.getInstance().add(task);

                        CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(path, "UTF-8"));
                    }
                }
            } catch (Exception ex) {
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

            // The background task list opens when the task finishes, whatever the result.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !NasFileList.this.isFinishing()) mProgressDialog.dismiss();
            Intent intent = new Intent(NasFileList.this, BackgroundTaskListActivity.class);
            startActivity(intent);
        }

    }

	/**
	 * One named operation of BackgroundOperationTask, run on its worker thread.
	 */
	public interface doBackgroundOperation {
		void invoke();
	}
	
	/**
	 * Runs one named operation in the background and refreshes the list on the UI thread. The name
	 * passed to execute selects an entry of mOperationMap, and each operation leaves its listing
	 * in mTaskFileList. A visible task shows a cancelable dialog and rebuilds the views before it
	 * starts; a silent one changes nothing until its result arrives.
	 */
	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {

		/**
		 * Renames through the server, waits 3 seconds, then lists the folder again in the same
		 * worker thread. If any bundle value is missing, nothing happens.
		 */
		private class doRenamePath implements doBackgroundOperation {
			@Override
			public void invoke() {
				try{
					if (mBundle != null) {
						String renamePath = mBundle.getString("renamePath");
						String renameOldFile = mBundle.getString("renameOldFile");
						String renameNewFile = mBundle.getString("renameNewFile");
						if (renamePath != null && renameOldFile != null && renameNewFile != null) {
							ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
							Thread.sleep(3000);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
						}
					}			
				}
				catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}

		public static final String PARAM_DELETE_PATH = "deletePath";
		public static final String PARAM_DELETE_FILE = "deleteFile";
		public static final String PARAM_ADD_FOLDER = "addFolder";
		public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
		public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames"; 
		public static final String PARAM_RENAME_PATH = "renamePath";
		public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
		public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
		private ProgressDialog mProgressDialog;
		private String mCurrentPath = "";
		private boolean mSilentMode = false;
		private Bundle mBundle = null;
		/**
		 * Filled in the constructor. An unknown name makes get return null and the call throws;
		 * the exception is logged and mTaskFileList stays null, which shows the network error
		 * notice.
		 */
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		public static final int SUCCESS = 0;
		public static final int PERMISSION_DENIED = 1;
		
		
		/**
		 * Set when the list came from the cache; onPostExecute then starts a silent reload from
		 * the server.
		 */
		private boolean mDoListInBackground = false;
		private ArrayList<FileItem> mTaskFileList = null;
		/**
		 * Only doAddFolderInCurrentPath sets PERMISSION_DENIED, and onPostExecute shows a warning
		 * for it.
		 */
		private int mErrorCode = BackgroundOperationTask.SUCCESS;
		/**
		 * Whether a saved server matches the browse-intent server on host (ignoring case), user
		 * name, port and SSL.
		 */
		private boolean mFoundNas = false;

		public BackgroundOperationTask(String currentPath, Bundle bundle) {
			mCurrentPath = currentPath;
			mBundle = bundle;
			
			mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
			mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
			mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath", new doRenamePath());
			mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
		
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();

			try{
				// A visible task rebuilds the header and buttons first, so they match the folder
				// being opened while it loads.
				if(!mSilentMode) {
					initViewComponents();
					mProgressDialog =  ProgressDialog.show(NasFileList.this,null,NasFileList.this.getResources().getString(R.string.loading), true, true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					// Dismissing the dialog, whether by back or from onPostExecute, cancels the
					// task; cancelling a task that has already completed has no effect.
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

						/*
						 * (non-Javadoc)
						 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
						 */
						@Override
						public void onDismiss(DialogInterface arg0) {
							cancel(true);
						}  
					});
	
					// The scroll listener is detached while loading and reattached in
					// onPostExecute.
					if (mListView != null) {
						mListView.setOnScrollListener(null);
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				cancel(true);
			}
			DebugLog.log("onPreExecute() left");
		}
		
		@Override
		protected ArrayList<FileItem> doInBackground(String... currentOperation) {
			DebugLog.log("doInBackground(String... currentOperation) called");
			try {
				if (currentOperation[0] != null) {
		            if (mErrorHandlingContext == null) {
	        			mErrorHandlingContext = new ErrorHandlingContext();
	            	} else {
	            		mErrorHandlingContext.reset();
	            	}
					// A session is acquired on every run with a reset error context. session is a
					// field of the activity, so all later UI code uses the session from the most
					// recent task.
					session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
					mDownloadService = CommonResource.getDownloadService();
					if (mDownloadService == null) {
						CommonResource.startDownloadService(NasFileList.this);
						mDownloadService = CommonResource.getDownloadService();
					}
					  
					mUploadService = CommonResource.getUploadService();
					if (mUploadService == null) {
						CommonResource.startUploadService(NasFileList.this);
						mUploadService = CommonResource.getUploadService();
					}
					
					DebugLog.log("currentOperation: " + currentOperation[0]);
					// Runs the named operation; errors are only logged.
					mOperationMap.get(currentOperation[0]).invoke();
					// The saved server list is compared here, off the UI thread; the dialog itself
					// waits for onPostExecute.
					if(mConfirmAddServer) {
						ServerController serverController=new ServerController(NasFileList.this);
						ArrayList<Server> serverList = serverController.getServerList();
						for (Server server : serverList){
							if(server.getHost().compareToIgnoreCase(SelServer.getHost())==0&&
									server.getUsername().compareTo(SelServer.getUsername())==0&&
									server.getPort().compareTo(SelServer.getPort())==0&&
									server.getSSL().compareTo(SelServer.getSSL())==0){
								mFoundNas= true;
								break;
							}
						}							
					}
				} else {
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			if (mTaskFileList != null) {
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
			}
			return(mTaskFileList);
		}
		

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			// A visible task empties the list and shows the cancelled notice only when the user is
			// still in the folder it was loading. refreshFlag is cleared either way.
			if(!mSilentMode)
			{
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

				if (mProgressDialog != null) {	
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				mProgressDialog = null;
			}
			refreshFlag = false;
			super.onCancelled();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<FileItem> fileList) {
			// Publishes the result. It updates the header and the ToGoBox-specific buttons; then,
			// if the folder is still current, it rebuilds the toolbars for the pick mode and shows
			// the list, an empty notice or an error notice. Afterwards it restores the scroll
			// position, may start a silent reload and shows pending dialogs.
			DebugLog.log("onPostExecute() called");

			super.onPostExecute(fileList);
			if (session != null) {
				((TextView) NasFileList.this.findViewById(R.id.header_server)).setText(session.getServerName());  
				
			}
			//Change visibility while connect to Togo
			if(session != null && session.isToGoBox()){
				((ImageView)findViewById(R.id.Sharelink_button)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.AirplayButton)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.DLNAButton)).setVisibility(View.GONE);
				// On a ToGoBox only administrators see its settings button. Other sessions always
				// see share link, Airplay and DLNA.
				if(session.isAdmin()){
					((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.VISIBLE);
				}else{
					((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);
				}
			}else{
				((ImageView)findViewById(R.id.Sharelink_button)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.AirplayButton)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.DLNAButton)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);
			}
			if(!isCancelled())
			{
				CommonResource.setFileList(fileList);
				if (fileList != null) {
					DebugLog.log("fileList.size(): " + fileList.size());
				}
				
				boolean doUpdateView = false;
				// A result for a folder the user has already left is published to CommonResource
				// but not shown.
				if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
					doUpdateView = true;
				}

				if (doUpdateView) {	
					// A silent task skipped initViewComponents in onPreExecute, so it runs it now.
					if(mSilentMode)
					{
						initViewComponents();
					}
					switch (currentPickMode) {
					case MODE_SINGLE_PICK:{
						listViewForSingleParameterSetting();
						multiMenu.setVisibility(View.GONE);
						footerMenu.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);	
						// At the share root, back shows a home icon and home, search and
						// multi-select are hidden.
						if(currentPath.equals("/") || currentPath.equals("")){
							((Button) findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
							((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
							((Button) findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_home_effect);
							((Button) findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						}else{
							((Button) findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_back_effect);
						}
						((Button) findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);	
						if(session != null && session.isToGoBox()){
							findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
						}
						break;
						}

					case MODE_MULTI_PICK:{
						listViewForMultiParameterSetting();
						footerMenu.setVisibility(View.GONE);
						multiMenu.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);	
						((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);	
						break;
						}

					default:
						break;						
					}

					// null means the listing failed; an empty list means an empty folder.
					if(fileList==null)
					{
						initNetworkErrorNoticeView();
					}
					else
					{
						if (fileList.size() > 0) {
							// At the share root, a Qsync entry is inserted at index 0 when the
							// session has a Qsync SID. The size check comes first, so a root with
							// no shares shows the empty notice even when there is a SID.
							if(mCurrentPath.equals("/") || mCurrentPath.equals("")) {
								if (session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
									FileItem qsyncItem = new FileItem();
									qsyncItem.setType(CommonResource.QSYNC_FOLDER_TYPE);
									fileList.add(0, qsyncItem);
								}
							}
							
							setFileList(fileList, 0);
						} else {
							initNoFileNoticeView();
						}
					}
					refreshFlag = false;
				}

				DebugLog.log("resumePosition: " + resumePosition);
				// resumePosition is applied even when the view was not updated.
				if(resumePosition!=-1&&resumePosition<mListView.getCount())
					mListView.setSelection(resumePosition);
				else 
					mListView.setSelection(0);
				

				mListView.setOnScrollListener(scrollEvent);
				
				// A cached list is followed by a silent reload of the same folder from the server,
				// which replaces any earlier one in mBackgroundTask.
				if (mDoListInBackground) {
					if (mBackgroundTask != null) {
						mBackgroundTask.cancel(true);
						mBackgroundTask = null;
					}
					mBackgroundTask = new BackgroundOperationTask(mCurrentPath, null);
					mBackgroundTask.mSilentMode = true;
					mBackgroundTask.execute("doListItemsInCurrentPathNoCache");
				}
				
				
				if(!mSilentMode)
				{
					if (mProgressDialog != null) {	
						if (mProgressDialog.isShowing()) {
							DebugLog.log("mProgressDialog.dismiss()");
							mProgressDialog.dismiss();
						}
					}
					// The save-server question is asked once, after the first visible listing.
					if(mConfirmAddServer)
					{
						mConfirmAddServer = false;
						if(!mFoundNas)
							showConfirmAddServerDialog();                 
					}
				}
				
				if (mErrorCode == BackgroundOperationTask.PERMISSION_DENIED) {
					MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_permission_denied);
				}

			}
		}
		

		

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        /**
         * Creates a folder in the current path. Result 2 or 33 posts pathExistsHandler, 4 sets
         * PERMISSION_DENIED, and 9 posts mQuotaLimitExceededHandler. The folder is listed again
         * whatever the result.
         */
        private class doAddFolderInCurrentPath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                if (mBundle != null)
                {
                    String addFolder = mBundle.getString("addFolder");

                    if (addFolder != null && !addFolder.equals("")) {
                        int result = ListController.addFolder(session,
                                CommonResource.getCurrentFolderPath(), addFolder, serverRequestFailedHandler);
                        if ( result == 2 ||
                        		result == 33 ) {
                        	DebugLog.log("NasFileList - Path Exists: " + addFolder);
                            pathExistsHandler.sendEmptyMessage(0);
                        } else if (result == 4) {
                            mErrorCode = BackgroundOperationTask.PERMISSION_DENIED;
                        } else if (result == 9) {
                        	mQuotaLimitExceededHandler.sendEmptyMessage(0);
                        }
                        //show refreshing
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }
            }
        }

        /**
         * Deletes one entry. Only on success or processing does it register a background task,
         * drop the folder's cache and list the folder again.
         */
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
                            if (state.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || state.getStatus() == NasDaemonTaskState.STATUS_PROCESSING)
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
                                CacheParse.deleteCache(NasFileList.this.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                                mOperationMap.get("doListItemsInCurrentPath").invoke();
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

        /**
         * Deletes all names through the first path in the list, so every name must come from that
         * one folder. The cache drop and task registration follow only success or processing, but
         * the folder is listed again in any case.
         */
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
                        String deletePath = pathList.get(0);

                        NasDaemonTaskState state = new NasDaemonTaskState();
                        state = ListController.multiDelete(session, pathList.get(0), fileList,
                        		fileList.size(), serverRequestFailedHandler);

                        if (state.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || state.getStatus() == NasDaemonTaskState.STATUS_PROCESSING)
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
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
            }
        }

        /**
         * Server-only listing, used by silent reloads and by onResume. A pending search comes
         * first, then the folder's first showCount items, and at the root the share list.
         */
        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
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

        /**
         * Cache-first listing. The cache is keyed by the folder path, or by "root" at the share
         * root. A pending search always goes to the server; otherwise a non-empty cache is used
         * while refreshFlag is false, and the server is asked in every other case.
         */
        private class doListItemsInCurrentPath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                DebugLog.log("++++++++");
                if (!NetworkCheck.networkIsAvailable(NasFileList.this))
                {
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                }
                else
                {
                    String readFileListFromCache = "";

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

                    // The condition of the cache branch below reduces to: refreshFlag is false and
                    // the cached string is not empty.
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
                            // Hidden files are included according to show_hidden_files in the
                            // preferences.
                            int openHiddenShare = 0;
                            SharedPreferences sPreferences = NasFileList.this.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
                            if(sPreferences!= null)
                            {
                                openHiddenShare = sPreferences.getInt("show_hidden_files", 0);
                            }
                            mTaskFileList = CacheParse.parse(
                                    readFileListFromCache, session, openHiddenShare);
                        }
                        else
                        {
                            mTaskFileList = CacheParse.parseRoot(
                                    readFileListFromCache, session);

                            // At a ToGoBox root the session's Qsync SID is also verified.
                            if (session.isToGoBox() && session.getQsyncSid() != null && session.getQsyncSid().length() > 0)
                                AuthController.verifyQsyncSid(session, new ErrorHandlingContext());
                        }

                        // A cache that parses to no items counts as a miss, and the server is
                        // asked at once. A null parse result takes the other branch and is left to
                        // the background reload.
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
                        refreshFlag = false;

                    }
                }
            }
        }
	}

	/**
	 * Fetches one more page of the current folder and appends it to mFileList and the adapter,
	 * updating the footer. At the share root nothing is fetched, the result is null, and the
	 * footer offers "more" again.
	 */
	private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
		private ArrayList<FileItem> mTaskFileList = null;
		private String mCurrentPath = "";
		private int mStart = 0;
		private int mCount = 500;
		
		public BackgroundGetMoreFileTask(String currentPath, int start) {
			mCurrentPath = currentPath;
			mStart = start;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer shows a loading text and ignores taps until the page arrives.
			numberofFiles.setText(getString(R.string.loading));
			numberofFiles.setOnClickListener(null);
		}
		
		@Override
		protected ArrayList<FileItem> doInBackground(String... params) {
			if (mLinkedCurrentFolderPath.size() > 0) {
				int compareType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
				int compareDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
				mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, NasFileList.this, mStart, mCount, serverRequestFailedHandler, true, compareType, compareDirection);
	
			}
			return(mTaskFileList);
		}
		

		@Override
		protected void onPostExecute(ArrayList<FileItem> result) {
			super.onPostExecute(result);
			// A page for a folder the user has already left is dropped.
			if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
				if (result != null) {
					if (result.size() > 0) {
						// showStart moves forward only on a non-empty page.
						showStart = mStart;
						if (mFileList != null) {
							mFileList.addAll(result);
							CommonResource.setFileList(mFileList);
							
							int folderNumber=0;
							int fileNumber=0;
							// Unlike setFileList, only FOLDER_TYPE counts as a folder here, so a
							// Qsync entry is counted among the files.
							for(FileItem fileItem:mFileList){
								if(fileItem.getType().equals(CommonResource.FOLDER_TYPE))
									++folderNumber;
								else ++fileNumber;
							}
										
							String resutofFolderandFile = "";
							if(folderNumber>0){
								resutofFolderandFile = folderNumber+(folderNumber>1?" "+getResources().getString(R.string.folders):" "+getResources().getString(R.string.folder));																
								if(fileNumber>0){
									resutofFolderandFile += ", ";
									resutofFolderandFile += fileNumber+ (fileNumber>1?" "+getResources().getString(R.string.files):" "+getResources().getString(R.string.file));
								}
							}else if(fileNumber>0)
							    resutofFolderandFile = fileNumber+(fileNumber>1?" "+getResources().getString(R.string.files):" "+getResources().getString(R.string.file));
							// Example: totalItem 1200 with mStart 500 and mCount 500 keeps "more";
							// mStart 1000 reaches 1500 and shows the counts.
							if(totalItem<=mStart+mCount){
								numberofFiles.setText(resutofFolderandFile);
								numberofFiles.setOnClickListener(null);
							}
							else {
								numberofFiles.setText("more");
								numberofFiles.setOnClickListener(moreEvent);
							}					
							numberofFiles.setPadding(0, 10, 0, 0);

						}
			            if(mFileListAdapter != null){
			            	mFileListAdapter.addData(result);
			            	mFileListAdapter.notifyDataSetChanged();
			            }
					}
				} else {
					// A failed request puts the "more" action back so it can be retried.
					numberofFiles.setText("more");
					numberofFiles.setOnClickListener(moreEvent);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// A cancelled page request also puts the "more" action back.
			super.onCancelled();
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
		}
	} 


    /**
     * Watches one downloaded file. Any modify or attribute change marks it as changed, and
     * backToSave uploads it to the folder it was opened from.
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
            // Only the low 12 bits of the event are compared, so extra flag bits do not hide
            // MODIFY or ATTRIB.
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

        /**
         * Called from onResume. If the file changed, it is queued for upload with replace set, the
         * upload service is started and the upload center opens in a new task, and then watching
         * stops. An unchanged file leaves everything as it is.
         */
        public void backToSave(Context context, Server server) {
            if (mFileChanged) {
                FileItem fileItem = FileItem.valueOf(new File(mLocalFile));
                // Upload file back to NAS
                UploadService uploadService = CommonResource.getUploadService();
                if (uploadService != null) {
                    // When the upload queue is empty, the stored PreferencesUploadList is cleared
                    // as well.
                    if (uploadService.getUploadList().size() == 0 ) {
                        context.getSharedPreferences(
                                "PreferencesUploadList", 0)
                                .edit()
                                .clear()
                                .commit();
                    }
                    boolean replace_replace = true;
                    uploadService.addUploadItem(server, fileItem, mNasPath, replace_replace);
                }
                Intent it = new Intent();
                it.setClass(context, UploadService.class);
                it.putExtra("server", server);
                context.startService(it);
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, UploadCenter.class);
                context.startActivity(intent);
                NasFileList.unmonitorFile();
            }
        }
    }
}
