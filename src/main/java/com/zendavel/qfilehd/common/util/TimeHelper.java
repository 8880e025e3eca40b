/*
 * Returns HelperUtil.getDateTimeNow unchanged, so its format follows that helper.
 */
package com.zendavel.qfilehd.common.util;

import com.zendavel.common.util.HelperUtil;

/**
 * Time stamps of the background tasks, in the format of HelperUtil.
 */
public class TimeHelper {
	public static String getDateTimeNow() {
		return HelperUtil.getDateTimeNow();
	}
}
