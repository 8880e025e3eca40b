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

public class NasFileList extends CommonActivity {
    private static Map<Integer, Boolean> mMultiSelectList;

    /**
     * These paging fields are static, so they are shared by every instance and survive the
     * activity. resumePosition -1 means no scroll position to restore.
     */
    public static int resumePosition = -1;
    public static int showStart = 0;
    /**
     * showCount is the page size. Every reset in this class sets it back to 500.
     */
    public static int showCount = 500;
    public static int cacheCount = 0;
    private Session session = null;

    private ArrayList<FileItem> mFileList = null;

    private ListView mListView = null;

    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    private boolean refreshFlag = false;

    private final int REQ_TAKE_PICTURE = 1;
    private final int REQ_TAKE_VIDEO = 2;

    private ProgressBar progress;
    private Thread openThread;

    private Dialog dialog;

    File downloadFile;

    private FileItem currentFile;

    private MimeTypes mMimeTypes;
    MultiSelectAdapter mFileListAdapter = null;
    private String currentPath = "";

    private String filter_key = "";

    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    /**
     * This is static so that only one multi-download initialisation can run across instances. It
     * is reset by mMultiDownloadInitializeFinishHandler.
     */
    private static String downloadServiceFolderModePath = "";
    private static Thread multiDownloadInitialThread = null;


    private volatile boolean mConfirmAddServer = false;

    private boolean FilterList;

    private int mLastItemSelectedPosition = 0;

    InputMethodManager imm;

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private ErrorHandlingContext mErrorHandlingContext = null;

    /**
     * Scale factors are relative to an 800 x 480 reference screen. For example, a height of 1600
     * gives mScaleH 2.0.
     */
    public double mScaleH = SystemConfig.WINDOW_HEIGHT / 800.0;
    public double mScaleW = SystemConfig.WINDOW_WIDTH / 480.0;

    public boolean mHasCamera = false;

    public BackgroundOperationTask mBackgroundTask = null;

    private boolean mIsOnCreateCalled = false;

