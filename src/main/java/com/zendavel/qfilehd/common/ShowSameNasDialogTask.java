/*
 * Runnable that inflates a login-error layout, wires its three buttons to separate click
 * listeners, and shows the result as a non-cancelable system-alert dialog. The dialog is stored in
 * CommonResource.isTheSameNASAlertDlg, and each listener dismisses it through that field, so run
 * must finish before any button is tapped. The constructor only captures its arguments; all view
 * work happens in run, which touches the UI and therefore has to execute on the main thread.
 */
package com.zendavel.qfilehd.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

class ShowSameNasDialogTask implements Runnable {
    private final Context context;
    private final String message;
    private final Session updateSession;
    private final String title;
    private final Server updateServer;
    private final Server oldServer;
    private final String updateServerID;
    private final String [] newDomains;
    private final int gotoQfileLogin; //0: disable 1: gotoQfileLogin 2:gotoLoginPhotoUploadServer
    
    ShowSameNasDialogTask(Context context,
            String message,
            Session updateSession,
            String title,
            Server updateServer,
            Server oldServer,
            String updateServerID,
            String [] newDomains,
            int gotoQfileLogin) {

        this.context = context;
        this.message = message;
        this.updateSession = updateSession;
        this.title = title;
        this.updateServer = updateServer;
        this.oldServer = oldServer;
        this.updateServerID = updateServerID;
        this.newDomains = newDomains;
        this.gotoQfileLogin = gotoQfileLogin; 
    }

    @Override
    public void run() {
    	// The application context is used only for the dialog builder, while the layout is still
    	// inflated with the original context; if it is null, nothing is shown.
    	Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            View v;
            v = View.inflate(context, R.layout.hd_widget_login_error_dialog, null);
            
            TextView textViewMessage = (TextView)v.findViewById(R.id.textView_error_info);
            textViewMessage.setText(message);
            

            Button keepBtn = (Button) v.findViewById(R.id.button_UseOtherConnection);
            keepBtn.setOnClickListener(new DontDisplayWarningAgainClickListener(this,context,updateServer, oldServer,updateSession,updateServerID, newDomains));
            keepBtn.setText(R.string.keep);
           
            
            Button UseCloukLinkBtn = (Button) v.findViewById(R.id.button_Modify);
            // The cloud-link button appears only when a session exists and its vlink ID is
            // non-empty; otherwise GONE removes it from the layout entirely.
            if((updateSession != null) && !updateSession.getVlinkId().equals("")){
            	UseCloukLinkBtn.setOnClickListener(new UseCloudLinkClickListener(this,gotoQfileLogin,context));
                UseCloukLinkBtn.setText(R.string.use_cloudlink_to_connect);
            } else {
            	UseCloukLinkBtn.setVisibility(View.GONE);
            }
            
            Button logoutBtn = (Button) v.findViewById(R.id.button_Save_anyway);
            logoutBtn.setOnClickListener(new LogoutClickListener(this,gotoQfileLogin,context));
            logoutBtn.setText(R.string.logout);

            AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
            builder.setTitle(title);
            builder.setCancelable(false);
            CommonResource.isTheSameNASAlertDlg = builder.setView(v).create();
            // The builder was given the application context, which carries no activity window
            // token, so the system-alert window type is set before show() to let the window be
            // added.
            CommonResource.isTheSameNASAlertDlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            CommonResource.isTheSameNASAlertDlg.show();
        }
    }

}
