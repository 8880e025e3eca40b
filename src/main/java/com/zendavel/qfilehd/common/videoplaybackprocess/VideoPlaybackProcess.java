/*
 * Builds the playback URL for a video file and can then start streaming it. process() turns the
 * file item's download path into a viewer path and appends a quality parameter. That parameter
 * depends on the VideoInfo resolution, the real-time-transcode flag and the session firmware
 * version. The URL is stored back into the VideoInfo, which is then handed with the activity,
 * session and item to CommonResource.streamingVideoPlaybackProcess.
 */
package com.zendavel.qfilehd.common.videoplaybackprocess;

import android.app.Activity;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;

public class VideoPlaybackProcess implements VideoProcessInterface {
	private Activity activity = null;
	private Session session = null;
	private FileItem fileItem = null;
	private VideoInfo videoInfo = null;
	/**
	 * When false, process() only sets the media URL and skips the streaming hand-off; it defaults
	 * to true.
	 */
	private Boolean isEnableStreamProcess = true;

	public VideoPlaybackProcess(Activity act, Session sess, FileItem item,
			VideoInfo info) {
		this.activity = act;
		this.session = sess;
		this.fileItem = item;
		this.videoInfo = info;
	}

	@Override
	public void process() {
		// With no VideoInfo, nothing is built or started; otherwise every func=download in the
		// path becomes func=get_viewer and the rest is kept.
		if (this.videoInfo != null) {
			String url = this.fileItem.getPath().replace("func=download",
					"func=get_viewer");
			int res = this.videoInfo.getResolution();
			boolean supportRTTResolution = false;
			// Chooses between the per-resolution s= parameter and the plain rtt=1 flag for
			// transcoded playback, from the helper's comparison of "4.1.1" with the NAS firmware
			// version.
			if (HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0) {
				supportRTTResolution = true;
			}
			boolean isRRT = videoInfo.isRealTimeTranscode();

			// Codes 1 to 5 map to 240p through 1080p, and any other value adds no quality
			// parameter. Example: code 3 without real-time transcoding appends &format=mp4_480;
			// with it, &s=480p or &rtt=1 depending on the firmware check.
			switch (res) {
			case 1: // 240p
				if (isRRT) {
					if (supportRTTResolution) {
						url += "&s=240p";
					} else {
						url += "&rtt=1";
					}
				} else {
					url += "&format=mp4_240";
				}
				break;
			case 2: // 360p
				if (isRRT) {
					if (supportRTTResolution) {
						url += "&s=360p";
					} else {
						url += "&rtt=1";
					}
				} else {
					url += "&format=mp4_360";
				}
				break;
			case 3: // 480p
				if (isRRT) {
					if (supportRTTResolution) {
						url += "&s=480p";
					} else {
						url += "&rtt=1";
					}
				} else {
					url += "&format=mp4_480";
				}
				break;
			case 4: // 720p
				if (isRRT) {
					if (supportRTTResolution) {
						url += "&s=720p";
					} else {
						url += "&rtt=1";
					}
				} else {
					url += "&format=mp4_720";
				}
				break;
			case 5: // 1080p
				if (isRRT) {
					if (supportRTTResolution) {
						url += "&s=1080p";
					} else {
						url += "&rtt=1";
					}
				} else {
					url += "&format=mp4_1080";
				}
				break;
			}

			// Set before the hand-off, so the VideoInfo passed on already carries the finished
			// URL.
			this.videoInfo.setMediaURL(url);
			if (isEnableStreamProcess) {
				CommonResource.streamingVideoPlaybackProcess(activity, session,
						fileItem, videoInfo);
			}
		}
	}

	public FileItem getFileItem() {
		return fileItem;
	}

	public void setFileItem(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public boolean isEnableStreamProcess() {
		return isEnableStreamProcess;
	}

	public void enableStreamProcess(boolean bool) {
		this.isEnableStreamProcess = bool;
	}

}
