package com.zendavel.debugtools;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts for internal debugging: shown only while enabled.
 */
public class DebugToast {
	/**
	 * One static switch that gates show() for the whole app.
	 */
	private static boolean mEnable = false;

	public static void setEnable(boolean enable) {
		mEnable = enable;
	}

	public static boolean getEnable() {
		return mEnable;
	}

	public static void show(Context context, String msg, int duration) {
		// When the switch is off, or the context or message is null, show() silently does nothing.
		if (mEnable && context != null && msg != null) {
			Toast.makeText(context, msg, duration).show();
		}
	}
}
