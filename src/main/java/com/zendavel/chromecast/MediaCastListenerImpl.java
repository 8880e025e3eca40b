/*
 * Implements IBaseCastListener with empty bodies for every callback, so an instance of this class
 * ignores every connection, application, volume, progress, failure and playback event. A subclass
 * can override only the callbacks it needs and inherit no-ops for the rest.
 */
package com.zendavel.chromecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * Our customized listener to receive cast callbacks
 */
public class MediaCastListenerImpl implements IBaseCastListener{


	@Override
	public void onDeviceConnected(CastDevice mSelectedDevice) {
	}


	@Override
	public void onApplicationConnected(
			ApplicationMetadata applicationMetadata, String applicationStatus,
			String sessionId, boolean wasLaunched) {
	}

	@Override
	public void onApplicationDisconnected(int statusCode) {

	}

	@Override
	public void onDeviceDisconnected() {

	}


	@Override
	public void onApplicationStatusChanged() {

	}

	@Override
	public void onApplicationStopFailed(int statuscode) {
	}

    /**
     * Receives a route count but, like the other callbacks here, discards it.
     */
    @Override
    public void onMediaRouterCount(int count) {
    }

	@Override
	public void onVolumeChanged(double value) {

	}

	@Override
	public void updateSeekbar(int position, int duration) {

	}

	@Override
	public void updateMediaStatus(int mediaStatus) {

	}

	@Override
	public void onFailed(String str, int resourceId, int type) {

	}

	@Override
	public void onRemoteMediaInvoke() {

	}


	@Override
	public void onMediaPlayEnd() {

	}

	@Override
	public void onRemoteMediaPlayerStatusUpdated(int playBackStatus) {

	}

	@Override
	public void onRemoteMediaPlayerMetadataUpdated(int errCode) {

	}
}
