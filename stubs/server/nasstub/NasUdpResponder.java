// Stands in for the NAS's answer to the LAN discovery request (UDP): it listens on the discovery port at
// the address named by the system property "zendavel.udpsearch.host" (127.0.0.2 when unset) and replies
// to each request with the NAS's name, model, MAC, admin port and secure admin port (and a TOGODrive's device
// web port), in the layout that com.zendavel.common.udp.protocol.Protocols parses.
package nasstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class NasUdpResponder {

	/** Same values as Protocols.DISCOVERY_PORT and Protocols.DISCOVERY_HOST_PROPERTY. */
	static final int DISCOVERY_PORT = 9596;
	static final String DISCOVERY_HOST_PROPERTY = "zendavel.udpsearch.host";

	static final int CMD_DISCOVERY_REQUEST = 0;
	static final int CMD_SERVER_REPLY = 1;

	static final int TAG_SERVER_NAME = 1;
	static final int TAG_IS_CONFIGURED = 32;
	static final int TAG_MODEL_NAME = 40;
	static final int TAG_ADMIN_PORT = 53;
	static final int TAG_SECURE_ADMIN_ENABLE = 259;
	static final int TAG_SECURE_ADMIN_PORT = 263;
	static final int TAG_WEB_ENABLE = 257;
	static final int TAG_WEB_PORT = 261;

	/** Firmware version sent in the header. */
	static final int[] FIRMWARE_VERSION = {4, 3, 0};

	private final String serverName;
	private final String model;
	private final byte[] mac;
	private final int adminPort;
	private final int secureAdminPort;
	/** The web port sent with its enable flag; 0 sends neither. */
	private final int webPort;

	private DatagramSocket socket;
	private Thread thread;

	/** mac: six hex pairs separated by ':' or '-'. */
	public NasUdpResponder(String serverName, String model, String mac, int adminPort, int secureAdminPort, int webPort) {
		this.serverName = serverName;
		this.model = model;
		this.mac = parseMac(mac);
		this.adminPort = adminPort;
		this.secureAdminPort = secureAdminPort;
		this.webPort = webPort;
	}

	public synchronized void start() throws IOException {
		String host = System.getProperty(DISCOVERY_HOST_PROPERTY, "127.0.0.2");
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(host), DISCOVERY_PORT));
		final DatagramSocket s = socket;
		thread = new Thread(() -> serve(s), "NasUdpResponder");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	private void serve(DatagramSocket s) {
		byte[] buffer = new byte[2048];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				s.receive(request);
				if (request.getLength() < 2) {
					continue;
				}
				int cmd = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
				if (cmd != CMD_DISCOVERY_REQUEST) {
					continue;
				}
				byte[] reply = buildReply();
				s.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
		} catch (SocketException e) {
			// stop() closed the socket
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Header (command id, MAC, version, MAC list of one) followed by tag/length/value items. */
	byte[] buildReply() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShort(out, CMD_SERVER_REPLY);
		out.write(mac, 0, 6);
		for (int v : FIRMWARE_VERSION) {
			out.write(v);
		}
		out.write(1);
		out.write(mac, 0, 6);
		writeTag(out, TAG_SERVER_NAME, serverName.getBytes(StandardCharsets.UTF_8));
		writeTag(out, TAG_MODEL_NAME, model.getBytes(StandardCharsets.UTF_8));
		writeTag(out, TAG_IS_CONFIGURED, new byte[] {1});
		writeTag(out, TAG_ADMIN_PORT, new byte[] {(byte) (adminPort >> 8), (byte) adminPort});
		writeTag(out, TAG_SECURE_ADMIN_ENABLE, new byte[] {1});
		writeTag(out, TAG_SECURE_ADMIN_PORT, new byte[] {(byte) (secureAdminPort >> 8), (byte) secureAdminPort});
		if (webPort > 0) {
			writeTag(out, TAG_WEB_ENABLE, new byte[] {1});
			writeTag(out, TAG_WEB_PORT, new byte[] {(byte) (webPort >> 8), (byte) webPort});
		}
		return out.toByteArray();
	}

	private static void writeTag(ByteArrayOutputStream out, int tag, byte[] value) {
		writeShort(out, tag);
		writeShort(out, value.length);
		out.write(value, 0, value.length);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}

	private static byte[] parseMac(String mac) {
		String[] parts = mac.split("[:-]");
		if (parts.length != 6) {
			throw new IllegalArgumentException("MAC must have six parts: " + mac);
		}
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
