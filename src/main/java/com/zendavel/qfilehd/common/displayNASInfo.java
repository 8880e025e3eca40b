/*
 * AsyncTask whose background step only forwards its constructor arguments into a
 * ShowSameNasDialogTask posted on the given handler. The dialog is therefore built on that
 * handler's looper thread, not on the background thread.
 */
package com.zendavel.qfilehd.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

/**
 * Run when the user confirms the same-NAS question of CommonResource.showConfirmDialog. Posts a
 * ShowSameNasDialogTask with the same data to the given handler, which then shows the keep /
 * CloudLink / logout dialog on the handler's thread.
 */
public class displayNASInfo extends AsyncTask<Void, Void, Void> {
	private final Context context;
	private final Session updateSession;
	private final Handler handler;
	private final Server updateServer;
	private final Server oldServer;
	private final String[] nasInfo;
	private final String title;
	private final String msg;
	private final String updateServerID;
	private final int gotoQfileLogin; //0: disable 1: gotoQfileLogin 2:gotoLoginPhotoUploadServer

	public displayNASInfo(Context context, Session updateSession, Handler handler, Server updateServer,
			Server oldServer, String[] nasInfo, String title, String msg, String updateServerID,
			int gotoQfileLogin) {
		this.context = context;
		this.updateSession = updateSession;
		this.handler = handler;
		this.updateServer = updateServer;
		this.oldServer = oldServer;
		this.nasInfo = nasInfo;
		this.title = title;
		this.msg = msg;
		this.updateServerID = updateServerID;
		this.gotoQfileLogin = gotoQfileLogin;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The arguments are reordered for ShowSameNasDialogTask: it takes msg before
		// updateSession, title after updateSession, and updateServerID before nasInfo. Check the
		// order when adding a parameter.
		handler.post(new ShowSameNasDialogTask(context, msg, updateSession, title, updateServer,
				oldServer, updateServerID, nasInfo, gotoQfileLogin));
		// Nothing is returned and no onPostExecute is defined, so the task is finished once the
		// post is queued.
		return null;
	}
}
