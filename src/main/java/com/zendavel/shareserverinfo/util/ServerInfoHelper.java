/*
 * A thin static wrapper that hands HelperUtil's current-time text to the shareserverinfo package.
 */
package com.zendavel.shareserverinfo.util;

import com.zendavel.common.util.HelperUtil;

public class ServerInfoHelper {

	/** The current local time in the format of HelperUtil.getDateTimeNow. */
	public static String getDateTimeNow() {
		return HelperUtil.getDateTimeNow();
	}
}
