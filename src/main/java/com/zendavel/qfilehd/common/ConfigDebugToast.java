/*
 * Shows a Toast only when SystemConfig.ENABLE_DEBUG_TOAST equals 1 and both the context and the
 * message are non-null.
 */
package com.zendavel.qfilehd.common;

import android.content.Context;
import android.widget.Toast;

public class ConfigDebugToast {
	
	public static void show(Context ct, String msg, int duration){
		if ( SystemConfig.ENABLE_DEBUG_TOAST == 1 && ct != null && msg != null ){
			Toast.makeText(ct, msg, duration).show();
		}
	}
}
