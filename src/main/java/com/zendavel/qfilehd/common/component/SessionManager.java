/*
 * Caches logged-in sessions per server and decides how to log in when none is usable. A map from
 * server ID to a map of sid to Session is shared by every method. acquireSession reuses a matching
 * cached session, re-verifying it through AuthController once it is older than
 * VERIFY_SESSION_INTERVAL_IN_SECONDS, and otherwise calls createNewSession. That tries the
 * remembered first-priority address, then the last connected address, then a list from
 * prepareConnectList, which probes candidates in parallel and puts reachable ones first. New
 * sessions go into the map, and the release methods log them out and remove them.
 */
package com.zendavel.qfilehd.common.component;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController;
import com.zendavel.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class SessionManager {
    /**
     * Raised by acquireSingletonObject and lowered by releaseSingletonObject, both under the class
     * lock; the singleton itself is created once and kept whatever this count holds.
     */
    private static int mReferenceCount = 0;
    private static SessionManager mThis = null;
    /**
     * Static, so one context serves every instance; set through setActivityContext and read only
     * by LoginServerStatusListener, which shows no battery dialog while it is null.
     */
    private static Context mContext = null;

    /**
     * Results of releaseSession and releaseAllSessions; releaseAll returns the literal 0, which
     * equals SUCCESS.
     */
    public final static int SUCCESS = 0;
    public final static int FAILED = 1;
    public final static int NOT_FOUND = 2;
    public final static int INVALID_PARAM = 3;


    /**
     * Matched with contains() against addresses that are lowercased first, so the test ignores
     * case: an address holding the marker in capitals still matches.
     */
    public final static String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";



    /**
     * Maximum age, in seconds, at which a cached session is handed out without calling
     * AuthController.verify. The age is a SystemClock.uptimeMillis difference divided by 1000 and
     * truncated, so 180,900 ms counts as 180 seconds and still qualifies, while 181,000 ms does
     * not.
     */
    public final static int VERIFY_SESSION_INTERVAL_IN_SECONDS = 180;
    /**
     * Static, so a forced check applies across the whole process. When true, the next cached
     * session that passes the match checks is verified regardless of age, and the flag is cleared
     * right after that verify call, whatever its outcome.
     */
    private static boolean mForceSessionVerify = false;

    /**
     * Outer key is Server.getID(), inner key is the session sid. Get-or-create of an inner map
     * runs under the outer map's lock, so two threads never install different inner maps for one
     * server. Each inner map is then locked on its own while it is scanned or while a login for
     * that server runs, which makes logins that share it run one at a time.
     */
    private ConcurrentHashMap< String, ConcurrentHashMap< String, Session > > mServerUidToSessionsMap = new ConcurrentHashMap< String, ConcurrentHashMap<String,Session> >();

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * the same object.
     */
    public static synchronized SessionManager getSingletonObject(){
        if( SessionManager.mThis == null )
            SessionManager.mThis = new SessionManager();

        return SessionManager.mThis;
    }

    /**
     * Counts the caller, then returns the shared instance; pair each call with
     * releaseSingletonObject.
     */
    public static synchronized SessionManager acquireSingletonObject(){
        SessionManager.mReferenceCount++;
        return getSingletonObject();
    }

    public static synchronized void releaseSingletonObject(){
        SessionManager.mReferenceCount--;
    }

    public static void setActivityContext(Context context) {
        mContext = context;
    }
    /**
     * Reports whether any cached session for this server passes isUserSessionCreated. It makes no
     * network call, so a matching but long-unverified session still counts. Looking the server up
     * creates an empty inner map if none existed. Any exception, such as one from a null server,
     * is logged and yields false.
     */
    public boolean checkSession( Server server, ErrorHandlingContext ctx ){
        try{
            String serverId = server.getID();
            ConcurrentHashMap<String,Session> sidToSessionMap = null;
            // Get-or-create under the outer lock; the same steps open both acquireSession
            // variants.
            synchronized( this.mServerUidToSessionsMap ){
                sidToSessionMap = this.mServerUidToSessionsMap.get(serverId);
                if( sidToSessionMap == null ){
                    sidToSessionMap = new ConcurrentHashMap<String, Session>();
                    this.mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                }
            }

            synchronized( sidToSessionMap ){
                for( Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet() ){
                    Session session = entrySidAndSession.getValue();
                    if(session != null){
                        boolean isCreated = isUserSessionCreated(server,session);
                        if(isCreated)
                            return true;
                        else
                            DebugLog.log("isUserSessionCreated fail");
                    }
                }
            }
        }catch(Exception e){
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Logs in to the single address connectAddr, without first trying a cached session and without
     * probing other addresses. After the login and the merge with the stored server record, it
     * returns a new Session built from the first cached session that matches the server, which may
     * be an earlier entry rather than the one just created. A null server, cancellation or any
     * failure gives an empty Session, never null.
     */
    public Session acquireSession( Server server, IPInfoItem connectAddr, ErrorHandlingContext ctx){
        Session sessionAcquired = null;

        do{
            if( server == null )
                break;

            try{
                String serverId = server.getID();

                ConcurrentHashMap<String,Session> sidToSessionMap = null;
                synchronized( this.mServerUidToSessionsMap ){
                    sidToSessionMap = this.mServerUidToSessionsMap.get(serverId);
                    if( sidToSessionMap == null ){
                        sidToSessionMap = new ConcurrentHashMap<String, Session>();
                        this.mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                    }
                }

                // Runs the login under the inner map's lock; on success the new session is already
                // in sidToSessionMap, so its return value only decides below whether the map is
                // searched.
                Session newSession = createNewSession(server, connectAddr, sidToSessionMap, ctx);
                // A cancelled request breaks out before the server record is merged or saved, so
                // the caller gets the empty Session.
                if( ( ctx != null ) && ctx.isCancelled() )
                    break;

                // Merges the stored copy of this server into the caller's object: non-empty DDNS,
                // external IP and mycloudnas values from storage overwrite the caller's, while
                // local IPs are copied only when the caller has none. For example, a caller with
                // DDNS "" and storage holding a DDNS name ends up with that name. The merged
                // server is written back with updateServer; nothing happens when the controller or
                // the stored record is missing or Server.equals rejects it.
                ServerController serverControler = ServerRuntimeDataManager.getServerController();
                if( serverControler != null ){
                    Server serverInDB = serverControler.getServer(serverId);
                    if( ( serverInDB != null ) && server.equals(serverInDB) ){
                        if( !serverInDB.getDDNS().equals("") )
                            server.setDDNS(serverInDB.getDDNS());

                        if( !serverInDB.getExternalIP().equals("") )
                            server.setExternalIP(serverInDB.getExternalIP());

                        if( ( server.getLocalIP().size() == 0 ) && ( serverInDB.getLocalIP().size() > 0 ) )
                            server.setLocalIP(serverInDB.getLocalIP());

                        if( !serverInDB.getMycloudnas().equals("") )
                            server.setMycloudnas(serverInDB.getMycloudnas());

                        serverControler.updateServer(serverId, server);
                    }
                }

                // Puts the same inner map back under the server ID, so if the outer entry was
                // removed while the login ran, the map holding the new session is reachable again.
                this.mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                // Only a login that produced a non-empty sid leads to a search; otherwise
                // sessionAcquired stays null and the empty Session is returned.
                if( ( newSession != null ) && ( newSession.getSid().length() > 0 ) ){
                    synchronized (sidToSessionMap) {
                        for (Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet()) {
                            Session itemSession = entrySidAndSession.getValue();
                            if (isUserSessionCreated(server, itemSession)) {
                                // The cached entry is bound to the caller's merged Server, so
                                // later isUserSessionCreated checks compare against it.
                                itemSession.setServer(server);
                                sessionAcquired = new Session(itemSession);
                                break;
                            }
                        }
                    }
                }
            }catch(Exception e){
                DebugLog.log(e);
            }
        }while(false);

        // Callers always receive a Session object; failure is signalled by an empty one rather
        // than null.
        if( sessionAcquired == null)
            sessionAcquired = new Session();

        return sessionAcquired;
    }

    /**
     * Neither extra check: no file-station status test, and getCloudLinkInfo is false.
     */
    public Session acquireSession( Server server, ErrorHandlingContext ctx ){
        return acquireSession( server, false, false, ctx );
    }

    /**
     * Passes getCloudLinkInfo on to CloudLinkInfoManager.getVlinkInfo when a new login is needed;
     * the file-station test stays off.
     */
    public Session acquireSession( Server server, boolean getCloudLinkInfo, ErrorHandlingContext ctx ){
        return acquireSession( server, false, getCloudLinkInfo, ctx );
    }

    /**
     * Adds the AuthController.validateFileStationStatus test before a cached session is reused;
     * ctx comes before the flag here, unlike the other public overloads.
     */
    public Session acquireSession(Server server, ErrorHandlingContext ctx, boolean checkNASStatus){
        return acquireSession(server, checkNASStatus, false, ctx);
    }

    /**
     * Main lookup: scans the cached sessions of this server and returns the first usable one,
     * re-verifying it when it is older than VERIFY_SESSION_INTERVAL_IN_SECONDS or a check is
     * forced. Otherwise, sessions that failed are removed, createNewSession logs in again, the
     * already-tried address list is reset once every address in the connect list has been tried,
     * the stored server record is merged, and a new Session built from the first matching cached
     * entry is returned. Any failure gives an empty Session.
     */
    private Session acquireSession( Server server, boolean checkNASStatus, boolean getCloudLinkInfo, ErrorHandlingContext ctx ){

        Session sessionAcquired = null;

        do{
            if( server == null )
                break;

        try{
            // Uptime in milliseconds since boot, unaffected by wall-clock changes; the age test
            // subtracts itemSession.getVerifiedPeriod() from it, so that value must come from the
            // same clock.
            long currentPeriod = SystemClock.uptimeMillis();
            String serverId = server.getID();


            // Sids that fail validation are collected during the scan and removed after the lock
            // is released; if a later session in the same scan is returned, the collected sids
            // stay in the map on this call.
            ArrayList<String> removeSidList = new ArrayList<String>();

            ConcurrentHashMap<String,Session> sidToSessionMap = null;
            synchronized(this.mServerUidToSessionsMap){
                sidToSessionMap = this.mServerUidToSessionsMap.get(serverId);
                if( sidToSessionMap == null ){
                    sidToSessionMap = new ConcurrentHashMap<String, Session>();
                    this.mServerUidToSessionsMap.put(serverId, sidToSessionMap);
                }
            }

            synchronized(sidToSessionMap){
                for( Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet() )
                {
                    Session itemSession = entrySidAndSession.getValue();
                    // A candidate must match the server by credentials, scheme and Server.equals
                    // and must hold a non-empty sid; other entries are skipped and left in the
                    // map.
                    if( ( itemSession != null ) && isUserSessionCreated(server, itemSession) && ( itemSession.getSid().length() > 0 ) )
                    {
                        boolean sessionIsValid = false;
                        // When NetworkCheck.sameDomain rejects the session's device IP,
                        // sessionIsValid stays false and the session is dropped without any verify
                        // request.
                        if(NetworkCheck.sameDomain(itemSession.getDeviceIP())){

                            boolean isFileStationOk = true;
                            // With checkNASStatus set, a failed file-station check also marks the
                            // session invalid, even if it was verified moments ago.
                            if( checkNASStatus )
                                isFileStationOk = AuthController.validateFileStationStatus( itemSession, ctx );

                            if( isFileStationOk )
                            {
                                // Worked example: currentPeriod 1,000,000 and a verified period of
                                // 820,500 give 179,500 ms, which is 179.5 as a float and 179 after
                                // the int cast. That is within 180, so the session is reused
                                // without a request; a verified period of 819,000 gives 181 and
                                // triggers verify.
                                int secondsDiffFromVerifiedPeriod = (int)( ( currentPeriod - itemSession.getVerifiedPeriod() ) / 1000.0f  );

                                // a recently verified session is reused without verifying it again
                                if( ( secondsDiffFromVerifiedPeriod <= VERIFY_SESSION_INTERVAL_IN_SECONDS ) && !mForceSessionVerify ) {
                                    // Clears any code left on ctx so the caller sees success for a
                                    // reused session.
                                    if(ctx != null)
                                        ctx.setErrorCode(0);

                                    // Keeps the cached display name in step with a renamed server
                                    // before the session is handed out.
                                    if( !itemSession.getServerName().equals(server.getName()) )
                                        itemSession.setServerName(server.getName());

                                    itemSession.setServer(server);
                                    return new Session(itemSession);
                                }

                                // Network round trip that decides validity. The force flag is
                                // cleared after it whatever the outcome, so one
                                // setForceSessionVerify(true) forces exactly one verify.
                                sessionIsValid = AuthController.verify(itemSession, ctx);
                                mForceSessionVerify = false;
                            }
                        }
                        // Failed sessions are queued for removal and the scan moves on, so another
                        // cached session for the same server can still be returned.
                        if( !sessionIsValid )
                        {
                            removeSidList.add(itemSession.getSid());
                            continue;
                        }



                        if(ctx!= null) {
                            ctx.setErrorCode(0);
                        }

                        if( !itemSession.getServerName().equals(server.getName()) )
                            itemSession.setServerName(server.getName());

                        // Only this verified path marks the server with setSameNasConfirmSuccess;
                        // the recent-reuse return above leaves that flag untouched.
                        server.setSameNasConfirmSuccess(true);
                        itemSession.setServer(server);

                        return new Session(itemSession);
                    }
                }
            }

            // Removal happens outside the inner lock; ConcurrentHashMap.remove needs no outer lock
            // and ignores a sid that is already gone.
            for( String sidToBeRemoved : removeSidList )
                sidToSessionMap.remove(sidToBeRemoved);

            removeSidList.clear();

            // The returned session is not used here; on success createNewSession has already
            // stored it in sidToSessionMap, where the search below finds it.
            createNewSession(server, sidToSessionMap, ctx, getCloudLinkInfo);

            // isReset ends true when every address in the connect list already appears as a value
            // in the already-tried list, or when the connect list is empty. Example: connect list
            // [A, B] with tried values {A, B} resets, while tried {A} keeps the list. After a
            // reset the tried list is empty, so the next createNewSession starts again with the
            // first-priority and last-address attempts.
            boolean isReset = true;

            for (String elementAddress : server.GetConnectList())
        {
            if (!server.GetAlreadytryList().containsValue(elementAddress))
            {
                isReset = false;
                break;
            }
        }
            if(isReset)
            {
                server.CleanAlreadyConnectList();
            }


        // Cancellation breaks out of the do-while, skipping the merge and the final search, so the
        // empty Session is returned.
        if( ( ctx != null ) && ctx.isCancelled() )
        {
            break;
        }

            // Same merge of the stored server record as in the single-address overload: stored
            // non-empty DDNS, external IP and mycloudnas win, and local IPs fill in only when the
            // caller has none.
            ServerController serverControler = ServerRuntimeDataManager.getServerController();
            if( serverControler != null )
            {
                Server serverInDB = serverControler.getServer(serverId);
                if( ( serverInDB != null ) && server.equals( serverInDB ) )
                {
                    if( !serverInDB.getDDNS().equals( "" ) )
                        server.setDDNS( serverInDB.getDDNS() );

                    if( !serverInDB.getExternalIP().equals( "" ) )
                        server.setExternalIP( serverInDB.getExternalIP() );

                    if( ( server.getLocalIP().size() == 0 ) && ( serverInDB.getLocalIP().size() > 0 ) )
                        server.setLocalIP( serverInDB.getLocalIP() );

                    if( !serverInDB.getMycloudnas().equals( "" ) )
                        server.setMycloudnas( serverInDB.getMycloudnas() );

                    serverControler.updateServer( serverId, server );
                }
            }

            // Reinstalls the inner map under the server ID in case the outer entry was removed
            // while the login ran.
            this.mServerUidToSessionsMap.put(serverId, sidToSessionMap);

            // Takes the first match in ConcurrentHashMap iteration order, which is not insertion
            // order, so with several matching sessions any one of them may be returned.
            synchronized (sidToSessionMap) {
                for (Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet()) {
                    Session itemSession = entrySidAndSession.getValue();
                    if (isUserSessionCreated(server, itemSession)) {
                        itemSession.setServer(server);
                        sessionAcquired = new Session(itemSession);

                        break;
                    }
                }
            }
        }catch(Exception e){
            DebugLog.log(e);
        }

        }while( false );

        if( sessionAcquired == null)
            sessionAcquired = new Session();

        return sessionAcquired;
    }

    /**
     * Drops a session from the cache without logging it out. It reads session.getServer().getID(),
     * so the session must carry a server; an unknown server or sid leaves the map unchanged.
     */
    public void removeSession( Session session )
    {
        if( session != null )
        {
            ConcurrentHashMap<String,Session> sidToSessionMap = this.mServerUidToSessionsMap.get(session.getServer().getID());
            if( sidToSessionMap != null )
                sidToSessionMap.remove(session.getSid());
        }
    }

    /**
     * Logs out one session and removes it from the cache. The method locks the SessionManager
     * instance, a different monitor from the map locks used by acquireSession. Returns
     * INVALID_PARAM for a null server, NOT_FOUND when the server has no sessions or the sid is
     * unknown, and SUCCESS after logout. userToBeReleased must be non-null, because its sid is
     * read unconditionally.
     */
    public synchronized int releaseSession( Server server, Session userToBeReleased, ErrorHandlingContext ctx){
        int result = NOT_FOUND;

        do{
            if( server == null )
            {
                result = INVALID_PARAM;
                break;
            }

            ConcurrentHashMap<String,Session> sidToSessionMap = this.mServerUidToSessionsMap.get(server.getID());
            if( ( sidToSessionMap == null ) || ( sidToSessionMap.size() == 0 ) )
                break;
            // Lookup is by sid only; the logout uses the cached entry found here, not the object
            // passed in.
            Session sessionDeleted = sidToSessionMap.get(userToBeReleased.getSid());
            if( sessionDeleted!= null ) {

                // A Qsync sid, when present, is logged out before the main sid; createNewSession
                // requests a Qsync sid only after the main login has succeeded.
                if (sessionDeleted.getQsyncSid() != null && sessionDeleted.getQsyncSid().length() > 0)
                    AuthController.qsyncLogout(sessionDeleted, ctx);

                if (sessionDeleted.getSid() != null)
                    AuthController.logout(sessionDeleted, ctx);

                sidToSessionMap.remove(sessionDeleted.getSid());

                // An emptied inner map is dropped; acquireSession recreates it on demand.
                if( sidToSessionMap.size() == 0 )
                    this.mServerUidToSessionsMap.remove(server.getID());

                result = SUCCESS;
            }
        }while( false );

        return result;
    }

    /**
     * Logs out every cached session of one server, then clears and removes its inner map. Logout
     * results are not checked, so SUCCESS is returned whenever the server had at least one entry;
     * a null server gives INVALID_PARAM and a server with no entries gives NOT_FOUND.
     */
    public int releaseAllSessions( Server server, ErrorHandlingContext ctx){
        int result = NOT_FOUND;
        do{
            if (server == null)
            {
                result = INVALID_PARAM;
                break;
            }

            ConcurrentHashMap<String,Session> sidToSessionMap = this.mServerUidToSessionsMap.get(server.getID());
            if ((sidToSessionMap == null) || (sidToSessionMap.size() == 0))
                break;

            // Holding the inner lock keeps a concurrent login for this server from adding a
            // session while the logouts run; the clear below happens after the lock is released.
            synchronized(sidToSessionMap)
            {
                for (Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet())
                {
                    Session session = entrySidAndSession.getValue();
                    if (session != null)
                    {
                        if( session.getQsyncSid() != null && session.getQsyncSid().length() > 0 )
                            AuthController.qsyncLogout( session, ctx);

                        if (session != null && session.getSid() != null && session.getSid().length() > 0)
                        {
                            AuthController.logout(session, ctx);

                        }
                    }
                }
            }

            sidToSessionMap.clear();
            this.mServerUidToSessionsMap.remove(server.getID());

            result = SUCCESS;
        }while( false );

        return result;
    }

    /**
     * Logs out every cached session of every server, empties the whole cache and always returns 0.
     * It takes the outer map's lock and then each inner map's lock in turn; the acquireSession
     * variants release the outer lock before taking an inner one.
     */
    public int releaseAll(ErrorHandlingContext ctx)
    {
        synchronized (this.mServerUidToSessionsMap)
        {
            for (Map.Entry<String, ConcurrentHashMap<String, Session>> entryUidAndUser : this.mServerUidToSessionsMap.entrySet())
            {
                ConcurrentHashMap<String, Session> sidToSessionMap = entryUidAndUser.getValue();
                synchronized (sidToSessionMap)
                {
                    for (Map.Entry<String, Session> entrySidAndSession : sidToSessionMap.entrySet())
                    {
                        Session session = entrySidAndSession.getValue();
                        {
                            if(session != null && session.getQsyncSid() != null && session.getQsyncSid().length() > 0 )
                                AuthController.qsyncLogout( session, ctx);

                            if (session != null && session.getSid() != null && session.getSid().length() > 0)
                                AuthController.logout(session, ctx);
                        }
                    }
                }
                // Each inner map is emptied right after its logouts, while the outer lock is still
                // held.
                sidToSessionMap.clear();
            }
        }

        // Removes every server entry, so later lookups start with fresh inner maps.
        this.mServerUidToSessionsMap.clear();

        return 0;
    }

    private boolean isUserSessionCreated(Server server, Session session){
        boolean isValid = false;
        do{
            if( server == null )
                break;

            if( session == null )
                break;

            if( !server.getUsername().equals(session.getUsername()) )
                break;

            if( !server.getPassword().equals(session.getPassword()) )
                break;

            if( server.getSSL().equals("1") && session.getSSL().equals("http://") )
                break;//this case would use HTTP session under HTTPS setting

            if( server.getSSL().equals("0") && session.getSSL().equals("https://") )
                break;

            Server tempServer = session.getServer();

            if( tempServer != null ) {
                isValid = server.equals( tempServer ) ;
                DebugLog.log("isEqual: "+isValid);
            }

        }while( false );

        return isValid;
    }

    /**
     * Single-address login used by the public overload that takes connectAddr. There is no probing
     * or fallback: AuthController.login gets a one-item list with CheckURLFirst false. A login
     * error from checkLoginError, code 41 or cancellation ends the call, returning whatever the
     * login produced without storing it. A session with a non-empty sid is stored under that sid,
     * after a Qsync sid is requested when ErrorCode.validNASFWversion accepts the firmware against
     * "4.0.0" and code 13 was not reported.
     */
    private Session createNewSession(Server server, IPInfoItem connectAddr,ConcurrentHashMap<String,Session> sidToUserMap, final ErrorHandlingContext ctx)
    {
        DebugLog.log("createNewSession2");
        Session sessionNew = new Session();
        do{
            if(sidToUserMap == null )
                break;
            ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();
            connectAddrList.add(connectAddr);

            if( ( ctx != null ) && ctx.isCancelled() )
                break;

            if( ( ctx != null ) && ctx.isCancelled() )
                break;
            DebugLog.log("createNewSession2 AuthController.login start");
            // Reset before login, so codes left by earlier work are not mistaken for this login's
            // result by the checks below.
            if(ctx != null)
                ctx.reset();
            synchronized( sidToUserMap )
            {
                // ctx is dereferenced here without a null test, so this path needs a non-null ctx.
                // If the caller stored no listener under "login_status_listener", a
                // LoginServerStatusListener is put there; notifyBatteryInfo is the only member of
                // that class that acts.
                LoginStatusListener loginStatusListener = (LoginStatusListener) ctx.getExtraInfo("login_status_listener");

                if(loginStatusListener == null){
                        ctx.setExtraInfo("login_status_listener", new LoginServerStatusListener());
                }
                sessionNew = AuthController.login(server, null, connectAddrList, ctx, false);
                DebugLog.log("createNewSession2 AuthController.login end");
                // These codes end the attempt; the session is returned unstored, and the caller
                // reads the error from ctx.
                if(checkLoginError(ctx.getErrorCode())||(ctx.getErrorCode() == 41)){
                    break;
                }
                if( ( ctx != null ) && ctx.isCancelled() )
                    break;
                boolean isWFMenable = true;
                // Code 13 from the login suppresses the Qsync sid request and is written back
                // afterwards, so the caller still sees it.
                if( ( ctx != null ) && ( ctx.getErrorCode() == 13 ) ) {
                    isWFMenable = false;
                }

                if( ( sessionNew != null ) && ( sessionNew.getSid().length() > 0 ) )
                {
                    if( ( ctx != null ) && ctx.isCancelled() )
                        break;

                    if( ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion()) && isWFMenable )
                    {
                        if( ctx != null ) {
                            ctx.reset();
                            ctx.setErrorCode(0);
                        }
                        AuthController.getQsyncSid(sessionNew, ctx);
                    }

                    if(!isWFMenable)
                        ctx.setErrorCode(13);

                    // Stored under its sid; a login that returns an sid already in the map
                    // replaces the earlier entry.
                    sidToUserMap.put(sessionNew.getSid(), sessionNew);
                }
            }
        }while( false );

        return sessionNew;
    }

    /**
     * Retries the address of the last successful connection. When the stored last type is 0, it is
     * inferred from which known address equals the last address and saved with setLastConnectType.
     * The checks run in this order: mycloudnas or the marker, DDNS, external IP, the loopback
     * literal, then each local IP, and the first match wins. A login is attempted only for
     * connective type 2 with last type 1, or connective type 3 with last type 0, 2, 3 or 7; any
     * other combination returns null without a request.
     */
    private Session connectLastAddress(Server server,VlinkController vlinkController,ArrayList<IPInfoItem> connectAddrList, final ErrorHandlingContext ctx) {
        Session sessionNew = null;

        String lastAddress = server.getLastConnectAddr();
        String lastPort = server.getLastConnectPort();
        int lastType = server.getLastConnectType();
        int currentConnectiveType = NetworkCheck.getConnectiveType();
        // modelStr starts as the host. A host with no dot, whose mycloudnas equals the host plus
        // the suffix appended here, is widened to that full name. For example, host "nas1" becomes
        // the full mycloudnas name, while a host that already contains a dot stays as it is.
        String modelStr = server.getHost();
        if(!modelStr.isEmpty()){
            int ret = modelStr.indexOf(".");
            if(ret == -1){
                if(server.getMycloudnas().equals(server.getHost()+".myqnapcloud.com")){
                    modelStr = server.getHost() + ".myqnapcloud.com";
                }
            }
        }
        if(lastType==0){
            if(lastAddress.equals(server.getMycloudnas()) || lastAddress.toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE )){
                lastType = 3;
                server.setLastConnectType(lastType);
            }else if(lastAddress.equals( server.getDDNS())){
                lastType = 7;
                server.setLastConnectType(lastType);
            }else if(lastAddress.equals(server.getExternalIP())){
                lastType = 2;
                server.setLastConnectType(lastType);
            }else if(lastAddress.equals("127.0.0.1")){
                lastType = 4;
                server.setLastConnectType(lastType);
            }else{
                // Local IPs are checked last; a last address that matches none of the sources
                // leaves the type at 0, which the connective type 2 branch below does not try.
                for(Map.Entry<String, String> entry : server.getLocalIP().entrySet()){
                    if(lastAddress.equals(entry.getValue())){
                        lastType = 1;
                        server.setLastConnectType(lastType);
                        break;
                    }
                }
            }
        }
        if(currentConnectiveType == 2){
            if( server.getLastConnectType() == 1){
                Boolean CheckURLFirst = false;
                // Without auto port, LoginUtil.getConnetItem builds the item. With auto port, the
                // item is built directly from the stored last address and port as an InternalPort
                // entry, and CheckURLFirst is set for the login.
                if(server.isUseAutoPort() == false)
                {
                    IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, lastAddress,false, server.getLastConnectType(),true);
                    connectAddrList.add(cItem);
                }
                else{
                    IPInfoItem cInfoItem = new IPInfoItem(lastAddress,lastPort,-1,server.getLastConnectType(),IPInfoItem.InternalPort,false,false);
                    CheckURLFirst = true;
                    connectAddrList.add(cInfoItem);
                }
                DebugLog.log("connectLastAddress start lastAddress:" + lastAddress + "lastPort:" + lastPort);
                sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx,CheckURLFirst);
            }
        }else if(currentConnectiveType == 3){
            if(( server.getLastConnectType() == 0) || (server.getLastConnectType() == 2) || ( server.getLastConnectType() == 3) || ( server.getLastConnectType() == 7)){
                Boolean CheckURLFirst = false;
                if(server.isUseAutoPort() == false)
                {
                    // Same choice as in the type 2 branch, but the getConnetItem flag is false and
                    // the auto-port item is an ExternalPort entry.
                    IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, lastAddress,false, server.getLastConnectType(),false);
                    connectAddrList.add(cItem);
                }
                else{
                    IPInfoItem cInfoItem = new IPInfoItem(lastAddress,lastPort,-1,server.getLastConnectType(),IPInfoItem.ExternalPort,false,false);
                    CheckURLFirst = true;
                    connectAddrList.add(cInfoItem);
                }
                DebugLog.log("connectLastAddress start lastAddress:" + lastAddress + "lastPort:" + lastPort);
                sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx,CheckURLFirst);
            }
        }
        return sessionNew;
    }

    /**
     * Builds candidates from the remembered first-priority setting and logs in over them. Priority
     * 1 adds every local IP, but only while the connective type is 2; it falls back to modelStr
     * when no local IP was added and CommonResource.checkIsLanExternalIP accepts it. Priority 3
     * adds mycloudnas, 7 adds DDNS, 2 adds the external IP, and 4 adds the "cloudlink"
     * placeholder. Any other value adds nothing, and with an empty list no login is attempted and
     * null is returned.
     */
    private Session connectFirstPriority(Server server,VlinkController vlinkController,ArrayList<IPInfoItem> connectAddrList, final ErrorHandlingContext ctx) {
        Session sessionNew = null;

        int firstPrioity = server.getLoginFirstPriority();
        String modelStr = server.getHost();
        if(!modelStr.isEmpty()){
            int ret = modelStr.indexOf(".");
            if(ret == -1){
                if(server.getMycloudnas().equals(server.getHost()+".myqnapcloud.com")){
                    modelStr = server.getHost() + ".myqnapcloud.com";
                }
            }
        }
        if(firstPrioity == 1){
            boolean bAddLan = false;
            for(Map.Entry<String, String> entry : server.getLocalIP().entrySet()){
                String lanStr = entry.getValue();
                // Read once per local IP; with no local IPs the type is never read and bAddLan
                // stays false.
                int currentConnectiveType = NetworkCheck.getConnectiveType();
                if(currentConnectiveType == 2){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, lanStr,true, IPInfoItem.LANIP,true);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(lanStr,server.getPort(),-1,IPInfoItem.LANIP,IPInfoItem.InternalPort,true,false);
                        connectAddrList.add(cInfoItem);
                    }
                    bAddLan = true;
                }
            }

            // modelStr is tried only when no local IP was added, which includes every case where
            // the connective type is not 2.
            if(bAddLan==false){

                if(CommonResource.checkIsLanExternalIP(modelStr)==true){
                    if(server.isUseAutoPort() == false){
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, modelStr,true, IPInfoItem.LANIP,true);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(modelStr,server.getPort(),-1,IPInfoItem.LANIP,IPInfoItem.InternalPort,true,false);
                        connectAddrList.add(cInfoItem);
                    }
                }
            }
        }
        else if(firstPrioity == 3){
            if(server.isUseAutoPort() == false)
            {
                IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getMycloudnas(),true, IPInfoItem.myQNAPcloud,false);
                connectAddrList.add(cItem);
            }
            else{
                IPInfoItem cInfoItem = new IPInfoItem(server.getMycloudnas(),server.getPort(),-1,IPInfoItem.myQNAPcloud,IPInfoItem.ExternalPort,true,false);
                connectAddrList.add(cInfoItem);
            }

        }
        else if(firstPrioity == 7){
            if(server.isUseAutoPort() == false)
            {
                IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getDDNS(),true, IPInfoItem.DDNS,false);
                connectAddrList.add(cItem);
            }
            else{
                IPInfoItem cInfoItem = new IPInfoItem(server.getDDNS(),server.getPort(),-1,IPInfoItem.DDNS,IPInfoItem.ExternalPort,true,false);
                connectAddrList.add(cInfoItem);
            }

        }
        else if(firstPrioity == 2){
            if(server.isUseAutoPort() == false)
            {
                IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getExternalIP(),true, IPInfoItem.WANIP,false);
                connectAddrList.add(cItem);
            }
            else{
                IPInfoItem cInfoItem = new IPInfoItem(server.getExternalIP(),server.getPort(),-1,IPInfoItem.WANIP,IPInfoItem.ExternalPort,true,false);
                connectAddrList.add(cInfoItem);
            }
        }else if(firstPrioity == 4){
            // The "cloudlink" address is a placeholder with an empty port; checkUrlIsExist maps
            // that name to the loopback address. No auto-port choice applies to it.
            IPInfoItem cInfoItem = new IPInfoItem("cloudlink", "",-1,IPInfoItem.CloudLink,IPInfoItem.MappedPort,true,false);
            connectAddrList.add(cInfoItem);
        }

        if(connectAddrList.size() > 0){
            // CheckURLFirst is false on every first-priority login.
            sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx,false);
        }
        return sessionNew;
    }

    /**
     * Full login with fallbacks, run under the inner map's lock so that logins sharing this map
     * run one at a time. While the server's already-tried list is empty, it tries the
     * first-priority address and then the last address, and a session with a non-empty sid from
     * either is stored and returned. Otherwise it assembles a candidate list, records its
     * addresses as the server's connect list and logs in over it. Code 41 or a checkLoginError
     * code stops further attempts, and a successful session is stored under its sid.
     */
    private Session createNewSession(Server server,ConcurrentHashMap<String,Session> sidToUserMap, final ErrorHandlingContext ctx, boolean getCloudLinkInfo)
    {
        Session sessionNew = new Session();
        do{
            if( ( ctx != null ) && ctx.isCancelled() )
                break;
            if(sidToUserMap == null )
                break;

            synchronized( sidToUserMap )
            {
                // Captured before the default listener is installed, so the debug-only
                // connection-type notice further down reaches only a listener the caller supplied.
                LoginStatusListener loginStatusListener=(LoginStatusListener) ctx.getExtraInfo("login_status_listener");

                if(loginStatusListener == null){
                    ctx.setExtraInfo("login_status_listener", new LoginServerStatusListener());
                }
                ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();

                //Vlink
                VlinkController vlinkController = CloudLinkInfoManager.getInstance().getVlinkInfo(server,ctx,getCloudLinkInfo);
                // Set when both quick attempts fail; it forces the full probed rebuild below
                // instead of reuse of the saved connect list.
                boolean isNeedToPing = false;
                if(ctx != null)
                    ctx.setVlinkController(vlinkController);

                // An empty already-tried list marks a fresh round, the only time the quick
                // attempts run.
                if(server.GetAlreadytryList().size() == 0)
                {
                    if(server.isRememberLoginFirstPriority() == true){
                        DebugLog.log("createNewSession - connectFirstPriority");
                        sessionNew = connectFirstPriority(server,vlinkController,connectAddrList, ctx);
                    }

                    if((ctx != null) && ctx.isCancelled())
                        break;
                    // Code 41 after the first-priority attempt ends the call with that session and
                    // skips the last-address attempt.
                    if(sessionNew != null && ctx.getErrorCode()==41){
                        break;
                    }
                    //connect last address
                    if(sessionNew == null || (sessionNew != null && sessionNew.getSid().length() <= 0)){
                        if(server.getLastConnectAddr().equals("") == false && server.getLastConnectPort().equals("") == false){
                            DebugLog.log("createNewSession - connectLastAddress");
                            sessionNew = connectLastAddress(server,vlinkController,connectAddrList, ctx);
                        }
                        if(  (sessionNew == null) || (sessionNew != null && sessionNew.getSid().length() <= 0)){

                            isNeedToPing = true;
                        }
                    }
                    // A login error from either quick attempt is returned at once, without falling
                    // back to the candidate list.
                    if(sessionNew != null && (( checkLoginError(ctx.getErrorCode()) || (ctx.getErrorCode() == 41)  ))){
                        return sessionNew;
                    }
                    boolean isWFMenable = true;
                    if( ( ctx != null ) && ( ctx.getErrorCode() == 13 ) ) {
                        isWFMenable = false;
                    }

                    if( ( ctx != null ) && ctx.isCancelled() )
                        break;

                    if( ( sessionNew != null ) && ( sessionNew.getSid().length() > 0 ) ){
                        // Unlike the single-address overload, this path requests the Qsync sid
                        // even when code 13 was reported; ctx is reset first only when it was not,
                        // and code 13 is written back after the call.
                        if( ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())  )
                        {
                            if( isWFMenable )
                            {
                                if( ctx != null ) {
                                    ctx.reset();
                                    ctx.setErrorCode(0);
                                }
                            }
                            AuthController.getQsyncSid(sessionNew, ctx);
                        }

                        if(!isWFMenable)
                            ctx.setErrorCode(13);

                        // Stored under its sid and returned, so the candidate-list step is left
                        // for a later call.
                        sidToUserMap.put(sessionNew.getSid(), sessionNew);
                        return sessionNew;
                    }
                }
                DebugLog.log("prepareConnectList start");
                //show connection type
                if(DebugLog.getEnable() && loginStatusListener != null)
                    loginStatusListener.notifyConnectionTypeChange("prepare Connect List");


                // Reuse path: when an earlier round already tried addresses and saved a connect
                // list, a fresh list is built with isLogin false and filtered to the saved
                // addresses, in saved order. Example: saved [A, B, C] and a fresh list holding B
                // and A give [A, B]; C is dropped because the fresh list no longer offers it.
                if( ( server.GetAlreadytryList().size() > 0 ) && !isNeedToPing && (server.GetConnectList().size() > 0) )
                {
                    ArrayList<String> lastListTemp = server.GetConnectList();
                    // isLogin false skips probing only on the connective type 2 branch of
                    // prepareConnectList; the other branch probes every time.
                    ArrayList<IPInfoItem> newList = prepareConnectList(server,vlinkController, false,ctx);
                    for (String elementAddress : lastListTemp)
                    {
                        for(IPInfoItem IPItem : newList){
                            if(IPItem.getAddress().equals(elementAddress))
                            {
                                connectAddrList.add(IPItem);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Full rebuild: candidates are probed and ordered, then their addresses are
                    // recorded on the server.
                    connectAddrList = prepareConnectList(server,vlinkController, true ,ctx);
                    ArrayList<String> addressList;
                    addressList = new ArrayList<String>();
                    // For HTTPS the probe statuses are tallied. When no candidate reported 64 or
                    // 69 but at least one reported 65, the call sets code 41, clears the last
                    // connect IP and returns an empty Session without logging in, leaving the
                    // saved connect list unchanged. Example: statuses 65 and 66 give that result,
                    // while 65 and 64 go on to the login.
                    if(server.getSSL().equals("1")){
                        //check https certificate
                        int success = 0;
                        int passCertificateCount = 0;
                        int timeOut = 0;
                        int certificateAuthority = 0;
                        int internalFail = 0;
                        int cnsError = 0;
                        for(IPInfoItem TableItem : connectAddrList){
                            if(TableItem.getUrlStatus() == 64){
                                success += 1;
                            }else if(TableItem.getUrlStatus() == 69){
                                passCertificateCount += 1;
                            }else if(TableItem.getUrlStatus() == 65){
                                certificateAuthority += 1;
                            }else if(TableItem.getUrlStatus() == 66){
                                timeOut += 1;
                            }else if(TableItem.getUrlStatus() == 67){
                                internalFail += 1;
                            }else if(TableItem.getUrlStatus() == 68){
                                cnsError += 1;
                            }

                        }

                        if(success==0 && passCertificateCount==0)
                        {

                            if(certificateAuthority > 0)
                            {
                                ctx.setErrorCode(41);
                                ctx.setLastConnectIP("");
                                sessionNew = new Session();
                                return sessionNew;
                            }
                        }
                    }

                    // Addresses are copied in probe order; the reuse path above and the reset test
                    // in acquireSession read this list on later calls.
                    for(IPInfoItem TableItem : connectAddrList){
                        addressList.add(TableItem.getAddress());
                    }

                    server.CleanConnectList();
                    server.SetConnectList(addressList);
                }

                if((ctx != null) && ctx.isCancelled())
                    break;
                DebugLog.log("prepareConnectList end");

                // With no candidates at all, code 2 is set (the value logged as LOGIN_NO_NETWORK)
                // and an empty Session is returned.
                if(connectAddrList.size()==0){
                    ctx.setErrorCode(2);
                    DebugLog.log("prepareConnectList LOGIN_NO_NETWORK ");
                    sessionNew = new Session();
                    break;
                }
                if( ( ctx != null ) && ctx.isCancelled() )
                    break;
                // Reset so the probe codes left on ctx do not count as login errors.
                if(ctx != null)
                    ctx.reset();
                DebugLog.log("AuthController.login start ");

                // AuthController.login receives the whole ordered list with CheckURLFirst false.
                sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx,false);
                DebugLog.log("AuthController.login end ");
                // By operator precedence this reads: cancelled OR (session non-null AND
                // (checkLoginError OR code 41)); either case leaves the session unstored.
                if((( ctx != null ) && ctx.isCancelled()) || ( sessionNew != null ) && ( checkLoginError(ctx.getErrorCode()) || (ctx.getErrorCode() == 41) ))
                    break;
                boolean isWFMenable = true;
                if( ( ctx != null ) && ( ctx.getErrorCode() == 13 ) ) {
                    isWFMenable = false;
                }

                // Same Qsync sid rule as in the quick path: requested when
                // ErrorCode.validNASFWversion accepts the firmware against "4.0.0", with ctx reset
                // first unless code 13 was reported.
                if( ( sessionNew != null ) && ( sessionNew.getSid().length() > 0 ) )
                {
                    if( ( ctx != null ) && ctx.isCancelled() )
                        break;

                    if( ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())  )
                    {
                        if( isWFMenable )
                        {
                            if( ctx != null ) {
                                ctx.reset();
                                ctx.setErrorCode(0);
                            }
                        }
                        AuthController.getQsyncSid(sessionNew, ctx);
                    }
                    // Stored under its sid for acquireSession to find.
                    sidToUserMap.put(sessionNew.getSid(), sessionNew);
                }

            }
        }while( false );

        return sessionNew;
    }

    /**
     * Codes that stop createNewSession from trying further addresses: 15, 14, 3 and 39. Any other
     * code, including 0, returns false.
     */
    private boolean checkLoginError(int errorCode)
    {
        if(errorCode == 15||
                errorCode == 14||
                errorCode == 3||errorCode == 39)
            return  true;
        else
            return  false;
    }

    /**
     * Builds the candidate address list. Ports come from user input under auto port, otherwise
     * from vlinkController or the stored server. Addresses come from mycloudnas, DDNS, the
     * external IP, modelStr, local IPs and a "cloudlink" placeholder. For connective type 2, the
     * branch marked WiFi, LAN addresses come first, and probing and ranking happen only when
     * isLogin is true; for any other type every candidate is probed and sorted.
     */
    private ArrayList<IPInfoItem> prepareConnectList(Server server,VlinkController vlinkController,boolean isLogin,final ErrorHandlingContext ctx) {
        ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();

        int currentConnectiveType = NetworkCheck.getConnectiveType();
        // Full host name from CommonResource.getFullHostName; this method uses it as modelStr
        // throughout instead of the raw host.
        String modelStr = CommonResource.getFullHostName(server);
        connectAddrList.clear();
        // port feeds internal items and xmlPort external ones. With auto port both come from the
        // user's input. Otherwise each is taken from vlinkController's service port for the active
        // scheme when above 0, else from the server's stored port for that scheme when above 0,
        // else from server.getPort(). Example: SSL "1", a controller HTTPS external port of 0 and
        // a stored external HTTPS port of 8443 give xmlPort "8443".
        String port = server.getPort();
        String xmlPort = server.getPort();
        if(server.isUseAutoPort()){
            port = server.getUserInputInternalPort();
            xmlPort = server.getUserInputExternalPort();
        }
        else if(vlinkController != null){
            // service ports from CloudLink, falling back to the ports stored with the server
            if(server.getSSL().equals("1")){
                int nHttpsExternalServicePort =  vlinkController.getHttpsExternalServicePort();
                if (nHttpsExternalServicePort>0) {
                    xmlPort = Integer.toString(nHttpsExternalServicePort);
                }else if(server.getExternalHttpsPort()>0){
                    xmlPort = Integer.toString(server.getExternalHttpsPort());
                }
                int nHttpsInternalServicePort = vlinkController.getHttpsInternalServicePort();
                if (nHttpsInternalServicePort>0) {
                    port = Integer.toString(nHttpsInternalServicePort);
                }else if(server.getInternalHttpsPort()>0){
                    port = Integer.toString(server.getInternalHttpsPort());
                }
            }else{
                int nHttpExternalServicePort =  vlinkController.getHttpExternalServicePort();
                if (nHttpExternalServicePort>0) {
                    xmlPort = Integer.toString(nHttpExternalServicePort);
                }else if(server.getExternalHttpPort()>0){
                    xmlPort = Integer.toString(server.getExternalHttpPort());
                }
                int nHttpInternalServicePort = vlinkController.getHttpInternalServicePort();
                if (nHttpInternalServicePort>0) {
                    port = Integer.toString(nHttpInternalServicePort);
                }else if(server.getInternalHttpPort()>0){
                    port = Integer.toString(server.getInternalHttpPort());
                }
            }
        }
        // Prefers modelStr, then mycloudnas, when either holds the marker, and stays empty
        // otherwise. An empty value disables the LAN-IP fetch, the tunnel mapping and, on
        // connective type 2, the "cloudlink" candidate.
        String myQnapCloudAddr = "";
        if(modelStr.toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE )){
            myQnapCloudAddr = modelStr;
        }else if(server.getMycloudnas().toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE )){
            myQnapCloudAddr = server.getMycloudnas();
        }
        // get lan ip
        HashMap<String, String> lstLocalIP = new HashMap<String, String>();
        // The server's local IPs are replaced with the controller's LAN IPs only for connective
        // type 2 during login. In every other case lstLocalIP stays empty, and the type 2 branch
        // then relies on server.getLocalIP().
        if(currentConnectiveType == 2 && isLogin == true && myQnapCloudAddr != null && myQnapCloudAddr .length() > 0 && vlinkController != null){
            lstLocalIP = vlinkController.getLanIPs();
            server.setLocalIP(lstLocalIP);
        }
        // add mapping port
        if(myQnapCloudAddr != null && myQnapCloudAddr .length() > 0 && vlinkController != null ){
            // Maps the internal port through the tunnel: reconnect, then add, each wrapped in its
            // own acquire and release of the TutkTunnelWrapper singleton. A local port above 0 is
            // saved on the server and later becomes the port of the "cloudlink" candidate.
            int iPort = Integer.parseInt(port);
            if(vlinkController.getVlinkId().length() > 0 ){
                TutkTunnelWrapper.acquireSingletonObject().reconnect(vlinkController.getVlinkId());
                TutkTunnelWrapper.releaseSingletonObject();
                int iLocalPort = TutkTunnelWrapper.acquireSingletonObject().add(vlinkController.getVlinkId(), iPort);
                TutkTunnelWrapper.releaseSingletonObject();
                if(iLocalPort > 0 ){
                    server.setVlinkId(vlinkController.getVlinkId());
                    server.setMappedLocalPort(iLocalPort);
                }
            }
        }
        // Type used to classify modelStr; 0 means it is classified by content further down: the
        // marker gives 3, CommonResource.checkIsDDNS gives 7, and anything else gives 1. Only type
        // 1 counts as internal, which chooses port over xmlPort.
        int currentSearchDeviceModelType = server.getDuplicateHostInfoType();
        boolean isSSL = false;
        if(server.getSSL().equals("1"))
            isSSL = true;
        // Non-type-2 branch. Candidates go in this order: mycloudnas, DDNS, the "cloudlink"
        // placeholder, external IP, modelStr, then local IPs. Address entries other than the
        // placeholder are skipped when checkConflict finds them already listed. All candidates are
        // probed and then regrouped by status.
        if(currentConnectiveType !=  2){

            if(!server.getMycloudnas().isEmpty()){
                if(!checkConflict(connectAddrList,server.getMycloudnas())){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getMycloudnas(),false, IPInfoItem.myQNAPcloud,false);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getMycloudnas(),xmlPort,-1,IPInfoItem.myQNAPcloud,IPInfoItem.ExternalPort,false,false);
                        connectAddrList.add(cInfoItem);
                    }
                }
            }
            if(!server.getDDNS().isEmpty()){
                if(!checkConflict(connectAddrList,server.getDDNS())){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getDDNS(),false, IPInfoItem.DDNS,false);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getDDNS(),xmlPort,-1,IPInfoItem.DDNS,IPInfoItem.ExternalPort,false,false);
                        connectAddrList.add(cInfoItem);
                    }
                }
            }
            // The placeholder is added when mycloudnas or modelStr holds the marker and isQGenie()
            // is false; its port is whatever mapped local port the server holds, which the tunnel
            // step sets when it gets one.
            if(server.isQGenie()==false){
                if( (!server.getMycloudnas().isEmpty() && (server.getMycloudnas().toLowerCase().contains(SessionManager.MYQNAPCLOUD_LOWER_CASE) == true)) ||
                        (modelStr.toLowerCase().contains(SessionManager.MYQNAPCLOUD_LOWER_CASE)== true ) ){
                    IPInfoItem cInfoItem = new IPInfoItem("cloudlink",Integer.toString(server.getMappedLocalPort()),-1,IPInfoItem.CloudLink,IPInfoItem.MappedPort,false,false);
                    connectAddrList.add(cInfoItem);
                }
            }
            if(!server.getExternalIP().isEmpty()){
                if(!checkConflict(connectAddrList,server.getExternalIP())){

                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getExternalIP(),false, IPInfoItem.WANIP,false);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getExternalIP(),xmlPort,-1,IPInfoItem.WANIP,IPInfoItem.ExternalPort,false,false);
                        connectAddrList.add(cInfoItem);
                    }

                }
            }
            // The first modelStr block adds it only when it is classified as type 3. The
            // classification updates currentSearchDeviceModelType itself, so the second block sees
            // the resolved type rather than 0.
            if(!checkConflict(connectAddrList,modelStr)){
                boolean isInternal = true;
                if(currentSearchDeviceModelType != 1){
                    isInternal = false;
                }
                if(currentSearchDeviceModelType == 0){
                    if( modelStr.toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE ) ){
                        currentSearchDeviceModelType = 3;
                        isInternal = false;
                    }else if(CommonResource.checkIsDDNS(modelStr)){
                        currentSearchDeviceModelType = 7;
                        isInternal = false;
                    }else{
                        currentSearchDeviceModelType = 1;
                        isInternal = true;
                    }
                }


                if(currentSearchDeviceModelType == 3){

                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, modelStr,false, currentSearchDeviceModelType,isInternal);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(modelStr,isInternal?port:xmlPort,-1,currentSearchDeviceModelType,isInternal?IPInfoItem.InternalPort:IPInfoItem.ExternalPort,false,false);
                        connectAddrList.add(cInfoItem);
                    }
                }
            }
            // The second modelStr block runs only if the first did not add it. On connective type
            // 3, a server with duplicate host info skips modelStr; otherwise it is added with the
            // type found above.
            if(!checkConflict(connectAddrList,modelStr)){

                boolean needAddModel = true;
                if(currentConnectiveType == 3){
                    if(server.hasDuplicateHostInfo()==true){
                        needAddModel = false;
                    }else{
                        needAddModel = true;
                    }
                }
                if(needAddModel){
                    boolean isInternal = true;
                    if(currentSearchDeviceModelType != 1){
                        isInternal = false;
                    }
                    if(currentSearchDeviceModelType == 0){
                        if( modelStr.toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE ) ){
                            currentSearchDeviceModelType = 3;
                            isInternal = false;
                        }else if(CommonResource.checkIsDDNS(modelStr)){
                            currentSearchDeviceModelType = 7;
                            isInternal = false;
                        }else{
                            currentSearchDeviceModelType = 1;
                            isInternal = true;
                        }
                    }

                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, modelStr,false, currentSearchDeviceModelType,isInternal);
                        connectAddrList.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(modelStr,isInternal?port:xmlPort,-1,currentSearchDeviceModelType,isInternal?IPInfoItem.InternalPort:IPInfoItem.ExternalPort,false,false);
                        connectAddrList.add(cInfoItem);
                    }

                }

            }

            // Local IPs are added last in this branch, as internal entries that use port.
            if(server.getLocalIP().size() != 0){
                for(Map.Entry<String, String> entry : server.getLocalIP().entrySet()){
                    String tempStr = entry.getValue();
                    if(!checkConflict(connectAddrList,tempStr)){
                        if(server.isUseAutoPort() == false)
                        {
                            IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, tempStr,false, IPInfoItem.LANIP,true);
                            connectAddrList.add(cItem);
                        }
                        else{
                            IPInfoItem cInfoItem = new IPInfoItem(tempStr,port,-1,IPInfoItem.LANIP,IPInfoItem.InternalPort,false,false);
                            connectAddrList.add(cInfoItem);
                        }

                    }
                }
            }

            // bufDisconnectList keeps every candidate, because checkAllUrlIsExist clears
            // connectAddrList and returns only the items that answered within its wait. Ping time,
            // status and common name are then copied onto each kept candidate by matching address.
            ArrayList<IPInfoItem> addList = new ArrayList<IPInfoItem>();
            ArrayList<IPInfoItem> bufDisconnectList = new ArrayList<IPInfoItem>();
            bufDisconnectList.addAll(connectAddrList);
            //ping
            addList = checkAllUrlIsExist(connectAddrList, server);
            for(IPInfoItem itemArray : bufDisconnectList){
                for(IPInfoItem bufItemArray : addList){
                    if(itemArray.getAddress().equals(bufItemArray.getAddress())){
                        itemArray.setPingTime(bufItemArray.getPingTime());
                        itemArray.setUrlStatus(bufItemArray.getUrlStatus());
                        itemArray.setCertificateCommonName(bufItemArray.getCertificateCommonName());
                        break;
                    }
                }
                DebugLog.log("IPitem: "+ itemArray.getAddress()+ ",setPingTime:"+itemArray.getPingTime()+",getUrlStatus:"+ itemArray.getUrlStatus()+",name:"+itemArray.getCertificateCommonName());
            }
            // check https certificate
            if(isSSL){
                for(IPInfoItem itemArray : bufDisconnectList){
                    if(server.isSslCertificatePass()){
                    if(itemArray.getUrlStatus() == 65 ){
                        itemArray.setUrlStatus(69);
                    }
                    }else if(itemArray.getUrlStatus()==64)  {
                        if(checkCommonName(server, itemArray.getCertificateCommonName())==false)
                            itemArray.setUrlStatus(68);
                    }
                }
            }

            // connectAddrList is rebuilt in groups: LAN with 64, LAN with 69, non-LAN with 64,
            // non-LAN with 69, then the rest. Reversing and then walking indexes downward visits
            // items in their original order while allowing removal: [A, B, C] reversed is [C, B,
            // A], and i = 2, 1, 0 reads A, B, C. Removing the item at i leaves the lower,
            // unvisited indexes in place.
            connectAddrList.clear();
            Collections.reverse(bufDisconnectList);
            // LAN & ok Url

            for (int i = bufDisconnectList.size()-1; i >=0 ; i--) {
                IPInfoItem elementAddress = bufDisconnectList.get(i);
                if(elementAddress.getConnectIPType() == IPInfoItem.LANIP && elementAddress.getUrlStatus() == 64){
                    connectAddrList.add(elementAddress);
                    bufDisconnectList.remove(elementAddress);
                }
            }
            // LAN & passed certificate Url
            for (int i = bufDisconnectList.size()-1; i >=0 ; i--) {
                    IPInfoItem elementAddress = bufDisconnectList.get(i);
                    if(elementAddress.getConnectIPType() == IPInfoItem.LANIP && elementAddress.getUrlStatus() == 69){
                        connectAddrList.add(elementAddress);
                        bufDisconnectList.remove(elementAddress);
                    }
            }
            //WAN & ok Url
            for (int i = bufDisconnectList.size()-1; i >=0 ; i--) {
                IPInfoItem elementAddress = bufDisconnectList.get(i);
                if(elementAddress.getConnectIPType() != IPInfoItem.LANIP && elementAddress.getUrlStatus() == 64){
                    connectAddrList.add(elementAddress);
                    bufDisconnectList.remove(elementAddress);
                }
            }
            //WAN & passed certificate Url
            for (int i = bufDisconnectList.size()-1; i >=0 ; i--) {
                IPInfoItem elementAddress = bufDisconnectList.get(i);
                if(elementAddress.getConnectIPType() != IPInfoItem.LANIP && elementAddress.getUrlStatus() == 69){
                    connectAddrList.add(elementAddress);
                    bufDisconnectList.remove(elementAddress);
                }
            }
            // other
            for (IPInfoItem elementAddress : bufDisconnectList){
                // Leftovers keep their original relative order, and each address is added once.
                if(checkConflict(connectAddrList,elementAddress.getAddress()) == false)
                    connectAddrList.add(elementAddress);
            }
            // Probed items whose address is still missing from the list are appended last.
            for (IPInfoItem elementAddress : addList){
                    if(checkConflict(connectAddrList,elementAddress.getAddress()) == false)
                        connectAddrList.add(elementAddress);
            }
            return connectAddrList;
        }else{// WiFi
            // Type 2 branch. LAN candidates come first: the controller's LAN IPs, then the
            // server's local IPs, deduplicated through lstTempIP, with appendTable recording
            // whether the last connected address is among them. modelStr, mycloudnas, DDNS, the
            // "cloudlink" placeholder and the external IP follow, skipping addresses already
            // listed.
            boolean appendTable = false;
            ArrayList<IPInfoItem> lstLanThenWan = new ArrayList<IPInfoItem>();
            HashMap<String, String> lstTempIP = new HashMap<String, String>();
            if(lstLocalIP != null && lstLocalIP.size() > 0){
                for(Map.Entry<String, String> entry : lstLocalIP.entrySet()){
                    if(lstTempIP.containsValue(entry.getValue())== false){
                        if(server.isUseAutoPort() == false)
                        {
                            IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, entry.getValue(),false, IPInfoItem.LANIP,true);
                            lstLanThenWan.add(cItem);
                        }
                        else{
                            IPInfoItem cInfoItem = new IPInfoItem(entry.getValue(),port,-1,IPInfoItem.LANIP,IPInfoItem.InternalPort,false,false);
                            lstLanThenWan.add(cInfoItem);
                        }
                        lstTempIP.put(entry.getValue(), entry.getValue());
                        if(server.getLastConnectAddr().equals(entry.getValue())){
                            appendTable = true;
                        }

                    }
                }
            }
            if(server.getLocalIP().size() > 0){
                for(Map.Entry<String, String> entry : server.getLocalIP().entrySet()){
                    if(lstTempIP.containsValue(entry.getValue())== false){
                        IPInfoItem cItem = null;
                        if(server.isUseAutoPort() == false){
                            cItem = LoginUtil.getConnetItem(server, modelStr, entry.getValue(),false, IPInfoItem.LANIP,true);
                            lstLanThenWan.add(cItem);
                        }
                        else{
                            cItem = new IPInfoItem(entry.getValue(),port,-1,IPInfoItem.LANIP,IPInfoItem.InternalPort,false,false);
                            lstLanThenWan.add(cItem);
                        }

                        lstTempIP.put(entry.getValue(), entry.getValue());
                        if(server.getLastConnectAddr().equals(entry.getValue())){
                            appendTable = true;
                        }

                    }
                }
            }

            if(!checkConflict(lstLanThenWan,modelStr)){
                boolean isInternal = true;
                if(currentSearchDeviceModelType != 1){
                    isInternal = false;
                }
                if(currentSearchDeviceModelType == 0){
                    if( modelStr.toLowerCase().contains( SessionManager.MYQNAPCLOUD_LOWER_CASE ) ){
                        currentSearchDeviceModelType = 3;
                        isInternal = false;
                    }else if(CommonResource.checkIsDDNS(modelStr)){
                        currentSearchDeviceModelType = 7;
                        isInternal = false;
                    }else{
                        currentSearchDeviceModelType = 1;
                        isInternal = true;
                    }
                }


                if(server.isUseAutoPort() == false)
                {
                    IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, modelStr,false, currentSearchDeviceModelType,isInternal);
                    lstLanThenWan.add(cItem);
                }
                else{
                    IPInfoItem cInfoItem = new IPInfoItem(modelStr,isInternal?port:xmlPort,-1,currentSearchDeviceModelType,isInternal?IPInfoItem.InternalPort:IPInfoItem.ExternalPort,false,false);
                    lstLanThenWan.add(cInfoItem);
                }

            }

            if(!server.getMycloudnas().isEmpty()){
                if(checkConflict(lstLanThenWan,server.getMycloudnas())==false){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getMycloudnas(),false, IPInfoItem.myQNAPcloud,false);
                        lstLanThenWan.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getMycloudnas(),xmlPort,-1,IPInfoItem.myQNAPcloud,IPInfoItem.ExternalPort,false,false);
                        lstLanThenWan.add(cInfoItem);
                    }
                }
            }
            if(!server.getDDNS().isEmpty()){
                if(checkConflict(lstLanThenWan,server.getDDNS())==false){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getDDNS(),false, IPInfoItem.DDNS,false);
                        lstLanThenWan.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getDDNS(),xmlPort,-1,IPInfoItem.DDNS,IPInfoItem.ExternalPort,false,false);
                        lstLanThenWan.add(cInfoItem);
                    }
                }
            }
            if(server.isQGenie()==false){
                if(!myQnapCloudAddr.isEmpty()){
                    IPInfoItem cInfoItem = new IPInfoItem("cloudlink",Integer.toString(server.getMappedLocalPort()), -1,IPInfoItem.CloudLink,IPInfoItem.MappedPort,false,false);
                    lstLanThenWan.add(cInfoItem);
                }
            }
            if(!server.getExternalIP().isEmpty()){
                if(checkConflict(lstLanThenWan,server.getExternalIP())==false){
                    if(server.isUseAutoPort() == false)
                    {
                        IPInfoItem cItem = LoginUtil.getConnetItem(server, modelStr, server.getExternalIP(),false, IPInfoItem.WANIP,false);
                        lstLanThenWan.add(cItem);
                    }
                    else{
                        IPInfoItem cInfoItem = new IPInfoItem(server.getExternalIP(),xmlPort,-1,IPInfoItem.WANIP,IPInfoItem.ExternalPort,false,false);
                        lstLanThenWan.add(cInfoItem);
                    }
                }
            }
            connectAddrList.clear();
            // Login ranking: probe every candidate and apply the HTTPS adjustment. Entries are
            // then taken in this order: the last address if it is a LAN entry (64 before 69), one
            // LAN entry with 64, one with 69, the last address if it is not LAN (64 before 69),
            // every other 64 and then 69 entry whose type is not 3, one type-3 entry, and finally
            // the remainder.
            if(isLogin == true){
                IPInfoItem itemToFirst = null;

                ArrayList<IPInfoItem> bufArray = new ArrayList<IPInfoItem>();
                bufArray.addAll(lstLanThenWan);

                ArrayList<IPInfoItem> addList = checkAllUrlIsExist(lstLanThenWan, server);

                for(IPInfoItem itemArray : bufArray){
                    for(IPInfoItem bufItemArray : addList){
                        if(itemArray.getAddress().equals(bufItemArray.getAddress())){
                            itemArray.setPingTime(bufItemArray.getPingTime());
                            itemArray.setUrlStatus(bufItemArray.getUrlStatus());
                            itemArray.setCertificateCommonName(bufItemArray.getCertificateCommonName());
                            break;
                        }
                    }
                    DebugLog.log("IPitem: "+ itemArray.getAddress()+ ",setPingTime:"+itemArray.getPingTime()+",getUrlStatus:"+ itemArray.getUrlStatus()+",name:"+itemArray.getCertificateCommonName());
                }
                // check https certificate
                if(isSSL){
                    for(IPInfoItem itemArray : bufArray){
                        if(server.isSslCertificatePass()){
                            if(itemArray.getUrlStatus() == 65){
                                itemArray.setUrlStatus(69);
                            }
                        }else if(itemArray.getUrlStatus()==64){
                            if(checkCommonName(server, itemArray.getCertificateCommonName())==false)
                               itemArray.setUrlStatus(68);
                        }
                    }
                }

                // Each of these loops removes from bufArray and breaks immediately, so the
                // for-each never advances after a structural change and no
                // ConcurrentModificationException arises.
                if(appendTable == true){
                    for(IPInfoItem itemArray : bufArray){
                        // itemToFirst remembers the last address even when neither status matches,
                        // for the fallback below.
                        if(itemArray.getAddress().equals(server.getLastConnectAddr())){
                            itemToFirst = itemArray;
                            if(itemArray.getUrlStatus() == 64){
                                connectAddrList.add(itemArray);
                                bufArray.remove(itemArray);
                                break;
                            }
                        }
                    }
                }
                if(appendTable == true){
                    for(IPInfoItem itemArray : bufArray){
                        if(itemArray.getAddress().equals(server.getLastConnectAddr())){
                            itemToFirst = itemArray;
                            if(itemArray.getUrlStatus() == 69){
                                connectAddrList.add(itemArray);
                                bufArray.remove(itemArray);
                                break;
                            }
                        }
                    }
                }

                // Only the first LAN entry with status 64 is promoted here; other reachable LAN
                // entries join later with the general 64 group.
                for(IPInfoItem itemArray : bufArray){
                    if(itemArray.getConnectIPType() == IPInfoItem.LANIP && itemArray.getUrlStatus() == 64){
                        if(checkConflict(connectAddrList,itemArray.getAddress())==false){
                            connectAddrList.add(itemArray);
                            bufArray.remove(itemArray);
                            break;
                        }
                    }
                }
                for(IPInfoItem itemArray : bufArray){
                    if(itemArray.getConnectIPType() == IPInfoItem.LANIP && itemArray.getUrlStatus() == 69){
                        if(checkConflict(connectAddrList,itemArray.getAddress())==false){
                            connectAddrList.add(itemArray);
                            bufArray.remove(itemArray);
                            break;
                        }
                    }
                }

                // When the last address was not a LAN entry it comes next, ahead of the general
                // groups, but only if its status is 64 or 69.
                if(appendTable == false){
                    for(IPInfoItem itemArray : bufArray){
                        if(itemArray.getAddress().equals(server.getLastConnectAddr())){
                            if(itemArray.getUrlStatus() == 64){
                                if(checkConflict(connectAddrList,itemArray.getAddress())==false){
                                    connectAddrList.add(itemArray);
                                    bufArray.remove(itemArray);
                                    break;
                                }
                            }
                        }
                    }
                }
                if(appendTable == false){
                    for(IPInfoItem itemArray : bufArray){
                        if(itemArray.getAddress().equals(server.getLastConnectAddr())){
                            if(itemArray.getUrlStatus() == 69){
                                if(checkConflict(connectAddrList,itemArray.getAddress())==false){
                                    connectAddrList.add(itemArray);
                                    bufArray.remove(itemArray);
                                    break;
                                }

                            }
                        }
                    }
                }

                ArrayList<IPInfoItem> successList = new ArrayList<IPInfoItem>();
                // successList is the same list as bufArray. The two loops that follow only add to
                // connectAddrList, and the checkConflict tests in later loops skip what they took.
                successList = bufArray;
                // reachable addresses except CloudLink
                for(IPInfoItem itemArray : successList){
                    if(itemArray.getUrlStatus() == 64 && itemArray.getConnectIPType() != 3){
                        if(checkConflict(connectAddrList,itemArray.getAddress())==false)
                            connectAddrList.add(itemArray);
                    }
                }
                // addresses with passed certificate except CloudLink
                for(IPInfoItem itemArray : successList){
                    if(itemArray.getUrlStatus() == 69 && itemArray.getConnectIPType() != 3){
                        if(checkConflict(connectAddrList,itemArray.getAddress())==false)
                            connectAddrList.add(itemArray);
                    }
                }
                // nothing reachable: try the last connected address first
                if(connectAddrList.size()==0){
                    // Fallback when nothing was reachable: the last address leads the list, but
                    // only when it is not a LAN entry. Example: a last address equal to the
                    // external IP with status 66 is put first, while a LAN last address is not
                    // promoted.
                    if(itemToFirst != null){
                        if(itemToFirst.getConnectIPType() != IPInfoItem.LANIP){
                            connectAddrList.add(itemToFirst);
                            bufArray.remove(itemToFirst);
                        }
                    }else if(server.getLastConnectAddr().equals("")==false){
                        for(IPInfoItem itemArray : bufArray){
                            if(itemArray.getAddress().equals(server.getLastConnectAddr())){
                                itemToFirst = itemArray;
                                break;
                            }
                        }
                        if(itemToFirst != null){
                            if(itemToFirst.getConnectIPType() != IPInfoItem.LANIP){
                                connectAddrList.add(itemToFirst);
                                bufArray.remove(itemToFirst);
                            }
                        }
                    }
                }
                // CloudLink
                for(IPInfoItem itemArray : bufArray){
                    // Only the first type-3 entry gets this slot; any others fall into the
                    // remainder.
                    if(itemArray.getConnectIPType() == 3){
                        if(checkConflict(connectAddrList,itemArray.getAddress())==false){
                            connectAddrList.add(itemArray);
                            bufArray.remove(itemArray);
                            break;
                        }
                    }
                }
                //Others
                for(IPInfoItem itemArray : bufArray){
                    // The remainder keeps bufArray order, and each address is added once.
                    if(checkConflict(connectAddrList,itemArray.getAddress())==false)
                        connectAddrList.add(itemArray);
                }
                for(IPInfoItem itemArray : addList){
                    if(checkConflict(connectAddrList,itemArray.getAddress())==false)
                        connectAddrList.add(itemArray);
                }
                return connectAddrList;
            }else{
                connectAddrList.clear();
                connectAddrList = lstLanThenWan;
                return connectAddrList;
            }
        }
    }

    // url status: 64 reachable, 65 certificate error, 66 timeout, 67 other error
    static int checkUrlIsExist( String address, String port, boolean isSSL, String serverId, boolean isPassCertificate,ErrorHandlingContext ctx)
    {
        // Returns the elapsed milliseconds of the request and leaves the outcome as ctx's error
        // code. The code is preset to 66, so a request that ends without setRequest writing a
        // code, for example after cancellation, reads as 66. The time is measured even when the
        // request failed; -1 comes back only from IllegalArgumentException, which also sets 67.
        int processTime=-1;
        ctx.setErrorCode(66);
        Date start = new Date();
        boolean isOpenCloudlink = false;
        // The "cloudlink" placeholder is probed on the loopback address with the mapped local
        // port.
        if(address.equals("cloudlink")){
            isOpenCloudlink = true;
        }
        try {
            if(isOpenCloudlink==true){
                address = "127.0.0.1";
            }
            String url ="";
            if(isSSL){
                url = "https://" + address + ":" + port;
                setRequest(url,isSSL,ctx, serverId, isPassCertificate);
            }else{
                url = "http://" + address + ":" + port;
                setRequest(url,isSSL,ctx, serverId, isPassCertificate);
            }
            Date stop = new Date();
            processTime = (int)(stop.getTime() - start.getTime());
        } catch (IllegalArgumentException e) {
            System.out.println("Problem, timeout was invalid:");
            e.printStackTrace();
            ctx.setErrorCode(67);
        }
        return processTime;
    }

    /**
     * Sends a GET with 3000 ms connect and read timeouts and reads the whole body. A complete read
     * without cancellation sets 64. Otherwise the caught exception decides the code: timeout 66,
     * EOF 67, SSL handshake 65, an IOException whose message contains "was not verified" 65, other
     * IOExceptions 67, and any other exception 67. Codes are written only while ctx is not
     * cancelled. Returns the body with a newline after each line, or "" on failure or
     * cancellation.
     */
    private static String setRequest(String url,boolean isSSL,final ErrorHandlingContext ctx, String serverId, boolean isPassCertificate){

        SocketTimeoutException esTimeOut = null;
        EOFException esEOF = null;
        SSLHandshakeException esSSL = null;
        IOException esIO = null;
        Exception exe = null;
        StringBuilder response = null;
        HttpRequestSSLUtil httpRequestSSLUtil=null;
        try {
            BufferedReader reader=null ;
            String line = null;
            HttpURLConnection connHTTP =null;
            HttpsURLConnection connHTTPS = null;
            if(isSSL == true){
                connHTTPS = (HttpsURLConnection)new URL(url).openConnection();
                // HttpRequestSSLUtil configures the HTTPS connection for this server ID and later
                // supplies the certificate common name recorded on ctx.
                httpRequestSSLUtil=new HttpRequestSSLUtil(null,serverId,false);

                try {
                    httpRequestSSLUtil.setConnectionInfo(connHTTPS);
                    connHTTPS.setUseCaches(false);
                    connHTTPS.setDoOutput(false);
                    connHTTPS.setDoInput(true);
                    connHTTPS.setRequestMethod("GET");
                    connHTTPS.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                    connHTTPS.setConnectTimeout(3000);
                    connHTTPS.setReadTimeout(3000);
                    if (ctx != null) {
                        // ctx holds the open connection while the request runs; the finally blocks
                        // reset it to null on every exit path.
                        ctx.setHttpUrlConnection(connHTTPS);
                    }
                    reader = new BufferedReader(new InputStreamReader(connHTTPS.getInputStream()));
                    response = new StringBuilder();

                    // Cancellation is checked after each line: the connection is dropped and
                    // response is nulled, so "" is returned and no success code is written.
                    while ( (line = reader.readLine()) != null) {
                        response.append(line + "\n");
                        if ((ctx != null) && ctx.isCancelled())
                        {
                            connHTTPS.disconnect();
                            response = null;
                            break;
                        }
                    }
                    if( ( ctx != null ) && (ctx.isCancelled() == false) ){

                        ctx.setErrorCode(64);
                    }
                    reader.close();


                } catch (SocketTimeoutException exT) {
                    esTimeOut = exT;
                } catch (EOFException exT) {
                    esEOF = exT;
                } catch (SSLHandshakeException exT) {
                    esSSL = exT;
                }catch (IOException e) {
                    esIO = e;
                } catch (Exception e) {
                    exe = e;
                }finally{
                    if( ctx != null )
                        ctx.setHttpUrlConnection(null);
                }
            }else {
                connHTTP = (HttpURLConnection) new URL(url).openConnection();
                connHTTP.setUseCaches(false);
                connHTTP.setDoOutput(false);
                connHTTP.setDoInput(true);
                connHTTP.setRequestMethod("GET");
                connHTTP.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
                connHTTP.setConnectTimeout(3000);
                connHTTP.setReadTimeout(3000);

                try {
                    if (ctx != null) {
                        ctx.setHttpUrlConnection(connHTTP);
                    }
                    reader = new BufferedReader(new InputStreamReader(connHTTP.getInputStream()));
                    response = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        response.append(line + "\n");
                        if ((ctx != null) && ctx.isCancelled()) {
                            connHTTP.disconnect();
                            response = null;
                            break;
                        }
                    }
                    if ((ctx != null) && (ctx.isCancelled() == false)) {

                        ctx.setErrorCode(64);
                    }
                    reader.close();
                } catch (SocketTimeoutException exT) {
                    esTimeOut = exT;
                } catch (EOFException exT) {
                    esEOF = exT;
                } catch (SSLHandshakeException exT) {
                    esSSL = exT;
                } catch (IOException e) {
                    esIO = e;
                } catch (Exception e) {
                    exe = e;
                } finally {
                    if (ctx != null)
                        ctx.setHttpUrlConnection(null);
                }
            }
        } catch (SocketTimeoutException exT) {
            // Handles failures outside the inner blocks, such as URL construction, openConnection
            // and the HTTP setters, with the same classification.
            esTimeOut = exT;
        } catch (EOFException exT) {
            esEOF = exT;
        } catch (SSLHandshakeException exT) {
            esSSL = exT;
        }catch (IOException e) {
            esIO = e;
        } catch (Exception e) {
            exe = e;
        }finally{
            if( ctx != null )
                ctx.setHttpUrlConnection(null);
        }

        // At most one exception variable is set per call, so this chain picks that one.
        if(esTimeOut != null){
            if( ( ctx != null ) && (ctx.isCancelled() == false) ){
                ctx.setErrorCode(66);}
            DebugLog.log(esTimeOut);
        }
        else if(esEOF != null){
            if( ( ctx != null ) && (ctx.isCancelled() == false) ){
                ctx.setErrorCode(67);}
            DebugLog.log(esEOF);
        }else if(esSSL != null){
            if( ( ctx != null ) && (ctx.isCancelled() == false) ){
                ctx.setErrorCode(65);}
            DebugLog.log(esSSL);
        } else if(esIO != null){
            if( ( ctx != null ) ){
                if( esIO.getMessage().contains("was not verified")){
                    if(ctx.isCancelled() == false)
                        ctx.setErrorCode(65);
                }else if((ctx.isCancelled() == false)){
                    ctx.setErrorCode(67);
                }
            }
            DebugLog.log(esIO);

        }else if(exe != null){
            DebugLog.log(exe);
            if((ctx.isCancelled() == false))
                ctx.setErrorCode(67);
        }

        // Recorded even when the request failed, as whatever common name HttpRequestSSLUtil holds.
        if(isSSL==true && ctx != null &&  httpRequestSSLUtil!=null){
            ctx.setCertificateCommonName(httpRequestSSLUtil.getCommonName());
        }

        if(response != null) {

            return response.toString();
        }

        return "";
    }

    /**
     * Probes each item on its own thread with its own ErrorHandlingContext; each thread writes
     * status, elapsed time and common name onto the item and appends it to probedList. The caller
     * polls every 100 ms while nTotalSleep is at most 3001, which means at most 31 sleeps or 3100
     * ms. Threads are not joined, so a probe still running at return is missing from the result.
     * The input list is cleared, and the finished items are returned in completion order.
     */
    static ArrayList<IPInfoItem> checkAllUrlIsExist(ArrayList<IPInfoItem> list, Server server){
        ArrayList<IPInfoItem> Templist = new ArrayList<IPInfoItem>();
        final List<IPInfoItem> probedList = Collections.synchronizedList(new ArrayList<IPInfoItem>());
        Templist.clear();
        boolean isSSL = false;
        if(server.getSSL().equals("1")){
            isSSL = true;
        }

        for(int i = 0; i < list.size(); i++ ) {
            final IPInfoItem itemTemp = list.get(i);
            final boolean finalIsSSL = isSSL;
            Thread MyThread = new Thread(new Runnable() {
                public void run() {
                    String serverId = "";
                    if( server != null )
                        serverId = server.getID();

                    boolean isPassCertificate = false;
                    if( server != null )
                        isPassCertificate = server.isSslCertificatePass();

                    ErrorHandlingContext ctx = new ErrorHandlingContext();
                    int time= checkUrlIsExist(itemTemp.getAddress(), itemTemp.getPort(), finalIsSSL , serverId,isPassCertificate, ctx);
                    itemTemp.setCertificateCommonName(ctx.getCertificateCommonName());
                    itemTemp.setUrlStatus(ctx.getErrorCode());
                    itemTemp.setPingTime(time);
                    probedList.add(itemTemp);
                }
            });
            MyThread.start();
        }

        int nTotalSleep = 0;

        // A single probe may last up to a 3000 ms connect timeout plus a 3000 ms read timeout,
        // longer than this wait.
        while( ( list.size() != probedList.size() )  && ( nTotalSleep <= (3000 + 1 ) ) ){
            nTotalSleep += 100;
            SystemClock.sleep(100);
        }
        // Copies under the list's own lock, so no thread appends mid-copy.
        synchronized( probedList ){
            Templist.addAll(probedList);
        }
        DebugLog.log("pingList.size():"+list.size()+" , TempList.size():"+Templist.size()+" , nTotalSleep:"+nTotalSleep);
        // Clears the caller's list; callers keep their own copy of the candidates beforehand.
        list.clear();

        return Templist;
    }

    /**
     * Reachability pass that runs pingAddr on one thread per item, each writing its time onto the
     * item. The wait polls every 500 ms while nTotalSleep is at most 3001, so at most 7 sleeps or
     * 3500 ms; the input list is then cleared and the finished items are returned.
     */
    static ArrayList<IPInfoItem> pingTable(ArrayList<IPInfoItem> pingList,final ErrorHandlingContext ctx){
        ArrayList<IPInfoItem> Templist = new ArrayList<IPInfoItem>();
        Templist.clear();
        for(int i = 0; i < pingList.size(); i++ ) {
            final IPInfoItem itemTemp = pingList.get(i);
            Thread MyThread = new Thread(new Runnable() {

                public void run() {
                    int time= pingAddr(itemTemp.getAddress());
                    itemTemp.setPingTime(time);
                    Templist.add(itemTemp);
                }
            });
            MyThread.start();
        }

        int nTotalSleep = 0;

        while( ( pingList.size() != Templist.size() )  && ( nTotalSleep <= (3000+1 ) ) ){
            nTotalSleep += 500;
            SystemClock.sleep(500);
        }
        pingList.clear();

        return Templist;
    }

    /**
     * Like pingTable, but a caller-set timeout is used both for each reachability test and for the
     * wait bound. Example: timeOut 1000 sleeps at totals 0, 500 and 1000 and stops at 1500 ms.
     */
    static ArrayList<IPInfoItem> pingTableExt(ArrayList<IPInfoItem> pingList,final ErrorHandlingContext ctx, final int timeOut){
        ArrayList<IPInfoItem> Templist = new ArrayList<IPInfoItem>();
        Templist.clear();
        for(int i = 0; i < pingList.size(); i++ ) {
            final IPInfoItem itemTemp = pingList.get(i);
            Thread MyThread = new Thread(new Runnable() {

                public void run() {
                    int time= pingAddressTime(itemTemp.getAddress(),timeOut);
                    itemTemp.setPingTime(time);
                    Templist.add(itemTemp);
                }
            });
            MyThread.start();
        }

        int nTotalSleep = 0;

        while( ( pingList.size() != Templist.size() )  && ( nTotalSleep <= (timeOut+1 ) ) ){
            nTotalSleep += 500;
            SystemClock.sleep(500);
        }
        pingList.clear();

        return Templist;
    }



    /**
     * Resolves the name, then tests reachability within 2000 ms. Returns the elapsed ms, or -1 if
     * the name does not resolve, the host does not answer or an error occurs.
     */
    static int pingAddr(String address) {
        InetAddress myAddress = null;
        int processTime=-1;
        try {
            myAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            System.out.println("Problem, unknown host:");
            DebugLog.log(e);
        }
        if (myAddress != null) {
            try {
                Date start = new Date();
                if (myAddress.isReachable(2000)) {
                    Date stop = new Date();
                    processTime = (int)(stop.getTime() - start.getTime());
                }
            } catch (IOException e) {
                System.out.println("Problem, a network error has occurred:");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                System.out.println("Problem, timeout was invalid:");
                e.printStackTrace();
            }
        }
        return processTime;
    }

    /**
     * Same as pingAddr with a caller-set timeout; InetAddress.isReachable throws
     * IllegalArgumentException for a negative timeout, which ends in the -1 result.
     */
    static int pingAddressTime( String address, int timeout){
        InetAddress inetAddress = null;
        int processTime=-1;
        try {
            inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            System.out.println("Problem, unknown host:");
            DebugLog.log(e);
        }
        if (inetAddress != null) {
            try {
                Date start = new Date();
                if (inetAddress.isReachable(timeout)) {
                    Date stop = new Date();
                    processTime = (int)(stop.getTime() - start.getTime());
                }
            } catch (IOException e) {
                System.out.println("Problem, a network error has occurred:");
                DebugLog.log(e);
            } catch (IllegalArgumentException e) {
                System.out.println("Problem, timeout was invalid:");
                DebugLog.log(e);
            }
        }
        return processTime;
    }

    /**
     * True when an item with exactly this address string is already in the table. The comparison
     * is case-sensitive and ignores ports, so one address with two ports counts as a duplicate.
     */
    private boolean checkConflict(ArrayList<IPInfoItem> addTable,String str){
        boolean conflict = false;
        for(IPInfoItem elementAddress : addTable){
            if(elementAddress.getAddress().equals(str) ){
                conflict = true;
                break;
            }
        }
        return conflict;
    }

    /**
     * True when the certificate common name exactly equals the server's DDNS, mycloudnas or host.
     * A null name matches none and returns false, which turns a 64 into 68 in prepareConnectList.
     */
    private boolean checkCommonName(Server server,String str){
        boolean conflict = false;
        if(server.getDDNS().equals(str)){
            conflict = true;
        }else if(server.getMycloudnas().equals(str)){
            conflict = true;
        }else if(server.getHost().equals(str)){
            conflict = true;
        }
        return conflict;
    }


    /**
     * Reads the static flag shared by every instance.
     */
    public boolean getForceSessionVerify(){
        return mForceSessionVerify;
    }

    /**
     * Set it to true to make the next cached-session hit in acquireSession call
     * AuthController.verify regardless of age.
     */
    public void setForceSessionVerify(boolean isForce){
        mForceSessionVerify = isForce;
    }
    /**
     * Default listener installed by createNewSession when the caller supplied none; only
     * notifyBatteryInfo acts, and the other two callbacks do nothing.
     */
    class LoginServerStatusListener implements LoginStatusListener
    {

        @Override
        public void notifyBatteryInfo(String battery, String charging) {
            try{

                // A null or empty battery string leaves 0 percent, which reaches the lowest
                // threshold below. A non-numeric string throws NumberFormatException, which the
                // catch logs, and no dialog is shown.
                int nBatteryPercentage = 0;
                if( ( battery != null ) && !battery.equals("") )
                    nBatteryPercentage = Integer.parseInt(battery);

                boolean isCharging = false;

                // Charging is assumed only for a non-empty value other than "0"; null or empty
                // counts as not charging.
                if( ( charging != null ) && !charging.equals("") ) {
                    if(charging.equals("0")) {
                        isCharging = false;

                    } else {
                        isCharging = true;
                    }
                }

                // Thresholds on a device that is not charging: 8 to 20 percent shows the remaining
                // level, for example "15"; 7 or below shows the copy and upload warning; above 20
                // shows nothing. No dialog appears while mContext is null.
                if( !isCharging ){
                    if( mContext != null ) {
                        if (( nBatteryPercentage <= 20 ) && ( nBatteryPercentage > 7) )
                            CommonResource.showMessageDialog(mContext, mContext.getString(R.string.low_battery_please_connect_your_charger), String.format (mContext.getString( R.string.battery_remaining ), battery));
                        else if (nBatteryPercentage <= 7)
                            CommonResource.showMessageDialog(mContext, mContext.getString(R.string.low_battery_please_connect_your_charger), mContext.getString(R.string.you_cannot_copy_or_upload_when_there_is_less_than_7_of_battery_remaining));
                    }
                }
            }catch( Exception e ){
                DebugLog.log(e);
            }
        }

        @Override
        public void showDebugInformationInToast(String info) {
        }

        @Override
        public void notifyConnectionTypeChange(String connectionType) {
        }

    }
}
