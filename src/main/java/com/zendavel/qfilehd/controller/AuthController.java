/*
 * Authenticates against a NAS over its CGI endpoints and manages the sessions that result: logging
 * in, re-verifying or logging out a sid, checking that the web file manager app is enabled,
 * reading MAC, UID and firmware data, and obtaining and validating a second Qsync sid. login is
 * the entry point that builds a Session: it walks the caller's address list, picks a port for each
 * address, can probe it with checkUrlIsExist, compares MAC0 values to confirm the same NAS
 * answers, and parses the authLogin.cgi XML reply. Every HTTP call goes through the private
 * setRequest overloads or setUrlRequest, which register the open connection on the
 * ErrorHandlingContext and turn exceptions into numeric error codes there. Outcomes are reported
 * both by return value and by ctx.getErrorCode(), so callers must read ctx after each call. Server
 * objects are updated in place with ports, MAC0, model names and last-connect data found along the
 * way.
 */
package com.zendavel.qfilehd.controller;

import android.os.Build;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.PasswordEncode;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.component.CloudLinkInfoManager;
import com.zendavel.qfilehd.common.component.IPInfoItem;
import com.zendavel.qfilehd.common.component.LoginStatusListener;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController;
import com.zendavel.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Has only static members; between calls it keeps only the four static port fields, and everything
 * else travels in the Server, Session and ErrorHandlingContext arguments.
 */
public class AuthController {
	/**
	 * These are scheme prefixes, not flags: Session.getSSL() is compared against these strings,
	 * while Server.getSSL() holds "0" or "1" and the code prepends SSLON or SSLOFF itself when it
	 * builds URLs from a Server.
	 */
	public static final String SSLOFF = "http://";    
    public static final String SSLON =  "https://";
    /**
     * Fallback ports tried in step 4 of login when auto port is on but no cloud-link host name
     * exists; kept as strings because they serve as keys in alreadyTryPortList and go straight
     * into URLs.
     */
    private static final String SSLON_NUMBER = "443";
	private static final String SSLOFF_NUMBER = "8080";
	/**
	 * Values of the JSON "status" field from qbox_get_sid and wfm2Logout.cgi; the two negative
	 * values are handed back to the caller unchanged by the getQsyncSid overloads and
	 * verifyQsyncSid, while any other non-zero status is treated as a failure worth retrying.
	 */
	public static final int WMF2_SUCCESS 			= 0;
	public static final int WMF2_FAILED 			= 1;
	public static final int WMF2_QSYNC_NOT_ENABLE	= -1;
	public static final int WMF2_NOT_QSYNC_USER		= -2;
	/**
	 * Upper bound on nCount in getQsyncSid(Session, int, ...): counts 0 through 5 each send a
	 * request and the call with 6 returns WMF2_FAILED, so at most six retries follow the first
	 * request.
	 */
	private static final int MAX_LOGIN_RETRY_COUNT 	= 5;
	/**
	 * Lower-case marker matched against the lower-cased host or Mycloudnas value to decide that
	 * login uses cloud-link port data, and against the connect address to keep trying other
	 * addresses after a rejected first login.
	 */
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	public static int mInternalHttpPort = 0;
	public static int mInternalHttpsPort = 0;
	public static int mExternalHttpPort = 0;
	public static int mExternalHttpsPort = 0;
	
	public static int getInternalHttpPort(){
		return mInternalHttpPort;
	}
	
	public static int getInternalHttpsPort(){
		return mInternalHttpsPort;
	}
	
	public static int getExternalHttpPort(){
		return mExternalHttpPort;
	}
	
	public static int getExternalHttpsPort(){
		return mExternalHttpsPort;
	}
    
