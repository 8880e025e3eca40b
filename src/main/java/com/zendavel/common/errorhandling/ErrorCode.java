/*
 * Checks whether a NAS firmware is recent enough for a feature; HelperUtil does the version
 * comparison.
 */
package com.zendavel.common.errorhandling;

import com.zendavel.common.util.HelperUtil;

public class ErrorCode {
	/**
	 * True when nasFirmware is minVersion or later, e.g. ("4.1.0", "4.2.0") gives true. A version
	 * that cannot be read (compareNASFWversion gives -2) gives false.
	 */
	public static boolean validNASFWversion(String minVersion, String nasFirmware) {
		return HelperUtil.compareNASFWversion(minVersion, nasFirmware) >= 0;
	}
}
