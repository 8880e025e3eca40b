/*
 * Applies the same 800 ms click filter to plain view clicks, passing only clicks after a long
 * enough gap to the wrapped listener.
 */
package com.zendavel.common.ui;

import android.os.SystemClock;
import android.view.View;

public class OnSingleClickListener  implements View.OnClickListener{
	public static final long MIN_CLICK_INTERVAL=800;
	/**
	 * Starts at 0, so the first click is measured against uptime since boot and normally passes.
	 */
	private long mLastClickTime;
    private View.OnClickListener mOnClickListener=null;
 
    public OnSingleClickListener(View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
    	if(mOnClickListener!=null){
	        long currentClickTime=SystemClock.uptimeMillis();
	        long elapsedTime=currentClickTime-mLastClickTime;
	        mLastClickTime=currentClickTime;
	        
	        // If no more than MIN_CLICK_INTERVAL milliseconds elapsed, ignore click
	        if(elapsedTime <= MIN_CLICK_INTERVAL){
	        	return;
	        }
	        
	        // Otherwise, progress the click
	        mOnClickListener.onClick(v);    		
    	}
    }
}
