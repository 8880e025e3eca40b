/*
 * Hooks a custom trust manager and host-name verifier into one HttpsURLConnection. During the
 * handshake ServerTrustManager records the certificate's common name. It sets mTrustedByUser when
 * it trusts the certificate through acceptance or the stored copy. The verifier runs after the
 * handshake and reads that flag and mVerifierState. The object keeps this state across
 * connections, so once set, mTrustedByUser stays true for later connections made through it.
 */
package com.zendavel.util;

import android.content.Context;

import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.debugtools.DebugLog;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL handling of an https connection to a NAS (serverId). A server certificate is trusted when
 * the user has accepted it (passCertificate: it is then stored for the server in
 * CertificateHelper), when it is the one stored for the server, or when the system trusts it.
 * Otherwise the handshake fails (SSLHandshakeException). The common name of the certificate
 * seen is kept for getCommonName().
 * Verifier state 1 (default) checks the host name unless the certificate was accepted or stored;
 * 0 accepts any host name.
 */
public class HttpRequestSSLUtil {
	private final Context mContext;
	private final String mServerId;
	private final boolean mPassCertificate;
	/**
	 * Read at verification time, so a change made after setConnectionInfo still applies to a
	 * handshake that has not yet happened.
	 */
	private int mVerifierState = 1;
	private volatile String mCommonName = "";
	/**
	 * Written by the trust manager and read by the verifier, possibly on different threads, hence
	 * volatile. Nothing resets it to false.
	 */
	private volatile boolean mTrustedByUser = false;

	public HttpRequestSSLUtil(Context context, String serverId, boolean passCertificate) {
		mContext = context;
		mServerId = serverId;
		mPassCertificate = passCertificate;
	}

	public void setVerifierState(int state) {
		mVerifierState = state;
	}

	public String getCommonName() {
		return mCommonName;
	}

	public void setConnectionInfo(HttpsURLConnection conn) {
		try {
			// The factory and verifier take effect at the handshake, so this must run before the
			// connection connects. If building the context fails, the failure is only logged and
			// the connection keeps its previous socket factory, while the verifier below is still
			// installed.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new ServerTrustManager() }, null);
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			DebugLog.log(e);
		}
		conn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (mVerifierState == 0 || mTrustedByUser)
					return true;
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		});
	}

	// CN of the subject, from its RFC 2253 form, e.g. "CN=nas.example,O=x" gives "nas.example".
	private static String commonNameOf(X509Certificate cert) {
		String name = cert.getSubjectX500Principal().getName();
		StringBuilder part = new StringBuilder();
		// The loop runs one step past the end with a virtual ',' so the last part is checked too.
		// Example: "O=a\,b,CN=host" gives the part "O=a,b", then "CN=host", and returns "host".
		// Escaped characters are kept without their backslash, and a name with no CN gives "".
		for (int i = 0; i <= name.length(); i++) {
			char c = (i < name.length()) ? name.charAt(i) : ',';
			if (c == '\\' && i + 1 < name.length()) {
				part.append(name.charAt(++i));
			} else if (c == ',' || c == '+') {
				String rdn = part.toString().trim();
				// The match ignores case, so "cn=" also counts.
				if (rdn.regionMatches(true, 0, "CN=", 0, 3))
					return rdn.substring(3);
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return "";
	}

	private class ServerTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("client certificates are not used");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0)
				throw new CertificateException("no server certificate");
			// chain[0] is the server's own certificate. The rest of the chain is used only by the
			// system check below.
			X509Certificate cert = chain[0];
			// Recorded before any decision, so getCommonName() shows the name even when the
			// certificate is then rejected.
			mCommonName = commonNameOf(cert);
			boolean hasServerId = mServerId != null && !mServerId.equals("");
			if (mPassCertificate) {
				// Certificate.equals compares encoded forms, so only a different certificate is
				// stored again. Without a server id the certificate is trusted but not stored.
				if (hasServerId && !cert.equals(CertificateHelper.getCertification(mServerId)))
					CertificateHelper.addCertification(mServerId, cert, mContext);
				mTrustedByUser = true;
				return;
			}
			if (hasServerId && cert.equals(CertificateHelper.getCertification(mServerId))) {
				mTrustedByUser = true;
				return;
			}
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				// The first X509 manager decides: it returns on success, and its rejection is
				// passed on unchanged.
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						((X509TrustManager) tm).checkServerTrusted(chain, authType);
						return;
					}
				}
			} catch (CertificateException e) {
				throw e;
			} catch (Exception e) {
				// Other failures, such as no default algorithm, surface as CertificateException,
				// so the handshake fails the same way.
				throw new CertificateException(e);
			}
			throw new CertificateException("no system trust manager");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Empty: no list of accepted issuers is offered.
			return new X509Certificate[0];
		}
	}
}
