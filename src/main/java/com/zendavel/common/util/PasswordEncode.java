/*
 * Base64 of a password for a login request; a null password throws NullPointerException at
 * getBytes.
 */
package com.zendavel.common.util;

import org.apache.commons.codec.binary.Base64;

public class PasswordEncode {
	/**
	 * The password as the NAS login request takes it: Base64 of its UTF-8 bytes on one line, the
	 * same Base64 that ServerController stores passwords with. "admin" gives "YWRtaW4=".
	 */
	public static String ezEncode(String password) {
		try {
			// US-ASCII is enough because Base64 output is ASCII.
			return new String(Base64.encodeBase64(password.getBytes("UTF-8")), "US-ASCII");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
