/*
 * Uses the same pipe setup as DownloadFileThread, but routes bytes through
 * RangeCacheFile.download, which records them as a section instead of writing a fresh temp file.
 * The stop flag is an AtomicBoolean passed into download, so onClientDisconnected stops the copy
 * loop there. A predownload of the next item starts only when the range finished without a
 * disconnect. A disconnect that arrives later stops that predownload too; both sides hold the
 * instance lock, so the check and start cannot interleave with the stop.
 */
package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.protocol.HttpContext;

/**
 * Downloads one range of a RangeCacheFile from the original URL into its temp file and feeds the
 * same bytes to the client through getDownloadFileInputStream. When the range is done and a
 * pre-original-url was given, the next item is predownloaded.
 */
public class DownloadRangeFileThread extends Thread {
	private static final int PIPE_BUFFER_SIZE = 256 * 1024;

	private InputStream mSrcInputStream;
	private RangeCacheFile mRangeCacheFile;
	private HttpRange mHttpRange;
	private String mPreOriginalUrl;
	private String mPreCacheFile;
	private String mServerId;
	private PipedInputStream mClientInputStream;
	private PipedOutputStream mClientOutputStream;
	private PredownloadRangeFileThread mPredownloadRangeFileThread = null;
	/**
	 * Shared with RangeCacheFile.download, which checks it once per chunk.
	 */
	private final AtomicBoolean mStopped = new AtomicBoolean(false);

	private DownloadRangeFileThread() {
	}

	public static DownloadRangeFileThread build(HttpContext context, InputStream srcInputStream, RangeCacheFile rangeCacheFile,
			HttpRange httpRange, String preOriginalUrl, String preCacheFile, String serverId) {
		if (srcInputStream == null || rangeCacheFile == null || httpRange == null) {
			return null;
		}
		DownloadRangeFileThread thread = new DownloadRangeFileThread();
		try {
			thread.mClientInputStream = new PipedInputStream(PIPE_BUFFER_SIZE);
			thread.mClientOutputStream = new PipedOutputStream(thread.mClientInputStream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		thread.mSrcInputStream = srcInputStream;
		thread.mRangeCacheFile = rangeCacheFile;
		thread.mHttpRange = httpRange;
		thread.mPreOriginalUrl = preOriginalUrl;
		thread.mPreCacheFile = preCacheFile;
		thread.mServerId = serverId;
		if (context != null) {
			context.setAttribute("ClientInputStreamAttrName", thread.mClientInputStream);
		}
		return thread;
	}

	public InputStream getDownloadFileInputStream() {
		return mClientInputStream;
	}

	/** Bytes the client gets, or -1 when the end of the range is unknown. */
	public long getDownloadFileInputStreamSize() {
		// Range 100-199 gives 100; an open end gives -1, so the response length stays unknown.
		if (mHttpRange.mLastBytePos < 0) {
			return -1;
		}
		return mHttpRange.mLastBytePos - mHttpRange.mFirstBytePos + 1;
	}

	public void onClientDisconnected() {
		CommFunc.log("DownloadRangeFileThread.onClientDisconnected");
		mStopped.set(true);
		closeQuietly(mClientInputStream);
		closeQuietly(mSrcInputStream);
		synchronized (this) {
			// A running predownload is stopped along with the client and the field is cleared.
			if (mPredownloadRangeFileThread != null) {
				mPredownloadRangeFileThread.onClientDisconnected();
				mPredownloadRangeFileThread = null;
			}
		}
	}

	@Override
	public void run() {
		boolean finished = false;
		try {
			// download records the bytes it wrote even when it throws.
			long size = mRangeCacheFile.download(mSrcInputStream, mHttpRange, mClientOutputStream, mStopped);
			CommFunc.log("DownloadRangeFileThread: " + size + " bytes from " + mHttpRange.mFirstBytePos);
			// finished is false when the stop flag ended the copy, even if some bytes were
			// written.
			finished = !mStopped.get();
		} catch (IOException e) {
			CommFunc.log("DownloadRangeFileThread stopped: " + e.getMessage());
		} finally {
			closeQuietly(mClientOutputStream);
			closeQuietly(mSrcInputStream);
		}

		if (finished) {
			synchronized (this) {
				// Checked again under the lock, so a disconnect that came in after the copy ended
				// stops any predownload from starting.
				if (!mStopped.get()) {
					// A null result starts nothing.
					mPredownloadRangeFileThread = PredownloadRangeFileThread.build(mRangeCacheFile.getDatabase(),
							mRangeCacheFile.getCacheFileDBHelper(), mPreOriginalUrl, mPreCacheFile, mServerId);
					if (mPredownloadRangeFileThread != null) {
						mPredownloadRangeFileThread.start();
					}
				}
			}
		}
	}

	/**
	 * Shared by both download threads for streams that the other thread may already have closed;
	 * errors from close are ignored.
	 */
	static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
