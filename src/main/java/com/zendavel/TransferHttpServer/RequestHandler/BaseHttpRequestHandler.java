/*
 * Base for the server's request handlers, supplying shared steps: parsing query parameters,
 * opening the upstream connection through CommFunc, copying upstream status and headers into the
 * client response, and answering from a file on disk. responseFileInputStream builds the whole
 * local reply itself. It resolves the path, honours a single Range, and stores the opened stream
 * in the HttpContext so the server can close it if the client disconnects. It may then start a
 * predownload. Subclasses implement handle and combine these steps.
 */
package com.zendavel.TransferHttpServer.RequestHandler;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Helpers for the TransferHttpServer handlers: request parameters, the connection to the original
 * URL, copying its headers, and serving a local or cached file with Range support.
 */
public abstract class BaseHttpRequestHandler implements HttpRequestHandler {

	@Override
	public abstract void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;

	/** The URL-decoded query parameters of the request. */
	protected HashMap<String, String> getUrlRequestParams(HttpRequest request) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The URI holds the path and query as the client sent them, still percent-encoded.
		String uri = request.getRequestLine().getUri();
		int idx = uri.indexOf('?');
		if (idx < 0) {
			return params;
		}
		for (String pair : uri.substring(idx + 1).split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					params.put(URLDecoder.decode(pair, "UTF-8"), "");
				} else {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				CommFunc.log("Bad request parameter: " + pair);
			}
		}
		return params;
	}

	protected URLConnection createURLConnection(String url, Header[] requestHeaders, String serverId) throws IOException {
		// No Range is set here, but a Range among the client's requestHeaders is still forwarded.
		return CommFunc.openURLConnection(url, requestHeaders, null, serverId);
	}

	protected URLConnection createURLConnection(String url, Header[] requestHeaders, HttpRange httpRange, String serverId) throws IOException {
		return CommFunc.openURLConnection(url, requestHeaders, httpRange, serverId);
	}

	/**
	 * Copies the original response's headers, except the ones that the server sets for its own
	 * connection. Returns contentLength, or the Content-Length header when contentLength is unknown
	 * (-1, also for sizes above 2 GB).
	 */
	protected long responseHeadersFromURLConnection(HttpResponse response, URLConnection urlConnection, int contentLength) {
		for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
			String name = entry.getKey();
			// The null key is the status line in URLConnection's header map. Length and
			// transfer-encoding are left to the response entity, and Connection and Keep-Alive
			// describe only the upstream connection.
			if (name == null || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
					|| name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive")) {
				continue;
			}
			for (String value : entry.getValue()) {
				response.addHeader(name, value);
			}
		}
		// A known contentLength wins over the upstream header.
		if (contentLength >= 0) {
			return contentLength;
		}
		String length = urlConnection.getHeaderField("Content-Length");
		if (length != null) {
			try {
				return Long.parseLong(length.trim());
			} catch (NumberFormatException e) {
				CommFunc.log("Bad Content-Length: " + length);
			}
		}
		return -1;
	}

	protected int getResponseCodeFromURLConnection(URLConnection urlConnection) throws IOException {
		if (urlConnection instanceof HttpURLConnection) {
			return ((HttpURLConnection) urlConnection).getResponseCode();
		}
		// A connection that is not HTTP, such as a file URL, has no status code and is treated as
		// 200.
		return HttpStatus.SC_OK;
	}

	protected long getContentLengthFromURLConnection(URLConnection urlConnection, long defaultLength) {
		// Returns the full resource size, which for a 206 reply is larger than this response's
		// body.
		return CommFunc.getTotalLength(urlConnection, defaultLength);
	}

	protected void responseError(HttpResponse response, int statusCode) {
		response.setStatusCode(statusCode);
	}

	protected boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String file,
			boolean isLocalFile) {
		return responseFileInputStream(request, response, context, file, isLocalFile, null, null, null);
	}

	/**
	 * Serves the whole file, or the request's Range of it with 206. A cache file exists only once
	 * it is complete. Returns false when the file is absent. Afterwards handler, if given, starts
	 * predownloading the next item.
	 */
	protected boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String file,
			boolean isLocalFile, TransferRequestHandler handler, String preOriginalUrl, String preCacheFile) {
		if (file == null || file.length() == 0) {
			return false;
		}
		if (isLocalFile && file.startsWith("file://")) {
			file = file.substring("file://".length());
		}
		File localFile = new File(file);
		// Directories and missing paths both return false, leaving the caller to answer another
		// way.
		if (!localFile.isFile()) {
			return false;
		}

		long fileSize = localFile.length();
		long first = 0;
		// For an empty file, last is -1 and the entity length becomes 0.
		long last = fileSize - 1;
		HttpRange httpRange = HttpRange.getHttpRequestRange(request);
		if (httpRange.isExisting()) {
			if (httpRange.mFirstBytePos >= fileSize) {
				response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				response.setHeader("Content-Range", "bytes */" + fileSize);
				return true;
			}
			first = httpRange.mFirstBytePos;
			// For a 1000-byte file, "bytes=900-1999" keeps last at 999, giving Content-Range
			// "bytes 900-999/1000" and a length of 100.
			if (httpRange.mLastBytePos >= 0 && httpRange.mLastBytePos < last) {
				last = httpRange.mLastBytePos;
			}
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(localFile);
			long skipped = 0;
			// skip may skip fewer bytes than asked, so it loops; a result of zero or less is
			// treated as failure so the loop cannot spin.
			while (skipped < first) {
				long n = inputStream.skip(first - skipped);
				if (n <= 0) {
					throw new IOException("skip failed");
				}
				skipped += n;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		if (context != null) {
			// Stored so that TransferHttpServer closes this stream when the client drops
			// mid-response.
			context.setAttribute("ClientInputStreamAttrName", inputStream);
		}

		// The entity length limits how much of the already positioned stream is sent, which ends
		// the body at last.
		InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, last - first + 1);
		// The type is guessed from the file name's extension; when none is found, no content type
		// is set.
		String contentType = URLConnection.guessContentTypeFromName(localFile.getName());
		if (contentType != null) {
			inputStreamEntity.setContentType(contentType);
		}
		response.setEntity(inputStreamEntity);
		response.setHeader("Accept-Ranges", "bytes");
		if (httpRange.isExisting()) {
			response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + fileSize);
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
		}
		CommFunc.log("responseFileInputStream: " + file + " " + first + "-" + last + "/" + fileSize);

		// The entity is streamed after handle returns, so the predownload starts before this
		// response's body is sent.
		if (handler != null) {
			handler.doPredownloadCacheFile(preOriginalUrl, preCacheFile);
		}
		return true;
	}
}
