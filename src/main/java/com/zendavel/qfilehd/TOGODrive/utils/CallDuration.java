/*
 * Broadcast receiver whose onReceive ignores every intent; its static flag and two timestamps are
 * declared but not set here.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallDuration extends BroadcastReceiver
{
    static int flagAudio = 0;
    static long start_time;
    static long end_time;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
