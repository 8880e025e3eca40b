/*
 * Forwards TCP from loopback ports to a device. add() looks up the vlink id's host through
 * VlinkController once, caches it and opens a ServerSocket on 127.0.0.1. A PortMapping thread then
 * accepts connections and pipes each one both ways on two more threads. reconnect() refreshes the
 * host for later connections. closeAll(), reached through the last releaseSingletonObject(),
 * closes the listening sockets and every open pair. All public instance methods lock the wrapper,
 * while the pipe threads share only their mapping's socket list.
 */
package com.zendavel.tutkcontroller;

import com.zendavel.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CloudLink tunnel: maps a local port on 127.0.0.1 to a port of the device behind a vlink id,
 * so that the app reaches the NAS at 127.0.0.1:<mapped port>. The device's address comes from the
 * CloudLink service (VlinkController, "/peer?vlink_id="); each connection to the local port is
 * forwarded over TCP to that address and the remote port.
 *
 * One process-wide object, counted: acquireSingletonObject() takes a reference,
 * releaseSingletonObject() gives it back, and when none is left every mapping is closed.
 */
public class TutkTunnelWrapper {
    /**
     * In milliseconds, the unit Socket.connect takes. A device not reached within 15 seconds drops
     * only that one local connection.
     */
    private static final int           CONNECT_TIMEOUT_MS = 15000;

    private static TutkTunnelWrapper   sInstance          = null;
    /**
     * Counts acquire calls not yet released, guarded by the class lock of the two static methods.
     */
    private static int                 sReferenceCount    = 0;

    /** vlink id -> address of its device */
    private final HashMap<String, String>      mDeviceHosts = new HashMap<String, String>();
    /** "vlink id:remote port" -> mapping */
    private final HashMap<String, PortMapping> mMappings    = new HashMap<String, PortMapping>();
    /**
     * One value for the whole wrapper, set by the latest reconnect of any vlink id. With several
     * devices it describes only the last one looked up.
     */
    private int                                mConnectionMode = -1;

    public static synchronized TutkTunnelWrapper acquireSingletonObject() {
        if (sInstance == null) {
            sInstance = new TutkTunnelWrapper();
        }
        // Every caller counts, the first included, so each acquire needs exactly one release
        // before the mappings close.
        sReferenceCount++;
        return sInstance;
    }

    public static synchronized void releaseSingletonObject() {
        if (sInstance == null) {
            return;
        }
        sReferenceCount--;
        // Reaching zero closes every mapping and drops the wrapper. The next acquire then builds a
        // fresh one with no mappings or cached hosts.
        if (sReferenceCount <= 0) {
            sInstance.closeAll();
            sInstance = null;
            sReferenceCount = 0;
        }
    }

    /**
     * Looks the device up again, so that the mappings of this vlink id go to its current address.
     */
    public synchronized void reconnect(String vlinkId) {
        // This is a blocking HTTP lookup made while holding the wrapper's lock, so other calls on
        // the wrapper wait for it.
        String host = lookupDeviceHost(vlinkId);
        if (host == null) {
            // On failure the cached host is dropped, so the next add() for this vlink id looks it
            // up again. Existing mappings keep the host they had.
            mDeviceHosts.remove(vlinkId);
            mConnectionMode = -1;
            return;
        }
        mDeviceHosts.put(vlinkId, host);
        mConnectionMode = connectionModeOf(host);
        for (PortMapping mapping : mMappings.values()) {
            if (mapping.mVlinkId.equals(vlinkId)) {
                // mHost is volatile, so connections accepted after this go to the new address.
                // Pairs already piped stay on the old one.
                mapping.mHost = host;
            }
        }
    }

    /**
     * Returns the local port that leads to remotePort on the vlink id's device (the same port
     * again for a mapping that exists), or -1 when the device cannot be found or no local port
     * can be opened.
     */
    public synchronized int add(String vlinkId, int remotePort) {
        if (vlinkId == null || vlinkId.length() == 0 || remotePort <= 0) {
            return -1;
        }
        // For example, vlink id "abc" and remote port 8080 give the key "abc:8080": one mapping,
        // and so one local port, per device port.
        String key = vlinkId + ":" + remotePort;
        PortMapping mapping = mMappings.get(key);
        if (mapping != null) {
            return mapping.getLocalPort();
        }
        // The host is looked up only the first time this vlink id is seen, or after a failed
        // lookup removed it.
        if (!mDeviceHosts.containsKey(vlinkId)) {
            reconnect(vlinkId);
        }
        String host = mDeviceHosts.get(vlinkId);
        if (host == null) {
            return -1;
        }
        try {
            // This fails when no loopback port can be bound. The mapping is then not stored, so a
            // later call tries again.
            mapping = new PortMapping(vlinkId, host, remotePort);
        } catch (IOException e) {
            DebugLog.log(e);
            return -1;
        }
        mMappings.put(key, mapping);
        // The socket is already bound, so the returned port takes connections at once; they wait
        // in the backlog until the thread accepts them.
        mapping.start();
        DebugLog.log("TutkTunnelWrapper: 127.0.0.1:" + mapping.getLocalPort() + " -> " + host + ":" + remotePort);
        return mapping.getLocalPort();
    }

