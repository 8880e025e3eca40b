/*
 * Shows a summary screen with four rows: upload, download, auto photo upload and background tasks,
 * each with an incomplete count and either a transfer rate or a running count. onResume reads the
 * download and upload services (starting any that are missing) and posts a delayed refresh-all
 * message. Handling that message registers listeners on the services, the auto photo upload source
 * and the background task manager. Their callbacks post per-row refresh messages to a handler that
 * updates the views. onPause removes the listeners and clears pending messages, and tapping a row
 * opens that row's detail screen.
 */
package com.zendavel.qfilehd.activity.transferstatus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTask;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qfilehd.common.component.SummaryInfo;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

public class TransferStatusSummary extends CommonActionBarActivity {
	/**
	 * One incomplete-count view per row; init looks each up inside its row, because the included
	 * rows share the same child view IDs.
	 */
	private TextView mTextViewIncompleteCount_Upload;
	private TextView mTextViewIncompleteCount_Download;
	private TextView mTextViewIncompleteCount_AutoPhotoUpload;

	private TextView mTextViewTransferRate_Upload;
	private TextView mTextViewTransferRate_Download;
	private TextView mTextViewTransferRate_AutoPhotoUpload;

	private TextView mTextViewIncompleteCount_BackgroundTask;
	private TextView mTextViewRunningCount_BackgroundTask;

	/**
	 * Row containers from init; each is the click target that opens its detail activity.
	 */
	private View mRelativeLayoutSummaryInfo_Upload;
	private View mRelativeLayoutSummaryInfo_Download;
	private View mRelativeLayoutSummaryInfo_AutoPhotoUpload;
	private View mRelativeLayoutSummaryInfo_BackgroundTask;

	/**
	 * Read again on every resume in startProcessSummaryInfo, and null if the service was not
	 * running at that moment.
	 */
	private DownloadService mDownloadService = null;
	private UploadService mUploadService = null;
	private BackgroundTaskManager mBackgroundTaskManager;
	private Thread mProcessSummaryInfoThread = null;

	/**
	 * The what codes of summaryInfoHandler; each code except MSG_REFRESH_ALL refreshes one row.
	 */
	private static final int MSG_REFRESH_ALL = 0;
	private static final int MSG_REFRESH_DOWNLOAD = 1;
	private static final int MSG_REFRESH_UPLOAD = 2;
	private static final int MSG_REFRESH_AUTO_PHOTO_UPLOAD = 3;
	private static final int MSG_REFRESH_BACKGROUND_TASK = 4;
	
