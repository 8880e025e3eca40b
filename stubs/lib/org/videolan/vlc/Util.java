/*
 * Stand-in for org.videolan.vlc.Util of the VLC for Android app: access to the LibVLC instance,
 * time formatting and a few device checks.
 */
package org.videolan.vlc;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {

    public static LibVLC getLibVlcInstance(Context context) throws LibVlcException {
        return LibVLC.getInstance(context);
    }

    /**
     * "h:mm:ss" from one hour on, else "m:ss"; a negative time gets a leading "-".
     * For example 3723000 gives "1:02:03" and 65000 gives "1:05".
     */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        String time = hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
        return negative ? "-" + time : time;
    }

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** A device without hardware back and home keys shows an on-screen navigation bar. */
    public static boolean hasNavBar() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    /** The combined system bar of large screens on Honeycomb to ICS (API 11-15). */
    public static boolean hasCombBar(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                && size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
