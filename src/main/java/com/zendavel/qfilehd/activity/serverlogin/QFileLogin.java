/*
 * Runs the start screen, which lists saved NAS servers, logs into one of them and routes files
 * that other apps share or request. onCreate starts the transfer and audio services and calls init
 * for one-time storage and notice dialogs. onResume turns the launching intent's action into
 * SystemConfig flags and starts AsyncGetServerListTask, which loads, sorts and binds the server
 * list and may log in automatically. A login goes serverlogin, then NASLoginHandle with a
 * login_listener, then loginHandler, which opens the file list or uploads the shared files.
 * selectedServer, session, serverID and logingFlag carry each login, and mThreadLock with
 * mUpdateLogout orders a logout save before the next list load.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.StorageHelper;
import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.debugtools.DebugToast;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.hotspot.ClientScanner;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qfilehd.activity.aboutqfile.AboutQfileHD;
import com.zendavel.qfilehd.activity.editserver.EditServer;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.nasfilelist.DownloadFolderActivity;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;
import com.zendavel.qfilehd.activity.searchlocalserverlist.SearchLocalServerList;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.IPInfoItem;
import com.zendavel.qfilehd.common.component.NASLoginHandle;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.ServerListAdapter;
import com.zendavel.qfilehd.common.uicomponent.ServerListItem;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.talraren.filemanager.FileManagerActivity;

/**
 * Only onFling changes state among the gesture callbacks, paging serverFlipper within its bounds.
 * The other callbacks log and return fixed values, and onTouch hands raw events to myGesture.
 */
