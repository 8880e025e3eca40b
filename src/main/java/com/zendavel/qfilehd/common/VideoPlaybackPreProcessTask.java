/*
 * Wraps CommonResource.videoPlaybackPreProcess in a Runnable built with the activity, session and
 * file, for a caller to start on its own thread while a loading dialog is up.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;

class VideoPlaybackPreProcessTask implements Runnable {
    private final Activity activity;
    private final Session session;
    /**
     * Runs off the UI thread. Any failure in preprocessing is only logged, and the finally block
     * still posts the dismissal of the loading dialog to the UI thread.
     */
    private final FileItem currentFile;

    VideoPlaybackPreProcessTask(Activity activity,Session session,FileItem currentItem) {
        this.activity = activity;
        this.session = session;
        this.currentFile = currentItem;
    }

    public void run() {
        try {
            CommonResource.videoPlaybackPreProcess(this.activity, this.session, this.currentFile);
        } catch (Exception e) {
            // Only Exception is caught, so an Error still propagates, though only after the
            // finally block has posted the dismissal.
            DebugLog.log(e);
        } finally {
            // Runs on every path, so the loading dialog never stays on screen after a failure.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Done inside a posted runnable because the dialog has to be touched on the UI
                    // thread.
                    CommonResource.dismissLoadingProgressDialog();
                }
            });
        }
    }
}
