/*
 * Runs a login to a NAS server from an Android activity and turns the outcome into a listener
 * callback or an error dialog. NASLogin cancels the previous attempt, posts a progress dialog
 * through progressDialogHandler, and runs SessionManager.acquireSession on a one-thread pool; it
 * then maps the ErrorHandlingContext error code to LOGIN_* results or to dialogs chosen by
 * mLaunchFrom. The dialogs and the connection-choice list call back into NASLogin through
 * doSelectConnectType objects, most of which build an IPInfoItem for one kind of address.
 * NASLoginWithUDP also starts a UDP search that watches for a packet carrying the server's MAC
 * from an unknown LAN address and stores it in newIP; the failure path then offers an IP-change
 * dialog. The worker thread, the UDP parse thread and UI callbacks all share fields such as
 * newSession, selServer, loginListener, newIP, mErrorHandlingContext and loginThreadPool.
 */
package com.zendavel.qfilehd.common.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.udp.protocol.Protocols;
import com.zendavel.common.udpsearch.PacketReceivedEvent;
import com.zendavel.common.udpsearch.PacketReceivedEventParam;
import com.zendavel.common.udpsearch.UDPControllPoint;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.debugtools.DebugToast;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.serverlogin.LoginEventListener;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.uicomponent.CustomizedSimpleAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.ServerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The dialog methods cast mContext to Activity to reach runOnUiThread and isFinishing, so the
 * Context passed to the constructor must be an Activity.
 */
public class NASLoginHandle {
    /**
     * Listener that the choice list, the certificate retry and the cancel buttons report to;
     * NASLogin, showSelectConnectDlg and NASLoginWithTUTK overwrite it, so it always belongs to
     * the latest request.
     */
    LoginEventListener loginListener;
    /**
     * Holds either the progress dialog or the connection-choice dialog, whichever was built last;
     * PROGRESS_DIALOG_SHOW and createConnectionDialog each dismiss the one held here before
     * replacing it.
     */
    private AlertDialog loginDialog = null;
    /**
     * Background thread and handler that parse UDP search replies; both are built once in the
     * constructor and stopUDPthread quits and nulls them without rebuilding.
     */
    private HandlerThread mParsePacketHandlerThread = null;
    private Handler mParsePacketHandler = null;
    /**
     * Replaced with a fresh instance on every NASLogin, so getErrorCode, getLoginProcessTime and
     * cancel always act on the most recent attempt.
     */
    private ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();
    private Context mContext;
    public final static int showconfirmdlg = 1;
    private View view = null;
    /**
     * Map keys for each row of the connection-choice list; the adapter binds them to the method
     * and host-name TextViews in that order.
     */
    private final static String LOGIN_METHOD = "login_method",LOGIN_HOST_NAME_INFO = "host_name";
    EditText userNameEditText = null, userPasswordEditText = null;
    private Dialog editdialog = null;
    AlertDialog ipchangedialog = null;
	Boolean mHostIsLan = false;
	/**
	 * useNewIP and newIP are written by the UDP parse thread and read by the login worker and
	 * showIPchangeDlg; an empty newIP means no changed LAN address has been seen.
	 */
	boolean useNewIP = true;
	AlertDialog alertChoiceDlg = null;
	String newIP = "";
    Server selServer;
    /**
     * Result of the last acquireSession call, written on the worker thread; it can be null when
     * the login fails, and it is still passed to the listener in that case.
     */
    Session newSession;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built this
     * object; NASLoginWithUDP uses it for the 30-second UDP timeout.
     */
    private Handler handler = new Handler();
    /**
     * Full host name computed by the latest NASLogin; the doConnect classes read it before they
     * call NASLogin, so they see the previous attempt's value, or the empty string if no login has
     * run yet.
     */
    String hostFullName = "";
    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
    public static final String MYCLOUDNAS_LOWER_CASE = "mycloudnas";
    /**
     * One-thread pool created per NASLogin; shutdownNow on it interrupts the running worker and is
     * used by every cancel path together with cancelling the context.
     */
    private ThreadPoolExecutor loginThreadPool;
    UDPControllPoint udpControllPoint = null;
    /**
     * Maps a row position in the connection-choice list to the action that connects by that route;
     * createConnectionDialog writes keys 0 to n-1 in the same order it adds rows.
     */
    private HashMap<Integer, NASLoginHandle.doSelectConnectType> mSelectMap = new HashMap<Integer, doSelectConnectType>();
    /**
     * Both TextViews belong to the progress dialog; LoginServerStatusListener writes
     * connection-type updates into mTextViewConnectionType while the login runs.
     */
    TextView mTextViewConnectionType = null;
    TextView mTextViewConnectTo = null;
    /**
     * what codes understood by progressDialogHandler.
     */
    final private static int PROGRESS_DIALOG_SHOW = 1;
    final private static int PROGRESS_DIALOG_DISMISS = 2;

    private long mStartTime = 0;
    private long mEndTime = 0;
	/**
	 * Chooses which error dialog variant NASLogin shows for a given error code; any value other
	 * than the three named sources uses the generic dialogs.
	 */
	private int mLaunchFrom = FROM_QFILE_LOGIN;
	/**
	 * Reset to false on every completed, non-cancelled login; the Modify buttons read it to choose
	 * between LOGIN_GOTO_EDIT_USERPASSWORD_ERROR and LOGIN_GOTO_EDIT_UNKNOWN_ERROR.
	 */
	private boolean mIsUserNamePasswordError = false;
	/**
	 * The error dialog currently on screen; its own buttons dismiss it through this field before
	 * they act.
	 */
	private AlertDialog mLoginErrorAlertDlg = null;
	/**
	 * Set by NASLoginWithTUTK and copied into the context's break flag by NASLogin, which stops
	 * the worker from retrying with the server-wide acquireSession after the single-address
	 * attempt fails.
	 */
	private boolean mLoginTryTutkOnly = false;
	
    /**
     * Result codes passed to LoginEventListener.loginFinished.
     */
    public static final int LOGIN_SUCCESS = 50;
    public static final int LOGIN_FAIL = 51;
    public static final int LOGIN_CANCEL = 52;
	public static final int LOGIN_GOTO_EDIT_UNKNOWN_ERROR = 53;
	public static final int LOGIN_GOTO_EDIT_USERPASSWORD_ERROR = 54;
    public static final int LOGIN_SAVE_ANYWAY = 55;
	
	/**
	 * Values for mLaunchFrom that NASLogin tests when choosing an error dialog.
	 */
	public static final int FROM_QFILE_LOGIN = 1;
	public static final int FROM_EDIT_SERVER = 2;
	public static final int FROM_MANUAL_LOGIN = 3;
	public static final int FROM_CHOOSE_PHOTO_AUTO_UPLOAD_SERVER = 4;

    /**
     * Registers the status listener under "login_status_listener" on the initial context; NASLogin
     * adds the same entry to each new context it creates, so the progress dialog's labels keep
     * updating.
     */
    public NASLoginHandle(Context ctx, Server server, int launchFrom){
        mContext = ctx;
        selServer = server;
        mLaunchFrom = launchFrom;
        mErrorHandlingContext.setExtraInfo("login_status_listener", new LoginServerStatusListener());
        SessionManager.setActivityContext(mContext);
        
        if(mParsePacketHandlerThread == null && mParsePacketHandler == null){
			mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
			mParsePacketHandlerThread.start();
			// Runs on the parse thread; each message carries one UDP reply whose sender address
			// and MAC are compared with the selected server.
			mParsePacketHandler = new Handler(mParsePacketHandlerThread.getLooper()){
				@Override
				public void handleMessage(Message msg) {
					PacketReceivedEventParam param=(PacketReceivedEventParam)msg.obj;
					if(param!=null){
						byte[] buf=param.getByteArrayData();
						if(buf==null)
							return;

						String strAddress =param.getLocalAddress();
						strAddress = strAddress.substring(strAddress.indexOf("/")+1,(strAddress.length()));
						DebugLog.log("address: " + strAddress);
						String preamble = Protocols.getCmdHeaderMacAddress(buf);
						// Converts the dashed MAC from the packet header to colon form so it can
						// match getMAC0, e.g. "00-11-22-33-44-55" becomes "00:11:22:33:44:55".
						preamble = preamble.replaceAll("-",":");
						boolean bChange = true;
							
						// Replies from any other device leave newIP and useNewIP untouched.
						if (selServer.getMAC0().compareToIgnoreCase(preamble) == 0) {
							newIP = "";
							useNewIP = false;
							
							// An address already among the server's LAN IP values counts as
							// unchanged.
							for (Map.Entry<String, String> entry : selServer.getLocalIP().entrySet()) {
								if(entry.getValue().equals(strAddress)){
									bChange = false;
									break;
								}
							}
							
							// A known address ends the search at once, since no IP change is
							// possible for this server.
							if(!bChange)
							{
								if(udpControllPoint != null){
			            			udpControllPoint.asyncStop();
			            			udpControllPoint = null;
			            		}
								return;
							}
							// An unknown address from the same MAC is kept as the new IP and
							// copied into the error context, and the default error branch of
							// NASLogin turns it into showIPchangeDlg.
							useNewIP = true;
							newIP = strAddress;
							if(mErrorHandlingContext != null){
								mErrorHandlingContext.setNewIP(newIP);
							}
							DebugLog.log("!!!!!! get new IP " + newIP);
						}
					}
				}
			};
        }
    }

