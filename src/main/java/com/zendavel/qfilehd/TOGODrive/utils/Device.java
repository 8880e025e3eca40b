/*
 * Talks to a networked device over its HTTP CGI and ASP pages: battery, storage, date, firmware,
 * Wi-Fi, LAN, WAN and WISP state are read from it, and new settings are sent to it. Most network
 * methods first call setStrictMode. It builds the base URL and per-endpoint URLs from the shared
 * static DriveIP, DriveWebPort and DriveMacAddr and derives the auth cookie. Each method then
 * either POSTs with Apache HttpClient or fetches /togo_value.asp with Jsoup and reads named input
 * fields. Replies come as "LABEL: value" text, embedded JSON or HTML form fields and are mapped to
 * ints, booleans, strings or HashMaps, with most errors swallowed into sentinel values, defaults
 * or null. The WithTimeout variants hand a command key to a DevTaskTp and block on its get with a
 * millisecond limit, and the settings writers build apply.cgi form posts through initRequest.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.SettingActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Device {
	/**
	 * Host part of every request URL; while it is empty, setStrictMode leaves the resolved
	 * endpoint paths as they were, so they stay empty until an address is assigned.
	 */
	public static String DriveIP = "";
	public static String DriveWebPort = "80";
	public static String DriveWebURL = "http://" + Device.DriveIP + ":" + Device.DriveWebPort;
	/**
	 * Source of the auth cookie. setStrictMode upper-cases it and Base64-encodes "togo:" plus the
	 * result into AuthString.
	 */
	public static String DriveMacAddr = "";
	public static String Username = "admin";
	public static String Password = "admin";
	/**
	 * Filled by getSSID from the ssid input on the device page; it stays empty until that call
	 * succeeds.
	 */
	public static String SSID = "";
	/**
	 * Plain "togo:<MAC>" text kept only as the input to the Base64 step in setStrictMode.
	 */
	private static String AccountPwd;
	/**
	 * Cookie value sent as "auth=" + AuthString on every request. While it is still null, string
	 * concatenation sends the literal text "auth=null".
	 */
	private static String AuthString;
	/**
	 * Used as the Jsoup timeout by isAlive, isTOGOBox, getInternetConnectionInfo, getWANInfo and
	 * isWISPPasswordValid; the other Jsoup fetches set no timeout.
	 */
	private static final int TIMEOUT = 3000; // millisecond.

	/**
	 * Sentinel meaning "no numeric reply". getBaterryStatus returns it unchanged on failure, and
	 * isCharging treats it as non-zero.
	 */
	public static final int intDEFAULTVALUE = 1234567890;
	/**
	 * Marker for "no parsed reply" in getStatus, ejectDevice and getFreeSpace. getFreeSpace tests
	 * for it explicitly and maps it to -1.
	 */
	public static String stringDEFAULTVALUE = "default";
	public static long longDEFAULTVALUE = 1234567890;

	/**
	 * Relative endpoint paths. setStrictMode appends each one to DriveWebURL to form the matching
	 * resolved path below.
	 */
	private static String BaseSurveyPath = "/survey.cgi";
	private static String BaseApplyPath = "/apply.cgi";
	private static String BaseBaterryPath = "/percentage.cgi";
	private static String BaseChargePath = "/charge.cgi";
	private static String BaseStoragePath = "/storage.cgi";
	private static String BaseStorageSpacePath = "/storage_space.cgi";
	private static String BaseDatePath = "/date.cgi";
	private static String BaseUpgradePath = "/upgrade.cgi";
	private static String BaseWanPath = "/exp_wan.asp";
	private static String BaseEject = "/eject_storage.cgi";
	private static String BaseReboot = "/reboot.cgi";
	private static String BaseDefault = "/default.cgi";

	public static boolean notFoundDeviceFlag = true;

	/**
	 * Resolved absolute URLs built by setStrictMode; each stays empty until setStrictMode runs
	 * with a non-empty DriveIP.
	 */
	private static String SurveyPath = "";
	private static String ApplyPath = "";
	private static String BaterryPath = "";
	private static String ChargePath = "";
	private static String StoragePath = "";
	private static String StorageSpacePath = "";
	private static String DatePath = "";
	private static String UpgradePath = "";
	private static String WanPath = "";
	private static String EjectPath = "";
	private static String RebootPath = "";
	private static String DefaultPath = "";

	/**
	 * Swaps only the last character of a BSSID through a fixed table and keeps the rest unchanged.
	 * For example "aa:bb:cc:dd:ee:f0" becomes "aa:bb:cc:dd:ee:f2", and a last char of 'c' or 'C'
	 * becomes 'e'. An empty string throws StringIndexOutOfBoundsException at charAt(-1).
	 */
	private static String getMacFromBssid(String bssid) {

		int bssidlen = bssid.length();
		char laststr = bssid.charAt(bssidlen - 1);
		// Only '8', '0', 'c', 'C' and '4' are remapped; any other last character, including
		// lowercase hex digits not listed, is returned unchanged.
		switch (laststr) {
		case '8':
			laststr = 'a';
			break;
		case '0':
			laststr = '2';
			break;
		case 'c':
		case 'C':
			laststr = 'e';
			break;
		case '4':
			laststr = '6';
			break;
		default:
			break;
		}

		return bssid.substring(0, bssidlen - 1) + laststr;
	}

	/**
	 * Must run before any request because it recomputes DriveWebURL, every resolved endpoint path
	 * and AuthString from the shared static fields; nearly every network method calls it first.
	 */
	@SuppressLint("DefaultLocale")
	public static void setStrictMode() {
		// Rebuilt on every call, so a change to DriveIP or DriveWebPort takes effect on the next
		// request without any other reset.
		DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
		if (!SurveyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			SurveyPath = DriveWebURL + BaseSurveyPath;
		if (!ApplyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			ApplyPath = DriveWebURL + BaseApplyPath;
		if (!BaterryPath.contains(DriveWebURL) && !DriveIP.equals(""))
			BaterryPath = DriveWebURL + BaseBaterryPath;
		if (!ChargePath.contains(DriveWebURL) && !DriveIP.equals(""))
			ChargePath = DriveWebURL + BaseChargePath;
		if (!StoragePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StoragePath = DriveWebURL + BaseStoragePath;
		if (!StorageSpacePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StorageSpacePath = DriveWebURL + BaseStorageSpacePath;
		if (!DatePath.contains(DriveWebURL) && !DriveIP.equals(""))
			DatePath = DriveWebURL + BaseDatePath;
		if (!UpgradePath.contains(DriveWebURL) && !DriveIP.equals(""))
			UpgradePath = DriveWebURL + BaseUpgradePath;
		if (!WanPath.contains(DriveWebURL) && !DriveIP.equals(""))
			WanPath = DriveWebURL + BaseWanPath;
		if (!EjectPath.contains(DriveWebURL) && !DriveIP.equals(""))
			EjectPath = DriveWebURL + BaseEject;
		if (!RebootPath.contains(DriveWebURL) && !DriveIP.equals(""))
			RebootPath = DriveWebURL + BaseReboot;
		if (!DefaultPath.contains(DriveWebURL) && !DriveIP.equals(""))
			DefaultPath = DriveWebURL + BaseDefault;

		// AuthString is only recomputed when DriveMacAddr is not the empty literal; otherwise it
		// keeps its previous value.
		Base64 base64 = new Base64();
		if (DriveMacAddr != "") {
			AccountPwd = "togo:" + DriveMacAddr.toUpperCase();
			AuthString = new String(base64.encode(AccountPwd.getBytes()));
		}
	}

	/**
	 * Reports true when the device page loads within TIMEOUT and contains a model input. The value
	 * read is not checked.
	 */
	public static boolean isAlive() {
		setStrictMode();
		boolean result = false;
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";

		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).timeout(TIMEOUT).get();
			// first() returns null when no model input exists; the attr call then throws, the
			// catch swallows it, and result stays false.
			Element element = doc.select("input[name=model]").first();
			String model = element.attr("value");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Unlike isAlive, this also checks the model value, so a reachable page with an unexpected
	 * model still returns false.
	 */
	public static boolean isTOGOBox() {
		boolean result = false;
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).timeout(TIMEOUT).get();
			Element element = doc.select("input[name=model]").first();
			if (element != null) {
				String devicenName = element.attr("value");
				// Accepted models: "TOGOBox" and "TGB-102N" must match case-sensitively, while
				// "QGenie" matches in any case. Any other value, or no model input, gives false.
				if (devicenName.equals("TOGOBox"))
					result = true;
				else if (devicenName.equals("TGB-102N"))
					result = true;
				else if (devicenName.equalsIgnoreCase("QGenie"))
					result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts a DevTaskTp with the key "istogobox" and waits at most timeout milliseconds for its
	 * string result. A timeout, interruption or task failure is printed and leaves the default
	 * "false".
	 */
	public static boolean isTOGOBoxWithTimeout(final int timeout) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		String result = "false";
		tsk.execute("istogobox");
		long timeoutMs = timeout;
		try {
			result = tsk.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		// Only the text "true", in any letter case, counts as success.
		return result.equalsIgnoreCase("true");
	}


	/**
	 * Variant that uses the caller's task. When waitingForResult is false, it starts the task and
	 * returns false at once without waiting; the caller keeps tsk and can read its result later.
	 */
	public static boolean isTOGOBoxWithTimeout(DevTaskTp<String> tsk, final int timeout, final boolean waitingForResult) {
		String result = "false";
		tsk.execute("istogobox");
		long timeoutMs = timeout;
		// Skipping get here means the returned boolean does not reflect the device at all in the
		// non-waiting case.
		if (waitingForResult) {
			try {
				result = tsk.get(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}

		return result.equalsIgnoreCase("true");
	}

	/**
	 * POSTs to the battery endpoint and parses the whole reply body as an int. Every exception is
	 * swallowed silently, so a network error or non-numeric body returns intDEFAULTVALUE
	 * (1234567890).
	 */
	public static int getBaterryStatus() {
		setStrictMode();
		String responseContent;
		int result = intDEFAULTVALUE;

		try {
			HttpPost httpRequest = new HttpPost(BaterryPath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				// Unlike isCharging, the body is not trimmed, so a reply such as "85\n" fails to
				// parse and the sentinel is returned.
				result = Integer.parseInt(responseContent);
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Waits up to timeout_millisecs for the "getbatterystatus" task.
	 */
	public static int getBaterryStatusWithTimeout(final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		// On timeout or task failure this default stays in place, so the method reports 100.
		String result = "100";
		tsk.execute("getbatterystatus");
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		// A null task result maps to 0. Any other string goes through Integer.parseInt, so a
		// non-numeric result throws NumberFormatException to the caller.
		return result == null ? 0 : Integer.parseInt(result);
	}

	/**
	 * POSTs to the charge endpoint and parses the trimmed body. The method returns true for any
	 * non-zero value, for example "1" gives true and "0" gives false.
	 */
	public static boolean isCharging() {
		setStrictMode();
		String responseContent;
		int result = intDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(ChargePath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				result = Integer.parseInt(responseContent.trim());
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		// Because failures keep the non-zero sentinel 1234567890, any network or parse error makes
		// this return true.
		return (result != 0);
	}

	public static boolean isChargingWithTimeout(final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		String result = "false";
		tsk.execute("ischarging");
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/*
	 * @return: 0: storage not mounted yet. 1: storage is mounted (read/write).
	 * 2: read-only. -1: unknown.
	 */
	public static int getStatus(String CardOrUsb) {
		// Return codes are chosen from the text after the first colon of the reply; see the
		// mapping at the end.
		setStrictMode();
		String responseContent;
		String result = stringDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(StoragePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The storage selector is lower-cased before sending, so "USB" and "usb" post the same
			// action value.
			params.add(new BasicNameValuePair("action", CardOrUsb.toLowerCase()));
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// Takes everything after the first ':' and trims it, for example "USB: 08"
					// gives "08". Without a colon, indexOf gives -1, so the whole trimmed body is
					// used.
					result = responseContent.substring(responseContent.indexOf(":") + 1).trim();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "NA" gives 0, "08" gives 1 and "RO" in any case gives 2. Anything else, including the
		// untouched "default" after a non-200 reply or an exception, gives -1.
		return result.equals("NA") ? 0 : (result.equals("08") ? 1 : (result.equalsIgnoreCase("RO") ? 2 : -1));
	}

	/**
	 * Runs the "getstatus" task with the selector as a second argument and waits up to
	 * timeout_millisecs.
	 */
	public static int getStatusWithTimeout(String CardOrUsb, final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		// On timeout this default is parsed and 100 is returned, a value outside the 0, 1, 2 and
		// -1 codes of getStatus.
		String result = "100";
		tsk.execute("getstatus", CardOrUsb);
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		// A null result maps to 0, the same code as "not mounted"; a non-numeric string throws
		// NumberFormatException.
		return result == null ? 0 : Integer.parseInt(result);
	}

	/*
	 * @return replied Message.
	 */
	public static String ejectDevice(String CardOrUsb) {
		setStrictMode();
		String responseContent;
		String result = stringDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(EjectPath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The device id is sent exactly as given, without the lower-casing getStatus applies.
			params.add(new BasicNameValuePair("device_id", CardOrUsb));
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// On HTTP 200 the text after the first colon is returned. Any other status or
					// an exception returns stringDEFAULTVALUE.
					result = responseContent.substring(responseContent.indexOf(":") + 1).trim();
					return result;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true as soon as any HTTP response arrives, whatever its status code. Only an
	 * exception while connecting or reading gives false.
	 */
	public static boolean rebootDevice() {
		setStrictMode();
		String responseContent;
		try {
			HttpPost httpRequest = new HttpPost(RebootPath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Waits up to timeout_millisecs for the "rebootdevice" task; only a "true" result, in any
	 * case, gives true.
	 */
	public static boolean rebootDeviceWithTimeout(final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		String result = "false";
		tsk.execute("rebootdevice");
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return result.equalsIgnoreCase("true");
	}

	/**
	 * POSTs to the default.cgi endpoint. As with rebootDevice, any response, whatever its status,
	 * counts as success.
	 */
	public static boolean factoryResetDevice() {
		setStrictMode();
		String responseContent;
		try {
			HttpPost httpRequest = new HttpPost(DefaultPath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Waits up to timeout_millisecs for the "factoryresetdevice" task; a timeout or failure keeps
	 * "false".
	 */
	public static boolean factoryResetDeviceWithTimeout(final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		String result = "false";
		tsk.execute("factoryresetdevice");
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return result.equalsIgnoreCase("true");
	}

	/**
	 * Queries both storages in one POST with no action parameter. It expects a body with "USB:"
	 * before "CARD:", such as "USB: 08 CARD: NA".
	 */
	public static HashMap<String, String> getStatus() {
		setStrictMode();
		String responseContent;
		String resultCard = "0";
		String resultUSB = "0";
		try {
			HttpPost httpRequest = new HttpPost(StoragePath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// The USB value is the text between the "USB:" and "CARD:" labels. If CARD
					// comes first or a label is missing, substring throws, the catch swallows it,
					// and both values keep their "0" defaults.
					resultUSB = responseContent.substring(responseContent.indexOf("USB:") + 4,
							responseContent.indexOf("CARD:")).trim();
					resultCard = responseContent.substring(responseContent.indexOf("CARD:") + 5).trim();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		// Values are stored as strings and use the same codes as getStatus(String). The untouched
		// "0" default maps to "-1", so a failed request reports "-1" for both keys.
		HashMap<String, String> result = new HashMap<String, String>();
		if (resultUSB.equals("NA"))
			result.put("usb", "0");
		else if (resultUSB.equals("08"))
			result.put("usb", "1");
		else if (resultUSB.equalsIgnoreCase("RO"))
			result.put("usb", "2");
		else
			result.put("usb", "-1");

		if (resultCard.equals("NA"))
			result.put("card", "0");
		else if (resultCard.equals("08"))
			result.put("card", "1");
		else if (resultCard.equalsIgnoreCase("RO"))
			result.put("card", "2");
		else
			result.put("card", "-1");

		return result;
	}

	/**
	 * Reads the storage space endpoint and reports read-only only when the text after the first
	 * colon is exactly "RO". Unlike getStatus, the match is case-sensitive, and every failure
	 * gives false.
	 */
	public static boolean isReadOnly(String CardOrUsb) {
		setStrictMode();
		String responseContent;
		String result = "0";
		try {
			HttpPost httpRequest = new HttpPost(StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", CardOrUsb.toLowerCase()));
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = responseContent.substring(responseContent.indexOf(":") + 1).trim();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return result.equals("RO");
	}

	/**
	 * Waits up to timeout_millisecs for the "isreadonly" task with the selector passed through.
	 */
	public static boolean isReadOnlyWithTimeout(String CardOrUsb, final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		String result = "false";
		tsk.execute("isreadonly", CardOrUsb);
		long timeoutMs = timeout_millisecs;
		try {
			result = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return result.equalsIgnoreCase("true");
	}

	/*
	 * @return: -1: error. -2: read-only. 0 ~ : free space.
	 */
	public static long getFreeSpace(String CardOrUsb) {
		long freeSpace = -1;

		setStrictMode();
		// Removes every '/' and lower-cases the selector, so "/USB" is sent as "usb".
		CardOrUsb = CardOrUsb.replaceAll("/", "").toLowerCase();
		String responseContent;
		String result = stringDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", CardOrUsb.toLowerCase()));
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = responseContent.substring(responseContent.indexOf(":") + 1).trim();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		// "NA", "-1.0 KB" and the untouched default all give -1; "RO" gives -2.
		if (result.equals("NA") || result.equals("-1.0 KB") || result.equals(stringDEFAULTVALUE))
			freeSpace = -1;
		else if (result.equals("RO"))
			freeSpace = -2;
		else {
			// Any other reply must be a plain integer. Text like "512 KB" fails Long.parseLong and
			// the method returns -1.
			Long free = new Long(-1);
			try {
				free = Long.parseLong(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			freeSpace = free;
		}
		return freeSpace;
	}

	/**
	 * Waits for the "getFreeSpace" task and parses its string with Integer.parseInt.
	 */
	public static long getFreeSpaceWithTimeout(String CardOrUsb, final int timeout_millisecs) {
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		int result = -1;
		tsk.execute("getFreeSpace", CardOrUsb);
		long timeoutMs = timeout_millisecs;
		try {
			// Integer.parseInt throws NumberFormatException for a null, non-numeric or beyond-int
			// result, and that exception is not caught here. On timeout the method returns -1.
			result = Integer.parseInt(tsk.get(timeoutMs , TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetches free space for both storages in one call, using the same "USB: ... CARD: ..." layout
	 * and label order as getStatus().
	 */
	public static HashMap<String, String> getFreeSpace() {
		setStrictMode();
		String responseContent;
		String resultCard = "0";
		String resultUSB = "0";
		try {
			HttpPost httpRequest = new HttpPost(StorageSpacePath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// A reply that does not contain both labels in that order throws inside the
					// try, and both values keep "0".
					resultUSB = responseContent.substring(responseContent.indexOf("USB:") + 4,
							responseContent.indexOf("CARD:")).trim();
					resultCard = responseContent.substring(responseContent.indexOf("CARD:") + 5).trim();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		HashMap<String, String> result = new HashMap<String, String>();
		// Each value stays a string: "NA" becomes "-1", "RO" becomes "0", and any other text,
		// including a failed request's "0", is passed through unchanged.
		if (resultUSB.equals("NA"))
			result.put("usb", "-1");
		else if (resultUSB.equals("RO"))
			result.put("usb", "0");
		else
			result.put("usb", resultUSB);

		if (resultCard.equals("NA"))
			result.put("card", "-1");
		else if (resultCard.equals("RO"))
			result.put("card", "0");
		else
			result.put("card", resultCard);

		return result;
	}

	/*
	 * @return: status, free and total space of USB, card and internal storage.
	 */
	public static HashMap<String, Long> getStorageInfo() {
		setStrictMode();
		String responseContent;
		String resultCard = "0";
		String resultCARD_FREE = "0";
		String resultCARD_TOTAL = "0";
		String resultUSB = "0";
		String resultUSB_FREE = "0";
		String resultUSB_TOTAL = "0";

		String resultInternal = "0";
		String resultInternal_FREE = "0";
		String resultInternal_TOTAL = "0";

		// Kept separately because the status code decides whether the body is parsed.
		int HttpResponseStatus = 0;

		try {
			// This endpoint has no cached path field and is built from DriveWebURL directly.
			HttpPost httpRequest = new HttpPost(DriveWebURL + "/storage_info.cgi");
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
				if (HttpResponseStatus == 200) {
					// Each value is cut between its label and the next label, so the body must
					// list USB, USB_FREE, USB_TOTAL, CARD, CARD_FREE, CARD_TOTAL, QSync,
					// QSync_FREE, QSync_TOTAL in that order. For example "USB: 08 USB_FREE: 100
					// USB_TOTAL: 200 CARD: NA ..." gives "08", "100" and "200".
					resultUSB = responseContent.substring(responseContent.indexOf("USB:") + 4,
							responseContent.indexOf("USB_FREE:")).trim();
					resultUSB_FREE = responseContent.substring(responseContent.indexOf("USB_FREE:") + 9,
							responseContent.indexOf("USB_TOTAL:")).trim();
					resultUSB_TOTAL = responseContent.substring(responseContent.indexOf("USB_TOTAL:") + 10,
							responseContent.indexOf("CARD:")).trim();
					resultCard = responseContent.substring(responseContent.indexOf("CARD:") + 5,
							responseContent.indexOf("CARD_FREE:")).trim();
					resultCARD_FREE = responseContent.substring(responseContent.indexOf("CARD_FREE:") + 10,
							responseContent.indexOf("CARD_TOTAL:")).trim();
					resultCARD_TOTAL = responseContent.substring(responseContent.indexOf("CARD_TOTAL:") + 11,
							responseContent.indexOf("QSync:")).trim();

					// The QSync fields fill the "inter" keys of the result. The last one runs to
					// the end of the body.
					resultInternal = responseContent.substring(
							responseContent.indexOf("QSync:") + "QSync:".length(),
							responseContent.indexOf("QSync_FREE:")).trim();
					resultInternal_FREE = responseContent
							.substring(
									responseContent.indexOf("QSync_FREE:") + "QSync_FREE:".length(),
									responseContent.indexOf("QSync_TOTAL:")).trim();
					resultInternal_TOTAL = responseContent
							.substring(responseContent.indexOf("QSync_TOTAL:") + "QSync_TOTAL:".length()).trim();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		HashMap<String, Long> result = new HashMap<String, Long>();
		// A status of "08" is downgraded to 0 when its total is "NA" or empty, so a mount reported
		// without a size counts as not mounted. The status values are otherwise mapped as in
		// getStatus: "NA" gives 0, "RO" gives 2 and unknown text gives -1.
		if (resultUSB.equals("NA"))
			result.put("usb", 0L);
		else if (resultUSB.equals("08")) {
			if (resultUSB_TOTAL == null || resultUSB_TOTAL.equals("NA") || resultUSB_TOTAL.equals(""))
				result.put("usb", 0L);
			else
				result.put("usb", 1L);
		} else if (resultUSB.equalsIgnoreCase("RO"))
			result.put("usb", 2L);
		else
			result.put("usb", -1L);

		if (resultCard.equals("NA"))
			result.put("card", 0L);
		else if (resultCard.equals("08")) {
			if (resultCARD_TOTAL == null || resultCARD_TOTAL.equals("NA") || resultCARD_TOTAL.equals(""))
				result.put("card", 0l);
			else
				result.put("card", 1l);
		} else if (resultCard.equalsIgnoreCase("RO"))
			result.put("card", 2l);
		else
			result.put("card", -1l);

		if (resultInternal.equals("NA"))
			result.put("inter", 0L);
		else if (resultInternal.equals("08")) {
			if (resultInternal_TOTAL == null || resultInternal_TOTAL.equals("NA") || resultInternal_TOTAL.equals(""))
				result.put("inter", 0l);
			else
				result.put("inter", 1l);
		} else if (resultInternal.equalsIgnoreCase("RO"))
			result.put("inter", 2l);
		else
			result.put("inter", -1l);

		// Each free or total value parses independently, and a bad value becomes 0. Fields after a
		// failed label search keep their "0" defaults, so a partly parsed reply yields a mix of
		// real numbers and zeros.
		try {
			result.put("usb_free", new Long(resultUSB_FREE));
		} catch (Exception e) {
			result.put("usb_free", 0l);
		}
		try {
			result.put("usb_total", new Long(resultUSB_TOTAL));
		} catch (Exception e) {
			result.put("usb_total", 0l);
		}
		try {
			result.put("card_free", new Long(resultCARD_FREE));
		} catch (Exception e) {
			result.put("card_free", 0l);
		}
		try {
			result.put("card_total", new Long(resultCARD_TOTAL));
		} catch (Exception e) {
			result.put("card_total", 0l);
		}
		try {
			result.put("inter_free", new Long(resultInternal_FREE));
		} catch (Exception e) {
			result.put("inter_free", 0l);
		}
		try {
			result.put("inter_total", new Long(resultInternal_TOTAL));
		} catch (Exception e) {
			result.put("inter_total", 0l);
		}

		return result;
	}

	/**
	 * POSTs to the date endpoint. It returns null when the body is empty, because of a request
	 * failure or an empty reply, or when the text does not fit the format.
	 */
	public static Date getDate() {
		setStrictMode();
		String responseContent = "";
		try {
			HttpPost httpRequest = new HttpPost(DatePath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date time = null;
		if (responseContent.equals("")) {
			time = null;
		} else {
			responseContent = responseContent.trim();
			// The format is two-digit month, day, hour and minute followed by a four-digit year,
			// with no separators, read as UTC. setDate writes the same layout.
			DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            
			try {
				time = formatter.parse(responseContent.trim());
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * Formats the given date in the twelve-digit layout that getDate reads and POSTs it with
	 * action "Update".
	 */
	public static boolean setDate(Date date) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = new HttpPost(DatePath);
		httpRequest.addHeader("Cookie", "auth=" + AuthString);
		DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		// TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so the time is
		// written with a zero offset either way, matching the UTC parse in getDate.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC+0"));
		String dateString = formatter.format(date);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", dateString));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
				// Success means only that a response arrived; the status code is read but not
				// checked.
				result = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uploads the file at filePath as a multipart POST and returns true only when the reply body
	 * contains "successfully".
	 */
	public static boolean upgradeFirmware(String filePath) {
		boolean result = false;
		setStrictMode();
		HttpParams httpParams = new BasicHttpParams();
		// This method uses its own client with 10-second connect and read limits instead of the
		// default client the other requests use.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httpRequest = new HttpPost(UpgradePath);
		String responseContent = "";
		httpRequest.addHeader("Cookie", "auth=" + AuthString);

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		File firmwareFile = new File(filePath);
		FileBody fileBody = new FileBody(firmwareFile, "application/octet-stream");

		// The firmware is sent under the part name "binfile" as application/octet-stream in
		// browser-compatible multipart mode.
		entity.addPart("binfile", fileBody);
		httpRequest.setEntity(entity);
		{
			try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				if (responseContent.contains("successfully"))
					result = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Pushes the phone's current time to the device whenever the device date can be read. The two
	 * dates are not compared, so a reachable device is always overwritten.
	 */
	public static void checkOutOfDate() {
		Date deviceDate = getDate();
		if (deviceDate != null)
			setDate(new Date());
	}

	/**
	 * Returns the WISP target the device reports, as the "ssid" and "bssid" keys.
	 */
	public static HashMap<String, Object> getTargetWireless() {
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> result = new HashMap<String, Object>();
		// Placeholder values returned when the fetch fails or a field is missing. getAllWISP
		// compares survey rows against them to pick the row shown first.
		String ssid = "Example-SSID";
		String bssid = "00:00:5e:00:53:01";
		try {
			// Only IOException is caught here; other runtime exceptions from Jsoup reach the
			// caller.
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).get();
			Element element = null;

			element = doc.select("input[name=wisp_ssid]").first();
			if (element != null)
				ssid = element.attr("value");
			element = doc.select("input[name=wisp_bssid]").first();
			if (element != null)
				bssid = element.attr("value");

		} catch (IOException e) {
			e.printStackTrace();
		}
		result.put("ssid", ssid);
		result.put("bssid", bssid);
		return result;
	}
	
	/**
     * Get model type
     * @return model
     */
    public static String getModel() {
        // Returns an empty string when the page cannot be fetched or has no model input.
        String model = "";
        setStrictMode();
        String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
        try {
            Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + Device.AuthString).get();
            Element element = doc.select("input[name=model]").first();
            model = element.attr("value");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
    
    /**
     * Reads the device SSID into the static SSID field and also stores it under the "OldSSID" key
     * in the default shared preferences. On any failure neither is changed.
     */
    public static void getSSID(Context context) {
        setStrictMode();
        String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
        try {
            Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + Device.AuthString).get();
            Element element = doc.select("input[name=ssid]").first();
            SSID = element.attr("value");
            // commit writes the preference synchronously, so this call does disk I/O on the
            // calling thread.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("OldSSID", SSID);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the trimmed fw_version value, or an empty string on any failure.
     */
    public static String getFirmwareVersion() {
        setStrictMode();
        String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
        String FwVersion = "";
        try {
            Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + Device.AuthString).get();
            Element element = doc.select("input[name=fw_version]").first();
            FwVersion = element.attr("value").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FwVersion;
    }
    
    /**
     * Waits up to timeout_millisecs for the "getfirmwareversion" task.
     */
    public static String getFirmwareVersionWithTimeout(final int timeout_millisecs) {
        DevTaskTp<String> tsk = new DevTaskTp<String>();
        // On timeout or failure the caller receives the literal string "false" instead of a
        // version, so it cannot be told apart from a version string without checking for it.
        String result = "false";
        tsk.execute("getfirmwareversion");
        long timeoutMs = timeout_millisecs;
        try {
            result = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Fetches a release XML file, with a 15-second limit, from the URL in the qfile.firmware.url
     * system property or the built-in default. It returns one '|'-joined description for the first
     * matching model, or null when nothing matches or the fetch fails.
     */
    public static String checkFirmwareVersion() {
        String response =  null;
        try {
            Document doc = Jsoup.connect(System.getProperty("qfile.firmware.url", "http://firmware-update.example/FirmwareRelease.xml")).timeout(15000).get();
            Elements elements = doc.select("model");
            Iterator<Element> iterator = elements.iterator();
            while(iterator.hasNext()) {
                Element element = iterator.next();
                String productName = element.getElementsByTag("productName").text();
                String modelName = element.getElementsByTag("modelName").text();
                // Only the entry whose productName is "QGenie" and whose modelName is
                // "QGenie-103N" is used. Both comparisons are exact, and later matches are ignored
                // because of the break.
                if (productName.equals("QGenie") && modelName.equals("QGenie-103N")) {
                    Elements eles = element.select("firmware");
                    // first() returns null when a tag is missing, and the resulting
                    // NullPointerException is not caught, since only IOException is handled.
                    String version = eles.select("version").first().text();
                    String buildNum = eles.select("buildNumber").first().text();
                    String serverity = eles.select("severity").first().text();
                    String pubDate = eles.select("pubDate").first().text();
                    String description = eles.select("description").first().text();
                    Elements downloadUrls = eles.select("downloadURL");
                    String downloadURL1 = null, downloadURL2 = null, downloadURL3 = null;
                    // Up to three download URLs are kept in document order. Missing ones stay null
                    // and later ones are ignored.
                    for (int i = 0; i < downloadUrls.size(); i++) {
                        switch(i) {
                            case 0:
                                downloadURL1 = downloadUrls.get(i).text();
                                break;
                            case 1:
                                downloadURL2 = downloadUrls.get(i).text();
                                break;
                            case 2:
                                downloadURL3 = downloadUrls.get(i).text();
                                break;
                            default:
                        }
                    }
                    // The nine fields appear in a fixed order: model, version, build, severity,
                    // publish date, description, URL1, URL2, URL3. A missing URL is written as the
                    // text "null", and any '|' inside a field would shift the positions.
                    response = modelName + "|" + version + "|" + buildNum + "|" + serverity + "|" + pubDate + "|" + description + "|" + downloadURL1 + "|" + downloadURL2 + "|" + downloadURL3;
                    break;
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return response;
    }

	/**
	 * Collects the LAN gateway, DHCP, DNS and SSID values that the settings writers send back to
	 * the device.
	 */
	public static HashMap<String, Object> getDHCPInfo() {
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).get();

			// The fields are read in sequence, and the first missing input throws. The map then
			// holds only the keys read before it, and callers fall back to their defaults for the
			// rest.
			Element eleDefaultGateway = doc.select("input[name=lan0_ipaddr]").first();
			String defaultGateway = eleDefaultGateway.attr("value");
			item.put("dhcp_default_gateway", defaultGateway);

			Element eleDhcpStart = doc.select("input[name=dhcp_start]").first();
			String dhcpStart = eleDhcpStart.attr("value");
			item.put("dhcp_start", dhcpStart);

			Element eleDhcpLease = doc.select("input[name=dhcp_lease]").first();
			String dhcpLease = eleDhcpLease.attr("value");
			item.put("dhcp_lease", dhcpLease);

			Element eleDnsType = doc.select("input[name=dns_type]").first();

			String dnsType = eleDnsType.attr("value");
			item.put("dns_type", dnsType);

			Element eleDns1 = doc.select("input[name=dns_addr1]").first();
			String dnsDns1 = eleDns1.attr("value");
			item.put("dns_dns1", dnsDns1);

			Element eleDns2 = doc.select("input[name=dns_addr2]").first();
			String dnsDns2 = eleDns2.attr("value");
			item.put("dns_dns2", dnsDns2);

			Element eleSSID = doc.select("input[name=ssid]").first();
			String ssid = eleSSID.attr("value");
			item.put("ssid", ssid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Reads the LAN address and netmask from the value page; when any step fails, it tries
	 * /lan.asp instead.
	 */
	public static HashMap<String, Object> getLANInfo() {
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).get();
			String address = doc.select("input[name=lan0_ipaddr]").first().attr("value");
			item.put("lan_address", address);
			String netmask = doc.select("input[name=lan0_mask]").first().attr("value");
			item.put("lan_netmask", netmask);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback page holds the address in lan0_static_ipaddr and the mask in a select
			// element. Keys set before the first failure stay in the map.
			String s = DriveWebURL + "/lan.asp";
			try {
				Document doc = Jsoup.connect(s).header("Cookie", "auth=" + AuthString).get();
				String address = doc.select("input[name=lan0_static_ipaddr]").first().attr("value");
				item.put("lan_address", address);
				String netmask;
				Element eleSelect = doc.select("select[name=lan0_static_mask]").first();
				// Uses the option marked selected; if none is marked, it reads a value attribute
				// on the select element itself.
				Element eleOption = eleSelect.select("option[selected]").first();
				if (eleOption != null)
					netmask = eleOption.attr("value");
				else
					netmask = eleSelect.attr("value");
				item.put("lan_netmask", netmask);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		return item;
	}

	/**
	 * Returns null on timeout or task failure, not an empty map.
	 */
	public static HashMap<String, Object> getLANInfoWithTimeout(final int timeout_millisecs) {
		DevTaskTp<HashMap<String, Object>> tsk = new DevTaskTp<HashMap<String, Object>>();
		HashMap<String, Object> rethash = null;
		tsk.execute("getlaninfo");
		long timeoutMs = timeout_millisecs;
		try {
			rethash = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Returns null on any failure, and an empty map when the device reports an empty SSID. The
	 * security mode is included only together with a non-empty SSID.
	 */
	public static HashMap<String, Object> getWLANInfo() {
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).get();
			String SSIDName = doc.select("input[name=ssid]").first().attr("value");
			String secMode = doc.select("input[name=wl0_sec_rule]").first().attr("value");
			if (!SSIDName.equals("")) {
				item.put("wl_ssid", SSIDName);
				item.put("wl_security_mode", secMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return item;
	}

	/**
	 * Waits up to timeout_millisecs for the "getwlaninfo" task; a timeout gives null.
	 */
	public static HashMap<String, Object> getWLANInfoWithTimeout(final int timeout_millisecs) {
		DevTaskTp<HashMap<String, Object>> tsk = new DevTaskTp<HashMap<String, Object>>();
		HashMap<String, Object> rethash = null;
		tsk.execute("getwlaninfo");
		long timeoutMs = timeout_millisecs;
		try {
			rethash = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Builds the POST for apply.cgi with the auth cookie and 10-second connect and read limits.
	 * ApplyPath and AuthString must already be set, which is why each caller runs setStrictMode
	 * first.
	 */
	private static HttpPost initRequest() {
		HttpPost httpRequest = new HttpPost(ApplyPath);
		httpRequest.addHeader("Cookie", "auth=" + AuthString);

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		httpRequest.setParams(httpParameters);
		return httpRequest;
	}

	/**
	 * Changes only the SSID. Security mode is sent as "invalid", and the method returns true
	 * whenever a response arrives.
	 */
	public static boolean setSSID(String SSIDName) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_lan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wl0_ssid", SSIDName));
		params.add(new BasicNameValuePair("wl0_ssid0_secmode", "invalid"));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Rewrites the Wi-Fi SSID and security. The current LAN and DHCP values are read first and
	 * sent back in the same form, and built-in defaults are used when that read fails.
	 */
	public static boolean setWLAN(String SSID, String SecluritySetting, String Password) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_setting"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));

		// set default get
		String ipClass = "60";
		// With the fallback values, the DHCP prefix keeps a trailing dot. A prefix derived from
		// the gateway has no trailing dot.
		String dhcpDisplay = "192.168.60.";
		String dhcpStart = "20";
		String dhcpLease = "120";
		String dnsType = "dnsrelay";
		String dns1 = "", dns2 = "";

		// change get
		try {
			// Keys are used in order, and a missing key throws at toString. Values already copied
			// stay, and the remaining ones keep their defaults.
			HashMap<String, Object> dhcpInfo = getDHCPInfo();
			String defaultGateway = dhcpInfo.get("dhcp_default_gateway").toString();
			ipClass = defaultGateway.split("\\.")[2];
			dhcpDisplay = defaultGateway.substring(0, defaultGateway.lastIndexOf("."));
			dhcpStart = dhcpInfo.get("dhcp_start").toString();
			dhcpLease = dhcpInfo.get("dhcp_lease").toString();
			dnsType = dhcpInfo.get("dns_type").toString();
			dns1 = dhcpInfo.get("dns_dns1").toString();
			dns2 = dhcpInfo.get("dns_dns2").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set IP
		params.add(new BasicNameValuePair("lan0_static_ipclass", ipClass));
		params.add(new BasicNameValuePair("dhcp0_display_start", dhcpDisplay));
		params.add(new BasicNameValuePair("dhcp0_start", dhcpStart));
		params.add(new BasicNameValuePair("dhcp0_lease", dhcpLease));
		// Only "dnsrelay" keeps relay mode; any other dns type is sent as "custom" together with
		// both DNS addresses.
		if (dnsType.equals("dnsrelay"))
			params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
		else {
			params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", dns1));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", dns2));
		}
		// set SSID
		params.add(new BasicNameValuePair("wl0_ssid", SSID));

		// set password
		params.add(new BasicNameValuePair("http_passwd", ""));
		params.add(new BasicNameValuePair("http_passwd_confirm", ""));

		params.add(new BasicNameValuePair("wl0_ssid0_secmode", SecluritySetting));

		// Any mode other than "disabled" sends the password twice: Base64 of its platform-default
		// bytes as the key, and as plain text as the confirmation field.
		if (!SecluritySetting.equals("disabled")) {
			Base64 base64 = new Base64();
			params.add(new BasicNameValuePair("wl0_ssid0_key", new String(base64.encode(Password.getBytes()))));
			params.add(new BasicNameValuePair("wl0_ssid0_keyc", Password));
		}

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets the admin password while sending back the current LAN, DHCP and SSID values. Wi-Fi
	 * security mode is sent empty.
	 */
	public static boolean setAdminPassword(String Password) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_setting"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));

		// set default get
		String ipClass = "60";
		String dhcpDisplay = "192.168.60.";
		String dhcpStart = "20";
		String dhcpLease = "120";
		String dnsType = "dnsrelay";
		String dns1 = "", dns2 = "";
		String ssid = "";

		// change get
		try {
			HashMap<String, Object> dhcpInfo = getDHCPInfo();
			String defaultGateway = dhcpInfo.get("dhcp_default_gateway").toString();
			ipClass = defaultGateway.split("\\.")[2];
			dhcpDisplay = defaultGateway.substring(0, defaultGateway.lastIndexOf("."));
			dhcpStart = dhcpInfo.get("dhcp_start").toString();
			dhcpLease = dhcpInfo.get("dhcp_lease").toString();
			dnsType = dhcpInfo.get("dns_type").toString();
			dns1 = dhcpInfo.get("dns_dns1").toString();
			dns2 = dhcpInfo.get("dns_dns2").toString();
			// If ssid is missing from the DHCP read, an empty SSID is sent.
			ssid = dhcpInfo.get("ssid").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set IP
		params.add(new BasicNameValuePair("lan0_static_ipclass", ipClass));
		params.add(new BasicNameValuePair("dhcp0_display_start", dhcpDisplay));
		params.add(new BasicNameValuePair("dhcp0_start", dhcpStart));
		params.add(new BasicNameValuePair("dhcp0_lease", dhcpLease));
		if (dnsType.equals("dnsrelay"))
			params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
		else {
			params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", dns1));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", dns2));
		}
		// set SSID
		params.add(new BasicNameValuePair("wl0_ssid", ssid));

		// set password
		params.add(new BasicNameValuePair("http_passwd", Password));
		params.add(new BasicNameValuePair("http_passwd_confirm", Password));

		params.add(new BasicNameValuePair("wl0_ssid0_secmode", ""));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			// Unlike setWLAN, this method requires HTTP 200 to report success.
			if (HttpResponseStatus == 200)
				result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Combined writer. Empty strings leave the matching fields empty, and HTTP 200 is required for
	 * success.
	 */
	public static boolean setWiFiSecAndAdminPw(String WiFiPassword, String AdminPassword) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_setting"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));

		// set default get
		String ipClass = "60";
		String dhcpDisplay = "192.168.60.";
		String dhcpStart = "20";
		String dhcpLease = "120";
		String dnsType = "dnsrelay";
		String dns1 = "", dns2 = "";
		String ssid = "";

		// change get
		try {
			HashMap<String, Object> dhcpInfo = getDHCPInfo();
			String defaultGateway = dhcpInfo.get("dhcp_default_gateway").toString();
			ipClass = defaultGateway.split("\\.")[2];
			dhcpDisplay = defaultGateway.substring(0, defaultGateway.lastIndexOf("."));
			dhcpStart = dhcpInfo.get("dhcp_start").toString();
			dhcpLease = dhcpInfo.get("dhcp_lease").toString();
			dnsType = dhcpInfo.get("dns_type").toString();
			dns1 = dhcpInfo.get("dns_dns1").toString();
			dns2 = dhcpInfo.get("dns_dns2").toString();
			ssid = dhcpInfo.get("ssid").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set IP
		params.add(new BasicNameValuePair("lan0_static_ipclass", ipClass));
		params.add(new BasicNameValuePair("dhcp0_display_start", dhcpDisplay));
		params.add(new BasicNameValuePair("dhcp0_start", dhcpStart));
		params.add(new BasicNameValuePair("dhcp0_lease", dhcpLease));
		if (dnsType.equals("dnsrelay"))
			params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
		else {
			params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", dns1));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", dns2));
		}
		// set SSID
		params.add(new BasicNameValuePair("wl0_ssid", ssid));

		// set password
		if (AdminPassword.length() != 0) {
			// The same password goes into both the password and confirmation fields.
			params.add(new BasicNameValuePair("http_passwd", AdminPassword));
			params.add(new BasicNameValuePair("http_passwd_confirm", AdminPassword));
		} else {
			params.add(new BasicNameValuePair("http_passwd", ""));
			params.add(new BasicNameValuePair("http_passwd_confirm", ""));
		}
		// A non-empty Wi-Fi password selects "psk2" and is sent as Base64 plus plain text. An
		// empty one sends an empty security mode with no key fields.
		if (WiFiPassword.length() != 0) {
			params.add(new BasicNameValuePair("wl0_ssid0_secmode", "psk2"));
			Base64 base64 = new Base64();
			params.add(new BasicNameValuePair("wl0_ssid0_key", new String(base64.encode(WiFiPassword.getBytes()))));
			params.add(new BasicNameValuePair("wl0_ssid0_keyc", WiFiPassword));
		} else {
			params.add(new BasicNameValuePair("wl0_ssid0_secmode", ""));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			if (HttpResponseStatus == 200)
				result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * @return "type", "status" and "address": Connection Type, Connection status and WAN address;
	 *         null on failure.
	 */
	public static HashMap<String, String> getInternetConnectionInfo() {
		// Requires SettingActivity.activity for the status strings; if it is null, the exception
		// is caught and the method returns null, as it does for any missing input field.
		setStrictMode();
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			Document doc = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth=" + AuthString).timeout(TIMEOUT).get();
			// Checks the flags in order: ethernet, then wisp, then usb. The first one equal to "1"
			// sets the type, and "ethernet" is also the fallback when none is set.
			if (doc.select("input[name=ethernet_connection]").first().attr("value").equals("1")) {
				result.put("type", "ethernet");
			}else if (doc.select("input[name=wisp_connection]").first().attr("value").equals("1")) {
				result.put("type", "wisp");
			}else if (doc.select("input[name=usb_connection]").first().attr("value").equals("1")) {
				result.put("type", "usb");
			}
			else{
				result.put("type", "ethernet");
			}

			String address = doc.select("input[name=wan0_ipaddr]").first().attr("value");
			// An empty WAN address with plug_rule "0" is reported as connecting; any other
			// plug_rule value with an empty address is reported as failed.
			if (address.equalsIgnoreCase("")) {
				if (doc.select("input[name=plug_rule]").first().attr("value").equals("0"))
					result.put("status", SettingActivity.activity.getString(R.string.connecting));
				else
					result.put("status", SettingActivity.activity.getString(R.string.connection_failed));
			} else
				result.put("status", SettingActivity.activity.getString(R.string.connected));
			
			result.put("address", address);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Waits up to timeout_millisecs for the "getinternetconnectioninfo" task; a timeout gives
	 * null.
	 */
	public static HashMap<String, String> getInternetConnectionInfoWithTimeout(final int timeout_millisecs) {
		DevTaskTp<HashMap<String, String>> tsk = new DevTaskTp<HashMap<String, String>>();
		HashMap<String, String> rethash = null;
		tsk.execute("getinternetconnectioninfo");
		long timeoutMs = timeout_millisecs;
		try {
			rethash = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}
	

	/**
	 * Reads the WAN protocol, WISP SSID and BSSID, IP, DNS, gateway and mask. The whole map
	 * becomes null if any of these inputs is missing.
	 */
	public static HashMap<String, Object> getWANInfo() {
		setStrictMode();
		HashMap<String, Object> item = new HashMap<String, Object>();
		String s = DriveWebURL + "/togo_value.asp";
		try {
			Document doc = Jsoup.connect(s).header("Cookie", "auth=" + AuthString).timeout(TIMEOUT).get();

			Element prototypeElement = doc.select("input[name=wan0_proto]").first();
			String prototype = prototypeElement.attr("value");

			item.put("wan_prototype", prototype);
			
			Element ssidElement = doc.select("input[name=wisp_ssid]").first();
			String wisp_ssid = ssidElement.attr("value");
			item.put("wan_wisp_ssid", wisp_ssid);
			
			Element bssidElement = doc.select("input[name=wisp_bssid]").first();
			String wisp_bssid = bssidElement.attr("value");
			item.put("wan_wisp_bssid", wisp_bssid);
			
			Element ipAddressElement = doc.select("input[name=wan0_ipaddr]").first();
			String ipAddress = ipAddressElement.attr("value");
			item.put("wan_ip", ipAddress);

			Element dnsElement = doc.select("input[name=wan0_dns]").first();
			String dns = dnsElement.attr("value");
			item.put("wan_dns", dns);

			Element gatewayElement = doc.select("input[name=wan0_gateway]").first();
			String gateway = gatewayElement.attr("value");
			item.put("wan_gateway", gateway);

			Element maskElement = doc.select("input[name=wan0_mask]").first();
			String mask = maskElement.attr("value");
			// An empty mask is reported as "24", so callers always receive a non-empty value.
			if (mask.equals(""))
				mask = "24";
			item.put("wan_mask", mask);
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	/**
	 * Waits up to timeout_millisecs for the "getwaninfo" task; a timeout gives null.
	 */
	public static HashMap<String, Object> getWANInfoWithTimeout(final int timeout_millisecs) {
		DevTaskTp<HashMap<String, Object>> tsk = new DevTaskTp<HashMap<String, Object>>();
		HashMap<String, Object> rethash = null;
		tsk.execute("getwaninfo");
		long timeoutMs = timeout_millisecs;
		try {
			rethash = tsk.get(timeoutMs , TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Posts the three-rule connection table with Ethernet selected for DHCP. Any response counts
	 * as success.
	 */
	public static boolean setWAN_DHCP() {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cnnt_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "cnnt"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("choose_proto", ""));
		// All three rules (Ethernet, WISP, USB) are always sent, and the connection flag picks the
		// active one: here Ethernet is 1 and the others are 0.
		params.add(new BasicNameValuePair("cnnt_rule_num", "3"));
		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));
		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));
		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_proto", "htc"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a static WAN configuration. Success means only that a response arrived.
	 */
	public static boolean setWAN_Static(String IP, String Mask, String DefauleGateway, String DNS1, String DNS2) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "static"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_static_ipaddr", IP));
		try{
			Integer.parseInt(Mask);
			params.add(new BasicNameValuePair("wan0_static_mask", Mask));
			
		}catch(Exception e){
			params.add(new BasicNameValuePair("wan0_static_mask", Utilities.convertNetmaskToCIDR(Mask)+""));
            
		}
		params.add(new BasicNameValuePair("wan0_static_gateway", DefauleGateway));
		params.add(new BasicNameValuePair("wan0_static_dns1", DNS1));
		params.add(new BasicNameValuePair("wan0_static_dns2", DNS2));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The parameters shadow the static Username and Password fields, so those fields are neither
	 * read nor changed here.
	 */
	public static boolean setWAN_PPPoE(String Username, String Password) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "pppoe"));
		// Fixed PPPoE options: CHAP authentication, always-on (demand 0), 300-second idle time,
		// LCP echo every 20 with 20 failures allowed, and PPP MTU 1492 inside a 1500 WAN MTU.
		params.add(new BasicNameValuePair("wan0_ppp_auth", "chap"));
		params.add(new BasicNameValuePair("wan0_ppp_demand", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_username", Username));
		params.add(new BasicNameValuePair("wan0_ppp_passwd", Password));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same rule table as setWAN_DHCP, but the USB rule is the active connection.
	 */
	public static boolean setWAN_SmartPhone(boolean isAndroid) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cnnt_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "cnnt"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("choose_proto", ""));
		params.add(new BasicNameValuePair("cnnt_rule_num", "3"));
		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));
		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));
		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "1"));
		// The USB protocol is "htc" for Android and "iphone" otherwise.
		params.add(new BasicNameValuePair("cnnt_rule2_proto", isAndroid ? "htc" : "iphone"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Switches the WAN to "wwan" with APN, PIN and dial string from the caller. All other cellular
	 * options are fixed values, and any response counts as success.
	 */
	public static boolean setWAN_3G(String APN, String PIN, String DialNumber) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wan0_proto", "wwan"));
		params.add(new BasicNameValuePair("wanupnp_enable", "1"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wwan0_wwan_brand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_model", "0"));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn_type", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn", APN));
		params.add(new BasicNameValuePair("wan0_wwan_pin", PIN));
		params.add(new BasicNameValuePair("wan0_wwan_auth", "chap"));
		params.add(new BasicNameValuePair("wan0_wwan_username", ""));
		params.add(new BasicNameValuePair("wan0_wwan_dialstr", DialNumber));
		params.add(new BasicNameValuePair("wan0_wwan_mode", "auto"));
		params.add(new BasicNameValuePair("wan0_wwan_demand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_wwan_turbolink", "0"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the saved WISP list, which the exp_wan.asp page holds as a JavaScript array, and
	 * returns it keyed by BSSID.
	 */
	public static HashMap<String, HashMap<String, String>> getSavedWisp() {
		setStrictMode();
		HashMap<String, HashMap<String, String>> items = new HashMap<String, HashMap<String, String>>();
		try {
			HttpPost httpRequest = new HttpPost(WanPath);

			httpRequest.addHeader("Cookie", "auth=" + AuthString);

			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				String responseContent = EntityUtils.toString(httpResponse.getEntity());

				// the saved list is embedded in the page as a JSON array
				int startIndex = responseContent.indexOf("SavedWispData =") + 15;
				// The slice runs from just after the 15-character "SavedWispData =" marker to just
				// after the "}]" of the first "}];", so only the JSON array text is kept.
				int endIndex = responseContent.indexOf("}];") + 2;
				responseContent = responseContent.substring(startIndex, endIndex);

				try {
					JSONArray jArray = new JSONArray(responseContent);

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						String ssid = json_data.getString("SSID");
						String bssid = json_data.getString("BSSID");
						String secMode = json_data.getString("SecMode");
						String enable = json_data.getString("Enable");
						String wiFiWan = json_data.getString("WiFiWan");
						// Entries without a BSSID are dropped because the BSSID is the map key; a
						// repeated BSSID overwrites the earlier entry.
						if (bssid.equals(""))
							continue; // got empty bssid
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("wisp_ssid", ssid);
						item.put("wisp_bssid", bssid);
						item.put("wisp_security_mode", secMode);
						item.put("wisp_enable", enable);
						item.put("wisp_wifi_wan", wiFiWan);
						items.put(bssid, item);
					}

				} catch (JSONException e) {
					// A JSON error keeps the entries added before it.
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Builds the list of nearby networks from a site survey, marks saved ones, and puts the
	 * network matching the device's current target first.
	 */
	public static ArrayList<HashMap<String, Object>> getAllWISP() {
		setStrictMode();
		ArrayList<HashMap<String, Object>> WispList = new ArrayList<HashMap<String, Object>>();

		// Fetched before the survey; when the target cannot be read, the placeholder values from
		// getTargetWireless are compared instead.
		HashMap<String, Object> target = Device.getTargetWireless();
		String targetSSID = target.get("ssid").toString().trim();
		String targetBSSID = target.get("bssid").toString().trim();

		HashMap<String, HashMap<String, String>> savedWisp = getSavedWisp();
		try {

			// The survey is triggered with action "Update", and its reply is a JSON object whose
			// "msg" field holds the encoded list.
			HttpPost httpRequest = new HttpPost(SurveyPath);
			httpRequest.addHeader("Cookie", "auth=" + AuthString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "Update"));
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			{
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = new JSONObject(ResponseContent);
				String WispList_tmp = jsonObject.get("msg").toString();
				if (WispList_tmp.equals(""))
					return WispList;
				// Networks are separated by '|' and fields by '^'. For example
				// "6^Home^aa:bb:cc:dd:ee:ff^psk2^80^11n^above" is channel 6, SSID "Home", BSSID,
				// security, signal 80, mode "11n" and extension channel "above".
				String[] EveryWisp = WispList_tmp.split("\\|");
				for (int i = 0; i < EveryWisp.length; i++) {
					String[] WispItem_tmp = EveryWisp[i].split("\\^");

					String Channel = "", SSID = "", BSSID = "", SecurityMode = "", Signal = "0", WirelessMode = "", Extch = "";
					int j = 0;

					// "6^My^Net^aa:bb:cc:dd:ee:ff^..." gives the SSID "My Net " with a trailing
					// space. Each entry needs a 17-character token after the SSID, or the loop
					// index runs past the array and ArrayIndexOutOfBoundsException leaves the
					// method, because only the listed exceptions are caught.
					Channel = WispItem_tmp[j++];
					// the SSID may contain '^'; collect parts until the 17-char BSSID
					do {
						SSID += WispItem_tmp[j++] + " ";
					} while (WispItem_tmp[j].length() != 17);
					if (j < WispItem_tmp.length)
						BSSID = WispItem_tmp[j++];
					if (j < WispItem_tmp.length)
						SecurityMode = WispItem_tmp[j++];
					if (j < WispItem_tmp.length)
						Signal = WispItem_tmp[j++];
					// An empty signal field becomes "0" so the parseInt calls below see a number.
					if (Signal.equals(""))
						Signal = "0";
					if (j < WispItem_tmp.length)
						WirelessMode = WispItem_tmp[j++];
					// Extch comes from fixed position 6, not from the running index j.
					Extch = WispItem_tmp.length >= 7 ? WispItem_tmp[6] : "";
					HashMap<String, Object> WispItem = new HashMap<String, Object>();
					WispItem.put("wisp_channel", Channel);
					WispItem.put("wisp_ssid", SSID);
					WispItem.put("wisp_bssid", BSSID);
					WispItem.put("wisp_security_mode", SecurityMode);
					WispItem.put("wisp_signal", Signal);
					WispItem.put("wisp_wireless_mode", WirelessMode);
					WispItem.put("wisp_extch", Extch);
					// Signal 76–100 picks wave level 1, 51–75 level 2 and 26–50 level 3.
					// Everything else, including values above 100 or below 26, picks level 4.
					if (Integer.parseInt(Signal) >= 76 && Integer.parseInt(Signal) <= 100)
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel1);
					else if (Integer.parseInt(Signal) >= 51 && Integer.parseInt(Signal) <= 75)
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel2);
					else if (Integer.parseInt(Signal) >= 26 && Integer.parseInt(Signal) <= 50)
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel3);
					else
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel4);

					// A saved entry gets the "saved" status first, and a live status set later for
					// the target row replaces it.
					if (savedWisp.get(BSSID) != null) 
						WispItem.put("wisp_status", SettingActivity.activity.getString(R.string.saved));							
					// Rows whose SSID is blank after trimming are skipped, even when they are
					// saved or match the target.
					if (SSID.trim().equals("")) 
						continue;
					// take exact same SSID/BSSID in the first line
					else if (SSID.trim().equals(targetSSID) && BSSID.trim().equals(targetBSSID)) {
						// The live connection status replaces the row status only when the device
						// is currently connected through WISP.
						HashMap<String, String> hashMap = Device.getInternetConnectionInfo();
						if(hashMap != null && hashMap.get("type").equalsIgnoreCase("wisp"))
						{
							WispItem.put("wisp_status", hashMap.get("status"));							
						}
						// Each match is inserted at index 0, so when several rows match, the last
						// one ends up first.
						WispList.add(0, WispItem);
					} else
						WispList.add(WispItem);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return WispList;
	}

	/**
	 * True only when plug_rule reads "0"; any failure or missing field gives false.
	 */
	public static boolean isWISPPasswordValid() {
		boolean result = false;
		setStrictMode();
		String s = DriveWebURL + "/togo_value.asp";
		try {
			Document doc = Jsoup.connect(s).header("Cookie", "auth=" + AuthString).timeout(TIMEOUT).get();
			result = doc.select("input[name=plug_rule]").first().attr("value").equals("0");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Saves a WISP target from a getAllWISP row. The row must hold wisp_ssid, wisp_bssid,
	 * wisp_channel and wisp_extch, or toString on a missing one throws before any request is sent.
	 */
	public static boolean setWISPNew(HashMap<String, Object> item, String security_mode, String key, String encryptMethod) {
		boolean result = false;
		String ssid = item.get("wisp_ssid").toString().trim();
		String bssid = item.get("wisp_bssid").toString().trim();
		String channel = item.get("wisp_channel").toString().trim();
		String extch = item.get("wisp_extch").toString().trim();

		// An empty key is replaced with the same filler value used for the unused key slots.
		if (key.equals(""))
			key = "AA==";

		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_type", "Apps"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "save"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", ssid));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", bssid));
		params.add(new BasicNameValuePair("wl0_channel", channel));
		params.add(new BasicNameValuePair("wl0_extcha", extch));
		// Key slots 2 to 4 always get the filler, and key index 1 is always selected.
		params.add(new BasicNameValuePair("wl0_apcli0_key2", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key3", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key4", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key_index", "1"));

		params.add(new BasicNameValuePair("wl0_apcli0_secmode", security_mode));
		// "disabled" fills both key fields with filler. "wep" puts the key in key1. Every other
		// mode puts it in wl0_apcli0_key and sends the caller's encryptMethod, while the first two
		// use "tkip".
		if (security_mode.equalsIgnoreCase("disabled")) {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else if (security_mode.equalsIgnoreCase("wep")) {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", key));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", key));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryptMethod));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks the device to forget the given WISP entry; any response counts as success.
	 */
	public static boolean fogetWISP(String ssid, String bssid) {
		boolean result = false;
		setStrictMode();
		HttpPost httpRequest = initRequest();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "forget"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", ssid));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", bssid));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Shows a warning dialog whose OK button only cancels it. The context must be able to host a
	 * dialog, such as an Activity.
	 */
	public static void showWarningConnectTOGOBox(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.cannot_communicate);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.create();
		dialog.show();
	}

	/*
	 * return: false if an error occurred. POSTs the phone's current date.
	 * 
	 * @Params host: ip address port: ip port mac0: device mac
	 */
	public static boolean setDate(String host, String port, String mac0) {
		boolean result = false;
		// Overwrites the shared connection fields, so every later call from any caller targets
		// this host, port and MAC.
		Device.DriveIP = host;
		Device.DriveWebPort = port;
		Device.DriveMacAddr = mac0;

		setStrictMode();
		HttpPost httpRequest = new HttpPost(DatePath);
		httpRequest.addHeader("Cookie", "auth=" + AuthString);
		Date date = new Date();
		DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		// Like setDate(Date), this writes the phone's current time with a zero offset in the
		// twelve-digit layout. Any response counts as success.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC+0"));
		String dateString = formatter.format(date);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", dateString));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
