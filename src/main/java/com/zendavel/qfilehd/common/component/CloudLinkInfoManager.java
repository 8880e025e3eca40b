/*
 * Caches, per server, a VlinkController and the uptime at which its cloud link data was last
 * verified, refreshing it when missing, stale or the device changed. getVlinkInfo finds or creates
 * the entry under the map lock and replaces it when the name or MAC check fails. It then calls
 * updateVlinkPortInfo while holding that entry's lock, so concurrent callers for one server wait
 * for a single refresh. init must run first, since new controllers are built with the stored
 * context. Entries are keyed by a SHA-256 hex string of server ID followed by host.
 */
package com.zendavel.qfilehd.common.component;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.HashUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.tutkcontroller.VlinkController;

import java.util.concurrent.ConcurrentHashMap;

public class CloudLinkInfoManager {
    /**
     * Holder for one server's cached data; every accessor synchronizes on the holder.
     */
    private static class ServerCloudLinkInfo {
        private Server            server           = null;
        private VlinkController   vlinkController  = null;
        /**
         * Uptime in milliseconds of the last recorded verification; -1 means never verified.
         */
        private long              verfiedPeriod    = -1;

        public synchronized Server getServer() {
            // Returns a new Server built from the stored one, so callers edit a distinct object
            // and must call setServer to store changes.
            return new Server(server);
        }

        public synchronized void setServer(Server server) {
            this.server = new Server(server);
        }

        public synchronized VlinkController getVlinkController() {
            return vlinkController;
        }

        public synchronized void setVlinkController(VlinkController vlinkController) {
            this.vlinkController = vlinkController;
        }

        public synchronized long getVerfiedPeriod() {
            return verfiedPeriod;
        }

        public synchronized void setVerfiedPeriod(long verfiedPeriod) {
            this.verfiedPeriod = verfiedPeriod;
        }
    };

    private static CloudLinkInfoManager mThis = new CloudLinkInfoManager();
    public final static String          MYQNAPCLOUD_LOWER_CASE     = "myqnapcloud";
    /**
     * Cached data older than this many seconds is refetched in full.
     */
    public static final int             VERIFY_INTERVAL_IN_SECONDS = 600;

    private Context                                        mContext = null;
    /**
     * Although concurrent, the map is also locked in getVlinkInfo, so the lookup and insert happen
     * together and two threads cannot create separate entries for one key.
     */
    private ConcurrentHashMap<String, ServerCloudLinkInfo> mServerUidToCloudLinkInfoMap = new ConcurrentHashMap<String, ServerCloudLinkInfo>();

    public static CloudLinkInfoManager getInstance() {
    	return mThis;
    }

    public void init(final Context context) {
        mContext = context;
	}

    public VlinkController getVlinkInfo(final Server server, final ErrorHandlingContext ctx) {
        final VlinkController controller = getVlinkInfo(server, ctx, false);
        return controller;
    }

    public VlinkController getVlinkInfo(final Server server, final ErrorHandlingContext ctx, final boolean getCloudLinkInfo) {
    	boolean getCloudLinkInfoAgain = getCloudLinkInfo;
    	ServerCloudLinkInfo info = null;
    	synchronized (mServerUidToCloudLinkInfoMap) {
    		info = mServerUidToCloudLinkInfoMap.get(getUniqueKey(server));
        	if (info == null) {
        		DebugLog.log("~info == null!");
        		info = new ServerCloudLinkInfo();
        		info.setServer(server);
        		info.setVlinkController(new VlinkController(mContext));
        		mServerUidToCloudLinkInfoMap.put(getUniqueKey(server), info);
        		// A new entry holds no fetched data, so a full fetch is forced.
        		getCloudLinkInfoAgain = true;
        	}
    	}
    	synchronized (info) {
    		final Server savedServer = info.getServer();
        	// When the cloud link name or MAC check fails, the entry gets this server and a fresh
        	// controller, dropping data fetched for the previous device, and a full fetch is
        	// forced.
        	if (!server.hasSameCloudLinkName(savedServer) ||
        			!server.hasEmptyOrSameMacAddress(savedServer)) {
        		DebugLog.log("~server.hasSameCloudLinkName(savedServer) == false || server.hasSameMacAddress(savedServer) == false!");
        		info.setServer(server);
        		info.setVlinkController(new VlinkController(mContext));
        		getCloudLinkInfoAgain = true;
        	}
        	updateVlinkPortInfo(info, ctx, getCloudLinkInfoAgain);
        	return info.getVlinkController();
    	}
    }

