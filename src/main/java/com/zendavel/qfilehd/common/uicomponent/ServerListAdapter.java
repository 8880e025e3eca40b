/*
 * Feeds a list of Server records into a list view with one ServerListItem row per entry, filling
 * in the name, host, user name and a model icon. The adapter keeps its own copy of the list taken
 * at construction. A mode flag decides whether rows show the edit button and get the long-click
 * and edit handlers. getView passes the handlers set on the adapter to each row, and the row sends
 * a Message whose arg1 is its position when it is tapped.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.common.qtshttpapi.util.QNAPCommonResource;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {

	public final static int MODE_NORMAL = 0;
	public final static int MODE_EDIT = 1;

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Server> arrayListServerData = new ArrayList<Server>();
	/**
	 * Rows default to edit mode, with the edit button visible, unless setMode(MODE_NORMAL) is
	 * called before they are bound.
	 */
	private int mMode = MODE_EDIT;

	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;

	/**
	 * Copies the elements one by one, so later adds or removes on the caller's list do not reach
	 * this adapter. The argument must not be null.
	 */
	public ServerListAdapter(Context c, ArrayList<Server> arrayServerData) {
		context = c;
		for (int i=0; i<arrayServerData.size(); i++){
			arrayListServerData.add(arrayServerData.get(i));
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only rows bound after this call use the new mode; rows already on screen keep their buttons
	 * and handlers until the list view asks for them again.
	 */
	public void setMode(int mode) {
		this.mMode = mode;
	}

	/**
	 * Set server settings notify handler
	 *
	 * @param handler
	 */
	public void setServerMoreEditNotifyHandler(Handler handler) {
		mServerMoreEditNotifyHandler = handler;
	}

	/**
	 * Set click notify handler
	 *
	 * @param handler
	 */
	public void setClickItemNotifyHandler(Handler handler) {
		mClickItemNotifyHandler = handler;
	}

	/**
	 * Set long click notify handler
	 *
	 * @param handler
	 */
	public void setLongClickItemNotifyHandler(Handler handler) {
		mLongClickItemNotifyHandler = handler;
	}


	@Override
	public int getCount() {
		return arrayListServerData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListServerData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it does not follow a server if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServerListItem serverItem = null;
		Server serverData;
		// A position at or past the end of the copied list skips all binding and returns null.
		if(arrayListServerData.size() > position){
			serverData = arrayListServerData.get(position);
			if (convertView == null) {
				// The row layout's root must be a ServerListItem for this cast, and recycled views
				// are cast the same way.
				serverItem = (ServerListItem) mInflater.inflate(R.layout.hd_widget_server_item, null, false);
			}
			else {
				serverItem =  (ServerListItem)convertView;
			}
			// The position is stored on the row so that its click, long-click and edit messages
			// report which entry was touched.
			serverItem.mPosition = position;
			serverItem.setServerData(serverData);
			serverItem.setServerName(serverData.getName());
			serverItem.setServerHostIP(serverData.getHost());
			serverItem.setServerUsername(serverData.getUsername());
			serverItem.setClickItemNotifyHandler(mClickItemNotifyHandler);

			if (mMode == MODE_EDIT) {
				serverItem.showEditButton(true);
				serverItem.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
				serverItem.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
			} else {
				serverItem.showEditButton(false);
			}

			// The model name is tried first and the display model name only when the first lookup
			// gives the unknown-NAS icon. For example, an empty model name that maps to
			// ic_nas_unknown falls back to the display name's icon.
			int resId=QNAPCommonResource.getImageIdFromModelName(serverData.getModelName());
			if( resId == R.drawable.ic_nas_unknown ){
				resId = QNAPCommonResource.getImageIdFromModelName(serverData.getDisplayModelName());
			}
			serverItem.setImageResource(resId);
		}
		return serverItem;
	}


}
