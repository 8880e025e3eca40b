/*
 * Shows one NAS folder at a time as a list or a grid and runs every file action on it. The folder
 * is held as segments in mLinkedCurrentFolderPath; each navigation edits that list, publishes it
 * through CommonResource.setCurrentFolderPath, resets the static paging fields and runs a
 * BackgroundOperationTask, whose onPostExecute rebuilds the header, breadcrumbs, adapters and
 * pick-mode layout only if the user is still in the folder the task was started for. Listings are
 * read from a cached XML copy first and then refreshed silently from the server, while
 * BackgroundGetMoreFileTask appends further 500-item pages. Single-pick mode opens, streams or
 * downloads a tapped item; multi-pick mode runs an action mode whose selection feeds multiEvent
 * for delete, copy, move, download, compress and share link. A static FileObserverListener watches
 * a locally opened copy so that onResume can upload it again after it was edited.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.SettingActivity;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinklist.ShareLinkList;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.google.android.gms.cast.CastDevice;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zendavel.common.util.DialogManager;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qfilehd.TOGODrive.initializepage.InitializePageActivity;
import com.zendavel.qfilehd.TOGODrive.thumbnail.ThumbnailUploader;
import com.zendavel.qfilehd.TOGODrive.utils.DevTaskTp;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.filedetail.FileDetailDownloadFile;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.activity.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qfilehd.activity.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.uploadfile.PhotoGallery;
import com.zendavel.qfilehd.uploadfile.component.CameraConfigurationManager;
import java.io.IOException;
import java.util.HashMap;
import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on fields it does not declare, such as mActivity, mFileList, mListView, mGridView, both
 * adapters and mListViewType, which come from BaseFileListFragment. The host activity must be
 * NasFileListHD, because many methods cast mActivity to it to read the server or to report folder
 * changes. The adapters call onFileInfoClick on this fragment, which passes the click on to the
 * activity.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

    /**
     * Points at the active adapter's isSelected map itself, not a copy; multiEvent stores it and
     * the multi-download thread reads it. Keys are positions in mFileList and values say whether
     * that row is selected.
     */
    private static Map<Integer,Boolean> mMultiSelectList;

	/**
	 * The item most recently tapped in single-pick mode. startOpenThread, dismissDialog, the cast
	 * listener and the player helpers all read it, and a key press on the cast wait dialog sets it
	 * to null so that a pending cast launch is abandoned.
	 */
	private FileItem currentFile;
	private TextView fileName;
	private ImageView fileIcon;
    private ProgressBar progress;
    /**
     * Built anew on every tap in singleEvent, because a Thread can be started only once. Only
     * startOpenThread starts it, so taps on folders or streamed media leave the new thread
     * unstarted.
     */
    private Thread openThread;
    /**
     * Progress dialog created on every tap in singleEvent; startOpenThread shows it, and
     * dismissDialog, the cancel button or the download thread close it.
     */
    private Dialog dialog;
    private Button cancelBtn;
    private MimeTypes mMimeTypes;
    InputMethodManager imm;
    private Session session = null;
    /**
     * Set during a multi-download to the source folder of the item after which the download
     * service's list holds exactly one entry.
     */
    private static String downloadServiceFolderModePath="";
    /**
     * Current NAS folder as segments that each start with a slash, so ["/Public", "/Photos"] joins
     * to "/Public/Photos" in initViewComponents. An empty list is the share root, and
     * "/home/.Qsync" is always pushed as a single segment.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * Taken from QfileApplication in onCreate; onPause and onResume check it for null before using
     * it.
     */
    private ChromeCastManager mCastManager = null;
    /**
     * When true, the next doListItemsInCurrentPath skips the cached XML and reads the first page
     * from the server. The listing itself, onCancelled and onPostExecute set it back to false.
     */
    private boolean refreshFlag = false;
    
    /**
     * Paging state is static and shared by all instances. resumePosition is -1 for no restore,
     * showStart is the offset of the last page loaded, and showCount is the page size.
     */
    public static int resumePosition = -1;
    /**
     * Number of items the server reports for the folder, set through setTotal. Paging labels
     * compare it with showStart + showCount, and scrollEvent asks for more while it exceeds the
     * number of loaded rows.
     */
    public static int totalItem = 0;
    public static int showStart = 0;
    public static int showCount =500;
    /**
     * Set through setCacheCount and reset to 0 by refresh and navigation; setFileList shows the
     * plain folder and file summary instead of the "More" label when it equals totalItem.
     */
    public static int cacheCount =0;
    // The "remember" checkbox state: set by RememberSelectListener, read by the UploadAfterEdit listeners
    static boolean mRememberSelect;

    /**
     * Request codes for the captures started from showUploadOptionMenu; onActivityResult handles
     * the literal values 1 and 2, which are equal to these.
     */
    private final int REQ_TAKE_PICTURE = 1;
    private final int REQ_TAKE_VIDEO = 2;
    
    private String currentPath = "";
    /**
     * filter_key and FilterList are set together by the filter button, the Enter key and the
     * action bar search. While FilterList is true the next listing calls ListController.search
     * with filter_key, and that listing clears both so the one after is a normal listing again.
     */
    private String filter_key ="";
	private boolean FilterList;
	
    /**
     * Taken from CommonResource and null until the service runs, so init starts it and every
     * BackgroundOperationTask fetches it again in doInBackground.
     */
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    /**
     * Set by init for a BROWSE_FOLDER intent that names a folder. It is written on the main
     * thread, read in doInBackground to look the server up in the saved list, and cleared in
     * onPostExecute, hence volatile.
     */
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;
    
    /**
     * Its ordinal, 0 for single and 1 for multi pick, is handed to the adapters through setMode
     * and decides which layout onPostExecute restores.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private enum PickMode{
    	MODE_SINGLE_PICK,
    	MODE_MULTI_PICK
    }
    /**
     * Created in init and reset before each session acquisition in getSession and doInBackground.
     */
    private ErrorHandlingContext mErrorHandlingContext = null;
    /**
     * Window height divided by 800 and width divided by 480; a window 1600 pixels high gives
     * mScaleH 2.0.
     */
    public double mScaleH = SystemConfig.WINDOW_HEIGHT / 800.0;
    public double mScaleW = SystemConfig.WINDOW_WIDTH / 480.0;
    /**
     * True when a front or back camera exists, found in init; without one the capture choices of
     * the upload menu show a warning.
     */
    public boolean mHasCamera = false;
    /**
     * Holds only the silent no-cache refresh that onPostExecute starts after a cached listing.
     * Navigation, refresh and back cancel it first, so it stops working on a folder the user is
     * leaving.
     */
    public BackgroundOperationTask mBackgroundTask = null;
    /**
     * Set at the end of init so the onResume that follows creation skips its own silent reload,
     * because init has just started a listing; onResume then clears it.
     */
    private boolean mIsOnCreateCalled = false;
    /**
     * Intent handed in under the "Intent" argument; init reads its action and extras.
     */
    private Intent mIntent = null;
    /**
     * From the DoRootList argument. When true the first listing is the share root, and the folder
     * from current_folder_path is opened afterwards from mRootPath.
     */
    private boolean mDoRootList = true;
    private String mRootPath = null;
    private View mRootView = null;
    /**
     * Guards init so it runs only on the first onStart, once onCreateView has inflated mRootView.
     */
    private boolean mInit = false;
    /**
     * Item count of the last listing, updated only while no action mode is open.
     * onPrepareOptionsMenu shows item actions only when it is above 0 and sorting only when it is
     * above 1.
     */
    private int mFileCount = 0;
    /**
     * Support action mode shown during multi pick, null otherwise; onDestroyActionMode acts only
     * when the finished mode is this one.
     */
    private ActionMode mActionMode = null;
    /**
     * Count last given to selectCountChanged; onPrepareActionMode hides every action except
     * select-all while it is 0.
     */
    private int mSelectCount = 0;
    /**
     * Same strings that checkInitialPage puts in the setup list for InitializePageActivity.
     */
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    /**
     * Read by getThumb before each load, so setting it ends the chain of thumbnail loads.
     * stopLoadingThumbnail sets it and startLoadingThumbnail clears it, both only for ToGo box
     * sessions.
     */
    private boolean stopLoadingThumb = false;
    /**
     * True after a cast device connects and false after it disconnects or when onResume finds no
     * connected cast application. While it is true and the application is not yet connected, media
     * taps wait in showWaitCastProcessDlg instead of opening directly.
     */
    protected boolean mConnectCastManually = false;
    /**
     * Registered with the cast manager in onResume and removed in onPause.
     */
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    /**
     * Set by a key press on the cast wait dialog; onRemoteMediaInvoke then skips the pending
     * launch once and clears it.
     */
    private boolean mCancelClickItemCastProcess = false;
    /**
     * Type of the item waiting for the cast connection; onRemoteMediaInvoke picks the photo, video
     * or audio player by it.
     */
    private String mSelectItemType = "";
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();
    /**
     * Written on the worker threads that register and unregister ejectBroadcast, hence volatile.
     */
    private volatile boolean mEjectRegistered = false;

    public NasFileListFragment() {
    }

    /**
     * Opens the Qsync folder: pushes "/home/.Qsync" as one segment, resets paging and lists it.
     * singleEvent calls it for the Qsync item that onPostExecute inserts first in the root list,
     * where the segment list is empty.
     */
    private View.OnClickListener QsyncFolderClickEvent =  new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            mLinkedCurrentFolderPath.add("/home/.Qsync");
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            resumePosition = -1;
            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    /**
     * Builds the long-press menu for the pressed row of the list or grid. Item ids are what
     * onContextItemSelected maps to file commands: 0 delete, 1 copy, 2 move, 3 rename, 6 download,
     * 7 compress, 8 extract and 9 share link.
     */
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            //---create a context menu for a file or folder, when the user long-click on it
            int id = v.getId();
            if (id == mListView.getId()
                    || id == mGridView.getId()) {
                try {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Positions past the loaded items get no entries at all.
                    if (info.position < mFileList.size()) {
                        FileItem downloadFile = mFileList.get(info.position);

                        menu.setHeaderTitle(downloadFile.getName());

                        // At the share root, "" or "/", only the header title is set and no action
                        // is offered.
                        if (!currentPath.toString().equals(
                                "") && !currentPath.toString().equals("/")) {

                            // Folders get no download entry here.
                            if (downloadFile.getType() != CommonResource.FOLDER_TYPE) {
                                menu.add(0, 6, 0, getResources().getString(R.string.download));
                            }

                            menu.add(0, 1, 0, mActivity.getResources().getString(R.string.copy));

                            if (session != null) {
                                // On a ToGo box only an admin may rename, move or delete; on any
                                // other server every user gets these entries.
                                if ( (session.isToGoBox() && session.isAdmin()) || ! session.isToGoBox() ) {
                                    menu.add(0, 3, 0, mActivity.getResources().getString(R.string.rename));
                                    menu.add(0, 2, 0, mActivity.getResources().getString(R.string.move));
                                    menu.add(0, 0, 0, mActivity.getResources().getString(R.string.delete));
                                }

                                // A ToGo box that is not charging and reports a battery level of 7
                                // or less keeps copy, move and delete visible but disabled;
                                // checkFunctionEnable applies the same limit to the multi-select
                                // and upload buttons.
                                if ( session.isToGoBox() && !session.getServer().isCharging() && session.getServer().getBattery() <=7 ) {
                                    if (menu.findItem(1) != null)
                                        menu.findItem(1).setEnabled(false);
                                    if (menu.findItem(2) != null)
                                        menu.findItem(2).setEnabled(false);
                                    if (menu.findItem(0) != null)
                                        menu.findItem(0).setEnabled(false);
                                }
                            }

                            // Share link, compress and extract are offered only when the session
                            // is not a ToGo box.
                            if (session == null || !session.isToGoBox()) {
                                // Share link needs an admin or a firmware version of at least
                                // 4.1.0; a folder additionally needs the server firmware to be
                                // 4.0.0 or later.
                                if (session != null &&  (session.isAdmin() ||
                                    					ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) ) {
                                	Server SelServer = ((NasFileListHD)mActivity).getServer();
                                	// Sharing a folder needs firmware 4.0.0 or later
                    				if(downloadFile.getType()==CommonResource.FOLDER_TYPE &&
                    						!ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion())){
                    				}else{
                    					menu.add(0, 9, 0, getResources().getString(R.string.share_link));
                    				}
                                }

                                // Compression needs the selected server's firmware to be 4.0.0 or
                                // later.
                                if ( ErrorCode.validNASFWversion("4.0.0", ((NasFileListHD)mActivity).getServer().getFWversion()) ) {
                                    menu.add(0, 7, 0, getResources().getString(R.string.str_compress_zip));
                                }

                                // Extract appears when the item's extension has an entry in
                                // CommonResource.ARCHIVE_TYPE_LIST.
                                if( CommonResource.ARCHIVE_TYPE_LIST.get(downloadFile.getExtention()) != null ) {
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
     * Reloads the current folder from the server: refreshFlag makes doListItemsInCurrentPath
     * bypass the cache, paging restarts at offset 0 with 500 items, and a silent refresh still
     * running is cancelled first. The action bar refresh item calls it with a null view.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                // Offline, refreshFlag stays false so a later listing may still use the cache.
                refreshFlag =false;
            } else {
                refreshFlag =true;
                resumePosition = -1;
                showStart = 0;
                showCount = 500;
                cacheCount =0;
				if(mBackgroundTask != null){
					mBackgroundTask.cancel(true);
					mBackgroundTask = null;
				}
				new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };

    private View.OnClickListener filterEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
			    // The listing task sees FilterList and runs a search in the current folder with
			    // the text typed in filter_edit instead of listing it.
			    FilterList =true;
			    EditText e = (EditText)mRootView.findViewById(R.id.filter_edit);
			    filter_key = e.getText().toString();
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };


    private View.OnClickListener searchCancelEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Only empties the filter text; the shown list is left as it is.
			EditText e = (EditText)mRootView.findViewById(R.id.filter_edit);
			e.setText("");
        }
    };
    
    private View.OnClickListener advancedSearchCancelEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens AdvancedSearchActivity for the selected server; the advance-search action bar
			// item calls it with a null view.
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			intent.setClass(mActivity, AdvancedSearchActivity.class);
			intent.putExtra("server", SelServer);
			startActivity(intent);
        }
    };
    
	private View.OnClickListener moreEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Also called with a null view by scrollEvent when the end of the list is reached, and
			// by the "More" label that setFileList and BackgroundGetMoreFileTask make clickable.
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
				refreshFlag = true;
				// Pages hold 500 items. Each press asks for the page 500 past the loaded offset, so
				// the second page starts at 500 and the third at 1000.
				int firstVisibleItem;
				if (mListViewType==true){
					firstVisibleItem = mFileListAdapter.getFirstVisibleItemPosition();
				}else{
					firstVisibleItem = mFileGridAdapter.getFirstVisibleItemPosition();
				}
				// Stored one past the first visible row, the same convention onScroll uses for
				// resumePosition.
				firstVisibleItem += 1;
				resumePosition = firstVisibleItem;
				// Thumbnail loading pauses while the page loads; the task's onPostExecute restarts
				// it.
				stopLoadingThumbnail();
				BackgroundGetMoreFileTask mBackgroundMoreTask ;
				// The offset is showStart + 500, not showStart + showCount. The task moves
				// showStart forward only when it receives items, so after a failed page the same
				// offset is asked for again.
				mBackgroundMoreTask = new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart + 500);
				mBackgroundMoreTask.execute();
			}
		}
    };

	
    /**
     * Asks for a name and creates a folder in the current folder. The view tag picks the case:
     * setEnable tags the button 0 at the share root, which only shows a warning, and 1 inside a
     * folder; a null view, as from the action bar item, counts as 1.
     */
    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener(){
    	// Kept in a field so the OK handler and the delayed keyboard runnable both reach the
    	// EditText made for the dialog now shown.
    	EditText et;
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}else{
			    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			    switch (v == null ? 1:Integer.parseInt(v.getTag().toString())) {
			    case 0:
			    	builder.setTitle(R.string.warning).setMessage(R.string.cant_change)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
			            }).show();
			        break;
			    default:
				    et = new EditText(mActivity);
				    et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				    									ViewGroup.LayoutParams.WRAP_CONTENT));
				    et.setText(R.string.new_folder);
				    et.setSelectAllOnFocus(true);
				    et.setSingleLine(true);
	
				    builder.setTitle(R.string.new_a_folder)
				    .setMessage(R.string.folder_name)
				    .setView(et)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            try {
				            	String folderName = et.getText().toString();
				                // An invalid name shows a warning and leaves without creating
				                // anything.
				                if (!CommonFunctions.validateFileName(folderName))
				                {
				                    MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
				                    return;
				                }
								
								// refreshFlag makes the listing that follows the add read from the
								// server, so the new folder is in it.
								refreshFlag = true;
				    			Bundle bundle = new Bundle();
				    			// The refined name goes into the bundle under "addFolder";
				    			// doAddFolderInCurrentPath reads it and also keeps it so
				    			// onPostExecute can scroll to the new folder.
				    			bundle.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
				    			BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
				    			newBackgroundTask.execute("doAddFolderInCurrentPath");
				            } catch (Exception e) {
				            	DebugLog.log(e);
				            }
				        }
				    })
				    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            // Do nothing
				        }
				    })
				    .show();
				    et.requestFocus();
				    // The keyboard is asked for 200 ms later, after the dialog is shown and the
				    // field has focus.
				    et.postDelayed(new Runnable(){
				        @Override
				        public void run (){
				        	InputMethodManager keyboard = (InputMethodManager)
				            mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				        	keyboard.showSoftInput(et, 0);
				        }
				    }, 200);
				    break;
			    }
                // The upper menu is hidden in both cases.
                ShowHideUpperMene(View.GONE);	//---hide upper menu when command is selected
            }
        }
    };

    private View.OnClickListener enterUploadEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{
			    // Same tag rule as adding a folder: tag 0 at the share root only warns, while tag
			    // 1 or a null view from the action bar opens showUploadOptionMenu.
			    switch (v == null ? 1:Integer.parseInt(v.getTag().toString())) {			
			    case 0:
			        new AlertDialog.Builder(mActivity)
			            .setTitle(R.string.warning).setMessage(R.string.cant_upload)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
			            }).show();
			        break;
			    default:
			    	showUploadOptionMenu();
			    	// Stores the current folder under PreferencesPhotoUploadForderPath in
			    	// qfile_preferences; commit writes it synchronously.
			    	mActivity.getSharedPreferences("qfile_preferences",
	                	       Context.MODE_PRIVATE)
	                	       .edit()
	                	       .putString("PreferencesPhotoUploadForderPath",
	                	               CommonResource.getCurrentFolderPath())
	                	       .commit();
			        break;
			    }
                ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
            }
        }
    };
	
    public View.OnClickListener enterTransferStatusEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens TransferStatusSummary only while a network is available.
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{
				Intent intent = new Intent();
			    intent.setClass(mActivity,TransferStatusSummary.class);
				startActivity(intent);
				ShowHideUpperMene(View.GONE);				//---hide upper menu when command is selected
            }
        }
    };
	
    //===for ShareLink List
    private View.OnClickListener enterShareLinkListEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}else{
    			// Needs a session. Admins always get the share link list, other users only when
    			// the firmware is 4.1.0 or later; anyone else gets an admin-only toast.
    			if(session == null)
    				return;
      			Server SelServer = ((NasFileListHD)mActivity).getServer();
        		if(session.isAdmin()){
    				Intent intent = new Intent();
    				intent.setClass(mActivity, ShareLinkList.class);
    				intent.putExtra("server", SelServer);
    				startActivity(intent);
    				ShowHideUpperMene(View.GONE);           //---hide upper menu when command is selected
        		} else if( ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) ) {
        			Intent intent = new Intent();
    				intent.setClass(mActivity, ShareLinkList.class);
    				intent.putExtra("server", SelServer);
    				startActivity(intent);
    				ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
        		}else{
        			Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_SHORT).show();
        		}
            }
        }
    };

    public View.OnClickListener enterToGoBoxSettingsEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{ 
				if (session == null || !session.isToGoBox())
					return;
				
				if( !session.getSSL().equals("http://") ){
					MessageDialog.show(mActivity, R.string.appName, R.string.togobox_not_support_ssl);    								
				} else{
					ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
					// The MAC handed to SettingActivity is derived from the server's MAC0 value by
					// Utilities.getMacFromBssid.
					String bssid = session.getServer().getMAC0();
					Intent intent = SettingActivity.newIntent(mActivity,
							session.getServer().getName(), 
							session.getServerHost(), 
							session.getPortInt(), 
							session.getQWebPort(), 
							Utilities.getMacFromBssid(bssid));
					intent.putExtra("server", session.getServer());
					startActivity(intent);
				}
			}
		}
	};
	
	/*
	 * Opens the contacts backup settings of a ToGo box
	 */
	public View.OnClickListener enterContactsBackupEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{            
	            // Ignored without a ToGo box session; the contacts backup screen gets the
	            // session's server.
	            if (session == null || !session.isToGoBox())
	                return;
	            
	            ShowHideUpperMene(View.GONE);           //---hide upper menu when command is selected
	            Intent intent = new Intent(mActivity, ContactsBackupSetting.class);
	            intent.putExtra("server", session.getServer());
	            startActivity(intent);
	        }
		}
	};

	private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Toggles the upper menu between shown and hidden.
			updateUpperMenuStatus();
		}
	};
	private View.OnClickListener enterAirPlayEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Shows the option dialog, then hides the upper menu behind it.
			showAirplayOptionMenu();
			ShowHideUpperMene(View.GONE);			//---hide upper menu after show command menu
		}
	};

	private View.OnClickListener enterDLNAEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the device list in "DLNA" mode after handing MultiMediaDeviceActivity an empty
			// file list through setFileList.
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			Server SelServer = ((NasFileListHD)mActivity).getServer();

			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        	final Bundle bundle = new Bundle();
        	bundle.putString("MultiMediaDeviceType", "DLNA");
        	
        	MultiMediaDeviceActivity.setFileList(fileList);
        	multiMediaIntent.putExtras(bundle);
			multiMediaIntent.putExtra("server", SelServer);
			startActivity(multiMediaIntent);
		}
	};

	// === for Local Folder
	private View.OnClickListener enterDownloadFolderEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the local file manager in MODE 1 with the size limit from
			// GlobalSettings.getFolderSize(mActivity, 0); the action bar item with id 1 builds the
			// same intent.
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			intent.setClass(mActivity, FileManagerActivity.class);
			intent.putExtra("server", SelServer);
			intent.putExtra("limit", GlobalSettings.getFolderSize(mActivity, 0))
				  .putExtra("header", getResources().getString(R.string.localFolder))
				  .putExtra("MODE", 1);
			
			startActivity(intent);
			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
		}
	};
	
	public View.OnClickListener enterSettingEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			// FLAG_ACTIVITY_CLEAR_TOP brings back a GlobalSettings instance already in the task
			// and closes the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mActivity, GlobalSettings.class);
			intent.putExtra("server", SelServer);
			startActivity(intent);
			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
		}
	};
	
	private View.OnClickListener multi_allEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Select-all toggle: when every adapter position is selected it clears them all,
			// otherwise it selects all. With 3 rows of which 2 are selected, all 3 become selected
			// and the label shows 3. The count is then recomputed from the map and given to the
			// label, the checked rows of both views and the action mode title.
			int size = 0;
			boolean FlagAllSelected = true;
			boolean itemCheckList = false;
			MultiSelectAdapter adapter;
			// Works on the adapter of the visible view type; the checked state is still set on
			// both the list and the grid.
			if(mListViewType==true)
				adapter = mFileListAdapter;
			else
				adapter = mFileGridAdapter;
			if(adapter==null){
				//do nothing
			}else{
				int count = adapter.getCount();
				for ( int i = 0; i < count; i++){
					if(!adapter.isSelected.get(i))
						FlagAllSelected = false;
				}
				if(FlagAllSelected){
					for ( int i = 0; i < count; i++){
						adapter.isSelected.put(i, false);
					}
					itemCheckList = false;
				}else{
					for ( int i = 0; i < count; i++){
						adapter.isSelected.put(i, true);
					}
					itemCheckList = true;
				}
                adapter.notifyDataSetChanged();
                for ( int i = 0; i < count; i++){
                        if (adapter.isSelected.get(i))
                            size++;
                }
				((TextView)mRootView.findViewById(R.id.selectCount)).setText(size + "");
				for ( int i = 0; i < count; i++){
					mListView.setItemChecked(i, itemCheckList);
					mGridView.setItemChecked(i, itemCheckList);
				}
				selectCountChanged(size);
            }
        }
    };
	private View.OnClickListener pickModeEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Switches between single and multi pick, and returns at once without a list or with
			// no items. Entering multi pick opens the action mode and stops thumbnails; leaving it
			// restarts them. The adapter then redraws with the new mode ordinal and the filter
			// field's keyboard is hidden.
			MultiSelectAdapter adapter;
            if (mListView == null || mFileList == null || mFileList.size() < 1)
                return;
                
			if(mListViewType==true)
				adapter = mFileListAdapter;
			else
				adapter = mFileGridAdapter;
			if(adapter==null){
				//do nothing
			}else{
				switch(currentPickMode){
					case MODE_SINGLE_PICK:
						currentPickMode = PickMode.MODE_MULTI_PICK;
						showMultiSelectMode();
						stopLoadingThumbnail();
						break;
					case MODE_MULTI_PICK:
						currentPickMode = PickMode.MODE_SINGLE_PICK;
						showSingleSelectMode();
						startLoadingThumbnail();
						break;
				}
				try{
					adapter.setMode(currentPickMode.ordinal());
					adapter.notifyDataSetChanged();
				}catch(Exception e){
					DebugLog.log(e);
				}

                if(imm.isActive()){
                    EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
                }
            }
		}
    };
	private View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            // Sends a back key to the activity's onKeyDown with a null event; a
            // NullPointerException on the way finishes the activity instead.
            try {
                if(imm.isActive()){
                    EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
                }
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException npe) {
            	mActivity.finish();
            }
        }
    };
	private View.OnClickListener homeEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            // Hides the keyboard and finishes the host activity, then stops thumbnail loading.
            if(imm.isActive()){
                EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
            }
			mActivity.finish();
			stopLoadingThumbnail();
        }
    };
    private View.OnClickListener searchEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            try {
                // Toggles the filter bar; if the view is missing the activity finishes.
                RelativeLayout filterlayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
                int visibility = filterlayout.getVisibility();
                if(visibility==RelativeLayout.VISIBLE){
                    setFilterLayoutEnable(false);
                }else{
                    setFilterLayoutEnable(true);
                }
            } catch (NullPointerException npe) {
            	mActivity.finish();
            }
        }
    };
    private View.OnClickListener pathEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            // Breadcrumb tap: the index of the tapped slot decides how many trailing segments are
            // popped from mLinkedCurrentFolderPath before the folder is listed again. RootPath
            // counts as the first slot, CurrentPath.
            int id = v.getId();
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }
            String tempCurrentPath = new String(currentPath);
            
            // "/home/.Qsync" is shown as "/Qsync", so splitting gives one part for that single
            // list segment and parts line up with list entries.
            if("/home/.Qsync".length() > 0 && tempCurrentPath.startsWith("/home/.Qsync")){
	    		tempCurrentPath = tempCurrentPath.replace("/home/.Qsync", "/Qsync");
	    	}
            
            if( tempCurrentPath == null || tempCurrentPath.length() <= 0 ) {
                tempCurrentPath = "/";
            }
            
            // Splitting keeps a leading empty part: "/A/B/C" gives ["", "A", "B", "C"], so part i
            // is the name setPath put in slot i.
            String[] paths = tempCurrentPath.split("/");
                if(currentPickMode!=null)
                    resetToSinglePickMode();

                resumePosition = -1;
                
            	int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            	int i, pathTVCount;

            	// Finds the slot index of the tapped view; an id outside the four slots ends the
            	// handler.
            	for (i=0; i<pathTVIds.length; i++) {
            		if (id == pathTVIds[i])
            			break;
            	}
            	if (i >= pathTVIds.length)
            		return;
            	
            	pathTVCount = i;
            	
                // When the path fits the four slots, slot i shows part i. Tapping the current
                // folder is a no-op; otherwise the parts after i are popped, so for "/A/B/C" a tap
                // on slot 1, "A", pops two segments and leaves "/A".
                if (pathTVIds.length >= paths.length) {
                    if (pathTVCount + 1 == paths.length) {
                        return;
                    }

                    for (i=pathTVCount + 1; i<paths.length; i++) {
                    	try {
                    		mLinkedCurrentFolderPath.removeLast();
                    	} catch (NoSuchElementException e) {
                    		break;
                    	}
                    }
                }
                else {
                	// Longer paths show only their last four parts, so slot i holds part
                	// length-4+i and 3-i segments are popped. For "/A/B/C/D/E", slot 1 shows "C"
                	// and two pops leave "/A/B/C"; slot 3 pops nothing and reloads the same
                	// folder.
                	for (i=pathTVIds.length; i>pathTVCount + 1; i--) {
                		try {
                			mLinkedCurrentFolderPath.removeLast();
                    	} catch (NoSuchElementException e) {
                    		break;
                    	}
                    }
                }
                
                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

				// A silent refresh for the old folder is cancelled and paging starts over before
				// the listing.
				if(mBackgroundTask != null){
					mBackgroundTask.cancel(true);
					mBackgroundTask = null;
				}
				showStart = 0;
				showCount = 500;
				cacheCount =0;
                resumePosition = -1;
				new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };
	/**
	 * Last values reported by onScroll, read when scrolling stops.
	 */
	private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentTotalItemCount = 0;
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
	  		// When scrolling settles with the last row on screen and the server has more items
	  		// than the view holds, the next page is requested. With 500 loaded of 1200 and rows
	  		// 480 to 499 visible, 480 + 20 >= 500, so moreEvent runs.
	  		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				if(currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount &&
						totalItem > 0 && totalItem > currentTotalItemCount ){
					moreEvent.onClick(null);
				}				
	  		}
        }
	  	@Override
	  	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	  		// Saved one past the first visible row, or -1 at the top, so onPostExecute can scroll
	  		// back after a relisting.
	  		if(firstVisibleItem>0){
				resumePosition = firstVisibleItem+1;					
			}else{
				resumePosition=-1;
			}
			DebugLog.log("resumePosition: "+resumePosition+", firstVisibleItem: "+firstVisibleItem);
	  		currentFirstVisibleItem = firstVisibleItem;
	  		currentVisibleItemCount = visibleItemCount;
	  		currentTotalItemCount = totalItemCount;
	  	}
	};
	  
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Inside a folder a long press enters multi pick and toggles the pressed row, so it
			// becomes the first selection; at the share root it only consumes the event.
			if(currentPath!=null && currentPath.length()>1){
				pickModeEvent.onClick(null);
				onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			}
			return true;
		}
	};
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Callbacks of the action mode that showMultiSelectMode starts.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.cab_nas_file_list_actions, menu);
	        return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Menu items are read by position with getItem(i), so this order must match
			// cab_nas_file_list_actions. With nothing selected only select-all stays visible.
			int[] itemIds = {R.id.action_select_all, R.id.action_delete,
					R.id.action_copy, R.id.action_move, R.id.action_download,
					R.id.action_compress};

			for (int i = 0; i < itemIds.length; i++) {
				MenuItem menuItem = menu.getItem(i);
				if (itemIds[i] != R.id.action_select_all) {
					menuItem.setVisible(mSelectCount > 0);
				}
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();

			// Each action reuses multiEvent with the matching view of the bottom bar, whose tag
			// from setMultiButton carries the action code.
			switch (id) {
			case R.id.action_select_all:
				multi_allEvent.onClick(null);
				break;
			case R.id.action_download:
				multiEvent.onClick(mRootView.findViewById(R.id.multiDownload));
				break;
			case R.id.action_compress:
				multiEvent.onClick(mRootView.findViewById(R.id.imageView_Compress));
				break;
			case R.id.action_copy:
				multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
				break;
			case R.id.action_move:
				multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
				break;
			case R.id.action_delete:
				multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
				break;
			case R.id.action_sharelink:
				multiEvent.onClick(mRootView.findViewById(R.id.imageView_ShareLink));
				break;
			default:
				return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Only the mode stored in mActionMode is handled. All selections and checked rows are
			// cleared, using the list adapter's count for both adapters, and if still in multi
			// pick, pickModeEvent switches back to single.
			if(mActionMode == mode){
				int totalCount;

				if(mFileListAdapter == null) {
					totalCount = 0;
				}else {
					totalCount = mFileListAdapter.getCount();
				}

				for(int i = 0; i < totalCount; i++){
					mListView.setItemChecked(i, false);
					mGridView.setItemChecked(i, false);
					mFileListAdapter.isSelected.put(i, false);
					mFileGridAdapter.isSelected.put(i, false);
				}

				if(currentPickMode == PickMode.MODE_MULTI_PICK){
					pickModeEvent.onClick(null);
				}

				mActionMode = null;
			}
		}
	};

	    private Handler mMultiDownloadInitializeFinishHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            try{
	                multiDownloadInitialThread = null;
	                CommonResource.dismissLoadingProgressDialog();
	                Intent intentDownloadCenter = new Intent(mActivity,DownloadCenter.class);  
	                startActivity(intentDownloadCenter);
	            }catch(Exception e){
	            	DebugLog.log(e);
	            }
	            resetToSinglePickMode();
	        }
	    };
	    
	    /**
	     * Non-null while selected items are being queued for download; multiEvent starts a new
	     * multi-download only while it is null.
	     */
	    private static Thread multiDownloadInitialThread = null;
	//============================================================================================================		
	//			QFile multiEvent
	//============================================================================================================				
	
	private View.OnClickListener multiEvent = new View.OnClickListener(){
		// Runs the action picked on the multi-select bar for the selected rows. A worker thread
		// shows the loading dialog, gathers names, FileItems and folders of the selected positions
		// and, for a download, checks space and size limits; it then hands over to the main
		// thread, which dispatches on the action code. Nothing happens when no row is selected.
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(final View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
				MultiSelectAdapter adapter;
				if(mListViewType==true)
					adapter = mFileListAdapter;
				else
					adapter = mFileGridAdapter;
				if(adapter==null){
					//do nothing
				}else{
					// checkList is the adapter's own map, so the threads below see later changes
					// to the selection.
					final Map<Integer,Boolean> checkList = adapter.isSelected;
					final ArrayList<String> name = new ArrayList<String>();
					final ArrayList<String> paths = new ArrayList<String>();
					final ArrayList<FileItem> items = new ArrayList<FileItem>();
			        final Map<Integer,Boolean> tempSelectList = checkList;
			        mMultiSelectList = tempSelectList;
			        // The view tag must be an Integer action code: 0 delete, 1 move, 2 copy, 3
			        // download, 4 refresh the upper menu, 5 compress, 6 share link.
			        final int action = (Integer) v.getTag();
			        // Action 4 only toggles the upper menu and needs no selection.
			        if(action == 4){
			        	updateUpperMenuStatus();	//---update top menu when select command is clicked
			        }else{
			            
			            final boolean isMultiDownload = (Integer)v.getTag() == 3;
						DebugLog.log("isMultiDownload: "+isMultiDownload);
						
						Thread showProgressDialogFileThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CommonResource.showLoadingProgressDialog(mActivity, false, false);
									}
								});
								long totalSelectedFileSize = 0;
								// The first selected name becomes the base of the archive name
								// proposed for compression.
								String tempOriginalCompressFilename = "";
								// Map keys are positions 0 to size-1 in mFileList.
								for( int i=0; i < tempSelectList.size(); i++) {
		                            String tempString = "";
		                            try
		                            {
										if(tempSelectList.get(i)){
		                                    name.add(mFileList.get(i).getName());
		                                    items.add(mFileList.get(i));
							    			if( tempOriginalCompressFilename.equals("") ) {
							    				tempOriginalCompressFilename = mFileList.get(i).getName();
							    			}
		                                    
		                                    // Search results carry their own folder; other items
		                                    // belong to the current folder.
		                                    if( mFileList.get(i).getSearchPath() == null ) {
	                                            paths.add(CommonResource.getCurrentFolderPath());
	                                        } else {
	                                            paths.add( mFileList.get(i).getSearchPath() );
	                                        }
		                                    DebugLog.log("i: "+i+", mFileList.get(i).getSize(): "+mFileList.get(i).getSize());
		                                    // Sizes are summed as they are read, so with 300 MB
		                                    // and 500 MB selected the second check is made with
		                                    // 800 MB.
		                                    totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
		                                    DebugLog.log("totalSelectedFileSize: "+totalSelectedFileSize);
		                                    // Only for downloads: if the running total does not
		                                    // fit or one file exceeds the size limit, the dialog
		                                    // closes and the whole action is dropped before
		                                    // anything is queued.
		                                    if(isMultiDownload&&!CommonResource.hasAvailableSize(mActivity, tempString, totalSelectedFileSize)||
		                                            (isMultiDownload && CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(i))))
		                                    {
								    			mActivity.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														CommonResource.dismissLoadingProgressDialog();
													}
												});
		                                        return;
		                                    }
		                                }

		                            } catch (Exception e) {
		                            	// An error on one item is logged and the loop goes on with
		                            	// the next.
		                            	DebugLog.log(e);
		                            }
		                        }
								final String originaCompressFilename = tempOriginalCompressFilename;
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CommonResource.dismissLoadingProgressDialog();
										final Server SelServer = ((NasFileListHD)mActivity).getServer();
		                                if(name.size()>0){
		                                    switch(action){
		                                    case 0://delete
		                                        // Deletion asks first; the collected folders and
		                                        // names go to doMultipleDeletion, which groups them
		                                        // by folder.
		                                        final AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
		                                        deldialog.setTitle(R.string.delete);
		                                        deldialog.setMessage(R.string.areYouSure);
		                                        deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                                            @Override
		                                            public void onClick(DialogInterface dialog, int which) {
		                                            }
		                                        });

		                                        deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		                                            @Override
		                                            public void onClick(DialogInterface dialog, int which) {
		                                                try {
		                                                    // refreshFlag makes the listing after the deletion
		                                                    // read from the server.
		                                                    refreshFlag =true;
		                                        			Bundle bundle = new Bundle();
		                                        			bundle.putStringArrayList("multiDeletePaths", paths);
		                                        			bundle.putStringArrayList("multiDeleteNames", name);
		                                        			BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
		                                        			newBackgroundTask.execute("doMultipleDeletion");
		                                        			resetToSinglePickMode();
		                                                } catch (Exception e) {
		                                                	DebugLog.log(e);
		                                                }
		                                            }
		                                        });
		                                        deldialog.show();
		                                        break;
		                                    case 1://move
		                                    {
		                                        Intent intent = new Intent();
		                                        intent.setClass(mActivity,UploadFolderSelector.class);
		                                        intent.putExtra("server", SelServer);
		                                        // Function 5 asks the folder selector for a move and
		                                        // 4 for a copy. filename and filepath are passed as
		                                        // parallel lists.
		                                        intent.putExtra("function", 5).putExtra("filename", name)
		                                            .putExtra("filepath", paths);
		                                        startActivity(intent);
		                                    }
		                                    break;
		                                    case 2://copy
		                                    {
		                                        Intent intent = new Intent();
		                                        intent.setClass(mActivity, UploadFolderSelector.class);
		                                        intent.putExtra("server", SelServer);
		                                        intent.putExtra("function", 4).putExtra("filename", name)
		                                            .putExtra("filepath", paths);
		                                        startActivity(intent);
		                                    }
		                                    break;
		                                    case 3://download
		                                        // Queues the selection on a second worker thread
		                                        // unless the download folder is unavailable or
		                                        // another queueing thread is running. That thread
		                                        // reads the static mMultiSelectList and mFileList
		                                        // rather than the lists built above.
		                                        if(CommonResource.checkDownloadFolderAvailable(mActivity) && multiDownloadInitialThread == null){
		                                            CommonResource.showLoadingProgressDialog(mActivity, false, false);
		                                            multiDownloadInitialThread = new Thread(new Runnable() {
		                                                @Override
		                                                public void run() {
		                                                    try{
		                                                        String path = "";		                                                            
		                                                        File cacheFolder = mActivity.getCacheDir();
		        		                                        ArrayList<FileItem> fileItemList = mFileList;
		                                                        for(int i=0;i<mMultiSelectList.size();++i) {    
		                                                            try
		                                                            {
			                                                        if(mMultiSelectList.get(i)){
			                                                                path = CommonResource.getCurrentFolderPath();
			                                                                // Each queued item is a new FileItem built from the
			                                                                // listed one, with its destination set to the
			                                                                // download root plus the server name, as in
			                                                                // doDownloadFile.
			                                                                FileItem fileItem = new FileItem(fileItemList.get(i));
			                            			    	    			fileItem.setDownloadDestPath(SystemConfig.getDownloadPath(mActivity)+session.getServerName()+"/");
			                                                                // Items from a search are downloaded from their own
			                                                                // folder.
			                                                                if( fileItem.getSearchPath() != null && fileItem.getSearchPath().length() >0 ) {
			                                                                    path = fileItem.getSearchPath();
			                                                                }
			                                                                mDownloadService.addDownloadItem(SelServer, fileItem, path, true);
			                                                                // When the service list holds exactly one item after
			                                                                // adding, that item's source folder is kept in
			                                                                // downloadServiceFolderModePath.
			                                                                if(mDownloadService.getDownloadList().size()==1){
			                                                                    if( fileItemList.get(i).getSearchPath() == null ) {
			                                                                        downloadServiceFolderModePath = CommonResource.getCurrentFolderPath();
			        			                            	    			} else {
			                                                                        downloadServiceFolderModePath = fileItemList.get(i).getSearchPath();
			        			                            	    			}
			                                                                }
			            			    	    					// Files in the app cache whose names contain the
			            			    	    					// item name, with slashes turned into dashes, are
			            			    	    					// deleted.
			            			    	    					for ( File f : cacheFolder.listFiles() ) {
			            			    	    						if ( f.getName().contains( fileItemList.get(i).getName().toString().replace("/","-") ) )
			            			    	    							f.delete();
			            			    	    					}
			                                                                
		                                                            } } catch (Exception e) {
		                                                            	DebugLog.log(e);
		                                                            }
		                                                        }
		                                                        // Returns to the main thread through
		                                                        // mMultiDownloadInitializeFinishHandler.
		                                                        mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);
		                                                    }catch(Exception e){
		                                                    	DebugLog.log(e);
		                                                    }
		                                                }
		                                            });
		                                            multiDownloadInitialThread.start();
		                                            
		                                        }
		                                        break;
		                                        
		                                    case 5:
		                                    	{
		                                            if ( name != null && name.size() > 0 ) {
		                                    			String zipFilename = originaCompressFilename;
		                                    			
		                                    			// The part after the last dot is dropped:
		                                    			// "photo.jpg" gives "photo" and "a.tar.gz" gives
		                                    			// "a.tar"; a name without a dot is kept whole.
		                                    			if ( originaCompressFilename.contains(".") )
		                                    				zipFilename = originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf(".") );
		                                            	Intent intentZipSettings = new Intent();
		                                            	intentZipSettings.setClass(mActivity, ZipSettingsActivity.class);
		                                            	Bundle bundleZipSettings = new Bundle();
		                                                // zip_file_path is path
		                                                bundleZipSettings.putString("zip_file_path", CommonResource.getCurrentFolderPath());
		                                                
		                                                
		                                                bundleZipSettings.putString("zip_file_name", zipFilename);
		                                                bundleZipSettings.putStringArrayList("zip_content_item_list", name);
		                                                intentZipSettings.putExtras(bundleZipSettings);
		                                                intentZipSettings.putExtra("server", SelServer);
		                                                startActivity(intentZipSettings);
		                                            }
		                                    	}
		                                        break;
		                                        
		                                    case 6: // Sharelink
		                                        // Share link gets every selected FileItem together
		                                        // with the current folder path.
		                                        Intent intent = ShareLinkSettingEx.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(), items);
		                                        startActivity(intent);
		                                        break;
		                                    }
		                                    // Move, copy, compress and share link return to single
		                                    // pick at once; delete does so after confirming, and
		                                    // download once queueing ends.
		                                    switch(action){
		                                    case 1:
		                                    case 2:
		                                    case 5:
		                                    case 6:
		                                        resetToSinglePickMode();
		                                    }
		                                }
								    }
								});
							}
						});
						
						showProgressDialogFileThread.start();
		            }
				}
			}
		}
    };
  //============================================================================================================		
	//			Download Contact
  //============================================================================================================	
    
    private final int ACTIVITY_RESULT_VCARD = 200;
    /**
     * Local vCard file of the last contact download; onActivityResult deletes it when the viewer
     * started with request code 200, ACTIVITY_RESULT_VCARD, returns.
     */
    private File contactsImportFile = null;
    
	Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message mesg) {
			if (mesg != null) {
				Bundle bundle = mesg.getData();
				AlertDialog.Builder alertBuilder;
				boolean success = bundle.getBoolean("result");
				if (success) {
					String filePath = bundle.getString("filePath");
					if (contactsImportFile != null)
						contactsImportFile = null;
					
					contactsImportFile = new File(filePath);
					
					if (contactsImportFile.length() == 0) {
						contactsImportFile.delete();
						alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setMessage(R.string.no_need_to_import_contact);
						alertBuilder.setPositiveButton(R.string.ok, null);
						alertBuilder.setCancelable(false);
						alertBuilder.show();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + filePath), "text/x-vcard");
						startActivityForResult(intent, ACTIVITY_RESULT_VCARD);
					}
				} else {
					alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage("Error code " + bundle.getInt("code") + "\n" + bundle.getString("message"));
					alertBuilder.setPositiveButton(R.string.ok, null);
					alertBuilder.setCancelable(false);
					alertBuilder.show();
				}
			}
			
			return false;
		}
	};	

								
	//===single event
    boolean downloadFlag = false;
    /**
     * Local file returned by the download in openThread, read by dismissDialog.
     */
    File downloadFile = null;
    private Handler dismissDialog = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent intent = new Intent();
                Bundle bl = new Bundle();
                intent.putExtras(bl);
                DebugLog.log("content://com.qnaphd.qfile"+downloadFile);
                DebugLog.log(Uri.parse("content://com.qnaphd.qfile"+downloadFile).toString());
                intent.setData(Uri.parse("content://com.qnaphd.qfile"+downloadFile));
                mActivity.setResult(Activity.RESULT_OK, intent);
                if (openThread != null)
                    openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
                return;
            }
            Intent intent = new Intent(
                    Intent.ACTION_VIEW
                    );
            Uri data = FileUtils.getUri(downloadFile);
            String type = mMimeTypes.getMimeType(downloadFile.getName());
            intent.setDataAndType(data, type);
            FileDetail.setFileItem(currentFile);
            try {
            	// Watching starts before the viewer opens so onResume can offer an upload of an
            	// edited copy; if no app handles the type, watching stops and a toast is shown.
            	monitorFile(CommonResource.getCurrentFolderPath(), downloadFile.getAbsolutePath());
            	startActivity(intent);
            } catch (ActivityNotFoundException e) {
            	unmonitorFile();
                Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            }
            // Both paths stop the thread, set the bar to 100 and close the dialog.
            if (openThread != null)
                openThread.interrupt();
            progress.setProgress(100);
            dialog.dismiss();
        }
    };
    
    /**
     * Created on the main thread, so the listing tasks' worker threads can post toasts through it.
     */
    public Handler noNetworkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    public Handler serverRequestFailedHandler = new Handler(){		
		@Override
		public void handleMessage(Message msg) {
            Exception e = (Exception)msg.obj;
            if( e != null && e.getMessage() != null ) {
                String message = getString(R.string.error_generic)+e.getMessage();
                Bundle bundle = msg.getData();
                if( bundle != null ) {
                    String response = bundle.getString("response");
                    if( response != null ) {
                        message += " response: "+ response;
                    }
                }
                
                ConfigDebugToast.show(mActivity, message, Toast.LENGTH_LONG);
                DebugLog.log(message);
            }
        }
    };
    
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    

    public Handler mQuotaLimitExceededHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };
    

    /**
     * Created on the main thread, so update_progress runs there every 300 ms while downloadFlag is
     * true.
     */
    private Handler progressHandler = new Handler();
    private Runnable update_progress = new Runnable(){
        @Override
        public void run() {
            updateProgress();
        }
    };
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder mHolder = (ViewHolder) view.getTag();
            mHolder.cBox.toggle();                
            MultiSelectAdapter adapter;
            int size = 0;
            if(mListViewType==true)
                adapter = mFileListAdapter;
            else
                adapter = mFileGridAdapter;
            // Whatever toggle did, the box is set to the inverse of the stored value, so map and
            // checkbox stay in step.
            mHolder.cBox.setChecked(!adapter.isSelected.get(position));
            if(adapter==null){
                //do nothing
            }else{
                int count = adapter.getCount();
                adapter.isSelected.put(position, mHolder.cBox.isChecked());
                for ( int i = 0; i < count; i++){
                    if (adapter.isSelected.get(i))
                        size++;
                }
                ((TextView)mRootView.findViewById(R.id.selectCount)).setText(size + "");
                mListView.setItemChecked(position, mHolder.cBox.isChecked());
                mGridView.setItemChecked(position, mHolder.cBox.isChecked());
                selectCountChanged(size);
            }
        }
	};
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            ShowHideUpperMene(View.GONE);	//--- hide upper menu
			final View customDialog;

			LayoutInflater factory = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			customDialog = factory.inflate(R.layout.hd_reading_progressbar, null);
			dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(customDialog);
			fileIcon = (ImageView)dialog.findViewById(R.id.read_file_icon);
			fileName = (TextView)dialog.findViewById(R.id.read_file_name);
			progress = (ProgressBar)dialog.findViewById(R.id.read_file_progress);
			cancelBtn = (Button)dialog.findViewById(R.id.read_btn_cancel);
			progress.setMax(100);
            cancelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Cancelling stops the polling, deletes the temporary copy under QfileHD/tmp
					// on external storage and closes the dialog.
					downloadFlag = false;
					ListController.isloading = false;
                    File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/QfileHD/tmp/"+currentFile.getName());
					if (openThread != null) openThread.interrupt();
					openThread = null;
                    tempDestFile.delete();
                    dialog.dismiss();
				}
            });
            // Header rows shift adapter positions: with one header, position 3 is item 2 of
            // mFileList. Positions past the list are ignored.
            int headerViewCount = mListView.getHeaderViewsCount();
            int fileIndex = index-headerViewCount;
		  	if(mFileList!=null && fileIndex<mFileList.size()){
		  		DebugLog.log("index: "+index);
		        FileItem fileItem = mFileList.get(fileIndex);
		        DebugLog.log("fileItem.getName(): "+fileItem.getName());
		        if(fileItem!=null){
		            if (fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)){
		            	QsyncFolderClickEvent.onClick(view);
		            }else{
		                currentFile = fileItem;
		                openThread = new Thread(new Runnable() {
		                    @Override
		                    public void run() {
		                        // downloadFlag is set by startOpenThread just before the start; if
		                        // the user cancelled before the thread runs, it only closes the
		                        // dialog.
		                        if (downloadFlag){
		                            // Starts progress polling, which then repeats through
		                            // progressHandler.
		                            updateProgress();
		                            
		                            // Blocks until ListController returns the local file, or null
		                            // when the download fails.
		                            downloadFile = ListController.downloadFilefromServer(session, currentFile);
		                            if(downloadFile!=null){
		                                dismissDialog.sendEmptyMessage(0);
		                            }else{
		                                ListController.isloading = false;
		                                if (openThread != null)
		                                    openThread.interrupt();
		                                dialog.dismiss();
		                            }
		                        }else{
		                            ListController.isloading = false;
		                            if (openThread != null)
		                                openThread.interrupt();
		                            dialog.dismiss();
		                        }
		                    }
		                });


		                // When another app picks content, audio, photo, video and documents are
		                // downloaded so the file can be returned, provided space and the size
		                // limit allow.
		                if (SystemConfig.ACTION_GET_CONTENT == 1 && (fileItem.getType().equals(CommonResource.AUDIO_TYPE) 
		        				|| fileItem.getType().equals(CommonResource.PHOTO_TYPE)
		        				|| fileItem.getType().equals(CommonResource.VIDEO_TYPE)
		        				|| fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))){
		        		  if (!NetworkCheck.networkIsAvailable(getActivity())) {
		          			Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		          		  }else{
				        	if(CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && 
				        			!CommonResource.isFileSizeOverLimitation(mActivity, currentFile)){
		                    	startOpenThread();
		                    }
		          		  }
		                }else if (fileItem.getType().equals(CommonResource.FOLDER_TYPE)||
		                		  fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)){
		                	// A folder from a search result first replaces the path with its
		                	// search path: search path "/Public/Photos" and name "2014" give
		                	// ["/Public", "/Photos", "/2014"].
		                	if(fileItem.getSearchPath()!=null && fileItem.getSearchPath().length()>0){
								DebugLog.log("fileItem.getSearchPath(): "+fileItem.getSearchPath());
                                mLinkedCurrentFolderPath.clear();
								String[] paths = fileItem.getSearchPath().split("/");
                                for(int i = 0; i<paths.length; i++) {
                                	if (paths[i].length() > 0) 
                                		mLinkedCurrentFolderPath.add("/"+paths[i]);
                                }
	            			}
                            
			            	mLinkedCurrentFolderPath.add("/" + fileItem.getName());
			                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
			                showStart = 0;
			                showCount = 500;
			                resumePosition = -1;
			                if (mBackgroundTask != null) {
			                    mBackgroundTask.cancel(true);
			                    mBackgroundTask = null;
			                }
			                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
		        		}else if(fileItem.getType().equals(CommonResource.AUDIO_TYPE)
		        				&& (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))){			            	   
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		             			Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		             	   }else{
				
		                        FileDetail.setFileItem(fileItem);
	
		                		// Streamable audio goes to the built-in player unless a cast
		                		// device was connected manually and its application is not ready
		                		// yet, in which case the wait dialog is shown; other audio opens
		                		// in another app.
		                		if(CommonResource.checkFileSupportStreaming(fileItem)){
		                			if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
		                        		gotoAudioPlayer();
		                        	} else {
		                            	currentFile = fileItem;
		                        		showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
		                        	}
			                    }else{
			                    	streamingAudioWithOtherApps();
			                    }
		            	   }
		        		} else if(fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   }else{
	                                // The photo player gets every photo of the current list,
	                                // starting at the tapped one.
	                                PhotoPlayer.setPhotoList(ListController.getPhotoList(mFileList), fileItem);
	                                FileDetail.setFileItem(fileItem);
	                                
	                                if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
	                            		gotoPhotoPlayer();
	                            	} else {
	                            		showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
	                            	}		                            	
		            	   }
		        		} else if( fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   }else{
		                                // Firmware older than 3.8.0 can only download and then
		                                // open videos, after confirmation.
		                                if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
		                                    showConfirmDownloadAndOpenDialog();
		                                 } else {

		                                    String videoPath = fileItem.getPath();
		                                    // The download URL is switched to the get_viewer
		                                    // function for viewing.
		                                    videoPath = videoPath.replace("func=download", "func=get_viewer");
		                                    fileItem.setHttpPath(videoPath);

		                                    DebugLog.log("videoPath: "+videoPath);
		                                    VLCPlayerActivity.setVideoFile(fileItem, session);
		                                    
		                                    FileDetail.setFileItem(fileItem);
		                                    
		                                    // Any audio currently playing is stopped before the
		                                    // video starts.
		                                    if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
		                                        CommonResource.stopCurrentAudioPlay();
		                                    }
		                                    
		                                    if ( CommonResource.checkFileSupportStreaming(fileItem) ) {
		                                        try {
		                                            Intent intent = new Intent();
		                                            
		                                            boolean webDavTurnOn = false;
		                                            if (webDavTurnOn) {
			                                            if ( session != null ) {                                
			                                                // Parse /path of webDav://host/path
			                                                String[] tempPaths = fileItem.getWebDavPath().split("://");
			                                                String webDavLink = "";
	
			                                                try {
			                                                    webDavLink = tempPaths[0]+"://"+URLEncoder.encode(session.getUsername(),"UTF-8")+":"
			                                                        +URLEncoder.encode(session.getPassword(),"UTF-8")+"@"+tempPaths[1];
			                                                } catch ( UnsupportedEncodingException e ) {
			                                                	DebugLog.log(e);
			                                                }
			
			                                                
			                                                Uri fileUri = Uri.parse(webDavLink);
			                                                
			                                                String hidePasswordWebdavPath = tempPaths[0]+"://"+session.getUsername()+":"
			                                                        +"*****"+"@"+tempPaths[1];
			                                                
			                                                ConfigDebugToast.show(mActivity, "WebDav Link: "+hidePasswordWebdavPath, Toast.LENGTH_LONG);
			                                                DebugLog.log("WebDav Link: "+ hidePasswordWebdavPath);
			                                            }
			                                            else {
			                                            	Uri fileUri = Uri.parse( fileItem.getWebDavPath() );
			                                            	
			                                                ConfigDebugToast.show(mActivity, "WebDav Link: "+fileItem.getWebDavPath(), Toast.LENGTH_LONG);
			                                                DebugLog.log("fileItem.getWebDavPath(): "+ fileItem.getWebDavPath());
			                                            }
		                                            } else {
		                                            	// The transcoding URL for the configured quality
		                                            	// rule becomes currentFile's HTTP path; currentFile
		                                            	// is the tapped item set above. The same cast rule
		                                            	// as audio then decides between streaming at once
		                                            	// and waiting.
		                                            	String tempPath = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
		                                            	Uri fileUri = Uri.parse(tempPath);
		                                            	currentFile.setHttpPath(tempPath);
		                                            }
		                                            
	                                     			if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
		                                     				CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);  
	                                            	} else {
		                                            	currentFile = fileItem;
	                                            		showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
	                                            	}
		                                        } catch ( Exception e ) {
		                                        	DebugLog.log(e);
		                                            
		                                            if ( e.getMessage() != null && e.getMessage().contains("No Activity found to handle Intent") ) {
		                                                Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
		                                                
		                                            }
		                                            
		                                            DebugLog.logE("error: "+e.getMessage());
		                                        }
		                                    } else {
		                                        // Videos that cannot be streamed are downloaded and
		                                        // opened instead.
		                                        startOpenThread();
		                                    }
		                                }
		            	   }		                                
		        		} else if (fileItem.getType().equals(CommonResource.DOCUMENT_TYPE)) {
		            		if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            		}else{
		                        startOpenThread();
		            		}
		        		} else if ( fileItem.getExtention().equalsIgnoreCase("vcf") && session.isToGoBox() ) {
		        			// On a ToGo box a .vcf file is fetched by ContactsBackgroundTask, and
		        			// its result arrives in callback.
		        			ContactsBackgroundTask task = new ContactsBackgroundTask(getActivity(), session.getServer(), callback);
		        			task.startDownloadContacts(fileItem);
		                } else {
		            	   	if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   	} else {
			        			// check available size
			        			if (CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && 
			                			!CommonResource.isFileSizeOverLimitation(mActivity, currentFile)) {
	                                startOpenThread();
	                            }
		            	   	}
		                }
		            }
		        }
			  }
		  }
	};

    /**
     * Request codes for the video paths; doAddToTranscodeQueue starts
     * VideoTranscodeSettingsActivity with the literal 3, equal to
     * REQUEST_VIDEO_TRANSCODE_SETTINGS.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
    /**
     * One watched local copy at a time across all instances; monitorFile replaces it, and onResume
     * hands it to backToSave before dropping it.
     */
    private static FileObserverListener currentFileObserverListener = null;
    private TextView numberofFiles = null;

    private LinearLayout listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private LinearLayout multiMenu = null;
    private FrameLayout footerMenu = null;
    LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launching Intent and the DoRootList flag from the arguments, then the list or
        // grid choice from qfile_preferences, which defaults to the list.
        Bundle arg = getArguments();
        mIntent = arg == null ? null : (Intent) arg.getParcelable("Intent");
        mDoRootList = arg.getBoolean("DoRootList");

        mActivity = getActivity();
        mListViewType = mActivity.getSharedPreferences("qfile_preferences", 0).getBoolean("is list view", true);
        mCastManager = QfileApplication.getCastManager(mActivity);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Starts the setup and firmware check for a QGenie server, which runs on its own thread.
        checkInitialPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here; init wires it on the first onStart.
        mRootView = inflater.inflate(R.layout.hd_nas_file_list, container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mInit == false) {
            init();
        }
    }

    private void init() {
        // Set first so init runs once. init then wires the buttons, reads the intent, builds the
        // starting path, makes sure the transfer services run, checks for a camera and starts the
        // first listing.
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
                // Enter in the filter field searches the current folder like the filter button,
                // after a name check; returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (imm.isActive()) {
                        imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
                    }
                    filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
                    if (!CommonFunctions.validateFileName(filter_key)) {
                        MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return false;
                    }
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
        // Starts in single pick, which also installs the row click listeners.
        showSingleSelectMode();
        mErrorHandlingContext = new ErrorHandlingContext();
        mInflater = LayoutInflater.from(mActivity);
        // mMimeTypes is needed later by dismissDialog and the audio helpers.
        getMimeTypes();
        imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        resumePosition = -1;
        Intent intent = mIntent;
        String action = intent.getAction();
        // A BROWSE_FOLDER intent carries a server and a folder. Only with a non-empty
        // nas_folder_path does it replace the activity's server and path and ask, after the first
        // listing, whether to save the server.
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
                    String[] paths = path.split("/");
                    DebugLog.log("SelServer.getID(): " + SelServer.getID());
                    DebugLog.log("SelServer.getHost(): " + SelServer.getHost());
                    DebugLog.log("SelServer.getUsername(): " + SelServer.getUsername());
                    DebugLog.log("SelServer.getSSL(): " + SelServer.getSSL());
                    DebugLog.log("path: " + path);
                    // Empty parts from leading or doubled slashes are skipped, so "/Public/Photos"
                    // adds "/Public" and "/Photos".
                    for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                        if (paths[pathIndex].length() > 0) {
                            DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
                            mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                        }
                    }
                    mConfirmAddServer = true;
                }
            }
        }
        String path = intent.getStringExtra("current_folder_path");
        // A root listing starts from an empty path; the folder extra is kept in mRootPath and
        // opened once the root is listed.
        if (mDoRootList) {
            // mRootPath is split by onPostExecute after the root listing succeeds.
            mRootPath = path;
            path = null;
        }

        // Segments from current_folder_path are appended after any taken from a BROWSE_FOLDER
        // path.
        if (path != null && path.length() > 0) {
            String[] paths = path.split("/");
            for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                if (paths[pathIndex].length() > 0) {
                    DebugLog.log("pathIndex: " + pathIndex + ", paths[pathIndex]: " + paths[pathIndex]);
                    mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                }
            }
        }
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        /**
         * Start the DownloadService and UploadService if they are not running yet.
         */
        mDownloadService = CommonResource.getDownloadService();
        if (mDownloadService == null) {
            // The fields stay null here; each BackgroundOperationTask fetches the services again
            // after starting them.
            CommonResource.startDownloadService(mActivity);
        }
        mUploadService = CommonResource.getUploadService();
        if (mUploadService == null) {
            CommonResource.startUploadService(mActivity);
        }

        try {
            // If the camera query throws, mHasCamera stays false and a toast is shown.
            mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist()
                    || CameraConfigurationManager.checkBackFacingCameraExist();
        } catch (Exception e) {
            DebugLog.log(e);
            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
        }
        // Draws the header and breadcrumbs for the starting path before the list arrives.
        initViewComponents();
        DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");

        mIsOnCreateCalled = true;
        if (mDoRootList) {
            // The root listing always reads from the server, with OP_ROOT_LIST so onPostExecute
            // then opens mRootPath or finishes the activity on error.
            new NasFileListFragment.BackgroundOperationTask("", null, BackgroundOperationTask.OP_ROOT_LIST).execute("doListItemsInCurrentPathNoCache");
        } else
            new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");
        // Stops the thumbnail chain, unregisters the eject receiver on a worker thread and
        // detaches the cast listener.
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
                // Without a connected cast application, media taps no longer wait for a cast
                // connection.
                if (!mCastManager.isApplicationConnected()) {
                    mConnectCastManually = false;
                }
            }

            if (!NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            // After returning from another screen the folder is reloaded silently from the server
            // with paging reset; the onResume that follows onCreate skips this because init has
            // just listed.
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
            // A NullPointerException here sends the user back to the login for the activity's
            // server.
            DebugLog.log(ex);
            CommonFunctions.backToLogin(mActivity, ((NasFileListHD) mActivity).getServer());
        } catch (Exception ex) {
            DebugLog.log(ex);
        }

        // When a locally opened file was watched, backToSave uploads it or asks to, if it changed;
        // watching then stops.
        if (currentFileObserverListener != null) {
            currentFileObserverListener.backToSave(mActivity, ((NasFileListHD) mActivity).getServer());
            NasFileListFragment.unmonitorFile();
        }

        // Registers the eject receiver on a worker thread for ToGo admins.
        registerEjectBroadcastEvent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Finishing an open action mode clears the selections through onDestroyActionMode.
        if (mActionMode != null)
            mActionMode.finish();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_nas_file_list_actions, menu);
        // Adds the cast route button and wires the action bar search view.
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With the drawers open every item is hidden; while an action mode is open the menu is
        // left as it is.
        if (mActivity != null) {
            if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
                ((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
            } else if (mActionMode == null) {
                // At the share root only the view toggle and the media route remain, visible when
                // the last listing had items.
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
                                // The view toggle shows the icon of the other layout.
                                if (tempArr[i] == R.id.action_view)
                                    menu.findItem(tempArr[i]).setIcon(mListViewType ? R.drawable.ab_ic_action_view_as_grid : R.drawable.ab_ic_action_view_as_list);
                            }
                        }
                    }

                } else {
                    // Inside a folder, search, view and edit need items, sorting needs at least 2,
                    // and advanced search stays only for non-ToGo servers with firmware 4.0.0 or
                    // later.
                    int[] tempArr = {R.id.action_search, R.id.action_view, R.id.action_edit, R.id.action_sorting, R.id.action_advance_search};
                    boolean isVisible = false;
                    if (mFileList != null && mFileCount > 0) {
                        isVisible = true;
                    }
                    for (int i = 0; i < tempArr.length; i++) {
                        if (menu.findItem(tempArr[i]) != null) {
                            if (tempArr[i] == R.id.action_sorting)
                                menu.findItem(tempArr[i]).setVisible(mFileCount > 1);
                            else if (tempArr[i] == R.id.action_advance_search) {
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
            mLinkedCurrentFolderPath.clear();
        } else {
            // Type 4 opens the Qsync folder and type 5 rebuilds the path from the item's original
            // path; any other type is ignored and nothing is listed.
            switch (data.mType) {
                case 4:
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add("/home/.Qsync");
                    break;
                case 5:
                    mLinkedCurrentFolderPath.clear();

                    // An original path "/Public/Photos" gives segments "/Public" and "/Photos".
                    String[] paths = data.mFileItem.getOriginalPath().split("/");
                    for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
                        if (paths[pathIndex].length() > 0) {
                            mLinkedCurrentFolderPath.add("/" + paths[pathIndex]);
                        }
                    }
                    break;
                default:
                    return;
            }
        }

        // Reset to the MODE_SINGLE_PICK mode if current pickMode is MODE_MULTI_PICK
        if (currentPickMode != NasFileListFragment.PickMode.MODE_SINGLE_PICK) {
            resetToSinglePickMode();
        }
        // Same reset as other navigation: paging restarts, the silent refresh is cancelled and the
        // new folder is listed.
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    private void initViewComponents() {
        if (session != null) {
            ((TextView) mRootView.findViewById(R.id.header_server)).setText(session.getServerName());
            ((TextView) mRootView.findViewById(R.id.header_server)).setSelected(true);
        }
        // Rebuilds currentPath by joining the segments, "/" when there are none, then refreshes
        // the list layout, the activity's folder display, the multi-bar tags, the button states
        // and the breadcrumbs. onPostExecute calls it after each listing of the current folder.
        String folderPath = "";
        for (String path : mLinkedCurrentFolderPath) {
            folderPath = folderPath + path;
        }
        if (folderPath.equals("")) folderPath = "/";
        currentPath = folderPath;

        initListView();
        // The multi-select button is hidden at the share root.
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

 
    private void showConfirmAddServerDialog() {

        // Shown once after a BROWSE_FOLDER launch when no saved server matched; confirming stores
        // the activity's server under its id through ServerController.
        AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
        deldialog.setTitle(R.string.appName);
        deldialog.setMessage(R.string.str_confirm_add_nas);
        deldialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        try {
                            ServerController serverController = new ServerController(
                                    mActivity);
                            Server SelServer = ((NasFileListHD) mActivity)
                                    .getServer();
                            serverController.newServerById(SelServer.getID(),
                                    SelServer);
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        deldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                    }
                });
        deldialog.show();
    }

    private void showConfirmDownloadAndOpenDialog() {
        // Used for videos on firmware older than 3.8.0; confirming downloads and opens the file
        // through startOpenThread.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                mActivity);
        dialog.setTitle(R.string.appName);
        dialog.setMessage(R.string.str_confirm_video_download);
        dialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        try {
                            startOpenThread();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                    }
                });
        dialog.show();
    }



    private void setEnable() {
        try {
            // Inside a folder the add-folder and upload buttons are tagged 1 and search is shown;
            // at the root they get 0, so their listeners only warn, and search and the filter bar
            // are hidden. checkFunctionEnable then applies the ToGo battery limit.
            if (mLinkedCurrentFolderPath.size() > 0) {
                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_add_folder_effect));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_upload_effect));

                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setTag(Integer.valueOf(1));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setTag(Integer.valueOf(1));
                mRootView.findViewById(R.id.searchButton).setVisibility(
                        View.VISIBLE);
            } else {
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_upload_effect));

                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setTag(Integer.valueOf(0));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setTag(Integer.valueOf(0));
                mRootView.findViewById(R.id.searchButton).setVisibility(
                        View.INVISIBLE);
                setFilterLayoutEnable(false);
            }
            ((EditText) mRootView.findViewById(R.id.filter_edit))
                    .setCursorVisible(true);
            checkFunctionEnable();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    private void setMultiButton() {
    	ImageView multiDel = (ImageView) mRootView.findViewById(R.id.multiDel);
    	ImageView multiCopy = (ImageView) mRootView.findViewById(R.id.multiCopy);
    	ImageView multiMove = (ImageView) mRootView.findViewById(R.id.multiMove);
    	ImageView multiDownload = (ImageView) mRootView
            .findViewById(R.id.multiDownload);
        ImageView multiMore = (ImageView) mRootView
            .findViewById(R.id.imageView_EditMoreButton);
        ImageView multiCompress = (ImageView) mRootView
            .findViewById(R.id.imageView_Compress);
        ImageView multiShareLink = (ImageView) mRootView
            .findViewById(R.id.imageView_ShareLink);

        // Tags are the action codes multiEvent reads: 0 delete, 1 move, 2 copy, 3 download, 4
        // upper menu, 5 compress, 6 share link.
        multiDel.setTag(Integer.valueOf(0));
        multiCopy.setTag(Integer.valueOf(2));
        multiMove.setTag(Integer.valueOf(1));
        multiDownload.setTag(Integer.valueOf(3));
        multiMore.setTag(Integer.valueOf(4));
        multiCompress.setTag(Integer.valueOf(5));
        multiShareLink.setTag(Integer.valueOf(6));
        multiDel.setOnClickListener(multiEvent);
        multiCopy.setOnClickListener(multiEvent);
        multiMove.setOnClickListener(multiEvent);
        multiDownload.setOnClickListener(multiEvent);
        multiMore.setOnClickListener(multiEvent);
        multiCompress.setOnClickListener(multiEvent);
        multiShareLink.setOnClickListener(multiEvent);
        
        // ToGo boxes never show compress or share link, and non-admins there also lose move,
        // delete and more. Other servers hide both for filtered results and otherwise need
        // firmware 4.0.0 for compress and 4.1.0 for share link.
        if(session!=null)
        {
        	if(session.isToGoBox())
        	{
        		multiCompress.setVisibility(View.GONE);
        		multiShareLink.setVisibility(View.GONE);
        		if(!session.isAdmin())
        		{
        			multiMove.setVisibility(View.GONE);
            		multiDel.setVisibility(View.GONE);
            		multiMore.setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		if(FilterList)
            	{
        			multiCompress.setVisibility(View.GONE);
            		multiShareLink.setVisibility(View.GONE);
            	}
        		else{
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

    }

    
    private void initListView()
    {
    	// Shows the list and hides the notice area.
    	DebugLog.log("show listview");
    	if(listViewLayout!=null)
    		listViewLayout.setVisibility(View.VISIBLE);
	    if(noticeTextViewLayout!=null)
	    	noticeTextViewLayout.setVisibility(View.INVISIBLE);
    }
    
    private void initNoFileNoticeView()
    {
    	// Shows the empty-folder notice; the multi-select button stays visible only when mFileList
    	// still has items.
    	DebugLog.log("show no file notice");
    	listViewLayout=(LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
    	noticeTextViewLayout=(RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.no_files_or_folders);
		if(listViewLayout!=null)
		listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout!=null)
		noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    private void initNetworkErrorNoticeView()
    {
    	
    	// Shows the loading-error notice used when a listing returns null.
    	DebugLog.log("show network error notice");
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.str_there_was_an_error_loading_the_current_folder);
		if(listViewLayout!=null)
		listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout!=null)
		noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    
    private void initCancelledNoticeView()
    {
    	// Used by onCancelled after the lists were cleared, with the notice text set to the cancel
    	// string.
    	DebugLog.log("show cancelled notice");
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.cancel);
    	listViewLayout.setVisibility(View.INVISIBLE);
    	noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    
    
    private int getItemPositionInFileList(ArrayList<FileItem> targetList,String targetType,String targetName) {
        // Returns the index of the item named targetName within the leading run of items of
        // targetType, or -1. The scan stops at the first item of another type, so with [folder
        // "A", folder "New", file "x"] and "New" it returns 1, while a folder placed after a file
        // is never found. onPostExecute uses it to scroll to a folder just created.
        int count=0;
        int foundPosition=-1;
        for (FileItem fileItem : targetList
                ) {
            if (targetType==null&&fileItem==null||!fileItem.getType().equals(targetType)) {
                break;
            }
            if(fileItem.getName() != null && fileItem.getName().equals(targetName)){
                DebugLog.log("getItemPositionInFileList : "+targetName+" found in posotion" + count);
                foundPosition = count;
                break;
            }
            count++;
        }
        if(foundPosition==-1)
            DebugLog.log(" - getItemPositionInFileList : "+targetName+" not found);" );
        return foundPosition;
    }


    private void setFileList(ArrayList<FileItem> fileList,int headerViewFolderItemCount) {
    	// Installs the list, builds the folder and file summary and the paging label, sets the
    	// long-press and context menu listeners on both views and refreshes the adapters. Folders
    	// include the Qsync item, and headerViewFolderItemCount is added to the folder figure
    	// only.
    	boolean tag=false;
    	int folderNumber=0;
    	int fileNumber=0;
    	mFileList=fileList;
    	DebugLog.log("fileList.size() :"+fileList.size());
    	if(fileList!=null&&fileList.size()>0)
    	{
    		for (FileItem fileItem : fileList) {
                if (fileItem.getType().equals(
                        CommonResource.FOLDER_TYPE)
                        || fileItem.getType().equals(
                                CommonResource.QSYNC_FOLDER_TYPE)) {
                    folderNumber++;
                } else {
                    fileNumber++;
                }
            }
    		String resutofFolderandFile="";
    		// Three folders and one file give "3 folders, 1 file" from the string resources; a
    		// count of 1 uses the singular word.
    		if (folderNumber > 0) {
                resutofFolderandFile = new StringBuilder(String.valueOf(
                        folderNumber+headerViewFolderItemCount)).append(
                        (folderNumber) > 1 ? " "
                                + getResources().getString(R.string.folders) : " "
                                + getResources().getString(R.string.folder))
                        .toString();
                if (fileNumber > 0) {
                    resutofFolderandFile = new StringBuilder(resutofFolderandFile)
                            .append(", ").toString();
                    resutofFolderandFile = new StringBuilder(resutofFolderandFile)
                            .append(fileNumber)
                            .append(
                                    fileNumber > 1 ? " "
                                            + getResources().getString(
                                                    R.string.files) : " "
                                            + getResources().getString(
                                                    R.string.file)).toString();
                }
            } else
            {
                if(fileNumber > 0)
                resutofFolderandFile = new StringBuilder(String.valueOf((
                        fileNumber))).append(
                        fileNumber > 1 ? " "
                                + getResources().getString(R.string.files) : " "
                                + getResources().getString(R.string.file))
                        .toString();
            }
    		tag=false;
    		boolean footerViewSelectable=false;
    		// The "More" label appears when totalItem exceeds showCount and cacheCount is 0 or
    		// differs from totalItem. With totalItem 1200, showStart 0, showCount 500 and
    		// cacheCount 0 it reads "500/1200, More" and a click runs moreEvent; with totalItem
    		// 300 the summary is shown.
    		if(((!tag&&(cacheCount!=totalItem&&(showCount<=totalItem)))||cacheCount==0))
    		{
    			if(!tag&&totalItem<=showCount)
                {
                	numberofFiles.setText(resutofFolderandFile);
                	numberofFiles.setOnClickListener(null);
                	
                }
    			else
                {
    				numberofFiles.setText(new StringBuilder(String.valueOf(String.valueOf(showStart+showCount))).append("/").append(String.valueOf(totalItem)).append(", ").append(getString(R.string.menu_more)).toString());
    				numberofFiles.setOnClickListener(moreEvent);
    				footerViewSelectable=true;
                }
    		}
    		else
    		{
            	numberofFiles.setText(resutofFolderandFile);
            	numberofFiles.setOnClickListener(null);
            	
            }
    		numberofFiles.setPadding(0, 10, 0, 0);
            mListView.setLongClickable(false);
            mListView.setFastScrollEnabled(true);
            mListView.setOnItemLongClickListener(onItemLongClickListener);
            mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);

            mGridView.setLongClickable(false);
            mGridView.setFastScrollEnabled(true);
            mGridView.setOnItemLongClickListener(onItemLongClickListener);
            mGridView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            
            DebugLog.log("files: "+resutofFolderandFile);
    		// footerViewSelectable is passed on to updateFileListLayout.
    		updateFileListLayout(footerViewSelectable);
    	}
    }

    private void updateFileListLayout(boolean footerViewSelectable) {
        
        // Does nothing when called off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The first call builds both adapters over the same mFileList, one for list rows and
            // one for grid cells, with the current pick mode; later calls give them the new
            // session and data.
            if (mFileListAdapter == null) {
                Server SelServer = ((NasFileListHD) mActivity).getServer();
                
                mFileListAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
                        R.layout.hd_listview_item,
                        new String[] { "ItemImage",
                                "ItemTitle",
                                "ItemText",
                                "ItemSize",
                                "listImage"  },
                        new int[] { R.id.ItemImage, R.id.ItemTitle,
                                R.id.ItemText, R.id.ItemSize,
                                R.id.listImage }, currentPickMode.ordinal());
                
                
                mFileListAdapter.setListViewType(true);
                mFileListAdapter.setOnFileInfoClickListener(this);
                
                mFileGridAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
                		R.layout.listview_item,
                        new String[] { "ItemImage",
                                "ItemTitle",
                                "ItemText",
                                "ItemSize",
                                "listImage"  },
                        new int[] { R.id.ItemImage, R.id.ItemTitle,
                                R.id.ItemText, R.id.ItemSize,
                                R.id.listImage }, currentPickMode.ordinal());
                
                
                mFileGridAdapter.setListViewType(false);
                mFileGridAdapter.setOnFileInfoClickListener(this);
            } else {
            	mFileListAdapter.updateSessionInfo(session);
                mFileListAdapter.setData(mFileList);
                mFileListAdapter.notifyDataSetChanged();
                
            	mFileGridAdapter.updateSessionInfo(session);
                mFileGridAdapter.setData(mFileList);
                mFileGridAdapter.notifyDataSetChanged();
            }
            
            // Both adapters get the current folder and are set on their views again, then
            // thumbnail loading restarts.
            mFileListAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
            mListView.setAdapter(mFileListAdapter);
            
            mFileGridAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
            mGridView.setAdapter(mFileGridAdapter);
            startLoadingThumbnail();
            
            
            
        }
    }


    @Override
	public boolean onContextItemSelected(MenuItem item) {

        // Maps the ids of onCreateContextMenuListener to doFileDetailCommand numbers: delete 8,
        // copy 6, move 7, rename 5, download 3, compress 14, extract 15, share link 1. The folder
        // flag is passed as the first argument.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int fileIndex = menuInfo.position;        
        FileItem fileItem = mFileList.get(fileIndex);
        boolean folderType = (fileItem.getType().equals(CommonResource.FOLDER_TYPE));
        
        int fileCommand = -1;
        switch (item.getItemId()) {
        case 0:
            fileCommand = 8;
            break;
        case 1:
            fileCommand = 6;
            break;
        case 2:
            fileCommand = 7;
            break;
        case 3:
            fileCommand = 5;
            break;
        case 6:
            fileCommand = 3;
            break;
        case 7:
            fileCommand = 14;
            break;
        case 8:
            fileCommand = 15;
            break;
        case 9:
            fileCommand = 1;
            break;
        default:
            return false;
        }
        doFileDetailCommand(folderType, fileIndex, fileCommand);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles action bar items; ids 1 and 2 are literal ids for the local folder and for
        // settings. Edit only enters multi pick while no action mode is open, and every item falls
        // through to the superclass result.
        Server SelServer = ((NasFileListHD) mActivity).getServer();
        Intent intent = new Intent();
        switch (item.getItemId()) {
        case R.id.action_edit:
        	if(mActionMode==null)
        		pickModeEvent.onClick(null);
            break;
        case R.id.action_refresh:

            enterRefreshEvent.onClick(null);
            break;
        case R.id.action_upload:
            enterUploadEvent.onClick(null);
            break;
        case R.id.action_add_folder:

            enterAddFolderEvent.onClick(null);
            break;

        case R.id.action_advance_search:
            advancedSearchCancelEvent.onClick(null);
            break;
        case R.id.action_airplay:
            enterAirPlayEvent.onClick(null);
            break;
        case R.id.action_dlna:
            enterDLNAEvent.onClick(null);
            break;
        case 2:
            intent.setClass(mActivity, GlobalSettings.class);
            intent.putExtra("server", SelServer);
            startActivity(intent);
            break;
        case 1:
            intent.setClass(mActivity, FileManagerActivity.class);
            intent.putExtra("server", SelServer);
            intent.putExtra("limit", GlobalSettings.getFolderSize(mActivity,0));
            intent.putExtra("header", getResources().getString(R.string.localFolder)).putExtra("MODE", 1);
            startActivity(intent); 
            break;
        case R.id.action_view:
            viewTypeChanged(!mListViewType);
            break;
        case R.id.action_sorting:
            showSortingOptionMenu();
            break;
        default:break;
		}

		return super.onOptionsItemSelected(item);
	}

    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        // Returns true when the key was used. Back cancels the silent refresh and leaves multi
        // pick if active; otherwise it pops one segment and lists the parent. At the share root it
        // returns false and finishes the activity when
        // BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH is set.
        boolean isProcessingKey = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);// cancel
                mBackgroundTask = null;
            }
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                resetToSinglePickMode();
                startLoadingThumbnail();
            } else {
                resumePosition=-1;
                if (!currentPath.equals("/")&&!currentPath.equals("")) {
                    resetToSinglePickMode();
                }
                if (mLinkedCurrentFolderPath.size() > 0) {
                    mLinkedCurrentFolderPath.removeLast();
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);// cancel
                        mBackgroundTask = null;
                    }
                    showStart=0;
                    showCount=500;
                    cacheCount=0;
                    resumePosition=-1;
                    new BackgroundOperationTask(
                            CommonResource
                                    .getCurrentFolderPath(), null)
                            .execute("doListItemsInCurrentPath");
                } else {
                    if (BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH){            
                        mActivity.finish();
                    }
                    isProcessingKey = false;
                }
            }
        }else{
        	
            isProcessingKey = false;
        }

        return isProcessingKey;
    }
