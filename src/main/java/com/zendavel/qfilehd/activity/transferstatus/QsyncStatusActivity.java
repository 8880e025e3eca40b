/*
 * Shows the auto photo upload queue and lets the user start, stop, overwrite, remove or rescan
 * tasks in bulk. The activity binds to QsyncService in onCreate and unbinds in onDestroy, while
 * the task list and counters come from QsyncService's static upload list and CommonResource.
 * Between onResume and onPause an upload listener is registered, and each callback posts to a
 * main-thread handler that rewrites the total label and rebuilds the menu. Every bulk action,
 * whether from the options menu or the custom action button, goes through a confirmation dialog
 * whose OK button runs the matching static QsyncService call on a new thread.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.uicomponent.QsyncTransferListItemAdapter;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qfilehd.qsync.QsyncService;

public class QsyncStatusActivity extends CommonActionBarActivity {
	private ListView mListView = null;
	private QsyncTransferListItemAdapter mAdapter = null;
	private QsyncService mQsyncService = null;
	private TextView mTextViewTotal = null;
	
	/**
	 * Binds through the application context, so doUnbindService must unbind through that same
	 * context. The result only reports whether the bind request was accepted; mQsyncService stays
	 * null until onServiceConnected runs later.
	 */
	private boolean doBindService() {
		Intent intent = new Intent(this, QsyncService.class);
		return getApplicationContext().bindService(intent, mQsyncServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Clearing the connection after unbinding makes a second call a no-op, because unbinding a
	 * connection that is no longer bound throws IllegalArgumentException.
	 */
	private void doUnbindService() {
		if (mQsyncServiceConnection != null) {
			getApplicationContext().unbindService(mQsyncServiceConnection);
			mQsyncServiceConnection = null;
		}
	}
	
	private ServiceConnection mQsyncServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast assumes the binder comes from QsyncService, which is the only service
			// doBindService binds to.
			mQsyncService = ((QsyncService.MyBinder)iBinder).getService();
			if (mQsyncService != null) {
				// Passes false on connect, and onResume repeats the call because the connection
				// may arrive after the first resume.
				mQsyncService.showNotification(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mQsyncService = null;
		}
	};
	
	/**
	 * The no-argument Handler attaches to the looper of the thread that builds the activity, which
	 * is the main thread. Listener callbacks from any thread therefore touch views only here.
	 */
	private Handler mUpdateTotalHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// UI
			if( mTextViewTotal != null )
			{
				// Reads the count again at handling time instead of using the listener's
				// arguments. For example, the total-task string, then the comma string, then "12"
				// gives the label text.
				String txt = new StringBuilder( getString(R.string.str_total_task) ).append(getString(R.string.comma)).append( CommonResource.getAutoPhotoUploadTotalCount()).toString();
				mTextViewTotal.setText(txt);
			}
			
			// Action bar.
			// Need do this always.
			ActivityCompat.invalidateOptionsMenu(QsyncStatusActivity.this);
		}
	};
	
	private boolean mStopUpdateProgress = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.hd_layout_qsync_status);
		
		// The list, total label and action bar are looked up once here; the adapter itself is
		// created in onResume.
		mListView = (ListView)findViewById(R.id.listView_commonlist);
		if(mListView!=null)
			mListView.setFastScrollEnabled(true);
		
		mTextViewTotal = (TextView)findViewById(R.id.textView_Total);
		
		// The custom back button and action button are wired directly, so the layout must contain
		// both ids or this throws.
		findViewById(R.id.backButton).setOnClickListener(backEvent);
		findViewById(R.id.actionMenuButton).setOnClickListener(actionMenuEvent);
		
		// Binding is asynchronous, so mQsyncService is normally still null when onResume first
		// runs.
		boolean bindSuccess = doBindService();
		DebugLog.log("bindSuccess: "+bindSuccess);

        if( mActionBar != null )
        {
	        mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.str_auto_upload_status);
        }

	}
	
	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy releases the application-context binding that would
		// otherwise outlive this activity.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Unregisters the listener and stops the adapter's updates, so neither refreshes views
		// while paused; onResume starts both again.
		stopUpdateProgress();
		if( mAdapter != null )
		{
			mAdapter.stopUpdateProgress();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mListView!=null){
	        // A new adapter is built on every resume from the current upload list, replacing the
	        // one stopped in onPause.
	        mAdapter = new QsyncTransferListItemAdapter(this, QsyncService.getUploadList(), 1);
	        if( mAdapter != null )
	        {
				mAdapter.startUpdateProgress();
	        	mListView.setAdapter(mAdapter);
	        	mListView.setOnItemSelectedListener(serverListOnItemSelected);
	        	mListView.setItemsCanFocus(true);
	        }
		}
		// Registers the listener and posts one message right away, so the label is filled before
		// any upload event arrives.
		startUpdateProgress();
		
		if (mQsyncService != null) {
			mQsyncService.showNotification(false);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		getMenuInflater().inflate(R.menu.activity_qsync_status_actions, menu);
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		String autoPhotoUploadTotalCount = CommonResource.getAutoPhotoUploadTotalCount();
		boolean autoPhotoUploadTotalCountIsAvailable = false;
		// The count is a string, so only null or exactly "0" hides the items. For example, "0"
		// hides every item and "5" shows them all.
		if (autoPhotoUploadTotalCount != null && !"0".equals(autoPhotoUploadTotalCount)) {
			autoPhotoUploadTotalCountIsAvailable = true;
		}
		
		// All items share one visibility flag; no single action is shown or hidden on its own.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setVisible(autoPhotoUploadTotalCountIsAvailable);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = true;
    	
    	switch(item.getItemId())
    	{
    		case R.id.action_start_all_incomplete:
    		{
    			// When the network is available, the connective type equals 3 and the wifi_only
    			// preference is 1, the force-3G confirmation appears. Every other case gets the
    			// plain start-all dialog.
    			if( NetworkCheck.networkIsAvailable(this) && NetworkCheck.getConnectiveType() == 3 )
        		{
    				SharedPreferences prefs = getSharedPreferences("qfile_preferences", MODE_PRIVATE);
    	        	boolean useWifiOnly = (prefs.getInt("wifi_only", 0)==1) ? true : false;
    	        	
    	        	if(useWifiOnly)
    	        		this.showStartAllForce3GConfirm();
    	        	else
    	        		this.showStartAllConfirmDB();
        		}
    			else
    				this.showStartAllConfirmDB();
				
				break;
    		}
    		case R.id.action_overwrite_all_skipped:
    			this.showOverwriteAllSkippedConfirmDB();
    			break;
    		case R.id.action_stop_all:
    			this.showStopAllConfirmDB();
    			break;
    		case R.id.action_remove_all:
    			this.showRemoveAllConfirmDB();
    			break;
    		case R.id.action_remove_completed:
    			this.showRemoveCompleteConfirmDB();
    			break;
			case R.id.action_scan_and_upload_new_photo_now:
				showRescanConfirmDB();
				break;
    		default:
    			// Ids not handled here, such as the home-as-up item enabled in onCreate, fall
    			// through to the superclass result.
    			result = super.onOptionsItemSelected(item);
    			break;
    	}
    	return result;
    }
	
	private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener = new OnAutoPhotoUploadListener()
	{
		// The counts are ignored; the message only triggers a re-read inside the handler.
		public void onAutoPhotoUpload( int nTotal, int nCompleted, int nIncomplete )
		{	
			mUpdateTotalHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Public and paired with stopUpdateProgress. The same listener instance is passed with true
	 * here and with false there.
	 */
	public void startUpdateProgress()
	{
		CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener,true);
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	public void stopUpdateProgress()
	{	
		CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener,false);
	}
	
	/**
	 * Each confirm dialog follows this pattern. OK starts a new thread for the static QsyncService
	 * call, so the work runs off the main thread. The try only covers creating and starting the
	 * thread, not failures inside run. Cancel only closes the dialog.
	 */
	protected void showStartAllConfirmDB(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
			        	public void run() {
			        		QsyncService.startAllIncompleteTasks();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		startalldialog.show();
	}
	
	/**
	 * Same as showStartAllConfirmDB, but with the 3G message and startAllIncompleteTasksForce3G.
	 * It is chosen only by the network and preference check in onOptionsItemSelected and
	 * showActionMenu.
	 */
	protected void showStartAllForce3GConfirm(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
	    				
			        	public void run() {
			        		QsyncService.startAllIncompleteTasksForce3G();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		startalldialog.show();
	}
	
	/**
	 * Runs startAllOverwriteSkippedTasks on a background thread after confirmation.
	 */
	protected void showOverwriteAllSkippedConfirmDB(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
		startalldialog.setTitle(R.string.str_overwrite_all_skipped);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
			        	public void run() {
			        		QsyncService.startAllOverwriteSkippedTasks();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		startalldialog.show();
	}
	
	/**
	 * Runs stopAllTasks on a background thread after confirmation.
	 */
	protected void showStopAllConfirmDB(){
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
			        	public void run() {
			        		QsyncService.stopAllTasks();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		StopAlldialog.show();
	}
	
	/**
	 * Runs removeAllTasks on a background thread after confirmation.
	 */
	protected void showRemoveAllConfirmDB(){
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
	    				
			        	public void run() {
			        		QsyncService.removeAllTasks();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		RemoveAlldialog.show();
	}
	
	/**
	 * Runs removeAllCompletedTasks on a background thread after confirmation.
	 */
	protected void showRemoveCompleteConfirmDB(){
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
	    		{
	    			Thread updateDataToDBThread = new Thread (new Runnable() {
			        	public void run() {
			        		QsyncService.removeAllCompletedTasks();
			        	}
	    			});
	    			updateDataToDBThread.start();
		    	}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		RemoveCompletedialog.show();
	}

	/**
	 * Instead of a static QsyncService call, OK restarts the service through stopService and then
	 * startService on a background thread.
	 */
	protected void showRescanConfirmDB() {
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
		RemoveCompletedialog.setTitle(R.string.str_scan_and_upload_new_photo_now);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_scan_and_upload_new_photo_now);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					Thread upgradeThread = new Thread (new Runnable() {
						public void run() {
							Intent qsyncServiceIntent = new Intent(QsyncStatusActivity.this, QsyncService.class);
							// While this activity still holds its BIND_AUTO_CREATE binding,
							// stopService does not destroy the service. The following startService
							// then delivers a new start command.
							stopService(qsyncServiceIntent);
							startService(qsyncServiceIntent);
						}
					});
					upgradeThread.start();
				}
				catch(Exception e)
				{
					DebugLog.log(e);
				}
			}
		});
		RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		RemoveCompletedialog.show();
	}
	
	// --------------------- Action menu start ------------------//
	private static final int START_ALL_INCOMPLETE = 0;
	/**
	 * These values are positions in the items array built in showActionMenu. Reordering either one
	 * without the other runs the wrong action.
	 */
	private static final int OVERWRITE_ALL_SKIPPED = 1;
	private static final int STOP_ALL = 2;
	private static final int REMOVE_ALL = 3;
	private static final int REMOVE_COMPLETED = 4;
	private static final int SCAN_AND_UPLOAD_NEW_PHOTO_NOW = 5;
	
	private OnClickListener backEvent=new OnClickListener(){
		@Override
		public void onClick(View view) {
			try
			{
				// Routes the button through the normal back-key handling with a null event. If
				// that throws NullPointerException, the activity simply finishes.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}catch(NullPointerException e){
				finish();
			}
		}
	};

	private OnClickListener actionMenuEvent=new OnClickListener(){
		public void onClick(View v) {
			try
			{
				showActionMenu();
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				// Any failure while building the chooser is logged and closes the activity.
				finish();
			}
		}
	};

	private void showActionMenu()
	{
		// Off the main thread this method does nothing, without posting or reporting anything.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			
			CharSequence[] items = {
					getResources().getString(R.string.str_start_all_incomplete),
					getResources().getString(R.string.str_overwrite_all_skipped),
					getResources().getString(R.string.str_stop_all),
					getResources().getString(R.string.str_remove_all),
					getResources().getString(R.string.str_remove_completed),
					getResources().getString(R.string.str_scan_and_upload_new_photo_now)				
				};

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int item) {
						// The chooser is dismissed before the chosen confirm dialog opens, so the
						// two dialogs never stack.
						dialogInterface.dismiss();
						
						switch ( item ) {
						   case START_ALL_INCOMPLETE:
							   // Repeats the same network and preference check as
							   // onOptionsItemSelected, so both entry points pick the same
							   // start-all dialog.
							   if( NetworkCheck.networkIsAvailable(QsyncStatusActivity.this) && NetworkCheck.getConnectiveType() == 3 )
					        	{
				    				SharedPreferences prefs = getSharedPreferences("qfile_preferences", MODE_PRIVATE);
				    	        	boolean useWifiOnly = (prefs.getInt("wifi_only", 0)==1) ? true : false;

				    	        	if(useWifiOnly)
				    	        		showStartAllForce3GConfirm();
				    	        	else
				    	        		showStartAllConfirmDB();
					        	}
				    			else
				    				showStartAllConfirmDB();
							   break;
						   case OVERWRITE_ALL_SKIPPED:
							   showOverwriteAllSkippedConfirmDB();
							   break;
						   case STOP_ALL:
							   showStopAllConfirmDB();
							   break;
						   case REMOVE_ALL:
							   showRemoveAllConfirmDB();
							   break;
						   case REMOVE_COMPLETED:
							   showRemoveCompleteConfirmDB();
							   break;
						   case SCAN_AND_UPLOAD_NEW_PHOTO_NOW:
							   showRescanConfirmDB();
							   break;
						}
					}
			  	});

			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();
		}
	}
	
	/**
	 * Works together with setItemsCanFocus(true) from onResume to keep one focusable row.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The row that had focus is made unfocusable, and the newly selected row becomes
			// focusable and takes focus.
			if( parent.getFocusedChild() != null )
				parent.getFocusedChild().setFocusable( false );
			if( view != null )
			{		
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
