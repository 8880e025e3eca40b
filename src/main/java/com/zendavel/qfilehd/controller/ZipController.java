/*
 * Builds form-encoded POST requests to the server's file manager CGI endpoint to start, poll and
 * cancel archive compression and extraction tasks for a logged-in session. Each option wrapper
 * class pairs an enum with a description, and each enum's toString yields the exact value written
 * into the request body. compress and extract start a task and return a NasDaemonTaskState filled
 * from the response, while the status and cancel methods identify the task by a pid string.
 * Exceptions are logged and swallowed, so callers receive an unfilled state object or FAILURE
 * instead of an exception.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.common.util.EncodeStringHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZipController {

	// compression options
	public static class CompressFormat extends EnumContextBase {

		/**
		 * Wrapped format whose toString becomes the type parameter in compress; setValue accepts
		 * null, in which case compress falls back to "zip".
		 */
		private EnumCompressFormat mEnumValue;

		public CompressFormat(EnumCompressFormat value, String desc) {
			super(desc);
			this.mEnumValue = value;
		}

		public EnumCompressFormat getValue() {
			return this.mEnumValue;
		}

		public void setValue(EnumCompressFormat value) {
			this.mEnumValue = value;
		}
	}
	
	/**
	 * Wraps a level whose wire value is sent as the level parameter; a null wrapper or a null
	 * value makes compress send "normal".
	 */
	public static class CompressLevel extends EnumContextBase {
		private EnumCompressLevel mEnumValue;

		public CompressLevel(EnumCompressLevel value, String desc) {
			super(desc);
			this.mEnumValue = value;
		}

		public EnumCompressLevel getValue() {
			return this.mEnumValue;
		}

		public void setValue(EnumCompressLevel value) {
			this.mEnumValue = value;
		}
	}

	/**
	 * Wraps an update mode sent as the mode parameter of compress; null falls back to "1".
	 */
	public static class CompressUpdateMode extends EnumContextBase {
		private EnumCompressUpdateMode mEnumValue;

		public CompressUpdateMode(EnumCompressUpdateMode value, String desc) {
			super(desc);
			this.mEnumValue = value;
		}

		public EnumCompressUpdateMode getValue() {
			return this.mEnumValue;
		}

		public void setValue(EnumCompressUpdateMode value) {
			this.mEnumValue = value;
		}
	}
	
	/**
	 * Wraps the extraction mode; extract writes its value straight into the request and compares
	 * it with MODE_PART to decide whether part_file entries are added.
	 */
	public static class ExtractMode extends EnumContextBase {
		private EnumExtractMode mEnumValue;

		public ExtractMode(EnumExtractMode value, String desc) {
			super(desc);
			this.mEnumValue = value;
		}

		public EnumExtractMode getValue() {
			return this.mEnumValue;
		}

		public void setValue(EnumExtractMode value) {
			this.mEnumValue = value;
		}
	}

	/**
	 * Wraps the path mode sent as path_mode by extract; a null wrapper makes extract send "full".
	 */
	public static class ExtractPathMode extends EnumContextBase {
		private EnumExtractPathMode mEnumValue;

		public ExtractPathMode(EnumExtractPathMode value, String desc) {
			super(desc);
			this.mEnumValue = value;
		}

		public EnumExtractPathMode getValue() {
			return this.mEnumValue;
		}

		public void setValue(EnumExtractPathMode value) {
			this.mEnumValue = value;
		}
	}
	
	/**
	 * Shared description holder; toString returns the description, so a wrapper prints as its
	 * description rather than as its enum's wire value.
	 */
	private static class EnumContextBase {
		protected String mDescription = "";

		public EnumContextBase(String desc) {
			mDescription = desc;
		}

		public String getDescription() {
			return this.mDescription;
		}

		public void setDescription(String desc) {
			this.mDescription = desc;
		}

		public String toString() {
			return this.mDescription;
		}
	}
	
	/**
	 * Each constant's toString is the literal sent as the level parameter, for example LEVEL_FAST
	 * sends "fast".
	 */
	public enum EnumCompressLevel {
		LEVEL_NORMAL("normal"),
		LEVEL_LARGE("large"),
		LEVEL_FAST("fast");
		
		/**
		 * The initializer is always overwritten, because every constant passes its own string to
		 * the constructor; the same holds for the other enums below.
		 */
		private String mData = "normal";

		EnumCompressLevel(String data) {
			this.mData = data;
		}

		public String toString() {
			return this.mData;
		}
	}

	/**
	 * Update modes are sent as the numeric strings "1" to "4", not as their constant names.
	 */
	public enum EnumCompressUpdateMode {
		MODE_ADD_OVERWRITE("1"),
		MODE_ADD_UPDATE("2"),
		MODE_UPDATE_EXISTING("3"),
		MODE_SYNCHRONIZED("4");	
		
		private String mData = "1";

		EnumCompressUpdateMode(String data) {
			this.mData = data;
		}

		public String toString() {
			return this.mData;
		}
	}
	
	/**
	 * toString gives the archive type sent as the type parameter: "7z" or "zip".
	 */
	public enum EnumCompressFormat {
		FORMAT_7Z("7z"), 
		FORMAT_ZIP("zip");

		private String mData = "zip";

		EnumCompressFormat(String data) {
			this.mData = data;
		}

		public String toString() {
			return this.mData;
		}
	}

	
	/**
	 * Path mode values sent as path_mode by extract.
	 */
	public enum EnumExtractPathMode {
		PATHMODE_FULL("full"), 
		PATHMODE_NONE("none");
		
		private String mData = "full";
		
		private EnumExtractPathMode(String data) {
			this.mData = data;
		}

		public String toString() {
			return this.mData;
		}
	}
	
	/**
	 * Extraction mode values sent as the mode parameter of extract.
	 */
	public enum EnumExtractMode{
		MODE_ALL("extract_all"),
		MODE_PART("extract_part");
		
		private String mData = "extract_all";
		
		private EnumExtractMode(String data) {
			this.mData = data;
		}

		public String toString() {
			return this.mData;
		}
	}
	
	
	/**
	 * Status codes: the cancel methods return either the server's integer status or FAILURE, and
	 * the remaining constants name other server status values that callers can compare against.
	 */
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;
	public static final int PERMISSION_DENIED = 4;
	public static final int PROCESSING = 6;
	public static final int REQUIRE_PASSWORD = 17;

	/**
	 * Starts a compression task. The body carries path, compress_name, an optional pwd, then
	 * level, type and mode, each with a default, then one compress_file per item and a total.
	 * Example: items ["a.txt","b"] append "&compress_file=a.txt&compress_file=b&total=2".
	 */
	public static NasDaemonTaskState compress(Session session,
			String absPath, 
			ArrayList<String> itemList,
			String compressedItemName, 
			String password,
			CompressLevel level,
			CompressFormat format, 
			CompressUpdateMode updateMode) {

		// Created before the try so that a state object is returned even when building or sending
		// the request fails.
		NasDaemonTaskState result = new NasDaemonTaskState();

		try {
			String encodedAbsPath = EncodeStringHelper.urlEncode(absPath);
			String encodedCompressName = EncodeStringHelper.urlEncode(compressedItemName);

			// The pieces are concatenated with no separators, so any scheme and colon must already
			// be part of the values the session returns.
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String postData = "func=compress&sid=" + session.getSid() + "&path=" + encodedAbsPath
					+ "&compress_name=" + encodedCompressName;

			// A null or empty password leaves pwd out of the request entirely.
			if (password != null && password.length() > 0) {
				String encodedPwd = EncodeStringHelper.urlEncode(password);
				postData += "&pwd=" + encodedPwd;
			}
			
			// Defaults match the wire values of LEVEL_NORMAL, FORMAT_ZIP and MODE_ADD_OVERWRITE.
			String levelValue = "normal";
			String typeValue = "zip";
			String updateModeValue = "1";
			
			if (level != null && level.getValue() != null) {
				levelValue = level.getValue().toString();
			}
			
			if (format != null && format.getValue() != null) {
				typeValue = format.getValue().toString();
			}
			
			if(updateMode != null && updateMode.getValue() != null){
				updateModeValue = updateMode.getValue().toString();
			}
			
			postData += "&level=" + levelValue
					 + "&type=" + typeValue
					 + "&mode=" + updateModeValue;
			
			// A null list sends neither compress_file nor total; an empty list sends only
			// "&total=0".
			if (itemList != null) {
				for (String itemName : itemList) {
					String encodedItemName = EncodeStringHelper.urlEncode(itemName);
					postData += "&compress_file=" + encodedItemName;
				}
				postData += "&total=" + itemList.size();
			}

			DebugLog.log("destUrl: " + destUrl);
			// session id and password are masked in the log
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			// On a null response the result stays as constructed, with nothing parsed into it.
			if (response != null) {
				DebugLog.log("response: " + response);
				result.parse(response);
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}

		return result;
	}

	/**
	 * Polls a compression task by pid and parses the reply into a fresh state object, following
	 * the same logging and error handling as compress.
	 */
	public static NasDaemonTaskState getCompressStatus(Session session, String pid) {

		NasDaemonTaskState result = new NasDaemonTaskState();

		try {

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";

			String postData = "func=get_compress_status&sid=" + session.getSid() + "&pid=" + pid;

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			if (response != null) {
				DebugLog.log("response: " + response);
				result.parse(response);
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}

		return result;
	}

	/**
	 * Returns the integer "status" field of the JSON reply, or FAILURE on a null or empty reply,
	 * on a reply without the text "status", or on any exception.
	 */
	public static int cancelCompressTask(Session session, String pid) {

		try {

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";

			String postData = "func=cancel_compress&pid=" + pid + "&sid=" + session.getSid();

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			if (response != null) {
				DebugLog.log("response: " + response);
				// An empty reply is skipped here, because constructing a JSONObject from an empty
				// string would throw.
				if (response.length() > 0) {
					JSONObject jsonObject = new JSONObject(response);
					// This check looks at the raw text, so if "status" appears only inside some
					// other value, getInt throws and the catch leads to FAILURE.
					if (response.contains("status")) {
						return jsonObject.getInt("status");
					}
				}
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}
		DebugLog.log("failed! shit!");
		return FAILURE;
	}
	
	/**
	 * Starts an extraction task into destPath, with overwrite sent as "1" or "0" and the code page
	 * fixed at UTF-8. mode and pathMode fall back to extract_all and full when null.
	 */
	public static NasDaemonTaskState extract(Session session,String itemFullPathName,String destPath, String password, boolean directlyOverwrite, ExtractMode mode,ExtractPathMode pathMode
			, ArrayList<String> itemList){
		
		NasDaemonTaskState result = new NasDaemonTaskState();

		try {
			String encodedItemFullPathName = EncodeStringHelper.urlEncode(itemFullPathName);
			String encodedDestPath = EncodeStringHelper.urlEncode(destPath);

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";
			
			
			
			String postData = "func=extract&sid=" + session.getSid() + "&extract_file=" + encodedItemFullPathName
					+ "&dest_path=" + encodedDestPath + "&code_page=UTF-8" + "&overwrite=" + (directlyOverwrite ? "1" : "0");

			if (password != null && password.length() > 0) {
				String encodedPwd = EncodeStringHelper.urlEncode(password);
				postData += "&pwd=" + encodedPwd;
			}
			
			if(mode!=null){
				
				postData += "&mode="+mode.getValue().toString();
				
				// Part files are sent only for MODE_PART with a non-null list, for example
				// ["x","y"] gives "&part_file=x&part_file=y&part_total=2"; with MODE_ALL the list
				// is ignored.
				if(mode.getValue() == EnumExtractMode.MODE_PART && itemList !=null){
					
					for (String itemName : itemList) {
						String encodedItemName = EncodeStringHelper.urlEncode(itemName);
						postData += "&part_file=" + encodedItemName;
					}
					
					postData += "&part_total="+itemList.size();
				} 
				
			}else{
				// A null mode sends the same value as MODE_ALL.
				postData += "&mode=extract_all";
			}
			
			
			if(pathMode != null){
				postData += "&path_mode="+pathMode.getValue().toString();
			}else{
				postData += "&path_mode=full";
			}
			
			
			DebugLog.log("destUrl: " + destUrl);
			// session id and password are masked in the log
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			if (response != null) {
				DebugLog.log("response: " + response);
				result.parse(response);
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}

		return result;
	}
	
	/**
	 * Polls an extraction task by pid, mirroring getCompressStatus but using
	 * func=get_extract_status.
	 */
	public static NasDaemonTaskState getExtractStatus(Session session,String pid){
		NasDaemonTaskState result = new NasDaemonTaskState();

		try {

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";

			String postData = "func=get_extract_status&sid=" + session.getSid() + "&pid=" + pid;

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			if (response != null) {
				DebugLog.log("response: " + response);
				result.parse(response);
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}

		return result;
	}

	/**
	 * Cancels an extraction task by pid, with the same return rules as cancelCompressTask.
	 */
	public static int cancelExtractTask(Session session,String pid) {

		try {

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
					+ "/cgi-bin/filemanager/utilRequest.cgi?";

			String postData = "func=cancel_extract&pid=" + pid + "&sid=" + session.getSid();

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData.replaceAll("&(sid|pwd)=[^&]*", "&$1=***"));

			String response = HttpRequestHelper.post(destUrl, session, postData);

			if (response != null) {
				DebugLog.log("response: " + response);
				if (response.length() > 0) {
					JSONObject jsonObject = new JSONObject(response);
					if (response.contains("status")) {
						return jsonObject.getInt("status");
					}
				}
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}
		// Reached on a null or empty reply, on a reply without "status", or after a caught
		// exception.
		DebugLog.log("failed! shit!");
		return FAILURE;
	}
}
