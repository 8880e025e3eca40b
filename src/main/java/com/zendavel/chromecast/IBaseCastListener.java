/*
 * Callback contract through which cast connection, application, media-state and volume events
 * reach their listeners. Every implementing class must define all fifteen methods, because the
 * interface has no default bodies.
 */
package com.zendavel.chromecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;

/**
 * The events that ChromeCastManager reports to its consumers (MediaCastListenerImpl and its
 * subclasses).
 */
public interface IBaseCastListener {
	public void onDeviceConnected(CastDevice device);

	public void onDeviceDisconnected();

	/**
	 * Called once the receiver application is connected, with its metadata, status text, session
	 * id and wasLaunched.
	 */
	public void onApplicationConnected(ApplicationMetadata applicationMetadata, String applicationStatus, String sessionId, boolean wasLaunched);

	public void onApplicationDisconnected(int statusCode);

	public void onApplicationStatusChanged();

	public void onApplicationStopFailed(int statusCode);

	/**
	 * resourceId carries the status code of the failed operation, type one of the
	 * ChromeCastManager.OPERATION_* values.
	 */
	public void onFailed(String message, int resourceId, int type);

	public void onMediaPlayEnd();

	public void onMediaRouterCount(int count);

	public void onRemoteMediaInvoke();

	/**
	 * changeType is one of the ChromeCastManager.CONTENT_CHANGE_* values.
	 */
	public void onRemoteMediaPlayerMetadataUpdated(int changeType);

	/**
	 * playbackState is one of the ChromeCastManager.PLAYER_STATE_* values.
	 */
	public void onRemoteMediaPlayerStatusUpdated(int playbackState);

	public void onVolumeChanged(double volume);

	public void updateMediaStatus(int mediaStatus);

	/**
	 * Both are in milliseconds.
	 */
	public void updateSeekbar(int position, int duration);
}
