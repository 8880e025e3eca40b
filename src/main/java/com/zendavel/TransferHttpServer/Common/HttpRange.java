/*
 * Holds one byte range, either taken from a client's Range header or built for a request to the
 * original URL, with -1 marking an absent start or end. Callers test isExisting to tell whether a
 * range was given at all.
 */
package com.zendavel.TransferHttpServer.Common;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * A byte range as in "Range: bytes=first-last". mLastBytePos is -1 for an open end, and
 * mFirstBytePos is -1 when there is no range.
 */
public class HttpRange {
	public long mFirstBytePos = -1;
	public long mLastBytePos = -1;

	public HttpRange(long firstBytePos, long lastBytePos) {
		mFirstBytePos = firstBytePos;
		mLastBytePos = lastBytePos;
	}

	/**
	 * Parses the request's Range header. Only the "bytes=first-" and "bytes=first-last" forms are
	 * read; anything else gives a range that does not exist.
	 */
	public static HttpRange getHttpRequestRange(HttpRequest request) {
		// Starts as no range, so any header that is missing or unreadable leaves -1/-1 and callers
		// treat the request as one for the whole resource.
		HttpRange range = new HttpRange(-1, -1);
		Header header = (request != null) ? request.getFirstHeader("Range") : null;
		if (header != null && header.getValue() != null) {
			String value = header.getValue().trim();
			if (value.startsWith("bytes=")) {
				String spec = value.substring("bytes=".length());
				int idx = spec.indexOf('-');
				// idx > 0 requires digits before '-', so a suffix form such as "bytes=-500" is not
				// read. A multi-range such as "bytes=0-1,5-9" fails to parse and is logged.
				// "bytes=100-" gives 100/-1, and "bytes=100-199" gives 100/199.
				if (idx > 0) {
					try {
						long first = Long.parseLong(spec.substring(0, idx).trim());
						String lastString = spec.substring(idx + 1).trim();
						long last = lastString.length() > 0 ? Long.parseLong(lastString) : -1;
						// A reversed range such as "bytes=200-100" is dropped and stays -1/-1.
						if (last < 0 || last >= first) {
							range.mFirstBytePos = first;
							range.mLastBytePos = last;
						}
					} catch (NumberFormatException e) {
						CommFunc.log("Bad Range header: " + value);
					}
				}
			}
		}
		CommFunc.log("HttpRange: " + range.mFirstBytePos + "-" + range.mLastBytePos);
		return range;
	}

	public boolean isExisting() {
		return mFirstBytePos >= 0;
	}
}
