/*
 * Shows the download service's task list and lets the user start, overwrite, stop or remove tasks
 * in bulk, each after a confirmation dialog. The options menu and the action-menu button both lead
 * to the same dialogs. onResume builds a new list adapter over the service's list and registers a
 * download listener with CommonResource. onPause removes that listener and stops the adapter's
 * progress updates, so the two calls must stay paired. Each listener event posts to a handler that
 * refreshes the total-count text and rebuilds the options menu. Confirmed bulk actions run on new
 * background threads, and a path-change step drives a progress dialog through mProcessListener.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.uicomponent.TransferListItemAdapter;
import com.zendavel.qfilehd.common.util.AlertDialogProcess;
import com.zendavel.qfilehd.common.util.FailedReason;
import com.zendavel.qfilehd.common.util.ItemProcessListenerInterface;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.OnDownloadListener;

import java.util.ArrayList;

public class DownloadCenter extends CommonActionBarActivity {
	private DownloadService mService = null;
	private ListView mListView = null;
	private TransferListItemAdapter mAdapter = null;
	private TextView mTextViewTotal = null;
	private ProgressDialog mProcessDialog = null;
	/**
	 * Treats the back button like the hardware back key, but the event passed is null. If that
	 * handling throws a NullPointerException, the activity simply finishes instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try
			{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
			catch(NullPointerException e1)
			{
				finish();
			}
		}
	};
	
	/**
	 * Any failure while building the action menu is logged and closes the activity rather than
	 * leaving the screen half-usable.
	 */
	private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try
			{
				showActionMenu();
			}catch (Exception e){
				DebugLog.log(e);
				finish();
			}			
		}
	};
	
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread creating the
	 * activity's fields. Listener calls from other threads therefore do their view work there. The
	 * text is the total label, then the comma resource, then the count, such as "5". Invalidating
	 * the menu re-runs onPrepareOptionsMenu, so menu visibility tracks the new count.
	 */
	private Handler mUpdateTotalHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mTextViewTotal != null){
				String totalInfo = new StringBuilder(getString(R.string.str_total_task))
									.append(getString(R.string.comma))
									.append(CommonResource.getDownloadTotalCount()).toString();
				mTextViewTotal.setText(totalInfo);
			}
			ActivityCompat.invalidateOptionsMenu(DownloadCenter.this);
		}
	};
	private boolean mStopUpdateProgress = false;
	/**
	 * The four counts are ignored. The handler reads the total from CommonResource itself, so this
	 * only signals that a refresh is due.
	 */
	private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
		@Override
		public void onDoanload(int total, int completed, int failed,
				int incomplete) {
			mUpdateTotalHandler.sendEmptyMessage(0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log("onCreate() called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_download_center);
        mListView = (ListView)findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView)findViewById(R.id.textView_Total);
        
        mService = CommonResource.getDownloadService();
        findViewById(R.id.backButton).setOnClickListener(backEvent);
		findViewById(R.id.actionMenuButton).setOnClickListener(actionMenuEvent);
        
        // mProcessListener shows and dismisses this dialog during a download-path change. Back can
        // cancel it, but a touch outside cannot.
        mProcessDialog = new ProgressDialog(this);
        mProcessDialog.setMessage(getString(R.string.loading));
        mProcessDialog.setIndeterminate(true);
        mProcessDialog.setCancelable(true);
        mProcessDialog.setCanceledOnTouchOutside(false);
        
        if(mActionBar != null){  
            mActionBar.setDisplayHomeAsUpEnabled(true);  
            mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.downloadList);
        }
    }
	
	@Override
	protected void onPause() {
		DebugLog.log("onPause() called");
		DebugLog.log("mService.setDownloadCenterActivityOn(false)");
		// Unregistering here pairs with the registration in onResume. Without it, CommonResource
		// would keep calling this activity's listener after it left the foreground.
		if(mAdapter != null)
			mAdapter.stopUpdateProgress();
		stopUpdateProgress();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		DebugLog.log("onResume() called");
		// The service may not have existed in onCreate, so the lookup is retried on every resume.
		if(mService == null){
			DebugLog.log("Download Service == null");
			mService = CommonResource.getDownloadService();
		}
		
		if(mService!=null && mListView!=null){
			// The adapter is rebuilt on each resume from the service's current list. The arguments
			// 2 and SelServer are passed as they stand. The adapter animates progress only while
			// the service reports that it is working.
			mAdapter = new TransferListItemAdapter(this, mService.getDownloadList(), 2, SelServer);
			if(mAdapter !=null){
				if(mService.isWorking()){
					mAdapter.startUpdateProgress();
				}else{
					mAdapter.stopUpdateProgress();
				}
				mListView.setOnItemSelectedListener(serverListOnItemSelected);
				mListView.setItemsCanFocus(true);
				mListView.setAdapter(mAdapter);
				if(mService != null && mService.getDownloadList().size()>0)
					mListView.setSelection(1);
			}
			mListView.setFastScrollEnabled(true);
		}
		// Runs after the adapter setup whether or not a service was found, so the total text still
		// refreshes when the list stays empty.
		startUpdateProgress();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		DebugLog.log("onDestroy() called");
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	        
        getMenuInflater().inflate(R.menu.activity_download_center_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Every menu item is visible only when a count exists and is not the literal "0". For
    	// example, "3" shows all items, while "0" or null hides them all.
    	final String totalCount = CommonResource.getDownloadTotalCount();
    	boolean isEnable = totalCount != null && !"0".equals(totalCount);
    	MenuItem menuItem = null;
    	for (int i = 0; i < menu.size(); i++) {
    		menuItem = menu.getItem(i);
    		menuItem.setVisible(isEnable);    		    		
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {	        
        boolean nResult = true;
        switch (item.getItemId()) 
        {  
            case R.id.action_start_all_incomplete:
            	// When the network is available and the connection type is 3, and wifi_only is 1,
            	// the force-3G confirmation replaces the normal one. Every other case uses the
            	// normal dialog, including a missing preference, which reads as 0.
            	if (NetworkCheck.networkIsAvailable(this) && NetworkCheck.getConnectiveType() == 3)
				{
					SharedPreferences sf = this.getSharedPreferences("qfile_preferences", MODE_PRIVATE);
					int nWifiOnly = sf.getInt("wifi_only", 0);
					if (nWifiOnly == 1)
						showStartAllForce3GConfirm();
					else
						showStartAllConfirmDB();
				}
				else
					showStartAllConfirmDB();
                break;
            case R.id.action_overwrite_all_skipped:
            	showOverwriteAllSkippedConfirmDB();
            	break;
            case R.id.action_stop_all:
            	showStopAllConfirmDB();
                break;
            
            case R.id.action_remove_all:
            	showRemoveAllConfirmDB();
            	break;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB();
                break;
            
            default:
            	nResult = super.onOptionsItemSelected(item);
        }
        return nResult;
    }
	
	/**
	 * The OK button hands the work to a new thread, so the service calls do not block the UI
	 * thread. The surrounding try only catches failures to create or start that thread, not errors
	 * inside run.
	 */
	protected void showStartAllConfirmDB() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        
        startalldialog.setTitle(R.string.str_start_all_incomplete);        
        startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);       
        
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable(){
						@Override
						public void run() {
							if(mService!=null){
								// If any task's folder differs from the configured path,
								// AlertDialogProcess moves all incomplete tasks to that path and
								// reports through mProcessListener. Otherwise the tasks start as
								// they are.
								if(isDownloadFolderPathChanged()){
									AlertDialogProcess.changeAllIncompletedTaskDownloadPath(DownloadCenter.this, SystemConfig.getDownloadPath(DownloadCenter.this), 
										SelServer, mService, mProcessListener, true);
								}else{
									mService.startAllIncompletedTasks();
								}								
							}								
						}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}						
				
			}});
        startalldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
        startalldialog.show();
    }

	/**
	 * Rebuilds each task's folder by joining all "/"-separated segments except the last, each
	 * followed by "/". For example, "/sdcard/Download/a.txt" splits into "", "sdcard", "Download"
	 * and "a.txt", giving "/sdcard/Download/". It returns true at the first non-empty folder that
	 * is not equal to the configured path. Destinations without "/" give "" and are skipped. A
	 * missing service or an empty list gives false. The match is exact, so a configured path
	 * without a trailing "/" differs from every task folder.
	 */
	private boolean isDownloadFolderPathChanged(){
		if(mService!=null){
			ArrayList<FileItem> list = mService.getDownloadList();
			String downloadPath = SystemConfig.getDownloadPath(this);			
			for(FileItem item: list){
				if(item!=null){	
					String[] paths = item.getDownloadDestPath().split("/");			
					String fileItemDownloadPath = "";
					for(int i=0;i<paths.length-1;i++){
						fileItemDownloadPath += paths[i]+"/";	
					}					
					fileItemDownloadPath = fileItemDownloadPath.trim();					
					if(!fileItemDownloadPath.equals("") && !downloadPath.equals(fileItemDownloadPath))
						return true;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Unlike the normal start dialog, this one calls the force-3G start directly and skips the
	 * download-path check.
	 */
	protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        
        startalldialog.setTitle(R.string.str_start_all_incomplete);        
        startalldialog.setMessage(R.string.str_dialog_message_use_3G);       
        
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable(){
						@Override
						public void run() {
							if(mService!=null)
								mService.startAllIncompletedTasksForce3G();
						}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}							
			}});
        startalldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
        startalldialog.show();
    }
	
	/**
	 * Asks the service, on a background thread, to restart skipped tasks with overwriting.
	 */
	protected void showOverwriteAllSkippedConfirmDB() {
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
        
		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);        
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);       
        
		overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable(){
						@Override
						public void run() {
							
							if(mService!=null)
								mService.startAllOverwriteSkippedTasks();
						}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}							
			}});
		overwriteAlldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
		overwriteAlldialog.show();
    }
	
	/**
	 * Stops every task on a background thread once confirmed; cancelling does nothing.
	 */
	protected void showStopAllConfirmDB() {
        AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
        
        StopAlldialog.setTitle(R.string.str_stop_all);        
        StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);       
        
        StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable(){
						@Override
						public void run() {
							
							if(mService!=null)
								mService.stopAllTasks();
						}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}							
			}});
        StopAlldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
        StopAlldialog.show();
    }
	
	/**
	 * Removes every task on a background thread. The count shown updates later through the
	 * download listener.
	 */
	protected void showRemoveAllConfirmDB() {
        AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
        
        RemoveAlldialog.setTitle(R.string.str_remove_all);        
        RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);       
        
        RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable(){
						@Override
						public void run() {							
							if(mService!=null)
								mService.removeAllTasks();
						}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}							
			}});
        RemoveAlldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
        RemoveAlldialog.show();
    }
	
	/**
	 * Removes only completed tasks on a background thread, after the user confirms.
	 */
	protected void showRemoveCompleteConfirmDB() {
        AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
        
        RemoveCompletedialog.setTitle(R.string.str_remove_completed);        
        RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);       
        
        RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
				new Thread(new Runnable(){
					@Override
					public void run() {						
						if(mService!=null)
							mService.removeAllCompletedTasks();
					}}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}							
			}});
        RemoveCompletedialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        
        RemoveCompletedialog.show();
    }
	
	private void showActionMenu(){
		// The dialog is built only on the main thread. Called from any other thread, this method
		// silently does nothing.
		if(Looper.myLooper() == Looper.getMainLooper()){
			final CharSequence[] choices = {
					getResources().getString(R.string.str_start_all_incomplete),
					getResources().getString(R.string.str_overwrite_all_skipped),
					getResources().getString(R.string.str_stop_all),
					getResources().getString(R.string.str_remove_all),
					getResources().getString(R.string.str_remove_completed)};
	
			final AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int item) 
				{
					dialogInterface.dismiss();
					// These indexes follow the order of the choices array, so reordering one
					// requires reordering the other. Case 0 repeats the network and wifi_only
					// check from onOptionsItemSelected.
					switch(item)
					{
						case 0:
							if (NetworkCheck.networkIsAvailable(DownloadCenter.this) && NetworkCheck.getConnectiveType() == 3)
							{
								SharedPreferences sf = DownloadCenter.this.getSharedPreferences("qfile_preferences", MODE_PRIVATE);
								int nWifiOnly = sf.getInt("wifi_only", 0);
								if (nWifiOnly == 1)
									showStartAllForce3GConfirm();
								else
									showStartAllConfirmDB();
							}
							else
								showStartAllConfirmDB();
							break;
						case 1:
							showOverwriteAllSkippedConfirmDB();
							break;
						case 2:
							showStopAllConfirmDB();
							break;
						case 3:
							showRemoveAllConfirmDB();
							break;
						case 4:
							showRemoveCompleteConfirmDB();
							break;
						default:
							break;
					}
				}
			});
			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();
		}
	}
	
	/**
	 * Registers the listener and also sends a message at once, so the total appears without
	 * waiting for the first download event.
	 */
	public void startUpdateProgress(){
		CommonResource.setOnDownloadListener(mOnDownloadListener, true);
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	public void stopUpdateProgress(){
		CommonResource.setOnDownloadListener(mOnDownloadListener, false);
	}
	
	/**
	 * Callbacks may arrive from the path-change worker thread, so each one posts its dialog work
	 * to the UI thread.
	 */
	private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface(){
		@Override
		public void onProcessingStarted() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(mProcessDialog!=null && !mProcessDialog.isShowing()){
						mProcessDialog.show();
					}				
				}});			
		}	

		@Override
		public void onProcessingFailed(FailedReason failedReason) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(mProcessDialog!=null)
						mProcessDialog.dismiss();
				}});	
		}
		
		@Override
		public void onProcessingComplete() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(mProcessDialog!=null)
						mProcessDialog.dismiss();
				}});			
		}		

		@Override
		public void onProcessingCancelled() {
			// Cancelling the path change still starts all incomplete tasks, at the paths they
			// already have.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(mProcessDialog!=null)
						mProcessDialog.dismiss();
					if(mService!=null)
						mService.startAllIncompletedTasks();
				}});
		}
	};
	
	// Moves focus to the selected row of the transfer list
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			DebugLog.log("serverListOnItemSelected - view tag: " + view.getTag() + " position: " + position);

			// The previously focused row becomes non-focusable before the new row takes focus, so
			// at most one row holds focus.
			if(parent.getFocusedChild()!=null)
				parent.getFocusedChild().setFocusable(false);

			if(view != null){
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
}