public class QFileLogin extends CommonActionBarActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	public final int SERVER_DELETE_CONTENT = 0;
	public final int SERVER_EDIT_CONTENT = 1;
	/**
	 * Package id appended to both store URIs that installQfileFromGooglePlay opens.
	 */
	public static final String QFILE_PACKAGE_NAME = "com.zendavel.qfile";
	/**
	 * Server the current action works on. Item clicks, long clicks, auto-login, the open-in upload
	 * path and logout all set it, and loginHandler sets it to null after each login outcome.
	 * Threads that outlive that reset therefore read serverID or a captured Server instead.
	 */
	private Server selectedServer = null;
	/**
	 * Written by AsyncGetServerListTask.doInBackground and read and sorted in place by
	 * onPostExecute on the UI thread. It is null until the first load finishes.
	 */
	private ArrayList<Server> serverList = null;
	private ListView mServerListView;
	private ServerListAdapter mServerListAdapter;
	private ViewFlipper serverFlipper;
	private View currentView = null;
	/**
	 * Dialog ids for the showDialog/onCreateDialog path. The remove item there passes 1 and 2 as
	 * literals, which match these two values.
	 */
	private static final int DIALOG_FUNCTION_CONFIRM = 1;
	private static final int DIALOG_SERVERREMOVE_CONFIRM = 2;

	/**
	 * Item indices in the order of the items arrays built in showFunctionConfirmDialog and
	 * onCreateDialog: delete, edit, select a connection method.
	 */
	public static final int ITEM_REMOVE = 0;
	public static final int ITEM_EDIT = 1;
	public static final int ITEM_SELECT_OTHER_ADDRESS = 2;
	public static final int ITEM_CANCEL = 3;

	private ProgressDialog progressDialog = null;
	/**
	 * The what codes progressDialogHandler reads. Callers on any thread post them, so the dialog
	 * is only touched on the main looper.
	 */
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;
	/**
	 * Session of the latest login or logout. login_listener, the logout branch of onResume and
	 * serverLoginWithTUTK set it, and loginHandler and gotoEditNasHandler read it.
	 */
	private Session session = null;
	private GestureDetector myGesture;
	private FrameLayout point_layout;
	private View view = null;
	private RelativeLayout serverFrame;
	/**
	 * ID of the server being logged in or logged out. The background threads in loginHandler and
	 * processActionSend look the persisted Server up by this ID.
	 */
	private String serverID = null;
	/**
	 * Kept so the stop-login branch of loginHandler can interrupt the domain-list update.
	 */
	private Thread updateDomainListThread;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private final int REQ_ACTION_GET_CONTENT = 1;
	private final int REQ_ACTION_SEND = 2;
	private static String Tag = "[QFileLogin] --->";
	/**
	 * When true, a tap on a server opens its editor instead of logging in. Both remove-confirm
	 * dialogs set it back to false.
	 */
	private boolean EditFlag = false;
	/**
	 * True while a login is in progress. Auto-login skips its attempt when it is set.
	 * login_listener clears it on terminal events, and loginHandler clears it after every outcome.
	 * loginHandler takes the success or failure branch only while it is still true.
	 */
	private boolean logingFlag = false;
	/**
	 * NASLoginHandle of the current attempt. A new one is created for each attempt, and
	 * loginHandler reads its error code, timing and progress dialog.
	 */
	private NASLoginHandle loginHangle = null;

	private SharedPreferences preferences = null;
	/**
	 * Non-null while a list load runs, so showServerList never starts a second one. onPostExecute
	 * sets it back to null on each of its return paths.
	 */
	private AsyncTask<Void, Void, Void> mAsyncHandler = null; 
	/**
	 * Monitor the logout save thread and AsyncGetServerListTask share. The logout thread calls
	 * notifyAll on it, and the list task waits on it.
	 */
	private final Object mThreadLock = new Object();
	/**
	 * When still true as a list load finishes, onPostExecute logs into the controller's auto-login
	 * server. init and the SSL notice set it to false whenever they show a warning, so no login
	 * starts behind a dialog.
	 */
	public static volatile boolean useAutoLogin = false;
	/**
	 * SharedPreferences file name and key for the Wi-Fi BSSID saved by checkAutoBackupContacts and
	 * compared by checkLastConnectionWithQgenie.
	 */
	private final String CONNECTED_WIFI_MAC = "connected_wifi_mac";
	private final String LAST_WIFI_MAC = "last_wifi_mac";
	
	/**
	 * Builds an intent with FLAG_ACTIVITY_CLEAR_TOP. An existing instance of this screen is then
	 * reused, and the activities above it in the task are closed.
	 */
	public static Intent createIntent(Context c) {
		Intent intent = new Intent();
		intent.setClass(c, QFileLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_qfile_login);
		// Acquires the tunnel wrapper singleton. onDestroy releases it with
		// releaseSingletonObject.
		TutkTunnelWrapper.acquireSingletonObject();

		// The screen size and locale below are only logged.
		WindowManager w = getWindowManager();
		Display dis = w.getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight();

		DebugLog.log("Screen Width: " + width);
		DebugLog.log("Screen Height: " + height);
		Locale systemLanguage = getResources().getConfiguration().locale;
		DebugLog.log("Locale" + systemLanguage.toString());
		
		// The controller must be installed first, because the SSL check below, init and the list
		// task all read it through ServerRuntimeDataManager.
		ServerRuntimeDataManager.setServerController(new ServerController(this));

		findViewById(R.id.localfolder).setOnClickListener(localFolderEvent);
		findViewById(R.id.setting).setOnClickListener(settingsEvent);
		findViewById(R.id.addServer).setOnClickListener(autoSearchServerEvent);
		((ImageButton) findViewById(R.id.btn_info)).setOnClickListener(infoEvent);
		((ImageButton) findViewById(R.id.btn_TransferStatusInfo)).setOnClickListener(transferStatusInfoEvent);

		serverFrame = (RelativeLayout) findViewById(R.id.ServerFrame);
		serverFlipper = (ViewFlipper) findViewById(R.id.serverFlipper);
		mServerListView = (ListView) findViewById(R.id.realServerListView);

		CommonResource.startDownloadService(QFileLogin.this);
		CommonResource.startUploadService(QFileLogin.this);
		// The token from this bind is kept for unbindFromAudioPlayerService in onDestroy.
		// mServiceConnection fills mAudioPlayerService.
		mToken = CommonResource.bindToAudioPlayerService(QFileLogin.this, mServiceConnection);

		// A certificate notice is shown only when the qsync server has a non-empty ID, the
		// SHOW_SSL_CERTIFICATE_AUTO_UPLOAD flag is on, and the matching stored server has SSL "1"
		// without isHasSSLLoginPass. All three must hold, and any null along the chain leaves the
		// notice off.
		boolean showSSLCertMessage = false;
		ServerController serverController = ServerRuntimeDataManager.getServerController();
		Server currentQsyncServer = serverController.getQsyncServer();
		if (currentQsyncServer != null) {
			String qsyncServerId = currentQsyncServer.getID();
			if (qsyncServerId != null && qsyncServerId.isEmpty() == false && SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD) {
				Server autoUploadServer = serverController.getServer(qsyncServerId);
				if (autoUploadServer != null && autoUploadServer.getSSL().equals("1") && !autoUploadServer.isHasSSLLoginPass()) {
					showSSLCertMessage = true;
				}
			}
		}

		// The flag is cleared whatever the outcome, so later onCreate calls in the same process
		// skip the check.
		SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = false;
		
		// While the notice is up, auto-login is off and init waits for the Yes button. init then
		// runs after the second_launch write below, so on a first launch it sees 1 rather than 0.
		if (showSSLCertMessage) {
			String infoString = String.format(getResources().getString(R.string.start_from_this_version_app_will_check_certificate), getResources().getString(R.string.appName));
			QFileLogin.useAutoLogin = false;
			new AlertDialog.Builder(QFileLogin.this)
								.setTitle(R.string.appName)
								.setMessage(infoString)
								.setPositiveButton(R.string.str_yes,new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										init();
									}})
								.create()
								.show();
		}
		else {
			init();
		}

		if (SelServer != null)
			selectedServer = SelServer;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// onResume runs after onCreate and loads the server list because of this flag.
		SystemConfig.UPDATE_SERVERLIST = true;
		if (mActionBar != null) {
			mActionBar.setHomeButtonEnabled(false);
		}

		// First launch only: second_launch goes from 0 to 1 and the search screen opens at once,
		// the same as tapping the add-server button.
		int second_launch = getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("second_launch", 0);

		if (second_launch == 0) {
			getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("second_launch", 1).commit();
			autoSearchServerEvent.onClick(findViewById(R.id.addServer));
		}
	}

	/**
	 * Decides between storage checks and a one-time notice, using the second_launch and
	 * no_support_msg preferences.
	 */
	private void init() {
		preferences = getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		
		// Trace: on a first launch second_launch is 0, so the storage checks run. On the next
		// launch second_launch is 1 and no_support_msg defaults to 1, so the notice shows and
		// no_support_msg becomes 0. From then on the second test is true and the storage checks
		// run again.
		if (preferences.getInt("second_launch", 0) != 1 || preferences.getInt("no_support_msg", 1) != 1) {
		StorageHelper.determineStorageOptions();
		// When no storage path is found, the app shows an alert and skips the auto-login.
		if (StorageHelper.mPaths == null || StorageHelper.mPaths.length == 0) {
			QFileLogin.useAutoLogin = false;
			CommonResource.showMessageAlarm(QFileLogin.this, getResources().getString(R.string.appName), getResources().getString(R.string.str_no_available_storage));
		}
		else {
			// A missing download folder is created. mkdirs can return false when the directory
			// exists by the time it runs, so isDirectory has the last word on success.
			String downloadFolderPath = SystemConfig.getDownloadPath(QFileLogin.this);
			File downloadFolderFile = new File(downloadFolderPath);
			if (downloadFolderFile.exists() == false) {
				boolean folderWasCreated = true;
				if (downloadFolderFile.mkdirs() == false) {
					if (downloadFolderFile.isDirectory() == false) {
						folderWasCreated = false;
					}
					else {
						folderWasCreated = true;
					}
				}
				else {
					folderWasCreated = true;
				}
				// If the folder still cannot be made, the Yes button only stores the default path
				// in download_folder_path. The folder is not created here.
				if (folderWasCreated == false) {
					QFileLogin.useAutoLogin = false;
					new AlertDialog.Builder(QFileLogin.this)
										.setTitle(R.string.warning)
										.setMessage(getString(R.string.download_folder_path_does_not_exist_message))
										.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// set download folder path to default
												SharedPreferences.Editor edit = preferences.edit();
												edit.putString("download_folder_path", SystemConfig.getDefaultDownloadPath(QFileLogin.this));
												edit.commit();
											}})
										.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}})
										.create()
										.show();
				}
			}			
			else  {
				// On KitKat and later an existing download folder must also be writable, or a
				// warning replaces the auto-login.
				if (HelperUtil.isKitKatOrLater() && (StorageHelper.canWrite(SystemConfig.getDownloadPath(QFileLogin.this)) == false)) {
					QFileLogin.useAutoLogin = false;
					CommonResource.showMessageAlarm(QFileLogin.this, getResources().getString(R.string.warning), 
							getResources().getString(R.string.download_folder_path_does_not_have_write_permission_message));
				}
			}
		}
		}
		else {
			// no_support_msg is set to 0 so this notice shows only once. The install button opens
			// the store page through installQfileFromGooglePlay.
			useAutoLogin = false;
			preferences.edit().putInt("no_support_msg", 0).commit();
			
			DialogManager.showMessageDialog2(QFileLogin.this,
				getResources().getString(R.string.appName),
				getResources().getString(R.string.tablet_no_longer_support),
				false, "", null,
				getResources().getString(R.string.str_install_qfile),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						installQfileFromGooglePlay();
					}
				},
				getResources().getString(R.string.cancel), null);
		}
	}

	/**
	 * Opens the store app with a market: URI. If no activity handles it, it opens the https store
	 * page instead. An exception from that second startActivity is not caught, and the method
	 * returns true on every path that completes.
	 */
	public boolean installQfileFromGooglePlay() {
		try {
			Intent installQfileIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + QFILE_PACKAGE_NAME));
			startActivity(installQfileIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Intent installQfileIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ QFILE_PACKAGE_NAME));
			startActivity(installQfileIntent);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Drops pending show or dismiss messages so none reach a dialog of the destroyed activity.
		if (progressDialogHandler != null)
			progressDialogHandler.removeCallbacksAndMessages(null);
		TutkTunnelWrapper.releaseSingletonObject();
		CommonResource.stopCurrentAudioPlay();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notification id 111111, the same id the back-key dialogs clear when they stop
		// audio.
		notificationManager.cancel(111111);

		CommonResource.unbindFromAudioPlayerService(mToken);
		DebugLog.log(Tag + "QFileLogin unbindFromAudioPlayerService");

		// A running audio service is stopped, and the shared intent is set to null so later checks
		// see that no audio service is running.
		if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
			stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
			CommonResource.setCurrentAudioPlayerServiceIntent(null);
		}
		CommonResource.startTransferHttpServer(QFileLogin.this, false,"");

		super.onDestroy();
		DebugLog.log("onDestroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.log("onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.log("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_qfile_login_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both menu items reuse the click listeners with a null view, which those listeners never
	 * read.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch (item.getItemId()) {
		case R.id.action_transfer_status:
			transferStatusInfoEvent.onClick(null);
			break;
		case R.id.action_about:
			infoEvent.onClick(null);
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
		}

		return bResult;
	}

	private void showWelcomePage() {
		serverFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the list only when no load is in progress. A call made during a load is dropped, and
	 * the running task shows the list as it reads it.
	 */
	private void showServerList() {
		if (mAsyncHandler == null)
			mAsyncHandler = new AsyncGetServerListTask().execute();
	}

	/**
	 * Loads the server list off the UI thread, binds it to mServerListView, and then tries the
	 * auto-login.
	 */
	class AsyncGetServerListTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown through the handler so that its main-looper check
			// applies.
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		}
		@Override
		protected Void doInBackground(Void...params) {
			// A logout started in onResume sets mUpdateLogout before this task runs. The task then
			// waits for that thread to clean and save the server, so the list read below includes
			// the change. The wait ends on notifyAll from the logout thread or after 30000 ms,
			// whichever comes first. The logout thread clears the flag when it is done, and a
			// timed-out wait clears it here, so only one load waits.
			if (mUpdateLogout) {
				synchronized (mThreadLock) {
					try {
						if (mUpdateLogout)
							mThreadLock.wait(30000);
					}
					catch (InterruptedException e) {
						DebugLog.log(e);
					}				
					mUpdateLogout = false;
				}
			}
			// Polls the controller up to 1000 times at 100 ms, so at most about 100 s, while it is
			// still initialising. After that the list is read whatever the state.
			for (int i = 0; i < 1000; i++) {
				if (ServerRuntimeDataManager.getServerController().isIniting()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						DebugLog.log(e);
					}
				}
				else {
					break;
				}
			}
			serverList = ServerRuntimeDataManager.getServerController().getServerList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			// With no servers the list view is hidden and the welcome frame shows instead.
			if (serverList == null || serverList.size() == 0) {
				mServerListView.setVisibility(View.GONE);
				showWelcomePage();
			} else {
				if (serverList.size() > 0) {
					// Newest first by modified time. The flipper is emptied, and a new adapter
					// gets the three handlers, which receive the row position in msg.arg1.
					Collections.sort(serverList, new DateModifiedComparator());
					serverFlipper.removeAllViewsInLayout();
					mServerListAdapter = new ServerListAdapter(QFileLogin.this, serverList);
					DebugLog.log("mServerListAdapter.setDeleteItemNotifyListener()");
					mServerListAdapter.setServerMoreEditNotifyHandler(serverMoreEditHandler);
					mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
					mServerListAdapter.setLongClickItemNotifyHandler(longClickServerItemHandler);
					mServerListView.setAdapter(mServerListAdapter);
					mServerListView.setVisibility(View.VISIBLE);
					mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					mServerListView.setOnItemClickListener(serverListOnItemClick);
					mServerListView.setOnItemSelectedListener(serverListOnItemSelected);
					mServerListView.setItemsCanFocus(true);
					// The welcome frame is hidden once the list shows.
					serverFrame.setVisibility(View.GONE);
				}
			}
			if (QFileLogin.useAutoLogin) {
				ServerController serverController = ServerRuntimeDataManager.getServerController();
				Server autoLoginServer = serverController.getAutoLoginServer();
				if (autoLoginServer != null) {
					if (!NetworkCheck.networkIsAvailable(QFileLogin.this)) {
						Toast.makeText(QFileLogin.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
						mAsyncHandler = null;
						return;
					} else {
						if (logingFlag) {
							mAsyncHandler = null;
							return;
						}
						logingFlag = true;
						SystemConfig.WEBDAV_PORT = autoLoginServer.getWebDavPort();
						selectedServer = autoLoginServer;
						// A remembered password ("1") logs in at once. Otherwise logingFlag is
						// reset and the credentials dialog asks first.
						if (autoLoginServer.getDoRememberPassword().equals("1")) {
							serverlogin();
						} else {
							logingFlag = false;
							showDialogIsRemeberPasswordOFF();
						}
					}	
				}

				// Cleared after one attempt, so a later list reload does not log in again.
				QFileLogin.useAutoLogin = false;
			}
			mAsyncHandler = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Sorts by getModifiedTime strings, case-insensitively and in reverse. For example s1 "100"
	 * and s2 "200" return a positive value, so "200" comes first. The order is chronological only
	 * as far as the strings sort that way.
	 */
	class DateModifiedComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Server it1 = (Server) o1;
			Server it2 = (Server) o2;
			String s1 = it1.getModifiedTime();
			String s2 = it2.getModifiedTime();
			return s2.toLowerCase().compareTo(s1.toLowerCase());
		}
	}

	/**
	 * Records the server to delete and asks for confirmation. The delete then runs on a worker
	 * thread.
	 */
	public void deleteServerConfirm(Server server) {
		selectedServer = server;
		showDeleteServerConfirmAlarm(getResources().getString(R.string.confrimDelete), currentView);
	}

	/**
	 * On confirm the progress dialog shows and a worker thread deletes the server.
	 * updateServerListHandler then closes the dialog, reloads the list and shows a toast. The view
	 * argument is not read.
	 */
	private void showDeleteServerConfirmAlarm(String message, View view) {
		new AlertDialog.Builder(this).setCancelable(false).setTitle(selectedServer.getName())
				.setMessage(message).setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
						// The worker gets a new Server built from selectedServer, so it never
						// reads the field that other actions reassign.
						final Server serverToBeDeleted = new Server(selectedServer);
						final ServerController serverController = ServerRuntimeDataManager.getServerController();

						new Thread(new Runnable(){
							@Override
							public void run() {
								// Queued downloads and uploads for the server are removed first,
								// on each service that is bound.
								if (CommonResource.hasTransferTasks(serverToBeDeleted)) {
									DownloadService downloadService = CommonResource.getDownloadService();
									if (downloadService != null) {
										downloadService.removeAllServerTasks(serverToBeDeleted);
									}

									UploadService uploadService = CommonResource.getUploadService();
									if (uploadService != null) {
										uploadService.removeAllServerTasks(serverToBeDeleted);
									}
								}
								// If the deleted server fed photo auto-upload, a reset flag is set
								// in preferences.
								if(CommonResource.isAutoUploadServer(serverToBeDeleted))
									getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_photo_auto_upload", 1).commit();
								if(CommonResource.isQGenieAutoUploadServer(serverToBeDeleted))
									getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
								ServerRuntimeDataManager.getServerController().deleteServer(serverToBeDeleted.getID());

								String qsyncServerId = serverController.getQsyncServerId();
								String qgenieAutoUploadServerId = serverController.getQGenieAutoUploadServerId();

								// When neither the qsync ID nor the auto-upload ID names a server
								// any more, QsyncService is stopped and started again with the
								// same intent.
								if (qsyncServerId.equals("") && qgenieAutoUploadServerId.equals("")) {
									Intent qsyncServiceIntent = new Intent(QFileLogin.this, QsyncService.class);
									QFileLogin.this.stopService(qsyncServiceIntent);
									QFileLogin.this.startService(qsyncServiceIntent);
								}
								// Sent to a handler so the list reload and toast run on the UI
								// thread.
								updateServerListHandler.sendEmptyMessage(0);

							}}).start();

					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Alert with one confirm button, used for login errors. The view argument is not read.
	 */
	private void showMessageAlarm(String title, String message, View view) {
		new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Shows or hides the shared ProgressDialog. Its no-argument constructor binds it to the looper
	 * of the thread that builds the activity. Messages that arrive on another looper are ignored.
	 */
	private Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
				case PROGRESS_DIALOG_SHOW:
					// A second SHOW while the dialog is visible is dropped, so repeated requests
					// never stack dialogs.
					if (progressDialog != null && progressDialog.isShowing() == true)
						break;
					String loadingString = getString(R.string.loading);
					progressDialog = new ProgressDialog(QFileLogin.this);
					if (progressDialog != null) {
						progressDialog.setMessage(loadingString);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
					break;
				case PROGRESS_DIALOG_DISMISS:
					// The dismiss is skipped while the activity is finishing.
					if (progressDialog != null && progressDialog.isShowing() == true && isFinishing() == false) {
						progressDialog.dismiss();
					}
					break;
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		// The share flags are reset on every resume and rebuilt from the current intent. Handled
		// actions are set to "" so a later resume does not run them twice.
		SystemConfig.ACTION_GET_CONTENT = 0;
		SystemConfig.ACTION_SEND = 0;
		SystemConfig.ACTION_SEND_MULTIPLE = 0;

		final Intent intentInfo = getIntent();
		if (intentInfo != null && intentInfo.getAction() != null) {
			if (intentInfo.getAction().equals(Intent.ACTION_GET_CONTENT)) {
				SystemConfig.ACTION_GET_CONTENT = 1;
			} else if (intentInfo.getAction().equals(Intent.ACTION_SEND)) {
				// An email type (message/rfc822) is refused with a warning that finishes the
				// activity. Any other type stores the EXTRA_STREAM Uri for upload or saving.
				Object obj = intentInfo.getExtras().get(Intent.EXTRA_STREAM);
				if (intentInfo.getType().equals("message/rfc822")) {
					SystemConfig.ACTION_SEND = 0;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(R.string.warning);
					alertDialog.setMessage(R.string.can_not_find_any_file_to_process);
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialog.show();
				} else {
					SystemConfig.ACTION_SEND = 1;
					CommonResource.putSharingData((Uri)obj, intentInfo.getType());
				}
			} else if (intentInfo.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
				SystemConfig.ACTION_SEND_MULTIPLE = 1;
				// Stores the list of shared Uris and their type for the chooser below.
				ArrayList<Uri> uris = intentInfo.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				CommonResource.putSharingData(uris, intentInfo.getType());
			} else if (intentInfo.getAction().equals("connecttutk")) {
				// The action is cleared before the tunnel login so a later resume does not repeat
				// it.
				this.getIntent().setAction("");
				serverLoginWithTUTK();
			} else if (intentInfo.getAction().equals("logout")) {
				// Logout: the action is cleared and the session is taken out of SessionManager.
				// The server is then cleaned and saved on a worker thread.
				this.getIntent().setAction("");

				session = CommonResource.selectedSession;
				serverID = CommonResource.selectedSession.getServer().getID();
				selectedServer = CommonResource.selectedSession.getServer();
				if (session != null) {
					SessionManager.getSingletonObject().removeSession(session);
				}
				// Set on the UI thread before the save thread starts and before showServerList at
				// 673 runs. The list task therefore waits for the saved server.
				mUpdateLogout = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The cleaned server is saved off the UI thread. The flag is then cleared
						// and notifyAll wakes the list task waiting in AsyncGetServerListTask.
						selectedServer = CommonResource.cleanSever(selectedServer, QFileLogin.this);
						ServerController serverController = ServerRuntimeDataManager.getServerController();
						serverController.updateServer(selectedServer.getID(), selectedServer);
						synchronized(mThreadLock) {
							mUpdateLogout = false;
							mThreadLock.notifyAll();
						}
					}
				}).start();
			}
		}

		// Set by onCreate and by every login completion in login_listener, so returning to this
		// screen reloads the list once.
		if (SystemConfig.UPDATE_SERVERLIST) {
			SystemConfig.UPDATE_SERVERLIST = false;
			showServerList();
		}

		// Offers two actions for shared files: upload to the NAS, or save to the download folder.
		if (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1) {
			final ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();

			HashMap<String, Object> choiceList = new HashMap<String, Object>();
			final String strUploadNAS = getResources().getString(R.string.upload_to_the_nas_now);
			choiceList.put("item_master_info", strUploadNAS);
			arrayChoiceList.add(choiceList);

			final String strSaveToDownload = getResources().getString(R.string.save_to_the_download_folder);
			HashMap<String, Object> choiceList1 = new HashMap<String, Object>();
			choiceList1.put("item_master_info", strSaveToDownload);
			arrayChoiceList.add(choiceList1);

			DialogManager.showMultiItemDialog(QFileLogin.this,
						getResources().getString(R.string.please_select_an_action),
						arrayChoiceList, false, false, null,
						new View.OnClickListener() {
							// The first listener clears both share flags and the intent action, so
							// the chooser does not open again.
							public void onClick(View v) {
								if (DialogManager.getMultiItemDialog() != null) {
									DialogManager.getMultiItemDialog().dismiss();
								}
								SystemConfig.ACTION_SEND = 0;
								SystemConfig.ACTION_SEND_MULTIPLE = 0;
								intentInfo.setAction("");
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								intentInfo.setAction("");
								int Position = 0;
								// The tapped row's index comes from its UtilViewHolder tag, or 0
								// if it has none. The choice is then matched by text rather than
								// by index.
								UtilViewHolder holder = (UtilViewHolder) v.getTag();
								if (holder != null)
									Position = holder.position;

								if (DialogManager.getMultiItemDialog() != null) {
									DialogManager.getMultiItemDialog().dismiss();
								}

								if (arrayChoiceList.get(Position).containsValue(strUploadNAS)) {
									// With a preset open-in upload server, it logs in straight
									// away and leaves the share flags set, so loginHandler
									// uploads. Otherwise ChoosePhotoAutoUploadServer opens with
									// function 7 for one file or 9 for several.
									Server currentOpenInUploadServer = ServerRuntimeDataManager.getServerController().getOpenInUploadServer();
									if  (currentOpenInUploadServer != null) {
										openinserverLoginProcess(currentOpenInUploadServer);
									}
									else {
										Intent intent5 = new Intent();
										intent5.putExtra("chooseFrom", "OpenInManual");
										intent5.putExtra("function",  ((SystemConfig.ACTION_SEND) == 1 ? 7 : 9));
										intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent5.putExtra("server",  SelServer);
										intent5.setClass(QFileLogin.this, ChoosePhotoAutoUploadServer.class);
										startActivity(intent5);
										SystemConfig.ACTION_SEND = 0;
										SystemConfig.ACTION_SEND_MULTIPLE = 0;
									}
								} else {
									// Saving to the download folder uses the stored Uri or Uris,
									// and then both flags are cleared.
									if (SystemConfig.ACTION_SEND == 1) {
										CommonResource.saveFileToDownloadFolder(QFileLogin.this, CommonResource.getSharingUri(), getContentResolver());
									} else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
										CommonResource.saveFilesToDownloadFolder(QFileLogin.this, CommonResource.getSharingUris(), getContentResolver());
									}
									SystemConfig.ACTION_SEND = 0;
									SystemConfig.ACTION_SEND_MULTIPLE = 0;
								}
							}
						});
		}

		else if (SystemConfig.ACTION_SEND_ADD_TO_UPLOAD == true) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(QFileLogin.this, UploadCenter.class);
			intent.putExtra("server", selectedServer);
			startActivity(intent);
		}
		SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = false;
	}

	/**
	 * Same as a list tap minus the EditFlag check. It picks the WebDAV port, then logs in or
	 * prompts for credentials.
	 */
	private void openinserverLoginProcess(Server openinServer) {
		if  (openinServer != null) {
			DebugLog.log("QFileLogin---serverData.getName(): " + openinServer.getName());
			SystemConfig.WEBDAV_PORT = openinServer.getWebDavPort();
			selectedServer = openinServer;

			if (!NetworkCheck.networkIsAvailable(QFileLogin.this)) {
				Toast.makeText(QFileLogin.this, R.string.noNetwork,
								Toast.LENGTH_LONG).show();
			} else {
				if (openinServer.getDoRememberPassword().equals("1")) {
					logingFlag = true;
					serverlogin();
				} else {
					logingFlag = false;
					showDialogIsRemeberPasswordOFF();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("onPause");
	}

	/**
	 * D-pad paging for the welcome flipper. It returns true when it consumes the key. Left on the
	 * first page or right on the last page is consumed with no page change.
	 */
	private boolean controlWelcomeFlipper(int KeyCode) {
		boolean isProcess = false;
		DebugLog.log("QFileLogin---onKeyDown keyCode:" + KeyCode);
		if (KeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (serverFlipper.isFocused()) {
				if ((serverFlipper.getDisplayedChild() - 1) < 0) {
					isProcess = true;
				} else {
					serverFlipper.setInAnimation(QFileLogin.this, R.anim.slide_right_in);
					serverFlipper.setOutAnimation(QFileLogin.this, R.anim.slide_right_out);
					serverFlipper.showPrevious();
				}

			}
		} else if (KeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (serverFlipper.isFocused()) {
				if ((serverFlipper.getDisplayedChild() + 1) >= serverFlipper.getChildCount()) {
					isProcess = true;
				} else {
					serverFlipper.setInAnimation(QFileLogin.this, R.anim.slide_left_in);
					serverFlipper.setOutAnimation(QFileLogin.this, R.anim.slide_left_out);
					serverFlipper.showNext();
				}
			}
		} else if (KeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (serverFlipper.isFocused()) {
				// On the page at index 4, down moves focus to the view with id 4 inside it. Up
				// then moves between that view, the flipper and the info button.
				if (serverFlipper.getDisplayedChild() == 4) {
					View parent = serverFlipper.getCurrentView();
					TextView text = (TextView) parent.findViewById(4);
					text.requestFocus();
					isProcess = true;
				}
			}
		} else if (KeyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (serverFlipper.getDisplayedChild() == 4) {
				View parent = serverFlipper.getCurrentView();
				TextView hyperlink = (TextView) parent.findViewById(4);
				if (serverFlipper.isFocused()) {
					ImageButton infoButton = (ImageButton) findViewById(R.id.btn_info);
					infoButton.requestFocus();
					isProcess = true;
				} else if (hyperlink.isFocused()) {
					serverFlipper.setFocusable(true);
					serverFlipper.requestFocus();
					isProcess = true;
				} else if (((ImageButton) findViewById(R.id.addServer)).isFocused() || ((ImageButton) findViewById(R.id.localfolder)).isFocused()
						|| ((ImageButton) findViewById(R.id.setting)).isFocused()) {
					hyperlink.requestFocus();
					isProcess = true;
				}
			}
		}
		return isProcess;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("QFileLogin---onKeyDown keyCode:" + keyCode);
		DebugLog.log("QFileLogin---onKeyDown KeyEvent:" + event);
		
		boolean bResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When any service is busy the branch order is: download plus (upload or qsync), then
			// upload or qsync, then download alone. When only audio is busy, services stop without
			// a dialog.
			if ((CommonResource.getDownloadService() != null && CommonResource.getDownloadService().isWorking())
					|| (CommonResource.getUploadService() != null && CommonResource.getUploadService().isWorking())
					|| (QsyncService.isWorking())
					|| (AudioPlayerService.isWorking())) {
				
				mKeyBackToFinishActivity = true;

				if (CommonResource.getDownloadService() != null && CommonResource.getDownloadService().isWorking() 
						&& ((CommonResource.getUploadService() != null && CommonResource.getUploadService().isWorking()) || (QsyncService.isWorking()))) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.notification_cancel_Title)
						.setMessage(R.string.str_logout_message_when_upload_and_download_process_is_running)
						.setPositiveButton(R.string.str_stop_the_process, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								CommonResource.forceStopUploadService();
								CommonResource.forceStopDownloadService();
								QsyncService.pause();
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
								}
								notificationManager.cancelAll();
								finish();
								DebugLog.close();
							}
						})
						.setNegativeButton(R.string.str_keep_processing, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
									NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									notificationManager.cancel(111111);
								}
								finish();
								DebugLog.close();
							}
						}).create().show();
				} else if ((CommonResource.getUploadService() != null && CommonResource.getUploadService().isWorking()) || (QsyncService.isWorking())) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.notification_cancel_Title)
						.setMessage(R.string.str_logout_message_when_upload_process_is_running)
						.setPositiveButton(R.string.str_stop_upload, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The saved upload list in PreferencesUploadList is cleared before
								// the force-stop.
								QFileLogin.this.getSharedPreferences("PreferencesUploadList", 0).edit().clear().commit();
								CommonResource.forceStopUploadService();
								QsyncService.pause();
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
								}
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								notificationManager.cancelAll();
								finish();
								DebugLog.close();
							}
						})
						.setNegativeButton(R.string.str_continue_upload, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
									NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									notificationManager.cancel(111111);
								}
								finish();
								DebugLog.close();
							}
						}).create().show();
				}

				else if (CommonResource.getDownloadService() != null && CommonResource.getDownloadService().isWorking()) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.notification_cancel_Title)
						.setMessage(R.string.str_logout_message_when_download_process_is_running)
						.setPositiveButton(R.string.str_stop_download, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								CommonResource.forceStopDownloadService();
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
								}
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								notificationManager.cancelAll();
								finish();
								DebugLog.close();
							}
						})
						.setNegativeButton(R.string.str_continue_download, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
									stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
									CommonResource.setCurrentAudioPlayerServiceIntent(null);
									NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									notificationManager.cancel(111111);
								}
								finish();
								DebugLog.close();
							}
						}).create().show();
				}

				else {
					// Only audio was busy: transfer services get the plain stop and every
					// notification is cleared.
					CommonResource.stopUploadService();
					CommonResource.stopDownloadService();
					
					if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
						stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
						CommonResource.setCurrentAudioPlayerServiceIntent(null);
					}
					
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					DebugLog.log("notificationManager.cancelAll()");
					notificationManager.cancelAll();
					finish();
					DebugLog.close();
				}

			} else {
				// Nothing is running, so the services are unbound rather than stopped before
				// finishing.
				CommonResource.unbindFromUploadService();
				CommonResource.unbindFromDownloadService();
				
				if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
					stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
					CommonResource.setCurrentAudioPlayerServiceIntent(null);
				}
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				DebugLog.log("notificationManager.cancelAll()");
				notificationManager.cancelAll();
				finish();
				DebugLog.close();
			}
		} else {
			bResult = controlWelcomeFlipper(keyCode);
			if (bResult == false)
				bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	public boolean onDown(MotionEvent e) {
		Log.i("QFileLogin", "onDown()");
		return false;
	}

	/**
	 * A horizontal fling faster than 50 px/s pages the flipper. For example velocityX -120 shows
	 * the next page unless the last page is showing, and +120 shows the previous one. It returns
	 * true only when the page changed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean bResult = false;
		Log.i("QFileLogin", "onFling: velocityX = " + velocityX);
		if (velocityX < -50.0F) {
			serverFlipper.setInAnimation(QFileLogin.this, R.anim.slide_left_in);
			serverFlipper.setOutAnimation(QFileLogin.this, R.anim.slide_left_out);
			if ((serverFlipper.getDisplayedChild() + 1) < serverFlipper.getChildCount()) {
				serverFlipper.showNext();
				bResult = true;
			}
		} else if (velocityX > 50.0F) {
			serverFlipper.setInAnimation(QFileLogin.this, R.anim.slide_right_in);
			serverFlipper.setOutAnimation(QFileLogin.this, R.anim.slide_right_out);
			if ((serverFlipper.getDisplayedChild() - 1) >= 0) {
				serverFlipper.showPrevious();
				bResult = true;
			}
		}
		return bResult;
	}

	public void onLongPress(MotionEvent e) {
		Log.i("QFileLogin", "onLongPress()");
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.i("QFileLogin", "onScroll()");
		return false;
	}

	public void onShowPress(MotionEvent e) {
		Log.i("QFileLogin", "onShowPress()");
	}

	public boolean onSingleTapUp(MotionEvent e) {
		Log.i("QFileLogin", "onSingleTapUp()");
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return myGesture.onTouchEvent(event);
	}

	/**
	 * Lays out one dot per flipper page around the centre and highlights dot 0. scale is width/480
	 * in integer arithmetic, so a width of 960 gives 2 and 800 gives 1.
	 */
	void createServerPoint(int count) {
		point_layout = (FrameLayout) findViewById(R.id.serverPoint);
		point_layout.removeAllViewsInLayout();
		double scale = getWindowManager().getDefaultDisplay().getWidth() / 480;
		int centerCount;
		// Trace for count 4: centerCount is 1. The dot right margins are 20+40*scale and 20*scale,
		// and the left margins are 20 and 20+40*scale. For count 3 the margins are right 40*scale,
		// none, and left 40*scale.
		if (count % 2 == 0) {
			centerCount = count / 2 - 1;
		} else {
			centerCount = count / 2;
		}
		for (int i = 0; i < count; i++) {
			ImageView iv = new ImageView(this);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER;

			if (centerCount - i > 0 && centerCount != i) {
				if (count % 2 == 0) {
					p.rightMargin = (int) (20.0 + (Math.abs(centerCount - i) * 40.0 * scale));
				} else {
					p.rightMargin = (int) (Math.abs(centerCount - i) * 40 * scale);
				}

			} else if (centerCount == i) {
				if (count % 2 == 0) {
					p.rightMargin = (int) (20.0 * scale);
				}
			} else {
				if (count % 2 == 0) {
					p.leftMargin = (int) (20.0 + ((Math.abs(centerCount - i) - 1) * 40.0 * scale));
				} else {
					p.leftMargin = (int) (Math.abs(centerCount - i) * 40 * scale);
				}
			}
			iv.setLayoutParams(p);
			iv.setId(i);
			// Dot 0 uses the highlighted icon and the rest use the plain icon. The flipper goes
			// back to page 0 as the dots are rebuilt.
			if (i == 0) {
				iv.setBackgroundResource(R.drawable.ico_point_o);
			} else {
				iv.setBackgroundResource(R.drawable.ico_point);
			}
			point_layout.addView(iv);
			if (serverFlipper != null)
				serverFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Moves the highlight to the current page's dot. Mode 0 clears the dot before it, after a
	 * forward move. Any other mode clears the dot after it.
	 */
	void changeServerItem(int mode) {
		ImageView iv = (ImageView) point_layout.getChildAt(serverFlipper.getDisplayedChild());

		switch (mode) {
		case 0:
			ImageView change_iv = (ImageView) point_layout.getChildAt(serverFlipper.getDisplayedChild() - 1);
			iv.setBackgroundResource(R.drawable.ico_point_o);
			change_iv.setBackgroundResource(R.drawable.ico_point);
			break;

		default:
			ImageView change_iv1 = (ImageView) point_layout.getChildAt(serverFlipper.getDisplayedChild() + 1);
			iv.setBackgroundResource(R.drawable.ico_point_o);
			change_iv1.setBackgroundResource(R.drawable.ico_point);
			break;
		}
	}

	private View.OnClickListener deleteServerEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// Deletes the server of the list's selected item, which must be a ServerListItem.
			deleteServerConfirm(((ServerListItem)(mServerListView.getSelectedItem())).getServerData());
		}
	};

	/**
	 * These screens get selectedServer as the server extra, which may be null when no server is
	 * chosen.
	 */
	private View.OnClickListener infoEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setClass(QFileLogin.this, AboutQfileHD.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener settingsEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setClass(QFileLogin.this, GlobalSettings.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener autoSearchServerEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setClass(QFileLogin.this, SearchLocalServerList.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener transferStatusInfoEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(QFileLogin.this, TransferStatusSummary.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener localFolderEvent = new View.OnClickListener() {
		public void onClick(View v) {
			downloadFolderButtonAction();
		}
	};

	/**
	 * Opens the editor with mode 0 and action editserver. Logins use modes 1 and 2 through
	 * gotoEditNasHandler.
	 */
	public void editServer(Server server) {
		Intent intent = EditServer.createIntent(QFileLogin.this, server, false, 0);
		intent.setAction("editserver");
		startActivity(intent);
	}

	/**
	 *
	 * This is for serverItem is long click callback
	 *
	 * remove,edit,select_other_address
	 *
	 * */
	public void showFunctionConfirmDialog() {
		// Long-press menu for selectedServer. An exception while reading the name, such as a null
		// server, is logged and the dialog shows with no title.
		final CharSequence[] items = { getResources().getString(R.string.delete),
				getResources().getString(R.string.edit), getResources().getString(R.string.str_select_a_connection_method) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		try {
			DebugLog.log("selectedServer: " + selectedServer.getName());
			builder.setTitle(selectedServer.getName());
		} catch (Exception e) {
			DebugLog.log("Exception");
			DebugLog.log(e);
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case ITEM_REMOVE:
					dialog.dismiss();
					// The menu closes before the remove confirmation opens, so only one dialog
					// shows.
					showServerRemoveConfirmDialog();
					break;
				case ITEM_EDIT:
					editServer(selectedServer);
					break;
				case ITEM_SELECT_OTHER_ADDRESS:
					selectConnectDlg();
					break;
				case ITEM_CANCEL:
					dialog.cancel();
					break;
				default:
					break;
				}
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 *
	 * Remove Dialog.
	 *
	 * */
	public void showServerRemoveConfirmDialog() {

		// Same worker-thread delete as showDeleteServerConfirmAlarm, but it also removes the
		// stored certificate for the server's ID first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(selectedServer.getName()).setMessage(getResources().getString(R.string.confrimDelete)).setCancelable(false).setPositiveButton(getString(R.string.confirm),

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				final Server serverToBeDeleted = new Server(selectedServer);
				final ServerController serverController = ServerRuntimeDataManager.getServerController();
				new Thread(new Runnable(){
					@Override
					public void run() {
						CertificateHelper.removeCertification(serverToBeDeleted.getID(), QFileLogin.this);
						if (CommonResource.hasTransferTasks(serverToBeDeleted)) {
							DownloadService downloadService = CommonResource.getDownloadService();
							if (downloadService != null) {
								downloadService.removeAllServerTasks(serverToBeDeleted);
							}

							UploadService uploadService = CommonResource.getUploadService();
							if (uploadService != null) {
								uploadService.removeAllServerTasks(serverToBeDeleted);
							}
						}
						if(CommonResource.isAutoUploadServer(serverToBeDeleted))
							getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_photo_auto_upload", 1).commit();
						if(CommonResource.isQGenieAutoUploadServer(serverToBeDeleted))
							getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
						ServerRuntimeDataManager.getServerController().deleteServer(serverToBeDeleted.getID());

						String qsyncServerId = serverController.getQsyncServerId();
						String qgenieAutoUploadServerId = serverController.getQGenieAutoUploadServerId();
						
						if (qsyncServerId.equals("") && qgenieAutoUploadServerId.equals("")) {
							Intent qsyncServiceIntent = new Intent(QFileLogin.this, QsyncService.class);
							QFileLogin.this.stopService(qsyncServiceIntent);
							QFileLogin.this.startService(qsyncServiceIntent);
						}

						updateServerListHandler.sendEmptyMessage(0);

					}}).start();
				// The dialog closes right after the worker starts. The progress dialog stays up
				// until updateServerListHandler dismisses it.
				dialog.dismiss();
			}
		}).setNegativeButton(getResources().getString(R.string.cancel),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		Dialog dialog = builder.create();
		dialog.show();

		// Runs when the dialog is built, not when it is confirmed, so edit mode ends either way.
		EditFlag = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_FUNCTION_CONFIRM:

			final CharSequence[] items = { getResources().getString(R.string.delete),
					getResources().getString(R.string.edit), getResources().getString(R.string.str_select_a_connection_method) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try {
				DebugLog.log("selectedServer: " + selectedServer.getName());
				builder.setTitle(selectedServer.getName());
			} catch (Exception e) {
				DebugLog.log("Exception");
				DebugLog.log(e);
			}

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case ITEM_REMOVE:
						removeDialog(1);
						showDialog(2);
						break;

					case ITEM_EDIT:
						editServer(selectedServer);
						break;
					case ITEM_SELECT_OTHER_ADDRESS:
						selectConnectDlg();
						break;
					case ITEM_CANCEL:
						dialog.cancel();
						break;
					}
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_SERVERREMOVE_CONFIRM:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

			// This path deletes on the UI thread with no transfer, certificate or qsync cleanup,
			// then reloads the list.
			builder2.setTitle(selectedServer.getName()).setMessage(getResources().getString(R.string.confrimDelete)).setCancelable(false).setPositiveButton(getString(R.string.confirm),

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ServerRuntimeDataManager.getServerController().deleteServer(selectedServer.getID());
					showServerList();
				}
			}).setNegativeButton(getResources().getString(R.string.cancel),

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder2.create();
			EditFlag = false;
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_ACTION_GET_CONTENT:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				Intent intent = new Intent();
				Bundle bl = new Bundle();
				intent.putExtras(bl);
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
				DebugLog.close();
			}
			break;
		case REQ_ACTION_SEND:
			finish();
			DebugLog.close();
			break;
		}
	}

	/**
	 * Opens the editor for the session's server with msg.what as the mode: 1 or 2 from
	 * login_listener.
	 */
	private Handler gotoEditNasHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent = EditServer.createIntent(QFileLogin.this, session.getServer(), false, msg.what);
			startActivity(intent);
		}
	};

	/**
	 * Credentials dialog for a server without a remembered password. It is posted to the UI
	 * thread, so any thread may call it. Login retries this way are the only path that changes the
	 * stored username and password here.
	 */
	private void showDialogIsRemeberPasswordOFF() {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				String userName = "";
				boolean isRememberPassword;
				
				final Dialog rememberPasswordOFF = new Dialog(QFileLogin.this);
				rememberPasswordOFF.setTitle(selectedServer.getName());
				rememberPasswordOFF.setContentView(R.layout.hd_dialog_username_or_password);
				rememberPasswordOFF.setCancelable(false);

				final EditText editTextUsername = (EditText) rememberPasswordOFF.findViewById(R.id.editText_username);
				final EditText editTextUserpassword = (EditText) rememberPasswordOFF.findViewById(R.id.editText_userpassword);
				final CheckBox checkBoxRememberPassword = (CheckBox) rememberPasswordOFF.findViewById(R.id.checkBox_RememberPassword);
				
				View linearLayoutGuestLogin = rememberPasswordOFF.findViewById(R.id.linearlayout_GuestLogin);
				final CheckBox CheckBoxGuestLogin = (CheckBox) rememberPasswordOFF.findViewById(R.id.checkBox_GuestLogin);
				// Guest mode fills in the name "guest", forces the remember box on and blanks and
				// locks the password. Unchecking it fills in "admin" and unlocks both fields.
				CheckBoxGuestLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							editTextUsername.setText("guest");
							checkBoxRememberPassword.setEnabled(false);
							checkBoxRememberPassword.setChecked(true);
							editTextUserpassword.setText("");
							editTextUserpassword.setEnabled(false);
							editTextUserpassword.setHint("");
						}else{
							editTextUsername.setText("admin");
							checkBoxRememberPassword.setEnabled(true);
							editTextUserpassword.setText("");
							editTextUserpassword.setEnabled(true);
							editTextUserpassword.setHint(R.string.hint_userpassword);
						}
					}
				});
				
				// For isQGenie servers the guest row shows and the username is locked. Other
				// servers hide the row.
				if(selectedServer.isQGenie()){
					linearLayoutGuestLogin.setVisibility(View.VISIBLE);
					editTextUsername.setEnabled(false);
				}
				else{
					linearLayoutGuestLogin.setVisibility(View.GONE);
					editTextUsername.setEnabled(true);
				}

				userName = selectedServer.getUsername();
				isRememberPassword = selectedServer.getDoRememberPassword().equals("1") ? true : false;
				DebugLog.log("isRememberPassword = " + isRememberPassword);
				
				editTextUsername.setText(userName);
				checkBoxRememberPassword.setChecked(isRememberPassword);
				editTextUserpassword.requestFocus();

				Button applyButton = (Button) rememberPasswordOFF.findViewById(R.id.btn_ok);
				Button cancelButton = (Button) rememberPasswordOFF.findViewById(R.id.btn_cancel);

				applyButton.setText(getResources().getString(R.string.login));
				applyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String username = "";
						String userpassword = "";
						boolean isrememberpassword = false;

						// Empty fields produce "" rather than null.
						if (editTextUsername != null && editTextUsername.length() > 0)
							username = editTextUsername.getText().toString();

						if (editTextUserpassword != null && editTextUserpassword.length() > 0)
							userpassword = editTextUserpassword.getText().toString();

						if (checkBoxRememberPassword != null)
							isrememberpassword = checkBoxRememberPassword.isChecked();

						// The changes go onto selectedServer before the login. The controller
						// stores them only when login_listener calls updateServer.
						selectedServer.setUsername(username);
						selectedServer.setPassword(userpassword);
						selectedServer.setRememberPassword(isrememberpassword == true ? "1" : "0");
						if(selectedServer.isQGenie()){
							// The guest flag comes from the username alone: exactly "guest" means
							// guest.
							if(username.equals("guest"))
								selectedServer.setIsGuestLogin(true);
							else
								selectedServer.setIsGuestLogin(false);
						}
						HelperUtil.hideSoftInput(QFileLogin.this, editTextUsername.getWindowToken());
						rememberPasswordOFF.cancel();
						serverlogin();
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						HelperUtil.hideSoftInput(QFileLogin.this, editTextUsername.getWindowToken());
						rememberPasswordOFF.cancel();
					}
				});

				rememberPasswordOFF.show();
			}
		});

	}

	/**
	 * isQGenie servers first check which network the phone is on. All others log in at once.
	 */
	private void serverlogin() {
		if(selectedServer.isQGenie()){
			checkLastConnectionWithQgenie();
		}
		else{
			loginProgress();
		}
	}

	/**
	 * Clears the server's connect lists and starts a UDP-based login with a fresh handle. If setup
	 * throws, the handle's progress dialog is hidden on the UI thread.
	 */
	private void loginProgress(){
		try {
			logingFlag = true;
			serverID = selectedServer.getID();

			selectedServer.CleanAlreadyConnectList();
			selectedServer.CleanConnectList();

			if (loginHangle != null)
				loginHangle = null;

			loginHangle = new NASLoginHandle(QFileLogin.this, selectedServer, 1);
			loginHangle.NASLoginWithUDP(new login_listener(), selectedServer,new IPInfoItem());
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginHangle.disableProgressDialog();
				}
			});
		}
	}

	/**
	 * Receives the end of a login. Events 52 to 54 cancel the attempt. 53 and 54 open the editor
	 * with mode 1 and 2 respectively. Any other event saves the session and the server.
	 */
	class login_listener implements LoginEventListener {
		public void loginFinished(int event, Session session, final ErrorHandlingContext ctx) {
			if (event == 52 || event == 53 || event == 54) {
				if(loginHangle != null){
					loginHangle.cancel();
					loginHangle.disableProgressDialog();
				}
				logingFlag = false;
				
				if (event == 53 || event == 54) {
					QFileLogin.this.session = session;
					serverID = session.getServer().getID();
					Message m = new Message();
					if (event == 53) {
						m.what = 1;
					} else {
						m.what = 2;
					}
					gotoEditNasHandler.sendMessage(m);
				}
			} else {
				// Stores the session in this activity and in CommonResource.selectedSession and
				// persists the server. loginHandler runs only if logingFlag is still set, and it
				// then looks at the sid to decide success.
				SystemConfig.UPDATE_SERVERLIST = true;
				QFileLogin.this.session = session;
				serverID = session.getServer().getID();
				selectedServer = session.getServer();
				CommonResource.selectedSession = new Session(session);
				ServerController serverController = ServerRuntimeDataManager.getServerController();
				serverController.updateServer(selectedServer.getID(), selectedServer);

				if (logingFlag) {
					loginHandler.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * Opens the editor for the tapped row's "more" button. Positions at or past the row count are
	 * ignored.
	 */
	public Handler serverMoreEditHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Server editServer = null;
			int position = msg.arg1;
			DebugLog.log("position: "  + position);
			if (position < mServerListView.getCount()) {
				editServer = (Server)mServerListView.getItemAtPosition(position);
				if (editServer != null) {
					editServer(editServer);
				}
			}
		}
	};

	public Handler clickServerItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.arg1;
			serverListOnItemClickProcess(position);
		}
	};

	/**
	 * A long press records the row's server and opens the function menu.
	 */
	public Handler longClickServerItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.arg1;
			DebugLog.log("position: "  + position);
			if (position < mServerListView.getCount()) {
				selectedServer = (Server)mServerListView.getItemAtPosition(position);
				DebugLog.log("QFileLogin.this.selectedServer: " + selectedServer.getName());
				showFunctionConfirmDialog();
			}
		}
	};

	/**
	 * Gets messages from the delete worker threads and then does the follow-up on the UI thread.
	 */
	private Handler updateServerListHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			showServerList();
			Toast.makeText(QFileLogin.this,
					getResources().getString(R.string.deleteDone),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Runs on the UI thread after a login. A non-empty sid counts as success. In every case
	 * logingFlag and selectedServer are reset at the end, so the worker threads here use serverID
	 * and session.
	 */
	public Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			loginHangle.disableProgressDialog();
			if (logingFlag) {
				if (session != null && !session.getSid().equals("")) {
					DebugLog.log("sid obtained");
					CommonResource.checkServer(QFileLogin.this, session.getServer());

					// Reads serverID again when it runs and fetches the NAS domain list. Unless
					// the same-NAS check has already passed, it checks first: an empty message
					// means the stored server is updated, anything else opens a confirm dialog.
					updateDomainListThread = new Thread(new Runnable() {
						String threadServerID = serverID;

						@Override
						public void run() {
							threadServerID = serverID;
							Server server = serverController.getServer(threadServerID);
							final String[] domainList = ListController.getDomainList(session);
							String errorMessage = "";
							if (!session.getServer().isSameNasConfirmSuccess()) {
								errorMessage = CommonResource.checkIsSameNAS(QFileLogin.this, server, domainList);
							}

							if (errorMessage.isEmpty()) {
								new Thread(new CommonResource.updateServerList(QFileLogin.this, server, server, null, threadServerID, domainList)).start();
							} else {
								String title = getResources().getString(R.string.warning);
								CommonResource.showConfirmDialog(QFileLogin.this, title, errorMessage, server, server, session, threadServerID, domainList, 1);
							}
						}
					});
					updateDomainListThread.start();

					CommonResource.setActiveServer(selectedServer);
					DebugToast.show(QFileLogin.this, "Login time: " + loginHangle.getLoginProcessTime() + "ms", Toast.LENGTH_LONG);

					// For a pending share, the files are uploaded on a worker thread to the
					// server's open-in path. processActionSend then opens the upload center.
					if (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1) {
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
						Thread addToUploadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Server uploadServer = serverController.getServer(serverID);
								if (SystemConfig.ACTION_SEND == 1) {
									CommonResource.saveFileToNas(uploadServer.getOpeninUploadPath(),
											CommonResource.getSharingUri(),
											getContentResolver(), session);
								} else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
									CommonResource.saveFilesToNas(uploadServer.getOpeninUploadPath(),
											CommonResource.getSharingUris(),
											getContentResolver(), session);
								}
								processActionSend.sendEmptyMessage(0);
							}
						});
						addToUploadThread.start();
					} else {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("server", selectedServer);
						intent.setClass(QFileLogin.this, NasFileListHD.class);
						// For an ACTION_GET_CONTENT launch the file list is opened for a result,
						// so onActivityResult can pass the picked file back.
						if (SystemConfig.ACTION_GET_CONTENT == 1) {
							startActivityForResult(intent, REQ_ACTION_GET_CONTENT);
						} else {
							startActivity(intent);
						}

						checkAutoBackupContacts();
					}

					if (!DebugToast.getEnable())
						Toast.makeText(QFileLogin.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();

				} else {
					DebugToast.show(QFileLogin.this, "Login failed time: " + loginHangle.getLoginProcessTime() + "ms", Toast.LENGTH_LONG);
					DebugLog.log("loginHangle.getErrorCode(): " + loginHangle.getErrorCode());
					// Login error codes: 1 shows no network, 2 connection failed, 3 wrong
					// credentials, 11 the firmware-version message. Any other code shows
					// connection failed.
					switch (loginHangle.getErrorCode()) {
						case 1:
							DebugLog.log("Can't access network");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.noNetwork), view);
							break;
						case 2:
							DebugLog.log("Can't connect to server");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
						case 3:
							DebugLog.log("Wrong username or password");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.wrongUsernameorPassword), view);
							break;
						case 11:
							DebugLog.log("FW version error");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_only_support_nas_firmware_version_and_above, "3.6.1"), view);
							break;
						default:
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
					}
				}
			} else {
				// Login was cancelled: the handle is cancelled and any domain-list thread is
				// interrupted.
				DebugLog.log("stopLogin");
				if (loginHangle != null)
					loginHangle.cancel();

				if (updateDomainListThread != null)
					updateDomainListThread.interrupt();
			}
			logingFlag = false;
			selectedServer = null;
		}
	};

	/**
	 * Like loginProgress, but the handle shows a chooser for the connection method before it logs
	 * in.
	 */
	private void selectConnectDlg() {
		try {
			logingFlag = true;
			serverID = selectedServer.getID();

			selectedServer.CleanAlreadyConnectList();
			selectedServer.CleanConnectList();

			if (loginHangle != null)
				loginHangle = null;

			loginHangle = new NASLoginHandle(QFileLogin.this, selectedServer, 1);
			loginHangle.showSelectConnectDlg(new login_listener(), selectedServer);
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginHangle.disableProgressDialog();
				}
			});
		}
	}

	/**
	 * Before an isQGenie login, a qgenieLanMac intent extra causes a scan for that client, whose
	 * IP is used when found. Otherwise the current BSSID is compared, ignoring case, with the
	 * saved one. If none is saved or Wi-Fi info is null, the login starts at once. On a mismatch a
	 * warning lets the user continue or cancel.
	 */
	private void checkLastConnectionWithQgenie(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String qgenieLanMac = "";
		if(bundle != null){
			qgenieLanMac = (bundle.get("qgenieLanMac") == null ? "" : bundle.get("qgenieLanMac").toString());
		}

		if(qgenieLanMac.length() != 0){

			ClientScanner scanner = new ClientScanner(this);
			scanner.isClientConnected(qgenieLanMac, new ClientScanner.FinishDetectListener() {
				@Override
				public void didFinishDetectConnect(ClientScanner.Client client) {
					if (client != null)
						selectedServer.setExternalIP(client.getIp());
					loginProgress();
				}
			});

		} else {
			SharedPreferences preference = getSharedPreferences(CONNECTED_WIFI_MAC, 0);
			String lastBSSID = preference.getString(LAST_WIFI_MAC, "");
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if(lastBSSID.length() == 0 || info == null ){
				loginProgress();
			}else{
				String currentWiFiBssid = (info.getBSSID() == null ? "" :info.getBSSID());
				if(currentWiFiBssid.equalsIgnoreCase(lastBSSID)){
					loginProgress();
				}else{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(R.string.warning);
					alertDialog.setMessage(R.string.check_connect_to_qgenie);
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(R.string.continue_login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginProgress();
						}
					});
					alertDialog.setPositiveButton(R.string.cancel,null);
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * Logs in again through the tunnel, using the session in CommonResource.selectedSession. That
	 * session is removed from SessionManager and its server cleaned before the new handle starts.
	 */
	private void serverLoginWithTUTK() {
		try {
			logingFlag = true;
			session = CommonResource.selectedSession;
			serverID = CommonResource.selectedSession.getServer().getID();
			selectedServer = CommonResource.selectedSession.getServer();

			if (session != null) {
				SessionManager.getSingletonObject().removeSession(session);
			}
			selectedServer = CommonResource.cleanSever(selectedServer, QFileLogin.this);

			 if (loginHangle != null)
				loginHangle = null;

			loginHangle = new NASLoginHandle(QFileLogin.this, selectedServer, 1);
			loginHangle.NASLoginWithTUTK(new login_listener(), selectedServer,new IPInfoItem());
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginHangle.disableProgressDialog();
				}
			});
		}
	}

	/**
	 * Routes the local-folder button by mode. ACTION_GET_CONTENT opens the file manager for a
	 * result, with a size limit and MODE 1. A pending share is saved to the download folder and
	 * the activity finishes. Otherwise the download folder screen opens.
	 */
	private void downloadFolderButtonAction() {
		Intent intent = new Intent();
		intent.setClass(this, FileManagerActivity.class);
		intent.putExtra("server", selectedServer);
		intent.putExtra("limit", GlobalSettings.getFolderSize(this, 0)).putExtra("MODE", 1);
		if (SystemConfig.ACTION_GET_CONTENT == 1) {
			startActivityForResult(intent, REQ_ACTION_GET_CONTENT);
		} else if (SystemConfig.ACTION_SEND == 1) {
			CommonResource.saveFileToDownloadFolder(QFileLogin.this, CommonResource.getSharingUri(), getContentResolver());
			finish();
			DebugLog.close();
		}
		else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
			CommonResource.saveFilesToDownloadFolder(QFileLogin.this, CommonResource.getSharingUris(), getContentResolver());
			finish();
			DebugLog.close();
		}
		else {
			Intent intent_ = new Intent();
			intent_.setClass(this, DownloadFolderActivity.class);
			intent_.putExtra("server", selectedServer);
			startActivity(intent_);
		}
	}

	/**
	 * Runs after the shared files are queued. It closes the progress dialog, clears both share
	 * flags and opens the upload center for the server that serverID names.
	 */
	private Handler processActionSend = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			Server uploadServer = serverController.getServer(serverID);

			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			SystemConfig.ACTION_SEND = 0;
			SystemConfig.ACTION_SEND_MULTIPLE = 0;
			Intent intent_ = new Intent();
			intent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_.setClass(QFileLogin.this, UploadCenter.class);
			intent_.putExtra("server", uploadServer);
			startActivity(intent_);
		}
	};

	private boolean mKeyBackToFinishActivity = false;

	private CommonResource.AudioServiceToken mToken = null;
	private AudioPlayerService mAudioPlayerService = null;
	
	/**
	 * Holds the bound audio service while connected and sets it to null on disconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioPlayerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();
		}
	};
	/**
	 * Set on the UI thread by the logout branch of onResume. The logout thread clears it under
	 * mThreadLock, and so does the list task's wait once it wakes or times out.
	 */
	private boolean mUpdateLogout = false;
	
	/**
	 * A row tap in edit mode opens the editor. Otherwise it needs a network, then logs in with a
	 * remembered password or opens the credentials dialog.
	 */
	private void serverListOnItemClickProcess(int position) {
		Server clickItemServer = null;
		DebugLog.log("position: "  + position);
		if (position < mServerListView.getCount()) {
			clickItemServer = (Server)mServerListView.getItemAtPosition(position);
			if (clickItemServer != null) {
				DebugLog.log("serverData.getName(): " + clickItemServer.getName());
				SystemConfig.WEBDAV_PORT = clickItemServer.getWebDavPort();
				selectedServer = clickItemServer;
				if(EditFlag) {
					editServer(selectedServer);
				} else if (!NetworkCheck.networkIsAvailable(QFileLogin.this)) {
					Toast.makeText(QFileLogin.this, R.string.noNetwork,
							Toast.LENGTH_LONG).show();
				} else {
					if (clickItemServer.getDoRememberPassword().equals("1")) {
						logingFlag = true;
						serverlogin();
					} else {
						logingFlag = false;
						showDialogIsRemeberPasswordOFF();
					}
				}
			}
		}
	}
	
	AdapterView.OnItemClickListener serverListOnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View serverListView, int position, long id) {
			serverListOnItemClickProcess(position);
		}
	};
	
	/**
	 * Focus follows the selected row. The old focused child is made unfocusable and the new row
	 * takes focus, because setItemsCanFocus is on.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getFocusedChild() != null)
				parent.getFocusedChild().setFocusable(false);
			
			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Only for isQGenie servers: starts the contact backup check, then saves the current BSSID
	 * that checkLastConnectionWithQgenie compares on the next login.
	 */
	private void checkAutoBackupContacts() {
		if(selectedServer.isQGenie()){
			ContactsBackgroundTask task = null;
			task = new ContactsBackgroundTask(QFileLogin.this, selectedServer, false);
			task.checkAutoBackupContacts();
			//record QGenie LAN bssid(MacAddress)
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if(info == null)
				return;
			String currentWiFiBssid = info.getBSSID();
			if(currentWiFiBssid != null){
				SharedPreferences preference = getSharedPreferences(CONNECTED_WIFI_MAC, 0);
				SharedPreferences.Editor editor = preference.edit();
				editor.putString(LAST_WIFI_MAC, currentWiFiBssid);
				editor.commit();
			}
		}
	}
}
