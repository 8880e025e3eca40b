/*
 * Gives the byte total of a file or folder tree by delegating to
 * com.zendavel.common.util.FileSizeConvert.getFileListSize.
 */
package org.talraren.util;

import java.io.File;

/**
 * Sizes of local files and folders (the string forms are in com.zendavel.common.util.FileSizeConvert).
 */
public class FileSizeConvert {

	/**
	 * The bytes of a file, or of everything below a folder (its files and those of its
	 * subfolders).
	 */
	public static long getFileSize(File f) {
		return com.zendavel.common.util.FileSizeConvert.getFileListSize(f);
	}
}
