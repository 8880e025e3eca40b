/*
 * Click handler for the logout button of the dialog built by ShowSameNasDialogTask. It dismisses
 * the dialog kept in CommonResource.isTheSameNASAlertDlg. When gotoQfileLogin is 1 it then starts
 * the QFileLogin screen with action "logout", and when it is 2 it starts
 * ChoosePhotoAutoUploadServer with the same action. For any other value, such as 0, the click only
 * dismisses the dialog.
 */
package com.zendavel.qfilehd.common;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zendavel.qfilehd.activity.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;

class LogoutClickListener implements android.view.View.OnClickListener {
	final ShowSameNasDialogTask parent;
	private final int gotoQfileLogin;
	private final Context context;
	
	LogoutClickListener(ShowSameNasDialogTask showSameNasDialogTask,
			int gotoQfileLogin, Context context) {
		this.parent = showSameNasDialogTask;
		this.gotoQfileLogin = gotoQfileLogin;
		this.context = context;
		
	}

	@Override
	public void onClick(View v) {
		CommonResource.isTheSameNASAlertDlg.dismiss();
		if(gotoQfileLogin == 1) {
			Intent intent = QFileLogin.createIntent(context);
	        intent.setAction("logout");
	        context.startActivity(intent);
		} else if (gotoQfileLogin == 2) {
			Intent intent = ChoosePhotoAutoUploadServer.createIntent(context);
	        intent.setAction("logout");
	        context.startActivity(intent);
		}
		
	}
}
