/*
 * Lets the user browse either the app's download folder or the device's storage roots and queue
 * the chosen files with the upload service. onStart runs init, which reads the mode from the host
 * intent, fills the root folders and wires listeners; onResume runs refreshList, which maps the
 * virtual breadcrumb path in mCurrentPath to a real directory and starts a DirectoryScanner whose
 * result (message 500) rebuilds the list. Tapping a file in single-pick mode, or the upload action
 * in multi-pick mode, runs uploadFilesToServer on a worker thread; its completion handler starts
 * the service, opens the upload center and finishes the activity. The host activity is cast to
 * AbstractFileDetailsDrawerLayoutActivity, CommonActionBarActivity and ActionBarActivity, so it
 * must be all three.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.util.StorageHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.IconifiedTextListAdapter;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment itself is the long-click listener for both the list view and the grid view, so
 * onItemLongClick handles presses from either.
 */
public class UploadFilesListFragment extends Fragment implements AdapterView.OnItemLongClickListener {

    /**
     * Intent extra key whose int value picks one of the two MODE_ constants; init reads it from
     * the host activity's intent.
     */
    public static final String PARAM_MODE = "MODE";
    public static final int MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
    public static final int MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER = 1;


    private Activity mActivity = null;
    private View mRootView = null;
    private UploadService mUploadService = null;
    private Handler currentHandler = null;
    private MimeTypes mMimeTypes = null;

    private int mMode = MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER;

    /**
     * Real root directories for the current mode: one entry (the download path) in download mode,
     * one per StorageHelper.mPaths entry in storage mode; rebuilt by resetRootFoldersList on every
     * refresh.
     */
    private List<String> mRootFoldersList = new ArrayList<String>();

    /**
     * Display name of the virtual root; breadcrumb paths begin with "/" plus this name.
     */
    private String mRootPathName = null;
    /**
     * Virtual path shown in the breadcrumbs, e.g. "/R/photos" when the root name is R;
     * getRealCurrentPath turns it into a real directory, and null or empty means the virtual root.
     */
    private String mCurrentPath = null;
    /**
     * Non-null only while a scan is running; refreshList and the back key set its cancel flag, and
     * showDirectoryContents clears it when results arrive.
     */
    private DirectoryScanner mDirectoryScanner = null;

    /**
     * Entries in display order (storage roots, then folders, then files); adapter positions index
     * into this order.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();


    private boolean mNoMedia = false;
    private boolean mWritableOnly = false;


    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
        ;
    }

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private ActionMode mActionMode = null;


    /**
     * Number of files selected in multi-pick mode, raised or lowered by one per toggle and
     * overwritten by selectCountChanged; drives the action-mode title and the upload item's
     * visibility.
     */
    private int mSelectCount = 0;

    /**
     * Non-null while a queueing thread is running, so a second upload request is ignored until the
     * finish handler resets it.
     */
    private Thread multiUploadInitialThread = null;
    private ProgressDialog loadingProgressDialog = null;

