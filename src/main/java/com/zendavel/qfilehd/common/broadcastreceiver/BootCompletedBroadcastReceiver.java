/*
 * Starts the sync service whenever this receiver gets a broadcast. It also offers a helper that
 * restarts the service off the caller's thread by stopping and then starting it.
 */
package com.zendavel.qfilehd.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.qsync.QsyncService;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
	private static final int BOOT_ON_DELAY = 120;
	private static long mRestartInterval = BOOT_ON_DELAY * 250;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A failure to start the service is logged and swallowed, so the receiver returns
		// normally.
		try {
			DebugLog.log("Starting QsyncService...");
			Intent serviceIntent = new Intent(context, QsyncService.class);
			context.startService(serviceIntent);
		} catch (Exception e) {
			DebugLog.log(e);			
		}
	}
	
	public static void RestartQsyncService(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stop runs before start on the same thread, so the start request follows the
				// stop.
				final Intent intent = new Intent(context, QsyncService.class);
				context.stopService(intent);
				context.startService(intent);
			}
        }).start();
		
	}
}
