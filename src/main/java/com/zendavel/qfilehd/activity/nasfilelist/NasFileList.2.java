package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.component.CameraConfigurationManager;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This screen lists the contents of a NAS folder. It can be opened at a path given in the intent,
 * and it reloads on resume.
 */
public class NasFileList extends CommonActivity {

	public static int resumePosition = -1;
	private static FileObserverListener currentFileObserverListener = null;
	private boolean FilterList;
	InputMethodManager imm;
	LayoutInflater mInflater;
	private Session session = null;
	private ArrayList<FileItem> mFileList = null;
	private ListView mListView = null;
	private TextView numberofFiles = null;
	private LinearLayout listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private LinearLayout multiMenu = null;
	private FrameLayout footerMenu = null;
	/**
	 * Each entry is one path segment with its leading slash, so joining them in order gives the
	 * full path. For example, "/Public/photos" is held as ["/Public", "/photos"], and an empty
	 * list means the root.
	 */
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	private String currentPath;
	private String filter_key;
	private DownloadService mDownloadService;
	private UploadService mUploadService;
	private volatile boolean mConfirmAddServer;
	private ErrorHandlingContext mErrorHandlingContext;
	public boolean mHasCamera;
	/**
	 * This is true only between the end of onCreate and the next onResume, which clears it.
	 */
	private boolean mIsOnCreateCalled;
	private View.OnClickListener enterRefreshEvent;
	private View.OnClickListener filterEvent;
	private View.OnClickListener searchCancelEvent;
	private View.OnClickListener enterAddFolderEvent;
	private View.OnClickListener enterUploadEvent;
	private View.OnClickListener enterTransferStatusEvent;
	private View.OnClickListener enterShareLinkListEvent;
	private View.OnClickListener enterToGoBoxSettingsEvent;
	private View.OnClickListener enterMoreMenuEvent;
	private View.OnClickListener enterAirPlayEvent;
	private View.OnClickListener enterDLNAEvent;
	private View.OnClickListener enterDownloadFolderEvent;
	private View.OnClickListener enterSettingEvent;
	private View.OnClickListener multi_allEvent;
	private View.OnClickListener pickModeEvent;
	private View.OnClickListener backEvent;
	private View.OnClickListener homeEvent;
	private View.OnClickListener searchEvent;
	private View.OnClickListener multiEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.log("NasFileList - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nas_file_list);

		mListView = (ListView) findViewById(R.id.MediaCenterListView);
		numberofFiles = new TextView(this);
		// 40 dp is converted to pixels for the current screen. For example, at density 2.0 the
		// footer is 80 px tall.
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
		// D-pad focus moving down from the footer goes to the refresh button.
		numberofFiles.setNextFocusDownId(R.id.refresh_button);
		// The footer shows the file count. It is added as non-selectable, so taps on it never
		// reach the list's item handling.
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
				// Only the key-down half of Enter is handled, so one press starts one filtered
				// listing instead of two.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (!NetworkCheck.networkIsAvailable(NasFileList.this)) {
						Toast.makeText(NasFileList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return false;
					}
					if (imm.isActive())
						imm.showSoftInput(((EditText) findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
					filter_key = ((EditText) findViewById(R.id.filter_edit)).getText().toString();
					// If the filter text fails the file-name check, a warning is shown and the key
					// is not consumed.
					if (!CommonFunctions.validateFileName(filter_key)) {
						MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
						return false;
					}

					// The flag is set before the listing runs. While it is true, setMultiButton
					// hides compress and share link for non-ToGoBox sessions.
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

		showSingleSelectMode();
		mErrorHandlingContext = new ErrorHandlingContext();
		mInflater = LayoutInflater.from(this);

		getMimeTypes();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shared resume position starts at -1 on every new instance of this screen.
		resumePosition = -1;

		Intent intent = getIntent();
		String action = intent.getAction();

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
				// The server from the extras replaces SelServer only when a folder path comes with
				// it. Without a path, the Server built above is dropped and the list is not reset.
				if (path != null && path.length() > 0) {
					SelServer = server;
					mLinkedCurrentFolderPath.clear();
					// Empty pieces from leading, doubled or trailing slashes are skipped. For
					// example, "/Public//photos/" gives the entries "/Public" and "/photos".
					String[] paths = path.split("/");
					DebugLog.log("SelServer.getID(): " + SelServer.getID());
					DebugLog.log("SelServer.getHost(): " + SelServer.getHost());
					DebugLog.log("SelServer.getUsername(): " + SelServer.getUsername());
					DebugLog.log("SelServer.getSSL(): " + SelServer.getSSL());
					DebugLog.log("path: " + path);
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

		// This is appended without clearing the list. If the browse action already filled it, this
		// path is added under that folder.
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

		// Tasks and later screens read the path from CommonResource, so it must be published
		// before the first listing runs.
		CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

		mDownloadService = CommonResource.getDownloadService();
		// A service is started only when none is registered yet. The field keeps the value read
		// above, so it stays null in that case.
		if (mDownloadService == null)
			CommonResource.startDownloadService(this);
		mUploadService = CommonResource.getUploadService();
		if (mUploadService == null)
			CommonResource.startUploadService(this);

		try {
			// The camera probe can throw. In that case mHasCamera stays false and a short toast
			// reports the failure.
			mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist();
		} catch (Exception e) {
			DebugLog.log(e);
			Toast.makeText(this, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
		}

		// This needs mLinkedCurrentFolderPath filled first, because currentPath and the root
		// checks in it are derived from that list.
		initViewComponents();
		DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
		DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
		// This must be set before the first listing starts, so the onResume that follows onCreate
		// skips a second reload.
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
			// With no network, the method returns early. Both the file-observer save-back and
			// checkFunctionEnable are skipped for this resume.
			if (!NetworkCheck.networkIsAvailable(this)) {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				return;
			}

			// The first resume right after onCreate skips the reload, since onCreate already started one
			if (!mIsOnCreateCalled) {
				// Later resumes reload the current folder quietly and bypass the cached listing.
				BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null);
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

		// A file opened from this list leaves a static listener behind. On return, the user is
		// offered to save it back to the server, and then monitoring stops.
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

	private void initViewComponents() {

		if (session != null) {
			((TextView) findViewById(R.id.header_server)).setText(session.getServerName());
			((TextView) findViewById(R.id.header_server)).setSelected(true);
		}

		// The segments are joined into a full path, and an empty list becomes "/" for the root.
		String folderPath = "";
		for (String path : mLinkedCurrentFolderPath)
			folderPath += path;
		if (folderPath.equals(""))
			folderPath = "/";
		currentPath = folderPath;
		initListView();
		// Multi-select is hidden at the root.
		if (currentPath.equals("/") || currentPath.equals("")) {
			((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		}
		setMultiButton();
		setEnable();
		setPath();
	}

	/**
	 * On confirm, SelServer is saved under its own ID. Failures are only logged, and cancel does
	 * nothing.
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
	 * On confirm, the file is opened through startOpenThread. Errors are only logged.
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
	 * The tag on the add-folder and upload buttons records their state: 1 inside a folder, 0 at
	 * the root. At the root, the search button is hidden and the filter bar is turned off.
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
	 * The tag on each multi-select button tells multiEvent which action was pressed. Copy is 2 and
	 * move is 1, not in layout order.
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

		// With no session, the visibility of these buttons is left as it is.
		if (session != null) {
			// ToGoBox sessions never offer compress or share link. Non-admin users also lose move,
			// delete and more.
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
				// Compress needs firmware at least 4.0.0 by validNASFWversion, and share link
				// needs 4.1.0. Both are hidden below those versions.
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

	private void initListView() {
		DebugLog.log("show listview");
		if (listViewLayout != null)
			listViewLayout.setVisibility(View.VISIBLE);
		if (noticeTextViewLayout != null)
			noticeTextViewLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * This shows the empty-folder notice instead of the list. Multi-select stays visible only when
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
	 * This is the same layout switch as the empty notice, but with the load-error text.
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
}
