/*
 * Runs one change to the video transcode queue off the UI thread and reports the result to the
 * owning activity. The constructor picks the operation and the file. doInBackground wraps the
 * single filename in a list, calls VideoTranscodeController and records success in mSuccess.
 * onPostExecute then runs on the UI thread: it shows a success or failure toast, sets the activity
 * result, and finishes the activity unless it is a NasFileListHD.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.VideoTranscodeController;

import java.util.ArrayList;

public class BackgroundVideoTranscodeTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Operation codes for the constructor; any other value does nothing in doInBackground and ends
	 * as a failure.
	 */
	public static final int ADD_TO_QUEUE = 3;
	public static final int REMOVE_FROM_QUEUE = 5;	

	/**
	 * Result codes passed to Activity.setResult. RESULT_FAILED shares the value 3 with
	 * ADD_TO_QUEUE, but the two are used in different places.
	 */
	public static final int RESULT_SUCCESS = 2;
	public static final int RESULT_FAILED = 3;
		
	private Activity mActivity = null;
	private Session mSession = null;
	
	private int mOperation = 0;
	private String mPath = "";
	private String mFilename = "";
	private boolean mSuccess = false;
	private int mResolution = 0; 
	
	private ProgressDialog mProgressDialog = null;
	
	public BackgroundVideoTranscodeTask(Activity activity, Session session, int operation, String path, String filename) {
		
		mActivity = activity;
		mSession = session;
		mOperation = operation;
		mPath = path;
		mFilename = filename;
	}
	
	/**
	 * Resolution is sent only by ADD_TO_QUEUE; the other constructor leaves it at 0.
	 */
	public BackgroundVideoTranscodeTask(Activity activity, Session session, int operation, String path, String filename, int resolution) {
		
		this(activity, session, operation, path, filename);
		
		mResolution = resolution;
	}	
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		if( mActivity == null || mActivity.isFinishing() ) {
			
			return;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		DebugLog.log("doInBackground called");
		
		ArrayList<String> fileList = new ArrayList<String>();
		
		NasDaemonTaskState result = new NasDaemonTaskState();
		
		switch( mOperation ) {
			
			case ADD_TO_QUEUE:
				
				fileList.add(mFilename);
				
				result = VideoTranscodeController.addToQueue(mSession, mPath, fileList, mResolution);
				
				mSuccess = result.isSuccess();
				
				break;
				
			case REMOVE_FROM_QUEUE:
				
				fileList.add(mFilename);
				
				result = VideoTranscodeController.deleteFromQueue(mSession, mPath, fileList);
				
				
				// The transcode is deleted only after the queue removal succeeds. mSuccess then
				// reflects the second call, or the first one if it failed.
				if( result.isSuccess() ) {
					
					result = VideoTranscodeController.deleteTranscode(mSession, mPath, fileList);
				}	
				
				mSuccess = result.isSuccess();
				
				break;
				
			default:
				
				break;
		}
		
		return null;		
	}
	
	@Override
    protected void onPostExecute(Void result) {
		
        super.onPostExecute(result);
        
        // Skips all UI work when the activity is gone or finishing, so no toast is shown and no
        // result is set.
        if( mActivity == null || mActivity.isFinishing() ) {
			
			return;
		}
        
        if( mSuccess ) {
        	
            Toast.makeText(mActivity, mActivity.getString(R.string.str_message_succeeded), Toast.LENGTH_SHORT).show();            
            mActivity.setResult(RESULT_SUCCESS);
            
            
        } else {
        	
        	Toast.makeText(mActivity, mActivity.getString(R.string.str_message_failed), Toast.LENGTH_SHORT).show();
        	mActivity.setResult(RESULT_FAILED);        	
        }
        
        if( !(mActivity instanceof NasFileListHD))
        {
        	mActivity.finish();
        }
    }	
}
