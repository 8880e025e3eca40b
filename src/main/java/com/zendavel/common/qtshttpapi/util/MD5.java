/*
 * Computes MD5 hex digests through the platform MessageDigest.
 */
package com.zendavel.common.qtshttpapi.util;

import com.zendavel.common.util.HashUtil;

import java.security.MessageDigest;

public class MD5 {
	// Lower-case hex MD5 of the bytes (32 characters).
	public static String getMD5(byte[] source) {
		try {
			return HashUtil.toHexString(MessageDigest.getInstance("MD5").digest(source));
		} catch (Exception e) {
			// MD5 is a required JDK algorithm, so this is only reached if the platform lacks it;
			// the checked exception becomes unchecked so callers need not catch it.
			throw new RuntimeException(e);
		}
	}
}
