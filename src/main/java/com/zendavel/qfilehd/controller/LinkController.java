/*
 * Talks to the file-manager CGI endpoint of the server held in Session, sending each request
 * through HttpRequestHelper and reading JSON replies with org.json. getLinkList turns the share
 * list into maps of display strings. The three createLink methods use one two-step exchange: first
 * a get_share_link request naming the files and options, then a confirming request built from that
 * reply. The confirming request is update_share_link when the firmware check passes and the reply
 * carries an ssid; otherwise it is share_file, listing every returned file name and link. Paths,
 * names, dates, access codes and returned links are URL-encoded and passed through replaceBlank
 * before they go into a query.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state of their own; each call builds its URLs from the
 * Session's scheme, host, port and sid.
 */
public class LinkController {
	
	/**
	 * Returns one map per share, with keys filename, filesize, link, endTime, access_code, creator
	 * and isfolder. If the reply cannot be parsed, or an entry lacks a required field, the entries
	 * added so far are returned, so the list may be empty or partial.
	 */
	public static ArrayList<HashMap<String, Object>> getLinkList(Session session) {
		
		// limit=20 with start=0 asks only for the first page, sorted by filename ascending, so at
		// most 20 shares come back.
		String httpURL = session.getSSL() + session.getServerHost() + session.getPort()
				+ "/cgi-bin/filemanager/utilRequest.cgi?"
				+ "func=get_share_list&sid=" + session.getSid()
				+ "&dir=ASC&limit=20&sort=filename&start=0";
		
		
		String xmlString = HttpRequestHelper.get(httpURL, session);
		DebugLog.log("xmlString: " + xmlString);
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject root = new JSONObject(xmlString);
			// The "datas" value is read with getString and then parsed again as an array, so it
			// must come back in a form that getString accepts.
			JSONArray filearr=new JSONArray(root.getString("datas").toString());
			// Values are kept from the previous entry when an entry lacks the field
			String creator = "";
			int isfolder = 0;
			for(int i=0; i<filearr.length(); i++){
				JSONObject obj = filearr.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				String filename = obj.getString("filename");
				// The byte count is turned into a readable size string here, so callers never see
				// the raw number.
				String filesize = FileSizeConvert.convertToStringRepresentation(obj.getLong("filesize"));
				String link = obj.getString("download_link");
				String endTime = "";
				// An expire_time of 0 is kept as the literal "0" and not formatted as a date. Any
				// other value is taken as epoch seconds and multiplied by 1000 to get
				// milliseconds, so 1700000000 becomes 1700000000000 before it is formatted in the
				// default time zone.
				if(obj.getLong("expire_time") == 0){
					endTime = "0";
				}else{
					endTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(obj.getLong("expire_time") * 1000).toString();
				}

				// getString throws JSONException when the key is absent. That ends the whole loop,
				// while entries already added stay in the list.
				String accessCode = obj.getString("access_code");
		
				if(obj.has("creator")){
					creator = obj.getString("creator");
				}
				
				if(obj.has("isfolder")){
					isfolder = obj.getInt("isfolder");
				}
		
				map.put("filename", filename);
				map.put("filesize", filesize);
				map.put("link", link);
				map.put("endTime", endTime);
				map.put("access_code", accessCode);
				map.put("creator", creator);
				// isfolder is stored boxed, so callers read it back as an Integer from the
				// Object-valued map.
				map.put("isfolder", new Integer(isfolder));
		
				list.add(map);
			}
		} catch (JSONException e1) {
			DebugLog.log(e1);
		}
		
