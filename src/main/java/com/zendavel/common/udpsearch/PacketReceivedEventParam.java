/*
 * Pairs one reply's bytes with its sender. Both are kept as given, so every caller of
 * getByteArrayData shares the same array.
 */
package com.zendavel.common.udpsearch;

import java.net.InetAddress;

/**
 * One received reply: its bytes and the address it came from.
 */
public class PacketReceivedEventParam {

	private byte[] mData;
	private InetAddress mAddress;

	public PacketReceivedEventParam(byte[] data, InetAddress address) {
		mData = data;
		mAddress = address;
	}

	public byte[] getByteArrayData() {
		return mData;
	}

	/** The sender in InetAddress.toString() form ("host/1.2.3.4"); callers keep the part after '/'. */
	public String getLocalAddress() {
		return mAddress.toString();
	}
}
