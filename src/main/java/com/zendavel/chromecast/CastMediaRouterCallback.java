/*
 * Tracks cast routes reported by MediaRouter and passes them on to a DeviceSelectionListener. Each
 * added non-default route raises a counter and is reported with the new count. Selecting a route
 * pulls the CastDevice out of its extras, and unselecting reports a null device. The counter is
 * static, so every instance shares it, and each constructor or a call to resetCount sets it back
 * to zero.
 */
package com.zendavel.chromecast;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.debugtools.DebugLog;

public class CastMediaRouterCallback extends MediaRouter.Callback {
	private static final String TAG = "CastMediaRouterCallback";
	private DeviceSelectionListener selectDeviceInterface;
	/**
	 * Static, so all instances and getRounterCount see one value; two added routes are reported
	 * with counts 1 and then 2.
	 */
	private static int ROUTE_COUNT=0;
	
	private final Context mContext;

	public CastMediaRouterCallback(Context  context) {
		mContext = context;
		// A new callback starts its count from zero, discarding routes counted by any earlier
		// instance.
		ROUTE_COUNT = 0;
	}
	
	public void setDeviceSelectionListener(DeviceSelectionListener callback){
		selectDeviceInterface = callback;
	}
	@Override
	public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
		DebugLog.log(TAG+"onRouteAdded");
		// The router's default route is never counted or reported.
		if(!router.getDefaultRoute().equals(route)){
			ROUTE_COUNT++;
			selectDeviceInterface.onCastDeviceDetected(route,ROUTE_COUNT);
		}
		
	}
	
	@Override
	public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
		DebugLog.log(TAG+"onRouteRemoved");
		// Removals of the default route are ignored and the count never drops below zero. The
		// listener hears of removals only when the count reaches zero, as a null route with count 0.
		if(ROUTE_COUNT>0 && !router.getDefaultRoute().equals(route)){
			ROUTE_COUNT--;
			if(ROUTE_COUNT==0){
				selectDeviceInterface.onCastDeviceDetected(null,ROUTE_COUNT);
			}
		}
	}
	
	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
		DebugLog.log(TAG+"onRouteSelected: info=" + info);
				// The extras may hold no cast device, so the selected device can be null, which is
				// why the log line below checks for it.
				CastDevice mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
		if(selectDeviceInterface != null){
			selectDeviceInterface.onDeviceSelected(mSelectedDevice);
			DebugLog.log(TAG+"onResult: mSelectedDevice=" + (mSelectedDevice != null ? mSelectedDevice.getFriendlyName() : null));
		}
	}
	
	@Override
	public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
		DebugLog.log(TAG+"onRouteUnselected: route=" + route);
		if (selectDeviceInterface != null) {
			// Unselecting reuses the selection callback with a null device, so one listener method
			// covers both changes.
			selectDeviceInterface.onDeviceSelected(null);
		}
	}

	public static void resetCount() {
		ROUTE_COUNT = 0;
	}
	
	public static int getRounterCount(){
		return ROUTE_COUNT;
	}
}
