/*
 * Callbacks through which CastMediaRouterCallback reports the selected cast device and route count
 * changes.
 */
package com.zendavel.chromecast;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public interface DeviceSelectionListener {
	public void onDeviceSelected(CastDevice castDevice) ;
	public void onCastDeviceDetected(MediaRouter.RouteInfo routeinfo, int routerCount);
}
