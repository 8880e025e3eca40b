/*
 * Formats byte counts for display and sums the bytes of files on disk.
 */
package com.zendavel.common.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeConvert {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * Size text in steps of 1024 with at most one decimal: 0 gives "0 B", 1536 gives "1.5 KB",
	 * 1258291 gives "1.2 MB". A negative size is shown as "0 B".
	 */
	public static String convertToStringRepresentation(long size) {
		double value = size > 0 ? size : 0;
		int unit = 0;
		// Dividing stops at PB, so Long.MAX_VALUE shows as "8192 PB".
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// DecimalFormat rounds half-even to one decimal and drops a trailing .0, so 1024 gives "1
		// KB".
		return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
	}

	// Total size of a file, or of all files under a folder.
	public static long getFileListSize(File file) {
		if (file == null || !file.exists())
			return 0;
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		// listFiles gives null for an unreadable folder, which then counts as 0 bytes.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += getFileListSize(child);
		}
		return size;
	}
}
