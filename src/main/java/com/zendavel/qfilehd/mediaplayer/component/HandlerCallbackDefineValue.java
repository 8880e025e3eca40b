/*
 * The "what" codes that ChromecastController puts on Messages sent to its registered Handler for
 * cast device and media events.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public class HandlerCallbackDefineValue {
	//Cast event
	public static final int CHROMECAST_REMOTE_MEDIA_INVOKE = 1;
	public static final int CHROMECAST_DEVICE_CONNECTED = 2;
	public static final int CHROMECAST_DEVICE_DISCONNECTED = 3;
	public static final int CHROMECAST_VOLUME_CHANGED = 4;
	public static final int CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP = 5;
}
