/*
 * Renders a move task as a row in the background-task list and as a detail dialog. The owner must
 * call setContext and setView before draw. draw fills the given BackgroundTaskListItem from the
 * task's session, files, paths, start time and current state and returns it, or returns null when
 * context, task or view is missing. drawDetail builds a fresh layout on each call, shows it in a
 * cancelable dialog and returns null, so the dialog is a side effect rather than a returned view.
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

public class BackgroundMoveTaskItemDrawer implements BackgroundTaskItemDrawer {

	private BackgroundMoveTask mTask;
	private Context mContext;
	private BackgroundTaskListItem mView;
	/**
	 * Static, so every move drawer shares one icon, loaded from the first context given to
	 * setContext.
	 */
	private static Drawable mDrawable;
	
	public BackgroundMoveTaskItemDrawer(BackgroundMoveTask task) {
		
		mTask = task;
	}
	
	public void setContext(Context context) {
		
		mContext = context;
		
		if( mDrawable == null ) {
			
			mDrawable = mContext.getResources().getDrawable(R.drawable.icon_move);
		}			
	}
	
	/**
	 * The view must be a BackgroundTaskListItem; any other view makes the cast throw.
	 */
	public void setView(View view) {
		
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
				
				// The label is the move string, the count and the items string, joined by spaces,
				// so three files give the move text, then 3, then the items text. With no files,
				// the view keeps whatever task type it already showed.
				String type = mContext.getResources().getString(R.string.move) + " " 
						+ mTask.getFiles().size() + " "
						+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
				mView.setTaskType(type);
			}

			mView.setFrom(mTask.getFrom());
			mView.setTo(mTask.getTo());
			// From and to are set but hidden in the list row; only the detail dialog shows them.
			mView.showFrom(false);
			mView.showTo(false);
			
			mView.setTextStartTime(mTask.getStartTime());
			
			// Hidden first so that a row reused for another task shows a progress bar only while
			// this task is processing.
			mView.showProgress(false);
			
			// The order decides the text: status -1 gives loading before isProcessing is asked,
			// and a state that is neither processing nor completed is shown as failed.
			if( mTask.getState().getStatus() == -1 ) {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.loading));
			} else if( mTask.getState().isProcessing() )  {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.str_moving));
				mView.setProgress(mTask.getState().getPercent());					
				mView.showProgress(true);					
			} else if( mTask.getState().hasCompleted() ) {
				
				mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
			} else {
				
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
				
				ArrayList<String> files = mTask.getFiles();
				if( files != null ) {
					String type = mContext.getResources().getString( R.string.move ) + " "
							 	+ files.size() + " " 
							 	+ mContext.getResources().getString( R.string.str_items_with_parenthesis );
					taskType.setText(type);
				}
				
				nasName.setText(mTask.getSession().getServer().getName());
				
				time.setText(mTask.getStartTime());
				
				src.setText(mTask.getFrom());
				
				des.setText(mTask.getTo());
				
				// A null file list is replaced by an empty one, so the loop adds no rows; each
				// file name becomes its own black TextView in the detail layout.
				for( String f : files != null ? files : new ArrayList<String>() ) {
					
					TextView text = new TextView(mContext);
					
					text.setTextColor(Color.BLACK);
					text.setText(f);				
					
					filesLayout.addView(text);
				}
				
				// The dialog can be dismissed by back or by touching outside it; the method
				// returns null whether or not it was shown.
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
