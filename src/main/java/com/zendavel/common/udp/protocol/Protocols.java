/*
 * Builds the discovery request and reads server replies from raw byte arrays. Each reader checks
 * lengths first and returns -1, "", 0 or an empty list instead of throwing. The tag readers share
 * findTag, which walks the items after the MAC list, so a reply's tags are found only when its MAC
 * count byte is right.
 */
package com.zendavel.common.udp.protocol;

import java.util.ArrayList;

/**
 * Layout of the LAN discovery packets. Every multi-byte number is big-endian.
 *
 * Header (12 bytes, then the MAC list):
 *   0-1   command id (0 = discovery request, 1 = server reply)
 *   2-7   MAC address of the sender (the "preamble")
 *   8-10  firmware version: major, minor, patch
 *   11    number of entries in the MAC list
 *   12-   MAC list, 6 bytes per entry
 * After the header come tag/length/value items: 2-byte tag, 2-byte length, then the value.
 * Strings are raw bytes; numbers are 1, 2 or 4 bytes long.
 */
public class Protocols {

	/** UDP port that servers listen on for the discovery request. */
	public static final int DISCOVERY_PORT = 9596;

	/** System property that sets where the discovery request goes; the broadcast address when unset. */
	public static final String DISCOVERY_HOST_PROPERTY = "zendavel.udpsearch.host";

	/**
	 * The limited broadcast address, which reaches every host on the local segment.
	 */
	public static final String DEFAULT_DISCOVERY_HOST = "255.255.255.255";

	public static final short CMD_DISCOVERY_REQUEST = 0;

	private static final int OFFSET_MAC = 2;
	private static final int OFFSET_VERSION = 8;
	private static final int OFFSET_MAC_COUNT = 11;
	private static final int HEADER_LENGTH = 12;
	private static final int MAC_LENGTH = 6;

	/** The discovery request: a bare header with command id 0 and an empty MAC list. */
	public static byte[] getDiscoveryRequest() {
		byte[] packet = new byte[HEADER_LENGTH];
		// With id 0 both bytes are 0, so the request is twelve zero bytes: version 0.0.0 and a MAC
		// count of 0.
		packet[0] = (byte) (CMD_DISCOVERY_REQUEST >> 8);
		packet[1] = (byte) CMD_DISCOVERY_REQUEST;
		return packet;
	}

	public static short getCmdHeaderCommandId(byte[] packet) {
		if (packet == null || packet.length < HEADER_LENGTH) {
			// Id 0xFFFF also reads as -1, so the two cannot be told apart.
			return -1;
		}
		return (short) (((packet[0] & 0xff) << 8) | (packet[1] & 0xff));
	}

	/** The header MAC as upper-case hex pairs joined by '-', e.g. "00-11-22-AA-BB-CC". */
	public static String getCmdHeaderMacAddress(byte[] packet) {
		if (packet == null || packet.length < HEADER_LENGTH) {
			return "";
		}
		return macToString(packet, OFFSET_MAC);
	}

	public static ArrayList<byte[]> getMacAddressListInBytes(byte[] packet) {
		ArrayList<byte[]> macList = new ArrayList<byte[]>();
		if (packet == null || packet.length < HEADER_LENGTH) {
			return macList;
		}
		int count = packet[OFFSET_MAC_COUNT] & 0xff;
		for (int i = 0; i < count; i++) {
			int offset = HEADER_LENGTH + i * MAC_LENGTH;
			// Bounded by the array length: a 24-byte packet that claims 3 MACs yields only the two
			// at offsets 12 and 18.
			if (offset + MAC_LENGTH > packet.length) {
				break;
			}
			byte[] mac = new byte[MAC_LENGTH];
			System.arraycopy(packet, offset, mac, 0, MAC_LENGTH);
			macList.add(mac);
		}
		return macList;
	}

	/** The firmware version of the header as "major.minor.patch". */
	public static String getVersionNumber(byte[] packet, int packetLength) {
		if (packet == null || packetLength < HEADER_LENGTH) {
			return "";
		}
		// Bytes 1, 2 and 10 give "1.2.10"; each part is unsigned, from 0 to 255.
		return (packet[OFFSET_VERSION] & 0xff) + "." + (packet[OFFSET_VERSION + 1] & 0xff) + "."
				+ (packet[OFFSET_VERSION + 2] & 0xff);
	}

	/**
	 * Copies the value of the tag into data, at most dataLength bytes. data is left as it is when
	 * the tag is absent.
	 */
	public static void getTagData(byte[] packet, int packetLength, int tag, byte[] data, int dataLength) {
		int offset = findTag(packet, packetLength, tag);
		if (offset < 0) {
			return;
		}
		// A 10-byte value with dataLength 4 fills data[0..3], and the rest of data keeps its old
		// bytes.
		int length = Math.min(getTagLength(packet, offset), dataLength);
		System.arraycopy(packet, offset + 4, data, 0, length);
	}

	/** The value of a numeric tag, or 0 when the tag is absent. */
	public static int getTagDataInt(byte[] packet, int packetLength, int tag) {
		int offset = findTag(packet, packetLength, tag);
		if (offset < 0) {
			return 0;
		}
		int length = getTagLength(packet, offset);
		int value = 0;
		// Big-endian over at most 4 bytes: 0x01 0xBB gives 443. An empty value reads as 0, the
		// same as an absent tag, and a 4-byte value with its top bit set comes out negative.
		for (int i = 0; i < length && i < 4; i++) {
			value = (value << 8) | (packet[offset + 4 + i] & 0xff);
		}
		return value;
	}

	/** Offset of the tag's item, or -1. Items that run past packetLength end the search. */
	private static int findTag(byte[] packet, int packetLength, int tag) {
		if (packet == null || packetLength < HEADER_LENGTH || packetLength > packet.length) {
			return -1;
		}
		// Items start after the MAC list, e.g. a MAC count of 1 puts the first item at offset 18.
		int offset = HEADER_LENGTH + (packet[OFFSET_MAC_COUNT] & 0xff) * MAC_LENGTH;
		while (offset + 4 <= packetLength) {
			int itemTag = ((packet[offset] & 0xff) << 8) | (packet[offset + 1] & 0xff);
			int length = getTagLength(packet, offset);
			// An item that runs past the received length ends the walk, so later tags are never
			// seen; the first item with the tag wins.
			if (offset + 4 + length > packetLength) {
				return -1;
			}
			if (itemTag == tag) {
				return offset;
			}
			offset += 4 + length;
		}
		return -1;
	}

	private static int getTagLength(byte[] packet, int offset) {
		return ((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff);
	}

	private static String macToString(byte[] data, int offset) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < MAC_LENGTH; i++) {
			if (i > 0) {
				mac.append('-');
			}
			mac.append(String.format("%02X", data[offset + i] & 0xff));
		}
		return mac.toString();
	}
}
