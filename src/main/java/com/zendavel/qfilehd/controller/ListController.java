/*
 * Builds file-manager CGI URLs from a Session, sends them by GET or through HttpRequestHelper, and
 * turns the JSON replies into FileItem lists, status codes or NasDaemonTaskState objects. The
 * listing methods share one failure scheme. With pRetry set, an exception leads to a fresh session
 * from SessionManager and a single recursive call with pRetry false; without it, the exception
 * goes to the caller's Handler. Copy, move and delete return task states, while separate cancel
 * and status calls take a pid. Downloads land in a temp folder on external storage, publish
 * percent progress in a static field and stop when the static isloading flag is cleared.
 */
package com.zendavel.qfilehd.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListFragment;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so nothing needs an instance; the only state the methods share is
 * progressTemp and isloading, which the download methods use.
 */
public class ListController
{
	/**
	 * Callback for the final failure of getFileListInFolder. It fires only when no retry is left
	 * and receives the exception and the raw reply text, which is "" when the request itself
	 * failed.
	 */
	public static interface OnFileListInFolderErrorListener
	{
		public void onFileListInFolderError(Exception e, String lastResponse);
	}
	
	/**
	 * Codes the server puts in a reply's "status" field. addFolder, rename and the cancel methods
	 * hand them back unchanged, and 0 (Failure) is also what those methods return when there is no
	 * usable reply.
	 */
	public static final int ResponseStatusFailure = 0;
	public static final int ResponseStatusSuccess = 1;
	public static final int ResponseStatusFileExists = 2;
	public static final int ResponseStatusAuthFail = 3;
	public static final int ResponseStatusPermissionDenied = 4;
	public static final int ResponseStatusFileNotExist = 5;
	public static final int ResponseStatusFileExtracting = 6;
	public static final int ResponseStatusFileIOError = 7;
	public static final int ResponseStatusWFMClose = 8;
	public static final int ResponseStatusQuotaLimitExceeded = 9;
	public static final int ResponseStatusDenySource = 10;
	public static final int ResponseStatusDenyDest = 11;
	public static final int ResponseStatusMountIllegalName = 12;
	public static final int ResponseStatusMountExceedMax = 13;
	public static final int ResponseStatusExceedShareMax = 14;
	public static final int ResponseStatusNeedCheck = 15;
	public static final int ResponseStatusFolderExists = 33;
	public static final int ResponseStatusAjaxFail = 91;
	public static final int ResponseStatusEmptyResponse = 92;
	
	/**
	 * Search requests get 120000 ms (two minutes) for both connect and read, against the 30 s
	 * connect and 60 s read used by the two-argument getRequest.
	 */
	private static final int SEARCH_CONNECT_TIMEOUT = 120000;
	private static final int SEARCH_READ_TIMEOUT = 120000;
	/**
	 * getRequest compares session.getSSL() with this exact prefix to choose HttpsURLConnection;
	 * any other value takes the plain HttpURLConnection branch.
	 */
	private static final String SSLON = "https://";
	
	/**
	 * Percent of the current download, reset to 0 at the start of each download method and read
	 * through getProgress. Because it is static, every download in the process shares it.
	 */
	private static int progressTemp;
	/**
	 * Download loops write a chunk only while this is true and stop at the first chunk read after
	 * it turns false. Callers must therefore set it true before starting a download; otherwise
	 * nothing is written and null is returned.
	 */
	public static boolean isloading;

	
	public ListController()
	{
	}
	
	/**
	 * Keeps the entries whose getType() equals CommonResource.PHOTO_TYPE, in their original order;
	 * an entry with a null type throws NullPointerException.
	 */
	public static ArrayList<FileItem> getPhotoList(ArrayList<FileItem> pFileList)
	{
		ArrayList<FileItem> photoList = new ArrayList<FileItem>();
		for(FileItem file : pFileList)
		{
			if(file.getType().equals(CommonResource.PHOTO_TYPE))
			{
				photoList.add(file);
			}
		}
		return photoList;
	}
	
	/**
	 * Same filter as getPhotoList, applied against CommonResource.AUDIO_TYPE.
	 */
	public static ArrayList<FileItem> getAudioList(ArrayList<FileItem> pFileList)
	{
		ArrayList<FileItem> audioList = new ArrayList<FileItem>();
		for(FileItem file : pFileList)
		{
			if(file.getType().equals(CommonResource.AUDIO_TYPE))
			{
				audioList.add(file);
			}
		}
		return audioList;
	}
	
