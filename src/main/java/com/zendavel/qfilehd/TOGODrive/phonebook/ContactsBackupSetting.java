/*
 * Keeps its settings in the contacts_backup SharedPreferences file: the index of the chosen radio
 * button (0 never, 1 weekly, 2 monthly) and the last backup time in epoch milliseconds, where 0
 * means none. Backup now starts a ContactsBackgroundTask with backupCallback. The callback shows
 * the outcome and rereads the stored time.
 */
package com.zendavel.qfilehd.TOGODrive.phonebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

/**
 * Contacts backup settings of the device: how often the contacts are backed up on their own
 * (never, weekly, monthly; read by ContactsBackgroundTask.checkAutoBackupContacts), when the last
 * backup ran, and a backup now. A backup is restored by opening its .vcf in the file list.
 */
public class ContactsBackupSetting extends CommonActionBarActivity {
	// The preference names that ContactsBackgroundTask reads.
	private static final String CONTACTS_BACKUP = "contacts_backup";
	private static final String LAST_BACKUP_TIME = "contacts_backup_time";
	private static final String BACKUP_DURATION = "contacts_backup_duration";

	private static final int[] DURATION_BUTTONS = { R.id.rbNever, R.id.rbWeekly, R.id.rbMonthly };

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_backup);
		preference = getSharedPreferences(CONTACTS_BACKUP, Context.MODE_PRIVATE);

		RadioGroup rgDuration = (RadioGroup) findViewById(R.id.rgDuration);
		// The stored index selects the radio button; with nothing stored, the default 0 checks
		// Never.
		rgDuration.check(DURATION_BUTTONS[preference.getInt(BACKUP_DURATION, 0)]);
		rgDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stores the button's index rather than its view id, because resource ids can
				// change between builds while the order of DURATION_BUTTONS stays the same.
				for (int i = 0; i < DURATION_BUTTONS.length; i++) {
					if (DURATION_BUTTONS[i] == checkedId)
						preference.edit().putInt(BACKUP_DURATION, i).commit();
				}
			}
		});

		findViewById(R.id.btnBackupNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new task bound to this activity, the current SelServer and
				// backupCallback.
				new ContactsBackgroundTask(ContactsBackupSetting.this, SelServer, backupCallback).startBackupContacts();
			}
		});
		findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showLastBackupTime();

		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.contacts_backup);
		}
	}

	private Handler.Callback backupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			// A missing result key reads as false, so the failure alert is shown.
			boolean done = data.getBoolean("result");
			if (!done)
				DebugLog.log("contacts backup failed: " + data.getInt("code") + " " + data.getString("message"));
			// Rereads the stored time before the alert, because the task may have updated it.
			showLastBackupTime();
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(ContactsBackupSetting.this);
			alert.setMessage(done ? R.string.contacts_backup_done : R.string.contacts_backup_failed);
			alert.setNegativeButton(R.string.ok, null);
			alert.show();
			// Returning true tells the Handler that the message was handled.
			return true;
		}
	};

	private void showLastBackupTime() {
		long time = preference.getLong(LAST_BACKUP_TIME, 0);
		TextView tvLastBackup = (TextView) findViewById(R.id.tvLastBackup);
		// A time of 0 shows the never-backed-up text; any other time is formatted as date and time
		// in the user's locale and clock format.
		tvLastBackup.setText(time == 0 ? getString(R.string.contacts_never_backed_up)
				: DateFormat.getDateFormat(this).format(time) + " " + DateFormat.getTimeFormat(this).format(time));
	}
}
