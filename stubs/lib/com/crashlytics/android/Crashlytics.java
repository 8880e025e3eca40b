/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-report service. The app only starts
 * it; this stand-in reports nothing, so start does nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}
