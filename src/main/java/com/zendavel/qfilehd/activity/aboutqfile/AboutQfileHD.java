/*
 * Hosts the about screen with a version line and five text entries. Each entry opens its own
 * screen through one shared click listener that switches on the view id. The static
 * sendFeedbackMail builds a prefilled support email and opens a chooser. Both this activity's menu
 * and AbstractAbouItemActivity call it, so it takes a Context rather than using this. The up
 * button finishes the activity.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.welcomepage.TutorialActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.tutkcontroller.VlinkController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQfileHD extends CommonActionBarActivity {
	private TextView mTextViewIntroduction;
	private TextView mTextViewRequirements;
	private TextView mTextViewDisclaimer;
	private TextView mTextViewAboutQnap;
	private TextView mTextViewLicense;
	
	/**
	 * Set as the action on the tutorial intent; the explicit class still chooses the target
	 * screen.
	 */
	public static final String ACTION_ABOUT_PAGE = "aboutpage";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_about_qfilehd);
		
		// Must run after setContentView, since findViewById finds nothing before the layout is
		// set.
		ininLayout();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String versionName = getResources().getString(R.string.aboutVersion) + pInfo.versionName;
            TextView versionInfo = (TextView) findViewById(R.id.versionText);
            // Appends ".alpha" when VlinkController.useAlphaSite() is true; on a failed package
            // lookup the layout's own version text stays.
            versionInfo.setText(versionName + "." + getResources().getString(R.string.build_date) + (VlinkController.useAlphaSite() ? ".alpha" : ""));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		if(mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.aboutQfile);
		}
	}
	
	/**
	 * Caches the five text views and gives each the same infoClickEvent; the ids used here must
	 * match the cases in its switch.
	 */
	private void ininLayout() {
		mTextViewIntroduction = (TextView)findViewById(R.id.introductionText);
		mTextViewIntroduction.setOnClickListener(infoClickEvent);
		
		mTextViewRequirements = (TextView) findViewById(R.id.requirementText);
		mTextViewRequirements.setOnClickListener(infoClickEvent);
		
		mTextViewDisclaimer = (TextView) findViewById(R.id.disclaimerText);
		mTextViewDisclaimer.setOnClickListener(infoClickEvent);
		
		mTextViewAboutQnap = (TextView) findViewById(R.id.aboutqnapText);
		mTextViewAboutQnap.setOnClickListener(infoClickEvent);
		
		mTextViewLicense = (TextView) findViewById(R.id.licenseText);
		mTextViewLicense.setOnClickListener(infoClickEvent);
	}
	
	private View.OnClickListener infoClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DebugLog.log("infoClickEvent, v.getId(): " + v.getId());
			// Ids not listed fall to default and do nothing; each case starts an explicit intent
			// for one about screen.
			switch(v.getId()) {
				case R.id.introductionText:
					Intent introIntent = new Intent();
					introIntent.setAction(ACTION_ABOUT_PAGE);
                    introIntent.setClass(AboutQfileHD.this, TutorialActivity.class);
                    startActivity(introIntent);					
					break;
				case R.id.requirementText:
					Intent requirementIntent = new Intent();
                    requirementIntent.setClass(AboutQfileHD.this, RequirementsActivity.class);
                    startActivity(requirementIntent);
					break;
				case R.id.disclaimerText:
					Intent disclaimerIntent = new Intent();
                    disclaimerIntent.setClass(AboutQfileHD.this, DisclaimerActivity.class);
                    startActivity(disclaimerIntent);
					break;
				case R.id.aboutqnapText:
					Intent aboutQnapIntent = new Intent();
                    aboutQnapIntent.setClass(AboutQfileHD.this, AboutQnapActivity.class);
                    startActivity(aboutQnapIntent);
					break;
				case R.id.licenseText:
					Intent licenseInteIntent = new Intent();
                    licenseInteIntent.setClass(AboutQfileHD.this, LicenseActivity.class);
                    startActivity(licenseInteIntent);
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items break to the shared return true, marking the event consumed; other
		// items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_feedback:
			AboutQfileHD.sendFeedbackMail(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_about_qfile_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Static so other activities can call it with their own Context. No FLAG_ACTIVITY_NEW_TASK is
	 * set, so the context must be one that can start activities directly, such as an Activity.
	 */
	public static void sendFeedbackMail(Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Logs through android.util.Log directly every time it runs.
            Log.i("Status", "Send Email");                                            
            final Intent sendEmailIntent = new Intent(Intent.ACTION_SEND); 
            SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
            String stringDateFormat = dateFormat.format(new Date());

            String subject = "Qfile HD issue report " + stringDateFormat;
            // The body starts with one newline, the prompt and a blank line, then bracketed
            // version, device model and Android release lines.
            String contents = "\n" + context.getString(R.string.str_please_provide_detail_information) + "\n\n";
            contents +=  "[Qfile HD Version: " + pInfo.versionName + "]\n";
            contents += "[Device Information: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "]\n";
            contents += "[Android version: " + android.os.Build.VERSION.RELEASE + "]\n";
            sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, contents);
            String[] emailTo = {"support@mail.example"};
            sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
            sendEmailIntent.setType("message/rfc822");   
            // createChooser with a null title uses the system's default chooser title.
            context.startActivity(Intent.createChooser(sendEmailIntent, null));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package skips the email entirely.
            e.printStackTrace();
        }
    }
}
