/*
 * Writes every line to logcat under one tag, and mirrors it to a file as a timestamp, a level
 * letter and the text while a writer is open. setEnable opens the writer, log and logE feed write,
 * and close releases it. Opening, writing and closing all synchronize on the class, so they never
 * interleave.
 */
package com.zendavel.debugtools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide debug log. log() writes only while enabled; logE() always writes. While enabled with a
 * context, each line is also appended to debug.log in the app's files dir until close().
 */
public class DebugLog {
	private static final String TAG = "DebugLog";
	private static boolean mEnable = false;
	private static PrintWriter mWriter = null;

	public static synchronized void setEnable(Context context, boolean enable) {
		// Disabling does not close the file, so logE keeps writing to it until close().
		mEnable = enable;
		// The file is opened only once and an open writer is reused; a null context leaves file
		// output off, while the logcat output still follows the switch.
		if (enable && mWriter == null && context != null) {
			try {
				// Append mode keeps the lines of earlier runs; if opening fails, mWriter stays
				// null and output goes to logcat only.
				mWriter = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "debug.log"), true));
			} catch (Exception e) {
				Log.e(TAG, "open log file failed", e);
			}
		}
	}

	public static boolean getEnable() {
		return mEnable;
	}

	public static void log(String msg) {
		if (mEnable) {
			Log.d(TAG, String.valueOf(msg));
			write("D", String.valueOf(msg));
		}
	}

	public static void log(Throwable e) {
		if (mEnable && e != null) {
			Log.d(TAG, e.toString(), e);
			write("D", Log.getStackTraceString(e));
		}
	}

	public static void logE(String msg) {
		Log.e(TAG, String.valueOf(msg));
		write("E", String.valueOf(msg));
	}

	// Flushes and closes the log file; a later setEnable(context, true) opens it again.
	public static synchronized void close() {
		if (mWriter != null) {
			mWriter.close();
			mWriter = null;
		}
	}

	private static synchronized void write(String level, String msg) {
		if (mWriter != null) {
			mWriter.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + " " + msg);
			// Flushing after every line keeps the file complete even if close() is never reached.
			mWriter.flush();
		}
	}
}
