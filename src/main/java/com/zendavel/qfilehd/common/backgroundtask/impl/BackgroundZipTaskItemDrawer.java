/*
 * Renders a compression task for the background task list. setContext and setView must be called
 * before draw. draw fills a reused list item with icon, server name, item count, paths, start time
 * and status. drawDetail builds its own detail layout with one line per file and shows it in a
 * dialog. The icon drawable is static, so it is loaded once and shared by every drawer.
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

public class BackgroundZipTaskItemDrawer implements BackgroundTaskItemDrawer {
    /**
     * Loaded from the first context given to setContext, then reused by all instances.
     */
    private static Drawable mDrawable = null;

    private BackgroundZipTask mTask = null;
    private Context mContext = null;
    private BackgroundTaskListItem mView = null;

    public BackgroundZipTaskItemDrawer(final BackgroundZipTask task) {
        mTask = task;
    }

    public void setContext(final Context context) {
        mContext = context;
        if (mDrawable == null) {
            mDrawable = mContext.getResources().getDrawable(R.drawable.icon_zip_task);
        }
    }

    public void setView(final View view) {
        // The view must be a BackgroundTaskListItem, or the cast throws ClassCastException.
        mView = (BackgroundTaskListItem) view;
    }

    public View draw() {
        // Returns null until both a context and a view have been supplied.
        if (mContext == null || mTask == null || mView == null) return null;

        mView.setImage(mDrawable);
        mView.setData(mTask);
        mView.setNasName(mTask.getSession().getServer().getName());

        final ArrayList<String> files = mTask.getFiles();
        if (files != null && files.size() > 0) {
            // For 3 files this reads as the compress string, a space, 3, a space and the items
            // string.
            String taskType = mContext.getResources().getString(R.string.str_compress) + " " +
                    mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
            mView.setTaskType(taskType);
        }

        mView.setFrom(mTask.getFrom());
        mView.setTo(mTask.getTo());
        // Source and destination are set on the view but kept hidden in the list item.
        mView.showFrom(false);
        mView.showTo(false);
        mView.setTextStartTime(mTask.getStartTime());

        // Hidden first, so a reused view loses its bar unless the task is still processing.
        mView.showProgress(false);
        // Status -1 shows the loading text. Otherwise a processing task shows its percent and bar,
        // a task with STATUS_SUCCESS shows succeeded, and anything else shows failed.
        if (mTask.getState().getStatus() == -1) {
            mView.setTextStatus(mContext.getResources().getString(R.string.loading));
        } else {
            if (mTask.getState().isProcessing()) {
                mView.setTextStatus(mContext.getResources().getString(R.string.str_compressing));
                mView.setProgress(mTask.getState().getPercent());
                mView.showProgress(true);
            } else if (mTask.hasCompleted()) {
                mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
            } else {
                mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
            }
        }

        return mView;
    }

    public View drawDetail() {
        // Does not need setView, because it inflates its own layout.
        if (mContext == null || mTask == null) return null;

        final View view = View.inflate(mContext, R.layout.widget_background_task_detail, null);
        if (view == null) return null;

        final ImageView itemImage = (ImageView) view.findViewById(R.id.imageView_ListItem_Icon);
        final TextView textViewTaskType = (TextView) view.findViewById(R.id.textView_TaskType);
        final TextView textViewNASName = (TextView) view.findViewById(R.id.textView_NASName);
        final TextView textViewStartTime = (TextView) view.findViewById(R.id.textView_StartTime);

        final TextView view1 = (TextView) view.findViewById(R.id.textView_SourceFolderTitle);
        final TextView textViewSrc = (TextView) view.findViewById(R.id.textView_SourceFolder);
        final TextView view2 = (TextView) view.findViewById(R.id.textView_DestinationFolderTitle);
        final TextView textViewDest = (TextView) view.findViewById(R.id.textView_DestinationFolder);

        final LinearLayout linearLayoutDetailInfo = (LinearLayout) view.findViewById(R.id.linearLayout_DetailInfo);

        itemImage.setImageDrawable(mDrawable);

        String taskType = mContext.getResources().getString(R.string.str_compress) + " " +
                mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
        textViewTaskType.setText(taskType);

        textViewNASName.setText(mTask.getSession().getServer().getName());
        textViewStartTime.setText(mTask.getStartTime());
        textViewSrc.setText(mTask.getFrom());
        textViewDest.setText(mTask.getTo());

        TextView textViewFilename;
        // Adds one black TextView per file name to the detail container, in list order.
        for (String filename : mTask.getFiles()) {
            textViewFilename = new TextView(mContext);
            textViewFilename.setTextColor(Color.BLACK);
            textViewFilename.setText(filename);
            linearLayoutDetailInfo.addView(textViewFilename);
        }

        // The dialog closes on back or on a touch outside it.
        final Dialog alert = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
        alert.setContentView(view);
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();

        // Always returns null; the detail is shown through the dialog rather than handed back.
        return null;
    }
}
