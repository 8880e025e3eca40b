/*
 * Holds the display data for one file-list entry: name, info text, icon, time string, directory
 * flag, selection state and optional paths. Each constructor formats the given Date once into a
 * "yyyy/MM/dd HH:mm:ss" string, and only that string is kept. Entries sort by name through
 * compareTo.
 */
package org.talraren.filemanager;

import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IconifiedText implements Comparable<IconifiedText>{
	
	private String mText = "";
	private String mInfo = "";
	private String mTime = "";
	private Drawable mIcon;
	/**
	 * mSelectable defaults to true and mSelected to false. Nothing in this class links the two.
	 */
	private boolean mSelected;
	private boolean mIsDirectory;
	/**
	 * Stays null unless it is set by the constructor taking absolutePath or by setAbsolutePath,
	 * whereas mPath defaults to an empty string.
	 */
	private String mAbsolutePath=null;
	private boolean mSelectable = true;
	private String mPath = "";
	
	public IconifiedText(String text, String info, Drawable bullet, Date date, boolean isDirectory) 
	{
		mIcon = bullet;
		mText = text;
		mInfo = info;
		// SimpleDateFormat uses the device's default locale and time zone, so the same Date can
		// print differently elsewhere.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mTime = sdf.format(date);
		mIsDirectory = isDirectory;
	}
	public IconifiedText(String text, String info, Drawable bullet, Date date, boolean isDirectory, String absolutePath) 
	{
		mIcon = bullet;
		mText = text;
		mInfo = info;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mTime = sdf.format(date);
		mIsDirectory = isDirectory;
		mAbsolutePath = absolutePath;
	}
	/**
	 * path comes first here, ahead of text, unlike the other two constructors, which leave mPath
	 * empty.
	 */
	public IconifiedText(String path, String text, String info, Drawable bullet, Date date, boolean isDirectory) 
	{
		mPath = path;
		mIcon = bullet;
		mText = text;
		mInfo = info;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mTime = sdf.format(date);
		mIsDirectory = isDirectory;
	}


	public boolean isSelected() {
		return mSelected;
		}
	
	public void setSelected(boolean selected) {
		mSelected = selected;
		}
	
	public boolean isSelectable() {
		return mSelectable;
		}
	
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
		}
	
	public String getText() {
		return mText;
		}
	
	public void setText(String text) {
		mText = text;
		}
	
	public String getInfo() {
		return mInfo;
		}
	
	public void setInfo(String aInfo) {
		mInfo = aInfo;
		}

	public void setIcon(Drawable icon) {
		mIcon = icon;
		}

	public Drawable getIcon() {
		return mIcon;
		}
	
	/**
	 * Stores the string as given, so it need not follow the constructor's date format.
	 */
	public void setTime(String aTime) {
		mTime = aTime;
	}

	public String getTime() {
		return mTime;
	}

	public boolean isDirectory(){
		return mIsDirectory;
	}
	public String getAbsolutePath(){
		return mAbsolutePath;
	}
	public void setAbsolutePath(String aStr){
		mAbsolutePath = aStr;
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public void setPath(String aPath)
	{
		mPath = aPath;
	}
	
	/**
	 * Orders entries by mText with String.compareTo, which is case-sensitive, so "Zip" sorts
	 * before "apk" because uppercase letters have lower code points. A null mText here throws
	 * IllegalArgumentException, and a null text in other makes String.compareTo throw
	 * NullPointerException.
	 */
	@Override
	public int compareTo(IconifiedText other) 
	{
		if(this.mText != null)
		{
			return this.mText.compareTo(other.getText());
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
}
