/*
 * Runs the local HTTP server. startHttpServer opens a socket on a free port, builds an HttpService
 * that routes TransferRequestHandler.PATTERN to a single TransferRequestHandler, and starts a
 * listen thread that spawns a daemon thread per accepted connection. getTransferUrl turns an
 * original http URL or a local path into a URL on this server. stopHttpServer releases the
 * handler, closes the socket to end the listen loop, and deinitializes the cache database, after
 * which the server can be started again. When a client drops mid-response, the download or stream
 * recorded in that request's context is stopped and closed.
 */
package com.zendavel.TransferHttpServer.Service;

import android.content.Context;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.RequestHandler.TransferRequestHandler;
import com.zendavel.TransferHttpServer.Thread.DownloadFileThread;
import com.zendavel.TransferHttpServer.Thread.DownloadRangeFileThread;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Local HTTP server on every address of the device (a free port) that serves TransferRequestHandler,
 * so that players and cast devices fetch NAS media and local files through it. Its URLs name the
 * device's network address (127.0.0.1 when it has none). Each connection is handled on its own thread.
 */
public class TransferHttpServer {
	/**
	 * Buffer size used by each connection for its socket I/O.
	 */
	private static final int CONNECTION_BUFFER_SIZE = 8 * 1024;

	private Context mContext;
	private ServerSocket mServerSocket = null;
	private Thread mListenThread = null;
	private TransferRequestHandler mTransferRequestHandler = null;
	private HttpService mHttpService = null;

	public TransferHttpServer(Context context) {
		mContext = context;
	}

	/** Starts the server, or only sets the server id when it is already listening. */
	public synchronized boolean startHttpServer(String serverId) {
		// While already listening, only the server id is replaced, so a new server id needs no
		// restart.
		if (isHttpServerListening()) {
			mTransferRequestHandler.setServerId(serverId);
			return true;
		}
		try {
			// The database is initialized before the socket opens, so it is ready when the first
			// request arrives.
			CacheFileDatabaseManager.initializeInstance(mContext);
			// Port 0 asks for a free port, the backlog is 50, and the socket binds all local
			// addresses.
			mServerSocket = new ServerSocket(0, 50);

			mTransferRequestHandler = new TransferRequestHandler();
			mTransferRequestHandler.setServerId(serverId);

			UriHttpRequestHandlerMapper handlerMapper = new UriHttpRequestHandlerMapper();
			handlerMapper.register(TransferRequestHandler.PATTERN, mTransferRequestHandler);
			// ResponseContent(true) sets Content-Length or Transfer-Encoding from the entity even
			// if a handler already set them, which fits with those headers being stripped when
			// upstream headers are copied.
			mHttpService = new HttpService(HttpProcessorBuilder.create()
					.add(new ResponseDate())
					.add(new ResponseContent(true))
					.add(new ResponseConnControl())
					.build(), handlerMapper);

			// Copied into a final local, so the listen loop keeps its own socket after
			// stopHttpServer clears the field.
			final ServerSocket serverSocket = mServerSocket;
			mListenThread = new Thread(new Runnable() {
				@Override
				public void run() {
					listen(serverSocket);
				}
			}, "TransferHttpServer");
			mListenThread.start();
			CommFunc.log("listening on port " + mServerSocket.getLocalPort());
			return true;
		} catch (Exception e) {
			DebugLog.log(e);
			// stopHttpServer checks each field for null, so it undoes whatever was set before the
			// failure.
			stopHttpServer();
			return false;
		}
	}

	public synchronized void stopHttpServer() {
		if (mTransferRequestHandler != null) {
			mTransferRequestHandler.release();
			mTransferRequestHandler = null;
		}
		if (mServerSocket != null) {
			try {
				// Closing makes accept throw in the listen thread, which then sees the socket
				// closed and exits its loop.
				mServerSocket.close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
			mServerSocket = null;
		}
		// The listen thread is not joined; it ends on its own once accept fails.
		mListenThread = null;
		mHttpService = null;
		CacheFileDatabaseManager.deinitializeInstance();
	}

	public synchronized boolean isHttpServerListening() {
		// Listening requires both an open socket and a live listen thread.
		return mServerSocket != null && !mServerSocket.isClosed() && mListenThread != null && mListenThread.isAlive();
	}

	public synchronized String getTransferUrl(String originalUrl) {
		if (!isHttpServerListening()) {
			return null;
		}
		// The "http" prefix also matches https; anything else is treated as a local file path.
		String params = originalUrl.startsWith("http") ? TransferRequestHandler.makeTransferUrlParams(originalUrl)
				: TransferRequestHandler.makeLocalFileUrlParams(originalUrl);
		if (params == null) {
			return null;
		}
		String host = NetworkCheck.getIPAddress(true);
		return "http://" + (host.isEmpty() ? "127.0.0.1" : host) + ":" + mServerSocket.getLocalPort() + params;
	}

	private void listen(ServerSocket serverSocket) {
		// Read once when the thread starts, without the lock, and shared by all connections this
		// loop accepts.
		final HttpService httpService = mHttpService;
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread connectionThread = new Thread(new Runnable() {
					@Override
					public void run() {
						serveConnection(httpService, socket);
					}
				}, "TransferHttpServer-connection");
				// Daemon threads, so open client connections do not keep the process alive.
				connectionThread.setDaemon(true);
				connectionThread.start();
			} catch (IOException e) {
				// After the socket is closed, the exception from accept is expected and not
				// logged.
				if (!serverSocket.isClosed()) {
					DebugLog.log(e);
				}
			}
		}
	}

	/**
	 * Handles the requests of one connection until it is closed. When the client goes away while
	 * a response is being sent, the download feeding it is told and its stream is closed.
	 */
	private void serveConnection(HttpService httpService, Socket socket) {
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(CONNECTION_BUFFER_SIZE);
		try {
			connection.bind(socket);
			while (connection.isOpen()) {
				// A fresh context per request, so attributes from one request on a kept-alive
				// connection do not reach the next.
				HttpContext context = new BasicHttpContext();
				try {
					httpService.handleRequest(connection, context);
				} catch (ConnectionClosedException e) {
					break;
				} catch (IOException e) {
					CommFunc.log("client disconnected: " + e.getMessage());
					onClientDisconnected(context);
					break;
				}
			}
		} catch (IOException | HttpException e) {
			DebugLog.log(e);
		} finally {
			try {
				// Always runs, closing the socket whatever ended the loop.
				connection.shutdown();
			} catch (IOException e) {
				DebugLog.log(e);
			}
		}
	}

	private void onClientDisconnected(HttpContext context) {
		// The stored object decides how to stop: each download thread type stops its own copy
		// loop.
		Object listener = context.getAttribute("ClientDisconnectedListenerAttrName");
		if (listener instanceof DownloadRangeFileThread) {
			((DownloadRangeFileThread) listener).onClientDisconnected();
		} else if (listener instanceof DownloadFileThread) {
			((DownloadFileThread) listener).onClientDisconnected();
		}
		// This also covers plain file streams from responseFileInputStream, which have no listener
		// stored.
		Object inputStream = context.getAttribute("ClientInputStreamAttrName");
		if (inputStream instanceof Closeable) {
			try {
				((Closeable) inputStream).close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
		}
	}
}
