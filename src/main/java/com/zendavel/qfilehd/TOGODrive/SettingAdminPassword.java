/*
 * The Done button and the action-bar Done item both reach setAdminPassword, which validates the
 * two fields with Utilities. On success it stores the password in serverPw, shows the shared
 * progress dialog and runs a DevTaskTp task whose result reaches the callback. The callback and
 * setAdminPassword share progress and serverPw, so both must be set before the task starts. The
 * callback then either reports failure or waits for the restart notice, and it writes the password
 * to SelServer only after the user confirms.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.DevTaskTp;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.controller.ServerController;

/**
 * Admin password screen. It validates the input and sends it through DevTaskTp. Once the device
 * accepts it, after 15000 ms it shows a restart notice, then saves the new password on the selected
 * server and returns to login.
 */
public class SettingAdminPassword  extends CommonActionBarActivity {

    /**
     * Written only after validation passes and read when the user confirms the restart notice, so
     * the stored password is the same one that was sent to the device.
     */
    private String serverPw;
    /**
     * A result of "true" (the device accepted the password) starts the restart flow. Any other
     * result closes the progress dialog and tells the user, and nothing is stored.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message mesg)
        {
            // A null message does nothing and still returns false.
            if (mesg != null) {
                if (!"true".equals(mesg.getData().getString("result"))) {
                    progress.cancel();
                    CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SettingAdminPassword.this);
                    dialog.setCancelable(false);
                    dialog.setMessage(R.string.cannot_communicate);
                    dialog.setNegativeButton(R.string.ok, null);
                    dialog.show();
                    return false;
                }

                // The Handler is created on the thread that delivers the result, and the progress
                // dialog stays up during the 15000 ms delay.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progress.cancel();

                        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SettingAdminPassword.this);
                        dialog.setCancelable(false);
                        dialog.setTitle(R.string.restart_needed);
                        dialog.setMessage(R.string.qgenie_restart);
                        dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Order on confirm: close this screen, set the new password on
                                // SelServer, save it through the shared ServerController, then
                                // open login with NEW_TASK and CLEAR_TOP.
                                finish();
                                SelServer.setPassword(serverPw);
                                ServerController serverController = ServerRuntimeDataManager.getServerController();
                                serverController.updateServer(SelServer.getID(), SelServer);
                                Intent intent =  new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(SettingAdminPassword.this, QFileLogin.class);
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }
                }, 15000);
            }

            return false;
        }
    };
    /**
     * Created for each valid submission; the callback cancels it, so it must exist before the task
     * reports back.
     */
    private Dialog progress;
    /** Called when activity start */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_admin_password);

        findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                /**To hide soft keyboard*/
                InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before validation, so any error alert is not covered by it.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                setAdminPassword();
            }
        });

        if(mActionBar!=null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.admin);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qgenie_setting_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_done:
                // The action-bar Done reuses the button's click handler, so both paths hide the
                // keyboard and run the same validation.
                findViewById(R.id.doneButton).performClick();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setAdminPassword()
    {
        EditText password = (EditText)findViewById(R.id.password);
        EditText retypePassword = (EditText)findViewById(R.id.retypePassword);
        String pw = password.getText().toString();
        String retypePw = retypePassword.getText().toString();
        String message = Utilities.isAdminPasswordVaild(pw, retypePw, SettingAdminPassword.this);

        // An empty message means both fields are valid; any other string is the error text shown
        // to the user, and nothing is sent.
        if(message.length() != 0)
        {
            CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SettingAdminPassword.this);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.setNegativeButton(R.string.ok, null);
            dialog.show();
        }
        else
        {
            serverPw = pw;
            progress = new Dialog(SettingAdminPassword.this);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(R.layout.dialog_progress);

            TextView title = (TextView)progress.findViewById(R.id.txtdialogdelete);
            // The shared progress layout has a title view that this screen hides.
            title.setVisibility(View.GONE);

            progress.setCancelable(false);
            progress.show();

            // The callback receives the task's result; the task is given the command name followed
            // by the new password.
            DevTaskTp<String> tsk = new DevTaskTp<String>(callback);
            tsk.execute(new String[]{"setAdminPassword", pw});
        }
    }

}
