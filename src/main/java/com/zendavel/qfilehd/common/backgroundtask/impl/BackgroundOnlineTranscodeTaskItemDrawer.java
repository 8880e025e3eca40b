/*
 * Fills a TranscodeTaskListItem with a transcode task's username, host and resolution. setContext
 * and setView must come first, or draw returns null.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import android.content.Context;
import android.view.View;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.uicomponent.TranscodeTaskListItem;

public class BackgroundOnlineTranscodeTaskItemDrawer implements BackgroundTaskItemDrawer {

	private BackgroundOnlineTranscodeTask mTask;
	private Context mContext;
	private TranscodeTaskListItem mView;
	
	public BackgroundOnlineTranscodeTaskItemDrawer(BackgroundOnlineTranscodeTask task) {
		
		mTask = task;
	}
	
	public void setContext(Context context) {
		
		mContext = context;
	}
	
	/**
	 * The cast throws if the view is not a TranscodeTaskListItem.
	 */
	public void setView(View view) {
		
		mView = (TranscodeTaskListItem) view;
	}	
	
	@Override
	public View draw() {
		
		View view = null;
		
		if( mContext != null 
				&& mTask != null 
				&& mView != null ) {
			
			mView.setData(mTask);
			
			mView.setUsername(mTask.getUsername());
			mView.setHost(mTask.getHost());
			mView.setResolution(mTask.getResolution());
			
			
			view = mView;
		}
		
		return view;
	}

	/**
	 * No detail view exists for this task type; callers always get null.
	 */
	@Override
	public View drawDetail() {
		
		return null;
	}
}
