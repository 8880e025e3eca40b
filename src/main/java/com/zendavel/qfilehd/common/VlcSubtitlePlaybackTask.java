/*
 * Fetches the real-time subtitle for the VLC player on the calling thread, then on the UI thread
 * closes the loading dialog and opens VLCPlayerActivity.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;

class VlcSubtitlePlaybackTask implements Runnable {
    private final Activity activity;

    VlcSubtitlePlaybackTask(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        // A failed subtitle download is only logged. The player is still started from the finally
        // block, so playback never depends on subtitles.
        try {
            // Runs on the thread that runs this task; the UI is touched only in the posted
            // runnable.
            VLCPlayerActivity.downloadRealtimeSubtitle("0");
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                    // The intent names only the target class and carries no extras.
                    Intent vlcIntent = new Intent();
                    vlcIntent.setClass(activity, VLCPlayerActivity.class);
                    activity.startActivity(vlcIntent);
                }
            });
        }
    }
}
