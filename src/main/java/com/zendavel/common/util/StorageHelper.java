/*
 * determineStorageOptions fills the shared static fields: mPaths and mLabels hold count entries at
 * the same indexes. Index 0 is always the primary external storage, labelled "Internal Storage",
 * followed by "External SD Card 1", "External SD Card 2" and so on. Until that call runs, count is
 * 0 and the arrays are null. canWrite and getCacheDirectory do not touch these fields.
 */
package com.zendavel.common.util;

import android.content.Context;
import android.os.Environment;

import com.zendavel.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Storage roots found from the mount table (the path that StorageHelperEx takes before KitKat):
 * the primary external storage first, then each other mounted SD card that can be read.
 */
public class StorageHelper {
	public static int count = 0;
	public static String mDefaultSdPath;
	public static String[] mLabels;
	public static String[] mPaths;

	public static void determineStorageOptions() {
		mDefaultSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(mDefaultSdPath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// "<device> <mount point> <type> ...": SD cards are vold block devices or fuse
				// mounts under /mnt or /storage.
				String[] parts = line.split(" ");
				if (parts.length < 3)
					continue;
				String mountPoint = parts[1];
				boolean isCard = parts[0].startsWith("/dev/block/vold/") || parts[2].equals("fuse") || parts[2].equals("sdcardfs");
				if (!isCard || !(mountPoint.startsWith("/mnt/") || mountPoint.startsWith("/storage/")))
					continue;
				File dir = new File(mountPoint);
				// A mount point is skipped when it is already listed or when its canonical path is
				// the primary storage, which catches the same storage mounted under another name.
				// Any exception here ends the scan and keeps the paths found so far.
				if (!paths.contains(mountPoint) && dir.isDirectory() && dir.canRead()
						&& !dir.getCanonicalPath().equals(new File(mDefaultSdPath).getCanonicalPath()))
					paths.add(mountPoint);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		count = paths.size();
		mPaths = paths.toArray(new String[count]);
		mLabels = new String[count];
		for (int i = 0; i < count; i++)
			mLabels[i] = (i == 0) ? "Internal Storage" : "External SD Card " + i;
	}

	// True when a file can be created in the folder at path (File.canWrite is not reliable on
	// SD cards from KitKat on).
	public static boolean canWrite(String path) {
		if (path == null)
			return false;
		// The timestamp in the name makes a clash with an existing file unlikely; createNewFile
		// returns false if the file exists, and that counts as not writable.
		File test = new File(path, ".write_test_" + System.currentTimeMillis());
		try {
			if (test.createNewFile()) {
				test.delete();
				return true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	// The external cache folder when external storage is mounted, else the internal one.
	public static File getCacheDirectory(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = context.getExternalCacheDir();
		// getExternalCacheDir can still return null while storage is mounted, so the internal
		// folder is the fallback in both cases.
		return dir != null ? dir : context.getCacheDir();
	}
}