		return list;
	}	
	
	/**
	 * The raw link URLs from the first reply are returned, or on the ssid path a single base link.
	 * day, hour and hostname are put into the URLs through their toString forms without encoding.
	 */
	public static ArrayList<String> createLinkByExpireInTime(
			Session session, 
			ArrayList<FileItem> fileList, 
			String path, 
			Object day, 
			Object hour, 
			Object hostname, 
			boolean useSSLCheckbox,
			String accessCode) {
		ArrayList<String> linkUrls = new ArrayList<String>();
		ArrayList<String> encodeLinkUrls = new ArrayList<String>();
		try {
			String filename = "";
			String confirmFilename = "";
			String encodePath = path;			
			encodePath = replaceBlank(URLEncoder.encode(path, "UTF-8"));
			
			String sid = session.getSid();
			// Paths under /home/.Qsync switch to the session's Qsync sid, and that same sid is
			// used in both the create and confirm requests.
			if(path.startsWith("/home/.Qsync")){
				sid = session.getQsyncSid();
			}
			
			new Random().nextInt(10000000);
			
			String httpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
					+ "func=get_share_link"
					+ "&sid=" + sid															
					+ "&network_type=internet"																	
					+ "&download_type=create_download_link"											
					+ "&day=" + day + "&hostname=" + hostname.toString() + "&hour=" + hour + "&valid_duration=period_of_time"
					+ "&path=" + encodePath
					+ "&c=1";
					
			// Each file adds its own file_name parameter, and file_total follows with the count.
			// For example, files "a b.txt" and "c.txt" give
			// &file_name=a%20b.txt&file_name=c.txt&file_total=2.
			for(FileItem file : fileList) {
				filename = replaceBlank(URLEncoder.encode(file.getName(),"UTF-8"));
				httpURL += "&file_name=" + filename;
			}
			
			httpURL += "&file_total=" + fileList.size();
			
			String sslOption = "";
			String accessOption = "";
			
			// Both option strings are built once and reused unchanged in the confirming request,
			// so the two requests always agree on SSL and access code.
			if(useSSLCheckbox){
				sslOption = "&ssl=true";				
			}else{
				sslOption = "&ssl=false";		
			}
			
			// A null or empty access code turns access protection off. Any other value is
			// URL-encoded and sent.
			if(accessCode != null && accessCode.length() > 0){
				accessOption = "&access_enabled=true&include_access_code=true";
				accessOption += "&access_code=" + replaceBlank(URLEncoder.encode(accessCode, "UTF-8"));
			}else{
				accessOption = "&access_enabled=false&include_access_code=false";
			}
			
			httpURL += sslOption;
			httpURL += accessOption;
			
			DebugLog.log("httpURL: " + httpURL);
			
			String response = HttpRequestHelper.get(httpURL, session);
			
			DebugLog.log("response: " + response);
			
			// If expire_time or links is missing, a JSONException skips the confirm request and
			// the method returns whatever was collected, usually an empty list.
			JSONObject root = new JSONObject(response);		
			String expireTime = root.getString("expire_time");
			
			JSONArray linkURLArr = root.getJSONArray("links");
			String ssid = "";
			String linkName = "";
			
			// ssid and link_name are optional. An empty ssid forces the share_file branch whatever
			// the firmware is.
			if(root.has("ssid")){
				ssid = root.getString("ssid");
			}
			
			if(root.has("link_name")){
				linkName = root.getString("link_name");				
				linkName = replaceBlank(URLEncoder.encode(linkName,"UTF-8"));
			}
			
			ArrayList<String> encodeFilenames = new ArrayList<String>();
			
			// Each raw link goes to the caller's list, while encoded copies of the link and
			// filename go to the confirm request. The three lists stay index-aligned because each
			// iteration adds to all of them.
			for(int i=0; i<linkURLArr.length(); ++i){
				JSONObject linkURLobj = linkURLArr.getJSONObject(i);
				String linkUrl = linkURLobj.getString("link_url");
				
				confirmFilename = linkURLobj.getString("filename");
				String encodeLinkUrl = replaceBlank(URLEncoder.encode(linkUrl,"UTF-8"));
				confirmFilename = replaceBlank(URLEncoder.encode(confirmFilename, "UTF-8"));
				
				linkUrls.add(linkUrl);
				encodeLinkUrls.add(encodeLinkUrl);
				encodeFilenames.add(confirmFilename);
			}			
			
			String confirmHttpURL = "";
			// Firmware 4.1.0+ returns an ssid: update the single shared link instead of confirming each file
			if(ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) && ssid.length() > 0){
				// Only the first link is kept, cut just before "&fid=". For example,
				// "...?ssid=S&fid=F&x=1" becomes "...?ssid=S", which refers to the whole share and
				// not to one file.
				if(linkUrls.size() > 0){
					String linkUrl = linkUrls.get(0);
					String fstr = "&fid=";
					if(linkUrl.contains(fstr)){
						int x = linkUrl.indexOf(fstr);
						linkUrl = linkUrl.substring(0, x);
					}
					DebugLog.log("url: " + linkUrl);
					linkUrls.clear();
					linkUrls.add(linkUrl);
				}
				
				// file_total is fixed at 1 because the update names the share by ssid and not by
				// file. expire_time is the value the first reply returned.
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=update_share_link"
						+ "&sid=" + sid
						+ "&ssids=" + ssid
						+ "&link_name=" + linkName
						+ "&valid_duration=period_of_time"
						+ "&day=" + day
						+ "&hour=" + hour
						+ accessOption
						+ "&hostname=" + hostname.toString()
						+ sslOption
						+ "&path=" + encodePath
						+ "&network_type=internet"
						+ "&expire_time=" + expireTime
						+ "&file_total=" + "1";
			}else{
				// share_file confirms each link the server created, sending the encoded file
				// names, their count and the encoded link URLs in the reply's order.
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=share_file&sid=" + sid
						+ "&download_type=create_download_link"
						+ "&valid_duration=period_of_time"
						+ "&day=" + day
						+ "&hour=" + hour
						+ accessOption
						+ "&hostname=" + hostname.toString()
						+ sslOption
						+ "&path=" + encodePath
						+ "&network_type=internet"
						+ "&expire_time=" + expireTime;
				
				for(String url : encodeFilenames){
					confirmHttpURL += "&file_name=" + url;
				}
				confirmHttpURL += "&file_total=" + encodeFilenames.size();
				
				for(String url : encodeLinkUrls){
					confirmHttpURL += "&link_url=" + url;
				}
			}
			
			DebugLog.log("confirmHttpURL: " + confirmHttpURL);
			// The confirm reply is only logged. linkUrls is returned the same way whether or not
			// the server accepted the confirmation.
			response = HttpRequestHelper.get(confirmHttpURL, session);
			
			DebugLog.log("response: " + response);
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		// After an exception this returns the links gathered before the failure. A caller cannot
		// tell a failed confirm from a successful one.
		return linkUrls;
	}
	
	/**
	 * Works like createLinkByExpireInTime, but the expiry is an absolute datetime sent with
	 * valid_duration=specific_time in place of day and hour.
	 */
	public static ArrayList<String> createLinkByExpireUntilDateTime(
			Session session, 
			ArrayList<FileItem> fileList, 
			String path, 
			String datetime, 
			Object hostname, 
			boolean useSSLCheckbox,
			String accessCode) {
		ArrayList<String> linkUrls = new ArrayList<String>();
		ArrayList<String> encodeLinkUrls = new ArrayList<String>();
		try {
			String filename = "";
			String confirmFilename = "";
			
			String sid = session.getSid();
			if(path.startsWith("/home/.Qsync")){
				sid = session.getQsyncSid();
			}
			
			String encodePath = path;
			String encodeDatetime = datetime;
			encodePath = replaceBlank(URLEncoder.encode(path, "UTF-8"));
			
			// The datetime is encoded because it may hold spaces or separators, which replaceBlank
			// turns into %20.
			encodeDatetime = replaceBlank(URLEncoder.encode(datetime,"UTF-8"));
			
			new Random().nextInt(10000000);
			
			String httpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
					+ "func=get_share_link"
					+ "&sid=" + sid
					+ "&download_type=create_download_link"
					+ "&network_type=internet"
					+ "&valid_duration=specific_time"
					+ "&datetime=" + encodeDatetime
					+ "&path=" + encodePath
					+ "&c=1"
					+ "&hostname=" + hostname.toString();
			
			for(FileItem file : fileList) {
				filename = replaceBlank(URLEncoder.encode(file.getName(),"UTF-8"));
				httpURL += "&file_name=" + filename;
			}
			httpURL += "&file_total=" + fileList.size();
			
			String sslOption = "";
			String accessOption = "";
			
			if(useSSLCheckbox){
				sslOption = "&ssl=true";
			}else{
				sslOption = "&ssl=false";
			}
			
			if(accessCode != null && accessCode.length() > 0){
				accessOption = "&access_enabled=true&include_access_code=true";
				accessOption += "&access_code=" + replaceBlank(URLEncoder.encode(accessCode, "UTF-8"));
			}else{
				accessOption = "&access_enabled=false&include_access_code=false";
			}
			
			httpURL += sslOption;
			httpURL += accessOption;
			
			DebugLog.log("httpURL: " + httpURL);
			
			String response = HttpRequestHelper.get(httpURL, session);
			
			DebugLog.log("response: " + response);
			
			JSONObject root = new JSONObject(response);
			
			String expireTime = root.getString("expire_time");			
			JSONArray linkURLArr = root.getJSONArray("links");
			
			ArrayList<String> encodeFilenames = new ArrayList<String>();
			String ssid = "";
			String linkName = "";
			
			if(root.has("ssid")){
				ssid = root.getString("ssid");
			}		
			if(root.has("link_name")){
				linkName = root.getString("link_name");				
				linkName = replaceBlank(URLEncoder.encode(linkName,"UTF-8"));
			}
			
			for (int j=0; j<linkURLArr.length(); j++){
				JSONObject linkUrl_json = linkURLArr.getJSONObject(j);
				String linkUrl = linkUrl_json.getString("link_url");
				confirmFilename = linkUrl_json.getString("filename");
				
				String encodeLinkUrl = replaceBlank(URLEncoder.encode(linkUrl,"UTF-8"));
				confirmFilename = replaceBlank(URLEncoder.encode(confirmFilename, "UTF-8"));
				
				linkUrls.add(linkUrl);
				encodeLinkUrls.add(encodeLinkUrl);
				encodeFilenames.add(confirmFilename);
		    }
			
			DebugLog.log("expireTime: " + expireTime);
			
			String confirmHttpURL = "";
			// Firmware 4.1.0+ returns an ssid: update the single shared link instead of confirming each file
			if(ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) && ssid.length() > 0){
				if(linkUrls.size() > 0){
					String linkUrl = linkUrls.get(0);
					String fstr = "&fid=";
					if(linkUrl.contains(fstr)){
						int x = linkUrl.indexOf(fstr);
						linkUrl = linkUrl.substring(0, x);
					}
					DebugLog.log("url: " + linkUrl);
					linkUrls.clear();
					linkUrls.add(linkUrl);
				}
				
				// Same update as in the period variant, except that datetime replaces day and
				// hour. The encoded datetime is sent again so the update keeps the same expiry.
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=update_share_link"
						+ "&sid=" + sid
						+ "&ssids=" + ssid
						+ "&link_name=" + linkName
						+ "&valid_duration=specific_time"
						+ "&datetime=" + encodeDatetime
						+ accessOption
						+ "&hostname=" + hostname.toString()
						+ sslOption
						+ "&path=" + encodePath
						+ "&network_type=internet"
						+ "&expire_time=" + expireTime
						+ "&file_total=" + "1";
				
			}else{
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=share_file&sid=" + sid
						+ "&download_type=create_download_link"
						+ "&valid_duration=specific_time"
						+ "&datetime=" + encodeDatetime
						+ accessOption
						+ "&hostname=" + hostname.toString()
						+ sslOption
						+ "&path=" + encodePath
						+ "&network_type=internet"
						+ "&expire_time=" + expireTime;
						
				for(String url : encodeFilenames){
					confirmHttpURL += "&file_name=" + url;
				}
				confirmHttpURL += "&file_total=" + encodeFilenames.size();
				
				for(String url : encodeLinkUrls){
					confirmHttpURL += "&link_url=" + url;
				}
				
			}
			
			DebugLog.log("confirmHttpURL: " + confirmHttpURL);
			response = HttpRequestHelper.get(confirmHttpURL, session);
			
			DebugLog.log("response: " + response);
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return linkUrls;
	}
	
	
	/**
	 * Creates links that never expire. The first request sends valid_duration=forever with
	 * expire_time=0.
	 */
	public static ArrayList<String> createLinkByAlwaysValid(
			Session session, 
			ArrayList<FileItem> fileList, 
			String path, 
			Object hostname, 
			boolean useSSLCheckbox,
			String accessCode) {
		DebugLog.log("fileFolder: " + path);
		ArrayList<String> linkUrls = new ArrayList<String>();
		ArrayList<String> encodeLinkUrls = new ArrayList<String>();
		try {			
			String filename = "";
			String confirmFilename = "";
			
			String sid = session.getSid();
			if(path.startsWith("/home/.Qsync")){
				sid = session.getQsyncSid();
			}
			
			String encodePath = path;
			encodePath = replaceBlank(URLEncoder.encode(path, "UTF-8"));			
			
			String httpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
					+ "func=get_share_link"
					+ "&sid=" + sid
					+ "&download_type=create_download_link"
					+ "&valid_duration=forever"
					+ "&network_type=internet"
					+ "&expire_time=0"
					+ "&path=" + encodePath
					+ "&c=1"
					+ "&hostname=" + hostname.toString();
			
			for(FileItem file : fileList) {
				filename = replaceBlank(URLEncoder.encode(file.getName(),"UTF-8"));
				
				httpURL += "&file_name=" + filename;
			}
			httpURL += "&file_total=" + fileList.size();
			
			String sslOption = "";
			String accessOption = "";
			
			if(useSSLCheckbox){
				sslOption = "&ssl=true";
			}else{
				sslOption = "&ssl=false";
			}
			
			if(accessCode != null && accessCode.length() > 0){
				accessOption = "&access_enabled=true&include_access_code=true";
				accessOption += "&access_code=" + replaceBlank(URLEncoder.encode(accessCode, "UTF-8"));
			}else{
				accessOption = "&access_enabled=false&include_access_code=false";
			}
			
			httpURL += sslOption;
			httpURL += accessOption;
			
			DebugLog.log("httpURL: " + httpURL);
			
			String response = HttpRequestHelper.get(httpURL, session);
			
			DebugLog.log("response: " + response);
			
			JSONObject root = new JSONObject(response);
			
			String expireTime = root.getString("expire_time");			
			JSONArray linkURLArr = root.getJSONArray("links");
			
			ArrayList<String> encodeFilenames = new ArrayList<String>();
			String ssid = "";
			String linkName = "";
			
			if(root.has("ssid")){
				ssid = root.getString("ssid");
			}		
			if(root.has("link_name")){
				linkName = root.getString("link_name");				
				linkName = replaceBlank(URLEncoder.encode(linkName,"UTF-8"));
			}
			
			for (int j=0; j<linkURLArr.length(); j++){
				JSONObject linkUrl_json = linkURLArr.getJSONObject(j);
				String linkUrl = linkUrl_json.getString("link_url");
				confirmFilename = linkUrl_json.getString("filename");
				
				String encodeLinkUrl = replaceBlank(URLEncoder.encode(linkUrl,"UTF-8"));
				confirmFilename = replaceBlank(URLEncoder.encode(confirmFilename, "UTF-8"));
				
				linkUrls.add(linkUrl);
				encodeLinkUrls.add(encodeLinkUrl);
				encodeFilenames.add(confirmFilename);
		    }
			
			DebugLog.log("expireTime: " + expireTime);
			
			String confirmHttpURL = "";
			// Firmware 4.1.0+ returns an ssid: update the single shared link instead of confirming each file
			if(ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) && ssid.length() > 0){
				if(linkUrls.size() > 0){
					String linkUrl = linkUrls.get(0);
					String fstr = "&fid=";
					if(linkUrl.contains(fstr)){
						int x = linkUrl.indexOf(fstr);
						linkUrl = linkUrl.substring(0, x);
					}
					DebugLog.log("url: " + linkUrl);
					linkUrls.clear();
					linkUrls.add(linkUrl);
				}
				
				// Unlike the timed variants, this update sends no path, network_type or
				// expire_time. It adds option=1 and allowUpload=false, and it puts a fixed
				// include_access_code=false ahead of accessOption.
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=update_share_link"
						+ "&file_total=" + "1"
						+ "&ssids=" + ssid
						+ "&option=1" + sslOption
						+ "&include_access_code=false"
						+ "&valid_duration=forever"
						+ "&hostname=" + hostname.toString()
						+ "&allowUpload=false"
						+ "&link_name=" + linkName
						+ accessOption
						+ "&sid=" + sid;
				
			}else{
				// The expire_time from the first reply is forwarded unchanged, so the confirmation
				// matches what the server reported for the new links.
				confirmHttpURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?"
						+ "func=share_file&sid=" + sid
						+ "&download_type=create_download_link"
						+ "&valid_duration=forever"
						+ accessOption
						+ "&hostname=" + hostname.toString()
						+ sslOption
						+ "&path=" + encodePath
						+ "&network_type=internet"
						+ "&expire_time=" + expireTime;
				
				for(String url : encodeFilenames){
					confirmHttpURL += "&file_name=" + url;
				}
				confirmHttpURL += "&file_total=" + encodeFilenames.size();
				
				for(String url : encodeLinkUrls){
					confirmHttpURL += "&link_url=" + url;
				}
				
			}
			
			DebugLog.log("confirmHttpURL: " + confirmHttpURL);
			response = HttpRequestHelper.get(confirmHttpURL, session);
			
			DebugLog.log("response: " + response);
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return linkUrls;
	}
	

	/**
	 * Sends a share_file request that carries only the session sid and drops the reply.
	 */
	public static void confirmLink(Session session, String response) {
		String httpURL = session.getSSL() + session.getServerHost() + session.getPort()
				+ "/cgi-bin/filemanager/utilRequest.cgi?func=share_file&sid=" + session.getSid();
		HttpRequestHelper.get(httpURL, session);
		
	}

	/**
	 * The link is appended without encoding here, so the caller must pass a value that is already
	 * safe in a query string. file_total is fixed at 1, so each call deletes a single share.
	 */
	public static void deleteLink(Session session, String link) {
		String httpURL = session.getSSL() + session.getServerHost() + session.getPort()
				+ "/cgi-bin/filemanager/utilRequest.cgi?func=delete_share&sid=" + session.getSid()
				+ "&file_total=1"
				+ "&download_link=" + link;
		HttpRequestHelper.get(httpURL, session);
	}
	
	// URLEncoder turns spaces into '+', the server expects %20
	private static String replaceBlank(String str) {
		// URLEncoder writes a literal '+' as %2B, so every '+' in its output stands for a space.
		// For example, "my file+1" encodes to "my+file%2B1" and becomes "my%20file%2B1".
		if (str.contains("+")) {
			str = str.replace("+", "%20");
		}

		return str;
	}
}
