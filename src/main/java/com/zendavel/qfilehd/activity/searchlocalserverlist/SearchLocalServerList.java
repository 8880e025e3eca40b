/*
 * Finds servers on the local network over UDP and lists them so the user can pick one to add, or
 * add one by hand. A UDPControllPoint hands each received packet to fire(), which forwards it to a
 * background HandlerThread. There the packet is parsed into a Server, checked against known
 * entries by MAC preamble, and appended to the shared serverList. A main-thread handler then
 * copies that list into the adapter's backing list. onResume starts the scan and a ten-second
 * timeout, onPause stops both, and choosing an entry stops the scan and opens EditServer.
 */
package com.zendavel.qfilehd.activity.searchlocalserverlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.udp.protocol.Protocols;
import com.zendavel.common.udpsearch.PacketReceivedEvent;
import com.zendavel.common.udpsearch.PacketReceivedEventParam;
import com.zendavel.common.udpsearch.ServerDeviceItem;
import com.zendavel.common.udpsearch.UDPControllPoint;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.aboutqfile.AboutQfileHD;
import com.zendavel.qfilehd.activity.editserver.EditServer;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.uicomponent.AutoScanAdapter;

import java.util.ArrayList;

/**
 * Also registered as an OnItemClickListener, but the ListView gets autoSearchListOnItemClick as
 * its click listener instead.
 */
public class SearchLocalServerList extends CommonActionBarActivity implements OnItemClickListener {
	private Handler handler = new Handler();
	/**
	 * Found servers in arrival order, shared by the parse thread (which appends) and the main
	 * thread (which reads, copies and clears). Every bulk access locks on this list.
	 */
	private ArrayList<Server> serverList = null;
	/**
	 * Main-thread copy handed to the adapter, so the adapter never iterates the list the parse
	 * thread is changing.
	 */
	private ArrayList<Server> mArrayServerData = null;
	UDPControllPoint udpControllPoint = null;

	private ListView listView = null;
	AutoScanAdapter mServerListAdapter = null;

	private RelativeLayout mProgressLayout;
	private TextView emptyTextView = null;
	private View mServerNotFoundLayout = null; 

	Handler createhandler = new Handler();
	public final static String TAG = "SearchLocalServerList - ";

	/**
	 * Background thread and handler that decode packets. They are created in onResume and dropped
	 * in onPause, and may be null in between.
	 */
	private HandlerThread mParsePacketHandlerThread = null;
	private Handler mParsePacketHandler = null;
	
