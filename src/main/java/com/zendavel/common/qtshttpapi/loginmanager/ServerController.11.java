package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Message;

import com.zendavel.common.R;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.MessageEvent;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ProcessListenerInterface;
import com.zendavel.shareserverinfo.ServerInfo;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Comparator;

public class ServerController implements ShareServerProfileCallback {

    private boolean usingDatabase;
    private String databaseName;
    private int databaseVersion;
    private ShareServerProfileController shareServerProfileCtrl;
    private Context context;

    /**
     * Converts every stored server into a ServerInfo for profile sharing. This never returns null,
     * and a null source list gives an empty list. One try wraps the whole loop, so a single bad
     * number ends the loop and returns only the servers already converted.
     */
    private ArrayList<ServerInfo> getAppServerList() {
        ArrayList<Server> serverList;
        ArrayList<ServerInfo> appServerInfoList = new ArrayList<>();
        if (usingDatabase) {
            serverList = getServerListFromDB();
        } else {
            serverList = getServerListFromXML();
        }
        if (serverList != null) {
            try {
                for (Server server : serverList) {
                    String hostName = server.getName();
                    String hostAddress = server.getHost();
                    String userName = server.getUsername();
                    int rememberPassword = 0;
                    // An empty string means the flag is off, which is stored as 0. Any other
                    // non-numeric text throws and ends the loop.
                    if(!server.getDoRememberPassword().equals(""))
                        rememberPassword = Integer.parseInt(server.getDoRememberPassword());
                    int useSSL = 0;
                    if(!server.getSSL().equals(""))
                        useSSL = Integer.parseInt(server.getSSL());
                    int useAutoPort = (server.isUseAutoPort()) ? 1 : 0;
                    int lanPort;
                    // An internal HTTP port of -1 means it is not set. The fallback is the
                    // user-entered internal port, or else the system port. The HTTPS branch below
                    // reads the same user-entered internal port, so with internalHttpsPort -1 and
                    // userInputInternalPort "8080", both lanPort and lanSSLPort become 8080.
                    if (server.getInternalHttpPort() == -1) {
                        if(server.getUserInputInternalPort().equals("")) {
                            lanPort = Integer.parseInt(server.getSystemPort());
                        }else{
                            lanPort = Integer.parseInt(server.getUserInputInternalPort());
                        }
                    } else {
                        lanPort = server.getInternalHttpPort();
                    }

                    int lanSSLPort;
                    if (server.getInternalHttpsPort() == -1) {
                        if(server.getUserInputInternalPort().equals("")){
                            lanSSLPort = Integer.parseInt(server.getSystemSSLPort());
                        } else {
                            lanSSLPort = Integer.parseInt(server.getUserInputInternalPort());
                        }
                    } else {
                        lanSSLPort = server.getInternalHttpsPort();
                    }
                    int internetPort;
                    // External ports follow the same -1 rule, with the user-entered external port
                    // as the fallback for both HTTP and HTTPS.
                    if (server.getExternalHttpPort() == -1) {
                        if(server.getUserInputExternalPort().equals("")) {
                            internetPort = Integer.parseInt(server.getSystemPort());
                        }else{
                            internetPort = Integer.parseInt(server.getUserInputExternalPort());
                        }
                    } else {
                        internetPort = server.getExternalHttpPort();
                    }
                    int internetSSLPort;
                    if (server.getExternalHttpsPort() == -1) {
                        if(server.getUserInputExternalPort().equals("")) {
                            internetSSLPort = Integer.parseInt(server.getSystemSSLPort());
                        } else {
                            internetSSLPort = Integer.parseInt(server.getUserInputExternalPort());
                        }
                    } else {
                        internetSSLPort = server.getExternalHttpsPort();
                    }
                    int webPort;
                    // Both web ports fall back to the same getPort() value when their own field is
                    // empty.
                    if (server.getWebPort().equals(""))
                        webPort = Integer.parseInt(server.getPort());
                    else
                        webPort = Integer.parseInt(server.getWebPort());

                    int webSSLPort;
                    if (server.getWebSSLPort().equals(""))
                        webSSLPort = Integer.parseInt(server.getPort());
                    else
                        webSSLPort = Integer.parseInt(server.getWebSSLPort());

                    int portPolicy = server.getHostUseInputPortMode();
                    String lanIP = server.getLocalIPstring();
                    String myQNAPcloud = server.getMycloudnas();
                    String DDNS = server.getDDNS();
                    String externalIP = server.getExternalIP();
                    String mac0 = server.getMAC0();
                    String modelName = server.getModelName();
                    String displayModelName = server.getDisplayModelName();
                    // A blank group UID is replaced by the unique ID, so each shared profile
                    // carries a key. getServerByGroupUid then looks such entries up by unique ID.
                    String GroupUID = server.getGroupUID().equals("") ? server.getUniqueID() : server.getGroupUID();
                    String lastMTime = server.getModifiedTime();


                    ServerInfo serverInfo = new ServerInfo.Builder().build();
                    serverInfo.setHostName(hostName);
                    serverInfo.setHostAddress(hostAddress);
                    serverInfo.setUserName(userName);
                    serverInfo.setRememberPassword(rememberPassword);
                    serverInfo.setUseSSL(useSSL);
                    serverInfo.setUseAutoPort(useAutoPort);
                    serverInfo.setLanPort(lanPort);
                    serverInfo.setLanSSLPort(lanSSLPort);
                    serverInfo.setInternetPort(internetPort);
                    serverInfo.setInternetSSLPort(internetSSLPort);
                    serverInfo.setWebPort(webPort);
                    serverInfo.setWebSSLPort(webSSLPort);
                    serverInfo.setPortPolicy(portPolicy);
                    serverInfo.setLanIP(lanIP);
                    serverInfo.setMyQNAPcloud(myQNAPcloud);
                    serverInfo.setDDNS(DDNS);
                    serverInfo.setExternalIP(externalIP);
                    serverInfo.setMac0(mac0);
                    serverInfo.setModelName(modelName);
                    serverInfo.setDisplayModelName(displayModelName);
                    serverInfo.setGroupUID(GroupUID);
                    serverInfo.setLastMTime(lastMTime);

                    appServerInfoList.add(serverInfo);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return appServerInfoList;
    }

    /**
     * This is the reverse of getAppServerList, but it is lossy. Ports are copied as already
     * resolved, so the -1 "not set" state and the user-entered fallbacks are not restored. If a
     * setter throws, the partly filled Server is still returned.
     */
    private Server transferServerInfoToServer(ServerInfo serverInfo) {
        Server server = new Server();
        try {
            server.setName(serverInfo.getHostName());
            server.setHost(serverInfo.getHostAddress());
            server.setUsername(serverInfo.getUserName());
            // Only 1 maps to "1"; every other value is stored as "0".
            server.setRememberPassword(serverInfo.getRememberPassword() == 1 ? "1" : "0");
            server.setSSL(serverInfo.getUseSSL() == 1 ? "1" : "0");
            server.setUseAutoPort(serverInfo.getUseAutoPort() == 1);
            server.setInternalHttpPort(serverInfo.getLanPort());
            server.setInternalHttpsPort(serverInfo.getLanSSLPort());
            server.setExternalHttpPort(serverInfo.getInternetPort());
            server.setExternalHttpsPort(serverInfo.getInternetSSLPort());
            server.setWebPort(String.valueOf(serverInfo.getWebPort()));
            server.setWebSSLPort(String.valueOf(serverInfo.getWebSSLPort()));

            server.setHostUseInputPortMode(serverInfo.getPortPolicy());
            server.setLocalIPstring(serverInfo.getLanIP());
            server.setMycloudnas(serverInfo.getMyQNAPcloud());
            server.setDDNS(serverInfo.getDDNS());
            server.setExternalIP(serverInfo.getExternalIP());
            server.setMAC0(serverInfo.getMac0());
            server.setModelName(serverInfo.getModelName());
            server.setDisplayModelName(serverInfo.getDisplayModelName());
            server.setGroupUID(serverInfo.getGroupUID());
            server.setModifiedTime(serverInfo.getLastMTime());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return server;
    }

    @Override
    public void updateAppServerInfo(ServerInfo serverInfo) {
        Server server;
        String groupUid = serverInfo.getGroupUID();
        // An unknown group UID is only logged. No new server is created for it.
        server = getServerByGroupUid(groupUid);
        if(server != null) {
            try {
                server.setName(serverInfo.getHostName());
                server.setHost(serverInfo.getHostAddress());
                server.setUsername(serverInfo.getUserName());
                server.setRememberPassword(serverInfo.getRememberPassword() == 1 ? "1" : "0");
                server.setSSL(serverInfo.getUseSSL() == 1 ? "1" : "0");
                server.setUseAutoPort(serverInfo.getUseAutoPort() == 1);
                server.setInternalHttpPort(serverInfo.getLanPort());
                server.setInternalHttpsPort(serverInfo.getLanSSLPort());
                server.setExternalHttpPort(serverInfo.getInternetPort());
                server.setExternalHttpsPort(serverInfo.getInternetSSLPort());
                server.setWebPort(String.valueOf(serverInfo.getWebPort()));
                server.setWebSSLPort(String.valueOf(serverInfo.getWebSSLPort()));

                server.setHostUseInputPortMode(serverInfo.getPortPolicy());
                server.setLocalIPstring(serverInfo.getLanIP());
                server.setMycloudnas(serverInfo.getMyQNAPcloud());
                server.setDDNS(serverInfo.getDDNS());
                server.setExternalIP(serverInfo.getExternalIP());
                server.setMAC0(serverInfo.getMac0());
                server.setModelName(serverInfo.getModelName());
                server.setDisplayModelName(serverInfo.getDisplayModelName());
                // For an entry found through its unique ID, this writes the incoming key into the
                // group UID field.
                server.setGroupUID(serverInfo.getGroupUID());
                server.setModifiedTime(serverInfo.getLastMTime());
            }catch (Exception e) {
                DebugLog.log(e);
            }
            // This save still runs if a setter above threw, so a partly updated server can be
            // written.
            if (usingDatabase) {
                updateCopyServerToDB(serverInfo.getGroupUID(), server);
            } else {
                updateServerToXML(serverInfo.getGroupUID(), server);
            }
        }else{

            DebugLog.log("ServerController - updateAppServerInfo() server == null");
        }
    }

    @Override
    public void newAppServerInfo(ServerInfo serverInfo) {
        Server server = transferServerInfoToServer(serverInfo);
        if (usingDatabase) {
            newCopyServerToDB(server);
        } else {
            newServerToXML(server);
        }
    }

    @Override
    public void deleteAppServerInfo(final String groupUID, final ProcessListenerInterface listener) {
        // Nothing happens without a context. A server with a live session needs confirmation
        // first. One dialog button only reports cancellation to the listener; the other deletes
        // the server and posts an event. The direct delete path below neither posts an event nor
        // calls the listener.
        if(context != null){
            Server server = getServerByGroupUid(groupUID);
            boolean isExist = SessionManager.getSingletonObject().checkSession(server, new CommandResultController());
	if (isExist) {
            // Session in use: ask the user before deleting
            final Server selectServer = server;
            String message = context.getResources().getString(R.string.this_share_profile_has_been_deleted_by_other_app);
            DialogManager.showMessageDialog(context,
                    context.getResources().getString(R.string.app_name),
                    message,
                    false,
                    "",
                    null,
                    R.string.yes, R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null){
                                listener.onCancelled();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (usingDatabase) {
                                deleteCopyServerFromDB(groupUID);
                            } else {
                                deleteCopyServerFromXML(groupUID);
                            }
                            // Subscribers receive what = 1 with the removed Server as obj. The
                            // Server is read before deletion so the event can still carry it.
                            MessageEvent event = new MessageEvent();
                            event.message = new Message();
                            event.message.what = 1;
                            event.message.obj = selectServer;
                            EventBus.getDefault().post(event);

                        }
                    }
            );
	} else { //Session does not exist, delete directly
            if (usingDatabase) {
                deleteCopyServerFromDB(groupUID);
            } else {
                deleteCopyServerFromXML(groupUID);
            }
        }
        }
    }

    /**
     * Pushes the app's server list to the shared profile controller only when the preference flag
     * is set, and the flag defaults to off. Any failure is logged and dropped.
     */
    public void syncSharedServerInfo() {
        try {
            if(context != null){
                SharedPreferences preferences = context.getSharedPreferences("share_server_profile_preferences",Context.MODE_PRIVATE);
                if(preferences != null){
                    boolean turnOnSync = preferences.getBoolean("share_server_profile_sync", false);
                    if(turnOnSync){
                        ArrayList<ServerInfo> appServerInfoList = getAppServerList();
                        shareServerProfileCtrl.sync(appServerInfoList);
                    }

                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Returns null when no row matches or an exception is logged. If the stored row has a blank
     * group UID, the key is retried as a unique ID, which matches the substitution in
     * getAppServerList. If that retry finds no row, the first row is kept.
     */
    private Server getServerByGroupUid(String groupUid) {
        Server server = null;
        Cursor cursor;
        try {
            ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
            cursor = serverListDBManager.queryByGroupUID(groupUid);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        server = getServerInfo(cursor);
                        // Entry without a group UID: look it up by unique ID instead
                        if(server.getGroupUID().equals("")){
                            cursor.close();
                            cursor = serverListDBManager.queryByUniqueId(groupUid);
                            if (cursor != null) {
                                if(cursor.moveToFirst()){
                                    server = getServerInfo(cursor);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                cursor.close();
            }
            serverListDBManager.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return server;
    }


    /**
     * Sorts by modified time, newest first. The comparison is by string, so it follows time order
     * only when all values share one fixed-width format. For example, "9" sorts as newer than
     * "10".
     */
    class DateModifiedComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            // Any element that is not a Server throws ClassCastException.
            Server server1 = (Server) obj1;
            Server server2 = (Server) obj2;

            String modifiedTime1 = server1.getModifiedTime();
            String modifiedTime2 = server2.getModifiedTime();

            // Descending order of modified time
            return modifiedTime2.toLowerCase().compareTo(modifiedTime1.toLowerCase());
        }
    }
}
