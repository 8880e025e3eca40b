/*
 * Forwards list item clicks to a wrapped listener, dropping any click that comes within 800 ms of
 * the one before it. Each call measures the time since the previous call and records the new time
 * before deciding whether to forward.
 */
package com.zendavel.common.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import com.zendavel.debugtools.DebugLog;

public class OnItemSingleClickListener  implements AdapterView.OnItemClickListener{
	public static final long MIN_CLICK_INTERVAL=800;
	private long mLastClickTime;
    private AdapterView.OnItemClickListener mOnItemClickListener=null;
 
    public OnItemSingleClickListener(AdapterView.OnItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
    	DebugLog.log("0730 OnItemSingleClickListener position: "+position);
    	// With no wrapped listener, clicks are only logged and no time is recorded.
    	if(mOnItemClickListener==null){
    		DebugLog.log("0730 OnItemSingleClickListener mOnItemClickListener == null");    		
    	}else{
	        long currentClickTime=SystemClock.uptimeMillis();
	        long elapsedTime=currentClickTime-mLastClickTime;
	        // Recorded even for dropped clicks, so taps every 500 ms keep being dropped after the
	        // first. A gap of exactly 800 ms is dropped too.
	        mLastClickTime=currentClickTime;
	        
	        // If no more than MIN_CLICK_INTERVAL milliseconds elapsed, ignore click
	        if(elapsedTime <= MIN_CLICK_INTERVAL){
	        	return;
	        }
	        
	        DebugLog.log("0730 OnItemSingleClickListener elapsedTime :"+elapsedTime);
	        
	        // Otherwise, progress the click
	        mOnItemClickListener.onItemClick(parent, view, position, id);
    	}
    }
}
