/*
 * On each connectivity broadcast where a network is available, a worker thread acts on sync,
 * upload and download work. It either cancels running tasks or resumes tasks paused for Wi-Fi,
 * chosen by connection type and the wifi_only setting. The current availability is logged
 * afterwards either way.
 */
package com.zendavel.qfilehd.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
	public void onReceive(final Context context, final Intent intent) {
		final Context receiverContext = context;
		if (NetworkCheck.networkIsAvailable(receiverContext)) {
			// Work runs off the receiver's thread. Each service is looked up inside the thread and
			// skipped when null or, for sync, when not ready.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final UploadService uploadService = CommonResource.getUploadService();
					final DownloadService downloadService = CommonResource.getDownloadService();

					// Cancels only when the reported type is 3 and wifi_only in qfile_preferences
					// is 1. Every other case resumes paused tasks, including a missing wifi_only,
					// which defaults to 0.
					if (NetworkCheck.getConnectiveType() == 3 &&
							receiverContext.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1) {
						DebugLog.log("cancelAllRunningTasks");
						if (QsyncService.isReady()) {
							QsyncService.cancelAllRunningTasks();
						}
						if (uploadService != null) {
							uploadService.cancelAllRunningTasks();
						}
						if (downloadService != null) {
							downloadService.cancelAllRunningTasks();
						}
					} else {
						DebugLog.log("startAllWifiOnlyFailedTasks");
						if (QsyncService.isReady()) {
							QsyncService.startAllWifiOnlyFailedTasks();
						}
						if (uploadService != null) {
							uploadService.startAllIncompletedWifiPausedTasks();
						}
						if (downloadService != null) {
							downloadService.startAllIncompletedWifiPausedTasks();
						}
					}
				}
			}).start();
		}
		DebugLog.log("SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION: " + NetworkCheck.networkIsAvailable(receiverContext));
	}
}
