/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services. The
 * services that the app uses (the cast API of this stand-in) are compiled into the app and run in
 * its process, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // A fixed SUCCESS here; the library checks the installed services.
        return ConnectionResult.SUCCESS;
    }
}
