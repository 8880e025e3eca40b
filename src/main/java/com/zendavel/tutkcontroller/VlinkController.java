/*
 * Each lookup is one blocking HTTP GET through query(), which turns the answer into a map from key
 * to a list of values; queryValue picks the first value of one key. The fetch methods store a
 * lookup's result in fields read back through the getters. A fetch must succeed before its getters
 * mean anything, and a failed fetch returns false and leaves the old values. TutkTunnelWrapper
 * calls queryValue statically, with no instance.
 */
package com.zendavel.tutkcontroller;

import android.content.Context;

import com.zendavel.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up a NAS on the CloudLink (vlink) service by its cloud host name: its vlink id (what
 * TutkTunnelWrapper connects to), its device id and the device's service ports and LAN IPs.
 *
 * The service's address is a setting: the system property "vlink.service.url" (for example
 * "http://127.0.0.3:8100"), or "vlink.alpha.service.url" when useAlphaSite() is true. Without it
 * every lookup fails. The service answers plain HTTP GETs with "key=value" lines:
 *   /vlink?name=<cloud host name>   vlink_id=<id>
 *   /device?name=<cloud host name>  device_id=<id>
 *   /ports?device_id=<id>           http_internal, http_external, https_internal, https_external
 *                                   (ports, absent = none) and lan_ip=<ip> (one line per IP)
 *   /peer?vlink_id=<id>             host=<address the device is reached at> (TutkTunnelWrapper)
 * Any status other than 200 is a failed lookup.
 */
public class VlinkController {
    public static final String SERVICE_URL_PROPERTY       = "vlink.service.url";
    public static final String ALPHA_SERVICE_URL_PROPERTY = "vlink.alpha.service.url";
    public static final String USE_ALPHA_SITE_PROPERTY    = "vlink.use.alpha";

    /**
     * In milliseconds. Connecting and reading each get this limit separately.
     */
    private static final int   TIMEOUT_MS                 = 10000;

    /**
     * These stay at "" and 0 until the matching fetch succeeds, and the getters return these
     * defaults until then.
     */
    private String                  mVlinkId                  = "";
    private String                  mDeviceId                 = "";
    private int                     mHttpInternalServicePort  = 0;
    private int                     mHttpExternalServicePort  = 0;
    private int                     mHttpsInternalServicePort = 0;
    private int                     mHttpsExternalServicePort = 0;
    private HashMap<String, String> mLanIPs                   = new HashMap<String, String>();

    /**
     * The context is not used or kept.
     */
    public VlinkController(Context context) {
    }

    /**
     * True when the app uses the CloudLink test (alpha) site instead of the public one.
     */
    public static boolean useAlphaSite() {
        // Boolean.getBoolean is true only when the property holds "true", in any case. It is read
        // on every query, so changing it switches site for the next lookup.
        return Boolean.getBoolean(USE_ALPHA_SITE_PROPERTY);
    }

    public boolean fetchVlinkInfo(String vlinkHostName) {
        // Example: the answer line "vlink_id=abc" stores "abc". An answer without that key fails
        // the same way as a failed request.
        String vlinkId = queryValue("vlink", "name", vlinkHostName, "vlink_id");
        if (vlinkId == null) {
            return false;
        }
        mVlinkId = vlinkId;
        return true;
    }

    public boolean fetchDeviceId(String vlinkHostName) {
        // This works like fetchVlinkInfo, against the device path and its key.
        String deviceId = queryValue("device", "name", vlinkHostName, "device_id");
        if (deviceId == null) {
            return false;
        }
        mDeviceId = deviceId;
        return true;
    }

