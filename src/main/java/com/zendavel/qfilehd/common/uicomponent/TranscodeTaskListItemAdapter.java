/*
 * Keeps its own list of tasks, copied from the constructor argument and on each setData, and shows
 * each task through that task's drawer. The drawer receives the context and a new or recycled
 * view, and returns the view to display. The inflated layout's root must be a
 * TranscodeTaskListItem, because getView casts to it to pass the remove handler.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundOnlineTranscodeTask;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundOnlineTranscodeTaskItemDrawer;

import java.util.ArrayList;

public class TranscodeTaskListItemAdapter extends BaseAdapter {

	ArrayList<BackgroundOnlineTranscodeTask> mTasks = new ArrayList<BackgroundOnlineTranscodeTask>();
	private LayoutInflater mInflater;
	Context mContext;
	private Handler mRemoveItemHandler;

	public TranscodeTaskListItemAdapter(Context context, ArrayList<BackgroundOnlineTranscodeTask> data ) {
		super();
		this.mContext = context;		
		this.mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
		// addAll copies the element references, so later changes to the caller's list do not show
		// until setData is called.
		this.mTasks.addAll(data);

		DebugLog.log("this.mTasks.size(): "+this.mTasks.size());
	}
	
	/**
	 * Replaces the contents without notifying observers, so the list redraws only when notified
	 * separately.
	 */
	public void setData(ArrayList<BackgroundOnlineTranscodeTask> data) {
		this.mTasks.clear();		
		this.mTasks.addAll(data);		
	}

	public void setRemoveItemHandler(Handler handler) {
		this.mRemoveItemHandler = handler;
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
		// The id is just the position, so ids are not stable across setData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		if(convertView == null) {			
			view = this.mInflater.inflate(R.layout.widget_listitem_transcode_task, null, false);
		}
		else
		{
			view = convertView;
		}
		// When the position is out of range, the inflated or recycled view is returned without
		// drawing.
		if(position < mTasks.size()) {
			BackgroundOnlineTranscodeTaskItemDrawer drawer = mTasks.get(position).getDrawer();
			// The handler is set on the row before the drawer gets the view, so it is in place
			// when draw runs.
			drawer.setContext(this.mContext);
			((TranscodeTaskListItem)view).setRemoveHandler(this.mRemoveItemHandler);
			drawer.setView(view);		
			view = drawer.draw(); 
		}

		return view;
	}
	
}
