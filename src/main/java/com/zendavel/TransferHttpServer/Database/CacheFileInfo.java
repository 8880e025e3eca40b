/*
 * Plain holder for one CacheFileInfo row, read and written through CacheFileDBHelper and wrapped
 * by RangeCacheFile; the id stays -1 until one is set.
 */
package com.zendavel.TransferHttpServer.Database;

/**
 * One row of the CacheFileInfo table: a cache file, its total size (0 while unknown) and the time
 * of its last update in epoch seconds.
 */
public class CacheFileInfo {
	private long mId = -1;
	private String mFileName = null;
	/**
	 * RangeCacheFile reads 0 as an unknown size, which keeps the missing range open-ended and
	 * prevents completion.
	 */
	private long mFileSize = 0;
	private int mUpdateTime = 0;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public int getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(int updateTime) {
		mUpdateTime = updateTime;
	}
}
