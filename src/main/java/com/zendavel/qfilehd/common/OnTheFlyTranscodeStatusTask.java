/*
 * Asks the NAS for the on-the-fly transcoding state of a clicked video and picks the next dialog
 * from that result. The request runs on the thread that runs this task, and every UI step is
 * posted through runOnUiThread. Each posted step first closes the loading dialog and then opens
 * exactly one follow-up dialog for the same file, session and video info.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;

import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.VideoTranscodeController;

import java.util.ArrayList;

class OnTheFlyTranscodeStatusTask implements Runnable {
    private final FileItem fileItem;
    private final Session session;
    private final Activity activity;
    private final VideoInfo videoInfo;

    /**
     * The parameter order differs from the other tasks here: file, session, activity, then video
     * info.
     */
    OnTheFlyTranscodeStatusTask(FileItem clickItem, Session session, Activity activity, VideoInfo tmpVideoInfo) {
        this.fileItem = clickItem;
        this.session = session;
        this.activity = activity;
        this.videoInfo = tmpVideoInfo;
    }

    public void run() {
        ArrayList<VideoTranscodeController.OnTheFlyTranscodeTaskData> resultDatas = new ArrayList<>();
        // The current folder path is the default location of the clicked file.
        String path = CommonResource.getCurrentFolderPath();
        // A non-empty search path overrides the current folder, so a file opened from search
        // results is looked up in its own folder.
        if (this.fileItem.getSearchPath() != null && this.fileItem.getSearchPath().length() > 0) {
            path = this.fileItem.getSearchPath();
        }
        // resultDatas is handed to the controller to fill, but only the int result is used to
        // choose the branch.
        int result = VideoTranscodeController.fetchOnTheFlyTranscodeStatus(this.session, path, this.fileItem.getName(), resultDatas);
        // A result of 0 opens player selection. A result of 2 opens a choice dialog that depends
        // on whether the user is an admin. Any other value opens the unknown-error dialog.
        if (result == 0) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                    // videoInfo is not passed to the status request, so the dialogs get it
                    // unchanged.
                    CommonResource.showVideoPlayerSelectDlg(activity, session, fileItem, videoInfo);
                }
            });
        } else if (result == 2) {
            // Admins get the streaming management dialog, and other users get a different choice
            // dialog.
            if (this.session.isAdmin()) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        CommonResource.dismissLoadingProgressDialog();
                        CommonResource.showOnlineVideoStreamingManagementOriginalChoiceDialog(activity, session, fileItem, videoInfo);
                    }
                });
                // Returning here keeps the non-admin dialog from also being posted for admin
                // users.
                return;
            }
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                    CommonResource.showOnlineVideoTranscodeNonAdminUserChoiceDialog(activity, session, fileItem, videoInfo);
                }
            });
        } else {
            // Any result other than 0 or 2, for example 1, ends up here.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                    CommonResource.showOnlineVideoTranscodeUnknownErrorChoiceDialog(activity, session, fileItem, videoInfo);
                }
            });
        }
    }
}
