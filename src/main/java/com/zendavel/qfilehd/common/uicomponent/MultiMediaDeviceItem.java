/*
 * Binds a DeviceContext to a list row, showing its name and hiding the previous and next buttons
 * when the device type is DLNA. Child views and click handlers are looked up and attached lazily
 * by init on the first setData or setSlaveMenuVisibility call, so the row layout must already be
 * inflated into this view by then. Tapping the row or the more button opens a sub-menu of play,
 * stop, previous and next buttons and tells the SlaveMenuVisibleListener. Each command button
 * passes its command code, with the stored position and data, to the ActionNotifyListener.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.controller.common.DeviceContext;

public class MultiMediaDeviceItem extends RelativeLayout {
	

	/**
	 * Stays -1 until setData is first called.
	 */
	private int position = -1;
	private DeviceContext data =null;
	
	private TextView textViewDeviceName = null;
	private RelativeLayout slaveMenu = null;
	
	private ActionNotifyListener actionNotifyListener = null;
	private SlaveMenuVisibleListener slaveMenuVisibleListener = null;
	
	private ImageButton imageButtonMore = null;
	
	public MultiMediaDeviceItem(Context context) {
		super(context);
	}

	public MultiMediaDeviceItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiMediaDeviceItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The DLNA check ignores case, so "dlna" also hides the previous and next buttons; any other
	 * type shows them again, which matters when a recycled row is rebound to a different device.
	 */
	public void setData(DeviceContext newData, int position){
		if(textViewDeviceName == null){
			init();
		}
		
		this.data = newData;
		this.position = position;
		
		this.textViewDeviceName.setText(newData.getDeviceName());
		
		if(newData.getDeviceType().equalsIgnoreCase("DLNA")){
			((ImageButton)findViewById(R.id.imageButton_Airplay_Previous)).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(R.id.imageButton_Airplay_Next)).setVisibility(View.INVISIBLE);
		}else{
			((ImageButton)findViewById(R.id.imageButton_Airplay_Previous)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.imageButton_Airplay_Next)).setVisibility(View.VISIBLE);
		}
	}
	
	public DeviceContext getData(){
		return data;
	}
	
	public int getPosition(){
		return position;
	}
	 /**
	  * Keeps the menu and the more button exclusive: showing the menu makes the more button
	  * INVISIBLE (its space is kept), and hiding the menu uses GONE and brings the button back.
	  */
	 public void setSlaveMenuVisibility(boolean isVisible){
		 if(slaveMenu == null){
			 init();
		 }
		 
		 if(isVisible){
			 slaveMenu.setVisibility(View.VISIBLE);
			 imageButtonMore.setVisibility(View.INVISIBLE);
		 }else{
			 slaveMenu.setVisibility(View.GONE);
			 imageButtonMore.setVisibility(View.VISIBLE);
		 }
	 }
	 
	 /**
	  * Returns a View visibility constant, so callers compare it with View.VISIBLE, INVISIBLE or
	  * GONE.
	  */
	 public int getSlaveMenuVisibleStatus(){
		 return slaveMenu.getVisibility();
	 }
	 
	 public void setActionNotifyListener(ActionNotifyListener actionNotifyListener){
		this.actionNotifyListener = actionNotifyListener;
	 }
	 
	 public void setSlaveMenuVisibleListener(SlaveMenuVisibleListener slaveMenuVisibleListener){
		 this.slaveMenuVisibleListener = slaveMenuVisibleListener;
	 }
	 
	 private void init(){
		 textViewDeviceName = (TextView)findViewById(R.id.textView_MultiMediaDeviceName);
		 slaveMenu = (RelativeLayout)findViewById(R.id.relativeLayout_Airplay_ListItem_SlaveMenu);
		 
		 // The whole row is clickable, so a tap outside the buttons goes to ItemOnclicklistener.
		 this.setOnClickListener(new ItemOnclicklistener());
		 
		 ((ImageButton)findViewById(R.id.imageButton_Airplay_Play)).setOnClickListener(new ImageBtnPlayOnClicklistener());
		 ((ImageButton)findViewById(R.id.imageButton_Airplay_Stop)).setOnClickListener(new ImageBtnStopOnClicklistener());
		 ((ImageButton)findViewById(R.id.imageButton_Airplay_Previous)).setOnClickListener(new ImageBtnPreviousOnClicklistener());
		 ((ImageButton)findViewById(R.id.imageButton_Airplay_Next)).setOnClickListener(new ImageBtnNextOnClicklistener());
		 ((ImageButton)findViewById(R.id.imageButton_More)).setOnClickListener(new ImageBtnMoreOnClicklistener());
		 
		 imageButtonMore = ((ImageButton)findViewById(R.id.imageButton_More));
	 }
	 
	 class ItemOnclicklistener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Only opens the menu; tapping a row whose menu is already open does nothing, so
			// closing goes through the more button or setSlaveMenuVisibility(false).
			if(slaveMenu.getVisibility() != View.VISIBLE){
				slaveMenu.setVisibility(View.VISIBLE);
				imageButtonMore.setVisibility(View.INVISIBLE);
				if(slaveMenuVisibleListener != null){
					slaveMenuVisibleListener.notifySlaveMenuVisible(MultiMediaDeviceItem.this);
				}
			}
		}
	 }
	 
	 class ImageBtnMoreOnClicklistener implements OnClickListener{
			@Override
			public void onClick(View v) {
				// Toggles the menu but, unlike the row click and setSlaveMenuVisibility, leaves
				// the more button's visibility as it is.
				if(slaveMenu.getVisibility() == View.VISIBLE){
					slaveMenu.setVisibility(View.GONE);
				}else{
					slaveMenu.setVisibility(View.VISIBLE);
					if(slaveMenuVisibleListener != null){
						slaveMenuVisibleListener.notifySlaveMenuVisible(MultiMediaDeviceItem.this);
					}
				}
			}
	   } 
	 
		/**
		 * Reads position and data when clicked, so a rebound row reports its latest setData
		 * values.
		 */
		class ImageBtnPlayOnClicklistener implements OnClickListener{
			@Override
			public void onClick(View v) {
				if(actionNotifyListener != null){
					actionNotifyListener.actionExecuted(COMMAND_PLAY, position, data);
				}
			}
		}
		
		class ImageBtnStopOnClicklistener implements OnClickListener{
			@Override
			public void onClick(View v) {
				if(actionNotifyListener != null){
					actionNotifyListener.actionExecuted(COMMAND_STOP, position, data);
				}
			}
		}
		
		class ImageBtnPreviousOnClicklistener implements OnClickListener{
			@Override
			public void onClick(View v) {
				if(actionNotifyListener != null){
					actionNotifyListener.actionExecuted(COMMAND_PREVIOUS, position, data);
				}
			}
	    }
		class ImageBtnNextOnClicklistener implements OnClickListener{
			@Override
			public void onClick(View v) {
				if(actionNotifyListener != null){
					actionNotifyListener.actionExecuted(COMMAND_NEXT, position, data);
				}
			}
		}
		
		
	
	
	 /**
	  * Command codes passed as the first argument of actionExecuted, one per sub-menu button.
	  */
	 public static final int COMMAND_PLAY = 0x01;
	 public static final int COMMAND_STOP = 0x02;
	 public static final int COMMAND_PREVIOUS = 0x03;
	 public static final int COMMAND_NEXT = 0x04;
	 /**
	  * Receives a button command together with the row's position and bound device.
	  */
	 public interface ActionNotifyListener{
		 public void actionExecuted(int command, int itemPosition, DeviceContext itemData);
	 }
	 
	 /**
	  * Told whenever a row's sub-menu is opened, with that row as the source.
	  */
	 public interface SlaveMenuVisibleListener{
		 public void notifySlaveMenuVisible(MultiMediaDeviceItem source);
	 }
	 
	 
	
}
