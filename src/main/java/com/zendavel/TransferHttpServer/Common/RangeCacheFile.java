/*
 * Tracks a partially downloaded cache file. build loads or resets its database row and section
 * list under a class-wide lock. getHttpRange and getMissingHttpRange work out which bytes still
 * need fetching, and download writes one fetched range into the temp file at its own offsets.
 * After each download the new bytes are merged into the sorted section list and the row and
 * sections are written back. completeIfDone renames the temp file once a single section covers
 * byte 0 through the end. The section list and file size are guarded by the instance lock, but the
 * temp file is written outside it.
 */
package com.zendavel.TransferHttpServer.Common;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.Database.CacheFileInfo;
import com.zendavel.TransferHttpServer.Database.CacheFileSectionsInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpRequest;

/**
 * A cache file that is downloaded in ranges. The data goes into the temp file
 * (CommFunc.getTempCacheFileName) at its own offsets; the downloaded ranges are kept as sections in
 * the CacheFileSectionsInfo table. Once the sections cover the whole file, the temp file is
 * renamed to the cache file.
 */
public class RangeCacheFile {
	/**
	 * Largest read from the source, and so the largest chunk written to the temp file and the
	 * client per step.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private SQLiteDatabase mDatabase;
	private CacheFileDBHelper mCacheFileDBHelper;
	private String mCacheFile;
	private String mTempFile;
	private CacheFileInfo mCacheFileInfo;
	/**
	 * addSection keeps this sorted by begin address, with overlapping or touching sections merged;
	 * the range methods walk it in order and stop at the first section beyond a position.
	 */
	private List<CacheFileSectionsInfo> mSections;
	// Range of the client's request, which caps the ranges handed out by getHttpRange
	private HttpRange mRequestRange;

	private RangeCacheFile() {
	}