    /**
     * Created with the no-argument Handler constructor during fragment construction, so it runs on
     * that thread's looper (the main thread); the worker thread posts here whether queueing
     * succeeds, fails or finds nothing selected.
     */
    private Handler mMultiUploadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try{
                multiUploadInitialThread = null;
                showLoadingDialog(false);

                // Only when something was queued does it start the service, open the upload center
                // and finish the activity; with an empty queue the user stays on this screen.
                if(mUploadService.getUploadList().size()>0){
                    Intent intentUploadService = new Intent();
                    intentUploadService.putExtra("server", ((CommonActionBarActivity)mActivity).getServer() );
                    intentUploadService.setClass(mActivity, UploadService.class);

                    mActivity.startService(intentUploadService);

                    Intent intentUploadCenter = new Intent();
                    intentUploadCenter.setClass(mActivity, UploadCenter.class);
                    startActivity(intentUploadCenter);
                    mActivity.finish();
                }
            }catch(Exception e){
                DebugLog.log(e);
            }
        }
    };

    /**
     * Enables the options menu and caches the activity, which every later method uses for
     * resources, casts and services.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.hd_upload_file_list, container, false);
        return mRootView;
    }

    /**
     * init runs on every start, so the handler, mime types, mode and listeners are rebuilt each
     * time the fragment becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.init();
    }

    /**
     * Each resume rescans the current directory, picking up files that changed while the fragment
     * was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Finishing the action mode runs onDestroyActionMode, which clears selections before the
        // fragment goes away.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.activity_upload_files_list_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // With a drawer open every item is hidden; during an action mode the menu is left as is;
        // otherwise Edit is shown only when the current directory holds at least one file.
        if (mActivity != null) {
            if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
                ((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
            } else if (mActionMode == null) {
                // mListFile is replaced by each scan result, so this reflects the latest listing;
                // folders alone do not enable Edit.
                final boolean haveFiles = (mListFile != null && mListFile.size() > 0 ? true : false);
                final int[] menuIds = {R.id.action_edit};
                for (int i = 0; i < menuIds.length; i++) {
                    MenuItem item = menu.findItem(menuIds[i]);
                    if (item != null) {
                        item.setVisible(haveFiles);
                    }
                }
            }
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Edit enters multi-pick with a contextual action bar; Refresh rescans the current path.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                changePickMode(PickMode.MODE_MULTI_PICK);
                break;
            case R.id.action_refresh:
                refreshList();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back-key handling that returns true when the key is consumed: an open drawer is closed
     * first; otherwise any scan is cancelled, multi-pick is left, and the path moves up one level.
     */
    public boolean keyDownEvent(final int keyCode, final KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
                    ((AbstractFileDetailsDrawerLayoutActivity) mActivity).closeDrawers();
                    result = true;
                } else {
                    // Dropping the scanner reference here means a late result still reaches
                    // showDirectoryContents through the handler, but the running scan is flagged
                    // to stop.
                    if (mDirectoryScanner != null) {
                        mDirectoryScanner.cancel = true;
                        mDirectoryScanner = null;
                    }
                    if (currentPickMode != PickMode.MODE_SINGLE_PICK) {
                        changePickMode(PickMode.MODE_SINGLE_PICK);
                    }
                    // At the virtual root, or with no path yet, the key is not consumed, so the
                    // host can handle it (for example by closing).
                    if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
                        // Cuts the last segment: "/R/a/b" becomes "/R/a", and refreshList rescans
                        // the parent.
                        mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
                        refreshList();
                        result = true;
                    }
                }
                break;
        }
        return result;
    }

    // +++++++++++++++ Initial ++++++++++++++++++++++++
    private void init() {
        // A null service is started here, but the field keeps the null value for this pass and is
        // read again on the next onStart.
        mUploadService = CommonResource.getUploadService();
        if (mUploadService == null) {
            CommonResource.startUploadService(getActivity());
        }
        // Created on the main thread in onStart, so scanner messages posted from the background
        // are handled on the UI thread via handleMessage.
        currentHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                UploadFilesListFragment.this.handleMessage(message);
            }
        };
        // Get a mime type manager which loads mime association from xml file
        getMimeTypes();

        // If the host intent is null, the mode keeps its last value, which starts as the
        // download-folder mode.
        final Intent intent = mActivity.getIntent();
        if (intent != null) {
            mMode = intent.getExtras().getInt(PARAM_MODE);
        }

        // Roots must exist before the path mapping below, since getRealCurrentPath returns null
        // when the root list is empty.
        resetRootFoldersList();
        switch (mMode) {
            case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootPathName = mActivity.getString(R.string.localFolder);
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                mRootPathName = mActivity.getString(R.string.str_sd_card);
                break;
        }

        // set path navigation events
        final int[] subFolderIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        // Every breadcrumb view shares pathEvent, which tells them apart by view id.
        View v = null;
        for (int i = 0; i < subFolderIds.length; i++) {
            v = mRootView.findViewById(subFolderIds[i]);
            if (v != null) {
                v.setOnClickListener(pathEvent);
            }
        }

        // The grid listener is set only if the layout contains a grid; both views report long
        // presses to this fragment.
        final ListView lv = getListView();
        if (lv != null) {
            lv.setOnItemLongClickListener(this);
        }
        final GridView gv = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
        if(gv!=null){
            gv.setOnItemLongClickListener(this);
        }

        // Starting in single pick also installs singleEvent as the list's item-click listener and
        // hides checkboxes.
        changePickMode(PickMode.MODE_SINGLE_PICK);
    }

    /**
     * Loads the mime associations the scanner uses to pick icons; a parse or read failure is
     * rethrown unchecked, so startup stops rather than scanning without types.
     */
    private void getMimeTypes() {
        final MimeTypeParser mtp = new MimeTypeParser();
        final XmlResourceParser in = this.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (final XmlPullParserException e) {
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (final IOException e) {
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Cancels any running scan, clears all lists and detaches adapters so stale rows vanish,
     * recomputes the roots, then either builds the storage-root listing directly or starts an
     * asynchronous scan of the real path.
     */
    private void refreshList() {
        DebugLog.log("++++++");
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }
        DebugLog.log("directoryEntries.clear(), mListDir.clear(), mListFile.clear(), mListSdCard.clear()");

        directoryEntries.clear();
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();

        mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility(View.GONE);

        // Adapters are removed first, so the list stays empty until showDirectoryContents installs
        // a fresh adapter.
        setListAdapter(null);
        setGridAdapter(null);

        resetRootFoldersList();

        // In storage mode this is null at the virtual root or when no storage root matches the
        // path; in the second case getRealCurrentPath also resets mCurrentPath.
        final String realPath = getRealCurrentPath();
        // In download mode a null path only occurs with an empty root list, and the scanner then
        // receives a null directory.
        if (realPath == null) {
            if (mMode == MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER) {
                final Drawable dfIcon = getResources().getDrawable(R.drawable.ico_folder);
                final List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
                final List<IconifiedText> listDir = new ArrayList<IconifiedText>();
                final List<IconifiedText> listFile = new ArrayList<IconifiedText>();
                File f = null;
                IconifiedText iconifiedText = null;
                // Each existing storage path becomes a folder row; missing ones are skipped, so
                // the list can end up empty and show the no-files notice.
                for(int i=0;i<StorageHelper.mPaths.length;i++){
                    f = new File(StorageHelper.mPaths[i]);
                    if(f.exists()){
                        String path = f.getAbsolutePath();
                        // The last constructor argument is the parent directory, e.g.
                        // "/storage/sdcard1" gives name "sdcard1" and parent "/storage"; the click
                        // handlers fall back to it because no real current path exists at this
                        // level.
                        iconifiedText = new IconifiedText(f.getName(), "", dfIcon, new Date(f.lastModified()), f.isDirectory(), path.substring(0, path.lastIndexOf("/")));
                        listDir.add(iconifiedText);
                    }

                }
                // Built on the UI thread and passed straight to showDirectoryContents, bypassing
                // the scanner and handler used for normal directories.
                final DirectoryContents dircont = new DirectoryContents();
                dircont.listSdCard = listSdCard;
                dircont.listDir = listDir;
                dircont.listFile = listFile;

                showDirectoryContents(dircont);
                return;
            }
        }
        File currentDirectory = null;
        if (realPath != null) {
            currentDirectory = new File(realPath);
        }
        final String mSdCardPath = "";
        final boolean directoriesOnly = false;
        DebugLog.log("mDirectoryScanner = new DirectoryScanner()");
        DebugLog.log("currentDirectory: " + currentDirectory);
        DebugLog.log("mSdCardPath: " + mSdCardPath);
        DebugLog.log("directoriesOnly: " + directoriesOnly);
        DebugLog.log("mWritableOnly: " + mWritableOnly);
        // Scans currentDirectory off the UI thread and reports through currentHandler; an empty SD
        // card path and directoriesOnly false mean both files and folders are listed.
        mDirectoryScanner = new DirectoryScanner(currentDirectory, mActivity, currentHandler, mMimeTypes, mSdCardPath, mWritableOnly,
                directoriesOnly);
        DebugLog.log("mDirectoryScanner.start()");
        mDirectoryScanner.start();

        DebugLog.log("------");
    }

    // Message Handler
    private void handleMessage(final Message message) {
        // 500 carries a DirectoryContents result; 502 signals that icons changed and only needs a
        // repaint of the current adapter.
        switch (message.what) {
            case 500:
                showDirectoryContents((DirectoryContents) message.obj);
                break;
            case 502:
                if (message.obj != null) {
                    notifyIconChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends addFrom to addTo in order; addFrom must not be null, since its size is read first.
     */
    private void addAllElements(final List<IconifiedText> addTo, final List<IconifiedText> addFrom) {
        final int initSize = addFrom.size();
        for (int i = 0; i < initSize; i++) {
            addTo.add(addFrom.get(i));
        }
    }

    /**
     * This function displays the contents of the provided directory.
     * This is done by updating the view which contains the list of files.
     */
    private void showDirectoryContents(final DirectoryContents dircont) {
        // Clearing the scanner marks the scan as finished, so back and refresh don't cancel a scan
        // that already delivered.
        mDirectoryScanner = null;
        if(dircont.listDir!=null)
        DebugLog.log("contents.listDir.size(): "+dircont.listDir.size());

        mListSdCard = dircont.listSdCard;
        mListDir = dircont.listDir;
        mListFile = dircont.listFile;
        mNoMedia = dircont.noMedia;

        // The three lists must be non-null; their concatenation order sets the row order and
        // therefore adapter positions.
        directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());
        addAllElements(directoryEntries, mListSdCard);
        addAllElements(directoryEntries, mListDir);
        addAllElements(directoryEntries, mListFile);

        // Invalidating re-runs onPrepareOptionsMenu, so Edit appears or disappears with the new
        // file count.
        mActivity.invalidateOptionsMenu();

        // setPath also fills in mCurrentPath as the virtual root when it is empty, which later
        // navigation appends to.
        setPath();
        mRootView.findViewById(R.id.MediaCenterListLayout).setVisibility(directoryEntries.size() > 0 ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility(directoryEntries.size() > 0 ? View.GONE : View.VISIBLE);
        // With no entries the list layout is hidden, the notice is shown, and no adapter is set,
        // so click handlers then find a null adapter.
        if (directoryEntries.size() > 0) {
            String resutofFolderandFile = "";
            // Builds the summary, e.g. 2 folders and 1 file give "2 " + folders string + ", 1 " +
            // file string, using singular resources for a count of one.
            if (mListDir.size() > 0) {
                resutofFolderandFile = mListDir.size() + " " + getString((mListDir.size() > 1 ? R.string.folders : R.string.folder));
            }
            if (mListFile.size() > 0) {
                resutofFolderandFile += (resutofFolderandFile.length() > 0 ? ", " : "") + mListFile.size() + " "
                        + getString((mListFile.size() > 1 ? R.string.files : R.string.file));
            }
            ((TextView) mRootView.findViewById(R.id.FileNumbers)).setText(resutofFolderandFile);
            // Create a list adapter
            final IconifiedTextListAdapter itla = new IconifiedTextListAdapter(mActivity);
            // A new adapter is created on every refresh, so per-row selection lives in the
            // IconifiedText items, not in the adapter.
            itla.setListItems(directoryEntries, hasListTextFilter());

            // Set the data in the list adapter
            setListAdapter(itla);

        }
    }

    /**
     * Gathers the selected non-folder rows on a worker thread, queues each with the upload
     * service, and then always signals mMultiUploadInitializeFinishHandler, even after an
     * exception.
     */
    public void uploadFilesToServer(){
        // Ignored while a previous batch is still being queued.
        if(multiUploadInitialThread == null){
            showLoadingDialog(true);
            multiUploadInitialThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        // Resolved on the worker thread from mCurrentPath; in storage mode at the
                        // virtual root this is null.
                        String currentDirectory = getRealCurrentPath();
                        ArrayList<String> uploads = new ArrayList<String>();

                        final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
                        final int len = listAdapter == null ? 0 : listAdapter.getCount();
                        IconifiedText it = null;

                        for (int i = 0; i < len; i++) {
                            it = listAdapter.getItem(i);
                            if (it.isDirectory()) {
                                continue;
                            }

                            if (it.isSelected()) {
                                // Builds the full path, e.g. "/data/dl" plus "/" plus "a.txt"
                                // gives "/data/dl/a.txt".
                                uploads.add(currentDirectory+"/"+it.getText());
                            }
                        }

                        // Nothing selected still goes to the finish handler, which only dismisses
                        // the dialog because the queue is empty.
                        if (uploads.size() == 0) {
                            mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                            return;
                        }

                        File f = null;
                        for (int i = 0; i < uploads.size(); i++) {
                            f = new File(uploads.get(i));
                            // Checked again on disk, because the row's directory flag and the file
                            // system may disagree.
                            if (!f.isDirectory()) {
                                FileItem fileItem = FileItem.valueOf(f);

                                // When the service's queue is empty before an add, the stored
                                // upload-list preferences are wiped, so a new batch starts without
                                // old persisted entries.
                                if (mUploadService.getUploadList().size() == 0) {
                                    mActivity.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE).edit().clear().commit();
                                }

                                // Each file is queued against the host's server and the folder
                                // path held by CommonResource, not the local directory.
                                mUploadService.addUploadItem(((CommonActionBarActivity)mActivity).getServer(), fileItem, CommonResource.getCurrentFolderPath(), true);
                            }
                        }
                        mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                    }catch(Exception e){
                        DebugLog.log(e);
                        mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                    }
                }
            });
            multiUploadInitialThread.start();
        }
    }

    /**
     * Shows or hides a single reusable, cancelable, indeterminate dialog; calls from a non-main
     * thread do nothing, so the worker relies on the main-thread handler to dismiss it.
     */
    private void showLoadingDialog(boolean boolShow){

        if(Looper.myLooper() == Looper.getMainLooper()){

            // Created lazily on first use and kept for the fragment's life.
            if(loadingProgressDialog == null){
                loadingProgressDialog = new ProgressDialog(mActivity);
                loadingProgressDialog.setCancelable(true);
                loadingProgressDialog.setIndeterminate(true);
                loadingProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
            }

            if(boolShow){
                if(!loadingProgressDialog.isShowing()){
                    Log.i("showLoadingDialog()", "showing loadingProgressDialog");
                    loadingProgressDialog.show();
                }
            }else{
                if(loadingProgressDialog.isShowing()){
                    Log.i("showLoadingDialog()", "dismissing loadingProgressDialog");
                    loadingProgressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Icon updates only need existing rows redrawn, so this just notifies the current adapter.
     */
    private void notifyIconChanged() {
        notifyListDataSetChanged();
    }

    // +++++++++++++++ Private Functions ++++++++++++++++++++++++
    private void setListChoiceMode(final int choiceMode) {
        // Switches the list between checkbox selection (CHOICE_MODE_MULTIPLE) and plain tapping
        // (CHOICE_MODE_NONE), swapping the item-click listener and the adapter's checkbox and
        // folder-select flags; other values return without changes.
        final ListView lv = getListView();
        if (lv != null) {
            final IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) lv.getAdapter();
            switch (choiceMode) {
                case ListView.CHOICE_MODE_MULTIPLE:
                    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    // Long presses are turned off in multi-pick, so onItemLongClick only runs from
                    // single-pick mode.
                    lv.setLongClickable(false);
                    lv.setOnItemClickListener(updateItemCheckedStatusEvent);
                    if (adapter != null) {
                        adapter.enableCheckBox(true);
                        adapter.enableFolderSelect(false);
                    }
                    break;
                case ListView.CHOICE_MODE_NONE:
                    lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    // Setting the same adapter again makes the list rebuild its rows after the
                    // choice mode change.
                    lv.setAdapter(lv.getAdapter());
                    lv.setLongClickable(true);
                    lv.setOnItemClickListener(singleEvent);
                    if (adapter != null) {
                        adapter.enableCheckBox(false);
                        adapter.enableFolderSelect(true);
                    }
                    break;
                default:
                    return;
            }
            // Redraws rows so checkbox visibility follows the new mode.
            notifyListDataSetChanged();
        }
    }



    // +++++++++++++++ For ListView switch between List and Grid Adapter +++++++++
    private ListView getListView(){
        // Returns null if the layout has no list view, which is why the helpers below all check
        // for null.
        return (ListView)mRootView.findViewById(R.id.MediaCenterListView);
    }

    /**
     * Returns the list's current adapter or null; callers cast it to IconifiedTextListAdapter, the
     * only type this class installs.
     */
    private ListAdapter getListAdapter(){
        ListAdapter adapter = null;
        final ListView lv = getListView();
        if (lv != null) {
            adapter = lv.getAdapter();
        }
        return adapter;
    }

    private void setListAdapter(ListAdapter adapter){
        final ListView lv = getListView();
        if(lv!=null){
            lv.setAdapter(adapter);
        }
    }

    /**
     * Keeps the ListView's own checked state in step with the item's selected flag.
     */
    private void setListItemChecked(int position, boolean value){
        final ListView lv = getListView();
        if(lv != null){
            lv.setItemChecked(position, value);
        }
    }

    /**
     * Assumes the adapter is a BaseAdapter, which holds for IconifiedTextListAdapter as it is used
     * here.
     */
    private void notifyListDataSetChanged(){
        if(getListAdapter()!=null){
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Passed to the adapter so it knows whether a text filter is active when given new items.
     */
    private boolean hasListTextFilter(){
        final ListView lv = getListView();
        if(lv!=null){
            return lv.hasTextFilter();
        }
        return false;
    }

    @SuppressWarnings("unused")
    private CharSequence getListTextFilter(){
        final ListView lv = getListView();
        if(lv!=null){
            return lv.getTextFilter();
        }
        return null;
    }

    /**
     * Grid counterpart of getListAdapter; refreshList only ever sets the grid adapter to null.
     */
    private ListAdapter getGridAdapter(){
        ListAdapter adapter = null;
        final GridView gv = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
        if(gv!=null){
            adapter = gv.getAdapter();
        }
        return adapter;
    }

    private void setGridAdapter(ListAdapter adapter){
        final GridView gv = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
        if(gv!=null){
            gv.setAdapter(adapter);
        }
    }


    /**
     * In storage mode the storage options are queried again on each call, so newly mounted or
     * removed storage shows up on the next refresh.
     */
    private void resetRootFoldersList() {
        mRootFoldersList.clear();
        switch (mMode) {
            case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootFoldersList.add(SystemConfig.getDownloadPath(mActivity));
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                StorageHelper.determineStorageOptions();
                if (StorageHelper.mPaths != null) {
                    for (int i = 0; i < StorageHelper.mPaths.length; i++) {
                        mRootFoldersList.add(StorageHelper.mPaths[i]);
                    }
                }
                break;
        }
    }


    /**
     * Maps the virtual path to a real one. Download mode replaces "/"+root name with the download
     * folder, e.g. "/R/a" with root "/data/dl" gives "/data/dl/a", and an empty path gives the
     * folder itself.
     */
    private String getRealCurrentPath() {
        String realPath = null;
        if (mRootFoldersList.size() > 0) {
            switch (mMode) {
                case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                    realPath = mCurrentPath != null && mCurrentPath.length() > 0 ? mCurrentPath.replace("/" + mRootPathName, mRootFoldersList.get(0)) : mRootFoldersList
                            .get(0);
                    break;
                case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                    // Storage mode: a null, empty or root-only path returns null, which
                    // refreshList treats as the storage-root listing.
                    if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
                        for (int i = 0; i < StorageHelper.mPaths.length; i++) {
                            final String rootPath = StorageHelper.mPaths[i];
                            // Virtual prefix is the root name plus the storage path's last
                            // segment, e.g. "/storage/sdcard1" gives "/R/sdcard1", so
                            // "/R/sdcard1/DCIM" maps to "/storage/sdcard1/DCIM"; the first
                            // matching storage path wins.
                            final String currrentPath = "/" + mRootPathName + rootPath.substring(rootPath.lastIndexOf("/"));
                            if (mCurrentPath.startsWith(currrentPath)) {
                                realPath = mCurrentPath.replace(currrentPath, rootPath);
                                break;
                            }
                        }
                        // no storage root matches the current path
                        if (realPath == null) {
                            // Resetting the path here means the next setPath shows the virtual
                            // root, matching the storage-root listing that refreshList builds.
                            mCurrentPath = null;
                        }
                    }
                    break;
            }

        }
        return realPath;
    }


    /**
     * Fills the four breadcrumb views from mCurrentPath, showing at most the last four segments
     * and hiding unused views.
     */
    private void setPath() {
        final int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};

        if (mCurrentPath == null || mCurrentPath.length() <= 0) {
            mCurrentPath = "/" + mRootPathName;
        }
        final String tempCurrentPath = mCurrentPath;
        DebugLog.log("tempCurrentPath = "+tempCurrentPath);
        // A leading "/" makes element 0 empty, so "/R/a/b" splits into "", "R", "a", "b", i.e.
        // three segments.
        final String[] paths = tempCurrentPath.split("/");
        for (int i = 1; i <= pathTVIds.length; i++) {
            final TextView tv = (TextView) mRootView.findViewById(pathTVIds[i - 1]);

            // View i is shown only while segment i exists; "/R/a/b" shows R, a, b and hides the
            // fourth view.
            if (paths.length > 1 && i < paths.length) {
                tv.setVisibility(View.VISIBLE);
                if(pathTVIds.length >= paths.length-1) {
                    tv.setText(paths[i]);
                } else {
                    // Deeper paths shift the window: "/R/a/b/c/d" has length 6, so view i shows
                    // paths[i+1], i.e. a, b, c, d, and the root name drops off.
                    tv.setText(paths[paths.length-pathTVIds.length+i-1]);
                }
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    // +++++++++++++++  Single/Multiple choice mode ++++++++++++++++++++
    // +++++++++++++++ ActionBarCompat/ SelectedActionModes +++++++++++++++

    private void changePickMode(final PickMode newMode) {
        switch (newMode) {
            // Leaving multi-pick finishes the action mode, whose destroy callback clears
            // selections, then restores plain tapping.
            case MODE_SINGLE_PICK:
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                setListChoiceMode(ListView.CHOICE_MODE_NONE);
                break;
            case MODE_MULTI_PICK:
                // The count is reset before the action mode starts, so its first prepare pass
                // hides Upload.
                mSelectCount = 0;
                mActionMode = ((ActionBarActivity) mActivity).startSupportActionMode(mActionModeCallback);
                setListChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                break;
            default:
                return;
        }

        // Updated last, so during the switch onDestroyActionMode still sees the old mode.
        currentPickMode = newMode;
    }

    // Single pick: opens a folder or uploads the clicked file
    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Single-pick tap: a file is marked selected and queued right away; a folder is
            // entered by appending its name to the virtual path and rescanning.
            final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
            if (listAdapter != null) {
                final IconifiedText it = listAdapter.getItem(position);
                String currentDirectory = getRealCurrentPath();
                if(currentDirectory == null) {
                    // At the storage-root listing no real path exists, so the row's parent
                    // directory stands in for it.
                    currentDirectory = it.getAbsolutePath();
                }
                final File currentFile = new File(currentDirectory, it.getText());
                final boolean isDirectory = currentFile.isDirectory();
                if (isDirectory == false) {
                    it.setSelected(true);
                    uploadFilesToServer();
                } else {
                    // At the storage-root listing "/R" plus "/sdcard1" gives "/R/sdcard1", which
                    // getRealCurrentPath maps back to the storage path.
                    mCurrentPath += "/" + it.getText();
                    refreshList();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener updateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Multi-pick tap: files toggle their selection and adjust the count by one; folders
            // can't be uploaded, so they are unchecked with a short notice.
            final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
            if (listAdapter != null) {
                final IconifiedText it = listAdapter.getItem(position);
                String currentDirectory = getRealCurrentPath();
                if(currentDirectory == null) {
                    currentDirectory = it.getAbsolutePath();
                }
                final File currentFile = new File(currentDirectory, it.getText());
                final boolean isDirectory = currentFile.isDirectory();
                if (isDirectory == false) {
                    it.setSelected(!it.isSelected());
                    mSelectCount += (it.isSelected() ? 1 : -1);
                    selectCountChanged(mSelectCount);
                }else{
                    Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
                    // The ListView checks a row on tap in multiple-choice mode, so a folder row is
                    // unchecked again here.
                    setListItemChecked(position, false);
                }
                notifyListDataSetChanged();
            }
        }
    };

    /**
     * Contextual action bar for multi-pick: Upload queues selected files, Select all toggles every
     * file row, and closing the bar clears all selections.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // Inflate a menu resource providing context menu items
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_upload_files_list_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            final int[] menuIds = {R.id.action_upload};
            for (int i = 0; i < menuIds.length; i++) {
                MenuItem item = menu.findItem(menuIds[i]);
                if (item != null) {
                    // Upload is shown only with at least one file selected; selectCountChanged
                    // invalidates the mode so this re-runs on each change.
                    item.setVisible(mSelectCount > 0);
                }
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            boolean handle = false;
            switch (item.getItemId()) {
                case R.id.action_upload:
                    uploadFilesToServer();
                    handle = true;
                    break;
                // Select all selects every file if any file is unselected, and otherwise deselects
                // them all; folder rows are skipped.
                case R.id.action_select_all:
                    final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
                    final int len = listAdapter == null ? 0 : listAdapter.getCount();
                    IconifiedText it = null;
                    boolean firstFound = false;
                    // Stops at the first unselected file; e.g. three files with one unselected
                    // give true, so all three end selected and the count becomes 3.
                    for (int i = 0; i < len; i++) {
                        it = listAdapter.getItem(i);
                        if (it.isDirectory()) {
                            continue;
                        }

                        if (!it.isSelected()) {
                            firstFound = true;
                            break;
                        }
                        firstFound = false;
                    }
                    // Counted again from scratch so the title matches the result; with no file
                    // rows it stays 0.
                    int selectCount = 0;
                    for (int i = 0; i < len; i++) {
                        it = listAdapter.getItem(i);
                        if (it.isDirectory()) {
                            continue;
                        }
                        it.setSelected(firstFound);
                        setListItemChecked(i, firstFound);
                        if (firstFound) {
                            selectCount++;
                        }
                    }
                    selectCountChanged(selectCount);
                    notifyListDataSetChanged();
                    handle = true;
                    break;
                default:
                    break;
            }
            return handle;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Only the mode this fragment last started is handled, so a stale callback leaves the
            // fields alone.
            if (mActionMode == mode) {
                mActionMode = null;
                final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
                final int len = listAdapter == null ? 0 : listAdapter.getCount();
                IconifiedText it = null;
                // Every row, folders included, is unselected and unchecked so nothing carries over
                // into single-pick or a later batch.
                for (int i = 0; i < len; i++) {
                    it = listAdapter.getItem(i);
                    it.setSelected(false);
                    setListItemChecked(i, false);

                }
                // Closing the bar directly (for example with its done button) also returns the
                // list to single-pick.
                if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                    changePickMode(PickMode.MODE_SINGLE_PICK);
                }
            }
        }
    };

    private void selectCountChanged(final int selectCount) {
        // Outside an action mode the count is not stored, which is why changePickMode resets it
        // when multi-pick starts.
        if (mActionMode != null) {
            mSelectCount = selectCount;
            // A count of zero or less clears the title rather than showing "0".
            mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
            mActionMode.invalidate();
        }
    }

    /**
     * A long press on a file starts multi-pick with that file already selected and a count of one;
     * folders only get a notice. The press is always consumed.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        final IconifiedTextListAdapter listAdapter = (IconifiedTextListAdapter) getListAdapter();
        if (listAdapter != null) {
            final IconifiedText it = listAdapter.getItem(position);
            String currentDirectory = getRealCurrentPath();
            if(currentDirectory == null) {
                currentDirectory = it.getAbsolutePath();
            }
            final File currentFile = new File(currentDirectory, it.getText());
            final boolean isDirectory = currentFile.isDirectory();
            if (isDirectory == false) {
                // changePickMode resets the count to 0 first, and selectCountChanged then sets it
                // to 1.
                changePickMode(PickMode.MODE_MULTI_PICK);
                it.setSelected(true);
                setListItemChecked(position, true);
                selectCountChanged(1);
                notifyListDataSetChanged();
            }else{
                Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Breadcrumb tap: leaves multi-pick, then cuts mCurrentPath back to the tapped segment
            // and rescans.
            final int id = view.getId();
            if (currentPickMode != PickMode.MODE_SINGLE_PICK) {
                changePickMode(PickMode.MODE_SINGLE_PICK);
            }
            // CurrentPath
            if (mCurrentPath == null || mCurrentPath.length() <= 0) {
                mCurrentPath = "/" + mRootPathName;
            }
            final String[] paths = mCurrentPath.split("/");
            final int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int j = 0;
            // j becomes the index of the tapped view; an unknown id leaves j at 4, which the next
            // check turns into no action.
            for (j = 0; j < pathTVIds.length; j++) {
                if (id == pathTVIds[j]) {
                    break;
                }
            }

            // The fourth view never navigates, since j+1 equals the view count for it.
            if (j + 1 < pathTVIds.length) {
                String tempCurrentPath = "";

                if(pathTVIds.length >= paths.length-1) {
                    // Tapping the deepest shown segment does nothing; with "/R/a/b", view 0 gives
                    // "/R", view 1 gives "/R/a", and view 2 returns.
                    if (j + 1 == (paths.length - 1)) {
                        return;
                    } else {
                        for (int i = 0; i <= j; i++) {
                            tempCurrentPath += "/" + paths[i + 1];
                        }
                    }
                } else {
                    // For deep paths the window offset is added back: with "/R/a/b/c/d" the first
                    // view shows "a", and the loop runs to i = 1, giving "/R/a".
                    for (int i = 0; i <= ((paths.length-1) -pathTVIds.length+j); i++) {
                        tempCurrentPath += "/" + paths[i + 1];
                    }
                }

                mCurrentPath = tempCurrentPath;
                refreshList();
            }
        }
    };
}
