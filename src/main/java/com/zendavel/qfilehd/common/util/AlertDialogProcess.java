/*
 * Asks the user, in a warning dialog that cannot be dismissed by back or outside taps, whether to
 * move all incomplete download tasks to a new folder, but only while the download service reports
 * work in progress. The dialog is built on the UI thread of the Activity passed as context. A Yes
 * answer hands the path change to a new background thread, and the listener is told when
 * processing starts, completes, fails or is cancelled.
 */
package com.zendavel.qfilehd.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.common.util.StorageHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.service.DownloadService;

public class AlertDialogProcess {

    /**
     * The context is cast to Activity, so any other Context type fails here. The method returns at
     * once and the dialog appears later on the UI thread.
     */
    public static void changeAllIncompletedTaskDownloadPath(final Context context, final String downloadFolderPath, final Server server, final DownloadService downloadService, final ItemProcessListenerInterface listener, final boolean downloadContinue){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no service, or with one that is not working, no dialog is shown and the
                // listener receives no callback at all.
                if (downloadService != null && downloadService.isWorking()) {
                    String message = context.getString(R.string.download_status_has_download_task_message);
                    // The write-permission note is only appended to the message, and the user can
                    // still choose Yes.
                    if(!StorageHelper.canWrite(downloadFolderPath)){
                        message += " (" + context.getString(R.string.note_download_folder_path_does_not_have_write_permission) + ")";
                    }
                    new AlertDialog.Builder(context).setCancelable(false)
                            .setTitle(R.string.warning).setMessage(message)
                            .setPositiveButton(context.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    try {
                                        // The path change runs off the UI thread, so
                                        // onProcessingStarted and onProcessingComplete are called
                                        // on this worker thread rather than on the UI thread.
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onProcessingStarted();
                                                }

                                                if (downloadService != null) {
                                                    downloadService.changeAllIncompletedTaskDownloadPath(downloadFolderPath, downloadContinue);
                                                }

                                                if (listener != null) {
                                                    listener.onProcessingComplete();
                                                }
                                            }
                                        });
                                        thread.start();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                        if (listener != null) {
                                            listener.onProcessingFailed(new FailedReason(FailedReason.FailedType.UNKNOWN, e));
                                        }
                                    }

                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.str_no),
                                    new DialogInterface.OnClickListener() {
                                        // Choosing No leaves the tasks unchanged and reports
                                        // cancellation instead of start and completion.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();

                                            if (listener != null) {
                                                listener.onProcessingCancelled();
                                            }
                                        }
                                    }).create().show();
                }
            }
        });

    }
}
