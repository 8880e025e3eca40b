/*
 * Shows the upload queue held by the shared upload service in a list, keeps a total-count label
 * and the options menu in step with upload progress, and offers bulk actions on the queue. On
 * resume a fresh list adapter is built over the service's upload list and a listener is registered
 * with CommonResource; each upload callback posts a message to a handler that rewrites the total
 * label and refreshes the menu, and onPause unregisters the listener again. Bulk actions come
 * either from the options menu or from the action-menu button's list dialog, and both lead to the
 * same confirmation dialogs. Each confirmed action calls the service on a new background thread.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import android.app.AlertDialog;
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
import com.zendavel.qfilehd.common.uicomponent.TransferListItemAdapter;
import com.zendavel.qfilehd.service.OnUploadListener;
import com.zendavel.qfilehd.service.UploadService;

public class UploadCenter extends CommonActionBarActivity
{
	private ListView mListView = null;
	private TransferListItemAdapter mAdapter = null;
	/**
	 * Fetched in onCreate and fetched again in onResume if still null; every dialog action checks
	 * it for null before calling it.
	 */
	private UploadService mUploadService = null;
	/**
	 * Label rewritten by mUpdateTotalHandler with the total upload count each time an update
	 * message is handled.
	 */
	private TextView mTextViewTotal = null;
	

	/**
	 * Routes the back button through the activity's back-key handling with a null event; if that
	 * path throws a NullPointerException, the activity is simply finished instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			try{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}catch(NullPointerException e){
				finish();
			}
		}
	};
	
	/**
	 * Opens the list-dialog form of the bulk actions; any exception while building it is logged
	 * and the activity is closed.
	 */
	private View.OnClickListener actionMenuEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			try
			{
				showActionMenu();
			}
			catch (Exception e)
			{
				DebugLog.log(e);
				finish();
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hd_activity_upload_center);
		
		mListView=(ListView) findViewById(R.id.listView_commonlist);
		
		// Can be left null here, in which case onResume tries to fetch it again before building
		// the list.
		mUploadService=CommonResource.getUploadService();
		
		mTextViewTotal=(TextView) findViewById(R.id.textView_Total);
		
		mListView.setFastScrollEnabled(true);
		
		findViewById(R.id.backButton).setOnClickListener(backEvent);
		findViewById(R.id.actionMenuButton).setOnClickListener(actionMenuEvent);
		
		// mActionBar comes from the base class and is guarded because it may be null.
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.upload_center);
		}
	}
	
	@Override
	protected void onPause()
	{
		// Progress updates are stopped on both the adapter and the upload listener, so neither the
		// list nor the total label is refreshed while the activity is paused.
		if ( mAdapter != null )
			mAdapter.stopUpdateProgress();
	
		
		stopUpdateProgress();
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if(mUploadService == null )
		{
			DebugLog.log("mUploadService == null");
			mUploadService = CommonResource.getUploadService();
		}

		if(mUploadService!=null)
		{
			if(mListView != null){
				// A new adapter is built on every resume, so the list is rebuilt from whatever
				// upload list the service holds at that moment.
				mAdapter = new TransferListItemAdapter(this,mUploadService.getUploadList(),1,SelServer);
				
				if(mAdapter!=null)
				{
					// The adapter refreshes progress only while the service reports that it is
					// working; otherwise its updates are stopped.
					if (mUploadService.isWorking() )
						mAdapter.startUpdateProgress();
					else
						mAdapter.stopUpdateProgress();
					
					//add listener
					mListView.setOnItemSelectedListener(serverListOnItemSelected);
					// Lets rows hold focus, which serverListOnItemSelected depends on when it
					// moves focus to the selected row.
					mListView.setItemsCanFocus(true);
					//set adapter
					mListView.setAdapter(mAdapter);
					//set modify item
					if(mUploadService != null){
						if(mUploadService.getUploadList().size()>0){
							mListView.setSelection(1);
						}
					}
				}
				mListView.setFastScrollEnabled(true);
			}
		}
		
		// Registers the upload listener and sends one message right away, so the total label is
		// filled before any upload callback arrives.
		startUpdateProgress();
			
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_upload_center_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Every menu item is shown or hidden together: a count of "5" shows them all, while "0" or
		// a null count hides them all. The handler's menu invalidation makes this run again
		// whenever the count changes.
		String count = CommonResource.getUploadTotalCount();
		
		boolean visible = (count != null) && !("0".equals(count));
		
		for (int i=0; i<menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		switch (item.getItemId())
		{
			case R.id.action_start_all_incomplete:
				// The force-3G confirmation is shown only when the network is available, the
				// connection type is 3 and the wifi_only preference is 1. Every other case gets
				// the normal start-all confirmation; for example, wifi_only 0 on type 3 gives the
				// normal dialog.
				if(NetworkCheck.networkIsAvailable(UploadCenter.this) && NetworkCheck.getConnectiveType() == 3)
				{
					SharedPreferences settings = getSharedPreferences( "qfile_preferences", MODE_PRIVATE );
					if (settings.getInt("wifi_only", 0) == 1)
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
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}

	/**
	 * Only OK does anything: it starts all incomplete tasks on a new thread, so the service call
	 * stays off the UI thread. Cancel just closes the dialog.
	 */
	protected void showStartAllConfirmDB()
	{
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);

		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.startAllIncompletedTasks();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{	
			}
		});

		startalldialog.show();
	}
	
	/**
	 * Same flow as showStartAllConfirmDB, but OK calls the service's force-3G start; this dialog
	 * is reached only when the wifi_only preference is set.
	 */
	protected void showStartAllForce3GConfirm()
	{
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);

		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);
		startalldialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.startAllIncompletedTasksForce3G();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{	
			}
		});

		startalldialog.show();
	}
	
	/**
	 * OK makes the service overwrite all skipped tasks on a background thread.
	 */
	protected void showOverwriteAllSkippedConfirmDB()
	{
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);

		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		overwriteAlldialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.startAllOverwriteSkippedTasks();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{	
			}
		});

		overwriteAlldialog.show();
	}
	
	/**
	 * OK stops all tasks through the service on a background thread.
	 */
	protected void showStopAllConfirmDB()
	{
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);

		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		StopAlldialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.stopAllTasks();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{	
			}
		});

		StopAlldialog.show();
	}
	
	/**
	 * OK removes every task from the service's queue on a background thread.
	 */
	protected void showRemoveAllConfirmDB()
	{
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);

		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		RemoveAlldialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.removeAllTasks();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{	
			}
		});

		RemoveAlldialog.show();
	}

	/**
	 * OK removes only the completed tasks, on a background thread.
	 */
	protected void showRemoveCompleteConfirmDB()
	{
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);

		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mUploadService != null)
								mUploadService.removeAllCompletedTasks();
						}
					}).start();
				}catch(Exception e){
					DebugLog.log(e);
				}
		    }
		});

		RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{	
			}
		});

		RemoveCompletedialog.show();
	}
	
	private void showActionMenu()
	{
		// The dialog is built only on the main thread; called from any other thread, this method
		// does nothing.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
		// The order of this array fixes the indexes used by the switch below: 0 start all, 1
		// overwrite skipped, 2 stop all, 3 remove all, 4 remove completed.
		CharSequence[] choices = {
				getResources().getString(R.string.str_start_all_incomplete),
				getResources().getString(R.string.str_overwrite_all_skipped),
				getResources().getString(R.string.str_stop_all),
				getResources().getString(R.string.str_remove_all),
				getResources().getString(R.string.str_remove_completed)
				};

		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setItems(choices, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int item)
			{
				dialogInterface.dismiss();
				switch (item)
				{
					case 0:
						// Same routing as the start-all item in onOptionsItemSelected, so both
						// entry points pick the same confirmation dialog.
						if(NetworkCheck.networkIsAvailable(UploadCenter.this) && NetworkCheck.getConnectiveType() == 3)
						{
							SharedPreferences settings = getSharedPreferences( "qfile_preferences", MODE_PRIVATE );
							if (settings.getInt("wifi_only", 0) == 1)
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
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * which is the main thread. Every message, whatever its what value, builds the label as
	 * total-task text, then comma text, then the count. It then invalidates the options menu so
	 * that onPrepareOptionsMenu re-evaluates item visibility.
	 */
	private Handler mUpdateTotalHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ( mTextViewTotal != null )
			{
				String totalInfo = new StringBuilder(getString(R.string.str_total_task)).append(getString(R.string.comma)).append(CommonResource.getUploadTotalCount()).toString();
				mTextViewTotal.setText(totalInfo);
			}
			
			ActivityCompat.invalidateOptionsMenu(UploadCenter.this);
		}
	};

	private boolean mStopUpdateProgress = false;
	/**
	 * Ignores the counts it receives and only posts an empty message 0; the handler reads the
	 * total from CommonResource itself.
	 */
	private OnUploadListener mOnUploadListener = new OnUploadListener()
	{
		@Override
		public void onUpload(int totalCount, int completeCount, int failCount, int iInComplete)
		{
			mUpdateTotalHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Paired with stopUpdateProgress: this call passes true to CommonResource.setOnUploadListener
	 * and is made from onResume, while stopUpdateProgress passes false and is made from onPause.
	 */
	public void startUpdateProgress()
	{
		CommonResource.setOnUploadListener(mOnUploadListener, true);
		
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	public void stopUpdateProgress()
	{
		CommonResource.setOnUploadListener(mOnUploadListener, false);
	}
	
	/**
	 * Moves focus along with the selection: the previously focused child is made non-focusable,
	 * and the selected row becomes focusable and requests focus.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			DebugLog.log("serverListOnItemSelected - view tag: " + view.getTag() + " position: " + position);
			
			if(parent.getFocusedChild() != null)
				parent.getFocusedChild().setFocusable(false);
			
			if(view != null)
			{
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
