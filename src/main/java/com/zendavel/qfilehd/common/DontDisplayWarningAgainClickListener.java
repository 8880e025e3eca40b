/*
 * Handles a click in the same-NAS alert: it closes the alert held in
 * CommonResource.isTheSameNASAlertDlg and starts CommonResource.updateServerList on a new thread
 * with the values captured when the listener was built.
 */
package com.zendavel.qfilehd.common;

import android.content.Context;
import android.view.View;

import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

class DontDisplayWarningAgainClickListener implements View.OnClickListener {
    final ShowSameNasDialogTask outer;
    private final Context context;
    private final Server updateServer;
    private final Server oldServer;
    private final Session updateSession;
    private final String updateServerID;
    private final String[] newDomains;

    /**
     * Arguments are kept by reference, so changes the caller makes to the newDomains array before
     * the click reach the update.
     */
    DontDisplayWarningAgainClickListener(ShowSameNasDialogTask createNewConnectIPConfigurationChangedDialog, Context context, Server updateServer, Server oldServer, Session updateSession, String updateServerID, String[] newDomains) {
        this.outer = createNewConnectIPConfigurationChangedDialog;
        this.context = context;
        this.updateServer = updateServer;
        this.oldServer = oldServer;
        this.updateSession = updateSession;
        this.updateServerID = updateServerID;
        this.newDomains = newDomains;
    }

    /**
     * The shared static dialog must be set when the click arrives, because it is dismissed without
     * a null check.
     */
    public void onClick(View v) {
        // The alert is dismissed first. The server list update then runs on a new thread, so the
        // click handler returns without waiting for it.
        CommonResource.isTheSameNASAlertDlg.dismiss();
        new Thread(new CommonResource.updateServerList(this.context, this.updateServer, this.oldServer, this.updateSession, this.updateServerID, this.newDomains)).start();
    }
}
