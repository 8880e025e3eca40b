/*
 * Shows the details of one folder (name, time, path, server, size) and a list of action buttons
 * for it. Callers must set the static currentFile with setFileItem, and usually the list index
 * with setListItemIndex, before starting it; the Session arrives as the "session" intent extra.
 * init fills the views and enables, disables or restyles buttons by session presence, box type,
 * firmware and admin rights. setLayout tags each button with an EVENT_ code and wires click, touch
 * and focus handling, hiding more buttons as needed. A click maps the tag to a command code,
 * broadcasts it to BaseFileListFragment with the stored index and finishes. While resumed on
 * firmware accepted for "4.0.0", a thread fetches the folder size; AsyncDeleteTask deletes the
 * folder and registers a background task.
 */
package com.zendavel.qfilehd.activity.folderdetail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.nasfilelist.BaseFileListFragment;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;

import java.net.URLEncoder;
import java.util.ArrayList;

public class FolderDetail extends CommonActivity {
	/**
	 * Static, so it survives between launches and is read directly by the click listener when the
	 * command is broadcast.
	 */
	private static int mListItemIndex = 0;	
	/**
	 * These EVENT_ values are only view tags; onButtonClickListener translates them into the
	 * command codes the file list expects.
	 */
	private final int EVENT_OPEN = 0;
	private final int EVENT_RENAME = 1;
	private final int EVENT_COPY = 2;
	private final int EVENT_MOVE = 3;
	private final int EVENT_DELETE = 4;
	private final int EVENT_ZIP = 5;
	private final int EVENT_SHARE_LINK = 6;
	private Session mSession = null;
	private Thread mComputeSizeThread = null;

