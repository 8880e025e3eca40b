/*
 * Loads the device's WLAN info on a background thread each time the screen starts, behind a
 * progress dialog the user cannot cancel. It fills in the SSID and selects the matching mode.
 * Done, from the button or the action-bar item, validates the key, then sends the SSID, mode and
 * key on another thread. Both threads hand their results to the UI thread through one Handler,
 * which onDestroy clears.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Wi-Fi security of the device: shows its SSID and security mode, and sends a new mode and key
 * through Device.setWLAN. The phone loses the Wi-Fi link when the device applies it, so the
 * screen then waits and sends the user back to the login screen.
 */
public class SettingWiFiSecurity extends CommonActionBarActivity {

	/** Device values of the modes, in the order of R.array.wifi_security_modes. */
	private static final String[] SECURITY_MODES = { "disabled", "psk", "psk2" };

	private Spinner spSecurityMode;
	private EditText edtKey, edtRetypeKey;
	private TextView tvSSID;
	private Dialog myProgress;
	/**
	 * Created during field initialization on the UI thread, so the Runnables that both worker
	 * threads post run there and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled from wl_ssid by the load in onStart; if the load returned nothing it stays "", and
	 * setSecurity sends it as it stands.
	 */
	private String ssidName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_security);

		tvSSID = (TextView) findViewById(R.id.tvSSID);
		edtKey = (EditText) findViewById(R.id.edtKey);
		edtRetypeKey = (EditText) findViewById(R.id.edtRetypeKey);
		spSecurityMode = (Spinner) findViewById(R.id.spSecurityMode);
		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(this,
				R.array.wifi_security_modes, android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSecurityMode.setAdapter(modeAdapter);
		spSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// An open network takes no key.
				int visibility = position == 0 ? View.GONE : View.VISIBLE;
				findViewById(R.id.lnKey).setVisibility(visibility);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// One progress dialog shared by the load and the save; it cannot be cancelled, so the
		// screen stays blocked until the thread posts back and dismisses it.
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		((TextView) myProgress.findViewById(R.id.txtdialogdelete)).setVisibility(View.GONE);
		myProgress.setCancelable(false);

		findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSecurity();
			}
		});

		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wireless_security);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the screen comes back to the front, so the SSID and mode are
		// reloaded each time and overwrite the spinner choice.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HashMap<String, Object> wirelessInfo = Device.getWLANInfo();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null map or a missing wl_ssid leaves the views as they were and only
						// dismisses the dialog.
						if (wirelessInfo != null && wirelessInfo.get("wl_ssid") != null) {
							ssidName = wirelessInfo.get("wl_ssid").toString().trim();
							tvSSID.setText(ssidName);
							// Maps the device's mode string back to a spinner position, for
							// example "psk2" gives 2; an unknown string gives -1 and the spinner
							// keeps its current selection.
							int mode = Arrays.asList(SECURITY_MODES).indexOf(wirelessInfo.get("wl_security_mode").toString().trim());
							if (mode >= 0)
								spSecurityMode.setSelection(mode);
						}
						myProgress.dismiss();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Removes pending posts, including the confirmation delayed by 15 seconds, so they cannot
		// run against a destroyed activity; the worker threads themselves keep running.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qgenie_setting_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Done menu item reuses the on-screen button's click listener, so both paths validate
		// the same way.
		if (item.getItemId() == R.id.action_done)
			findViewById(R.id.doneButton).performClick();
		return super.onOptionsItemSelected(item);
	}

	private void setSecurity() {
		// The spinner position indexes SECURITY_MODES directly, so this array and
		// R.array.wifi_security_modes must keep the same order and length.
		final String mode = SECURITY_MODES[spSecurityMode.getSelectedItemPosition()];
		final String key = edtKey.getText().toString();
		String message = "";
		// With security disabled the key fields are not checked, but the key text is still passed
		// on to setWLAN.
		if (!mode.equals("disabled")) {
			if (!key.equals(edtRetypeKey.getText().toString()))
				message = getString(R.string.retype_password_not_same);
			else
				message = Utilities.valid_wl_sec_wpa_psk_key(key, this);
		}
		// A non-empty message, either the mismatch text or the validator's text, stops here with
		// an alert, and nothing is sent.
		if (message.length() != 0) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
			alert.setMessage(message);
			alert.setNegativeButton(R.string.ok, null);
			alert.show();
			return;
		}
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Device.setWLAN(ssidName, mode, key);
				// Give the device time to apply the new security before confirming
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 15 s (1000 * 15 ms) after setWLAN returns; the confirmation is
						// shown whatever that call did.
						myProgress.dismiss();
						CustomAlertDialogBuilder done = new CustomAlertDialogBuilder(SettingWiFiSecurity.this);
						done.setMessage(R.string.done_wifi_setup).setCancelable(false);
						done.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
								Intent intent = new Intent();
								// NEW_TASK together with CLEAR_TOP clears the activities above an
								// existing QFileLogin, so the user starts again from the login
								// screen.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(SettingWiFiSecurity.this, QFileLogin.class);
								startActivity(intent);
							}
						});
						done.show();
					}
				}, 1000 * 15);
			}
		}).start();
	}
}
