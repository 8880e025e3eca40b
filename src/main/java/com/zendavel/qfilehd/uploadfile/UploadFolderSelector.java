/*
 * An Android activity that lets the user browse folders on the selected server and pick one, then
 * acts on the choice according to the "function" extra. It can start single or batched copy and
 * move jobs as background tasks, upload shared content, store a photo or open-in upload path, or
 * return an extract or search location. Navigation state is the segment list
 * mLinkedCurrentFolderPath, and currentPath is those segments joined together. handlerInit
 * rebuilds the screen and loads the folder list on a worker thread, then hands off to handler to
 * render it. Back, breadcrumb, Qsync and ".." actions edit the segment list and post to
 * handlerInit again.
 */
package com.zendavel.qfilehd.uploadfile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundCopyTask;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundMoveTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.uploadfile.component.FolderListSimpleAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("rawtypes")
public class UploadFolderSelector extends CommonActivity {

	// get Data
	private ArrayList<FileItem> fileList = null;

	/**
	 * Acquired on the loading worker thread inside handlerInit and used by every later server
	 * call; it stays null until the first load gets that far.
	 */
	private Session session = null;
	private ListView mListView = null;

	/**
	 * Static loading dialog. handlerInit shows it, the handler's finally block dismisses it, and
	 * the worker thread reads it to decide whether to load.
	 */
	public static Dialog dialog;

	// set TopBar
	private TextView currentPathTitle = null;

	/**
	 * Scratch map that setFileList replaces for each row it builds.
	 */
	private HashMap<String, Object> folderMap = null;
	private Button confirmButton = null;

	/**
	 * One of the MODE_* constants, read from the "function" extra; it selects what the confirm
	 * button, the back button and the back key do.
	 */
	private int method;
	/**
	 * Destination folder. initViewComponents resets it to currentPath on every rebuild, so confirm
	 * always targets the folder on screen; the value "/" means the share root.
	 */
	private String mUploadFolderPath = "";
	/**
	 * Path segments joined with no separator, so each segment carries its own leading slash, as
	 * the Qsync segment "/home/.Qsync" does. For example ["/Public", "/Photos"] gives
	 * "/Public/Photos".
	 */
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	/**
	 * Joined form of mLinkedCurrentFolderPath, or "/" when the list is empty.
	 */
	private String currentPath = "";

	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;

	private TextView numberofFiles = null;
	private StateListDrawable drwBackgroundSend = null;

	/**
	 * Values for method. The confirm switch and the root-level branch of confirmButtonEvent
	 * dispatch on them; a missing extra gives 0, which matches none of them.
	 */
	public final static int MODE_COPY_FILE = 1;
	public final static int MODE_MOVE_FILE = 2;
	public final static int MODE_PICK_FOLDER = 3;
	public final static int MODE_MULTICOPY_FILE = 4;
	public final static int MODE_MULTIMOVE_FILE = 5;
	public final static int MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER = 6;
	public final static int MODE_PICK_FOLDER_TO_SAVE_DATA = 7;
	public final static int MODE_PICK_FOLDER_TO_EXTRACT = 8;
	public final static int MODE_PICK_FOLDER_TO_SAVE_DATAS = 9;
	public final static int MODE_SELECT_ADVANCED_SEARCH_PATH = 10;
	private PorterDuffColorFilter defaultfColorFilter;
	/**
	 * Set to true before a folder is created, so that doListItemsInCurrentPath skips the cached
	 * listing and asks the server; every listing path resets it to false.
	 */
	private boolean refreshFlag = false;
	/**
	 * Set to "/home/.Qsync" by the loader when the session supports Qsync, otherwise empty. When
	 * set it adds the Qsync header row at the root and is shown as "/Qsync" in the titles.
	 */
	private String mQsyncFolderPath = "";
	private ErrorHandlingContext mErrorHandlingContext = null;
	/**
	 * Row maps for the adapter, built in setFileList in the same order as fileList, so row i
	 * matches fileList item i.
	 */
	private ArrayList<HashMap<String, Object>> folderTitleList;
	
	/**
	 * Static flag. The loader sets it before fetching; handler's finally block or the loader's
	 * catch clears it.
	 */
	public static boolean reading = false;
	private FolderListSimpleAdapter mFolderListAdapter = null;
	LayoutInflater mInflater;
	
	/**
	 * From the "openin" extra. In photo auto-upload mode it stores an open-in path instead of
	 * enabling auto upload, and it hides confirm at the root.
	 */
	private boolean isOpeninServer = false;	// OpenIn	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passed to every session acquisition this activity makes.
		mErrorHandlingContext = new ErrorHandlingContext();
		mInflater = LayoutInflater.from(this);
		
		// getExtras() must be non-null here; a missing "function" key reads as 0, and a missing
		// "openin" key reads as false.
		method = this.getIntent().getExtras().getInt("function");
		isOpeninServer = this.getIntent().getExtras().getBoolean("openin");	// OpenIn
		
		settings = getSharedPreferences("qfile_preferences", MODE_PRIVATE);
		editor = settings.edit();

		// Views must exist before handlerInit runs, because it rebuilds them and shows a dialog
		// over them.
		initViewComponents();
		// Posted to the main-thread handler, so the first folder load starts after onCreate
		// returns.
		handlerInit.sendEmptyMessage(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * must do refresh
	 */
	private void initViewComponents() {
		// Inflating the layout again on each call replaces the whole view tree, so every listener,
		// the list view and the Qsync header are set up anew. Callers must rebind the list
		// (setFileList) afterwards.
		this.setContentView(R.layout.hd_upload_folder_selector);

		this.setTitle(R.string.selectFolder);

		// Everything below depends on a selected server; without one the screen stays inflated but
		// unwired.
		if (SelServer != null) {

			TextView tv = (TextView) findViewById(R.id.uploadPhotosTitle);
			tv.setText(SelServer.getName());

			findViewById(R.id.backButton).setOnClickListener(backEvent);
			mListView = (ListView) findViewById(R.id.UploadFolderListView);
			
			mListView.setOnItemSelectedListener(itemListOnItemSelected);
			mListView.setItemsCanFocus(true);
			confirmButton = (Button) findViewById(R.id.UploadPathConfirmButton);
			confirmButton.setOnClickListener(confirmButtonEvent);
			findViewById(R.id.CancelButton).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							UploadFolderSelector.this.setResult(RESULT_CANCELED);
							finish();

						}
					});

			// show current folder name on that title
			
			String folderPath = "";

			// Joins the segments, for example ["/home/.Qsync", "/Camera Uploads"] becomes
			// "/home/.Qsync/Camera Uploads".
			for (String path : mLinkedCurrentFolderPath) {
				folderPath += path;
			}

			if(folderPath.equals(""))
				folderPath = "/";

			DebugLog.log("currentPath: " + folderPath);
			currentPath = folderPath;
			// Keeps the confirm target in step with the displayed folder.
			mUploadFolderPath = currentPath;

