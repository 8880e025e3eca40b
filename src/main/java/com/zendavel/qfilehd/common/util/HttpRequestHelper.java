/*
 * Sends blocking HTTP GET and POST requests to a server and returns the response body as text. The
 * get and post overloads all follow the same path. Each picks a plain or TLS connection from the
 * server or session scheme string, or from an explicit flag, and passes TLS connections to
 * CommonResource.setConnectionInfo with the server ID and certificate flag. It then sets a
 * User-Agent carrying the application version and the timeouts, sends the request and reads the
 * body line by line. Those overloads only log exceptions and return an empty or partial string,
 * while postAndGetConnection throws and hands the open connection back to its caller.
 */
package com.zendavel.qfilehd.common.util;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestHelper {
	public static final int	GET	= 0;
	public static final int	POST	= 1;

	public static String get(String strURL, Server server) {
		StringBuilder buffer = null;
        HttpsURLConnection sslconnection = null;
        HttpURLConnection connection = null;

		try {
			BufferedReader bufReader = null;
            if (server.getSSL().equals("https://")) {
                // The cast needs strURL itself to be an https URL; an http URL here throws
                // ClassCastException, which the catch turns into an empty result.
                sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
                CommonResource.setConnectionInfo(sslconnection, server.getID(), server.isSslCertificatePass(), null);

                sslconnection.setUseCaches(false);
                sslconnection.setDoInput(true);
                sslconnection.setDoOutput(false);
                sslconnection.setRequestMethod("GET");
                sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                sslconnection.setConnectTimeout(30000);
                sslconnection.setReadTimeout(30000);

                // All properties and timeouts have to be set before connect(), since changing them
                // on a connected HttpURLConnection throws IllegalStateException.
                sslconnection.connect();

                // InputStreamReader uses the platform default charset, so the body is decoded with
                // it whatever charset the server declares.
                bufReader = new BufferedReader(
                        new InputStreamReader(sslconnection.getInputStream()));
            }
            else {
                // The plain branch skips setConnectionInfo, so the server's certificate settings
                // play no part here.
                connection = (HttpURLConnection) (new URL(strURL)).openConnection();

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.connect();
                bufReader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            }
			// The buffer is only created once the response stream is open, so a null buffer below
			// means nothing was received and "" is returned.
			buffer = new StringBuilder();
			String line;

			// readLine strips \n, \r\n or \r, and each line gets "\n" appended, so a body "a\r\nb"
			// comes out as "a\nb\n".
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			bufReader.close();
		} catch (Exception e) {
			// Exceptions are only logged; if readLine threw midway, the lines already appended
			// stay in buffer and are returned as a partial body rather than "".
			DebugLog.log(e);
		} finally {
			// At most one of the two connections is non-null, so at most one disconnect runs, and
			// none when opening the URL failed.
			if (connection != null)
				connection.disconnect();
            if (sslconnection != null)
                sslconnection.disconnect();
		}

		if (buffer != null) {
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Same flow as the Server overload, but the scheme comes from session.getSSL() and the
	 * certificate settings from session.getServer(). The two tunnel login methods use
	 * Session.CLOUDLINK_TIMEOUT for both connect and read; every other method uses 30000 ms.
	 */
	public static String get(String strURL, Session session) {
		StringBuilder buffer = null;
		HttpsURLConnection sslconnection = null;
        HttpURLConnection connection = null;

		try {
			BufferedReader bufReader = null;
			String line = "";

			if (session.getSSL().equals("https://")) {
                sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
                CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);

				sslconnection.setUseCaches(false);
				sslconnection.setDoInput(true);
				sslconnection.setDoOutput(false);
				sslconnection.setRequestMethod("GET");
				sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				// login methods 5 and 6 get a longer timeout
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					sslconnection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					sslconnection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					sslconnection.setConnectTimeout(30000);
					sslconnection.setReadTimeout(30000);
				}

				sslconnection.connect();

				bufReader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
			} else {
				connection = (HttpURLConnection) (new URL(strURL)).openConnection();

				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
				}

				connection.connect();
				bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			buffer = new StringBuilder();

			while ((line = bufReader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			bufReader.close();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (connection != null)
				connection.disconnect();

			if (sslconnection != null)
				sslconnection.disconnect();
		}

		if (buffer != null) {
			return buffer.toString();
		} else {
			return "";
		}
	}

	public static String get(String strURL, Session session, boolean isHttps) {
		StringBuilder buffer = null;
        HttpsURLConnection sslconnection = null;
		HttpURLConnection connection = null;

		try {
			BufferedReader bufReader = null;
			String line = "";

			if (isHttps) {
                sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
                CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);

                sslconnection.setUseCaches(false);
                sslconnection.setDoInput(true);
                sslconnection.setDoOutput(false);
                sslconnection.setRequestMethod("GET");
                sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                // login methods 5 and 6 get a longer timeout
                if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
                    sslconnection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
                    sslconnection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
                } else {
                    sslconnection.setConnectTimeout(30000);
                    sslconnection.setReadTimeout(30000);
                }

                sslconnection.connect();

                bufReader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
			} else {
            	connection = (HttpURLConnection) (new URL(strURL)).openConnection();

				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
				}

				connection.connect();
				bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			buffer = new StringBuilder();

			while ((line = bufReader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			bufReader.close();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (connection != null)
				connection.disconnect();

            if (sslconnection != null)
                sslconnection.disconnect();
		}

		if (buffer != null) {
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience form with a 30-second timeout, which the four-argument overload turns into 30000
	 * ms.
	 */
	public static String post(String strURL, Session session, String postData) {
		return post(strURL, session, postData, 30);
	}
	/**
	 * secTimeout is in seconds and is multiplied by 1000 for both timeouts unless the session uses
	 * a tunnel login method. The product is int arithmetic, so values above 2147483 can wrap to a
	 * negative number, making setConnectTimeout throw IllegalArgumentException, which ends as "".
	 * Zero means no timeout for HttpURLConnection.
	 */
	public static String post(String strURL, Session session, String postData, int secTimeout) {
		StringBuilder buffer = null;
		HttpsURLConnection sslconnection = null;
		HttpURLConnection connection = null;

		// Only the character count is logged, never the body itself.
		if (postData != null)
			DebugLog.log("postData.length(): " + postData.length());

		try {
			BufferedReader bufReader = null;
			String line = "";
			DataOutputStream os = null;

			if (session.getSSL().equals("https://")) {
                sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
                CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
                sslconnection.setUseCaches(false);
                sslconnection.setDoInput(true);
                sslconnection.setDoOutput(true);
                sslconnection.setRequestMethod("POST");
                sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                // login methods 5 and 6 always use a 60 second timeout
                if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
                    sslconnection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
                    sslconnection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
                } else {
                    sslconnection.setConnectTimeout(secTimeout * 1000);
                    sslconnection.setReadTimeout(secTimeout * 1000);
                }

                // postData.length() counts chars, and writeBytes below writes one byte per char
                // (its low eight bits), so the declared fixed length matches the bytes sent. With
                // null postData no length is set and the POST goes out with an empty body.
                if (postData != null)
                    sslconnection.setFixedLengthStreamingMode(postData.length());
                // getOutputStream connects implicitly, which is why there is no connect() call;
                // every property above must already be set at this point.
                os = new DataOutputStream(sslconnection.getOutputStream());
                if (os != null && postData != null)
                    os.writeBytes(postData);

                // Requesting the input stream finishes the request and waits for the response,
                // bounded by the read timeout.
                bufReader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }
            else {
            	connection = (HttpURLConnection) (new URL(strURL)).openConnection();
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					connection.setConnectTimeout(secTimeout * 1000);
                    		connection.setReadTimeout(secTimeout * 1000);
				}

                if (postData != null)
                    connection.setFixedLengthStreamingMode(postData.length());
                os = new DataOutputStream(connection.getOutputStream());
                if (os != null && postData != null)
                    os.writeBytes(postData);

				bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

			buffer = new StringBuilder();
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			bufReader.close();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

    		if (sslconnection != null) {
    			sslconnection.disconnect();
    		}
		}

		if (buffer != null) {
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Unlike the previous overload, the body is turned into bytes first: UTF-8 when isUTF8 is
	 * true, otherwise the platform default charset, and the fixed length is the byte count. For
	 * example, "é" is one char but two UTF-8 bytes, so a length of 2 is declared. A null postData
	 * returns "" without opening any connection, and outside the tunnel methods the timeout is
	 * always 30000 ms.
	 */
	public static String post(String strURL, Session session, String postData, boolean isUTF8) {
		StringBuilder buffer = null;
    		HttpsURLConnection sslconnection = null;
		HttpURLConnection connection = null;
		String result = "";
		byte[] postDataByteArray = null;

		try {
			BufferedReader bufReader = null;
			String line = "";
			DataOutputStream os = null;

			if (postData != null) {
				// getBytes("UTF-8") declares UnsupportedEncodingException; the general catch below
				// handles it like any network error.
				if(isUTF8)
					postDataByteArray = postData.getBytes("UTF-8");
				else
					postDataByteArray = postData.getBytes();
			} else {
				// Returning inside try still runs finally, but both connections are still null
				// there, so nothing is disconnected.
				return "";
			}

			if(postDataByteArray == null) {
				return "";
			}
			if (session.getSSL().equals("https://")) {
                		sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
                		CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
                		sslconnection.setUseCaches(false);
                		sslconnection.setDoInput(true);
                		sslconnection.setDoOutput(true);
                		sslconnection.setRequestMethod("POST");
                		sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				// login methods 5 and 6 get a longer timeout
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					sslconnection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					sslconnection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					sslconnection.setConnectTimeout(30000);
					sslconnection.setReadTimeout(30000);
				}

						sslconnection.setFixedLengthStreamingMode(postDataByteArray.length);
						os = new DataOutputStream(sslconnection.getOutputStream());
						if (os != null)
							os.write(postDataByteArray);

						bufReader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
					}
					else {
                		connection = (HttpURLConnection) (new URL(strURL)).openConnection();
                		connection.setUseCaches(false);
                		connection.setDoInput(true);
                		connection.setDoOutput(true);
                		connection.setRequestMethod("POST");
                		connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
						if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
							connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
							connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
						} else {
							connection.setConnectTimeout(30000);
                        	connection.setReadTimeout(30000);
						}

                		connection.setFixedLengthStreamingMode(postDataByteArray.length);
                		os = new DataOutputStream(connection.getOutputStream());
                		if (os != null)
                    			os.write(postDataByteArray);

						bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					}

					buffer = new StringBuilder();
					while ((line = bufReader.readLine()) != null) {
						buffer.append(line + "\n");
					}
					bufReader.close();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			if (sslconnection != null) {
    				sslconnection.disconnect();
    			}
		}

		if (buffer != null) {
			result = buffer.toString();
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Putting the boolean before postData is what tells this overload apart from the isUTF8 one
	 * with the same parameter types. Here the boolean selects the scheme, and the body is always
	 * UTF-8.
	 */
	public static String post(String strURL, Session session, boolean isHttps, String postData) {
		StringBuilder buffer = null;
    		HttpsURLConnection sslconnection = null;
		HttpURLConnection connection = null;
		String result = "";
		byte[] postDataByteArray = null;

		try {
			BufferedReader bufReader = null;
			String line = "";
			DataOutputStream os = null;

			if (postData != null) {
				postDataByteArray = postData.getBytes("UTF-8");
			} else {
				return "";
			}

			if(postDataByteArray == null) {
				return "";
			}
			if (isHttps) {
				sslconnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
				CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
				sslconnection.setUseCaches(false);
				sslconnection.setDoInput(true);
				sslconnection.setDoOutput(true);
				sslconnection.setRequestMethod("POST");
				sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				// login methods 5 and 6 get a longer timeout
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					sslconnection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					sslconnection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					sslconnection.setConnectTimeout(30000);
					sslconnection.setReadTimeout(30000);
				}
				sslconnection.setFixedLengthStreamingMode(postDataByteArray.length);
				os = new DataOutputStream(sslconnection.getOutputStream());
				if (os != null) {
					os.write(postDataByteArray);
				}
				bufReader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
			} else {
				connection = (HttpURLConnection) (new URL(strURL)).openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
					connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
					connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
				} else {
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
				}

				connection.setFixedLengthStreamingMode(postDataByteArray.length);
				os = new DataOutputStream(connection.getOutputStream());
				if (os != null) {
					os.write(postDataByteArray);
				}
				bufReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}

			buffer = new StringBuilder();
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			bufReader.close();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			if (sslconnection != null) {
    				sslconnection.disconnect();
    			}
		}

		if (buffer != null) {
			result = buffer.toString();
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Writes the form body and returns the still-open connection without reading the response, so
	 * the caller has to read the response and call disconnect. Unlike the get and post methods,
	 * IOException propagates to the caller, and a null postData returns null rather than "".
	 */
	static public HttpURLConnection postAndGetConnection(String strURL, Session session, String postData) throws IOException {
    		HttpURLConnection connection = null;
		byte[] postDataByteArray = null;

		if (postData != null) {
			postDataByteArray = postData.getBytes();
		} else {
			return null;
		}

		if(postDataByteArray == null) {
			return null;
		}

		if (session.getSSL().equals("http://")) {
			connection = (HttpURLConnection)(new URL(strURL)).openConnection();
		} else {
			// If strURL is an http URL, this cast throws ClassCastException rather than
			// IOException, and it propagates because nothing in this method catches it.
			connection = (HttpsURLConnection)(new URL(strURL)).openConnection();
                	CommonResource.setConnectionInfo((HttpsURLConnection)connection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
		if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
			connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
			connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
		} else {
			// Outside the tunnel methods the timeouts are 60000 ms here, twice the 30000 ms
			// default of the get and post methods.
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
		}
		connection.setFixedLengthStreamingMode(postDataByteArray.length);
		// The headers mark the body as form-encoded, while the bytes themselves come from
		// getBytes() in the platform default charset.
		connection.setRequestProperty("Charset", "UTF-8");
        	connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Connection", "Keep-Alive");
		// getOutputStream connects and starts the request; the caller's later getInputStream or
		// getResponseCode call completes it and reads the reply.
		DataOutputStream os = new DataOutputStream(connection.getOutputStream());
		if (os != null) {
			os.write(postDataByteArray);
		}

		return connection;
	}

	/**
	 * Replaces every "+" with "%20", so "a+b+c" becomes "a%20b%20c"; a string without "+" is
	 * returned as the same instance. A null str throws NullPointerException from contains.
	 */
	static public String replaceBlank(String str) {
    		String dest = "" ;
    		if (str.contains("+")) {
        		dest = str.replace("+", "%20");
        		return dest;
    		}

    		return str;
	}

	/**
	 * Same as the three-argument postAndGetConnection, including the null return for null postData
	 * and the propagated exceptions, but the caller can supply request headers.
	 */
	static public HttpURLConnection postAndGetConnection(String strURL, Session session, String postData, HashMap<String, String> headers) throws IOException {
    		HttpURLConnection connection = null;
		byte[] postDataByteArray = null;

		if (postData != null) {
			postDataByteArray = postData.getBytes();
		} else {
			return null;
		}

		if(postDataByteArray == null) {
			return null;
		}

		if (session.getSSL().equals("http://")) {
			connection = (HttpURLConnection)(new URL(strURL)).openConnection();
		} else {
			connection = (HttpsURLConnection)(new URL(strURL)).openConnection();
                	CommonResource.setConnectionInfo((HttpsURLConnection)connection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
		if (session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL || session.getLoginMethod() == Session.METHOD_TUTK_TUNNEL_RETRY) {
			connection.setReadTimeout(Session.CLOUDLINK_TIMEOUT);
			connection.setConnectTimeout(Session.CLOUDLINK_TIMEOUT);
		} else {
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
		}
		connection.setFixedLengthStreamingMode(postDataByteArray.length);
		// custom headers replace the default form headers
		if (headers != null) {
			// setRequestProperty replaces any earlier value for the same key, so a User-Agent
			// entry in the map overrides the one set above. An empty but non-null map sends none
			// of the three form defaults.
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		} else {
			connection.setRequestProperty("Charset", "UTF-8");
        		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "Keep-Alive");
		}
		// Every header has to be set before this call, because getOutputStream connects, and later
		// setRequestProperty calls would throw IllegalStateException.
		DataOutputStream os = new DataOutputStream(connection.getOutputStream());
		if (os != null) {
			os.write(postDataByteArray);
		}

		return connection;
	}
}