    /**
     * 0 P2P, 1 Relay, 2 LAN, -1 unknown (no device found). The tunnel always reaches the device
     * directly: LAN when its address is loopback, link-local or site-local, P2P otherwise.
     */
    public synchronized int getTUTKConnectionMode() {
        return mConnectionMode;
    }

    private synchronized void closeAll() {
        // Closing each server socket ends its accept loop. The threads themselves are not joined.
        for (PortMapping mapping : mMappings.values()) {
            mapping.close();
        }
        mMappings.clear();
        mDeviceHosts.clear();
        mConnectionMode = -1;
    }

    private static String lookupDeviceHost(String vlinkId) {
        return VlinkController.queryValue("peer", "vlink_id", vlinkId, "host");
    }

    private static int connectionModeOf(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
                return 2;
            }
            return 0;
        } catch (IOException e) {
            DebugLog.log(e);
            return -1;
        }
    }

    /**
     * A listening socket on 127.0.0.1 whose connections are piped to host:remotePort.
     */
    private static final class PortMapping extends Thread {
        /**
         * Package-visible so that reconnect() can match mappings by vlink id.
         */
        final String            mVlinkId;
        /**
         * reconnect() writes this under the wrapper's lock, and the accept thread reads it without
         * that lock, hence volatile.
         */
        volatile String         mHost;
        private final int       mRemotePort;
        private final ServerSocket mServerSocket;
        /**
         * Holds every connected local and remote socket of this mapping. It has its own monitor
         * because pipe threads and close() change it from different threads.
         */
        private final ArrayList<Socket> mSockets = new ArrayList<Socket>();

        PortMapping(String vlinkId, String host, int remotePort) throws IOException {
            super("TutkTunnel " + vlinkId + ":" + remotePort);
            // A daemon thread, so an open mapping does not keep the process from ending.
            setDaemon(true);
            mVlinkId = vlinkId;
            mHost = host;
            mRemotePort = remotePort;
            // Port 0 lets the system choose a free port, with a backlog of 50. It is bound to
            // loopback, so only connections from this device reach it.
            mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }

        int getLocalPort() {
            return mServerSocket.getLocalPort();
        }

        @Override
        public void run() {
            // Ends once close() closes the server socket: accept then throws and the loop breaks.
            while (!mServerSocket.isClosed()) {
                Socket local;
                try {
                    local = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                Socket remote = new Socket();
                try {
                    // The connect runs on the accept thread. Later local connections wait in the
                    // backlog until it returns or times out.
                    remote.connect(new InetSocketAddress(mHost, mRemotePort), CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    DebugLog.log(e);
                    // The app's connection is closed at once, and its client sees the connection
                    // dropped.
                    closeQuietly(local);
                    closeQuietly(remote);
                    continue;
                }
                synchronized (mSockets) {
                    // The pair is registered before the pipes start, so close() can reach sockets
                    // of a pair still being set up.
                    mSockets.add(local);
                    mSockets.add(remote);
                }
                // Both directions share this counter. Each clean end counts down once, and the
                // second one closes the pair.
                AtomicInteger openDirections = new AtomicInteger(2);
                pipe(local, remote, openDirections);
                pipe(remote, local, openDirections);
            }
        }

        /**
         * Copies from one socket to the other. The end of one direction is passed on as a
         * half-close; when both directions have ended, or one fails, both sockets are closed.
         */
        private void pipe(final Socket from, final Socket to, final AtomicInteger openDirections) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[16384];
                    boolean failed = false;
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        // read returns -1 at end of stream; 0 cannot happen with a non-empty
                        // buffer.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                        // This is a half-close: the peer sees end of stream, while the other
                        // direction can still carry its answer.
                        to.shutdownOutput();
                    } catch (IOException e) {
                        failed = true;
                    }
                    // Example: the local side ends first, so the count goes 2 to 1 and only output
                    // is shut. When the remote side ends, it goes 1 to 0 and both sockets close. A
                    // failure skips the count and closes both at once. That makes the other
                    // direction's read fail and run this cleanup again, which closeQuietly
                    // absorbs.
                    if (failed || openDirections.decrementAndGet() == 0) {
                        closeQuietly(from);
                        closeQuietly(to);
                        synchronized (mSockets) {
                            mSockets.remove(from);
                            mSockets.remove(to);
                        }
                    }
                }
            }, getName() + " pipe");
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            closeQuietly(mServerSocket);
            synchronized (mSockets) {
                // Closing these makes their pipe threads' reads fail. Those threads wait for this
                // monitor, then remove entries already cleared, which changes nothing.
                for (Socket socket : mSockets) {
                    closeQuietly(socket);
                }
                mSockets.clear();
            }
        }

        private static void closeQuietly(java.io.Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