	/**
	 * Last server the user picked. The login-account dialog and the configure dialog both read it
	 * later.
	 */
	Server serverSelected = null;
	private String webURLString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_search_local_server_list);

		Button backbtn = (Button)findViewById(R.id.backButton_sharelink);
		backbtn.setOnClickListener(backEvent);

		Button rescanServerbtn = (Button)findViewById(R.id.btnReflesh_autoscan);
		rescanServerbtn.setOnClickListener( rescanServer );

		mProgressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
		mServerNotFoundLayout = findViewById(R.id.ServerNotFoundLayout);

		listView = (ListView) findViewById(R.id.AutoSearchedServerListView);
		listView.setLongClickable(false);
		listView.setFastScrollEnabled( true );

		View manualAddServerButton = findViewById(R.id.manualAddServerButton);
		manualAddServerButton.setOnClickListener(addServerEvent);

		// Start in the scanning state: only the progress layout shows until a server arrives or
		// the timeout fires.
		listView.setVisibility( View.GONE );
		mServerNotFoundLayout.setVisibility( View.GONE );
		mProgressLayout.setVisibility( View.VISIBLE );

		if(mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.add_nas);
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Both are null on first resume and again after onPause, so each resume after a pause
			// builds a fresh parse thread.
			if( mParsePacketHandlerThread == null
					&& mParsePacketHandler == null ){
				mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
				mParsePacketHandlerThread.start();

				// Runs on the parse thread, not the UI thread. Each message carries one received
				// packet, and only command id 1 is turned into a server entry. It finishes by
				// always signalling updateServerListHandler, even when nothing was added.
				mParsePacketHandler = new Handler( mParsePacketHandlerThread.getLooper() ) {
					@Override
					public void handleMessage (Message msg) {
						PacketReceivedEventParam packetReceivedEventParam = (PacketReceivedEventParam)msg.obj;
						if( packetReceivedEventParam != null ){
							byte[] buf = packetReceivedEventParam.getByteArrayData();
							if( buf != null ){
								short cmd = Protocols.getCmdHeaderCommandId(buf);
								if( cmd == 1 ) {

									String address = packetReceivedEventParam.getLocalAddress();
									String idx = "/";
									// Keeps the text after the first '/'. If there is no slash,
									// indexOf returns -1, so substring(0) keeps the whole string.
									address = address.substring(address.indexOf(idx)+1, address.length());
									DebugLog.log("address: " + address);

									// Each tag is copied into a fixed 1024-byte buffer and decoded
									// over the full length. Values are therefore padded and must
									// be trimmed before they are stored or compared.
									byte[] serverNameData = new byte[1024];
									Protocols.getTagData(buf,buf.length,1,serverNameData, serverNameData.length);
									String serverName = new String(serverNameData, 0, serverNameData.length);
									DebugLog.log("Server name: " + serverName.trim());

									byte[] modelNameData = new byte[1024];
									Protocols.getTagData(buf,buf.length,40,modelNameData, modelNameData.length);
									String modelName = new String(modelNameData, 0, modelNameData.length);
									DebugLog.log("Model name: " + modelName.trim());

									byte[] internalModelNameData = new byte[1024];
									Protocols.getTagData(buf,buf.length,41,internalModelNameData, internalModelNameData.length);
									String internalModelName = new String(internalModelNameData, 0, internalModelNameData.length);
									DebugLog.log("Internal model name: " + internalModelName.trim());

									byte[] displayModelNameData = new byte[1024];
									Protocols.getTagData(buf,buf.length,73,displayModelNameData, displayModelNameData.length);
									String displayModelName = new String(displayModelNameData, 0, displayModelNameData.length);
									DebugLog.log("Display model name: " + displayModelName.trim());
									
									byte[] myqnapcloudData = new byte[1024];
									Protocols.getTagData(buf,buf.length,552,myqnapcloudData, myqnapcloudData.length);
									// A buffer with no nonzero byte means the tag supplied
									// nothing, so the stored value is forced to empty rather than
									// a string of NUL characters.
									boolean isMyQnapcloudDeviceFlag = false;
									for(int i=0;i<myqnapcloudData.length;i++){
										if(myqnapcloudData[i] != 0){
											isMyQnapcloudDeviceFlag = true;
										}
									}
									String myqnapcloud = new String(myqnapcloudData, 0, myqnapcloudData.length);
									if(!isMyQnapcloudDeviceFlag){
										myqnapcloud = "";
									}
									if(!myqnapcloud.isEmpty() && !myqnapcloud.equals("")){
										DebugLog.log("myqnapcloud name(2): " + myqnapcloud.trim());
									}
									boolean isToGoBox = false;
									// Decided from the untrimmed model name. Either prefix,
									// checked case-insensitively, marks the device as a to-go box,
									// which changes its default admin port and routes it through
									// the login-account dialog.
									if (modelName != null && (modelName.toLowerCase().startsWith("tgb") || modelName.toLowerCase().startsWith("qgenie"))) {
							            isToGoBox = true;
							        }

									// The header MAC string is the identity key used to detect
									// duplicate replies from the same device.
									String preamble = Protocols.getCmdHeaderMacAddress(buf);
									int isConfigured = Protocols.getTagDataInt(buf, buf.length, 32);
							        DebugLog.log("Server is configured: " + isConfigured);
									String fwVersion = Protocols.getVersionNumber(buf, buf.length);
									DebugLog.log("Server FW version: " + fwVersion);									
							        for(int i=0;i<myqnapcloudData.length;i++){
							        	myqnapcloudData[i]=0;
							        }

									int isWebEnable = Protocols.getTagDataInt(buf, buf.length, 257);
							        DebugLog.log(TAG + "Server is Web Enable: " + isWebEnable);

									int isSecureWebEnable = Protocols.getTagDataInt(buf, buf.length, 258);
							        DebugLog.log(TAG + "Server is Secure Web Enable: " + isSecureWebEnable);

									int isSecureAdminEnable = Protocols.getTagDataInt(buf, buf.length, 259);
							        DebugLog.log(TAG + "Server is Secure Admin Enable: " + isSecureAdminEnable);

									// A positive tag 53 value is used as is. Otherwise the default
									// is 8080, or 8081 for a to-go box. For example, a to-go box
									// sending 0 ends up with 8081.
									int adminPortNumber = Protocols.getTagDataInt(buf, buf.length, 53);
									if (adminPortNumber > 0) {
										DebugLog.log(address + " has tag TAG_PORT_NUMBER");
							        }
							        else {
							        	if (!isToGoBox) {
							        		adminPortNumber = DEFAULT_ADMIN_WEB_PORT;
							        	}
							        	else {
							        		adminPortNumber = DEFAULT_ADMIN_TOGOBOX_PORT;
							        	}
							        }
									DebugLog.log("adminPortNumber: " + adminPortNumber);

							        int adminSSLPortNumber = Protocols.getTagDataInt(buf, buf.length, 263);
							        // The tag value counts only when secure admin is also enabled.
							        // A port of 5001 with the enable flag 0 still falls back to
							        // 443.
							        if (adminSSLPortNumber > 0 && isSecureAdminEnable != 0) {
							        	DebugLog.log(address + " has tag TAG_EXT_SECURE_ADMINPORT_NUMBER");
							        }
							        else {
							        	DebugLog.log(address + " no tag TAG_EXT_SECURE_ADMINPORT_NUMBER");
							        	adminSSLPortNumber = DEFAULT_ADMIN_WEB_SSL_PORT;
							        }
							        DebugLog.log("adminSSLPortNumber: " + adminSSLPortNumber);
									
							        int webPortNumber = Protocols.getTagDataInt(buf, buf.length, 261);
							        // Same rule for the web port: it needs both a positive value
							        // and a nonzero enable flag, or else it becomes 80.
							        if (webPortNumber > 0 && isWebEnable != 0) {
							        	DebugLog.log(address + " has tag TAG_EXT_WEBPORT_NUMBER");
							        }
							        else {
							        	DebugLog.log(address + " no tag TAG_EXT_WEBPORT_NUMBER");
							        	webPortNumber = DEFAULT_WEB_PORT;
							        }
							        DebugLog.log("webPortNumber: " + webPortNumber);

							        int webSSLPortNumber = Protocols.getTagDataInt(buf, buf.length, 262);
							        // Same rule again; the fallback here is DEFAULT_WEB_SSL_PORT.
							        if (webSSLPortNumber > 0 && isSecureWebEnable != 0) {
							        	DebugLog.log(address + " has tag TAG_EXT_SECURE_WEBPORT_NUMBER");
							        }
							        else {
							        	DebugLog.log(address + " no tag TAG_EXT_SECURE_WEBPORT_NUMBER");
							        	webSSLPortNumber = DEFAULT_WEB_SSL_PORT;
							        }
							        DebugLog.log("webSSLPortNumber: " + webSSLPortNumber);

									// Devices answer repeatedly during a scan, so a reply whose
									// preamble matches an existing entry is not added again.
									boolean isFound = false;
									if( serverList == null ){
										serverList = new ArrayList<Server>();
									}
									else{
										if( serverList.size() > 0 ){
											synchronized( serverList ){
												for( Server server:serverList ){
													if(server.getPreamble().equals(preamble)){
														isFound = true;
													}
												}
											}
										}
									}

									boolean bSkipFlag = false;
									if(isToGoBox){
										if(preamble.equals("00-00-00-00-00-00")){
											bSkipFlag = true;
										}
									}
									ArrayList<byte[]> MACAddressList= Protocols.getMacAddressListInBytes(buf);

									String MAC0 = "";
									if(preamble != null){
										// Turns the dash-separated MAC into colon form, for
										// example 00-11-22-33-44-55 becomes 00:11:22:33:44:55.
										MAC0 = preamble.replaceAll("-", ":");
									}
									// skip devices we don't support, e.g. nmp models
									if(!isFound && !bSkipFlag && supportDeviceModelName(modelName)){
										// Adds a device only if it is new, not skipped and has a
										// supported model name. The port strings are built from
										// the resolved values, after defaults were applied.
										ServerDeviceItem SDI = new ServerDeviceItem(serverName.trim(),address.toString(), isConfigured,adminPortNumber,MACAddressList,preamble);
										// The append holds the same lock that updateServerListView
										// uses while copying, so the copy never sees a
										// half-changed list.
										synchronized( serverList ){
											Server device = new Server(SDI.getServerName(),SDI.getLocalAddress(),SDI.getIsConfigured(),Integer.toString(SDI.getAdminPortNumber()),SDI.getPreamble());

											device.setSystemPort(Integer.toString(adminPortNumber));
											device.setSystemSSLPort(Integer.toString(adminSSLPortNumber));
											device.setWebPort(Integer.toString(webPortNumber));
											device.setWebSSLPort(Integer.toString(webSSLPortNumber));
											// add model name
											device.setModelName(modelName.trim());
											
											device.setInternalModelName(internalModelName.trim());
											device.setDisplayModelName(displayModelName.trim());

											device.setIsQGenie( isToGoBox );
											device.setMycloudnas(myqnapcloud.trim());

											device.setMAC0(MAC0);
											device.setFWversoin(fwVersion);
											serverList.add(device);
										}
									}
									updateServerListHandler.sendEmptyMessage(0);
								}
							}
						}
					}
				};
			}

			// A new control point is created on every resume; onPause stops it and drops the
			// reference.
			udpControllPoint  = new UDPControllPoint();
			udpControllPoint.asyncStart( mPacketReceivedEvent );

			// If nothing has been found after 10000 ms, waitResultRunnable switches to the
			// not-found view.
			handler.postDelayed(waitResultRunnable, 10000);
		} catch (Exception e) {
			DebugLog.log(e);
			if (udpControllPoint != null) {
				udpControllPoint.asyncStop();
			}
		}

	}

	/**
	 * Stops discovery and shuts down the parse thread's looper. Packets that arrive later are
	 * dropped in fire() because mParsePacketHandler is then null.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (udpControllPoint != null) {
			udpControllPoint.asyncStop();
			udpControllPoint = null;
		}
		
		if( mParsePacketHandler != null
				&& mParsePacketHandlerThread != null ){
			mParsePacketHandler.removeCallbacks( mParsePacketHandlerThread );
			
			// The field is cleared before quitting, so the next onResume sees null and builds a
			// new thread.
			HandlerThread destroyThread = mParsePacketHandlerThread;
			mParsePacketHandlerThread = null;
			
			destroyThread.getLooper().quit();
			mParsePacketHandler = null;
		}
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_search_local_server_list_actions, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
			case R.id.action_refresh: {
				// Refresh from the action bar reuses the rescan button's logic. A null view is
				// fine because onClick never reads it.
				rescanServer.onClick(null);
				break;
			}
			case R.id.action_about: {
				Intent intent = new Intent();
				intent.putExtra("server", SelServer);
				intent.setClass(this, AboutQfileHD.class);
				startActivity(intent);
				break;
			}
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}
		return bRet;
	}
    /**
     * Both EditServer launches use request code 0. A successful add passes RESULT_OK back to this
     * screen's caller and closes the search.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	if ( requestCode == 0 && resultCode == RESULT_OK )
    	{
    		setResult( RESULT_OK );
    		finish();
    	}
    }	
	/**
	 * Called with each received packet. It only forwards the packet to the parse thread, so the
	 * decoding work stays off the UDP side.
	 */
	private PacketReceivedEvent mPacketReceivedEvent = new PacketReceivedEvent() {
		
		@Override
		public void fire(PacketReceivedEventParam packetReceivedEventParam) {
			if( packetReceivedEventParam != null ){
				Message msg = Message.obtain();
				if( msg != null ){
					msg.what = 0;
					msg.obj = packetReceivedEventParam;
					
					// When the parse thread is down (after onPause), the packet is silently
					// discarded.
					if( mParsePacketHandler != null ){
						DebugLog.log("mParsePacketHandler.sendMessage()");
						mParsePacketHandler.sendMessage( msg );
					}
					
				}
			}
		}
	};

	/**
	 * The timeout only acts when no server was found. If any server was found it does nothing, and
	 * the scan keeps running.
	 */
	private Runnable waitResultRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(serverList == null || serverList.isEmpty()){
				listView.setVisibility( View.GONE );
				mProgressLayout.setVisibility( View.GONE );
				mServerNotFoundLayout.setVisibility( View.VISIBLE );
				
				if (udpControllPoint != null) {
					udpControllPoint.asyncStop();
				}
			}
		}
	};
	
	/**
	 * Halts discovery and drops pending work: it cancels the timeout and removes queued what=0
	 * messages, so no stale packet or refresh arrives after a selection or rescan. It leaves
	 * udpControllPoint set, so callers may restart it.
	 */
	protected void stopUDPthread(){
		if (udpControllPoint != null) {
			udpControllPoint.asyncStop();
		}

		if (handler != null) {
			handler.removeCallbacks(waitResultRunnable);
		}

		if( mParsePacketHandler != null ){
			mParsePacketHandler.removeMessages( 0 );
		}

		if( updateServerListHandler != null ){
			updateServerListHandler.removeMessages( 0 );
		}
	}
	/**
	 * Restarts discovery from scratch: it shows the progress view, stops the current scan, empties
	 * the found list, then starts a new control point and a new 10-second timeout.
	 */
	private OnClickListener rescanServer = new OnClickListener(){

		@Override
		public void onClick(View v) {
			listView.setVisibility( View.GONE );
			mServerNotFoundLayout.setVisibility( View.GONE );
			mProgressLayout.setVisibility( View.VISIBLE );
			
			stopUDPthread();
			
			// The list is cleared in place rather than replaced, so the parse thread and
			// updateServerListView keep locking the same object.
			if( serverList != null
					&& serverList.size() > 0 ){
				synchronized( serverList ){
					serverList.clear();
				}
			}
			
			try {
				udpControllPoint = new UDPControllPoint();
				udpControllPoint.asyncStart( mPacketReceivedEvent );

				handler.postDelayed(waitResultRunnable, 10000);
			} catch (Exception e) {
				if (udpControllPoint != null) {
					udpControllPoint.asyncStop();
				}

				DebugLog.log(e);
			}
		}};
	/**
	 * Manual add: scanning stops first, then EditServer opens with no server preset. Its result
	 * comes back through onActivityResult.
	 */
	private OnClickListener addServerEvent = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			stopUDPthread();

			Intent intent = EditServer.createIntent(SearchLocalServerList.this, null, true,0);
			startActivityForResult(intent, 0);

		}
	};
	/**
	 * Routes the back button through onKeyDown with a null event. If that throws
	 * NullPointerException, the activity just finishes.
	 */
	private OnClickListener backEvent = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			try{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				finish();
			}
		}
	};
	
	/**
	 * Created on the UI thread, so refreshes posted from the parse thread run on the UI thread. It
	 * switches to the list view only once at least one server exists.
	 */
	private Handler updateServerListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (serverList != null && serverList.size() > 0) {

				mProgressLayout.setVisibility( View.GONE );
				mServerNotFoundLayout.setVisibility( View.GONE );
				listView.setVisibility( View.VISIBLE );
				updateServerListView();
			}
		}
	};
	/**
	 * Rebuilds the adapter's list as a snapshot of serverList. The adapter and listeners are
	 * attached on the first call; later calls only notify it of the change.
	 */
	private void updateServerListView(){
		if(listView != null){
			if ( mArrayServerData == null ) {
				mArrayServerData = new ArrayList<Server>();
			} else {
				mArrayServerData.clear();
			}

			synchronized( serverList ){
				mArrayServerData.addAll( serverList );
			}
			// On the first call the list is also set to be focusable and scrolled to the top.
			if ( mServerListAdapter == null ) {
				mServerListAdapter = new AutoScanAdapter( this, mArrayServerData);
				listView.setAdapter(mServerListAdapter);
				listView.setOnItemClickListener(autoSearchListOnItemClick);
				listView.setOnItemSelectedListener(autoSearchListOnItemSelected);
				listView.setItemsCanFocus(true);
				listView.setSelection( 0 );
			} else {
				mServerListAdapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Reached through the activity's own onItemClick, with the row position in arg1. It uses the
	 * same selection logic as autoSearchListOnItemClick.
	 */
	public Handler clickServerItemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg1) {
			super.handleMessage(msg1);
			int position = msg1.arg1;
			DebugLog.log("position: "+position);
			// The row position indexes serverList directly. This works because the adapter's copy
			// keeps the same order, and serverList only grows by appending between copies.
			if (serverList!=null && position < serverList.size()) {
				serverSelected = serverList.get(position);
				if(serverSelected != null){
					stopUDPthread();
					
					// Returns after showing the dialog. The dialog's buttons open EditServer
					// themselves once a login type is chosen.
					if(serverSelected.isQGenie()){
						showQGenieLoginAccountDialog();
						return;
					}

					Intent intent = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true,0);
					startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
				}
			}

		}
	};

	/**
	 * Request code passed with a found server. It equals the manual-add code of 0, so
	 * onActivityResult treats both the same.
	 */
	public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH	= 0;
	
    /**
     * Fallback ports used when a reply gives no usable port tag. The admin port depends on the
     * to-go box check; the other three do not.
     */
    public static final int DEFAULT_ADMIN_WEB_PORT        = 8080;
    public static final int DEFAULT_ADMIN_TOGOBOX_PORT    = 8081;
    public static final int DEFAULT_WEB_PORT              = 80;
    public static final int DEFAULT_ADMIN_WEB_SSL_PORT    = 443;
    public static final int DEFAULT_WEB_SSL_PORT          = DEFAULT_ADMIN_TOGOBOX_PORT;
	
	/**
	 * Click listener attached to the ListView. It stops scanning, then either asks for a login
	 * type or opens EditServer directly with the chosen server.
	 */
	private OnItemClickListener autoSearchListOnItemClick=new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DebugLog.log("position: "+position);
			if (serverList!=null && position < serverList.size()) {
				serverSelected = serverList.get(position);
				if(serverSelected != null){
					stopUDPthread();

					if(serverSelected.isQGenie()){
						showQGenieLoginAccountDialog();
					} else {
						Intent intent = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true,0);
						startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
					}
				}
			}
		}
		
	};
	/**
	 * Posts the position to clickServerItemHandler instead of acting directly. This defers the
	 * selection to a later pass of the main looper.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		Message msg1 = Message.obtain();
		if( msg1 != null ){
			msg1.arg1 = position;
			clickServerItemHandler.sendMessage( msg1 );
		}
	}
	/**
	 * Moves focus to the newly selected row. The previously focused child loses focusability, so
	 * only one row can hold focus.
	 */
	private OnItemSelectedListener autoSearchListOnItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			final View selectedView = parent.getFocusedChild();

			if (selectedView != null) {
				selectedView.setFocusable(false);
			}
			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};
	/**
	 * Builds the configure prompt. OK opens webURLString in a viewer and closes this screen,
	 * Cancel just dismisses it. It returns null if no server is selected or the id is unknown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch(id){
		case DIALOG_CONFIRM_GOTOCONFIGURE:
			if(serverSelected != null){
				builder.setTitle(serverSelected.getName()).setMessage(getResources().getString(R.string.str_configure))
				.setCancelable(false).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse(webURLString);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);

						finish();
					}
				}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
			}
			break;
		default:
			dialog = null;
			break;

		}
		return dialog;
	}
	public final static int DIALOG_CONFIRM_GOTOCONFIGURE	= 1;
	
	/**
	 * Asks whether to sign in as guest or admin and records the answer on serverSelected. Both
	 * buttons then open EditServer with the same request code.
	 */
	private void showQGenieLoginAccountDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.please_select_login_account);
		dialog.setPositiveButton(R.string.guest, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				serverSelected.setIsGuestLogin(true);
				Intent intent = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true,0);
				startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
			}
		});
		dialog.setNegativeButton(R.string.admin, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				serverSelected.setIsGuestLogin(false);
				Intent intent = EditServer.createIntent(SearchLocalServerList.this, serverSelected, true,0);
				startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
			}
		});
		dialog.show();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode,event);
    }
	/**
	 * Returns false only for a model name starting with "nmp", ignoring case. For example,
	 * "NMP-1000" is rejected, while null or empty names are accepted.
	 */
	private boolean supportDeviceModelName(String modelName){
		boolean isSupport = true;
		
		if( modelName != null ){
			if( !modelName.equals("") ){
				if( modelName.toLowerCase().startsWith("nmp") ){
					isSupport = false;
				}
			}
		}
		return isSupport;
	}
}
