/*
 * Static helpers over java.io.File, Uri and MediaMetadataRetriever, none of which keeps state.
 */
package org.talraren.filemanager.util;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.zendavel.debugtools.DebugLog;

import java.io.File;

/**
 * Local file helpers: names, extensions, Uris and media duration.
 */
public class FileUtils {

	/**
	 * The extension with its dot: "a.txt" gives ".txt", "a.tar.gz" gives ".gz". A name without a
	 * dot gives "", and null gives null.
	 */
	public static String getExtension(String uri) {
		if (uri == null) {
			return null;
		}
		// The last dot of the whole string is used, so ".nomedia" gives itself, "a." gives "." and
		// "dir.v2/readme" gives ".v2/readme".
		int dot = uri.lastIndexOf(".");
		if (dot >= 0) {
			return uri.substring(dot);
		} else {
			return "";
		}
	}

	/**
	 * The file called name inside the folder dir. A null dir gives the name alone.
	 */
	public static File getFile(String curdir, String file) {
		return new File(curdir, file);
	}

	/**
	 * The last segment of a path: "/a/b/c.mp3" gives "c.mp3". A path without "/" is returned as
	 * it is.
	 */
	public static String getFileName(String path) {
		// A path ending in "/" gives "".
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * A file: Uri for the file, e.g. file:///sdcard/a.txt.
	 */
	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}

	/**
	 * The play time of a local audio or video file in seconds, as FileItem.setDuration keeps it.
	 * 0 when the file can't be read as media.
	 */
	public static long getLocalFileDuration(String path) {
		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Any failure, including a duration that can't be parsed, leaves 0.
			retriever.setDataSource(path);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (time != null) {
				// The retriever gives milliseconds and integer division truncates, so 61999 ms
				// gives 61.
				duration = Long.parseLong(time) / 1000;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			try {
				// Released in finally so the retriever is freed on failure too; an error while
				// releasing is only logged.
				retriever.release();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		return duration;
	}
}
