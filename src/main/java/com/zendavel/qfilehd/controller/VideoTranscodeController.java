/*
 * Sends video transcoding requests for files on a NAS through its filemanager CGI and turns the
 * replies into result objects. Each static method builds a GET URL from the session's scheme,
 * host, port and sid plus URL-encoded path and file names. It then either passes the raw reply to
 * NasDaemonTaskState.parse or reads fields from it as JSON. Queue and delete requests prefer the
 * Qsync sid when one is set, while capability, status and cancel requests use the plain sid. Each
 * method catches exceptions raised while building, fetching or parsing, logs them and returns
 * defaults, so callers must inspect the returned values.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTranscodeController {
	public static final int ON_THE_FLY_OKAY = 0;
	public static final int ON_THE_FLY_ERROR_UNKNOWN = 1;
	public static final int ON_THE_FLY_ERROR_RESOURCE_FULL = 2;

	/**
	 * Resolution flags are distinct powers of two, so they can be OR-ed into the mask given to
	 * addToQueue. For example, RESOLUTION_720 | RESOLUTION_1080 is 4 + 16 = 20. Bit order doesn't
	 * follow size: 480 is 8 while 720 is 4.
	 */
	public static final int RESOLUTION_240 = 1;
	public static final int RESOLUTION_360 = 2;
	public static final int RESOLUTION_720 = 4;
	public static final int RESOLUTION_480 = 8;
	public static final int RESOLUTION_1080 = 16;
	
	/**
	 * Requests queuing (op=3, subop=0) of the named files under currentPath and returns the parsed
	 * reply. On an exception the returned state is the freshly constructed one, unparsed. A mask
	 * of zero or less omits the mask parameter entirely rather than sending 0.
	 */
	public static NasDaemonTaskState addToQueue(Session user, String currentPath, ArrayList<String> fileNames, int mask)
	{
		NasDaemonTaskState result = new NasDaemonTaskState();

		try
		{
			// The path and names are URL-encoded as UTF-8 and then passed through replaceBlank
			// before being appended.
			String encodePath = HttpRequestHelper.replaceBlank(URLEncoder.encode(currentPath, "UTF-8"));
			String testFileNames = "";

			// filename
			for (String filename : fileNames)
			{
				// Each name becomes its own repeated filename parameter, and total carries the
				// count. For files a.mp4 and b.mp4 the query ends with
				// &total=2&filename=a.mp4&filename=b.mp4, and an empty list sends total=0 with no
				// filename.
				testFileNames += "&filename=" + HttpRequestHelper.replaceBlank(URLEncoder.encode(filename, "UTF-8"));
			}
		
			// The Qsync sid is used when it is non-empty, otherwise the ordinary session sid.
			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" + "filemanager/utilRequest.cgi?func=video_ml_queue" +
				"&sid=" + (user.getQsyncSid().isEmpty() ? user.getSid() : user.getQsyncSid()) + "&op=3" +
				"&subop=0" + "&path=" + encodePath + "&total=" + fileNames.size() + testFileNames;

			if (mask > 0)
			{
				destUrl += "&mask=" + mask;
			}

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);
			result.parse(response);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return result;
	}
	
	/**
	 * Asks the server to delete transcoded output for the named files. Unlike the queue requests,
	 * this one spells the parameters file_name and file_total rather than filename and total, and
	 * adds mode=2.
	 */
	public static NasDaemonTaskState deleteTranscode(Session user, String currentPath, ArrayList<String> fileNames)
	{
		NasDaemonTaskState result = new NasDaemonTaskState();

		try
		{
			String encodePath = HttpRequestHelper.replaceBlank(URLEncoder.encode(currentPath, "UTF-8"));
			String testFileNames = "";

			// filename
			for (String filename : fileNames)
			{
				testFileNames += "&file_name=" + HttpRequestHelper.replaceBlank(URLEncoder.encode(filename, "UTF-8"));
			}

			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" + "filemanager/utilRequest.cgi?func=delete_transcode" +
				"&sid=" + (user.getQsyncSid().isEmpty() ? user.getSid() : user.getQsyncSid()) +
				"&path=" + encodePath + "&file_total=" + fileNames.size() + "&mode=2" + testFileNames;

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);
			result.parse(response);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return result;
	}
	
	/**
	 * Removes the named files from the queue through the same video_ml_queue function as
	 * addToQueue, but with op=5 and no subop or mask.
	 */
	public static NasDaemonTaskState deleteFromQueue(Session user, String currentPath, ArrayList<String> fileNames)
	{
		NasDaemonTaskState result = new NasDaemonTaskState();

		try
		{
			String encodePath = HttpRequestHelper.replaceBlank(URLEncoder.encode(currentPath, "UTF-8"));
			String testFileNames = "";

			// filename
			for (String filename : fileNames)
			{
				testFileNames += "&filename=" + HttpRequestHelper.replaceBlank(URLEncoder.encode(filename, "UTF-8"));
			}
		
			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" + "filemanager/utilRequest.cgi?func=video_ml_queue" +
				"&sid=" + (user.getQsyncSid().isEmpty() ? user.getSid() : user.getQsyncSid()) + "&op=5" +
				"&path=" + encodePath + "&total=" + fileNames.size() + testFileNames;
		

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);
			result.parse(response);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return result;
	}
	
	/**
	 * Reads three flags from the JSON reply; each becomes true only when its key is present with
	 * value 1. Keys are checked in order, so if getInt throws on a non-numeric medialibHWTS, the
	 * later flags keep their defaults. A reply that is not a JSON object leaves all three false.
	 */
	public static VideoTranscodeCapability fetchCapability(Session user)
	{
		VideoTranscodeCapability capability = new VideoTranscodeCapability();

		try
		{
			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" +
				"filemanager/utilRequest.cgi?func=hwts" + "&sid=" + user.getSid();

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);

			JSONObject root = new JSONObject(response);
			{
				if (root.has("medialibHWTS") == true)
				{
					int medialibHWTS = root.getInt("medialibHWTS");
					if (medialibHWTS == 1)
					{
						capability.setHasHardwareTranscodeSupport(true);
					}
				}

				if (root.has("QTranscode") == true)
				{
					int qtranscode = root.getInt("QTranscode");
					if (qtranscode == 1)
					{
						capability.setQtranscodeInstalled(true);
					}
				}

				if (root.has("mmCodex") == true)
				{
					int codex = root.getInt("mmCodex");
					if (codex == 1)
					{
						capability.setMmCodexInstalled(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return capability;
	}

	/**
	 * Returns the server's est value, or -1 when the key is absent or any step fails. When
	 * resultDatas is non-null and the reply has a datas array, the list is cleared and refilled
	 * with one entry per array element; otherwise it is left untouched.
	 */
	public static int fetchOnTheFlyTranscodeStatus(Session user, String currentPath, String moviePath,
			ArrayList<OnTheFlyTranscodeTaskData> resultDatas)
	{
		int est = -1;

		try
		{
			String encodePath = HttpRequestHelper.replaceBlank(URLEncoder.encode(currentPath, "UTF-8"));
			String encodeFileName = HttpRequestHelper.replaceBlank(URLEncoder.encode(moviePath, "UTF-8"));

			// The mask is fixed at 2 here, independent of any mask a caller passed to addToQueue.
			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" +
				"filemanager/utilRequest.cgi?func=est_transcode" + "&sid=" + user.getSid() + "&mask=2" + "&path=" + encodePath +
				"&filename=" + encodeFileName;

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);

			JSONObject root = new JSONObject(response);
			{
				if (root.has("est") == true)
				{
					est = root.getInt("est");

					if (resultDatas != null)
					{
						if (root.has("datas") == true)
						{
							resultDatas.clear();

							JSONArray datas = root.getJSONArray("datas");

							// Each entry must carry pid, ip, username, tag and resolution. A
							// missing or mistyped field throws partway through, leaving
							// resultDatas with only the entries added before it, while est has
							// already been set but -1 is still returned.
							for (int i = 0; i < datas.length(); i++)
							{
								JSONObject obj = datas.getJSONObject(i);
								OnTheFlyTranscodeTaskData data = new OnTheFlyTranscodeTaskData();

								data.setPid(obj.getInt("pid"));
								data.setIp(obj.getString("ip"));
								data.setUsername(obj.getString("username"));
								data.setTag(obj.getString("tag"));
								data.setResolution(obj.getString("resolution"));
								resultDatas.add(data);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return est;
	}
	
	/**
	 * Asks the server to stop the transcode identified by pid. The pid is appended without URL
	 * encoding, so a value containing & or spaces would alter the query.
	 */
	public static NasDaemonTaskState cancelOnTheFlyTranscode(Session user, String pid)
	{
		NasDaemonTaskState result = new NasDaemonTaskState();

		try
		{
			String destUrl = user.getSSL() + user.getServerHost() + user.getPort() + "/cgi-bin/" +
				"filemanager/utilRequest.cgi?func=kill_transcode" + "&sid=" + user.getSid() + "&pid=" + pid;

			DebugLog.log("destUrl: " + destUrl);

			String response = HttpRequestHelper.get(destUrl, user);

			DebugLog.log("response: " + response);
			result.parse(response);
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}

		return result;
	}
	
	/**
	 * Holds the three capability flags filled by fetchCapability; all start false, so a failed
	 * fetch reports no support.
	 */
	public static class VideoTranscodeCapability
	{
		private boolean hasHardwareTranscodeSupport = false;
		private boolean isQtranscodeInstalled = false;
		private boolean isMmCodexInstalled = false;

		public boolean hasHardwareTranscodeSupport()
		{
			return hasHardwareTranscodeSupport;
		}

		public void setHasHardwareTranscodeSupport(boolean hasHardwareTranscodeSupport)
		{
			this.hasHardwareTranscodeSupport = hasHardwareTranscodeSupport;
		}

		public boolean isQtranscodeInstalled()
		{
			return isQtranscodeInstalled;
		}

		public void setQtranscodeInstalled(boolean isQtranscodeInstalled)
		{
			this.isQtranscodeInstalled = isQtranscodeInstalled;
		}

		public boolean isMmCodexInstalled()
		{
			return isMmCodexInstalled;
		}

		public void setMmCodexInstalled(boolean isInstalled)
		{
			this.isMmCodexInstalled = isInstalled;
		}
	}
	
	/**
	 * One running on-the-fly transcode as listed by fetchOnTheFlyTranscodeStatus. The pid defaults
	 * to -1 and the strings to empty until the setters fill them.
	 */
	public static class OnTheFlyTranscodeTaskData
	{
		private int pid = -1;
		private String ip = "";
		private String username = "";
		private String tag = "";
		private String resolution = "";

		public int getPid()
		{
			return pid;
		}

		public void setPid(int pid)
		{
			this.pid = pid;
		}

		public String getIp()
		{
			return ip;
		}

		public void setIp(String ip)
		{
			this.ip = ip;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}

		public String getTag()
		{
			return tag;
		}

		public void setTag(String tag)
		{
			this.tag = tag;
		}

		public String getResolution()
		{
			return resolution;
		}

		public void setResolution(String resolution)
		{
			this.resolution = resolution;
		}
	}
}
