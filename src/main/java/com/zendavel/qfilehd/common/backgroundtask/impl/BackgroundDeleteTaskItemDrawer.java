/*
 * Renders a delete task as a list row and as a detail dialog, with the delete icon and label. The
 * row maps the status number to one of three texts (loading, succeeded or failed) and shows no
 * progress bar. The detail dialog hides the destination rows and lists each file as its own line.
 * setContext() must be called before either draw method, and setView() before draw().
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

public class BackgroundDeleteTaskItemDrawer implements BackgroundTaskItemDrawer {
	private BackgroundDeleteTask mTask;
	private Context mContext;
	private BackgroundTaskListItem mView;
	/**
	 * Static, so the icon is loaded once from the first context and shared by every delete drawer.
	 */
	private static Drawable mDrawable = null;
	
	public BackgroundDeleteTaskItemDrawer(BackgroundDeleteTask task) {
		mTask = task;
	}
	
	@Override
	public void setContext(Context context) {
		mContext = context;
		if (mDrawable == null) {
			mDrawable = mContext.getResources().getDrawable(R.drawable.icon_delete);
		}
	}

	@Override
	public void setView(View view) {
		// The view must be a BackgroundTaskListItem, or this cast throws ClassCastException.
		this.mView = (BackgroundTaskListItem)view;
	}

	@Override
	public View draw() {
		// Returns null until the context, task and view are all set.
		if (mContext != null && mTask != null && mView != null) {
			BackgroundTaskListItem view = mView;
			view.setImage(mDrawable);
			view.setData(mTask);
			
			String sourceNASName =	mTask.getSession().getServer().getName();
			view.setNasName(sourceNASName);
			
			ArrayList<String> files = mTask.getFiles();
			if (files != null && files.size() > 0) {
				// For example, two files give the delete string, then " 2 ", then the items
				// string. With no files, the view keeps its earlier task type text.
				String taskType = mContext.getResources().getString(R.string.delete) + " " + mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
				view.setTaskType(taskType);
			}
			
			view.setFrom(mTask.getFrom());
			view.setTo(mTask.getTo());
			view.showFrom(false);
			view.showTo(false);
			view.setTextStartTime(mTask.getStartTime());
			// The progress bar stays hidden for every delete status.
			view.showProgress(false);
			// A status of -1 shows loading and exactly 1 shows succeeded. Every other value shows
			// failed.
			if (mTask.getState().getStatus() == -1) {
				view.setTextStatus(mContext.getResources().getString(R.string.loading));
			}
			else if (mTask.getState().getStatus() == 1) {
				view.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
			}
			else {
				view.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
			}
			return view;
		}
		else {
			return null;
		}
	}

	@Override
	public View drawDetail() {
		if (mContext != null && mTask != null) {
			// A new layout is inflated on each call, so file rows never accumulate between calls.
			View view = View.inflate(mContext, R.layout.widget_background_task_detail, null);
			if (view != null) {
				ImageView itemImage = (ImageView) view.findViewById(R.id.imageView_ListItem_Icon);
				TextView textViewTaskType = (TextView) view.findViewById(R.id.textView_TaskType);
				TextView textViewNASName = (TextView) view.findViewById(R.id.textView_NASName);
				TextView textViewStartTime = (TextView) view.findViewById(R.id.textView_StartTime);
				TextView textViewSrcTitle = (TextView) view.findViewById(R.id.textView_SourceFolderTitle);
				TextView textViewSrc = (TextView) view.findViewById(R.id.textView_SourceFolder);
				TextView textViewDestTitle = (TextView) view.findViewById(R.id.textView_DestinationFolderTitle);
				TextView textViewDest = (TextView) view.findViewById(R.id.textView_DestinationFolder);
				LinearLayout linearLayoutDetailInfo = (LinearLayout) view.findViewById(R.id.linearLayout_DetailInfo);
	
				itemImage.setImageDrawable(mDrawable);
				// The file list is not checked here, so it must be non-null.
				textViewTaskType.setText(mContext.getResources().getString(R.string.delete) + " " + mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis));
				textViewNASName.setText(mTask.getSession().getServer().getName());
				textViewStartTime.setText(mTask.getStartTime());
				textViewSrc.setText(mTask.getFrom());

				// Hides the destination title and value, leaving only the source folder.
				textViewDestTitle.setVisibility(View.GONE);
				textViewDest.setVisibility(View.GONE);
				// Each file name becomes a black TextView appended to the detail section.
				for (String filename : mTask.getFiles()) {
					TextView textViewFilename = new TextView(mContext);
					textViewFilename.setTextColor(Color.BLACK);
					textViewFilename.setText(filename);
					linearLayoutDetailInfo.addView(textViewFilename);
				}
	
				// The dialog closes on back or on a touch outside. The method shows it directly
				// and returns null.
				final Dialog alert = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
				alert.setContentView(view);
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
		}
		return null;
	}
}
