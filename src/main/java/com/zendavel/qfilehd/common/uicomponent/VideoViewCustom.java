/*
 * VideoView overload that takes a server id and reroutes https addresses through
 * CommonResource.getUrlFromTransferHttpServer before playing.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.zendavel.qfilehd.common.CommonResource;

/**
 * The native player's VideoView. An https address is played through the app's local transfer
 * server, which opens it with the certificate stored for the server, as the audio player does.
 */
public class VideoViewCustom extends VideoView {
	public VideoViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoURI(Uri uri, String serverId) {
		String url = uri.toString();
		// Other addresses, such as http ones, are passed on unchanged.
		if (url.startsWith("https")) {
			url = CommonResource.getUrlFromTransferHttpServer(getContext(), url, serverId);
		}
		// Calls the inherited single-argument setVideoURI, not this overload.
		setVideoURI(Uri.parse(url));
	}
}