	/**
	 * Loads the cache file's row and sections, or starts a new empty temp file and row when either
	 * is missing. request may be null (no client range). Returns null on failure.
	 */
	public static RangeCacheFile build(SQLiteDatabase database, CacheFileDBHelper cacheFileDBHelper, HttpRequest request,
			String originalUrl, String cacheFile) {
		// Missing required arguments give null before any file or database work.
		if (database == null || cacheFileDBHelper == null || cacheFile == null || cacheFile.length() == 0) {
			return null;
		}
		CommFunc.log("RangeCacheFile.build: " + originalUrl + " -> " + cacheFile);

		RangeCacheFile rangeCacheFile = new RangeCacheFile();
		rangeCacheFile.mDatabase = database;
		rangeCacheFile.mCacheFileDBHelper = cacheFileDBHelper;
		rangeCacheFile.mCacheFile = cacheFile;
		rangeCacheFile.mTempFile = CommFunc.getTempCacheFileName(cacheFile);
		rangeCacheFile.mRequestRange = (request != null) ? HttpRange.getHttpRequestRange(request) : new HttpRange(-1, -1);

		// Class-wide lock, so two builds never check and reset a row and temp file at the same
		// time.
		synchronized (RangeCacheFile.class) {
			File tempFile = new File(rangeCacheFile.mTempFile);
			CacheFileInfo cacheFileInfo = cacheFileDBHelper.queryCacheFileInfo(database, cacheFile);
			List<CacheFileSectionsInfo> sections = null;
			// Stored sections are reused only when both the row and the temp file exist; a row
			// whose temp file is gone is reset, since its sections describe bytes that no longer
			// exist.
			if (cacheFileInfo != null && tempFile.exists()) {
				sections = cacheFileDBHelper.queryCacheFileSectionsInfo(database, cacheFileInfo.getId());
			} else {
				try {
					if (tempFile.getParentFile() != null) {
						tempFile.getParentFile().mkdirs();
					}
					// "rw" creates the file if absent and does not truncate an existing one;
					// clearing the sections is what marks any old bytes as not downloaded.
					new RandomAccessFile(tempFile, "rw").close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				if (cacheFileInfo != null) {
					cacheFileDBHelper.deleteCacheFileSectionsInfo(database, cacheFileInfo.getId());
					// Size 0 means unknown until a caller sets it, and completeIfDone never
					// completes a file of size 0.
					cacheFileInfo.setFileSize(0);
				} else {
					cacheFileInfo = new CacheFileInfo();
					cacheFileInfo.setFileName(cacheFile);
				}
				// A failed row write makes build return null.
				if (!cacheFileDBHelper.updateCacheFileInfo(database, cacheFileInfo)) {
					return null;
				}
			}
			rangeCacheFile.mCacheFileInfo = cacheFileInfo;
			rangeCacheFile.mSections = (sections != null) ? sections : new ArrayList<CacheFileSectionsInfo>();
		}
		return rangeCacheFile;
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public CacheFileDBHelper getCacheFileDBHelper() {
		return mCacheFileDBHelper;
	}

	/**
	 * Synchronized like the section methods, since completeIfDone reads the size on a downloading
	 * thread while other callers may set it.
	 */
	public synchronized long getFileSize() {
		return mCacheFileInfo.getFileSize();
	}

	public synchronized void setFileSize(long fileSize) {
		mCacheFileInfo.setFileSize(fileSize);
	}

	/**
	 * The range to download for a client that reads from firstBytePos: from there up to the next
	 * downloaded section, and no further than the last byte the client asked for.
	 */
	public synchronized HttpRange getHttpRange(long firstBytePos) {
		// A negative start is treated as byte 0.
		long first = firstBytePos < 0 ? 0 : firstBytePos;
		long last = -1;
		// With sections [0-99] and [500-999] and first 100, the first begin greater than 100 is
		// 500, giving 100-499. A first of 50, inside a section, gives 50-499 because only begins
		// are compared.
		for (CacheFileSectionsInfo section : mSections) {
			if (section.getBeginAddr() > first) {
				last = section.getBeginAddr() - 1;
				break;
			}
		}
		// The client's end caps the result: with a client end of 300, 100-499 becomes 100-300.
		// With no later section and no client end, last stays -1 and the range is open-ended.
		if (mRequestRange.isExisting() && mRequestRange.mLastBytePos >= 0) {
			last = (last < 0) ? mRequestRange.mLastBytePos : Math.min(last, mRequestRange.mLastBytePos);
		}
		return new HttpRange(first, last);
	}

	/** The first range that no section covers, or null when the file is complete. */
	public synchronized HttpRange getMissingHttpRange() {
		long first = 0;
		long last = -1;
		// Sections [0-99] and [200-299] give 100-199. With only [0-99], first becomes 100 and last
		// stays -1, so the result is null for a known size of 100 and the open range 100- while
		// the size is 0.
		for (CacheFileSectionsInfo section : mSections) {
			if (section.getBeginAddr() > first) {
				last = section.getBeginAddr() - 1;
				break;
			}
			first = Math.max(first, section.getEndAddr() + 1);
		}
		if (last < 0 && getFileSize() > 0 && first >= getFileSize()) {
			return null;
		}
		return new HttpRange(first, last);
	}

	/** Writes the row and the sections of this cache file. */
	public synchronized void dumpCacheFileInfo() {
		// Sections are written only when the row write succeeds.
		if (mCacheFileDBHelper.updateCacheFileInfo(mDatabase, mCacheFileInfo)) {
			mCacheFileDBHelper.updateCacheFileSectionsInfo(mDatabase, mCacheFileInfo.getId(), mSections);
		}
	}

	/**
	 * Copies src into the temp file from range.mFirstBytePos, up to range.mLastBytePos when it is
	 * not -1, and also into clientOutputStream when it is not null, until the end of src or until
	 * stopped is set. The bytes written are recorded as a section and persisted, and the temp file
	 * becomes the cache file once complete. Returns the number of bytes written.
	 */
	public long download(InputStream src, HttpRange range, OutputStream clientOutputStream, AtomicBoolean stopped) throws IOException {
		// A first of -1 means the start of the file.
		long pos = range.mFirstBytePos < 0 ? 0 : range.mFirstBytePos;
		long begin = pos;
		RandomAccessFile file = new RandomAccessFile(mTempFile, "rw");
		try {
			// Seeking past the current end is allowed; the file grows on write, and the bytes in
			// between belong to no section.
			file.seek(pos);
			byte[] buffer = new byte[BUFFER_SIZE];
			// The stop flag is checked once per chunk.
			while (!stopped.get()) {
				int len = buffer.length;
				if (range.mLastBytePos >= 0) {
					// For range 100-199 at pos 150, remain is 50, so at most 50 bytes are read and
					// the copy stops right after byte 199.
					long remain = range.mLastBytePos - pos + 1;
					if (remain <= 0) {
						break;
					}
					len = (int) Math.min(len, remain);
				}
				int read = src.read(buffer, 0, len);
				if (read < 0) {
					break;
				}
				// The file is written before the client, so if the client write throws, pos
				// already counts bytes that are on disk and the finally block records them.
				file.write(buffer, 0, read);
				pos += read;
				if (clientOutputStream != null) {
					clientOutputStream.write(buffer, 0, read);
				}
			}
		} finally {
			file.close();
			// Runs even when the source or client stream throws, so partial progress is still
			// recorded; nothing is recorded when no byte was written.
			if (pos > begin) {
				addSection(begin, pos - 1);
				dumpCacheFileInfo();
				completeIfDone();
			}
		}
		return pos - begin;
	}

	private synchronized void addSection(long begin, long end) {
		List<CacheFileSectionsInfo> merged = new ArrayList<CacheFileSectionsInfo>();
		for (CacheFileSectionsInfo section : mSections) {
			// Sections that overlap or touch the new one are absorbed. With [0-99] and [300-399],
			// adding 100-199 absorbs [0-99] because 99 + 1 is not below 100, giving [0-199] and
			// [300-399].
			if (section.getEndAddr() + 1 < begin || section.getBeginAddr() > end + 1) {
				merged.add(section);
			} else {
				begin = Math.min(begin, section.getBeginAddr());
				end = Math.max(end, section.getEndAddr());
			}
		}
		CacheFileSectionsInfo section = new CacheFileSectionsInfo();
		section.setBeginAddr(begin);
		section.setEndAddr(end);
		int idx = 0;
		// Inserts before the first section with a greater or equal begin, keeping the list sorted.
		while (idx < merged.size() && merged.get(idx).getBeginAddr() < begin) {
			idx++;
		}
		merged.add(idx, section);
		mSections = merged;
	}

	private synchronized void completeIfDone() {
		long fileSize = getFileSize();
		// Complete means exactly one section that starts at 0 and reaches fileSize - 1; an unknown
		// size of 0 never completes.
		if (fileSize > 0 && mSections.size() == 1 && mSections.get(0).getBeginAddr() == 0
				&& mSections.get(0).getEndAddr() >= fileSize - 1) {
			File tempFile = new File(mTempFile);
			// A write past the known size can leave the temp file longer than fileSize, so it is
			// cut to exactly fileSize first. If that fails, the rename is skipped and the temp
			// file stays.
			if (tempFile.length() > fileSize) {
				try {
					RandomAccessFile file = new RandomAccessFile(tempFile, "rw");
					file.setLength(fileSize);
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			// If the rename fails, the temp file and its sections remain as they were.
			if (tempFile.renameTo(new File(mCacheFile))) {
				CommFunc.log("Cache file complete: " + mCacheFile);
			}
		}
	}
}
