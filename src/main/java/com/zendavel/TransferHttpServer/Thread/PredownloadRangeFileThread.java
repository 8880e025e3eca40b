/*
 * Fetches a remote file into a range cache in the background. build() accepts only a URL and cache
 * path that still need work, and wraps the RangeCacheFile it opens for them. run() then asks that
 * file for one missing range at a time, opens an HTTP request for that range, takes the total size
 * from the first response if the cache lacks it, and passes the stream to RangeCacheFile.download.
 * onClientDisconnected may be called from another thread; it shares mStopped and mSrcInputStream
 * with run() to end the loop.
 */
package com.zendavel.TransferHttpServer.Thread;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the missing ranges of the next item's cache file in the background, until the file is
 * complete or onClientDisconnected is called.
 */
public class PredownloadRangeFileThread extends Thread {
	private RangeCacheFile mRangeCacheFile;
	private String mOriginalUrl;
	private String mServerId;
	/**
	 * Volatile because onClientDisconnected reads it on another thread to close the stream that
	 * run() is reading.
	 */
	private volatile InputStream mSrcInputStream = null;
	private final AtomicBoolean mStopped = new AtomicBoolean(false);

	private PredownloadRangeFileThread() {
	}

	/** Returns null when there is nothing to download (no URL, or the cache file is complete) or on failure. */
	public static PredownloadRangeFileThread build(SQLiteDatabase database, CacheFileDBHelper cacheFileDBHelper,
			String originalUrl, String cacheFile, String serverId) {
		if (originalUrl == null || originalUrl.length() == 0 || cacheFile == null || cacheFile.length() == 0
				|| new File(cacheFile).exists()) {
			return null;
		}
		RangeCacheFile rangeCacheFile = RangeCacheFile.build(database, cacheFileDBHelper, null, originalUrl, cacheFile);
		if (rangeCacheFile == null) {
			return null;
		}
		PredownloadRangeFileThread thread = new PredownloadRangeFileThread();
		thread.mRangeCacheFile = rangeCacheFile;
		thread.mOriginalUrl = originalUrl;
		thread.mServerId = serverId;
		return thread;
	}

	public void onClientDisconnected() {
		CommFunc.log("PredownloadRangeFileThread.onClientDisconnected");
		// The flag is set before the stream is closed, so when run() comes back from the closed
		// stream it finds the stop and leaves the loop.
		mStopped.set(true);
		DownloadRangeFileThread.closeQuietly(mSrcInputStream);
	}

	@Override
	public void run() {
		try {
			HttpRange httpRange;
			while (!mStopped.get() && (httpRange = mRangeCacheFile.getMissingHttpRange()) != null) {
				URLConnection urlConnection = CommFunc.openURLConnection(mOriginalUrl, null, httpRange, mServerId);
				mSrcInputStream = urlConnection.getInputStream();
				// A stop that arrives while the request is being opened is caught here, before a
				// whole range is downloaded.
				if (mStopped.get()) {
					break;
				}
				// For example, a new cache file with size 0 takes its size from this response; if
				// the response gives none (-1), the prefetch ends.
				if (mRangeCacheFile.getFileSize() <= 0) {
					mRangeCacheFile.setFileSize(CommFunc.getTotalLength(urlConnection, -1));
					if (mRangeCacheFile.getFileSize() <= 0) {
						CommFunc.log("Predownload: unknown size of " + mOriginalUrl);
						break;
					}
				}
				if (mRangeCacheFile.download(mSrcInputStream, httpRange, null, mStopped) <= 0) {
					break;
				}
				// Each range's stream is closed before the next request; the finally block closes
				// the last one again, whichever way the loop ends.
				DownloadRangeFileThread.closeQuietly(mSrcInputStream);
			}
		} catch (IOException e) {
			// An IOException from any range ends the whole prefetch, and ranges not yet fetched
			// stay missing.
			CommFunc.log("Predownload stopped: " + e.getMessage());
		} finally {
			DownloadRangeFileThread.closeQuietly(mSrcInputStream);
		}
	}
}
