/*
 * Serves "/transfer" requests in one of three ways: it streams a local file, proxies a remote URL
 * untouched, or proxies a remote URL while a background thread writes it to a cache file, with or
 * without HTTP Range support. handle reads the query parameters and picks a branch. The cache
 * branches first try to serve an existing cache file through responseFileInputStream. Otherwise
 * they open an upstream URLConnection and give its stream to a download thread, whose own input
 * stream becomes the response entity. One instance holds at most one range download, one plain
 * download and one predownload thread, and each new request of the same kind stops the older
 * thread. The static make* helpers build the query strings that handle parses.
 */
package com.zendavel.TransferHttpServer.RequestHandler;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.Thread.DownloadFileThread;
import com.zendavel.TransferHttpServer.Thread.DownloadRangeFileThread;
import com.zendavel.TransferHttpServer.Thread.PredownloadRangeFileThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class TransferRequestHandler extends BaseHttpRequestHandler {
	/**
	 * Matches the path that is hard-coded at the start of every format string below.
	 */
	public static final String PATTERN = "/transfer";
	
	public static final String PARAMS_ORIGINAL_URL_PREFIX = "original-url";
	public static final String PARAMS_CACHE_FILE_PREFIX  = "cache-file";
	public static final String PARAMS_LOCAL_FILE_PREFIX = "local-file";
	public static final String PARAMS_VERIFY_CONTENT_LENGTH = "verify-length";
	public static final String PARAMS_PRE_ORIGINAL_URL_PREFIX = "pre-original-url";
	public static final String PARAMS_PRE_CACHE_FILE_PREFIX = "pre-cache-file";
	
	/**
	 * Every %s is filled with a UTF-8 URL-encoded value, so slashes, ampersands and equals signs
	 * in a URL cannot split the query.
	 */
	private static final String TRANSFER_URL_PARAMS_FORMAT ="/transfer?original-url=%s";
	private static final String CACHE_FILE_PARAMS_FORMAT ="/transfer?original-url=%s&cache-file=%s&verify-length=%s";
	private static final String CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT ="/transfer?original-url=%s&cache-file=%s&verify-length=%s&pre-original-url=%s&pre-cache-file=%s";
	private static final String LOCAL_FILE_PARAMS_FORMAT ="/transfer?local-file=%s";
	private static final String LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT ="/transfer?local-file=%s&pre-original-url=%s&pre-cache-file=%s";

	/**
	 * The database and helper are opened once per handler and handed to RangeCacheFile and the
	 * range threads, which share them.
	 */
	private SQLiteDatabase mDatabase = null;
	private CacheFileDBHelper mCacheFileDBHelper = null;

	/**
	 * Each field keeps only the latest thread of its kind. The next request of that kind calls
	 * onClientDisconnected on it and drops the reference.
	 */
	private DownloadRangeFileThread mDownloadRangeFileThread = null;
	private DownloadFileThread mDownloadFileThread = null;
	private PredownloadRangeFileThread mPredownloadRangeFileThread = null;
	
	/**
	 * Passed to createURLConnection and the thread builders. It stays empty until setServerId is
	 * called, and the non-range cache path passes null instead.
	 */
	private String mServerId = "";

	/**
	 * Every openDatabase here is balanced by the closeDatabase in release, so release must be
	 * called once per handler.
	 */
	public TransferRequestHandler() {
		// Get Database object
		mDatabase = CacheFileDatabaseManager.getInstance().openDatabase();
		mCacheFileDBHelper = CacheFileDatabaseManager.getInstance().getHelper();

	}
	
	/**
	 * Stops any predownload before closing the database, because that thread was built with
	 * mDatabase.
	 */
	public void release() {
		stopPredownloadCacheFile();
		CacheFileDatabaseManager.getInstance().closeDatabase();
	}
	
	public static String makeTransferUrlParams(String originalUrl)
	{
		String url = null;
		try {
			url = String.format(TRANSFER_URL_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return url;
	}
	
	public static String makeLocalFileUrlParams(String localFileUrl)
	{
		String url = null;
		try {
			url = String.format(LOCAL_FILE_PARAMS_FORMAT, URLEncoder.encode(localFileUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * All three arguments must be non-null, because URLEncoder.encode throws NullPointerException
	 * on null and that exception is not caught here.
	 */
	public static String makeLocalFileUrlParams(String localFileUrl, String preOriginalUrl, String preCacheFile)
	{
		String url = null;
		try {
			url = String.format(LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(localFileUrl, "UTF-8"), 
					URLEncoder.encode(preOriginalUrl, "UTF-8"), 
					URLEncoder.encode(preCacheFile, "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile)
	{
		return makeCacheFileUrlParams(originalUrl, cacheFile, true);
	}
	
	/**
	 * The boolean is written as "1" or "0". handle treats only "0" as the switch to non-range
	 * caching.
	 */
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile, boolean verifyContentLength)
	{
		String url = null;
		try {
			url = String.format(CACHE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"), URLEncoder.encode(cacheFile, "UTF-8"),
					URLEncoder.encode(verifyContentLength == true?"1":"0", "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Always writes verify-length=1, so handle sends these requests down the range-caching path.
	 */
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile, String preOriginalUrl, String preCacheFile)
	{
		String url = null;
		try {
			url = String.format(CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"), URLEncoder.encode(cacheFile, "UTF-8"), URLEncoder.encode("1", "UTF-8"), 
					URLEncoder.encode(preOriginalUrl, "UTF-8"), 
					URLEncoder.encode(preCacheFile, "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Any running predownload is stopped before the new one is built. If build returns null, no
	 * thread is started and the field stays null.
	 */
	public boolean doPredownloadCacheFile(String originalUrl, String cacheFile) {
		if(originalUrl != null && (originalUrl.startsWith("http") || originalUrl.startsWith("https")) &&
				cacheFile != null && cacheFile.length() > 0) 
		{
			stopPredownloadCacheFile();
			mPredownloadRangeFileThread = PredownloadRangeFileThread.build(mDatabase, mCacheFileDBHelper,
				originalUrl, cacheFile, mServerId);
			if( mPredownloadRangeFileThread != null){
				mPredownloadRangeFileThread.start();
			}
		}	
		return false;
	}
	
	/**
	 * onClientDisconnected serves as the stop signal. Clearing the field makes repeated calls do
	 * nothing.
	 */
	private void stopPredownloadCacheFile() {
		if( mPredownloadRangeFileThread != null) {
			mPredownloadRangeFileThread.onClientDisconnected();
			mPredownloadRangeFileThread = null;
		}
	}

	public PredownloadRangeFileThread getPredownloadCacheFileThread() {
		return mPredownloadRangeFileThread;
	}

	
    /**
     * local-file takes precedence over original-url. Any failed branch falls through to the 404 at
     * the end.
     */
    @Override
	public void handle(final HttpRequest request, final HttpResponse response,
			final HttpContext context) throws HttpException, IOException {
    	CommFunc.log("request: getRequestLine = "+ request.getRequestLine().getUri());
		// Any incoming request cancels a pending predownload, which a served response may restart
		// through the pre-* parameters.
		stopPredownloadCacheFile();

		HashMap<String, String> paramsHashMap = getUrlRequestParams(request);// Get original-url, cache-file params
		if(paramsHashMap != null && paramsHashMap.size() > 0) {
			if( paramsHashMap.containsKey(PARAMS_LOCAL_FILE_PREFIX) ) {
				if( responseFileInputStream(request, response, context, paramsHashMap.get(PARAMS_LOCAL_FILE_PREFIX), true,
						this, paramsHashMap.get(PARAMS_PRE_ORIGINAL_URL_PREFIX), paramsHashMap.get(PARAMS_PRE_CACHE_FILE_PREFIX)) ) {
					return;
				}
			} else if( paramsHashMap.containsKey(PARAMS_ORIGINAL_URL_PREFIX) ){
				// Get original url
				String originalUrl = paramsHashMap.get(PARAMS_ORIGINAL_URL_PREFIX);
				
				// Only a lone original-url is proxied directly. Any extra parameter, even an
				// unrelated one, selects the cache path. That path still needs a non-empty
				// cache-file, so "?original-url=X&foo=1" ends in 404.
				if( paramsHashMap.size() == 1 ) {// only "original-url" param
					if( transferUrl(request, response, context, originalUrl) ) {
						return;
					}// else 404
				} else {// cache file
					// cache-file param
					String cacheFile = paramsHashMap.get(PARAMS_CACHE_FILE_PREFIX);
					if( cacheFile!=null && cacheFile.length() > 0 ) {
						boolean bUseRange = true;
						//======================================
						// Parse the Range header of the request
						HttpRange httpRequestRange = HttpRange.getHttpRequestRange(request);
						String verifyContentLength = paramsHashMap.get(PARAMS_VERIFY_CONTENT_LENGTH);
						// verify-length "0" selects whole-file caching without ranges. A client
						// Range request cannot seed a whole file, so it is proxied directly
						// instead. A missing value or any other value keeps the range path.
						if( verifyContentLength != null && verifyContentLength.equals("0") ) {
							if( httpRequestRange.isExisting() ) {
								CommFunc.log("Can not cache file because httpRequest with Range !!");
								if( transferUrl(request, response, context, originalUrl) ) {
									return;
								} else // 404
								{
									// Returns immediately after writing the 404, so the
									// fall-through 404 below is not written a second time.
									responseError(response, HttpStatus.SC_NOT_FOUND);
									return;
								}
							}
							bUseRange = false;
						}
						
						if( bUseRange ) {
							if( cacehFileWithRange(request, response, context, originalUrl, cacheFile, paramsHashMap.get(PARAMS_PRE_ORIGINAL_URL_PREFIX), paramsHashMap.get(PARAMS_PRE_CACHE_FILE_PREFIX), httpRequestRange) ) {
								return;
							}
						} else {
							if( cacehFileWithoutRange(request, response, context, originalUrl, cacheFile) ) {
								return;
							}
						}
						//======================================
					}
				}
			}
		}
		
		// Reached when there are no parameters, when a required parameter is missing or empty, or
		// when the chosen branch returned false.
		responseError(response, HttpStatus.SC_NOT_FOUND);
	}
	
    public void setServerId(String serverId) {
    	mServerId = serverId;
    }
    
	//-----------------------------
	// Stream the original URL straight to the client without caching
	private boolean transferUrl(HttpRequest request, HttpResponse response, HttpContext context, String originalUrl) {
		InputStream urlInputStream = null;
		URLConnection urlConnection = null;
		
		try 
		{
			urlConnection = createURLConnection(originalUrl, request.getAllHeaders(), mServerId);
			if( urlConnection != null ) {
				urlInputStream = urlConnection.getInputStream();
				// The raw upstream stream is published in the context under this attribute name
				// for code outside this method.
				if( context!=null )	context.setAttribute("ClientInputStreamAttrName", urlInputStream);

				long contentLength = responseHeadersFromURLConnection(response, urlConnection, urlConnection.getContentLength());
				CommFunc.log("contentLength: " + contentLength);

				response.setStatusCode(getResponseCodeFromURLConnection(urlConnection));
				
				InputStreamEntity inputStreamEntity =  new InputStreamEntity(urlInputStream, contentLength);
				
				response.setEntity(inputStreamEntity);
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only on failure. On success the stream belongs to the entity and must stay open.
		if( urlInputStream != null ) {
			try {
				urlInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private boolean cacehFileWithRange(HttpRequest request, HttpResponse response, HttpContext context, 
			String originalUrl, String cacheFile, String preOriginalUrl, String preCacheFile, HttpRange httpRequestRange) {

		InputStream urlInputStream = null;
		//----------------------------------------------
		if( mDownloadRangeFileThread != null ) // Close inputstream when open next time
		{
			CommFunc.log("call DownloadRangeFileThread.onClientDisconnected()");
			mDownloadRangeFileThread.onClientDisconnected();
			mDownloadRangeFileThread = null;
		}

		boolean bResponse = false;
		// An existing cache file is served first. Only when that fails does the method go to the
		// origin.
		if( responseFileInputStream(request, response, context, cacheFile, false, this,
				preOriginalUrl, preCacheFile) )
		{// exists cache file and response OK
			bResponse = true;
		}
		else 
		{// Create file when file is not existing
			try {
				
				RangeCacheFile rangeCacheFile = RangeCacheFile.build(mDatabase, mCacheFileDBHelper,
						request, originalUrl, cacheFile);
				if( rangeCacheFile != null )
				{
					// The range to request upstream is derived by RangeCacheFile from the client's
					// first byte position.
					HttpRange httpRange = rangeCacheFile.getHttpRange(httpRequestRange.mFirstBytePos);
					
					// Skips the request when the size is known and the start lies at or past the
					// end. For example, size 1000 and first byte 1000 logs and returns false,
					// which becomes a 404 in handle.
					if( !( rangeCacheFile.getFileSize() > 0 && httpRequestRange.mFirstBytePos >= rangeCacheFile.getFileSize()) )
					{
						URLConnection urlConnection = createURLConnection(originalUrl, null, httpRange, mServerId);
						if( urlConnection != null )
						{
							urlInputStream = urlConnection.getInputStream();
							
							// For a ranged upstream request this is the length of the part only,
							// not the file size.
							long contentLength = urlConnection.getContentLength();// Just one-part of data and not fileSize
							// A first byte of 0 or less with an open end means the whole file is
							// being fetched, which is the only point where the total size is
							// learned and stored.
							if( httpRange.mFirstBytePos <=0 && httpRange.mLastBytePos == -1)
							{
								contentLength = getContentLengthFromURLConnection(urlConnection, contentLength);
								rangeCacheFile.setFileSize(contentLength);
								rangeCacheFile.dumpCacheFileInfo();
							}
							
							// Turns the open markers into concrete bounds. With a file size of
							// 1000, (-1, -1) becomes 0 to 999.
							if( httpRange.mFirstBytePos < 0 ) httpRange.mFirstBytePos = 0;
							if( httpRange.mLastBytePos == -1 ) httpRange.mLastBytePos = rangeCacheFile.getFileSize() - 1;
							
							mDownloadRangeFileThread = DownloadRangeFileThread.build(context, urlInputStream, rangeCacheFile, httpRange, preOriginalUrl, preCacheFile, mServerId);
							if( mDownloadRangeFileThread != null )
							{
								//----------------------------------------------
								if( context!=null )	{
									// Registers the thread as the context's disconnect listener,
									// so it can be notified when the client goes away.
									context.setAttribute("ClientDisconnectedListenerAttrName", mDownloadRangeFileThread);
								}
								//----------------------------------------------
								mDownloadRangeFileThread.start();
								
								// The client reads from the thread's stream, which the thread
								// fills while it writes the cache, and not from the upstream
								// stream directly.
								InputStreamEntity inputStreamEntity = new InputStreamEntity(mDownloadRangeFileThread.getDownloadFileInputStream(), mDownloadRangeFileThread.getDownloadFileInputStreamSize());
								response.setEntity(inputStreamEntity);
								
								// The status is 206 only when the client sent a Range header.
								// Otherwise it is 200, even if the data comes from a mid-file
								// upstream range.
								int statusCode = httpRequestRange.isExisting()?HttpStatus.SC_PARTIAL_CONTENT:HttpStatus.SC_OK;
								response.setStatusCode( statusCode );

								CommFunc.log("response.setStatusCode = " + statusCode);
								bResponse = true;
							}
						}
					}
					else
					{
						CommFunc.log("firstBytePos >= fileSize: " + httpRequestRange.mFirstBytePos + ","
								+ rangeCacheFile.getFileSize());
					}
				}
			} catch (IOException e) {
				CommFunc.log("HttpRequest handle - stop ( IOException )");
				e.printStackTrace();
			}
		}
		
		// Once the download thread has been built with urlInputStream, this method no longer
		// closes it.
		if( !bResponse )
		{
			if( urlInputStream != null )
			{
				try {
					urlInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bResponse;
	}
	
	/**
	 * Caches the whole file in one pass, passing null as the server id and forwarding all client
	 * headers.
	 */
	private boolean cacehFileWithoutRange(HttpRequest request, HttpResponse response, HttpContext context,
			String originalUrl, String cacheFile) {
		boolean bResponse = false;
		InputStream urlInputStream = null;
		//----------------------------------------------
		if( mDownloadFileThread != null )// Close inputstream when open next time
		{
			CommFunc.log("call DownloadFileThread.onClientDisconnected()");
			mDownloadFileThread.onClientDisconnected();
			mDownloadFileThread = null;
		}
		
		if( responseFileInputStream(request, response, context, cacheFile, false) ) 
		{// found cache file and response OK
			bResponse = true;
		}
		else 
		{// Create file with response when file is not existing
			try {
				// The old temp file for this cache name is removed before a fresh download writes
				// to it.
				CommFunc.deleteFile(CommFunc.getTempCacheFileName(cacheFile));
				URLConnection urlConnection = createURLConnection(originalUrl, request.getAllHeaders(), null);
				
				if( urlConnection != null )
				{
					urlInputStream = urlConnection.getInputStream();
					
					// Upstream headers are copied onto the response. The length it returns also
					// sizes the thread and the entity.
					long contentLength = responseHeadersFromURLConnection(response, urlConnection, urlConnection.getContentLength());// Response headers from the original URL
					
					mDownloadFileThread = DownloadFileThread.build(context, urlInputStream, contentLength, cacheFile, false);
					if( mDownloadFileThread != null )
					{
						//----------------------------------------------
						if( context!=null )	{
							context.setAttribute("ClientDisconnectedListenerAttrName", mDownloadFileThread);
						}
						//----------------------------------------------
						mDownloadFileThread.start();
						
						InputStreamEntity inputStreamEntity = new InputStreamEntity(mDownloadFileThread.getDownloadFileInputStream(), contentLength);
						response.setEntity(inputStreamEntity);
						// Always 200, because this path runs only when the client sent no Range
						// header.
						response.setStatusCode(HttpStatus.SC_OK);
						
						bResponse = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}

		// As in the range path, the upstream stream is closed here only if no thread took it over.
		if( !bResponse )
		{
			if( urlInputStream != null )
			{
				try {
					urlInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bResponse;
	}
}
