/*
 * Shows a yes/no warning dialog, titled with the app name, when run. The dialog's checkbox and its
 * two buttons are wired to three listener objects, and each one receives this runnable. The
 * checkbox listener records the remember choice in a static field of NasFileListFragment. The Yes
 * and No listeners read whatever value that field holds when a button is clicked, to decide
 * whether to save the answer to the given preferences. The Yes listener then uploads through the
 * stored listener and server.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zendavel.common.util.DialogManager;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;

class FileObserverWarningRunnable implements Runnable {
	final NasFileListFragment.FileObserverListener listener;
	private final Context context;
	private final String warningMessage;
	private final String checkboxDescriptor;
	private final SharedPreferences preferences;
	private final Server server;

	FileObserverWarningRunnable(NasFileListFragment.FileObserverListener fileObserverListener,
			Context context, String warningMessage,
			String checkboxDescriptor, SharedPreferences preferences, Server server) {
		listener = fileObserverListener;
		this.context = context;
		this.warningMessage = warningMessage;
		this.checkboxDescriptor = checkboxDescriptor;
		this.preferences = preferences;
		this.server = server;
	}

	@Override
	public void run() {
            Resources res = context.getResources();
            String title = res.getString(R.string.appName);
            DialogManager.showMessageDialog2(context, title, warningMessage, true, checkboxDescriptor, new RememberSelectListener(this), res.getString(R.string.yes), new UploadAfterEditYesListener(this, preferences, context, server), res.getString(R.string.no), new UploadAfterEditNoListener(this, preferences));
	}
}
