/*
 * Lets the user pick a saved server as the target for uploads, then logs in to it. onResume may
 * first act on an action left on the launching intent: a logout that cleans and saves the selected
 * server on a background thread, or a login through serverLoginWithTUTK. It then loads the saved
 * servers on an AsyncTask, sorts them newest-modified first and shows only those whose isQGenie
 * flag matches the chooseFrom extra. Tapping a server either logs in directly or hands off to
 * ManualLogin. Login results come back through login_listener, which posts to loginHandler on the
 * main thread; that handler starts a background server-list update and opens the next upload
 * screen.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.chooseuploadpathmode.ChooseUploadPathModeActivity;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.IPInfoItem;
import com.zendavel.qfilehd.common.component.NASLoginHandle;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.ServerListAdapter;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ChoosePhotoAutoUploadServer extends CommonActivity {
	private ListView mServerListView;
	private Server mCurrentServer = null;
	/**
	 * Full saved list. The task's background step writes it and onPostExecute sorts it in place;
	 * the adapter gets a filtered copy, not this list.
	 */
	private ArrayList<Server> serverList = null;
	private ServerListAdapter  mServerListAdapter;
	private ProgressDialog progressDialog = null;
	private Session mSession = null;
	private View view = null;
	private Button mCancelButton;
	
	/**
	 * ID of the server being logged in to; the domain-update thread in loginHandler reads it when
	 * it runs, not when it is created.
	 */
	private String serverID=null; 
	
	private static final int ACTIVITY_REQUEST_CODE_MANUAL_LOGIN = 0;


	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;
	
	private Thread updateDomainListThread;
	/**
	 * True while a login started here is pending. loginFinished posts to loginHandler only while
	 * it is set, and loginHandler clears it at the end of every message.
	 */
	private boolean logingFlag = false;
	private NASLoginHandle loginHangle = null;
	/**
	 * One listener reused for every login started by a tap; serverLoginWithTUTK creates its own.
	 */
	private login_listener mLoginListener= new login_listener();
	/**
	 * Guards mUpdateLogout and pairs the logout thread's notifyAll with the wait in
	 * AsyncGetServerListTask.
	 */
	private final Object mThreadLock = new Object();
	private boolean mUpdateLogout = false;
	private boolean chooseQGenieAutoUploadServer = false;
	private boolean chooseOpenInUploadServer = false;
	private boolean backToQfileLogin = false;
	/**
	 * Passed on as the function extra to the next screen; 6 unless the intent supplies one.
	 */
	private int method = 6;

	
	public final int SERVER_DELETE_CONTENT = 0;
	public final int SERVER_EDIT_CONTENT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_layout_choose_photo_auto_upload_server);
		setTitle(R.string.selectNAS);
		Intent intent = getIntent();
		if(intent != null){
			// Only a chooseFrom equal to QGenie, ignoring case, lists the servers whose isQGenie
			// flag is set; any other value, or none, lists the rest.
			chooseQGenieAutoUploadServer = intent.getStringExtra("chooseFrom")!=null && intent.getStringExtra("chooseFrom").equalsIgnoreCase("QGenie");
			// Example: OpenInManual sets both open-in flags and reads function with Bundle.getInt,
			// which gives 0 when it is absent. With no chooseFrom at all, function defaults to 6
			// and openin to false.
			if (intent.getStringExtra("chooseFrom")!=null) {
				if (intent.getStringExtra("chooseFrom").equalsIgnoreCase("OpenIn")) {
					chooseOpenInUploadServer = true;
				} else if (intent.getStringExtra("chooseFrom").equalsIgnoreCase("OpenInManual")) {
					chooseOpenInUploadServer = true;
					backToQfileLogin = true;
					method = getIntent().getExtras().getInt("function");
				} else {
					chooseOpenInUploadServer = false;
				}
			}else {
				method = intent.getIntExtra("function", 6);
				chooseOpenInUploadServer = intent.getBooleanExtra("openin", false);
			}
		}
		
		WindowManager mWinMgr = getWindowManager();
		mWinMgr.getDefaultDisplay();
		Locale locale = getResources().getConfiguration().locale;
		DebugLog.log("Locale:"+locale.toString());
		
		// Installs the controller that loginHandler and the logout thread later fetch from
		// ServerRuntimeDataManager.
		ServerRuntimeDataManager.setServerController(new ServerController(this));

		mServerListView = (ListView) findViewById(R.id.realServerListView);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		if(mCancelButton != null){
			mCancelButton.setOnClickListener(onClickCancelButtonEvent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.log("requestCode: " + requestCode + ", resultCode: " + resultCode);
		
		switch(requestCode)
		{
			// A RESULT_OK for request code 0 closes this picker too; other codes and results leave
			// it open.
			case ACTIVITY_REQUEST_CODE_MANUAL_LOGIN:
				if(resultCode == RESULT_OK)
				{
					DebugLog.log("finishing...");
					finish();
				}
				break;
			default:
				break;
		}
	}

	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent();
		// With clear-top, an instance of this activity already in the task is brought forward and
		// the activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, ChoosePhotoAutoUploadServer.class);

		return intent;
	}

	/**
	 * Each call starts a new task, and onResume and every configuration change call it, so the
	 * list is rebuilt each time.
	 */
	private void showServerList()
	{
		AsyncGetServerListTask asyncGetServerListTask = new AsyncGetServerListTask();
		asyncGetServerListTask.execute();
	}

	/**
	 * Non-cancelable alert whose only button dismisses it; v is not used.
	 */
	private void showMessageAlarm(String title, String message, View v)
	{
		new AlertDialog.Builder(this).
		setCancelable(false).
		setTitle(title).
		setMessage(message).
		setPositiveButton(getResources().getString(R.string.confirm), 
			new DialogInterface.OnClickListener() {
				@Override
				public void
				onClick(DialogInterface dialog1, int id) {
					dialog1.dismiss();
				}
		}).
		create().show();
	}
	
	/**
	 * Returns a new list, never null, holding the servers whose isQGenie equals chooseQGenie.
	 * Example: flags true, false, false give one server for true and two for false. Null or empty
	 * input gives an empty list.
	 */
	private ArrayList<Server> chooseServer(ArrayList<Server> mServerList, boolean chooseQGenie) {
		ArrayList<Server> mChooseServerList =new ArrayList<Server>();
		if (mServerList == null || mServerList.size()==0) {
			return mChooseServerList;
		}
		for (Server mServer : mServerList) {
			if (chooseQGenie) {
				if (mServer.isQGenie()) {
					mChooseServerList.add(mServer);
				}
			}else {
				if (!mServer.isQGenie()) {
					mChooseServerList.add(mServer);
				}
			}
				
		}
		return mChooseServerList;
	}
	
	class AsyncGetServerListTask extends AsyncTask<Void, Void,Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sent through progressDialogHandler so the dialog is only created on the main looper.
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		}

		/**
		 * A logout in onResume sets this flag and starts a thread that cleans and saves the server,
		 * then clears it. Waiting here, for at most 30 seconds, lets that thread's notifyAll land before the
		 * list is read, so the list shows the cleaned server.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (mThreadLock){
				if (mUpdateLogout) {
					try {
						mThreadLock.wait(30000);
					} catch (InterruptedException e) {
						DebugLog.log(e);
					}
					mUpdateLogout = false;
				}
			}
			// A fresh controller reads the saved servers, and the result is kept in the field for
			// onPostExecute.
			serverList = new ServerController(ChoosePhotoAutoUploadServer.this).getServerList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed before the null and size checks, so the dialog also closes when nothing is
			// loaded.
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			if (serverList != null) {
				// An empty list leaves any previous adapter in place.
				if(serverList.size() > 0) {
					// Sorting the full list before filtering means the filtered copy keeps the
					// newest-first order.
					Collections.sort(serverList, new DateModifiedComparator());
					// This local shadows the field: the adapter gets only the matching servers
					// while the field keeps all of them.
					ArrayList<Server> serverList = chooseServer(ChoosePhotoAutoUploadServer.this.serverList, chooseQGenieAutoUploadServer);
					mServerListAdapter = new ServerListAdapter(ChoosePhotoAutoUploadServer.this, serverList);
					// Taps reported by the adapter reach clickServerItemHandler with the position
					// in arg1.
					mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
					mServerListView.setAdapter(mServerListAdapter);
					mServerListView.setVisibility(View.VISIBLE);
					mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					mServerListView.setOnItemClickListener(serverListOnItemClick);
					mServerListView.setOnItemSelectedListener(serverListOnItemSelected);
					mServerListView.setItemsCanFocus(true);
					mServerListAdapter.setMode(0);
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Orders servers by their modified-time strings, descending and case-insensitive. Example:
	 * "20" against "10" gives "10".compareTo("20") < 0, so "20" sorts first; because the order is
	 * lexical, "9" also sorts ahead of "10".
	 */
	class DateModifiedComparator implements Comparator<Object>{
		@Override
		public int compare(Object object1, Object object2) {
			Server mServer1 = (Server)object1;
			Server mServer2 = (Server)object2;
			String mTime1 = mServer1.getModifiedTime();
			String mTime2 = mServer2.getModifiedTime();
			return mTime2.toLowerCase().compareTo(mTime1.toLowerCase());
		}
	}

	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) { 
		// Rebuilds the list after a configuration change that this activity handles itself instead
		// of being recreated.
		showServerList();
		super.onConfigurationChanged(newConfig); 
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Intent objIntent = getIntent();
		if(objIntent != null && objIntent.getAction() != null){
			if (objIntent.getAction().equals("connecttutk")) {				
				// Clearing the action means a later onResume with the same intent does not repeat
				// the logout or login.
				objIntent.setAction("");
				serverLoginWithTUTK();				
			} else if (objIntent.getAction().equals("logout")) {
				objIntent.setAction("");
				mSession = CommonResource.selectedSession;
				serverID=CommonResource.selectedSession.getServer().getID();
				mCurrentServer = CommonResource.selectedSession.getServer();
				if(mSession != null){
					// Removes the selected session from the session manager; the server is cleaned
					// and saved off the main thread below.
					SessionManager.getSingletonObject().removeSession(mSession);
				}
				Thread updateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Cleans the server and saves it under its ID, then clears mUpdateLogout
						// and wakes the list task waiting on mThreadLock.
						mCurrentServer = CommonResource.cleanSever(mCurrentServer,ChoosePhotoAutoUploadServer.this);
						ServerController mServerController = ServerRuntimeDataManager.getServerController();
						mServerController.updateServer(mCurrentServer.getID(), mCurrentServer);
						synchronized (mThreadLock){
							mUpdateLogout = false;
							mThreadLock.notifyAll();
						}
					}
				});
				// Must be set before the update thread starts and before showServerList below,
				// because doInBackground reads it to decide whether to wait for this update thread.
				mUpdateLogout = true;
				updateThread.start();
			}
		}
		// Runs on every resume, after any action is handled.
		showServerList();
	}
	
	/**
	 * Same session teardown as the logout branch, but the server is cleaned on the calling thread
	 * and a new login follows with a new listener.
	 */
	private void serverLoginWithTUTK(){
		try {
			// Set first so the listener passes the result on to loginHandler.
			logingFlag = true;
			
			mSession = CommonResource.selectedSession;
			serverID=CommonResource.selectedSession.getServer().getID();
			mCurrentServer = CommonResource.selectedSession.getServer();
			if(mSession != null){
				SessionManager.getSingletonObject().removeSession(mSession);
			}
			mCurrentServer = CommonResource.cleanSever(mCurrentServer,ChoosePhotoAutoUploadServer.this);
			if(loginHangle != null){
				loginHangle = null;
			}
			loginHangle = new NASLoginHandle(ChoosePhotoAutoUploadServer.this, mCurrentServer, 3);
			loginHangle.NASLoginWithTUTK(new login_listener(), mCurrentServer, new IPInfoItem());
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (loginHangle != null) {
						loginHangle.disableProgressDialog();
					}
				}
				
			});
			
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}	

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result=false;
		// In the manual open-in flow, Back reports RESULT_CANCELED to the caller before closing;
		// other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (backToQfileLogin) {
				setResult(RESULT_CANCELED);
			}
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result; 
	}

	
	/**
	 * Same result rule as the Back key; if anything in the try throws, it is logged and finish is
	 * called again.
	 */
	private View.OnClickListener onClickCancelButtonEvent = new View.OnClickListener(){  
		@Override  
		public void onClick(View view) {  
        	try{
        		if (backToQfileLogin) {
    				setResult(RESULT_CANCELED);
    			}
        		finish();
			}catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}  
	};
	
	/**
	 * Receives the adapter's item taps and runs the same login path as a list click.
	 */
	public Handler clickServerItemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.arg1;
			serverListOnItemClickProcess(position);
		}
	};

	/**
	 * Runs on the main thread after a login completes. Success needs a non-empty sid and error
	 * code 0. It then starts a thread that loads the domain list and checks it against the saved
	 * server, while this handler opens the next screen and finishes.
	 */
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ServerController mServerController = ServerRuntimeDataManager.getServerController();
			// Hides the login progress before any outcome is shown.
			loginHangle.disableProgressDialog();
			if (logingFlag) {
				if (mSession != null && !mSession.getSid().equals("") && logingFlag && loginHangle.getErrorCode() == 0) {
					DebugLog.log("sid: " + mSession.getSid());
					if (mCurrentServer != null && serverID!=null && logingFlag) {
						updateDomainListThread = new Thread(new Runnable() {
							String threadServerID = serverID;

							@Override
							public void run() {
								// Rereads serverID when the thread runs, replacing the value
								// captured at creation.
								threadServerID = serverID;
								Server mServer = mServerController.getServer(threadServerID);
								String[] mDomainList = ListController.getDomainList(mSession);
								String mCompareErrorMessages = "";
								// The comparison is skipped when the session's server already
								// confirmed it is the same NAS; an empty message means no
								// mismatch.
								if (!mSession.getServer().isSameNasConfirmSuccess()) {
									mCompareErrorMessages = CommonResource.checkIsSameNAS(ChoosePhotoAutoUploadServer.this, mServer, mDomainList);
								}
								
								// With no mismatch, the saved server is updated on another thread;
								// otherwise the confirm dialog, given 2, decides.
								if(mCompareErrorMessages.isEmpty()){
									new Thread(new CommonResource.updateServerList(ChoosePhotoAutoUploadServer.this, mServer,mCurrentServer,mSession, serverID,mDomainList)).start();
								}else{
									String mWarningString = getResources().getString(R.string.warning);
									CommonResource.showConfirmDialog(ChoosePhotoAutoUploadServer.this,  mWarningString, mCompareErrorMessages, mServer , mCurrentServer,  mSession,  serverID,  mDomainList,2);	
								}
							}
						});
						// The next screen opens without waiting for this thread to finish.
						updateDomainListThread.start();
						if (mCurrentServer != null) {
							// Open-in flows go to folder selection with the function and openin
							// extras; the others go to upload path mode selection. Both receive
							// the logged-in server.
							if (chooseOpenInUploadServer) {
								Intent mIntent = new Intent();
								mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mIntent.setClass(ChoosePhotoAutoUploadServer.this, UploadFolderSelector.class);
								mIntent.putExtra("function", method);
								mIntent.putExtra("openin", true);
								mIntent.putExtra("server", mCurrentServer);
								startActivity(mIntent);
								
							} else {
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(ChoosePhotoAutoUploadServer.this, ChooseUploadPathModeActivity.class);
								intent.putExtra("server", mCurrentServer);
								startActivity(intent);
							}
							finish();
						}
					}
				} else {
					DebugLog.log("Login failed");
					DebugLog.log("loginHangle.getErrorCode(): " + loginHangle.getErrorCode());
					// Codes 2, 13 and unknown codes show the connection-failed text, 3 the
					// wrong-credentials text, 1 the no-network text, and 11 a firmware version
					// message.
					switch (loginHangle.getErrorCode()) {
						case 2:
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
						case 3:
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.wrongUsernameorPassword), view);
							break;
						case 1:
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.noNetwork), view);
							break;
						case 11:
							DebugLog.log("FW version error");
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_only_support_nas_firmware_version_and_above, "3.6.1"), view);
							break;
						case 13:
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
						default:
							showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
					}
				}
			} else {
				// The login is no longer wanted: cancel it and interrupt a domain-update thread
				// that may still be running.
				if (loginHangle != null) {
					loginHangle.cancel();
				}
				if (updateDomainListThread != null) {
					updateDomainListThread.interrupt();
				}
			}
			// Cleared after every message, so a later result only gets through once a new login
			// sets it again.
			logingFlag = false;
		}
	};
	
	/**
	 * Error code 52 cancels the login and clears logingFlag without posting. Any other code stores
	 * the session and its server, keeps a copy in CommonResource.selectedSession, and posts to
	 * loginHandler only while a login is pending.
	 */
	class login_listener implements LoginEventListener {
		@Override
		public void loginFinished(int errorcode, Session session, ErrorHandlingContext errorContext) {
			if(errorcode == 52) {
				if(loginHangle != null)
				{
					loginHangle.cancel();
					loginHangle.disableProgressDialog();
				}
				logingFlag = false;
			}
			else
			{
			mSession = session;
			serverID = session.getServer().getID();
			mCurrentServer = session.getServer();
			CommonResource.selectedSession = new Session(session);
			if (logingFlag) {
				loginHandler.sendEmptyMessage(0);
			}
			}
		}
	}
	
	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			logingFlag = false;
			if (loginHangle != null) {
				loginHangle.cancel();
			}
		}
	};
	
	/**
	 * Starts a login for the server at the position, ignoring positions past the list's count.
	 * Without network it only shows a toast. When getDoRememberPassword is "1" it logs in
	 * directly; otherwise it passes the credentials and the next screen's class name to
	 * ManualLogin and this picker finishes.
	 */
	private void serverListOnItemClickProcess(int position)
    {
    	Server serverData = null;
    	DebugLog.log("position: " + position);
    	DebugLog.log("position: " + position);
    	if(position < mServerListView.getCount())
    	{
    		serverData = (Server) mServerListView.getItemAtPosition(position);
			if(serverData != null)
			{
				mCurrentServer = serverData;
				// Stored globally before the network check, so it changes even when no login
				// starts.
				SystemConfig.WEBDAV_PORT = serverData.getWebDavPort();
				if(!NetworkCheck.networkIsAvailable(this)) {
					Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				}
				else
				{
					logingFlag = true;
					serverID = serverData.getID();
					// Empties both connection lists so the login starts without earlier connection
					// results.
					serverData.CleanAlreadyConnectList();
					serverData.CleanConnectList();
					if(loginHangle != null){
						loginHangle = null;
					}
					if(mCurrentServer.getDoRememberPassword().equals("1"))
					{
						loginHangle = new NASLoginHandle(this, serverData, 4);
						loginHangle.NASLoginWithUDP(mLoginListener, serverData, new IPInfoItem());
					}
					else
					{
						Intent intent = new Intent();
						
						Bundle bundle = new Bundle();
						
						bundle.putString("serverID", mCurrentServer.getID());
						bundle.putString("userName", mCurrentServer.getUsername());
						bundle.putString("password", mCurrentServer.getPassword());
						Class classMe = ChoosePhotoAutoUploadServer.class;
						DebugLog.log("classMe.getName(): " + classMe.getName());
						bundle.putString("previousActivityClassName", classMe.getName());
						if (!chooseOpenInUploadServer) {
							// ManualLogin gets the class names as strings: the screen to open
							// after login and the one it came from.
							bundle.putString("nextActivityClassName", "com.zendavel.qfilehd.activity.chooseuploadpathmode.ChooseUploadPathModeActivity");
						} else {
							bundle.putString("nextActivityClassName", "com.zendavel.qfilehd.uploadfile.UploadFolderSelector");
						}
						intent.putExtras(bundle);
						intent.putExtra("server", mCurrentServer);
						intent.putExtra("function", method);
						intent.putExtra("openin", chooseOpenInUploadServer);
						intent.setClass(this, ManualLogin.class);
						startActivity(intent);
						finish();
						
					}
				}
			}
    	}
    }

	AdapterView.OnItemClickListener serverListOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			serverListOnItemClickProcess(position);
		}
	};
	
    /**
     * Moves focus to the selected row: the previously focused child is made non-focusable and the
     * selected view takes focus, which setItemsCanFocus allows.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(parent.getFocusedChild() != null){
				parent.getFocusedChild().setFocusable(false);
			}

    		if(view != null){
    			view.setFocusable(true);
    			view.requestFocus();
    		}
    	}

    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    	}
    };
    
    /**
     * Created with the activity on the main thread, so it is bound to the main looper; the looper
     * check ignores any other case.
     */
    private Handler progressDialogHandler = new Handler() {
    	@Override
    	public void handleMessage(android.os.Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
				case PROGRESS_DIALOG_SHOW:
					// A new dialog is only made when none is showing, so repeated show messages
					// don't stack dialogs.
					if (progressDialog == null || !progressDialog.isShowing()) {
						String message = getString(R.string.loading);
						progressDialog = new ProgressDialog(ChoosePhotoAutoUploadServer.this);
						if (progressDialog != null) {
							progressDialog.setMessage(message);

							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
					}
					break;
				case PROGRESS_DIALOG_DISMISS:
					// Skipped while the activity is finishing.
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		}
    };
}
