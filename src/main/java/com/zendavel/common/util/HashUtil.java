/*
 * SHA-256 digest of a string, returned as hex text.
 */
package com.zendavel.common.util;

import java.security.MessageDigest;

public class HashUtil {
	// Lower-case hex SHA-256 of the UTF-8 bytes: a 64-character name for cache files and folders.
	public static String computeSha256HexString(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
			return toHexString(digest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