    /**
     * Guarded so repeated calls cancel the current context only once.
     */
    public void cancel(){
        if(!mErrorHandlingContext.isCancelled()){
            mErrorHandlingContext.cancel();
        }
    }

    public int getErrorCode(){
        return mErrorHandlingContext.getErrorCode();
    }

    public long getLoginProcessTime(){
        return mErrorHandlingContext.getLoginProcessTime();
    }
    
    /**
     * Stops the UDP search and quits the parse thread's looper; both fields are nulled, so a
     * second call does nothing, and later UDP events are dropped by the null check in
     * mUDPPacketReceivedEvent.
     */
    public void stopUDPthread(){
    	if(udpControllPoint != null){
			udpControllPoint.asyncStop();
			udpControllPoint = null;
		}
		
		if(mParsePacketHandler!=null && mParsePacketHandlerThread !=null){
			mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
			mParsePacketHandler=null;
			HandlerThread destroyThread=mParsePacketHandlerThread;
			mParsePacketHandlerThread=null;
			destroyThread.getLooper().quit();
		}
    }
	
	/**
	 * Shows a one-button message on the UI thread; with retFail true, pressing the button reports
	 * LOGIN_CANCEL with the current session and context, otherwise it only closes.
	 */
	private void alarm(final LoginEventListener listener,final String message,final int btnString,final boolean retFail,View vw)
    {
    	((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	AlertDialog dialog=new AlertDialog.Builder(mContext).setMessage(message).
            	setPositiveButton(mContext.getResources().getString(btnString),new AlertDialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if((retFail) && (listener!=null)){
		            		listener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
		            	}
					}
				}).create();
            	dialog.show();

            }
        });
    }

    /**
     * Runs the file-station enable call off the UI thread between the progress SHOW and DISMISS
     * messages, then reports LOGIN_SUCCESS with the same session and context once the call
     * returns.
     */
    public void enableWFM(LoginEventListener listener) {
    	final LoginEventListener innerListener = listener;
    	Thread startEnableWFMThread = new Thread(){
            @Override
            public void run(){
                progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                AuthController.enableFileStation(newSession, mErrorHandlingContext);
            	progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            	innerListener.loginFinished(LOGIN_SUCCESS, newSession, mErrorHandlingContext);
            }
        };
        startEnableWFMThread.start();
	}

    /**
     * Shown for error code 13; Confirm starts enableWFM and Cancel drops newSession from
     * SessionManager before reporting LOGIN_CANCEL.
     */
    protected void showWFSEnableConfirmDlg(LoginEventListener listener, Server server,final String message) {
    	final LoginEventListener innerListener = listener;
    	
    	((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	new AlertDialog.Builder(mContext).setMessage(message)
            	    .setPositiveButton(mContext.getResources().getString(R.string.confirm),new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							enableWFM(innerListener);
						}
                    }).setNegativeButton(mContext.getResources().getString(R.string.cancel),new AlertDialog.OnClickListener(){
            	        @Override
            	        public void onClick(DialogInterface dialog, int which){
            	        	dialog.dismiss();
            	            // remove session from session list
            	            SessionManager.getSingletonObject().removeSession(newSession);
           	                if(innerListener!=null){
           	                	innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
           	                }
            	        }
                    }).create().show();
            }
        });
    }
    
    /**
     * Shown for error code 41 with the raw last-connected address; Confirm marks the certificate
     * as passed and retries by the route that address belongs to.
     */
    protected void showVerifyCertificateConfirmDlgV2(LoginEventListener listener, Server server,final String message, final String lastAddress) {
    	final LoginEventListener innerListener = listener;
    	
    	((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	DialogManager.showMessageDialog2(mContext,
            			mContext.getResources().getString(R.string.appName),
            			message, 
            			false, 
            			"",
            			null, 
            			mContext.getResources().getString(R.string.confirm),
            			new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialogInterface, int i) {
            					//note that we need remove the current connection record
            					mErrorHandlingContext.setErrorCode(2);
            					// Clearing the already-connected list and setting the certificate
            					// pass both happen before the retry, so the new NASLogin starts
            					// from a clean list and accepts the certificate.
            					selServer.CleanAlreadyConnectList();
            					selServer.setSslCertificatePass(true);
            					// Order of checks matters: a cloud-domain address is caught first,
            					// so it goes through doConnectmyqnapcloud even if it also equals
            					// the host or DDNS name.
            					if(lastAddress.contains(MYQNAPCLOUD_LOWER_CASE)){
            						new doConnectmyqnapcloud(loginListener, lastAddress).connect();
            					}else if(lastAddress.equals(selServer.getDDNS())){
            						new doConnectDDNS(loginListener, lastAddress).connect();
            					}else if(lastAddress.equals(selServer.getExternalIP())){
            						new doConnectExternal(loginListener, lastAddress).connect();
            					}else if(lastAddress.equals("127.0.0.1")){
            						new doConnectTUTK(loginListener).connect();
            					}else if(lastAddress.equals(selServer.getHost())){
            						new doConnectHost(loginListener, lastAddress).connect();
            					}else if(!lastAddress.isEmpty()){
            						// An address that matches none of the named routes is retried
            						// as a LAN IP only if it appears among the server's local IPs;
            						// otherwise, as for an empty address, automatic selection is
            						// used.
            						boolean bIsLanAddress = false;
            						for(Map.Entry<String, String> entry: selServer.getLocalIP().entrySet()){
            							if(lastAddress.equals(entry.getValue())){
            								new doConnectLanIP(loginListener, lastAddress).connect();
                    						bIsLanAddress = true;
                    						break;
            							}
        							}
         
        							if(!bIsLanAddress){
                    					new doAutoConnect(loginListener).connect();
        							}
         
            					}else{
            						new doAutoConnect(loginListener).connect();
            					}
            				}
            			},
            			mContext.getResources().getString(R.string.cancel),
            			new DialogInterface.OnClickListener() {
           	                @Override
           	                public void onClick(DialogInterface dialog,int which) {
           	                    // Cancel reports LOGIN_CANCEL but, unlike the file-station prompt,
           	                    // leaves newSession in SessionManager.
           	                    if(innerListener!=null){
           	                    	innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
           	                    }
           	                }
           	            });
            }
        });
    }

    /**
     * One-button variant that only reports LOGIN_CANCEL when OK is pressed.
     */
    protected void showVerifyCertificateConfirmDlg(LoginEventListener listener, Server server,final String message) {
    	final LoginEventListener innerListener = listener;
    	
    	((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	new AlertDialog.Builder(mContext).setMessage(message)
            	    .setNegativeButton(mContext.getResources().getString(R.string.ok),new AlertDialog.OnClickListener(){
            	        @Override
            	        public void onClick(DialogInterface dialog,int which) {
            	        	dialog.dismiss();
           	                if(innerListener!=null){
           	                	innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
           	                }
            	        }
                    }).create().show();
            }
        });
    }


    //connection list fail, need check HostInfo
    protected void showQfileLoginConnectErrorDlg(LoginEventListener listener, Server server) {
        // Error dialog for FROM_QFILE_LOGIN connection failures: Use Other Connection opens the
        // choice list, Modify hands a fresh Session holding the server back to the listener, and
        // Save Anyway is hidden.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	// All error dialog variants inflate the same layout and differ only in which of
            	// its buttons they hide, relabel or wire.
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.str_connect_fail_recommend_you_use_other_connection);
            	
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	showSelectConnectDlg(innerListener, serverNew);
                    }
				});
            	
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	// A new Session is built just to carry the server, so the listener gets
                    	// the server even when the login left newSession null.
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		 if(mIsUserNamePasswordError){
                     			innerListener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mErrorHandlingContext);
                     		}else{
                     			innerListener.loginFinished(LOGIN_GOTO_EDIT_UNKNOWN_ERROR, session, mErrorHandlingContext);
                     		}
                     	}
                    }
				});
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setVisibility(View.GONE);
            	
                AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                // Not cancelable, so back and outside taps do not cancel on their own; the key
                // listener below handles the back key itself and reports LOGIN_CANCEL.
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                // Runs only when something calls cancel() on the dialog, because
                // setCancelable(false) blocks the usual cancel gestures.
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }

    protected void showQfileLoginUsernamePasswordErrorDlg(LoginEventListener listener, Server server) {
        // Error dialog for code 3 under FROM_QFILE_LOGIN: only the first button stays, relabelled
        // to edit the NAS info, and it reports LOGIN_GOTO_EDIT_USERPASSWORD_ERROR.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
        
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.incorrect_username_or_password);
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		innerListener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mErrorHandlingContext);
                    	}
                    }
				});
            	
            	btnUseOtherConnection.setText(R.string.modifynasinfo);
            	
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setVisibility(View.GONE);
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setVisibility(View.GONE);
            	
            	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }
    //server edit mode error, only change username/password
    protected void showEditModeUsernamePasswordErrorDlg(LoginEventListener listener, Server server) {
        // Error dialog for code 3 under FROM_EDIT_SERVER: the user can go back to edit the
        // credentials or save the server as entered, reported as LOGIN_SAVE_ANYWAY.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
        
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.incorrect_username_or_password);
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setVisibility(View.GONE);
            	
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		innerListener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mErrorHandlingContext);
                    	}
                    }
				});
            	
            	btnModify.setText(R.string.edit_this_connect);
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		innerListener.loginFinished(LOGIN_SAVE_ANYWAY, session, mErrorHandlingContext);
                    	}
                    }
                });
            	
            	btnSaveAnyway.setText(R.string.save_this_connection);
            	
                AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }
    
    //server edit mode, connection list fail, need check HostInfo
    protected void showEditModeConnectErrorDlg(LoginEventListener listener, Server server) {
        // Connection-failure dialog under FROM_EDIT_SERVER: no route switching, only edit
        // (reported by error kind through mIsUserNamePasswordError) or save anyway.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
        
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.connect_fail_try_again);
            	
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setVisibility(View.GONE);
            	
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		if(mIsUserNamePasswordError){
                     			innerListener.loginFinished(LOGIN_GOTO_EDIT_USERPASSWORD_ERROR, session, mErrorHandlingContext);
                     		}else{
                     			innerListener.loginFinished(LOGIN_GOTO_EDIT_UNKNOWN_ERROR, session, mErrorHandlingContext);
                     		}
                    	}
                    }
				});
            	
            	btnModify.setText(R.string.edit_this_connect);
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	Session session = new Session();
                    	session.setServer(serverNew);
                    	if(innerListener!=null){
                    		innerListener.loginFinished(LOGIN_SAVE_ANYWAY, session, mErrorHandlingContext);
                    	}
                    }
                });
            	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }
    
    //other login, connection list fail, need check HostInfo
    protected void showConnectErrorDlg(LoginEventListener listener, Server server) {
        // Connection-failure dialog for the generic launch sources: it offers the choice list or
        // the in-place credential dialog, and it is the only variant that shows the
        // username/password button.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.str_connect_fail_recommend_you_use_other_connection);
            	
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	showSelectConnectDlg(innerListener, serverNew);
                    }
				});
            	
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setVisibility(View.GONE);
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setVisibility(View.GONE);
            	
            	Button btnUserNamePassword = (Button)dialog.findViewById(R.id.button_username_password);
            	btnUserNamePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	showEditUserPsdDlg(innerListener, serverNew);
                    }
				});
            	btnUserNamePassword.setVisibility(View.VISIBLE);
            	
            	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }
    
    //other login, wrong username or password
    protected void showUsernamePasswordErrorDlg(LoginEventListener listener, Server server) {
        // Code 3 dialog for the generic launch sources; its one button opens showEditUserPsdDlg
        // instead of handing control back to the listener.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
        
		((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	View dialog = View.inflate(mContext, R.layout.hd_widget_login_error_dialog, null);
            	((TextView)dialog.findViewById(R.id.textView_error_info)).setText(
            			R.string.incorrect_username_or_password);
            	Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
            	btnUseOtherConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mLoginErrorAlertDlg.dismiss();
                    	showEditUserPsdDlg(innerListener, serverNew);
                    }
				});
            	btnUseOtherConnection.setText(R.string.str_edit_user_pwd);
            	Button btnModify = (Button)dialog.findViewById(R.id.button_Modify);
            	btnModify.setVisibility(View.GONE);
            	
            	Button btnSaveAnyway = (Button)dialog.findViewById(R.id.button_Save_anyway);
            	btnSaveAnyway.setVisibility(View.GONE);
            	
            	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mContext);
                choiceDialog.setTitle(R.string.connection_failure);
                choiceDialog.setCancelable(false);
                choiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        DebugLog.log("onKey() called");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if(innerListener != null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                        }
                        return false;
                    }
                });
                choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
			            innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
				    }
                });
                AlertDialog.Builder builde = choiceDialog.setView(dialog);
                mLoginErrorAlertDlg = builde.create();
                mLoginErrorAlertDlg.show();
            }
        });
    }
    
    protected void showIPchangeDlg(LoginEventListener listener, Server server) {
        // Offers to retry with the LAN address found by the UDP search; newIP is read when the
        // message is built, so it must still be set when this runs.
        final LoginEventListener innerListener = listener;
        final Server serverNew = server;
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
		        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        builder.setMessage(mContext.getResources().getString(R.string.str_ip_change_detected_whether_to_connect_with_the_new_ip,newIP))
		               .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   // The new address is added as both key and value of the LAN IP map,
		                	   // matching how the handler thread looks addresses up by value.
		                	   if(useNewIP && (!(newIP.equals("")))){
		                		   serverNew.getLocalIP().put(newIP,newIP);
		                	   }

			            		serverNew.CleanAlreadyConnectList();
			            		serverNew.CleanConnectList();
			            		IPInfoItem LanItem;
			            		// Port comes from selServer even though the retry targets
			            		// serverNew; in the NASLogin failure path both refer to the same
			            		// server.
			            		if(selServer.isUseAutoPort() == false){
			            			LanItem = new IPInfoItem(newIP, selServer.getUserInputInternalPort(), -1,
			                                1, 1,true,true);
			            		}else{
	                                LanItem = new IPInfoItem(newIP, selServer.getPort(), -1,
	                                1, 1,true,false);
			            		}
	                            // newIP is cleared only after the LAN item has been built from it;
	                            // clearing it also keeps a failed retry from landing in this
	                            // dialog again through NASLogin's default branch.
	                            newIP = "";
	                            NASLogin(innerListener,serverNew,LanItem,mErrorHandlingContext);
		                   }
		               })
		               
		               .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   useNewIP = false;
		                	   newIP = "";
		                	   dialog.dismiss();
		                	   // With only one route there is nothing else to choose, so No ends
		                	   // the login as LOGIN_FAIL.
		                	   if(serverNew.GetConnectList().size() > 1){
					  		   		showSelectConnectDlg(innerListener,serverNew);
					  		   }
					  		   else{
					  				if(innerListener != null){
					  					innerListener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
					  				}
					  		   }
		                   }
		               });
		        
		        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		    @Override
        		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
       		            if (keyCode == KeyEvent.KEYCODE_BACK) {
       		                dialog.dismiss();
       		                if(innerListener!=null){
       		                	innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
       		                }
       		            }

        		        return false;
        		    }
		        });
		        
		        builder.create().show();
			}
        });
	}


    /**
     * Shown for error code 39; OK and back both report LOGIN_CANCEL.
     */
    protected void showQGenieGuestErrorDlg(LoginEventListener listener, Server server) {
        final LoginEventListener innerListener = listener;
        
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getResources().getString(R.string.connection_failure))
                       .setMessage(mContext.getResources().getString(R.string.guest_access_has_been_disabled_on_this_qgenie))
                       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                               if(innerListener!=null){
                                    innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                               }
                           }
                       });
                       builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                           @Override
                           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                               if (keyCode == KeyEvent.KEYCODE_BACK) {
                                   dialog.dismiss();
                                   if(innerListener!=null){
                                        innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                                   }
                               }
                               return false;
                           }
                       });
                     builder.create().show();
            }
        });
    }
	
	protected void showEditUserPsdDlg(LoginEventListener listener, Server server)
	{
		
		// Lets the user re-enter credentials and retries the login with them, storing them on
		// selServer and on the server kept by ServerController.
		final LoginEventListener innerListener = listener;
		
		((Activity)mContext).runOnUiThread(new Runnable() {
	            public void run() {
        
        			View customDialogView = null;
        			LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			customDialogView = mLayoutInflater.inflate(R.layout.hd_dialog_username_or_password, null);
        	
        			// Only one credential dialog exists at a time; an earlier one is dismissed
        			// before the new one is built.
        			if(editdialog!= null)
        			{
        				editdialog.dismiss();
        				editdialog=null;
        			}
        	
        			editdialog =new Dialog(mContext);
        			editdialog.setContentView(customDialogView);
        			editdialog.setTitle(mContext.getResources().getString(R.string.str_wrong_user_password_enter_again));
        	
        			userNameEditText =(EditText)editdialog.findViewById(R.id.editText_username);
        			userPasswordEditText =(EditText)editdialog.findViewById(R.id.editText_userpassword);
        			Button btnDone = (Button)editdialog.findViewById(R.id.btn_ok);
        			final CheckBox checkBoxRememberPassword = (CheckBox)editdialog.findViewById(R.id.checkBox_RememberPassword);
        			// The remember flag is stored as the string "1" or "0"; the password field
        			// always starts empty.
        			checkBoxRememberPassword.setChecked(selServer.getDoRememberPassword().equals("1"));
        			userNameEditText.setText(selServer.getUsername());
        			userPasswordEditText.setText("");
        	
        			btnDone.setOnClickListener(new Button.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					String errorMessage = "";
        					String userName = "", userPassword = "";
        					boolean checkFlag = true, isrememberpassword = false;

                            // Username must be non-empty; an empty password is accepted and saved
                            // as "".
                            if(userNameEditText != null &&
                               (String.valueOf(userNameEditText.getText()).length() > 0)){
                                userName = String.valueOf(userNameEditText.getText());
                            }
                            else{
                                errorMessage += ((mContext.getResources().getString(R.string.noUsername))+"\n");
                                checkFlag = false;
                            }

                            if(userPasswordEditText != null){
                                if((String.valueOf(userPasswordEditText.getText()).length()) > 0){
                                    userPassword = String.valueOf(userPasswordEditText.getText());
                                }
                                else{
                                    userPassword = "";
                                }
                            }
                        else{
                                errorMessage += ((mContext.getResources().getString(R.string.noPassword)) + "\n");
                                checkFlag = false;
                            }
							
							if(checkBoxRememberPassword!= null){
                                isrememberpassword = checkBoxRememberPassword.isChecked();
                            }
							// The dialog closes before validation is acted on, so on a missing
							// username the alarm, with retFail false, is the only thing left on
							// screen and no callback is made.
							editdialog.dismiss();
                            
							if(checkFlag)
							{
								selServer.setRememberPassword(isrememberpassword?"1":"0");
								selServer.setUsername(userName);
								selServer.setPassword(userPassword);
                                
								ServerController controller = ServerRuntimeDataManager.getServerController();
                                // The stored copy is fetched by ID and updated with the same three
                                // fields, so the new credentials persist beyond this login.
                                Server oldServer = controller.getServer(selServer.getID());
                                oldServer.setUsername(userName);
                                oldServer.setPassword(userPassword);
                                oldServer.setRememberPassword(isrememberpassword?"1":"0");
                                controller.updateServer(selServer.getID(), oldServer);
                                
								if(mErrorHandlingContext!=null){
							    	// Reset before the retry, and the connect lists cleared, so
							    	// the next attempt does not inherit the failed one's error
							    	// code or tried addresses.
							    	mErrorHandlingContext.reset();
							    }
								
								selServer.CleanAlreadyConnectList();
								selServer.CleanConnectList();
								// An IPInfoItem built with no arguments, as doAutoConnect uses,
								// lets NASLogin choose the route.
								NASLogin(innerListener, selServer, new IPInfoItem(), mErrorHandlingContext);
							}
							else
							{
								alarm(innerListener,errorMessage,R.string.confirm,false,view);
							}
						}
					});
                    Button cancelButton = (Button)editdialog.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new Button.OnClickListener() {
                                                    
                    @Override
                    public void onClick(View v) {
                            HelperUtil.hideSoftInput(mContext, userNameEditText.getWindowToken());
                            editdialog.cancel();
                            if(innerListener!=null){
                                innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                            }
                    }
					});
                    
        			editdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		        if (keyCode == KeyEvent.KEYCODE_BACK) {
        		            dialog.dismiss();
        		            if(innerListener!=null){
        		            	innerListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
        		            }
        		         }
        		        return false;
		             }
        			});
                    // Showing a dialog for a finishing activity throws a window token error, so
                    // the show is skipped then.
                    if(!((Activity)mContext).isFinishing())
                        editdialog.show();
	            }
		});
	}
		
	/**
	 * Clears the previous row mapping and sets the listener and server before the dialog is built
	 * on the UI thread from those fields.
	 */
	public void showSelectConnectDlg(LoginEventListener listener, Server server){
        mSelectMap.clear();
        loginListener = listener;
        selServer = server;
	    
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				createConnectionDialog();
			}
		});
	}
	
	public void disableProgressDialog() {
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
	}

	/**
	 * Tries only the cloud-link route: remembering the first priority lets doConnectTUTK record
	 * it, and mLoginTryTutkOnly becomes the break flag that stops NASLogin from falling back to
	 * other routes.
	 */
	public void NASLoginWithTUTK(LoginEventListener listener, Server server, IPInfoItem connectAddr) {
		try {
			server.setRememberLoginFirstPriority(true);
			loginListener = listener;
			selServer = server;
			mLoginTryTutkOnly = true;
			new doConnectTUTK(loginListener).connect();
		}
		catch(Exception exception){
			DebugLog.log(exception);
			if(udpControllPoint != null){
    			udpControllPoint.asyncStop();
    		}
		}
	}

    /**
     * Starts the login first, then, if the server has a MAC and at least one LAN IP, runs a UDP
     * search to detect a changed LAN address while the login is in progress.
     */
    public void NASLoginWithUDP(LoginEventListener listener, Server server, IPInfoItem connectAddr) {
        try{
        	NASLogin(listener, server, connectAddr, mErrorHandlingContext);
            
        	// For checking IP changing
    		if(!server.getMAC0().isEmpty()){
    			String strLan = "";
        		if(server.getLocalIP().size() > 0){
        			for (Map.Entry<String, String> entry : server.getLocalIP().entrySet()) {
        				// Takes the first LAN IP in the map's iteration order; only its presence
        				// is checked afterwards.
        				if(strLan.isEmpty()){
        					strLan = entry.getValue();
        				}
	    			}
        		}
        		
        		if(!strLan.equals("")){
        			// The search runs only for connectivity type 2 as reported by NetworkCheck.
        			if(NetworkCheck.getConnectiveType() == 2){
        				if(udpControllPoint != null){
                			udpControllPoint.asyncStop();
                		}
                		if(mParsePacketHandler != null){
                			// Drops pending what=0 packet messages, the code
                			// mUDPPacketReceivedEvent uses, so replies from an older search are
                			// not parsed.
                			mParsePacketHandler.removeMessages(0);
                		}
                		
                		udpControllPoint = new UDPControllPoint();
                		udpControllPoint.asyncStart(mUDPPacketReceivedEvent);
                		// The search stops by itself after 30000 ms; PROGRESS_DIALOG_DISMISS also
                		// stops it, so in practice it runs only until the login finishes.
                		handler.postDelayed(waitResultRunnable,30000);
        			}
        		}
    		}
        }catch(Exception exception){
			DebugLog.log(exception);
			if(udpControllPoint != null){
    			udpControllPoint.asyncStop();
    		}
		}
	}
	
	/**
	 * Receives progress callbacks from the login code through the "login_status_listener" extra of
	 * the error context; each UI change is sent to the UI thread.
	 */
	class LoginServerStatusListener implements LoginStatusListener{

        @Override
        public void notifyConnectionTypeChange(final String connectionType) {
        	((Activity)mContext).runOnUiThread(new Runnable() {
    			@Override
    			public void run()
    			{			
    				// The label exists only while a progress dialog has been built; before that
    				// the update is ignored.
    				if(mTextViewConnectionType!=null && connectionType!=null){
    		        	mTextViewConnectionType.setText(connectionType);
    				}
    			}
			});
        }
    	
    	@Override
        public void showDebugInformationInToast(final String message) {
    		((Activity)mContext).runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				DebugToast.show(mContext, message, Toast.LENGTH_SHORT);
    			}
			});
        }
    	
    	@Override
        public void notifyBatteryInfo(final String battery, final String charging) {
    		// Warns about low battery only when not charging; charging counts as on for any
    		// non-empty value other than "0".
    		try{
    			boolean isCharging = false;
    			int intBattery = 0;
    			
    			// An empty or null battery string leaves intBattery at 0, which falls into the
    			// 7-or-below branch; a non-number throws and is only logged.
    			if(battery != null && !battery.equals("")){
    				intBattery = Integer.parseInt(battery);
    			}
    			
    			if(charging != null && !charging.equals("")){
	    			if(charging.equals("0")){
	    				isCharging = false;
	    			}
	    			else{
	    				isCharging = true;
	    			}
    			}
    			
    			if(!isCharging){
    				if(mContext != null){
	    				// E.g. battery "15" while not charging shows the remaining-percent message
	    				// with "15"; battery "5" shows the message saying copy and upload are
	    				// blocked.
	    				if(intBattery <= 20 && intBattery > 7) {
	    					CommonResource.showMessageDialog(mContext, 
	    					mContext.getString(R.string.low_battery_please_connect_your_charger), 
	    					String.format(mContext.getString(R.string.battery_remaining), battery));
	    				}else if(intBattery <= 7){
	    					CommonResource.showMessageDialog(mContext, 
	    					mContext.getString(R.string.low_battery_please_connect_your_charger), 
	    					mContext.getString(R.string.you_cannot_copy_or_upload_when_there_is_less_than_7_of_battery_remaining));
	    				}
    				}
    			}
    			
    		}catch(Exception e){
    			DebugLog.log(e);
    		}
        }
    }
	
	/**
	 * Posted by NASLoginWithUDP as the timeout that ends the UDP search.
	 */
	private Runnable waitResultRunnable = new Runnable() {
        @Override
        public void run() {
    		stopUDPthread();
        }
    };
    
    /**
     * Cancel handler that stops the search, cancels the context, interrupts the worker, closes the
     * progress dialog and reports LOGIN_CANCEL.
     */
    private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {

        @Override

        public void onClick(DialogInterface dialog, int which) {
        	stopUDPthread();
            //stop
            if(mErrorHandlingContext != null){
                mErrorHandlingContext.cancel();
            }
            loginThreadPool.shutdownNow();
            progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
        }
    };
    
    /**
     * Bound to the looper of the constructing thread; it also handles SHOW and DISMISS posted from
     * the worker, enableWFM and dialog callbacks.
     */
    @SuppressLint("HandlerLeak")
	private Handler progressDialogHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
            // Messages are acted on only when this handler runs on the main looper, so the object
            // must be constructed on the UI thread for the dialog to appear.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                	case PROGRESS_DIALOG_SHOW:
                        // An older progress or choice dialog still showing is closed first, so
                        // only one is on screen.
                        if(loginDialog!=null && loginDialog.isShowing()){
                            loginDialog.dismiss();
                            loginDialog = null;
                        }
                        
                        View dialog = View.inflate(mContext, R.layout.hd_widget_login_dialog, null);
                        // When NASLogin runs on the main thread this message is handled after it
                        // returns, so the title uses the selServer that NASLogin has just set.
                        String connectTo = String.format(mContext.getResources().getString(R.string.str_connect_to), selServer.getName());
                        mTextViewConnectTo = (TextView)dialog.findViewById(R.id.textView_Loading);
                        mTextViewConnectTo.setText(connectTo);
                        
                        final Button btnUseOtherConnection = (Button)dialog.findViewById(R.id.button_UseOtherConnection);
                        btnUseOtherConnection.setOnClickListener(new View.OnClickListener() { 
        					@Override
        					public void onClick(View arg0) { 
        						// createConnectionDialog cancels the running attempt itself, so
        						// switching route needs no extra cleanup here.
        						createConnectionDialog();
        					}
        				});
                        
                        Button btnCancel = (Button)dialog.findViewById(R.id.button_Cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() { 
        					@Override
        					public void onClick(View arg0) { 
        						// Cancel stops the search, cancels the context so acquireSession
        						// can stop, interrupts the worker, removes the half-made session
        						// and reports LOGIN_CANCEL.
        						stopUDPthread();

        				        //stop
        				        if(mErrorHandlingContext != null){
        				            mErrorHandlingContext.cancel();
        				        }
        				        loginThreadPool.shutdownNow();
        				        
        						if(loginDialog != null && loginDialog.isShowing()){
                                    loginDialog.dismiss();
                                    loginDialog = null;
                                }
        				        
        				        //remove new session from session list
        				        if(newSession != null){
        				            SessionManager.getSingletonObject().removeSession(newSession);
        				        }
        				        loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
        				        
        					}
        				}); 
        				
                        mTextViewConnectionType = (TextView)dialog.findViewById(R.id.textView_ConnectionType);
						// Starts as "preparing" and is then overwritten by
						// notifyConnectionTypeChange during the login.
						mTextViewConnectionType.setText(mContext.getResources().getString(R.string.str_preparing));
                        
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent keyEvent) {
                                boolean returnValue = false;
                            	
                                // Back does the same cleanup as Cancel and returns true to consume
                                // the key, so the dialog does not handle it again.
                                if(keyCode==KeyEvent.KEYCODE_BACK){
                                	stopUDPthread();

            				        //stop
            				        if(mErrorHandlingContext != null){
            				            mErrorHandlingContext.cancel();
            				        }
            				        loginThreadPool.shutdownNow();
            				        
            						if(loginDialog != null && loginDialog.isShowing()){
                                        loginDialog.dismiss();
                                        loginDialog = null;
                                    }
            				        
            				        //remove new session from session list
            				        if(newSession != null){
            				            SessionManager.getSingletonObject().removeSession(newSession);
            				        }
            				        loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
            				        
                                    returnValue = true;
                                }
                                return returnValue;
                            }

                        });
                        loginDialog = alertBuilder.setView(dialog).create();
						// Outside taps must not close the dialog, since that would leave the login
						// running with no way to cancel it.
						loginDialog.setCanceledOnTouchOutside(false);
						loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	                        @Override
	                        public void onShow(DialogInterface loginDialog) {
								// Makes the route-switch button focusable once shown, for key
								// navigation.
								btnUseOtherConnection.setFocusable(true);
	                        }
	                    });
						if(!((Activity)mContext).isFinishing()){
							loginDialog.show();
						}
						
                        break;
                    case PROGRESS_DIALOG_DISMISS:
				    	// Finishing a login also ends the UDP search, so an IP change must be
				    	// detected before the worker posts this message.
				    	stopUDPthread();
                        // The dismiss is skipped for a finishing activity, but the field is still
                        // cleared so a later SHOW starts fresh.
                        if(loginDialog != null && loginDialog.isShowing() && !((Activity)mContext).isFinishing()){
                            loginDialog.dismiss();
                        }
                        loginDialog = null;
                        break;
                }
            }
        }
    };
    
    /**
     * Synchronized only for the setup; the login itself runs later on the pool thread. A null
     * server returns with no callback and no dialog.
     */
    public synchronized void NASLogin(final LoginEventListener listener,
    		Server server, final IPInfoItem connectAddr, final ErrorHandlingContext ctx){
    	if(server == null)
    		return;
		try{
			//Start time
			mStartTime = System.currentTimeMillis();
			
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			if(ctx != null){
				// Every caller here passes the current context field, so cancelling it makes a
				// still-running worker stop at its isCancelled check and report nothing.
				ctx.cancel();
			}
			
			if(loginThreadPool != null){
			    // The old pool is interrupted and dropped before a new one is made, so at most one
			    // worker from this object is running a login.
			    loginThreadPool.shutdownNow();
			    loginThreadPool = null;
			}
			
			newSession = new Session();
			mErrorHandlingContext = new ErrorHandlingContext();
			mErrorHandlingContext.setExtraInfo("login_status_listener",
			        new LoginServerStatusListener());
            // The break flag comes from mLoginTryTutkOnly, which is true only while
            // NASLoginWithTUTK is starting a cloud-link attempt.
            mErrorHandlingContext.setBreakFlag(mLoginTryTutkOnly);
			mErrorHandlingContext.resetCancel();
			selServer = server;
			hostFullName = CommonResource.getFullHostName(selServer);
			final IPInfoItem tempConnectAddr = connectAddr;
			loginListener = listener;
			// A one-thread pool per attempt gives shutdownNow a single worker to interrupt.
			loginThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
			loginThreadPool.submit(new Runnable(){
			    
			    @Override
			    public void run() {
			    	try{
			            // Cancellation is checked on this captured instance, which the next
			            // NASLogin cancels before it replaces the field.
			            ErrorHandlingContext inThreadErrorHandlingContext = mErrorHandlingContext;
						// With an explicit address the login tries that address first; if that
						// yields no session or an empty sid, the worker falls back to the
						// server-wide acquireSession with forced verification, unless the attempt
						// was cancelled, the break flag is set or the error is the certificate
						// code 41.
						if(tempConnectAddr != null && !(tempConnectAddr.getAddress().isEmpty())){
							newSession = SessionManager.getSingletonObject().acquireSession(selServer,
											tempConnectAddr, inThreadErrorHandlingContext);
                            // 41: certificate check failed
                            if(!inThreadErrorHandlingContext.isCancelled() &&
                                    !inThreadErrorHandlingContext.getBreakFlag() && inThreadErrorHandlingContext.getErrorCode() != 41 &&
                                    ( newSession == null || newSession.getSid().length() <= 0)){
                                SessionManager.getSingletonObject().setForceSessionVerify(true);
                                newSession = SessionManager.getSingletonObject().acquireSession(selServer,inThreadErrorHandlingContext, true);
                            }
			            }else{
			            	hostFullName = CommonResource.getFullHostName(selServer);
			            	// With no explicit address, any known alternative route, a
			            	// cloud-domain host, a LAN IP, an external IP, a cloud name or a DDNS
			            	// name, sends the login through the server-wide acquireSession.
			            	if((hostFullName.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) || 
			            	   (selServer.getLocalIP().size() != 0) ||
			            	   (!selServer.getExternalIP().equals("")) ||
			            	   (!selServer.getMycloudnas().equals("")) ||
			            	   (!selServer.getDDNS().equals("")) 
							   ){
								SessionManager.getSingletonObject().setForceSessionVerify(true);
								newSession = SessionManager.getSingletonObject().acquireSession(selServer,inThreadErrorHandlingContext, true);
			            	}
							else{
								// Otherwise only the host name is tried, as a DDNS-style item with
								// priority 7 or a plain item with priority 0, and with the
								// explicit port when auto port is on.
								IPInfoItem HostItem;
								if(CommonResource.checkIsDDNS(hostFullName)){
	                                 if(selServer.isUseAutoPort() == false){
	                                     HostItem = LoginUtil.getConnetItem(selServer, hostFullName, hostFullName, true,
	                                             7, false);
	                                 }else{
	                                     HostItem = new IPInfoItem(hostFullName, selServer.getPort(), -1,
	                                                 7, 2,true,false);
	                                 }
								}
								else{
	                                 if(selServer.isUseAutoPort() == false){
	                                     HostItem = LoginUtil.getConnetItem(selServer, hostFullName, hostFullName, true,
	                                             0, true);
	                                 }
	                                 else{
	                                     HostItem = new IPInfoItem(hostFullName, selServer.getPort(), -1,
	                                            0, 1,true,false);
	                                 }
								}

								newSession = SessionManager.getSingletonObject().acquireSession(selServer,HostItem,inThreadErrorHandlingContext);
								
			            	}
			            }
                    	
			            // A cancelled attempt reports nothing; the cancel path that cancelled it
			            // has already closed the dialog and made its own callback.
			            if(!inThreadErrorHandlingContext.isCancelled()){
							
			            	mIsUserNamePasswordError = false;
			            	
							// The progress dialog closes, and the UDP search stops, before success
							// or any error dialog is shown.
							progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
							// Success needs a non-null session with a non-empty sid and error code
							// 0 on the context field.
							if(newSession!=null && newSession.getSid().length()>0 && (mErrorHandlingContext.getErrorCode()==0)){
									listener.loginFinished(LOGIN_SUCCESS, newSession, mErrorHandlingContext);
								
								//End time and output the difference time
								mEndTime = System.currentTimeMillis();
								DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
								mErrorHandlingContext.setLoginProcessTime(mEndTime - mStartTime);
								
							}else{
								//End time and output the difference time
								mEndTime = System.currentTimeMillis();
								DebugLog.log("[Analysis] Login time failed: " + (mEndTime - mStartTime) + "ms");
								mErrorHandlingContext.setLoginProcessTime(mEndTime - mStartTime);
								
								switch(inThreadErrorHandlingContext.getErrorCode())
								{
								// Codes 1 and 11 end as a plain LOGIN_FAIL without any dialog.
								case 1:
								case 11:
									listener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
									break;
								case 41:
			                        {
			                            String lastAddress = mErrorHandlingContext.getLastConnectIP();
			                            // The loopback address marks the cloud-link route, so the
			                            // message names that route rather than the raw address;
			                            // the raw address is still passed to the dialog to pick
			                            // the retry route.
			                            if(lastAddress.equals("127.0.0.1")){
			                                lastAddress = mContext.getResources().getString(R.string.str_connect_via_cloudlink);
			                            }
			
			                            String errorMessage;
			                            if(lastAddress.isEmpty()){
			                                errorMessage = mContext.getResources().getString(R.string.cannot_confirm_address_is_secure);
			                            }else{
			                                errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_address_is_secure_by_address),
			                                        lastAddress);
			                            }
			                            showVerifyCertificateConfirmDlgV2(listener, selServer, errorMessage, mErrorHandlingContext.getLastConnectIP());
			                            break;
			                        }
									
								case 3:
			                        {
			                            final LoginEventListener innerListener = listener;
			                            
			                            // For code 3 the dialog depends on where the login
			                            // started; FROM_MANUAL_LOGIN gets no dialog, and a session
			                            // carrying the server is created if needed so the listener
			                            // can still read the server.
			                            if(mLaunchFrom == FROM_EDIT_SERVER){
			                    			showEditModeUsernamePasswordErrorDlg(innerListener,selServer);
			                    		}else if(mLaunchFrom == FROM_QFILE_LOGIN){
			                    			showQfileLoginUsernamePasswordErrorDlg(innerListener,selServer);
			                    		}
			                    		else if(mLaunchFrom == FROM_MANUAL_LOGIN){
			                    			if(newSession == null){
			                    				newSession = new Session();
			                    			}
			                    			newSession.setServer(selServer);
			                    			listener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
			                    		}
								 		else{
				                            showUsernamePasswordErrorDlg(innerListener,selServer);
								 		}
			                            break;
			                        }
			                    case 13:
			                        {
				                        
										String message = 
				                            String.format(mContext.getResources().getString(R.string.str_file_station_not_enable_user_is_admin),
										    mContext.getResources().getString(R.string.str_file_station));
										
			                            showWFSEnableConfirmDlg(listener, selServer, message);
			                            break;
			                        }
			                    case 14:
			                        {
			                        	String message = 
				                            String.format(mContext.getResources().getString(R.string.str_file_station_not_enable_user_is_not_admin),
			                        		mContext.getResources().getString(R.string.str_file_station));
										// Codes 14 and 15 show a one-button alarm with retFail
										// true, so dismissing it reports LOGIN_CANCEL.
										alarm(listener, message, R.string.str_dismiss, true, view);
			                            break;
			                        }
			                    case 15:
			                        {
			                        	String message = 
			                                String.format(mContext.getResources().getString(R.string.str_user_no_permission),
			                        		mContext.getResources().getString(R.string.str_file_station));
			                        	alarm(listener, message, R.string.str_dismiss, true, view);
			                            break;
			                        }
								case 39:
			                        {
			                        	showQGenieGuestErrorDlg(listener, selServer);
			                            break;
			                        }
								default:
			                    	if(inThreadErrorHandlingContext.getErrorCode()==3)
			                    		mIsUserNamePasswordError = true;
									// Any other code first checks for a LAN address found by the
									// UDP search; only without one is the launch-source connection
									// error shown.
									if(!newIP.equals("")){
									   showIPchangeDlg(listener,selServer);
									}
									else{
										if(mLaunchFrom == FROM_EDIT_SERVER){
											showEditModeConnectErrorDlg(listener,selServer);
										}
										else if(mLaunchFrom == FROM_QFILE_LOGIN)
											showQfileLoginConnectErrorDlg(listener,selServer);
										else if(mLaunchFrom == FROM_MANUAL_LOGIN){
			                    			if(newSession == null){
			                    				newSession = new Session();
			                    			}
			                    			newSession.setServer(selServer);
			                    			listener.loginFinished(LOGIN_FAIL, newSession, mErrorHandlingContext);
			                    		}
										else{
											showConnectErrorDlg(listener,selServer);
										}
									}
									break;
								}
							}
			            }
			    	}catch(Exception e){
			    		DebugLog.log(e);
			    	}
			    }
			});
		}catch(Exception exception){
			DebugLog.log(exception);
		}
	}
    
    /**
     * Cancels the current attempt and closes the progress dialog before listing every route the
     * server has; rows and mSelectMap keys are filled in the same order so a position selects the
     * matching route.
     */
    @SuppressLint("InflateParams")
	private void createConnectionDialog(){

		if(mErrorHandlingContext != null){
            mErrorHandlingContext.cancel();
        }
		if(loginThreadPool != null){
            loginThreadPool.shutdownNow();
        }
        if(loginDialog != null && loginDialog.isShowing()){
            loginDialog.dismiss();
            loginDialog = null;
        }
        
    	View dialog = View.inflate(mContext, R.layout.hd_layout_login_method_dialog, null);
        
        final ListView listViewLoginMethods = (ListView)dialog.findViewById(R.id.listView_LoginMethod);
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox_LoginPriority);
        // The checkbox mirrors the remember-first-priority flag; with it set, the chosen connector
        // records its priority on the server.
        boolean useSelectionPriority = selServer.isRememberLoginFirstPriority();
        checkBox.setChecked(useSelectionPriority);
        View v = dialog.findViewById(R.id.LoginPriority);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean z;
                if(checkBox.isChecked()){
                    z = false;
                }
                else{
                    z = true;
                }
                checkBox.setChecked(z);
                // The toggle is written straight onto selServer and persisted by the dismiss
                // listener below.
                selServer.setRememberLoginFirstPriority(z);
            }
        });
        
        int nCount = 0;
        ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList<HashMap<String, Object>>();
        
        HashMap<String, Object> getMap = null;
        boolean hasDuplicatedHostInfo = selServer.hasDuplicateHostInfo();
        // The host row is skipped when the server reports duplicate host info.
        if(!hasDuplicatedHostInfo){
            getMap = new HashMap<String, Object>();
            getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_host));
            getMap.put(LOGIN_HOST_NAME_INFO, selServer.getHost());
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectHost(loginListener, selServer.getHost()));
        }
        
        // One row per LAN IP, in the map's iteration order.
        for (Map.Entry<String, String> entry : selServer.getLocalIP().entrySet()) {
        	getMap = new HashMap<String, Object>();
        	getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_lan_ip));
        	getMap.put(LOGIN_HOST_NAME_INFO, entry.getValue());
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectLanIP(loginListener, entry.getValue()));
        }

        // A cloud-name row appears when a cloud name is stored or the host contains either cloud
        // domain; the stored cloud name wins over the host.
        if(!selServer.getMycloudnas().isEmpty() ||
           selServer.getHost().contains(MYQNAPCLOUD_LOWER_CASE) || 
           selServer.getHost().contains(MYCLOUDNAS_LOWER_CASE)){
        	String mycloudnas;
        	if(selServer.getMycloudnas().isEmpty() == false){
        		mycloudnas = selServer.getMycloudnas();
        	}
        	else{
        		mycloudnas = selServer.getHost();
        	}
        	getMap = new HashMap<String, Object>();
        	getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_myqnapcloud));
        	getMap.put(LOGIN_HOST_NAME_INFO, mycloudnas);
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectmyqnapcloud(loginListener, mycloudnas));
        }
        
        // The cloud-link row needs a non-QGenie server and the first cloud domain in the cloud
        // name or host; its label is the text before the first dot, e.g. a name whose first label
        // is box shows box.
        if(!selServer.isQGenie() &&
           (selServer.getMycloudnas().contains(MYQNAPCLOUD_LOWER_CASE) ||
           selServer.getHost().contains(MYQNAPCLOUD_LOWER_CASE))){
        	String cloudnas;
        	
        	if(selServer.getMycloudnas().isEmpty() == false){
        		cloudnas = selServer.getMycloudnas().substring(0, selServer.getMycloudnas().indexOf("."));
        	}
        	else{
        		cloudnas = selServer.getHost().substring(0, selServer.getHost().indexOf("."));
        	}
        	getMap = new HashMap<String, Object>();
        	getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_cloudlink));
        	getMap.put(LOGIN_HOST_NAME_INFO, cloudnas);
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectTUTK(loginListener));
        }
        
        if(!selServer.getDDNS().isEmpty()){
            getMap = new HashMap<String, Object>();
            getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_ddns));
            getMap.put(LOGIN_HOST_NAME_INFO, selServer.getDDNS());
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectDDNS(loginListener, selServer.getDDNS()));
        }
        
        if(!selServer.getExternalIP().isEmpty()){
            getMap = new HashMap<String, Object>();
            getMap.put(LOGIN_METHOD, mContext.getResources().getString(R.string.str_by_wan_ip));
            getMap.put(LOGIN_HOST_NAME_INFO, selServer.getExternalIP());
            arrayChoiceList.add(getMap);
            mSelectMap.put(nCount++, (doSelectConnectType) new doConnectExternal(loginListener, selServer.getExternalIP()));
        }
        
        Button btnCancel = (Button)dialog.findViewById(R.id.button_Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) { 
        	    // This closes the dialog, drops the new session and reports LOGIN_CANCEL.
        	    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
        	    // remove session from session list
                if(newSession != null){
                    SessionManager.getSingletonObject().removeSession(newSession);
                }
                if(loginListener!=null){
                    loginListener.loginFinished(LOGIN_CANCEL, newSession, mErrorHandlingContext);
                }
			}
		});
        
        // Rows bind LOGIN_METHOD and LOGIN_HOST_NAME_INFO to the two TextViews, and both the
        // adapter's click listener and the list's item listener start the mapped connector.
        CustomizedSimpleAdapter simpleAdapter = new CustomizedSimpleAdapter(mContext, arrayChoiceList, R.layout.hd_listview_item_login_method,
                new String[]{LOGIN_METHOD, LOGIN_HOST_NAME_INFO},
                new int[]{R.id.textView_MethodDescriptor, R.id.textView_HostNameInfo});
        simpleAdapter.setClickListener(selectConnectOnClick);
        
        listViewLoginMethods.setAdapter(simpleAdapter);
        listViewLoginMethods.setOnItemClickListener(selectConnectOnItemClick);
        listViewLoginMethods.setOnItemSelectedListener(selectConnectOnItemSelected);
		listViewLoginMethods.setItemsCanFocus(true);
		// No choice state is kept; a click starts a login at once.
		listViewLoginMethods.setChoiceMode(AbsListView.CHOICE_MODE_NONE);		
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
        loginDialog = alertBuilder.setView(dialog).create();
        loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface loginDialog) {
				listViewLoginMethods.setFocusable(true);
                listViewLoginMethods.setFocusableInTouchMode(true);
				listViewLoginMethods.requestFocus();
			}
		});
        // Persists selServer, including the priority toggle and any priority a connector just set,
        // whenever the dialog closes; the PROGRESS_DIALOG_SHOW from the connector's NASLogin is
        // one such close.
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ServerController controller = ServerRuntimeDataManager.getServerController();
				controller.updateServer(selServer.getID(), selServer);
			}
		});
        loginDialog.show();

        listViewLoginMethods.requestFocus();
        
	}
    
    /**
     * Each implementation starts NASLogin by one fixed route with the listener it captured when
     * its row was built.
     */
    public interface doSelectConnectType{
    	public void connect();
    }
    
    /**
     * Connects by host name: mConnectIP is stored but a null address is passed, so NASLogin takes
     * its no-address branch and picks the route itself.
     */
    private class doConnectHost implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	String mConnectIP = "";
    	public doConnectHost(LoginEventListener listener,String host)
    	{
    		mConnectIP = host;
    		mListener = listener;
    	}
    	@Override
        public void connect() 
    	{
    			
    		NASLogin(mListener, selServer, null, mErrorHandlingContext);
    	}
    }
    private class doConnectDDNS implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	String mConnectIP = "";
    	public doConnectDDNS(LoginEventListener listener,String ddns)
    	{
    		mConnectIP = ddns;
    		mListener = listener;
    		
    	}
    	/**
    	 * Records priority 7 when the server remembers its first choice, then builds the DDNS item
    	 * from hostFullName through LoginUtil or with the server's explicit port in auto-port
    	 * mode.
    	 */
    	@Override
        public void connect() 
    	{
    		if(selServer.isRememberLoginFirstPriority())
        	{
            	selServer.setLoginFirstPriority(7);
			}
    		IPInfoItem ddnsItem;
            if(selServer.isUseAutoPort() == false){
                ddnsItem = LoginUtil.getConnetItem(selServer, hostFullName, mConnectIP, true,
                        7, false);
            }
            else{
                ddnsItem = new IPInfoItem(mConnectIP, selServer.getPort(), -1,
                        7, 2,true,false);
            }
    		NASLogin(mListener, selServer, ddnsItem, mErrorHandlingContext);
    	}
    }
    private class doConnectExternal implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	String mConnectIP = "";
    	public doConnectExternal(LoginEventListener listener,String externalip)
    	{
    		mConnectIP = externalip;
    		mListener = listener;
    	}
    	/**
    	 * Same pattern as the DDNS connector with priority 2 for the external IP.
    	 */
    	@Override
        public void connect() 
    	{
    		if(selServer.isRememberLoginFirstPriority())
        	{
            	selServer.setLoginFirstPriority(2);
			}
    		IPInfoItem  externalItem;
            if(selServer.isUseAutoPort() == false){
                externalItem = LoginUtil.getConnetItem(selServer, hostFullName, mConnectIP, true,
                        2, false);
            }
            else{
                externalItem = new IPInfoItem(mConnectIP, selServer.getPort(), -1,
                        2, 2,true,false);
            }
    		NASLogin(mListener, selServer, externalItem, mErrorHandlingContext);
    	}
    }
    private class doConnectmyqnapcloud implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	String mConnectIP = "";
    	public doConnectmyqnapcloud(LoginEventListener listener,String myqnapcloud)
    	{
    		mConnectIP = myqnapcloud;
    		mListener = listener;
    	}
    	/**
    	 * Same pattern with priority 3 for the cloud name.
    	 */
    	@Override
        public void connect() 
    	{
    		if(selServer.isRememberLoginFirstPriority())
        	{
            	selServer.setLoginFirstPriority(3);
			}
    		IPInfoItem MycloudnasItem;
            if(selServer.isUseAutoPort() == false){
                MycloudnasItem = LoginUtil.getConnetItem(selServer, hostFullName, mConnectIP, true,
                        3, false);
            }
            else{
                MycloudnasItem = new IPInfoItem(mConnectIP, selServer.getPort(), -1,
                        3, 2,true,false);
            }
    		NASLogin(mListener, selServer, MycloudnasItem, mErrorHandlingContext);
    		
    	}
    	
    }
    private class doConnectLanIP implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	String mConnectIP = "";
    	public doConnectLanIP(LoginEventListener listener,String lanIP)
    	{
    		mConnectIP = lanIP;
    		mListener = listener;
    	}
    	/**
    	 * Same pattern with priority 1; unlike the other routes, the last argument to
    	 * getConnetItem is true.
    	 */
    	@Override
        public void connect() 
    	{
    		if(selServer.isRememberLoginFirstPriority())
        	{
            	selServer.setLoginFirstPriority(1);
			}
    		
    		IPInfoItem LanItem;
            if(selServer.isUseAutoPort() == false){
                LanItem = LoginUtil.getConnetItem(selServer, hostFullName, mConnectIP, true,
                        1, true);
            }
            else{
                LanItem = new IPInfoItem(mConnectIP, selServer.getPort(), -1,
                        1, 1,true,false);
            }
    		NASLogin(mListener, selServer, LanItem, mErrorHandlingContext);
    		
    	}
    }
    /**
     * Passes an IPInfoItem built with no arguments so NASLogin chooses the route; no priority is
     * recorded.
     */
    private class doAutoConnect implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	public doAutoConnect(LoginEventListener listener)
    	{
    		mListener = listener;
    	}
    	@Override
        public void connect() 
    	{
    		NASLogin(mListener, selServer, new IPInfoItem(), mErrorHandlingContext);
    		
    	}
    }
    
    private class doConnectTUTK implements doSelectConnectType
    {
    	LoginEventListener mListener;
    	public doConnectTUTK(LoginEventListener listener)
    	{
    		mListener = listener;
    		
    	}
    	/**
    	 * Records priority 4 and logs in through the fixed "cloudlinkretry" item with an empty
    	 * port.
    	 */
    	@Override
        public void connect() 
    	{
    		if(selServer.isRememberLoginFirstPriority())
        	{
            	selServer.setLoginFirstPriority(4);
			}
    		IPInfoItem TUTKItem = new IPInfoItem("cloudlinkretry","",-1,4,3,true,false);
    		NASLogin(mListener, selServer, TUTKItem, mErrorHandlingContext);
            // Reset after NASLogin has already copied the flag into the break flag, so only later
            // logins are affected.
            mLoginTryTutkOnly = false;
    	}
    }
    
    AdapterView.OnItemClickListener selectConnectOnItemClick = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // Positions beyond the mapped actions are ignored.
            if(position < mSelectMap.size()){
            	mSelectMap.get(position).connect();
            }
        }
    };
    
    /**
     * Row last chosen with key navigation; used when a clicked view has no ViewHolder tag to give
     * its position.
     */
    int selectPostion = 0;
    View.OnClickListener selectConnectOnClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            int currentSelectPosition = selectPostion;
            ViewHolder holder = (ViewHolder)v.getTag();
            if(holder != null)
                currentSelectPosition = holder.position;

            if(currentSelectPosition < mSelectMap.size()){
            	mSelectMap.get(currentSelectPosition).connect();
            }
        }
    };
    
    AdapterView.OnItemSelectedListener selectConnectOnItemSelected = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent,View view,int position, long id){
            // Moves focus from the previously focused row to the newly selected one so key
            // navigation follows the selection.
            if(parent.getFocusedChild() != null){
                parent.getFocusedChild().setFocusable(false);
            }
            if(view != null){
                view.setFocusable(true);
                view.requestFocus();
            }
            selectPostion = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0){
        }
    };
    
    /**
     * Called on the UDP thread; it forwards each reply to the parse thread as a what=0 message and
     * drops it once stopUDPthread has nulled the handler.
     */
    private PacketReceivedEvent mUDPPacketReceivedEvent = new PacketReceivedEvent(){
    	@Override
		public void fire(PacketReceivedEventParam param){
		    if(param != null){
		    	Message msg = Message.obtain();
				if(msg!=null){
					msg.what = 0;
					msg.obj = param;
					if(mParsePacketHandler != null){
					    DebugLog.log("mUDPPacketReceivedEvent.sendMessage()");
						mParsePacketHandler.sendMessage(msg);
					}
				}
			}
		}
	};
}