   /**
    * Checks that the file manager app is usable for this session and leaves the verdict in ctx: 0
    * and true on success, 13 for admins or 14 for other users when the authLogin.cgi reply has
    * WFM2 other than 1, 15 when the app list lacks webFileManager, and 2 when the first reply is
    * empty or anything throws. A cancelled context returns false without setting a new code. login
    * repeats the same decision inline right after it authenticates.
    */
   public static boolean validateFileStationStatus(Session session, ErrorHandlingContext ctx) {
    	boolean result = false;
		String xmlstring = "";
        
		try {
			String insertDomain = session.getServerHost();
			if (insertDomain != "") {
				// Scheme, host and port are joined exactly as Session returns them, with no ":"
				// inserted, unlike the URLs login builds from a Server.
				String destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/authLogin.cgi";
				DebugLog.log("destUrl: " + destUrl);
				// The boolean passed to setRequest picks the transport: true opens a plain
				// HttpURLConnection, false an HttpsURLConnection set up with the server's
				// certificate settings.
				if (session.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(session, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(session, null, destUrl, false, ctx);
				}
				DebugLog.log("response: " + xmlstring.toString());
				if (ctx != null && ctx.isCancelled()) {
					return result;
				}
				if (xmlstring != null && xmlstring.length() > 0) {
					// A missing or non-numeric WFM2 value makes parseInt throw; the catch below
					// logs it and the method then reports code 2.
					int Status = Integer.parseInt(new CommonFunctions(xmlstring.toString()).getTagValue("WFM2"));
					if (Status == 1) {
						// Firmware that fails validNASFWversion against "3.8.0", and the user
						// named admin, are accepted on the WFM2 flag alone without listing apps.
						if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion()) || session.getUsername().equals("admin")) {
							ctx.setErrorCode(0);
							return true;
						}
						// The second request lists installed apps as JSON using the session sid; a
						// plain substring test for webFileManager decides the result, and the JSON
						// is not parsed.
						destUrl = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/sysinfoReq.cgi?appsjson=1&sid=" + session.getSid();
						String xmlData = "";
						if (session.getSSL().equals(SSLOFF)) {
							xmlData = setRequest(session, null, destUrl, true, ctx);
						} else {
							xmlData = setRequest(session, null, destUrl, false, ctx);
						}
						
						if (ctx != null && ctx.isCancelled()) {
							return result;
						}
						
						if (xmlData.length() > 0) {
							boolean has = xmlData.contains("webFileManager");
							if (has) {
								ctx.setErrorCode(0);
								return true;
							}
							ctx.setErrorCode(15);
						} else {
							// An empty app list logs the session out first, which clears its sid
							// when the NAS answers, and then reports 15.
							logout(session, ctx);
							ctx.setErrorCode(15);
						}
						return result;
						
					} else {
						if (session.isAdmin()) {
							ctx.setErrorCode(13);
						} else {
							ctx.setErrorCode(14);
						}
						return result;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		if (ctx != null) {
			ctx.setErrorCode(2);
		}

		return result;
	}
	
	/**
	 * Fetches the file manager version from utilRequest.cgi and returns the JSON "version" string
	 * with code 0; a null user, an empty or non-JSON reply, or a reply without "version" returns
	 * "" with code 2.
	 */
	public static String getFileStationAppVersion(Session user, ErrorHandlingContext ctx) {
		String xmlstring = "";
		String appVersion = "";
		try {
			String insertDomain = "";					
			if(user != null){
				insertDomain = user.getServerHost();
			}			
			if(insertDomain != ""){
				String destUrl = user.getSSL() + insertDomain + user.getPort() + "/cgi-bin/filemanager/utilRequest.cgi";
				DebugLog.log("destUrl: " + destUrl);
				if (user.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(user, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(user, null, destUrl, false, ctx);
				}
				DebugLog.log("response: " + xmlstring.toString());
				JSONObject root = new JSONObject(xmlstring);
				if (root.has("version"))
				{
					appVersion = root.getString("version");
					if (ctx != null) {
						ctx.setErrorCode(0);
					}
					return appVersion;
				}
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}

		if (ctx != null) {
			ctx.setErrorCode(2);
		}			
		return appVersion;
	}
	
	/**
	 * Chooses the HTTPS or HTTP service ports from vlinkController depending on whether
	 * server.getSSL() is "1", and returns the internal one when isInternal is true, otherwise the
	 * external one. For example, with SSL on, an HTTPS internal port of 443 and an external port
	 * of 10443, the result is "443" or "10443". A port of 0 or less leaves its string empty, so
	 * callers must handle "". Whenever a positive port is found, the controller is stored on ctx.
	 */
	public static String getVlinkPortInfo(String vlinkHostName, Server server, VlinkController vlinkController, ErrorHandlingContext ctx, boolean isInternal) {
		String externalPort = "";
		String internalPort = "";
		LoginStatusListener extraInfo = (LoginStatusListener) ctx.getExtraInfo("login_status_listener");
		
		try {
			if (vlinkHostName != null && vlinkHostName.length() > 0 && vlinkController != null) {
				if (server.getSSL().equals("1")) {
					// using https port
					int externalPortHttps = vlinkController.getHttpsExternalServicePort();
					if (externalPortHttps > 0) {
						externalPort = Integer.valueOf(externalPortHttps).toString();
						ctx.setVlinkController(vlinkController);
					}
					int internalPortHttps = vlinkController.getHttpsInternalServicePort();
					if (internalPortHttps > 0) {
						internalPort = Integer.valueOf(internalPortHttps).toString();
						ctx.setVlinkController(vlinkController);
					}
				} else {
					// using http port
					int externalPortHttp = vlinkController.getHttpExternalServicePort();
					if (externalPortHttp > 0) {
						externalPort = Integer.valueOf(externalPortHttp).toString();
						ctx.setVlinkController(vlinkController);
					}
					int internalPortHttp = vlinkController.getHttpInternalServicePort();
					if (internalPortHttp > 0) {
						internalPort = Integer.valueOf(internalPortHttp).toString();
						ctx.setVlinkController(vlinkController);
					}
				}

				// Whatever scheme was chosen above, every positive port is copied into server,
				// where login's port selection reads it back when the controller has no port for
				// that slot.
				if (vlinkController.getHttpsInternalServicePort() > 0) {
					server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
				}
				if (vlinkController.getHttpInternalServicePort() > 0) {
					server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
				}
				if (vlinkController.getHttpsExternalServicePort() > 0) {
					server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
				}
				if (vlinkController.getHttpExternalServicePort() > 0) {
					server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		// The swap to the external port happens after the try, so a thrown exception still returns
		// whatever was collected before it.
		if (isInternal == false) {
			internalPort = externalPort;
		}
		return internalPort;
	}
	
	/**
	 * Tries each IPInfoItem in order and returns the Session of the first address that
	 * authenticates; every other outcome returns the Session built by the no-argument constructor,
	 * so ctx.getErrorCode() holds the real verdict. checkUrl adds a short reachability probe
	 * before each login request. vlinkController may be null or incomplete and is replaced from
	 * CloudLinkInfoManager when the host is a cloud-link name. The Server passed in is updated
	 * with ports, MAC0, model names and last-connect data as attempts go on.
	 */
	public static Session login(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> mAddressList, ErrorHandlingContext ctx, boolean checkUrl) {
		String xmlstring;
		Session session = new Session();
		int loginMethod = 0;
		String strNewMAC0 = "";
		String destUrl = "";
		boolean bCheckMac0 = true;
		boolean bIsFirstLogin = false;
		boolean bSameNasConfirmSuccess = false;
		boolean bHasCertificateException = false;
		String vlinkHostName = "";		
		String tempPort = "";
		String userInputPort = "";
		String statusRequest = "0";
		boolean bRetry = false;
		boolean isQGenie = false;
		boolean isGuestLogin = false;
		// Ports already used for the current address, with keys equal to values; it is cleared per
		// address so steps 3 and 4 never send the same login twice to one address and port pair.
		HashMap<String, String> alreadyTryPortList = new HashMap<String, String>(); 
		
		try {
			// A host or Mycloudnas containing MYQNAPCLOUD_LOWER_CASE marks a cloud-link server;
			// its name enables tunnel creation and the cloud-link port lookups in steps 1 and 4.
			if (server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
				vlinkHostName = server.getHost();
            } else if (server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                vlinkHostName = server.getMycloudnas();
            }

			if (vlinkHostName != null && vlinkHostName.length() > 0) {
				// Any of the four service ports being 0 or negative means the controller lacks
				// full data, so it is fetched again before the loop starts.
				if (vlinkController == null || vlinkController.getHttpInternalServicePort() <= 0 || vlinkController.getHttpsInternalServicePort() <= 0 
					|| vlinkController.getHttpExternalServicePort() <= 0 || vlinkController.getHttpsExternalServicePort() <= 0) {				
					vlinkController = CloudLinkInfoManager.getInstance().getVlinkInfo(server, ctx);
				}
			}
			if (ctx != null) {
				ctx.setVlinkController(vlinkController);
			}

			// An empty stored firmware version marks a first login: the pre-login MAC check is
			// skipped, and a rejected login is classified without trying further addresses unless
			// the address contains MYQNAPCLOUD_LOWER_CASE.
			if (server.getFWversion().equals("")) {
				bIsFirstLogin = true;
			}
			// The port the user typed is kept aside because step 3 retries it when auto port mode
			// gets no answer on the computed port.
			userInputPort = server.getPort();
			
			LoginStatusListener extraInfo = (LoginStatusListener) ctx.getExtraInfo("login_status_listener");			
			for (IPInfoItem connectItem : mAddressList) {
				alreadyTryPortList.clear();
				if (ctx != null && ctx.isCancelled()) {
					return session;
				}
				// Step 1. find out _HttpPort and _connectType
				xmlstring = "";
				String _HttpPort = "";
				String _connectAddr = connectItem.getAddress().toLowerCase();
				int _connectType = connectItem.getConnectIPType();
				loginMethod = 0;
				
				// An address is attempted when its item is marked one-try, when server has not
				// recorded it as tried, or when its connect type is 5; any other address is
				// skipped without a code.
				if (connectItem.getOneTry() || server.IsAlreadyTry(_connectAddr) == false || _connectType == 5) {
					// Progress text is sent to the listener here only when no probe follows; with
					// checkUrl true the listener is told after port selection instead.
					if (extraInfo != null && checkUrl == false) {						
						String _connectAddrDisplay = _connectAddr;														
						if (_connectAddrDisplay.equals("cloudlinkretry")) {
							_connectAddrDisplay = "cloudlink";
						}							
						if (DebugLog.getEnable() && (_connectAddr.equals("cloudlink") || _connectAddr.equals("cloudlinkretry"))) {
							_connectAddrDisplay = "127.0.0.1 : prepare port mapping(" + (loginMethod == 5 ? "First" : "Retry") + ")";																
						}						
						extraInfo.notifyConnectionTypeChange(_connectAddrDisplay);							
					}
					if (ctx != null && ctx.isCancelled()) { 
						return session;
					}

					// The two cloud-link pseudo addresses are replaced by loopback and reached
					// through a local port mapping; connect type 5 selects loginMethod 6 and the
					// rest 5, and both make setRequest wait 60 seconds instead of 30.
					if (_connectAddr.equals("cloudlink") || _connectAddr.equals("cloudlinkretry")) {
						_connectAddr = "127.0.0.1";						
						if (_connectType == 5) {
							loginMethod = 6;
						} else {
							loginMethod = 5;
						}
						if (vlinkHostName.length() > 0) {
							DebugLog.log("vlinkHostName: " + vlinkHostName);
							boolean isTunnelCreated = false;
							String externalPort = "";
							if (vlinkController != null) {
								externalPort = getVlinkPortInfo(vlinkHostName, server, vlinkController, ctx, true);
							}
							// A tunnel id already stored on the server is reconnected first;
							// acquireSingletonObject and releaseSingletonObject bracket each use
							// of the shared wrapper.
							if (server.getVlinkId().length() > 0) {
								TutkTunnelWrapper tunnelWrapper = TutkTunnelWrapper.acquireSingletonObject();
								tunnelWrapper.reconnect(server.getVlinkId());
								TutkTunnelWrapper.releaseSingletonObject();
							}
							if ((vlinkController != null) && (vlinkController.getVlinkId().length() > 0)) {
								// The tunnel targets the controller's internal port for the
								// server's scheme, replaced by the user's internal port when auto
								// port is off and that value is positive. If getVlinkPortInfo
								// returned "", parseInt throws and the outer catch ends the login
								// with code 2.
								int nPort = Integer.parseInt(externalPort);
								if (server.isUseAutoPort() == false && Integer.parseInt(server.getUserInputInternalPort()) > 0) {
									nPort = Integer.parseInt(server.getUserInputInternalPort());
								}
								DebugLog.log("internalPort: " + nPort);
	
								TutkTunnelWrapper tunnelWrapper = TutkTunnelWrapper.acquireSingletonObject();
								int mappedLocalPort = tunnelWrapper.add(vlinkController.getVlinkId(), nPort);
								DebugLog.log("mappedLocalPort: " + mappedLocalPort);
								TutkTunnelWrapper.releaseSingletonObject();
								// A positive local port shows the mapping exists; it is stored on
								// server and becomes _HttpPort for this address.
								if (mappedLocalPort > 0) {
									server.setVlinkId(vlinkController.getVlinkId());
									server.setMappedLocalPort(mappedLocalPort);							
									isTunnelCreated = true;
								}
							}																
							// A failed mapping sets code 2 unless the context is cancelled and
							// already holds a positive code, so that code is not overwritten.
							if (!isTunnelCreated && ctx != null && !(ctx.isCancelled() && ctx.getErrorCode() > 0)) {
								ctx.setErrorCode(2);
							}
						} else {
							// Without a cloud-link host name no tunnel is built; code 2 is set
							// only if no error is recorded yet, and the login below still runs
							// against loopback on the server's stored mapped port.
							if (ctx != null && ctx.getErrorCode() <= 0) {
								ctx.setErrorCode(2);
							}							
						}
					}
					
					// Port priority: loopback uses the mapped local port. With auto port off and
					// an item that uses user input, port type 1 takes the user internal port and
					// other types the external one. Otherwise port type 1 takes the controller's
					// internal port, then server's stored internal port, then server.getPort(),
					// and other types do the same with external ports. Any result below 1 falls
					// back to server.getPort(); for example, no controller and a stored external
					// HTTPS port of 0 give "0", then getPort().
					if (loginMethod == 6 || loginMethod == 5) {
						_HttpPort = Integer.toString(server.getMappedLocalPort());
					} else {					
						if (server.isUseAutoPort() == false && connectItem.isUseUserInputPort() == true) {														
							if (connectItem.getPorttype() == 1) {
								_HttpPort = server.getUserInputInternalPort();
							} else {
								_HttpPort = server.getUserInputExternalPort();
							}							
							// Integer.valueOf throws on a non-numeric string, which reaches the
							// outer catch and ends the whole login with code 2.
							int nTempPort = Integer.valueOf(_HttpPort);
							if (nTempPort < 1) {
								_HttpPort = server.getPort();
							}
						} else {
							if (connectItem.getPorttype() == 1) {
								_HttpPort = server.getPort();
								if (server.getSSL().equals("1")) {
									if (vlinkController != null && vlinkController.getHttpsInternalServicePort() > 0) {
										_HttpPort = Integer.toString(vlinkController.getHttpsInternalServicePort());
									} else if(server.getInternalHttpsPort() > 0) {
										_HttpPort = Integer.toString(server.getInternalHttpsPort());
									}
								} else {
									if (vlinkController != null && vlinkController.getHttpInternalServicePort() > 0) {
										_HttpPort = Integer.toString(vlinkController.getHttpInternalServicePort());
									} else if(server.getInternalHttpPort() > 0) {
										_HttpPort = Integer.toString(server.getInternalHttpPort());
									}
								}
								int nTempPort = Integer.valueOf(_HttpPort);
								if (nTempPort < 1) {
									_HttpPort = server.getPort();
								}
							} else {
								_HttpPort = server.getPort();
								int nPort = 0;
								if (server.getSSL().equals("1")) {
									if (vlinkController != null && vlinkController.getHttpsExternalServicePort() > 0) {
										nPort = vlinkController.getHttpsExternalServicePort();										
									} else if (server.getExternalHttpsPort() > 0) {
										nPort = server.getExternalHttpsPort();
									}
								} else {
									if (vlinkController != null && vlinkController.getHttpExternalServicePort() > 0) {
										nPort = vlinkController.getHttpExternalServicePort();
									} else if (server.getExternalHttpPort() > 0) {
										nPort = server.getExternalHttpPort();
									}
								}
								_HttpPort = Integer.toString(nPort);												
								int nTempPort = Integer.valueOf(_HttpPort);
								if (nTempPort < 1) {
									_HttpPort = server.getPort();
								}
							}							
						}
					}
										
					// Step 2, login and get status from NAS using API
					if (checkUrl) {						
						// Optional probe with 3-second timeouts: checkUrlIsExist presets 66, and
						// setUrlRequest overwrites it with 64 when a body was read, 65 on
						// certificate trouble or 67 on other errors. 65 over HTTPS aborts the
						// whole login as 41 with the address recorded; 66 moves to the next
						// address with code 2; 64 and 67 fall through to the real login.
						String serverId = "";
						if (server != null) {
							serverId = server.getID();
						}
						
						boolean certificatePass = false;		
						if (server != null) {
							certificatePass = server.isSslCertificatePass();
						}
												
						boolean isSSL = server.getSSL().equals("1");
						checkUrlIsExist(_connectAddr, _HttpPort, isSSL, serverId, certificatePass, ctx);
						if (ctx.getErrorCode() == 65 && server.getSSL().equals("1")) {
							ctx.setErrorCode(41);
							ctx.setLastConnectIP(_connectAddr);
							return session;
						} else if (ctx.getErrorCode() == 66) {
							ctx.setErrorCode(2);
							continue;
						}						
					}
					
					// With debug logging on, the listener sees address and port; otherwise it is
					// notified only in probe mode, since without a probe the address was announced
					// before port selection.
					if (extraInfo != null) {
						if (DebugLog.getEnable()) {
							extraInfo.notifyConnectionTypeChange(_connectAddr + ":" + _HttpPort);
						} else if (checkUrl) {
							String _Addr = _connectAddr;
							if (_Addr.equals("cloudlinkretry")) {
								_Addr = "cloudlink";
							}
							extraInfo.notifyConnectionTypeChange(_Addr);
						}
					}					
					
					if (ctx != null && ctx.isCancelled()) { 
						return session;
					}
					
					// Pre-login MAC check, reset for every address. It runs when this is not a
					// first login, the firmware passes validNASFWversion against "4.0.0" and the
					// server is not flagged isQGenie. A reported MAC0 that differs from the stored
					// one skips the address; a match clears bCheckMac0, which later makes a
					// rejected password final as code 3 instead of trying more addresses. An empty
					// answer leaves the check for after login.
					bCheckMac0 = true;
					bSameNasConfirmSuccess = false;
					strNewMAC0 = "";
					String oldMAC0 = server.getMAC0();					
					if (!bIsFirstLogin && ErrorCode.validNASFWversion("4.0.0", server.getFWversion()) && !server.isQGenie()) {						
						if (oldMAC0.equals("")) {
							// not need to check
							bCheckMac0 = true;
						} else {
							DebugLog.log("calling getMAC0BeforeLogin()");
							strNewMAC0 = getMAC0BeforeLogin(server, _connectAddr, loginMethod, _HttpPort, ctx);	           
	                        // A certificate failure on the MAC request over HTTPS aborts the login
	                        // at once, as the probe does.
	                        if (ctx.getErrorCode() == 41 && server.getSSL().equals("1")) {
	                        	ctx.setErrorCode(41);
	                        	ctx.setLastConnectIP(_connectAddr);
	                        	return session;
	                        }
	                        if (!strNewMAC0.equals("")) {
	                        	if (!oldMAC0.equalsIgnoreCase(strNewMAC0)) {
	                        		// not same, check fail.
	                        		if (ctx.getBreakFlag()) {
	                        			return session;
	                        		}	                        		
	                        		continue;
	                        	} else {
	                        		// check pass
	                        		bCheckMac0 = false;
	                        		bSameNasConfirmSuccess = true;
	                        	}
	                        }
						}						
					}
					
					DebugLog.log(" strNewMAC0 = " + strNewMAC0 + " ,oldMAC0 = " + oldMAC0);
					
					if (ctx != null && ctx.isCancelled()) { 
						return session;
					}
					
					DebugLog.log("==== setRequest start ==");
					// URLEncoder form-encodes spaces as "+", which replaceBlank turns into "%20",
					// so "my user" becomes "my%20user". The password goes through
					// PasswordEncode.ezEncode, and service=1 is sent on every login URL in this
					// method.
					String encodeID = URLEncoder.encode(server.getUsername(), "UTF-8");
					encodeID = replaceBlank(encodeID);
					if (!_connectAddr.equals("")) {
						if (server.getSSL().equals("1")) {
							destUrl = SSLON + _connectAddr + ":" + _HttpPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";			
							xmlstring = setRequest(session, server, destUrl, false, loginMethod, ctx);
						} else {
							destUrl = SSLOFF + _connectAddr + ":" + _HttpPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";					
							// The logged URL stops before the query string, so the user name and
							// encoded password are not written to the log.
							DebugLog.log("destUrl: " + SSLOFF + _connectAddr + ":" + _HttpPort + "/cgi-bin/authLogin.cgi");
							xmlstring = setRequest(session, server, destUrl, true, loginMethod, ctx);
						}
						// Recording the raw item address on server makes IsAlreadyTry skip it in
						// later calls unless the item is one-try or type 5; the port goes into the
						// local set for steps 3 and 4.
						server.AddAlreadyTryAddress(connectItem.getAddress());
						alreadyTryPortList.put(_HttpPort, _HttpPort);
					}
					
					if (ctx.getErrorCode() == 41 && server.getSSL().equals("1")) {
                    	ctx.setErrorCode(41);
                    	ctx.setLastConnectIP(_connectAddr);
                    	return session;
                    }
					
					// Step 3. statusRequest is reset to "0" so that an empty reply counts as not
					// authenticated in the step 4 test. A DeviceModelName starting with tgb sets
					// isQGenie, and on that path a guest whose authPassed is "0" stops the login
					// at once with code 39.
					statusRequest = "0";
					isQGenie = false;
					// Step 3. if there is no response, try the user input port
					if (xmlstring.length() > 0) {
						StringBuffer infoBuff = new StringBuffer();
						infoBuff.append(xmlstring.toString());
						CommonFunctions cf = new CommonFunctions(infoBuff.toString());
						statusRequest = cf.getTagValue("authPassed");
						String deviceModelName = cf.getTagValue("DeviceModelName");
						if (deviceModelName != null && deviceModelName.toLowerCase().startsWith("tgb")) {  // is Qgenie.
							isQGenie = true;
							if (statusRequest.equals("0") && encodeID.equalsIgnoreCase("guest")){
								ctx.setErrorCode(39);
								DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
								return session;
							}
						}
					} else {
						// Auto port got no answer: the typed port is tried once, except on
						// loopback or when that port is already in the set; a reply with
						// authPassed 1 makes it the new _HttpPort.
						if (server.isUseAutoPort() && xmlstring.length() == 0 && !_connectAddr.equals("127.0.0.1") && alreadyTryPortList.get(userInputPort) == null && !_connectAddr.equals("")) {
							if (server.getSSL().equals("1")) {
								destUrl = SSLON + _connectAddr + ":" + userInputPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
								xmlstring = setRequest(session, server, destUrl, false, loginMethod, ctx);
							} else {
								destUrl = SSLOFF + _connectAddr + ":" + userInputPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
								DebugLog.log("destUrl: " + SSLOFF + _connectAddr + ":" + userInputPort + "/cgi-bin/authLogin.cgi");
								xmlstring = setRequest(session, server, destUrl, true, loginMethod, ctx);							
							}																		
							alreadyTryPortList.put(userInputPort, userInputPort);
							if (xmlstring.length() > 0) {							
								StringBuffer infoBuff = new StringBuffer();
								infoBuff.append(xmlstring.toString());
								CommonFunctions cf = new CommonFunctions(infoBuff.toString());
								statusRequest = cf.getTagValue("authPassed");
								if (Integer.parseInt(statusRequest) == 1) {
									_HttpPort = userInputPort;
								}
							}
						}					
					}
					
					// Step 4. if the login failed, retry with the other ports
					tempPort = "";
					bRetry = false;
					// Step 4 runs for non-tgb, non-loopback addresses when there is still no
					// reply, or when the NAS rejected the login and MAC0 was not confirmed
					// beforehand. parseInt is reached only when a reply exists, because ||
					// short-circuits on an empty one.
					if (!isQGenie && !(_connectAddr.equals("127.0.0.1") == true ) && (xmlstring.length() == 0 || (bCheckMac0 == true && Integer.parseInt(statusRequest) == 0))) {
						if (server.isUseAutoPort()) {
							// Cloud-link servers fetch controller data again with the refresh flag
							// set and try the newly reported port for this item's port type if it
							// is non-empty and unused; the server is then saved through
							// ServerController, since getVlinkPortInfo has just rewritten its port
							// fields.
							if (vlinkHostName != null && vlinkHostName.length() > 0) {
								vlinkController = CloudLinkInfoManager.getInstance().getVlinkInfo(server, ctx, true);
								if (vlinkController != null) {
									if (connectItem.getPorttype() == 1) {
										if (vlinkController.getHttpInternalServicePort() > 0) {
											tempPort = getVlinkPortInfo(vlinkHostName, server, vlinkController, ctx, true);
											if ((tempPort.length() > 0) && (alreadyTryPortList.get(tempPort) == null)) {
												bRetry = true;
												DebugLog.log("Get new port :port->" + _HttpPort + ",tempPort->" + tempPort);
											}
										}
									} else {
										if (vlinkController.getHttpExternalServicePort() > 0) {
											tempPort = getVlinkPortInfo(vlinkHostName, server, vlinkController, ctx, false);
											if ((tempPort.length() > 0) && (alreadyTryPortList.get(tempPort) == null)) {
												bRetry = true;
												DebugLog.log("Get new port :port->" + _HttpPort + ",tempPort->" + tempPort);
											}
										}
									}
									if (bRetry && !_connectAddr.equals("")) {
										if (ctx != null) {
											if (ctx.isCancelled()) {
												return session;
											}
											if (extraInfo != null && DebugLog.getEnable()) {
												extraInfo.notifyConnectionTypeChange(_connectAddr + ":" + tempPort);
											}
										}
										DebugLog.log("Get new port and retry ");
										// by using new port in the table										
										if (server.getSSL().equals("1")) {
											destUrl = SSLON + _connectAddr + ":" + tempPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";											
											xmlstring = setRequest(session, server, destUrl, false, loginMethod, ctx);
										} else {
											destUrl = SSLOFF + _connectAddr + ":" + tempPort + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
											DebugLog.log("destUrl: " + SSLOFF + _connectAddr + ":" + tempPort + "/cgi-bin/authLogin.cgi");
											xmlstring = setRequest(session, server, destUrl, true, loginMethod, ctx);
										}										
										alreadyTryPortList.put(tempPort, tempPort);

										if (xmlstring.length() > 0) {
											StringBuffer infoBuff = new StringBuffer();
											infoBuff.append(xmlstring.toString());
											CommonFunctions cf = new CommonFunctions(infoBuff.toString());
											String status = cf.getTagValue("authPassed");
											if (Integer.parseInt(status) == 1) {
												_HttpPort = tempPort;
											}
										}
										ServerController scontroller = ServerRuntimeDataManager.getServerController();
										scontroller.updateServer(server.getID(), server);
									}
								}
							} else {
								// try 8080 and 443 if no cloudlink id									
								if ((alreadyTryPortList.get(SSLON_NUMBER) == null) && (alreadyTryPortList.get(SSLOFF_NUMBER) == null) && !_connectAddr.equals("")) {
									// Without a cloud-link name, the standard port 443 for HTTPS
									// or 8080 for HTTP is tried once, and only when neither is
									// already in the set; a reply with authPassed 1 adopts it.
									if (server.getSSL().equals("1")) {
										destUrl = SSLON + _connectAddr + ":" + SSLON_NUMBER + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
										xmlstring = setRequest(session, server, destUrl, false, loginMethod, ctx);
										alreadyTryPortList.put(SSLON_NUMBER, SSLON_NUMBER);
									} else {
										destUrl = SSLOFF + _connectAddr + ":" + SSLOFF_NUMBER + "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
										DebugLog.log("destUrl: " + SSLOFF + _connectAddr + ":" + SSLOFF_NUMBER + "/cgi-bin/authLogin.cgi");
										xmlstring = setRequest(session, server, destUrl, true, loginMethod, ctx);
										alreadyTryPortList.put(SSLOFF_NUMBER, SSLOFF_NUMBER);
									}
									if (xmlstring.length() > 0) {
										StringBuffer infoBuff = new StringBuffer();
										infoBuff.append(xmlstring.toString());
										CommonFunctions cf = new CommonFunctions(infoBuff.toString());
										String status = cf.getTagValue("authPassed");
										if (Integer.parseInt(status) == 1) {
											if (server.getSSL().equals("1")) {
												_HttpPort = SSLON_NUMBER;
											} else {
												_HttpPort = SSLOFF_NUMBER;
											}
										}
									}
								}
							}
						} else if (connectItem.isUseUserInputPort() && (server.getHostUseInputPortMode() == Server.INTERNAL_PORT_FIRST || server.getHostUseInputPortMode() == Server.EXTERNAL_PORT_FIRST)) {
							// here to login by using the other user input port
							String HttpPort = server.getUserInputExternalPort();
							if (connectItem.getPorttype() == 1) {
								HttpPort = server.getUserInputExternalPort();
							} else {									
								HttpPort = server.getUserInputInternalPort();
							}
							if (alreadyTryPortList.get(HttpPort) == null) {
								if (ctx != null) {
									if (ctx.isCancelled()) {
										return session;
									}
									if (extraInfo != null && DebugLog.getEnable()) {
										extraInfo.notifyConnectionTypeChange(_connectAddr + ":" + HttpPort);
									}
								}
								if (!_connectAddr.equals("")) {
									if (server.getSSL().equals("1")) {
										destUrl = SSLON+_connectAddr+":"+HttpPort+ "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";											
										xmlstring = setRequest(session, server, destUrl, false, loginMethod, ctx);																					
									} else {
										destUrl = SSLOFF+_connectAddr+":"+HttpPort+ "/cgi-bin/authLogin.cgi?user=" + encodeID + "&pwd=" + PasswordEncode.ezEncode(server.getPassword()) + "&service=1";
										DebugLog.log("destUrl: " + SSLOFF + _connectAddr + ":" + HttpPort + "/cgi-bin/authLogin.cgi");
										xmlstring = setRequest(session, server, destUrl, true, loginMethod, ctx);
									}
									alreadyTryPortList.put(HttpPort, HttpPort);
									if (xmlstring.length() > 0) {
										StringBuffer infoBuff = new StringBuffer();
										infoBuff.append(xmlstring.toString());
										CommonFunctions cf = new CommonFunctions(infoBuff.toString());
										String status = cf.getTagValue("authPassed");
										if (Integer.parseInt(status) == 1) {
											_HttpPort = HttpPort;
										}
									}
								}
							}
						}
					}

					// For tunnel logins the connection mode reported by TutkTunnelWrapper is
					// logged and shown as a debug toast: 0 P2P, 1 Relay, 2 Lan, -1 none; any other
					// value is ignored.
					if (loginMethod == 5 || loginMethod == 6) {
						switch (TutkTunnelWrapper.acquireSingletonObject().getTUTKConnectionMode()) {
							case 0:
								if (extraInfo != null) {
									extraInfo.showDebugInformationInToast("Tutk mode: P2P");
								}
								DebugLog.log("Tutk mode: P2P");
								break;

							case 1:
								if (extraInfo != null) {
									extraInfo.showDebugInformationInToast("Tutk mode: Relay");
								}
								DebugLog.log("Tutk mode: Relay");
								break;

							case 2:
								if (extraInfo != null) {
									extraInfo.showDebugInformationInToast("Tutk mode: Lan");
								}
								DebugLog.log("Tutk mode: Lan");
								break;

							case -1:
								if (extraInfo != null) {
									extraInfo.showDebugInformationInToast("Tutk mode: none");
								}
								DebugLog.log("Tutk mode: none");
								break;

							default:
								break;
						}
					}
	           
	                DebugLog.log("==== setRequest end ==");
	                DebugLog.log("xmlstring: " + xmlstring);
					// The final verdict uses whichever reply came last, from step 2, 3 or 4, and
					// any non-zero authPassed counts as success.
					if (xmlstring.length() > 0) {
						StringBuffer infoBuff = new StringBuffer();
						infoBuff.append(xmlstring.toString());
						CommonFunctions cf = new CommonFunctions(infoBuff.toString());
						String status = cf.getTagValue("authPassed");
	                    
						if (Integer.parseInt(status) != 0) {
							DebugLog.log("====Login success  Integer.parseInt(status)==");
							boolean isAdmin = false;
							if(cf.getTagValue("isAdmin").equals("1")){
								isAdmin = true;
							}else{
								isAdmin = false;
							}
							String sid = cf.getTagValue("authSid");
							String firmwareVersion = parseFirmwareVersion(cf.getDoc());
							
							// Firmware that fails validNASFWversion against "3.6.1" is logged out
							// and refused with code 11 even though the credentials were accepted.
							if (!(ErrorCode.validNASFWversion("3.6.1", firmwareVersion))) {
								logout(session, ctx);
								if (ctx != null) {
									ctx.setErrorCode(11);
								}
								
								DebugLog.log("====Login fail LOGIN_QFILE_FW_LIMIT===");
								return session;
							}

							String Q_web_port = "";
							String Q_web_ssl_port = "";
							String Wfm_port = "";
							String Wfm_ssl_port = "";
							String deviceModelName = "";
							String modelName = "";
							String internalModelName = "";
							String displayModelName = "";
							String strMAC0 = "";
							
							// Port tags are copied raw into the session; for tgb models QWebPort
							// is replaced by AWebPort below.
							Q_web_port = cf.getTagValue("QWebPort");
							Q_web_ssl_port = cf.getTagValue("QWebSSLPort");
							Wfm_port = cf.getTagValue("wfmPort");
							Wfm_ssl_port = cf.getTagValue("wfmSSLPort");
							deviceModelName = cf.getTagValue("DeviceModelName");
							modelName =  cf.getTagValue("modelName");
							internalModelName = cf.getTagValue("internalModelName");
							displayModelName = cf.getTagValue("displayModelName");
							// The device IP comes from getIPAddress(true), falling back to
							// getIPAddress(false) when that is empty.
							String tempDeviceIP = NetworkCheck.getIPAddress(true);
							if (tempDeviceIP.equals("")) {
								tempDeviceIP = NetworkCheck.getIPAddress(false);
							}
		                    
							// The Session is built from the address and port that actually
							// answered, not from server.getHost() or getPort(), so later calls
							// reuse the working route.
							session = new Session(server.getName(), _connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, _HttpPort, server.getSSL(), firmwareVersion, tempDeviceIP);
							int nType = NetworkCheck.getConnectiveType();
	                   	    session.setConnectiveType(nType);
							//QGenie device
							if (deviceModelName != null && deviceModelName.toLowerCase().startsWith("tgb")) {  // is Qgenie.							    
								session.setIsToGoBox(true);
								Q_web_port = cf.getTagValue("AWebPort");
								server.setIsQGenie(true);
								isGuestLogin = server.isGuestLogin();
								if (isGuestLogin || server.getUsername().toLowerCase().equals("guest")) {
									session.setAdmin(false);
								} else {
									session.setAdmin(true);
								}
							    String battery = cf.getTagValue("Battery");
							    String charging = cf.getTagValue("Charging");
							    if (extraInfo != null) {
							    	extraInfo.notifyBatteryInfo(battery, charging);
							    }	
							    if (battery != null && !battery.equals("")) {
							    	server.setBattery(Integer.parseInt(battery));
							    }
							    if (charging != null && !charging.equals("")) {
							    	server.setCharging(charging.equals("0") ? false : true);
							    }
							} else {
								session.setIsToGoBox(false);
								server.setIsQGenie(false);
							}
							// Uptime of the last successful check; verify() refreshes it.
							session.setVerifiedPeriod(SystemClock.uptimeMillis());
							session.setLoginMethod(loginMethod);
							// The tunnel id comes from the controller when present, otherwise from
							// the one stored on server.
							if (vlinkController != null) {
								session.setVlinkId(vlinkController.getVlinkId());
							} else {
								session.setVlinkId(server.getVlinkId());
							}
							session.setQWebPort(Q_web_port);
							session.setQWebSSLPort(Q_web_ssl_port);
							session.setWfmPort(Wfm_port);
							session.setWfmSSLPort(Wfm_ssl_port);
							// Post-login MAC0 check, used while bCheckMac0 is still true. Admins
							// read it from getNASMac0Info, or from the AMac tag on tgb models;
							// non-admins on firmware passing "4.0.0" use the pre-login
							// qsyncPrepare call. An empty stored MAC0 adopts the new one, an equal
							// one ignoring case confirms the same NAS, and a different one fails
							// the login with code 12. An empty fetched value leaves the login
							// successful.
							boolean bCheckMAC0Success = true;
							if (bCheckMac0 && isAdmin) {
								if (!session.isToGoBox() ) {
									strMAC0 = getNASMac0Info(session, ctx);
								} else {
									strMAC0 = cf.getTagValue("AMac");
								}
								if (!strMAC0.equals("")) {
									if (server.getMAC0().equals("")) {
										// no need to check
										server.setMAC0(strMAC0);
									} else {
										if (!strMAC0.equalsIgnoreCase(server.getMAC0())) {
											bCheckMAC0Success = false;
										} else {
											bSameNasConfirmSuccess = true;
										}
									}
								}
							} else if (bCheckMac0 && !isAdmin && ErrorCode.validNASFWversion("4.0.0", firmwareVersion)) {
								// non-admin users get MAC0 through the API available before login
								if (!session.isToGoBox()) {
									strMAC0 = getMAC0BeforeLogin(server, _connectAddr, loginMethod, _HttpPort, ctx);
								} else {
									strMAC0 = cf.getTagValue("AMac");
								}
								if (!strMAC0.equals("")) {
									if (server.getMAC0().equals("")) {
										// no need to check
                                        server.setMAC0(strMAC0);
									} else {
										if (!strMAC0.equalsIgnoreCase(server.getMAC0())) {
											bCheckMAC0Success = false;
										} else {
											bSameNasConfirmSuccess = true;
										}
									}
								}
							} else if (session.isToGoBox()) {
								// resync the MAC for qgenie
								strMAC0 = cf.getTagValue("AMac");
								// tgb models with no pending check overwrite the stored MAC0 with
								// AMac, even when it is empty.
								server.setMAC0(strMAC0);
							}
							
							// On success the working address, connect type and port are stored on
							// server, and both tried-address lists are cleared so the next login
							// starts again from the full list.
							if (bCheckMAC0Success == true) {
								DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
								server.setLastConnectAddr(_connectAddr);
								server.setLastConnectType(connectItem.getConnectIPType());
								server.setLastConnectPort(_HttpPort);						
								server.CleanAlreadyConnectList();
								server.CleanConnectList();
								
								server.setFWversoin(firmwareVersion);				
								server.setModelName(modelName);
								server.setInternalModelName(internalModelName);
								server.setDisplayModelName(displayModelName);
								
								if (session.getSSL().equals(SSLON)) {
									server.setHasSSLLoginPass(true);
								}
								// Loopback logins are marked as same-NAS confirmed whatever the
								// MAC result was.
								if (_connectAddr.equals("127.0.0.1") == true) {
									bSameNasConfirmSuccess = true;
								}								
								server.setSameNasConfirmSuccess(bSameNasConfirmSuccess);
								// Controller ports overwrite the stored ones as they are, zeros
								// included; system ports then prefer a positive internal port,
								// otherwise the port that just worked when the scheme matches.
								// Example: SSL "0", no controller, stored internal HTTP port 0 and
								// _HttpPort "8080" give system port "8080" and leave the SSL
								// system port unchanged.
								if (vlinkController != null) {								
									server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
									server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
								}								
								
								if (vlinkController != null) {								
									server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
									server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
								}								
								if (server.getInternalHttpPort() > 0) {
									server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
								} else if (server.getSSL().equals("0")) {
									server.setSystemPort(_HttpPort);
								}
								if (server.getInternalHttpsPort() > 0) {
									server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
								} else if (server.getSSL().equals("1")) {
									server.setSystemSSLPort(_HttpPort);
								}
								session.setServer(server);
								// Same WFM2 decision as validateFileStationStatus, but sent to the
								// working address with login timeouts. The filled session is
								// returned even when ctx ends with 13, 14 or 15; non-admins with
								// WFM2 other than 1 are logged out first, admins are not.
								if (ctx != null) {
									if (ctx.isCancelled()) {
										return session;
									}
									int Status = Integer.parseInt(cf.getTagValue("WFM2"));
									if (Status == 1) {
										if (!ErrorCode.validNASFWversion("3.8.0", firmwareVersion) || server.getUsername().equals("admin")) {
											ctx.setErrorCode(0);
										} else {
											String xmlData = "";
											if (server.getSSL().equals("1")) {
												destUrl = SSLON + _connectAddr + ":" + _HttpPort + "/cgi-bin/sysinfoReq.cgi?appsjson=1&sid=" + sid;
												DebugLog.log("destUrl: " + destUrl);
												xmlData = setRequest(session, server, destUrl, false, loginMethod, ctx);
											} else {
												destUrl = SSLOFF + _connectAddr + ":" + _HttpPort + "/cgi-bin/sysinfoReq.cgi?appsjson=1&sid=" + sid;
												DebugLog.log("destUrl: " + destUrl);
												xmlData = setRequest(session, server, destUrl, true, loginMethod, ctx);
											}
											if (ctx.isCancelled()) { 
												return session;
											}
											if (xmlData.length() > 0) {
												boolean has = xmlData.contains("webFileManager");
												if (has) {
													ctx.setErrorCode(0);
												} else {
													ctx.setErrorCode(15);
												}
											} else {
												logout(session, ctx);
												ctx.setErrorCode(15);
											}
										}
									} else {
										if (isAdmin) {
											ctx.setErrorCode(13);
										} else {
											logout(session, ctx);
											ctx.setErrorCode(14);
										}
									}
								}

								DebugLog.log("====Login SUCCESS===");
								return session;
							} else {
								logout(session, ctx);
								ctx.setErrorCode(12);
								DebugLog.log("====Login fail:MAC0 error===");
								// After a MAC mismatch the next address is tried unless the break
								// flag is set or ctx carries a new IP; otherwise the logged-out
								// session is returned.
								if (!ctx.getBreakFlag() && ctx.getNewIP().equals("")) {
									continue;
								}
								return session;
							}
						} else {							
							// authPassed was 0. When MAC0 was confirmed before login (bCheckMac0
							// false), the rejection is final as code 3. Without that confirmation,
							// a non-first, non-tgb login sets code 2 and tries the next address
							// unless the break flag is set. First logins and tgb models are
							// classified without trying further, except addresses containing
							// MYQNAPCLOUD_LOWER_CASE, which go on to the next item.
							if (ctx != null) {
								boolean isQGenie1 = false;
								String deviceModelName = cf.getTagValue("DeviceModelName");
								if (deviceModelName != null && deviceModelName.toLowerCase().startsWith("tgb")) {  // is Qgenie.
									isQGenie1 = true;
								}								
								if (!bIsFirstLogin && !isQGenie1) {
									if (!bCheckMac0) {
										ctx.setErrorCode(3);
										DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
									} else {
										ctx.setErrorCode(2);
										DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
										if (ctx.getBreakFlag()) {
											return session;
										}
										continue;
									}
								} else {
									if (isQGenie1) { // QGenie
										if (encodeID.equalsIgnoreCase("guest")) {
											ctx.setErrorCode(39);
											DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
										} else {
											ctx.setErrorCode(3);
											DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
										}
									} else {
										if (!bCheckMac0) {
											ctx.setErrorCode(3);
											DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
										} else {
											ctx.setErrorCode(2);
											DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
										}
									}
									if (_connectAddr.contains(MYQNAPCLOUD_LOWER_CASE)) {
										// here means is DDNS mode, need try other connect type
										continue;
									}
								}
							}
						}
						// only for no need to retry the following connect type()
						if (ctx.getBreakFlag() || ctx.getErrorCode() == 3) {
							// Code 3 or the break flag ends the walk here; any other failure code
							// lets the next address run.
							return session;
						}
					} else {
                        // No reply at all: a certificate failure over HTTPS is remembered for the
                        // end of the loop, code 2 is set, and the loop goes on unless the break
                        // flag is set.
                        if (ctx.getErrorCode() == 41 && server.getSSL().equals("1")) {
                            bHasCertificateException = true;
                        }
                        ctx.setErrorCode(2);
                        DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                        if (ctx.getBreakFlag()) {
                        	return session;
                        }	                        
	                }   
	            }
			}

				// When the loop ends without returning, a certificate error seen on any address
				// takes precedence over the generic code 2.
				if (bHasCertificateException)
				{
					ctx.setErrorCode(41);
				}
			} catch (Exception e) {
				// Any exception, including parse failures of port or status values, ends the login
				// with code 2 unless the context is cancelled.
				if (ctx != null && !ctx.isCancelled()) {
					ctx.setErrorCode(2);
				}

				DebugLog.log(e);
			}
			
			return session;
	    }

	/**
	 * Re-checks an existing sid through authLogin.cgi: authPassed 1 refreshes the admin flag and
	 * the verified time and sets 0, any other numeric value sets 3, and an empty reply or an
	 * exception sets 2. Unlike login, authPassed values above 1 are not accepted here.
	 */
	public static boolean verify(Session user, ErrorHandlingContext ctx) {
		boolean result = false;
		String xmlstring = "";

		try {
			String insertDomain = user.getServerHost();
			if (insertDomain != "") {
				String destUrl = user.getSSL() + insertDomain + user.getPort() + "/cgi-bin/authLogin.cgi?sid=" + user.getSid();
				DebugLog.log("destUrl: " + destUrl);
				if (user.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(user, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(user, null, destUrl, false, ctx);
				}
				DebugLog.log("response: " + xmlstring.toString());
				if (xmlstring != null && xmlstring.length() > 0) {
					StringBuffer infoBuff = new StringBuffer();
					infoBuff.append(xmlstring.toString());
					CommonFunctions cf = new CommonFunctions(infoBuff.toString());
					String status = cf.getTagValue("authPassed");

					if (Integer.parseInt(status) == 1) {
						String admin = cf.getTagValue("isAdmin");
						user.setAdmin(admin.equals("1"));

						user.setVerifiedPeriod(SystemClock.uptimeMillis());
						if (ctx != null) {
							ctx.setErrorCode(0);
						}

						return true;
					} else {
						if (ctx != null) ctx.setErrorCode(3);

						return false;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		if (ctx != null) {
			ctx.setErrorCode(2);
		}		

		return result;
	}

	/**
	 * Ends the NAS session for user's sid. Any non-empty reply counts as success: the body is not
	 * parsed, the local sid is cleared and code 0 is set. Failure sets 2 unless cancelled; a null
	 * user returns false and leaves ctx untouched.
	 */
	public static boolean logout(Session user, ErrorHandlingContext ctx) {
		boolean result = false;
		String xmlstring = "";

		if (user != null) {
			try {

				if (user.getServerHost() != "") {
					DebugLog.log("user.getServerHost(): " + user.getServerHost());
					DebugLog.log("user.getPort(): " + user.getPort());
					String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/authLogout.cgi?" + 
							"sid=" + user.getSid() + 
							"&logout=1";
					DebugLog.log("destUrl: " + destUrl);
					if (user.getSSL().equals(SSLOFF)) {
						xmlstring = setRequest(user, null, destUrl, true, ctx);
					} else {
						xmlstring = setRequest(user, null, destUrl, false, ctx);
					}
					DebugLog.log("response: " + xmlstring.toString());
					if (xmlstring != null && xmlstring.length() > 0) {
						user.setSid("");
						if (ctx != null) {
							ctx.setErrorCode(0);
						}
						return true;
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}

			if (ctx != null && !ctx.isCancelled()) {
				ctx.setErrorCode(2);
			}
		}

		return result;
	}

	/*
	 * return 
	 *  1. "" : it is an error. 
	 *  2. other value: MAC0 string. 
	 */
	public static String getNASMac0Info(Session session, ErrorHandlingContext ctx) {
		String strAddress;

		if (session == null) {
			return "";
		}

		try {
			String xmlstring = "";
			String insertDomain = session.getServerHost();
			if (insertDomain != "") {
				// count gets a random integer from 0 to 99999, so each call sends a different
				// query string.
				strAddress = session.getSSL() + insertDomain + session.getPort() + "/cgi-bin/sys/sysRequest.cgi?subfunc=net_setting&count=" + ((int)(Math.random() * 100000)) + "&sid=" + session.getSid();
				DebugLog.log("destUrl: " + strAddress);
				if (session.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(session, null, strAddress, true, ctx);
				} else {
					xmlstring = setRequest(session, null, strAddress, false, ctx);
				}
				DebugLog.log("response: " + xmlstring.toString());
			}
			
			return new CommonFunctions(xmlstring.toString()).getTagValue("macAddress").toUpperCase();
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return "";
	}
	
	/**
	 * Asks the NAS to enable the web file manager through appRequest.cgi, using the last address
	 * and port login stored on the session's server rather than the session host. A loopback last
	 * address selects loginMethod 5 and its 60-second timeouts. Returns true when authPassed is
	 * non-zero and false on an empty reply; there is no try block, so a reply without a numeric
	 * authPassed throws to the caller.
	 */
	public static boolean enableFileStation(Session session, ErrorHandlingContext ctx) {
		boolean bRet = false;
		String xmlstring = "";
		String destUrl = "";
		int loginMethod = 0;
		Server serverNew = session.getServer();
		if (serverNew.getLastConnectAddr().equals("127.0.0.1")) { 
			loginMethod = 5;
		}
		if (serverNew.getSSL().equals("1")) {
			destUrl = "https://"+serverNew.getLastConnectAddr()+":"+serverNew.getLastConnectPort()+"/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid="+session.getSid();
			xmlstring = setRequest(session, serverNew, destUrl, false, loginMethod, ctx);
		} else {			
			destUrl = "http://"+serverNew.getLastConnectAddr()+":"+serverNew.getLastConnectPort()+"/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid="+session.getSid();
            DebugLog.log("destUrl: " + destUrl);
			xmlstring = setRequest(session, serverNew, destUrl, true, loginMethod, ctx);
		}
		if (xmlstring.length() > 0) {
			StringBuffer infoBuff = new StringBuffer();
			infoBuff.append(xmlstring.toString());
			CommonFunctions cf = new CommonFunctions(infoBuff.toString());
			String status = cf.getTagValue("authPassed");
			if (Integer.parseInt(status) != 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		return bRet;
	}

	/**
	 * Looks up MAC0 for the user without a session, on a given address and port; login uses it
	 * before authenticating and for non-admin accounts. Server SSL "0" means HTTP and anything
	 * else HTTPS; the user argument to setRequest is null, so HTTPS settings come from server.
	 * Returns "" when the reply is empty or lacks MAC0.
	 */
	public static String getMAC0BeforeLogin(Server server, String addr, int loginMethod, String port, ErrorHandlingContext ctx) {
        String strAddress;
        String mac0 = "";
        
        try {
            String xmlString = "";
            boolean bflag = false;
            
            if (server.getSSL().equals("0")) {
                strAddress = SSLOFF;
                bflag =true;
            } else {
                strAddress = SSLON;
                bflag =false;
            }
                        
            String destUrl = strAddress + addr + ":" + port + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" + server.getUsername();
            DebugLog.log("destUrl: " + destUrl);
            xmlString = setRequest(null, server, destUrl, bflag, loginMethod, ctx);
            
            DebugLog.log("xmlString: " + xmlString);
            
            if (!xmlString.equals("")) {
                // contains is a raw text test, so the key can match elsewhere in the text;
                // getString then throws when the top-level key is absent, and the catch returns
                // "".
                JSONObject root = new JSONObject(xmlString);
                if(xmlString.contains("MAC0")){                	
                	mac0 = root.getString("MAC0");
                	// The value is split into two-character groups at positions 2, 4, 6, 8 and 10,
                	// with everything past 10 in the last group, then upper-cased: "0011aabbccdd"
                	// becomes "00:11:AA:BB:CC:DD". A value shorter than ten characters makes
                	// substring throw, and the raw value assigned just above is returned
                	// unformatted.
                	String tempMSC0 = mac0.substring(0, 2)+":"+mac0.substring(2, 4)+":"+mac0.substring(4, 6)+":"+mac0.substring(6, 8)+":"+mac0.substring(8, 10)+":"+mac0.substring(10);
                	mac0 = tempMSC0.toUpperCase();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        
        return mac0;
    }
	
	/**
	 * Returns the NAS UID from utilRequest.cgi, authenticating with the Qsync sid when one is set
	 * and the normal sid otherwise; "" on any failure. HttpRequestHelper sends the request, so ctx
	 * cancellation and error codes play no part here.
	 */
	public static String getNASUidAfterLogin(Session session){
		String NASUid = "";
		String destUrl = "";
		String xmlString = "";
		
		try {
			destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_uid&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid());
			DebugLog.log("destUrl: " + destUrl);
			xmlString = HttpRequestHelper.get(destUrl, session);
			
			DebugLog.log("xmlString: " + xmlString);
			
			if(!xmlString.equals("")){
				JSONObject databaseObj = new JSONObject(xmlString);
				NASUid = databaseObj.getString("UID");
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return NASUid;	
	}
	
	/**
	 * Same UID lookup without a session, through qsyncPrepare.cgi on server's host and port joined
	 * with ":"; SSL "0" selects HTTP and anything else HTTPS. Returns "" on any failure.
	 */
	public static String getNASUidBeforeLogin(Server server){
		String NASUid = "";
		String destUrl = "";
		String xmlString = "";
		String strAddress = "";
		
		try {
            if (server.getSSL().equals("0")) {
                strAddress = SSLOFF;
            } else {
                strAddress = SSLON;
            }
            
			destUrl = strAddress + server.getHost() + ":" + server.getPort() + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" + server.getUsername();
			DebugLog.log("destUrl: " + destUrl);
			xmlString = HttpRequestHelper.get(destUrl, server);
			
			DebugLog.log("xmlString: " + xmlString);
			
			if(!xmlString.equals("")){
				JSONObject databaseObj = new JSONObject(xmlString);
				NASUid = databaseObj.getString("UID");
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return NASUid;	
	}
	
	/**
	 * Returns the trimmed text of the first version element inside the first firmware element: a
	 * version containing " 3.8.0 " gives "3.8.0". Any missing level returns "" after logging which
	 * one.
	 */
	public static String parseFirmwareVersion(Document doc) {
		String firmwareVersion = "";
		
    	if(doc != null){
			// normalize merges adjacent text nodes across the document, so item(0) below holds the
			// whole version text rather than a fragment.
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
			
			NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
			if (firmwareNodeList != null){
				Element firmwareElement = (Element)firmwareNodeList.item(0);
				if (firmwareElement != null && firmwareElement.hasChildNodes()){
					NodeList firmwareVersionNodeList = firmwareElement.getElementsByTagName("version");
					if (firmwareVersionNodeList != null){
						Element versionElement = (Element)firmwareVersionNodeList.item(0);
						if (versionElement != null){
							NodeList versionNodeList = versionElement.getChildNodes();
							if (versionNodeList != null && versionNodeList.item(0) != null){
								firmwareVersion = versionNodeList.item(0).getNodeValue();
								DebugLog.log("Firmware Version: " + firmwareVersion);
								firmwareVersion = (firmwareVersion != null) ? firmwareVersion.trim() : "";
							}else{
								DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
							}
						}else{
							DebugLog.log("versionNode is null! wth!?");
						}
					}else{
						DebugLog.log("versionNodeList is null! wth!?");
					}
				}
			}
    	}else{
    		DebugLog.log("doc is null! wth!?");
    	}
    	
    	return firmwareVersion;
	}
	
	/**
	 * Same walk for the model: the trimmed text of the first modelName inside the first model
	 * element, or "" when a level is missing or the model element has no children.
	 */
	public static String parseModelName(Document doc) {
		String modelName = "";
		
    	if(doc != null){
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
			
			NodeList modelNodeList = doc.getElementsByTagName("model");
			if (modelNodeList != null){
				Element modelElement = (Element)modelNodeList.item(0);
				if (modelElement != null && modelElement.hasChildNodes()){
					NodeList modelNameNodeList = modelElement.getElementsByTagName("modelName");
					if (modelNameNodeList != null){
						Element modelNameElement = (Element)modelNameNodeList.item(0);
						if (modelNameElement != null){
							NodeList nameNodeList = modelNameElement.getChildNodes();
							if (nameNodeList != null && nameNodeList.item(0) != null){
								modelName = nameNodeList.item(0).getNodeValue();
								DebugLog.log("modelName: " + modelName);
								modelName = (modelName != null) ? modelName.trim() : "";
							}else{
								DebugLog.log("nameNodeList or versionNodeList.item(0) is null! wth!?");
							}
						}else{
							DebugLog.log("modelNameElement is null! wth!?");
						}
					}else{
						DebugLog.log("modelNameNodeList is null! wth!?");
					}
				}else{
					DebugLog.log("modelElement is null or has no child nodes! wth!?");
				}
			}else{
				DebugLog.log("modelNodeList is null! wth!?");
			}
    	}else{
    		DebugLog.log("doc is null! wth!?");
    	}
    	
    	return modelName;
	}


	/**
	 * Reachability probe that login runs when checkUrl is set; the outcome goes to ctx and the
	 * return value is the elapsed time in milliseconds.
	 */
	private static int checkUrlIsExist(String hostAddress, String port, boolean useSSL, String serverId, boolean passCer, ErrorHandlingContext ctx){
		int processTime = -1;
		
		// The preset 66 stays when the probe is cancelled, because setUrlRequest sets none of its
		// codes once ctx is cancelled; login reads 66 as "try the next address".
		ctx.setErrorCode(66);
		Date start = new Date();
		Date stop;

		boolean cloudlink = hostAddress.equals("cloudlink");
		try {
			if (cloudlink) {
				hostAddress = "127.0.0.1";
			}

			String destUrl;
			if(useSSL){
				destUrl = SSLON + hostAddress + ":" + port;
				setUrlRequest(destUrl, useSSL, ctx, serverId, passCer);
			}
			else {
				destUrl = SSLOFF + hostAddress + ":" + port;
				setUrlRequest(destUrl, useSSL, ctx, serverId, passCer);
			}		
			stop = new Date();        		 
			processTime = (int)(stop.getTime() - start.getTime());
		} catch(IllegalArgumentException e) {
			System.out.println("Problem, timeout was invalid:");
			e.printStackTrace();        	  
			ctx.setErrorCode(67);
		}
		ctx.getErrorCode();
		
		return processTime;
	}
	
	/**
	 * Probe GET with 3-second connect and read timeouts that writes its outcome to ctx: 64 when
	 * the body was read to the end, 66 on timeout, 65 on a handshake failure or an IOException
	 * whose message contains "was not verified", and 67 on EOF, other I/O errors or any other
	 * exception. No code is set once ctx is cancelled. HTTPS connections are set up by
	 * HttpRequestSSLUtil with serverId and passCer, and its certificate common name is copied to
	 * ctx afterwards even when the request failed.
	 */
	private static String setUrlRequest(String url, boolean isSSL, ErrorHandlingContext ctx, String serverId, boolean passCer) {
        String result = "";
        BufferedReader reader = null;
        StringBuilder sbResponse = null;
        HttpRequestSSLUtil sslCheck = null;
        String tempString = null;
        HttpURLConnection conn = null;
        HttpsURLConnection sslconnection = null;
        try {
            if (isSSL == false) {
                URL urlS = new URL(url);
                conn = (HttpURLConnection)urlS.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                if (ctx != null) {                  
                    ctx.setHttpUrlConnection(conn);
                }
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                URL urlS = new URL(url);
                sslconnection = (HttpsURLConnection)urlS.openConnection();

                sslCheck = new HttpRequestSSLUtil(null, serverId, passCer);
                sslCheck.setConnectionInfo(sslconnection);
                
                sslconnection.setUseCaches(false);
                sslconnection.setDoOutput(false);
                sslconnection.setDoInput(true);
                sslconnection.setRequestMethod("GET");
                sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                sslconnection.setConnectTimeout(3000);
                sslconnection.setReadTimeout(3000);
                if (ctx != null) {
                    ctx.setHttpUrlConnection(sslconnection);
                }
                reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }

            // Each line gets its newline back; a cancellation during the read disconnects and
            // drops the partial body, so "" is returned.
            sbResponse = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                tempString += "\n";
                sbResponse.append(tempString);                         
                if (ctx != null && ctx.isCancelled()) {                     
                    if (!isSSL) {
                        conn.disconnect();
                    } else {
                        sslconnection.disconnect();
                    }            
                    sbResponse = null;    
                    break;
                }
            }
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(64);
			}
            reader.close();
		} catch (SocketTimeoutException stoe) {   		    		    		 
            // Catch order matters: SocketTimeoutException, SSLHandshakeException and EOFException
            // are all IOExceptions and would otherwise land in the generic IOException branch.
            if (ctx != null && !ctx.isCancelled()) {
				ctx.setErrorCode(66);
			}
			DebugLog.log(stoe);
        } catch (javax.net.ssl.SSLHandshakeException e) {  
        	if( ctx != null && !ctx.isCancelled() ){	    			
        		ctx.setErrorCode(65);
			}   
        	DebugLog.log(e);
        } catch (java.io.EOFException eofe) {
            if (ctx != null && !ctx.isCancelled()) {
				ctx.setErrorCode(67);
			}
            DebugLog.log(eofe);
        } catch (java.io.IOException e) {
        	if( ctx != null ){
	    			if(e.getMessage().contains("was not verified")){    			
	    				if( !ctx.isCancelled() )
	    					ctx.setErrorCode(65);
	    			}else {
	    				if( !ctx.isCancelled() )
	    					ctx.setErrorCode(67);
	    			}	    			
			}
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
            if (!ctx.isCancelled()) {
                ctx.setErrorCode(67);
            }
        } finally {
			// The connection is detached from ctx however the request ends, so ctx holds it only
			// while it is open.
			if (ctx != null) {
				ctx.setHttpUrlConnection(null);
			}
		}

        if (isSSL) {
            if (ctx != null && sslCheck != null) {
                ctx.setCertificateCommonName(sslCheck.getCommonName());
			}
        }
        result = sbResponse != null ? sbResponse.toString() : "";
        return result;
    }
	
	/**
	 * GET used by the session-based calls, with a 10-second connect and a 15-second read timeout.
	 * domainFlag true uses HttpURLConnection; false uses an HttpsURLConnection set up by
	 * CommonResource.setConnectionInfo with the id and certificate-pass flag of server, or of
	 * user's server when server is null. Returns the body with a newline after every line, or ""
	 * on failure or cancellation. Timeouts set 48, handshake failures and "was not verified"
	 * messages 41, and other I/O errors 2; other exceptions are not caught here, and every caller
	 * wraps the call in try.
	 */
	private static String setRequest(Session user, Server server, String url, boolean domainFlag, ErrorHandlingContext ctx) {
		String result = "";
		BufferedReader reader = null;
	    StringBuilder sbResponse = null;
	    String tempString = null;
	    HttpURLConnection conn = null;
	    HttpsURLConnection sslconnection = null;
		
		try {
		    sslconnection = null;
		    conn = null;
			if (domainFlag) {
				URL url2 = new URL(url);
				conn = (HttpURLConnection) url2.openConnection();
				conn.setUseCaches(false);
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				
				if (ctx != null) {					
					ctx.setHttpUrlConnection(conn);
				}
				
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				URL url2 = new URL(url);
				sslconnection = (HttpsURLConnection) url2.openConnection();

				String serverId = "";
				if (server != null){
					serverId = server.getID();
				}else if (user != null){
					serverId = user.getServer().getID();
				}
				
				boolean passCer = false;
				if (server != null){
					passCer = server.isSslCertificatePass();
				}else if (user != null){
					passCer = user.getServer().isSslCertificatePass();
				}
				
				CommonResource.setConnectionInfo(sslconnection, serverId, passCer, null);
				
				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				sslconnection.setConnectTimeout(10000);
				sslconnection.setReadTimeout(15000);

				if (ctx != null) {					
					ctx.setHttpUrlConnection(sslconnection);
				}

				reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
			}

			sbResponse = new StringBuilder();
			while ((tempString = reader.readLine()) != null) {
				tempString += "\n";
				sbResponse.append(tempString);
				if (ctx != null && ctx.isCancelled()) {
					if (domainFlag) {
						conn.disconnect();
					} else {
						sslconnection.disconnect();
					}
				    sbResponse = null;
					break;
				}
			}			
			reader.close();
		}catch (SocketTimeoutException stoe) {  
			if (ctx != null && !ctx.isCancelled()) {
				ctx.setErrorCode(48);
			}
			DebugLog.log(stoe);
		} catch (javax.net.ssl.SSLHandshakeException e) {
			if( ctx != null && !ctx.isCancelled()) {	    			
				ctx.setErrorCode(41);
			}  
            DebugLog.log(e);
        }catch (IOException e) {	
			if(e.getMessage().contains("was not verified")){    			
				if( !ctx.isCancelled() ) {
					ctx.setErrorCode(41);
				}
			}else {
				if(!ctx.isCancelled()) {
					ctx.setErrorCode(2);
				}
			}	    			
            DebugLog.log(e);
        } finally {
			if (ctx != null) {				
				ctx.setHttpUrlConnection(null);
			}
		}
		result = sbResponse != null ? sbResponse.toString() : "";
        return result;
	}
	
	/**
	 * Login-time variant whose timeouts depend on loginMethod: 60 seconds for methods 5 and 6, 30
	 * seconds otherwise. user may be null when server is given, as getMAC0BeforeLogin passes it.
	 * Error mapping matches the other overload, adds code 4 for EOFException, and logs any other
	 * exception without a code, returning "".
	 */
	private static String setRequest(Session user, Server server, String url, boolean domainFlag, int loginMethod, ErrorHandlingContext ctx) {
        String result = "";
        BufferedReader reader = null;
        StringBuilder sbResponse = null;
        String tempString = null;
        HttpURLConnection conn;
        HttpsURLConnection sslconnection;
        try {
            sslconnection = null;
            conn = null;
            if (domainFlag) {
                URL url2 = new URL(url);
                conn = (HttpURLConnection)url2.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                if (loginMethod == 6) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                } else if (loginMethod == 5) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000); // avoid to cloudlink login
                                                // time out.(for reconnect)
                } else {
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                }

                if (ctx != null) {                  
                    ctx.setHttpUrlConnection(conn);
                }

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                URL url2 = new URL(url);
                sslconnection = (HttpsURLConnection)url2.openConnection();

                String serverId = "";
                if (server != null){
                    serverId = server.getID();
                }else if (user != null){
                    serverId = user.getServer().getID();
                }
                
                boolean passCer = false;
                if (server != null){
                    passCer = server.isSslCertificatePass();
                }else if (user != null){
                    passCer = user.getServer().isSslCertificatePass();
                }
                CommonResource.setConnectionInfo(sslconnection, serverId, passCer, null);

                sslconnection.setUseCaches(false);
                sslconnection.setDoOutput(false);
                sslconnection.setDoInput(true);
                sslconnection.setRequestMethod("GET");
                sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                if (loginMethod == 6) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    sslconnection.setConnectTimeout(60000);
                    sslconnection.setReadTimeout(60000);
                } else if (loginMethod == 5) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    sslconnection.setConnectTimeout(60000);
                    sslconnection.setReadTimeout(60000); // avoid to cloudlink login
                                                         // time out.(for reconnect)
                } else {
                    sslconnection.setConnectTimeout(30000);
                    sslconnection.setReadTimeout(30000);
                }
                
                if (ctx != null) {
                    ctx.setHttpUrlConnection(sslconnection);
                }

                reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            }

            sbResponse = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                tempString += "\n";
                sbResponse.append(tempString);
                if (ctx != null && ctx.isCancelled()) {
                    if (domainFlag) {
                        conn.disconnect();
                    } else {
                        sslconnection.disconnect();
                    }
                    sbResponse = null;
                    break;
                }
            }
            reader.close();
        } catch (SocketTimeoutException stoe) {
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(48);
            }
            DebugLog.log(stoe);
        } catch (EOFException eofe) {
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(4);
            }
            DebugLog.log(eofe);
        } catch (javax.net.ssl.SSLHandshakeException e) {
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(41);
            }
            DebugLog.log(e);
        } catch (java.io.IOException e) {
            if (ctx != null) {
                if (e.getMessage().contains("was not verified")) {
                    if (!ctx.isCancelled()) {
                        ctx.setErrorCode(41);
                    }
                } else {
                    if (!ctx.isCancelled()) {
                        ctx.setErrorCode(2);
                    }
                }
            }
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (ctx != null) {
                ctx.setHttpUrlConnection(null);
            }
        }
        result = sbResponse != null ? sbResponse.toString() : "";
        return result;
    }
	
	/**
	 * Obtains the Qsync sid. The stored one is cleared first, then qbox_get_sid is called with the
	 * device name, device type 2, the normal sid and the literal uid android_id. Status 0 with a
	 * non-empty sid stores it and returns WMF2_SUCCESS, and -1 or -2 are returned as they are. Any
	 * other status, an empty sid or an exception, which includes an empty reply failing JSON
	 * parsing, hands over to the retrying overload with count 0.
	 */
	public static int getQsyncSid(Session session, ErrorHandlingContext ctx) {
		int bRet = WMF2_FAILED;		
		String destUrl = "";
		String response = "";
		
		try {
			session.setQsyncSid("");
			
			// The device name is Build.MANUFACTURER, "_" and Build.MODEL, URL-encoded with spaces
			// as %20.
			String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL;
			String encodeDeviceName = URLEncoder.encode(deviceInfo, "UTF-8");
			encodeDeviceName = replaceBlank(encodeDeviceName);
			
			destUrl = session.getSSL()
					+ session.getServerHost()
					+ session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid"
					+ "&qbox_device_type=2"
					+ "&qbox_computer=" + encodeDeviceName
					+ "&sid=" + session.getSid()
					+ "&uid=" + "android_id";
			
			DebugLog.log("destUrl: " + destUrl);
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null, destUrl, true, ctx);
			} else {
				response = setRequest(session, null, destUrl, false, ctx);
			}
			
			DebugLog.log("response: "+ response);
			
			JSONObject jsonObj = new JSONObject(response);
			
			int status = jsonObj.getInt("status");
			if(status == WMF2_SUCCESS){
				String Sid = jsonObj.getString("sid");
				if(Sid != null && Sid.length() > 0){
					session.setQsyncSid(Sid);
					bRet = WMF2_SUCCESS;
				}else{
					bRet = getQsyncSid(session, 0, ctx);
				}
			}else if(status == WMF2_QSYNC_NOT_ENABLE || status == WMF2_NOT_QSYNC_USER){
				bRet = status;
			}else{
				bRet = getQsyncSid(session, 0, ctx);
			}
			
		} catch (Exception e) {
			DebugLog.log(e);
			bRet = getQsyncSid(session, 0, ctx);
		}
		
		return bRet;
	}
	
	/**
	 * Retrying form of the request above. An empty reply returns WMF2_FAILED at once instead of
	 * retrying. Other failures recurse with nCount + 1, except that an InterruptedException
	 * returns WMF2_FAILED and a general exception retries only while ctx is non-null and not
	 * cancelled.
	 */
	public static int getQsyncSid(Session session, int nCount, ErrorHandlingContext ctx) {
		int bRet = WMF2_FAILED;		
		String destUrl = "";
		String response = "";
		
		try {
			session.setQsyncSid("");
			
			// The sleep comes before the limit check, so even the call that gives up waits one
			// second first.
			Thread.sleep(1000);
			
			if (nCount > MAX_LOGIN_RETRY_COUNT) {
				return WMF2_FAILED;
			}
			
			String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL;
			String encodeDeviceName = URLEncoder.encode(deviceInfo, "UTF-8");
			encodeDeviceName = replaceBlank(encodeDeviceName);
			
			destUrl = session.getSSL()
					+ session.getServerHost()
					+ session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid"
					+ "&qbox_device_type=2"
					+ "&qbox_computer=" + encodeDeviceName
					+ "&sid=" + session.getSid()
					+ "&uid=" + "android_id";
			
			DebugLog.log("destUrl: " + destUrl);
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null, destUrl, true, ctx);
			} else {
				response = setRequest(session, null, destUrl, false, ctx);
			}
			
			if(response == null || response.isEmpty()){
				return WMF2_FAILED;
			}
			
			DebugLog.log("response: "+ response);
			
			JSONObject jsonObj = new JSONObject(response);
			
			int status = jsonObj.getInt("status");
			if(status == WMF2_SUCCESS){
				String Sid = jsonObj.getString("sid");
				if(Sid != null && Sid.length() > 0){
					session.setQsyncSid(Sid);
					// A fresh context keeps verifyQsyncSid's error codes out of ctx; that call
					// clears the session's Qsync sid when the NAS reports the function or the user
					// as disabled.
					ErrorHandlingContext tempCtx = new ErrorHandlingContext();
					status = verifyQsyncSid(session, tempCtx);
					bRet = WMF2_SUCCESS;
				}else{
					bRet = getQsyncSid(session, ++nCount, ctx);
				}
			}else if(status == WMF2_QSYNC_NOT_ENABLE || status == WMF2_NOT_QSYNC_USER){
				bRet = status;
			}else{
				bRet = getQsyncSid(session, ++nCount, ctx);
			}
			
		} catch (InterruptedException e) {
			DebugLog.log(e);
			bRet = WMF2_FAILED;
		} catch (Exception e) {
			DebugLog.log(e);			
			if(ctx != null && !ctx.isCancelled()){
				bRet = getQsyncSid(session, ++nCount, ctx);
			}else{
				bRet = WMF2_FAILED;
			}
		}
		return bRet;
	}
	
	/**
	 * Checks the Qsync sid through qbox_get_qbox_info: qbox_function_enable and qbox_user_enable
	 * both equal to 1 give WMF2_SUCCESS. Otherwise the sid is cleared and the function flag is
	 * checked first: 0 gives WMF2_QSYNC_NOT_ENABLE, then a user flag of 0 gives
	 * WMF2_NOT_QSYNC_USER, and other values or an exception give WMF2_FAILED. Example: function 1
	 * and user 0 return -2.
	 */
	public static int verifyQsyncSid(Session session, ErrorHandlingContext ctx) {
		String destUrl = "";
		String response = "";
		
		try {
			destUrl = session.getSSL()
					+ session.getServerHost()
					+ session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_qbox_info"
					+ "&sid=" + session.getQsyncSid();
			DebugLog.log("destUrl: " + destUrl);
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null, destUrl, true, ctx);
			} else {
				response = setRequest(session, null, destUrl, false, ctx);
			}
			
			DebugLog.log("response: "+ response);
			
			JSONObject jsonObj = new JSONObject(response);
			
			int qsyncEnable = jsonObj.getInt("qbox_function_enable");
			int isQsyncUser = jsonObj.getInt("qbox_user_enable");
			
			if(qsyncEnable == 1 && isQsyncUser == 1){
				return WMF2_SUCCESS;
			}else{
				session.setQsyncSid("");
				if(qsyncEnable == 0){
					return WMF2_QSYNC_NOT_ENABLE;
				}
				if(isQsyncUser == 0){
					return WMF2_NOT_QSYNC_USER;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
			session.setQsyncSid("");
		}
		return WMF2_FAILED;
	}
	
	
	/**
	 * Ends the Qsync session through wfm2Logout.cgi; only a JSON status of 0 clears the Qsync sid
	 * and returns true. An exception, including a non-JSON or empty reply, returns false and
	 * leaves the normal sid untouched.
	 */
	public static boolean qsyncLogout(Session user, ErrorHandlingContext ctx) {
		boolean result = false;
		String xmlstring = "";

		if (user != null) {
			try {

				if (user.getServerHost() != "") {
					String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/wfm2Logout.cgi?" + 
							"sid=" + user.getQsyncSid() + 
							"&logout=1";
					DebugLog.log("destUrl: " + destUrl);
					if (user.getSSL().equals(SSLOFF)) {
						xmlstring = setRequest(user, null, destUrl, true, ctx);
					} else {
						xmlstring = setRequest(user, null, destUrl, false, ctx);
					}
					
					JSONObject jsonObj = new JSONObject(xmlstring);
					
					int status = jsonObj.getInt("status");
					if(status == WMF2_SUCCESS){
						user.setQsyncSid("");
						result = true;
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}

		return result;
	}
	
	/**
	 * Turns the "+" that URLEncoder produces for spaces into "%20"; a literal plus in the input
	 * was already encoded as "%2B", so it is not affected.
	 */
	public static String replaceBlank(String id) {
		if (id.contains("+")) {
			id = id.replace("+", "%20");
		}

		return id;
	}
}
