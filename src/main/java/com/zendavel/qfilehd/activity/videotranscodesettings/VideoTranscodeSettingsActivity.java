/*
 * Lets the user pick one or more output resolutions for a video on a server session and queues a
 * background transcode for them. The caller builds the launch Intent with createIntent, and
 * onCreate reads the session, path and filename back from it. Depending on how
 * ErrorCode.validNASFWversion judges the session's firmware against "4.1.0", onCreate shows either
 * all five resolution boxes or only 240p, 360p and 720p. Each checkbox click re-runs
 * validateChoices to enable or disable Confirm, and Confirm packs the ticked boxes into a bit mask
 * for BackgroundVideoTranscodeTask. Back, by key or by button, ends the screen with
 * RESULT_CANCELED.
 */
package com.zendavel.qfilehd.activity.videotranscodesettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

public class VideoTranscodeSettingsActivity extends CommonActivity {
	Button mButtonBack;
	CheckBox mCheckBox240p;
	CheckBox mCheckBox360p;
	CheckBox mCheckBox480p;
	CheckBox mCheckBox720p;
	CheckBox mCheckBox1080p;
	Button mButtonConfirm;
	/**
	 * Read from the launch Intent in onCreate; validateChoices calls getFirmwareVersion on it, so
	 * it must be set before any checkbox or Confirm click.
	 */
	private Session mSession = null;
	private String mPath = "";
	private String mFilename = "";

	/**
	 * Returns null unless context, server and session are non-null and filename is non-empty; path
	 * may be null or empty. The extra keys must match the ones onCreate reads.
	 */
	public static Intent createIntent(Context context, Server server, Session session, String path, String filename) {
		Intent intent = null;

		if (context != null && server != null && session != null && filename != null && !filename.isEmpty()) {
			intent = new Intent();
			intent.setClass(context, VideoTranscodeSettingsActivity.class);
			intent.putExtra("server", server);
			intent.putExtra("session", session);
			intent.putExtra("path", path);
			intent.putExtra("filename", filename);
		}

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_video_transcode_settings);
		setTitle(R.string.str_add_to_transcode_queue);

		// Views must be looked up before initListeners, which attaches listeners only to the views
		// found here.
		findResources();
		initListeners();

		mSession = getIntent().getParcelableExtra("session");
		// Without a session neither visibility method runs, so the checkboxes keep the visibility
		// set in the layout.
		if (mSession!=null) {
			if (ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
				showAllChoices();
			} else {
				showThreeChoices();
			}
		}

		mPath = getIntent().getStringExtra("path");
		mFilename = getIntent().getStringExtra("filename");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// The custom back button also comes through here with a null event, which works because
		// this branch never reads the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void findResources() {
		mButtonBack = (Button) findViewById(R.id.backButton);
		mCheckBox240p = (CheckBox) findViewById(R.id.checkBox240p);
		mCheckBox360p = (CheckBox) findViewById(R.id.checkBox360p);
		mCheckBox480p = (CheckBox) findViewById(R.id.checkBox480p);
		mCheckBox720p = (CheckBox) findViewById(R.id.checkBox720p);
		mCheckBox1080p = (CheckBox) findViewById(R.id.checkBox1080p);

		mButtonConfirm = (Button) findViewById(R.id.ConfirmButton);
	}

	private void initListeners() {
		if (mButtonBack!=null) {
			mButtonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			});
		}

		// Each checkbox click re-evaluates validateChoices, so Confirm is enabled only while a
		// counted resolution is ticked.
		if (mCheckBox240p!=null) {
			mCheckBox240p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mButtonConfirm.setEnabled( validateChoices() );
				}
			});
		}

		if (mCheckBox360p!=null) {
			mCheckBox360p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mButtonConfirm.setEnabled( validateChoices() );
				}
			});
		}

		if (mCheckBox480p!=null) {
			mCheckBox480p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mButtonConfirm.setEnabled( validateChoices() );
				}
			});
		}

		if (mCheckBox720p!=null) {
			mCheckBox720p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mButtonConfirm.setEnabled( validateChoices() );
				}
			});
		}

		if (mCheckBox1080p!=null) {
			mCheckBox1080p.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mButtonConfirm.setEnabled( validateChoices() );
				}
			});
		}

		if (mButtonConfirm!=null) {
			mButtonConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// bit flags of the selected resolutions
					int choices = 0;

					// The flags do not follow resolution order: 240p=1, 360p=2, 720p=4, 480p=8,
					// 1080p=0x10. Ticking 240p and 720p gives 1|4 = 5; ticking 480p and 1080p
					// gives 8|0x10 = 24.
					if (mCheckBox240p.isChecked()) {
						choices = choices | 1;
					}

					if (mCheckBox360p.isChecked()) {
						choices = choices | 2;
					}

					if (mCheckBox480p.isChecked()) {
						choices = choices | 8;
					}

					if (mCheckBox720p.isChecked()) {
						choices = choices | 4;
					}

					if (mCheckBox1080p.isChecked()) {
						choices = choices | 0x10;
					}

					// Checked again because Confirm's enabled state is only refreshed on checkbox
					// clicks; with no counted box ticked, no task starts and no result is set.
					if ( validateChoices() ) {
						new BackgroundVideoTranscodeTask( VideoTranscodeSettingsActivity.this, mSession, 3, mPath, mFilename, choices ).execute();
						setResult(RESULT_OK);
					}
				}
			});
		}
	}

	/**
	 * With the firmware accepted against "4.1.0", any of the five boxes counts. Otherwise only
	 * 240p, 360p and 720p count, matching showThreeChoices, so a ticked but hidden 480p or 1080p
	 * box alone returns false. A null view counts as unticked.
	 */
	private boolean validateChoices() {
		boolean ret = false;

		if ( ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion()) ) {
			ret = (
					(mCheckBox240p!=null&&mCheckBox240p.isChecked()) ||
							(mCheckBox360p!=null&&mCheckBox360p.isChecked()) ||
							(mCheckBox480p!=null&&mCheckBox480p.isChecked()) ||
							(mCheckBox720p!=null&&mCheckBox720p.isChecked()) ||
							(mCheckBox1080p!=null&&mCheckBox1080p.isChecked())
			);
		} else {
			ret = (
					(mCheckBox240p!=null&&mCheckBox240p.isChecked()) ||
							(mCheckBox360p!=null&&mCheckBox360p.isChecked()) ||
							(mCheckBox720p!=null&&mCheckBox720p.isChecked())
			);
		}

		return ret;
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden boxes take no layout space.
	 */
	private void showThreeChoices() {
		if (mCheckBox240p!=null) mCheckBox240p.setVisibility(View.VISIBLE);
		if (mCheckBox360p!=null) mCheckBox360p.setVisibility(View.VISIBLE);
		if (mCheckBox480p!=null) mCheckBox480p.setVisibility(View.GONE);

		if (mCheckBox720p!=null) mCheckBox720p.setVisibility(View.VISIBLE);
		if (mCheckBox1080p!=null) mCheckBox1080p.setVisibility(View.GONE);
	}

	private void showAllChoices() {
		if (mCheckBox240p!=null) mCheckBox240p.setVisibility(View.VISIBLE);
		if (mCheckBox360p!=null) mCheckBox360p.setVisibility(View.VISIBLE);
		if (mCheckBox480p!=null) mCheckBox480p.setVisibility(View.VISIBLE);

		if (mCheckBox720p!=null) mCheckBox720p.setVisibility(View.VISIBLE);
		if (mCheckBox1080p!=null) mCheckBox1080p.setVisibility(View.VISIBLE);
	}
}
