/*
 * Plain holder for one downloaded section. Both addresses are inclusive, so 100 bytes from offset
 * 0 have end 99. RangeCacheFile merges sections and computes gaps from these values.
 */
package com.zendavel.TransferHttpServer.Database;

/**
 * One row of the CacheFileSectionsInfo table: a downloaded byte range [begin_addr, end_addr] of
 * the cache file with the id cache_file_info_id.
 */
public class CacheFileSectionsInfo {
	private long mId = -1;
	private long mFileId = -1;
	private long mBeginAddr = 0;
	private long mEndAddr = 0;

	public void setId(long id) {
		mId = id;
	}

	public long getFileId() {
		return mFileId;
	}

	public void setFileId(long fileId) {
		mFileId = fileId;
	}

	public long getBeginAddr() {
		return mBeginAddr;
	}

	public void setBeginAddr(long beginAddr) {
		mBeginAddr = beginAddr;
	}

	public long getEndAddr() {
		return mEndAddr;
	}

	public void setEndAddr(long endAddr) {
		mEndAddr = endAddr;
	}
}