	/**
	 * Static and shared with the size thread, which writes the computed size back into it.
	 */
	private static FileItem currentFile;
	private String mFilename;
	private String mFiletype;
	private String mFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_detail);
		Intent intent = getIntent();
		if( intent != null ){
			mSession = intent.getParcelableExtra("session");
		}
		// A NullPointerException, for example from an unset currentFile, stops init midway and
		// skips setLayout, so the screen stays half filled with no action buttons wired.
		try{
			init();
			setLayout();
		}catch(NullPointerException e) {
			DebugLog.log("NullPointerException!!! WTF!!!");
			DebugLog.log(e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The size is fetched only when a session exists and ErrorCode.validNASFWversion accepts
		// its firmware against "4.0.0".
		if(mSession != null && ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
			startComputeSizeThread();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Interrupts and forgets the size thread so the next onResume starts a fresh one.
		stopComputeSizeThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static void setListItemIndex(int index){
		mListItemIndex = index;
	}
	
	private int getListItemIndex(){
		return mListItemIndex;
	}

	public static void setFileItem(FileItem file) {
			currentFile = file;
	}
	
	public FileItem getFileItem() {
		return currentFile;
	}
	
	private void init(){
		mFilename = currentFile.getName();
		mFiletype = currentFile.getType();
		
		DebugLog.log("mFilename: " + mFilename);
		DebugLog.log("mFiletype: " + mFiletype);
		DebugLog.log("currentFile.getSize(): " + currentFile.getSize());
		String filetime = currentFile.getTime();
		// Search results can come from other folders, so a non-empty search path replaces the
		// current folder path.
		mFilePath = CommonResource.getCurrentFolderPath();
		if(currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0){
			mFilePath = currentFile.getSearchPath();
		}
		ImageView imageView = (ImageView) this.findViewById(R.id.detail_image);
		imageView.setBackgroundResource(R.drawable.ico_folder);
		TextView fileNameTextView = (TextView) this.findViewById(R.id.file_name_text);
		fileNameTextView.setText(mFilename);
		TextView modifyDateTextView = (TextView) this.findViewById(R.id.modify_date_text);
		modifyDateTextView.setText(filetime);
		
		TextView textView = (TextView)findViewById(R.id.textView_Path);
		textView.setText(mFilePath);
		
		if(SelServer !=null ){
			TextView serverTextView = (TextView) this.findViewById(R.id.server_name);
			serverTextView.setText(SelServer.getName());
		}else{
			this.findViewById(R.id.server_name).setVisibility(View.GONE);
		}
		this.findViewById(R.id.backButton).setOnClickListener(backEvent);
		// Without a session only open, rename and delete stay visible; open gets the top
		// background and delete the bottom one, so the three still read as one grouped list.
		if(mSession == null){
			int[] btnIds = {R.id.openButton,R.id.renameButton,R.id.copyButton,
					R.id.moveButton,R.id.deleteButton,R.id.zipButton,R.id.sharelinkButton};
			for(int i=0; i<btnIds.length; i++){
				View v = this.findViewById(btnIds[i]);
				if(v == null)
					continue;
				int visibility = View.VISIBLE;
				switch(btnIds[i]){
				case R.id.openButton:
					v.setBackgroundResource(R.drawable.file_detail_action_list_top_effect);
					break;
				case R.id.renameButton:
					break;
				case R.id.deleteButton:
					v.setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
					break;
				default:
					visibility = View.GONE;
					break;
				}
				v.setVisibility(visibility);
			}
		}else{//with session
			// For a box session, zip and share link are disabled here and hidden later in
			// setLayout.
			if (mSession.isToGoBox()){
				//Disable buttons not available for folders.
				((Button)findViewById(R.id.zipButton)).setEnabled(false);
				((Button)findViewById(R.id.sharelinkButton)).setEnabled(false);
			}else{
				//enable or disable share link by nas FW version
				if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
					// On firmware accepted for "4.0.0", a non-admin gets share link only if the
					// firmware also passes the "4.1.0" check; otherwise it is greyed and disabled.
					if (!mSession.isAdmin() && !ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
						((Button)findViewById(R.id.sharelinkButton)).setTextColor(Color.GRAY);
						((Button)findViewById(R.id.sharelinkButton)).setEnabled(false);
					}else{
						((Button)findViewById(R.id.sharelinkButton)).setEnabled(true);
					}	
				}else{
					((Button)findViewById(R.id.sharelinkButton)).setTextColor(Color.GRAY);
					((Button)findViewById(R.id.sharelinkButton)).setEnabled(false);
				}
			}
		}
		
	}
		
	private void setLayout(){
		try{
		// The tag is the only thing onButtonClickListener reads, so each button must carry a
		// distinct EVENT_ value.
		findViewById(R.id.openButton).setTag(Integer.valueOf(EVENT_OPEN));
		findViewById(R.id.renameButton).setTag(Integer.valueOf(EVENT_RENAME));
		findViewById(R.id.copyButton).setTag(Integer.valueOf(EVENT_COPY));
		findViewById(R.id.moveButton).setTag(Integer.valueOf(EVENT_MOVE));
		findViewById(R.id.deleteButton).setTag(Integer.valueOf(EVENT_DELETE));
		findViewById(R.id.zipButton).setTag(Integer.valueOf(EVENT_ZIP));
		findViewById(R.id.sharelinkButton).setTag(Integer.valueOf(EVENT_SHARE_LINK));
		
		
		findViewById(R.id.openButton).setOnClickListener(onButtonClickListener);
		findViewById(R.id.renameButton).setOnClickListener(onButtonClickListener);

		findViewById(R.id.copyButton).setOnClickListener(onButtonClickListener);

		findViewById(R.id.moveButton).setOnClickListener(onButtonClickListener);
		findViewById(R.id.deleteButton).setOnClickListener(onButtonClickListener);
		findViewById(R.id.zipButton).setOnClickListener(onButtonClickListener);
		findViewById(R.id.sharelinkButton).setOnClickListener(onButtonClickListener);
		
		findViewById(R.id.openButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.renameButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.copyButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.moveButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.deleteButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.zipButton).setOnTouchListener(layoutTouch);
		findViewById(R.id.sharelinkButton).setOnTouchListener(layoutTouch);
		
		// Up from open goes to back, and open gets the initial focus for key navigation.
		findViewById(R.id.openButton).setNextFocusUpId(R.id.backButton);
		findViewById(R.id.openButton).requestFocus();
		if(mSession != null){
			if (mSession.isToGoBox()){
				//Hide button to disable folder.
				findViewById(R.id.zipButton).setVisibility(View.GONE);
				findViewById(R.id.sharelinkButton).setVisibility(View.GONE);
				boolean isAdmin = mSession.isAdmin();
				
				// A non-admin loses rename, move and delete, so copy becomes the last button and
				// takes the bottom background and the focus link to back.
				if (!isAdmin){
					findViewById(R.id.renameButton).setVisibility(View.GONE);
					findViewById(R.id.moveButton).setVisibility(View.GONE);
					findViewById(R.id.deleteButton).setVisibility(View.GONE);
					findViewById(R.id.copyButton).setNextFocusDownId(R.id.backButton);
					findViewById(R.id.copyButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);

				}else{
					findViewById(R.id.renameButton).setVisibility(View.VISIBLE);
					findViewById(R.id.moveButton).setVisibility(View.VISIBLE);
					findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
					findViewById(R.id.deleteButton).setNextFocusDownId(R.id.backButton);
					findViewById(R.id.deleteButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
				}
				
				// Not charging with battery at 7 or less also hides move, delete and copy; the
				// last visible button is then restyled: for a non-admin open is alone and gets the
				// single-button background, for an admin rename is last and gets the bottom one.
				if (!mSession.getServer().isCharging() && mSession.getServer().getBattery() <= 7){
					findViewById(R.id.moveButton).setVisibility(View.GONE);
					findViewById(R.id.deleteButton).setVisibility(View.GONE);
					findViewById(R.id.copyButton).setVisibility(View.GONE);
					if (!isAdmin){
						findViewById(R.id.openButton).setBackgroundResource(R.drawable.file_detail_action_list_button_effect);
					}else{
						findViewById(R.id.renameButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
					}
				}
			}else{
				// When the "4.0.0" check fails, zip and share link are hidden, so delete becomes
				// the last button and takes the bottom background and the focus link to back.
				if(!ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
					findViewById(R.id.deleteButton).setNextFocusDownId(R.id.backButton);
					findViewById(R.id.deleteButton).setBackgroundResource(R.drawable.file_detail_action_list_down_effect);
					findViewById(R.id.zipButton).setVisibility(View.GONE);
					findViewById(R.id.sharelinkButton).setVisibility(View.GONE);
				}
			}

		}
		}catch(NullPointerException e){
			DebugLog.log(e);
			DebugLog.log("Exception: " + e.getMessage());
		}
	}
	
	private void startComputeSizeThread(){
		// Any earlier size thread is interrupted and dropped first, so at most one is referenced
		// at a time.
		stopComputeSizeThread();

		mComputeSizeThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Views may only be touched on the UI thread, so each text change is posted
				// through runOnUiThread.
				FolderDetail.this.runOnUiThread(new Runnable(){
					public void run() {
						TextView filesizeTextView = (TextView) FolderDetail.this.findViewById(R.id.file_size_text);
						filesizeTextView.setText(R.string.str_calculating);
					}
				});

				// The server answers with the size as a decimal string; a null or empty answer
				// falls through and clears the size text.
				String filesizeString = ListController.getFolderSize(mSession, mFilePath, currentFile.getName(),null);
				if(filesizeString != null && filesizeString.length() > 0){
					// The raw string is stored on the shared FileItem before it is parsed.
					currentFile.setSize(filesizeString);
					long filesize = Long.valueOf(filesizeString);
					// Only a size of 0 or more is shown, for example "1536" is parsed to 1536 and
					// formatted by FileSizeConvert; a negative value falls through to the blank
					// text below.
					if(filesize >= 0){
						final String uiString = FileSizeConvert.convertToStringRepresentation(filesize).toString();
						FolderDetail.this.runOnUiThread(new Runnable(){
							public void run() {
								TextView filesizeTextView = (TextView) FolderDetail.this.findViewById(R.id.file_size_text);
								filesizeTextView.setText(uiString);
							}
						});

						return;
					}
				}
				
				FolderDetail.this.runOnUiThread(new Runnable(){
					public void run() {
						TextView filesizeTextView = (TextView) FolderDetail.this.findViewById(R.id.file_size_text);
						filesizeTextView.setText("");
					}
				});

			}
			
		});		
		mComputeSizeThread.start();
	}
	
	private void stopComputeSizeThread(){
		if(mComputeSizeThread != null){
			// interrupt() only sets the thread's flag; the blocking size request is not awaited
			// here.
			if (mComputeSizeThread.isAlive() && !mComputeSizeThread.isInterrupted()) {
				mComputeSizeThread.interrupt();
			}
			mComputeSizeThread = null;
		}
	}
	
	View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
				finish();
        }
    };
    /**
     * Maps each tag to a file-list command code: open 0, share link 1, rename 5, copy 6, move 7,
     * delete 8, zip 14; an unknown tag returns without broadcasting or closing.
     */
    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	int fileCommand;
        	switch ((Integer) v.getTag())
			{
        	case EVENT_OPEN: //Open file
        		fileCommand = 0;
        		break;
        	case EVENT_RENAME: //RENAME
        		fileCommand = 5;
        		break;
        	case EVENT_COPY: //COPY
        		fileCommand = 6;
        		break;
        	case EVENT_MOVE: //MOVE
        		fileCommand = 7;
        		break;
        	case EVENT_DELETE: //DELETE
        		fileCommand = 8;
				break;
        	case EVENT_ZIP: //ZIP
        		fileCommand = 14;
        		break;
        	case EVENT_SHARE_LINK: //SHARE LINK
        		fileCommand = 1;
        		break;
        	default:
        		return;
			}
        	// The list fragment performs the action on the item at mListItemIndex, which is why
        	// this screen closes right after.
        	BaseFileListFragment.sendFileDetailCommandBroadcast(FolderDetail.this, true, mListItemIndex, fileCommand);
        	finish();
        }
    };
	/**
	 * Press tints the text blue (12, 127, 171); release or move restores the resource color, and
	 * returning false leaves the click to the click listener.
	 */
	View.OnTouchListener layoutTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					((Button) v).setTextColor(Color.rgb(12, 127, 171));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((Button) v).setTextColor(FolderDetail.this.getResources().getColor(R.drawable.fileDetailTextColor));
					break;
				default:
					break;
			}
			return false;
		}
	};
	
	/**
	 * Deletes one path on the server behind a progress dialog, queues a BackgroundDeleteTask to
	 * follow the server job, and then opens the background task list.
	 */
	public class AsyncDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState>
	{
		private ProgressDialog mProgressDialog;
		private NasDaemonTaskState mResult;
		private String mName;
		private String mPath;
		
		public AsyncDeleteTask(String fileName, String path) {
			// Starts with an empty state so something is still returned if the delete call throws.
			mResult = new NasDaemonTaskState();
			mName = fileName;
			mPath = path;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			try {
				this.mProgressDialog = ProgressDialog.show(FolderDetail.this
						,null
						,getResources().getString(R.string.loading)
						,true
						,true);
				this.mProgressDialog.setCancelable(true);
				this.mProgressDialog.setCanceledOnTouchOutside(false);
				// Dismissing the dialog, including by back since it is cancelable, cancels the
				// task with interruption.
				this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						AsyncDeleteTask.this.cancel(true);
					}
				});
			} catch (Exception e) {
				DebugLog.log(e);
				this.cancel(true);
			}
		}

		@Override
		protected NasDaemonTaskState doInBackground(Void... params)
		{
			try {
				mResult = ListController.deletePath(mSession, mPath, mName, null);
				// Both success and still-processing results are queued, using the server's pid to
				// follow the job.
				if (mResult.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || mResult.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(mName);
					BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
						.setSession(mSession)
						.setStartTime(TimeHelper.getDateTimeNow())
						.setPid(mResult.getPid())
						.setSource(mPath)
						.setFileList(fileList)
						.setState(mResult)
						.build();
					BackgroundTaskManager.getInstance().add(task);
					// The cached listing is stored under a file named by the URL-encoded path, so
					// "/Public/a b" becomes "%2FPublic%2Fa+b" in the cache directory.
					CacheParse.deleteCache(FolderDetail.this.getCacheDir()
						+ "/" + URLEncoder.encode(mPath, "UTF-8"));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
			return mResult;
		}
		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			// The dialog is dismissed only while the activity is not finishing.
			if(this.mProgressDialog != null && this.mProgressDialog.isShowing() && !FolderDetail.this.isFinishing()){
					DebugLog.log("mProgressDialog.dismiss()");
					this.mProgressDialog.dismiss();
			}
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(NasDaemonTaskState result)
		{
			super.onPostExecute(result);
			if(this.mProgressDialog != null){
				if (this.mProgressDialog.isShowing() && !FolderDetail.this.isFinishing()) {
					DebugLog.log("mProgressDialog.dismiss()");
					this.mProgressDialog.dismiss();
				}
			}
			// The task list opens after every completed run, whatever status the delete returned.
			Intent intent = new Intent(FolderDetail.this, BackgroundTaskListActivity.class);
			startActivity(intent);
			finish();
		}
	}

}
