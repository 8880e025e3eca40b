/*
 * A list row for a discovered server that fills its name, host and icon views and can report
 * clicks to a Handler. The child views are looked up lazily. The first setServerName or
 * setServerHost call finds them, after inflation has finished. setImageResource does no lookup of
 * its own, so one of those two setters must run first, as AutoScanAdapter does.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

public class AutoScanListItem extends LinearLayout {

	
	private ImageView iconView;
	private int position;

	private View previousTouchItemView;
	private TextView tv_name_autoscan;
	private TextView tv_hostip;
	private Handler mClickItemNotifyHandler;
	public AutoScanListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Looks up the child views; the null checks in the setters make this run on the first setter
	 * call after inflation.
	 */
	private void init() {
		tv_name_autoscan = (TextView) findViewById(R.id.tv_name_autoscan);
		tv_hostip = (TextView) findViewById(R.id.tv_hostip);
		iconView = (ImageView) findViewById(R.id.iv_icon_autoscan );
	}
	
	
	/**
	 * The stored position is sent as arg1 by the click listener.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setServerName(String servername){
		if(tv_name_autoscan==null){
			init();
		}
		tv_name_autoscan.setText(servername);
	}

	public void setServerHost(String serverhostip) {
		if(tv_hostip==null){
			init();
		}
		tv_hostip.setText(serverhostip);
	}

	
	public void setClickItemNotifyHandler(Handler clickHandler) {
		this.mClickItemNotifyHandler = clickHandler;
	}

	/**
	 * iconView is only set by init, so this relies on an earlier setServerName or setServerHost
	 * call.
	 */
	public void setImageResource(int resid) {
		iconView.setImageResource(resid);
	}
	
	// Notifies the click handler with this item's position in arg1
	private OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View p1) {
			if (mClickItemNotifyHandler != null) {
				// The message comes from the shared pool with what left at 0, so receivers tell
				// rows apart only by arg1.
				Message msg = Message.obtain();
				if (msg != null) {
					msg.arg1 = position;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * ACTION_DOWN paints the pressed colour and remembers this row; any other action restores the
	 * normal colour on the remembered view and on this row. It returns false so the event still
	 * reaches click handling.
	 */
	class ItemOnTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View source, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
					setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor_press));
					previousTouchItemView = AutoScanListItem.this;
				break;
				default:
					previousTouchItemView.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
					AutoScanListItem.this.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
				break;
			}
			
			return false;
		}
		
	}

}
