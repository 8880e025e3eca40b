/*
 * Device network helpers. networkIsAvailable refreshes a static cache that the two getters read
 * without a new query, so they are only as current as the last call to it. The address helpers
 * walk the live interfaces on every call, read nothing from the cache, and return "" or false on
 * any failure.
 */
package com.zendavel.common.qtshttpapi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavel.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device. networkIsAvailable(Context) reads it from the ConnectivityManager
 * and keeps it; isAvailable() and getConnectiveType() return what was last read.
 * Connective type: 2 = Wi-Fi (or Ethernet), 3 = mobile, 0 = none.
 */
public class NetworkCheck {
	/**
	 * Start as unavailable and type 0 until networkIsAvailable first runs.
	 */
	private static boolean mIsAvailable = false;
	private static int mConnectiveType = 0;

	public static boolean networkIsAvailable(Context context) {
		boolean available = false;
		int type = 0;
		try {
			// A null context throws here; the exception is caught and the cache is set to
			// unavailable with type 0.
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
			if (info != null && info.isConnected()) {
				available = true;
				if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
					type = 2;
				else
					type = 3;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		// Written on every call, including after a failure, so a failed check overwrites an
		// earlier available state.
		mIsAvailable = available;
		mConnectiveType = type;
		return available;
	}

	public static boolean isAvailable() {
		return mIsAvailable;
	}

	public static int getConnectiveType() {
		return mConnectiveType;
	}

	/**
	 * The first address of an interface that is up and not loopback, IPv4 or IPv6 as asked
	 * (IPv6 without its zone), or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			// Interfaces and addresses are taken in the order the system lists them, so with
			// several candidates the first one found wins.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp() || intf.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress())
						continue;
					boolean isIPv4 = addr instanceof Inet4Address;
					String host = addr.getHostAddress();
					if (useIPv4 && isIPv4)
						return host;
					if (!useIPv4 && !isIPv4) {
						// A link-local IPv6 address such as "fe80::1%wlan0" carries its interface
						// after '%'; the suffix is cut, leaving "fe80::1".
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return "";
	}

	/**
	 * True when ip lies in the subnet of one of the device's current IPv4 addresses, e.g.
	 * "192.168.1.20" while the device has 192.168.1.5/24.
	 */
	public static boolean sameDomain(String ip) {
		if (ip == null || ip.equals(""))
			return false;
		try {
			// A host name, rather than a literal address, is resolved through DNS first; a failed
			// lookup ends in false.
			byte[] target = InetAddress.getByName(ip).getAddress();
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp() || intf.isLoopback())
					continue;
				for (InterfaceAddress ifAddr : intf.getInterfaceAddresses()) {
					byte[] local = ifAddr.getAddress().getAddress();
					// An IPv4 target is compared only with IPv4 addresses and an IPv6 target only
					// with IPv6 ones, by byte length.
					if (local.length != target.length)
						continue;
					int prefix = ifAddr.getNetworkPrefixLength();
					boolean match = true;
					for (int i = 0; i < local.length && match; i++) {
						// Bits of the prefix that fall in byte i: with prefix 20, byte 0 and byte
						// 1 get 8, byte 2 gets 4 (mask 0xF0) and byte 3 gets 0 (mask 0, always
						// equal).
						int bits = Math.max(0, Math.min(8, prefix - i * 8));
						int mask = (0xFF << (8 - bits)) & 0xFF;
						match = (local[i] & mask) == (target[i] & mask);
					}
					if (match)
						return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
}
