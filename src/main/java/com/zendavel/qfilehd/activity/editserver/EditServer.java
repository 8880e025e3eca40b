/*
 * Lets the user add a new NAS server entry or edit a saved one, then either log in at once or save
 * and return to QFileLogin. onCreate fills the form from SelServer, or from defaults when it is
 * null, and chooses add or edit mode. The Done button runs getServerEditText, which validates the
 * widgets into plain fields; handDone then calls onDone, which writes those fields into the
 * working Server mServer, saves it through ServerController and picks a path. That path is a login
 * (serverlogin, then NASLoginHandle, login_listener and loginHandler), a task-handling dialog, or
 * updateServerAndCloseActivity. mOriginalServer keeps the state before editing, so onDone and the
 * delete and guest paths can compare against it. Worker threads report back through Handlers, and
 * onDone clears four of them.
 */
package com.zendavel.qfilehd.activity.editserver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.debugtools.DebugToast;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;
import com.zendavel.qfilehd.activity.serverlogin.LoginEventListener;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.IPInfoItem;
import com.zendavel.qfilehd.common.component.NASLoginHandle;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One activity serves two cases chosen by the "addServer" extra. Add mode starts with a short form
 * and Done bound to doAddEvent; the advanced button reveals the nickname and port rows. Edit mode
 * shows everything plus the delete toolbar, with Done bound to doEditEvent.
 */
public class EditServer extends CommonActionBarActivity {

	/**
	 * Message codes for progressDialogHandler. SHOW replaces any dialog already showing with a new
	 * "loading" dialog. DISMISS hides it and drops the reference.
	 */
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;
	Context currentContext = null;
	
	EditText serverNameEditText = null;

	EditText serverHostEditText = null;

	EditText userNameEditText = null;
	EditText userPasswordEditText = null;
	LinearLayout domainLinearLayout = null;
	TextView serverLocalEditText = null;
	TextView serverMycloudEditText = null;
	TextView serverDDNSEditText = null;
	TextView serverExternalEditText = null;
	TextView mTextViewSSL = null;
	TextView mTextViewGuestLogin = null;

	CheckBox rememberPasswordBox = null;

	EditText webdavPort = null;
	CheckBox useSSLBox = null;
	CheckBox mCheckBoxGuestLogin=null;
	LinearLayout linearLayoutWebDav = null;

	public ProgressDialog loginDialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * String flags stored on Server for remember-password and SSL. getServerEditText turns
	 * checkbox states into these values, and other code compares stored flags against requestON.
	 */
	private static final String requestON = "1";
	private static final String requestOFF = "0";
	/**
	 * Set by serverlogin and cleared on failure. login_listener posts to loginHandler on success
	 * only while this is true, and loginHandler does its navigation and error handling only when
	 * it is set.
	 */
	private boolean logingFlag = false;
	

	/**
	 * Default web ports. SSLON is used when the SSL box is checked and SSLOFF otherwise, whenever
	 * a server has no stored port or the port field is left empty.
	 */
	private static final String SSLON = "443";
	private static final String SSLOFF = "8080";
	/**
	 * WebDAV port defaults. onCreate writes WEBDAV_SSLOFF into the WebDAV field. After that,
	 * fillPortInfo overwrites the field with the chosen internal port.
	 */
	private static final String WEBDAV_SSLON = "8081";
	private static final String WEBDAV_SSLOFF = "80";

	/**
	 * When a launching intent carries this action, onCreate starts with "login immediately"
	 * unchecked. The error codes that follow come in through the "errorCode" extra or
	 * updateErrorIconHandler, and setErrorMark uses them to decide which field titles get an error
	 * icon.
	 */
	public static final String ACTION_EDITSERVER = "editserver";
	public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_USERNAME_PASSWORD = 2;
	/**
	 * checkHostName uses the lower-case form to detect the cloud suffix without regard to case.
	 * The host watcher appends the full suffix to a host typed without any dot.
	 */
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	
	public static final String MYQNAPCLOUD_FULL_PATH=".myqnapcloud.com";

	/**
	 * Builds the launch intent. onCreate reads "addServer" (default true) and "errorCode" (default
	 * ERROR_NONE) back from it. For example, passing ERROR_USERNAME_PASSWORD opens the form with
	 * the user and password titles marked and the user field focused.
	 */
	public static Intent createIntent(Context context, Server server, boolean isAddServer, int errorCode)
    {
    	Intent i = new Intent();
    	i.setClass(context, EditServer.class);
    	i.putExtra("server", server);    	
    	i.putExtra("addServer", isAddServer);
    	i.putExtra("errorCode", errorCode);
    	return i;
    }

    
    /**
     * Drops any queued messages on these four handlers, so that a dialog, login result or finish()
     * posted by a worker thread does not run against a destroyed activity.
     */
    @Override
    protected void onDestroy() 
    {
		if (progressDialogHandler != null) {
			progressDialogHandler.removeCallbacksAndMessages(null);
		}
		if (loginHandler != null) {
			loginHandler.removeCallbacksAndMessages(null);
		}
		if (updateServerAndFinishHandler != null) {
			updateServerAndFinishHandler.removeCallbacksAndMessages(null);
		}
		if (updateServerListHandler != null) {
			updateServerListHandler.removeCallbacksAndMessages(null);
		}		
		super.onDestroy();
	}
	
	/**
	 * Preferences file and key where checkAutoBackupContacts stores the BSSID of the Wi-Fi network
	 * that was connected when a QGenie login succeeded.
	 */
	private final String CONNECTED_WIFI_MAC = "connected_wifi_mac";
	private final String LAST_WIFI_MAC = "last_wifi_mac";

