/*
 * Collects stateless validators and converters for network values, a printable-ASCII input filter,
 * and the Wi-Fi SSID lookup. HostName, HostPort and debugMode are mutable statics shared by
 * whoever sets and reads them. The validators all rely on isPrintableAscii and always return a
 * String, never null.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputFilter;
import android.text.Spanned;

import com.zendavel.qfilehd.R;

import java.text.DecimalFormat;

/**
 * Shared state and checks of the device screens. HostName and HostPort hold the NAS name and port
 * of the device in use; the validators return "" for an accepted value and the message to show
 * otherwise.
 */
public class Utilities {
	public static String HostName = "";
	public static String HostPort = "";
	public static boolean debugMode = false;

	/**
	 * Keeps only printable ASCII, the characters a Wi-Fi key may hold.
	 */
	public static InputFilter alphabetFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				char ch = source.charAt(i);
				if (ch >= 0x20 && ch <= 0x7e)
					kept.append(ch);
			}
			// Returning null accepts the input unchanged; otherwise the kept characters replace
			// it, so pasting "a\tb" leaves "ab".
			return kept.length() == end - start ? null : kept;
		}
	};

	/**
	 * Points the device web address at the IP and web port copied from the settings intent.
	 */
	public static void setBaseURI() {
		Device.DriveWebURL = "http://" + Device.DriveIP + ":" + Device.DriveWebPort;
	}

	public static boolean checkValidIp(String ip) {
		// The limit -1 keeps empty trailing parts, so "1.2.3." splits into 4 parts and then fails
		// the digit check.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			// Each part needs 1 to 3 digits and must be at most 255; leading zeros such as "010"
			// pass.
			if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/** For example 24 gives "255.255.255.0". */
	public static String convertCIDRToNetmask(int cidr) {
		long mask = cidr <= 0 ? 0 : (0xffffffffL << (32 - Math.min(cidr, 32))) & 0xffffffffL;
		return (mask >> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
	}

	/** For example "255.255.255.0" gives 24; -1 when the text is not a netmask. */
	public static int convertNetmaskToCIDR(String netmask) {
		if (!checkValidIp(netmask))
			return -1;
		long mask = 0;
		for (String part : netmask.split("\\."))
			mask = (mask << 8) | Integer.parseInt(part);
		int cidr = Long.bitCount(mask);
		return convertCIDRToNetmask(cidr).equals(netmask) ? cidr : -1;
	}

	/** SSID of the Wi-Fi network the phone is on, without the quotes Android adds. */
	public static String getCurrentSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = (info == null || info.getSSID() == null) ? "" : info.getSSID();
		// Quotes are stripped only when they are present at both ends.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	/**
	 * The device's LAN MAC from the BSSID it reports: the last hex digit 8 becomes a, 0 becomes 2,
	 * c becomes e and 4 becomes 6.
	 */
	public static String getMacFromBssid(String bssid) {
		if (bssid == null || bssid.length() == 0)
			return "";
		String from = "80cC4", to = "a2ee6";
		int last = bssid.length() - 1;
		int index = from.indexOf(bssid.charAt(last));
		return index < 0 ? bssid : bssid.substring(0, last) + to.charAt(index);
	}

	/** Positive when version1 is newer than version2, 0 when equal, negative when older. */
	public static int compareFirmwareVersion(String version1, String version2) {
		String[] parts1 = version1.trim().split("\\.");
		String[] parts2 = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Each part compares by its digits only, and a missing part counts as 0: "1.2" against
			// "1.2.0" gives 0, and "4.3.10" against "4.3.9" gives 1.
			int diff = versionPart(parts1, i) - versionPart(parts2, i);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		if (i >= parts.length)
			return 0;
		// Letters are dropped, so "2b" compares as 2, and a part with no digits counts as 0.
		String digits = parts[i].replaceAll("[^0-9]", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	/** For example 1536 gives "1.5 MB". */
	public static String readableFileSizeFromKB(Long sizeInKB) {
		double size = sizeInKB;
		String[] units = { "KB", "MB", "GB", "TB" };
		int unit = 0;
		// Division stops at TB, so larger sizes are shown as a large number of TB.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// At most one decimal, with a trailing zero dropped and thousands grouped: 1048576 gives
		// "1 GB".
		return new DecimalFormat("#,##0.#").format(size) + " " + units[unit];
	}

	/** 1 to 32 printable ASCII characters. */
	public static String checkSSIDValid(Context context, String ssid) {
		if (ssid.length() == 0 || ssid.length() > 32 || !isPrintableAscii(ssid))
			return context.getString(R.string.ssid_not_valid);
		return "";
	}

	public static String isAdminPasswordVaild(String password, String retypePassword, Context context) {
		// The checks run in order, so a mismatch is reported before an empty password.
		if (!password.equals(retypePassword))
			return context.getString(R.string.retype_password_not_same);
		if (password.length() == 0)
			return context.getString(R.string.input_password);
		// Spaces are refused here even though isPrintableAscii allows them.
		if (password.length() > 32 || !isPrintableAscii(password) || password.contains(" "))
			return context.getString(R.string.password_illegal);
		return "";
	}

	/** 5 or 13 ASCII characters, or 10 or 26 hex digits. */
	public static String valid_wl_sec_wep_key(String key, Context context) {
		int length = key.length();
		if (((length == 5 || length == 13) && isPrintableAscii(key))
				|| ((length == 10 || length == 26) && key.matches("[0-9a-fA-F]+")))
			return "";
		return context.getString(R.string.wep_key_not_valid);
	}

	/** 8 to 63 ASCII characters, or 64 hex digits. */
	public static String valid_wl_sec_wpa_psk_key(String key, Context context) {
		int length = key.length();
		if ((length >= 8 && length <= 63 && isPrintableAscii(key))
				|| (length == 64 && key.matches("[0-9a-fA-F]+")))
			return "";
		return context.getString(R.string.wpa_key_not_valid);
	}

	private static boolean isPrintableAscii(String text) {
		// The * also accepts the empty string, so each caller checks the length on its own.
		return text.matches("[\\x20-\\x7e]*");
	}
}
