package com.zendavel.common.util;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.zendavel.util.HttpRequestSSLUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * https socket factory for the apache HttpClient of the upload tasks. It trusts a server certificate
 * as HttpRequestSSLUtil does for the server id: the one that the user accepted for the server (a NAS
 * usually has a self-signed one), or one that the system trusts for the host name.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {
	private final String mServerId;
	private HttpsURLConnection mSSLSettings = null;

	public EasySSLSocketFactory(String serverId) {
		mServerId = serverId;
	}

	// HttpRequestSSLUtil sets its socket factory and host name verifier on an https connection;
	// this one is never opened and only holds them.
	private HttpsURLConnection getSSLSettings() throws IOException {
		if (this.mSSLSettings == null) {
			this.mSSLSettings = (HttpsURLConnection) new URL("https://localhost/").openConnection();
			new HttpRequestSSLUtil(null, mServerId, false).setConnectionInfo(this.mSSLSettings);
		}
		return this.mSSLSettings;
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		if ((localAddress != null) || (localPort > 0)) {
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		try {
			sslsock.connect(new InetSocketAddress(host, port), connTimeout);
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		sslsock.setSoTimeout(soTimeout);
		sslsock.startHandshake();
		if (!getSSLSettings().getHostnameVerifier().verify(host, sslsock.getSession())) {
			sslsock.close();
			throw new SSLPeerUnverifiedException("Host name '" + host + "' is not verified");
		}
		return sslsock;
	}

	public Socket createSocket() throws IOException {
		return getSSLSettings().getSSLSocketFactory().createSocket();
	}

	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLSettings().getSSLSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
