/*
 * Decides whether a video that needs real-time transcoding first shows a resource warning, and
 * then hands off to the NAS resource check or to player selection. The transcoding capability is
 * fetched and the preference is read on the calling thread, and every dialog step is posted to the
 * UI thread. The warning's checkbox writes a flag to the qfile_preferences file, and on later runs
 * that stored flag decides whether the warning appears at all.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.zendavel.common.util.DialogManager;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.VideoTranscodeController;

class RealtimeTranscodeWarningTask implements Runnable {
    private final VideoInfo videoInfo;
    private final Activity activity;
    private final Session session;
    private final FileItem fileItem;

    RealtimeTranscodeWarningTask(VideoInfo tmpVideoInfo, Activity activity, Session session, FileItem clickItem) {
        this.videoInfo = tmpVideoInfo;
        this.activity = activity;
        this.session = session;
        this.fileItem = clickItem;
    }

    /**
     * Only real-time transcoding gets the resource warning. Other videos go straight to player
     * selection.
     */
    public void run() {
        // The flag comes from the video info passed in, which this task only reads.
        if (this.videoInfo.isRealTimeTranscode()) {
            String tmpWarningMessage = this.activity.getResources().getString(R.string.on_the_fly_transcoding_will_use_additional_system_resources);
            // Fetched on the thread running this task, before any UI is touched; the result only
            // shapes the warning text.
            VideoTranscodeController.VideoTranscodeCapability videoTranscodeCapability = VideoTranscodeController.fetchCapability(this.session);
            // The codec pack hint is added only when hardware transcoding is supported but the
            // transcoding package is not installed.
            if (videoTranscodeCapability.hasHardwareTranscodeSupport() && !videoTranscodeCapability.isQtranscodeInstalled()) {
                // With the hint added, the message reads as the warning, a line break, then the
                // codec pack hint, all in one dialog body.
                tmpWarningMessage = new StringBuilder(String.valueOf(tmpWarningMessage)).append("\n").toString();
                tmpWarningMessage = new StringBuilder(String.valueOf(tmpWarningMessage)).append(this.activity.getResources().getString(R.string.you_can_install_a_codexpack_to_improve_transcoding_performance)).toString();
            }
            // getInt below treats a missing key as 1, so the warning shows the first time. Once
            // the box is ticked, the stored 0 makes later calls take the else branch.
            final SharedPreferences preferences = this.activity.getSharedPreferences("qfile_preferences", Activity.MODE_PRIVATE);
            // 1 = show the warning, 0 = the user chose not to be notified again
            int showWarningMessage = preferences.getInt("show_realtime_transcode_warning_message", 1);
            // A final copy is needed because tmpWarningMessage is reassigned above, and the
            // anonymous classes below can capture only effectively final variables.
            final String warningMessage = tmpWarningMessage;
            final String checkboxDescriptor = this.activity.getResources().getString(R.string.do_not_notify_me_again);
            // Any stored value other than 1 skips the warning dialog and goes straight to the NAS
            // resource check.
            if (showWarningMessage == 1) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogManager.showMessageDialog2(activity, activity.getResources().getString(R.string.on_the_fly_transcoding), warningMessage, true, checkboxDescriptor, new CompoundButton.OnCheckedChangeListener() {
                            // Each toggle of the checkbox is saved at once with commit(). The
                            // opt-out therefore sticks even if the user then presses Cancel.
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor edit = preferences.edit();
                                if (isChecked) {
                                    // commit() writes to storage synchronously before returning,
                                    // so the choice is saved before the dialog goes on.
                                    edit.putInt("show_realtime_transcode_warning_message", 0).commit();
                                } else {
                                    edit.putInt("show_realtime_transcode_warning_message", 1).commit();
                                }
                            }
                        }, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            // Only OK goes on to the resource check. Cancel has no listener, so it
                            // ends the flow.
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs on the UI thread, as in the opt-out branch below, so both
                                // branches enter streamingVideoCheckNASResourceState from the UI
                                // thread.
                                CommonResource.streamingVideoCheckNASResourceState(activity, session, fileItem, videoInfo);
                            }
                        }, activity.getResources().getString(R.string.cancel), null);
                    }
                });
            } else {
                // The user opted out of the warning, so the loading dialog is dismissed here
                // before going on to the resource check.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        CommonResource.dismissLoadingProgressDialog();
                        CommonResource.streamingVideoCheckNASResourceState(activity, session, fileItem, videoInfo);
                    }
                });
            }
        } else {
            // No real-time transcoding is needed, so the user picks a player directly.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                    CommonResource.showVideoPlayerSelectDlg(activity, session, fileItem, videoInfo);
                }
            });
        }
    }
}
