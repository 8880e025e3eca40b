/*
 * Lets the user enter a user name and password for an already chosen server, runs the login, then
 * opens the next screen named in the intent or explains the failure. The done button copies the
 * fields into SelServer and starts a UDP login through NASLoginHandle. Its result arrives in
 * login_listener, which stores the session and posts to loginHandler. loginHandler either starts a
 * background domain-list update and opens the next activity, or maps the handle's error code to an
 * alert. logingFlag ties these steps together: it is set when a login starts, and cancel or any
 * handled result clears it. Cancel and back return to the previous activity class named in the
 * intent, clearing the stack above it.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.component.IPInfoItem;
import com.zendavel.qfilehd.common.component.NASLoginHandle;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;

public class ManualLogin extends CommonActivity {
	/**
	 * Keys for the launching intent's extras, read in onCreate; the two class-name values go to
	 * Class.forName, so they must be fully qualified class names.
	 */
	public static final String BUNDLE_KEY_SERVER_ID = "serverID";
	public static final String BUNDLE_KEY_USERNAME = "userName";
	public static final String BUNDLE_KEY_PASSWORD = "password";
	public static final String BUNDLE_KEY_PREVIOUS_ACTIVITY_CLASS_NAME = "previousActivityClassName";
	public static final String BUNDLE_KEY_NEXT_ACTIVITY_CLASS_NAME = "nextActivityClassName";

	Context mContext = null;
	public ProgressDialog loginDialog = null;
	private Session session = null;
	private String serverID = null;
	private View view = null;
	/**
	 * True while a login started from the done button is running; cleared by the progress dialog's
	 * cancel, by error code 52 in the listener and at the end of every loginHandler message.
	 */
	private boolean logingFlag = false;
	EditText userNameEditText = null;
	EditText userPasswordEditText = null;
	/**
	 * Only one handle is live at a time: a new login cancels and drops the previous one before
	 * creating its own.
	 */
	private NASLoginHandle loginHangle = null;
	private String mPreviousActivityClassName = "";
	private String mNextActivityClassName = "";
	private boolean isOpeninServer = false;
	private PorterDuffColorFilter defaultfColorFilter;
	private int method;
	/**
	 * Kept so that a stopped login can interrupt a domain-list update already running.
	 */
	private Thread updateDomainListThread;
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;

	/**
	 * Shows or dismisses the login progress dialog; a message handled on any looper other than the
	 * main one is ignored, because dialogs may only be touched on the UI thread.
	 */
	private Handler progressDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			Looper curL = Looper.myLooper();
			Looper mainL = Looper.getMainLooper();
			if (curL != mainL) {
				return;
			}
			switch (msg.what) {
				case PROGRESS_DIALOG_SHOW: {
					// A dialog still showing is dismissed first, so the field tracks at most one
					// progress dialog.
					if (loginDialog != null && loginDialog.isShowing() == true) {
						loginDialog.dismiss();
						loginDialog = null;
					}

					String message = getString(R.string.loggingIn);

					loginDialog = new ProgressDialog(ManualLogin.this);

					if (loginDialog != null) {
						loginDialog.setButton(getResources().getString(R.string.cancel), loginCancelButtonListener);
						loginDialog.setMessage(message);
						loginDialog.setCanceledOnTouchOutside(false);

						loginDialog.show();
					}

					break;
				}
				case PROGRESS_DIALOG_DISMISS: {
					if (loginDialog != null && loginDialog.isShowing() == true) {
						loginDialog.dismiss();
					}
					// Cleared even when the dialog was not showing, so a later show always starts
					// from null.
					loginDialog = null;
					break;
				}
			}
		}

	};

	private View.OnClickListener doneEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If the user name is empty, getServerEditText shows an alert and returns null, and no
			// login starts.
			Server server = getServerEditText(SelServer);
			if (server != null) {
				logingFlag = true;
				// Both connection lists are cleared so the new attempt does not reuse addresses
				// left over from an earlier try.
				SelServer.CleanAlreadyConnectList();
				SelServer.CleanConnectList();

				if (loginHangle != null) {
					loginHangle.cancel();
					loginHangle = null;
				}

				loginHangle = new NASLoginHandle(ManualLogin.this, SelServer, 3);
				IPInfoItem ipItem = new IPInfoItem();
				loginHangle.NASLoginWithUDP(new login_listener(), SelServer, ipItem);
			}
		}

	};

	class login_listener implements LoginEventListener {
		@Override
		public void loginFinished(int loginErrorCode, Session session, ErrorHandlingContext newCtx) {
			// Code 52 only clears the in-progress flag and hides the handle's dialog; loginHandler
			// is not posted, so the screen stays open for another try.
			if (loginErrorCode == 52) {
				logingFlag = false;
				if (loginHangle != null) {
					loginHangle.disableProgressDialog();
				}
			} else {
				ManualLogin.this.session = session;
				ManualLogin.this.serverID = session.getServer().getID();
				// A copy of the session becomes the app-wide selected session, and SelServer is
				// replaced by the session's server so that the next activity receives it.
				CommonResource.selectedSession = new Session(session);
				SelServer = session.getServer();
				// Posting to loginHandler moves the remaining work onto the main thread; if the
				// user cancelled in the meantime, the result is dropped here.
				if (logingFlag) {
					loginHandler.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * Tints the pressed button blue on touch down and restores defaultfColorFilter on release;
	 * returning false lets the normal click still fire. The button background must be a
	 * StateListDrawable for the casts to hold.
	 */
	private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Button btn = (Button) v.findViewById(v.getId());
			PorterDuffColorFilter onTouchDownColorFilter = new PorterDuffColorFilter(Color.argb(255, 53, 146, 220), PorterDuff.Mode.SRC_IN);
			StateListDrawable drwBackgroundSend;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					drwBackgroundSend = (StateListDrawable) btn.getBackground();
					drwBackgroundSend.setColorFilter(onTouchDownColorFilter);
					break;
				case MotionEvent.ACTION_UP:
					drwBackgroundSend = (StateListDrawable) btn.getBackground();
					drwBackgroundSend.setColorFilter(defaultfColorFilter);
					break;
			}
			return false;
		}
	};

	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ServerController controller = ServerRuntimeDataManager.getServerController();
			// The progress dialog is dismissed before the outcome is examined, for both success
			// and failure.
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			if (loginHangle != null) {
				loginHangle.disableProgressDialog();
			}
			if (logingFlag == true) {// 只有在logingFlag＝ture 才需要顯示提示訊息
				// A null session or an empty session ID counts as a failed login and falls to the
				// error-code branch.
				if (session != null && session.getSid().equals("") == false) {
					// Domain lookup runs off the main thread. If checkIsSameNAS returns a
					// non-empty message, the user is asked to confirm before the server list
					// changes; otherwise the list update starts on another thread. The check is
					// skipped when the server has already confirmed it is the same NAS.
					updateDomainListThread = new Thread(new Runnable() {
						String threadServerID = serverID;

						@Override
						public void run() {
							threadServerID = serverID;
							Server server = controller.getServer(threadServerID);
							String[] domains = ListController.getDomainList(session);
							String checkIsSameServerMsg = "";
							if (!session.getServer().isSameNasConfirmSuccess()) {
								checkIsSameServerMsg = CommonResource.checkIsSameNAS(ManualLogin.this, server, domains);
							}
							if (checkIsSameServerMsg.isEmpty()) {
								new Thread(new CommonResource.updateServerList(ManualLogin.this, server, SelServer, session, serverID, domains)).start();
							} else {
								String title = getResources().getString(R.string.warning);
								CommonResource.showConfirmDialog(ManualLogin.this, title, checkIsSameServerMsg, server, SelServer, session, serverID, domains, 2);
							}
						}
					});

					updateDomainListThread.start();

					// Auto upload is switched on only when this server's ID matches the server the
					// controller reports as the Qsync server; otherwise it is forced off.
					SelServer.setEnableAutoUpload(false);
					Server qsyncServer = controller.getQsyncServer();
					if ((qsyncServer != null) && (qsyncServer.getID().equals(serverID))) {
						SelServer.setEnableAutoUpload(true);
					}

					Intent intent = new Intent();
					try {
						// The next activity is resolved by the class name taken from the launching
						// intent.
						intent.setClass(ManualLogin.this, Class.forName(mNextActivityClassName));
					} catch (ClassNotFoundException e) {
						DebugLog.log(e);
					}
					// The open-in flag, function and updated server are passed on so the next
					// screen continues the same task.
					intent.putExtra("openin", isOpeninServer);
					intent.putExtra("function", method);
					intent.putExtra("server", SelServer);
					startActivity(intent);

					Toast.makeText(ManualLogin.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
					// Reports success and closes this screen right after starting the next one.
					setResult(RESULT_OK);
					finish();
				} else {
					DebugLog.log("loginHangle.getErrorCode(): " + loginHangle.getErrorCode());
					// Codes 1, 2, 3 and 11 get their own messages; any other code falls back to
					// the generic connection-failed text.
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
			} else {// 停止登入
				// Reached when a result arrives after logingFlag was cleared: the handle is
				// cancelled and any running domain-list thread is interrupted.
				DebugLog.log("stopLogin");
				if (loginHangle != null) {
					loginHangle.cancel();
				}
				if (updateDomainListThread != null) {
					updateDomainListThread.interrupt();
				}
			}

			// Cleared after every handled message, so later callbacks from the same attempt are
			// not posted to this handler.
			logingFlag = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_manual_login);
		defaultfColorFilter = new PorterDuffColorFilter(Color.argb(200, 44, 42, 45), PorterDuff.Mode.SRC_ATOP);
		// The launching intent must carry extras: openin and function are read from them before
		// anything else.
		isOpeninServer = getIntent().getExtras().getBoolean("openin");
		method = getIntent().getExtras().getInt("function");
		userNameEditText = (EditText) findViewById(R.id.user_name_edit);
		userPasswordEditText = (EditText) findViewById(R.id.userPWD_edit);

		// Focus starts on the password field; the user name is filled from the intent further
		// down.
		userPasswordEditText.requestFocus();
		Button btnDone = (Button) findViewById(R.id.manual_ok_button);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);

		// Works like the back key. It reports RESULT_CANCELED and, when a previous class name was
		// given, restarts that activity with FLAG_ACTIVITY_CLEAR_TOP and the same extras. The
		// class name is read at click time, after onCreate has set it below.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				if (mPreviousActivityClassName != null && mPreviousActivityClassName.length() > 0) {
					try {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("openin", isOpeninServer);
						intent.putExtra("function", method);
						intent.putExtra("server", SelServer);
						intent.setClass(ManualLogin.this, Class.forName(mPreviousActivityClassName));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						DebugLog.log(e);
					}
				}

				finish();
			}
		});

		// get values from previous activity bundle
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// String.valueOf turns a missing extra into the text "null", so none of these values is
		// ever null.
		String serverIDValue = String.valueOf(bundle.getString(BUNDLE_KEY_SERVER_ID));
		String userNameValue = String.valueOf(bundle.getString(BUNDLE_KEY_USERNAME));
		String passwordValue = String.valueOf(bundle.getString(BUNDLE_KEY_PASSWORD));
		mPreviousActivityClassName = String.valueOf(bundle.getString(BUNDLE_KEY_PREVIOUS_ACTIVITY_CLASS_NAME));
		mNextActivityClassName = String.valueOf(bundle.getString(BUNDLE_KEY_NEXT_ACTIVITY_CLASS_NAME));

		// The done button is wired, and the fields filled, only for a non-empty server ID other
		// than UPNP; otherwise pressing done does nothing.
		if (!serverIDValue.equals("") && !serverIDValue.equals("UPNP")) {
			btnDone.setOnClickListener(doneEvent);
			userNameEditText.setText(userNameValue);
			userPasswordEditText.setText(passwordValue);
			DebugLog.log("serverID: " + serverIDValue);
		}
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
	 * Shows a validation message titled with the app name, in a dialog that only the confirm
	 * button closes.
	 */
	private void alarm(String message, View v) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.appName)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).create().show();

	}

	/**
	 * Cancel on the progress dialog clears logingFlag before cancelling the handle. A result that
	 * arrives later is then either not posted by the listener or sent to the stop branch in
	 * loginHandler, never to the next screen.
	 */
	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			logingFlag = false;
			if (loginHangle != null) {
				loginHangle.cancel();
			}
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			if (mPreviousActivityClassName != null && mPreviousActivityClassName.length() > 0) {
				try {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("openin", isOpeninServer);
					intent.putExtra("function", method);
					intent.putExtra("server", SelServer);
					intent.setClass(ManualLogin.this, Class.forName(mPreviousActivityClassName));
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					DebugLog.log(e);
				}
			}

			finish();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	// Copies the entered credentials into the server; returns null if the user name is missing
	private Server getServerEditText(Server server) {
		boolean checkFlag = true;
		String message;
		String userName = "";
		String userPWD = "";

		message = "";
		if (userNameEditText != null && String.valueOf(userNameEditText.getText()).length() > 0) {
			userName = String.valueOf(userNameEditText.getText());
			DebugLog.log("userName: " + userName);
		} else {
			message += getString(R.string.noUsername) + "\n";
			DebugLog.log("no user name");
			checkFlag = false;
		}
		if (userPasswordEditText != null && String.valueOf(userPasswordEditText.getText()).length() > 0) {
			userPWD = String.valueOf(userPasswordEditText.getText());

			DebugLog.log("userPassword entered");
		}

		if (checkFlag) {
			server.setServerInfo(

					server.getName(), server.getHost(), userName, userPWD, server.getDoRememberPassword(), server.getPort(), server.getSSL(), server.getLocalIP(), server.getMycloudnas(), server.getDDNS(), server.getExternalIP(), server.getLoginRefresh(),
					server.isEnableAutoUpload(), server.getPhotoAutoUploadPath(),
					server.getNASUid(), server.getFWversion(), server.getMAC0(), server.getInternalHttpPort(), server.getInternalHttpsPort(), server.getExternalHttpPort(), server.getExternalHttpsPort(),
					server.getLastConnectAddr(), server.getLastConnectPort(),
					server.GetAlreadytryList(), server.GetConnectList(), server.getLastConnectType());
		} else {
			alarm(message, getCurrentFocus());
			return null;
		}

		return server;
	}

	/**
	 * Like alarm, but titled with the server name; loginHandler uses it for each login failure
	 * code.
	 */
	private void showMessageAlarm(String title, String message, View view) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