	/**
	 * General form of the two filters above. A null or empty type yields an empty list before the
	 * input is iterated, so only in that case is a null list tolerated.
	 */
	public static ArrayList<FileItem> getMediaFileList(ArrayList<FileItem> pFileList, String pMediaFileType)
	{
		ArrayList<FileItem> mediaList = new ArrayList<FileItem>();
		if(pMediaFileType == null || pMediaFileType.equals("")) return mediaList; 
		for(FileItem file : pFileList)
		{
			if(file.getType().equals(pMediaFileType))
			{
				mediaList.add(file);
			}
		}
		return mediaList;
	}
	
	
	/**
	 * Fetches the top-level share tree (node=share_root) and returns one FileItem per folder-like
	 * entry, each carrying a ready get_tree URL for opening that node. Returns null after a
	 * failure; with pRetry true, a failure first triggers one more attempt on a freshly acquired
	 * session.
	 */
	public static ArrayList<FileItem> getShareRootFolderList(Session session, Context ct, Handler pErrorHandler, boolean pRetry)
	{
		String response = "";
		String url = "";
		
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		boolean isFolder = false;
		try
		{
			// When the firmware check accepts "4.0.0", AuthController.getQsyncSid is called only
			// if verifyQsyncSid reports 1 and the session's Qsync sid is still empty. The request
			// for the root list itself always carries the plain sid.
			if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()))
			{
				ErrorHandlingContext errorHandlingContext = new ErrorHandlingContext();
				int qsyncVersionFlag = AuthController.verifyQsyncSid(session, errorHandlingContext);
				if(qsyncVersionFlag == 1 && session.getQsyncSid().length() == 0)
					AuthController.getQsyncSid(session, new ErrorHandlingContext());
			}

			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
			url += "sid=" + session.getSid() + "&is_iso=0&node=share_root";
			DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);
			// The raw reply goes to FileController.write under the key "root" before it is parsed,
			// so this happens even for a reply that then fails to parse.
			FileController.write(session.getServer(), "root", response, ct);
			DebugLog.log("response: " + response);

			// A reply that is not a JSON array throws here and lands in the catch block; this
			// includes the "" that getRequest returns on a connection failure.
			JSONArray jsonArray = new JSONArray(response);

			String album = "";
			String artist = "";
			String track = "";
			String title = "";
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject =  jsonArray.getJSONObject(i);
				String name = jsonObject.getString("text"); 
				// The fragment's total is set to the full entry count, non-folder entries
				// included, and it is set again on every iteration with the same value.
				NasFileListFragment.setTotal(jsonArray.length());
				String iconCls = jsonObject.getString("iconCls");
				// Only entries whose iconCls is "folder" or "external" become items; every other
				// entry is skipped.
				isFolder = iconCls.equals("folder") || iconCls.equals("external");
				if(isFolder)
				{
					String extention = "";
					String thumbnail = "";
					String folderName = jsonObject.getString("id");
					String path = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
					// The per-folder URL prefers the Qsync sid when the session holds one, while
					// the root request above used the plain sid.
					path += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&is_iso=0&node=" + folderName;
					String time = "";
					String type = "Folder";
					FileItem fileItem = new FileItem(name, extention, thumbnail, path, folderName, time, isFolder, type, album, artist, title, track);
					fileItemList.add(fileItem);
				}
			}

			return fileItemList;
		}
		catch (Exception e) 
		{
			// With pRetry true the exception is not reported. Instead a new session is acquired
			// for the same server and the method recurses once with pRetry false, so a second
			// failure reaches pErrorHandler. If no session with a non-empty sid is obtained, null
			// is returned and nothing is reported.
			DebugLog.log(e);
			if(pRetry)
			{
				Session newSession;
				if(session == null) return null;
				newSession = SessionManager.getSingletonObject().acquireSession(session.getServer(), new ErrorHandlingContext());
				if(newSession != null && newSession.getSid().length() > 0)
				{
					fileItemList = getShareRootFolderList(newSession, ct, pErrorHandler, false);
					return fileItemList;
				}
			}
			else
			{
				// The handler gets a Message whose obj wraps the caught exception. Unlike the
				// folder-listing methods, no reply text is attached.
				if(pErrorHandler != null)
				{
					Message msg = Message.obtain();
					msg.obj = new Exception(e);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return null;
	}	
	
	/**
	 * Same request and parsing as getShareRootFolderList, but a folder is kept only when its "cls"
	 * field equals "w", ignoring case. Because "cls" is read before the folder test, any entry
	 * that lacks it aborts the whole list into the retry or error path.
	 */
	public static ArrayList<FileItem> getWritableShareRootFolderList(Session session, Context ct, Handler pErrorHandler, boolean pRetry)
	{
		String response = "";
		String url = "";
		
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		boolean isFolder = false;
		try
		{
			if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()))
			{
				ErrorHandlingContext errorHandlingContext = new ErrorHandlingContext();
				int qsyncVersionFlag = AuthController.verifyQsyncSid(session, errorHandlingContext);
				if(qsyncVersionFlag == 1 && session.getQsyncSid().length() == 0)
					AuthController.getQsyncSid(session, new ErrorHandlingContext());
			}

			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
			url += "sid=" + session.getSid() + "&is_iso=0&node=share_root";
			DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);
			FileController.write(session.getServer(), "root", response, ct);
			DebugLog.log("response: " + response);

			JSONArray jsonArray = new JSONArray(response);

			String album = "";
			String artist = "";
			String track = "";
			String title = "";
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject =  jsonArray.getJSONObject(i);
				String name = jsonObject.getString("text"); 
				String folderCredential = jsonObject.getString("cls"); 
				NasFileListFragment.setTotal(jsonArray.length());
				String iconCls = jsonObject.getString("iconCls");
				isFolder = iconCls.equals("folder") || iconCls.equals("external");
				if(isFolder)
				{
					String extention = "";
					String thumbnail = "";
					String folderName = jsonObject.getString("id");
					String path = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
					path += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&is_iso=0&node=" + folderName;
					String time = "";
					String type = "Folder";
					
					// Folders with any other cls are skipped silently, so the list can be empty
					// while the fragment's total still counts every entry.
					if(folderCredential.equalsIgnoreCase("w"))
					{
						FileItem fileItem = new FileItem(name, extention, thumbnail, path, folderName, time, isFolder, type, album, artist, title, track);
						fileItemList.add(fileItem);
					}
				}
			}

			return fileItemList;
		}
		catch (Exception e) 
		{
			DebugLog.log(e);
			if(pRetry)
			{
				Session newSession;
				if(session == null) return null;
				newSession = SessionManager.getSingletonObject().acquireSession(session.getServer(), new ErrorHandlingContext());
				if(newSession != null && !newSession.getSid().equals(""))
				{
					fileItemList = getWritableShareRootFolderList(newSession, ct, pErrorHandler, false);
					return fileItemList;
				}
			}
			else
			{
				if(pErrorHandler != null)
				{
					Message msg = Message.obtain();
					msg.obj = new Exception(e);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return null;
	}	
	
	
	/**
	 * Convenience overload that passes no OnFileListInFolderErrorListener.
	 */
	public static ArrayList<FileItem> getFileListInFolder(Session session, String folderName, Context ct, int startIndex, int limit, Handler pErrorHandler, boolean pRetry, int compare_item, int compare_way) 
	{
		return getFileListInFolder(session, folderName, ct, startIndex, limit, pErrorHandler, pRetry, compare_item, compare_way, null);
	}	
	
	/**
	 * Lists one page of a folder through func=get_list; startIndex and limit become the server's
	 * start and limit. The hidden-file preference sets the hidden_file flag and also drives a
	 * local filter on names starting with ".". compare_item and compare_way are overwritten with
	 * 0, so every URL ends with sort=filename and dir=ASC. Files get a download URL and a
	 * generateAirplayPath URL, while folders get empty paths. On failure it returns null after at
	 * most one retry.
	 */
	public static ArrayList<FileItem> getFileListInFolder(Session session, String folderName, Context ct, int startIndex, int limit, Handler pErrorHandler, boolean pRetry, int compare_item, int compare_way, OnFileListInFolderErrorListener pFileListInFolderErrorListener) 
	{
		String response = "";
		String url = "";
		
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		boolean isFolder;
		
		try 
		{
			// Hidden files are shown only when the int "show_hidden_files" in the app's private
			// preferences equals 1. A null Context or a missing key leaves 0, which hides them.
			int nShowHiddenFiles = 0;
            if(ct != null)
            {
        		SharedPreferences globalPrefs = ct.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
         		if(globalPrefs != null)
         		{
         			nShowHiddenFiles = globalPrefs.getInt("show_hidden_files", 0);
         		}
			}
			// The folder path is form-encoded and its "+" signs are rewritten as "%20". The same
			// encoded string is the key later passed to FileController.write, and the request uses
			// the plain sid.
			String encodedPath = replaceBlank(URLEncoder.encode(folderName, "UTF-8"));
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_list&";
			url += "sid=" + session.getSid() + "&is_iso=0" + "&list_mode=all" + "&path=" + encodedPath 
					+ "&limit=" + limit
					+ "&start=" + startIndex; 
			
			if(nShowHiddenFiles == 1){
				url = url + "&hidden_file=1";
			} else {
				url = url + "&hidden_file=0";
			} 
			// Sorting is fixed to ascending file name
			compare_item = 0;
			switch (compare_item) {
			case 0:
				url = url + "&sort=filename";
				break;
			case 1:
				url = url + "&sort=mt";
				break;
			case 2:
				url = url + "&sort=filesize";
				break;
			}
			compare_way = 0;
			if(compare_way==0)
				url = url + "&dir=ASC";
			else
				url = url + "&dir=DESC";
		
		  	DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);
			DebugLog.log("response: " + response);
			
			// The reply reaches FileController.write before parsing. The fragment's total comes
			// from the reply's "total" string, so a reply that lacks it, or holds a non-numeric
			// value, throws into the catch block.
			FileController.write(session.getServer(), encodedPath, response, ct);
			JSONObject xmlObject = new JSONObject(response);
			NasFileListFragment.setTotal(Integer.valueOf(xmlObject.getString("total")));
			// The array is parsed before the total test, so "datas" must be present even when
			// total is 0. With total 0 the loop below is skipped and an empty list is returned.
			JSONArray jsonArray = new JSONArray(xmlObject.getString("datas").toString());

			String album = "";
			String artist = "";
			String track = "";
			String title = "";
			
			String rttSupport = "0";
			HashMap<String,String> videoSupportInfo = null;
			if(Integer.valueOf(xmlObject.getString("total")) != 0)
			{
				// rtt_support is read only when the reply has the key, so replies without it do
				// not throw.
				if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()) && xmlObject.has("rtt_support"))
				{
					rttSupport = xmlObject.getString("rtt_support");
				}
				
			for (int i = 0; i < jsonArray.length(); i++) 
				{
				JSONObject obj =  jsonArray.getJSONObject(i);
				String name = obj.getString("filename");
				String time = obj.getString("mt");
				// When epochmt is present it replaces the server's mt text. Seconds are multiplied
				// by 1000 (e.g. 90 becomes 90000 ms) and formatted as "yyyy/MM/dd HH:mm:ss" in the
				// device's default time zone. downloadFilefromServer parses this same pattern
				// back.
				if(obj.has("epochmt"))
				{
					long longTime = obj.getLong("epochmt") * 1000L;
					Date dateNew = new Date(longTime);
					Format formatter;
					formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String dateString = null;
					dateString = formatter.format(dateNew).toString();
					time = dateString;
				}
				
				String size = obj.getString("filesize");
				// When the firmware check passes, each item gets its own map holding the
				// reply-wide rtt_support value plus whichever mp4/flv rendition keys the entry
				// has. Otherwise the map stays null.
				if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()))
				{
					videoSupportInfo = new HashMap<String,String>();
					videoSupportInfo.put("rtt_support", rttSupport);
					if(obj.has("mp4_240"))
					{
						String mp4_240 = obj.getString("mp4_240");
						videoSupportInfo.put("mp4_240", mp4_240);
					}

					if(obj.has("mp4_360"))
					{
						String mp4_360 = obj.getString("mp4_360");
						videoSupportInfo.put("mp4_360", mp4_360);
					}

					if(obj.has("mp4_480"))
					{
						String mp4_480 = obj.getString("mp4_480");
						videoSupportInfo.put("mp4_480", mp4_480);
					}

					if(obj.has("mp4_720"))
					{
						String mp4_720 = obj.getString("mp4_720");
						videoSupportInfo.put("mp4_720", mp4_720);
					}

					if(obj.has("flv_720"))
					{
						String flv_720 = obj.getString("flv_720");
						videoSupportInfo.put("flv_720", flv_720);
					}
					
					if(obj.has("mp4_1080"))
					{
						String mp4_1080 = obj.getString("mp4_1080");
						videoSupportInfo.put("mp4_1080", mp4_1080);
					}
					
				}
				DebugLog.log("showHiddenItems: " + nShowHiddenFiles);
				// With hidden files shown, every entry becomes an item. Otherwise entries whose
				// name starts with "." are also skipped here, on top of the hidden_file=0 flag
				// already sent.
				if (nShowHiddenFiles == 1) {
					if(obj.getString("isfolder").equals("1"))
					{
						isFolder = true;
						String extention = "";
						String thumbnail = "";
						String path = "";
						String type = "Folder";
						String originPath = "";
						FileItem fileItem = new FileItem(name, extention, thumbnail, path, originPath, time, isFolder, type, album, artist, title, track, size,videoSupportInfo);
						fileItemList.add(fileItem);
						
					} else {
						isFolder = false;
						// The extension is everything after the last "."; a name without one
						// yields the whole name, e.g. "README" gives extension "README".
						// filterType then maps the lowercased value to "audio", "video", "image",
						// "document" or "".
						String extention = name.substring(name.lastIndexOf(".")+1);
						String thumbnail = extention;
						String originPath = "";
						String path = DownloadPath(session, folderName, name);
						String type = extention.toLowerCase();
						type = filterType(type);
						FileItem fileItem = new FileItem(name, extention, thumbnail, path, originPath, time, isFolder, type, album, artist, title, track, size,videoSupportInfo);
						// Only files get this URL. generateAirplayPath always uses plain http and
						// the session's getWfmPort(), whatever scheme the listing used.
						fileItem.setAirplayPath(generateAirplayPath(session, folderName, name));
						fileItemList.add(fileItem);
						
					}
					
				} else {
					// Add if it is not hidden file or folder
					if(name.startsWith(".")  == false) {
						String path;
						if(obj.getString("isfolder").equals("1"))
						{
							isFolder = true;
							String extention = "";
							String thumbnail = "";
							path = "";
							String type = "Folder";
							String originPath = "";
							FileItem fileItem = new FileItem(name, extention, thumbnail, path, originPath, time, isFolder, type, album, artist, title, track, size,videoSupportInfo);
							fileItemList.add(fileItem);
						}
						else
						{
							isFolder = false;
							String extention = name.substring(name.lastIndexOf(".")+1);
							String thumbnail = extention;
							String originPath = "";
							path = DownloadPath(session, folderName, name);
							String type = extention.toLowerCase();
							type = filterType(type);
							FileItem fileItem = new FileItem(name, extention, thumbnail, path, originPath, time, isFolder, type, album, artist, title, track, size, videoSupportInfo);
							fileItem.setAirplayPath(generateAirplayPath(session, folderName, name));
							fileItemList.add(fileItem);
						} 
						
						DebugLog.log("Added file name: " + name);
						DebugLog.log("path: " + path);
						DebugLog.log("hasSubFolder: " + isFolder);
					}
				}
			}
			}
			
			return fileItemList;
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
			// One retry runs on a newly acquired session with pRetry false. Null is returned and
			// nobody is notified when the session manager yields no session or an empty sid.
			if(pRetry)
			{
				Session newSession;
				if(session == null) 
					return null;
				newSession = SessionManager.getSingletonObject().acquireSession(session.getServer(), new ErrorHandlingContext());
				if(newSession != null && !newSession.getSid().equals(""))
				{
					fileItemList = getFileListInFolder(newSession, folderName, ct, startIndex, limit, pErrorHandler, false, compare_item, compare_way, pFileListInFolderErrorListener);
					return fileItemList;
				}

			}
			else
			{
				// On the final failure the Handler message carries the raw reply under the Bundle
				// key "response", which is empty when the request itself failed. The listener is
				// also called; the two are independent and either may be null.
				if(pErrorHandler != null)
				{
					Message msg = Message.obtain();
					if(msg != null) 
					{
						Bundle bundle = new Bundle();
						bundle.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(bundle);
						pErrorHandler.sendMessage(msg);
					}
				}
				if(pFileListInFolderErrorListener != null)
				{
					pFileListInFolderErrorListener.onFileListInFolderError(e, response);
				}
			}
		}

		return null;
	}
	/**
	 * Classifies an extension by looking it up, lowercased, in CommonResource's audio, video,
	 * photo and document tables in that order. The first table with a non-null entry wins, and
	 * photo hits come back as "image". Unknown extensions give "", and a null argument throws.
	 */
	public static String filterType(String type) {
		type = type.toLowerCase();
		String str;
		
		if (CommonResource.AUDIO_TYPE_LIST.get(type) != null) {
			str = "audio";
		} else if (CommonResource.VIDEO_TYPE_LIST.get(type) != null) {
			str = "video";
		} else if (CommonResource.PHOTO_TYPE_LIST.get(type) != null) {
			str = "image";
		} else if (CommonResource.DOCUMENT_TYPE_LIST.get(type) != null) {
			str = "document";
		} else {
			str = "";
		}

		return str;
	}
	
	/**
	 * Lists the subfolders of a node through func=get_tree, keeping only entries whose iconCls is
	 * "folder" or "external". Unlike getFileListInFolder, the request itself prefers the Qsync sid
	 * when the session has one. Failure handling uses the same single-retry scheme, with the raw
	 * reply attached to the Handler message.
	 */
	public static ArrayList<FileItem> getFolderList(final Session session, String folderName, Context ct, Handler pErrorHandler, boolean pRetry) 
	{
		String response = "";
		String url = "";
		
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		boolean hasSubFolder;
		try 
		{
			int nShowHiddenFiles = 0;
            if(ct != null)
            {
        		SharedPreferences globalPrefs = ct.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
         		if(globalPrefs != null)
         		{
         			nShowHiddenFiles = globalPrefs.getInt("show_hidden_files", 0);
         		}
			}
			String encodedFolderName = replaceBlank(URLEncoder.encode(folderName, "UTF-8"));

			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
			url += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&is_iso=0" + "&node=" + encodedFolderName; 
			
			if(nShowHiddenFiles == 1){
				url = url + "&hidden_file=1";
			} else {
				url = url + "&hidden_file=0";
			} 
			
			
			DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);
			FileController.write(session.getServer(), encodedFolderName, response, ct);
			DebugLog.log("response: " + response);
			JSONArray jsonArray = new JSONArray(response);

			String album = "";
			String artist = "";
			String track = "";
			String title = "";
			
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject obj =  jsonArray.getJSONObject(i);
				String name = obj.getString("text");
				String iconCls = obj.getString("iconCls");
				hasSubFolder = iconCls.equals("folder") || iconCls.equals("external");
				DebugLog.log("hasSubFolder: " + hasSubFolder);
				DebugLog.log("showHiddenItems: " + nShowHiddenFiles);			
				// When hidden items are shown, dot-named folders are kept unless the Qsync filter
				// removes them. When hidden items are not shown, they are dropped before that
				// filter runs.
				if (nShowHiddenFiles == 1) {
					if(hasSubFolder)
					{
						String extention = "";
						String thumbnail = "";
						String folderPath =  obj.getString("id");
						boolean boolShowQGenieInQsync = false; 
						// On toGoBox sessions, folders whose id starts with "/Qsync" are dropped
						// when isQGenieInQsyncSpecifyFolder returns true. For example, a folder
						// named "Photos" with id "/Qsync/Photos" is left out.
						if(session.isToGoBox() && folderPath.startsWith("/Qsync")){
							boolShowQGenieInQsync = isQGenieInQsyncSpecifyFolder(name);
						}
						if(!boolShowQGenieInQsync) {
							String path = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
							path += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&is_iso=0&node=" + folderPath;
							String time = "";
							String type = "Folder";
							FileItem fileItem = new FileItem(name,
									extention, thumbnail, path, folderPath,
									time, hasSubFolder, type, album, artist,
									title, track);
							fileItemList.add(fileItem);
							
							DebugLog.log("Added folder name: " + name);
							DebugLog.log("path: " + path);
						}
					}					
				} else {
					// Add if it is not hidden file or folder
					if(hasSubFolder && name.startsWith(".")  == false) {
						String extention = "";
						String thumbnail = "";
						String folderPath =  obj.getString("id");
						boolean boolShowQGenieInQsync = false; 
						if(session.isToGoBox() && folderPath.startsWith("/Qsync")){
							boolShowQGenieInQsync = isQGenieInQsyncSpecifyFolder(name);
						}
						if(!boolShowQGenieInQsync) {
							String path = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&";
							path += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&is_iso=0&node=" + folderPath;
							String time = "";
							String type = "Folder";
							FileItem fileItem = new FileItem(name,
									extention, thumbnail, path, folderPath,
									time, hasSubFolder, type, album, artist,
									title, track);
							fileItemList.add(fileItem);
							DebugLog.log("Added folder name: " + name);
							DebugLog.log("path: " + path);
						}
					} 
				}
				
			}	
			
			return fileItemList;
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
			if(pRetry)
			{
				Session newSession;
				if(session == null) 
					return null;
				newSession = SessionManager.getSingletonObject().acquireSession(session.getServer(), new ErrorHandlingContext());
				if(newSession != null && !newSession.getSid().equals(""))
				{
					fileItemList = getFolderList(newSession, folderName, ct, pErrorHandler, false);
					return fileItemList;
				}
			}
			else
			{
				if(pErrorHandler != null)
				{
					Message msg = Message.obtain();
					if(msg != null) 
					{
						Bundle bundle = new Bundle();
						bundle.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(bundle);
						pErrorHandler.sendMessage(msg);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true, meaning hide, for names starting with "." and for documents, music, others,
	 * photos and videos in any letter case; every other name returns false. A null name throws.
	 */
	private static boolean isQGenieInQsyncSpecifyFolder(String folderName) {
		// Qsync folder filter for toGoBox
		boolean boolShowQGenieInQsync = false; 
		if(folderName.startsWith("."))
			boolShowQGenieInQsync = true; 
		else if(folderName.toLowerCase().equals("documents")
				|| folderName.toLowerCase().equals("music")
				|| folderName.toLowerCase().equals("others")
				|| folderName.toLowerCase().equals("photos")
				|| folderName.toLowerCase().equals("videos"))
			boolShowQGenieInQsync = true;
		return boolShowQGenieInQsync;
	}
	
	/**
	 * Asks for the total size of one item (func=get_file_size, total=1) and returns the "size"
	 * text only when status is 1 and the raw reply contains "size"; otherwise it returns "". An
	 * empty reply returns "" without a report, while a parse or request error is posted to the
	 * Handler with the reply attached.
	 */
	public static String getFolderSize(Session session, String path, String name, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		String size = "";
		try
		{
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedName= URLEncoder.encode(name, "UTF-8");
			encodedName = replaceBlank(encodedName);			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_file_size";
			url += "&sid=" + session.getSid() + "&name=" + encodedName + "&path=" + encodedPath + "&total=1";
			response =  getRequest(url, session);
			DebugLog.log("destUrl: " + url);
			DebugLog.log("response: " + response);
			if(response != null && response.length() > 0)
			{
				JSONObject xmlObject = new JSONObject(response);
				int status = xmlObject.getInt("status");
				if (status == 1) {
					if(response.contains("size"))
					{
						size = xmlObject.getString("size");
					}
				}			
				return size;
			}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return "";
	}	
	
		
	/**
	 * Creates folder name inside path via func=createdir and returns the reply's integer status,
	 * to be matched against constants such as ResponseStatusFolderExists. Returns 0 for an empty
	 * reply or any exception; an exception is also posted to the Handler.
	 */
	public static int addFolder(Session session, String path, String name, Handler pErrorHandler)
	{
		String response = "";
		String encodedPath = "";
		String url = "";
		try
		{
			String SID = session.getSid();
			encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedName= URLEncoder.encode(name, "UTF-8");
			encodedName = replaceBlank(encodedName);

			// Paths under "/home/.Qsync" are addressed with the Qsync sid instead of the normal
			// one. The same rule recurs in the other write operations, and copy and move apply it
			// when either end is under that prefix.
			if (path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=createdir&";
			url += "sid=" + SID + "&dest_folder=" + encodedName + "&dest_path="+ encodedPath;
			
			response = getRequest(url, session);
			DebugLog.log("path: " + path);
			DebugLog.log("encodedPath: " + encodedPath);
			DebugLog.log("name: " + name);
			DebugLog.log("encodedName: " + encodedName);					
			DebugLog.log("destUrl: " + url);
			DebugLog.log("response: " + response);
			if(response != null && response.length() > 0)
			{
				JSONObject xmlObject = new JSONObject(response);
				int status = xmlObject.getInt("status");
				return status;
			}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Deletes one entry through a GET to func=delete and returns the NasDaemonTaskState parsed
	 * from the reply. The state object is returned even after an exception. Here the Handler
	 * message carries the original exception, not a wrapped copy.
	 */
	public static NasDaemonTaskState deletePath(Session session, String path, String name, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String SID = session.getSid();
			
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedName = URLEncoder.encode(name, "UTF-8");
			encodedName = replaceBlank(encodedName);
			
			if (path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=delete&";
			url += "sid=" + SID + "&path=" + encodedPath + "&file_total=1&file_name=" + encodedName;
			response = getRequest(url, session);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = e;
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}
	
	/**
	 * Deletes the first totalNum names in one POST. The sid stays in the URL, while path,
	 * file_total and the repeated file_name pairs travel in the body; e.g. names "a b" and "c"
	 * with totalNum 2 give "file_name=a%20b&file_name=c". name.get(0) is read unconditionally, so
	 * an empty list, or a totalNum larger than the list, throws and is reported through the
	 * Handler.
	 */
	public static NasDaemonTaskState multiDelete(Session session, String path, ArrayList<String> name, int totalNum, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String SID = session.getSid();
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedFileName;
			
			encodedFileName = "file_name=" + replaceBlank(URLEncoder.encode(name.get(0), "UTF-8"));
			for(int j=1; j < totalNum; j++)
			{
				encodedFileName += "&file_name=" + replaceBlank(URLEncoder.encode(name.get(j), "UTF-8"));
				
				Log.i("ListController::multiDelete()", "name: "+name.get(j));
				Log.i("ListController::multiDelete()", "encodedName: "+replaceBlank(URLEncoder.encode(name.get(j), "UTF-8")));
			}
			
			if (path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}			
			
			Log.i("ListController::multiDelete()", "path: " + path);
			Log.i("ListController::multiDelete()", "encodedPath: " + encodedPath);
			Log.i("ListController::multiDelete()", "encodedFileName: " + encodedFileName);
			
			//make delete request
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=delete&";
			url += "sid=" + SID;
			String params = "&path=" + encodedPath + "&file_total=" + totalNum + "&" + encodedFileName;
			
			DebugLog.log("destUrl: " + url);
			response = HttpRequestHelper.post(url, session, params, 120);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}	
	
	/**
	 * Posts func=cancel_delete with the task pid and returns the reply's status integer. It
	 * returns 0 when the reply is null, empty or lacks the text "status", or when any step throws.
	 * Errors are only logged, never posted to a Handler.
	 */
	public static int cancelDeleteTask(Session session, String pid) 
	{
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=cancel_delete";
			params += "&pid=" + pid + "&sid=" + session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				if(response.length() > 0)
				{
					JSONObject xmlObject = new JSONObject(response);
					if(response.contains("status"))
					{
						return xmlObject.getInt("status");
					}
				}	
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return 0;
	}
	
	/**
	 * Polls a delete task by pid with a POST of func=get_delete_status. When the reply is null or
	 * the request throws, the returned state is freshly constructed and left unparsed.
	 */
	public static NasDaemonTaskState getDeleteStatus(Session session, String pid) 
	{
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=get_delete_status";
			params += "&sid=" + session.getSid() + "&pid=" + pid;
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				state.parse(response);
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return state;
	}

	/**
	 * Copies a single entry with a GET to func=copy, using the Qsync sid when either the source or
	 * the destination is under "/home/.Qsync". The conflict mode comes from
	 * SystemConfig.MOVE_WRITE_RULE and is appended unencoded.
	 */
	public static NasDaemonTaskState copyFile(Session session, String path, String file_name, String dest_path, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedName = URLEncoder.encode(file_name, "UTF-8");
			encodedName = replaceBlank(encodedName);
			String encodedDstPath = URLEncoder.encode(dest_path, "UTF-8");
			encodedDstPath = replaceBlank(encodedDstPath);

			String SID = session.getSid();
			if (path.startsWith("/home/.Qsync") || dest_path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=copy&";
			url += "sid=" + SID + "&source_file=" + encodedName + "&source_total=1&source_path=" + encodedPath + "&dest_path=" + encodedDstPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;

			DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}
	
	/**
	 * Batch form of copyFile: the first totalNum names become repeated source_file pairs, and
	 * everything except the sid goes in a POST body rather than the URL. An empty list, or a
	 * totalNum beyond the list size, throws on name.get and is reported through the Handler.
	 */
	public static NasDaemonTaskState multiCopy(Session session, String path, ArrayList<String> name, int totalNum, String dest_path, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedDstPath = URLEncoder.encode(dest_path, "UTF-8");
			encodedDstPath = replaceBlank(encodedDstPath);
			
			String encodedFileName = "source_file=" + replaceBlank(URLEncoder.encode(name.get(0), "UTF-8"));

			for(int i=1; i<totalNum; i++){
				encodedFileName += "&source_file=" + replaceBlank(URLEncoder.encode(name.get(i), "UTF-8"));
			}

			String SID = session.getSid();
			if (path.startsWith("/home/.Qsync") || dest_path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}
			
			DebugLog.log("encodedFileName: " + encodedFileName);
			DebugLog.log("encodedFileName.length(): " + encodedFileName.length());
	
			//make the request
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=copy&";
			url += "sid=" + SID;
			String param = "&" + encodedFileName + "&source_total=" + totalNum+ "&source_path=" + encodedPath + "&dest_path=" + encodedDstPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;

			DebugLog.log("destUrl: " + url);
			response = HttpRequestHelper.post(url, session, param);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}
	
	/**
	 * Same contract as cancelDeleteTask, for a copy task (func=cancel_copy).
	 */
	public static int cancelCopyTask(Session session, String pid) 
	{
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=cancel_copy";
			params += "&pid=" + pid + "&sid=" + session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				if(response.length() > 0)
				{
					JSONObject xmlObject = new JSONObject(response);
					if(response.contains("status"))
					{
						return xmlObject.getInt("status");
					}
				}	
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return 0;
	}
	
	/**
	 * Same contract as getDeleteStatus, for a copy task (func=get_copy_status).
	 */
	public static NasDaemonTaskState getCopyStatus(Session session, String pid) 
	{
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=get_copy_status";
			params += "&sid=" + session.getSid() + "&pid=" + pid;
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				state.parse(response);
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return state;
	}
		
	/**
	 * Moves one entry. Unlike copyFile, the parameters go in a POST body with only the sid in the
	 * URL; Qsync sid selection and failure reporting match copyFile.
	 */
	public static NasDaemonTaskState moveFile(Session session, String path, String name, String dest_path, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedName = URLEncoder.encode(name, "UTF-8");
			encodedName = replaceBlank(encodedName);
			String encodedDstPath = URLEncoder.encode(dest_path, "UTF-8");
			encodedDstPath = replaceBlank(encodedDstPath);

			String SID = session.getSid();
			if (path.startsWith("/home/.Qsync") || dest_path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=move&";
			url += "sid=" + SID;
			String param = "&source_file=" + encodedName + "&source_total=1&source_path=" + encodedPath + "&dest_path=" + encodedDstPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;
						
			DebugLog.log("destUrl: " + url + ", postData: " + param);
			response = HttpRequestHelper.post(url, session, param);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}
	
	/**
	 * Batch form of moveFile, built the same way as multiCopy. The per-name Log.i calls cover
	 * indexes from 1 on; the first name appears only in the combined encodedFileName log.
	 */
	public static NasDaemonTaskState multiMove(Session session, String path, ArrayList<String> name, int totalNum, String dest_path, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String encodedPath = URLEncoder.encode(path, "UTF-8");
			encodedPath = replaceBlank(encodedPath);
			String encodedDstPath = URLEncoder.encode(dest_path, "UTF-8");
			encodedDstPath = replaceBlank(encodedDstPath);
			
			String encodedFileName;
			encodedFileName = URLEncoder.encode(name.get(0), "UTF-8");
			encodedFileName = replaceBlank(encodedFileName);
			encodedFileName = "source_file=" + encodedFileName;
			for(int j=1; j<totalNum; j++)
			{
				encodedFileName += "&source_file=" + replaceBlank(URLEncoder.encode(name.get(j), "UTF-8"));
				
				Log.i("ListController::multiMove() " + j, "name: "+name.get(j));
				Log.i("ListController::multiMove() " + j, "encodedName: "+replaceBlank(URLEncoder.encode(name.get(j), "UTF-8")));
			}
			
			String SID = session.getSid();
			if (path.startsWith("/home/.Qsync") || dest_path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}

			
			Log.i("ListController::multiMove() ", "encodedFileName: " + encodedFileName);
						
			//make the request
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=move&";
			url += "sid=" + SID;
			String param = "&" + encodedFileName + "&source_total=" + totalNum+ "&source_path=" + encodedPath + "&dest_path=" + encodedDstPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;
			response = HttpRequestHelper.post(url, session, param);
			DebugLog.log("response: " + response);
			state.parse(response);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return state;
	}
	
	/**
	 * Same contract as cancelDeleteTask, for a move task (func=cancel_move).
	 */
	public static int cancelMoveTask(Session session, String pid) 
	{
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=cancel_move";
			params += "&pid=" + pid + "&sid=" + session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				if(response.length() > 0)
				{
					JSONObject xmlObject = new JSONObject(response);
					if(response.contains("status"))
					{
						return xmlObject.getInt("status");
					}
				}	
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return 0;
	}
	
	/**
	 * Same contract as getDeleteStatus, for a move task (func=get_move_status).
	 */
	public static NasDaemonTaskState getMoveStatus(Session session, String pid) 
	{
		NasDaemonTaskState state = new NasDaemonTaskState();
		try
		{
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			
			String params = "func=get_move_status";
			params += "&sid=" + session.getSid() + "&pid=" + pid;
			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + params);
			String response = HttpRequestHelper.post(destUrl, session, params);
			if(response != null)
			{
				DebugLog.log("response: " + response);
				state.parse(response);
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		
		return state;
	}
	
	
	/**
	 * Renames fileName to newFileName inside path with a GET to func=rename and returns the
	 * reply's status. It returns 0 when the reply lacks the text "status" or an exception occurs;
	 * an exception is also posted to the Handler with the reply attached.
	 */
	public static int rename(Session session, String path, String fileName, String newFileName, Handler pErrorHandler)
	{
		String response = "";
		String url = "";
		int status = 0;
		try
		{
			String encodePath = URLEncoder.encode(path, "UTF-8");
			encodePath = replaceBlank(encodePath);
			String encodeFileName= URLEncoder.encode(fileName, "UTF-8");
			encodeFileName = replaceBlank(encodeFileName);
			String encodeNewFileName= URLEncoder.encode(newFileName, "UTF-8");
			encodeNewFileName = replaceBlank(encodeNewFileName);

			String SID = session.getSid();
			if (path.startsWith("/home/.Qsync")){
				SID = session.getQsyncSid();
			}			
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=rename&";
			url += "sid=" + SID + "&path=" + encodePath + "&source_name=" + encodeFileName + "&dest_name=" + encodeNewFileName;
			
			DebugLog.log("destUrl: " + url);
			response = getRequest(url, session);					
			DebugLog.log("response: " + response);
			if(response != null)
			{
				if(response.contains("status"))
				{
					JSONObject xmlObject = new JSONObject(response);
					status = xmlObject.getInt("status");
				}
			}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(pErrorHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					pErrorHandler.sendMessage(msg);
				}
			}
		}
		return status;
	}
	
		
	/**
	 * @param	key				key word that user want to search
	 * @param	searchInPath	path of folder that want to be searched
	 */
	public static ArrayList<FileItem> search(Session session,Context ct,boolean isQsirch,String key, String searchInPath, String searchType, String extensionName, String fileSizeType
			, String fileSize, String dateType, String dateFrom, String dateTo, String ownerType, String owner, int compare_item, int compare_way) 
	{
		// Returns null when the reply is empty or anything throws; otherwise it returns the list,
		// which may be empty. When the firmware check passes and the session is not a toGoBox, the
		// request is func=search_ext with the filter fields and limit 65536; all other cases use
		// func=search limited to 100 results. Results are remapped to client-side paths, and only
		// those under searchInPath are kept.
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		try {			
			String url;
			// The keyword is encoded before the branch, so both endpoints receive the same form of
			// it.
			key = replaceBlank(URLEncoder.encode(key, "UTF-8"));
			if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()) && !session.isToGoBox())
			{
				String encodedPath = replaceBlank(URLEncoder.encode(searchInPath, "UTF-8"));
				String filterName = replaceBlank(URLEncoder.encode(extensionName, "UTF-8"));
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=search_ext&";
				url += "sid=" + session.getSid() + "&keyword=" + key
						+ "&searchType=" + searchType + "&fileSizeType=" +  fileSizeType + "&ownerType=" + ownerType + "&dateType=" + dateType 
						+ "&path=" + encodedPath + "&folderCount=1" + "&folders=" + encodedPath + "&limit=65536&start=0&dateField=0";
				// Each filter is added only for the mode values that use it. searchType "1" adds
				// extensionName; fileSizeType "2" or "3" adds fileSize; ownerType "2" adds owner;
				// dateType "4" adds both dates and "1" to "3" add only dateFrom. fileSize, owner
				// and the dates are appended as given, so they must already be URL-safe.
				if(searchType.equals("1"))
					url += "&extensionName=" + filterName;
				if(fileSizeType.equals("2") || fileSizeType.equals("3"))
					url += "&fileSize=" + fileSize;
				if(ownerType.equals("2"))
					url += "&owner=" + owner;
				if(dateType.equals("4"))
					url += "&date=" + dateFrom + "&date2=" + dateTo;
				else if(dateType.equals("1") || dateType.equals("2") || dateType.equals("3"))
					url += "&date=" + dateFrom;
				// isQsirch adds qsirch=1&v=1. It later also decides whether the leading character
				// of each returned filename is kept when the folder path is derived.
				if(isQsirch)
					url += "&qsirch=1&v=1";
			}
			else
			{
				String encodedSearchInPath = replaceBlank(URLEncoder.encode(searchInPath, "UTF-8"));
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=search&";
				url += "sid=" + session.getSid() + "&keyword=" + key 
						+ "&source_path=" + encodedSearchInPath + "&limit=100&start=0";
			}			
			
			// Sorting is fixed to ascending file name
			compare_item = 0;
			switch (compare_item) {
			case 0:
			url = url + "&sort=filename";
				break;
			case 1:
			url = url + "&sort=mt";
				break;
			case 2:
			url = url + "&sort=filesize";
				break;
			}
			compare_way = 0;
			if(compare_way==0)
			url = url + "&dir=ASC";
			else
			url = url + "&dir=DESC";
			
			// The hidden-file preference only sets the request flag; unlike the folder listing,
			// results are not filtered by name afterwards.
			int nShowHiddenFiles = 0;
			if(ct != null)
			{
        		SharedPreferences globalPrefs = ct.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
         		if(globalPrefs != null)
         		{
         			nShowHiddenFiles = globalPrefs.getInt("show_hidden_files", 0);
         		}
			}
			if(nShowHiddenFiles == 1){
				url = url + "&hidden_file=1";
			} else {
				url = url + "&hidden_file=0";
			} 
			
			
			// Uses the two-minute timeouts. When the request fails, getRequest returns "", which
			// makes this method return null rather than an empty list.
			String xmlString = getRequest(url, session, SEARCH_CONNECT_TIMEOUT, SEARCH_READ_TIMEOUT);
			
			if(!xmlString.equals(""))
			{
				JSONObject xmlObject = new JSONObject(xmlString);
				JSONArray jsonArray = new JSONArray(xmlObject.getString("datas").toString());		
				
				String thumbnail = "";
				String album = "";
				String artist = "";
				String track = "";
				String title = "";
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj =  jsonArray.getJSONObject(i);
					
					String fileName = obj.getString("filename");
					int intIsFolder = obj.getInt("isfolder");
					boolean isFolder = false;

					// get folder name
					String folderName = fileName.substring(fileName.lastIndexOf("/")+1);
					
					// get path
					String path = "";
					// Each result's filename is a full path: the part after the last "/" is the
					// item name and the part before it is the folder. Without qsirch the first
					// character is also dropped, e.g. "/share/Public/a/b.txt" gives folder
					// "share/Public/a"; with qsirch it stays "/share/Public/a".
					if(!isQsirch)
					{
						path = fileName.substring(1, fileName.lastIndexOf("/"));
					}
					else
					{
						path = fileName.substring(0, fileName.lastIndexOf("/"));
					}
									
					// For a searchInPath that starts with "/home/.Qsync", characters 1 to 4 read
					// "home" and 7 to 11 read "Qsync", which marks the search as inside that
					// folder.
					boolean isInQsyncFolder = false;
					if(searchInPath.contains("/home/.Qsync")){
						String hfolder = searchInPath.substring(1, 5);
						String qsyncfodler = searchInPath.substring(7, 12);
						if(hfolder.equals("home") && qsyncfodler.equals("Qsync")){
							isInQsyncFolder = true;
						}
					}
					
					// For home searches, a folder containing "/homes" is cut to what follows the
					// user name plus one separator and then prefixed with "/home/"; e.g. with user
					// name "u1", "share/homes/u1/docs" becomes "/home/docs". Other folders are
					// trimmed to start where searchInPath first appears.
					if(searchInPath.startsWith("/home") || isInQsyncFolder)
					{
						// Map the "homes" share back to the user's home folder
						if(path.contains("/homes")) {
							String userNameS = session.getUsername();
							path = path.substring(path.indexOf(userNameS)+session.getUsername().length()+1);
							path = "/home/" + path;
						} else {						
							int beginIndex = path.indexOf(searchInPath) > 0 ? 
									path.indexOf(searchInPath) : 0;
							path = path.substring(beginIndex);
						}
						
						// Inside the Qsync folder the result is cut again at ".Qsync" and
						// re-prefixed, so "share/homes/u1/.Qsync/x" ends up as "/home/.Qsync/x".
						if(isInQsyncFolder){
							path = path.substring(path.indexOf(".Qsync"));
							path = "/home/" + path;
						} 
					}
					else 
					{
						// For example, with searchInPath "/Public", folder "share/Public/a" is cut
						// to "/Public/a". A folder where the match is at index 0, or where there
						// is no match, is kept whole.
						int beginIndex = path.indexOf(searchInPath) > 0 ? 
								path.indexOf(searchInPath) : 0;
						path = path.substring(beginIndex);
					}
					
					// Results whose remapped folder does not start with searchInPath are dropped
					// silently; this test is what keeps the result list scoped to the chosen
					// folder.
					if(path.startsWith(searchInPath)) 
					{
						String originalPath = path;
						
						DebugLog.log("ServerRuntimeDataManager.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
						DebugLog.log("fileName: " + fileName);
						DebugLog.log("name: " + folderName);
						DebugLog.log("searchPath: " + path);
						
						String time = obj.getString("mt"); 
						
						if(obj.has("epochmt"))
						{
							long longTime = obj.getLong("epochmt") * 1000L;
							Date dateNew = new Date(longTime);
							Format formatter;
							formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							String dateString = null;
							dateString = formatter.format(dateNew).toString();
							time = dateString;
						}
						
						// If search result is folder, set has sub folder. else is file
						if(intIsFolder == 1) {
							isFolder = true;
							String extension = "";
							thumbnail = "";
							String encodedPath = "";
							String type = "Folder";
							FileItem fileItem = new FileItem(path, folderName, extension, thumbnail, encodedPath,
									originalPath, time,isFolder, type, album, artist, title, track);
							fileItemList.add(fileItem);
						} else {
							isFolder = false;
							String extension = CommonResource.getExtention(folderName);
							String encodedPath = DownloadPath(session, path, folderName);
							String type = extension.toLowerCase();
							type = filterType(type);
							
							String size = obj.getString("filesize");
							
							FileItem fileItem = new FileItem(path, folderName, extension, thumbnail, encodedPath, 
									originalPath, time, isFolder, type, album, artist, title, track, size);
							fileItemList.add(fileItem);
						}
					}
				}
				
				return fileItemList;
			}
			// Reached only when the reply was empty.
			fileItemList = null;
			
		} catch (Exception e) {
			DebugLog.log(e);
			fileItemList = null;
		}
		
		return fileItemList;
	}
	
	/**
	 * Keyword-only search with the same endpoint choice, limit 100 on both endpoints, no filters
	 * or qsirch, and the same path remapping, scoping and null-on-failure rules as the full
	 * overload. The leading character of each returned filename is always dropped when its folder
	 * is derived.
	 */
	public static ArrayList<FileItem> search(Session session, Context ct, String searchInPath, 
				String key, int compare_item, int compare_way) 
	{
		ArrayList<FileItem> fileItemList = new ArrayList<FileItem>();
		try {			
			String url;
			key = replaceBlank(URLEncoder.encode(key, "UTF-8"));
			if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()) && !session.isToGoBox())
			{
				String encodedPath = replaceBlank(URLEncoder.encode(searchInPath, "UTF-8"));
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=search_ext&";
				url += "sid=" + session.getSid() + "&keyword=" + key
						+ "&path=" + encodedPath + "&folderCount=1" + "&folders=" + encodedPath + "&limit=100&start=0";
				
			}
			else
			{
				String encodedSearchInPath = replaceBlank(URLEncoder.encode(searchInPath, "UTF-8"));
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=search&";
				url += "sid=" + session.getSid() + "&keyword=" + key 
						+ "&source_path=" + encodedSearchInPath + "&limit=100&start=0";
			}			
			
			// Sorting is fixed to ascending file name
			compare_item = 0;
			switch (compare_item) {
			case 0:
			url = url + "&sort=filename";
				break;
			case 1:
			url = url + "&sort=mt";
				break;
			case 2:
			url = url + "&sort=filesize";
				break;
			}
			compare_way = 0;
			if(compare_way==0)
			url = url + "&dir=ASC";
			else
			url = url + "&dir=DESC";
			
			int nShowHiddenFiles = 0;
			if(ct != null)
			{
        		SharedPreferences globalPrefs = ct.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
         		if(globalPrefs != null)
         		{
         			nShowHiddenFiles = globalPrefs.getInt("show_hidden_files", 0);
         		}
			}
			if(nShowHiddenFiles == 1){
				url = url + "&hidden_file=1";
			} else {
				url = url + "&hidden_file=0";
			} 
			
			
			String xmlString = getRequest(url, session, SEARCH_CONNECT_TIMEOUT, SEARCH_READ_TIMEOUT);
			
			if(!xmlString.equals(""))
			{
				JSONObject xmlObject = new JSONObject(xmlString);
				JSONArray jsonArray = new JSONArray(xmlObject.getString("datas").toString());		
				
				String thumbnail = "";
				String album = "";
				String artist = "";
				String track = "";
				String title = "";
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj =  jsonArray.getJSONObject(i);
					
					String fileName = obj.getString("filename");
					int intIsFolder = obj.getInt("isfolder");
					boolean isFolder = false;

					// get folder name
					String folderName = fileName.substring(fileName.lastIndexOf("/")+1);
					
					// get path
					String path = fileName.substring(1, fileName.lastIndexOf("/"));

					boolean isInQsyncFolder = false;
					if(searchInPath.contains("/home/.Qsync")){
						String hfolder = searchInPath.substring(1, 5);
						String qsyncfodler = searchInPath.substring(7, 12);
						if(hfolder.equals("home") && qsyncfodler.equals("Qsync")){
							isInQsyncFolder = true;
						}
					}
					
					if(searchInPath.startsWith("/home") || isInQsyncFolder)
					{
						// Map the "homes" share back to the user's home folder
						if(path.contains("/homes")) {
							String userNameS = session.getUsername();
							path = path.substring(path.indexOf(userNameS)+session.getUsername().length()+1);
							path = "/home/" + path;
						} else {						
							int beginIndex = path.indexOf(searchInPath) > 0 ? 
									path.indexOf(searchInPath) : 0;
							path = path.substring(beginIndex);
						}
						
						if(isInQsyncFolder){
							path = path.substring(path.indexOf(".Qsync"));
							path = "/home/" + path;
						} 
					}
					else 
					{
						int beginIndex = path.indexOf(searchInPath) > 0 ? 
								path.indexOf(searchInPath) : 0;
						path = path.substring(beginIndex);
					}

					if(path.startsWith(searchInPath)) 
					{
						String originalPath = path;
						
						DebugLog.log("ServerRuntimeDataManager.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
						DebugLog.log("fileName: " + fileName);
						DebugLog.log("name: " + folderName);
						DebugLog.log("searchPath: " + path);
						
						String time = obj.getString("mt"); 
						
						if(obj.has("epochmt"))
						{
							long longTime = obj.getLong("epochmt") * 1000L;
							Date dateNew = new Date(longTime);
							Format formatter;
							formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							String dateString = null;
							dateString = formatter.format(dateNew).toString();
							time = dateString;
						}
						
						// If search result is folder, set has sub folder. else is file
						if(intIsFolder == 1) {
							isFolder = true;
							String extension = "";
							thumbnail = "";
							String encodedPath = "";
							String type = "Folder";
							FileItem fileItem = new FileItem(path, folderName, extension, thumbnail, encodedPath,
									originalPath, time,isFolder, type, album, artist, title, track);
							fileItemList.add(fileItem);
						} else {
							isFolder = false;
							String extension = CommonResource.getExtention(folderName);
							String encodedPath = DownloadPath(session, path, folderName);
							String type = extension.toLowerCase();
							type = filterType(type);
							String size = obj.getString("filesize");
							
							FileItem fileItem = new FileItem(path, folderName, extension, thumbnail, encodedPath, 
									originalPath, time, isFolder, type, album, artist, title, track, size);
							fileItemList.add(fileItem);
						}
					}
				}
				
				return fileItemList;
			}
			fileItemList = null;
			
		} catch (Exception e) {
			DebugLog.log(e);
			fileItemList = null;
		}
		
		return fileItemList;
	}
	
	/**
	 * Checks whether a local file's name, meaning the last segment of mSrcFileName, already exists
	 * in mDstFolderPath via func=stat, preferring the Qsync sid. It answers true as soon as any
	 * entry has an epochmt other than "" or "0". A reply without the text "epochmt", or any
	 * exception, gives false.
	 */
	public static boolean checkUploadFileExistOnNAS(Session session, String mSrcFileName, String mDstFolderPath)
	{
		String response = "";
		String url = "";
		try 
		{
			File uploadFileObject = new File(mSrcFileName);
			
			String encodePath = URLEncoder.encode(mDstFolderPath,"UTF-8");
			encodePath = replaceBlank(encodePath);
			
			String encodeFileName= URLEncoder.encode(uploadFileObject.getName(), "UTF-8");
			encodeFileName = replaceBlank(encodeFileName);
			
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=stat&";
			url += "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&file_total=" + "1" 
			+ "&path=" + encodePath + "&file_name=" + encodeFileName;
			
			DebugLog.log("destUrl: " + url);
			response = HttpRequestHelper.get(url, session);
			DebugLog.log("response: " + response);
			if (response.contains("epochmt"))
			{
				JSONObject xmlObject = new JSONObject(response);
				JSONArray jsonArray = new JSONArray(xmlObject.getString("datas").toString());
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject obj =  jsonArray.getJSONObject(i);
					String exist_time = obj.getString("epochmt");
					if(!exist_time.equals("") && !exist_time.equals("0"))
					{
						return true;  // the file is in NAS
					}
				}
			}
			
			return false;   
		} catch (Exception e) {	
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Returns four strings from func=get_domain_ip_list: [0] local_ip_list, falling back to
	 * local_ip when that is absent or empty; [1] mycloudnas_hn; [2] ddns_hn; [3] external_ip. The
	 * slots are set to "" before the request. Keys are read in that order and a missing key
	 * throws, so the slots after it stay "" while earlier ones keep their values.
	 */
	public static String[] getDomainList(Session session)
	{
		String xmlString = "";
		String url = "";
		String[] questString = new String[4];
		try
		{
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&";
			url += "sid=" + session.getSid();
			questString[0] = "";
			questString[1] = "";
			questString[2] = "";
			questString[3] = "";
			
			DebugLog.log("destUrl: " + url);
			xmlString = getRequest(url, session);
			DebugLog.log("xmlString: " + xmlString);
			if(!xmlString.equals(""))
			{
				JSONObject xmlObject = new JSONObject(xmlString);
			
				String tag = null;
				// local_ip_list is read only when the raw reply contains that text, because
				// getString throws on a missing key.
				if(xmlString.contains("local_ip_list"))
					tag = xmlObject.getString("local_ip_list");
				if(tag != null && !tag.equals(""))
				{
					questString[0] = tag;
				}
				else
				{
					tag = xmlObject.getString("local_ip");
					if(tag != null)
						questString[0] = tag;
				}
				
				tag = xmlObject.getString("mycloudnas_hn");
                if(tag != null)
                    questString[1] = tag;
                
				tag = xmlObject.getString("ddns_hn");
                if(tag != null)
                    questString[2] = tag;
                
				tag = xmlObject.getString("external_ip");
                if(tag != null)
                    questString[3] = tag;
			}
			
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}
		return questString;
	}

	/**
	 * Returns the comma-separated local_ip_list split into entries in order, e.g. "a,b" gives two
	 * entries. A missing key or a failed request gives an empty list, while an empty value gives
	 * one empty string, because String.split returns [""] for "".
	 */
	public static ArrayList<String> getLocalIpList(Session session)
	{
		String xmlString = "";
		String url = "";
		ArrayList<String> ipList = new ArrayList<String>();
		try
		{
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&";
			url += "sid=" + session.getSid();
			
			DebugLog.log("destUrl: " + url);
			xmlString = getRequest(url, session);
			DebugLog.log("xmlString: " + xmlString);
			if(!xmlString.equals(""))
			{
				JSONObject xmlObject = new JSONObject(xmlString);
			
				String strList = xmlObject.getString("local_ip_list");
				if(strList != null)
				{
					String[] localList = strList.split(",");
					if(localList != null && localList.length > 0)
					{
						for (int i = 0; i < localList.length; i++) {
							String ip = localList[i];
							if(ip != null)
								ipList.add(ip);
						}
						return ipList;
					}
				}	
			}
			
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}
		return ipList;
	}
	
	/**
	 * Sends a GET to srcPath and returns the body with "\n" after every line, so a body "[]" comes
	 * back as "[]\n". Timeouts are 30 s to connect and 60 s to read. Exceptions are logged, not
	 * thrown. The result is "" when the failure happens before the body is opened, including HTTP
	 * error statuses, where getInputStream throws; it is the text read so far when the failure
	 * happens mid-read.
	 */
	public static String getRequest(String srcPath, Session session)  
	{  		
		StringBuilder xml = null;
		try
		{
	    	BufferedReader reader;
	    	if(session.getSSL().equals(SSLON))
	    	{
				URL url = new URL(srcPath);
				HttpsURLConnection sslconnection = (HttpsURLConnection) url.openConnection();
	        	
	        	// With a known server, the connection gets that server's ID and certificate-pass
	        	// flag through CommonResource.setConnectionInfo; without one,
	        	// CommonResource.setConnectionPass is used.
	        	if(session.getServer() != null)
	        	{
	        		CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
	        	}
	        	else
	        	{
	        		CommonResource.setConnectionPass(sslconnection, null);
	        	}

				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				sslconnection.setConnectTimeout(30000);
				sslconnection.setReadTimeout(60000);
				sslconnection.connect();
				reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
	    	}
	    	else
	    	{
		    		
		    	URL url = new URL(srcPath);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.connect();
				DebugLog.log("Connection_response_code"+connection.getResponseCode());
		        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	}
	    	xml = new StringBuilder();

	        while(true)
	        {
	            String line = reader.readLine();
	            if(line == null)
	            {
	                break;
	            }
	            xml.append(line + "\n");
	        }
	        
	        reader.close();
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}

		if(xml != null)
		{
			return xml.toString();
		}
       
        return "";
	}
	
	/**
	 * Same as getRequest(String, Session) but with caller-chosen connect and read timeouts in
	 * milliseconds; both search methods pass 120000 for each.
	 */
	public static String getRequest(String srcPath, Session session,int ctimeout,int rtimeout)  
	{  		
		StringBuilder xml = null;
		try
		{
	    	BufferedReader reader;
	    	if(session.getSSL().equals(SSLON))
	    	{
	        	URL url = new URL(srcPath);
	        	HttpsURLConnection sslconnection = (HttpsURLConnection)url.openConnection();
	        	
	        	if(session.getServer() != null)
	        	{
	        		CommonResource.setConnectionInfo(sslconnection, session.getServer().getID(), session.getServer().isSslCertificatePass(), null);
	        	}
	        	else
	        	{
	        		CommonResource.setConnectionPass(sslconnection, null);
	        	}

				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				sslconnection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				sslconnection.setConnectTimeout(ctimeout);
				sslconnection.setReadTimeout(rtimeout);
				sslconnection.connect();
	    		reader = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
	    	}
	    	else
	    	{
		    	URL url = new URL(srcPath);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", "QNAP Qfile for Android " + QfileApplication.getVersion());
				connection.setConnectTimeout(ctimeout);
				connection.setReadTimeout(rtimeout);
				connection.connect();
				DebugLog.log("Connection_response_code"+connection.getResponseCode());
		        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	}
	    	xml = new StringBuilder();

	        while(true)
	        {
	            String line = reader.readLine();
	            if(line == null)
	            {
	                break;
	            }
	            xml.append(line + "\n");
	        }
	        
	        reader.close();
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}

		if(xml != null)
		{
			return xml.toString();
		}
       
        return "";
	}
	
	
	/**
	 * Returns the last percentage a download loop wrote. The value belongs to no particular
	 * download, so concurrent downloads overwrite each other's progress.
	 */
	public static int getProgress()
	{
		return progressTemp;
	}
	

	/**
	 * Downloads a listed file into the tmp folder on external storage. An existing copy is reused
	 * when its length equals the item's size and its modification time equals the item's time
	 * text. Returns null when the name resolves outside that folder, no stream is obtained, the
	 * transfer is stopped, a stale copy cannot be deleted, or anything throws.
	 */
	public static File downloadFilefromServer(Session session, FileItem currentFile)
	{		
		File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/QfileHD/tmp/" + currentFile.getName());//create a file for the downloaded contents		
		File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/QfileHD/tmp/");
		// The name is resolved canonically, so an item name such as "../x" that lands outside the
		// temp folder is refused before anything is created.
		if(!isInsideFolder(tempDir, tempDestFile))
		{
			return null;
		}
		FileOutputStream downloadingOutputStream;
		try {
			String filename,path;
			progressTemp = 0;			
			filename = tempDestFile.getName();
			filename=replaceBlank(URLEncoder.encode(filename,"UTF-8"));
			// The source folder is the item's search path when it has a non-empty one; otherwise
			// it is the folder CommonResource reports as current.
			if(currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0)
			{
				path =  replaceBlank(URLEncoder.encode(currentFile.getSearchPath(), "UTF-8"));
			}
			else
			{
				path =  replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8"));
			}

			// File.mkdir creates only the last level, so the parent folder must already exist for
			// the temp folder to be made.
			if(!tempDir.exists())
			{
				tempDir.mkdir();
			}
			if(tempDestFile.exists() == false)
			{
				tempDestFile.createNewFile();

				String url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
				String params = "func=download&";
				params += "sid=" + session.getSid()
				+ "&isfolder=0&source_path=" + path + "&" + "source_file=" + filename + "&source_total=1";

				// Progress divides bytes written by the item's size text, e.g. 5000 bytes of a
				// "20000" item give (int)(0.25 * 100) = 25. A non-numeric size throws, and the
				// method returns null.
				float totalFileLengthBytes = Float.parseFloat(currentFile.getSize());
				DebugLog.log("file length: " + totalFileLengthBytes);
				
				
				InputStream stream = null;
				// The download request is a POST through HttpRequestHelper, with the sid and
				// source details in the body.
				HttpURLConnection urlConnection = HttpRequestHelper.postAndGetConnection(url, session, params);
				if(urlConnection != null)
				{
					stream = urlConnection.getInputStream();
				}
				
				if (stream == null) {
					return null;
				}
				
				downloadingOutputStream = new FileOutputStream(tempDestFile);

				float readFileLengthBytes = 0;
				int numread;
		        byte[] buf = new byte[8192];
				while (true) 
				{
					numread = stream.read(buf);
					if (numread <= 0)
					{
						break;
					}
					// isloading is re-read before every chunk; writing continues only while it
					// stays true.
					if(isloading)
					{
						downloadingOutputStream.write(buf, 0, numread);
						readFileLengthBytes = readFileLengthBytes + numread;
						progressTemp = (int)(readFileLengthBytes / totalFileLengthBytes * 100);
					}
					else
					{
						// On a stop, both streams are closed here, so the isloading test after the
						// loop skips a second close. The partial file stays on disk and null is
						// returned; a later call finds that file, fails the length check and
						// downloads again.
						downloadingOutputStream.close();
						stream.close();
						break;
					}
				} 
				
				if(isloading)
				{
					downloadingOutputStream.flush();
					downloadingOutputStream.close();
				}

				// The item's time text, in the "yyyy/MM/dd HH:mm:ss" form the listing writes,
				// becomes the file's modification time. The reuse check in the else branch
				// compares against it on the next call.
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = sdFormat.parse(currentFile.getTime());
				tempDestFile.setLastModified(date.getTime());	
				
				if(!isloading)
				{
					tempDestFile = null;
				}
				return tempDestFile;
			}
			else
			{
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = sdFormat.parse(currentFile.getTime());
				// The cached copy is reused only when both byte length and millisecond
				// modification time match exactly. Anything else deletes it and downloads again,
				// and null is returned if the delete fails.
				if(tempDestFile.length() == Long.parseLong(currentFile.getSize()) && date.getTime() == tempDestFile.lastModified())
				{
					return tempDestFile;
				}
				else
				{
					if(tempDestFile.delete())
					{
						tempDestFile.createNewFile();
						String url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
						String params = "func=download&";
						params += "sid=" + session.getSid()
						+ "&isfolder=0&source_path=" + path + "&" + "source_file=" + filename + "&source_total=1";

						float totalFileLengthBytes = Float.parseFloat(currentFile.getSize());
						DebugLog.log("file length: " + totalFileLengthBytes);
						
						InputStream stream = null;
						HttpURLConnection urlConnection = HttpRequestHelper.postAndGetConnection(url, session, params);
						if(urlConnection != null)
						{
							stream = urlConnection.getInputStream();
						}
						
						if (stream == null) {
							return null;
						}
						
						downloadingOutputStream = new FileOutputStream(tempDestFile);

						float readFileLengthBytes = 0;
						int numread;
				        byte[] buf = new byte[8192];
						while (true) 
						{
							numread = stream.read(buf);

							if (numread <= 0)
							{
								break;
							}
							if(isloading)
							{
								downloadingOutputStream.write(buf, 0, numread);
								readFileLengthBytes = readFileLengthBytes + numread;
								progressTemp = (int)(readFileLengthBytes / totalFileLengthBytes * 100);
							}
							else
							{
								downloadingOutputStream.close();
								stream.close();
								break;
							}
						}

						if(isloading)
						{
							downloadingOutputStream.flush();
							downloadingOutputStream.close();
						}	
						
						SimpleDateFormat sdormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Date newDate = sdormat.parse(currentFile.getTime());
						tempDestFile.setLastModified(newDate.getTime());
						
						if(!isloading)
						{
							tempDestFile = null;
						}

						return tempDestFile;
					}
					else
					{
						return null;
					}
				}
			}
		} catch (Exception e) 
		{
			DebugLog.log(e);
		}		
		return null;
	}
	
	/**
	 * Downloads a named file into a tmp folder on external storage, distinct from the one
	 * downloadFilefromServer uses, under downloadTargetFileName. The GET carries all parameters in
	 * the URL and progress is measured against the reply's content length. The target is
	 * overwritten every time rather than reused, and any failure or stop through isloading returns
	 * null.
	 */
	public static File downloadSubtitlefromServer(Session session, String downloadPath, String downloadFileName, 
			String downloadTargetFileName, String tmTime)
	{
		String filename,path, url, params;
		InputStream stream = null;
		float totalFileLengthBytes;
		FileOutputStream downloadingOutputStream;
		
		File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qfile/tmp/" + downloadTargetFileName );//create a file for the downloaded contents
		File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qfile/tmp/");
		if(!isInsideFolder(tempDir, tempDestFile))
		{
			return null;
		}
		
		try {			
			progressTemp = 0;			

			filename=replaceBlank(URLEncoder.encode(downloadFileName,"UTF-8"));
			path =  replaceBlank(URLEncoder.encode(downloadPath,"UTF-8"));

			if(!tempDir.exists())
			{
				tempDir.mkdir();			
			}
			tempDestFile.createNewFile();

			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			params = "func=download&"
					+ "sid=" + session.getSid()
					+ "&isfolder=0&source_path=" + path + "&" + "source_file=" + filename + "&source_total=1";
			
			URL downloadURL = null;
			URLConnection ucon;
			// The connection comes straight from URL.openConnection, so unlike getRequest it gets
			// no CommonResource setup and no User-Agent.
			downloadURL = new URL(url + params);

			stream = null;
			ucon = downloadURL.openConnection();
			if(ucon != null)
			{
				stream = ucon.getInputStream();
			}
			
			if (stream != null) {
				
				totalFileLengthBytes = ucon.getContentLength();
				downloadingOutputStream = new FileOutputStream(tempDestFile);

				float readFileLengthBytes = 0;
				int numread;
		        byte[] buf = new byte[8192];
				while (true) 
				{
					numread = stream.read(buf);

					if (numread <= 0)
					{
						break;
					}
					if(isloading)
					{
						downloadingOutputStream.write(buf, 0, numread);
						readFileLengthBytes = readFileLengthBytes + numread;
						progressTemp = (int)(readFileLengthBytes / totalFileLengthBytes * 100);
					}
					else
					{
						downloadingOutputStream.close();
						stream.close();
						break;
					}
				}

				if(isloading)
				{
					downloadingOutputStream.flush();
					downloadingOutputStream.close();
				}	
				// tmTime is read as a decimal count of milliseconds; any other text throws and the
				// method returns null.
				tempDestFile.setLastModified(Long.parseLong(tmTime));
				
				DebugLog.log(" 1223 downloadSubtitlefromServer()2 tmTime:"+tmTime);
				DebugLog.log(" 1223 downloadSubtitlefromServer()2 tempDestFile.lastModified():"+tempDestFile.lastModified());
				
				if(!isloading)
				{
					tempDestFile = null;
				}

				return tempDestFile;
			} else {
				tempDestFile = null;
			}
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
			tempDestFile = null;
		}		
		return tempDestFile;
	}
	
	/**
	 * Fetches a subtitle track through func=subtitle with index 0 and the caller's offset, writing
	 * it under downloadTargetFileName in the same tmp folder as downloadSubtitlefromServer. The
	 * transfer, stop and timestamp rules match that method.
	 */
	public static File downloadRealtimeSubtitlefromServer(Session session, String downloadPath, String downloadFileName, 
			String downloadTargetFileName, String offset, String tmTime) 
	{
		String filename,path, url, params;
		InputStream stream;
		FileOutputStream downloadingOutputStream;
		float totalFileLengthBytes;
		File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qfile/tmp/" + downloadTargetFileName );//create a file for the downloaded contents
		File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qfile/tmp/");
		if(!isInsideFolder(tempDir, tempDestFile))
		{
			return null;
		}
		
		try {			
			progressTemp = 0;			
	
			filename=replaceBlank(URLEncoder.encode(downloadFileName,"UTF-8"));
			path =  replaceBlank(URLEncoder.encode(downloadPath,"UTF-8"));
			
			if(!tempDir.exists())
			{
				tempDir.mkdir();			
			}
			tempDestFile.createNewFile();
						
			url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
			params = "func=subtitle&"
					+ "sid=" + session.getSid()
					+ "&index=0"
					+ "&path=" + path
					+ "&file_name=" + filename
					+ "&offset=" + offset;
			
			URL downloadURL = null;
			URLConnection ucon;
			downloadURL = new URL(url + params);

			stream = null;
			ucon = downloadURL.openConnection();
			if(ucon != null)
			{
				stream = ucon.getInputStream();
			} 
			
			if (stream != null) {
				
				totalFileLengthBytes = ucon.getContentLength();
				downloadingOutputStream = new FileOutputStream(tempDestFile);

				float readFileLengthBytes = 0;
				int numread;
		        byte[] buf = new byte[8192];
				while (true) 
				{
					numread = stream.read(buf);

					if (numread <= 0)
					{
						break;
					}
					if(isloading)
					{
						downloadingOutputStream.write(buf, 0, numread);
						readFileLengthBytes = readFileLengthBytes + numread;
						progressTemp = (int)(readFileLengthBytes / totalFileLengthBytes * 100);
					}
					else
					{
						downloadingOutputStream.close();
						stream.close();
						break;
					}
				}

				if(isloading)
				{
					downloadingOutputStream.flush();
					downloadingOutputStream.close();
				}	
				tempDestFile.setLastModified(Long.parseLong(tmTime));
				
				if(!isloading)
				{
					tempDestFile = null;
				}
				return tempDestFile;
			}
			else
				return null;
		} catch (Exception e) {
			DebugLog.log(e);
		}		
		return null;
	}
	
	
	
	/**
	 * Builds the GET URL that downloads one file. Path and name are encoded with spaces as "%20",
	 * and the Qsync sid is used whenever the session holds one. Returns "" if encoding fails.
	 */
	public static String DownloadPath(Session session, String path, String newname)
	{
		String http;

		try {
			path = replaceBlank(URLEncoder.encode(path, "UTF-8"));
			newname = replaceBlank(URLEncoder.encode(newname, "UTF-8"));
	
			http = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=download&";

			http = http + "sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&isfolder=0&source_path=" + path
					+ "&source_file=" + newname + "&source_total=1";
		} catch (Exception e) {
			
			DebugLog.log(e);
			http = "";
		}
	
		return http;
	}

	/**
	 * Builds a get_viewer URL for one file. It always uses plain http, the session's getWfmPort()
	 * and the normal sid, regardless of the scheme and port used for listing, and returns "" on
	 * failure.
	 */
	public static String generateAirplayPath(Session session, String path, String newname)
	{
		
		String http;
		
		try {
			path = replaceBlank(URLEncoder.encode(path, "UTF-8"));
			newname = replaceBlank(URLEncoder.encode(newname, "UTF-8"));
			
			http = "http://" + session.getServerHost() + ":" + session.getWfmPort() 
						+ "/cgi-bin/filemanager/utilRequest.cgi?func=get_viewer"
						+ "&sid=" + session.getSid() 
						+ "&isfolder=" + 0
						+ "&source_path=" + path
						+ "&source_file=" + newname
						+ "&source_total=" + 1;
		} 
		catch (Exception e) 
		{		
			http = "";
			DebugLog.log(e);
		}
		return http;
	}
	
	/**
	 * Turns the "+" that URLEncoder writes for a space into "%20", e.g. "a b.txt" becomes
	 * "a+b.txt" and then "a%20b.txt". A literal "+" in the original text is already "%2B" after
	 * encoding and is left alone; a null argument throws.
	 */
	public static String replaceBlank(String str)
	{
		if(str.contains("+")) {
			str = str.replace("+", "%20");
		}
		return str;
	}

	/**
	 * Fills fileItem with media details from a func=stat POST with detail=1 and media=1:
	 * dimensions, duration, bitrate, codecs and rotation when present, plus a video-support map of
	 * rtt_support and rendition keys. Returns false for a null session or any failure, and
	 * failures are posted to the Handler. A non-numeric width or height also counts as a failure.
	 */
	public static boolean getMediaFileStat(Session session, String path, Context ct, Handler errorhandler, FileItem fileItem){
		String response = "";
		String encodePath, encodeFileName;
		JSONObject xmlObject = null;
		
		if (session == null) {
			return false;
		}

		try
		{
			encodePath = replaceBlank(URLEncoder.encode(path, "UTF-8"));
			encodeFileName = replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort();
			destUrl += "/cgi-bin/filemanager/utilRequest.cgi?&func=stat" 
					+ "&sid=" + session.getSid();
			String postData = "&file_total=" + "1" 
							+ "&path=" + encodePath 
							+ "&file_name=" + encodeFileName
							+ "&detail=" + "1"
							+ "&media=" + "1";
			DebugLog.log("destUrl: " + destUrl + postData);					
			response = HttpRequestHelper.post(destUrl, session, postData);
			DebugLog.log("response: " + response);
			 
			// A reply that is not JSON, or that lacks "datas", throws and the method returns false
			// before anything is set on the item except any values already copied.
			xmlObject = new JSONObject(response);

			HashMap<String,String> videoSupportInfo = new HashMap<String,String>();
			if(xmlObject.has("rtt_support"))
			{
				String rttSupport = xmlObject.getString("rtt_support");
				videoSupportInfo.put("rtt_support", rttSupport);
			}
			JSONArray jsonArray = new JSONArray(xmlObject.getString("datas").toString());		
			// If the reply holds several entries, each one overwrites the previous values on the
			// same item and map, so the last entry wins; the map is attached only after the loop.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj =  jsonArray.getJSONObject(i);
				
				String duration;

				String bitrate;
				String vcodec;
				String acodec;


				if(obj.has("width")) {
					fileItem.setWidth(Integer.parseInt(obj.getString("width")));
				}
				
				if(obj.has("height")) {
					fileItem.setHeight(Integer.parseInt(obj.getString("height")));
				}
				if(obj.has("duration")) {
					duration = obj.getString("duration");
					fileItem.setDuration(duration);
				}
				
				if(obj.has("bitrate")) {
					bitrate = obj.getString("bitrate");
					fileItem.setBitrate(bitrate);
				}
				if(obj.has("vcodec")) {
					vcodec = obj.getString("vcodec");
					fileItem.setVideoCodec(vcodec);
				}
				if(obj.has("acodec")) {
					acodec = obj.getString("acodec");
					fileItem.setAudioCodec(acodec);
				}
				
				/// For Video Rotate
				if(obj.has("rotate")) {
					String rotate = obj.getString("rotate");
					fileItem.setRotate(rotate);
				}
				
				if(obj.has("mp4_240"))
				{
					String mp4_240 = obj.getString("mp4_240");
					videoSupportInfo.put("mp4_240", mp4_240);
				}

				if(obj.has("mp4_360"))
				{
					String mp4_360 = obj.getString("mp4_360");
					videoSupportInfo.put("mp4_360", mp4_360);
				}

				if(obj.has("mp4_480"))
				{
					String mp4_480 = obj.getString("mp4_480");
					videoSupportInfo.put("mp4_480", mp4_480);
				}

				if(obj.has("mp4_720"))
				{
					String mp4_720 = obj.getString("mp4_720");
					videoSupportInfo.put("mp4_720", mp4_720);
				}

				if(obj.has("flv_720"))
				{
					String flv_720 = obj.getString("flv_720");
					videoSupportInfo.put("flv_720", flv_720);
				}
				
				if(obj.has("mp4_1080"))
				{
					String mp4_1080 = obj.getString("mp4_1080");
					videoSupportInfo.put("mp4_1080", mp4_1080);
				}
			}
			fileItem.setVideoSupportInfo(videoSupportInfo);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
			if(errorhandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null) 
				{
					Bundle bundle = new Bundle();
					bundle.putString("response", response);
					msg.obj = new Exception(e);
					msg.setData(bundle);
					errorhandler.sendMessage(msg);
				}
			}	
			return false;
		}
		return true;
	}

	/**
	 * Compares canonical paths, with a trailing separator on the folder so that a sibling such as
	 * "tmp2" does not count as inside "tmp". A path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch(IOException e)
		{
			DebugLog.log(e);
			return false;
		}
	}

	/**
	 * Returns false only for a name starting with ".qsync" in a path under "/home/.Qsync"; every
	 * other combination is accepted.
	 */
	private static boolean validateFilename(String path, String name)
	{
		if(path.startsWith("/home/.Qsync"))
		{
			if(name.startsWith(".qsync"))
				return false;
		}
		return true;
	}	

}
