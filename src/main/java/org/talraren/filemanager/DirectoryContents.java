package org.talraren.filemanager;

import java.util.List;

/**
 * One folder listing, as DirectoryScanner posts it with message 500. The lists are sorted by name.
 */
public class DirectoryContents {
	/** Subfolders. */
	public List<IconifiedText> listDir;
	/** Files. */
	public List<IconifiedText> listFile;
	/** Subfolders that are the SD card root the scanner was given. */
	public List<IconifiedText> listSdCard;
	/** True when the folder holds a ".nomedia" file. */
	public boolean noMedia;
}
