/*
 * Runs one full download on its own thread. The caller builds it, hands getDownloadFileInputStream
 * to the response, and starts it. run then copies source bytes to the temp file and then into a
 * pipe that the response reads. The connection thread reads the pipe while this thread writes it,
 * so the response only advances while run is active. onClientDisconnected, called from the
 * connection thread, sets the stop flag and closes the pipe's read end and the source so run
 * leaves its loop.
 */
package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.CommFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.http.protocol.HttpContext;

/**
 * Copies the original URL's stream into the temp file of cacheFile and feeds the same bytes to the
 * client through getDownloadFileInputStream. The temp file becomes the cache file only when the
 * whole stream was read (and, with verifyContentLength, when its size equals contentLength);
 * otherwise it is deleted.
 */
public class DownloadFileThread extends Thread {
	/**
	 * The pipe can hold up to 256 KB ahead of the client; once it is full, writes block until the
	 * client reads.
	 */
	private static final int PIPE_BUFFER_SIZE = 256 * 1024;
	private static final int BUFFER_SIZE = 64 * 1024;

	private InputStream mSrcInputStream;
	private long mContentLength;
	private String mCacheFile;
	private boolean mVerifyContentLength;
	private PipedInputStream mClientInputStream;
	private PipedOutputStream mClientOutputStream;
	/**
	 * volatile because the connection thread sets it and run reads it.
	 */
	private volatile boolean mStopped = false;

	private DownloadFileThread() {
	}

	public static DownloadFileThread build(HttpContext context, InputStream srcInputStream, long contentLength, String cacheFile,
			boolean verifyContentLength) {
		if (srcInputStream == null || cacheFile == null || cacheFile.length() == 0) {
			return null;
		}
		DownloadFileThread thread = new DownloadFileThread();
		try {
			thread.mClientInputStream = new PipedInputStream(PIPE_BUFFER_SIZE);
			thread.mClientOutputStream = new PipedOutputStream(thread.mClientInputStream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		thread.mSrcInputStream = srcInputStream;
		thread.mContentLength = contentLength;
		thread.mCacheFile = cacheFile;
		thread.mVerifyContentLength = verifyContentLength;
		if (context != null) {
			// Stored so the server's disconnect handling can close the pipe's read end.
			context.setAttribute("ClientInputStreamAttrName", thread.mClientInputStream);
		}
		return thread;
	}

	public InputStream getDownloadFileInputStream() {
		return mClientInputStream;
	}

	public void onClientDisconnected() {
		CommFunc.log("DownloadFileThread.onClientDisconnected");
		mStopped = true;
		DownloadRangeFileThread.closeQuietly(mClientInputStream);
		DownloadRangeFileThread.closeQuietly(mSrcInputStream);
	}

	@Override
	public void run() {
		String tempFile = CommFunc.getTempCacheFileName(mCacheFile);
		boolean complete = false;
		long total = 0;
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(tempFile);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// The flag is checked per chunk; a write blocked on a full pipe fails once the read
			// end is closed, which also ends the loop.
			while (!mStopped && (read = mSrcInputStream.read(buffer)) >= 0) {
				fileOutputStream.write(buffer, 0, read);
				total += read;
				mClientOutputStream.write(buffer, 0, read);
			}
			// With verifyContentLength and a contentLength of 1000, reading 999 bytes leaves
			// complete false and the temp file is deleted.
			complete = !mStopped && (!mVerifyContentLength || total == mContentLength);
		} catch (IOException e) {
			CommFunc.log("DownloadFileThread stopped: " + e.getMessage());
		} finally {
			DownloadRangeFileThread.closeQuietly(fileOutputStream);
			// Closing the write end lets the client see end of stream after the bytes still in the
			// pipe.
			DownloadRangeFileThread.closeQuietly(mClientOutputStream);
			DownloadRangeFileThread.closeQuietly(mSrcInputStream);
		}

		// A failed rename also ends in deleting the temp file.
		if (complete && new File(tempFile).renameTo(new File(mCacheFile))) {
			CommFunc.log("Cache file complete: " + mCacheFile + " (" + total + " bytes)");
		} else {
			CommFunc.deleteFile(tempFile);
		}
	}
}
