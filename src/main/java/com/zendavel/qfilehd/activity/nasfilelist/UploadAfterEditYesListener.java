/*
 * Handles the dialog's Yes button. If the remember checkbox was ticked, it stores 0 under
 * "upload_after_edit", where the No listener stores 1. It then asks the runnable's
 * FileObserverListener to upload with the given context and server. The preference is committed
 * before the upload call, so the saved choice does not depend on how the upload goes.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zendavel.qfilehd.common.component.Server;

class UploadAfterEditYesListener implements DialogInterface.OnClickListener {
	private final SharedPreferences preferences;
	private final Context context;
	private final Server server;
	final FileObserverWarningRunnable warningRunnable;

	UploadAfterEditYesListener(
			FileObserverWarningRunnable fileObserverWarningRunnable,
			SharedPreferences preferences, Context context, Server server) {
		warningRunnable = fileObserverWarningRunnable;
		this.preferences = preferences;
		this.context = context;
		this.server = server;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor edit = preferences.edit();
        if (NasFileListFragment.mRememberSelect) {
            edit.putInt("upload_after_edit", 0).commit();
        }
        warningRunnable.listener.uploadFile(context, server);
    }
}
