/*
 * Feeds a list of discovered servers into AutoScanListItem rows. Each row gets the server's name,
 * host, position and an icon. It also gets the click handler stored through
 * setClickItemNotifyHandler, so rows can report taps by position. The icon comes from a lookup by
 * model name, and the display model name is tried when the first lookup yields the unknown-device
 * image.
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

public class AutoScanAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<Server> serverlist ;
	private Handler mClickItemNotifyHandler;
	private LayoutInflater mInflater;
	
	public AutoScanAdapter(Context context, ArrayList<Server> data) {
		this.context = context;
		this.serverlist = data;
		this.mInflater = (LayoutInflater) this.context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoScanListItem view = null;
		// Guards against a null or short list; in that case no row is built and the method returns
		// null.
		if(serverlist!=null&&serverlist.size()>position){
			if(convertView == null ){
				
				// The cast requires the root element of this layout to be an AutoScanListItem.
				view = (AutoScanListItem) mInflater.inflate(R.layout.hd_listview_item_autoscan,null);
			}
			else{
				view = (AutoScanListItem) convertView;
			}
			if (view != null) {
				view.setPosition(position);
				view.setServerName(serverlist.get(position).getName());
				view.setServerHost(serverlist.get(position).getHost());
				// The handler is passed again on every bind, so recycled rows pick up whatever
				// handler is current.
				view.setClickItemNotifyHandler(mClickItemNotifyHandler);
				int imageid = QNAPCommonResource.getImageIdFromModelName(serverlist.get(position).getModelName());
				// Example: a model name the lookup does not recognise yields ic_nas_unknown, and
				// the display model name is then tried; its result is used even if it is also
				// unknown.
				if(imageid==R.drawable.ic_nas_unknown){
					//if unknown device, try to show from displayModelName
					imageid = QNAPCommonResource.getImageIdFromModelName(serverlist.get(position).getDisplayModelName());
				}
				view.setImageResource(imageid);
			}
		}

		
		return view;
	}

	@Override
	public int getCount() {
		return serverlist.size();
	}

	@Override
	public Object getItem(int position) {
		return serverlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with a server when the list changes.
		return position;
	}
	
	/**
	 * Only rows bound after this call receive the new handler.
	 */
	public void setClickItemNotifyHandler(Handler mHandler) {
		this.mClickItemNotifyHandler = mHandler;
	}

}
