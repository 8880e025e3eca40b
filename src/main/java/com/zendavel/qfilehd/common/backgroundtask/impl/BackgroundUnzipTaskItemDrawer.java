/*
 * Renders an extract task as a BackgroundTaskListItem row and as a detail dialog. setContext and
 * setView must be called before draw. draw fills the row from the task's session, files, paths,
 * start time and state and returns it, or returns null when context, task or view is missing.
 * drawDetail inflates a new detail layout on every call, lists each file, shows the layout in a
 * cancelable dialog and returns null.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.uicomponent.BackgroundTaskListItem;

import java.util.ArrayList;

public class BackgroundUnzipTaskItemDrawer implements BackgroundTaskItemDrawer {

	private BackgroundUnzipTask mTask;
	private Context mContext;
	private BackgroundTaskListItem mView;
	/**
	 * Static, so all unzip drawers share one icon, loaded once from the first context passed to
	 * setContext.
	 */
	private static Drawable mDrawable;
	
	public BackgroundUnzipTaskItemDrawer(BackgroundUnzipTask task) {
		
		mTask = task;
	}
	
	public void setContext(Context context) {
		
		mContext = context;
		
		if( mDrawable == null ) {
			
			mDrawable = mContext.getResources().getDrawable(R.drawable.icon_unzip_task);
		}			
	}
	
	public void setView(View view) {
		
		// Throws if the view is not a BackgroundTaskListItem.
		mView = (BackgroundTaskListItem) view;
	}	
	
	@Override
	public View draw() {
		
		View view = null;
		
		if( mContext != null && mTask != null && mView != null ) {
			
			mView.setImage(mDrawable);
			mView.setData(mTask);
			mView.setNasName(mTask.getSession().getServer().getName());
			
			ArrayList<String> files = mTask.getFiles();
			if( files != null && files.size() > 0 ){
				
				// Built from the extract string, the file count and the items string with single
				// spaces, so five files give the extract text, 5, then the items text. An empty or
				// null list leaves the view's previous task type.
				String type = mContext.getResources().getString(R.string.str_extract) + " " 
						+ mTask.getFiles().size() + " "
						+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
				mView.setTaskType(type);
			}

			mView.setFrom(mTask.getFrom());
			mView.setTo(mTask.getTo());
			mView.showFrom(false);
			mView.showTo(false);
			
			mView.setTextStartTime(mTask.getStartTime());
			
			// Reset on every draw so a reused row shows progress only while this task is
			// processing.
			mView.showProgress(false);
			
			// Checked in this order: -1 gives loading, then processing shows the extracting text
			// with the percent, then the task's own hasCompleted decides between succeeded and
			// failed.
			if( mTask.getState().getStatus() == -1 ) {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.loading));
			} else if( mTask.getState().isProcessing() )  {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.str_extracting));
				mView.setProgress(mTask.getState().getPercent());					
				mView.showProgress(true);					
			} else if( mTask.hasCompleted() ) {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
			} else  {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
			}
			
			view = mView;
		}
		
		return view;
	}

	@Override
	public View drawDetail() {
		
		if( mContext != null && mTask != null ) {
			View detail = View.inflate(mContext, R.layout.widget_background_task_detail, null);
			
			if( detail != null ) {
				
				ImageView image = (ImageView) detail.findViewById(R.id.imageView_ListItem_Icon);
				TextView taskType = (TextView) detail.findViewById(R.id.textView_TaskType);
				TextView nasName = (TextView) detail.findViewById(R.id.textView_NASName);
				TextView time = (TextView) detail.findViewById(R.id.textView_StartTime);
				TextView srcTitle = (TextView) detail.findViewById(R.id.textView_SourceFolderTitle);
				TextView src = (TextView) detail.findViewById(R.id.textView_SourceFolder);
				TextView desTitle = (TextView) detail.findViewById(R.id.textView_DestinationFolderTitle);
				TextView des = (TextView) detail.findViewById(R.id.textView_DestinationFolder);
				
				LinearLayout filesLayout = (LinearLayout) detail.findViewById(R.id.linearLayout_DetailInfo);					
				
				image.setImageDrawable(mDrawable);
				
				// Requires a non-null file list, which the task has only when the builder's
				// setFileList was called.
				String type = mContext.getResources().getString( R.string.str_extract ) + " " 
						 	+ mTask.getFiles().size() + " "
						 	+ mContext.getResources().getString( R.string.str_items_with_parenthesis );
				taskType.setText(type);
				
				nasName.setText(mTask.getSession().getServer().getName());
				
				time.setText(mTask.getStartTime());
				
				src.setText(mTask.getFrom());
				
				des.setText(mTask.getTo());
				
				// Each file name becomes its own black TextView appended to the detail layout.
				for( String f : mTask.getFiles() ) {
					
					TextView text = new TextView(mContext);
					
					text.setTextColor(Color.BLACK);
					text.setText(f);				
					
					filesLayout.addView(text);
				}
				
				// The dialog can be dismissed by back or by touching outside it; the method still
				// returns null.
				Dialog alert = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
				alert.setContentView(detail);
	            alert.setCancelable(true);
	            alert.setCanceledOnTouchOutside(true);
	            alert.show();				
			}					
		}
		
		return null;
	}
}
