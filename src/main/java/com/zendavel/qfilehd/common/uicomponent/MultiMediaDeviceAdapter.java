/*
 * Builds MultiMediaDeviceItem rows from a list of DeviceContext entries. It passes each row's
 * actions on to the caller's ActionNotifyListener. It also keeps track of which row's slave menu
 * is open. When a row reports a change, the adapter records the row's position (or -1 when the
 * menu closed) and tells the SlaveMenuUpdateListener. It then redraws, and getView opens the menu
 * only on the recorded row and on the index set by setSlaveMenuForceVisible. So at most two rows
 * can show the menu at once.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.controller.common.DeviceContext;

import java.util.ArrayList;

public class MultiMediaDeviceAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater inflater;
	private ArrayList<DeviceContext> deviceDataList = new ArrayList<DeviceContext>();
	
	/**
	 * The caller's listener; the per-row ItemActionNotifyListener forwards every action here.
	 */
	private MultiMediaDeviceItem.ActionNotifyListener actionNotifyListener = null;
	private MultiMediaDeviceItem.SlaveMenuVisibleListener slaveMenuVisibleListener = null;
	
	private SlaveMenuUpdateListener slaveMenuUpdateListener = null;
	
	/**
	 * Position of the row whose slave menu was last reported open, or -1 when none is open.
	 */
	private int mCurrentSlaveMenuVisiablePosition = -1;
	
	//index whose slave menu is forced visible; a negative value means none
	private int slaveMenuVisibleIndex = -1;
	
	public MultiMediaDeviceAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Copies the element references; a null list leaves the adapter empty.
	 */
	public MultiMediaDeviceAdapter(Context context, ArrayList<DeviceContext> deviceInfoList) {
		this(context);
		if (deviceInfoList != null) {
			for (DeviceContext deviceItem : deviceInfoList) {
				deviceDataList.add(deviceItem);
			}
		}
	}
	
	/**
	 * A null listener leaves the field null, so actions are then dropped.
	 */
	public MultiMediaDeviceAdapter(Context context, ArrayList<DeviceContext> deviceInfoList, MultiMediaDeviceItem.ActionNotifyListener actionListener) {
		this(context, deviceInfoList);
		if (actionListener != null) {
			this.actionNotifyListener = actionListener;
		}
	}
	
	public MultiMediaDeviceAdapter(Context context, ArrayList<DeviceContext> deviceInfoList, MultiMediaDeviceItem.ActionNotifyListener actionListener, MultiMediaDeviceItem.SlaveMenuVisibleListener slaveMenuVisibleListener) {
		this(context, deviceInfoList, actionListener);
		if (slaveMenuVisibleListener != null) {
			this.slaveMenuVisibleListener = slaveMenuVisibleListener;
		}
	}
	
	@Override
	public int getCount() {
		return deviceDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Throws if position is outside the list.
		DeviceContext deviceDataItem = deviceDataList.get(position);
		MultiMediaDeviceItem multiMediaDeviceItem = null;
		
		if( convertView == null ) {
			multiMediaDeviceItem = (MultiMediaDeviceItem)inflater.inflate(R.layout.widget_listitem_multimedia_device, null, false);
		}
		else {
			multiMediaDeviceItem = (MultiMediaDeviceItem)convertView;
		}
		// The row keeps this position, which it reports back through getPosition when its menu
		// changes.
		multiMediaDeviceItem.setData(deviceDataItem, position);
		// New wrappers are attached on every bind; they read the adapter's fields at callback
		// time.
		multiMediaDeviceItem.setActionNotifyListener(new ItemActionNotifyListener());
		multiMediaDeviceItem.setSlaveMenuVisibleListener(new ItemSlaveMenuVisibleListener());
		
		// Example: with the open position at 2 and no forced index (-1), only row 2 shows its
		// menu; with the open position at -1 and the forced index at 4, only row 4 does.
		if(mCurrentSlaveMenuVisiablePosition != position && (slaveMenuVisibleIndex < 0 || slaveMenuVisibleIndex != position)) {
			multiMediaDeviceItem.setSlaveMenuVisibility(false);
		}
		else {
			multiMediaDeviceItem.setSlaveMenuVisibility(true);
		}
		return multiMediaDeviceItem;
	}
	
	/**
	 * Indexes at or past the list size are ignored and the old value stays; a negative index is
	 * accepted and turns forcing off. Example: with 3 devices, index 3 is ignored and -1 clears
	 * it.
	 */
	public void setSlaveMenuForceVisible(int index) {
		if(index<deviceDataList.size()) {
			slaveMenuVisibleIndex = index;
		}
	}
	
	public void setItemSlaveMenuUpdateListener(SlaveMenuUpdateListener listener) {
		slaveMenuUpdateListener = listener;
	}
	
	class ItemActionNotifyListener implements MultiMediaDeviceItem.ActionNotifyListener {

		@Override
		public void actionExecuted(int action, int position, DeviceContext deviceData) {
			if( actionNotifyListener != null) {
				actionNotifyListener.actionExecuted(action, position, deviceData);
			}
		}
	}
	class ItemSlaveMenuVisibleListener implements MultiMediaDeviceItem.SlaveMenuVisibleListener {

		@Override
		public void notifySlaveMenuVisible(MultiMediaDeviceItem listItem) {
			// The position was set on the row by setData in getView.
			int listItemPosition = listItem.getPosition();
			DebugLog.log("QNAP---notifySlaveMenuVisible listItemPosition: "+listItemPosition);
			// status 0 means the item's slave menu is visible
			if( listItem.getSlaveMenuVisibleStatus() == 0 ) {
				mCurrentSlaveMenuVisiablePosition = listItemPosition;			
			}
			else {
				mCurrentSlaveMenuVisiablePosition = -1;
			}
			
			// The update listener runs before the redraw and gets the reporting row's position.
			if(slaveMenuUpdateListener!=null) {
				slaveMenuUpdateListener.updateSlaveMenu(listItemPosition);
			}
			
			// The redraw rebinds the visible rows, so getView closes the menus on all other rows
			// except the forced one.
			notifyDataSetChanged();
		}
	}
	/**
	 * Receives the position of the row whose slave menu visibility just changed.
	 */
	public interface SlaveMenuUpdateListener{
		public void updateSlaveMenu(int pos);
	}
}
