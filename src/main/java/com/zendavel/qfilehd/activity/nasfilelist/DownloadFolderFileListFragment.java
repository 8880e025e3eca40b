/*
 * Browses the device's local download folder in a list or grid, reloading the shown folder on a
 * worker task and letting the user open, send, rename or delete entries, select several at once,
 * and play media locally or through a Chromecast receiver. Navigation is held in
 * mLinkedCurrentFolderPath, a list of path segments whose concatenation is the current folder; it
 * is copied into CommonResource before each reload. Every reload creates a new
 * BackgroundOperationTask, and its onPostExecute redraws the views only if its saved path still
 * equals CommonResource's current folder. init needs the view built in onCreateView and runs once,
 * from onStart. The static paging counters and resumePosition are shared by every instance of the
 * class.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.LocalFileListController;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.talraren.util.FileSizeConvert;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements MultiSelectAdapter.OnFileInfoClickListener so that both adapters built in
 * updateFileListLayout can hand info-icon taps to onFileInfoClick.
 */
public class DownloadFolderFileListFragment extends
		BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

	/**
	 * Page size that showCount returns to whenever the list is refreshed or a folder is entered.
	 */
	private static final int DEFAULT_SHOW_ITEM_COUNT = 500;

	/**
	 * Scroll position to restore after a reload, or -1 for none. scrollEvent stores
	 * firstVisibleItem + 1 here, and onPostExecute applies it only when it is below the list's row
	 * count.
	 */
	public static int resumePosition = -1;

	/**
	 * Static paging counters, written through setTotal and setCacheCount. setFileList compares
	 * them to decide whether the count label shows the folder and file totals or the text "more".
	 */
	public static int totalItem = 0;

	public static int showStart = 0;

	public static int showCount = DEFAULT_SHOW_ITEM_COUNT;

	public static int cacheCount = 0;
	
	private static String downloadServiceFolderModePath = "";

	static public Uri outputFileUri = null;

	/**
	 * Reference to a multi-download start-up thread; mMultiDownloadInitializeFinishHandler sets it
	 * back to null when that work reports completion.
	 */
	static private Thread multiDownloadInitialThread = null;

	/*
	 * Define Multiple Choice collection feature MultiSelectAdapter
	 * isSelected
	 */
	private static Map<Integer, Boolean> mMultiSelectList;

	// Define Multiple Choice Action Menu Item
	private static final int MENU_OPEN = 2;
	/**
	 * Context-menu item ids. onContextItemSelected turns them into the numeric commands that
	 * doFileDetailCommand switches on.
	 */
	private static final int MENU_SEND = 3;
	private static final int MENU_DELETE = 4;
	private static final int MENU_RENAME = 5;

	// Define Multiple Choice toggle Button Item
	private static final int MULTI_DEL = 0;
	
	/**
	 * Label under the list that setFileList fills with the folder and file totals.
	 */
	private TextView numberofFiles = null;
	private LinearLayout listViewLayout = null;
	private RelativeLayout noticeTextViewLayout= null;
	private LinearLayout multiMenu = null;              
	private FrameLayout footerMenu = null;        
	/**
	 * Path segments of the current folder. The first is the full download folder path, or the
	 * default browse folder, and each later one is "/name", so joining them gives the path:
	 * "/sdcard/Download" followed by "/Music" gives "/sdcard/Download/Music". Folder taps append a
	 * segment, back removes the last one, and path-bar taps rebuild the list.
	 */
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	/**
	 * Set when a refresh or multi-delete starts and cleared when a task finishes or is cancelled.
	 */
	private boolean refreshFlag = false;
	/**
	 * Visibility currently applied to the upper menu; updateUpperMenuStatus flips it between
	 * VISIBLE and GONE.
	 */
	private int showUpperMenu = View.GONE;                          
	
	/**
	 * Concatenated folder path, rebuilt by initViewComponents on every non-silent reload; "/" or
	 * "" counts as root in the visibility checks below.
	 */
	private String currentPath = "";
	/**
	 * Filter flag and key, set by the filter button or by Enter in the filter field just before a
	 * reload is started.
	 */
	private boolean FilterList;
	private String filter_key = "";
	/**
	 * Selection mode. Its ordinal (0 for single, 1 for multi, from the enum order) is what the
	 * adapters receive through setMode and their constructor.
	 */
	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	/**
	 * Views read by startOpenThread to show the file's icon, its name and progress from zero.
	 */
	private Dialog dialog;
	private ProgressBar progress;
	private TextView fileName;
	private ImageView fileIcon;
	private Button cancelBtn;
	private ErrorHandlingContext mErrorHandlingContext = null;

	/**
	 * Scale factors measured against an 800 by 480 reference screen; a window 1600 pixels high
	 * gives mScaleH = 1600 / 800 = 2.0.
	 */
	public double mScaleH = (double) SystemConfig.WINDOW_HEIGHT / 800;
	public double mScaleW = (double) SystemConfig.WINDOW_WIDTH / 480;
	
	/**
	 * Task that the navigation handlers cancel before starting a new listing.
	 */
	public BackgroundOperationTask mBackgroundTask = null;

	/**
	 * Set when init starts the first, visible load so that the onResume that follows does not
	 * start a second, silent one; onResume clears it again.
	 */
	private boolean mIsOnCreateCalled = false;
	
	private View mRootView = null;
	
	/**
	 * Makes init run once per fragment instance, however many times onStart is called.
	 */
	private boolean mInit = false;
	
	private enum PickMode {
		MODE_SINGLE_PICK, MODE_MULTI_PICK
	}
	
	/**
	 * Item count of the last completed listing, updated only while no action mode is active;
	 * onPrepareOptionsMenu uses it to show or hide menu items.
	 */
	private int mFileCount = 0; 
	
	private ActionMode mActionMode = null;
	/**
	 * Selected-item count shown as the action mode title and used to hide the delete action when
	 * nothing is selected.
	 */
	private int mSelectCount = 0;
	
	/**
	 * Download folder path with any trailing '/' removed, so that appending "/name" segments never
	 * doubles the slash and setPath can replace it as a prefix.
	 */
	private String mDownloadFolderPath = null;
	
	private ChromeCastManager mCastManager = null;
	/**
	 * True after a cast device connects through BaseChromecastListener and false after it
	 * disconnects; singleEvent routes media taps to the cast players only while it is true.
	 */
	protected boolean mConnectCastManually = false;
	protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
	private Handler mCastProgressHandler;
	/**
	 * Set by any key on the cast wait dialog, so that onRemoteMediaInvoke skips the pending
	 * playback and resets the flag.
	 */
	private boolean mCancelClickItemCastProcess = false;
	/**
	 * Item most recently tapped; the player, streaming and open helpers read it.
	 */
	private FileItem currentFile;
	/**
	 * Type of the item waiting for a cast connection; onRemoteMediaInvoke uses it to pick a
	 * player.
	 */
	private String mSelectItemType = "";
	/**
	 * Folder to open instead of the download root. It takes effect only if it is set before init
	 * runs and starts with mDownloadFolderPath.
	 */
	private String mDefaultBrowseFolder = null;
	/**
	 * CommonResource's previous folder list, saved when the default browse folder replaces it so
	 * that the host can put it back.
	 */
	private LinkedList<String> mRestoreCurrentFolderPathLinkedList = null;
	
	LayoutInflater mInflater;
	InputMethodManager imm;
	int temp;
	
	/**
	 * Runs on the UI thread when the multi-download set-up finishes: clears the thread reference,
	 * dismisses the loading dialog and opens DownloadCenter. Any exception is logged so that the
	 * handler cannot crash the UI.
	 */
	private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				multiDownloadInitialThread = null;
				CommonResource.dismissLoadingProgressDialog();
				Intent intentDownloadCenter = new Intent(mActivity, DownloadCenter.class);
				startActivity(intentDownloadCenter);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	};
	
	/**
	 * Shows an exception's message in a debug toast and the log, adding the "response" string from
	 * the message's data bundle when one is present. A null exception or a null message shows
	 * nothing.
	 */
	public Handler serverRequestFailedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Exception e = (Exception) msg.obj;
			if (e != null && e.getMessage() != null) {
				String message = getString(R.string.error_generic) + e.getMessage();
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String response = bundle.getString("response");
					if (response != null) {
						message = message + " response: " + response;
					}
				}
				ConfigDebugToast.show(mActivity, message, Toast.LENGTH_LONG);
				DebugLog.log(message);
			}
		}
	};
	
	/**
	 * Shows a long toast saying the file already exists.
	 */
	public Handler pathExistsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
		}
	};
	
	private Handler progressHandler = new Handler();
	
	/**
	 * Enables the options menu and reads the saved view type from "qfile_preferences"; list view
	 * is used when no preference has been saved.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		
		mActivity = getActivity();
		mCastManager = QfileApplication.getCastManager(mActivity);
	    
	    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
	    mListViewType = sharedPreferences.getBoolean("is list view", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.hd_nas_file_list, container, false);
        return mRootView;
	}
	
	/**
	 * Views are wired on the first onStart only; later starts leave the existing state in place.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!mInit) {
			init();
		}
	}
	
	/**
	 * Finds and wires every view, loads the MIME table, prepares the download folder and starts
	 * the first visible listing. The views must be found before showSingleSelectMode, because it
	 * uses multiMenu and footerMenu.
	 */
	private void init() {
		
		mInit = true;
		
		mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
		mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
		
		// Applies a column count set on the base class; 0 or less keeps the count from the layout.
		if (mGridViewNumColumns > 0) {
			mGridView.setNumColumns(mGridViewNumColumns);
		}
		
		displayFilesByViewType();
		
		numberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);
		mListView.setFooterDividersEnabled(true);
		
		listViewLayout = (LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		multiMenu = (LinearLayout)mRootView.findViewById(R.id.MultiMenu);              
		footerMenu=(FrameLayout)mRootView.findViewById(R.id.Footer);   
		
		((ImageView)mRootView.findViewById(R.id.refresh_button)).setOnClickListener(enterRefreshEvent);
		((ImageView)mRootView.findViewById(R.id.MoreButton)).setOnClickListener(enterMoreMenuEvent);
		((Button)mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
		
		((Button)mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
		
		((Button)mRootView.findViewById(R.id.backButton)).setOnClickListener(backEvent);
		((Button)mRootView.findViewById(R.id.homeButton)).setOnClickListener(homeEvent);
		
		((Button)mRootView.findViewById(R.id.searchButton)).setOnClickListener(searchEvent);
		((EditText)mRootView.findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A key-down of Enter reads the filter text. A name that fails validation shows a
				// warning; otherwise the filter flag is set and the current folder is reloaded.
				// The method returns true only when a reload was started, so every other key event
				// reaches the default handling.
				boolean isPerform = false;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (imm.isActive()) {
							imm.showSoftInput(((EditText)
									mRootView.findViewById(R.id.filter_edit)),
									InputMethodManager.SHOW_IMPLICIT);
						}
						filter_key = ((EditText)mRootView.findViewById(R.id.filter_edit)).getText().toString();
						if (!CommonFunctions.validateFileName(filter_key)) {
							MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
						}
						else {
							FilterList = true;
							new BackgroundOperationTask(
									CommonResource.getCurrentFolderPath(), null)
									.execute("doListItemsInCurrentPath");
							isPerform = true;
						}
						
					}
				}
				
				return isPerform;
			}
		});
		((Button)mRootView.findViewById(R.id.multiselectbutton)).setOnClickListener(pickModeEvent);
		((Button)mRootView.findViewById(R.id.multi_all)).setOnClickListener(multi_allEvent);
		((Button)mRootView.findViewById(R.id.button_Close)).setOnClickListener(pickModeEvent);
		
		// Starts every view in single-pick mode before any list has loaded.
		showSingleSelectMode();
		
		mErrorHandlingContext = new ErrorHandlingContext();
		
		mInflater = LayoutInflater.from(mActivity);
		// The MIME table must be loaded before openFile, sendFile or streaming are reached, since
		// they all call mMimeTypes.
		getMimeTypes();
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// A new view starts at the top instead of any position kept by an earlier instance.
		resumePosition = -1;
		
		
		mDownloadFolderPath = SystemConfig.getDownloadPath(mActivity);
		// Drops one trailing slash: "/sdcard/Download/" becomes "/sdcard/Download".
		if (mDownloadFolderPath.length() > 0 && 
				mDownloadFolderPath.charAt(mDownloadFolderPath.length() - 1) == '/') {
			mDownloadFolderPath = mDownloadFolderPath.substring(0, 
					mDownloadFolderPath.length() - 1);
		}
		
		// With an empty download path nothing is listed and no notice is shown.
		if (!TextUtils.isEmpty(mDownloadFolderPath)) {
			File downloadFolder = new File(mDownloadFolderPath);
			boolean folderExist = false;
			// Check if download folder exists or can be created.
			if (!downloadFolder.exists()) {
				// mkdirs returns false if the folder appeared in the meantime, so isDirectory also
				// counts as success.
				folderExist = downloadFolder.mkdirs() || downloadFolder.isDirectory();
			} else {
				folderExist = true;
			}
			
			if (!folderExist) {
				Toast.makeText(mActivity, R.string.str_no_available_storage,
						Toast.LENGTH_SHORT).show();
			} else {
				// The default browse folder is used only inside the download folder;
				// CommonResource's previous path list is kept first, before it is replaced on the
				// next steps.
				if (mDefaultBrowseFolder != null 
						&& mDefaultBrowseFolder.startsWith(mDownloadFolderPath)) {
					mLinkedCurrentFolderPath.add(mDefaultBrowseFolder);
					mRestoreCurrentFolderPathLinkedList = CommonResource.getCurrentFolderPathLinkedList();
				} else {
					mLinkedCurrentFolderPath.add(mDownloadFolderPath);
				}
				// Publishes the starting path so that CommonResource.getCurrentFolderPath returns
				// it for the task and the adapters.
				CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
				
				initViewComponents();
				
				DebugLog.log("CommonResource.getCurrentFolderPath(): "
						+ CommonResource.getCurrentFolderPath());
				DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
				mIsOnCreateCalled = true;										
				// The first load is non-silent, so it shows a progress dialog and resets the views
				// in onPreExecute.
				new BackgroundOperationTask(
						CommonResource.getCurrentFolderPath(), null)
						.execute("doListItemsInCurrentPath");
			}
		}
		
	}
	
	/**
	 * The cast listener is removed here and added again in onResume, so cast callbacks arrive only
	 * while the fragment is resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		DebugLog.log("onPause");
		if (mCastManager != null) {
			mCastManager.removeCastListener(mCastListenerImpl);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		try {
			// Every resume except the one right after init reloads the current folder silently,
			// without a dialog or view reset, so changes made elsewhere appear.
			if (!mIsOnCreateCalled) {
				BackgroundOperationTask task = new BackgroundOperationTask(
						CommonResource.getCurrentFolderPath(), null);
				task.mSilentMode = true;
				task.execute("doListItemsInCurrentPath");
			}
			else
				mIsOnCreateCalled = false;
			
			if (mCastManager != null) {
				mCastManager.setCastListener(mCastListenerImpl);
			
				// Clears the manual-connection flag once the cast application is no longer
				// connected, so later taps open files locally.
				if (!mCastManager.isApplicationConnected()) {
					mConnectCastManually = false;
				}
			}
		}
		catch(NullPointerException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("onDestroy");

		// Ends any multi-select action mode that is still open, so its callback clears the
		// selection state.
		if (mActionMode != null) {
			mActionMode.finish();
		}

	}

	@Override	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_local_file_list_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * When a drawer is open every item is hidden. Otherwise, with no action mode open, the media
	 * route button is always shown, view and edit need at least one item, and sorting needs more
	 * than one. A folder with exactly one entry shows view and edit but hides sorting.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		if (mCastManager != null) {
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
		}
		
		if (mActivity != null) {
			
			if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
				((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
			}
			else {
				if (mActionMode == null) {
					int[] menuIds = {R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting};
					boolean visible = mFileList != null && mFileCount > 0;
					for (int i = 0; i < menuIds.length; i++) {
						MenuItem menuItem = menu.findItem(menuIds[i]);
						if (menuItem != null) {
							if (menuIds[i] == R.id.action_sorting) {
								menuItem.setVisible(mFileCount > 1);
							} else if (menuIds[i] == R.id.action_media_route) {
								menuItem.setVisible(true);
							} else {
								menuItem.setVisible(visible);
								
								if (menuIds[i] == R.id.action_view) {
									// The view action shows the icon of the mode it will switch
									// to: the grid icon while the list is shown.
									menuItem.setIcon(mListViewType ? 
											R.drawable.ab_ic_action_view_as_grid : R.drawable.ab_ic_action_view_as_list);
								}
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

	/**
	 * Rebuilds currentPath by joining the segments, using "/" when the list is empty. It then
	 * shows the list layout, wires the multi buttons and updates the search button and the path
	 * bar.
	 */
	private void initViewComponents(){
		String folderPath = "";
		for(String path : mLinkedCurrentFolderPath) {
			folderPath = folderPath + path;
		}
		if (folderPath.equals("")) folderPath = "/";
		currentPath = folderPath;
		initListView();
		
		// No multiple choice button when it is root folder.
		if (currentPath.equals("/") || currentPath.equals("")) {
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		}
		
		setMultiButton();
		setEnable();
		setPath();
		
	}
	
	/**
	 * Shows the search button when any path segment exists, and hides the filter bar otherwise.
	 */
	private void setEnable(){
		
		if (mLinkedCurrentFolderPath.size()>0 ){
			mRootView.findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
		}else{
			((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
		}
		
			((EditText)mRootView.findViewById(R.id.filter_edit)).setCursorVisible(true);

	}
	
	/**
	 * Gives the same click handler to every multi-action button. Only the delete button has a tag
	 * (MULTI_DEL); multiEvent reads the others' missing tag as -1 and does nothing for them.
	 */
	private void setMultiButton()
	{
		ImageView multiDel = (ImageView)mRootView.findViewById(R.id.multiDel);
		ImageView multiCopy = (ImageView)mRootView.findViewById(R.id.multiCopy);
		ImageView multiMove = (ImageView)mRootView.findViewById(R.id.multiMove);
		ImageView multiDownload = (ImageView)mRootView.findViewById(R.id.multiDownload);
		ImageView multiMore = (ImageView)mRootView.findViewById(R.id.imageView_EditMoreButton);
		ImageView multiCompress = (ImageView)mRootView.findViewById(R.id.imageView_Compress);
		ImageView multiShareLink = (ImageView)mRootView.findViewById(R.id.imageView_ShareLink);
		
		multiDel.setTag(MULTI_DEL);
		multiDel.setOnClickListener(multiEvent);
		multiCopy.setOnClickListener(multiEvent);
		multiMove.setOnClickListener(multiEvent);
		multiDownload.setOnClickListener(multiEvent);
		multiMore.setOnClickListener(multiEvent);
		multiCompress.setOnClickListener(multiEvent);
		multiShareLink.setOnClickListener(multiEvent);      
	}
	/**
	 * Shows the list and hides the notice text; each notice view does the reverse.
	 */
	private void initListView(){
		DebugLog.log("show listview");
		if(listViewLayout != null)
			listViewLayout.setVisibility(View.VISIBLE);
		if(noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.INVISIBLE);
	}
	/**
	 * Used when a listing returns null. It shows the no-files text and shows the multi-select
	 * button only if an earlier list still has items.
	 */
	private void initNoFileNoticeView(){
		DebugLog.log("show no file notice");
		listViewLayout = (LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		
		if (mFileList != null && mFileList.size() > 0)
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		else 
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.no_files_or_folders);
		
		if(listViewLayout != null){
			listViewLayout.setVisibility(View.INVISIBLE);
		}
		if(noticeTextViewLayout != null){
			noticeTextViewLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same layout switch as the no-file notice, with the folder-load error text.
	 */
	private void initNetworkErrorNoticeView(){
		DebugLog.log("show network error notice");
		
		if (mFileList != null && mFileList.size() > 0)
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		else
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.str_there_was_an_error_loading_the_current_folder);
		
		if(listViewLayout != null){
			listViewLayout.setVisibility(View.INVISIBLE);
		}
		if(noticeTextViewLayout != null){
			noticeTextViewLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shown by onCancelled when the cancelled task was loading the visible folder.
	 */
	private void initCancelledNoticeView(){
		DebugLog.log("show cancelled notice");
		
		if (mFileList != null && mFileList.size() > 0)
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		else
			((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.cancel);
		
		listViewLayout.setVisibility(View.INVISIBLE);
		noticeTextViewLayout.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * Stores the list, counts the entries of FOLDER_TYPE or QSYNC_FOLDER_TYPE as folders and all
	 * others as files, and builds the count label from singular or plural strings. For example 3
	 * folders and 1 file give "3 " + folders + ", 1 " + file. headerViewFolderItemCount is added
	 * to the folder count only when at least one folder was found.
	 */
	private void setFileList(ArrayList<FileItem> fileList, int headerViewFolderItemCount) {
		boolean tag = false;
		
		mFileList = fileList;
		
		DebugLog.log("fileList.size() :" + fileList.size());
		// An empty list is stored in mFileList; the count label is cleared and the adapters are
		// emptied.
		if (fileList == null || fileList.size() <= 0) {
			numberofFiles.setText("");
			updateFileListLayout();
			return;
		}
		
		int folderNumber = 0;
		int fileNumber = 0;

		for (FileItem fileItem : fileList) {
			if (fileItem.getType().equals(CommonResource.FOLDER_TYPE)
					|| fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) {
				folderNumber++;
			} else {
				fileNumber++;
			}
		}

		//Filename string concat 
		String resutofFolderandFile = "";
		
		if (folderNumber > 0) {	
				resutofFolderandFile = String.valueOf(folderNumber
						+ headerViewFolderItemCount)
						+ (folderNumber > 1 ? " "
								+ getResources().getString(
										R.string.folders)
								: " "
										+ getResources().getString(
												R.string.folder));
			if (fileNumber > 0) {
				resutofFolderandFile += ", ";
				resutofFolderandFile += fileNumber
						+ (fileNumber > 1 ? " "
								+ getResources().getString(
										R.string.files)
								: " "
										+ getResources().getString(
												R.string.file));
			}
		} else if (fileNumber > 0) {
			resutofFolderandFile = fileNumber
					+ (fileNumber > 1 ? " "
							+ getResources().getString(R.string.files) : " "
							+ getResources().getString(R.string.file));
		}

		
		// Chooses between the totals and "more". When cacheCount is 0, or when it differs from
		// totalItem and showCount <= totalItem, the totals are shown only if totalItem <=
		// showCount; otherwise the totals are shown. With the defaults (cacheCount 0, totalItem 0,
		// showCount 500) the test gives 0 <= 500 and the totals are shown.
		if( (cacheCount != totalItem && showCount <= totalItem) || cacheCount == 0){
			if(!tag){
				if(totalItem <= showCount){
					numberofFiles.setText(resutofFolderandFile);
					numberofFiles.setOnClickListener(null);
					}
				else{
					numberofFiles.setText("more");
				}
			}
			else{
				numberofFiles.setText("more");
			}
		}
		else{
			numberofFiles.setText(resutofFolderandFile);
			numberofFiles.setOnClickListener(null);
		}
		
		
		numberofFiles.setPadding(0, 10, 0, 0);
		
		// setFileList runs after onPostExecute's pick-mode switch, so this setLongClickable(false)
		// overrides the true set there. The long-click and context-menu listeners are installed on
		// both views.
		mListView.setLongClickable(false); 
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemLongClickListener(onItemLongClickListener);		
		mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);

		mGridView.setLongClickable(false);
		mGridView.setFastScrollEnabled(true);
		mGridView.setOnItemLongClickListener(onItemLongClickListener);
		mGridView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		
		DebugLog.log("files: " + resutofFolderandFile);
		updateFileListLayout();
	}
	
	/**
	 * Only acts on the main thread. The first call builds the list adapter (hd_listview_item) and
	 * the grid adapter (listview_item) over the same mFileList; later calls hand them the new list
	 * and notify them. Both adapters are set on their views again each time, with the current
	 * folder path.
	 */
	private void updateFileListLayout() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mFileListAdapter == null) {
				Server SelServer = ((CommonActionBarActivity)mActivity).getServer();
				
				mFileListAdapter = new MultiSelectAdapter(
						mActivity, 
						SelServer, 
						null,
						mFileList, 
						R.layout.hd_listview_item,
						new String[] { "ItemImage", "ItemTitle", "ItemText", "ItemSize", "listImage"}, 
						new int[] {R.id.ItemImage, R.id.ItemTitle,R.id.ItemText, R.id.ItemSize, R.id.listImage }, 
						currentPickMode.ordinal());
				
				mFileListAdapter.setListViewType(true);
				mFileListAdapter.setOnFileInfoClickListener(this);
				
				mFileGridAdapter = new MultiSelectAdapter(
						mActivity, 
						SelServer, 
						null,
						mFileList, 
						R.layout.listview_item,
						new String[] { "ItemImage", "ItemTitle", "ItemText", "ItemSize", "listImage"}, 
						new int[] {R.id.ItemImage, R.id.ItemTitle,R.id.ItemText, R.id.ItemSize, R.id.listImage }, 
						currentPickMode.ordinal());
				
				mFileGridAdapter.setListViewType(false);
				mFileGridAdapter.setOnFileInfoClickListener(this);
				
			} else {
				mFileListAdapter.setData(mFileList);
				mFileListAdapter.notifyDataSetChanged();
				mFileGridAdapter.setData(mFileList);
				mFileGridAdapter.notifyDataSetChanged();
			}
			mFileListAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
			mListView.setAdapter(mFileListAdapter);
			mFileGridAdapter.setCurrentPath(CommonResource.getCurrentFolderPath()); 
			mGridView.setAdapter(mFileGridAdapter);
			
		}
		
	}
	
	/**
	 * Builds the long-press menu for the list or the grid: the header shows the entry's name and a
	 * folder icon or type icon. Files get Send, and every entry gets Rename and Delete, in that
	 * order. A menuInfo of the wrong type is logged and the menu is left without items.
	 */
	private OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			int id = v.getId();
			if (id == mListView.getId() || id == mGridView.getId()) {
				try {
					AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
					FileItem fileItem = mFileList.get(info.position);
					File file = FileUtils.getFile(fileItem.getPath(),
							fileItem.getName());
					menu.setHeaderTitle(fileItem.getName());
					if (file.isDirectory()) {
						menu.setHeaderIcon(getResources().getDrawable(
								R.drawable.ico_folder));
					} else {
						menu.setHeaderIcon(MultiIconUtil.getIconFilterDrawable(fileItem, mActivity));
						menu.add(0, MENU_SEND, 0, R.string.menu_send);
					}
					menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
					menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
				} catch (ClassCastException e) {
					Log.e("error", "bad menuInfo", e);
				}
			}

		}
	};


	/**
	 * Turns the context-menu id into the command codes that doFileDetailCommand handles: open 0,
	 * send 2, delete 8, rename 5. Unknown ids return false so that other handlers can take them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle context menu item selections here.
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int fileIndex = menuInfo.position;
		FileItem fileItem = mFileList.get(fileIndex);

		boolean folderType = fileItem.getType().equals(CommonResource.FOLDER_TYPE);
		int fileCommand;
		switch (item.getItemId()) {
			case MENU_OPEN:
				fileCommand = 0;
				break;
			case MENU_SEND:
				fileCommand = 2;
				break;
			case MENU_DELETE:
				fileCommand = 8;
				break;
			case MENU_RENAME:
				fileCommand = 5;
				break;
			default:
				return false;
		}
		
		doFileDetailCommand(folderType, fileIndex, fileCommand);
		
		return true;
	}

	/**
	 * Edit enters multi-select only when no action mode is open. Refresh and edit call the click
	 * handlers with a null view, which those handlers never read.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_view:
				viewTypeChanged(!mListViewType);
				break;
			case R.id.action_edit:
				if (mActionMode == null) {
					pickModeEvent.onClick(null);
				}
				break;
			case R.id.action_sorting:
				showSortingOptionMenu();
				break;
			case R.id.action_refresh:
				enterRefreshEvent.onClick(null);
				break;
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called by the host for key presses. Back first closes an open drawer. Otherwise it cancels
	 * the pending task, forgets the scroll position, leaves multi-select outside the root, and
	 * removes one segment if the path is deeper than its first segment, reloading and returning
	 * true. At the first segment it may finish the activity and returns false, so the host handles
	 * the key.
	 */
	public boolean keyDownEvent(int keyCode,KeyEvent event) {
		
		// Handle back button event
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
				
				((AbstractFileDetailsDrawerLayoutActivity) mActivity).closeDrawers();
				
				return true;
				
			} else {
				
				if (mBackgroundTask != null) {
					mBackgroundTask.cancel(true);
			 		mBackgroundTask = null;
				}
				
				resumePosition = -1;	
				
				if(!currentPath.equals("/") && !currentPath.equals("")){                 
				resetToSinglePickMode();                                              
				}  
				
				if (mLinkedCurrentFolderPath.size() > 1) {
					
					mLinkedCurrentFolderPath.removeLast();
					CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
					if (mBackgroundTask != null) {
						mBackgroundTask.cancel(true);
				 		mBackgroundTask = null;
					}
					new BackgroundOperationTask(
							CommonResource.getCurrentFolderPath(), null)
							.execute("doListItemsInCurrentPath");
					
					return true;
					
				} else {
					
					if(BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH){
						mActivity.finish();
					}
					
				}
			}
			
		}  
		
		return false;
		
	}
	
	/**
	 * Offers photo, audio, video or DLNA control. The first three pass only mFileList's entries of
	 * that type to MultiMediaDeviceActivity and show a warning when there are none. Control passes
	 * the empty list and opens the device screen anyway.
	 */
	private void showDLNAOptionMenu() {
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mActivity,
				android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.str_dialog_photo_file));
		adapter.add(getResources().getString(R.string.str_dialog_audio_file));
		adapter.add(getResources().getString(R.string.str_dialog_video_file));
		adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);
		
		choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
		
		choiceDialog.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialogInterface, int item) {
						
						//Pass parameter Fake ArrayList
				    	ArrayList<FileItem> fileList = new ArrayList<FileItem>();
						
						Server SelServer=((CommonActionBarActivity)mActivity).getServer();
							
						Intent multiMediaIntent = new Intent(mActivity,MultiMediaDeviceActivity.class);
						Bundle bundle = new Bundle();
	 		        	bundle.putString("MultiMediaDeviceType", "DLNA");       
						multiMediaIntent.putExtras(bundle);       
						multiMediaIntent.putExtra("server", SelServer); 
						
						switch (item) {
							case 0:

								fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
								if (fileList.size() > 0) {
									MultiMediaDeviceActivity.setFileList(fileList);
									startActivity(multiMediaIntent);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false)
									.setTitle(R.string.warning)
									.setMessage(R.string.str_no_file_to_play)
									.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
								if (fileList.size() > 0) {
									MultiMediaDeviceActivity.setFileList(fileList);
									startActivity(multiMediaIntent);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false)
									.setTitle(R.string.warning)
									.setMessage(R.string.str_no_file_to_play)
									.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
								if (fileList.size() > 0) {
									MultiMediaDeviceActivity.setFileList(fileList);
									startActivity(multiMediaIntent);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false)
									.setTitle(R.string.warning)
									.setMessage(R.string.str_no_file_to_play)
									.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
	 * Reloads the current folder from the top: clears the scroll position, resets the paging
	 * counters to their defaults and cancels any pending task first.
	 */
	private OnClickListener enterRefreshEvent = new OnClickListener() {
		
		public void onClick(View v) {
			refreshFlag = true;
			resumePosition = -1;
			
			
			showStart = 0;
			showCount = DEFAULT_SHOW_ITEM_COUNT;
			cacheCount = 0;
		  
			if (mBackgroundTask != null) {
				mBackgroundTask.cancel(true);
		 		mBackgroundTask = null;
			}
					

			new BackgroundOperationTask(
					CommonResource.getCurrentFolderPath(), null)
					.execute("doListItemsInCurrentPath");
			
		}
	};                                                                 
	

	/**
	 * Reloads with the filter flag set and the current text of the filter field as key; unlike
	 * Enter, no name check is made.
	 */
	private OnClickListener filterEvent = new OnClickListener() {                                
		public void onClick(View v) {
			FilterList = true;
			filter_key = ((EditText)mRootView.findViewById(R.id.filter_edit)).getText().toString();
				new BackgroundOperationTask(
						CommonResource.getCurrentFolderPath(), null)
						.execute("doListItemsInCurrentPath");
		}
	};
	
	private OnClickListener searchCancelEvent = new OnClickListener() {
		public void onClick(View v) {
			((EditText)mRootView.findViewById(R.id.filter_edit)).setText("");
		}
	};
	
	private OnClickListener enterMoreMenuEvent = new OnClickListener() {
		public void onClick(View v) {
			updateUpperMenuStatus();
		}
		
	};
	
	
	
	/**
	 * Applies a visibility to the upper menu layout and keeps it in showUpperMenu so that the next
	 * toggle knows the state.
	 */
	public void ShowHideUpperMene(int nMenuStatus)                         
	{                                                                      
		((FrameLayout)mRootView.findViewById(R.id.UpperLayout)).setVisibility(nMenuStatus) ;         
		showUpperMenu = nMenuStatus;                                          
	}                                                                      
	/**
	 * Select-all toggle on the visible adapter. If every row is already selected, all are cleared;
	 * otherwise all are set. With 3 rows of which 2 are selected, check_all is false, all 3 are
	 * set, and the count shows 3. Both views' checked states follow the new value.
	 */
	private OnClickListener multi_allEvent = new OnClickListener() {
		
		public void onClick(View v) {
	    	
			MultiSelectAdapter adapter = null;
			if (mListViewType) adapter = mFileListAdapter; else adapter = mFileGridAdapter;
			
	    	if (adapter != null) {
				int i, j = 0;
				boolean check_all = true;
				
				int count = adapter.getCount();
				
				// Find whether all items are selected
				for (i = 0; i < count; i++) {
					if (adapter.isSelected.get(i) == false) check_all = false;
				}
				
				// If all selected then deselect all, else select all
				if (check_all) {
					for (i = 0; i < count; i++) {
						adapter.isSelected.put(i, false);
					}
				} else {
					for (i = 0; i < count; i++) {
						adapter.isSelected.put(i, true);
					}
				}
				
				adapter.notifyDataSetChanged();
				
				for (i = 0; i < count; i++) {
					if (adapter.isSelected.get(i))
						j++;
				}
				
				((TextView) mRootView.findViewById(R.id.selectCount)).setText(j + "");
				
				for (i = 0; i < count; i++) {
					mListView.setItemChecked(i, !check_all);
					mGridView.setItemChecked(i, !check_all);
				}

				selectCountChanged(j);
	    	}
		}
	};
	
	/**
	 * Goes back to single-pick only when a non-empty list is loaded, and changes the mode only on
	 * the adapter of the view type now shown.
	 */
	private void resetToSinglePickMode() {
		if (mListView != null && mFileList != null && mFileList.size() >= 1) {
			MultiSelectAdapter mFileListAdapter = null;
			if (mListViewType) mFileListAdapter = this.mFileListAdapter; else mFileListAdapter = mFileGridAdapter;
			if (mFileListAdapter != null) {
				currentPickMode = PickMode.MODE_SINGLE_PICK;
				showSingleSelectMode();
				try {
					mFileListAdapter.setMode(currentPickMode.ordinal());
					mFileListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
	}
	
	/**
	 * Toggles between single and multi pick on the visible adapter and hides the keyboard. It does
	 * nothing while the list is empty or not yet loaded. Options, long-press and the end of the
	 * action mode call it with a null view.
	 */
	private OnClickListener pickModeEvent = new OnClickListener() {                                 
		public void onClick(View v) {
			if (mListView != null && mFileList != null && mFileList.size() >= 1) {
				MultiSelectAdapter adapter = null;
				if (mListViewType) adapter = mFileListAdapter; else adapter = mFileGridAdapter;
				
				if (adapter != null) {
					switch (currentPickMode) {
					case MODE_SINGLE_PICK:
						currentPickMode = PickMode.MODE_MULTI_PICK;
						showMultiSelectMode();
						break;
					case MODE_MULTI_PICK:
						currentPickMode = PickMode.MODE_SINGLE_PICK;
						showSingleSelectMode();
						break;
					}
					
					try {
						adapter.setMode(currentPickMode.ordinal());
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						DebugLog.log(e);
					}
					
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow((((EditText)mRootView.findViewById(R.id.filter_edit))).getWindowToken(), 0);
					}
					
				}
			}
		}
	};
	/**
	 * Sends a back key with a null event through the activity, so it reaches keyDownEvent when the
	 * host passes it on. A NullPointerException finishes the activity instead.
	 */
	private OnClickListener  backEvent = new OnClickListener(){

		public void onClick(View v) {
			
			try{
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow((((EditText)mRootView.findViewById(R.id.filter_edit))).getWindowToken(), 0);
				}
				mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}catch (NullPointerException e) {
					mActivity.finish();
				}	
		}
		
	};
	
	/**
	 * Hides the keyboard and finishes the hosting activity.
	 */
	private OnClickListener  homeEvent = new OnClickListener(){

		public void onClick(View v) {
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow((((EditText)mRootView.findViewById(R.id.filter_edit))).getWindowToken(), 0);
			}
			mActivity.finish();
			
		}
		
	};
	
	/**
	 * Shows or hides the filter bar, swaps the search button's background to match, and shows or
	 * hides the keyboard with it.
	 */
	private OnClickListener  searchEvent = new OnClickListener(){

		public void onClick(View v) {
			
			try{
				int visibleStatus= ((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).getVisibility();
				if (visibleStatus == View.VISIBLE) {
					((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
					mRootView.findViewById(R.id.searchButton).setBackgroundResource(R.drawable.btn_search_nas_file);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow((((EditText)mRootView.findViewById(R.id.filter_edit))).getWindowToken(), 0);
					}
				}
				else {
					((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.searchButton).setBackgroundResource(R.drawable.btn_search_nas_file_o);
					if (imm.isActive()) {
						imm.showSoftInput((((EditText)mRootView.findViewById(R.id.filter_edit))),
								InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
			catch (NullPointerException e) {
				mActivity.finish();
			}	
			
		}
		
	};
	
	
	/**
	 * Copies the visible adapter's selection map, so that the worker reads the selection as it was
	 * at the tap even after resetToSinglePickMode runs below. A worker thread gathers the selected
	 * names, items and folders under a loading dialog; then, on the UI thread, the delete button
	 * asks for confirmation. A button without a tag gives action -1, so nothing happens.
	 */
	private OnClickListener multiEvent = new OnClickListener() {

		public void onClick(View v) {
			
			MultiSelectAdapter adapter = null;
			if (mListViewType) adapter = mFileListAdapter; else adapter = mFileGridAdapter;
			
			if (adapter != null) {
				final Map<Integer, Boolean> checkList = new HashMap<Integer, Boolean>(adapter.isSelected);

				final ArrayList<String> name = new ArrayList<String>();
				final ArrayList<String> paths = new ArrayList<String>();
				
				final ArrayList<FileItem> items = new ArrayList<FileItem>();

				mMultiSelectList = checkList;

				
				final int action = v.getTag() == null ? -1 : (Integer) v.getTag();
	
		    	new Thread(new Runnable() {
					@Override
					public void run() {
						
			      	   	mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonResource.showLoadingProgressDialog(mActivity, false, false);
							}
						});

				      	String tempOriginalCompressFilename = "";
				      	
				      	long totalSelectedFileSize = 0;
			      	    // Reads indexes 0 to size - 1, so the map's keys must be the row positions
			      	    // from 0 upward.
			      	    for (int i = 0; i < checkList.size(); i++) {
			      	    	try {
				      	    	if (checkList.get(i) == true) {
				      	    		
				      	    		name.add(mFileList.get(i).getName());
				      	    		
				      	    		items.add(mFileList.get(i));
				      	    		if (tempOriginalCompressFilename.equals(""))
				      	    			tempOriginalCompressFilename = mFileList.get(i).getName();
				      	    		
				      	    		// Get file path
				      	    		if (mFileList.get(i).getSearchPath() == null) paths.add(CommonResource.getCurrentFolderPath());
				      	    		else paths.add(mFileList.get(i).getSearchPath());
				      	    		
			      	    			DebugLog.log("i: " + i + ", mFileList.get(i).getSize(): " + mFileList.get(i).getSize());
			      	    			// The size is a string. A value that does not parse throws,
			      	    			// and the exception is logged with the loop moving on to the
			      	    			// next index after the name, item and path are already added.
			      	    			totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
			      	    			DebugLog.log("totalSelectedFileSize: " + totalSelectedFileSize);		      	    				
				      	    	}
			      	    	} catch (Exception e) {
			      	    		DebugLog.log(e);
			      	    	}
			      	    }
		      	    			      	    
		      	       	mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonResource.dismissLoadingProgressDialog();
								
								((CommonActionBarActivity)mActivity).getServer();
								
								if (name.size() > 0) {
									switch (action) {
										case MULTI_DEL: {
											AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
											deldialog.setTitle(R.string.delete);
											deldialog.setMessage(R.string.areYouSure);
											deldialog.setNegativeButton(R.string.cancel,
												new DialogInterface.OnClickListener() {										
													
													public void onClick(DialogInterface dialog, int which) {
													}
												});
											
											deldialog.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
	
													public void onClick(DialogInterface dialog, int which) {
														// Starts a task with the selected folders and names
														// in a bundle under the keys that
														// BackgroundOperationTask names in
														// PARAM_MULTI_DELETE_PATHS and
														// PARAM_MULTI_DELETE_NAMES.
														try{
															refreshFlag = true;
															Bundle bundle = new Bundle();
												  	      	bundle.putStringArrayList("multiDeletePaths", paths);
												  	      	bundle.putStringArrayList("multiDeleteNames", name);	
												  	      	BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(
					   				  						CommonResource.getCurrentFolderPath(), bundle);
												  	      	newBackgroundTask.execute("doMultipleDeletion");
	
	
														}catch (Exception e) {
															DebugLog.log(e);
														}
												        
													}
												});
											
											deldialog.show();
											break;
										}
										default:
											break;
									}
								}
							}
						});
		      	          	      	    
					}
				}).start();
				
				// Runs right after the worker starts, on the UI thread, without waiting for the
				// confirmation.
				resetToSinglePickMode();
			}
		}
	};
	
	/**
	 * Ends any action mode, turns off choice mode on both views, gives each view its own adapter
	 * again, wires single-item clicks, and shows the footer and navigation buttons. Search and
	 * multi-select stay hidden at the root. Exceptions are logged so that a partly built view
	 * cannot crash the caller.
	 */
	private void showSingleSelectMode() {
		
		if (mActionMode != null) {
			mActionMode.finish();
		}
		
		try {
			if (mListView == null) {
				
				mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
			}
			
			mListView.setLongClickable(true);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(singleEvent);
			
			if (mGridView == null) {
				mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
			}
			
			mGridView.setLongClickable(true);
			mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(singleEvent);
			

			multiMenu.setVisibility(View.GONE);       		
			footerMenu.setVisibility(View.VISIBLE);
			((Button)mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
			((Button)mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
			
			((Button)mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
			if(!(currentPath.equals("/") || currentPath.equals(""))){
				((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
				((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
			}else{  
				((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
				((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
			}
				
			 
			((Button)mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);
			ShowHideUpperMene(View.GONE);
			((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.VISIBLE);	
			((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Turns on multiple choice on both views, routes taps to the check handler, shows the multi
	 * menu and hides navigation. It clears every row's selection in both adapters, then starts the
	 * support action mode with a count of 0.
	 */
	private void showMultiSelectMode() {
		
		if (mListView == null) {
			mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
		}
		
		if (mGridView == null) {
			mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
		}
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setLongClickable(false);         
        mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
        
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        mGridView.setLongClickable(false);         
        mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
      
		footerMenu.setVisibility(View.GONE);        
		multiMenu.setVisibility(View.VISIBLE);
		
		((Button)mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		((Button)mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
		((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
		 
		((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);       
		((Button)mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((Button)mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);

		int selectCount = 0;
		// Clear the selection state of both adapters
		if (mFileListAdapter != null) {
			int count = mFileListAdapter.getCount();
			for (int i = 0; i < count; i++) {
				mFileListAdapter.isSelected.put(i, false);
			}
		}
		if (mFileGridAdapter != null) {
			int count = mFileGridAdapter.getCount();
			for (int i = 0; i < count; i++) {
				mFileGridAdapter.isSelected.put(i, false);
			}
		}
		
		((TextView) mRootView.findViewById(R.id.selectCount)).setText(selectCount + "");
		ShowHideUpperMene(View.GONE);
		((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.GONE);
		((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);
		
		mActionMode = ((ActionBarActivity) mActivity).startSupportActionMode(mActionModeCallback);

		selectCountChanged(selectCount);
	}
	
	
	/**
	 * Contextual action bar for multi-select: select-all toggles the selection, delete asks before
	 * deleting, and ending the mode clears every selection.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cab_local_file_list_actions, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Reads menu items by position, so the order in cab_local_file_list_actions must match
			// menuIds. Every item except select-all stays hidden until something is selected.
			int[] menuIds = { R.id.action_select_all, R.id.action_delete };
			
			for (int i = 0; i < menuIds.length; i++) {
				MenuItem menuItem = menu.getItem(i);
				if (menuIds[i] != R.id.action_select_all)
					menuItem.setVisible(mSelectCount > 0);
			}
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_select_all:
					multi_allEvent.onClick(null);
					break;
				case R.id.action_delete:
					
					showDeleteMultiFileDialog();
					
					break;
				default:
					return false;
			}
			
			return true;
		}

		// Acts only when the mode ending is the current one. It clears checks and selections in
		// both views and adapters, using the list adapter's count for both, returns to single pick
		// if still in multi pick, and drops the reference.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			if (mActionMode == mode) {
				int count = mFileListAdapter == null ? 0 : mFileListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					mListView.setItemChecked(i, false);
					mGridView.setItemChecked(i, false);
					mFileListAdapter.isSelected.put(i, false);
					mFileGridAdapter.isSelected.put(i, false);
				}
				
				if (currentPickMode == PickMode.MODE_MULTI_PICK) { 
					pickModeEvent.onClick(null);
				}
				mActionMode = null;
			}
		}
	};
	
	
	/**
	 * Flips showUpperMenu between VISIBLE and GONE and applies it.
	 */
	private void updateUpperMenuStatus(){                                                                     
		if (showUpperMenu == View.VISIBLE){                       
			showUpperMenu = View.GONE;                
		}                                                  
		else                                               
			showUpperMenu = View.VISIBLE;                   
	                                             
		ShowHideUpperMene(showUpperMenu); 
	}
	

	/**
	 * Unit of work that BackgroundOperationTask looks up by name and runs on its worker thread.
	 */
	public interface doBackgroundOperation {
		public void invoke();
	}

	/**
	 * The string passed to execute picks the operation from mOperationMap. The listing operation
	 * fills mTaskFileList, which becomes the task's result. mCurrentPath is fixed at creation, so
	 * a result for a folder that is no longer current still reaches CommonResource but does not
	 * redraw the views. mSilentMode skips the progress dialog and the early view reset.
	 */
	private  class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
		
		private String mCurrentPath = "";
		private boolean mSilentMode = false;
		private ProgressDialog mProgressDialog;
		private Bundle mBundle = null;
		private HashMap<String,doBackgroundOperation> mOperationMap = new HashMap<String,doBackgroundOperation>();
		/**
		 * Written only by the listing operation; stays null for every other operation.
		 */
		private ArrayList<FileItem> mTaskFileList = null;
		
		public static final int SUCCESS = 0;
		public static final int PERMISSION_DENIED = 1;
		
		/**
		 * onPostExecute shows a permission warning when this equals PERMISSION_DENIED.
		 */
		private int mErrorCode = SUCCESS;

		public static final String PARAM_RENAME_PATH = "renamePath";
		public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
		public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
		public static final String PARAM_DELETE_PATH = "deletePath";
		public static final String PARAM_DELETE_FILE = "deleteFile";
		public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
		public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";

		private class doListItemsInCurrentPath implements doBackgroundOperation{
			public void invoke(){
				
				// Reads the folder on the worker thread; the result is sorted and shown later in
				// onPostExecute on the UI thread.
				mTaskFileList = LocalFileListController.getFileListInFolder(
						mCurrentPath, mActivity, null);
			}
		}
		
		private class doMultipleDeletion implements doBackgroundOperation{
			public void invoke(){
			}
		}
		
		private class doDeletePath implements doBackgroundOperation{
			public void invoke(){
			}
		}
		
		private class doRenamePath implements doBackgroundOperation{
			public void invoke(){
			}
		}
		
		/**
		 * Registers all four operation names. A name that is not in the map gives null, and the
		 * call on it throws inside doInBackground, which logs it and returns a null list.
		 */
		public BackgroundOperationTask(String strCurrentPath, Bundle bundle) {
			super();

			mCurrentPath = strCurrentPath;
			mBundle = bundle;
			
			mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath",new doRenamePath());
			mOperationMap.put("doMultipleDeletion",new doMultipleDeletion());
			
		}

		/**
		 * In visible mode it resets the path and list views, shows a loading dialog and clears
		 * both scroll listeners, so that adapter changes during the load cannot overwrite
		 * resumePosition before onPostExecute restores it. Dismissing the dialog cancels the task.
		 */
		@Override
		protected void onPreExecute()
		{
			DebugLog.log("onPreExecute() called");
			
			super.onPreExecute();
			
			try
			{
				if (!mSilentMode) {
					initViewComponents();
					mProgressDialog = ProgressDialog.show(mActivity, null, getResources().getString(R.string.loading), true, true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						public void onDismiss(DialogInterface dialogInterface) {
							
							cancel(true);
							
						}
					});
					
					if (mListView != null) {
						mListView.setOnScrollListener(null);
					}
					
					if (mGridView != null) {
						mGridView.setOnScrollListener(null);
					}
				}
			}
			catch (Exception e) {
				DebugLog.log(e);
				// A failure while preparing the views cancels the task, so its result is never
				// shown.
				cancel(true);
			}
			
			DebugLog.log("onPreExecute() left");
		}
		
		/**
		 * Resets the shared error context, runs the named operation and returns mTaskFileList.
		 * Exceptions are logged, so the returned list may be null.
		 */
		@Override
		protected ArrayList<FileItem> doInBackground(String... currentOperation) {
			
			DebugLog.log("doInBackground(String... currentOperation) called");
			
			try {
				
				if (currentOperation[0] != null) {
					
					if (mErrorHandlingContext == null)
						mErrorHandlingContext = new ErrorHandlingContext();
					else
						mErrorHandlingContext.reset();
					
					DebugLog.log("currentOperation: " + currentOperation[0]);
					doBackgroundOperation bgOperation = mOperationMap.get(currentOperation[0]);
					bgOperation.invoke();
					
				} else 
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				
			} catch (Exception e) {
				DebugLog.log(e);
			}
			
			if (mTaskFileList != null)
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
			
			return mTaskFileList;
			
		}

		/**
		 * If the cancelled task was for the folder on screen, it clears both lists and shows the
		 * cancelled notice; silent tasks leave the views alone. refreshFlag is cleared in both
		 * cases.
		 */
		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			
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
			
			refreshFlag = false;
			
			super.onCancelled();
		}

		/**
		 * Publishes the result to CommonResource. If the task's path is still the current folder,
		 * it reapplies the pick mode's wiring and visibilities, sorts and shows the list, and
		 * updates the menu. Scroll restore, dismissing the dialog and the permission warning
		 * follow in either case.
		 */
		@Override
		protected void onPostExecute(ArrayList<FileItem> fileList) {
			DebugLog.log("onPostExecute() called");
			
			super.onPostExecute(fileList);
			
			if (!isCancelled()) {
				CommonResource.setFileList(fileList);
				
				boolean doUpdateView = false;
				
				if (fileList != null) {
					DebugLog.log("fileList.size(): " + fileList.size());
				}
				
				if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
					
					doUpdateView = true;
					
				}
				
				if (doUpdateView) {
					
					// A silent task skipped onPreExecute's view reset, so it is done here.
					if (mSilentMode) {
						initViewComponents();
					}
					
					switch (currentPickMode) {
					case MODE_SINGLE_PICK:

						mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
						mListView.setAdapter(mListView.getAdapter());
						mListView.setLongClickable(true);
						mListView.setOnItemClickListener(singleEvent);
						mListView.setOnScrollListener(null);
						
						mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
						mGridView.setAdapter(mGridView.getAdapter());
						mGridView.setLongClickable(true);
						mGridView.setOnItemClickListener(singleEvent);
						mGridView.setOnScrollListener(null);
						
						multiMenu.setVisibility(View.GONE);       		
						footerMenu.setVisibility(View.VISIBLE);
						((Button)mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
						((Button)mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);

						((Button)mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
						
						// At the root the back button takes the home background, and the home,
						// search and multi-select buttons are hidden.
						if(!(currentPath.equals("/") || currentPath.equals(""))){
							((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
							((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
							((Button)mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_back_effect);
						}else{  
							((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
							((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
							((Button)mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_home_effect);
							((Button)mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						}
						
						((Button)mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);

						break;
						
					case MODE_MULTI_PICK:
						
						mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						mListView.setLongClickable(false);         
						mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
						
						footerMenu.setVisibility(View.GONE);        
						multiMenu.setVisibility(View.VISIBLE);
						
						mListView.setOnScrollListener(null);
						
						mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
						mGridView.setLongClickable(false);         
						mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
						mGridView.setOnScrollListener(null);

						((Button)mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
						((Button)mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						((Button)mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);

						((Button)mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
						((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
						
						((Button)mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);

						break;
					}
					
					// Any non-null list, even an empty one, goes through sorting and setFileList;
					// only a null result shows the no-file notice.
					if(fileList!=null&&fileList.size()>=0){
						sortingFile(fileList);
						setFileList(fileList, 0);
					}
					else{
						initNoFileNoticeView();
					}					
					refreshFlag = false;		
					
					
					// Inside an action mode the count and menu stay as they are, so the selection
					// menu is not rebuilt under the user.
					if (mActionMode == null) {
						// 取得目前檔案總數
						mFileCount = fileList == null ? 0 : fileList.size();
						
						// Update option menu.
						mActivity.invalidateOptionsMenu();
					}
				
				}    
		
				DebugLog.log("resumePosition: " + resumePosition);
				// A stored position outside the new list returns both views to the top.
				if (resumePosition != -1 && resumePosition < mListView.getCount()) {
					mListView.setSelection(resumePosition);
					mGridView.setSelection(resumePosition);
				}
				else {
					mListView.setSelection(0);
					mGridView.setSelection(0);
				}
				
				// Scroll tracking resumes only after the selection is set, so setSelection itself
				// is what scrollEvent records next.
				mListView.setOnScrollListener(scrollEvent);
				mGridView.setOnScrollListener(scrollEvent);
				
				if (!mSilentMode && mProgressDialog != null && mProgressDialog.isShowing()) {
					DebugLog.log("mProgressDialog.dismiss()");
					mProgressDialog.dismiss();
				}
				
				if (mErrorCode == PERMISSION_DENIED) {
					MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Shows the path in up to four labels, replacing the download folder prefix with "/" plus the
	 * localFolder string L. "/sdcard/Download/a/b" becomes "/L/a/b", split into ["", "L", "a",
	 * "b"], which fills three labels with L, a, b and hides the fourth. A deeper "/L/a/b/c/d" (six
	 * parts) shows only the last four: a, b, c, d.
	 */
	private void setPath()
	{
		int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
		
		// Process Download folder path shown on top
		// 0 - {ro/usr/local/2/tmp}/1/2
		// 1 - /{Download}/2
		// 2 - /Download/{2}
		String downloadFolder = this.mDownloadFolderPath;
		String tempCurrentPath = currentPath;
		tempCurrentPath = tempCurrentPath.replace(downloadFolder, 
				"/" + getResources().getString(R.string.localFolder));
		DebugLog.log("tempCurrentPath = " + tempCurrentPath);
		String[] paths = tempCurrentPath.split("/");
		for (int i = 1; i <= pathTVIds.length; i++) {
			TextView tv = (TextView) mRootView.findViewById(pathTVIds[i-1]);
			if (paths.length > 1 && i < paths.length) {
				tv.setVisibility(View.VISIBLE);
				if (pathTVIds.length >= paths.length-1) tv.setText(paths[i]);
				else tv.setText(paths[paths.length-pathTVIds.length + i - 1]);
				
				tv.setOnClickListener(pathEvent);
			}
			else tv.setVisibility(View.INVISIBLE);
		}
		

	}
	
	
	
	/**
	 * Goes to the folder of a tapped path label. It rebuilds the display path up to that label,
	 * then rebuilds the segments as the download folder plus "/name" for each part after the
	 * label. With "/L/a/b", tapping L gives the download root, tapping a gives root + "/a", and
	 * tapping b (the current folder) returns. A tap on the fourth label does nothing, since i + 1
	 * < 4 is false there.
	 */
	private OnClickListener pathEvent=new OnClickListener() {
		
		public void onClick(View v) {
			int id = v.getId();
			
			if (currentPickMode != null) {
				resetToSinglePickMode();
			}
			
			String tempCurrentPath = "";
			
			// Process Download folder path shown on top
			// 0 - {ro/usr/local/2/tmp}/1/2
			// 1 - /{Download}/2
			// 2 - /Download/{2}
			String downloadFolder = mDownloadFolderPath;
			tempCurrentPath = currentPath;
			tempCurrentPath = tempCurrentPath.replace(downloadFolder, 
					"/" + getResources().getString(R.string.localFolder));
			
			String[] paths = tempCurrentPath.split("/");
			int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
			int i;
			for( i = 0; i < pathTVIds.length; i++) {
				if(id == pathTVIds[i]){
					break;
				}
					
			}

			if( i+1 < pathTVIds.length){
				tempCurrentPath = "";
				if (pathTVIds.length >= paths.length - 1) {
					if (i+1 == paths.length-1){
						return;
					}
					for(int j=0; j<=i; j++){
						tempCurrentPath = tempCurrentPath + "/" + paths[j+1];
					}
				} else {
					// When labels were shifted, label i shows part paths.length - 4 + i, so the
					// loop joins every part up to that one: for "/L/a/b/c/d", tapping the first
					// label joins "/L/a".
					for(int j=0; j<=paths.length-1-pathTVIds.length+i; j++){
						tempCurrentPath = tempCurrentPath + "/" + paths[j+1];
					}
				}
				
				paths = tempCurrentPath.split("/");		
				mLinkedCurrentFolderPath.clear();
				mLinkedCurrentFolderPath.add(mDownloadFolderPath);
				for(int j = 2; j<paths.length; j++) {
					mLinkedCurrentFolderPath.add("/"+paths[j]);
				}
				CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
				if (mBackgroundTask != null) {
					mBackgroundTask.cancel(true);
			 		mBackgroundTask = null;
				}
				new BackgroundOperationTask(
						CommonResource.getCurrentFolderPath(), null)
		    					.execute("doListItemsInCurrentPath");
			}		
		}
	};
	
	
	/**
	 * Static setters and getter for the paging counters that setFileList reads.
	 */
	public static void setTotal(int total){
		totalItem = total;
	}
	public static void setCacheCount(int show){
		cacheCount = show;
	}

	public static int getCacheCount(){
		return cacheCount;
	}
	
	/**
	 * Records where the list is scrolled. A first visible row of 10 stores 11; the top of the list
	 * stores -1, which onPostExecute treats as "go to row 0".
	 */
	private  OnScrollListener scrollEvent = new OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,															int totalItemCount) {
			if (firstVisibleItem > 0) {
				resumePosition = firstVisibleItem+1;
			}
			else {
				resumePosition = -1;
			}
			DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
		}
	};
	
	/**
	 * Opens the current file in another app. It replaces "func=download" with "func=get_viewer" in
	 * the file's path, stores that as its HTTP path, and sends ACTION_VIEW with the MIME type
	 * found from the name.
	 */
	private void streamingAudioWithOtherApps(){
		if(currentFile != null) {	
			Intent intent = new Intent("android.intent.action.VIEW");
			String pathUrl = currentFile.getPath();
			pathUrl = pathUrl.replace("func=download", "func=get_viewer");
			currentFile.setHttpPath(pathUrl);
			
			Uri data = Uri.parse(currentFile.getHttpPath());
			ConfigDebugToast.show(mActivity, "http Link: "+ currentFile.getHttpPath(), Toast.LENGTH_LONG);
			
			DebugLog.log("currentFile.getPath(): "+currentFile.getPath());
			DebugLog.log("currentFile.getHttpPath(): "+currentFile.getHttpPath());
			
			String type = mMimeTypes.getMimeType(currentFile.getName());
			intent.setDataAndType(data, type);
			startActivity(intent);
		}
	}

	
	/**
	 * A long press switches to multi pick through pickModeEvent and then checks the pressed row.
	 * Multi pick turns long-clicking off, so this only starts from single pick.
	 */
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			pickModeEvent.onClick(null);
			
			onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			return true;
		}
		
	};
	
	/**
	 * Updates the action mode title (none at 0) and invalidates it, so onPrepareActionMode shows
	 * or hides delete for the new count. Nothing happens without an action mode.
	 */
	private void selectCountChanged(int selectCount) {
		if (mActionMode != null) {
			mSelectCount = selectCount;
			mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
			mActionMode.invalidate();
		}
	}
	
	/**
	 * Sets the row's checkbox to the opposite of its stored selection, whatever the toggle just
	 * did, so a row stored false becomes checked. It saves the new state, recounts all rows and
	 * mirrors the state to both views.
	 */
	OnItemClickListener onUpdateItemCheckedStatusEvent = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ViewHolder mHolder = (ViewHolder) view.getTag();
			
			mHolder.cBox.toggle();
			
			MultiSelectAdapter adapter = null;
			if (mListViewType) adapter = mFileListAdapter; else adapter = mFileGridAdapter;
			
			mHolder.cBox.setChecked(adapter.isSelected.get(position) ? false : true);
			
	    	if (adapter != null) {
				int selectCount = 0;
				int count = adapter.getCount();
				adapter.isSelected.put(position, mHolder.cBox.isChecked());
				for (int i = 0; i < count; i++) {
					if (adapter.isSelected.get(i)) {
						selectCount++;
					}
				}
				
				((TextView) mRootView.findViewById(R.id.selectCount)).setText(selectCount + "");
				
				// Update list view item status 
				mListView.setItemChecked(position, mHolder.cBox.isChecked());
				mGridView.setItemChecked(position, mHolder.cBox.isChecked());
				
				selectCountChanged(selectCount);
	    	}
		}
	};
	
    /**
     * Opens the tapped row; positions outside the list adapter's count are ignored. A folder adds
     * a "/name" segment, resets paging and scroll, and reloads. A file goes to a cast player when
     * a device was connected manually, first waiting in a dialog if the cast application is not
     * yet connected. Otherwise a video offers a player chooser with its local path and duration,
     * and anything else opens in another app.
     */
    OnItemClickListener singleEvent = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			final int pos = position;
			
			if (pos >= 0 && pos < mFileListAdapter.getCount()) {
				
				FileItem fileItem = mFileList.get(pos);
				
		    	if (fileItem != null) {
		    		
		    		DebugLog.log("fileItem.getName(): " + fileItem.getName());
					currentFile = fileItem;
					
					if (!fileItem.getType().equals(CommonResource.FOLDER_TYPE)) {
						
						if (mConnectCastManually && mCastManager != null) {
							
							if (!mCastManager.isApplicationConnected()) {
								currentFile = fileItem;
								showWaitCastProcessDlg(fileItem.getType());
								
							} else {
								if (fileItem.getType().equals(CommonResource.AUDIO_TYPE)) {
									gotoAudioPlayer();
								} else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
									gotoPhotoPlayer();
								} else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
									gotoVideoPlayer();
								}
							}
							
						} else {
							if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
								VideoInfo videoInfo = new VideoInfo(0, false);
								videoInfo.setMediaURL(currentFile.getPath() + "/" + currentFile.getName());
								currentFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(currentFile.getPath() + "/" + currentFile.getName())));
								CommonResource.showVideoPlayerSelectDlg(getActivity(), null, currentFile, videoInfo); 
							}
							else {
								openFile(new File(fileItem.getPath(), fileItem.getName()));
							}
						}
					} else {
						
						mLinkedCurrentFolderPath.add("/" + fileItem.getName());
						CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
						showStart = 0;
						showCount = DEFAULT_SHOW_ITEM_COUNT;
						resumePosition = -1;
						
						if (mBackgroundTask != null) {
							mBackgroundTask.cancel(true);
					 		mBackgroundTask = null;
						}
						new BackgroundOperationTask(
								CommonResource.getCurrentFolderPath(), null)
								.execute("doListItemsInCurrentPath");
					}				
				}
			}
		}
	};

	/**
	 * Gives the photo player every photo in the current list, starting at the tapped one, and
	 * marks that item as the file for FileDetail before opening the player.
	 */
	private void gotoPhotoPlayer() {
		if(currentFile != null){
			PhotoPlayer.setPhotoList(ListController.getPhotoList(mFileList), currentFile);
			
			FileDetail.setFileItem(currentFile);
			
			Intent intent = new Intent();  	      		
    		intent.setClass(mActivity, PhotoPlayer.class);  
            startActivity(intent);

		}
	}

	/**
	 * When the audio service is already playing this file, it only brings the player to the front.
	 * Otherwise it builds the folder's audio list, starts playback from the tapped song and opens
	 * the player.
	 */
	private void gotoAudioPlayer() {
		if(currentFile != null){
        	
			if(AudioPlayerService.iSamesAudio(currentFile))
			{
	    		Intent intent = new Intent( mActivity, AudioPlayer.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
			else
			{
				ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
				AudioPlayer.setAudioList(audioList, currentFile);
				
				CommonResource.playbackSongList(audioList, currentFile, true, "");
				
				Intent intent = new Intent();  	      		
	    		intent.setClass(mActivity, AudioPlayer.class);  
	            startActivity(intent);
			}
        }
	}
	
	/**
	 * Builds the local media path from the current file's folder and name, reads its duration, and
	 * shows the video player chooser; currentFile must be set before this is called.
	 */
	private void gotoVideoPlayer() {
		VideoInfo videoInfo = new VideoInfo(0, false);
		videoInfo.setMediaURL(currentFile.getPath() + "/" + currentFile.getName());
		currentFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(currentFile.getPath() + "/" + currentFile.getName())));
		CommonResource.showVideoPlayerSelectDlg(getActivity(), null, currentFile, videoInfo);
	}
	
	/**
	 * Fills the progress dialog with the file's icon and name at zero progress, shows it, and sets
	 * ListController.isloading.
	 */
	private void startOpenThread() {
		this.fileIcon.setImageResource(MultiIconUtil.iconfilter(this.currentFile));
		this.fileName.setText(this.currentFile.getName());
		this.progress.setProgress(0);
		this.dialog.show();
		ListController.isloading = true;
	}

	
	/**
	 * Stores the item type for onRemoteMediaInvoke and shows a waiting dialog through the handler
	 * from DialogManager; any key on it cancels the pending playback.
	 */
	private void showWaitCastProcessDlg(String type) {
		mSelectItemType = type;
		mCancelClickItemCastProcess = false;
		String message = mActivity.getResources().getString(R.string.connecting);		// "Connecting..."
		mCastProgressHandler = DialogManager.getWaitingDialogHandler(getActivity(), message, false, new ProgressDlgOnKeyListener());
		
		mCastProgressHandler.sendEmptyMessage(1);	// START_DIALOG = 1;
	}
	
	/**
	 * Must be called before init runs in onStart, because init reads it only once.
	 */
	public void setDefaultBrowseFolder(String browseFolder) {
		mDefaultBrowseFolder = browseFolder;
	}
	
	/**
	 * Asks for confirmation and then calls startOpenThread; failures are logged. Cancel does
	 * nothing.
	 */
	private void showConfirmDownloadAndOpenDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

		String titleStr = getString(R.string.appName);
		dialog.setTitle(titleStr);

		dialog.setMessage(getString(R.string.str_confirm_video_download));
		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						try {
							DownloadFolderFileListFragment.this
									.startOpenThread();
						} catch (Exception e) {
							DebugLog.log(e);
						}
					}
				});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		dialog.show();
	}
	
	/**
	 * Message code for starting the wait dialog; onRemoteMediaInvoke sends START_DIALOG + 1 to the
	 * same handler.
	 */
	private static final int START_DIALOG = 1;
	
	/**
	 * Cast callbacks that track whether a device was connected by the user and start the playback
	 * that was waiting for a connection.
	 */
	public class BaseChromecastListener extends MediaCastListenerImpl {
		
		@Override
		public void onRemoteMediaInvoke() {
			
			// Play the selected item when application is just connected manually
			DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
			// Plays only when a device was connected manually, the wait was not cancelled and an
			// item is still waiting; otherwise it just clears the cancel flag for the next
			// attempt.
			if (mConnectCastManually && !mCancelClickItemCastProcess && currentFile != null) {
				mCastProgressHandler.sendEmptyMessage(START_DIALOG + 1);
				
				if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
					gotoPhotoPlayer();
				} else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
					gotoVideoPlayer();
				} else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
					gotoAudioPlayer();
				}
			} else {
				mCancelClickItemCastProcess = false;
			}
		}
		
		@Override
		public void onDeviceConnected(CastDevice selectedDevice) {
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
	 * Marks the pending cast playback as cancelled on any key and forgets the item. It returns
	 * false, so the dialog still handles the key normally.
	 */
	public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key cancels the pending cast playback
				mCancelClickItemCastProcess = true;
				currentFile = null;
			
			return false;
		}
	}
	
	/**
	 * Parses R.xml.mimetypes into mMimeTypes. A parse or read failure is logged and rethrown as a
	 * RuntimeException, which stops init.
	 */
	private void getMimeTypes() {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("",
					"PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException(
					"PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("",
					"PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException(
					"PreselectedChannelsActivity: IOException");
		}
	}

	private MimeTypes mMimeTypes;
	
	/**
	 * Takes the limit from the limit_value array at the index stored under "folder_size". A limit
	 * of 0 means the folder's free space, and any other limit is capped by that free space. It
	 * refuses the item when its size plus the download folder's size exceeds the result: with
	 * limit 1000, free 800, folder 500 and item 400, 900 > 800 fails with a toast.
	 */
	private boolean validateFileSize(FileItem item){  		
		File path = new File(SystemConfig.getDownloadPath(mActivity));
		int spinner = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("folder_size", 0);
		long  configavailable = Long.parseLong(getResources().getStringArray(R.array.limit_value) [spinner]);
		if (path.exists()) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long localfolderavailable = (blockSize * availableBlocks);
			
			// Check minimum
			if (configavailable==0)
				configavailable = localfolderavailable;
			else
				configavailable = (configavailable<localfolderavailable) ? configavailable:localfolderavailable;
			
			long pathSize = 0;
			try {
				pathSize = FileSizeConvert.getFileSize(path);
			} catch (Exception e) {
				DebugLog.log(e);
			}
			
			if (Long.parseLong(item.getSize()) + pathSize > configavailable && configavailable!=0) {
				Toast.makeText(mActivity, item.getName() + " " + getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
				return false;
			}
				
		} else {
			Toast.makeText(mActivity, getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	// openFile(File file): for local file.
	private void openFile(File aFile) {
		if (!aFile.exists())
			Toast.makeText(mActivity, 
					R.string.error_file_does_not_exists, 
					Toast.LENGTH_SHORT).show();
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = FileUtils.getUri(aFile);
			String type = mMimeTypes.getMimeType(aFile.getName());
			intent.setDataAndType(data, type);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shares a file through a chooser with its MIME type, a title and the file's URI. Files longer
	 * than 20,000,000 bytes are refused with a toast.
	 */
	private void sendFile(File file)
	{
		if(file.length()>20000000) 
		{
			Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(mMimeTypes.getMimeType(file.getName()));
		intent.putExtra(Intent.EXTRA_TEXT, 
				getResources().getString(R.string.share_Title)+" - "+file.getName());
		intent.putExtra(Intent.EXTRA_SUBJECT, 
				getResources().getString(R.string.share_Title)+" - "+file.getName());
		intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
		intent = Intent.createChooser(intent, getString(R.string.menu_send));
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(mActivity, R.string.send_not_available, Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * Confirms, then deletes the file or the whole folder on a RecursiveDeleteTask.
	 */
	private void showDeleteFileDialog(final File file)                    
	{                                                            
		new AlertDialog.Builder(mActivity)                           
					.setTitle(getString(R.string.really_delete, file.getName()))           
					.setIcon(android.R.drawable.ic_dialog_alert)                    
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override                                                             
						public void onClick(DialogInterface dialog, int which)             
						{                                                                
							deleteFileOrFolder(file);  	            
						}                                                                
					})                                                                   
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override                                                             
						public void onClick(DialogInterface dialog, int which)             
						{                                                                 
						// Do nothing                                                     
						}                                                                 
					})                                                                   
					.create().show();                                                    
		}                                                            
	
		/**
		 * Passes a single File to the task, which doInBackground tells apart from a List.
		 */
		private void deleteFileOrFolder(File file) {
			new RecursiveDeleteTask().execute(file);
		}
		
		/**
		 * Reuses the new-folder layout, changing its label for files, and fills the field with the
		 * current name.
		 */
		private void showRenameFileDialog(final File file)                    
		{                                                            
			View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_new_folder, null);
			TextView tv = (TextView) view.findViewById(R.id.foldernametext);                            
			if (null!=tv&&!file.isDirectory()) tv.setText(R.string.file_name);                          
			final EditText et = (EditText) view.findViewById(R.id.foldername);                          
			et.setText(file.getName());                           
			new AlertDialog.Builder(mActivity)                           
				.setTitle(R.string.menu_rename)                               
				.setView(view)                                                 
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override                                                             
					public void onClick(DialogInterface dialog, int which)             
					{                                                                 
						renameFileOrFolder(file, et.getText().toString());                      
					}                                                                 
				})                                                                 
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override                                                             
					public void onClick(DialogInterface dialog, int which)             
					{                                                                 
					// Do nothing, just close                                             
					}                                                                 
				})                                                                   
				.create().show();                                                    
		}                                                            
	                    
	/**
	 * A new name without a '.' gets the old name's extension from FileUtils.getExtension appended.
	 * The new file is placed in the old one's parent, taken from the absolute path up to the last
	 * '/'.
	 */
	private void renameFileOrFolder(File file, String newFileName) {
		String tmpName = newFileName;
		if(tmpName != null && tmpName.length() > 0 && tmpName.lastIndexOf('.') < 0){
			tmpName = tmpName + FileUtils.getExtension(file.getName());
		}
		String filepath = file.getAbsolutePath();         
		File newFile = FileUtils.getFile(filepath.substring(0,filepath.lastIndexOf('/')), tmpName);
		
		rename(file, newFile);
	}
	
	/**
	 * A successful rename refreshes the folder. On failure the message depends on whether the
	 * target path is a directory.
	 */
	private void rename(File oldFile, File newFile){
		int msgId = 0;
		if (oldFile.renameTo(newFile)) {
			enterRefreshEvent.onClick(null); 
			msgId = R.string.renameSuccessful; 
		} else {
			if(newFile.isDirectory())
				msgId = R.string.error_renaming_folder;
			else
				msgId = R.string.error_renaming_file;
		}
		
		Toast.makeText(mActivity, msgId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Counts the visible adapter's selected rows. One row puts its name in the title and several
	 * rows put the count; with none, no dialog is shown. Confirming deletes the rows and ends the
	 * action mode.
	 */
	private void showDeleteMultiFileDialog() {
		
		MultiSelectAdapter adapter = null;
		if (mListViewType) adapter = mFileListAdapter; else adapter = mFileGridAdapter;
		
		final Map<Integer, Boolean> checkedItems = adapter.isSelected;
		
		int count = 0;
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i))
				count++;
		}

		if (count != 0) {    
			String title = null;
			if (count == 1) {
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.get(i)) {
						FileItem fileItem = (FileItem) adapter.getItem(i);
						title = getString(R.string.really_delete, fileItem.getName());
						break;
					}
				}
			} else {
				title = getString(R.string.really_delete_multiselect, count);
			}
			final MultiSelectAdapter multiAdapter = adapter;
			new AlertDialog.Builder(mActivity)
				.setTitle(title)                                
				.setIcon(android.R.drawable.ic_dialog_alert)   
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMultiFile(checkedItems, multiAdapter);
						if (mActionMode != null)
							mActionMode.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {                                                               
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}                                                               
				}).create().show();                  
		}    
	}
	
	/**
	 * Collects the selected rows' files from the adapter in index order and deletes them together
	 * on one task; an empty selection or an empty adapter does nothing.
	 */
	private void deleteMultiFile(Map<Integer, Boolean> checkedItems, MultiSelectAdapter adapter)
	{
		if (checkedItems == null || checkedItems.size() <= 0 || adapter == null || adapter.getCount() <= 0) {
			return;
		}
		
		LinkedList<File> files = new LinkedList<File>();
		for (int i = 0; i < checkedItems.size(); i++) {	
			if (checkedItems.get(i)) {
				FileItem fileItem = (FileItem) adapter.getItem(i);
				File file = FileUtils.getFile(fileItem.getPath(), fileItem.getName());
				files.add(file);
			}
		}
		
		if (files.size() > 0) { 
			new RecursiveDeleteTask().execute(files);
		}
	}
	
	
	/**
	 * Deletes a File or a List of Files off the UI thread and stops at the first failure,
	 * returning a code that onPostExecute turns into a toast with errorFile's path. Success
	 * refreshes the current folder.
	 */
	private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
		private static final int success = 0;
		private static final int err_deleting_folder = 1;
		private static final int err_deleting_child_file = 2;
		private static final int err_deleting_file = 3;
		
		/**
		 * File whose deletion failed; written by recursiveDelete and read in onPostExecute.
		 */
		private File errorFile;
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(mActivity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Object... params) {
			Object files = params[0];
			if (files instanceof List) {
				for (File file : (List<File>)files) {
					int result = recursiveDelete(file);
					if (result != success) {
						return result;
					}
				}
				return success;
			} else {
				return recursiveDelete((File) files);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch(result) {
				case success: {
					enterRefreshEvent.onClick(null); 
					Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();	
					break;
				}
				case err_deleting_folder:
					Toast.makeText(mActivity, 
							getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()),
							Toast.LENGTH_LONG).show();
					break;
				case err_deleting_child_file:
					Toast.makeText(mActivity, 
							getString(R.string.error_deleting_child_file,
							errorFile.getAbsolutePath()),
							Toast.LENGTH_SHORT).show();
					break;
				case err_deleting_file:
					Toast.makeText(mActivity, 
							getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), 
							Toast.LENGTH_LONG).show();
					break;
			}
		}
		
		/**
		 * Depth first: every sub-folder is emptied and deleted, and every child file deleted,
		 * before the entry itself. Failure on a child file returns err_deleting_child_file;
		 * failure on the entry returns err_deleting_file or err_deleting_folder depending on
		 * whether it is a file.
		 */
		private int recursiveDelete(File file) {
			if (file.isDirectory() && file.listFiles() != null) {
				for (File childFile : file.listFiles()) {
					if (childFile.isDirectory()) {
						int result = recursiveDelete(childFile);
						if (result > success) {
							return result;
						}
					} else {
						if (!childFile.delete()) {
							errorFile = childFile;
							return err_deleting_child_file;
						}
					}
				}
			}
		
			if (!file.delete()) {
				errorFile = file;
				return file.isFile() ? err_deleting_file : err_deleting_folder;
			}
			
			return success;
		}
	}

	/**
	 * After the base class, and only outside advanced search, it runs the codes from
	 * onContextItemSelected on the row's file: 0 opens through singleEvent, 2 sends, 8 asks to
	 * delete and 5 asks to rename.
	 */
	@Override
	protected void doFileDetailCommand(boolean folderType, int fileIndex, int fileCommand) {
		super.doFileDetailCommand(folderType, fileIndex, fileCommand);
		
		if (!CommonResource.isInAdvancedSearchMode()) {
			FileItem fileItem = mFileList.get(fileIndex);
			switch (fileCommand) {
				case 0:
					singleEvent.onItemClick(null, null, fileIndex, 0);
					break;
					
				case 2:
					sendFile(new File(fileItem.getPath(), fileItem.getName()));
					break;
					
				case 8:
					showDeleteFileDialog(new File(fileItem.getPath(), fileItem.getName()));
					break;
					
				case 5:
					showRenameFileDialog(new File(fileItem.getPath(), fileItem.getName()));
					break;
			}
		}
	}
	
	/**
	 * Previous path list saved by init when a default browse folder replaced it, or null.
	 */
	public LinkedList<String> getRestoreCurrentFolderPathLinkedList() {
		return mRestoreCurrentFolderPathLinkedList;
	}

	/**
	 * Returns to the download folder root: leaves multi pick, resets the segments to the root,
	 * cancels any pending task and reloads.
	 */
	public void onDownloadFolderClicked() {
		if (currentPickMode != null) {
			resetToSinglePickMode();
		}
		
		mLinkedCurrentFolderPath.clear();
		mLinkedCurrentFolderPath.add(mDownloadFolderPath);
		CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
		if (mBackgroundTask != null) {
			mBackgroundTask.cancel(true);
	 		mBackgroundTask = null;
		}
		new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null)
				.execute("doListItemsInCurrentPath");
	}

	/**
	 * Passes the info tap with its icon, server and session to the hosting drawer activity.
	 */
	@Override
	public void onFileInfoClick(boolean isFolder,
			int position,
			FileItem fileItem,
			Drawable fileIcon,
			Server selServer,
			Session session) {
		((AbstractFileDetailsDrawerLayoutActivity)mActivity).notifyFileInfoClick(isFolder, position, fileItem, fileIcon, selServer, session);
	}
	
}