    private void updateVlinkPortInfo(final ServerCloudLinkInfo info, final ErrorHandlingContext ctx, final boolean getCloudLinkInfo) {
        // Optional listener from the error context, used to report fetch failures as debug toasts.
        final LoginStatusListener statusListener = (LoginStatusListener) ctx.getExtraInfo("login_status_listener");
        try {
        	// A distinct Server object; port changes below reach the cache only through
        	// info.setServer.
        	final Server server = info.getServer();
            final VlinkController vlinkController = info.getVlinkController();
            final long currentPeriod = SystemClock.uptimeMillis();
            int elapsedTimeInSeconds = 0;
            boolean doUpdate = false;
            boolean doForceUpdate = false;
            boolean vlinkSuccess = false;

            // Never verified means update. Otherwise a full update happens once more than 600
            // seconds have passed. Example: verified at 1,000,000 ms and now 1,700,000 ms gives
            // 700 seconds, so both flags are set; at 1,500,000 ms it is 500 seconds and nothing
            // happens.
            if (info.getVerfiedPeriod() < 0) {
            	doUpdate = true;
            } else {
            	elapsedTimeInSeconds = (int) ((currentPeriod  - info.getVerfiedPeriod()) / 1000.0f);
            	if (elapsedTimeInSeconds > VERIFY_INTERVAL_IN_SECONDS) {
            		doUpdate = true;
            		doForceUpdate = true;
            	}
            }

            server.getPort();
            server.getPort();
            String vlinkHostName = "";
            // The lookup name is the full host name if it contains MYQNAPCLOUD_LOWER_CASE ignoring
            // case. Otherwise it is mycloudnas if that contains it; else it stays empty and no
            // fetch is made.
            final String fullHostName = CommonResource.getFullHostName(server);
            if (fullHostName.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                vlinkHostName = fullHostName;
            } else if (server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                vlinkHostName = server.getMycloudnas();
            }

            // Forced path: fetches vlink info, device id and service ports in that order. It
            // records server, controller and time only when device id and ports both succeed, and
            // copies no ports into the server.
            if (getCloudLinkInfo) {
            	if (vlinkHostName != null && vlinkHostName.length() > 0 && vlinkController != null) {
            		if (!vlinkController.fetchVlinkInfo(vlinkHostName) && statusListener != null) {
            			statusListener.showDebugInformationInToast("TUTK fetchVlinkInfo fail");
                    }

            		vlinkSuccess = vlinkController.fetchDeviceId(vlinkHostName);
                    if (vlinkSuccess) {
                        vlinkSuccess = vlinkController.fetchServicePorts(vlinkController.getDeviceId());
                        if (!vlinkSuccess && statusListener != null) {
                            statusListener.showDebugInformationInToast("TUTK fetchServicePorts fail");
                        }
                    } else {
                    	if (statusListener != null) {
                    		statusListener.showDebugInformationInToast("TUTK fetchDeviceId fail");
                    	}
            		}
            	}
            	if (vlinkSuccess) {
            		info.setServer(server);
            		info.setVlinkController(vlinkController);
            		info.setVerfiedPeriod(SystemClock.uptimeMillis());
            	}
            } else {
            	if (doUpdate) {
            		DebugLog.log("~doUpdate is true!");
	            	if (vlinkHostName != null && vlinkHostName.length() > 0) {
	                    if (vlinkController != null) {
	                    	// Stale entry: refetches all three items, whatever the controller
	                    	// already holds.
	                    	if (doForceUpdate) {
	                        	DebugLog.log("~doForceUpdate is true!");
	                    		if (!vlinkController.fetchVlinkInfo(vlinkHostName) && statusListener != null) {
	                                statusListener.showDebugInformationInToast("TUTK fetchVlinkInfo fail");
	                            }

	                    		if (vlinkController.fetchDeviceId(vlinkHostName)) {
	                                if (!vlinkController.fetchServicePorts(vlinkController.getDeviceId()) && statusListener != null) {
	                                    statusListener.showDebugInformationInToast("TUTK fetchServicePorts fail");
	                                }
	                            } else {
	                            	if (statusListener != null) {
	                                	statusListener.showDebugInformationInToast("TUTK fetchDeviceId fail");
	                                }
	                        	}
	                    	} else {
			                    // First verification: vlink info is fetched only when no vlink id
			                    // is held yet, and service ports only when a device id is present.
			                    if (vlinkController.getVlinkId().isEmpty()) {
			                        vlinkSuccess = vlinkController.fetchVlinkInfo(vlinkHostName);
			                    }
			                    if (!vlinkSuccess && statusListener != null) {
			                        statusListener.showDebugInformationInToast("TUTK fetchVlinkInfo fail");
			                    }
	
			                    vlinkSuccess = vlinkController.fetchDeviceId(vlinkHostName);
			                    if (!vlinkSuccess && statusListener != null) {
			                        statusListener.showDebugInformationInToast("TUTK fetchDeviceId fail");
			                    }
	
			                    if (vlinkController.getDeviceId().length() > 0) {
			                        vlinkSuccess = vlinkController.fetchServicePorts(vlinkController.getDeviceId());
			                    }
	
			                    if (!vlinkSuccess && statusListener != null) {
			                        statusListener.showDebugInformationInToast("TUTK fetchServicePorts fail");
			                    }
	                    	}
	
			                // With SSL set to "1" the HTTPS ports are checked, otherwise the HTTP
			                // ones. Any positive port hands the controller to the error context.
			                if (server.getSSL().equals("1")) {
			                    final int extHttpsPort = vlinkController.getHttpsExternalServicePort();
			                    if (extHttpsPort > 0) {
			                        final String extHttpsPortStr = Integer.valueOf(extHttpsPort).toString();
			                        ctx.setVlinkController(vlinkController);
			                    }
	
			                    final int intHttpsPort = vlinkController.getHttpsInternalServicePort();
			                    if (intHttpsPort > 0) {
			                        final String intHttpsPortStr = Integer.valueOf(intHttpsPort).toString();
			                        ctx.setVlinkController(vlinkController);
			                    }
			                } else {
			                    final int extHttpPort = vlinkController.getHttpExternalServicePort();
			                    if (extHttpPort > 0) {
			                        final String extHttpPortStr = Integer.valueOf(extHttpPort).toString();
			                        ctx.setVlinkController(vlinkController);
			                    }
	
			                    final int intHttpPort = vlinkController.getHttpInternalServicePort();
			                    if (intHttpPort > 0) {
			                        final String intHttpPortStr = Integer.valueOf(intHttpPort).toString();
			                        ctx.setVlinkController(vlinkController);
			                    }
			                }
	
			                // Each positive port from the controller overwrites the matching port
			                // on the server copy; zero or negative values leave the existing port.
			                if (vlinkController.getHttpsInternalServicePort() > 0)
			                    server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
			                if (vlinkController.getHttpInternalServicePort() > 0)
			                    server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
			                if (vlinkController.getHttpsExternalServicePort() > 0)
			                    server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
			                if (vlinkController.getHttpExternalServicePort() > 0)
			                    server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
	                    } else {
	                    	statusListener.showDebugInformationInToast("vlinkController is null");
	                    }
	            	}

	            	// Stores the result and the time even when fetches failed, so the next
	            	// time-based refresh waits another 600 seconds.
	            	info.setServer(server);
	            	info.setVlinkController(vlinkController);
	        		info.setVerfiedPeriod(SystemClock.uptimeMillis());
            	}
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed; getVlinkInfo still returns the entry's
            // controller.
            DebugLog.log(e);
        }
    }

    /**
     * Stores a server and controller under the server's key, creating an entry if none exists. An
     * existing entry keeps its verified time. This locks the manager, not the map.
     */
    private synchronized void saveCloudLinkInfo(Server server, VlinkController vlinkController) {
    	ServerCloudLinkInfo info = mServerUidToCloudLinkInfoMap.get(getUniqueKey(server));
    	if (info == null) {
    		info = new ServerCloudLinkInfo();
    	}
    	info.setServer(server);
    	info.setVlinkController(vlinkController);
    	mServerUidToCloudLinkInfoMap.put(getUniqueKey(server), info);
    }

    private String getUniqueKey(final Server server) {
    	// A null server maps to an empty key. Otherwise the key is the hex SHA-256 of the ID
    	// followed directly by the host.
    	return server == null ? "" : HashUtil.computeSha256HexString(new StringBuilder().append(server.getID()).append(server.getHost()).toString());
    }
}
