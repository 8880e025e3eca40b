/*
 * Shows the app's about screen, filling the title and version text from the installed package
 * info, and builds a prefilled support email. The back button finishes the activity. Both the
 * send-report button and the feedback menu item run the same sendReportEvent listener, which opens
 * a system chooser for an ACTION_SEND intent.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.tutkcontroller.VlinkController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQfile extends CommonActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_about_qfile);
        
        // The listeners are fields initialised at construction, before onCreate runs, so they are
        // non-null when attached here.
        findViewById(R.id.backButton).setOnClickListener(backEvent);
        findViewById(R.id.sendReportButton).setOnClickListener(sendReportEvent);
        
        try {
            // If this lookup throws, neither the title nor the version text is updated, because
            // both steps follow it inside the try.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView aboutAppTitle = (TextView) findViewById(R.id.textview_content_title);
            // Keeps the layout's title text and, when VlinkController.useAlphaSite() is true,
            // appends the tutkInternal string.
            String aboutApp = aboutAppTitle.getText().toString() + ((VlinkController.useAlphaSite()) ? getString(R.string.tutkInternal):"");
            aboutAppTitle.setText(aboutApp);
            
            String versionName = getResources().getString(R.string.aboutVersion) + pInfo.versionName;
            TextView versionInfo = (TextView) findViewById(R.id.VersionInforatiom);
            // The version line is aboutVersion, versionName, a dot and build_date, plus ".debug"
            // when DebugLog is enabled; versionName "2.1" gives
            // "<aboutVersion>2.1.<build_date>.debug".
            versionInfo.setText(versionName + "." + getResources().getString(R.string.build_date) + (DebugLog.getEnable() ? ".debug" : ""));
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
        
        // The up button and title are set only when CommonActionBarActivity provides a non-null
        // mActionBar.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.aboutQfile);
        }
    }
    private View.OnClickListener backEvent = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };
    private View.OnClickListener sendReportEvent = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                final Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND); 
                // Characters other than pattern letters are literal in SimpleDateFormat, so the
                // brackets appear around the local timestamp in the subject.
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
                String stringDateFormat = dateFormat.format(new Date());

                String subject = "Qfile issue report " + stringDateFormat;
                // The body opens with three newlines, then the prompt string, then bracketed
                // version, device and Android release lines.
                String contents = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                contents += "\n\n[Qfile Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "]\n";
                contents += "[Android version: " + android.os.Build.VERSION.RELEASE + "]\n";
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
                String[] emailTo = {"support@mail.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                // message/rfc822 is the email MIME type, so the chooser offers apps that accept
                // mail messages.
                sendEmailIntent.setType("message/rfc822");   
                startActivity(Intent.createChooser(sendEmailIntent, null)); 
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.log(e);
            }
        }
    };

    /*
     * on action bar selection event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // menu items
        switch (id) {
            case R.id.action_feedback:
                // Passing null works because onClick never reads its view argument.
                sendReportEvent.onClick(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.activity_about_qfile_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
