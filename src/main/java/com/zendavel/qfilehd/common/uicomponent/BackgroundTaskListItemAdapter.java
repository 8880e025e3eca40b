/*
 * Lists background tasks by handing each row to that task's own item drawer. The drawer gets the
 * context and the recycled or newly inflated view, and its draw result becomes the row. The
 * adapter keeps its own list. The constructor and setData copy task references into it, so later
 * changes to the caller's list are not seen. setData does not call notifyDataSetChanged, so the
 * caller must do that.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTask;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;

import java.util.ArrayList;

public class BackgroundTaskListItemAdapter extends BaseAdapter{	
	
	/**
	 * The adapter owns this list; only the task references are shared with callers.
	 */
	ArrayList<BackgroundTask> mTasks=new ArrayList<BackgroundTask>();
	private LayoutInflater mInflater;
	Context mContext;
	public BackgroundTaskListItemAdapter(Context context,ArrayList<BackgroundTask> data){
		this.mContext=context;
		this.mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 mTasks.addAll(data);
		DebugLog.log("this.mTasks.size(): "+mTasks.size());
	}
	
	/**
	 * Replaces the whole contents, including with an empty list.
	 */
	public void setData(ArrayList<BackgroundTask> data){
		this.mTasks.clear();
		mTasks.addAll(data);
		
	}
	
	@Override
	public int getCount() {
		return mTasks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.hd_widget_listitem_background_task, null, false);
		}
		
		// A position past the end returns the inflated row without drawing anything into it.
		if(position<mTasks.size()){
			BackgroundTaskItemDrawer drawer=mTasks.get(position).getItemDrawer(); 
			drawer.setContext(mContext);
			drawer.setView(convertView);
			// The drawer may return a different view than it was given, and the returned one is
			// used as the row.
			convertView=drawer.draw();
		}
		
		return convertView;
	}

}