    /**
     * A port the service does not give is 0 (none).
     */
    public boolean fetchServicePorts(String deviceId) {
        HashMap<String, ArrayList<String>> answer = query("ports", "device_id", deviceId);
        if (answer == null) {
            return false;
        }
        try {
            // These four run in order and each stores its port at once. A bad value such as
            // "http_external=x" returns false with http_internal already changed, while the later
            // ports and mLanIPs stay as they were.
            mHttpInternalServicePort = port(answer, "http_internal");
            mHttpExternalServicePort = port(answer, "http_external");
            mHttpsInternalServicePort = port(answer, "https_internal");
            mHttpsExternalServicePort = port(answer, "https_external");
        } catch (NumberFormatException e) {
            DebugLog.log(e);
            return false;
        }
        // A fresh map replaces the old one, so IPs from an earlier answer do not linger, and a
        // repeated IP becomes a single entry.
        HashMap<String, String> lanIPs = new HashMap<String, String>();
        if (answer.containsKey("lan_ip")) {
            for (String ip : answer.get("lan_ip")) {
                lanIPs.put(ip, ip);
            }
        }
        mLanIPs = lanIPs;
        return true;
    }

    public String getVlinkId() {
        return mVlinkId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getHttpInternalServicePort() {
        return mHttpInternalServicePort;
    }

    public int getHttpExternalServicePort() {
        return mHttpExternalServicePort;
    }

    public int getHttpsInternalServicePort() {
        return mHttpsInternalServicePort;
    }

    public int getHttpsExternalServicePort() {
        return mHttpsExternalServicePort;
    }

    /**
     * The device's LAN IPs, each mapped to itself (the form of Server.setLocalIP).
     */
    public HashMap<String, String> getLanIPs() {
        // Returns the field itself, so a caller's changes show in later calls until the next
        // successful fetchServicePorts.
        return mLanIPs;
    }

    private static int port(HashMap<String, ArrayList<String>> answer, String key) {
        // Only the first value counts when a key repeats. "https_internal=443" gives 443, while an
        // empty value makes parseInt throw NumberFormatException.
        return answer.containsKey(key) ? Integer.parseInt(answer.get(key).get(0)) : 0;
    }

    /**
     * The first value of key in the answer of a lookup, or null when the lookup fails.
     */
    static String queryValue(String path, String param, String value, String key) {
        HashMap<String, ArrayList<String>> answer = query(path, param, value);
        // Package-visible for TutkTunnelWrapper's peer lookup.
        return (answer == null || !answer.containsKey(key)) ? null : answer.get(key).get(0);
    }

    /**
     * GETs <service>/<path>?<param>=<value> and returns its "key=value" lines (a key may repeat),
     * or null when there is no service address, the request fails or the status is not 200.
     */
    static HashMap<String, ArrayList<String>> query(String path, String param, String value) {
        // The site is chosen on each call. An unset property gives "", and the lookup fails below.
        String service = System.getProperty(useAlphaSite() ? ALPHA_SERVICE_URL_PROPERTY : SERVICE_URL_PROPERTY, "");
        // A null value fails here, before URLEncoder.encode is reached.
        if (service.length() == 0 || value == null) {
            DebugLog.log("VlinkController: no CloudLink service address set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // A trailing slash on the service address is kept, not doubled. Example: service S,
            // path "vlink", param "name" and value "my nas" give S/vlink?name=my+nas, since
            // URLEncoder turns a space into '+'. Only the value is encoded; path and param are
            // used as given.
            String url = (service.endsWith("/") ? service : service + "/") + path + "?" + param + "=" + URLEncoder.encode(value, "UTF-8");
            // An address whose scheme is not HTTP fails this cast, and the catch below then
            // returns null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.log("VlinkController: " + url + " answered " + connection.getResponseCode());
                return null;
            }
            HashMap<String, ArrayList<String>> answer = new HashMap<String, ArrayList<String>>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines with no '=' or starting with one are skipped. The value is everything
                    // after the first '=', so "a=b=c" gives key "a" with value "b=c".
                    int eq = line.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim();
                    if (!answer.containsKey(key)) {
                        answer.put(key, new ArrayList<String>());
                    }
                    // Repeated keys keep their order, as with lan_ip, where each line adds one IP.
                    answer.get(key).add(line.substring(eq + 1).trim());
                }
            } finally {
                reader.close();
            }
            return answer;
        } catch (Exception e) {
            // Any failure (bad address, timeout or read error) is logged and becomes null.
            DebugLog.log(e);
            return null;
        } finally {
            // Disconnect runs on every path, the non-200 return above included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
