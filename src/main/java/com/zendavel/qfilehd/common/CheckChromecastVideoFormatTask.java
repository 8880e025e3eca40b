/*
 * Shows the Chromecast format warning as a dialog with three buttons and turns the user's choice
 * into a call to CommonResource.playwithVLC, or into nothing. The activity, session, file and
 * video info given to the constructor are passed on unchanged to that call.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;

/**
 * Each button listener reads the final fields of this task, so one instance serves exactly one
 * dialog.
 */
class CheckChromecastVideoFormatTask implements Runnable {
    private final Activity activity;
    private final Session session;
    private final FileItem fileItem;
    private final VideoInfo videoInfo;

    CheckChromecastVideoFormatTask(Activity activity,Session session,FileItem fileData,VideoInfo videoInfo) {
        this.activity = activity;
        this.session = session;
        this.fileItem = fileData;
        this.videoInfo = videoInfo;
    }

    /**
     * Builds and shows the dialog directly, so the task has to run on the UI thread, for example
     * through runOnUiThread or a handler of the main looper.
     */
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.check_chromecast_format_waring);
        // The dialog cannot be cancelled, so the user has to press one of its three buttons.
        builder.setMessage(R.string.check_chromecast_format_message).setCancelable(false).setPositiveButton(R.string.check_chromecast_continue_play, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before playback starts, so it is already closing while
                // playwithVLC opens whatever comes next.
                dialog.dismiss();
                // The continue and switch-to-stream buttons differ only in the flag passed to
                // playwithVLC: false here, true below.
                CommonResource.playwithVLC(activity, session, fileItem, videoInfo, false);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog, and no playback is started.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setNeutralButton(R.string.check_chromecast_switch_to_stream, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                CommonResource.playwithVLC(activity, session, fileItem, videoInfo, true);
            }
        }).show();
    }
}
