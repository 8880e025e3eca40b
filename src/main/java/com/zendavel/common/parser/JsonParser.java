/*
 * Parses a JSON answer once in the constructor and keeps both the root and one chosen array, so
 * later reads cost no further parsing. A parse failure is logged and leaves both null; every
 * reader then returns 0 or "" instead of throwing.
 */
package com.zendavel.common.parser;

import com.zendavel.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the objects of one array of a JSON answer, e.g. {"devices":[{"device_id":"1"},...]}
 * with arrayKey "devices".
 */
public class JsonParser {
	private JSONObject mRoot = null;
	private JSONArray mArray = null;

	public JsonParser(String json, String arrayKey) {
		try {
			mRoot = new JSONObject(json);
			mArray = mRoot.optJSONArray(arrayKey);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	// Length of the array under key in the answer, 0 when there is none.
	public int getJsonArrayLength(String key) {
		// Looks up key afresh on the root, so it can measure any top-level array, not only the one
		// named in the constructor.
		JSONArray array = (mRoot != null) ? mRoot.optJSONArray(key) : null;
		return array != null ? array.length() : 0;
	}

	// Value of tag in the index-th object of the array, "" when absent.
	public String getTagValueByIndex(String tag, int index) {
		if (mArray == null)
			return "";
		// An index out of range or an item that is not an object gives null here, and so "".
		JSONObject item = mArray.optJSONObject(index);
		return item != null ? item.optString(tag, "") : "";
	}
}
