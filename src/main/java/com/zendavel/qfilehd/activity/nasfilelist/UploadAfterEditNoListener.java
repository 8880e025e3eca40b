/*
 * Handles the dialog's No button. If the remember checkbox was ticked, it stores 1 under
 * "upload_after_edit" with commit, which writes before returning. It then calls
 * NasFileListFragment.unmonitorFile whether or not the box was ticked.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class UploadAfterEditNoListener implements DialogInterface.OnClickListener {
	private final SharedPreferences preferences;
	final FileObserverWarningRunnable warningRunnable;

	UploadAfterEditNoListener(
			FileObserverWarningRunnable fileObserverWarningRunnable,
			SharedPreferences preferences) {
		warningRunnable = fileObserverWarningRunnable;
		this.preferences = preferences;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor edit = preferences.edit();
        if (NasFileListFragment.mRememberSelect) {
            edit.putInt("upload_after_edit", 1).commit();
        }
        NasFileListFragment.unmonitorFile();
    }
}
