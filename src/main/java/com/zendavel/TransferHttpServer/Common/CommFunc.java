/*
 * Shared helpers for the transfer server: tagged logging, the temp-name rule for cache files, file
 * deletion, opening a connection to the original URL, and reading the total resource size from a
 * response. openURLConnection and getTotalLength are used as a pair. The first builds the request,
 * forwarding the client's headers and an optional Range. The second reads headers after the
 * request is sent, so a ranged reply still yields the full size.
 */
package com.zendavel.TransferHttpServer.Common;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.util.HttpRequestSSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;

public class CommFunc {
	/**
	 * Prefix on every message logged through log, so all of this server's messages share one
	 * marker in DebugLog output.
	 */
	private static final String TAG = "TransferHttpServer: ";

	public static void log(String msg) {
		DebugLog.log(TAG + msg);
	}

	/** The file that a cache file is downloaded into until it is complete. */
	public static String getTempCacheFileName(String cacheFile) {
		// RangeCacheFile and DownloadFileThread both derive the temp name here, so a partial
		// download never sits at the cache path itself; "a.mp4" becomes "a.mp4.tmp".
		return cacheFile + ".tmp";
	}

	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			// delete is tried only when the file exists, so an absent file is not logged as a
			// failure.
			if (file.exists() && !file.delete()) {
				log("deleteFile failed: " + path);
			}
		}
	}

	/**
	 * Opens a connection to url with the client's headers (except Host and Connection) and, when
	 * range is given, a Range header. https goes through the app's SSL handling of serverId.
	 */
	public static URLConnection openURLConnection(String url, Header[] requestHeaders, HttpRange range, String serverId) throws IOException {
		URLConnection urlConnection = new URL(url).openConnection();
		if (urlConnection instanceof HttpsURLConnection) {
			try {
				// A failure in the SSL setup is only logged; the connection is still returned with
				// its default SSL settings.
				HttpRequestSSLUtil httpRequestSSLUtil = new HttpRequestSSLUtil(null, serverId == null ? "" : serverId, false);
				httpRequestSSLUtil.setConnectionInfo((HttpsURLConnection) urlConnection);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		if (requestHeaders != null) {
			for (Header header : requestHeaders) {
				String name = header.getName();
				// Host and Connection describe the client's connection to this local server, so
				// they are dropped and URLConnection supplies its own; addRequestProperty keeps
				// repeated headers.
				if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")) {
					urlConnection.addRequestProperty(name, header.getValue());
				}
			}
		}
		// A first of 100 with last -1 gives "bytes=100-", and with last 199 gives "bytes=100-199".
		// setRequestProperty replaces any Range header copied from the client in the loop above;
		// with a null range, the client's Range passes through unchanged.
		if (range != null && range.mFirstBytePos >= 0) {
			urlConnection.setRequestProperty("Range", "bytes=" + range.mFirstBytePos + "-"
					+ (range.mLastBytePos >= 0 ? String.valueOf(range.mLastBytePos) : ""));
		}
		return urlConnection;
	}

	/** The total size: the part after '/' of Content-Range, else Content-Length, else defaultLength. */
	public static long getTotalLength(URLConnection urlConnection, long defaultLength) {
		// getHeaderField sends the request first if it has not been sent yet.
		String contentRange = urlConnection.getHeaderField("Content-Range");
		if (contentRange != null) {
			// For "bytes 100-199/5000" this returns 5000. An unknown total "*" fails to parse, is
			// logged, and falls through to Content-Length.
			int idx = contentRange.lastIndexOf('/');
			if (idx >= 0) {
				try {
					return Long.parseLong(contentRange.substring(idx + 1).trim());
				} catch (NumberFormatException e) {
					log("Unknown total in Content-Range: " + contentRange);
				}
			}
		}
		String contentLength = urlConnection.getHeaderField("Content-Length");
		if (contentLength != null) {
			try {
				return Long.parseLong(contentLength.trim());
			} catch (NumberFormatException e) {
				log("Bad Content-Length: " + contentLength);
			}
		}
		return defaultLength;
	}
}