	/**
	 * Created during field initialisation, so it is bound to the activity's main looper. Worker
	 * threads in the update and delete paths use it to show or hide the progress dialog from the
	 * UI thread.
	 */
	private Handler progressDialogHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			// Guard so the dialog is only ever touched on the main thread; a message handled on
			// any other looper is ignored.
			if ( Looper.myLooper() == Looper.getMainLooper() )
			{
				switch(msg.what)
				{
				case PROGRESS_DIALOG_SHOW:
					DebugLog.log("PROGRESS_DIALOG_SHOW");
					if (!isFinishing())
					{
						// A second SHOW while a dialog is visible dismisses the old one first, so
						// repeated SHOW messages never stack dialogs or leak one.
						if (progressDialog != null && progressDialog.isShowing())
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						progressDialog = new ProgressDialog(EditServer.this);
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					}
					break;
				case PROGRESS_DIALOG_DISMISS:
					DebugLog.log("PROGRESS_DIALOG_DISMISS");
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
					{
						progressDialog.dismiss();
					}
					// The reference is cleared even when the dialog was already hidden or the
					// activity is finishing. The next SHOW then always builds a fresh dialog.
					progressDialog = null;
					break;
				}
			}
		}
    };
    
	private OnClickListener deleteEvent = new OnClickListener()
	{
		public void onClick(View v) 
		{
			deleteServerConfirm();
		}
	};
	
	
	/**
	 * Hides the keyboard before the layout switch so that it does not cover the rows
	 * gotoAdvancedSetting reveals.
	 */
	private OnClickListener advancedSettingsEvent = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			gotoAdvancedSetting();
		}
	};
	
	private OnClickListener simpleSettingsEvent = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			gotoSimpleSetting();
		}
	};

	/**
	 * Reset to true at the start of every getServerEditText call. Any missing required value turns
	 * it false, which shows the alert instead of saving.
	 */
	boolean checkFlag = true;

	/**
	 * Form values captured by getServerEditText and consumed later by onDone. They persist between
	 * Done presses, so mycloudnas can still hold the value the host watcher last wrote when the
	 * domain field is empty.
	 */
	String serverName = "";
	String serverHost = "";
	String userName = "";
	String userPassword = "";
	String rememberPassword = "";
	String port = "";
	String useSSL = "";
	HashMap<String,String> local_ips = new HashMap<String,String>();
	String mycloudnas = "";
	String ddns = "";
	String external_ip = "";
	String loginRefresh = "";
	String webDavport = "";
	/**
	 * True when the host text equals serverHostOrig. Only then does getServerEditText keep the
	 * original server's local IPs, cloud name, DDNS and external IP.
	 */
	boolean oldServerHost = true;

	private ErrorHandlingContext mErrorHandlingContext = null ;
	private Session session = null;
	private CheckBox checkBoxLoginImmediately = null;
	private NASLoginHandle loginHangle = null;
	/**
	 * Host shown when the form was filled from SelServer. It stays empty for a blank add form, so
	 * any typed host there counts as a changed host.
	 */
	private String serverHostOrig = "";
	/**
	 * mServer is the working copy that watchers, listeners and onDone modify and that gets saved.
	 * mOriginalServer is the snapshot from onCreate. It is used to detect a host change, to test
	 * for unsaved edits with equals, to check transfer tasks, to restore the guest-off password
	 * and to pick the record to delete.
	 */
	private Server mServer = new Server();
	private Server mOriginalServer = new Server();
	private boolean mAddServer = false;
	private long mStartTime = 0;
	private long mEndTime = 0;
	private TextView mMyqnapcloudText = null;
	/***************** Auto Port Feature ***************/
	private LinearLayout mAutoportLinearLayout = null;
	private LinearLayout mNicknameLinearLayout = null;
	private CheckBox mUseAutoPortBox = null;
	private EditText mInternalPortEditText = null;
	private EditText mExternalPortEditText = null;
	private FrameLayout mGotoAdvancedFrame = null;
	/**
	 * Cloud name derived from a host typed without dots. onDone writes it to mServer only in add
	 * mode.
	 */
	private String mMyQNAPcloudTemp = "";	
	private boolean mFirstChange = true;
	private ScrollView mEditNasWidget = null;
	private boolean mUseAutoPort = true;
	private boolean mUseSSLConnect=false;
	
	private int mUserUseInputPortMode = 0;//0:priority local, 1:priority external, 2:only local, 3:only external
	/**
	 * Filled from the advanced internal and external port fields in getServerEditText; onDone
	 * stores them on the server. Both start as SSLOFF.
	 */
	private String mUserInputInternalPort = SSLOFF;
	private String mUserInputExternalPort = SSLOFF;
	private TextView mUserInputInternalPortInfo = null;
	private TextView mUserInputExternalPortInfo = null;

	private ProgressDialog mDoneDialog = null;
	private Button mBtnDone=null;
	/**
	 * True when a server from SelServer is being added. It enables the password show toggle and
	 * lets gotoAdvancedSetting prefill ports from SelServer. Typing a dotted host clears it.
	 */
	private boolean mAddServerFromAutoSearch = false;
	/******************** Widget Components ***********/
	private Button mBtnGotoAdvanceSetting = null;
	private Button mBtnGotoSimpleSetting = null;
	/******************** Widget Components For Advance/Simple Mode  ***********/
	private TextView mServerNameEditTitle = null;
	private TextView mServerHostEditTitle = null;
	private TextView mUserNameEditTitle = null;
	private TextView mUserPasswordEditTitle = null;
	private TextView mShowPasswordDetail = null;	
	private EditText mPortSimple = null;
	private String mTempPasswrd = "";
	private LinearLayout mHostTitleAllAreaLinearLayout = null;
	private LinearLayout mUsernameTitleAllAreaLinearLayout = null;
	private LinearLayout mUserpdTitleAllAreaLinearLayout = null;
	private Spinner mHostUsePortBySpinner = null;
	/**
	 * True while the password field has focus. Together with a disabled show toggle it arms the
	 * one-time replacement in the password watcher.
	 */
	private boolean mPasswordGetFocus = false;
	private String mFirstPriorityPort = SSLOFF;
	private String mSecondPriorityPort = SSLOFF;
	private TextView mUseAutoPortText = null;
	/**
	 * The last single character typed into the password field, captured in onTextChanged. The
	 * armed watcher turns it into the whole password.
	 */
	private String mPasswordTemp = "";
	private LinearLayout mHostSelectPortAllAreaLinearLayout = null;
	private TextView mMoreDetail = null;
	private LinearLayout mAutoPortSimpleArea = null;
	private LinearLayout mAutoPortAdvanceArea = null;
	private boolean mInitCompleted = false;
	
	/**
	 * Binds every widget, then fills the form from SelServer or from blank defaults. It then sets
	 * the add or edit layout, reconciles the port fields, and installs the text watchers. Focus,
	 * error icons and the action bar are handled last. Listeners are attached before values are
	 * set, so several setChecked calls here fire their listeners as well.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_edit_server);       
        
    	serverNameEditText = (EditText) findViewById(R.id.server_name_edit);
    	mServerNameEditTitle = (TextView) findViewById(R.id.server_name_title);
    	serverHostEditText = (EditText) findViewById(R.id.server_host_edit);
    	mServerHostEditTitle = (TextView) findViewById(R.id.server_host_title);
    	mNicknameLinearLayout=(LinearLayout)findViewById(R.id.layout_server_name_edit);
    	mUserNameEditTitle = (TextView) findViewById(R.id.textView_UserNameElementTitle);
    	mUserPasswordEditTitle = (TextView) findViewById(R.id.textView_UserPasswordElementTitle);
    	userNameEditText = (EditText) findViewById(R.id.user_name_edit);
    	userPasswordEditText = (EditText) findViewById(R.id.user_password_edit);
    	rememberPasswordBox = (CheckBox) findViewById(R.id.remember_password_checkbox);
    	// Each checkbox sits in a larger row; tapping the row flips the box through
    	// toggleCheckBoxItemEvent, so the whole row acts as the touch target.
    	View checkBoxItemView = findViewById(R.id.remember_password);
		if (checkBoxItemView != null)
		{
			checkBoxItemView.setOnClickListener(toggleCheckBoxItemEvent);
		}
    	webdavPort = (EditText) findViewById(R.id.webdav_port_edit);
    	linearLayoutWebDav = (LinearLayout) findViewById(R.id.linearLayout_WebDavPort);
    	useSSLBox = (CheckBox) findViewById(R.id.safe_connection_checkbox);
    	// Registered before the form is filled, so checking SSL later in onCreate fires portChange
    	// and rewrites the port fields.
    	useSSLBox.setOnCheckedChangeListener(portChange);
    	checkBoxItemView = findViewById(R.id.safe_connection);
		if (checkBoxItemView != null)
		{
			checkBoxItemView.setOnClickListener(toggleCheckBoxItemEvent);
		}
    	
    	domainLinearLayout=(LinearLayout)findViewById(R.id.linearlayout_domain);
		serverLocalEditText = (TextView) findViewById(R.id.localEdit);
		serverMycloudEditText = (TextView) findViewById(R.id.mycloudEdit);
		serverDDNSEditText = (TextView) findViewById(R.id.ddnsEdit);
		serverExternalEditText = (TextView) findViewById(R.id.externalEdit);
		serverLocalEditText.setSelected(true);
		serverMycloudEditText.setSelected(true);
		serverDDNSEditText.setSelected(true);
		serverExternalEditText.setSelected(true);
		mAutoportLinearLayout = (LinearLayout) findViewById(R.id.layout_AutoPort);
		mUseAutoPortBox = (CheckBox) findViewById(R.id.autoport_checkbox);
		// Also registered early, so setChecked in onCreate runs useAutoPortChange whenever the
		// state actually changes. That enables or disables the manual port inputs.
		mUseAutoPortBox.setOnCheckedChangeListener(useAutoPortChange);
		checkBoxItemView = findViewById(R.id.AutoPort);
		if (checkBoxItemView != null)
		{
			checkBoxItemView.setOnClickListener(toggleCheckBoxItemEvent);
		}
		mMyqnapcloudText = (TextView) findViewById(R.id.server_myqnapcloud_info);		
		mInternalPortEditText = (EditText) findViewById(R.id.internal_port_edit);
		mExternalPortEditText = (EditText) findViewById(R.id.external_port_edit);
		mGotoAdvancedFrame = (FrameLayout) findViewById(R.id.gotoAdvancedSettings);
		mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
		mUserInputInternalPortInfo = (TextView) findViewById(R.id.internal_port_edit_description);
		mUserInputExternalPortInfo = (TextView) findViewById(R.id.external_port_edit_description);
		
		/******************** Widget Components ***********/
		mHostUsePortBySpinner = (Spinner) findViewById(R.id.host_port_mode_order);
    	mUseAutoPortText = (TextView) findViewById(R.id.textView_AutoPort);
    	mHostTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_host_title_allarea);
    	mUsernameTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_username_title_allarea);
    	mUserpdTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_userpassword_title_allarea);
    	mTextViewSSL=(TextView) findViewById(R.id.textView_SSL);
    	mTextViewGuestLogin=(TextView) findViewById(R.id.textView_Guest);
    	mAutoPortSimpleArea = (LinearLayout) findViewById(R.id.port_simple_display);
    	mAutoPortAdvanceArea = (LinearLayout) findViewById(R.id.advance_area);
    	
    	checkBoxLoginImmediately = (CheckBox) findViewById(R.id.checkBox_LoginImmediately);
		checkBoxItemView = findViewById(R.id.LoginImmediately);
		if (checkBoxItemView != null)
		{
			checkBoxItemView.setOnClickListener(toggleCheckBoxItemEvent);
		}
		mHostSelectPortAllAreaLinearLayout = (LinearLayout) findViewById(R.id.host_select_port_all);
		mHostSelectPortAllAreaLinearLayout.setVisibility(View.VISIBLE);

    	mCheckBoxGuestLogin=(CheckBox) findViewById(R.id.checkBox_GuestLogin);
    	// Registered before the QGenie branch. Its setChecked(true) calls there run
    	// guestLoginChange, which sets the username to "guest" and empties the password.
    	mCheckBoxGuestLogin.setOnCheckedChangeListener(guestLoginChange);
    	
    	checkBoxItemView = findViewById(R.id.safe_connection);
		if (checkBoxItemView != null)
		{
			checkBoxItemView.setOnClickListener(toggleCheckBoxItemEvent);
		}
		mPortSimple = (EditText) findViewById(R.id.port_simple);
		mShowPasswordDetail=(TextView) findViewById(R.id.showpassword_toggle);
		mShowPasswordDetail.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// The visible label is the state. If it reads "show", the password is revealed and
				// the label switches to "hide"; otherwise the field is masked again.
				if(mShowPasswordDetail.getText().equals(getString(R.string.show)))
				{
					userPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mShowPasswordDetail.setText(R.string.hide);
				}
				else
				{
					userPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mShowPasswordDetail.setText(R.string.show);
				}				
				// Moves the caret back to the end after the input type change.
				userPasswordEditText.setSelection(userPasswordEditText.getText().length());
			}
		});
		mMoreDetail=(TextView)findViewById(R.id.more_toggle);
		// Moves from one shared port to separate internal and external fields, seeding both with
		// the simple value. For example, "8080" in the simple field gives 8080/8080 in the
		// advanced area.
		mMoreDetail.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				mInternalPortEditText.setText(String.valueOf(mPortSimple.getText()));
				mExternalPortEditText.setText(String.valueOf(mPortSimple.getText()));
				
				mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
				mAutoPortSimpleArea.setVisibility(View.GONE);
				mInternalPortEditText.requestFocus();
			}
		});

		currentContext=this;
		findViewById(R.id.backButton).setOnClickListener(backEvent);
    	Button btnDeleteServer = (Button) findViewById(R.id.button_DeleteServer);
    	btnDeleteServer.setOnTouchListener(buttonOnTouch);
        btnDeleteServer.setOnClickListener(deleteEvent);
        btnDeleteServer.setLongClickable(false);
        
        mBtnGotoAdvanceSetting = (Button) findViewById(R.id.button_goto_advanced);
        mBtnGotoAdvanceSetting.setOnClickListener(advancedSettingsEvent);
        mBtnGotoAdvanceSetting.setLongClickable(false);
        mBtnGotoSimpleSetting = (Button) findViewById(R.id.button_goto_simple);
        mBtnGotoSimpleSetting.setOnClickListener(simpleSettingsEvent);
        mBtnGotoSimpleSetting.setLongClickable(false);
    	mBtnDone=(Button)findViewById(R.id.doneButton);
		mBtnDone.setOnTouchListener(buttonOnTouch);
		// When Done gains focus, pointing down from it leads to the name field if that row is
		// visible, and otherwise to the host field.
		mBtnDone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					if(serverNameEditText!=null&&serverNameEditText.getVisibility()==View.VISIBLE)
						mBtnDone.setNextFocusDownId(R.id.server_name_edit);
					else
						mBtnDone.setNextFocusDownId(R.id.server_host_edit);
				}
			}
		});
    	
    	// The WebDAV row is hidden entirely when SystemConfig.WEBDAV_TURNON is 0;
    	// getServerEditText then stores "80" for it.
    	webdavPort.setText(WEBDAV_SSLOFF);
    	if(SystemConfig.WEBDAV_TURNON == 0){
    		linearLayoutWebDav.setVisibility(View.GONE);
    	}
    	rememberPasswordBox.setChecked(true);
    	// Without an intent or extras the screen behaves as an add with no error, so isAdd is true
    	// and errorCode is ERROR_NONE.
    	Intent intent = getIntent();
        boolean isAdd = true;
        int errorCode=ERROR_NONE;
        if ( intent != null )
        {
        	isAdd = intent.getBooleanExtra("addServer", true);
        	errorCode=intent.getIntExtra("errorCode", ERROR_NONE);
        }
    	
        // A non-null SelServer means the form starts from an existing or discovered server.
        // Combined with isAdd, it marks an add that came from the search list.
        if (SelServer != null){
        	if(isAdd){
        		mAddServerFromAutoSearch = true;
        	}
        	String srvId = SelServer.getID();
        	String srvpwd = SelServer.getPassword();
        	Server serverInfo = new Server(SelServer);
        	
			// Sets the auto-upload flag when this server's ID matches the controller's current
			// Qsync or QGenie auto-upload server, so saving does not lose that role.
			ServerController sControl = ServerRuntimeDataManager.getServerController();
			Server qsyncServer = sControl.getQsyncServer();
			if(qsyncServer != null && serverInfo != null){
				if(qsyncServer.getID().equals(serverInfo.getID()))serverInfo.setEnableAutoUpload(true);
			}
			qsyncServer = sControl.getQGenieAutoUploadServer();
			if(qsyncServer != null && serverInfo != null){
				if(qsyncServer.getID().equals(serverInfo.getID()))serverInfo.setEnableAutoUpload(true);
			}

        	// An empty username is shown as "admin".
        	if (serverInfo.getUsername().length() == 0)
        	{
        		serverInfo.setUsername("admin");
        	}
        	serverNameEditText.setText(serverInfo.getName());
        	processEditText(serverNameEditText);
        	serverHostEditText.setText(serverInfo.getHost());
        	processEditText(serverHostEditText);
        	serverHostOrig = serverInfo.getHost();
        	userNameEditText.setText(serverInfo.getUsername());
        	processEditText(userNameEditText);
			if (!serverInfo.getMycloudnas().isEmpty() && !serverInfo.getMycloudnas().equals(serverInfo.getHost()))
			{
				mMyQNAPcloudTemp=serverInfo.getMycloudnas();
				mMyqnapcloudText.setText(mMyQNAPcloudTemp);
				mMyqnapcloudText.setVisibility(View.VISIBLE);
			}
			else
			{
				mMyqnapcloudText.setVisibility(View.GONE);
				mMyQNAPcloudTemp = "";
			}
			
			// Opening with ACTION_EDITSERVER leaves "login immediately" unchecked. Any other
			// action, or none, checks it.
			if(getIntent().getAction() != null && getIntent().getAction().equals(ACTION_EDITSERVER))
			{
				checkBoxLoginImmediately.setChecked(false);	
			}
			else
			{
				checkBoxLoginImmediately.setChecked(true);
			}
        	
			// A missing remember flag is treated as "remember".
			if (serverInfo.getDoRememberPassword().isEmpty())
			{
				serverInfo.setRememberPassword(requestON);
			}
			rememberPasswordBox.setChecked(serverInfo.getDoRememberPassword().equals(requestON)?true:false);
			
			// QGenie servers swap the SSL row for a guest-login row and lock the username field.
			if(serverInfo.isQGenie())
        	{
        		mTextViewSSL.setVisibility(View.GONE);
        		mTextViewGuestLogin.setVisibility(View.VISIBLE);
        		useSSLBox.setVisibility(View.GONE);
        		mCheckBoxGuestLogin.setVisibility(View.VISIBLE);
        		userNameEditText.setEnabled(false);
        		((TextView) findViewById(R.id.textView_UserNameElementTitle)).setEnabled(false);
	        	// Adding: a normal login starts with password "admin", while guest login fills
	        	// "guest"/"guest" and locks the password field.
	        	if(isAdd)
	        	{
	        		if(!serverInfo.isGuestLogin())
	        		{
	        			userPasswordEditText.setText("admin");
	        			processEditText(userPasswordEditText);
	        			serverInfo.setPassword("admin");
	        		}
	        		else
	        		{
	        			userNameEditText.setText("guest");
	        			processEditText(userNameEditText);
	        			serverInfo.setUsername("guest");
	        			userPasswordEditText.setText("guest");
	        			userPasswordEditText.setEnabled(false);
	        			serverInfo.setPassword("guest");
	        			((TextView) findViewById(R.id.textView_UserPasswordElementTitle)).setEnabled(false);
	        			mCheckBoxGuestLogin.setChecked(true);
	        		}
	        	}
	        	else
	        	{
	        		// Editing: for "admin" the password is restored only when it was remembered,
	        		// and otherwise cleared. Any other username is treated as guest; checking the
	        		// guest box here runs guestLoginChange.
	        		if(serverInfo.getUsername().equals("admin"))
	        		{
	        			if(serverInfo.getDoRememberPassword().equals(requestON))
	        					{
	        						userPasswordEditText.setText(serverInfo.getPassword());
	        					}else {
	        						serverInfo.setPassword("");
	        						userPasswordEditText.setText("");
	        					}
	        			processEditText(userPasswordEditText);
	        		}
	        		else
	        		{
	        			rememberPasswordBox.setEnabled(false);
	        			mCheckBoxGuestLogin.setChecked(true);
	        		}
	        	}
        	}else {
        		mTextViewSSL.setVisibility(View.VISIBLE);
        		mTextViewGuestLogin.setVisibility(View.GONE);
        		
        		useSSLBox.setVisibility(View.VISIBLE);
        		mCheckBoxGuestLogin.setVisibility(View.GONE);
        		// Password precedence for non-QGenie servers: SelServer's own password first, then
        		// the remembered stored password. Otherwise the stored password is cleared and the
        		// field stays empty.
        		if (!srvpwd.equals(""))
				{
					userPasswordEditText.setText(srvpwd);
				}
				else if(serverInfo.getDoRememberPassword().equals(requestON))
				{
					userPasswordEditText.setText(serverInfo.getPassword());
				}
				else
				{
					serverInfo.setPassword("");
				}
				processEditText(userPasswordEditText);
				useSSLBox.setChecked(serverInfo.getSSL().equals(requestON)?true:false);
			}
			DebugLog.log("Server for edit: " + srvId);
			// Two separate Server instances are built from the same state. mServer is edited;
			// mOriginalServer stays as the baseline.
			mServer = new Server(serverInfo);
			mOriginalServer = new Server(serverInfo);
			// The show-password toggle is active only for a discovered server being added. For an
			// already saved server it stays disabled and hidden until the password watcher
			// replaces the stored password.
			if(mAddServerFromAutoSearch){
				mShowPasswordDetail.setEnabled(true);
			}else{
				mShowPasswordDetail.setEnabled(false);
			}
			mShowPasswordDetail.setVisibility(mAddServerFromAutoSearch?View.VISIBLE:View.GONE);
		}else{
			userNameEditText.setText("admin");
			rememberPasswordBox.setChecked(true);
			((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.GONE);
			domainLinearLayout.setVisibility(View.GONE);
			checkBoxLoginImmediately.setChecked(true);	
			mShowPasswordDetail.setEnabled(true);
			mShowPasswordDetail.setVisibility(View.VISIBLE);			
		}
        	processEditText(userNameEditText);
        // Add mode hides the domain list, auto-port and nickname rows and binds Done to
        // doAddEvent. The advanced-settings frame is shown.
        if (isAdd)
        {
        	domainLinearLayout.setVisibility(View.GONE);
        	mAutoportLinearLayout.setVisibility(View.GONE);
        	mNicknameLinearLayout.setVisibility(View.GONE);
        	mBtnDone.setOnClickListener(doAddEvent);
        	mGotoAdvancedFrame.setVisibility(View.VISIBLE);
        	((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.GONE);
        }
        else
        {
        	mAutoportLinearLayout.setVisibility(View.VISIBLE);
        	mNicknameLinearLayout.setVisibility(View.VISIBLE);
        	mBtnDone.setOnClickListener(doEditEvent);
        	mGotoAdvancedFrame.setVisibility(View.GONE);
        	((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.VISIBLE);
			checkBoxLoginImmediately.setNextFocusUpId(R.id.button_DeleteServer);
			checkBoxLoginImmediately.setNextFocusLeftId(R.id.button_DeleteServer);
        	// The domain section is shown only when at least one of local IPs, cloud name, DDNS or
        	// external IP is present.
        	if ((mServer.getLocalIP().size() != 0) || !(mServer.getMycloudnas().isEmpty()) || !(mServer.getDDNS().isEmpty()) || !(mServer.getExternalIP().isEmpty()))
        	{
        		domainLinearLayout.setVisibility(View.VISIBLE);
        		Iterator<Map.Entry<String, String>> iter = mServer.getLocalIP().entrySet().iterator();
        		String localips = "";
        		while(iter.hasNext())
				{
        			Map.Entry<String, String> entry = iter.next();
        			if(!entry.getValue().isEmpty())
        				localips = localips + entry.getValue();

					if(iter.hasNext())
					{
						localips = localips + ", ";
					}
				}
				DebugLog.log("localips: " + localips);
				serverLocalEditText.setText(localips);
                serverMycloudEditText.setText(mServer.getMycloudnas());
                serverDDNSEditText.setText(mServer.getDDNS());
                serverExternalEditText.setText(mServer.getExternalIP());
        	}
        	else
        	{
        		domainLinearLayout.setVisibility(View.GONE);
        	}
        }
                
        mAddServer = isAdd;
		mUseAutoPortBox.setChecked(mServer.isUseAutoPort());
		// A user port of "-1" on a non-QGenie server means no manual port has been stored yet. The
		// port is seeded from mServer.getPort(); if that is empty, SSL "1" gives SSLON and
		// otherwise SSLOFF. Both user ports are set to it, auto port is forced on, and the port is
		// recorded as the system SSL or plain port according to the SSL box.
		if(!mServer.isQGenie()){
			if(mServer.getUserInputInternalPort().equals("-1") || mServer.getUserInputExternalPort().equals("-1"))
			{
				if(mServer.getPort().equals("")){
					if(mServer.getSSL().equals("1")){
						mServer.setPort(SSLON);
					}
					else{
						mServer.setPort(SSLOFF);
					}
				}				
				mServer.setUserInputInternalPort(mServer.getPort());
				mServer.setUserInputExternalPort(mServer.getPort());
				mServer.setUseAutoPort(true);
				mUseAutoPortBox.setChecked(true);				
				if(useSSLBox.isChecked()){
					mServer.setSystemSSLPort(mServer.getPort());
				}else{
					mServer.setSystemPort(mServer.getPort());
				}
			}	
		}else{
			// QGenie servers always mirror their single port into both the internal and external
			// user ports.
			mServer.setUserInputInternalPort(mServer.getPort());
			mServer.setUserInputExternalPort(mServer.getPort());
		}
		
		// isManual is true when there is no SelServer; fillPortInfo then uses the fixed defaults
		// instead of ports reported by the server.
		changeInternalExternalPortInfo(mUseAutoPortBox.isChecked(),useSSLBox.isChecked(),(SelServer == null),mServer);

		initUserPortPriority();
		setClickArea();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		serverHostEditText.addTextChangedListener(new TextWatcher(){  
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				}

			@Override
			public void afterTextChanged(Editable s) {
				String inputHostTemp=s.toString().replaceAll("\\s", "");
				// A host without any dot is treated as a myQNAPcloud device name
				int occurance = inputHostTemp.indexOf(".");
				if (occurance==-1&&!inputHostTemp.isEmpty()) {
					mMyQNAPcloudTemp = inputHostTemp+MYQNAPCLOUD_FULL_PATH;
					mMyqnapcloudText.setText(mMyQNAPcloudTemp);
        			mServer.setMycloudnas(mMyQNAPcloudTemp);
        			mMyqnapcloudText.setVisibility(View.VISIBLE);
        			mycloudnas = mMyQNAPcloudTemp;
				}				
				else
				{					
					if(inputHostTemp.contains(MYQNAPCLOUD_FULL_PATH))
					{
						mServer.setMycloudnas(inputHostTemp);
						mycloudnas=inputHostTemp;
					}
					else
					{
						mServer.setMycloudnas("");
						mycloudnas = "";
					}
					mMyQNAPcloudTemp="";
					mMyqnapcloudText.setText(mMyQNAPcloudTemp);
					mMyqnapcloudText.setVisibility(View.GONE);
					mAddServerFromAutoSearch = false;
					// Any host containing a dot discards the discovered-server context: SelServer
					// becomes null, the four HTTP and HTTPS ports are reset to -1, and the port
					// falls back to SSLON or SSLOFF. Stale discovery data therefore does not
					// follow a different host.
					mServer.setPort(useSSLBox.isChecked()?SSLON:SSLOFF);
					mServer.setInternalHttpPort(-1);
					mServer.setInternalHttpsPort(-1);
					mServer.setExternalHttpPort(-1);
					mServer.setExternalHttpsPort(-1);	
					SelServer=null;			
				}
				mFirstChange=false;
			// While adding with the nickname row hidden, each host edit clears the name;
			// getServerEditText then uses the host as the name.
			if(mAddServer && mNicknameLinearLayout.getVisibility()==View.GONE)
			{
			mServer.setName("");
			serverNameEditText.setText("");
			}

			}  
			
		});
		// Applied again after the listeners are installed, so the checkbox matches mServer's final
		// auto-port flag.
		mUseAutoPortBox.setChecked(mServer.isUseAutoPort());			
		mTempPasswrd = String.valueOf(userPasswordEditText.getText());
		// The hint is hidden while focused and restored on blur. mPasswordGetFocus tracks focus
		// for the password watcher, and focusing also asks for the soft keyboard.
		userPasswordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					userPasswordEditText.setHint(R.string.hint_userpassword);
					mPasswordGetFocus = false;
				}else{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(v,0);
					userPasswordEditText.setHint("");
					mPasswordGetFocus = true;
				}
			}
		});


		userPasswordEditText.addTextChangedListener(new TextWatcher() {			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				// Capture runs only while replacement is armed: the toggle is disabled and the
				// field has focus. Inserting one character records it, deleting one records "",
				// and replacing a selection records the first new character. For example, typing
				// "x" after "secret" gives start 6, before 0, count 1, so "x" is recorded.
				if(mShowPasswordDetail.isEnabled() == false && mPasswordGetFocus == true){
					if(before==0 && count==1){
						mPasswordTemp = input.substring(start, start+1);
					}else if(before==1 && count==0){
						mPasswordTemp = "";
					}else if (before>0 && count>0){
						mPasswordTemp = input.substring(start, start+1);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				// On the first change while armed, it enables and shows the toggle and disarms
				// itself by clearing mPasswordGetFocus. It then posts a replacement, so "secretx"
				// becomes just "x" with the caret at the end. Later keystrokes edit normally
				// because the toggle is now enabled.
				if(mPasswordGetFocus == true  && input!= null && input.length()>0){
					if(mShowPasswordDetail.isEnabled() == false){
						mShowPasswordDetail.setEnabled(true);
						mShowPasswordDetail.setVisibility(View.VISIBLE);
						mPasswordGetFocus = false;
						// A stored password is replaced by the first typed character
						new Handler().postDelayed(new Runnable(){
							public void run() {
								userPasswordEditText.setText(mPasswordTemp);
								userPasswordEditText.setSelection(userPasswordEditText.getText().length());
							}
						}, 1);
					}
				}
			}
		});

		// The simple port drives everything: each edit is copied to both user ports on mServer and
		// to both advanced fields, keeping them equal.
		mPortSimple.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				if(mServer!=null)
				{
					mServer.setUserInputInternalPort(input);
					mServer.setUserInputExternalPort(input);
					
				}
				mInternalPortEditText.setText(input);
				mExternalPortEditText.setText(input);
			}
		});
		// Focus, error marks and focus chains are applied last. setFocusUI runs after
		// setDefaultFocus and setErrorMark, so its focus request is the last one made here.
		updatePortArea();
		setDefaultFocus();
		setErrorMark(errorCode);
		setFocusUI(mAddServer);
		if(mActionBar!=null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
		}
        mInitCompleted = true;
    }

    /**
     * D-pad overrides for TV-style navigation. Up from the login checkbox goes to whichever
     * advanced or simple button is visible. Down from the auto-port box enters the internal port
     * field when the advanced port area is visible. All other keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch(keyCode)
        {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (checkBoxLoginImmediately != null && checkBoxLoginImmediately.isFocused())
			{
				if(mBtnGotoAdvanceSetting != null && mBtnGotoAdvanceSetting.getVisibility() == View.VISIBLE){
					mBtnGotoAdvanceSetting.requestFocus();
					return true;
				}else if(mBtnGotoSimpleSetting != null && mBtnGotoSimpleSetting.getVisibility() == View.VISIBLE){
					mBtnGotoSimpleSetting.requestFocus();
					return true;
				}
			}
			break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
			if(mUseAutoPortBox != null && mUseAutoPortBox.isFocused() && mAutoPortAdvanceArea != null && mAutoPortAdvanceArea.getVisibility() == View.VISIBLE){
				mInternalPortEditText.requestFocus();
				return true;
			}
			break;
		default:
			break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Edit mode scrolls to the top, focuses the name and chains the name and host fields up or
     * left to the login checkbox. Add mode focuses the host, chains it to that checkbox, and sends
     * down or right from SSL to the advanced button.
     */
    private void setFocusUI(boolean bAddServer)
    {
    	if (!bAddServer)
    	{
    		ScrollView scrollView = (ScrollView) findViewById(R.id.editserver_widget);
	    	if (scrollView != null)
	    	{
	    		scrollView.smoothScrollTo(0, 0);
	    	}
	    	
	    	processEditText(serverNameEditText);
	    	serverHostEditText.setNextFocusUpId(R.id.server_name_edit);
	    	serverHostEditText.setNextFocusLeftId(R.id.server_name_edit);
	    	
	    	serverNameEditText.setNextFocusUpId(R.id.checkBox_LoginImmediately);
	    	serverNameEditText.setNextFocusLeftId(R.id.checkBox_LoginImmediately);
    	}
    	else
    	{
    		processEditText(serverHostEditText);
    		serverHostEditText.setNextFocusUpId(R.id.checkBox_LoginImmediately);
	    	serverHostEditText.setNextFocusLeftId(R.id.checkBox_LoginImmediately);
	    	
	    	useSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
	    	useSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
    	}
    }
    
    /**
     * Hide soft keyboard.
     * @param username
     */
    public void hideSoftKeyboard(EditText username) {
        // Acts only when the focused view is an EditText. The window token comes from the view
        // passed in, not from the focused view.
        if((getCurrentFocus()!=null) && (getCurrentFocus() instanceof EditText)) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(username.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Focuses the first empty required field: the name (only while its row is visible), then the
     * host. Otherwise it focuses the username with the caret at the end.
     */
    private void setDefaultFocus()
    {
    	if(mNicknameLinearLayout != null && mNicknameLinearLayout.getVisibility() == View.VISIBLE && serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length() == 0){
    		serverNameEditText.requestFocus();
    		
    	}else if(serverHostEditText != null && serverHostEditText.getVisibility() == View.VISIBLE && String.valueOf(serverHostEditText.getText()).length() == 0){
    		serverHostEditText.requestFocus();
    	}else{
    		userNameEditText.requestFocus();
    		userNameEditText.setSelection(userNameEditText.getText().length());
    	}
    }
    
    /**
     * If both advanced ports are equal, the simple single-port area is shown with that value;
     * otherwise the advanced area stays visible. For example, 8080/8080 shows one field, while
     * 8080/9000 shows two.
     */
    private void updatePortArea(){
    	String external = String.valueOf(mExternalPortEditText.getText());
    	String internal = String.valueOf(mInternalPortEditText.getText());
    	if(external.equals(internal)){
    		mPortSimple.setText(mInternalPortEditText.getText());
    		mAutoPortSimpleArea.setVisibility(View.VISIBLE);
    		mAutoPortAdvanceArea.setVisibility(View.GONE);
    	}else{
    		mAutoPortSimpleArea.setVisibility(View.GONE);
    		mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * ERROR_UNKNOWN marks host, user and password, plus auto port when there is no cloud name and
     * the host is not a device name, then focuses the host. ERROR_USERNAME_PASSWORD marks user and
     * password and focuses the username. Both also restore the remember box from mServer. Any
     * other code clears all four icons.
     */
    private void setErrorMark(int errorCode)
    {
    	if(errorCode == ERROR_UNKNOWN)
		{
			mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
			mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
			mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
			if ((mServer.getMycloudnas().isEmpty()) && (!CommonResource.checkHostIsDeviceName(mServer)))
    		{
    			mUseAutoPortText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
    		}			
			serverHostEditText.requestFocus();
			serverHostEditText.setSelection(serverHostEditText.getText().length());
			if(mServer != null){
				rememberPasswordBox.setChecked((mServer.getDoRememberPassword().equals(requestON))?true:false);
			}
		}
		else if(errorCode == ERROR_USERNAME_PASSWORD)
		{
			mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
			mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
			userNameEditText.requestFocus();
			userNameEditText.setSelection(userNameEditText.getText().length());
			if(mServer != null){
				rememberPasswordBox.setChecked((mServer.getDoRememberPassword().equals(requestON))?true:false);
			}			
		}
		else
		{
			mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    	mUseAutoPortText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
		}
    }
    
    /**
     * Tapping a field's title or title area focuses that field with the caret at the end. Each
     * field also hides its hint while focused and restores it on blur.
     */
    private void setClickArea(){
    	mServerNameEditTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				serverNameEditText.setSelection(serverNameEditText.getText().length());
				serverNameEditText.requestFocus();
			}
		});
    	
    	mHostTitleAllAreaLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				serverHostEditText.setSelection(serverHostEditText.getText().length());
				serverHostEditText.requestFocus();
			}
		});
    	
    	mServerHostEditTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				serverHostEditText.setSelection(serverHostEditText.getText().length());
				serverHostEditText.requestFocus();
			}
		});

    	mUserNameEditTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userNameEditText.setSelection(userNameEditText.getText().length());
				userNameEditText.requestFocus();
			}
		});
    	
    	mUsernameTitleAllAreaLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userNameEditText.setSelection(userNameEditText.getText().length());
				userNameEditText.requestFocus();
			}
		});
    	
    	mUserPasswordEditTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userPasswordEditText.setSelection(userPasswordEditText.getText().length());
				userPasswordEditText.requestFocus();
			}
		});
    	
    	mUserpdTitleAllAreaLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userPasswordEditText.setSelection(userPasswordEditText.getText().length());
				userPasswordEditText.requestFocus();
			}
		});
    	
    	mPortSimple.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPortSimple.setSelection(mPortSimple.getText().length());
				mPortSimple.requestFocus();
			}
		});
    	
    	mInternalPortEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
				mInternalPortEditText.requestFocus();
			}
		});
    	
    	mExternalPortEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mExternalPortEditText.setSelection(mExternalPortEditText.getText().length());
				mExternalPortEditText.requestFocus();
			}
		});
    	
    	serverHostEditText.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					serverHostEditText.setHint(R.string.hint_hostip);
				}else{
					serverHostEditText.setHint("");
				}
			}
		});
    	
    	serverNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					serverNameEditText.setHint(R.string.hint_servername);
				}else{
					serverNameEditText.setHint("");
				}
			}
		});
    	
    	userNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					userNameEditText.setHint(R.string.hint_user_name);
				}else{
					userNameEditText.setHint("");
				}
			}
		});
    	
    	mInternalPortEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					mInternalPortEditText.setHint(R.string.hint_port);
				}
				else
				{
					mInternalPortEditText.setHint("");
				}
			}
		});
    	
    	mExternalPortEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					mExternalPortEditText.setHint(R.string.hint_port);
				}else{
					mExternalPortEditText.setHint("");
				}
			}
		});
    	
    	mPortSimple.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					mPortSimple.setHint(R.string.hint_port);
				}
				else
				{
					mPortSimple.setHint("");
				}
			}
		});
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();		
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    /**
     * Adds the Done action to the action bar.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_edit_server_actions,
			menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retbool=true;
		switch (item.getItemId()) 
		{
			// The action bar Done mirrors the on-screen button. It calls the add or edit listener
			// with a null view, which those listeners do not read.
			case R.id.action_done:
			if(mAddServer)
			{
				doAddEvent.onClick(null);
			}
			else
			{
				doEditEvent.onClick(null);
			}
				break;

			default:
				retbool = super.onOptionsItemSelected(item);
		}
		
		return retbool;
	}

    /**
     * Only requests focus. Repeated calls move focus, and the last call that succeeds sets where
     * the cursor lands.
     */
    protected void processEditText(EditText edit)
    {
    	edit.requestFocus();
    }

	
    /**
     * Hides the keyboard, marks the run as an add and starts validation. Saving continues
     * asynchronously through handDone.
     */
    private OnClickListener doAddEvent = new OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(EditServer.this.getCurrentFocus().getWindowToken(), 0);
			mAddServer = true;
			getServerEditText();
		}
	};
	
	private OnClickListener doEditEvent = new OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(EditServer.this.getCurrentFocus().getWindowToken(), 0);
			mAddServer = false;
			// Like the add path, but first sets the auto-upload flag on mServer again if it is
			// still the controller's Qsync or QGenie upload server.
			ServerController sControl = new ServerController(EditServer.this);
			Server qsyncServer = sControl.getQsyncServer();
			if(qsyncServer != null && mServer != null){
				if(qsyncServer.getID().equals(mServer.getID()))mServer.setEnableAutoUpload(true);
			}
			qsyncServer = sControl.getQGenieAutoUploadServer();
			if(qsyncServer != null && mServer != null){
				if(qsyncServer.getID().equals(mServer.getID()))mServer.setEnableAutoUpload(true);
			}
			getServerEditText();
		}
	};
	
	/**
	 * Posted by getServerEditText after validation passes. It shows a non-cancellable progress
	 * dialog, which onDone dismisses once the server has been stored.
	 */
	private Handler handDone = new Handler()
	{
		public void handleMessage(Message msg)
		{
			mDoneDialog = new ProgressDialog(EditServer.this);
			if (mDoneDialog != null)
			{
				mDoneDialog.setCanceledOnTouchOutside(false);
				mDoneDialog.setCancelable(false);
				mDoneDialog.show();
			}
			
			onDone();
		}
	};
	
	
	/**
	 * Keeps the button text white on every touch action. Returning false lets the normal click
	 * still fire.
	 */
	private OnTouchListener buttonOnTouch = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			Button btn = (Button) v.findViewById(v.getId());
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					btn.setTextColor(Color.WHITE);
					break;
				default:
					btn.setTextColor(Color.WHITE);
					break;
			}
			return false;
		}
	};

	/**
	 * Leaves without saving and reports RESULT_CANCELED.
	 */
	private OnClickListener backEvent = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	
	/**
	 * An SSL toggle refills the port fields with the SSL or plain pair for this server.
	 */
	private OnCheckedChangeListener portChange = new OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			mUseSSLConnect = isChecked;
			fillPortInfo(mUseSSLConnect, (SelServer == null),mServer);
		}
	};
	
	/**
	 * Checking auto port disables every manual port input and refills the ports through
	 * changeInternalExternalPortInfo. The focus chain then runs through the simple-settings button
	 * if it is visible, and through the delete button otherwise. Unchecking re-enables the inputs
	 * and sends focus to the "more" toggle.
	 */
	private OnCheckedChangeListener useAutoPortChange = new OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if (isChecked)
			{
				TextView tv = null;
				
				if(mBtnGotoSimpleSetting.getVisibility() == View.VISIBLE)
				{
					mUseAutoPortBox.setNextFocusRightId(R.id.button_goto_simple);
					mUseAutoPortBox.setNextFocusDownId(R.id.button_goto_simple);
					
					mBtnGotoSimpleSetting.setNextFocusLeftId(R.id.autoport_checkbox);
					mBtnGotoSimpleSetting.setNextFocusUpId(R.id.autoport_checkbox);
					mBtnGotoSimpleSetting.setNextFocusRightId(R.id.checkBox_LoginImmediately);
					mBtnGotoSimpleSetting.setNextFocusDownId(R.id.checkBox_LoginImmediately);
		    		
					checkBoxLoginImmediately.setNextFocusLeftId(R.id.button_goto_simple);
					checkBoxLoginImmediately.setNextFocusUpId(R.id.button_goto_simple);
				}
				else
				{
					Button btn = (Button) findViewById(R.id.button_DeleteServer);
					
					mUseAutoPortBox.setNextFocusRightId(R.id.button_DeleteServer);
					mUseAutoPortBox.setNextFocusDownId(R.id.button_DeleteServer);
					
					btn.setNextFocusLeftId(R.id.autoport_checkbox);
					btn.setNextFocusUpId(R.id.autoport_checkbox);
					btn.setNextFocusRightId(R.id.checkBox_LoginImmediately);
					btn.setNextFocusDownId(R.id.checkBox_LoginImmediately);
					
					checkBoxLoginImmediately.setNextFocusLeftId(R.id.button_DeleteServer);
					checkBoxLoginImmediately.setNextFocusUpId(R.id.button_DeleteServer);
				}
				
				mInternalPortEditText.setEnabled(false);
				mExternalPortEditText.setEnabled(false);
				
				mHostUsePortBySpinner.setEnabled(false);
				mUserInputInternalPortInfo.setEnabled(false);
				mUserInputExternalPortInfo.setEnabled(false);
				
				
				mPortSimple.setEnabled(false);				
				
				tv = (TextView) findViewById(R.id.internal_port_edit_title);
				tv.setEnabled(false);
				tv = (TextView) findViewById(R.id.external_port_edit_title);
				tv.setEnabled(false);
				tv = (TextView) findViewById(R.id.useinternalport_title);
				tv.setEnabled(false);
				tv = (TextView) findViewById(R.id.host_port_mode_description);
				tv.setEnabled(false);
				tv = (TextView) findViewById(R.id.port_simple_title);
				tv.setEnabled(false);
				tv = (TextView) findViewById(R.id.more_toggle);
				tv.setEnabled(false);

				changeInternalExternalPortInfo(isChecked,useSSLBox.isChecked(),(SelServer == null),mServer);
			}
			else
			{				
				mUseAutoPortBox.setNextFocusRightId(R.id.more_toggle);
				mUseAutoPortBox.setNextFocusDownId(R.id.more_toggle);
				
				mInternalPortEditText.setEnabled(true);
				mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
				mExternalPortEditText.setEnabled(true);
				
				mHostUsePortBySpinner.setEnabled(true);
				mUserInputInternalPortInfo.setEnabled(true);
				mUserInputExternalPortInfo.setEnabled(true);
				
				
				mPortSimple.setEnabled(true);
				mPortSimple.setSelection(mPortSimple.getText().length());
				
				TextView tv = null;
				tv = (TextView) findViewById(R.id.internal_port_edit_title);
				tv.setEnabled(true);
				tv = (TextView) findViewById(R.id.external_port_edit_title);
				tv.setEnabled(true);
				tv = (TextView) findViewById(R.id.useinternalport_title);
				tv.setEnabled(true);
				tv = (TextView) findViewById(R.id.host_port_mode_description);
				tv.setEnabled(true);
				tv = (TextView) findViewById(R.id.port_simple_title);
				tv.setEnabled(true);
				tv = (TextView) findViewById(R.id.more_toggle);
				tv.setEnabled(true);
			}
		}
	};
	/**
	 * Guest on: username "guest", empty locked password, remember forced on. Guest off: username
	 * "admin" and a password chosen from the original server. With remember on and original user
	 * "admin" it restores the original password; with remember on and another user it keeps
	 * "admin"; with remember off it is empty.
	 */
	private OnCheckedChangeListener guestLoginChange = new OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if(isChecked)
			{
				userNameEditText.setText("guest");
				rememberPasswordBox.setEnabled(false);
				rememberPasswordBox.setChecked(true);				
				userPasswordEditText.setText("");
				userPasswordEditText.setEnabled(false);
				userPasswordEditText.setHint("");
				mServer.setIsGuestLogin(true);
				((TextView) findViewById(R.id.textView_UserPasswordElementTitle)).setEnabled(false);				
			}
			else
			{
				userNameEditText.setText("admin");
				rememberPasswordBox.setEnabled(true);
				userPasswordEditText.setText("admin");
				userPasswordEditText.setEnabled(true);
				userPasswordEditText.setHint(R.string.hint_userpassword);
				mServer.setIsGuestLogin(false);
				((TextView) findViewById(R.id.textView_UserPasswordElementTitle)).setEnabled(true);
				if (mOriginalServer.getDoRememberPassword().equals(requestON))
		 		{
         			if (mOriginalServer.getUsername().equals("admin"))
         			{
		     			userPasswordEditText.setText(mOriginalServer.getPassword());
         			}
		     	}
				else
				{
					userPasswordEditText.setText("");
				}
				
			}
		}
	};
	
	private OnClickListener toggleCheckBoxItemEvent = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId())
			{
				case R.id.LoginImmediately:
					if (checkBoxLoginImmediately != null)
					{
						checkBoxLoginImmediately.setChecked((checkBoxLoginImmediately.isChecked()) ? false : true);
					}
					break;
				case R.id.remember_password:
					if (rememberPasswordBox != null)
					{
						rememberPasswordBox.setChecked((rememberPasswordBox.isChecked()) ? false : true);
					}
					break;
				// The shared row flips whichever of the SSL or guest checkbox is shown, since only
				// one is visible for a given server type.
				case R.id.safe_connection:
					if(useSSLBox != null && useSSLBox.isShown())
					{
						useSSLBox.setChecked((useSSLBox.isChecked()) ? false : true);
					}
					else if(mCheckBoxGuestLogin != null && mCheckBoxGuestLogin.isShown())
					{
						mCheckBoxGuestLogin.setChecked((mCheckBoxGuestLogin.isChecked()) ? false : true);
					}
					break;
				case R.id.AutoPort:
					if (mUseAutoPortBox != null)
					{
						mUseAutoPortBox.setChecked((mUseAutoPortBox.isChecked()) ? false : true);
					}
					break;
			}
		}
	};

	/**
	 * Appends the cloud suffix only when the name has no dot and does not already mention the
	 * cloud name in any case. "nas1" gets the suffix, while "nas1.lan" and "MyQnapCloudBox" both
	 * return "".
	 */
	private String checkHostName(String inputName)
	{
		String outputName = "";
		if(!((inputName.toLowerCase()).contains(MYQNAPCLOUD_LOWER_CASE)) && !(inputName.contains(".")))
		{
			outputName = inputName + MYQNAPCLOUD_FULL_PATH;
		}
		return outputName;
	}
	
	/**
	 * Copies every field into the member strings. Each missing required value adds a line to
	 * Message and clears checkFlag. On success it posts handDone and returns mServer before onDone
	 * has applied anything; on failure it shows the collected lines and returns null. The callers
	 * ignore the return value.
	 */
	private Server getServerEditText() 
	{   
		String Message = "";
		checkFlag = true;
		
		if (serverHostEditText != null && String.valueOf(serverHostEditText.getText()).length()>0) 
		{
			// Whitespace is stripped the same way as in the host watcher, so " nas1 " is stored as
			// "nas1".
			serverHost = String.valueOf(serverHostEditText.getText()).replaceAll("\\s","");
			DebugLog.log("serverHost: "+serverHost);
		} 
		else 
		{
			Message = Message + getString(R.string.noServerHost) +'\n';
			DebugLog.log("No serverHost");
			checkFlag = false;
		}
		if (serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length()>0) 
		{
			serverName = String.valueOf(serverNameEditText.getText());
			DebugLog.log("serverName: "+serverName);
		} 
		else
		{
			// An empty name falls back to the host.
			serverName = serverHost;
			DebugLog.log("No server name,set with serverHost name");
		}
		if (userNameEditText != null && String.valueOf(userNameEditText.getText()).length()>0) 
		{
			userName = String.valueOf(userNameEditText.getText());
			DebugLog.log("userName: "+userName);
		} 
		else 
		{
			Message = Message + getString(R.string.noUsername) +'\n';
			DebugLog.log("No userName");
			checkFlag = false;
		}
		if (rememberPasswordBox != null) 
		{
			boolean res = rememberPasswordBox.isChecked();
			if (res) {
				rememberPassword = requestON;
			} else {
				rememberPassword = requestOFF;
			}
		}
		if (userPasswordEditText != null)
		{
			if (String.valueOf(userPasswordEditText.getText()).length() > 0)
			{
				userPassword = String.valueOf(userPasswordEditText.getText());
				DebugLog.log("userPassword entered");
			}
			else
			{
				// An empty password is allowed here; onDone may later ask for it when remember is
				// off.
				userPassword = "";
			}
		}
		else 
		{
			Message = Message + getString(R.string.noPassword) +'\n';
			DebugLog.log("No userPassword");
			checkFlag = false;
		}
		
		if(useSSLBox != null)
		{
			boolean res = useSSLBox.isChecked();
	    	if(res) 
	    	{
	    		useSSL = requestON;
	    	}else{
	    		useSSL = requestOFF;
	    	}
		}
		
		if (mUseAutoPortBox != null)
		{
			mUseAutoPort = mUseAutoPortBox.isChecked();
		}
		else
		{
			mUseAutoPort = false;
		}
		
		if(mUseAutoPortBox != null)
    	{
			// With auto port on, an empty simple field falls back to SSLON or SSLOFF. SSL on with
			// an empty field gives "443".
			if (mUseAutoPort)
    		{
    			if(useSSL == requestON){
    				port = String.valueOf(mPortSimple.getText()).equals("") ? SSLON : String.valueOf(mPortSimple.getText());
    			}else{
    				port = String.valueOf(mPortSimple.getText()).equals("") ? SSLOFF : String.valueOf(mPortSimple.getText());
    			}
    		}
    		else
    		{
    			if(mAutoPortAdvanceArea.getVisibility() == View.VISIBLE){
    				if (mInternalPortEditText != null && String.valueOf(mInternalPortEditText.getText()).length() > 0)
        			{
        				// With the advanced area visible, the spinner mode decides which field
        				// becomes the port. Modes 0 and 2 take the internal port, and modes 1 and
        				// 3 take the external one. For example, mode 1 with internal "8080" and
        				// external "9000" gives port "9000". Both fields must still be non-empty.
        				if((mUserUseInputPortMode==0)||(mUserUseInputPortMode==2)){
							port = String.valueOf(mInternalPortEditText.getText());
        	        	}
        			} 
        			else 
        			{
        				Message = Message + getString(R.string.nolanport) +'\n';
        				checkFlag = false;
        			}
        			if (mExternalPortEditText != null && String.valueOf(mExternalPortEditText.getText()).length() > 0)
        			{
        				if((mUserUseInputPortMode==1)||(mUserUseInputPortMode==3)){
							port = String.valueOf(mExternalPortEditText.getText());
        				}
        				
        			}
        			else 
        			{
        				Message = Message + getString(R.string.nointernetport) +'\n';
        				checkFlag = false;
        			}	
    			}else{
    				if (mPortSimple != null && String.valueOf(mPortSimple.getText()).length() > 0)
        			{
						port = String.valueOf(mPortSimple.getText());
        			} 
        			else 
        			{
        				Message = Message + getString(R.string.nolanport) +'\n';
        				checkFlag = false;
        			}
    			}
    		}
    	}
		// Both advanced fields are always captured as the stored user-input ports, whichever one
		// became the active port.
		if (mInternalPortEditText != null)
		{
			mUserInputInternalPort = String.valueOf(mInternalPortEditText.getText());
		}
		if (mExternalPortEditText != null)
		{
			mUserInputExternalPort = String.valueOf(mExternalPortEditText.getText());
		}
    	
		// An empty WebDAV field is an error only when WebDAV is turned on; otherwise "80" is used.
		if (webdavPort != null && String.valueOf(webdavPort.getText()).length() > 0)
		{
			webDavport = String.valueOf(webdavPort.getText());
		}
		else if(SystemConfig.WEBDAV_TURNON == 1){
			Message = Message + "No WebDav port" +'\n';
			DebugLog.log("No WebDav Port");
			checkFlag = false;
		}else{
			webDavport = "80";
		}
		// Compares the raw text, whitespace included, with the original host. This decides whether
		// the original domain data is carried over and whether loginRefresh is set.
		if(String.valueOf(serverHostEditText.getText()).equals(serverHostOrig) == true){
			oldServerHost = true;
		}else{
			oldServerHost = false;
		}
		if (serverLocalEditText != null && String.valueOf(serverLocalEditText.getText()).length() > 0)
		{
			// The IP map is cleared whenever the local-IP field has text. It is refilled from the
			// original server only if the host is unchanged, so a new host starts with no local
			// IPs.
			local_ips.clear();
        	if(oldServerHost==true){
        		HashMap<String,String> ips = mOriginalServer.getLocalIP();
        		if(ips != null){
        			local_ips.putAll(ips);
        		}        		
        	}
		}
		if (serverMycloudEditText != null && String.valueOf(serverMycloudEditText.getText()).length() > 0)
		{
        	if(oldServerHost==true){
        		mycloudnas = String.valueOf(serverMycloudEditText.getText());
        	}
		}
		if (serverDDNSEditText != null && String.valueOf(serverDDNSEditText.getText()).length() > 0)
		{
        	if(oldServerHost==true){
        		ddns = String.valueOf(serverDDNSEditText.getText());
        	}
		}
		if (serverExternalEditText != null && String.valueOf(serverExternalEditText.getText()).length() > 0)
		{
        	if(oldServerHost==true){
        		external_ip = String.valueOf(serverExternalEditText.getText());
        	}
		}
	    		    		
		if (checkFlag) 
		{	        	
        	if(oldServerHost==true){
        		loginRefresh = "";
        	}else{
        		loginRefresh = "1";
        	}
        	// Saving continues on the next message loop pass in handDone, which shows the progress
        	// dialog before onDone runs.
        	handDone.sendEmptyMessage(0);
			return mServer;

		} 
		else
		{
			alarm(Message, getCurrentFocus());
			return null;
		}
	}
    
	
	/**
	 * Writes the form values into mServer and stores it when adding. It then either starts a login
	 * (network, password and login paths) or updates the server and closes, via the task dialog
	 * when the original server has transfers or auto upload.
	 */
	private void onDone() 
	{
		// Flags the server list to be rebuilt wherever it is shown next.
		SystemConfig.UPDATE_SERVERLIST=true;
		// The password is masked again and the toggle label reset before any screen change.
		mShowPasswordDetail.setText(R.string.show);
		userPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// A host different from mServer's current host rebuilds the server with cleared connection
		// data: auto upload off, empty IDs and paths, -1 ports and empty try and connect lists.
		// Otherwise these values are carried over from mServer.
		if (!serverHost.equals(mServer.getHost()))
		{
			mServer.setServerInfo(serverName, serverHost, userName,
					userPassword, rememberPassword, port, useSSL,
					local_ips, mycloudnas, ddns, external_ip, loginRefresh, false,"","","","",-1,-1,-1,-1,"","",new HashMap<String,String>(),new ArrayList<String>(),-1);
			domainLinearLayout.setVisibility(View.GONE);
		}else {
			mServer.setServerInfo(serverName, serverHost, userName,
					userPassword, rememberPassword, port, useSSL,
					local_ips, mycloudnas, ddns, external_ip, loginRefresh, mServer.isEnableAutoUpload(), mServer.getPhotoAutoUploadPath(), mServer.getNASUid() , mServer.getFWversion(), mServer.getMAC0(),
					mServer.getInternalHttpPort(),mServer.getInternalHttpsPort(),mServer.getExternalHttpPort(),mServer.getExternalHttpsPort(),mServer.getLastConnectAddr(),mServer.getLastConnectPort(),mServer.GetAlreadytryList(),mServer.GetConnectList(),mServer.getLastConnectType());
		}
		mServer.setUseAutoPort(mUseAutoPort);
		mServer.setUserInputInternalPort(mUserInputInternalPort);
		mServer.setUserInputExternalPort(mUserInputExternalPort);
		mServer.setHostUseInputPortMode(mUserUseInputPortMode);
		// Only new servers take the cloud name derived from a dotless host.
		if(mAddServer && !mMyQNAPcloudTemp.isEmpty())
		{
			mServer.setMycloudnas(mMyQNAPcloudTemp);
		}
		// Compares against the original host rather than mServer's, so this also runs when the
		// watcher already changed mServer's fields.
		if ( !mServer.getHost().equals(mOriginalServer.getHost()) )
		{
			// Host changed: reset the last connection info and clean the server
			mServer.resetLastConnectionInfo();
			mServer = CommonResource.cleanSever(mServer, EditServer.this);
		}
		if ( mAddServer )
		{
			ServerController sControl = new ServerController(EditServer.this);
			// An empty ID means a fresh record. The controller creates it, and the ID is read back
			// from getLatestServerID. Otherwise the server is stored under its existing ID.
			if (mServer.getID().equals(""))
			{
				mServer.updateModifiedTime();
				sControl.newServer(mServer);
				String serverID = ServerRuntimeDataManager.getServerController().getLatestServerID();
				if (serverID != null && serverID.equals("") == false)
				{
					mServer.setID(serverID);
				}
			}
			else
			{
				sControl.newServerById(mServer.getID(), mServer);
			}
		}
		if(mDoneDialog!=null)
		{
			mDoneDialog.dismiss();
		}
		// Clear error icon
			setErrorMark(ERROR_NONE);
		// "Login immediately" picks one of three paths. With no network it shows a toast and
		// returns to QFileLogin. When remember is off and the password is empty it asks for
		// credentials. Otherwise it logs in.
		if ((checkBoxLoginImmediately != null) && checkBoxLoginImmediately.isChecked())
		{
			mServer.updateModifiedTime();
			if (!NetworkCheck.networkIsAvailable(EditServer.this))
			{
				runOnUiThread(new Runnable() 
				{
					public void run()
					{
						Toast.makeText(EditServer.this, R.string.noNetwork,
								Toast.LENGTH_LONG).show();
						// Done is disabled so a second tap cannot start another pass before
						// finish() takes effect.
						mBtnDone.setEnabled(false);
						Intent i = new Intent();
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.setClass(EditServer.this, QFileLogin.class);
						i.putExtra("server", mServer);
						QFileLogin.useAutoLogin = false;
						// If don't remember password, pass data to
						// QFileLogin
						if (mServer.getDoRememberPassword().equals("0"))
						{
							Bundle b = new Bundle();
							b.putString("serverID",
									mServer.getID());
							b.putString("userName",
									mServer.getUsername());
							b.putString("password",
									mServer.getPassword());
							i.putExtras(b);
						}
						startActivity(i);
						setResult(RESULT_OK);
						finish();    	
					}
				});
			}
			else if (mServer.getDoRememberPassword().equals("0")
					&& userPassword.isEmpty())
			{
				// The flag stays false until the credentials dialog calls serverlogin, which sets
				// it.
				logingFlag = false;
				showDialogIsRemeberPasswordOFF();
			}
			else
			{
				logingFlag=true;
				serverlogin();
			}
		}
		else
		{
			// Without an immediate login, an unchanged server is saved directly. A changed server
			// whose original has transfers or auto upload first asks how to handle them.
			if (!mServer.equals(mOriginalServer))
			{
				if (CommonResource.hasTransferTasks(mOriginalServer)
						|| CommonResource
								.isAutoUploadServer(mOriginalServer))
				{
					showCustomizedModifyTaskSelectMenu();
				} else {
					updateServerAndCloseActivity();
				}
			}
			else
			{
				updateServerAndCloseActivity();
			}
		}
	}
	
	/**
	 * Builds the three-choice dialog on the main thread only; called from any other thread it does
	 * nothing. Left keeps tasks and saves, center removes tasks and auto upload before saving,
	 * right cancels and stays on the form.
	 */
	private void showCustomizedModifyTaskSelectMenu()
	{
		if ( Looper.myLooper() == Looper.getMainLooper() ){
			
		final Dialog dialog = new Dialog(EditServer.this);
		dialog.setContentView(R.layout.widget_modify_server_task_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setTitle(EditServer.this.getResources().getString(R.string.appName));

		TextView disclaimerTextView = (TextView)dialog.findViewById(R.id.textview_disclaimer);
		Button leftButton = (Button)dialog.findViewById(R.id.btn_left);
		Button centerButton = (Button)dialog.findViewById(R.id.btn_center);
		Button rightButton = (Button)dialog.findViewById(R.id.btn_right);
		// The message matches what the original server holds: transfers and auto upload, transfers
		// only, or auto upload only.
		if(CommonResource.hasTransferTasks(mOriginalServer))
		{
			if(CommonResource.isAutoUploadServer(mOriginalServer))
				disclaimerTextView.setText(R.string.str_edit_server_prompt_all_message_title);
			else
				disclaimerTextView.setText(R.string.str_edit_server_prompt_upload_download_message_title);
		}else if(CommonResource.isAutoUploadServer(mOriginalServer)){
			disclaimerTextView.setText(R.string.str_edit_server_prompt_autoupload_message_title);
		}

		leftButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				updateServerAndCloseActivity();
			}
		});
		
		centerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//delete server task and auto upload
				dialog.dismiss();
				
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);				
				final ServerController sController = ServerRuntimeDataManager.getServerController();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						// Runs off the UI thread. It drops the certificate, removes download and
						// upload tasks, and turns off whichever auto-upload role mServer holds,
						// setting a reset flag in preferences. It then restarts QsyncService when
						// either upload server ID is empty, and finally hands off to
						// updateServerAndFinishHandler for the save.
						CertificateHelper.removeCertification(mServer.getID(),EditServer.this);

						DownloadService download = CommonResource.getDownloadService();
						if (download != null)
						{
							download.removeAllServerTasks(mServer);
						}

						UploadService upload = CommonResource.getUploadService();
						if (upload != null)
						{
							upload.removeAllServerTasks(mServer);
						}
						if(CommonResource.isAutoUploadServer(mServer))
						{
							mServer.setEnableAutoUpload(false);
							sController.setQsyncServerByServerID("");
							getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_photo_auto_upload", 1).commit();
						}
						if(CommonResource.isQGenieAutoUploadServer(mServer))
						{
							mServer.setEnableAutoUpload(false);
							sController.setQGenieAutoUploadServerByServerID("");
							getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
						}
						String qsyncId = sController.getQsyncServerId();
						String qgenieID = sController.getQGenieAutoUploadServerId();
						if(qsyncId.equals("") || qgenieID.equals(""))
						{
							Intent i = new Intent(EditServer.this, QsyncService.class);
							EditServer.this.stopService(i);
							EditServer.this.startService(i);
						}
						updateServerAndFinishHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		}
	}
	
	/**
	 * Posts to the UI thread because it is called from the updateServerAndCloseActivity worker. It
	 * shows the success toast, opens QFileLogin with CLEAR_TOP and finishes with RESULT_OK.
	 */
	private void closeActivity()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(EditServer.this, getResources().getString(R.string.editServerSuccess), Toast.LENGTH_LONG).show();

				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setClass(EditServer.this, QFileLogin.class);
				i.putExtra("server", mServer);
				// Disables auto-login for the next QFileLogin screen. The bundle passes
				// credentials only when remember is off, since they are not in storage then.
				QFileLogin.useAutoLogin = false;
				// If don't remember password, pass data to
				// QFileLogin
				if (mServer.getDoRememberPassword().equals("0")) {
					Bundle b = new Bundle();
					b.putString("serverID",
							mServer.getID());
					b.putString("userName",
							mServer.getUsername());
					b.putString("password",
							mServer.getPassword());
					i.putExtras(b);
				}
				startActivity(i);
				setResult(RESULT_OK);
				finish();    	
			}
		});
	}
	
	/**
	 * Saves mServer on a worker thread behind the progress dialog. Download and upload work is
	 * restarted only when stopCurrentRunningTaskAndThread reports that it stopped something, so
	 * running work picks up the new settings. The auto-upload thread restarts only if QsyncService
	 * is ready. It ends by dismissing the dialog and closing.
	 */
	private void updateServerAndCloseActivity()
	{	
		DebugLog.log("updateServerAndCloseActivity() called");
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		new Thread(new Runnable() {

			@Override
			public void run() {
				ServerController sControl = ServerRuntimeDataManager.getServerController();
				sControl.updateServer(mServer.getID(), mServer);
				
				UploadService uploadService = CommonResource.getUploadService();
				if (uploadService != null)
				{
					if (uploadService.stopCurrentRunningTaskAndThread(mServer)) {
						uploadService.startAllIncompletedNotStopTasksAndThread();
					}
				}
				DownloadService downloadService = CommonResource.getDownloadService();
				if (downloadService != null)
				{
					if (downloadService.stopCurrentRunningTaskAndThread(mServer)) {
						downloadService.startAllIncompletedNotStopTasksAndThread();
					}
				}
				if(CommonResource.isAutoUploadServer(mServer) && (QsyncService.isReady() == true))
				{
					QsyncService.cancelCurrentRunningTaskAndRestartThread();
				}

				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				closeActivity();
			}
		}).start();
	}
	
	
	
	/**
	 * Non-cancellable validation alert listing every problem on its own line; only the confirm
	 * button closes it.
	 */
	private void alarm(String Message, View v) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setCancelable(false)
				.setTitle(R.string.appName)
				.setMessage(Message)

				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int id) 
							{
								dialog.dismiss();
							}
						}).create();
		alert.show();
	}

	/**
	 * Shown only while the "ssl_playback_dont_show_again" preference is 0. Each tick or untick of
	 * the checkbox writes 1 or 0 at once, before OK is pressed.
	 */
	public void SelectSSLPromptingMsg() {
		final SharedPreferences preferences = getSharedPreferences(
				"qfile_preferences", MODE_PRIVATE);
		boolean dontShowAgain = (preferences.getInt("ssl_playback_dont_show_again", 0) != 0);

		if (!dontShowAgain) {

			View checkBoxLayout = View.inflate(this,
					R.layout.checkbox_framelayout, null);
			CheckBox checkBox = (CheckBox) checkBoxLayout
					.findViewById(R.id.checkbox);
			checkBox.setText(R.string.str_do_not_show_this_message_again);
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DebugLog.log("isChecked: " + isChecked);
					Editor edit = preferences.edit();
					if (isChecked) {
						edit.putInt("ssl_playback_dont_show_again", 1)
								.commit();
					} else {
						edit.putInt("ssl_playback_dont_show_again", 0)
								.commit();

					}
				}
			});
			new AlertDialog.Builder(this)
					.setMessage(
							R.string.some_versions_of_android_may_have_multimedia)
					.setView(checkBoxLayout)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();

		}
	}
	
	/**
	 * Goes straight to the confirmation dialog.
	 */
	private void deleteServerConfirm()
	{
		showDeleteServerConfirmAlarm();
	}
	
	/**
	 * Adapter order matches mode numbers: 0 LAN first, 1 internet first, 2 LAN only, 3 internet
	 * only. The stored mode can therefore be used as the selection index, and the selected
	 * position becomes mUserUseInputPortMode.
	 */
	private void initUserPortPriority()
	{
		if(mHostUsePortBySpinner != null)
		{			
			ArrayAdapter<String> priorityByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			priorityByAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			priorityByAdapter.add(getString(R.string.lan_port_first));
			priorityByAdapter.add(getString(R.string.internet_port_first));
			priorityByAdapter.add(getString(R.string.lan_port_only));
			priorityByAdapter.add(getString(R.string.internet_port_only));
			
			mHostUsePortBySpinner.setAdapter(priorityByAdapter);
			mHostUsePortBySpinner.setSelection(mServer.getHostUseInputPortMode());
			mHostUsePortBySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if(mHostUsePortBySpinner.getSelectedItemPosition() == 0)
					{						
						mUserUseInputPortMode=0;
					}
					else if(mHostUsePortBySpinner.getSelectedItemPosition() == 1)
					{
						mUserUseInputPortMode=1;
					}
					else if(mHostUsePortBySpinner.getSelectedItemPosition() == 2)
					{
						mUserUseInputPortMode=2;
					}
					else if(mHostUsePortBySpinner.getSelectedItemPosition() == 3)
					{
						mUserUseInputPortMode=3;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) 
				{
				}
			});
		}
	}
	
	/**
	 * Switches the add form to advanced mode. It swaps the buttons, scrolls to the top, fills an
	 * empty name with the host, and shows the nickname and auto-port rows. Focus then moves to the
	 * first empty field, and SSL points down to the auto-port box.
	 */
	private void gotoAdvancedSetting(){
		mBtnGotoAdvanceSetting.setVisibility(View.GONE);
		mBtnGotoSimpleSetting.setVisibility(View.VISIBLE);
		
		mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
		if(mEditNasWidget != null)
		{
			mEditNasWidget.smoothScrollTo(0, 0);
		}
		
		if (serverHostEditText != null && String.valueOf(serverHostEditText.getText()).length()>0) 
		{
			serverHost = String.valueOf(serverHostEditText.getText()).replaceAll("\\s","");
		}
		if (serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length()>0) 
		{
			serverName = String.valueOf(serverNameEditText.getText());
		}
		else
		{
			serverName = serverHost;
            serverNameEditText.setText(serverName);
		}
		mNicknameLinearLayout.setVisibility(View.VISIBLE);

		// For a discovered server with auto port on, the internal port comes from SelServer's
		// reported system port. With SSL the system SSL port is used with external "443"; without
		// SSL the stored external user port is used.
		if(SelServer != null && mAddServerFromAutoSearch == true 
			&& mUseAutoPortBox.isChecked()){
			if(useSSLBox.isChecked()){
				mInternalPortEditText.setText(SelServer.getSystemSSLPort());
				mExternalPortEditText.setText("443");
			}else{
				mInternalPortEditText.setText(SelServer.getSystemPort());				
				mExternalPortEditText.setText(SelServer.getUserInputExternalPort());
			}
		}

		mAutoportLinearLayout.setVisibility(View.VISIBLE);
		setDefaultFocus();
		
		useSSLBox.setNextFocusDownId(R.id.autoport_checkbox);
    	useSSLBox.setNextFocusRightId(R.id.autoport_checkbox);
	}
	
	/**
	 * Returns to the short add form. It hides the nickname and auto-port rows and reconnects SSL's
	 * down and right focus to the advanced button.
	 */
	private void gotoSimpleSetting(){
		mBtnGotoAdvanceSetting.setVisibility(View.VISIBLE);
		mBtnGotoSimpleSetting.setVisibility(View.GONE);
		
		mAutoportLinearLayout.setVisibility(View.GONE);
		mNicknameLinearLayout.setVisibility(View.GONE);
		mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
		if(mEditNasWidget != null)
		{
			mEditNasWidget.smoothScrollTo(0, 0);
		}

		setDefaultFocus();
		
		useSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
    	useSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
	}
	
	/**
	 * Deletes after confirmation. It works on a copy of the original server, so edits made on the
	 * form do not change which record is removed. The certificate, tasks, preference reset flags,
	 * the record and the QsyncService restart are handled on a worker thread, which then posts to
	 * updateServerListHandler to finish.
	 */
	private void showDeleteServerConfirmAlarm()
	{
		new AlertDialog.Builder(EditServer.this)
			.setCancelable(false)
			.setTitle(mServer.getName())
			.setMessage(getResources().getString(R.string.confrimDelete))
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
						final Server serverToBeDeleted = new Server(mOriginalServer);
						final ServerController sController = ServerRuntimeDataManager.getServerController();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								CertificateHelper.removeCertification(serverToBeDeleted.getID(),EditServer.this);

								// Transfer tasks are removed only when the server has any; the
								// service references may be null when a service is not running.
								if ( CommonResource.hasTransferTasks(serverToBeDeleted) )
								{
									DownloadService download = CommonResource.getDownloadService();
									
									if(download!=null)
									{
										download.removeAllServerTasks(serverToBeDeleted);
									}
									
									UploadService upload = CommonResource.getUploadService();
									if(upload!=null)
									{
										upload.removeAllServerTasks(serverToBeDeleted);
									}
								}
								
								if(CommonResource.isAutoUploadServer(serverToBeDeleted))
									getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_photo_auto_upload", 1).commit();

								if(CommonResource.isQGenieAutoUploadServer(serverToBeDeleted))
									getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
								
								ServerRuntimeDataManager.getServerController().deleteServer(serverToBeDeleted.getID());
								
								String qsyncId = sController.getQsyncServerId();
								String qgenieID = sController.getQGenieAutoUploadServerId();
								// QsyncService is restarted only when neither upload server ID
								// remains set after the delete.
								if(qsyncId.equals("") && qgenieID.equals(""))
								{
									Intent i = new Intent(EditServer.this, QsyncService.class);
									EditServer.this.stopService(i);
									EditServer.this.startService(i);
								}
								
								updateServerListHandler.sendEmptyMessage(0);
							}
						}).start();
						dialog.dismiss();
					}
				})
			.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/**
	 * Auto port fills both fields from the server or defaults through fillPortInfo. Manual port
	 * shows the stored user-input ports with the caret at the end of the internal one.
	 */
	private void changeInternalExternalPortInfo(boolean isUseAutoPort,boolean bUseSSLConnect,boolean isManual,Server mServer){
		
		if(isUseAutoPort)
		{
			fillPortInfo(bUseSSLConnect,	isManual, mServer);		
		}
		else
		{
			mInternalPortEditText.setText(mServer.getUserInputInternalPort());
			mExternalPortEditText.setText(mServer.getUserInputExternalPort());
			
			mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
		}
		processEditText(mInternalPortEditText);
		processEditText(mExternalPortEditText);
	
	}
	/**
	 * Chooses the internal and external port pair. Manual setup uses SSLON or SSLOFF for both. For
	 * a known server a positive stored HTTP or HTTPS port wins, and otherwise the system port for
	 * that scheme is used. For example, SSL on, internal HTTPS -1 and external HTTPS 8443 gives
	 * the system SSL port and "8443". The internal value also goes to the WebDAV and simple
	 * fields.
	 */
	private void fillPortInfo(boolean bUseSSLConnect,boolean isManual,Server mServer){
		String temp_in_port="";
		String temp_ex_port="";
		if(bUseSSLConnect)
		{
			if(!isManual)
			{
				if (mServer.getInternalHttpsPort() > 0) {					
					temp_in_port= Integer.toString(mServer.getInternalHttpsPort());
				} else {
					temp_in_port=mServer.getSystemSSLPort();	
				}

				if (mServer.getExternalHttpsPort() > 0) {				
					temp_ex_port= Integer.toString(mServer.getExternalHttpsPort());	
				} else {
					temp_ex_port=mServer.getSystemSSLPort();
				}
			}
			else
			{
				
				temp_in_port=SSLON;
				temp_ex_port=SSLON;
			}
		}
		else
		{
			if (!isManual)
			{
				if (mServer.getInternalHttpPort() > 0) {
					temp_in_port= Integer.toString(mServer.getInternalHttpPort());
				} else {
					temp_in_port= mServer.getSystemPort();
				}

				if (mServer.getExternalHttpPort() > 0) {				
					temp_ex_port= Integer.toString(mServer.getExternalHttpPort());
				} else {
					temp_ex_port= mServer.getSystemPort();
				}
			}
			else
			{
				temp_in_port=SSLOFF;
				temp_ex_port=SSLOFF;			
			}
		}
		webdavPort.setText(temp_in_port);
		mPortSimple.setText(temp_in_port);
		mInternalPortEditText.setText(temp_in_port);
		mExternalPortEditText.setText(temp_ex_port);
	}
	/**
	 * Asks for credentials when remember is off and no password was entered. QGenie servers get
	 * the guest option and a locked username. Login writes the name, password, remember flag and,
	 * for QGenie, the guest flag (username "guest") into mServer, then calls serverlogin. Cancel
	 * just closes the dialog.
	 */
	private void showDialogIsRemeberPasswordOFF()
	{
		runOnUiThread(new Runnable() 
		{			
			@Override	
			public void run()
			{			
				final Dialog usernameOrPasswodWrong = new Dialog(EditServer.this);
				usernameOrPasswodWrong.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				usernameOrPasswodWrong.setContentView(R.layout.dialog_username_or_password);
				usernameOrPasswodWrong.setCancelable(false);
	
				final EditText editTextUsername = (EditText)usernameOrPasswodWrong.findViewById(R.id.editText_username);
				final EditText editTextUserpassword = (EditText)usernameOrPasswodWrong.findViewById(R.id.editText_userpassword);
				final CheckBox checkBoxRememberPassword = (CheckBox)usernameOrPasswodWrong.findViewById(R.id.checkBox_RememberPassword);
				final RelativeLayout relativeLayoutGuestLogin = (RelativeLayout)usernameOrPasswodWrong.findViewById(R.id.relativeLayout_GuestLogin);
				final CheckBox CheckBoxGuestLogin = (CheckBox)usernameOrPasswodWrong.findViewById(R.id.checkBox_GuestLogin);
	    		CheckBoxGuestLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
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

				if(mServer.isQGenie()){
					relativeLayoutGuestLogin.setVisibility(View.VISIBLE);
					editTextUsername.setEnabled(false);
				}else{
					relativeLayoutGuestLogin.setVisibility(View.GONE);
					editTextUsername.setEnabled(true);
				}
				String userName = mServer.getUsername();
				boolean isRememberPassword = mServer.getDoRememberPassword().equals(requestON);
				DebugLog.log("isRememberPassword = " + isRememberPassword);
	
				editTextUsername.setText(userName);
				checkBoxRememberPassword.setChecked(isRememberPassword);		
				
				Button applyButton = (Button) usernameOrPasswodWrong.findViewById(R.id.btn_ok);
				Button cancelButton = (Button) usernameOrPasswodWrong.findViewById(R.id.btn_cancel);
				applyButton.setText(EditServer.this.getResources().getString(R.string.login));
				applyButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						String username = "";
						String userpassword = "";
						boolean isrememberpassword = false;
						if (editTextUsername != null && editTextUsername.length() > 0)
						{
							username = editTextUsername.getText().toString();
						}
						if (editTextUserpassword != null && editTextUserpassword.length() > 0)
						{
							userpassword = editTextUserpassword.getText().toString();
						}
						if (checkBoxRememberPassword != null)
						{
							isrememberpassword = checkBoxRememberPassword.isChecked();
						}
						mServer.setUsername(username);
						mServer.setPassword(userpassword);
						mServer.setRememberPassword((isrememberpassword) ? "1" : "0");
						if(mServer.isQGenie())
						{
							if(username.equals("guest")){
								mServer.setIsGuestLogin(true);
							}else{
								mServer.setIsGuestLogin(false);
							}
						}
						HelperUtil.hideSoftInput(EditServer.this, editTextUsername.getWindowToken());
						usernameOrPasswodWrong.cancel();
						serverlogin();	
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View arg0) {
						HelperUtil.hideSoftInput(EditServer.this, editTextUsername.getWindowToken());
						usernameOrPasswodWrong.cancel();
					}
				});
				usernameOrPasswodWrong.show();
			}
		});
	}
	/**
	 * Starts an asynchronous login. It records the start time for the timing log and empties the
	 * server's tried and connect lists so addresses are probed afresh. A new login handle replaces
	 * any earlier one. Results arrive in login_listener; an exception is logged and the handle's
	 * progress dialog is turned off on the UI thread.
	 */
	private void serverlogin() {
		try{
			mStartTime=System.currentTimeMillis();
			logingFlag = true;
			mServer.CleanAlreadyConnectList();
			mServer.CleanConnectList();
			if(loginHangle!=null)
			{
				loginHangle=null;
			}
			loginHangle = new NASLoginHandle(EditServer.this, mServer, 2);
			loginHangle.NASLoginWithUDP(new login_listener(), mServer, new IPInfoItem());	
		}catch(Exception e)
		{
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
	 * QGenie only: after login it checks contact backup and records the BSSID of the current Wi-Fi
	 * network under LAST_WIFI_MAC, when one is reported.
	 */
	private void checkAutoBackupContacts(){
		if(mServer.isQGenie()){
			ContactsBackgroundTask task = new ContactsBackgroundTask(EditServer.this, mServer, false);
			task.checkAutoBackupContacts();
			
			// Remember the BSSID of the connected Wi-Fi
			WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);		
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null){
				String bssid = wifiInfo.getBSSID();
				if(bssid != null){
					SharedPreferences p = this.getSharedPreferences(CONNECTED_WIFI_MAC, MODE_PRIVATE);
			        Editor edit = p.edit();
			        edit.putString(LAST_WIFI_MAC, bssid);
			        edit.commit();
				}
			}
		}
	}
	
	/**
	 * msg.what carries an ERROR_* code from login_listener, so error icons are updated on the main
	 * thread.
	 */
	public Handler updateErrorIconHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			setErrorMark(msg.what);
		}
    };
    
    /**
     * Runs on the main thread after login_listener reports success. It installs a fresh runtime
     * ServerController first, so later lookups see the servers as just saved. Only while
     * logingFlag is set does it act on the session; otherwise it cancels the error context. In
     * every case it hides loginDialog and clears the flag.
     */
    public Handler loginHandler=new Handler()
    {
    	@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			ServerRuntimeDataManager.setServerController(new ServerController(EditServer.this));
		    final ServerController controller = ServerRuntimeDataManager.getServerController();
			if(logingFlag){
				// A session with a non-empty sid counts as logged in. The domain list fetch, the
				// same-device check and the server list refresh run on their own threads while
				// this thread opens the file list.
				if (session != null && ! session.getSid().equals("")) 
				{
					final String serverID = session.getServer().getID();
					DebugLog.log("Login session created");
					CommonResource.checkServer(EditServer.this,session.getServer());
					updateDomainListThread = new Thread(new Runnable() {
						@Override
						public void run() {
							Server returnServer = controller.getServer(serverID);
							String[] domianList = ListController.getDomainList(session);
							
							String message="";
							if(!session.getServer().isSameNasConfirmSuccess()){
								message = CommonResource.checkIsSameNAS(EditServer.this, returnServer, domianList);
							}

							// An empty message from checkIsSameNAS, or a server already confirmed,
							// updates the server list directly. Otherwise a warning dialog asks
							// the user first.
							if(message.isEmpty()){
								Thread t = new Thread(new CommonResource.updateServerList(EditServer.this, returnServer, returnServer, session, serverID, domianList));
								t.start();
							}else
							{
								String title=getResources().getString(R.string.warning);
								CommonResource.showConfirmDialog(EditServer.this, title, message, returnServer, returnServer, session, serverID, domianList,1);
							}
						}
					});
					updateDomainListThread.start();
					CommonResource.setActiveServer(session.getServer());// global server change
					mEndTime=System.currentTimeMillis();
					DebugLog.log("[Analysis] Login time: " + (mEndTime-mStartTime) + "ms");
		    		DebugToast.show(EditServer.this, "Login time: " + (mEndTime-mStartTime) + "ms", Toast.LENGTH_LONG);
					Intent i = new Intent();
					i.setClass(EditServer.this, NasFileListHD.class);
					i.putExtra("server", mServer);	
					// CLEAR_TOP brings the file list forward as the new top of the task, and this
					// screen finishes just after.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					if(!DebugToast.getEnable()){
						Toast.makeText(EditServer.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
					}
					
					checkAutoBackupContacts();
				}
				else 
				{
					if(session!=null)
					{
						SessionManager.getSingletonObject().removeSession(session);
					}
					mEndTime=System.currentTimeMillis();
					DebugLog.log("[Analysis] Login failed time: " + (mEndTime-mStartTime) + "ms");
		    		DebugToast.show(EditServer.this, "Login time failed: " + (mEndTime-mStartTime) + "ms", Toast.LENGTH_LONG);
					// The handle's error code picks the toast: 1 no network, 2 connection failed,
					// 3 wrong username or password, 11 unsupported firmware, anything else
					// connection failed.
					switch (loginHangle.getErrorCode()) {
					case 1:
						DebugLog.log("Can't access network");
						Toast.makeText(EditServer.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
						break;
					case 2:
						DebugLog.log("Can't connect to server");
						Toast.makeText(EditServer.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
						break;
					case 3:
						DebugLog.log("Wrong username or password");
						Toast.makeText(EditServer.this, R.string.wrongUsernameorPassword, Toast.LENGTH_LONG).show();
						break;
					case 11:
						DebugLog.log("FW support version error");
						Toast.makeText(EditServer.this,getResources().getString(R.string.str_only_support_nas_firmware_version_and_above,"3.6.1"), Toast.LENGTH_LONG).show();
						break;
					default:
						DebugLog.log("Can't connect to server");
						Toast.makeText(EditServer.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
						break;
					}
				}
				// Finishes with RESULT_OK whether the login succeeded or failed.
				setResult(RESULT_OK);
				finish();
			}else
			{
				logingFlag = false;
				if (mErrorHandlingContext != null)
					mErrorHandlingContext.cancel();
			}
			if ((loginDialog != null)&&(loginDialog.isShowing())) 
			{
				loginDialog.dismiss();
			}
			logingFlag = false;
		}
    };

	/**
	 * Runs after the remove-tasks path of the task dialog. It hides its progress dialog, and
	 * updateServerAndCloseActivity then shows its own while saving.
	 */
	private Handler updateServerAndFinishHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			updateServerAndCloseActivity();
		}
	};

	/**
	 * Runs after a delete finishes. It flags the server list for a rebuild, hides the progress
	 * dialog, confirms with a toast and closes with RESULT_OK.
	 */
	private Handler updateServerListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			SystemConfig.UPDATE_SERVERLIST = true;
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			Toast.makeText(EditServer.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	};
    
    /**
     * Receives login results from NASLoginHandle. Events 52 to 54 are failures and 55 saves and
     * closes. Any other event is treated as success: the session is stored, the server is updated
     * and loginHandler is notified.
     */
    class login_listener implements LoginEventListener 
	{
		@Override
		public void loginFinished(int event, Session newSession, ErrorHandlingContext ctx) 
		{			
			switch (event) 
			{
			// login failed
			case 52:
			case 53:
			case 54:
				{
					// When the failed login was for a server just added, the latest saved record
					// is deleted on a worker thread so the failed attempt leaves no entry behind.
					if (mAddServer)
					{
						new Thread(new Runnable() {
							public void run() 
							{
								String serverID = ServerRuntimeDataManager.getServerController().getLatestServerID();
								if (serverID != null && serverID.equals("") == false) 
								{
									ServerRuntimeDataManager.getServerController().deleteServer(serverID);
								}
							}
						}).start();
					}
					
					if (loginHangle != null) 
					{
						loginHangle.cancel();
						loginHangle.disableProgressDialog();
					}
					
					logingFlag = false;
					Message m = new Message();
					
					// Event 53 maps to ERROR_UNKNOWN, 54 to ERROR_USERNAME_PASSWORD and 52 to
					// ERROR_NONE. For example, event 54 marks only the user and password titles.
					if (event == 53) 
					{
						m.what = ERROR_UNKNOWN;
					} 
					else if (event == 54) 
					{
						m.what = ERROR_USERNAME_PASSWORD;
					} 
					else 
					{
						m.what = ERROR_NONE;
					}
					
					// Copies the remember flag from the session's server, so setErrorMark restores
					// the matching checkbox state.
					if(mServer != null){
						mServer.setRememberPassword(newSession.getServer().getDoRememberPassword());
					}

					updateErrorIconHandler.sendMessage(m);
				}
				break;
			case 55:
					updateServerAndCloseActivity();
					
				break;
			default:
				// The session is stored for loginHandler and also copied as the app-wide selected
				// session. The server returned by the login is saved under its ID before
				// loginHandler runs.
				session = newSession;
				CommonResource.selectedSession = new Session(session);
				ServerController controller = ServerRuntimeDataManager.getServerController();
				controller.updateServer(newSession.getServer().getID(), newSession.getServer());
				if(logingFlag)
					loginHandler.sendEmptyMessage(0);
				break;
			}
		}
	}
    
    /**
     * Worker started by loginHandler to fetch the domain list and refresh the server list after a
     * login.
     */
    private Thread updateDomainListThread;
}