    /**
     * Enumeration of current pick mode (single, multiple).
     */
    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK;
    }

    private String mQsyncFolderPath = "/home/.Qsync";
    private OnClickListener QsyncFolderClickEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Qsync root is added as a single entry, and pathEvent relies on this when it
            // counts segments.
            mLinkedCurrentFolderPath.add(mQsyncFolderPath);
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

            // Entering Qsync starts again at the first page of 500 and at the top of the list.
            showStart = 0;
            showCount = 500;
            resumePosition = -1;

            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    private OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenuInfo menuInfo) {
            if (v.getId() == mListView.getId()) {

                try {
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

                    // Positions at or beyond mFileList are rows the list does not back, and they
                    // get no menu.
                    if (info.position < mFileList.size()) {
                        FileItem downloadFile = mFileList.get(info.position);
                        menu.setHeaderTitle(downloadFile.getName());

                        // At the root, or with no path, no file operations are offered.
                        if (!currentPath.toString().equals("") && !currentPath.toString().equals("/")) {
                            // Menu item ids: 0 delete, 1 copy, 2 move, 3 rename, 6 download, 7
                            // zip, 8 extract, 9 share link. Folders cannot be downloaded from
                            // here.
                            if (downloadFile.getType() != CommonResource.FOLDER_TYPE)
                                menu.add(0, 6, 0,
                                        getResources().getString(R.string.download));
                            menu.add(0, 1, 0, getResources().getString(R.string.copy));
                            if (session != null) {
                                // On a TOGO box only the admin may rename, move or delete. On
                                // other servers these are offered to every user.
                                if ((session.isToGoBox() && session.isAdmin()) || (!session.isToGoBox())) {
                                    menu.add(0, 3, 0, getResources().getString(R.string.rename));
                                    menu.add(0, 2, 0, getResources().getString(R.string.move));
                                    menu.add(0, 0, 0, getResources().getString(R.string.delete));
                                }
                                // A TOGO box that is not charging and is at battery level 7 or
                                // lower disables copy, move and delete. Rename stays enabled.
                                // findItem is null when the item was not added above.
                                if (session.isToGoBox() && !session.getServer().isCharging() && session.getServer().getBattery() <= 7) {
                                    if (menu.findItem(1) != null)
                                        menu.findItem(1).setEnabled(false);
                                    if (menu.findItem(2) != null)
                                        menu.findItem(2).setEnabled(false);
                                    if (menu.findItem(0) != null)
                                        menu.findItem(0).setEnabled(false);

                                }
                            }
                            if (session == null || !session.isToGoBox()) {
                                // A share link needs admin rights or firmware 4.1.0 or later. For
                                // a folder, the selected server must also be on firmware 4.0.0 or
                                // later.
                                if (session != null && (session.isAdmin() || ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()))) {
                                    if (downloadFile.getType() != CommonResource.FOLDER_TYPE || ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion()))
                                        menu.add(0, 9, 0, getResources().getString(R.string.share_link));
                                }
                                if (ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion())) {
                                    menu.add(0, 7, 0, getResources().getString(R.string.str_compress_zip));
                                }
                                // Extract is offered only when the extension appears in
                                // ARCHIVE_TYPE_LIST.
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
    private OnClickListener enterRefreshEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                NasFileList.this.refreshFlag = false;
            } else {
                // A refresh returns to the first page and clears the saved scroll and selection
                // positions. Any running list task is cancelled so its result cannot overwrite the
                // fresh listing.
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
                // The refresh re-lists the current folder with no extra arguments.
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };

    private OnClickListener filterEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                // Filtering reuses the normal list task. FilterList and filter_key are set before
                // the task is created.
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
        // Paging loads 500 items per request. Each press advances the start offset by 500, and the
        // restore position is set to the first visible row plus one.
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                NasFileList.this.refreshFlag = true;
                showStart = showStart + 500;
                resumePosition = NasFileList.this.mFileListAdapter.getFirstVisibleItemPosition() + 1;

                new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart).execute();
            }
        }
    };

    private OnClickListener enterAddFolderEvent = new OnClickListener() {
        EditText et;


        public void onClick(View v) {

            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        NasFileList.this);
                // The tag is parsed from its text, so it must hold a number. Tag 0 means the
                // current folder cannot be changed.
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
                                                    // The name is validated before it is refined, and
                                                    // only the refined name is sent to the task.
                                                    if (CommonFunctions.validateFileName(et.getText().toString()) == false) {
                                                        MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
                                                    } else {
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
                        // The keyboard is shown 200 ms later so that the dialog's window exists
                        // when input is requested.
                        et.postDelayed(new Runnable() {
                            public void run() {
                                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(et, 0);
                            }
                        }, 200);
                        break;
                }
                ShowHideUpperMene(View.GONE);
            }
        }
    };

    private OnClickListener enterUploadEvent = new OnClickListener() {
        public void onClick(View v) {

            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                // Tag 0 means uploading to this folder is not allowed.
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

                        // The current folder is saved as the photo upload target. commit writes it
                        // synchronously before the option menu is used.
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

    private OnClickListener enterShareLinkListEvent = new OnClickListener() {
        public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
                Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            // With no session this does nothing. Admins always get the list, other users need
            // firmware 4.1.0 or later.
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

    private OnClickListener enterMoreMenuEvent = new OnClickListener() {
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };

    private OnClickListener enterAirPlayEvent = new OnClickListener() {
        public void onClick(View v) {
            showAirplayOptionMenu();
            ShowHideUpperMene(View.GONE);
        }
    };

    private OnClickListener enterDLNAEvent = new OnClickListener() {
        public void onClick(View v) {

            ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();

            ShowHideUpperMene(View.GONE);

            Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("MultiMediaDeviceType", "DLNA");

            // The DLNA screen is given an empty file list.
            MultiMediaDeviceActivity.setFileList(fileItemList);
            multiMediaIntent.putExtras(bundle);
            multiMediaIntent.putExtra("server", SelServer);
            startActivity(multiMediaIntent);

        }
    };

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
    private OnClickListener enterSettingEvent = new OnClickListener() {
        public void onClick(View v) {
            Intent global_settings = new Intent();
            // CLEAR_TOP reuses an existing settings screen rather than stacking a new one.
            global_settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            global_settings.setClass(NasFileList.this,
                    GlobalSettings.class);
            global_settings.putExtra("server", SelServer);
            startActivity(global_settings);

            ShowHideUpperMene(View.GONE);
        }
    };

    private OnClickListener multi_allEvent = new OnClickListener() {
        public void onClick(View v) {
            if (mFileListAdapter != null) {

                // This toggles the selection. If every row is already selected, all rows are
                // cleared; otherwise all rows are selected. For an empty list nothing changes and
                // the count shows 0.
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

                // The count is recomputed from the map after the toggle instead of being assumed
                // from the branch taken.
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

    private OnClickListener pickModeEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The pick mode toggles only when a non-empty list is shown, because an empty list has
            // nothing to select.
            if (null != mListView && null != mFileList
                    && mFileList.size() >= 1) {
                final HeaderViewListAdapter adapterHeader = (HeaderViewListAdapter) mListView
                        .getAdapter();

                if (null != adapterHeader) {
                    final MultiSelectAdapter adapter = (MultiSelectAdapter) adapterHeader
                            .getWrappedAdapter();

                    if (null != adapter) {

                        // setMode receives the ordinal, so the enum order (single first, multi
                        // second) must match the adapter's mode numbering.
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
                        try {
                            adapter.setMode(currentPickMode.ordinal());
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
                        }
                    }
                }
            }
        }
    };

    private OnClickListener backEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
                }
                // Back is routed through onKeyDown with a null event. A NullPointerException from
                // that path closes the activity instead.
                NasFileList.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }

        }
    };

    private OnClickListener homeEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
            finish();
        }
    };

    private OnClickListener searchEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The filter bar's current visibility decides whether it is shown or hidden. A
                // missing layout closes the activity.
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
                        final Map<Integer, Boolean> checkList = adapter.isSelected;
                        final ArrayList<String> name = new ArrayList<String>();
                        final ArrayList<String> paths = new ArrayList<String>();
                        final ArrayList<FileItem> items = new ArrayList<FileItem>();
                        mMultiSelectList = checkList;
                        // The tag must be an Integer, because it is unboxed directly and is not
                        // parsed from text.
                        final int action = (Integer) v.getTag();
                        if (action == 4) {
                            updateUpperMenuStatus();
                        } else {
                            //If the value is 3, select the Download.
                            final boolean isMultiDownload = ((Integer) v.getTag() == 3);

                            DebugLog.log("isMultiDownload: " + isMultiDownload);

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

                                    String tempOriginalCompressFilename = "";
                                    long totalSelectedFileSize = 0;
                                    // This scans the selection map by index and reads mFileList at
                                    // the same index, so the map and the list must stay aligned. A
                                    // null entry in the map fails on unboxing, is caught below,
                                    // and that index is skipped.
                                    for (int i = 0; i < checkList.size(); i++) {
                                        try {
                                            if (checkList.get(i)) {
                                                // One folder in a multi-download aborts the whole
                                                // action and shows an error. Items already collected
                                                // are dropped.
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

                                                // The first selected name, in list order, later
                                                // becomes the default zip name.
                                                if (tempOriginalCompressFilename.equals("")) {
                                                    tempOriginalCompressFilename = mFileList.get(i).getName();
                                                }

                                                // Search results carry their own folder, and other
                                                // items fall back to the folder being browsed. paths
                                                // stays index-aligned with name.
                                                if (mFileList.get(i).getSearchPath() == null) {
                                                    paths.add(CommonResource.getCurrentFolderPath());
                                                } else {
                                                    paths.add(mFileList.get(i).getSearchPath());
                                                }

                                                DebugLog.log("i: " + i + ", mFileList.get(i).getSize(): " + mFileList.get(i).getSize());

                                                // The size is summed cumulatively, and for a
                                                // download (action 3) free space is checked after
                                                // each item. The first item that pushes the total
                                                // past the available space aborts the whole action.
                                                totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
                                                DebugLog.log("totalSelectedFileSize: " + totalSelectedFileSize);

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

                                            if (name.size() > 0) {
                                                // The action comes from the button tag: 0 delete, 1
                                                // copy, 2 move, 3 download, 5 zip, 6 share link. Tag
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

                                                        Intent multuCopy = new Intent();
                                                        multuCopy
                                                                .setClass(
                                                                        NasFileList.this,
                                                                        UploadFolderSelector.class);
                                                        multuCopy.putExtra("server", SelServer);
                                                        // Copy and move both open the folder selector and
                                                        // differ only in the "function" extra (5 copy, 4
                                                        // move). name and paths must be passed as parallel
                                                        // lists.
                                                        multuCopy
                                                                .putExtra(
                                                                        "function",
                                                                        5)
                                                                .putExtra(
                                                                        "filename",
                                                                        name)
                                                                .putExtra(
                                                                        "filepath",
                                                                        paths);
                                                        startActivity(multuCopy);
                                                        break;
                                                    case 2:
                                                        Intent multuMove = new Intent();
                                                        multuMove
                                                                .setClass(
                                                                        NasFileList.this,
                                                                        UploadFolderSelector.class);
                                                        multuMove.putExtra("server", SelServer);
                                                        multuMove
                                                                .putExtra(
                                                                        "function",
                                                                        4)
                                                                .putExtra(
                                                                        "filename",
                                                                        name)
                                                                .putExtra(
                                                                        "filepath",
                                                                        paths);
                                                        startActivity(multuMove);
                                                        break;
                                                    case 3:
                                                        if (CommonResource.checkDownloadFolderAvailable(NasFileList.this)) {
                                                            // The static thread acts as a guard, so a second
                                                            // multi-download cannot start while one is still
                                                            // queueing items. It is cleared only by
                                                            // mMultiDownloadInitializeFinishHandler.
                                                            if (multiDownloadInitialThread == null) {
                                                                CommonResource.showLoadingProgressDialog(NasFileList.this, false, false);
                                                                multiDownloadInitialThread = new Thread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            File cacheFolder = NasFileList.this.getCacheDir();
                                                                            ArrayList<FileItem> fileItemList = mFileList;
                                                                            // mMultiSelectList is the static copy of the
                                                                            // selection taken when the button was pressed. This
                                                                            // loop reads it rather than the adapter because the
                                                                            // pick mode is reset as soon as the worker thread
                                                                            // starts.
                                                                            for (int i = 0; i < mMultiSelectList.size(); i++) {
                                                                                try {
                                                                                    if (mMultiSelectList.get(i)) {
                                                                                        String path = CommonResource.getCurrentFolderPath();

                                                                                        // The item is copied before its download destination
                                                                                        // is set. The destination is the download folder,
                                                                                        // then the server name, then "/".
                                                                                        FileItem fileItem = new FileItem(fileItemList.get(i));
                                                                                        fileItem.setDownloadDestPath(SystemConfig.getDownloadPath(NasFileList.this) + session.getServerName() + "/");
                                                                                        if (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0) {
                                                                                            path = fileItem.getSearchPath();
                                                                                        }
                                                                                        mDownloadService.addDownloadItem(SelServer, fileItem, path, true);
                                                                                        // Only the first queued item, when the download list
                                                                                        // holds exactly one entry, records the folder path
                                                                                        // for the download service.
                                                                                        if (mDownloadService.getDownloadList().size() == 1) {
                                                                                            if (fileItemList.get(i).getSearchPath() == null) {
                                                                                                downloadServiceFolderModePath = CommonResource.getCurrentFolderPath();
                                                                                            } else {
                                                                                                downloadServiceFolderModePath = fileItemList.get(i).getSearchPath();
                                                                                            }
                                                                                        }
                                                                                        // Cached files whose names contain this item's name,
                                                                                        // with "/" turned into "-", are deleted so the
                                                                                        // download does not reuse a stale copy.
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

                                                                            // This message is sent only when the outer try
                                                                            // completes. If an exception escapes to the outer
                                                                            // catch, the guard thread stays set.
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
                                                            String zipFilename = originaCompressFilename;
                                                            // Only the text after the last dot is stripped. For
                                                            // example, "photos.tar.gz" becomes "photos.tar", and
                                                            // a name with no dot is kept whole.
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
                            // This runs right after the worker thread starts, not after it
                            // finishes. The thread works from the checkList reference captured
                            // above.
                            resetToSinglePickMode();
                        }
                    }
                }
            }
        }
    };
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing the guard here allows the next multi-download to start once the
                // download center opens.
                multiDownloadInitialThread = null;
                CommonResource.dismissLoadingProgressDialog();
                Intent intentDownloadCenter = new Intent(NasFileList.this, DownloadCenter.class);
                startActivity(intentDownloadCenter);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    OnItemClickListener onUpdateItemCheckedStatusEvent = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            itemOnClickForMultiModeProgress(view);
        }
    };

    OnItemClickListener singleEvent = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                long id) {

            itemOnClickForSingleModeProgress(view);
        }
    };

    boolean downloadFlag = false;

    private Handler dismissDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            // In ACTION_GET_CONTENT mode, the downloaded file is returned to the caller as a
            // content URI with RESULT_OK (-1) and this activity closes. In any other mode the file
            // is opened in a viewer.
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent intent = new Intent();
                Bundle bl = new Bundle();
                intent.putExtras(bl);
                DebugLog.log("content://com.qnaphd.qfile" + downloadFile);
                DebugLog.log(Uri.parse("content://com.qnaphd.qfile" + downloadFile).toString());
                intent.setData(Uri.parse("content://com.qnaphd.qfile" + downloadFile));
                NasFileList.this.setResult(-1, intent);

                // Interrupting the open thread stops further progress updates before the bar is
                // forced to 100 and the dialog is closed.
                if (openThread != null)
                    openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                NasFileList.this.finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                Uri data = FileUtils.getUri(downloadFile);
                String type = mMimeTypes.getMimeType(downloadFile.getName());   // 设置intent的data和Type属性。
                intent.setDataAndType(data, type);
                FileDetail.setFileItem(currentFile);
                try {
                    // Monitoring starts before the viewer is launched and is undone if no
                    // application can open the type, so a file that was never opened is not
                    // tracked.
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
    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be an Exception or null, because any other type fails the cast. An
            // exception with no message shows nothing.
            Exception e = (Exception) msg.obj;
            if (e != null) {
                if (e.getMessage() != null) {
                    String message = getString(R.string.error_generic) + e.getMessage();
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String response = bundle.getString("response");
                        if (response != null) {
                            // The server response is appended only when the sender put one in the
                            // message bundle under "response".
                            message += " response: " + response;
                        }
                    }
                    ConfigDebugToast.show(NasFileList.this, message, Toast.LENGTH_LONG);
                    DebugLog.log(message);
                }
            }
        }
    };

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

    private Handler progressHandler = new Handler();
    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    private OnClickListener pathEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int thisID = v.getId();
            String tempCurrentPath = new String(currentPath);
            // The Qsync root is pushed onto mLinkedCurrentFolderPath as one entry, so it is
            // rewritten to the one-segment "/Qsync" before counting. That keeps the segment count
            // equal to the number of list entries the cases below remove. For example,
            // "/home/.Qsync/a" counts as "/Qsync/a", which gives 3 parts rather than 4.
            if ((mQsyncFolderPath.length() > 0) && tempCurrentPath.startsWith(mQsyncFolderPath)) {
                tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath, "/Qsync");
            }

            // split drops trailing empty strings but keeps the leading one, so "/a/b/c" gives 4
            // parts and "/a" gives 2. pathcount is therefore the depth plus one.
            String[] paths = tempCurrentPath.split("/");
            int pathcount = paths.length;
            boolean isTempFolder;
            // A depth of three or more means the breadcrumb is showing only the last levels. Each
            // PathView then drops a fixed number of entries instead of trimming back to an
            // absolute depth.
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
                case R.id.PathView1:
                    // Going back to the first visible crumb from a deep path removes exactly three
                    // entries. removeLast throws if the list holds fewer entries than the path has
                    // segments.
                    if (isTempFolder) {
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        // A shallow path is trimmed to one entry. For example, "/a/b" (pathcount
                        // 3) removes 2 entries here.
                        for (int i = 1; i < pathcount; i++) {

                            mLinkedCurrentFolderPath.removeLast();
                        }
                    }
                    break;
                case R.id.PathView2:
                    // Clicking the crumb for the folder already shown does nothing. No reload is
                    // started.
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
                case R.id.PathView4:
                    // At depth three or more the fourth crumb is the current folder, so nothing is
                    // reloaded. At lesser depth this case falls through to a reload with the path
                    // unchanged.
                    if (pathcount >= 4) {
                        return;
                    }
                    break;
            }
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            // The running list task is cancelled first so that its late result cannot replace the
            // listing of the folder just chosen.
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }

            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    private OnScrollListener scrollEvent = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // resumePosition stores the first visible row plus one, and -1 means the top. For
            // example, a first visible row of 12 stores 13.
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
            DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
        }
    };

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

    View.OnClickListener itemOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.log("NasFileList - itemOnClickEvent");
            itemOnClickForSingleModeProgress(v);
        }
    };

    View.OnClickListener itemOnClickEventForMulitMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.log("NasFileList - itemOnClickEventForMulitMode");
            itemOnClickForMultiModeProgress(v);
        }
    };



}
