/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services: why a
 * connection failed, SUCCESS when nothing failed.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
