package org.talraren.util;

import java.io.File;

/**
 * Sizes of local files and folders (the string forms are in com.zendavel.common.util.FileSizeConvert).
 */
public class FileSizeConvert {

	/**
	 * The bytes of a file, or of everything below a folder (its files and those of its
	 * subfolders). A folder that can't be listed counts as 0.
	 */
	public static long getFileSize(File f) {
		long size = 0;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					size += getFileSize(files[i]);
				}
			}
		} else {
			size = f.length();
		}
		return size;
	}
}
