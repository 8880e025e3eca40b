/*
 * TLS sockets for the apache HttpClient connection layer. One SSLContext, built on first use,
 * backs both createSocket forms: a new unconnected socket, or TLS layered over a socket that is
 * already connected. connectSocket binds when asked, connects with the request's connection
 * timeout, then applies its read timeout.
 */
package com.zendavel.common.util;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * https socket factory for the apache HttpClient of the upload tasks. It accepts any server
 * certificate (a NAS usually has a self-signed one).
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {
	private SSLContext sslcontext = null;

	private static SSLContext createEasySSLContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context;
		} catch (Exception e) {
			// Any setup failure reaches the caller as an IOException with the original message.
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null)
			this.sslcontext = createEasySSLContext();
		return this.sslcontext;
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		// A socket passed in is reused; otherwise a new unconnected one is made.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		if ((localAddress != null) || (localPort > 0)) {
			// A negative local port means any port, e.g. -1 binds port 0.
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		try {
			sslsock.connect(new InetSocketAddress(host, port), connTimeout);
		} catch (SocketTimeoutException e) {
			// Rethrown as ConnectTimeoutException so HttpClient reports it as a connect timeout.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		// Set only after connecting, so connect uses connTimeout while later I/O uses soTimeout.
		sslsock.setSoTimeout(soTimeout);
		return sslsock;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		// Every socket made here is TLS, so each one is reported as secure.
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