			// The Qsync shortcut row appears only at the root, and only after a load has found a
			// Qsync-capable session, because mQsyncFolderPath is empty before that.
			if ((currentPath.equals("/") || currentPath.equals("")) && mQsyncFolderPath.length() > 0 && mInflater != null) {
				View qsyncFolderView = mInflater.inflate(R.layout.hd_folder_listview_item, null);
				if (qsyncFolderView != null) {
					CheckBox serverCheckedCheckBox = (CheckBox) qsyncFolderView.findViewById(R.id.multiSelect_cb);
					ImageView FolderItemImage = (ImageView) qsyncFolderView.findViewById(R.id.listImage);
					TextView titleTextView = (TextView) qsyncFolderView.findViewById(R.id.ItemTitle);
					ImageView itemImage = (ImageView) qsyncFolderView.findViewById(R.id.ItemImage);
					if (serverCheckedCheckBox != null) {
						serverCheckedCheckBox.setChecked(false);
					}
					if (FolderItemImage != null) {
						FolderItemImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_qsync_folder));
					}
					if (titleTextView != null) {
						titleTextView.setText("Qsync");
					}
					// Tapping the header pushes the Qsync root as one segment.
					qsyncFolderView.setOnClickListener(QsyncFolderClickEvent);
					mListView.addHeaderView(qsyncFolderView);
				}
				else {
					DebugLog.log("qsyncFolderView is null!!! wth!");
				}
			}
			
			// Shows the Qsync prefix in friendly form, for example "/home/.Qsync/Camera Uploads"
			// is shown as "/Qsync/Camera Uploads".
			if (mQsyncFolderPath.length() > 0 && folderPath.startsWith(mQsyncFolderPath)) {
				((TextView) findViewById(R.id.IDTV_CURRENT_FOLDER)).setText(folderPath.replace(mQsyncFolderPath, "/Qsync"));
			} else {
				((TextView) findViewById(R.id.IDTV_CURRENT_FOLDER)).setText(folderPath);
			}
			
			// OpenIn
			if (isOpeninServer) {
				// The final visibility of confirm is decided again by the segment-count branch
				// below.
				if (currentPath.equals("/") || currentPath.equals("")) {
					confirmButton.setVisibility(View.INVISIBLE);
				}
			} else {
				confirmButton.setVisibility(View.VISIBLE);
			}
			
			
			
			// Fills the four breadcrumb slots from the real path; setPath applies the Qsync
			// substitution itself.
			setPath(currentPath);

			// The tag tells enterAddFolderEvent what to do: 1 inside a folder opens the new-folder
			// dialog, 0 at the share root shows a warning. At the root both confirm and the
			// add-folder icon are hidden.
			if (getCurrentFolderPath().size() > 0) {
				((ImageView) findViewById(R.id.imageView_AddFolderButton))
						.setTag(1);
				confirmButton.setVisibility(View.VISIBLE);
				findViewById(R.id.imageView_AddFolderButton).setVisibility(
						View.VISIBLE);
			} else {
				((ImageView) findViewById(R.id.imageView_AddFolderButton))
						.setTag(0);
				confirmButton.setVisibility(View.GONE);
				findViewById(R.id.imageView_AddFolderButton).setVisibility(
						View.GONE);
			}
			((ImageView) findViewById(R.id.imageView_AddFolderButton))
					.setOnClickListener(enterAddFolderEvent);

		}
	}

	/**
	 * Runs on the main thread. It trims a ".." step, rebuilds the screen, shows the loading
	 * dialog, then fetches the listing on a new thread that ends by posting to handler.
	 */
	public Handler handlerInit = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			/** for Qsync: handle the "..", when come from Qsync to Photo Auto Upload setting */
			if (UploadFolderSelector.this.mLinkedCurrentFolderPath != null && UploadFolderSelector.this.mLinkedCurrentFolderPath.size() > 0
					&& UploadFolderSelector.this.mLinkedCurrentFolderPath.get(UploadFolderSelector.this.mLinkedCurrentFolderPath.size() - 1).endsWith("..")) {
				// A trailing segment ending in ".." is removed together with the folder before it,
				// which moves up one level; for example [A, B, "/.."] becomes [A]. The size check
				// stops removal on a short list.
				for (int i = 0; i < 2; i++) {
					if (UploadFolderSelector.this.mLinkedCurrentFolderPath.size() > 0) {
						UploadFolderSelector.this.mLinkedCurrentFolderPath.removeLast();
					}
				}
			}
			/** for Qsync: end */
			
			initViewComponents();
			
			DebugLog.log("ProgressDialog.show()");
			// The last two arguments make the dialog indeterminate and cancelable; dismissing it
			// does not stop the worker thread.
			UploadFolderSelector.dialog = ProgressDialog.show(
					UploadFolderSelector.this, null, getResources().getString(
							R.string.loading), true, true);
			UploadFolderSelector.dialog.setCanceledOnTouchOutside(false);
			Thread thread = new Thread(new Runnable() {
				public void run() {

					try {
						// A load starts only when a server is selected and either the loading
						// dialog is not showing or no other load has set reading.
						if(SelServer!=null && (dialog.isShowing()==false || reading==false)){
							session = SessionManager.getSingletonObject().acquireSession(SelServer,mErrorHandlingContext);

							// Reset on every load so that a session without Qsync support removes
							// the shortcut.
							mQsyncFolderPath = "";
							// Qsync is enabled only when validNASFWversion accepts "4.0.0" against
							// the session firmware, the session has a non-empty Qsync sid, and it
							// is not a ToGo box.
							if (session != null && ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion())
									&& session.getQsyncSid() != null && session.getQsyncSid().length() > 0 && !session.isToGoBox()) {
								mQsyncFolderPath = "/home/.Qsync";
							}
							reading = true;
							// Blocking network call on the worker thread; the result replaces
							// fileList before handler renders it.
							fileList = getFileList(SelServer);
							// Rendering has to happen on the main thread, so control passes to
							// handler.
							handler.sendEmptyMessage(0);
						}
					} catch (Exception ex) {
						DebugLog.log(ex);
						// Clearing the flag lets a later navigation start a fresh load.
						reading = false;
					}

				}
			});
			thread.start();
		}

	};

	/**
	 * Main-thread renderer for a finished load. It rebuilds the screen, prepends a ".." row below
	 * the root, and binds the list or hides it when there is nothing to show.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try{
			initViewComponents();
			// Length above 1 means below the root. The synthetic ".." row carries currentPath as
			// its path; a segment ending in ".." is what handlerInit strips, together with the one
			// before it.
			if (currentPath != null && currentPath.length() > 1) {
				if (fileList == null)
					fileList = new ArrayList<FileItem>();
				fileList.add(
						0,
						new FileItem("..", "", "", currentPath, "",
								true, ""));
			}

			if (fileList != null && fileList.size() > 0){
				mListView.setVisibility(View.VISIBLE);
				setFileList();
			}
			else {
				// An empty result hides the list and empties the rows of the adapter wrapped
				// inside the header-aware adapter, so stale folders disappear.
				if(mListView != null){
					mListView.setVisibility(View.INVISIBLE);
					folderTitleList.clear();
					HeaderViewListAdapter wrapAdapter = (HeaderViewListAdapter) mListView.getAdapter();
					if(wrapAdapter != null){
						FolderListSimpleAdapter listAdapter = (FolderListSimpleAdapter)wrapAdapter.getWrappedAdapter();
						if (listAdapter != null){
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		catch(Exception ex){
			DebugLog.log(ex);
		}
		finally{
			// Runs even if rendering threw, so the next load is not blocked and the dialog does
			// not stay on screen.
			reading = false;
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();					
				}
			} catch (Exception e) {
				DebugLog.log("Exception: "+e.toString());				
			}
			
		}
		}
	
	};

	/**
	 * when server can't execute the cgi command,will trigger
	 */
	public Handler serverRequestFailedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The generic toast always appears. The debug toast adds the exception message from
			// msg.obj and, when present, the "response" string from the message bundle.
			Toast.makeText(UploadFolderSelector.this,
					getString(R.string.error_occurred), Toast.LENGTH_SHORT)
					.show();
			Exception e = (Exception) msg.obj;
			if (e != null && e.getMessage() != null) {
				String message = getString(R.string.error_generic) + e.getMessage();
				Bundle bundle = msg.getData();
				if(bundle != null){
					String response = bundle.getString("response");
					if(response != null)
						message += " response: " + response;
				}
				ConfigDebugToast.show(UploadFolderSelector.this, message,
						Toast.LENGTH_LONG);
				DebugLog.log(message);
			}
		}
	};


	/**
	 * At the share root it asks for writable share roots; inside a folder it asks for the
	 * subfolders of currentPath. It also sets the add-folder tag to match, and it runs on the
	 * loader's worker thread.
	 */
	private ArrayList<FileItem> getFileList(Server SelServer) {	
		if (getCurrentFolderPath().size() > 0) {
			fileList = ListController.getFolderList(session,currentPath, this, serverRequestFailedHandler, true);
			((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(1);
		} else {
			fileList = ListController.getWritableShareRootFolderList(session,this, serverRequestFailedHandler,true);
			((ImageView) findViewById(R.id.imageView_AddFolderButton)).setTag(0);				
		}	
		
		return fileList;
	}

	/**
	 * Builds one row per FileItem: ItemImage is ico_more when the item has subfolders, and
	 * ItemTitle is its name. The adapter also gets this activity and fileList, so row positions
	 * index into fileList.
	 */
	private void setFileList() {
		FolderListSimpleAdapter listAdapter = null;
		folderTitleList = new ArrayList<HashMap<String, Object>>();

		if (fileList != null) {
			for (FileItem fileItem : fileList) {
				folderMap = new HashMap<String, Object>();

				if (fileItem.hasSubFolder()) {
					folderMap.put("ItemImage", R.drawable.ico_more);
				}

				folderMap.put("ItemTitle", fileItem.getName());
				folderTitleList.add(folderMap);
			}
			listAdapter = new FolderListSimpleAdapter(this, folderTitleList,R.layout.folder_listview_item, new String[] { "ItemImage",
					"ItemTitle" }, new int[] { R.id.ItemImage,
					R.id.ItemTitle }, this, fileList);
			}

		// When fileList is null the previously bound adapter stays in place.
		if (listAdapter != null)
			mListView.setAdapter(listAdapter);

		mListView.setLongClickable(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * The on-screen back button goes up one segment and reloads. At the root it leaves the
	 * selector: it returns to the server chooser in photo auto-upload mode, or reports a cancel in
	 * save-data modes.
	 */
	private OnClickListener backEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLinkedCurrentFolderPath.size() > 0) {				
				
				mLinkedCurrentFolderPath.removeLast();
				
				handlerInit.sendEmptyMessage(0);
			} else {
				if (method == MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER) {
					Intent intentChoosePhotoAutoUploadServer = new Intent();
					intentChoosePhotoAutoUploadServer
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentChoosePhotoAutoUploadServer.setClass(
							UploadFolderSelector.this,
							ChoosePhotoAutoUploadServer.class);

					intentChoosePhotoAutoUploadServer.putExtra("server", SelServer);

					startActivity(intentChoosePhotoAutoUploadServer);
				} else if (method == MODE_PICK_FOLDER_TO_SAVE_DATA
						|| method == MODE_PICK_FOLDER_TO_SAVE_DATAS) {
                    UploadFolderSelector.this.setResult(RESULT_CANCELED);
				}
				finish();
			}
		}
	};

	/**
	 * Acts on the chosen folder according to method. At the root only copy and move warnings and
	 * the default Qsync camera path are handled; every other mode does nothing there.
	 */
	private OnClickListener confirmButtonEvent = new OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// The share root is not a valid copy or move target, so those modes only toast their
			// titles here.
			if(mUploadFolderPath.equals("/")){
				switch (method){
				case MODE_COPY_FILE:
				case MODE_MULTICOPY_FILE:
					if(mUploadFolderPath.equals("/")){
						Toast.makeText(UploadFolderSelector.this, R.string.copy_title,
							Toast.LENGTH_SHORT).show();
					}
					break;
				case MODE_MOVE_FILE:
				case MODE_MULTIMOVE_FILE:
					if(mUploadFolderPath.equals("/")){
						Toast.makeText(UploadFolderSelector.this, R.string.move_title,
							Toast.LENGTH_SHORT).show();
					}
					break;				
				case MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER:
					if (SelServer != null) {
						DebugLog.log("server.getID(): "	+ SelServer.getID());
						
						if(SelServer.isQGenie()){
							SelServer.setEnableAutoUpload(true);
							// At the root, photo auto upload uses a fixed Camera Uploads folder:
							// the "/Qsync" form for QGenie servers and the "/home/.Qsync" form
							// otherwise.
							SelServer.setPhotoAutoUploadPath("/Qsync/Camera Uploads");
						}else{
							SelServer.setEnableAutoUpload(true);
							SelServer.setPhotoAutoUploadPath("/home/.Qsync/Camera Uploads");
						}

						final ServerController serverController = ServerRuntimeDataManager
								.getServerController();
						if (serverController != null) {
							
							// The activity closes only if the server record is saved; on failure
							// it stays open.
							boolean isUpdateSuccess = serverController.updateServer(SelServer.getID(), SelServer);
							if (isUpdateSuccess == true) {
								CommonResource.resetAutoPhotoUploadInfo();
								GlobalSettings.mShowUploadAllPhotoConfirm = true;
								finish();
							}
                        }
                    }
					break;
				}
				return;
			}			
			
			
			try
			{
			
			// Rebuilt from the segments, so below the root it equals mUploadFolderPath. The
			// save-data and extract modes use it.
			String uploadFilePath = "";
			// GetCurrentPath
			Intent currentIntent = new Intent();
			Iterator iter = mLinkedCurrentFolderPath.iterator();
			while (iter.hasNext()) {
				String path = (String) iter.next();
				uploadFilePath += path;
			}

			switch (method) {
			case MODE_COPY_FILE:
				// check returns true when the destination is the source's own folder or lies
				// inside the folder being copied. In that case nothing is sent; the user sees
				// source_same and the selector closes.
				if((check(UploadFolderSelector.this.getIntent().getExtras().getString("filepath"), mUploadFolderPath,UploadFolderSelector.this.getIntent().getExtras().getString("filename")))!=true){
					new AsyncCopyTask().execute();
				}
				else
				{
					Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT)
					.show();
					finish();
				}
				break;
			case MODE_MULTICOPY_FILE:
				// The multi variants check each item inside the task, because the "filepath" and
				// "filename" extras are parallel lists there.
				new AsyncMultiCopyTask().execute();
				break;
			case MODE_MOVE_FILE:
				if((check(UploadFolderSelector.this.getIntent().getExtras().getString("filepath"), mUploadFolderPath, UploadFolderSelector.this.getIntent().getExtras().getString("filename"))) !=true)
				{
					new AsyncMoveTask().execute();	
				}
				else
				{
					Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT)
					.show();
					finish();
				}
				break;
			case MODE_MULTIMOVE_FILE:
				new AsyncMultiMoveTask().execute();
				break;
			case MODE_PICK_FOLDER:
				if (mUploadFolderPath != null && !mUploadFolderPath.equals("")) {
					// Stored in the qfile_preferences file; an empty path leaves the old value.
					editor.putString("PreferencesPhotoUploadForderPath",
							mUploadFolderPath);
					editor.commit();

				}
				finish();
				break;
			case MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER:
				DebugLog.log("mUploadFolderPath: " + mUploadFolderPath);
				if (!mUploadFolderPath.equals("") && SelServer != null) {
					DebugLog.log("SelServer.getID(): "	+ SelServer.getID());
					
					// Both branches make the same change: enable auto upload and store the path.
					if (isOpeninServer == false) {
						
						if (SelServer.isQGenie()) {
							SelServer.setEnableAutoUpload(true);
							SelServer.setPhotoAutoUploadPath(mUploadFolderPath);

						} else {

							SelServer.setEnableAutoUpload(true);
							SelServer.setPhotoAutoUploadPath(mUploadFolderPath);
						}
						
					}
					else {
						// In open-in mode the folder becomes the open-in upload path, and auto
						// upload is left untouched.
						SelServer.setOpeninServer(true);
						SelServer.setOpeninUploadPath(mUploadFolderPath);
					}

					
					
					
					final ServerController serverController = ServerRuntimeDataManager
							.getServerController();
					if (serverController != null) {

						boolean isUpdateSuccess = serverController.updateServer(
								SelServer.getID(), SelServer);
						if (isUpdateSuccess == true) {
							
							// After a successful save, the upload-all-photos confirmation is
							// raised only for auto upload, not for open-in.
							if (isOpeninServer == false) {
								GlobalSettings.mShowUploadAllPhotoConfirm = true;
							} else {
								GlobalSettings.mShowUploadAllPhotoConfirm = false;
							}			
							finish();
						}
					}
				}
				break;
			case MODE_PICK_FOLDER_TO_SAVE_DATA:
				// The worker thread cannot touch views, so the dialog is shown (1), dismissed (2)
				// and the activity finished through main-thread handlers.
				progressDialogHandler.sendEmptyMessage(1);
				final String saveFilePath = uploadFilePath;
				new Thread(new Runnable() {

					@Override
					public void run() {
						CommonResource.saveFileToNas(saveFilePath, CommonResource
								.getSharingUri(), getContentResolver(),
								session);
						SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = true;
						progressDialogHandler.sendEmptyMessage(2);
						finishActionSend.sendEmptyMessage(0);
					}
				}).start();
				break;
			case MODE_PICK_FOLDER_TO_SAVE_DATAS:
				progressDialogHandler.sendEmptyMessage(1);
				final String saveFilesPath = uploadFilePath;
				new Thread(new Runnable() {

					@Override
					public void run() {
						CommonResource.saveFilesToNas(saveFilesPath, CommonResource
								.getSharingUris(), getContentResolver(),
								session);
						SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = true;
						progressDialogHandler.sendEmptyMessage(2);
						finishActionSend.sendEmptyMessage(0);
					}
				}).start();
				break;
			case MODE_PICK_FOLDER_TO_EXTRACT:
				// The caller reads the folder back from CommonResource after getting RESULT_OK.
				CommonResource.setCurrentExtractFolderPath(uploadFilePath);
                setResult(RESULT_OK);
                finish();
				break;
			case MODE_SELECT_ADVANCED_SEARCH_PATH:
				CommonResource.setAdvancedSearchLocation(mUploadFolderPath);
				setResult(RESULT_OK);
                finish();
				break;
			}
			}
			catch(Exception ex){
				DebugLog.log(ex);
				finish();
			}
		}
	};
	/**
	 * Lets the save-data worker threads close the activity from the main thread.
	 */
	private Handler finishActionSend = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	/**
	 * message 1 shows a new non-cancelable "loading" dialog unless one is already showing; message
	 * 2 dismisses it if it is showing and the activity is not finishing.
	 */
	private Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// handleMessage runs on the looper this handler was created on, so this holds when
			// that looper is the main one.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
				case 1:
					if (progressDialog == null
							|| progressDialog.isShowing() == false) {
						CharSequence charSequenceMessage = getString(R.string.loading);
						progressDialog = new ProgressDialog(
								UploadFolderSelector.this);
						if (progressDialog != null) {
							progressDialog.setMessage(charSequenceMessage);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
					}
					break;
				case 2:
					if (progressDialog != null
							&& progressDialog.isShowing() == true
							&& !isFinishing()) {
						progressDialog.dismiss();
					}
					break;
				}
			}
		}
	};
	/**
	 * Used only by progressDialogHandler and kept apart from the static dialog used for loading.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Unlike the on-screen back button, the hardware back key inside a folder closes the whole
	 * selector with RESULT_CANCELED instead of going up one level. At the root it behaves like the
	 * button, then lets the superclass see the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLinkedCurrentFolderPath.size() > 0) {
				setResult(RESULT_CANCELED);
				finish();
				consumed = true;
			} else {

				if (method == MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER) {
					Intent intentChoosePhotoAutoUploadServer = new Intent();
					intentChoosePhotoAutoUploadServer
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentChoosePhotoAutoUploadServer.setClass(
							UploadFolderSelector.this,
							ChoosePhotoAutoUploadServer.class);

					intentChoosePhotoAutoUploadServer.putExtra("server", SelServer);

					startActivity(intentChoosePhotoAutoUploadServer);
				}

				finish();
				// After finish(), the superclass still handles the key and its return value
				// becomes the result.
				consumed = super.onKeyDown(keyCode, event);
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			Button btn = (Button) view.findViewById(view.getId());

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btn.setTextColor(Color.rgb(12, 128, 171));
				break;
			case MotionEvent.ACTION_UP:
				btn.setTextColor(Color.WHITE);
				break;
			case MotionEvent.ACTION_MOVE:
				btn.setTextColor(Color.rgb(12, 128, 171));
				break;
			}

			return false;
		}
	};

	// prevent copy exist string, ex "/1/2/3" to "/1/2/3/4"
	private boolean check(String source, String dest, String source_name) {
		String[] source_path = source.split("/");
		String[] dest_path = dest.split("/");
		boolean flag = false;
		int j = 0;
		// prevent copying a folder into itself or one of its subfolders
		if ((source_path.length < dest_path.length)
				&& (!(source_name.lastIndexOf(".") != -1))) {
			flag = true;

			for (int i = 0; i < source_path.length; i++) {
				if (!dest_path[i].toString().equals(source_path[i].toString())) {
					flag = false;
					break;
				} else {
					if (i == (source_path.length - 1)) {
						j = i + 1;
						if (source_name.toString().equals(dest_path[j])) {
							flag = true;
						} else {
							flag = false;
							break;
						}
					}
				}
			}
		}
		// prevent move file to same folder (length is same)
		else if (source_path.length == dest_path.length) {

			flag = true;

			for (int i = 0; i < source_path.length; i++) {
				if (!dest_path[i].toString().equals(source_path[i].toString())) {
					flag = false;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Fills four breadcrumb slots and sets the back button's focus to the last visible one. Paths
	 * deeper than three components show only their last four, which pathEvent relies on when it
	 * decides how many segments to remove.
	 */
	private void setPath(String folderPath) {

		TextView path1 = (TextView) findViewById(R.id.CurrentPath);
		TextView path2 = (TextView) findViewById(R.id.CurrentPath2);
		TextView path3 = (TextView) findViewById(R.id.CurrentPath3);
		TextView path4 = (TextView) findViewById(R.id.CurrentPath4);

		/** for Qsync: replace mQsyncFolderPath to /Qsync */
		String tempCurrentPath = new String(folderPath);
		// Replaces the hidden Qsync prefix so each visible component maps to one crumb.
		if (mQsyncFolderPath.length() > 0 && tempCurrentPath.startsWith(mQsyncFolderPath)) {
			tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath, "/Qsync");
		}
		/** for Qsync: end */
		
		String[] paths = tempCurrentPath.split("/");

		// "/" splits to an empty array, so only the root crumb is shown.
		if (paths.length == 0) {
			path1.setText("/");
			path2.setVisibility(View.INVISIBLE);
			path3.setVisibility(View.INVISIBLE);
			path4.setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.backButton))
					.setNextFocusDownId(R.id.PathView1);
		} else {
			path1.setText("/");
			switch (paths.length) {
			// One part arises from "" or a path with no slash; only the root crumb is shown.
			case 1:
				path2.setVisibility(View.INVISIBLE);
				path3.setVisibility(View.INVISIBLE);
				path4.setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
				((Button) findViewById(R.id.backButton))
						.setNextFocusDownId(R.id.PathView1);
				break;
			// For example "/A" splits into ["", "A"], which gives the crumbs "/" and "A".
			case 2:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.INVISIBLE);
				path4.setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
				((Button) findViewById(R.id.backButton))
						.setNextFocusDownId(R.id.PathView2);
				path2.setText(paths[1]);
				break;
			case 3:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.VISIBLE);
				path4.setVisibility(View.INVISIBLE);
				findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
				findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
				((Button) findViewById(R.id.backButton))
						.setNextFocusDownId(R.id.PathView3);
				path2.setText(paths[1]);
				path3.setText(paths[2]);
				break;
			// Four or more parts show the last four. "/A/B/C" gives ["", "A", "B", "C"], so the
			// first crumb is "/"; "/A/B/C/D" gives the crumbs A, B, C, D.
			default:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.VISIBLE);
				path4.setVisibility(View.VISIBLE);
				findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
				findViewById(R.id.PathView4).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.backButton))
						.setNextFocusDownId(R.id.PathView4);

				if (paths[paths.length - 4].equals(""))
					path1.setText("/");
				else
					path1.setText(paths[paths.length - 4]);
				path2.setText(paths[paths.length - 3]);
				path3.setText(paths[paths.length - 2]);
				path4.setText(paths[paths.length - 1]);

				break;
			}
		}
		((ImageView) findViewById(R.id.PathView1)).setOnClickListener(pathEvent);
		((ImageView) findViewById(R.id.PathView2)).setOnClickListener(pathEvent);
		((ImageView) findViewById(R.id.PathView3)).setOnClickListener(pathEvent);
		((ImageView) findViewById(R.id.PathView4)).setOnClickListener(pathEvent);

		// An empty folder has no rows to focus, so keyboard focus goes to confirm.
		if ((fileList != null && fileList.size() == 0)&&confirmButton!=null) {
			confirmButton.requestFocus();
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter navigation directly.
	 */
	public LinkedList<String> getCurrentFolderPath() {
		return mLinkedCurrentFolderPath;
	}

	/**
	 * Replaces the list reference; the screen updates only on the next initViewComponents or load.
	 */
	public void setCurrentFolderPath(LinkedList<String> arrayList) {
		mLinkedCurrentFolderPath = arrayList;
	}

	public void setUploadFolderPath(String uploadFolderPath) {
		mUploadFolderPath = uploadFolderPath;
	}

	public String getUploadFolderPath() {
		return mUploadFolderPath;
	}

	public SharedPreferences getSettings() {
		return settings;
	}

	/**
	 * The whole Qsync root becomes one segment, so currentPath becomes "/home/.Qsync" and the next
	 * load lists it.
	 */
	private OnClickListener QsyncFolderClickEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			UploadFolderSelector.this.mLinkedCurrentFolderPath.add(UploadFolderSelector.this.mQsyncFolderPath);
			UploadFolderSelector.this.handlerInit.sendEmptyMessage(0);
		}
		
	};
	/**
	 * Goes up to the tapped crumb by removing segments, then reloads. It works out the count from
	 * the displayed path and relies on each segment adding exactly one displayed component.
	 */
	private OnClickListener pathEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean addFolderButtonPressed = false;
			int id = v.getId();

			/** for Qsync: replace mQsyncFolderPath to /Qsync */
			String tempCurrentPath = new String(currentPath);
			if (mQsyncFolderPath.length() > 0 && tempCurrentPath.startsWith(mQsyncFolderPath)) {
				tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath, "/Qsync");
			}
			/** for Qsync: end */
			
			String[] paths = tempCurrentPath.split("/");

			int pathlength = paths.length;
			// With four or more parts the crumbs show the last four components, so tapping slot 1,
			// 2 or 3 removes 3, 2 or 1 segments.
			if (pathlength >= 4) {
				addFolderButtonPressed = true;
			}

			switch (id) {
			case R.id.PathView1:
				if (addFolderButtonPressed) {
					mLinkedCurrentFolderPath.removeLast();
					mLinkedCurrentFolderPath.removeLast();
					mLinkedCurrentFolderPath.removeLast();
					break;
				} else {
					// Short paths show every component, so slot 1 goes to the root by removing all
					// of them; for example "/A/B" gives 3 parts and removes 2 segments.
					for (int i = 1; i < paths.length; i++)
						mLinkedCurrentFolderPath.removeLast();
					break;
				}
			case R.id.PathView2:
				// Two parts mean slot 2 is the current folder, so nothing is reloaded.
				if (paths.length == 2) {
					return;
				} else {

					if (addFolderButtonPressed) {
						mLinkedCurrentFolderPath.removeLast();
						mLinkedCurrentFolderPath.removeLast();
					} else {
						// For example "/A/B" gives 3 parts, removes 1 segment and lands on "/A".
						for (int i = 2; i < paths.length; i++)
							mLinkedCurrentFolderPath.removeLast();
					}
					break;
				}
			case R.id.PathView3:
				// Three parts mean slot 3 is the current folder.
				if (paths.length == 3) {
					return;
				} else {
					if (addFolderButtonPressed) {
						mLinkedCurrentFolderPath.removeLast();
					} else {
						for (int i = 3; i < paths.length; i++)
							mLinkedCurrentFolderPath.removeLast();
					}
					break;
				}
			case R.id.PathView4:
				// Slot 4 always shows the current folder, so there is nothing to go up to.
				if (paths.length == 4) {
					return;
				}
                else if (paths.length > 4) {
					return;
				} 
			}
			// Slot 1 at the root removes nothing but still reloads.
			handlerInit.sendEmptyMessage(0);
		}
	};

	/**
	 * Requires network. At the share root (tag 0) it shows a warning that the root cannot be
	 * changed; inside a folder it asks for a name and creates the folder through
	 * BackgroundOperationTask.
	 */
	private OnClickListener enterAddFolderEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (NetworkCheck.networkIsAvailable(UploadFolderSelector.this) == false) {
				Toast.makeText(UploadFolderSelector.this,	R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(UploadFolderSelector.this);			
				// The tag is the 0 or 1 set by initViewComponents or getFileList.
				switch (Integer.parseInt(v.getTag().toString())) {
				case 0:
					builder.setTitle(R.string.warning)
							.setMessage(R.string.cant_change)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
									}
								}).show();	
					break;
				default:			
									
					final EditText et = new EditText(UploadFolderSelector.this);
					et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					et.setSingleLine(true);
					builder.setTitle(R.string.new_a_folder)						
					.setMessage(R.string.folder_name)
					.setView(et)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface,int paramInt) {
							try {
								// An invalid or empty name only shows a warning and leaves the
								// dialog closed.
								if(!CommonFunctions.validateFileName(et.getText().toString()))
								{
									MessageDialog.show(UploadFolderSelector.this, R.string.warning, R.string.str_folder_name_is_empty);
								}
								else
								{
									// Forces the relist after creation to come from the server,
									// because the cached listing does not yet contain the new
									// folder.
									refreshFlag = true;
									Bundle bundleArgs = new Bundle();
									bundleArgs.putString(BackgroundOperationTask.PARAM_ADD_FOLDER,CommonFunctions.getRefinedFileName(et.getText().toString()));
									BackgroundOperationTask backgroundTask = new BackgroundOperationTask(currentPath, bundleArgs);	
									backgroundTask.execute(new String[]{"doAddFolderInCurrentPath"});															
								}
							} catch (Exception ex) {					
								DebugLog.log(ex);
							}							
						}
					})
					.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface,int paramInt) {}
					}).show();

					et.requestFocus();
					// The 200 ms delay gives the dialog time to attach the field before the
					// keyboard is requested.
					et.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager keyboard = (InputMethodManager) UploadFolderSelector.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							keyboard.showSoftInput(et, 0);
						}
					},200);
					break;
				}
			}
			
		}
	};

	/**
	 * Lets background listing code show the no-network toast on the main thread.
	 */
	public Handler noNetworkHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(UploadFolderSelector.this,R.string.noNetwork, Toast.LENGTH_LONG).show();

		}

	};
	
	
	/**
	 * Copies one item, named by the "filename" and "filepath" extras, into mUploadFolderPath as a
	 * server-side job. When the server accepts, it records a BackgroundCopyTask and opens the
	 * background task list.
	 */
	public class AsyncCopyTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private String mName;
		private String mPath;
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try {
				mName = UploadFolderSelector.this.getIntent().getExtras().getString("filename");
				mPath = UploadFolderSelector.this.getIntent().getExtras().getString("filepath");

				DebugLog.log("ProgressDialog.show()");
				mProgressDialog = ProgressDialog.show(UploadFolderSelector.this,null, getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Dismissing the dialog by back key cancels the task, which skips onPostExecute.
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							cancel(true);
						}
						});
				
				
			} catch (Exception e) {
				DebugLog.log(e);
				cancel(true);
			}	
			DebugLog.log("onPreExecute() left");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean resultCopy = false;

			try{
					// Drops the cached listing of the destination, keyed by the URL-encoded path
					// (for example "/Public/A" becomes "%2FPublic%2FA"), so the next visit fetches
					// it again.
					CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath, "UTF-8"));					
					NasDaemonTaskState TaskState = new NasDaemonTaskState();
					TaskState = ListController.copyFile(session, mPath, mName, mUploadFolderPath,serverRequestFailedHandler);
					// Status 1 is the only case counted as accepted; its pid lets the background
					// task list follow the job.
					if(TaskState.getStatus()==1){
						ArrayList<String> myList = new ArrayList<String>();
						myList.add(mName);
						BackgroundCopyTask task = new BackgroundCopyTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPath).setDestination(mUploadFolderPath).setFileList(myList).build();
						BackgroundTaskManager.getInstance().add(task);
						resultCopy = true;
					}else{
						resultCopy = false;
					}
				} catch (Exception ex) {
					DebugLog.log(ex);
					return resultCopy;
				}

			return resultCopy;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			mProgressDialog = null;
			super.onCancelled();
		}

		/**
		 * Any false result, including a server refusal or an exception, is shown with the same
		 * source_same message.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}

			if (result == false) {
				Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Intent intent = new Intent(UploadFolderSelector.this, BackgroundTaskListActivity.class);
				intent.putExtra("server", SelServer);
				startActivity(intent);
				finish();
			}
		}

	}

	/**
	 * Copies several items whose "filename" and "filepath" extras are parallel lists. Adjacent
	 * items with the same source folder are sent as one multiCopy batch, each accepted batch is
	 * recorded as a BackgroundCopyTask, and the first item that fails check stops the rest.
	 */
	public class AsyncMultiCopyTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private ArrayList<String> mName;
		private ArrayList<String> mPaths;
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try {
				mName = UploadFolderSelector.this.getIntent().getExtras().getStringArrayList("filename");
				mPaths= UploadFolderSelector.this.getIntent().getExtras().getStringArrayList("filepath");

				DebugLog.log("ProgressDialog.show()");
				mProgressDialog = ProgressDialog.show(UploadFolderSelector.this,null, getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							cancel(true);
						}
						});
				
				
			} catch (Exception e) {
				DebugLog.log(e);
				cancel(true);
			}	
			DebugLog.log("onPreExecute() left");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean resultCopy = false;

				try{
					ArrayList<String> myList = new ArrayList<String>();
					CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath, "UTF-8"));	
					// checkPath is the source folder of the batch being built; insert holds its
					// item names.
					String checkPath = mPaths.get(0);
					ArrayList<String> insert = new ArrayList<String>();
					
					NasDaemonTaskState TaskState = new NasDaemonTaskState();
					for(int i=0; i<mPaths.size(); i++)	
					{
						TaskState = new NasDaemonTaskState();
						// Stopping here leaves earlier batches sent; the result is false only if
						// no batch was sent yet.
						if((check(mPaths.get(i), mUploadFolderPath, mName.get(i)))==true)
						{
							return resultCopy;
						}
						else
						{	
							insert.add(mName.get(i));
							if(i+1<mPaths.size())
							{
								// Only adjacent equal paths merge. For paths [P, P, Q] and names
								// [a, b, c], the batch [a, b] is sent for P when the next path
								// changes, then [c] is sent for Q as the last item; paths [P, Q,
								// P] give three batches.
								if (!checkPath.equals(mPaths.get(i+1)))	
								{
									TaskState = ListController.multiCopy(session, mPaths.get(i), insert, insert.size(),mUploadFolderPath, serverRequestFailedHandler);
									if(TaskState.getStatus()==1)
									{
										BackgroundCopyTask task = new BackgroundCopyTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(insert).build();
										BackgroundTaskManager.getInstance().add(task);
									}
									// Set once a batch has been sent, whatever status the server
									// returned.
									resultCopy = true;
									checkPath = mPaths.get(i+1);
									insert.clear();
								}
							}
							else
							{
								TaskState = ListController.multiCopy(session, mPaths.get(i), insert, insert.size(), mUploadFolderPath, serverRequestFailedHandler);
								if(TaskState.getStatus()==1)
								{
									BackgroundCopyTask task = new BackgroundCopyTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(insert).build();
									BackgroundTaskManager.getInstance().add(task);
								}
								
								resultCopy = true;
								checkPath = mPaths.get(i);
								insert.clear();
							}
						}
					}

				} catch (Exception ex) {
					DebugLog.log(ex);
					return resultCopy;
				}

			return resultCopy;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			mProgressDialog = null;
			super.onCancelled();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}

			if (result == false) {
				Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Intent intent = new Intent(UploadFolderSelector.this, BackgroundTaskListActivity.class);
				intent.putExtra("server", SelServer);
				startActivity(intent);
				finish();
			}
		}

	}
	
	/**
	 * Moves one item like AsyncCopyTask but records a BackgroundMoveTask and returns RESULT_OK to
	 * the caller on success.
	 */
	public class AsyncMoveTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private String mName;
		private String mPath;
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try {
				mName = UploadFolderSelector.this.getIntent().getExtras().getString("filename");
				mPath = UploadFolderSelector.this.getIntent().getExtras().getString("filepath");

				DebugLog.log("ProgressDialog.show()");
				mProgressDialog = ProgressDialog.show(UploadFolderSelector.this, null,	getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							cancel(true);
						}
						});
				
				
			} catch (Exception e) {
				DebugLog.log(e);
				cancel(true);
			}	
			DebugLog.log("onPreExecute() left");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean resultCopy = false;
			
				try{
						CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath, "UTF-8"));
						// A move also changes the source folder, so its cached listing is dropped
						// as well.
						CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mPath, "UTF-8"));						
						
						NasDaemonTaskState TaskState = new NasDaemonTaskState();
						TaskState = ListController.moveFile(session, mPath, mName, mUploadFolderPath, serverRequestFailedHandler);
						if(TaskState.getStatus()==1){
							ArrayList<String> myList = new ArrayList<String>();
							myList.add(mName);
							BackgroundMoveTask task = new BackgroundMoveTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPath).setDestination(mUploadFolderPath).setFileList(myList).build();
							BackgroundTaskManager.getInstance().add(task);
							resultCopy = true;
						}else{
							resultCopy = false;
						}
				} catch (Exception ex) {
					DebugLog.log(ex);
					return resultCopy;
				}

			return resultCopy;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			if (isCancelled()) {
				mProgressDialog = null;
			}
			super.onCancelled();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}

			if (result == false) {
				Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Intent intent = new Intent(UploadFolderSelector.this, BackgroundTaskListActivity.class);
				intent.putExtra("server", SelServer);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		}

	}
	
	
	/**
	 * Batched move with the same grouping, stop rule and result rule as AsyncMultiCopyTask. It
	 * drops the cached listings of the destination and of every source folder before sending.
	 */
	public class AsyncMultiMoveTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog;
		private ArrayList<String> mName;
		private ArrayList<String> mPaths;
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try {
				mName = UploadFolderSelector.this.getIntent().getExtras().getStringArrayList("filename");
				mPaths= UploadFolderSelector.this.getIntent().getExtras().getStringArrayList("filepath");

				DebugLog.log("ProgressDialog.show()");
				mProgressDialog = ProgressDialog.show(UploadFolderSelector.this, null,	getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							cancel(true);
						}
						});
				
				
			} catch (Exception e) {
				DebugLog.log(e);
				cancel(true);
			}	
			DebugLog.log("onPreExecute() left");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean resultMove = false;
			
				try{
					ArrayList<String> myList = new ArrayList<String>();
					CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mUploadFolderPath, "UTF-8"));
					// A path that appears more than once is simply dropped again.
					for(int i=0; i<mPaths.size(); i++)
						CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mPaths.get(i), "UTF-8"));	
					
					NasDaemonTaskState TaskState = new NasDaemonTaskState();
					String checkPath = mPaths.get(0);
					ArrayList<String> insert = new ArrayList<String>();
					
					for(int i=0; i<mPaths.size(); i++)	
					{
						TaskState = new NasDaemonTaskState();
						if((check(mPaths.get(i), mUploadFolderPath, mName.get(i)))==true)
						{
							return resultMove;
						}
						else
						{	
							insert.add(mName.get(i));
							if((i+1)<mPaths.size())
							{
								if (!checkPath.equals(mPaths.get(i+1)))	
								{
									TaskState = ListController.multiMove(session, mPaths.get(i), insert, insert.size(),mUploadFolderPath, serverRequestFailedHandler);
									if(TaskState.getStatus()==1)
									{
										BackgroundMoveTask task = new BackgroundMoveTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(insert).build();
										BackgroundTaskManager.getInstance().add(task);
									}
									resultMove = true;
									checkPath = mPaths.get(i+1);
									insert.clear();
								}
							}
							else
							{
								TaskState = ListController.multiMove(session, mPaths.get(i), insert, insert.size(), mUploadFolderPath, serverRequestFailedHandler);
								if(TaskState.getStatus()==1)
								{
									BackgroundMoveTask task = new BackgroundMoveTask.Builder().setSession(session).setStartTime(TimeHelper.getDateTimeNow()).setPid(TaskState.getPid()).setSource(mPaths.get(i)).setDestination(mUploadFolderPath).setFileList(insert).build();
									BackgroundTaskManager.getInstance().add(task);
								}
								resultMove = true;
								checkPath = mPaths.get(i);
								insert.clear();
							}
						}
					}
			
				} catch (Exception ex) {
					DebugLog.log(ex);
					return resultMove;
				}

			return resultMove;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			if (isCancelled()) {
				mProgressDialog = null;
			}
			super.onCancelled();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}

			if (result == false) {
				Toast.makeText((Context) UploadFolderSelector.this,R.string.source_same, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Intent intent = new Intent(UploadFolderSelector.this, BackgroundTaskListActivity.class);
				intent.putExtra("server", SelServer);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		}

	}
	
	
	/**
	 * The rows can take focus, so D-pad selection moves focusability from the previously focused
	 * child to the selected row.
	 */
	OnItemSelectedListener itemListOnItemSelected = new OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView, View paramView,
				int i, long l) {
			if (paramAdapterView.getFocusedChild() != null) {
				paramAdapterView.getFocusedChild().setFocusable(false);
			}		
			if (paramView != null) {
				paramView.setFocusable(true);
				paramView.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {}
	};
	
	
	/**
	 * Runs a named operation from mOperationMap off the main thread and shows the listing it
	 * produces. mCurrentPath is captured at creation, so the result redraws the screen only if the
	 * user has not navigated elsewhere.
	 */
	private class BackgroundOperationTask extends
		AsyncTask<String, Integer, ArrayList<FileItem>> {

		private ProgressDialog mProgressDialog;
		public String mCurrentPath = "";
		private ArrayList<FileItem> mTaskFileList = null;
		/**
		 * Set by an operation and reported by onPostExecute after the list is shown.
		 */
		private int mErrorCode = SUCCESS;	
		

		Bundle mBundle = null;
		public final static String PARAM_ADD_FOLDER = "addFolder";
		/**
		 * Maps operation names passed to execute to their implementations; a name that is not
		 * registered leads to an exception that doInBackground catches.
		 */
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		
		/**
		 * Raised when addFolder returns 4.
		 */
		public final static int PERMISSION_DENIED = 0x01;
		public final static int SUCCESS = 0;
		
		public BackgroundOperationTask(String strCurrentPath, Bundle bundle) {
			mCurrentPath = strCurrentPath;
			mBundle = bundle;
			mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
			mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
		}

		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();
			try {
				// Rebuilds the screen before showing the dialog over it.
				UploadFolderSelector.this.initViewComponents();
				mProgressDialog = ProgressDialog.show(UploadFolderSelector.this, null, getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								cancel(true);
							}
							});	
			} catch (Exception ex) {
				DebugLog.log(ex);
				cancel(true);
			}
			DebugLog.log("onPreExecute() left");
		}

		@Override
		protected ArrayList<FileItem> doInBackground(String... currentOperation) {

			DebugLog.log("doInBackground(String... currentOperation) called");
			try {				
				if (currentOperation[0] != null) {
					DebugLog.log("currentOperation: " + currentOperation[0]);
					// Operations write their result into mTaskFileList instead of returning it.
					mOperationMap.get(currentOperation[0]).invoke();
				} else {
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				}

			} catch (Exception ex) {
				DebugLog.log(ex);
				// On failure the cancel cleanup runs here and the list gathered so far, possibly
				// null, is still returned.
				onCancelled();
			}

			if (mTaskFileList != null) {
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
			}
			return mTaskFileList;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			if (isCancelled()) {
				
				// A partial listing is discarded only while the user is still in the folder it
				// belongs to.
				if (mCurrentPath.equals(currentPath) && (mTaskFileList != null && mTaskFileList.size() > 0)) {
					mTaskFileList.clear();
				}
				mProgressDialog = null;
				
			}
			// Always reset, so later listings may use the cache again.
			refreshFlag = false;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<FileItem> fileList) {
			DebugLog.log("onPostExecute() called");
			super.onPostExecute(fileList);
			if (!isCancelled()) {
				// Unlike handler, no ".." row is prepended to this listing.
				UploadFolderSelector.this.fileList = fileList;
				if (fileList != null) {
					DebugLog.log("fileList.size(): " + fileList.size());
				}

				boolean doUpdateView = false;
				// A listing for a folder the user has left replaces fileList but does not rebuild
				// the screen.
				if (mCurrentPath.equals(currentPath)) {
					doUpdateView = true;
				}
				if (doUpdateView) {					
					UploadFolderSelector.this.initViewComponents();
					if (fileList != null && fileList.size() > 0)
						mListView.setVisibility(View.VISIBLE);
					
					refreshFlag=false;
				}
				// Binds the rows in all cases, after any rebuild above, so the new view tree gets
				// an adapter.
				setFileList();
				if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
					DebugLog.log("mProgressDialog.dismiss()");
					mProgressDialog.dismiss();
				}
				
				if (mErrorCode != SUCCESS) {
					switch (mErrorCode) {
						case PERMISSION_DENIED:
							MessageDialog.show(UploadFolderSelector.this, R.string.warning, R.string.str_permission_denied);
							break;
						default:
							break;				
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		private class doAddFolderInCurrentPath implements doBackgroundOperation {

			@Override
			public void invoke() {
				// Creates the folder inside the activity's currentPath, then lists that path again
				// in the same background run so the new folder appears.
				if (BackgroundOperationTask.this.mBundle != null) {
					String addFolder = BackgroundOperationTask.this.mBundle.getString(BackgroundOperationTask.PARAM_ADD_FOLDER);
					if (addFolder != null && !addFolder.equals("")) {
						int resultCode = ListController.addFolder(session,currentPath, addFolder, serverRequestFailedHandler);
						// result code 4 means permission denied
						if (resultCode == 4) {
							BackgroundOperationTask.this.mErrorCode = PERMISSION_DENIED;
						}
										
						mOperationMap.get("doListItemsInCurrentPath").invoke();
						
					}
				}
			}
		}

		/**
		 * Reads the cached XML for the folder, or for "root" at the share root. The cache is used
		 * only when refreshFlag is false and the cached string is not empty; otherwise it fetches
		 * from the server as getFileList does and clears refreshFlag.
		 */
		private class doListItemsInCurrentPath implements doBackgroundOperation {

			@Override
			public void invoke() {
				DebugLog.log("++++++++");
				if (!NetworkCheck
						.networkIsAvailable(UploadFolderSelector.this)) {
					// A null list leaves the current adapter in place in setFileList.
					BackgroundOperationTask.this.mTaskFileList = null;
					noNetworkHandler.sendEmptyMessage(0);
				} else {
					String xmlString = "";
					if (BackgroundOperationTask.this.mCurrentPath.equals("/") || BackgroundOperationTask.this.mCurrentPath.equals("")) {
						xmlString = FileController.read(session.getServer(),"root", UploadFolderSelector.this);
					} else {
						xmlString = FileController.read(session.getServer(),BackgroundOperationTask.this.mCurrentPath, UploadFolderSelector.this);
					}
					DebugLog.log("refreshFlag: " + refreshFlag);
					DebugLog.log("xmlString(from cache): "+ xmlString.toString());
					// This reduces to "not refreshing and the cache is not empty"; for example,
					// right after a folder is added refreshFlag is true, so the server is asked
					// even when a cache exists.
					if (!refreshFlag&&(refreshFlag||!xmlString.toString().equals(""))) {
						if (BackgroundOperationTask.this.mCurrentPath.equals("/") || BackgroundOperationTask.this.mCurrentPath.equals("")) {
							BackgroundOperationTask.this.mTaskFileList = CacheParse.parseRoot(xmlString, session);
						} else {
							BackgroundOperationTask.this.mTaskFileList = CacheParse.parse(xmlString, session, 0);
						}
					} else {
						if (mLinkedCurrentFolderPath.size() > 0) {
							BackgroundOperationTask.this.mTaskFileList = ListController.getFolderList(session,currentPath, UploadFolderSelector.this, serverRequestFailedHandler, true);
						} else {
							BackgroundOperationTask.this.mTaskFileList = ListController.getWritableShareRootFolderList(session,UploadFolderSelector.this, serverRequestFailedHandler, true);
						}
						refreshFlag = false;
					}

				}
			}
		}
	}

	/**
	 * One unit of work run by BackgroundOperationTask; implementations report through fields of
	 * the task, not a return value.
	 */
	public interface doBackgroundOperation {
		public void invoke();
	}
	
}