/*
 * Fragment listing the files of a NAS. It offers the upload, AirPlay and DLNA
 * option menus, runs the QGenie initial-setup check, looks up the session,
 * and checks and downloads firmware updates.
 */
	private int showUpperMenu = View.GONE;

	/**
	 * Where the camera was told to save a capture; onActivityResult reads it for requests 1 and 2.
	 */
	public static Uri outputFileUri;

	/** hanlde photo upload menu
	 */
	
	private void showUploadOptionMenu() {
		// Choices by position: 0 the photo gallery, which needs external storage; 1 a photo
		// capture; 2 a video capture; 3 UploadFilesActivity in MODE 0 for the download folder; 4
		// the same in MODE 1 for the SD card.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
			(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
    	adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
    	adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
    	adapter.add(getResources().getString(R.string.str_from_the_download_folder));
    	adapter.add(getResources().getString(R.string.str_from_the_sd_card));
    	
    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			Server SelServer = ((NasFileListHD)mActivity).getServer();
    			switch(item)
    			{
    			case 0:
    				if(CommonResource.isExternalStorageExist())
    				{
    					Intent intent = new Intent();
		    			intent.setClass(mActivity, PhotoGallery.class);
		    			intent.putExtra("server", SelServer);
		    			startActivity(intent);
		    			break;
    				}
    				else
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.noExternalStorageMounted)
		    			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    					break;
    				}
    			case 1:
    				if(mHasCamera == true)
    				{
    				  Intent intent_photo = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    				  // The capture goes to the file FileUploadController provides, and
    				  // onActivityResult uploads it to the current folder.
    				  outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session,mActivity));
    				  intent_photo.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    				  startActivityForResult(intent_photo ,1);
    				}
    				else 
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.no_camera_device)
		    			.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    				}
    				break;
    				
    			case 2:
    				if(mHasCamera == true)
    				{
	    				Intent intent_video = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
	    				outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session,mActivity));
	    				intent_video.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	    				startActivityForResult(intent_video,2);
	    				
    				}
    				else 
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.no_camera_device)
		    			.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    				}
    				break;
    			case 3:
    				Intent intent = new Intent();
	    			intent.setClass(mActivity, UploadFilesActivity.class);
	    			intent.putExtra("server", SelServer);
	    			intent.putExtra("MODE", 0);
	    			startActivity(intent);
    				break;
    			
				case 4:
					Intent intent_upload = new Intent();
	                intent_upload.setClass(mActivity, UploadFilesActivity.class);
	                intent_upload.putExtra("MODE", 1);
	    			intent_upload.putExtra("server", SelServer);
	    			startActivity(intent_upload);
					break;

    			default:
    					break;
    			}
    			
    			// The choice dialog is dismissed after any choice.
    			dialogInterface.dismiss();
    		}
    	});
    	
    	AlertDialog alertDlg = choiceDialog.create();

    	alertDlg.show();
	}
	
	/**
	 * handle Airplay option menu
	 */
	
	private void showAirplayOptionMenu() {
		// Choices 0 to 2 pass only the photos, audio files or videos of the current list to
		// MultiMediaDeviceActivity in "Airplay" mode, warning when there are none; 3 opens it with
		// an empty list; 4 opens a web page on the server, built from the session's scheme and
		// host.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
    		(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.str_dialog_photo_file));
    	adapter.add(getResources().getString(R.string.str_dialog_audio_file));
    	adapter.add(getResources().getString(R.string.str_dialog_video_file));
    	adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
    	adapter.add(getResources().getString(R.string.str_dialog_airplay_web));

    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);

    	choiceDialog.setTitle(getString(R.string.str_dialog_title_airplay));
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    			
    			Server SelServer = ((NasFileListHD)mActivity).getServer();
    			
    			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("MultiMediaDeviceType", "Airplay");
    			multiMediaIntent.putExtras(bundle);
    			multiMediaIntent.putExtra("server", SelServer);
    			switch(item)
    			{
    			case 0:
    				//photo file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 1:
    				//audio file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 2:
    				//video file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}					
    				break;

    			case 3:
    				//airplay control
    				MultiMediaDeviceActivity.setFileList(fileList);
    				startActivity(multiMediaIntent);
    				break;
    			
    			case 4:
    				//open airplay web
    				Uri uri = Uri.parse(session.getSSL() + session.getServerHost() + "/airplay/web/pc/login.pc.php");
    				
    				Intent webIntent = new Intent("android.intent.action.VIEW", uri);
    				startActivity(webIntent);
					break;
    			}
    			dialogInterface.dismiss();
    		}
    	});

    	AlertDialog alertDlg = choiceDialog.create();
    	
    	alertDlg.show();
		
	}
	
	/**
	 * handle DLNA option menu
	 */
	
	private void showDLNAOptionMenu() {
		// Same as showAirplayOptionMenu but in "DLNA" mode and without the web page choice.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.str_dialog_photo_file));
    	adapter.add(getResources().getString(R.string.str_dialog_audio_file));
    	adapter.add(getResources().getString(R.string.str_dialog_video_file));
    	adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);

    	choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			ArrayList<FileItem> fileList = new ArrayList<FileItem>();

    			Server SelServer = ((NasFileListHD)mActivity).getServer();

    			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("MultiMediaDeviceType", "DLNA");
    			multiMediaIntent.putExtras(bundle);
    			multiMediaIntent.putExtra("server", SelServer);
    			switch(item)
    			{
    			case 0:
    				//photo file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 1:
    				//audio file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 2:
    				//video file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				
    				break;

    			case 3:
    				//DLNA control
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
	 * For a QGenie device not logged in as guest, opens the initial setup page when the
	 * Wi-Fi security or the admin password still needs setting up; otherwise checks for
	 * a firmware update when the battery level allows it.
	 */
	
	private void checkInitialPage() {
		
		if (mActivity == null) {
			mActivity = getActivity();
		}
		
		final Server SelServer = ((NasFileListHD)mActivity).getServer();
		
		// Guest logins and other servers skip the check; for a QGenie server it runs on its own
		// thread so the Device queries do not hold the main thread.
		if (SelServer.isQGenie() && !SelServer.isGuestLogin() ) 
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					setQgenieInfo();

					// get show alert config first
					boolean showWifiAlter = false;
					boolean showAdminAlter = false;

					final SharedPreferences preference = ((NasFileListHD)mActivity).getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);
					// showWifiAlter and showAdminAlter become true when the matching "dont show
					// again" preference is nonzero, and a true value suppresses that setup step.
					if( preference.getInt("qgenie_dont_show_again_wifi", 0) != 0)
						showWifiAlter = true;
					else
						showWifiAlter = false;
					
					if( preference.getInt("qgenie_dont_show_again_admin", 0) != 0 )
						showAdminAlter = true;
					else
						showAdminAlter = false;
					
					// check wifi setup complete or not
					String  wl_security_mode = Device.getWLANInfo().get("wl_security_mode").toString();
					
					ArrayList<String> array_alert = new ArrayList<String>();
					
					// A Wi-Fi security mode of "disabled" adds the Wi-Fi setup step.
					if( wl_security_mode.equalsIgnoreCase("disabled")) {
						if (showWifiAlter == false) {
							array_alert.add("setupWiFiSecurity");
						}
					}
			            // check password complete or not
					if (SelServer.getPassword().equalsIgnoreCase("admin")) {
						if (showAdminAlter == false) {
							array_alert.add("setupAdminPw");
						}
					}
					
					int BaterryParcent = 0; // parcent per 100.
					
					// Any pending step opens InitializePageActivity with the list; otherwise the
					// battery is read and a firmware check runs only for a level above 30 and up
					// to 100.
					if (array_alert.size() != 0) {
						Intent intent = new Intent(mActivity, InitializePageActivity.class);
						intent.putExtra("server", SelServer);
						intent.putStringArrayListExtra("array", array_alert);
						startActivity(intent);
					} else {
						BaterryParcent = Device.getBaterryStatusWithTimeout(3000);
						if (BaterryParcent > 30 && BaterryParcent <= 100)
							firmwareCheck();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Copies the admin session's host name, address, ports, web URL and MAC into the static
	 * Utilities and Device fields; nothing changes for a missing or non-admin session.
	 */
	private void setQgenieInfo() {
		session = getSession();
		if( session != null && session.isAdmin() ){
			
			Utilities.HostName = session.getServer().getName();
			Device.DriveIP = session.getServerHost();
			Utilities.HostPort = session.getPort();
			Device.DriveWebPort = session.getQWebPort(); 
			Device.DriveWebURL = "http://" + session.getServerHost();
			Device.DriveMacAddr = Utilities.getMacFromBssid(session.getServer().getMAC0());
		}
	}
	private Session getSession() {
        // Returns the cached session, or acquires one for the activity's server with a fresh or
        // reset error context; the result may still be null.
        if(session != null){
        	return session;
        }
        else{
        	if(mErrorHandlingContext == null){
        		mErrorHandlingContext = new ErrorHandlingContext();
        	}
        	else{
        		mErrorHandlingContext.reset();
        	}
        	
			session = SessionManager.getSingletonObject().acquireSession(
							((NasFileListHD)mActivity).getServer(), mErrorHandlingContext);
		}
			
		return session;
    }
	
	private void firmwareCheck() {
		// The automatic check hands the offered version to the listener, which returns early when
		// either version is empty. A version newer than the device's, compareFirmwareVersion > 0,
		// prompts: the negative button, labelled yes, starts the download, and the positive one,
		// labelled no, does nothing.
		final String currentFirmware = Device.getFirmwareVersion();
		FirmwareUpdate firmwareUpdate = new FirmwareUpdate(mActivity, true, new FinishFirmwareCheckListener() {

			@Override
			public void didFinishFirmwareCheck(
					final HashMap<String, String> downloadFwMap) {
				if (downloadFwMap != null) {
					String version = downloadFwMap.get("version");

					if (currentFirmware == null || currentFirmware.length() == 0) {
						return;
					}

					if (version == null || version.length() == 0) {
						return;
					}

					int compareStatus = Utilities.compareFirmwareVersion(version, currentFirmware);
					if (compareStatus > 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

						alertDialog.setCancelable(false);
						alertDialog.setMessage(String.format(getResources().getString(R.string.download_new_fw), currentFirmware, version));

						alertDialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDownloadFw(downloadFwMap);
							}
						});

						alertDialog.setPositiveButton(R.string.no, null);
						alertDialog.show();
					}
				}
			}
		});
		firmwareUpdate.startAutoFirmwareCheck();
		
	}
	
	private void startDownloadFw(HashMap<String, String> downloadFwMap) {
		// A separate FirmwareUpdate instance downloads what the check reported in downloadFwMap.
		FirmwareUpdate	firmwareUpdate= new FirmwareUpdate(mActivity);
		firmwareUpdate.startDownloadFw(downloadFwMap);
	}
	
	/**
	 * @category: NAS file list
	 */
	public void ShowHideUpperMene(int nMenuStatus)
	{
		 // Sets the upper layout's visibility and records it for updateUpperMenuStatus.
		 FrameLayout upperLayout = (FrameLayout)  mRootView.findViewById(R.id.UpperLayout);
		 upperLayout.setVisibility(nMenuStatus); 
		 showUpperMenu = nMenuStatus;
	}
	
	/**
	 * Callback that firmwareCheck gives FirmwareUpdate to receive the offered firmware map.
	 */
	public interface FinishFirmwareCheckListener {
    	public void didFinishFirmwareCheck(HashMap<String, String> downloadFwMap);
    }
	/**
	 * Last progress value read by updateProgress.
	 */
	int temp;
	
		
		private void showMultiSelectMode()
		{
	
			
			
				// Enters the multi-pick layout: row taps toggle selection, the footer is swapped
				// for the multi bar, navigation is hidden, every selection in both adapters is
				// cleared, the edit header is shown, and the support action mode starts with its
				// title set for 0 selected.
				if(mListView==null)
				   mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
				if(mGridView==null)
				   mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
				
				listViewForMultiParameterSetting();
				footerMenu.setVisibility(View.GONE);					
				multiMenu.setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
				((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
				((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);	
				setFilterLayoutEnable(false);
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
				((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);	
				
				((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);
				
				if (mFileListAdapter != null) {
	                int nFileCount = mFileListAdapter.getCount();

	                for (int i = 0; i < nFileCount; i++) {
	                    mFileListAdapter.isSelected.put(i, false);
	                }
	            }
				if (mFileGridAdapter != null) {
					int nFileCount = mFileGridAdapter.getCount();
					for (int i = 0; i < nFileCount; i++) {
						mFileGridAdapter.isSelected.put(i, false);
					}
				}

	            int selectCount = 0;
				((TextView)(mRootView.findViewById(R.id.selectCount))).setText( selectCount+ "");				
					
				ShowHideUpperMene(View.GONE);//Hide this
				((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.GONE);
				((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);	
				
				mActionMode = ((ActionBarActivity)(mActivity)).startSupportActionMode(mActionModeCallback);

				selectCountChanged(selectCount);
			
		}
		
		
		
		private void listViewForSingleParameterSetting()
		{
			// Row taps open items through singleEvent; setting the same adapter again makes the
			// view rebuild its rows. Scroll listeners are set again by the next onPostExecute.
			mListView.setLongClickable(true);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(singleEvent);//for Onitem onclick
			mListView.setOnScrollListener(null);
			
			mGridView.setLongClickable(true);
			mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(singleEvent);//for Onitem onclick
			mGridView.setOnScrollListener(null);
		}
		
	
		private void listViewForMultiParameterSetting()
		{
			// Rows become multiply checkable and taps go to onUpdateItemCheckedStatusEvent.
			mListView.setLongClickable(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


			mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
			mListView.setOnScrollListener(null);
			mGridView.setLongClickable(false);
			mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
			mGridView.setOnScrollListener(null);

			
		}
		
		private void showSingleSelectMode()
		{
			// Finishing the action mode calls onDestroyActionMode; callers set currentPickMode to
			// single first, so that callback does not switch modes again.
			if(mActionMode!=null)
				mActionMode.finish();
			try
			{
				if(mListView==null)
				   mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
				if(mGridView==null)
				   mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
				
				listViewForSingleParameterSetting();
				multiMenu.setVisibility(View.GONE);					
				footerMenu.setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);	
				((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
				mRootView.findViewById(R.id.multiselectbutton).setBackgroundResource(R.drawable.btn_edit);

				// At the share root search and multi-select are hidden.
				if(currentPath.equals("/")||currentPath.equals("")){
					((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
					((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
				}
				else{					
					((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
					((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
				}

				((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);				
				ShowHideUpperMene(View.GONE);//Hide this
				((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.VISIBLE);
				((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);

				// ToGo box sessions never show the search button.
				if (session != null && session.isToGoBox()) {
					mRootView.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex)
			{
				DebugLog.log(ex);
			}
		}
		
		private void resetToSinglePickMode()
		{
			// No effect without a list, items or an adapter for the current view type; otherwise
			// it sets single pick, restores the single layout and redraws that adapter. The local
			// variable shadows the field of the same name.
			if(mListView==null || mFileList==null || (mFileList.size() < 1))
				return;
			
			MultiSelectAdapter mFileListAdapter=null;
			if(mListViewType)			
				mFileListAdapter=this.mFileListAdapter;
			else
				mFileListAdapter=mFileGridAdapter;
			if(mFileListAdapter==null)
				return;
			
			currentPickMode = PickMode.MODE_SINGLE_PICK;
			
			showSingleSelectMode();
			
			try
			{
				mFileListAdapter.setMode(currentPickMode.ordinal());
				mFileListAdapter.notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				DebugLog.log(ex);
			}
		}

		private void setFilterLayoutEnable(boolean isEnable){
			// Hiding the bar also hides the keyboard; showing it asks for the keyboard on the
			// filter field.
			if(!isEnable){
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
				if(imm.isActive())
					imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
			}else{
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
				if(imm.isActive())
					imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit),InputMethodManager.SHOW_IMPLICIT);
			}
		}

		private void updateUpperMenuStatus(){
			// Flips the recorded state and applies it.
			if(showUpperMenu == View.VISIBLE){
				showUpperMenu = View.GONE;
			}else{
				showUpperMenu = View.VISIBLE;
			}
			ShowHideUpperMene(showUpperMenu);
		}

		private void startOpenThread(){
			// Needs singleEvent to have created the dialog, its views, currentFile and openThread.
			// It shows the dialog at 0, sets the flags the thread checks, and then starts the
			// thread.
			fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
			fileName.setText(currentFile.getName());
			progress.setProgress(0);
			dialog.show();
			downloadFlag = true;
			ListController.isloading = true;
			if (openThread != null)
				openThread.start();
		}

		private void updateProgress(){
			// First called from openThread, then reposted through progressHandler every 300 ms
			// while downloadFlag is true; the value comes from ListController.getProgress.
			temp = ListController.getProgress();
			progress.setProgress(temp);
			if(downloadFlag == true){
				progressHandler.postDelayed(update_progress, 300);
			}
		}

		private void getMimeTypes(){
			/* Load the mimetypes from an XML file */
			MimeTypeParser mtp = new MimeTypeParser();
			XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
			try {
				mMimeTypes = mtp.fromXmlResource(in);
			} catch (XmlPullParserException e) {
				Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
				throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
			} catch (IOException e) {
				Log.e("", "PreselectedChannelsActivity: IOException", e);
				throw new RuntimeException("PreselectedChannelsActivity: IOException");
			}
		}

		public static void setTotal(int total) {
			// Static paging setters and getter for totalItem and cacheCount.
			totalItem = total;
		}

		public static void setCacheCount(int show) {
			cacheCount = show;
		}

		public static int getCacheCount() {
			return cacheCount;
		}
		
		private void selectCountChanged(int selectCount) {
			// Only with an open action mode: an empty selection leaves the title blank, and
			// invalidate makes onPrepareActionMode show or hide the actions for the new count.
			if (mActionMode != null) {
				mSelectCount = selectCount;
				mActionMode.setTitle((mSelectCount <= 0) ? null : String.valueOf(mSelectCount));
				mActionMode.invalidate();
			}

		}
	
		private void setPath() {
			// Fills the four breadcrumb slots from currentPath and makes each one a pathEvent
			// target; RootPath stands in for slot 0 when the path fits.
			int[] pathTVIds = new int[] { R.id.CurrentPath, R.id.CurrentPath2,R.id.CurrentPath3,R.id.CurrentPath4};
			TextView tv;
			String tempCurrentPath=new String(currentPath);
			if("/home/.Qsync".length()>0 && (tempCurrentPath.startsWith("/home/.Qsync")))
			{
				tempCurrentPath = tempCurrentPath.replace("/home/.Qsync", "/Qsync");
			}
			if(tempCurrentPath!=null && tempCurrentPath.length()>0){}
			else
			{
				tempCurrentPath="/";
			}
			DebugLog.log("tempCurrentPath = "+tempCurrentPath);
			// "/Public/Photos" splits to ["", "Public", "Photos"]: slot 0 is hidden and RootPath
			// shown, slots 1 and 2 show the names and slot 3 is invisible. "/" splits to no parts,
			// so only slot 0's root case runs.
			String[] paths = tempCurrentPath.split("/");
			for (int i = 0; i < pathTVIds.length; i++) {
				tv = ((TextView) mRootView.findViewById(pathTVIds[i]));
				if(i == 0 || (paths.length > 0 && i < paths.length)){
					tv.setVisibility(View.VISIBLE);
					// Deeper paths show their last four parts and hide RootPath: "/A/B/C/D/E"
					// fills the slots with B, C, D and E.
					if (pathTVIds.length < paths.length) {
						tv.setText(paths[paths.length - pathTVIds.length + i]);
						if (i == 0) {
							tv.setVisibility(View.VISIBLE);
							(mRootView.findViewById(R.id.RootPath)).setVisibility(View.GONE);
						}
					} else if (i == 0) {
						tv.setText("/");
						tv.setVisibility(View.GONE);
						(mRootView.findViewById(R.id.RootPath)).setVisibility(View.VISIBLE);
						(mRootView.findViewById(R.id.RootPath)).setOnClickListener(pathEvent);
					} else {
						tv.setText(paths[i]);
					}
						tv.setOnClickListener(pathEvent);
				}else{
					tv.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data){
			// Requests 1 and 2 are captures from showUploadOptionMenu: a saved file at
			// outputFileUri is queued to the current folder, UploadService is started with the
			// server and UploadCenter opened. A missing file or upload service shows a failure
			// toast, and a cancelled capture is silent. Request 200 deletes the imported vCard
			// file.
			super.onActivityResult(requestCode, resultCode, data);
			Server SelServer = null;
			switch (requestCode) {
			case 1:
			case 2: 
					if (resultCode ==Activity.RESULT_OK) {
						final File tmp = new File(outputFileUri.getPath());
						DebugLog.log("tmpFileExist: "+tmp.exists());
						if(!tmp.exists() || mUploadService ==null)
						{
							Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
							return;
						}
						SelServer = ((NasFileListHD) mActivity).getServer();
						FileItem item = FileItem.convertToMediaFileItem(outputFileUri.getPath());
						mUploadService.addUploadItem(SelServer, item, CommonResource.getCurrentFolderPath(), true);

						Intent intent = new Intent();
						intent.setClass(mActivity, UploadService.class);
						intent.putExtra("server", SelServer);
						mActivity.startService(intent);

						Intent intent3 = new Intent();
						intent3.setClass(mActivity, UploadCenter.class);
						startActivity(intent3);
					} else if (resultCode != Activity.RESULT_CANCELED) {
						Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
					}
				break;
			case 200:
				if (contactsImportFile != null && contactsImportFile.exists()) {
					contactsImportFile.delete();
				} 
				break;
			   default:
				break;
			}
		}
		
		private void streamingAudioWithOtherApps(){
			// Opens currentFile in another app through its get_viewer URL and the MIME type for
			// its name.
			if(currentFile!=null){		
				Intent i = new Intent(Intent.ACTION_VIEW);
				String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
				currentFile.setHttpPath(pathUrl);
				Uri audio = Uri.parse(currentFile.getHttpPath());
				ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);
				DebugLog.log("currentFile.getPath(): "+currentFile.getPath());
				DebugLog.log("currentFile.getHttpPath(): "+currentFile.getHttpPath());
				String type = mMimeTypes.getMimeType(currentFile.getName());
				i.setDataAndType(audio,type);
				startActivity(i);
			}
		}

	public static void monitorFile(String nasPath, String localFile) {
		// Stops any earlier observer first, so only the latest opened file is watched.
		unmonitorFile();
		currentFileObserverListener = new FileObserverListener(nasPath, localFile);
		currentFileObserverListener.startWatching();
	}

    public static void unmonitorFile() {
        // Stops watching and forgets the observer; safe to call when none is set.
        if (currentFileObserverListener != null) {
            currentFileObserverListener.stopWatching();
            currentFileObserverListener = null;
        }
    }

    private void checkFunctionEnable() {
		// On a ToGo box, search is hidden, and move, copy, delete and upload are disabled while
		// the box is not charging with a battery level of 7 or less.
		if (session != null && session.isToGoBox()) {
			mRootView.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);

			boolean disableFunctions = false;
			Server serverQGenie = session.getServer();
			if (serverQGenie != null && !serverQGenie.isCharging() && serverQGenie.getBattery() <=7) {
				disableFunctions = true;
			}

			if (disableFunctions) {
				((ImageView) mRootView.findViewById(R.id.multiMove)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.multiCopy)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.multiDel)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.uploadButton)).setEnabled(false);
			} else {
				((ImageView) mRootView.findViewById(R.id.multiMove)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.multiCopy)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.multiDel)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.uploadButton)).setEnabled(true);
			}
		}
    }

	/**
	 * Adds the cast route button and wires the action bar search: losing focus collapses it and
	 * clears the query, while submitting collapses it and, when online and the text is a valid
	 * name, searches the current folder through FilterList and filter_key.
	 */
	private void prepareSearchViewMenuItem(Menu menu) {
		// Get SearchView object.
		if(mCastManager!=null)
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = null;

		// Get the action view
		if (searchMenuItem != null) {
			searchView = (SearchView) searchMenuItem.getActionView();
		}

		if (searchView != null) {
			final SearchView finalSearchView = searchView;
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						MenuItemCompat.collapseActionView(searchMenuItem);
						finalSearchView.setQuery("", false);
					}
				}
			});

			// Listen to search view query text change
			searchView.setOnQueryTextListener(
					new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							MenuItemCompat.collapseActionView(searchMenuItem);
							finalSearchView.clearFocus();
							if(!NetworkCheck.networkIsAvailable(getActivity())) {
								Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
							}else if (!CommonFunctions.validateFileName(query)) {
								MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
							}else {
								FilterList= true;
								filter_key = query;
								new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
							}
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							return false;
						}
					}
			);
		}
	}
		
		@Override
		protected void doFileDetailCommand(boolean isFooterCommand, int nFileIndex, int command) {
			// Runs file commands from the base class or the context menu; in advanced search mode
			// nothing happens beyond the superclass call. Command 0 opens the item like a tap; 1
			// to 15 need a network and use the item's search path or the current folder.
			super.doFileDetailCommand(isFooterCommand, nFileIndex, command);
		    String path;
			FileItem serverFile;
			Server SelServer;
			
			if(CommonResource.isInAdvancedSearchMode()){
				//edit real time click no work
				return;
			}
			
			switch (command){
				case 0:
					singleEvent.onItemClick(null, null, nFileIndex, 0);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if(!NetworkCheck.networkIsAvailable(getActivity())){
						Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return;
					}
					serverFile = mFileList.get(nFileIndex);
					if (serverFile.getSearchPath() == null){
						path=CommonResource.getCurrentFolderPath();
					}else{
						path=serverFile.getSearchPath();
					}
					refreshFlag=true;
					SelServer = ((NasFileListHD) mActivity).getServer();
					switch (command) {
						case 1:
							doShareLink(SelServer, path, serverFile, nFileIndex);
							break;
						case 2:
							doShareFile(serverFile);
							break;
						case 3:
							doDownloadFile(SelServer, path, serverFile);
							break;
						case 4:
							doOpenInFile(SelServer, serverFile);
							break;
						case 5:
							doRenameFile(path, serverFile);
							break;
						case 6:
							doCopyFile(SelServer, path, serverFile);
							break;
						case 7:
							doMoveFile(SelServer, path, serverFile);
							break;
						case 8:
							doDeleteFile(path, serverFile);
							break;
						case 9:
							doStreamIn(serverFile);
							break;
						case 10:
							doAddToTranscodeQueue(SelServer, serverFile);
							break;
						case 11:
							doRemoveFromTranscodeQueue(path, serverFile);
							break;
						case 12:
							doFromNASToAirPlay(SelServer, serverFile);
							break;
						case 13:
							doFromNASToDLNA(SelServer, serverFile);
							break;
						case 14:
							doZipFile(SelServer, serverFile);
							break;
						case 15:
							doUnZipFile(SelServer, serverFile);
							break;
					}
					break;
			}
		}
    
	private void doDeleteFile(String path,FileItem serverFile){
	    // Confirms, then deletes the one item through AsyncMultiDeleteTask with one-element name
	    // and folder lists.
	    final String delPath=path;
	    AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
	    deldialog.setTitle(R.string.delete);
        deldialog.setMessage(R.string.areYouSure);
        deldialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        try{
                            refreshFlag = true;
                            ArrayList<String> files = new ArrayList<String>();
                            files.add(serverFile.getName());
                            ArrayList<String> paths = new ArrayList<String>();
                            paths.add(delPath);
                            new AsyncMultiDeleteTask(files, paths).execute();                          
                        }catch (Exception e){
                            DebugLog.log(e);
                        }                            
                    }
                });
        deldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        
                    }
                });
         deldialog.show();
	}
	
	private void doCopyFile(Server SelServer,String path,FileItem serverFile){
	    // Function 1 asks the folder selector for a single copy, where multiEvent uses 4 with
	    // lists.
	    Intent intent = new Intent();
        intent.setClass(mActivity,
                UploadFolderSelector.class);
        intent.putExtra("server", SelServer);
        intent.putExtra(
                "function",
                1).putExtra("filename",
                        serverFile.getName())
                        .putExtra("filepath",
                                path);
        startActivity(intent);
	}
	
	private void doMoveFile(Server SelServer,String path,FileItem serverFile){
	    // Function 2 asks the folder selector for a single move, where multiEvent uses 5 with
	    // lists.
	    Intent intent = new Intent();
        intent.setClass(mActivity,
                UploadFolderSelector.class);
        intent.putExtra("server", SelServer);
        intent.putExtra(
                "function",
                2).putExtra("filename",
                        serverFile.getName())
                .putExtra("filepath",
                        path);
        startActivity(intent);
    }
	
	private void doRenameFile(String path,FileItem serverFile){
	    // Asks for a new name prefilled with the old one; a valid name drops the folder's cached
	    // listing and runs doRenamePath with the folder, old name and refined new name.
	    final String renamePath=path;
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        et.setText(serverFile.getName());
        
        builder.setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int i) {
                                try {
                                    if(CommonFunctions.validateFileName(et.getText().toString()) == false){
                                        MessageDialog.show(mActivity,R.string.warning,R.string.str_folder_name_is_empty);
                                        return;
                                    }
                                    
                                            
                                    // The cached listing is stored under the cache directory by
                                    // the URL-encoded folder path and is deleted before the
                                    // rename.
                                    CacheParse.deleteCache(mActivity.getCacheDir() + "/"
                                            + URLEncoder.encode(renamePath, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    DebugLog.log(e);
                                }
                                refreshFlag = true;
                                Bundle bundle = new Bundle();
                                bundle.putString("renamePath", renamePath);
                                bundle.putString("renameOldFile", serverFile.getName());
                                bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
                                newBackgroundTask.execute("doRenamePath");
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int i) {

                            }
                        });
        final AlertDialog renameDialog = builder.create();
        // Once the field has focus, the dialog window asks to keep the soft keyboard visible.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus){
                    renameDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
      
        renameDialog.show();
	}
	
	private void doDownloadFile(Server SelServer,String path,FileItem serverFile){
	    // Proceeds only when CommonResource.checkFile returns false. The target path is the item's
	    // search path or the current folder, the destination is the download root plus the server
	    // name, and DownloadCenter opens even when the service is null.
	    if(CommonResource.checkFile(mActivity, serverFile) == false){
            String targetPath = new String(CommonResource.getCurrentFolderPath());
            if (serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0) {
                targetPath = serverFile.getSearchPath();
            }
            serverFile.setTargetPath(targetPath);
            serverFile.setDownloadDestPath(SystemConfig.getDownloadPath(mActivity) + session.getServerName() + "/");
            if(mDownloadService != null){
                mDownloadService.addDownloadItem(SelServer, serverFile, path, true);
            }
            Intent intentCenter = new Intent();
            intentCenter.setClass(mActivity, DownloadCenter.class);
            startActivity(intentCenter);            
        }
	}
	
	private void doShareLink(Server SelServer,String path, FileItem serverFile,int fileIndex){
        // Allowed for admins or firmware 4.1.0 and later; the list adapter's bitmap at fileIndex
        // is handed to the share link screen.
        if(session.isAdmin() == true || ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) == true){
            final Intent intentShareLink = ShareLinkSettingEx.createIntent(mActivity, SelServer, path, serverFile);
            ShareLinkSettingEx.setFileImageBitmap(mFileListAdapter.getBitmapAt(fileIndex));
            startActivity(intentShareLink);
        }else{
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        }
	}
	
	private void doZipFile(Server SelServer,FileItem serverFile){
	    // Proposes the name without its last extension and lists the one item as the archive
	    // content in the current folder.
	    if(serverFile==null)
	        return;
        String originalFilename=serverFile.getName();
        if(originalFilename==null)
            return;
        String zipFilename=originalFilename;
        ArrayList<String> itemList=new ArrayList<String>();
        itemList.add(originalFilename);
        
        if(originalFilename.contains("."))            
            zipFilename=originalFilename.substring(0,originalFilename.lastIndexOf("."));
        
        Intent intentZipSettings =new Intent();
        intentZipSettings.setClass(mActivity, ZipSettingsActivity.class);
        
        final Bundle bundleZipSettings = new Bundle();
        bundleZipSettings.putString("zip_file_path", CommonResource.getCurrentFolderPath());
        bundleZipSettings.putString("zip_file_name", zipFilename);                        
        bundleZipSettings.putStringArrayList("zip_content_item_list", itemList);
        intentZipSettings.putExtras(bundleZipSettings);
        intentZipSettings.putExtra("server", SelServer);
        startActivity(intentZipSettings);
	}
	
	private void doUnZipFile(Server SelServer,FileItem serverFile){
	    // Offers extraction of the one archive through UnzipSettingsActivity.
	    if(serverFile==null)
            return;
	    DebugLog.log("serverFile.getPath(): "+serverFile.getPath());
	    DebugLog.log("serverFile.getName(): "+serverFile.getName());
	    DebugLog.log("CommonResource.getCurrentFolderPath(): "+CommonResource.getCurrentFolderPath());
	    ArrayList<String> itemList=new ArrayList<String>();
        itemList.add(serverFile.getName());
	    
        Intent intentUnzipSettings =new Intent();
        intentUnzipSettings.setClass(mActivity, UnzipSettingsActivity.class);
        
        final Bundle bundleUnzipSettings = new Bundle();        
        bundleUnzipSettings.putString("unzip_file_dest_path", CommonResource.getCurrentFolderPath());
        bundleUnzipSettings.putString("unzip_file_full_path_name", CommonResource.getCurrentFolderPath()+"/"+serverFile.getName());
        String filePath;
        // Destination and full name use the item's search path when present, otherwise the current
        // folder.
        if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0)
            filePath = serverFile.getSearchPath();
        else
            filePath = CommonResource.getCurrentFolderPath();
        bundleUnzipSettings.putString("unzip_file_dest_path", filePath);
        bundleUnzipSettings.putString("unzip_file_full_path_name", filePath + "/" + serverFile.getName());
        bundleUnzipSettings.putStringArrayList("unzip_content_item_list", itemList);
        intentUnzipSettings.putExtras(bundleUnzipSettings);
        intentUnzipSettings.putExtra("server", SelServer);
        startActivity(intentUnzipSettings);
	}
	
	private void doShareFile(FileItem serverFile){
	    // A local copy under the download root and server name smaller than 20,000,000 bytes is
	    // offered as an e-mail attachment through a chooser. Without a local copy the file is
	    // downloaded in FileDetailDownloadFile mode 2 if its server size is under that limit;
	    // larger files show a toast.
	    String filename=serverFile.getName();
	    String SDCardPath = SystemConfig.getDownloadPath(mActivity);
        File f = new File(SDCardPath + session.getServerName()
                + "/" + filename);

        if (f.exists()) {
            if (f.length() < 20000000) {
                Intent it = new Intent(
                        android.content.Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, getResources()
                        .getString(R.string.share_Title)
                        + " - " + filename);
                it.putExtra(Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.share_Title)
                        + " - " + filename);
                Uri uri = Uri.parse("file://"
                        + f.getAbsolutePath());
                it.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                it.setType("message/rfc822");
                startActivity(Intent
                        .createChooser(
                                it,
                                getString(R.string.str_choose_email_client)));
            } else {
                Toast.makeText(mActivity, R.string.over20m,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            if (Long.valueOf(serverFile.getSize()) < 20000000) {
            	FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
            	fileDetailDownloadFile.startDownloadFile(session, serverFile, 2);
            } else {
                Toast.makeText(mActivity, R.string.over20m,
                        Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private void doOpenInFile(Server SelServer,FileItem serverFile){
		// Downloads the file in FileDetailDownloadFile mode 4.
		FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
		fileDetailDownloadFile.startDownloadFile(session, serverFile, 4);
	}
	
	private void doStreamIn(FileItem serverFile){
	    String  filetype = serverFile.getType();

        if(filetype.equals(CommonResource.AUDIO_TYPE) 
                && (android.os.Build.VERSION.SDK_INT > 10 
                || !session.getSSL().equals("https://")) ){   
            if(CommonResource.getCurrentAudioPlayerServiceIntent() != null){
                CommonResource.stopCurrentAudioPlay();
            }
            streamAudioWithOtherApps();
        }else if(filetype.equals(CommonResource.VIDEO_TYPE)) {
            if(CommonResource.getCurrentAudioPlayerServiceIntent() != null){
                CommonResource.stopCurrentAudioPlay();
            }
            if(serverFile.getPath().contains("http://")){
                try {   
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                    String errorMsg = ex.getMessage();
                    if (errorMsg.contains("No Activity found to handle Intent")) {
                        Toast.makeText(mActivity,getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                    }
                    DebugLog.logE("error: " + ex.getMessage());
                }
            }
        }
	}
	
	private void doAddToTranscodeQueue(Server SelServer,FileItem serverFile){
	    // Firmware 4.0.2 or later opens the transcode settings for a result with request code 3;
	    // older firmware queues the transcode directly with task code 3.
	    Intent intentVideoTranscodeSettings;
        if(session!=null && ErrorCode.validNASFWversion("4.0.2",
                session.getFirmwareVersion())){
            intentVideoTranscodeSettings = VideoTranscodeSettingsActivity
                    .createIntent(
                            mActivity,
                            SelServer,
                            session,
                            CommonResource
                                    .getCurrentFolderPath(),
                            serverFile
                                    .getName());
            startActivityForResult(
                    intentVideoTranscodeSettings, 3);
        }else{
            new BackgroundVideoTranscodeTask(
                    mActivity,
                    session, 3,
                    CommonResource.getCurrentFolderPath(),
                    serverFile.getName())
                    .execute();
        }
	}
	
	private void doRemoveFromTranscodeQueue(String path,FileItem serverFile){
            // Task code 5 is used for removing the file from the transcode queue.
            new BackgroundVideoTranscodeTask(
                    mActivity,
                    session,
                    5,
                    path,
                    serverFile.getName())
                    .execute();	    
	}
		
	private void doFromNASToAirPlay(Server SelServer,FileItem serverFile){
        // Hands a one-item list to MultiMediaDeviceActivity in "Airplay" mode.
        ArrayList<FileItem>fileList=new ArrayList<FileItem>();
        fileList.add(serverFile);
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle data = new Bundle();
        data.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(data);
        intent.putExtra("server", SelServer);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
	}
	
	private void doFromNASToDLNA(Server SelServer,FileItem serverFile){
	    // Hands a one-item list to MultiMediaDeviceActivity in "DLNA" mode.
	    ArrayList<FileItem>fileList=new ArrayList<FileItem>();
        fileList.add(serverFile);
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle data = new Bundle();
        data.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(data);
        intent.putExtra("server", SelServer);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);	    
	}
	
	private void streamAudioWithOtherApps(){
        // Uses currentFile, not the command's item, and starts the viewer with request code 1.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String PATH = currentFile.getPath();
        PATH = PATH.replace("func=download","func=get_viewer");
        currentFile.setHttpPath(PATH);
        Uri uri = Uri.parse(currentFile.getHttpPath());
        ConfigDebugToast.show(
                mActivity,
                "http Link: "
                        + currentFile.getHttpPath(),Toast.LENGTH_LONG);
        DebugLog.log("http Link: " + currentFile.getHttpPath());
        String type = this.mMimeTypes.getMimeType(currentFile.getName());
        intent.setDataAndType(uri, type);
        startActivityForResult(intent, 1);
	}
	
	/**
	 * The host activity must be NasFileListHD, or the cast throws.
	 */
	@Override
    public void onFileInfoClick(boolean isFolder, int position, FileItem fileItem, Drawable fileIcon, Server server, Session nasSession) {
		((NasFileListHD) mActivity).notifyFileInfoClick(isFolder, position, fileItem, fileIcon, server, nasSession);
	}
	
    private void startLoadingThumbnail() {
        // Thumbnails are loaded here only for ToGo box sessions.
        if (session != null && session.isToGoBox() == true) {
            stopLoadingThumb = false;
            getThumb();
        }
    }

    private void stopLoadingThumbnail() {
        // Sets the flag getThumb checks, ending the chain after the current load.
        if (session != null && session.isToGoBox() == true) {
            stopLoadingThumb = true;
        }
    }

    // Loads one missing photo thumbnail at a time; each finished load starts the next one.
    private void getThumb() {
        if (stopLoadingThumb == false) {
            // Picks the first photo in mFileList that still has no thumbnail and has not failed,
            // loads it and breaks; the listener calls getThumb again, so photos load one after
            // another until none remain or loading is stopped. Only runs when
            // SystemConfig.DISPLAY_PHOTO_THUMB is 1.
            for (FileItem fileItem : mFileList) {
                if (fileItem.getType() == CommonResource.PHOTO_TYPE) {
                    if (SystemConfig.DISPLAY_PHOTO_THUMB == 1
                            && fileItem.getThumbnail() == null
                            && fileItem.getDownloadThumbnailFail() == false) {
                        // No memory or disk cache is used, and the type icon stands in while
                        // loading, for an empty URI and on failure.
                        final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .showStubImage(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .showImageForEmptyUri(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .showImageOnFail(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .cacheInMemory(false)
                                .cacheOnDisc(false)
                                .bitmapConfig(Bitmap.Config.RGB_565).build();
                        final ImageLoader imageLoader = CommonResource.getImageLoaderInstance(getActivity().getApplicationContext());
                        ImageSize targetSize = new ImageSize(80, 80);
                        final String url = MultiSelectAdapter.generateUrl(session,fileItem);
                        imageLoader.loadImage(url, targetSize, displayImageOptions, new SimpleImageLoadingListener() {
                            
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                
                            }
                            
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                thumbRetry();
                            }
                            
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                thumbRetry();
                            }
                            
                            // A photo gets three tries: retry counts 0 and 1 are bumped and
                            // retried, and a failure at count 2 marks it failed so later scans
                            // skip it.
                            private void thumbRetry() {
                                if (fileItem.getThumbRetryCount() == 2) {
                                    fileItem.setThumbnail(null);
                                    fileItem.setDownloadThumbnailFail(true);
                                } else {
                                    fileItem.addThumbRetryCount();
                                }
                                getThumb();
                            }
                            
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // An empty or zero-sized bitmap counts as a failure.
                                if (loadedImage == null || loadedImage.getWidth() == 0 || loadedImage.getHeight() == 0) {
                                    fileItem.setThumbnail(null);
                                    fileItem.setDownloadThumbnailFail(true);
                                    getThumb();
                                } else {
                                    int width = loadedImage.getWidth();
                                    int height = loadedImage.getHeight();
                                    // Images larger than 80 pixels on a side are scaled by 80 over
                                    // the larger side: 160x120 gives ratio 0.5 and an 80x60
                                    // thumbnail, which is also uploaded through ThumbnailUploader.
                                    if (width > 80 || height > 80) {
                                        float ratio = 1;
                                        if (width > height) {
                                            ratio = (float)80 / width;
                                        } else {
                                            ratio = (float)80 / height;
                                        }
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(ratio, ratio);
                                        Bitmap zoomBitmap = null;
                                        zoomBitmap = Bitmap.createBitmap(loadedImage, 0, 0, width, height, matrix, false);
                                        if (zoomBitmap != null) {
                                            fileItem.setThumbnail(zoomBitmap);
                                            fileItem.setDownloadThumbnailFail(false);
                                            ThumbnailUploader thumbnailUploader = new ThumbnailUploader();
                                            thumbnailUploader.startUploadThumb(fileItem, session);
                                        } else {
                                            fileItem.setThumbnail(null);
                                            fileItem.setDownloadThumbnailFail(true);
                                        }
                                    } else {
                                        fileItem.setThumbnail(loadedImage);
                                        fileItem.setDownloadThumbnailFail(false);
                                    }
                                    // Without an activity the chain stops here.
                                    if (getActivity() != null ) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                try {
                                                    // Re-binds only the row and cell showing this item
                                                    // by passing the visible child to getView, then goes
                                                    // on with the next photo.
                                                    int getCount = mFileList.indexOf(fileItem);
                                                    int first = mListView.getFirstVisiblePosition();
                                                    View view = mListView.getChildAt(getCount - first);
                                                    mListView.getAdapter().getView(getCount, view, mListView);
                                                    first = mGridView.getFirstVisiblePosition();
                                                    view = mGridView.getChildAt(getCount - first);
                                                    mGridView.getAdapter().getView(getCount, view, mGridView);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                getThumb();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * showWaitCastProcessDlg sends 1 to it and onRemoteMediaInvoke sends 2.
     */
    private Handler mCastProgressHandler;

    /**
     * One named operation of BackgroundOperationTask, run by doInBackground.
     */
    public interface doBackgroundOperation {
        void invoke();
    }

    private void registerEjectBroadcastEvent() {
        // Registration for eject_storage happens only for a ToGo admin, on a worker thread because
        // getSession may acquire a session.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                session = getSession();
                if (session != null) {
                    if (session.isToGoBox() && session.isAdmin()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("eject_storage");
                        getActivity().registerReceiver(ejectBroadcast, filter);
                        mEjectRegistered = true;
                    }
                }
            }});
        thread.start();
    }

    private void unregisterEjectBroadcastEvent() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same test as registration and also needs the receiver to be
                // registered, because unregisterReceiver throws IllegalArgumentException for a
                // receiver that was never registered.
                session = getSession();
                // Unregistration runs off the main thread for the same reason as registration.
                if (session != null) {
                    if (session.isToGoBox() && session.isAdmin() && mEjectRegistered) {
                        mEjectRegistered = false;
                        getActivity().unregisterReceiver(ejectBroadcast);
                    }
                }
            }});
        thread.start();
    }

    private void gotoPhotoPlayer() {
        // PhotoPlayer reads the photo list set earlier through setPhotoList.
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
        // The track already playing brings the player to the front. Otherwise the current list's
        // audio files become the playlist starting at currentFile, with the server id from the
        // activity's server or else the session's.
        if (AudioPlayerService.iSamesAudio(currentFile)) {
            Intent intent = new Intent(mActivity, AudioPlayer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayer.setAudioList(audioList, currentFile);
            Server SelServer = ((NasFileListHD) mActivity).getServer();
            String serverId = "";
            if(SelServer!=null)
                serverId = SelServer.getID();
            else if(session!=null && session.getServer()!=null)
                serverId = session.getServer().getID();
            // The cast application's connection state is passed to playbackSongList.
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
        // Records the type, clears an earlier cancel and shows a waiting dialog;
        // BaseChromecastListener finishes the launch when the cast application connects.
        mSelectItemType = type;
        mCancelClickItemCastProcess = false;
        String message = mActivity.getResources().getString(
                R.string.connecting);
        mCastProgressHandler = DialogManager.getWaitingDialogHandler(
                getActivity(), message, false,
                new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }

    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        /**
         * Any key marks the wait as cancelled and forgets currentFile; returning false lets the
         * dialog handle the key as usual.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }


    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        /**
         * Deletes names in a folder as a server task, registers it with BackgroundTaskManager and
         * then shows the background task list.
         */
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
                // Dismissing the dialog, which the user can do with back, cancels the task.
                mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getString(R.string.loading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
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
                // Every name is deleted in the first folder of mPaths.
                mResult = ListController.multiDelete(session, mPaths.get(0), mNames, mNames.size(), null);
                switch (mResult.getStatus()) {
                case NasDaemonTaskState.STATUS_SUCCESS:
                case NasDaemonTaskState.STATUS_PROCESSING:
                    // Success or still processing registers a BackgroundDeleteTask and drops the
                    // folder's cached listing; any other status is stored as STATUS_FAILED and
                    // registered as well.
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                    .setSession(session)
                    .setStartTime(TimeHelper.getDateTimeNow())
                    .setPid(mResult.getPid())
                    .setSource(mPaths.get(0))
                    .setFileList(mNames)
                    .setState(mResult)
                    .build();
                    BackgroundTaskManager.getInstance().add(task);
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                    break;
                default:
                    mResult.setStatus(NasDaemonTaskState.STATUS_FAILED);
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
            // BackgroundTaskListActivity opens after the request whatever the outcome.
            Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
            startActivity(intent);
        }
    }

    private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<FileItem> > {
        /**
         * Fetches one page of up to 500 items from offset mStart with the saved sort settings and
         * appends it when the user is still in the same folder.
         */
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
            numberofFiles.setText(getString(R.string.loading));
            numberofFiles.setOnClickListener(null);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            // At the share root nothing is fetched and the result is null.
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
                    // showStart moves forward only when the page brought items.
                    showStart = mStart;
                    if (mFileList != null) {
                        mFileList.addAll(result);
                        CommonResource.setFileList(mFileList);
                        int folderNumber = 0;
                        int fileNumber = 0;
                        // This summary counts only FOLDER_TYPE as folders.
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
                        // With totalItem 1200, mStart 500 shows "1000/1200, More"; mStart 1000
                        // reaches 1500 and shows the summary.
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
                // A null result keeps the old offset in the label, so "More" asks for the same
                // page again.
                numberofFiles.setText((showStart + showCount) + "/" + totalItem + ", " + getString(R.string.menu_more));
                numberofFiles.setOnClickListener(moreEvent);
            }
            // Restarts the thumbnail chain that moreEvent paused.
            startLoadingThumbnail();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Restores the clickable "More" label with the last loaded offset.
            numberofFiles.setText((showStart + showCount) + "/" + totalItem + ", " + getString(R.string.menu_more));
            numberofFiles.setOnClickListener(moreEvent);
        }

    }

    /**
     * Runs one of the operations in mOperationMap (listing, adding, renaming or deleting)
     * while a progress dialog is shown.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        /**
         * Bundle keys read by the named operations; callers use the same string literals.
         */
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_ADD_FOLDER = "addFolder";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";

        /**
         * OP_ROOT_LIST makes onPostExecute open mRootPath or finish on error; OP_FIRST_FOLDER
         * finishes the activity if cancelled.
         */
        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;

        /**
         * mErrorCode values; PERMISSION_DENIED is set by doAddFolderInCurrentPath.
         */
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        private ProgressDialog mProgressDialog;
        private String mCurrentPath = "";
        /**
         * A silent task shows no dialog, and cancelling it does not clear the list.
         */
        private boolean mSilentMode = false;
        private Bundle mBundle = null;

        private class doRenamePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                // Renames through ListController, waits 3 seconds, then lists the folder again;
                // missing keys end it without a request.
                try {
                    if (mBundle != null) {
                        String renamePath = mBundle.getString(PARAM_RENAME_PATH);
                        String renameOldFile = mBundle.getString(PARAM_RENAME_OLD_FILE);
                        String renameNewFile = mBundle.getString(PARAM_RENAME_NEW_FILE);
                        if ((renamePath == null) || (renameOldFile == null) || (renameNewFile == null))
                            return;
                        ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
                        Thread.sleep(3000);
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

        }

        /**
         * Operation name to handler, filled in the constructor; execute passes the name.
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
            // Every new task pauses thumbnail loading; updateFileListLayout restarts it.
            stopLoadingThumbnail();
        }

        /**
         * Set when a listing came from the cache; onPostExecute then starts a silent no-cache
         * listing.
         */
        private boolean mDoListInBackground = false;
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = SUCCESS;
        /**
         * Set in doInBackground when a saved server matches the activity's server.
         */
        private boolean mFoundNas = false;
        /**
         * Name of a folder just added, used to scroll to it; cleared after use.
         */
        private String mCreateNewFolderNameTemp = "";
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
                // Dismissing the dialog cancels the task.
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

                    // Scroll listeners are removed during the listing; onPostExecute sets them
                    // again.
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

        // Runs the operation whose name is passed as the first parameter
        @Override
        protected ArrayList<FileItem> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");
            try {
                if (currentOperation[0] != null) {
                    // Runs the named operation with a fresh session and running services. An
                    // unknown name makes get return null, and the resulting exception is logged,
                    // leaving mTaskFileList null.
                    if (mErrorHandlingContext == null) {
                        mErrorHandlingContext = new ErrorHandlingContext();
                    } else {
                        mErrorHandlingContext.reset();
                    }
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
                    mOperationMap.get(currentOperation[0]).invoke();

                    // After a BROWSE_FOLDER launch, searches the saved servers for one with the
                    // same host ignoring case, username, port and scheme.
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
                // Creates the folder named under "addFolder" in the current folder, keeps the name
                // for scrolling, then lists the folder again.
                if (mBundle != null) {
                    String addPath = mBundle.getString("addFolder");
                    mCreateNewFolderNameTemp = addPath;
                    if (addPath != null && !addPath.equals("")) {
                        int status = ListController.addFolder(session, CommonResource.getCurrentFolderPath(), addPath, serverRequestFailedHandler);
                        // Status 2 or 33 posts pathExistsHandler, 4 makes onPostExecute report
                        // permission denied and 9 posts mQuotaLimitExceededHandler; the listing
                        // runs again in every case.
                        if (status == 2 ||
                                status == 33) {
                            DebugLog.log("Path Exists: " + addPath);
                            pathExistsHandler.sendEmptyMessage(0);
                        } else if (status == 4) {
                            mErrorCode = PERMISSION_DENIED;
                        } else if (status == 9) {
                            mQuotaLimitExceededHandler.sendEmptyMessage(0);
                        }
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }
            }
        }

        private class doDeletePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                // Deletes deleteFile in deletePath; only success or processing registers a
                // background task, drops the cache and lists again.
                try {
                if (mBundle != null) {
                    String deletePath = mBundle.getString("deletePath");
                    String deleteFile = mBundle.getString("deleteFile");
                    if (deletePath != null && deleteFile != null) {
                        NasDaemonTaskState result = ListController.deletePath(session,
                                                                              deletePath,
                                                                              deleteFile,
                                                                              serverRequestFailedHandler);
                        if (result.getStatus() == NasDaemonTaskState.STATUS_SUCCESS ||
                                result.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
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
            // For a non-silent task still on the current folder, both lists are cleared and the
            // cancelled notice shown before the dialog closes.
            if (!mSilentMode) {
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
            // refreshFlag is reset even for a silent task.
            refreshFlag = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> fileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(fileList);
            // Position of a folder just created, 0 when there is none.
            int mNewFilePoscount = 0;
            if(session!=null)
                ((TextView)mRootView.findViewById(R.id.header_server)).setText(session.getServerName());
            // ToGo boxes hide share link and the two multimedia buttons, and show their settings
            // button only to admins.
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

            // All view work below is skipped for a cancelled task.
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
                    switch (currentPickMode.ordinal() + 1) {
                        case 1:
                            listViewForSingleParameterSetting();
                            multiMenu.setVisibility(View.GONE);
                            footerMenu.setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
                            ((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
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

                    // null means the listing failed, so the error notice is shown.
                    if (fileList == null) {
                        initNetworkErrorNoticeView();
                    } else if (fileList.size() > 0) {
                        // At the root, a session with a Qsync sid gets a Qsync item inserted
                        // first.
                        if ((mCurrentPath.equals("/") || mCurrentPath.equals("")) &&
                                session.getQsyncSid() != null &&
                                session.getQsyncSid().length() > 0) {
                            FileItem qsyncItem = new FileItem();
                            qsyncItem.setType(CommonResource.QSYNC_FOLDER_TYPE);
                            fileList.add(0, qsyncItem);
                        }

                        if (mOPType == OP_ROOT_LIST) {
                            ((NasFileListHD) mActivity).setServerName(session == null ? null : session.getServerName());
                        }

                        // Root items go to the activity's folder list; folder contents are sorted
                        // with sortingFile first.
                        if (mOPType == OP_ROOT_LIST ||
                            mCurrentPath.equals("/") ||
                            mCurrentPath.equals("")) {
                            ((NasFileListHD) mActivity).addItemFolders(fileList);
                        } else {
                            sortingFile(fileList);
                        }
                        setFileList(fileList, 0);
                        mNewFilePoscount = getItemPositionInFileList(fileList, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);
                    } else {
                        initNoFileNoticeView();
                    }

                    refreshFlag = false;
                    // mFileCount and the options menu update only while no action mode is open.
                    if (mActionMode == null) {
                        mFileCount = fileList == null ? 0 : fileList.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }
                DebugLog.log("resumePosition: " + resumePosition);
                // resumePosition is used only when it lies within the list; otherwise both views
                // go to the top.
                if (resumePosition != -1 && resumePosition < mListView.getCount()) {
                    mListView.setSelection(resumePosition);
                    mGridView.setSelection(resumePosition);
                } else {
                    mListView.setSelection(0);
                    mGridView.setSelection(0);
                }

                // A new folder's position overrides the restored scroll place.
                if (!mCreateNewFolderNameTemp.equals("") && mNewFilePoscount != -1) {
                    mListView.setSelection(mNewFilePoscount);
                    mGridView.setSelection(mNewFilePoscount);
                    mCreateNewFolderNameTemp = "";
                }

                //Restore the scroll listener
                mListView.setOnScrollListener(scrollEvent);
                mGridView.setOnScrollListener(scrollEvent);

                // A listing served from cache is followed by a silent no-cache listing of the same
                // folder, replacing any earlier one.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    mBackgroundTask = new BackgroundOperationTask(mCurrentPath, null);
                    mBackgroundTask.mSilentMode = true;
                    mBackgroundTask.execute("doListItemsInCurrentPathNoCache");
                }

                if (!mSilentMode) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        DebugLog.log("mProgressDialog.dismiss()");
                        mProgressDialog.dismiss();
                    }
                    // The add-server prompt waits for a non-silent listing and shows only when no
                    // saved server matched.
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas)
                            showConfirmAddServerDialog();
                    }
                }
                // A root listing that failed or was denied shows a dialog whose OK finishes the
                // activity.
                if (mOPType == OP_ROOT_LIST) {
                    if (mErrorCode == PERMISSION_DENIED ||
                            fileList == null || fileList.size() <= 0) {
                        MessageDialog.show(mActivity, R.string.warning,
                                mErrorCode == PERMISSION_DENIED ? R.string.str_permission_denied :
                                        R.string.str_there_was_an_error_loading_the_current_folder, R.string.ok, new MessageDialog.onClickPositiveButtonListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                });
                    } else if (mRootPath != null && mRootPath.length() > 1) {
                        // A saved folder longer than "/" is opened next: "/Public/Photos" gives
                        // segments "/Public" and "/Photos", the activity marks "Public" selected,
                        // and an OP_FIRST_FOLDER listing starts.
                        String[] paths = mRootPath.split("/");
                        mLinkedCurrentFolderPath.clear();
                        for (int i = 1; i < paths.length; i++)
                            mLinkedCurrentFolderPath.add("/" + paths[i]);
                        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                        ((NasFileListHD) mActivity).setItemFolderSelected(mLinkedCurrentFolderPath.get(0).replace("/", ""), true);
                        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null, OP_FIRST_FOLDER).execute("doListItemsInCurrentPath");
                        return;
                    }
                } else if (mErrorCode == PERMISSION_DENIED) {
                    MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                }
            } else {
                // A cancelled root or first-folder listing finishes the activity.
                if (mOPType == OP_ROOT_LIST ||
                        mOPType == OP_FIRST_FOLDER) {
                    mActivity.finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        private class doListItemsInCurrentPath implements doBackgroundOperation {

            @Override
            public void invoke() {
                DebugLog.log("++++++++");
                // Offline, the result is null and a toast is posted. A filter runs a search;
                // without refreshFlag and with a non-empty cached XML the cache is parsed and a
                // background refresh requested; otherwise the first showCount items come from the
                // server.
                if (!NetworkCheck.networkIsAvailable(getActivity())) {
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                } else {
                    Server SelServer = ((NasFileListHD) mActivity).getServer();
                    String xmlString = "";
                    // The root listing is cached under the key "root".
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
                        FilterList = false;
                        filter_key = "";
                        mDoListInBackground = false;
                    } else if (!refreshFlag && (refreshFlag || !xmlString.toString().equals(""))) {
                        if (!mCurrentPath.equals("/") && !mCurrentPath.equals("")) {
                            int showHiddenItems = 0;
                            SharedPreferences settings = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
                            if (settings != null) {
                                showHiddenItems = settings.getInt("show_hidden_files", 0);
                            }

                            // Hidden items are kept when show_hidden_files is set in
                            // qfile_preferences.
                            mTaskFileList = CacheParse.parse(xmlString, session, showHiddenItems);
                        } else {
                            mTaskFileList = CacheParse.parseRoot(xmlString, session);
                            // At the root of a ToGo box, a Qsync sid is verified again.
                            if (session.isToGoBox()) {
                                if (session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
                                    AuthController.verifyQsyncSid(session, new ErrorHandlingContext());
                                }
                            }
                        }
                        // A cache that parses to nothing is replaced by a server read at once,
                        // with no background refresh.
                        if (mTaskFileList != null && mTaskFileList.size() == 0) {
                            if (mLinkedCurrentFolderPath.size() > 0) {
                                int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                        .getInt("file_list_sorting_type", 0);
                                int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                                        .getInt("file_list_sorting_direction", 0);
                                // Always the first page: offset 0 and showCount items.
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
                // Same as doListItemsInCurrentPath without the cache: offline posts a toast, a
                // filter searches, a folder reads its first page and the root reads the share
                // list.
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
                    // The root list is also stored as the search path list.
                    CommonResource.setSearchPathList(mTaskFileList);
                }
            }
        }

        private class doMultipleDeletion implements doBackgroundOperation {

            @Override
            public void invoke() {
                try {
                    if (mBundle != null) {
                        ArrayList<String> paths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> name = mBundle.getStringArrayList("multiDeleteNames");
                        // Names are grouped by their folder, and each folder is sent with its own
                        // names.
                        for (int p = 0; p < paths.size(); p++) {
                            String checkPath = paths.get(p);
                            // A path seen earlier is skipped because its names were collected
                            // then. With paths [A, B, A] and names [x, y, z], A gets [x, z] and B
                            // gets [y].
                            if (paths.indexOf(checkPath) != p)
                                continue;
                            ArrayList<String> groupNames = new ArrayList<String>();
                            for (int n = p; n < paths.size(); n++) {
                                if (checkPath.equals(paths.get(n)))
                                    groupNames.add(name.get(n));
                            }
                            NasDaemonTaskState taskState = new NasDaemonTaskState();
                            taskState = ListController.multiDelete(session, checkPath, groupNames, groupNames.size(), serverRequestFailedHandler);
                            // Only success or processing drops that folder's cache and registers a
                            // background task.
                            if (taskState.getStatus() == NasDaemonTaskState.STATUS_SUCCESS
                                    || taskState.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
                                CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(checkPath, "UTF-8"));
                                BackgroundDeleteTask task = new BackgroundDeleteTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow())
                                        .setPid(taskState.getPid()).setSource(checkPath).setFileList(groupNames).setState(taskState).build();
                                BackgroundTaskManager.getInstance().add(task);
                            }
                        }
                        // The current folder is listed once after all groups.
                        mOperationMap.get("doListItemsInCurrentPath").invoke();

                    }
                } catch (Exception e) {
                   DebugLog.log(e);

                }
            }

        }
    }

    private class EjectBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles eject_storage with a "storage" extra: it starts the eject device task for
            // that storage, then shows an SD or USB message depending on whether the value is
            // "sd".
            Bundle bundle = intent.getExtras();
            String storage = bundle.getString("storage");
            if (storage != null) {
                setQgenieInfo();
                DevTaskTp<String> task = new DevTaskTp<String>();
                String params[] = new String[2];
                params[0] = "eject";
                params[1] = storage;
                task.execute(params);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setCancelable(false);
                if (storage.equalsIgnoreCase("sd"))
                    dialog.setMessage(R.string.eject_message_sd);
                else
                    dialog.setMessage(R.string.eject_message_usb);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK runs pathEvent as if the root breadcrumb were tapped.
                        mRootView.findViewById(R.id.RootPath).performClick();
                    }
                });
                dialog.show();
            }
        }

    }

    public class BaseChromecastListener extends MediaCastListenerImpl {
        @Override
        public void onRemoteMediaInvoke() {
            // Launches the pending item only when the user waited for a manual cast connection,
            // did not cancel, and an item is still set; the dialog gets message 2 and the player
            // matching mSelectItemType opens. Otherwise it just clears the cancel flag for next
            // time.
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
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
                mCancelClickItemCastProcess = false;
            }
        }

        @Override
        public void onDeviceConnected(CastDevice device) {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            // A connected device makes later media taps wait for the cast application when it is
            // not yet ready.
            mConnectCastManually = true;
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
        }
    }

    public static class FileObserverListener extends FileObserver {

        /**
         * Watches the local file given to monitorFile and records whether it was modified or its
         * attributes changed; backToSave then uploads it back to mNasPath.
         */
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
            // Masking with 0xfff drops the higher flag bits so the switch matches the plain event
            // constants.
            switch (event & 0x00000fff) {
                case FileObserver.MODIFY:
                    mFileChanged = true;
                    break;
                case FileObserver.ATTRIB:

                    mFileChanged = true;
                    break;
            }
        }

        public void backToSave(final Context context, final Server SelServer) {
            // Acts only for a changed file. upload_after_edit 2, the default, asks with a remember
            // box, 0 uploads at once and any other value does nothing; the box stores 0 for yes
            // and 1 for no. context must be an Activity for the dialog.
            if (mFileChanged) {
                final SharedPreferences settings = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
                int preferenceUploadToNAS = settings.getInt("upload_after_edit", 2);
                if (preferenceUploadToNAS == 2) {

                    final String message = context.getResources().getString(R.string.the_file_have_been_modified_do_you_want_to_upload);
                    final String remember = context.getResources().getString(R.string.remember_this_setting);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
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

        final void uploadFile(Context context, Server SelServer) {
            // Queues the local copy for upload to mNasPath, starts UploadService with the server,
            // opens UploadCenter and stops watching.
            FileItem tmp = FileItem.valueOf(new File(mLocalFile));

            UploadService us = CommonResource.getUploadService();
            if (us != null) {
                // An empty upload list first clears the saved PreferencesUploadList entries.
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
            // NEW_TASK with CLEAR_TOP reuses an UploadCenter already in the task.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.setClass(context, UploadCenter.class);
            context.startActivity(intent2);

            unmonitorFile();
        }
    }
}
