/*
 * Runs one search per asyncStart: a fresh socket sends the request, then a named thread loops on
 * receive and passes each reply to the listener. asyncStop clears mRunning and closes the socket,
 * which wakes a blocked receive, and the thread closes the socket again on its way out.
 */
package com.zendavel.common.udpsearch;

import com.zendavel.common.udp.protocol.Protocols;
import com.zendavel.debugtools.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Searches the local network for servers. asyncStart sends one discovery request to the broadcast
 * address (or to the host named by the system property Protocols.DISCOVERY_HOST_PROPERTY) and
 * hands every reply to the listener on a background thread until asyncStop.
 */
public class UDPControllPoint {

	private static final int RECEIVE_BUFFER_SIZE = 8192;
	/**
	 * The receive wakes at least every half second so the loop rechecks mRunning.
	 */
	private static final int RECEIVE_TIMEOUT_MS = 500;

	private DatagramSocket mSocket = null;
	private Thread mListenThread = null;
	private volatile boolean mRunning = false;

	public UDPControllPoint() {
	}

	public synchronized void asyncStart(final PacketReceivedEvent event) throws IOException {
		// Ends any earlier search first, so each instance holds only one socket.
		asyncStop();

		final DatagramSocket socket = new DatagramSocket();
		socket.setBroadcast(true);
		socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
		mSocket = socket;
		mRunning = true;

		mListenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Resolving the host and sending happen on this thread, not on the caller's.
					String host = System.getProperty(Protocols.DISCOVERY_HOST_PROPERTY, Protocols.DEFAULT_DISCOVERY_HOST);
					byte[] request = Protocols.getDiscoveryRequest();
					socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host),
							Protocols.DISCOVERY_PORT));

					byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
					while (mRunning) {
						// A new packet is made each time because receive shrinks a packet's length
						// to the last datagram; longer replies are cut to 8192 bytes.
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							continue;
						}
						// The buffer is reused, so each reply is copied out before the listener
						// gets it.
						byte[] data = new byte[packet.getLength()];
						System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
						if (event != null) {
							event.fire(new PacketReceivedEventParam(data, packet.getAddress()));
						}
					}
				} catch (SocketException e) {
					// asyncStop closed the socket
					if (mRunning) {
						DebugLog.log(e);
					}
				} catch (Exception e) {
					DebugLog.log(e);
				} finally {
					socket.close();
				}
			}
		}, "UDPControllPoint");
		mListenThread.start();
	}

	public synchronized void asyncStop() {
		mRunning = false;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
		// The thread is not joined, so a reply already received can still reach the listener after
		// asyncStop returns.
		mListenThread = null;
	}
}
