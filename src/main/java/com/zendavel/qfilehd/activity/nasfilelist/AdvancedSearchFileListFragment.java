/*
 * Shows the results of an advanced file search on a server and lets the user browse into result
 * folders and open, stream, cast, download, share, rename, delete, zip and unzip items. Every
 * listing, deletion and rename runs through BackgroundOperationTask. That task acquires a session,
 * looks up an operation by name and, in onPostExecute, repaints the list or grid only if the
 * folder it was started for is still the current search folder. The current folder is kept as path
 * segments in mLinkedCurrentFolderPath and copied into CommonResource, and the static FilterList
 * flag chooses between rerunning the search and listing a folder. Single-pick and multi-pick modes
 * swap item click listeners, footer menus and a support action mode, with the selection held in
 * the adapters' isSelected maps. Context menu entries and the file detail drawer both end in
 * doFileDetailCommand, which maps numbered commands to the do* helpers.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBarActivity;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.filedetail.FileDetailDownloadFile;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qfilehd.activity.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener
{
	/**
	 * Page size for folder listings. enterRefreshEvent and folder taps reset showCount to it, and
	 * doListItemsInCurrentPath requests items 0 to showCount.
	 */
	private static final int DEFAULT_SHOW_ITEM_COUNT = 500;
	
	/**
	 * Context menu item ids. onContextItemSelected turns each into a doFileDetailCommand number:
	 * open 0, send 2, delete 8, rename 5.
	 */
	private static final int MENU_OPEN = 2;
	private static final int MENU_SEND = 3;
	private static final int MENU_DELETE = 4;
	private static final int MENU_RENAME = 5;
	
	private static final int MODE_DELETE_FILE = 0;
	private static final int MODE_COPY_FILE = 1;
	private static final int MODE_MOVE_FILE = 2;
	private static final int MODE_RENAME_FILE = 3;
	private static final int MODE_MULTICOPY_FILE = 4;
	private static final int MODE_MULTIMOVE_FILE = 5;
	private static final int MODE_DOWNLOAD_FILE = 6;
	private static final int MODE_ZIP_FILE = 7;
	private static final int MODE_UNZIP_FILE = 8;
	private static final int MODE_SHARE_LINK_ITEM = 9;
	private static final int MODE_TOGOBOX_SETTINGS = 10;
	
	/**
	 * Tag value that setMultiButton puts on the multi-delete view; multiEvent reads the tag back
	 * to choose the action.
	 */
	private static final int MULTI_DEL = 0;
	
	/**
	 * Holds the copy of the selection map made in multiEvent. It is static, so every instance of
	 * the fragment shares it.
	 */
	private static Map<Integer, Boolean> mMultiSelectList;
	/**
	 * Path prefix that setPath replaces with a shorter label when it fills the breadcrumb views.
	 */
	public static final String mQsyncFolderPath = "/home/.Qsync";
	public static Uri outputFileUri;
	private static String downloadServiceFolderModePath = "";
	
	private TextView numberofFiles = null;
	private Session session = null;
	private LinearLayout listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private LinearLayout multiMenu = null;
	private FrameLayout footerMenu = null;
	/**
	 * Current folder as path segments such as "/Public" and "/docs". initViewComponents joins them
	 * into currentPath, and each change is copied into CommonResource with
	 * setCurrentSearchFolderPath before a listing starts.
	 */
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	/**
	 * Set when a list-changing action starts and cleared when a listing finishes or is cancelled.
	 */
	private boolean refreshFlag = false;
	/**
	 * Starts as 8, which equals View.GONE, so the upper menu begins hidden; updateUpperMenuStatus
	 * toggles it between GONE and VISIBLE.
	 */
	private int showUpperMenu = 8;
	private String currentPath = "";
	/**
	 * Adapter position to restore after a reload, where -1 means the top. onScroll writes it, and
	 * onPostExecute applies it only when it is below the list's count.
	 */
	public static int resumePosition = -1;
	private String filter_key = "";
	/**
	 * Decides which click listener and footer the list and grid use. Its ordinal, 0 for single and
	 * 1 for multi, is also passed to both adapters as their mode.
	 */
	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	
	/**
	 * Total item count written through setTotal. setFileList compares it with cacheCount and
	 * showCount to choose between the folder and file counts and the "more" text.
	 */
	public static int totalItem = 0;
	
	/**
	 * When true, doListItemsInCurrentPath reruns the advanced search instead of listing a folder.
	 * The filter controls set it, and entering a folder or clicking a breadcrumb clears it.
	 */
	private static boolean FilterList = false;
	
	private ErrorHandlingContext mErrorHandlingContext = null;
	private DownloadService mDownloadService = null;
	
	/**
	 * Ratios of the configured window size to an 800 by 480 reference; for example, a window
	 * height of 1600 gives mScaleH 2.0.
	 */
	public double mScaleH = SystemConfig.WINDOW_HEIGHT / 800.0;
	public double mScaleW = SystemConfig.WINDOW_WIDTH / 480.0;


	public BackgroundOperationTask mBackgroundTask = null;
	
	/**
	 * Lets the first onResume after init skip its relist, since init has already started one.
	 */
	private boolean mIsOnCreateCalled = false;
	
	/**
	 * Static paging state shared by all instances. showCount is passed to getFileListInFolder as
	 * the number of items to fetch.
	 */
	public static int showStart = 0;
	
	public static int showCount = DEFAULT_SHOW_ITEM_COUNT;

	public static int cacheCount = 0;
	
	InputMethodManager imm;
	LayoutInflater mInflater;
	private Handler mCastProgressHandler;
	
	private View mRootView = null;
	/**
	 * Makes init run on the first onStart only.
	 */
	private boolean mInit = false;
	/**
	 * Number of items in the last shown result. onPrepareOptionsMenu uses it to show the view,
	 * edit and sorting actions.
	 */
	private int mFileCount = 0;
	private ActionMode mActionMode = null;
	/**
	 * Selected-item count shown as the action mode title; onPrepareActionMode hides delete while
	 * it is zero.
	 */
	private int mSelectCount = 0;
	
	/**
	 * Search location with one trailing slash removed. init and onDownloadFolderClicked reset the
	 * path list to it.
	 */
	private String mSearchFolderPath = null;
	private ChromeCastManager mCastManager = null;
	/**
	 * True while a cast device is connected through the listener. When set and the cast
	 * application is not yet connected, media taps wait in showWaitCastProcessDlg instead of
	 * opening a player.
	 */
	protected boolean mConnectCastManually = false;
	protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
	/**
	 * Set by a key press in the cast wait dialog so that the next onRemoteMediaInvoke does not
	 * open a player.
	 */
	private boolean mCancelClickItemCastProcess = false;
	/**
	 * Media type recorded by showWaitCastProcessDlg; onRemoteMediaInvoke uses it to choose the
	 * photo, video or audio player.
	 */
	private String mSelectItemType = "";
	/**
	 * Folder to open at start instead of the search root. It takes effect only when set before the
	 * first onStart, because init reads it once.
	 */
	private String mDefaultBrowseFolder = null;

	/**
	 * Previous path list from CommonResource, saved by init only when mDefaultBrowseFolder is
	 * used.
	 */
	private LinkedList<String> mRestoreCurrentFolderPathLinkedList = null;
	
	private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
	private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
	private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
	private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;

	/**
	 * Key listener for the cast wait dialog. Any key press marks the tap as cancelled and clears
	 * currentFile, so onRemoteMediaInvoke will not open a player. Returning false leaves the key
	 * to the dialog's own handling, so back still closes it.
	 */
	public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			mCancelClickItemCastProcess = true;
			currentFile = null;
			return false;
		}
	}
	
	public AdvancedSearchFileListFragment()
	{

	}

	/**
	 * Sets the action bar title, gets the cast manager and reads the list-or-grid choice from
	 * preferences, defaulting to list. Views are not touched here; init runs from onStart, after
	 * onCreateView has built mRootView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mActivity = getActivity();
		((ActionBarActivity) mActivity).getSupportActionBar().setTitle(R.string.search_result);
		mCastManager = QfileApplication.getCastManager(mActivity);
		
		SharedPreferences settings = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		mListViewType = settings.getBoolean("is list view", true);
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only inflates the layout. Wiring waits for onStart so that mRootView exists when init
		// looks up its children.
		mRootView = inflater.inflate(R.layout.hd_nas_file_list, container, false);
		
		return mRootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Later starts keep the views and state built by the first one.
		if(!mInit)
		{
			init();
		}
		
	}

	/**
	 * Wires every control, resolves the starting folder and starts the first listing. The views
	 * must be found before showSingleSelectMode, and the path list must be stored in
	 * CommonResource before initViewComponents and the BackgroundOperationTask read it.
	 */
	private void init()
	{
		mInit = true;
		mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
		mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

		// A positive column count from the base class overrides the grid's layout value.
		if(mGridViewNumColumns > 0)
			mGridView.setNumColumns(mGridViewNumColumns);
		
		displayFilesByViewType();

		numberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);
		mListView.setFooterDividersEnabled(true);
		listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		multiMenu = (LinearLayout) mRootView.findViewById(R.id.MultiMenu);
		footerMenu = (FrameLayout) mRootView.findViewById(R.id.Footer);
				
		ImageView refresh_button = (ImageView) mRootView.findViewById(R.id.refresh_button);
		refresh_button.setOnClickListener(enterRefreshEvent);

		
		ImageView MoreButton = (ImageView) mRootView.findViewById(R.id.MoreButton);
		MoreButton.setOnClickListener(enterMoreMenuEvent);
		
		Button FilterButton = (Button) mRootView.findViewById(R.id.filter_button);
		FilterButton.setOnClickListener(filterEvent);
		
		Button FilterCloseButton = (Button) mRootView.findViewById(R.id.button_SearchCancel);
		FilterCloseButton.setOnClickListener(searchCancelEvent);

		
		Button BackButton = (Button) mRootView.findViewById(R.id.backButton);
		BackButton.setOnClickListener(backEvent);
		
		Button HomeButton = (Button) mRootView.findViewById(R.id.homeButton);
		HomeButton.setOnClickListener(homeEvent);
		
		Button SearchButton = (Button) mRootView.findViewById(R.id.searchButton);
		SearchButton.setOnClickListener(searchEvent);			
		
		EditText key_edit = ((EditText) mRootView.findViewById(R.id.filter_edit));
		
		// Enter on the filter field reruns the search if the typed text passes validateFileName;
		// otherwise it shows the empty-name warning. Returning true consumes the key only when a
		// search started.
		key_edit.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				boolean rc = false;
				if( (event.getAction() == KeyEvent.ACTION_DOWN)  &&(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					if (imm.isActive())
		                imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
					filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
					if(!CommonFunctions.validateFileName(filter_key))
					{
						MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
					}
					else
					{
						FilterList  = true;
						// Searches from the current search folder. FilterList stays true for later
						// reloads until a folder is entered.
						new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");
						rc = true;
					}
				}
				return rc;
			}
		});
		Button MultiSelectButton = (Button) mRootView.findViewById(R.id.multiselectbutton);
		MultiSelectButton.setOnClickListener(pickModeEvent);
		
		Button MultiAllButton = (Button) mRootView.findViewById(R.id.multi_all);
		MultiAllButton.setOnClickListener(multi_allEvent);

		Button MultiCloseButton = (Button) mRootView.findViewById(R.id.button_Close);
		MultiCloseButton.setOnClickListener(pickModeEvent);
		
		//Init Views attis OPs
		showSingleSelectMode();
		
		mErrorHandlingContext = new ErrorHandlingContext();
		
		mInflater = LayoutInflater.from(mActivity);
        
        // Loads the MIME table now. getMimeTypes throws a RuntimeException on a parse or read
        // failure, so a bad resource stops init here.
        getMimeTypes();
        
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// A newly initialised fragment always starts at the top of the list.
		resumePosition = -1;
		
		mSearchFolderPath = CommonResource.getAdvancedSearchLocation();
		mDownloadService = CommonResource.getDownloadService();
		// When no download service exists yet, one is started, but mDownloadService stays null for
		// this fragment. doDownloadFile then skips its queue call but still opens the download
		// center.
		if (mDownloadService == null) {
			CommonResource.startDownloadService(mActivity);
		}
		
		// Drops one trailing slash so later concatenation does not double it; for example,
		// "/Public/" becomes "/Public".
		if (mSearchFolderPath.length() > 0 && mSearchFolderPath.charAt(mSearchFolderPath.length() - 1) == '/') {
			mSearchFolderPath = mSearchFolderPath.substring(0, mSearchFolderPath.length() - 1);
		}
		
		// A default folder inside the search root is opened directly, and the previous path list
		// is kept for getRestoreCurrentFolderPathLinkedList. Any other value falls back to the
		// root. Example: root "/Public" with default "/Public/docs" opens "/Public/docs" as a
		// single segment.
		if (mDefaultBrowseFolder != null && mDefaultBrowseFolder.startsWith(mSearchFolderPath)) {
			mLinkedCurrentFolderPath.add(mDefaultBrowseFolder);
			mRestoreCurrentFolderPathLinkedList = CommonResource.getCurrentSearchFolderPathLinkedList();
		} else {
			mLinkedCurrentFolderPath.add(mSearchFolderPath);
		}
		CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
		
		initViewComponents();
				
		DebugLog.log("CommonResource.getCurrentFolderPath(): "+CommonResource.getCurrentFolderPath());
		
		DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
		
		// Tells the onResume that follows this first start not to start a second listing.
		mIsOnCreateCalled = true;
		new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");		

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		DebugLog.log("onPause");
		
		// Stops cast callbacks while paused; onResume registers the same listener again.
		if (mCastManager != null) {
			mCastManager.removeCastListener(mCastListenerImpl);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		DebugLog.log("onResume");

		try {
			if(!mIsOnCreateCalled)
			{	BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null);
				task.mSilentMode = true;
				task.execute("doListItemsInCurrentPath");
			} else {
				mIsOnCreateCalled = false;
			}
			
			if (mCastManager != null) {
				mCastManager.setCastListener(mCastListenerImpl);
				
				if (!mCastManager.isApplicationConnected())
					mConnectCastManually = false;
			}

		} catch (NullPointerException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		DebugLog.log("onDestroy");
		
		// Ends any open action mode so that its callback clears the selection state before the
		// fragment goes away.
		if (mActionMode != null) {
        	mActionMode.finish();
        }
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_advanced_search_file_list_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mCastManager != null) {
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
		}
		
		if(mActivity!=null)
		{
			if (((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen()) {
				((CommonActionBarActivity) mActivity).hideAllMenuItems(menu);
			}
			else
			{
				if (mActionMode == null) {
					int[] menuIds = {R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting};
					
					boolean visible = mFileList != null && mFileCount > 0;
					
					for (int i = 0; i < menuIds.length; i++)
					{
						MenuItem menuItem = menu.findItem(menuIds[i]);
						
						if (menuItem != null)
						{
							if (menuIds[i] == R.id.action_sorting) {
								menuItem.setVisible(mFileCount > 1);
							}
							else if (menuIds[i] == R.id.action_media_route) {
								menuItem.setVisible(true);
							}
							else {
								menuItem.setVisible(visible);
								
								if (menuIds[i] == R.id.action_view) {
									menuItem.setIcon(mListViewType?R.drawable.ab_ic_action_view_as_grid:R.drawable.ab_ic_action_view_as_list);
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
	 * Context menu for a long-pressed list or grid row. The header takes the item's name and icon,
	 * folders get rename and delete, and files also get send. A menuInfo of another type is logged
	 * and the menu gets no entries.
	 */
	private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    	int id = v.getId();
	    	
	    	if((id == mListView.getId()) || (id == mGridView.getId())) {
		        try {
		            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		            
		            FileItem fileItem = mFileList.get(info.position);
		            File file = FileUtils.getFile(fileItem.getPath(), fileItem.getName());
		            menu.setHeaderTitle(fileItem.getName());
		            
		            // isDirectory checks a local File built from the item's path and name, so the
		            // folder icon appears only when that path exists locally as a directory.
		            if (file.isDirectory()) {
		            	menu.setHeaderIcon(getResources().getDrawable(R.drawable.ico_folder));
		            }
		            else {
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
	 * Joins the path segments into currentPath; for example, ["/Public", "/docs"] gives
	 * "/Public/docs" and an empty list gives "/". It then shows the list layout, hides
	 * multi-select at the root, and refreshes the buttons and the breadcrumb.
	 */
	private void initViewComponents() {
		String folderPath = "";
		for (String path : mLinkedCurrentFolderPath) {
			folderPath += path;
		}
		if (folderPath.equals("")) {
			folderPath = "/";
		}
		currentPath = folderPath;
		
		initListView();
		
		if (currentPath.equals("/") ||  currentPath.equals("")) {

			Button MultiSelectButton = (Button) mRootView.findViewById(R.id.multiselectbutton);
			MultiSelectButton.setVisibility(View.INVISIBLE);
			
			
		}
				
		setMultiButton();
		setEnable();
		setPath();
	}
	
	/**
	 * Asks before downloading a video in order to open it. singleEvent uses it when the firmware
	 * check decides against streaming.
	 */
	private void showConfirmDownloadAndOpenDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setTitle(R.string.appName);
		dialog.setMessage(R.string.str_confirm_video_download);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					startOpenThread();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		dialog.show();
	}

	/**
	 * Full reload. Resets the scroll position and paging to their defaults, cancels any tracked
	 * task, and lists the current search folder with a progress dialog.
	 */
	private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		 public void onClick(View v) {

			 refreshFlag  = true;
			 resumePosition = -1;
			
			showStart = 0;
			showCount = DEFAULT_SHOW_ITEM_COUNT;
			cacheCount = 0;
			
			// A cancelled task does not repaint, so its late result cannot overwrite the new
			// listing.
			if(mBackgroundTask != null)
			{
				mBackgroundTask.cancel(true);
				mBackgroundTask = null;
			}
			new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath"); 
		}
	};

	/**
	 * Reruns the search with the filter flag on, after storing the typed text in filter_key.
	 */
	private View.OnClickListener filterEvent = new View.OnClickListener() {
		 public void onClick(View v) {
			
			 FilterList = true;
			 filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
			 
			 new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath"); 

		}
	};
	
	private View.OnClickListener searchCancelEvent = new View.OnClickListener() {
		 public void onClick(View v) {
			
			 ((EditText) mRootView.findViewById(R.id.filter_edit)).setText("");
		}
	};
	
	private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
		 public void onClick(View v) {
			updateUpperMenuStatus();
		}
	};
	
	/**
	 * Toggles the filter bar, its button image and the soft keyboard together. A
	 * NullPointerException from a missing view finishes the activity.
	 */
	private View.OnClickListener searchEvent = new View.OnClickListener() {
		 public void onClick(View v) 
		 {
			 try
			 {
				 int visible = ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).getVisibility();
				 
				 if (visible == View.VISIBLE)
				 {
					 ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
					 mRootView.findViewById(R.id.searchButton).setBackgroundResource(R.drawable.btn_search_nas_file);
					 if (imm.isActive())
						 imm.hideSoftInputFromWindow(( (EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
				 }
				 else
				 {
					 ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
					 mRootView.findViewById(R.id.searchButton).setBackgroundResource(R.drawable.btn_search_nas_file_o);
					 if (imm.isActive())
						 imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
				 }
			 }
			 catch(NullPointerException e)
			 {
				 mActivity.finish();
			 }
		 }
	};
	
	/* set enable*/
	private void setEnable()
	{
		// The search button shows whenever a folder path exists; with no path the filter bar is
		// hidden.
		if(mLinkedCurrentFolderPath.size() > 0) 
		{
	
			mRootView.findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
		
		}
		else
		{

			((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
		}
		
		((EditText)mRootView.findViewById(R.id.filter_edit)).setCursorVisible(true);		 

	}
	
	 /**
	  * Only the delete view gets a tag here; multiEvent returns early for views without an Integer
	  * tag.
	  */
	 private void setMultiButton()
	 {
	
		 	ImageView multiDel = (ImageView) mRootView.findViewById(R.id.multiDel);
		 	ImageView multiCopy = (ImageView) mRootView.findViewById(R.id.multiCopy);
			ImageView multiMove = (ImageView) mRootView.findViewById(R.id.multiMove);
			ImageView multiDownload = (ImageView) mRootView.findViewById(R.id.multiDownload);
			ImageView multiMore = (ImageView) mRootView.findViewById(R.id.imageView_EditMoreButton);
			ImageView multiCompress = (ImageView) mRootView.findViewById(R.id.imageView_Compress);
			ImageView multiShareLink = (ImageView) mRootView.findViewById(R.id.imageView_ShareLink);
			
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
	 * Hides the keyboard and hands a back press to the activity with a null event. A
	 * NullPointerException finishes the activity instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		 public void onClick(View v) 
		 {
				try 
				{
					 if (imm.isActive())
		                imm.hideSoftInputFromWindow(( (EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
					 mActivity.onKeyDown(KeyEvent.KEYCODE_BACK , null);
				}
				catch(NullPointerException e)
				{
					mActivity.finish();
				}
		 }
	};
	
	/**
	 * Hides the keyboard and closes the activity.
	 */
	private View.OnClickListener homeEvent = new View.OnClickListener() {
		 public void onClick(View v) 
		 {
			 if (imm.isActive())
                imm.hideSoftInputFromWindow(( (EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
			 	mActivity.finish();
		 }
	};

	/**
	 * Breadcrumb click. Rebuilds the path up to the clicked segment and lists it. Which segment a
	 * view shows depends on the path's depth, in the same way as setPath.
	 */
	private View.OnClickListener pathEvent = new View.OnClickListener() {
		 public void onClick(View v)
		 {
			 int id = v.getId();
			 
			 // Leaves multi-pick before the folder changes.
			 if (currentPickMode != null) {
				 resetToSinglePickMode();
			 }
			 
			 String rootPath = mSearchFolderPath;
			 String[] paths = currentPath.split("/");
			 int [] PathId = {R.id.CurrentPath,R.id.CurrentPath2,R.id.CurrentPath3,R.id.CurrentPath4};
			 
			 // find which path text view was clicked
			 int offset = 0;
			 // Finds the index of the clicked view. If none matches, offset ends at 4 and the
			 // check below does nothing.
			 while (offset < PathId.length && id != PathId[offset]) {
				 offset++;
			 }
			 
			 // The fourth view, at offset 3, is never acted on.
			 if (offset + 1 < PathId.length)
			 {
				 String tempCurrentPath = "";
				 
				 // Path of up to four segments: the views show segments from the start. For
				 // "/a/b", paths is ["", "a", "b"]; offset 1 is the open folder and returns, and
				 // offset 0 gives "/a".
				 if (PathId.length >= paths.length - 1)
				 {
					 if (offset + 1 == paths.length - 1) {
						 return;
					 }
					 
					 for (int i = 0; i <= offset; i++) {
						 tempCurrentPath += "/" + paths[i + 1];
					 }
				 }
				 else
				 {
					 // Deeper path: the views show the last four segments. For "/a/b/c/d/e/f",
					 // paths has seven entries, offset 0 shows "c", and the loop runs i up to 2
					 // plus offset, which gives "/a/b/c".
					 for (int i = 0; i <= paths.length - 1 - PathId.length + offset; i++) {
						 tempCurrentPath += "/" + paths[i + 1];
					 }
				 }
				 
				 String[] path = tempCurrentPath.split("/");
				 mLinkedCurrentFolderPath.clear();
				 mLinkedCurrentFolderPath.add(tempCurrentPath);
				 for (int i = 2; i < path.length; i++) {
					 mLinkedCurrentFolderPath.add("/" + path[i]);
				 }
				 
				 // Leaves search mode so that the task lists the folder instead of rerunning the
				 // search.
				 FilterList = false;
				 CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
				 DebugLog.log("0106 invoke() tempCurrentPath:" + tempCurrentPath);
				 
				 if(mBackgroundTask != null)
				 {
					 mBackgroundTask.cancel(true);
					 mBackgroundTask = null;
				 }
				 new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");
			 }
		 }
	};

	/**
	 * Records the scroll position so that a later reload can return to it.
	 */
	private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Stores the first visible position plus one; for example, a first visible item of 10
			// stores 11, and the top stores -1.
			if (firstVisibleItem > 0) {
				resumePosition = firstVisibleItem + 1;
			} else {
				resumePosition = -1;
			}
			DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
		}
	};

	/**
	 * Shows the list and hides the notice. The null checks cover calls made before init found the
	 * layouts.
	 */
	private void initListView()
	{
		DebugLog.log("show listview");
		if(listViewLayout != null)
			listViewLayout.setVisibility(View.VISIBLE);
		if(noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the "no files or folders" notice and hides the list. Multi-select stays visible only
	 * when mFileList still holds items.
	 */
	private void initNoFileNoticeView()
	{
		DebugLog.log("show no file notice");
		listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

		if (mFileList != null && mFileList.size() > 0) {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		} else {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);	
		}
		
		TextView noFilesText=(TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		noFilesText.setText(R.string.no_files_or_folders);
		
		if(listViewLayout != null)
			listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same as the empty notice but with the load error text.
	 */
	private void initNetworkErrorNoticeView() 
	{
		DebugLog.log("show network error notice");
		
		if (mFileList != null && mFileList.size() > 0) {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		} else {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);	
		}
		
		TextView noFilesText=(TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		noFilesText.setText(R.string.str_there_was_an_error_loading_the_current_folder);
		
		if(listViewLayout != null)
			listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same as the empty notice but with the cancel text; onCancelled calls it after clearing the
	 * lists.
	 */
	private void initCancelledNoticeView()
	{
		DebugLog.log("show cancelled notice");

		if (mFileList != null && mFileList.size() > 0) {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
		} else {
			((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);	
		}

		TextView noFilesText=(TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		noFilesText.setText(R.string.cancel);
		
		listViewLayout.setVisibility(View.INVISIBLE);
		noticeTextViewLayout.setVisibility(View.VISIBLE);
	}

	/**
	* BackgroundTask
	*/
	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>
	{
		
		/**
		 * Result codes. mErrorCode starts at SUCCESS, and onPostExecute shows a permission warning
		 * when it equals PERMISSION_DENIED.
		 */
		public static final int SUCCESS = 0;
		public static final int PERMISSION_DENIED = 1;
		
		/**
		 * Bundle keys read by the rename, delete and multi-delete operations. Callers fill a
		 * Bundle with these keys and pass it to the constructor.
		 */
		public static final String PARAM_DELETE_PATH = "deletePath";
		public static final String PARAM_DELETE_FILE = "deleteFile";
		
		public static final String PARAM_RENAME_PATH = "renamePath";
		public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
		public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
		
		public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
		public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
		
		/**
		 * Folder this task was started for. onPostExecute and onCancelled compare it with the
		 * current search folder, so a task for a folder the user has left does not repaint the
		 * view.
		 */
		private String mCurrentPath = "";

		/**
		 * When true, the task shows no progress dialog and onPostExecute rebuilds the view
		 * components itself.
		 */
		private boolean mSilentMode = false;

		private Bundle mBundle = null;
		
		/**
		 * Maps operation names to workers. execute takes one of these names, and doInBackground
		 * looks it up and calls invoke.
		 */
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		/**
		 * Result written by the worker and returned from doInBackground. It stays null when the
		 * operation does not set it or throws first.
		 */
		private ArrayList<FileItem> mTaskFileList = null ;
		private ProgressDialog mProgressDialog;
		
		private int mErrorCode = SUCCESS;
		
		/**
		 * Stores the path and the optional Bundle and registers the four operations; the workers
		 * read their inputs from mBundle.
		 */
		public BackgroundOperationTask(String strCurrentPath, Bundle bundle)
		{
			mCurrentPath = strCurrentPath;
			DebugLog.log("0106 BackgroundOperationTask() mCurrentPath:"+mCurrentPath);
			mBundle = bundle;
			
			mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath", new doRenamePath());
			mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
		
		/**
		 * In non-silent mode, refreshes the header views and shows a cancelable progress dialog,
		 * whose dismissal cancels the task. Scroll listeners are removed so that scroll events
		 * raised while the list is rebuilt cannot overwrite resumePosition before onPostExecute
		 * restores it and reattaches them. Any failure here cancels the task.
		 */
		@Override
		protected void onPreExecute() {
			
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();

			try
			{
				if(!mSilentMode)
				{	
					initViewComponents();
					mProgressDialog = ProgressDialog.show(mActivity, null,
							getResources().getString(R.string.loading), true,true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							BackgroundOperationTask.this.cancel(true);
						}
					});
				
					if(mListView != null)
					{
						mListView.setOnScrollListener(null);
					}
					if(mGridView != null)
					{
						mGridView.setOnScrollListener(null);
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				this.cancel(true);
			}
			
			DebugLog.log("onPreExecute() left");
		}

		/**
		 * Runs on a worker thread. Resets or creates the error context, acquires a session for the
		 * activity's server into the shared session field, and calls the named operation.
		 * Exceptions are only logged, so the result may be null.
		 */
		@Override
		protected ArrayList<FileItem> doInBackground(String... currentOperation)
		{		
			DebugLog.log("doInBackground(String... currentOperation) called");	

			try
			{
				
				if(currentOperation[0] != null)
				{
					
					if(mErrorHandlingContext == null)
					{
						mErrorHandlingContext = new ErrorHandlingContext();
					}
					else
					{
						mErrorHandlingContext.reset();
					}
					
					session = SessionManager.getSingletonObject().acquireSession(((AdvancedSearchActivity) mActivity).getServer(), mErrorHandlingContext);
					
					DebugLog.log("currentOperation: "+currentOperation[0]);
					mOperationMap.get(currentOperation[0]).invoke();
				}
				else
				{
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			
			if(mTaskFileList != null)
			{
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): "+mTaskFileList.size());
			}
			
			return mTaskFileList;
		}
		
		@Override
		protected void onCancelled()
		{
			DebugLog.log("onCancelled() called");
			
			if (!mSilentMode) {
				
				if(mCurrentPath.equals(CommonResource.getCurrentSearchFolderPath()))
		        {
					if(mTaskFileList != null && mTaskFileList.size() > 0)
						mTaskFileList.clear();
					
					if(mFileList != null)
					{	
						DebugLog.log("Calling mFileList.clear()");
						mFileList.clear();
					}
					
					initCancelledNoticeView();
		        }
				
				if(mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
			
				mProgressDialog = null;
			}

			refreshFlag = false;
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<FileItem> fileList)
		{
			DebugLog.log("onPostExecute() called");	
			super.onPostExecute(fileList);

			if(!isCancelled())
			{
				
				CommonResource.setFileList(fileList);
				
				if(fileList != null)
					DebugLog.log("fileList.size(): "+fileList.size());
				
				boolean doUpdateView = false;
				
				if(mCurrentPath.equals(CommonResource.getCurrentSearchFolderPath()))
		        {
					doUpdateView = true;
		        }
				
				if(doUpdateView)
				{
					if(mSilentMode)
					{
						initViewComponents();
					}
				
					// Reapplies the click, choice and footer setup for the current pick mode,
					// since a reload may finish after the mode has changed.
					switch(currentPickMode)
					{
					case MODE_SINGLE_PICK:
						
						mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
						// Setting a view's own adapter again rebinds its rows after the choice
						// mode change.
						mListView.setAdapter(mListView.getAdapter());
						mListView.setLongClickable(true);
						mListView.setOnItemClickListener(singleEvent);
						mListView.setOnScrollListener(null);
						
						mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
						mGridView.setAdapter(mGridView.getAdapter());
						mGridView.setLongClickable(true);
						mGridView.setOnItemClickListener(singleEvent);
						mGridView.setOnScrollListener(null);
						
						multiMenu.setVisibility(View.GONE);
						footerMenu.setVisibility(View.VISIBLE);
						
						((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
						((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
						((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
						// Outside the root, search and multi-select are shown and back uses the
						// back image. At the root they are hidden, home is hidden and back uses
						// the home image.
						if (!currentPath.equals("/") &&  !currentPath.equals("")) {

							((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
							((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
							((Button) mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_back_effect);
						}
						else
						{
							((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
							((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
							((Button) mRootView.findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_home_effect);
							((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						}   

						((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);
						break;
					case MODE_MULTI_PICK:
						
						mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						mListView.setLongClickable(false);
						mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
						
						footerMenu.setVisibility(View.GONE);
						multiMenu.setVisibility(View.VISIBLE);	
						mListView.setOnScrollListener(null);
						
						mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						mGridView.setLongClickable(false);
						mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
						mGridView.setOnScrollListener(null);

						 ((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
						 ((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						 ((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
						 ((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
						 ((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
						 ((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);
						break;
					}
					
					// A null or empty result shows the notice and leaves the adapters' data as it
					// was.
					if(fileList != null && fileList.size() > 0)
					{
						sortingFile(fileList);	
						setFileList(fileList, 0);
					}
					else
					{
						initNoFileNoticeView();
					}
					
					refreshFlag = false;

					// While an action mode is open, the item count and the options menu are left
					// unchanged.
					if (mActionMode == null) {
						mFileCount = fileList == null ? 0 : fileList.size();
						mActivity.invalidateOptionsMenu();
					}
				}
				
				DebugLog.log("resumePosition: "+resumePosition);
				// Restores the saved position when it is below the list's count; otherwise both
				// views go to the top. Scroll tracking is reattached only after this.
				if(resumePosition != -1&&resumePosition<mListView.getCount())
				{
					mListView.setSelection(resumePosition);
					mGridView.setSelection(resumePosition);
				}
				else
				{
					mListView.setSelection(0);
					mGridView.setSelection(0);
				}
				
				
				mListView.setOnScrollListener(scrollEvent);
				mGridView.setOnScrollListener(scrollEvent);
				
				if(!mSilentMode && mProgressDialog != null && mProgressDialog.isShowing())
				{
					DebugLog.log("mProgressDialog.dismiss()");
					mProgressDialog.dismiss();
				}
				
				if (mErrorCode == PERMISSION_DENIED) {
					MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
				}
			}
		}

		@Override
        protected void onProgressUpdate(Integer... values)
		{
		    super.onProgressUpdate(values);
		}
		

		/**
		 * Lists the current folder or reruns the search, using the sorting type and direction
		 * stored in preferences, each defaulting to 0.
		 */
		private class doListItemsInCurrentPath implements doBackgroundOperation
		{
			@Override
			public void invoke()
			{
				
				int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
				int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
				
				if(FilterList)
				{
					// Search mode passes all the stored advanced search criteria from
					// CommonResource, plus the sort settings, to ListController.search.
					mTaskFileList = ListController.search(session, mActivity, 
					CommonResource.isQsirchAdvancedSearch(),
					CommonResource.getAdvancedSearchKeyword(),
		        	CommonResource.getAdvancedSearchLocation(),
					CommonResource.getAdvancedSearchFileType(),
					CommonResource.getAdvancedSearchFileTypeInput(),
					CommonResource.getAdvancedSearchFileSizeType(),
					CommonResource.getAdvancedSearchFileSize(),
					CommonResource.getAdvancedSearchModifydatetype(),
					CommonResource.getAdvancedSearchModifydate1(),
					CommonResource.getAdvancedSearchModifydate2(),
					CommonResource.getAdvancedSearchQwnerType(),
					CommonResource.getAdvancedSearchModifydatetype(),
					compareType,
					compareDirection
					);	
				}
				else
				{
					// With a path, fetches items 0 to showCount of the task's folder; with an
					// empty path list, fetches the share roots.
					if( mLinkedCurrentFolderPath.size() > 0)
					{
						mTaskFileList  = ListController.getFileListInFolder(session, mCurrentPath, mActivity, 
															0, showCount, serverRequestFailedHandler, true, 
															compareType,
															compareDirection);
						
						DebugLog.log("0106 invoke() mCurrentPath:"+mCurrentPath);
					
					}
					else
					{
						mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true); 
					}
					
					refreshFlag = false;
				
				}
	
			}
		}

		/**
		 * Renames through the server, waits three seconds, then relists the folder within the same
		 * background call. A null Bundle or any missing key skips all of it.
		 */
		private class doRenamePath implements doBackgroundOperation
		{
			@Override
			public void invoke()
			{
				try
				{
					if(mBundle != null)
					{
						String renamePath = mBundle.getString(PARAM_RENAME_PATH);
						String renameOldFile = mBundle.getString(PARAM_RENAME_OLD_FILE);
						String renameNewFile = mBundle.getString(PARAM_RENAME_NEW_FILE);
						
						if(renamePath != null && renameOldFile != null && renameNewFile != null)	
						{
							
							ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
							
							Thread.sleep(3000);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
						}
					}
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		}

		/**
		 * Deletes one item. On a success or processing status, it records a background delete
		 * task, removes the folder's cached listing and relists. The cache file is the URL-encoded
		 * folder path under the cache directory; for example, "/Public/a b" becomes
		 * "%2FPublic%2Fa+b". Other statuses leave the list unchanged.
		 */
		private class doDeletePath implements doBackgroundOperation
		{
			@Override
			public void invoke()
			{
				try
				{
					if(mBundle != null)
					{
						String deletePath = mBundle.getString(PARAM_DELETE_PATH);
						String deleteFile = mBundle.getString(PARAM_DELETE_FILE);
						
						if(deletePath != null && deleteFile != null)
						{
							NasDaemonTaskState result = ListController.deletePath(session, deletePath, deleteFile, serverRequestFailedHandler);
							
							if (result.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || result.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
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
								
								CacheParse.deleteCache(mActivity.getCacheDir()+"/"+URLEncoder.encode(deletePath, "UTF-8"));
								
								mOperationMap.get("doListItemsInCurrentPath").invoke();
							}
						}
					}
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		}
		
		/**
		 * Deletes many items that may sit in different folders, each paired by index with its
		 * folder in the Bundle.
		 */
		private class doMultipleDeletion implements doBackgroundOperation
		{

			@Override
			public void invoke() 
			{
				try
				{
					if(mBundle != null)
					{
						ArrayList<String> paths = mBundle.getStringArrayList(PARAM_MULTI_DELETE_PATHS);
						ArrayList<String> name = mBundle.getStringArrayList(PARAM_MULTI_DELETE_NAMES);
						
						// Names are grouped by folder, and each folder is sent with its own names.
						// The folder is relisted whatever the status.
						for (int p = 0; p < paths.size(); p++) {
						// paths[p] and names[p] describe one item. A folder is handled at its
						// first index only, and later repeats are skipped. With paths [A, B, A]
						// and names [x, y, z], p 0 sends A with [x, z], p 1 sends B with [y], and
						// p 2 is skipped.
						String checkPath = paths.get(p);
						if (paths.indexOf(checkPath) != p) {
							continue;
						}
						ArrayList<String> groupNames = new ArrayList<String>();
						for (int n = p; n < paths.size(); n++) {
							if (checkPath.equals(paths.get(n))) {
								groupNames.add(name.get(n));
							}
						}
						
						NasDaemonTaskState result = new NasDaemonTaskState();
						
						result = ListController.multiDelete(session, checkPath, groupNames, groupNames.size(), serverRequestFailedHandler);
						// A success or processing status clears that folder's cache and records a
						// background delete task; other statuses do neither.
						if (result.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || result.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
							CacheParse.deleteCache(mActivity.getCacheDir()+"/"+URLEncoder.encode(checkPath, "UTF-8"));
							BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
							.setSession(session)
							.setStartTime(TimeHelper.getDateTimeNow())
							.setPid(result.getPid())
							.setSource(checkPath)
							.setFileList(groupNames)
							.setState(result)
							.build();
							BackgroundTaskManager.getInstance().add(task);
						}
						}
						mOperationMap.get("doListItemsInCurrentPath").invoke();
					}
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
				
			}
			
		}
	}
	
	


	/**
	 * Single-pick item tap. It first builds a fresh progress dialog and open thread for this tap;
	 * the thread runs only when a branch calls startOpenThread. The tap is then routed by type:
	 * content-pick mode downloads media and documents, folders are entered, audio, photo and video
	 * play or stream, and documents and other files are downloaded and opened.
	 */
	AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index,
				long arg3) {
			ShowHideUpperMene(View.GONE);
			LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customDialogView = factory.inflate(R.layout.hd_reading_progressbar, null);
			dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(customDialogView);
			fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
			fileName = (TextView) dialog.findViewById(R.id.read_file_name);
			progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress); 
			cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);
			progress.setMax(100);
			// Cancel stops the progress polling and the loading flag, interrupts the open thread
			// and deletes the partial copy of this item in the tmp folder on external storage.
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					downloadFlag = false;
					ListController.isloading = false;
					File tempDestFile =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/QfileHD/tmp/"+currentFile.getName());
					if(openThread!= null)openThread.interrupt();
					openThread = null;
					tempDestFile.delete();
					dialog.dismiss();
				}
			});
			int headerViewCount = 0;
			headerViewCount = mListView.getHeaderViewsCount();
			// Header rows shift positions; with one header, tapped index 3 maps to mFileList index
			// 2.
			int fileIndex = index - headerViewCount;
			if(mFileList!=null && fileIndex<mFileList.size())
			{				
				DebugLog.log("index: "+index);
				FileItem fileItem = null;
				fileItem = mFileList.get(fileIndex);
				DebugLog.log("fileItem.getName(): "+fileItem.getName());
				if(fileItem != null)
				{
					currentFile = fileItem;
					
					// Downloads currentFile while downloadFlag is set, which startOpenThread does
					// before it starts the thread. A downloaded file is handed to dismissDialog on
					// the main thread, and a null result just closes the dialog.
					openThread = new Thread(new Runnable() {
	                public void run() {																																																						
	                	if (downloadFlag) {         	 
	                		 updateProgress();
		                	 downloadFile = ListController.downloadFilefromServer(session, currentFile);
		                	 if(downloadFile!=null)
		                	 {
		                		 dismissDialog.sendEmptyMessage(0);
		                	 }
		                	 else
		                	 {
		                		 ListController.isloading = false;
			                	 if(openThread!= null)openThread.interrupt();
			                	 dialog.dismiss();
		                	 }
	                     } 
	                     else
	                     {
	                    	 ListController.isloading = false;
	                    	 
	                    	 if(openThread!= null)openThread.interrupt();
	                    	 dialog.dismiss();
	                     }
	                   }
	                });
					// When the activity was opened to pick content (ACTION_GET_CONTENT equals 1),
					// media and documents are downloaded and returned instead of played. This
					// needs a network, enough local space and a size within the limit.
					if(SystemConfig.ACTION_GET_CONTENT==1&&(fileItem.getType().equals(CommonResource.AUDIO_TYPE)||fileItem.getType().equals(CommonResource.PHOTO_TYPE)
							||fileItem.getType().equals(CommonResource.VIDEO_TYPE)||fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))){
						if(!NetworkCheck.networkIsAvailable(getActivity()))
				        	Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				        else
				        {	
				        	if(CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && !CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
				        	{
				        		startOpenThread();
				        	}
				        }
			          }
					
					else if(fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)) 
					{
						// For a result from elsewhere in the tree, the path list is rebuilt from
						// the item's search path segments before the name is added. For example,
						// search path "/Public/docs" and name "x" give ["/Public", "/docs", "/x"].
						if ( fileItem.getSearchPath() != null && fileItem.getSearchPath().length()>0) {
							
								DebugLog.log("fileItem.getSearchPath(): "+ fileItem.getSearchPath());
								mLinkedCurrentFolderPath.clear();
								String paths[] = fileItem.getSearchPath().split("/");
	
								for(int i= 0; i < paths.length;i++)
								{
									if(paths[i].length()>0)
										mLinkedCurrentFolderPath.add("/"+paths[i]);
								}
						}
						mLinkedCurrentFolderPath.add("/"+fileItem.getName());
						CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
						
						// Entering a folder resets paging and scroll, cancels the tracked task and
						// leaves search mode before listing.
						showStart = 0;
						showCount = DEFAULT_SHOW_ITEM_COUNT;
						resumePosition = -1;
						
						if(mBackgroundTask != null)
						{
							mBackgroundTask.cancel(true);
							mBackgroundTask = null;
						}
						
						FilterList = false;
						new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");
					}
					else if(fileItem.getType().equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT>10 || !session.getSSL().equals("https://")))
					{
						// Audio is handled here on API levels above 10, or on a session whose
						// scheme is not https. Otherwise it falls to the last branch, which
						// downloads and opens it.
						boolean isAudio = false;
						if(!NetworkCheck.networkIsAvailable(getActivity()))
				        	Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				        else
				        {	
				        	FileDetail.setFileItem(fileItem);
				        	// Streamable audio goes to the built-in player, waiting first for a
				        	// manually connected cast device. Other audio opens in an external
				        	// app.
				        	isAudio = CommonResource.checkFileSupportStreaming(fileItem);

							if (isAudio)
							{
								// wait for the Chromecast connection before playing
								if(mConnectCastManually && !mCastManager.isApplicationConnected())
								{
									currentFile = fileItem;
									showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
								}
								else
								{
									gotoAudioPlayer();
								}
							}
							else
							{
								streamingAudioWithOtherApps();
							}
							
				        }
					} else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) 
					{
						if(!NetworkCheck.networkIsAvailable(getActivity()))
				        	Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				        else
				        {					 
							// The photo player gets every photo in the current list, starting at
							// the tapped one.
							PhotoPlayer.setPhotoList(ListController.getPhotoList(mFileList), fileItem);
							FileDetail.setFileItem(fileItem);
							
							// wait for the Chromecast connection before showing
							if(mConnectCastManually && !mCastManager.isApplicationConnected())
							{
								showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
							}
							else
							{
								gotoPhotoPlayer();
							}
				        }
					}
					else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE))
					{
						if(!NetworkCheck.networkIsAvailable(getActivity()))
						{
							Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
						}
						else
						{
							// validNASFWversion against "3.8.0" decides the path. When it returns
							// false, the video is downloaded after confirmation; otherwise it is
							// streamed.
							boolean isOldVersion = ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion()) == false;
							if(isOldVersion)
							{
								showConfirmDownloadAndOpenDialog();
							}
							else
							{
								String videoPath = fileItem.getPath();

								// use func=get_viewer for streaming
								videoPath = videoPath.replace("func=download", "func=get_viewer");
								fileItem.setHttpPath(videoPath);

								DebugLog.log("videoPath: "+videoPath);

								VLCPlayerActivity.setVideoFile(fileItem, session);
								FileDetail.setFileItem(fileItem);

								if(CommonResource.getCurrentAudioPlayerServiceIntent()!=null)
									CommonResource.stopCurrentAudioPlay();

								// Streamable videos play from the transcoding path chosen by
								// VIDEO_QUALITY_RULE; other videos are downloaded and opened.
								if (CommonResource.checkFileSupportStreaming(fileItem)) {
										String fileURL = "";
										String fileURLWithoutAuth = "";
										try {
											Intent it = new Intent();
											boolean webDavTurnOn = false;
											
											if(webDavTurnOn)
											{	
												//Use webdav play video
												if(session != null)
												{
													String webDav[] = fileItem.getWebDavPath().split("://");
		
													try {
														fileURL = webDav[0]+"://"+URLEncoder.encode(session.getUsername(), "UTF-8")+":"+URLEncoder.encode(session.getPassword(),"UTF-8")+"@"+webDav[1];
													} catch (UnsupportedEncodingException e) {
														DebugLog.log(e);
													}
													Uri davURI = Uri.parse(fileURL);
													
													fileURLWithoutAuth = webDav[0]+"://"+session.getUsername()+":"+"*****"+"@"+webDav[1];
													
													ConfigDebugToast.show(mActivity, "WebDav Link: "+fileURLWithoutAuth, Toast.LENGTH_LONG);
													DebugLog.log("WebDav Link: "+fileURLWithoutAuth);
												}
												else
												{
													Uri davURI = Uri.parse(fileItem.getWebDavPath());
													ConfigDebugToast.show(mActivity, "WebDav Link: "+fileItem.getWebDavPath(), Toast.LENGTH_LONG);
													DebugLog.log("fileItem.getWebDavPath(): "+fileItem.getWebDavPath());
												}
											}
											else
											{
												//Use transcoding path play video
												
												String transcodingPath = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);

												Uri davURI = Uri.parse(transcodingPath);
												// currentFile is the tapped item, set above, so the
												// streaming process receives the transcoding path.
												currentFile.setHttpPath(transcodingPath);
												
											}
		
											if(mConnectCastManually && !mCastManager.isApplicationConnected())
											{
												currentFile = fileItem;
												showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
											}
											else
											{
												CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
											}
											
										} catch(Exception e) {
											DebugLog.log(e);
											// A missing player shows up as an exception whose
											// message names the missing activity; only that case
											// shows the user a toast.
											if(e.getMessage().contains("No Activity found to handle Intent")) {
												Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
											}
											DebugLog.logE("error: " + e.getMessage());
										}
								
								}
								else
								{
									startOpenThread();
								}
							}
						}
					}
					else if (fileItem.getType().equals(CommonResource.DOCUMENT_TYPE)) 
					{
						if(!NetworkCheck.networkIsAvailable(getActivity()))
				        	Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				        else
				        {	
				   	
							 startOpenThread();
				       
						}
					}	
					else
					{
						// Other types are downloaded and opened when there is a network, enough
						// space and a size within the limit.
						if(!NetworkCheck.networkIsAvailable(getActivity()))
				        	Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				        else
				        {
				        	if(CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && !CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
				        	{
				        		startOpenThread();
				        	}
				        }
					}					 
				}
			}
		}
	};
	
	/**
	 * Ordinals 0 and 1 are passed to MultiSelectAdapter as its mode.
	 */
	private enum PickMode
	{
		MODE_SINGLE_PICK,
		MODE_MULTI_PICK
	}

	/**
	 * Deletes items from one folder in a single call. Only the first entry of paths is used, so
	 * every name must belong to that folder. The attempt is recorded in the background task list
	 * whether the call succeeds or not.
	 */
	public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState>
	{
		private ProgressDialog mProgressDialog ;
		private NasDaemonTaskState mResult = new NasDaemonTaskState();
		private ArrayList<String>mNames;
		private ArrayList<String>mPaths;
		public AsyncMultiDeleteTask(ArrayList<String> fileNames, ArrayList<String> paths) {
			mNames=fileNames;
			mPaths=paths;
		}
		
		@Override
		protected void onPreExecute() {
			// Shows a cancelable progress dialog; dismissing it cancels the task.
			super.onPreExecute();
			try
			{
				mProgressDialog = ProgressDialog.show(mActivity, null,
						mActivity.getResources().getString(R.string.loading), true,true);				
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						AsyncMultiDeleteTask.this.cancel(true);
					}
				});
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				this.cancel(true);
			}
		}

		@Override
		protected NasDaemonTaskState doInBackground(Void... params) {
			try
			{				
				mResult = ListController.multiDelete(session, mPaths.get(0), mNames,mNames.size(), null);
				if (mResult.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || mResult.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
					BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
					.setSession(session)
					.setStartTime(TimeHelper.getDateTimeNow())
					.setPid(mResult.getPid())
					.setSource(mPaths.get(0))
					.setFileList(mNames)
					.setState(mResult)
					.build();
					BackgroundTaskManager.getInstance().add(task);

					CacheParse.deleteCache(mActivity.getCacheDir()+"/"+URLEncoder.encode(mPaths.get(0), "UTF-8"));		
				} else {
					// Any status other than success or processing is recorded as failed, so the
					// background task list still shows the attempt.
					mResult.setStatus(NasDaemonTaskState.STATUS_FAILED);
					BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
					.setSession(session)
					.setStartTime(TimeHelper.getDateTimeNow())
					.setPid(mResult.getPid())
					.setSource(mPaths.get(0))
					.setFileList(mNames)
					.setState(mResult)
					.build();
					BackgroundTaskManager.getInstance().add(task);
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			return mResult;
		}
		
		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			
			if(mProgressDialog != null && mProgressDialog.isShowing()&& !mActivity.isFinishing())
			{
				mProgressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(NasDaemonTaskState result) {
			// Closes the dialog unless the activity is finishing, then opens the background task
			// list so the user can follow the delete.
			super.onPostExecute(result);
			
			if(mProgressDialog != null && mProgressDialog.isShowing()&& !mActivity.isFinishing())
			{
				mProgressDialog.dismiss();
			}
			Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
			startActivity(intent);
		}
		
	}
	

	/**
	 * Long press enters multi-pick, then marks the pressed item as if it had been tapped in that
	 * mode.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() 
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Turn on multiple choice mode 
			pickModeEvent.onClick(null);
			onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			return true;
		}
	};

	
	/**
	 * Select-all toggle. When every item is already selected it clears them all; otherwise it
	 * selects all. With three items of which two are selected, all three become selected and the
	 * counter shows 3. The list and grid check states and the action mode title follow.
	 */
	private View.OnClickListener multi_allEvent = new View.OnClickListener() {
		 public void onClick(View v) {
 
			int count = 0;
			 MultiSelectAdapter mAdapter = null;
			 
			 if (mListViewType) {
				 mAdapter = mFileListAdapter;
			 }
			 else {
				 mAdapter = mFileGridAdapter;
			 }
			 
			 if(mAdapter != null)
			 {
				 
				boolean unselectAll = true;
				int selCount = 0;
				 
				count = mAdapter.getCount();
				for (int i=0; i<count; i++)
					 if (!mAdapter.isSelected.get(i))
						unselectAll = false;
				
				 
				 if (unselectAll)
				 {
					 for (int i=0; i<count; i++)
					 {
						 mAdapter.isSelected.put(i, false);
					 }
				 } else
				 {
					 for (int i=0; i<count; i++)
					 {
						 mAdapter.isSelected.put(i, true);
					 }
				 }
				 
				 mAdapter.notifyDataSetChanged();
				 
				 for (int i=0; i<count; i++)
				 {
					 if(mAdapter.isSelected.get(i))
					 {
						  selCount++;
					 }
				 }
				 
				 TextView selectCountTV = (TextView) mRootView.findViewById(R.id.selectCount);
				 selectCountTV.setText(String.valueOf(selCount));
				 
				 for (int i=0; i<count; i++)
				 {
					 mListView.setItemChecked(i, !unselectAll);
					 mGridView.setItemChecked(i, !unselectAll);
				 }
				 
				 selectCountChanged(selCount);
			 }
		}
 
	 };

	/**
	 * Switches between single and multi pick and updates the adapter's mode. It does nothing when
	 * there is no list view, no item, or no adapter for the current view type.
	 */
	private View.OnClickListener pickModeEvent = new View.OnClickListener() {
		 public void onClick(View v) {
			 if( mListView!= null && mFileList!=null && mFileList.size() >= 1)
			 {
				 MultiSelectAdapter mAdapter = null;
				 
				 if (mListViewType) {
					 mAdapter = mFileListAdapter;
				 }
				 else {
					 mAdapter = mFileGridAdapter;
				 }
				 
				 if(mAdapter != null)
				 {
					switch(currentPickMode)
					{
					case MODE_SINGLE_PICK:
						currentPickMode = PickMode.MODE_MULTI_PICK;
						showMultiSelectMode();
						break;
						
					case MODE_MULTI_PICK:
						currentPickMode = PickMode.MODE_SINGLE_PICK;
						showSingleSelectMode();
						break;
					}
					
					try
					{
						mAdapter.setMode(currentPickMode.ordinal());
						mAdapter.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						DebugLog.log(e);
					}
					
					if (imm.isActive())
		               imm.hideSoftInputFromWindow(( (EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
					
				 }
			 }
		}
 
	 };

	 /**
	  * Multi-select footer action. The selection is copied first because resetToSinglePickMode,
	  * called at the end, ends the action mode, whose callback clears the adapters' selection.
	  */
	 private View.OnClickListener multiEvent = new View.OnClickListener() {
		 public void onClick(View v) {
			 
			 MultiSelectAdapter mAdapter = null;
			 
			 if (mListViewType) {
				 mAdapter = mFileListAdapter;
			 }
			 else {
				 mAdapter = mFileGridAdapter;
			 }
			 
			 if(mAdapter != null)
			 {			 
				 final Map<Integer, Boolean> checkList = new HashMap<Integer, Boolean>(mAdapter.isSelected);
				 
				 final ArrayList<String> name = new ArrayList<String>();
				 final ArrayList<String> paths = new ArrayList<String>();
				 final ArrayList<FileItem> items = new ArrayList<FileItem>();
				 // mMultiSelectList keeps this copy in the static field.
				 mMultiSelectList = checkList;
				 if (!(v.getTag() instanceof Integer))
					 return;
				 final int action = (Integer)v.getTag();
				 
				 // Collects the selected items on a separate thread, with a loading dialog shown
				 // on the main thread while it runs.
				 new Thread(new Runnable() {
					 public void run()
					 {
						 		 mActivity.runOnUiThread(new Runnable() {
		 				            public void run() {
		 				           
		 				            	CommonResource.showLoadingProgressDialog(mActivity, false, false);
		 				            }
								 });
					
								String tempOriginalCompressFilename = "";
								long totalSelectedFileSize = 0;
						 
					        for (int i = 0; i < checkList.size(); i++)
						    {
								try
								{
						            if (checkList.get(i))
						            {
					                	// Add item to name list
						            	name.add(mFileList.get(i).getName());
						            	items.add(mFileList.get(i));
						            	
						            	if (tempOriginalCompressFilename.equals("")) {
						            		tempOriginalCompressFilename = mFileList.get(i).getName();
						            	}
		
					                	// Items without a search path are taken to be in the
					                	// current search folder.
					                	if (mFileList.get(i).getSearchPath() == null) {
						            		paths.add(CommonResource.getCurrentSearchFolderPath());
						            	} else {
						            		paths.add(mFileList.get(i).getSearchPath());
						            	}
					                	
					                	DebugLog.log("i: "+i+", "+"mFileList.get(i).getSize(): "+mFileList.get(i).getSize());
					                	// Sizes are parsed with Long.valueOf. A size that is not a
					                	// number throws after the name and path were added, so the
					                	// item is still included but its size is not counted.
					                	totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
					                	DebugLog.log("totalSelectedFileSize: "+totalSelectedFileSize);
						                	
						            }
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
						    }
	
					        mActivity.runOnUiThread(new Runnable() {
					            public void run() {
					            	CommonResource.dismissLoadingProgressDialog();
					            	Server SelServer = ((CommonActionBarActivity) mActivity).getServer();
							        // Nothing happens when no item was selected.
							        if (name.size() > 0)
							        {
							        	
							        	 switch (action)
							             {
							                case MULTI_DEL:
							
												AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
												deldialog.setTitle(R.string.delete);
												deldialog.setMessage(R.string.areYouSure);
												deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										            public void onClick(DialogInterface dialog, int which) 
										            {
										            }
	
										        	});
												deldialog.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
										            @Override
													public void onClick(DialogInterface dialog, int which) 
										            {
														try
														{
															// Deletion goes through doMultipleDeletion, which
															// groups the names by folder.
															refreshFlag  = true;
															Bundle bundle = new Bundle();
															bundle.putStringArrayList(BackgroundOperationTask.PARAM_MULTI_DELETE_PATHS, paths);
															bundle.putStringArrayList(BackgroundOperationTask.PARAM_MULTI_DELETE_NAMES, name);
															
															BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle); 
															newBackgroundTask.execute("doMultipleDeletion");
														}
														catch(Exception e)
														{
															DebugLog.log(e);
														}
	
													}
										         });
												deldialog.show();
							                     break;
											 
							           }
							      }
					            }
	
					        });
					 }
	
				 }).start();

				// Runs right after the thread starts, before collection ends; the copied map keeps
				// the selection.
				resetToSinglePickMode();
			}
		}
	};

	/**
	 * Fills the four breadcrumb views. A path of up to four segments shows from the start: "/a/b"
	 * shows "a" and "b" and hides the other views. Deeper paths show the last four segments:
	 * "/a/b/c/d/e/f" splits into seven parts and shows "c", "d", "e" and "f".
	 */
	private void setPath(){
		int [] PathId = {R.id.CurrentPath,R.id.CurrentPath2,R.id.CurrentPath3,R.id.CurrentPath4};
		String tempRootPath = mSearchFolderPath;
		String tempCurrentPath = new String (currentPath);
		// The replacement is for display only; currentPath keeps the full path.
		if (mQsyncFolderPath.length() > 0 && tempCurrentPath.startsWith(mQsyncFolderPath)) {
			tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath, "/Qsync");
		}
		
		DebugLog.log("tempCurrentPath = "+tempCurrentPath);
		
		String[] currentPaths  = tempCurrentPath.split("/");
		
		for(int i=1;i<=PathId.length;i++)
		{
			TextView tx = (TextView) mRootView.findViewById(PathId[i-1]);			
			if(currentPaths.length>1&&i<currentPaths.length)
			{	
				tx.setVisibility(View.VISIBLE);
				
				// show the last path segments when the path is deeper than the text views
				if(PathId.length >= currentPaths.length-1)
					tx.setText(currentPaths[i]);
				else
				{
					tx.setText(currentPaths[currentPaths.length-PathId.length+i-1]);
				}
			}
			else
			{				
				tx.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Handles the end of a multi-download setup: clears the setup thread reference, closes the
	 * loading dialog and opens the download center.
	 */
	private Handler mMultiDownloadInitializeFinishHandler = new Handler()
	{
        public void handleMessage(Message msg)
        {
        	try
        	{
        		multiDownloadInitialThread = null;
        		
        		CommonResource.dismissLoadingProgressDialog();
        		Intent Intent_DownloadCenter = new Intent();
				Intent_DownloadCenter.setClass(mActivity, DownloadCenter.class);
				startActivity(Intent_DownloadCenter);
        	}
        	catch(Exception e)
        	{
        		DebugLog.log(e);
        	}
        }
	};
	
	/**
	 * Multi-pick tap. The checkbox ends as the inverse of the stored selection for this position,
	 * and that value is written back, so each tap flips the item. The count is recounted from the
	 * map and pushed to the counter view, the check states of both views, and the action mode.
	 */
	AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ViewHolder mHolder = (ViewHolder) view.getTag();
			
			mHolder.cBox.toggle();
			
			MultiSelectAdapter mAdapter = null;
			 
			 if (mListViewType) {
				 mAdapter = mFileListAdapter;
			 }
			 else {
				 mAdapter = mFileGridAdapter;
			 }

			
			// Example: if position 2 was unselected, the box becomes checked and isSelected at 2
			// becomes true.
			mHolder.cBox.setChecked(!mAdapter.isSelected.get(position));
			
			 if(mAdapter != null)
			 {
			
				 int count = mAdapter.getCount();
				 int selCount = 0;
				 
				 mAdapter.isSelected.put(position, mHolder.cBox.isChecked());
				 
				 for (int i=0; i<count; i++)
				 {
					 if(mAdapter.isSelected.get(i))
					 {
						 selCount++;
					 }
				 }
				 
				TextView selectCountTV = (TextView) mRootView.findViewById(R.id.selectCount);
				selectCountTV.setText(String.valueOf(selCount));
				
				mListView.setItemChecked(position, mHolder.cBox.isChecked());
				mGridView.setItemChecked(position, mHolder.cBox.isChecked());
				selectCountChanged(selCount);	
			 }
		}
	};
	
	/**
	 * State for the single-item open flow. downloadFlag keeps the progress polling and the
	 * download going, downloadFile holds the result, and the dialog fields belong to the progress
	 * dialog that singleEvent builds for each tap.
	 */
	boolean downloadFlag = false;
	File downloadFile = null;
	private Dialog dialog;
	private ImageView fileIcon;
	private TextView fileName;
	private ProgressBar progress;
	private Button cancelBtn;
	private MimeTypes mMimeTypes;
	private FileItem currentFile;
	private Thread openThread;
	
	
	
	/**
	 * Runs on the main thread after a download. In content-pick mode it returns the file as a
	 * content URI result and closes the activity. Otherwise it opens the file with ACTION_VIEW and
	 * its MIME type, showing a toast when no app can open it.
	 */
	private  Handler dismissDialog = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			downloadFlag = false;
			ListController.isloading = false;
			if(SystemConfig.ACTION_GET_CONTENT==1){

				Intent it = new Intent(); 
				Bundle bl = new Bundle();
				it.putExtras(bl);
				DebugLog.log("content://com.qnaphd.qfile" + downloadFile);
				DebugLog.log(Uri.parse("content://com.qnaphd.qfile" + downloadFile).toString());
				it.setData(Uri.parse("content://com.qnaphd.qfile" + downloadFile));
				mActivity.setResult(Activity.RESULT_OK, it);
				if(openThread!= null)openThread.interrupt();
				
				progress.setProgress(100);
				dialog.dismiss();
				mActivity.finish();
			}else{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
				Uri data = FileUtils.getUri(downloadFile);
				String type = mMimeTypes.getMimeType(downloadFile.getName());
				intent.setDataAndType(data, type);	
				
				FileDetail.setFileItem(currentFile);  
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
				}
				
				if(openThread!= null)openThread.interrupt();

				progress.setProgress(100);
				dialog.dismiss();
			}
		}
		 
	 };
	
	 private static Thread multiDownloadInitialThread = null;
	 
	/**
	 * Fills the progress dialog for currentFile, shows it, sets the flags the open thread checks,
	 * and starts the thread built by the last singleEvent tap. A Thread can be started only once,
	 * so this relies on singleEvent building a new one for each tap.
	 */
	private void startOpenThread()
	{

		fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
		fileName.setText(currentFile.getName()); 
		progress.setProgress(0);
		dialog.show();
		downloadFlag = true;
		ListController.isloading = true;
		if (openThread != null)
			openThread.start();

	}

	private Handler progressHandler = new Handler();
	int temp;
	/**
	 * Copies ListController's progress into the bar and schedules itself every 300 ms until
	 * downloadFlag is cleared.
	 */
	private void updateProgress(){
		temp = ListController.getProgress();
		progress.setProgress(temp);
		if(downloadFlag){			
		progressHandler.postDelayed(update_progress, 300);
		}
	}

	
	private Runnable update_progress = new  Runnable() {
        public void run() {
        	updateProgress();
        }
    };
	/**
	 * Parses res/xml/mimetypes into mMimeTypes, which every intent here that needs a MIME type
	 * uses.
	 */
	private void getMimeTypes(){
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException",e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}	
	
	/**
	 * Checks that an item fits in the download folder. The allowed space is the smaller of the
	 * free space and the limit taken from limit_value by the folder_size preference. With
	 * 4,096-byte blocks and 1,000 free blocks, the free space is 4,096,000 bytes. A limit of
	 * 1,000,000 then applies, so an item of 300,000 with 800,000 already in the folder is refused.
	 * A missing folder is refused with its own toast.
	 */
	private boolean validateFileSize(FileItem item)
	{
		File path = new File(SystemConfig.getDownloadPath(mActivity));
		long configavailable = Long.parseLong(getResources().getStringArray(R.array.limit_value)[mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("folder_size", 0)]);
		
		if(path.exists())
		{
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long localfolderavailable = blockSize * availableBlocks;
			long available;
			
			// a configured limit of 0 means no limit
			if(configavailable == 0)
				available = localfolderavailable;
			else if(configavailable < localfolderavailable)
				available = configavailable;
			else
				available = localfolderavailable;
			
			long pathSize = 0;
			try
			{
				pathSize = FileSizeConvert.getFileSize(path);
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			
			// An available size of 0 disables the check, so the item passes.
			if(Long.parseLong(item.getSize()) + pathSize > available && available != 0)
			{
				Toast.makeText(mActivity, item.getName() + " " + getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		else
		{
			Toast.makeText(mActivity, getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Cast listener registered with ChromeCastManager. Device events set mConnectCastManually, and
	 * a remote media invoke completes a tap that was waiting in showWaitCastProcessDlg.
	 */
	public class BaseChromecastListener extends MediaCastListenerImpl
	{
		public BaseChromecastListener()
		{
			super();
		}
		
		@Override
		public void onRemoteMediaInvoke() {
			DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
			// Opens the player only when the user connected manually, the wait was not cancelled
			// and a file is pending; otherwise it resets the cancel flag for the next wait.
			if(mConnectCastManually && !mCancelClickItemCastProcess && currentFile!=null)
			{
				// close dialog
				mCastProgressHandler.sendEmptyMessage(2);
				
				// goto media player
				if(mSelectItemType.equals(CommonResource.PHOTO_TYPE))
				{
					gotoPhotoPlayer();
				}
				else if(mSelectItemType.equals(CommonResource.VIDEO_TYPE))
				{
					gotoVideoPlayer();
				}
				else if(mSelectItemType.equals(CommonResource.AUDIO_TYPE))
				{
					gotoAudioPlayer();
				}
			}
			else
			{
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
	 * Opens the photo player with the server and session; the photo list was set by singleEvent.
	 */
	private void gotoPhotoPlayer()
	{
		if(currentFile != null)
		{
		 	final Intent intent1 = new Intent();
		 	Server SelServer = ((CommonActionBarActivity) mActivity).getServer();
		 	intent1.putExtra("server", SelServer);
		 	intent1.putExtra("session", session);
			intent1.setClass(mActivity, PhotoPlayer.class);
			startActivity(intent1);
		}
	}
	
	/**
	 * If the same audio is already loaded, brings the existing player to the front. Otherwise it
	 * builds the audio list from the current files, starts local playback with the server id taken
	 * from the activity's server or else the session's server, and opens the player.
	 */
	private void gotoAudioPlayer()
	{
		if(currentFile != null)
		{
			if(AudioPlayerService.iSamesAudio(currentFile))
			{
				final Intent intent1 = new Intent(mActivity,AudioPlayer.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent1);
			}
			else
			{
				final Intent intent1 = new Intent();
				ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
				AudioPlayer.setAudioList(audioList, currentFile);
				Server SelServer = ((CommonActionBarActivity) mActivity).getServer();
				
				// get server id
				String serverId = "";
				if(SelServer != null){
					serverId = SelServer.getID();
				}
				else if(session != null && session.getServer() != null){
					serverId = session.getServer().getID();
				}
				
				//Initial local audio play list
				CommonResource.playbackSongList(audioList, currentFile, mCastManager.isApplicationConnected(), serverId);
				
			 	intent1.putExtra("server", SelServer);
			 	intent1.putExtra("session", session);
				intent1.setClass(mActivity, AudioPlayer.class);
				startActivity(intent1);
			}
		}
	}
	
	/**
	 * Builds video info from currentFile's path and name, reads the local duration of that path,
	 * and lets the user choose a player.
	 */
	private void gotoVideoPlayer()
	{	
		VideoInfo videoInfo = new VideoInfo(0, false);
		videoInfo.setMediaURL(currentFile.getPath()+"/"+ currentFile.getName());
		String localVideoFilePath = currentFile.getPath()+"/"+ currentFile.getName();
		long videoDuration = FileUtils.getLocalFileDuration(localVideoFilePath);
		currentFile.setDuration(String.valueOf(videoDuration));
		CommonResource.showVideoPlayerSelectDlg(getActivity(), null, currentFile, videoInfo);
	}
	
	/**
	 * Records the type for onRemoteMediaInvoke, clears the cancel flag and creates the waiting
	 * dialog handler. Message 2, sent from onRemoteMediaInvoke, closes the dialog.
	 */
	private void showWaitCastProcessDlg(String type)
	{
		mSelectItemType = type;
		mCancelClickItemCastProcess = false;
		String message = mActivity.getResources().getString(R.string.connecting);
		mCastProgressHandler = DialogManager.getWaitingDialogHandler(getActivity(), message, false, new ProgressDlgOnKeyListener());
		mCastProgressHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Passed to ListController calls. Builds an error text from the exception message and any
	 * "response" string in the message data and shows it through ConfigDebugToast. Messages
	 * without an exception or message text are ignored.
	 */
	public Handler serverRequestFailedHandler = new Handler()
	{
        @Override
		public void handleMessage(Message msg) 
        {
        	Exception e = (Exception)msg.obj;
			if(e != null && e.getMessage()!=null)
			{
				String error = getString(R.string.error_generic) + e.getMessage();
				Bundle b = msg.getData();
				if (b != null)
				{
					String response = b.getString("response");
					if (response != null)
						error += " response: "+response;
				}
	            ConfigDebugToast.show(mActivity, error, Toast.LENGTH_LONG);
	            DebugLog.log(error);
            }
        }
	};
	
	public Handler pathExistsHandler = new Handler()
	{
        @Override
		public void handleMessage(Message msg) 
        {
        	// Shows a file-exists toast for any message it receives.
        	Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
	};


	
	/**
	 * Static setters other code uses to share counters with setFileList.
	 */
	public static void setTotal(int Total)
	{
		totalItem = Total;
	}

	public static void setCacheCount(int show)
	{
		cacheCount = show;		
	}
	
	public static int getCacheCount()
	{
		return cacheCount;
	}
	
	/**
	 * Lets other classes choose between search results and a folder listing for the next load.
	 */
	public static void setFilterList(boolean filterList)
	{
		FilterList = filterList;
	}
	
	/**
	 * Returns to the search root: leaves multi-pick, resets the path list, cancels the tracked
	 * task and lists the root.
	 */
	public void onDownloadFolderClicked() {
		if (currentPickMode != null) {
			resetToSinglePickMode();
		}
		
		mLinkedCurrentFolderPath.clear();
		mLinkedCurrentFolderPath.add(mSearchFolderPath);
		CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
		
		if (mBackgroundTask != null) {
			mBackgroundTask.cancel(true);
			mBackgroundTask = null;
		}
		
		new BackgroundOperationTask((CommonResource.getCurrentSearchFolderPath()), null).execute("doListItemsInCurrentPath");
	}

	/**
	 * Passes info clicks from the adapters on to the drawer activity.
	 */
	@Override
	public void onFileInfoClick(boolean isFolder, int position, FileItem fileItem, Drawable thumbnail,
			Server server, Session session) {
		((AbstractFileDetailsDrawerLayoutActivity) mActivity).notifyFileInfoClick(isFolder, position, fileItem, thumbnail, server, session);
	}
	
	/**
	 * Maps the context menu entry to a doFileDetailCommand number. Unknown entries return false so
	 * that other handlers can take them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int fileIndex = menuInfo.position;
		FileItem fileItem = mFileList.get(fileIndex);
		boolean folderType = fileItem.getType().equals(CommonResource.FOLDER_TYPE);
		int fileCommand;
		
		// map the context menu entry to a file detail command
		switch (item.getItemId())
		{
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// View flips between list and grid, edit enters multi-pick when no action mode is open,
		// sorting opens the options and refresh reloads.
		switch (item.getItemId())
		{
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
				
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Back handling. Closes drawers first. Otherwise it cancels the tracked task and, when below
	 * the start folder, drops the last segment and relists, returning true. At the start folder it
	 * may finish the activity and returns false, so the caller can handle back.
	 */
	public boolean keyDownEvent(int keyCode, KeyEvent event) 
	{
		boolean returnVal = false;
				
       if (keyCode == KeyEvent.KEYCODE_BACK) 
       {
    	   if(((AbstractFileDetailsDrawerLayoutActivity) mActivity).isDrawersOpen())
    	   {
    		   ((AbstractFileDetailsDrawerLayoutActivity) mActivity).closeDrawers();
    		   returnVal = true;
    	   }
    	   else
    	   {
			   // cancel the running list task when going back
			   if(mBackgroundTask != null)
			   {
				   mBackgroundTask.cancel(true);
				   mBackgroundTask = null;
			   }
    		   
        	   resumePosition = -1;
        	   
        	   // Multi-pick is left on any back press outside the root.
        	   if( ! currentPath.equals("/") && ! currentPath.equals(""))
		       {	
		       		resetToSinglePickMode();
		       }
		       
		       if(mLinkedCurrentFolderPath.size() > 1)
		       {
					mLinkedCurrentFolderPath.removeLast();
					CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
					
					if(mBackgroundTask != null)
					{
						mBackgroundTask.cancel(true);
						mBackgroundTask = null;
					}
					
				    new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath"); 
				    
				    returnVal = true;
				    
		    	}
		    	else
		    	{
		    		if(BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH)
		    			mActivity.finish();
		    	}
    	   }
    	   
	      }
       
       return returnVal;
	}

	/**
	 * Dialog for sending the photos, audio or video in the current list to a media device, or for
	 * opening device control. A type with no files shows a warning instead.
	 */
	private void showDLNAOptionMenu()
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.str_dialog_photo_file));
		adapter.add(getResources().getString(R.string.str_dialog_audio_file));
		adapter.add(getResources().getString(R.string.str_dialog_video_file));
		adapter.add(getResources().getString(R.string.str_dialog_dlna_control));
		
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);
		choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
		  @Override
          public void onClick(DialogInterface dialogInterface, int item)
		  {
              ArrayList<FileItem> fileList = new ArrayList<FileItem>();
              Server SelServer = ((CommonActionBarActivity) mActivity).getServer(); 
              
              final Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
				
			  Bundle dlnaBundle = new Bundle();
			  dlnaBundle.putString("MultiMediaDeviceType", "DLNA");
			  intent.putExtras(dlnaBundle);
	          intent.putExtra("server", SelServer);
			  
              switch(item)
              {
            	  case 0:
            		  
            		  fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
            		  if(fileList.size() > 0)
					  {
						  MultiMediaDeviceActivity.setFileList(fileList);
						  startActivity(intent);
					  }
            		  else
					  {
						  AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
			    	        .setCancelable(false)
			    	        .setTitle(R.string.warning)
			    	        .setMessage(R.string.str_no_file_to_play)
			    	        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
			    	        {
			                     @Override
								public void onClick(DialogInterface dialog, int which)
								{
			                    	dialog.dismiss();
			                     }
			                 })
			    	        .create();

			    	    alertDialog.show();
					  }           		  
            		  break;
            		  
            	  case 1:
				
            		  fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
            		  if(fileList.size() > 0)
					  {
						  MultiMediaDeviceActivity.setFileList(fileList);
						  startActivity(intent);
					  }
            		  else
					  {
						  AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
			    	        .setCancelable(false)
			    	        .setTitle(R.string.warning)
			    	        .setMessage(R.string.str_no_file_to_play)
			    	        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
			    	        {
			                     @Override
								public void onClick(DialogInterface dialog, int which)
								{
			                    	dialog.dismiss();
			                     }
			                 })
			    	        .create();

			    	    alertDialog.show();
					  }
            		  
            		  break;
            		  
            	  case 2:
            		  fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
            		  
            		  if(fileList.size() > 0)
            		  {
            			  MultiMediaDeviceActivity.setFileList(fileList);
            			  startActivity(intent);
            		  }
            		  else
            		  {
            			  AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
          	    	        .setCancelable(false)
          	    	        .setTitle(R.string.warning)
          	    	        .setMessage(R.string.str_no_file_to_play)
          	    	        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
          	    	        {
          	                     @Override
          						public void onClick(DialogInterface dialog, int which)
          						{
          	                    	dialog.dismiss();
          	                     }
          	                 })
          	    	        .create();

          	    	    alertDialog.show();
            		  }
            		  break;
            		  
            	  case 3:
            		  
            		  // Device control opens with the empty list created at the start of onClick.
            		  MultiMediaDeviceActivity.setFileList(fileList);
  					  startActivity(intent);

            		  break;
            		  
            		  
  				  default:
  					  break;
              }
              dialogInterface.dismiss();
          }
      });
		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}
	
	/**
	 * Shows or hides the upper menu and stores the state for updateUpperMenuStatus.
	 */
	public void ShowHideUpperMene(int nMenuStatus)
	{
		((FrameLayout) mRootView.findViewById(R.id.UpperLayout)).setVisibility(nMenuStatus);
    	showUpperMenu = nMenuStatus;
	}
	
	/**
	 * Enters multi-pick. Taps toggle selection, long press is off, the footer is swapped for the
	 * multi menu, both adapters' selections are cleared, and a support action mode starts with a
	 * count of 0, which leaves its title empty.
	 */
	private void showMultiSelectMode() {
		if (mListView == null)
			mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);

		if (mGridView == null)
			mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setLongClickable(false);
		mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
		
		mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mGridView.setLongClickable(false);
		mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
		
		footerMenu.setVisibility(View.GONE);
		multiMenu.setVisibility(View.VISIBLE);
		((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
		((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
		((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
		((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
		((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);

		int selectCount = 0;
		
		if (mFileListAdapter != null) {
			int count = mFileListAdapter.getCount();
			for (int i=0; i<count; i++) {
				mFileListAdapter.isSelected.put(i, false);
			}
		}

		if (mFileGridAdapter != null) {
			int count = mFileGridAdapter.getCount();
			for (int i=0; i<count; i++) {
				mFileGridAdapter.isSelected.put(i, false);
			}
		}
		
		((TextView) mRootView.findViewById(R.id.selectCount)).setText(String.valueOf(selectCount));
		
		ShowHideUpperMene(View.GONE);
		((FrameLayout) mRootView.findViewById(R.id.Upper)).setVisibility(View.GONE);
		((FrameLayout) mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);
		
		// When the user closes the action mode, its callback calls pickModeEvent and returns to
		// single pick.
		mActionMode = ((ActionBarActivity) mActivity).startSupportActionMode(mActionModeCallback);
		selectCountChanged(selectCount);
	}

	/**
	 * Leaves the multi-pick UI. Finishing the action mode first runs onDestroyActionMode, which
	 * clears all checks. If the mode is still MULTI_PICK at that point, it calls pickModeEvent,
	 * which switches to single pick and calls this method again. Callers that set single pick
	 * first avoid that second pass.
	 */
	private void showSingleSelectMode()
	{
		
		if (mActionMode != null) {
			mActionMode.finish();
		}
		
		try {
			if (mListView == null)
				mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
			
			mListView.setLongClickable(true);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(singleEvent);
			
			if (mGridView == null)
				mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
			
			mGridView.setLongClickable(true);
			mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(singleEvent);
			
			multiMenu.setVisibility(View.GONE);
			footerMenu.setVisibility(View.VISIBLE);
			((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
			((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
			((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
			if (!currentPath.equals("/") &&  !currentPath.equals("")) {
				((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
			}else {
				((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
				((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
			}
				
			((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);
			ShowHideUpperMene(View.GONE);
			((FrameLayout) mRootView.findViewById(R.id.Upper)).setVisibility(View.VISIBLE);
			((FrameLayout) mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);
		} catch(Exception e) {
			DebugLog.log(e);
		}
	}

	private void resetToSinglePickMode()
	{
		// Same guard as pickModeEvent, but always ends in single pick.
		if( mListView!= null && mFileList!=null && mFileList.size() >= 1)
		{
			 MultiSelectAdapter mAdapter = null;
			 
			 if (mListViewType) {
				 mAdapter = mFileListAdapter;
			 }
			 else {
				 mAdapter = mFileGridAdapter;
			 }
			 
			 if(mAdapter != null)
			 {
		
				currentPickMode = PickMode.MODE_SINGLE_PICK;
				showSingleSelectMode();
				
				
				try
				{
					mAdapter.setMode(currentPickMode.ordinal());
					mAdapter.notifyDataSetChanged();
					
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			 }
		 }
	}
	
	private void updateUpperMenuStatus()
	{
		// Toggles between VISIBLE and GONE.
		if (showUpperMenu == View.VISIBLE)
			showUpperMenu = View.GONE;
		else
			showUpperMenu = View.VISIBLE;
		
		ShowHideUpperMene(showUpperMenu);
	}

	/**
	 * Stores the list, shows the folder and file counts or "more", enables fast scroll and the
	 * long-press handlers, then rebinds the adapters. Example: two folders and one file read as "2
	 * folders, 1 file", built from the string resources.
	 */
	private void setFileList(ArrayList<FileItem> fileList, int headerViewFolderItemCount)
	{
		int folderNumber = 0;
		int fileNumber = 0;
		
		mFileList = fileList;
		
		DebugLog.log("fileList.size() :" +fileList.size());
		if(fileList != null && fileList.size()>0)
        {
			
			for(FileItem fileItem:fileList)
			{
				if(fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE) )
				{
					folderNumber++;
				}
				else
				{
					fileNumber++;
				}
			}
			
			String resutofFolderandFile = "";
			if (folderNumber > 0) {
				// headerViewFolderItemCount is added to the folder count only; onPostExecute
				// passes 0.
				resutofFolderandFile = String.valueOf(folderNumber+headerViewFolderItemCount) + ((folderNumber > 1)?(" "+getResources().getString(R.string.folders)):(" "+getResources().getString(R.string.folder)));
				if (fileNumber > 0) {
					resutofFolderandFile += ", ";
					resutofFolderandFile += fileNumber + ((fileNumber > 1)?(" "+getResources().getString(R.string.files)):(" "+getResources().getString(R.string.file)));
				}
			}
			else if (fileNumber > 0) {
				resutofFolderandFile = fileNumber + ((fileNumber > 1)?(" "+getResources().getString(R.string.files)):(" "+getResources().getString(R.string.file)));
			}
			
			boolean tag = false;
			
			// "more" replaces the counts when totalItem exceeds showCount: with showCount 500, 800
			// items show "more" and 300 items show the counts. When cacheCount is nonzero and
			// equals totalItem, the counts always show.
			if((cacheCount!=totalItem&&showCount<=totalItem)||cacheCount==0)
			{
				if(!tag)
				{
					if(totalItem <= showCount)
					{
						numberofFiles.setText(resutofFolderandFile);
						numberofFiles.setOnClickListener(null);
					}
					else
					{
						numberofFiles.setText("more");
					}
				}
				else
				{
					numberofFiles.setText("more");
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
			
			updateFileListLayout();
        }
	}

	/**
	 * Runs only on the main thread. The first call creates the list and grid adapters over the
	 * same mFileList with the current pick mode; later calls swap the data into both. Both
	 * adapters then get the current folder and are attached.
	 */
	private void updateFileListLayout() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mFileListAdapter == null) {
				Server SelServer = ((CommonActionBarActivity) mActivity).getServer();
				
				mFileListAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
		    			R.layout.hd_listview_item, 
		    			new String[] {"ItemImage", "ItemTitle", "ItemText", "ItemSize", "listImage"}, 
		    			new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemText, R.id.ItemSize, R.id.listImage}, currentPickMode.ordinal());
		    	
				mFileListAdapter.setListViewType(true);
				mFileListAdapter.setOnFileInfoClickListener(this);
		    	
		    	mFileGridAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
		    			R.layout.listview_item, new String[] { "ItemImage", "ItemTitle", "ItemText", "ItemSize", "listImage" },
		    			new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemText, R.id.ItemSize, R.id.listImage},
		    			currentPickMode.ordinal());

		    	mFileGridAdapter.setListViewType(false);
		    	mFileGridAdapter.setOnFileInfoClickListener(this);
		    	
			} else {
				mFileListAdapter.setData(mFileList);
				mFileListAdapter.notifyDataSetChanged();
				
				mFileGridAdapter.setData(mFileList);
				mFileGridAdapter.notifyDataSetChanged();
			}
			
			mFileListAdapter.setCurrentPath(CommonResource.getCurrentSearchFolderPath());
	    	mListView.setAdapter(mFileListAdapter);
	    	
	    	mFileGridAdapter.setCurrentPath(CommonResource.getCurrentSearchFolderPath());
	    	mGridView.setAdapter(mFileGridAdapter);
		}
	}

	/**
	 * Callback for the support action mode started in showMultiSelectMode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Acts only for the current mode. Clears the checks and selection in both views and
            // adapters, using the list adapter's count for both since they share mFileList, and
            // returns to single pick if still in multi pick.
            if (mActionMode == mode) {
            	
            	int count = 0;
            	if (mFileListAdapter == null) {
            		count = 0;
            	}
            	else {
            		count = mFileListAdapter.getCount();
            	}
            	
				for (int i = 0; i<count; i++) {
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

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cab_local_file_list_actions, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		// Looks items up by index in the order of itemIds. Delete shows only when at least one
    		// item is selected.
    		final int[] itemIds = {R.id.action_select_all, R.id.action_delete};
    		
    		for (int i=0; i<itemIds.length; i++) {
    			MenuItem menuItem = menu.getItem(i);
    			if (itemIds[i] != R.id.action_select_all)
    				menuItem.setVisible(mSelectCount > 0);
    		}

    		return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int index = item.getItemId();
			switch (item.getItemId())
			{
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
	};
	
	/**
	 * Sets the title to the count, empty at zero, and refreshes the action menu; it is ignored
	 * outside action mode.
	 */
	private void selectCountChanged(int count) {
		if (mActionMode != null) {
            mSelectCount = count;
            mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
            mActionMode.invalidate();
		}
	}
	
	/**
	 * Opens the item's viewer URL in another app with the item's MIME type, after the download
	 * function in the URL is swapped for the viewer function.
	 */
	private void streamingAudioWithOtherApps()
	{
		if(currentFile != null)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
			currentFile.setHttpPath(pathUrl);
			Uri data = Uri.parse(currentFile.getHttpPath());
			
			ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);
			DebugLog.log("currentFile.getPath(): "+currentFile.getPath());
			DebugLog.log("currentFile.getHttpPath(): "+currentFile.getHttpPath());
			
			String type = mMimeTypes.getMimeType(currentFile.getName());
			intent.setDataAndType(data, type);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens a local file with ACTION_VIEW; a missing file or one no app handles gets a toast.
	 */
	private void openFile(File aFile)
	{
		if (!aFile.exists()) {
			// make sure target file exists
			Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
		} else {
			// attempt to open it
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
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
	 * Shares a local file of up to 20,000,000 bytes through the system chooser.
	 */
	private void sendFile(File file)
	{
		if(file.length()>20000000){
			Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType(mMimeTypes.getMimeType(file.getName()));
			
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_Title) + " - " + file.getName());
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title) + " - " + file.getName());
		
			intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
			intent = Intent.createChooser(intent, getString(R.string.menu_send));
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(mActivity, R.string.send_not_available, Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/**
	 * Asks for confirmation, then deletes a local file or folder in the background.
	 */
	private void showDeleteFileDialog(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.really_delete, file.getName()))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteFileOrFolder(file);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		})
		.create()
		.show();
	}

	
	private void deleteFileOrFolder(File file)
	{
		new RecursiveDeleteTask().execute(file);
	}

	/**
	 * Shows the rename dialog for a local file, prefilled with its name; for files the label reads
	 * "file name".
	 */
	private void showRenameFileDialog(final File file)
	{
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_new_folder, null);
		
		TextView tv = (TextView) view.findViewById(R.id.foldernametext);
		
		if (tv != null && !file.isDirectory()) {
			tv.setText(R.string.file_name);
		}
		
		final EditText et = (EditText) view.findViewById(R.id.foldername);
		et.setText(file.getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.menu_rename).setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				renameFileOrFolder(file, et.getText().toString());
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		})
		.create()
		.show();
	}

	
	/**
	 * A new name without any dot gets the old name's extension from FileUtils.getExtension.
	 * Renaming "report.pdf" to "final" uses "final" plus that extension, while "final.txt" stays
	 * as typed. The file stays in its folder.
	 */
	private void renameFileOrFolder(File file, String newFileName)
	{
		if ((newFileName != null) && (newFileName.length() > 0) && (newFileName.lastIndexOf('.') < 0)) {
			newFileName += FileUtils.getExtension(file.getName());
		}
		
		String filepath = file.getAbsolutePath();
		File newFile = FileUtils.getFile(filepath.substring(0, filepath.lastIndexOf('/')), newFileName);
		
		rename(file, newFile);
	}

	
	/**
	 * Renames on local storage and reports the result; success reloads the list.
	 */
	private void rename(File oldFile, File newFile)
	{
		Integer message = null;
		if (oldFile.renameTo(newFile)) {
			message = R.string.renameSuccessful;
			enterRefreshEvent.onClick(null);
			
		} else {
			if (newFile.isDirectory())
				message = R.string.error_renaming_folder;
			else
				message = R.string.error_renaming_file;

		}
		
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Confirms deletion of the selected items. No selection does nothing, one item shows its name
	 * in the title, and several show the count. OK deletes them and closes the action mode.
	 */
	private void showDeleteMultiFileDialog()
	{
		MultiSelectAdapter mAdapter = null;
		 
		if (mListViewType) {
			mAdapter = mFileListAdapter;
		} else {
			mAdapter = mFileGridAdapter;
		}

		final Map<Integer, Boolean> checkedItems = mAdapter.isSelected;
		int count = 0;
		
		for (int i=0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				count++;
			}
		}
		
		if (count == 0) {
			return ;
		}
		
		final MultiSelectAdapter adapter = mAdapter;
		String title = null;
		
		if (count == 1) {
			for (int i=0; i < checkedItems.size(); i++) {
				if (checkedItems.get(i)) {
					FileItem fileItem = (FileItem) adapter.getItem(i);
					title = getString(R.string.really_delete, fileItem.getName());
					break;
				}
			}
		}
		else {
			title = getString(R.string.really_delete_multiselect, count);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteMultiServerFile(checkedItems, adapter);
				
				if (mActionMode != null) {
					mActionMode.finish();
				}
			}
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
        })
        .create()
        .show();

	}

	/**
	 * Collects the names and folders of the selected items and runs doMultipleDeletion, which
	 * sends one request per folder.
	 */
	private void deleteMultiServerFile(Map<Integer, Boolean> checkedItems, MultiSelectAdapter adapter) {
		ArrayList<String> name = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i=0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				FileItem fileItem = (FileItem) adapter.getItem(i);
				name.add(fileItem.getName());
				paths.add(fileItem.getSearchPath() == null ? CommonResource.getCurrentSearchFolderPath() : fileItem.getSearchPath());
			}
		}
		if (name.size() > 0) {
			refreshFlag = true;
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(BackgroundOperationTask.PARAM_MULTI_DELETE_PATHS, paths);
			bundle.putStringArrayList(BackgroundOperationTask.PARAM_MULTI_DELETE_NAMES, name);
			new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle).execute("doMultipleDeletion");
		}
	}

	/**
	 * Runs the base handling first; the commands here apply only while CommonResource reports
	 * advanced search mode. An item's folder is its search path, or the current search folder when
	 * it has none.
	 */
	@Override
	protected void doFileDetailCommand(boolean folderType, int fileIndex, int command)
	{
		super.doFileDetailCommand(folderType, fileIndex, command);
		
		if(CommonResource.isInAdvancedSearchMode())
		{
			// 0 opens the item, 1-15 run a file command on it
	        switch(command)
	        {
	        	case 0:
	        		singleEvent.onItemClick(null, null, fileIndex, 0);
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
	        		
	        		if(!NetworkCheck.networkIsAvailable(getActivity()))
	        		{
	        			Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
	        		}
		       		else
		       		{	
		       			FileItem serverFile = mFileList.get(fileIndex);
						
		       			String path = null;
						if (serverFile.getSearchPath() == null) {
							path = CommonResource.getCurrentSearchFolderPath();
		            	} else {
		            		path = serverFile.getSearchPath();
		            	}
		       			
						refreshFlag  = true;
						Server SelServer = ((CommonActionBarActivity) mActivity).getServer();
						
						switch(command)
						{	
						 	case 1:
						 		doShareLink(SelServer, path, serverFile, fileIndex);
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
						 		
						 	default:
						 		break;
						}
					}
	        		
	        		break;
	        		
	        	default:
	        		break;
	        }
		}
	}

	/**
	 * Asks for confirmation, then deletes the item through AsyncMultiDeleteTask with single-entry
	 * lists.
	 */
	private void doDeleteFile(String path, final FileItem serverFile) {
		AlertDialog.Builder deldialog;
		deldialog = new AlertDialog.Builder(mActivity);
		deldialog.setTitle(R.string.delete);
		deldialog.setMessage(R.string.areYouSure);
		 
		final String delPath = path;
		 
		deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            }

		        	});
		 
		deldialog.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){
		            @Override
					public void onClick(DialogInterface dialog, int which) 
		            {
						try
						{													 
							refreshFlag  = true;
							ArrayList<String> files = new ArrayList<String>();
							files.add(serverFile.getName());
							ArrayList<String> paths = new ArrayList<String>();
							paths.add(delPath);
							new AsyncMultiDeleteTask(files,paths).execute();
						}
						catch(Exception e)
						{
							DebugLog.log(e);
						}
					}
		        });
		 
		deldialog.show();
	}

	/**
	 * Opens the folder picker with function 1 and the item's name and folder; doMoveFile does the
	 * same with function 2.
	 */
	private void doCopyFile(Server SelServer, String path, final FileItem serverFile) {
		Intent intent = new Intent();
		intent.setClass(mActivity, UploadFolderSelector.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 1).putExtra("filename", serverFile.getName()).putExtra("filepath", path);
		startActivity(intent);
	}

	private void doMoveFile(Server SelServer, String path, final FileItem serverFile) {
		Intent intent = new Intent();
		intent.setClass(mActivity, UploadFolderSelector.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 2).putExtra("filename", serverFile.getName()).putExtra("filepath", path);
		startActivity(intent);
	}

	/**
	 * Rename dialog for a server item. A name that fails validateFileName shows a warning and
	 * stops. Otherwise the folder's cached listing is removed and doRenamePath runs with the
	 * refined name. The keyboard is forced visible once the field gets focus.
	 */
	private void doRenameFile(String path, final FileItem serverFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final EditText et = new EditText(mActivity);
		et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		et.setSingleLine();
		et.setText(serverFile.getName());
		final String renamePath = path;
		
		builder.setTitle(R.string.rename)
		 .setView(et)
		 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		 {
			public void onClick(DialogInterface dialog, int which) 
			{
				 try
				 {
					 if(!CommonFunctions.validateFileName(et.getText().toString()))
					 {
						 MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
						 return;
					 }
					 CacheParse.deleteCache(mActivity.getCacheDir()+"/"+URLEncoder.encode(renamePath, "UTF-8"));
				 }
				 catch(UnsupportedEncodingException e)
				 {
					 DebugLog.log(e);
				 }
				 
				refreshFlag  = true;
				Bundle bundle = new Bundle();
				bundle.putString(BackgroundOperationTask.PARAM_RENAME_PATH, renamePath);
				bundle.putString(BackgroundOperationTask.PARAM_RENAME_OLD_FILE, serverFile.getName());
				bundle.putString(BackgroundOperationTask.PARAM_RENAME_NEW_FILE, CommonFunctions.getRefinedFileName(et.getText().toString()));
				
				BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle); 
				newBackgroundTask.execute("doRenamePath");
			}})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
					
		final AlertDialog renameDialog = builder.create();
			    	
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
								
		renameDialog.show();
	}

	/**
	 * Queues a download when checkFile returns false. The source folder is the item's search path
	 * or the current folder, and the destination is the download path plus the server name. The
	 * download center opens even if the service reference is null.
	 */
	private void doDownloadFile(Server SelServer, String path, final FileItem serverFile) {

		if(!CommonResource.checkFile(mActivity, serverFile))
		{
			String targetPath = new String(CommonResource.getCurrentSearchFolderPath());

			if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0) {
				targetPath = serverFile.getSearchPath();
			}

			serverFile.setTargetPath(targetPath);
			serverFile.setDownloadDestPath(SystemConfig.getDownloadPath(mActivity) + session.getServerName() + "/");
			
			if (mDownloadService != null) {
				mDownloadService.addDownloadItem(SelServer, serverFile, path, true);
			}

			Intent intentCenter = new Intent();
			intentCenter.setClass(mActivity, DownloadCenter.class);
			startActivity(intentCenter);
			
		}
	
	}

	/**
	 * Users who are not admins, on firmware that fails the "4.1.0" check, get a toast; everyone
	 * else gets the share link screen with the item's thumbnail.
	 */
	private void doShareLink(Server SelServer, String path, final FileItem serverFile, int fileIndex) {
		if( ! session.isAdmin() && !ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()))
		{
			Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
		}
		else
		{						 
			Intent intentShareLink = ShareLinkSettingEx.createIntent(mActivity, SelServer, path, serverFile);
			ShareLinkSettingEx.setFileImageBitmap(mFileListAdapter.getBitmapAt(fileIndex));
			startActivity(intentShareLink);
		}
	}

	/**
	 * The zip name is the file name without its last extension: "photos.tar.gz" gives
	 * "photos.tar", and "report" stays "report".
	 */
	private void doZipFile(Server SelServer, final FileItem serverFile) {
		if(serverFile!=null){
			String originalFilename = serverFile.getName();
			
			if (originalFilename != null) {
				String zipFilename = originalFilename;

				ArrayList<String> itemList = new ArrayList<String>();
				itemList.add(originalFilename);
				
				if (originalFilename.contains(".")) {
					zipFilename = originalFilename.substring(0, originalFilename.lastIndexOf("."));
			    }
				
				Intent intentZipSettings = new Intent();
				intentZipSettings.setClass(mActivity, ZipSettingsActivity.class);
				
				Bundle bundleZipSettings = new Bundle();
				bundleZipSettings.putString("zip_file_path", serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0 ? serverFile.getSearchPath() : CommonResource.getCurrentSearchFolderPath());
				bundleZipSettings.putString("zip_file_name", zipFilename);
				bundleZipSettings.putStringArrayList("zip_content_item_list", itemList);
				
				intentZipSettings.putExtras(bundleZipSettings);
				intentZipSettings.putExtra("server", SelServer);
				startActivity(intentZipSettings);
			}
		}
	}

	/**
	 * Opens the unzip settings for one item. The destination and full name come from the item's
	 * search path or the current search folder, and the later puts replace the earlier values for
	 * the same keys.
	 */
	private void doUnZipFile(Server SelServer, final FileItem serverFile) {
		if(serverFile!=null){
			DebugLog.log("serverFile.getPath(): "+serverFile.getPath());
    		DebugLog.log("serverFile.getName(): "+serverFile.getName());
    		DebugLog.log("CommonResource.getCurrentFolderPath(): "+CommonResource.getCurrentFolderPath());
			
    		ArrayList<String> itemList = new ArrayList<String>();
    		
    		itemList.add(serverFile.getName());
    		
    		Intent intentUnzipSettings = new Intent(); 
    		intentUnzipSettings.setClass(mActivity, UnzipSettingsActivity.class);
    		
    		Bundle bundleUnzipSettings = new Bundle();
    		
    		bundleUnzipSettings.putString("unzip_file_dest_path", CommonResource.getCurrentFolderPath());
    		bundleUnzipSettings.putString("unzip_file_full_path_name", CommonResource.getCurrentFolderPath()+"/"+serverFile.getName());
    		
    		String filePath = CommonResource.getCurrentSearchFolderPath();
    		if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0) {
    			filePath = serverFile.getSearchPath();
    		}
    		
    		bundleUnzipSettings.putString("unzip_file_dest_path", filePath);
    		bundleUnzipSettings.putString("unzip_file_full_path_name", filePath+"/"+serverFile.getName());
    		
    		bundleUnzipSettings.putStringArrayList("unzip_content_item_list", itemList);
    		
    		intentUnzipSettings.putExtras(bundleUnzipSettings);
    		intentUnzipSettings.putExtra("server", SelServer);
			startActivity(intentUnzipSettings);
		}
	}

	/**
	 * Shares through an email chooser. A downloaded copy under 20,000,000 bytes is attached
	 * directly. With no local copy, a remote file under that size is first downloaded with mode 2.
	 * Larger files get a toast.
	 */
	private void doShareFile(final FileItem serverFile) {
		String filename = serverFile.getName();
		String SDCardPath = SystemConfig.getDownloadPath(mActivity);

		File f = new File(SDCardPath + session.getServerName() + "/"+filename);
		
	 	if(f.exists())
		{
			if(f.length()<20000000L)
			{
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_Title) + " - " + filename);
				it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title) + " - " + filename);
				Uri attachmentUri = Uri.parse("file://" + f.getAbsolutePath());
				it.putExtra(Intent.EXTRA_STREAM, attachmentUri);
				it.setType("message/rfc822");
				startActivity(Intent.createChooser(it, getString(R.string.str_choose_email_client)));
			}
			else
			{
				Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_LONG).show();
			}
			
			
		}
		else
		{
			if(Long.valueOf(serverFile.getSize()) < 20000000L){
				FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
				fileDetailDownloadFile.startDownloadFile(session, serverFile, 2);
			}else{
				Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Downloads the item with mode 4 of FileDetailDownloadFile.
	 */
	private void doOpenInFile(Server SelServer, final FileItem serverFile) {
		FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
		fileDetailDownloadFile.startDownloadFile(session, serverFile, 4);
	}

	private void doStreamIn(final FileItem serverFile) {
		final String filetype = serverFile.getType();
		if(filetype.equals(CommonResource.AUDIO_TYPE)&&(Build.VERSION.SDK_INT>10 || !session.getSSL().equals("https://")))
		{
			if(CommonResource.getCurrentAudioPlayerServiceIntent()!=null)
				CommonResource.stopCurrentAudioPlay();
			
			streamAudioWithOtherApps();
	    }
		else if(filetype.equals(CommonResource.VIDEO_TYPE))
	    {
			if(CommonResource.getCurrentAudioPlayerServiceIntent()!=null)
				CommonResource.stopCurrentAudioPlay();
			
			if(serverFile.getPath().contains("http://"))
			{	
				try 
				{
					CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
				
				} catch(Exception e) {
					DebugLog.log(e);
					if(e.getMessage().contains("No Activity found to handle Intent")) {
			    		Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
		            }
			    	
			        DebugLog.logE("error: " + e.getMessage());					
				}
			}							
		}
	}

	/**
	 * With no session, or firmware that fails the "4.0.2" check, queues transcoding directly as
	 * operation 3; otherwise opens the transcode settings for a result.
	 */
	private void doAddToTranscodeQueue(Server SelServer, final FileItem serverFile) {
		if( ! (session != null && ErrorCode.validNASFWversion("4.0.2", session.getFirmwareVersion())))
		{
			new BackgroundVideoTranscodeTask(mActivity, session, 3, CommonResource.getCurrentSearchFolderPath(), serverFile.getName()).execute();
		}
		else
		{
			Intent intentVideoTranscodeSettings = VideoTranscodeSettingsActivity.createIntent(mActivity, SelServer, session, CommonResource.getCurrentSearchFolderPath(), serverFile.getName());
			startActivityForResult(intentVideoTranscodeSettings, REQUEST_VIDEO_TRANSCODE_SETTINGS);
		}
	}

	/**
	 * Removes the item from the transcode queue, as operation 5 on its folder.
	 */
	private void doRemoveFromTranscodeQueue(String path, final FileItem serverFile) {
		new BackgroundVideoTranscodeTask(mActivity, session, 5, path, serverFile.getName()).execute();
	}

	/**
	 * Sends one item to the media device screen, passing the device type string set here;
	 * doFromNASToDLNA does the same with its own type.
	 */
	private void doFromNASToAirPlay(Server SelServer, final FileItem serverFile)
	{
		ArrayList<FileItem> fileList = new ArrayList<FileItem>();
		fileList.add(serverFile);
		
		final Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("MultiMediaDeviceType", "Airplay");
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		MultiMediaDeviceActivity.setFileList(fileList);
		
		startActivity(intent);
	}

	private void doFromNASToDLNA(Server SelServer, final FileItem serverFile)
	{
		ArrayList<FileItem> fileList = new ArrayList<FileItem>();
		fileList.add(serverFile);
		
		final Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("MultiMediaDeviceType", "DLNA");
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		MultiMediaDeviceActivity.setFileList(fileList);
		
		startActivity(intent);	
	}
	
	/**
	 * Takes effect only if called before the first onStart, since init reads it once.
	 */
	public void setDefaultBrowseFolder(String path)
	{
		mDefaultBrowseFolder = path;
	}
	
	
	/**
	 * Returns the path list saved by init when the default folder was used; otherwise null.
	 */
	public LinkedList<String> getRestoreCurrentFolderPathLinkedList()
	{
		return mRestoreCurrentFolderPathLinkedList;
	}
	
	/**
	 * Like streamingAudioWithOtherApps, but started for a result with
	 * REQUEST_STREAMING_EXTERNAL_PLAYER.
	 */
	private void streamAudioWithOtherApps() {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		
		String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
		currentFile.setHttpPath(pathUrl);
				
		Uri data = Uri.parse(currentFile.getHttpPath());
		
		
		ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);
		DebugLog.log("http Link: "+currentFile.getHttpPath());
		
		String type = mMimeTypes.getMimeType(currentFile.getName());
		intent.setDataAndType(data, type);
		
		startActivityForResult(intent, REQUEST_STREAMING_EXTERNAL_PLAYER);
	}
	
	/**
	 * Deletes local files and folders depth-first and stops at the first failure. The result code
	 * says what failed, and errorFile says which file.
	 */
	private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer>
    {
		private static final int success = 0;
		private static final int err_deleting_folder = 1;
		private static final int err_deleting_child_file = 2;
		private static final int err_deleting_file = 3;
		
		private File errorFile;
		
		/**
		 * Deletes the children, then the item itself. For folder A holding a file f that cannot be
		 * deleted, errorFile is f, the code is 2, and A is kept.
		 */
		private int recursiveDelete(File file) {
    		int rtn = 0;
    		
    		if (file.isDirectory() && file.listFiles() != null) {
    			for(File childFile: file.listFiles()) {
    				if (childFile.isDirectory()) {
    					rtn = recursiveDelete(childFile);
    					if (rtn > 0) {
    						break;
    					}
    				}
    				else {
    					if (!childFile.delete()) {
    						errorFile = childFile;
    						rtn = err_deleting_child_file;
    						break;
    					}
    				}
    			}
    		}
    		
    		if (rtn == 0) {
    			if (!file.delete()) {
    				errorFile = file;
    				// A failed delete of a file reports 3, and of a folder reports 1.
    				rtn = file.isFile()?err_deleting_file:err_deleting_folder;
    			}
    		}
    		
    		return rtn;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		Toast.makeText(mActivity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
    	}
    	
    	@SuppressWarnings({"rawtypes" })
		@Override
        protected Integer doInBackground(Object... params) {
    		// Accepts one File or a List of Files; a list stops at the first item that fails.
    		Object obj = params[0];
    		File file;
    		int rtn = 0;
    		
    		if (obj instanceof List) {
    			List fileList = (List) obj;
    			
	    		for (Object object: fileList) {
	    			file = (File) object;
	    			rtn = recursiveDelete(file);
	    			
	    			if (rtn > 0) {
	    				break;
	    			}
	    		}
    		}
    		else {
    			file = (File) obj;
    			rtn = recursiveDelete(file);
    		}
    		
    		return rtn;
    	}
    	
    	@Override
        protected void onPostExecute(Integer mode) {
    		
    		switch (mode) {
    			case err_deleting_folder:
    				Toast.makeText(mActivity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
    				break;
    			
    			case err_deleting_child_file:
    				Toast.makeText(mActivity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
    				break;
    				
    			case err_deleting_file:
    				Toast.makeText(mActivity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
    				break;
    				
    			case success:
    				enterRefreshEvent.onClick(null);
    				Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
    				break;
    		}
        }
    }
	
	/**
	 * Worker contract used by BackgroundOperationTask. invoke runs on the task's background thread
	 * and writes its results into the task's fields.
	 */
	public interface doBackgroundOperation
	{
		void invoke();
	}

}
