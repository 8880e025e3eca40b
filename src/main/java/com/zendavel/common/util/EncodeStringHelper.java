/*
 * Percent-encodes text for URLs; the checked charset error cannot occur, since every Java platform
 * supports UTF-8.
 */
package com.zendavel.common.util;

import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.net.URLEncoder;

public class EncodeStringHelper {
	// UTF-8 URL encoding with a space as "%20", e.g. "a b+c" gives "a%20b%2Bc".
	public static String urlEncode(String str) {
		try {
			return HttpRequestHelper.replaceBlank(URLEncoder.encode(str, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
