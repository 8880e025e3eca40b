/*
 * Drives the NAS AirPlay web endpoints to sign in and out, list AirPlay devices, and send a
 * playlist and playback commands to a chosen device. Every call builds its URL from the session
 * scheme, host and QWeb or QWeb SSL port, and adds the AirPlay sid when one is set. It sends the
 * URL through HttpRequestHelper and reads an integer status from the JSON reply. Sign-in counts
 * status 1 as success, while the api.php commands count 0 as success. previous and next first
 * reload the device playlist into static shared state, then fetch the current item and jump to its
 * neighbour.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.common.parser.JsonParser;
import com.zendavel.common.util.PasswordEncode;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.common.DeviceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirplayController {
	/**
	 * Device type tag given to every DeviceContext built from the device list.
	 */
	public final static String DEVICE_TYPE_AIRPLAY = "Airplay";
	private static final String TAG = "AirplayController - ";
	/**
	 * The 62 characters from which randomString draws playlist item ids.
	 */
	private static final String mAlphabets = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random mRandom = new Random();
	/**
	 * Last playlist fetched by updatePlaylistInfo, one map of string fields per item in server
	 * order; being static, it is shared by all callers and devices.
	 */
	private static ArrayList<HashMap<String, String>> mPlaylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Maps each playlist item id to its index in the last fetched playlist, and also holds the key
	 * pl_md5 with the playlist hash; getPlaylistStatus clears and refills it, and previous and
	 * next read it to find the current item.
	 */
	private static HashMap<String, Object> mPlaylistItemIDMap = new HashMap<String, Object>();

	private static final int STATUS_SUCCESS = 0;
	private static final int DEFAULT_SLIDESHOW_FREEZETIME = 6;
	private static final int DEFAULT_SHOW_ONE_FREEZETIME = 999;

	public final static Session login(Session session) {
		// Returns a new Session built from the given one; its sid is cleared here and set only
		// when sign-in reports status 1, so an empty sid on the result marks a failed or errored
		// sign-in.
		Session airplaySession = new Session(session);
		airplaySession.setSid("");

		try
		{
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			// The https scheme selects the SSL port, and any other scheme string uses the plain
			// QWeb port; every method here repeats this choice.
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = session.getSSL() + session.getServerHost() + QWebPort
					+ "/airplay/signin.php";
			baseUrl += "?cmd=sign_in";
			baseUrl += "&uid=" + session.getUsername();

			// Only the password is encoded, with ezEncode; the uid is appended as given.
			String destUrl = baseUrl + "&pwd=" + PasswordEncode.ezEncode(session.getPassword());
			// the password part is left out of the log
			DebugLog.log("destUrl: " + baseUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);

			// A reply without the text status is never parsed, so the returned session keeps its
			// empty sid.
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);
				int status = jsonobj.getInt("status");
				if (status == 1) { // success
					String sid = jsonobj.getString("sid");
					airplaySession.setSid(sid);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return airplaySession;
	}

	public final static boolean logout(Session session) {
		try
		{
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = session.getSSL() + session.getServerHost() + QWebPort
					+ "/airplay/signin.php";
			baseUrl += "?cmd=sign_out";
			baseUrl += "&sid=" + session.getSid();

			String destUrl = baseUrl;
			DebugLog.log("destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);
			// Returns true only for status 1; a reply without status, any other status or an
			// exception gives false.
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);
				int status = jsonobj.getInt("status");

				if (status != 1) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	public final static ArrayList<DeviceContext> getDeviceList(Session session)
	{
		ArrayList<DeviceContext> deviceList = new ArrayList<DeviceContext>();
		try
		{
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = session.getSSL() + session.getServerHost() + QWebPort
					+ "/airplay/api.php";
			baseUrl += "?cmd=list";

			String destUrl = baseUrl;
			// The sid is appended only when sign-in produced one, so the request also goes out
			// without it.
			if (session.getSid().length() > 0) {
				destUrl += "&sid=" + session.getSid();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);
			// A reply lacking status gives null, and a nonzero status gives an empty list; if
			// parsing fails partway, the devices already added are still returned.
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);
				int status = jsonobj.getInt("status");
				if (status == 0) {
					JsonParser parser = new JsonParser(resStr, "devices");
					int jsonLength = parser.getJsonArrayLength("devices");
					for (int i = 0; i < jsonLength; i++) {
						String deviceId = parser.getTagValueByIndex("device_id", i);
						String deviceName = parser.getTagValueByIndex("device_name", i);
						String macAddress = parser.getTagValueByIndex("mac", i);
						String protoverses = parser.getTagValueByIndex("protovers", i);
						String model = parser.getTagValueByIndex("model", i);
						DeviceContext device = new DeviceContext(deviceId,
								deviceName, macAddress, protoverses, model,
								DEVICE_TYPE_AIRPLAY);
						deviceList.add(device);
					}
				}
			} else {
				deviceList = null;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return deviceList;
	}

	public final static String play(Session session, String deviceId,
			ArrayList<FileItem> selectedItemArrayList) {
		String pl_md5 = "";
		try {
			// An empty selection sends nothing and returns the empty pl_md5.
			if (selectedItemArrayList.size() > 0) {
				// This first random id is also sent as play_item, so the device starts at the
				// first selected item; each later item gets a fresh 8-character id at the end of
				// the loop.
				String item_id = randomString(8);
				String baseUrl = "";
				String QWebPort = ":" + session.getQWebPort();
				if (session.getSSL().equals("https://")) {
					QWebPort = ":" + session.getQWebSSLPort();
				}
				baseUrl = String.format(
						"%s%s%s/airplay/api.php?cmd=playlist&d=%s&keep_playing=1&play_item=%s",
						session.getSSL(), session.getServerHost(), QWebPort,
						deviceId, item_id);

				String destUrl = baseUrl;
				if (session.getSid().length() > 0) {
					destUrl += "&sid=" + session.getSid();
				}

				JSONArray playlistArray = new JSONArray();
				// Each item's dur is 6 in a multi-item list and 999 for a single item; for
				// example, one photo gets 999, while three photos each get 6.
				int freezeTime = 6;
				if (selectedItemArrayList.size() == 1)
				{
					freezeTime = 999;
				}
				for (FileItem fileItem : selectedItemArrayList) {
					JSONObject jobj = new JSONObject();
					JSONObject meta = new JSONObject();
					jobj.put("id", item_id);
					// Photos are sent as type photo, and every other file type as play.
					if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
						jobj.put("type", "photo");
					} else {
						jobj.put("type", "play");
					}
					meta.put("name", fileItem.getName());
					meta.put("ext", fileItem.getExtention());
					jobj.put("dur", freezeTime);
					jobj.put("meta", meta);
					String airplayPath = fileItem.getAirplayPath();
					// Switches the AirPlay path from its download function to get_viewer, as
					// process() does for the streaming path.
					airplayPath = airplayPath.replace("=download",
							"=get_viewer");
					jobj.put("url", airplayPath);
					DebugLog.log("URL: " + fileItem.getPath());
					playlistArray.put(jobj);

					item_id = randomString(8);
				}

				String jsonStr = playlistArray.toString();

				DebugLog.log("destUrl: " + destUrl);
				DebugLog.log("postData: " + jsonStr);

				// The playlist goes as the JSON array body of a POST. On status 0 the returned
				// pl_md5 identifies this playlist, and any other outcome returns the empty string.
				String resStr = HttpRequestHelper.post(destUrl, session, false, jsonStr);
				DebugLog.log("response: " + resStr);
				if (resStr.contains("status")) {
					JSONObject jsonobj = new JSONObject(resStr);
					int status = jsonobj.getInt("status");
					if (status != 0) {
						return pl_md5;
					} else {
						pl_md5 = jsonobj.getString("pl_md5");
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return pl_md5;
	}

	public final static boolean pause(Session session, String deviceId) {
		try {
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = String.format(
					"%s%s%s/airplay/api.php?cmd=pause&d=%s", session.getSSL(),
					session.getServerHost(), QWebPort, deviceId);

			String destUrl = baseUrl;
			if (session.getSid().length() > 0) {
				destUrl += "&sid=" + session.getSid();
			}
			DebugLog.log(TAG + "destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log(TAG + "response: " + resStr);
			// Returns true only for status 0; any other status, a reply without status or an
			// exception gives false.
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);
				int status = jsonobj.getInt("status");
				if (status != 0) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	public final static boolean stop(Session session, String deviceId) {
		try {
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = String.format(
					"%s%s%s/airplay/api.php?cmd=stop&d=%s", session.getSSL(),
					session.getServerHost(), QWebPort, deviceId);

			String destUrl = baseUrl;
			if (session.getSid().length() > 0) {
				destUrl += "&sid=" + session.getSid();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);
			// Same status rule as pause: true only for status 0.
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);
				int status = jsonobj.getInt("status");
				if (status != 0) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	public final static boolean previous(Session session, String deviceId) {
		try {
			// Order matters here: the reload refills mPlaylist and the id-to-index map before the
			// current item id is looked up in them.
			updatePlaylistInfo(session, deviceId);
			HashMap<String, Object> returnMap = getCurrentItemStatus(session, deviceId);
			// The pl_md5 from the status reply is passed to playlist_goto along with the target
			// item id.
			String pl_md5 = (String) returnMap.get("pl_md5");

			if (mPlaylist.size() > 0) {
				String currentItemId = (String) returnMap.get("current_item");
				// Turns the device's current item id into its position in the freshly fetched
				// playlist.
				int currentItemIndex = (Integer) mPlaylistItemIDMap.get(currentItemId);
				// Already on the first item, so nothing is sent and false is returned.
				if (currentItemIndex == 0) {
					return false;
				}
				// Example: a current item at index 2 jumps to the item at index 1.
				HashMap<String, String> item = mPlaylist.get(currentItemIndex - 1);
				String itemId = item.get("id");
				String baseUrl = "";
				String QWebPort = ":" + session.getQWebPort();
				if (session.getSSL().equals("https://")) {
					QWebPort = ":" + session.getQWebSSLPort();
				}
				baseUrl = String.format(
						"%s%s%s/airplay/api.php?cmd=playlist_goto&d=%s&id=%s&pl_md5=%s",
						session.getSSL(), session.getServerHost(), QWebPort,
						deviceId, itemId, pl_md5);

				String destUrl = baseUrl;
				if (session.getSid().length() > 0) {
					destUrl += "&sid=" + session.getSid();
				}
				DebugLog.log("destUrl: " + destUrl);
				String resStr = HttpRequestHelper.get(destUrl, session, false);
				DebugLog.log("response: " + resStr);
				if (resStr.contains("status")) {
					JSONObject jsonobj = new JSONObject(resStr);
					int status = jsonobj.getInt("status");
					if (status != 0) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	public final static boolean next(Session session, String deviceId) {
		try {
			updatePlaylistInfo(session, deviceId);
			HashMap<String, Object> returnMap = getCurrentItemStatus(session, deviceId);
			String pl_md5 = (String) returnMap.get("pl_md5");

			if (mPlaylist.size() > 0) {
				String currentItemId = (String) returnMap.get("current_item");
				int currentItemIndex = (Integer) mPlaylistItemIDMap.get(currentItemId);
				// On the last item nothing is sent and false is returned; with 3 items that is
				// index 2, which equals size - 1.
				if (currentItemIndex == mPlaylist.size() - 1) {
					return false;
				}
				// Example: a current item at index 0 of 3 jumps to index 1.
				HashMap<String, String> item = mPlaylist.get(currentItemIndex + 1);
				String itemId = item.get("id");
				String baseUrl = "";
				String QWebPort = ":" + session.getQWebPort();
				if (session.getSSL().equals("https://")) {
					QWebPort = ":" + session.getQWebSSLPort();
				}
				baseUrl = String.format(
						"%s%s%s/airplay/api.php?cmd=playlist_goto&d=%s&id=%s&pl_md5=%s",
						session.getSSL(), session.getServerHost(), QWebPort,
						deviceId, itemId, pl_md5);

				String destUrl = baseUrl;
				if (session.getSid().length() > 0) {
					destUrl += "&sid=" + session.getSid();
				}
				DebugLog.log("destUrl: " + destUrl);
				String resStr = HttpRequestHelper.get(destUrl, session, false);
				DebugLog.log("response: " + resStr);
				if (resStr.contains("status")) {
					JSONObject jsonobj = new JSONObject(resStr);
					int status = jsonobj.getInt("status");
					if (status != 0) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/**
	 * Builds a string of the given length from uniformly drawn mAlphabets characters; length 8
	 * gives 62^8 possible ids.
	 */
	private static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
		    sb.append(mAlphabets.charAt(mRandom.nextInt(mAlphabets.length())));
		}
		return sb.toString();
	}

	/**
	 * Replaces mPlaylist with the playlist_info list from getPlaylistStatus; that same call also
	 * refills the id-to-index map.
	 */
	private static void updatePlaylistInfo(Session session, String deviceId) {
        HashMap<String, Object> returnMap = getPlaylistStatus(session, deviceId);
        ArrayList<HashMap<String, String>> arrayPlaylistInfo = (ArrayList<HashMap<String, String>>) returnMap.get("playlist_info");
        mPlaylist.clear();
        mPlaylist.addAll(arrayPlaylistInfo);
	}

	/**
	 * Fetches the device's playlist_status and returns status, message, pl_md5, current_item and
	 * playlist_info, a list of per-item string maps. It returns null when the reply lacks status
	 * or any step throws, for example on a missing items array.
	 */
	private static HashMap<String, Object> getPlaylistStatus(Session session, String deviceId) {
		HashMap<String, Object> returnMap = null;
		try {
			returnMap = new HashMap<String, Object>();
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = String.format(
					"%s%s%s/airplay/api.php?cmd=playlist_status&d=%s", session.getSSL(),
					session.getServerHost(), QWebPort, deviceId);

			String destUrl = baseUrl;
			if (session.getSid().length() > 0) {
				destUrl += "&sid=" + session.getSid();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);
			// Cleared before parsing, so ids from an earlier playlist never resolve; if the reply
			// has no status, the map stays empty.
			mPlaylistItemIDMap.clear();
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);

				returnMap.put("status", jsonobj.getInt("status"));
				returnMap.put("message", jsonParser(jsonobj, "message"));

				String plMd5 = jsonParser(jsonobj, "pl_md5");
				returnMap.put("pl_md5", plMd5);
				mPlaylistItemIDMap.put("pl_md5", plMd5);

				JSONArray playlist_item_array = jsonobj.getJSONArray("items");
				ArrayList<HashMap<String, String>> playlist_item_list = new ArrayList<HashMap<String, String>>();

				if (playlist_item_array != null && playlist_item_array.length() > 0) {
					for (int i = 0; i < playlist_item_array.length(); i++) {
						HashMap<String, String> playlist_item_map = new HashMap<String, String>();
						// Fields are read with jsonParser, so a missing field becomes an empty
						// string; the index i is recorded for each id, and a repeated id keeps the
						// later index.
						String id = jsonParser(playlist_item_array.getJSONObject(i), "id");
						playlist_item_map.put("id", id);
						playlist_item_map.put("type", jsonParser(playlist_item_array.getJSONObject(i), "type"));
						playlist_item_map.put("url", jsonParser(playlist_item_array.getJSONObject(i), "url"));
						playlist_item_map.put("name", jsonParser(playlist_item_array.getJSONObject(i), "name"));
						playlist_item_map.put("ext", jsonParser(playlist_item_array.getJSONObject(i), "ext"));
						playlist_item_map.put("pid", jsonParser(playlist_item_array.getJSONObject(i), "pid"));
						playlist_item_map.put("a", jsonParser(playlist_item_array.getJSONObject(i), "a"));
						playlist_item_map.put("dur", jsonParser(playlist_item_array.getJSONObject(i), "dur"));
						playlist_item_map.put("transition", jsonParser(playlist_item_array.getJSONObject(i), "transition"));
						playlist_item_list.add(playlist_item_map);
						mPlaylistItemIDMap.put(id, i);
					}
				}
				returnMap.put("current_item", jsonParser(jsonobj, "current_item"));
				returnMap.put("playlist_info", playlist_item_list);

			} else {
				returnMap = null;
			}
		} catch (Exception e) {
			DebugLog.log(e);
			returnMap = null;
		}
		return returnMap;
	}

	/**
	 * Fetches cmd=status for the device and returns its status plus the string fields message,
	 * playitem_id, duration, position, current_item and pl_md5. It returns null when the reply
	 * lacks status or parsing throws.
	 */
	private static HashMap<String, Object> getCurrentItemStatus(Session session, String deviceId) {
		HashMap<String, Object> returnMap = null;
		try {
			returnMap = new HashMap<String, Object>();
			String baseUrl = "";
			String QWebPort = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				QWebPort = ":" + session.getQWebSSLPort();
			}
			baseUrl = String.format(
					"%s%s%s/airplay/api.php?cmd=status&d=%s", session.getSSL(),
					session.getServerHost(), QWebPort, deviceId);

			String destUrl = baseUrl;
			if (session.getSid().length() > 0) {
				destUrl += "&sid=" + session.getSid();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resStr = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + resStr);
			if (resStr.contains("status")) {
				JSONObject jsonobj = new JSONObject(resStr);

				returnMap.put("status", jsonobj.getInt("status"));
				returnMap.put("message", jsonParser(jsonobj, "message"));
				returnMap.put("playitem_id", jsonParser(jsonobj, "playitem_id"));
				returnMap.put("duration", jsonParser(jsonobj, "duration"));
				returnMap.put("position", jsonParser(jsonobj, "position"));
				returnMap.put("current_item", jsonParser(jsonobj, "current_item"));
				returnMap.put("pl_md5", jsonParser(jsonobj, "pl_md5"));
			} else {
				returnMap = null;
			}
		} catch (Exception e) {
			DebugLog.log(e);
			returnMap = null;
		}
		return returnMap;
	}

	/**
	 * Reads a tag as a string and returns the empty string when the tag is absent or getString
	 * throws, so callers never receive null from it.
	 */
	private static String jsonParser(JSONObject jsonobj, String tag) {
		String return_value = "";
		try {
			if (jsonobj.has(tag)) {
				return_value = jsonobj.getString(tag);
			}
		} catch (JSONException e) {
			DebugLog.log(e);
		}
		return return_value;
	}

}