	/**
	 * Set true on resume and false on pause.
	 */
	private boolean mTransferStatusSummaryPageOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_layout_summary_info);
		init();
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.str_background_task);
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.log("onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTransferStatusSummaryPageOn = false;
		DebugLog.log("Pause");
		// Unregisters every listener and drops queued refreshes, so no row is updated while the
		// screen is paused.
		startProcessSummaryInfo(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTransferStatusSummaryPageOn = true;
		DebugLog.log("onResume");
		// Registration happens later, when the delayed MSG_REFRESH_ALL is handled, not here.
		startProcessSummaryInfo(true);
	}

	/**
	 * Transfer callbacks can arrive in bursts. Posting only when no refresh of this kind is queued
	 * merges them, so ten callbacks within 100 ms lead to one refresh, 250 ms after the first. The
	 * arguments are ignored, and the values are read again from the service.
	 */
	private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
		@Override
		public void onDownloadTransfer(int incompleteCount, float transferRate) {
			DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
			if(!summaryInfoHandler.hasMessages(MSG_REFRESH_DOWNLOAD)){
				summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_DOWNLOAD, 250);
			}
		}
	};

	/**
	 * Merges upload callbacks the same way as the download listener, into one refresh per 250 ms
	 * window.
	 */
	private UploadService.OnUploadTransferListener mOnUploadTransferListener = new UploadService.OnUploadTransferListener() {
		@Override
		public void onUploadTransfer(int incompleteCount, float transferRate) {
			DebugLog.log("TransferStatusSummary: onUploadTransfer");
			if(!summaryInfoHandler.hasMessages(MSG_REFRESH_UPLOAD)){
				summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_UPLOAD, 250);
			}
		}
	};
	
	/**
	 * Merges auto photo upload callbacks into one refresh per 250 ms window.
	 */
	private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener = new OnAutoPhotoUploadTransferListener() {
		@Override
		public void onAutoPhotoUploadTransfer(int Incomplete, float transferRate) {
			DebugLog.log("TransferStatusSummary: onAutoPhotoUploadTransfer");
			if(!summaryInfoHandler.hasMessages(MSG_REFRESH_AUTO_PHOTO_UPLOAD)){
				summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_AUTO_PHOTO_UPLOAD, 250);
			}
		}
	};

	/**
	 * Posts at once with no check for a pending message. Duplicates are cleared by the
	 * removeMessages call at the end of handleMessage.
	 */
	private StatusUpdateListener mStatusUpdateListener = new StatusUpdateListener() {
		@Override
		public void onUpdate(BackgroundTask task) {
			DebugLog.log("TransferStatusSummary: onBackgroundTaskStateChanged");
			summaryInfoHandler.sendEmptyMessage(MSG_REFRESH_BACKGROUND_TASK);
		}
	};

	/**
	 * Highlights a touched view on ACTION_DOWN and restores white on ACTION_UP or ACTION_MOVE.
	 * Returning false leaves the event unconsumed, so click listeners still receive it.
	 */
	private View.OnTouchListener layoutTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			DebugLog.log("v: "+v);
			DebugLog.log("event: "+event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.rgb(12, 127, 171));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				v.setBackgroundColor(Color.rgb(255, 255, 255));
				break;
			}
			return false;
		}
	};

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that creates
	 * the activity, the main thread. Messages are therefore handled where views can be changed.
	 */
	private Handler summaryInfoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ALL:
				// Listeners are attached here, 500 ms after resume, rather than in onResume. All
				// four rows are then redrawn so they show current values before the first callback
				// arrives.
				registerProcessListener(true);
				refreshDownloadStatus();
				refreshUploadStatus();
				refreshAutoPhotoUploadStatus();
				refreshBackgroundTaskStatus();
				break;
			case MSG_REFRESH_DOWNLOAD:
				refreshDownloadStatus();
				break;
			case MSG_REFRESH_UPLOAD:
				refreshUploadStatus();
				break;
			case MSG_REFRESH_AUTO_PHOTO_UPLOAD:
				refreshAutoPhotoUploadStatus();
				break;
			case MSG_REFRESH_BACKGROUND_TASK:
				refreshBackgroundTaskStatus();
				break;
			default:
				break;
			}
			// Drops any queued copies of the message just handled. For example, three
			// MSG_REFRESH_BACKGROUND_TASK posts waiting behind this one cause only one redraw.
			this.removeMessages(msg.what);
		}
	};

	/**
	 * Finds each row and its text views, sets the rates to "0KB/s" and wires the click handlers.
	 * If any step throws, the exception is logged and the rest of the setup is skipped.
	 */
	private void init(){
		try {
			mBackgroundTaskManager = BackgroundTaskManager.getInstance();

			mRelativeLayoutSummaryInfo_Upload = findViewById(R.id.include_summary_info_upload);
			if(mRelativeLayoutSummaryInfo_Upload != null ){
				mTextViewIncompleteCount_Upload = (TextView)mRelativeLayoutSummaryInfo_Upload.findViewById(R.id.textView_IncompleteCount);
				mTextViewTransferRate_Upload = (TextView)mRelativeLayoutSummaryInfo_Upload.findViewById(R.id.textView_TransferRate);

				if(mTextViewTransferRate_Upload != null){
					mTextViewTransferRate_Upload.setText("0KB/s");
				}	
				// Opens the upload detail screen with the selected server. FLAG_ACTIVITY_CLEAR_TOP
				// reuses an existing instance on the back stack and closes the activities above
				// it.
				mRelativeLayoutSummaryInfo_Upload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TransferStatusSummary.this, UploadCenter.class);
						intent.putExtra("server", SelServer);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			}

			mRelativeLayoutSummaryInfo_Download = findViewById(R.id.include_summary_info_download);
			if(mRelativeLayoutSummaryInfo_Download != null){
				mTextViewIncompleteCount_Download = (TextView)mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_IncompleteCount);
				mTextViewTransferRate_Download = (TextView)mRelativeLayoutSummaryInfo_Download.findViewById(R.id.textView_TransferRate);
				if(mTextViewTransferRate_Download != null){
					mTextViewTransferRate_Download.setText("0KB/s");
				}
				// Opens the download detail screen, passing the server and clearing the back stack
				// above any existing instance.
				mRelativeLayoutSummaryInfo_Download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TransferStatusSummary.this, DownloadCenter.class);
				   		intent.putExtra("server", SelServer);
				   		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   		startActivity(intent);
					}
				});
			}
			mRelativeLayoutSummaryInfo_AutoPhotoUpload = findViewById(R.id.include_summary_info_auto_photo_upload);
			if(mRelativeLayoutSummaryInfo_AutoPhotoUpload != null){
				mTextViewIncompleteCount_AutoPhotoUpload = (TextView)mRelativeLayoutSummaryInfo_AutoPhotoUpload.findViewById(R.id.textView_IncompleteCount);
				mTextViewTransferRate_AutoPhotoUpload = (TextView)mRelativeLayoutSummaryInfo_AutoPhotoUpload.findViewById(R.id.textView_TransferRate);
				if(mTextViewTransferRate_AutoPhotoUpload != null){
					mTextViewTransferRate_AutoPhotoUpload.setText("0KB/s");
				}
				// Opens the auto photo upload status screen with the same extra and flag as the
				// other rows.
				mRelativeLayoutSummaryInfo_AutoPhotoUpload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TransferStatusSummary.this, QsyncStatusActivity.class);
				   		intent.putExtra("server", SelServer);
				   		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   		startActivity(intent);
					}
				});					
			}	
			
			mRelativeLayoutSummaryInfo_BackgroundTask = findViewById(R.id.include_summary_info_background_task);
			if(mRelativeLayoutSummaryInfo_BackgroundTask != null){
				mTextViewIncompleteCount_BackgroundTask = (TextView)mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(R.id.textView_IncompleteCount);
				if(mTextViewIncompleteCount_BackgroundTask != null){
					// The task manager is available right away, so this row shows real counts
					// before the first refresh. The other rows keep their layout defaults until
					// then.
					mTextViewIncompleteCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getIncompleteTaskCount()));
				}

				mTextViewRunningCount_BackgroundTask = (TextView)mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(R.id.textView_RunningCount);
				if(mTextViewRunningCount_BackgroundTask != null){
					mTextViewRunningCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getRunningTaskCount()));
				}
				// Opens the background task list with the same extra and flag as the other rows.
				mRelativeLayoutSummaryInfo_BackgroundTask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TransferStatusSummary.this, BackgroundTaskListActivity.class);
						intent.putExtra("server", SelServer);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					}
				});			
			}
			findViewById(R.id.backButton).setOnClickListener(backEvent);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * With true, reads the service references, asks CommonResource to start any service that is
	 * missing, and schedules MSG_REFRESH_ALL. With false, unregisters the listeners and removes
	 * all five message kinds.
	 */
	private void startProcessSummaryInfo(boolean start){
		if(start){
			mDownloadService = CommonResource.getDownloadService();
			if(mDownloadService == null){
				// The field stays null for this resume, so the download row is neither registered
				// nor refreshed until a later resume finds the service.
				CommonResource.startDownloadService(this);
			}
			mUploadService = CommonResource.getUploadService();
			if(mUploadService == null){
				CommonResource.startUploadService(this);
			}
			summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL, 500);
		}else{
			// Listeners are removed before the queue is cleared, so callbacks can no longer add
			// refresh messages to it.
			registerProcessListener(false);
			int[] msgIds = {
					MSG_REFRESH_ALL,
					MSG_REFRESH_DOWNLOAD,
					MSG_REFRESH_UPLOAD,
					MSG_REFRESH_AUTO_PHOTO_UPLOAD,
					MSG_REFRESH_BACKGROUND_TASK
			};
			for(int i=0; i<msgIds.length; i++){
				summaryInfoHandler.removeMessages(msgIds[i]);
			}
		}
	}

	/**
	 * Adds or removes the same four listeners, using the flag as the second argument of each
	 * setter. Status polling on the task manager is started or stopped together with its listener.
	 */
	private void registerProcessListener(boolean register){
		if(register){
			if(mDownloadService != null){
				mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
			}
			if(mUploadService != null){
				mUploadService.setOnUploadTransferListener(mOnUploadTransferListener, true);
			}		
			CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, true);
			if(mBackgroundTaskManager != null){
				mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, true);	
				mBackgroundTaskManager.startUpdateStatus();
			}
		}else{
			if(mDownloadService != null){
				mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
			}
			if(mUploadService != null){
				mUploadService.setOnUploadTransferListener(mOnUploadTransferListener, false);
			}
			CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, false);
			if(mBackgroundTaskManager != null){
				mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, false);
				mBackgroundTaskManager.stopUpdateStatus();
			}
		}
	}

	/**
	 * Does nothing if the service reference or its summary is null, and then keeps the last shown
	 * values.
	 */
	private void refreshDownloadStatus(){
		if(mDownloadService != null){
			SummaryInfo summaryInfo = mDownloadService.getDownloadStatusInfo();
			if(summaryInfo != null){
				mTextViewIncompleteCount_Download.setText(summaryInfo.getIncompleteCount());
				mTextViewTransferRate_Download.setText(summaryInfo.getTransferRate());
			}
		}
	}

	private void refreshUploadStatus(){
		if(mUploadService != null){
			SummaryInfo summaryInfo = mUploadService.getUploadStatusInfo();
			if(summaryInfo != null){
				mTextViewIncompleteCount_Upload.setText(summaryInfo.getIncompleteCount());
				mTextViewTransferRate_Upload.setText(summaryInfo.getTransferRate());
			}
		}
	}
	
	/**
	 * Picks the row text from the incomplete count string. A negative count shows the loading text
	 * and 0KB/s, zero shows 0KB/s, and a positive count shows the average speed. When Qsync is not
	 * ready, the count text is replaced, but the real count still decides the case.
	 */
	private void refreshAutoPhotoUploadStatus(){
		String IncompleteCount_String=CommonResource.getAutoPhotoUploadIncompleteCount();
		String message=IncompleteCount_String;
		int Incomplete;
		if (!QsyncService.isReady()) {
			// While Qsync is not ready, show the estimated media count with a loading hint
			message=Integer.valueOf(QsyncService.getFakedMediaTotalCount()).toString();
			message+=" ("+getString(R.string.loading)+")";
		}
		Incomplete=Integer.valueOf(IncompleteCount_String);
		if (Incomplete>=0) {
			mTextViewIncompleteCount_AutoPhotoUpload.setText(message);
			if (Incomplete == 0) {
				mTextViewTransferRate_AutoPhotoUpload.setText("0KB/s");
			}else{
				mTextViewTransferRate_AutoPhotoUpload.setText(CommonResource
						.getAutoPhotoUploadAverageSpeed());
			}
		}else{
			mTextViewIncompleteCount_AutoPhotoUpload.setText(R.string.loading);
			mTextViewTransferRate_AutoPhotoUpload.setText("0KB/s");
		}
	}

	/**
	 * Rereads both counts from the task manager and skips any view that init did not find.
	 */
	private void refreshBackgroundTaskStatus(){
		if(mBackgroundTaskManager != null){
			if(mTextViewIncompleteCount_BackgroundTask != null){
				mTextViewIncompleteCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getIncompleteTaskCount()));
			}
			if(mTextViewRunningCount_BackgroundTask != null){
				mTextViewRunningCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getRunningTaskCount()));
			}
		}
	}

	/**
	 * Sends a back key press with a null event. If that throws NullPointerException, the activity
	 * is finished directly instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				TransferStatusSummary.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}catch(NullPointerException npe){
				TransferStatusSummary.this.finish();
			}
		}
	};
}
