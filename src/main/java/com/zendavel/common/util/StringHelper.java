/*
 * Forwards the string unchanged to HttpRequestHelper.replaceBlank, so all encoding behavior lives
 * in that helper.
 */
package com.zendavel.common.util;

import com.zendavel.qfilehd.common.util.HttpRequestHelper;

public class StringHelper {
	// Turns URLEncoder's "+" for a space into "%20".
	public static String replaceBlank(String str) {
		return HttpRequestHelper.replaceBlank(str);
	}
}
