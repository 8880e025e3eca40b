/*
 * Builds a list of FileItem entries for the direct children of a local directory. It reads the
 * hidden-file preference once, then turns each kept File into an item holding its modified time,
 * size, folder flag and type. It returns null, not an empty list, when the path is not a
 * directory, cannot be listed, or has no entries.
 */
package com.zendavel.qfilehd.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocalFileListController
{
	public static final int ResponseStatusSuccess = 1;
	public static final int ResponseStatusFailure = 0;
	public static final int ResponseStatusFileExists = 2;
	public static final int ResponseStatusAuthFail = 3;
	public static final int ResponseStatusPermissionDenied = 4;
	public static final int ResponseStatusFileNotExist = 5;
	public static final int ResponseStatusFileExtracting = 6;
	public static final int ResponseStatusFileIOError = 7;
	public static final int ResponseStatusWFMClose = 8;
	public static final int ResponseStatusQuotaLimitExceeded = 9;
	public static final int ResponseStatusDenySource = 10;
	public static final int ResponseStatusDenyDest = 11;
	public static final int ResponseStatusMountIllegalName = 12;
	public static final int ResponseStatusMountExceedMax = 13;
	public static final int ResponseStatusExceedShareMax = 14;
	public static final int ResponseStatusNeedCheck = 15;
	public static final int ResponseStatusAjaxFail = 91;
	public static final int ResponseStatusEmptyResponse = 92;

    /**
     * Each child item stores the parent folder as both its path and its original path, so a caller
     * must join path and name to reach the file itself.
     */
    public static ArrayList<FileItem> getFileListInFolder(String path, Context context, Handler errorHandler)
    {
    	ArrayList<FileItem> fileItemList = null;
    	File file = new File(path);
    	if (file != null && file.isDirectory()) {
    		File[] fList = file.listFiles();
    		if (fList != null && fList.length > 0) {
    			// Hidden entries are shown when no context is given. With a context, the stored
    			// int must be exactly 1 to show them, and a missing key reads as 0, so hidden
    			// files are skipped by default.
    			boolean showHiddenFiles = true;
            	if (context != null) {
        			SharedPreferences sharedPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
        			if (sharedPrefs != null) {
        				int iShowHiddenFiles = sharedPrefs.getInt("show_hidden_files", 0);        	
        				showHiddenFiles = iShowHiddenFiles == 1;
        			}
        		}
    			fileItemList = new ArrayList<FileItem>();  			
    			// One formatter is created per call and shared by the whole loop; times come out
    			// with a four-digit year and a 24-hour clock in the device's default time zone.
    			Format formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    			for (File f : fList) {
    				if (showHiddenFiles || !f.isHidden()) {
    					FileItem fileItem = new FileItem();
    	    			fileItem.setLocalFile(true);
    	    			fileItem.setPath(path);  	    			
    	    			fileItem.setOriginalPath(path);
    	    			String name = f.getName();
    	   	    		fileItem.setName(name);	    	    		
    	    			fileItem.setTime(formatter.format(new Date(f.lastModified())).toString());
    	    			// The size is the byte count from File.length as decimal text, and it is
    	    			// computed for folders as well as files.
    	    			fileItem.setSize(String.valueOf(f.length()));
    	    			fileItem.setHasSubFolder(f.isDirectory());
    	    			//set icon
    	    			if (f.isDirectory()) {
    	    				fileItem.setType(CommonResource.FOLDER_TYPE);
    	    			}
    	    			else {
    	    				// The extension is the text after the last dot, so "report.tar.gz"
    	    				// gives "gz". A name with no dot gives lastIndexOf -1, so the whole
    	    				// name becomes the extension, and a trailing dot gives "".
    	    				String extensionName=name.substring(name.lastIndexOf(".")+1);
    	    				fileItem.setExtention(extensionName);
    	    				String type = ListController.filterType( extensionName);   		
    	    				fileItem.setType(type);
    	    			}
    	    			fileItemList.add(fileItem);
    				}
    			}
    		}
    	}
    	return fileItemList;
    }
   
}
