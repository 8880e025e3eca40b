/*
 * Shows the details and action list for one NAS file, and carries out a few actions itself. Before
 * the screen opens, callers pass in the file, an optional thumbnail and its list position through
 * static setters. onCreate then reads an optional session from the intent, fills the labels,
 * decides which action buttons to show and loads a MIME table. Each action button tap becomes a
 * command broadcast carrying the list index, and the screen then closes. The open-in paths
 * download the file on a worker thread, poll progress every 300 ms and open the local copy through
 * a main-thread handler.
 */
package com.zendavel.qfilehd.activity.filedetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.nasfilelist.BaseFileListFragment;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListFragment;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FileDetail extends CommonActivity {
	/**
	 * Action codes stored as view tags by setLayout and read back in layoutEvent. Each one goes
	 * out unchanged as the file command, so EVENT_DELETE (8) is sent as command 8. Changing a
	 * value here changes what the broadcast receiver gets.
	 */
	private final int EVENT_OPEN = 0;
	private final int EVENT_SHARE_LINK = 1;
	private final int EVENT_SHARE_FILE = 2;
	private final int EVENT_DOWNLOAD = 3;
	private final int EVENT_OPEN_IN = 4;
	private final int EVENT_RENAME = 5;
	private final int EVENT_COPY = 6;
	private final int EVENT_MOVE = 7;
	private final int EVENT_DELETE = 8;
	private final int EVENT_STREAM_IN = 9;
	private final int EVENT_ADD_TO_TRANSCODE_QUEUE = 10;
	private final int EVENT_REMOVE_FROM_TRANSCODE_QUEUE = 11;
	private final int EVENT_FROM_NAS_TO_AIRPLAY = 12;
	private final int EVENT_FROM_NAS_TO_DLNA = 13; 
	private final int EVENT_ZIP = 14;
	private final int EVENT_UNZIP = 15;

	/**
	 * Request codes for startActivityForResult. onActivityResult matches them by literal value (0
	 * to 3), so renumbering here means editing that switch as well.
	 */
	private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
	private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
	private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
	private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
	
	private static final int MODE_DELETE_FILE = 0;
	private static final int MODE_COPY_FILE = 1;
	private static final int MODE_MOVE_FILE = 2;
	private static final int MODE_RENAME_FILE = 3;
	
	/**
	 * True while a worker thread is downloading. updateProgress reschedules itself only while this
	 * is set, and the worker clears it once the download call returns.
	 */
	private boolean downloadFlag = false;
	/**
	 * Local copy returned by the last download. dismissDownloadDialogHandler builds its view,
	 * share or player intent from it, so it must be set before any message reaches that handler.
	 */
	private File downloadFile = null;

	private TextView fileName;
	private ImageView fileIcon;
	private Button cancelBtn;
	private ProgressBar progress;
	/**
	 * Progress dialog shown during a download and dismissed by dismissDownloadDialogHandler.
	 * Because it is static, every instance of this screen shares it.
	 */
	private static Dialog dialog;
	String filename;
	String filetype;
	String filePath;
	/**
	 * File whose details are shown, set through setFileItem before the screen starts. It is
	 * static, so it survives recreation; onDestroy clears it only when the screen is really
	 * finishing.
	 */
	private static FileItem currentFile;
	/**
	 * Optional thumbnail. When it is null, init falls back to the large icon for the file type.
	 */
	private static Bitmap mCurrentFileBitmap;
	Session session;
	private Thread openThread;
	private Thread openinThread;
	/**
	 * Position of the file in the calling list, sent with every command broadcast. onDestroy does
	 * not reset it, so it keeps the last value set.
	 */
	private static int mListItemIndex = 0;
	/**
	 * Extension-to-MIME table filled by getMimeTypes. Every intent built here looks up its type in
	 * it by file name.
	 */
	private MimeTypes mMimeTypes;
	private ErrorHandlingContext mErrorHandlingContext = null;
	private DownloadService mDownloadService = null;
	
	/**
	 * Back button handler. It closes the screen without sending any command.
	 */
	View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			FileDetail.this.finish();
		}
	};
	
	/**
	 * Shared click handler for every action button. It reads the EVENT_ tag set in setLayout,
	 * turns it into a file command, broadcasts it with the list index and closes the screen. The
	 * real work happens wherever that broadcast is received.
	 */
	View.OnClickListener layoutEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int fileCommand = 0;
			// The tag must be an Integer, as setLayout sets it. Each case maps to the same number:
			// a tap on the copy button (tag 6) sends command 6. An unknown tag returns without
			// broadcasting or closing.
			switch ((Integer)v.getTag()) {
		        case EVENT_OPEN:
		        	fileCommand = 0;
		            break;
		        case EVENT_OPEN_IN:
		        	fileCommand = 4;
		            break;
		        case EVENT_RENAME:
		        	fileCommand = 5;
		            break;
		        case EVENT_DOWNLOAD:
		        	fileCommand = 3;
		            break;
		        case EVENT_SHARE_LINK:
		        	fileCommand = 1;
		            break;
		        case EVENT_SHARE_FILE:
		        	fileCommand = 2;
		            break;
		        case EVENT_DELETE:
		        	fileCommand = 8;
		            break;
		        case EVENT_COPY:
		        	fileCommand = 6;
		            break;
		        case EVENT_MOVE:
		        	fileCommand = 7;
		            break;
		        case EVENT_STREAM_IN:
		        	fileCommand = 9;
		            break;
		        case EVENT_ADD_TO_TRANSCODE_QUEUE:
		        	fileCommand = 10;
		            break;
		        case EVENT_REMOVE_FROM_TRANSCODE_QUEUE:
		        	fileCommand = 11;
		            break;
		        case EVENT_FROM_NAS_TO_AIRPLAY:
		        	fileCommand = 12;
		            break;
		        case EVENT_FROM_NAS_TO_DLNA:
		        	fileCommand = 13;
		            break;
		        case EVENT_ZIP:
		        	fileCommand = 14;
		            break;
		        case EVENT_UNZIP:
		        	fileCommand = 15;
		            break;
		        default:
		        	return;
			}
			
			// Sends false, the stored list index and the command. finish follows so the detail
			// screen does not stay on top.
			BaseFileListFragment.sendFileDetailCommandBroadcast(FileDetail.this, false, mListItemIndex, fileCommand);
			FileDetail.this.finish();
		}
	};
	
	/**
	 * Press feedback for action buttons: blue text while the finger is down, and the normal detail
	 * text color again on release or move.
	 */
	View.OnTouchListener layoutTouch = new View.OnTouchListener(){
	    @Override
	    public boolean onTouch(View v, MotionEvent event){
	        // Other actions, such as cancel, leave the text color unchanged.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	((Button)v).setTextColor(Color.rgb(12, 127, 171));
	            	break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_MOVE:
	            	((Button)v).setTextColor(getResources().getColor(R.drawable.fileDetailTextColor));
	            	break;
	        }
	        // Returning false lets the event continue to the button, so its click listener still
	        // fires.
	        return false;
	    }                          		
	}; 
	
	
	/**
	 * The order matters: init fills filetype and the labels from currentFile and the session, and
	 * setLayout reads that filetype. getMimeTypes must finish before any intent looks up a MIME
	 * type.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_detail);
		mErrorHandlingContext = new ErrorHandlingContext();
		mDownloadService = CommonResource.getDownloadService();
		
		Intent intent = getIntent();
		if ( intent != null ) {
			// The session is optional. Without one, init shows only a reduced set of actions.
			session = intent.getParcelableExtra("session");
		}
		
		// A NullPointerException from any of the three steps is only logged, leaving the screen
		// partly set up. Other exceptions are not caught here, including the RuntimeException from
		// getMimeTypes and a NumberFormatException from init.
		try{
			init();
			setLayout();		
			getMimeTypes();
		}catch(NullPointerException e){
			DebugLog.log("NullPointerException");
			DebugLog.log(e);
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
	 * Releases the statically held file and bitmap once the screen is finishing, not when it is
	 * recreated for a configuration change. The list index is
	 * kept.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			currentFile = null;
			mCurrentFileBitmap = null;
		}
	}
	
	/**
	 * Handles results from the players started here. Request 0 (streaming video player) and
	 * request 2 (video player for a downloaded file) offer fallback choices when the result is
	 * neither OK nor CANCELED. Request 3 closes this screen, and request 1 is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.log("requestCode: " + requestCode + ", resultCode: " + resultCode);
		switch (requestCode) {
			case 0:
				if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
					showAppChoice();
				}
				break;
			case 1:
				break;
			case 2:
				if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
					showOpenAppConfirm();
				}
				break;
			case 3:
				finish();
				break;
		}
	}
	
	/**
	 * Offers stream-in, open-in or cancel. Stream-in hands the file's http path to another app.
	 * Open-in downloads the file on a worker thread and, if a file comes back, opens it through
	 * message 4 of dismissDownloadDialogHandler. Cancel (item 2) only dismisses the list.
	 */
	private void showAppChoice() {
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_stream_in));
        adapter.add(getResources().getString(R.string.str_open_in));
        adapter.add(getResources().getString(R.string.cancel));
        
        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
        choiceDialog.setTitle(getResources().getString(R.string.str_open_option_message));
        choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialogInterface, int item) {
        		switch ( item ) {
	        		case 0: // stream-in		        			
	        			Intent intent = new Intent(Intent.ACTION_VIEW);
					 	// Uses whatever http path was last set on the file, for example by
					 	// streamVideoWithOtherApps.
					 	Uri data = Uri.parse(currentFile.getHttpPath());
					 	ConfigDebugToast.show(FileDetail.this, "http Link: " + currentFile.getHttpPath(), 1);
					 	DebugLog.log("http Link: " + currentFile.getHttpPath());
					 	String type = mMimeTypes.getMimeType(currentFile.getName());
					 	intent.setDataAndType(data, type);
					 	// Request code 1 is the external-player request, whose result
					 	// onActivityResult ignores.
					 	startActivityForResult(intent, 1);
	        			break;
	        		case 1: // Open in
	        			fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
						fileName.setText(currentFile.getName());
						progress.setProgress(0);
						dialog.show();
						// Set before the thread starts, so the thread's check passes and
						// updateProgress keeps polling.
						downloadFlag = true;
						ListController.isloading = true;
						openinThread = new Thread(
								new Runnable(){
										@Override
										public void run() {
											if(downloadFlag){
												mDownloadProgress = 0;
												updateProgress();
												// Acquires a session for SelServer on the worker
												// thread instead of reusing the field, then stores
												// it in the field.
												session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
												downloadFile = ListController.downloadFilefromServer(session, currentFile);
												// Clearing downloadFlag ends the updateProgress loop
												// on its next tick. ListController.isloading is
												// cleared at the same time.
												downloadFlag = false;
												ListController.isloading = false;
												// If the download returns null, no message is sent.
												// The handler then neither opens anything nor
												// dismisses the progress dialog.
												if ( downloadFile != null )
													dismissDownloadDialogHandler.sendEmptyMessage(4);
											}
										}
									});
						openinThread.start();
	        			break;
        		}
        		dialogInterface.dismiss();
        	}
        });
        AlertDialog alertDlg = choiceDialog.create();
        alertDlg.show();
    }
	
	/**
	 * Same open-in flow as showAppChoice, without the stream option. Unlike that flow, the worker
	 * reuses the current session field and does not reset mDownloadProgress first.
	 */
	private void showOpenAppConfirm() {
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_open_in));
        adapter.add(getResources().getString(R.string.cancel));
        
        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
        choiceDialog.setTitle(getResources().getString(R.string.str_open_option_message));
        choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialogInterface, int item) {
        		switch ( item ) {
	        		case 0: // Open in
	        			fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
				 		fileName.setText(currentFile.getName());
				 		progress.setProgress(0);
				 		dialog.show();
				 		downloadFlag = true;
				 		ListController.isloading = true;
				 		openinThread = new Thread(
								new Runnable(){
										@Override
										public void run() {
											if(downloadFlag){
												updateProgress();													
												downloadFile = ListController.downloadFilefromServer(session, currentFile);
												downloadFlag = false;
												ListController.isloading = false;
												if ( downloadFile != null )
													dismissDownloadDialogHandler.sendEmptyMessage(4);
											}
										}
									});
				 		openinThread.start();
	        			break;
        		}
        		dialogInterface.dismiss();
        	}
        });
        AlertDialog alertDlg = choiceDialog.create();
        alertDlg.show();
    }
	
	/**
	 * Fills the labels from currentFile and adjusts the buttons for the session. With no file set
	 * it returns at once, leaving filename, filetype and filePath null for setLayout.
	 */
	private void init()
	{
		if(currentFile != null)
		{
			filename = currentFile.getName();
			filetype = currentFile.getType();
			// Sets where a download of this file goes: the configured download path, then the
			// server name, then a slash. For example, /sdcard/Download/ and a server named Home
			// give /sdcard/Download/Home/.
			currentFile.setDownloadDestPath(SystemConfig.getDownloadPath(this) + SelServer.getName() + "/");
			// getSize must hold a whole number of bytes as text. Otherwise Long.parseLong throws
			// NumberFormatException, which the catch in onCreate does not handle.
			String filesize = FileSizeConvert.convertToStringRepresentation(Long.parseLong(currentFile.getSize())).toString();
			String filetime = currentFile.getTime();
			filePath = CommonResource.getCurrentFolderPath();
			// A non-empty search path on the file replaces the current folder path in the path
			// label.
			if(currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0)
				filePath = currentFile.getSearchPath();			
			
			if(mCurrentFileBitmap==null){
				((ImageView)findViewById(R.id.detail_image)).setBackgroundResource(MultiIconUtil.iconLargefilter(currentFile));
			}else{
				((ImageView)findViewById(R.id.detail_image)).setImageBitmap(mCurrentFileBitmap);
			}
			((TextView)findViewById(R.id.file_name_text)).setText(filename);
			((TextView)findViewById(R.id.file_size_text)).setText(filesize);
			((TextView)findViewById(R.id.modify_date_text)).setText(filetime);
			((TextView)findViewById(R.id.textView_Path)).setText(filePath);
			((TextView)findViewById(R.id.server_name)).setText(SelServer.getName());
			
			findViewById(R.id.backButton).setOnClickListener(backEvent);
		}else{
			return;
		}
		
		// Without a session only open, share file, rename and delete stay visible. Open gets the
		// top-row background and delete the bottom-row one. The method returns before the
		// share-link check.
		if(session == null) {
			int[] btnIds = {
					R.id.openButton,			//0
					R.id.openinButton,			//1
					R.id.streaminButton,		//2
					R.id.downloadButton,		//3
					R.id.airplayFromNasButton,	//4
					R.id.dlnaFromNasButton,		//5
					R.id.sharelinkButton,		//6
					R.id.sharefileButton,		//7	
					R.id.zipButton,				//8
					R.id.unzipButton,			//9
					R.id.renameButton,			//10
					R.id.copyButton,			//11
					R.id.moveButton,			//12
					R.id.deleteButton,			//13
					R.id.addTranscodeButton,	//14
					R.id.removeTranscodeButton	//15
				};	
			// Buttons missing from the layout are skipped by the null check.
			for(int i=0; i<btnIds.length; i++) {
				View v = findViewById(btnIds[i]);
				if(null != v) {
					// Any listed button not named in the switch stays at this GONE default.
					int visibility = View.GONE;
					switch(btnIds[i]) {
					case R.id.openButton:
						v.setBackgroundResource(R.drawable.file_detail_action_list_top_effect);
						visibility = View.VISIBLE;
						break;
					// No break: after its background is set, delete falls through and becomes
					// visible.
					case R.id.deleteButton:
						v.setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
					case R.id.renameButton:
					case R.id.sharefileButton:
						visibility = View.VISIBLE;
						break;														
					}
					v.setVisibility(visibility);
				}				
			}
			return;
		}
		// Share link is enabled for admins, or when ErrorCode.validNASFWversion accepts "4.1.0"
		// against the session's firmware version. Otherwise it is grayed out and disabled.
		if ( session.isAdmin() ) {
			((Button)findViewById(R.id.sharelinkButton)).setEnabled(true);
		} else {
			if ( ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) ) {
				((Button)findViewById(R.id.sharelinkButton)).setEnabled(true);
			} else if ( session.isAdmin() )	{
				((Button)findViewById(R.id.sharelinkButton)).setEnabled(true);
			} else {
				((Button)findViewById(R.id.sharelinkButton)).setTextColor(Color.GRAY);
				((Button)findViewById(R.id.sharelinkButton)).setEnabled(false);
			}
		}
	}
	
	/**
	 * Wires every action button to layoutEvent and layoutTouch, then shows or hides buttons by
	 * file type, session kind, admin rights, battery and firmware. A missing view or a null
	 * filetype throws a NullPointerException, which is logged, and every later step here is
	 * skipped.
	 */
	private void setLayout()
	{
		try{
			// Tags carry the EVENT_ code that layoutEvent switches on. A new button needs both a
			// tag here and the two listeners below.
			findViewById(R.id.openButton).setTag(EVENT_OPEN);
			findViewById(R.id.openinButton).setTag(EVENT_OPEN_IN);				
			findViewById(R.id.streaminButton).setTag(EVENT_STREAM_IN);
			findViewById(R.id.downloadButton).setTag(EVENT_DOWNLOAD);
			findViewById(R.id.airplayFromNasButton).setTag(EVENT_FROM_NAS_TO_AIRPLAY);
			findViewById(R.id.dlnaFromNasButton).setTag(EVENT_FROM_NAS_TO_DLNA);		
			findViewById(R.id.sharelinkButton).setTag(EVENT_SHARE_LINK);
			findViewById(R.id.sharefileButton).setTag(EVENT_SHARE_FILE);
			findViewById(R.id.renameButton).setTag(EVENT_RENAME);		
			findViewById(R.id.copyButton).setTag(EVENT_COPY);
			findViewById(R.id.moveButton).setTag(EVENT_MOVE);
			findViewById(R.id.deleteButton).setTag(EVENT_DELETE);	
			findViewById(R.id.addTranscodeButton).setTag(EVENT_ADD_TO_TRANSCODE_QUEUE);
			findViewById(R.id.removeTranscodeButton).setTag(EVENT_REMOVE_FROM_TRANSCODE_QUEUE);
			findViewById(R.id.zipButton).setTag(EVENT_ZIP);
			findViewById(R.id.unzipButton).setTag(EVENT_UNZIP);
			
			findViewById(R.id.openButton).setOnClickListener(layoutEvent);					
			findViewById(R.id.openinButton).setOnClickListener(layoutEvent);				
			findViewById(R.id.streaminButton).setOnClickListener(layoutEvent);
			findViewById(R.id.downloadButton).setOnClickListener(layoutEvent);
			findViewById(R.id.airplayFromNasButton).setOnClickListener(layoutEvent);
			findViewById(R.id.dlnaFromNasButton).setOnClickListener(layoutEvent);
			findViewById(R.id.sharelinkButton).setOnClickListener(layoutEvent);
			findViewById(R.id.sharefileButton).setOnClickListener(layoutEvent);
			findViewById(R.id.renameButton).setOnClickListener(layoutEvent);		
			findViewById(R.id.copyButton).setOnClickListener(layoutEvent);
			findViewById(R.id.moveButton).setOnClickListener(layoutEvent);
			findViewById(R.id.deleteButton).setOnClickListener(layoutEvent);
			findViewById(R.id.addTranscodeButton).setOnClickListener(layoutEvent);
			findViewById(R.id.removeTranscodeButton).setOnClickListener(layoutEvent);
			findViewById(R.id.zipButton).setOnClickListener(layoutEvent);
			findViewById(R.id.unzipButton).setOnClickListener(layoutEvent);
			
			findViewById(R.id.openButton).setOnTouchListener(layoutTouch);					
			findViewById(R.id.openinButton).setOnTouchListener(layoutTouch);				
			findViewById(R.id.streaminButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.downloadButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.airplayFromNasButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.dlnaFromNasButton).setOnTouchListener(layoutTouch);			
			findViewById(R.id.sharelinkButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.sharefileButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.renameButton).setOnTouchListener(layoutTouch);		
			findViewById(R.id.copyButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.moveButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.deleteButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.addTranscodeButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.removeTranscodeButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.zipButton).setOnTouchListener(layoutTouch);
			findViewById(R.id.unzipButton).setOnTouchListener(layoutTouch);
		
			// An undefined-type icon means no Open action: Open is hidden, and Open-in takes the
			// top-row background and the first focus. Otherwise Open gets focus. Either way,
			// focus-up leads to the back button.
			if(MultiIconUtil.iconLargefilter(currentFile)==R.drawable.ico_file_undefined){
				findViewById(R.id.openButton).setVisibility(View.GONE);
				findViewById(R.id.openinButton).setBackgroundResource(R.drawable.file_detail_action_list_top_effect);
				findViewById(R.id.openinButton).setNextFocusUpId(R.id.backButton);
				findViewById(R.id.openinButton).requestFocus();
			}else{
				findViewById(R.id.openButton).setNextFocusUpId(R.id.backButton);
				findViewById(R.id.openButton).requestFocus();
			}			

			// AirPlay and DLNA buttons appear only for audio, photo or video files, and only when
			// there is a session.
			if ( (filetype.equals(CommonResource.AUDIO_TYPE) || filetype.equals(CommonResource.PHOTO_TYPE) ||
                                filetype.equals(CommonResource.VIDEO_TYPE)) && session != null) {
				findViewById(R.id.airplayFromNasButton).setVisibility(View.VISIBLE);
				findViewById(R.id.dlnaFromNasButton).setVisibility(View.VISIBLE);
			}
			
			if ( session != null ) {
	
				// ToGoBox sessions hide share link, AirPlay, DLNA, zip, unzip and both transcode
				// actions. Rename, move and delete appear only for admins.
				if (session.isToGoBox()) {
					findViewById(R.id.sharelinkButton).setVisibility(View.GONE);
					findViewById(R.id.airplayFromNasButton).setVisibility(View.GONE);
					findViewById(R.id.dlnaFromNasButton).setVisibility(View.GONE);
					findViewById(R.id.zipButton).setVisibility(View.GONE);
					findViewById(R.id.unzipButton).setVisibility(View.GONE);
					findViewById(R.id.addTranscodeButton).setVisibility(View.GONE);
					findViewById(R.id.removeTranscodeButton).setVisibility(View.GONE);
					if ( !session.isAdmin() ) {
						findViewById(R.id.renameButton).setVisibility(View.GONE);
						findViewById(R.id.moveButton).setVisibility(View.GONE);
						findViewById(R.id.deleteButton).setVisibility(View.GONE);
					} else {
						findViewById(R.id.renameButton).setVisibility(View.VISIBLE);
						findViewById(R.id.moveButton).setVisibility(View.VISIBLE);
						findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
					}
					
					// When not charging, a getBattery value of 7 or less also hides move, delete
					// and copy. The bottom-row background and focus-down link then go to share
					// file for non-admins or to rename for admins. When charging, they go to copy
					// or delete.
					if ( !session.getServer().isCharging() ) {
						if ( session.getServer().getBattery() <= 7 ) {
							findViewById(R.id.moveButton).setVisibility(View.GONE);
							findViewById(R.id.deleteButton).setVisibility(View.GONE);
							findViewById(R.id.copyButton).setVisibility(View.GONE);
						}
						if ( !session.isAdmin() ) {
							findViewById(R.id.sharefileButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
							findViewById(R.id.sharefileButton).setNextFocusDownId(R.id.backButton);
						}else {
							findViewById(R.id.renameButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
							findViewById(R.id.renameButton).setNextFocusDownId(R.id.backButton);
						}
					} 
					else {
						if ( !session.isAdmin() ) {
							findViewById(R.id.copyButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
							findViewById(R.id.copyButton).setNextFocusDownId(R.id.backButton);
						}else {
							findViewById(R.id.deleteButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
							findViewById(R.id.deleteButton).setNextFocusDownId(R.id.backButton);
						}
					}					
				} else {
					// Unzip appears only when the file's extension is a key in ARCHIVE_TYPE_LIST.
					if(CommonResource.ARCHIVE_TYPE_LIST.get(currentFile.getExtention())!=null){
						findViewById(R.id.unzipButton).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.unzipButton).setVisibility(View.GONE);
					}
					// When validNASFWversion accepts "4.0.0", the transcode buttons appear only
					// for admins on a video file, and delete then switches to the middle-row
					// background. Otherwise they are hidden, and older firmware also hides zip.
					if ( ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()) ) {
						if ( session.isAdmin() && filetype.equals(CommonResource.VIDEO_TYPE) )
						{
							findViewById(R.id.deleteButton).setBackgroundResource(R.drawable.file_detail_action_list_middle_effect);
							findViewById(R.id.addTranscodeButton).setVisibility(View.VISIBLE);
							findViewById(R.id.removeTranscodeButton).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.addTranscodeButton).setVisibility(View.GONE);
							findViewById(R.id.removeTranscodeButton).setVisibility(View.GONE);
						}
					} else {
							findViewById(R.id.addTranscodeButton).setVisibility(View.GONE);
							findViewById(R.id.removeTranscodeButton).setVisibility(View.GONE);
							findViewById(R.id.zipButton).setVisibility(View.GONE);
					}
				}
			}
		}catch(NullPointerException e){
			DebugLog.log(e);
		}
	}
	
	/**
	 * Static so the list can set it before starting this screen. The value goes out with every
	 * command broadcast.
	 */
	public static void setListItemIndex(int listItemIndex){
		mListItemIndex = listItemIndex;
	}
	
	private int getListItemIndex(){
		return mListItemIndex;
	}
	
	/**
	 * Must be called before the screen starts, because init reads the file during onCreate.
	 */
	public static void setFileItem(FileItem fileItem){
		currentFile = fileItem;
	}
	
	private FileItem getFileItem(){
		return currentFile;
	}
	
	/**
	 * Optional thumbnail shown in place of the large type icon. onDestroy clears it when the
	 * screen finishes.
	 */
	public static void setFileImageBitmap(Bitmap fileImageBitmap){
		mCurrentFileBitmap = fileImageBitmap;
	}
	
	public static Bitmap getFileImageBitmap(){
		return mCurrentFileBitmap;
	}
	
	/**
	 * Builds mMimeTypes from the bundled mimetypes XML resource. Parse and read errors are logged
	 * and rethrown as RuntimeException, which onCreate does not catch, so the screen fails to
	 * start.
	 */
	private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();

        final XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (final XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (final IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }
	
	/**
	 * Deletes one named entry in a folder on the server behind a cancellable progress dialog. When
	 * the delete starts, it registers the server job with BackgroundTaskManager, then opens the
	 * background task list and closes this screen. Dismissing the dialog cancels the task.
	 */
	public class AsyncDeleteTask extends AsyncTask<Void,Void,NasDaemonTaskState>{
		private ProgressDialog mProgressDialog;
		private NasDaemonTaskState mResult;
		private String mName;
		private String mPath;
		
		public AsyncDeleteTask(String name, String path){
			// Starts with an empty state, so doInBackground has something to return even if
			// deletePath throws.
			mResult = new NasDaemonTaskState();			
			mName = name;
			mPath = path;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				mProgressDialog = ProgressDialog.show(FileDetail.this, null, getResources().getString(R.string.loading), true, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Any dismissal, including by the back key, cancels the task.
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	
					@Override
					public void onDismiss(DialogInterface arg0) {
						AsyncDeleteTask.this.cancel(true);
					}
				});
			}catch(Exception e){
				DebugLog.log(e);
				// If the dialog cannot be shown, the task is cancelled, so onPostExecute is
				// skipped and onCancelled runs.
				this.cancel(true);
			}
		}

		@Override
		protected NasDaemonTaskState doInBackground(Void... params) {
			try{
				// Both success and still-processing count as started. Only then is a background
				// entry built with the server pid, the parent path and a one-name file list.
				mResult = ListController.deletePath(session, mPath, mName, null);
				if ( mResult.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || mResult.getStatus() == NasDaemonTaskState.STATUS_PROCESSING ) {
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(mName);
					
					BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
							.setSession(session)
							.setStartTime(TimeHelper.getDateTimeNow())
							.setPid(mResult.getPid())
							.setSource(mPath)
							.setFileList(fileList)
							.setState(mResult)
							.build();
					
					BackgroundTaskManager.getInstance().add(task);					
					// Removes the cached entry for the parent path, named by its URL-encoded form
					// under the cache directory. For example, /Public/a b becomes %2FPublic%2Fa+b.
					CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(mPath, "UTF-8"));
				}
			}catch(Exception e){
				DebugLog.log(e);
			}
			
			return mResult;
		}
		
		@Override
        protected void onCancelled() {
			DebugLog.log("onCancelled() called"); 				
            // Dismisses only a dialog that is still showing. The isFinishing check skips the
            // dismiss once the screen is closing.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            	DebugLog.log("mProgressDialog.dismiss()"); 
            	mProgressDialog.dismiss();
    		}	
            super.onCancelled();
        }
		
		@Override
		protected void onPostExecute(NasDaemonTaskState result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            	DebugLog.log("mProgressDialog.dismiss()"); 
            	mProgressDialog.dismiss();
    		}	
            
            // Runs whatever the delete status was, so the task list opens even when deletePath
            // failed or reported an error.
            Intent intent = new Intent(FileDetail.this, BackgroundTaskListActivity.class);
            startActivity(intent);
            FileDetail.this.finish();
		}
	}
	
	/**
	 * Copies ListController's progress into the bar. While downloadFlag is set, it reschedules
	 * itself 300 ms later through update_progress, so a 3-second download gives about ten updates.
	 * The loop stops on the first tick after the worker clears the flag.
	 */
	private void updateProgress(){
		mDownloadProgress = ListController.getProgress();
		progress.setProgress(mDownloadProgress);
		if(downloadFlag){
			progressHandler.postDelayed(update_progress, 300);	
		}
	}
	
	/**
	 * Created along with the activity on the main thread, so update_progress runs on the main
	 * looper.
	 */
	private Handler progressHandler = new Handler();
	private int mDownloadProgress = 0;
	
	private Runnable update_progress = new Runnable(){

		@Override
		public void run() {
			updateProgress();
		}
		
	};
	
	/**
	 * Enables the download button, or grays it out and disables it when download is not supported.
	 */
	private void setDownloadButton(boolean isDownloadSupported) {
		if ( isDownloadSupported ) {
			((Button)findViewById(R.id.downloadButton)).setEnabled(true);
		} else {
			((Button)findViewById(R.id.downloadButton)).setTextColor(Color.GRAY);
			((Button)findViewById(R.id.downloadButton)).setEnabled(false);
		}
	}
	
	// on stream audio
	private void streamAudioWithOtherApps()
	{
		// Hands the file to another app as a stream instead of downloading it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Swaps func=download for func=get_viewer in the file path. For example,
		// ...?func=download&f=a.mp3 becomes ...?func=get_viewer&f=a.mp3.
		currentFile.setHttpPath(currentFile.getPath().replace("func=download", "func=get_viewer"));
		Uri data = Uri.parse(currentFile.getHttpPath());
		ConfigDebugToast.show(FileDetail.this, "http Link: " + currentFile.getHttpPath(), 1);
	 	DebugLog.log("http Link: " + currentFile.getHttpPath());
	 	String type = mMimeTypes.getMimeType(currentFile.getName());
	 	intent.setDataAndType(data, type);
	 	startActivityForResult(intent, 1);
	}
	
	private void streamVideoWithOtherApps()
	{
		// show message and allow user to ignore again
		currentFile.setHttpPath(currentFile.getPath().replace("func=download", "func=get_viewer"));
		// The transcoding path from CommonResource, built with SystemConfig.VIDEO_QUALITY_RULE,
		// replaces the viewer link set on the line above as the http path handed out.
		currentFile.setHttpPath(CommonResource.getTranscodingFilePath(currentFile, SystemConfig.VIDEO_QUALITY_RULE));
		SharedPreferences preferences = getSharedPreferences("qfile_preferences", MODE_PRIVATE);
		// The stored value defaults to 1, so the suggestion dialog keeps appearing until the box
		// is ticked. The else branch launches the viewer straight away.
		int showMessage = preferences.getInt("show_open_video_message", 1);
		if ( showMessage == 1 )
		{
			
			final SharedPreferences restorePreferences = preferences;
			View checkBoxView = View.inflate(this, R.layout.checkbox_framelayout, null);
			CheckBox checkBox = (CheckBox) (checkBoxView.findViewById(R.id.checkbox));
			checkBox.setText(R.string.str_do_not_show_this_message_again);
			// Each toggle is committed at once: ticked stores 0 and unticked stores 1, so the
			// choice is saved before OK is pressed.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				    {
					 	DebugLog.log("isChecked: " + isChecked);
					 	SharedPreferences.Editor edit = restorePreferences.edit();
					 	if ( isChecked )
					 	{
					 		edit.putInt("show_open_video_message", 0).commit();
					 	}
					 	else
					 	{
					 		edit.putInt("show_open_video_message", 1).commit();
					 	}
				    }
			});
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_choose_application);
			// The dialog cannot be cancelled and has only OK. OK starts the same VIEW intent as
			// the else branch, with request code 1.
			builder.setMessage(R.string.str_open_video_suggestion_message)
						.setView(checkBoxView)
				       .setCancelable(false)
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        		Intent intent = new Intent(Intent.ACTION_VIEW);
							 	Uri data = Uri.parse(currentFile.getHttpPath());
							 	ConfigDebugToast.show(FileDetail.this, "http Link: " + currentFile.getHttpPath(), 1);
							 	DebugLog.log("http Link: " + currentFile.getHttpPath());
							 	String type = mMimeTypes.getMimeType(currentFile.getName());
							 	intent.setDataAndType(data, type);
							 	startActivityForResult(intent, 1);					
				           }
				       }).show();
		}
		else
		{
		 	Intent intent = new Intent(Intent.ACTION_VIEW);
		 	Uri data = Uri.parse(currentFile.getHttpPath());
			ConfigDebugToast.show(FileDetail.this, "http Link: " + currentFile.getHttpPath(), 1);
		 	DebugLog.log("http Link: " + currentFile.getHttpPath());
		 	String type = mMimeTypes.getMimeType(currentFile.getName());
		 	intent.setDataAndType(data, type);

		 	startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Asks before downloading. On confirm it runs the same download-then-open worker as the
	 * open-in choice, with a freshly acquired session. Cancel does nothing.
	 */
	private void showConfirmDownloadAndOpenDialog() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(R.string.appName);
		confirmDialog.setMessage(R.string.str_confirm_video_download);
		confirmDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialogg, int which) { 
					try{
						fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
						fileName.setText(currentFile.getName());
						progress.setProgress(0);
						dialog.show();
						downloadFlag = true;
						ListController.isloading = true;
						openinThread = new Thread(
								new Runnable(){
										@Override
										public void run() {
												if ( downloadFlag ) {
													mDownloadProgress = 0;
													updateProgress();
													session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
													downloadFile = ListController.downloadFilefromServer(session, currentFile);
													downloadFlag = false;
													ListController.isloading = false;
													if ( downloadFile != null )
														dismissDownloadDialogHandler.sendEmptyMessage(4);
											}	
										}
									});
							openinThread.start();
						}catch(Exception e){
							DebugLog.log(e);
					}		               				    	
				} 
		}); 
		confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
				} 
		}); 
		confirmDialog.show();
	}
	
	/**
	 * Bound to the main thread because it is created with the activity. Message 4 opens the
	 * downloaded file in another app, 2 shares it by mail, and any other code opens it. Code 0 on
	 * a video goes to the built-in player instead.
	 */
	private Handler dismissDownloadDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {						
			try{
				switch(msg.what){				    
				case 4:
					Intent intentOpenIn = new Intent(Intent.ACTION_VIEW);
					// FileUtils.getUri turns the local file into the URI handed to the viewer. The
					// MIME type is looked up from the file name.
					Uri dataOpenIn = FileUtils.getUri(downloadFile);
					String typeOpenIn = mMimeTypes.getMimeType(downloadFile.getName());
					intentOpenIn.setDataAndType(dataOpenIn, typeOpenIn);
					startActivity(intentOpenIn);
					FileDetail.this.finish();
					break;
				default:
					// Only code 0 on a video file goes to NativeVideoPlayerActivity under
					// REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER. This branch does not call finish, so the
					// screen can receive the player's result and offer showOpenAppConfirm.
					if ( msg.what == 0 && filetype.equals(CommonResource.VIDEO_TYPE))
					{
						Intent intentVideoPlayer = new Intent();
						intentVideoPlayer.putExtra("server", SelServer);
						intentVideoPlayer.setClass(FileDetail.this, NativeVideoPlayerActivity.class);
						intentVideoPlayer.setAction("android.intent.action.VIEW");
						intentVideoPlayer.setData(FileUtils.getUri(downloadFile));
						startActivityForResult(intentVideoPlayer, REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data = FileUtils.getUri(downloadFile);
						String type = mMimeTypes.getMimeType(downloadFile.getName());
						intent.setDataAndType(data, type);
						// Registers the local copy with NasFileListFragment.monitorFile against
						// the current folder path before opening it.
						NasFileListFragment.monitorFile(CommonResource.getCurrentFolderPath(), downloadFile.getAbsolutePath());
						startActivity(intent);
						FileDetail.this.finish();
					}
					break;
				case 2:
					Intent it = new Intent(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_Title)+" - "+filename);
					it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title)+" - "+filename);
					it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + downloadFile.getAbsolutePath()));
					it.setType("message/rfc822");
					startActivity(Intent.createChooser(it, getString(R.string.str_choose_email_client)));
					FileDetail.this.finish();
					break;
				}
				// These cleanup steps run after every case, including 4 and 2, which have already
				// called finish.
				if ( progress != null )
					progress.setProgress(100);
				if(openThread != null)
					openThread.interrupt();
				if(openinThread != null)
					openinThread.interrupt();
				if(dialog != null)
					dialog.dismiss();
			}catch(Exception e){	
				DebugLog.log(e);
			}
		}
	};
}
