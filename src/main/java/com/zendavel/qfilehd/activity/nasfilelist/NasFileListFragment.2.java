package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.component.CameraConfigurationManager;
import java.util.LinkedList;

/**
 * Lists the contents of the current NAS folder in a list or grid and handles toolbar, filter and
 * folder-navigation clicks. It also receives file-item clicks from the multi-select adapter.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {
    /**
     * Paging state is static, so it is shared by every instance of this fragment. A fresh listing
     * resets it to start 0, count 500 and position -1 before the task runs.
     */
    public static int resumePosition = -1;
    public static int showStart = 0;
    public static int showCount = 500;
    public static int cacheCount = 0;

    private Session session = null;
    /**
     * Static, so a pending file watch outlives the fragment that set it. onResume hands it back to
     * save and then stops monitoring.
     */
    private static FileObserverListener currentFileObserverListener = null;
    private TextView numberofFiles = null;

    private LinearLayout listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private LinearLayout multiMenu = null;
    private FrameLayout footerMenu = null;


    private boolean FilterList;
    LayoutInflater mInflater;
    InputMethodManager imm;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private ChromeCastManager mCastManager = null;

    private String filter_key;
    private String currentPath;
    private DownloadService mDownloadService;
    private UploadService mUploadService;
    private volatile boolean mConfirmAddServer;
    private PickMode currentPickMode;
    private ErrorHandlingContext mErrorHandlingContext;
    public boolean mHasCamera;

    public NasFileListFragment.BackgroundOperationTask mBackgroundTask;
    private boolean mIsOnCreateCalled;
    private Intent mIntent;
    private boolean mDoRootList;
    private String mRootPath;
    private View mRootView;
    private boolean mInit;
    private int mFileCount;
    private ActionMode mActionMode;
    protected boolean mConnectCastManually;
    protected MediaCastListenerImpl mCastListenerImpl;

    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener filterEvent;
    private View.OnClickListener searchCancelEvent;
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterUploadEvent;
    public View.OnClickListener enterTransferStatusEvent;
    private View.OnClickListener enterShareLinkListEvent;
    public View.OnClickListener enterToGoBoxSettingsEvent;
    private View.OnClickListener enterMoreMenuEvent;
    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;
    private View.OnClickListener enterDownloadFolderEvent;
    public View.OnClickListener enterSettingEvent;
    private View.OnClickListener multi_allEvent;
    private View.OnClickListener pickModeEvent;
    private View.OnClickListener backEvent;
    private View.OnClickListener homeEvent;
    private View.OnClickListener searchEvent;


    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        mIntent = arg == null ? null : (Intent) arg.getParcelable("Intent");
        mDoRootList = arg.getBoolean("DoRootList");

        mActivity = getActivity();
        // Defaults to list view when the preference has never been written.
        mListViewType = mActivity.getSharedPreferences("qfile_preferences", 0).getBoolean("is list view", true);
        mCastManager = QfileApplication.getCastManager(mActivity);
        setHasOptionsMenu(true);
        checkInitialPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.hd_nas_file_list, container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible. The flag keeps listeners, services
        // and the first listing from being set up again.
        if (mInit == false) {
            init();
        }
    }

    private void init() {
        mInit = true;
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        if (mGridViewNumColumns > 0)
            mGridView.setNumColumns(mGridViewNumColumns);
        displayFilesByViewType();
        numberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
        mListView.setFooterDividersEnabled(true);
        listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        multiMenu = (LinearLayout) mRootView.findViewById(R.id.MultiMenu);
        footerMenu = (FrameLayout) mRootView.findViewById(R.id.Footer);
        ((ImageView) mRootView.findViewById(R.id.refresh_button)).setOnClickListener(enterRefreshEvent);
        ((ImageView) mRootView.findViewById(R.id.addFolderButton)).setOnClickListener(enterAddFolderEvent);
        ((ImageView) mRootView.findViewById(R.id.uploadButton)).setOnClickListener(enterUploadEvent);
        ((ImageView) mRootView.findViewById(R.id.transferStatusButton)).setOnClickListener(enterTransferStatusEvent);
        ((ImageView) mRootView.findViewById(R.id.MoreButton)).setOnClickListener(enterMoreMenuEvent);
        ((ImageView) mRootView.findViewById(R.id.Sharelink_button)).setOnClickListener(enterShareLinkListEvent);
        ((ImageView) mRootView.findViewById(R.id.AirplayButton)).setOnClickListener(enterAirPlayEvent);
        ((ImageView) mRootView.findViewById(R.id.DLNAButton)).setOnClickListener(enterDLNAEvent);
        ((ImageView) mRootView.findViewById(R.id.TogoboxSettings_button)).setOnClickListener(enterToGoBoxSettingsEvent);
        ((ImageView) mRootView.findViewById(R.id.DownloadfolderButton)).setOnClickListener(enterDownloadFolderEvent);
        ((ImageView) mRootView.findViewById(R.id.SettingButton)).setOnClickListener(enterSettingEvent);
        ((Button) mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
        ((Button) mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
        ((Button) mRootView.findViewById(R.id.backButton)).setOnClickListener(backEvent);
        ((Button) mRootView.findViewById(R.id.homeButton)).setOnClickListener(homeEvent);
        ((Button) mRootView.findViewById(R.id.searchButton)).setOnClickListener(searchEvent);
        ((EditText) mRootView.findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter filters. Acting on both down and up would start
                // two listings for one press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        // Returning false leaves the Enter key unconsumed when there is no
                        // network.
                        return false;
                    }
                    if (imm.isActive()) {
                        imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
                    }
                    filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
                    // Filter text must pass the same check as a file name. The rejected case
                    // reuses the empty-folder-name warning.
                    if (!CommonFunctions.validateFileName(filter_key)) {
                        MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return false;
                    }
                    // Set before the task starts so that the listing run from here is treated as a
                    // filtered one.
                    FilterList = true;
                    new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
                    return true;
                }
                return false;
            }
        });
        ((Button) mRootView.findViewById(R.id.multiselectbutton)).setOnClickListener(pickModeEvent);
        ((Button) mRootView.findViewById(R.id.multi_all)).setOnClickListener(multi_allEvent);
        ((Button) mRootView.findViewById(R.id.button_Close)).setOnClickListener(pickModeEvent);
        showSingleSelectMode();
        mErrorHandlingContext = new ErrorHandlingContext();
        mInflater = LayoutInflater.from(mActivity);
        getMimeTypes();
        imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        resumePosition = -1;
        Intent intent = mIntent;
        String action = intent.getAction();
        // A browse intent brings its own server and folder. The server and path are applied only
        // when a non-empty path is supplied.
        if (action != null && action.compareTo("com.zendavel.common.intent.action.BROWSE_FOLDER") == 0) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String server_id = bundle.getString("server_id");
                String server_name = bundle.getString("server_name");
                String server_host = bundle.getString("server_host");
                String server_port = bundle.getString("server_port");
                String username = bundle.getString("username");
                String password = bundle.getString("password");
                String use_ssl = bundle.getString("use_ssl");
                String path = bundle.getString("nas_folder_path");

                Server SelServer = new Server();
                SelServer.setID(server_id);
                SelServer.setName(server_name);
                SelServer.setHost(server_host);
                SelServer.setPort(server_port);
                SelServer.setUsername(username);
                SelServer.setPassword(password);
                SelServer.setSSL(use_ssl);
                if (path != null && path.length() > 0) {
                    ((NasFileListHD) mActivity).setServer(SelServer);
                    mLinkedCurrentFolderPath.clear();
                    // For example, "/Public/photos" splits into "", "Public" and "photos". Empty
                    // pieces from leading or doubled slashes are skipped, which leaves "/Public"
                    // and "/photos".
                    String[] paths = path.split("/");
                    DebugLog.log("SelServer.getID(): " + SelServer.getID());
                    DebugLog.log("SelServer.getHost(): " + SelServer.getHost());
                    DebugLog.log("SelServer.getUsername(): " + SelServer.getUsername());
                    DebugLog.log("SelServer.getSSL(): " + SelServer.getSSL());
                    DebugLog.log("path: " + path);
                    for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                        if (paths[pathIndex].length() > 0) {
                            DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
                            mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                        }
                    }
                    // Set only when the browse intent carried a usable path.
                    mConfirmAddServer = true;
                }
            }
        }
        // The list is not cleared here, so segments from this extra are appended after any
        // segments taken from the browse intent.
        String path = intent.getStringExtra("current_folder_path");
        // A root listing ignores any folder extra and starts from an empty path.
        if (mDoRootList) {
            path = null;
            mRootPath = path;
        }

        if (path != null && path.length() > 0) {
            String[] paths = path.split("/");
            for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                if (paths[pathIndex].length() > 0) {
                    DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
                    mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                }
            }
        }
        // Must be published before the listing task starts, because the task is handed
        // CommonResource.getCurrentFolderPath().
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        /**
         * Start the DownloadService and UploadService if they are not running yet.
         */
        mDownloadService = CommonResource.getDownloadService();
        // The transfer services are started only when CommonResource has none, so repeated init
        // calls do not start them twice.
        if (mDownloadService == null) {
            CommonResource.startDownloadService(mActivity);
        }
        mUploadService = CommonResource.getUploadService();
        if (mUploadService == null) {
            CommonResource.startUploadService(mActivity);
        }

        // Any camera query failure is logged and shown as a toast. In that case mHasCamera keeps
        // its previous value, false on first use.
        try {
            mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist()
                    || CameraConfigurationManager.checkBackFacingCameraExist();
        } catch (Exception e) {
            DebugLog.log(e);
            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
        }
        initViewComponents();
        DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");

        // onResume runs right after this onStart. The flag lets that first onResume skip its own
        // refresh and clear the flag, so the folder is listed once. Later resumes do a silent,
        // uncached reload.
        mIsOnCreateCalled = true;
        if (mDoRootList) {
            // A root listing starts from an empty path and bypasses the cache.
            new NasFileListFragment.BackgroundOperationTask("", null, 1).execute("doListItemsInCurrentPathNoCache");
        } else
            new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");
        // Pairs with onResume. Thumbnail loading stops, and the eject receiver and cast listener
        // are detached while the fragment is paused.
        stopLoadingThumbnail();
        unregisterEjectBroadcastEvent();
        if (mCastManager != null) {
            mCastManager.removeCastListener(mCastListenerImpl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");

        try {
            if (mCastManager != null) {
                mCastManager.setCastListener(mCastListenerImpl);
                // A cast session that is no longer connected clears the manual-connect flag.
                if (!mCastManager.isApplicationConnected()) {
                    mConnectCastManually = false;
                }
            }

            // Returning here while offline also skips the file-observer handoff and the eject
            // receiver registration at the end of this method.
            if (!NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            // A fresh listing resets the shared paging state first. Silent mode is set on the task
            // before execute.
            if (!mIsOnCreateCalled) {
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                resumePosition = -1;
                NasFileListFragment.BackgroundOperationTask task = new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null);
                task.mSilentMode = true;
                task.execute("doListItemsInCurrentPathNoCache");
            } else {
                mIsOnCreateCalled = false;
            }

        } catch (NullPointerException ex) {
            DebugLog.log(ex);
            CommonFunctions.backToLogin(mActivity, ((NasFileListHD) mActivity).getServer());
        } catch (Exception ex) {
            DebugLog.log(ex);
        }

        if (currentFileObserverListener != null) {
            currentFileObserverListener.backToSave(mActivity, ((NasFileListHD) mActivity).getServer());
            NasFileListFragment.unmonitorFile();
        }

        registerEjectBroadcastEvent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Closes any open action mode so it does not outlive the fragment.
        if (mActionMode != null)
            mActionMode.finish();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_nas_file_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mActivity != null) {
            // While a drawer is open, every menu item is hidden.
            if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
                ((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
            } else if (mActionMode == null) {
                // At the root, or when no path is set, only the view toggle and media-route items
                // can show, and only once files have been listed.
                if (currentPath == null || currentPath.length() <= 0 || currentPath.equals("/")) {
                    ((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
                    {
                        int[] tempArr = {R.id.action_view, R.id.action_media_route};
                        boolean isVisible = false;
                        if (mFileList != null && mFileCount > 0) {
                            isVisible = true;
                        }
                        for (int i = 0; i < tempArr.length; i++) {
                            if (menu.findItem(tempArr[i]) != null) {
                                menu.findItem(tempArr[i]).setVisible(isVisible);
                                // The icon shows the mode a tap switches to. List view shows the
                                // grid icon, and grid view shows the list icon.
                                if (tempArr[i] == R.id.action_view)
                                    menu.findItem(tempArr[i]).setIcon(mListViewType ? R.drawable.ab_ic_action_view_as_grid : R.drawable.ab_ic_action_view_as_list);
                            }
                        }
                    }

                } else {
                    int[] tempArr = {R.id.action_search, R.id.action_view, R.id.action_edit, R.id.action_sorting, R.id.action_advance_search};
                    boolean isVisible = false;
                    if (mFileList != null && mFileCount > 0) {
                        isVisible = true;
                    }
                    for (int i = 0; i < tempArr.length; i++) {
                        if (menu.findItem(tempArr[i]) != null) {
                            // Sorting is offered only when there are at least two files.
                            if (tempArr[i] == R.id.action_sorting)
                                menu.findItem(tempArr[i]).setVisible(mFileCount > 1);
                            else if (tempArr[i] == R.id.action_advance_search) {
                                // Advanced search keeps its menu-defined visibility only on
                                // firmware 4.0.0 or later and on devices that are not ToGoBox.
                                // Otherwise it is hidden.
                                if (ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()) && !session.isToGoBox()) {
                                    //do nothing
                                } else
                                    menu.findItem(tempArr[i]).setVisible(false);
                            } else {
                                menu.findItem(tempArr[i]).setVisible(isVisible);
                                if (tempArr[i] == R.id.action_view)
                                    menu.findItem(tempArr[i]).setIcon(mListViewType ? R.drawable.ab_ic_action_view_as_grid : R.drawable.ab_ic_action_view_as_list);
                            }
                        }
                    }
                }
            }
            // The superclass is reached only when an activity is attached.
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.log("onLowMemory");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.log("onSaveInstanceState");
    }

    //////////////////////Click Listeners/////////////////////////////////////

    public void onFolderClicked(ItemFolderListAdapter.ItemFolderData data) {
        // A null item clears the current folder path.
        if (data == null) {
            // A null item means the root, so the path becomes empty.
            mLinkedCurrentFolderPath.clear();
        } else {
            switch (data.mType) {
                // Type 4 jumps to the fixed "/home/.Qsync" folder. Type 5 rebuilds the path from
                // the item's original path.
                case 4:
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add("/home/.Qsync");
                    break;
                case 5:
                    mLinkedCurrentFolderPath.clear();

                    String[] paths = data.mFileItem.getOriginalPath().split("/");
                    for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                        if (paths[pathIndex].length() > 0) {
                            mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                        }
                    }
                    break;
                default:
                    // Any other folder type is ignored: no mode reset, no paging reset and no
                    // listing.
                    return;
            }
        }

        // Reset to the MODE_SINGLE_PICK mode if current pickMode is MODE_MULTI_PICK
        if (currentPickMode != NasFileListFragment.PickMode.MODE_SINGLE_PICK) {
            // Leaving a folder drops any multi-selection made in it.
            resetToSinglePickMode();
        }
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        // Stops the tracked task so an older listing cannot finish after the new folder's listing.
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    /**
     * Builds currentPath from the path segments. For example, "/Public" and "/photos" join to
     * "/Public/photos", and no segments give "/". The header, list, buttons and path bar are then
     * refreshed from that path.
     */
    private void initViewComponents() {
        if (session != null) {
            ((TextView) mRootView.findViewById(R.id.header_server)).setText(session.getServerName());
            ((TextView) mRootView.findViewById(R.id.header_server)).setSelected(true);
        }
        String folderPath = "";
        for (String path : mLinkedCurrentFolderPath) {
            folderPath = folderPath + path;
        }
        if (folderPath.equals("")) folderPath = "/";
        currentPath = folderPath;

        initListView();
        // Multi-select is unavailable at the root.
        if (currentPath.equals("/") || currentPath.equals("")) {
            ((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
        }
        if (mActivity != null) {
            ((NasFileListHD) mActivity).nasFolderChanged(currentPath);
        }
        setMultiButton();
        setEnable();
        setPath();
    }
}
