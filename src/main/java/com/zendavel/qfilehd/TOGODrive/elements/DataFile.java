/*
 * Holds one entry of a file list: name, full and parent paths, a modification-date string, size
 * and a folder flag, plus a back-to-parent marker for an entry that leads up one level. Entries
 * are built from raw strings or from a local java.io.File, then read and changed through plain
 * getters and setters.
 */
package com.zendavel.qfilehd.TOGODrive.elements;

import android.text.format.DateFormat;

import java.io.File;

public class DataFile {

	String name;
	String path;
	String parentPath;
	String lastModifyDate;
	boolean isFolder;
	long size;
	public DataFile() {
		name = "";
		path = "";
		parentPath = "";
		lastModifyDate = "";
		size = 0;
		isFolder = false;
		backToParent = false;
	}
	public DataFile(String name , String path , String parent , String lastModifyDate, long size , boolean isFolder)
	{
		this.name = name;
		this.path = path;
		// A single trailing slash is trimmed, so "/share/docs/" is stored as "/share/docs"; the
		// path must be non-empty because its last character is read.
		if(path.charAt(path.length()-1) == '/')
			this.path = path.substring(0, path.length() -1);
		
		this.parentPath = parent;
		// The parent path gets the same one-slash trim and has the same non-empty requirement.
		if(parent.charAt(parent.length()-1) == '/')
			this.parentPath = parent.substring(0, parent.length() -1);
		this.lastModifyDate = lastModifyDate;
		this.size = size;
		this.isFolder = isFolder;
		backToParent = false;
		
	}
	
	public DataFile(File file)
	{
		
		name = file.getName();
		path = file.getAbsolutePath();
		parentPath = file.getParentFile().getAbsolutePath();
		lastModifyDate = DateFormat.format("yyyy-MM-dd hh:mm:ss", file.lastModified()).toString();
		size = file.length();
		isFolder = file.isDirectory();
		// Folders always report size 0, whatever File.length() returned.
		if(file.isDirectory()) size = 0;
		
		backToParent = false;
	}
	/**
	 * Builds a navigation entry that is always a folder; size stays 0 and the date is left unset.
	 */
	public DataFile(String name , String path , String parent , boolean backToParent)
	{
		
		this.name = name;
		this.path = path;
		this.parentPath = parent;
		this.isFolder = true;
		this.backToParent = backToParent;
	}

	
	public String toString()
	{
		return ("dataFile [" + "name="+ name + ", path=" + path + ", parentPath=" + parentPath+ ", lastModifyDate="+ lastModifyDate  + ", isFolder="+ isFolder + "]");
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getParentPath() {
		return parentPath;
	}
	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
	public String getLastModifyDate() {
		return lastModifyDate;
	}
	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}
	public boolean isFolder() {
		return isFolder;
	}
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}
	
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	boolean backToParent;
	public boolean isBackToParent() {
		return backToParent;
	}
	public void setBackToParent(boolean backToParent) {
		this.backToParent = backToParent;
	}
}
