/*
 * Sets the device to get internet from a USB source picked in a spinner, where positions 0, 1 and
 * 2 match the protocols "iphone", "htc" and "wwan". Only position 2 shows the mobile-broadband
 * fields. onCreate reads the WAN protocol on a worker thread, stores it in currentConnected and
 * moves the spinner to the matching position. The spinner's listener sets selectedIndex and labels
 * Connect as connected when that position matches the current protocol. Connect checks position
 * 2's input, then a confirmation's OK runs submitSetting, which checks the device is reachable,
 * sends the setting from another thread and offers a return to the login screen.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.HashMap;

public class SettingInternetSetupUSB extends CommonActionBarActivity implements View.OnClickListener {
	/**
	 * Labelled connected or connect by the spinner listener, depending on whether the selected
	 * position matches currentConnected.
	 */
	Button btnConnect;
	Spinner spDevice;

	EditText edtPIN;
	EditText edtDialNumber;
	EditText edtAPN;

	Dialog myProgress;
	Handler handle = new Handler();
	
	/**
	 * Panel holding the PIN, dial number and APN fields; visible only at spinner position 2.
	 */
	LinearLayout lnUSBInfo;
	CustomAlertDialogBuilder alertDialog;

	/**
	 * Spinner position; read by onClick's checks and by the upload thread to choose the set call.
	 */
	int selectedIndex = 0;
	String deviceSSID = "";
	String apn = "";
	String pin = "";
	String dialNumber = "";
	/**
	 * WAN protocol from the initial read; it stays "" until the read finishes, and also when both
	 * reads fail or report no protocol.
	 */
	String currentConnected = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_setup_usb);

		// set back function
		Button back = (Button) findViewById(R.id.btBackInternetSetupUSB);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		edtPIN = (EditText) findViewById(R.id.edtPIN);
		edtDialNumber = (EditText) findViewById(R.id.edtDialNumber);
		// Default dial number and APN; the user can edit them, and only position 2 sends them.
		edtDialNumber.setText("*99***1#");
		edtAPN = (EditText) findViewById(R.id.edtAPN);
		edtAPN.setText("internet");
		btnConnect = (Button) findViewById(R.id.btConnectUSB);
		btnConnect.setOnClickListener(this);
		lnUSBInfo = (LinearLayout) findViewById(R.id.lnUSBInfo);
		
		// custom drop-down for device select
		spDevice = (Spinner) findViewById(R.id.spDevice);
		// Entries come from an array resource, and the code treats their positions as 0, 1 and 2.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SettingInternetSetupUSB.this, R.array.usb_device_array,
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spDevice.setAdapter(adapter);
		spDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				selectedIndex = position;
				if(selectedIndex == 2){
					lnUSBInfo.setVisibility(View.VISIBLE);
				}
				else{
					lnUSBInfo.setVisibility(View.GONE);
				}
				
				// For example, with currentConnected "htc", position 1 shows connected and
				// positions 0 and 2 show connect.
				if(position == 0 && currentConnected.equals("iphone")){
					btnConnect.setText(R.string.connected);
				}
				else if(position == 1  && currentConnected.equals("htc")){
					btnConnect.setText(R.string.connected);
				}
				else if(position == 2  && currentConnected.equals("wwan")){
					btnConnect.setText(R.string.connected);
				}else{
					btnConnect.setText(R.string.connect);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Default progress dialog.
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        myProgress.setCancelable(false);

		alertDialog = new CustomAlertDialogBuilder(this);
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// upload setting to TOGO Box
						submitSetting();
					}
				});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// One retry after a null read. Each call waits up to 10000 ms on a background thread,
		// while the progress dialog blocks input.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> result = Device.getWANInfoWithTimeout(10000);
				if (result == null) {
					result = Device.getWANInfoWithTimeout(10000);
				}
				// A missing wan_prototype key gives "" as well, so it is handled like a failed
				// read.
				final String connected = result != null && result.get("wan_prototype") != null ? result.get("wan_prototype").toString() : "";
				handle.post(new Runnable() {
					@Override
					public void run() {
						myProgress.dismiss();
						currentConnected = connected;
						// Any protocol other than "wwan" or "htc", including "" and "iphone", selects position 0.
						// The listener attached above is then called to set selectedIndex and the button label.
						int position = currentConnected.equals("wwan") ? 2 : currentConnected.equals("htc") ? 1 : 0;
						spDevice.setSelection(position);
						spDevice.getOnItemSelectedListener().onItemSelected(spDevice, spDevice.getSelectedView(), position, spDevice.getSelectedItemId());
					}
				});
			}
		}).start();

		if(mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.usb_internet);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btConnectUSB:
			// All three fields are read for any position, but only position 2 needs the dial
			// number and APN; the PIN may be empty.
			pin = edtPIN.getText().toString().trim();
			dialNumber = edtDialNumber.getText().toString().trim();
			apn = edtAPN.getText().toString().trim();
			if (selectedIndex == 2) {
				// For example, position 2 with an empty APN shows input_apn and no confirmation.
				if (dialNumber.equals("")) {
					showMessage(getString(R.string.input_dial_num));
				} else if (apn.equals("")) {
					showMessage(getString(R.string.input_apn));
				} else {
					alertDialog.show();
				}
			}
			else{
				// Positions 0 and 1 need no input.
				alertDialog.show();
			}
			break;
		default:
			break;
		}
	}

	private void submitSetting(){
		// Waits up to 10000 ms on a background thread. If the box is unreachable, nothing is sent
		// and the screen closes after OK.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
		final boolean isalive = Device.isTOGOBoxWithTimeout(10000);
		handle.post(new Runnable() {
			@Override
			public void run() {
		// Runs on the main thread; an unreachable device gives a dialog that can't be dismissed by
		// back, and its OK closes the screen.
		if(!isalive){
			myProgress.cancel();
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
			alert.setMessage(R.string.cannot_communicate);
			alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			alert.setCancelable(false);
			alert.show();
		}
		else{
			myProgress.show();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupUSB.this);
					// Position 2 sends the APN, PIN and dial number stored at Connect. Position 1
					// calls setWAN_SmartPhone with true, and position 0 calls it with false.
					if(selectedIndex == 2){
						Device.setWAN_3G(apn, pin, dialNumber);
					}else{
						Device.setWAN_SmartPhone(selectedIndex == 1);
					}
					final String message = getString(R.string.done_wifi_setup);
					// The done dialog is posted as soon as the set call returns, with no delay.
					handle.post(new Runnable() {
						@Override
						public void run() {
							myProgress.cancel();
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
							alert.setMessage(message);
							alert.setCancelable(false);
							alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// Reports RESULT_OK, then starts the login screen; CLEAR_TOP
									// clears activities above an existing login activity in its
									// task.
									setResult(RESULT_OK);
									finish();
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setClass(SettingInternetSetupUSB.this, QFileLogin.class);
									startActivity(intent);								}
							});
							alert.show();
						}
					});
				}
			});
			thread.start();
		}
			}
		});
			}
		}).start();

	}

	/**
	 * Plain message with an OK that only dismisses it; used for the dial number and APN checks.
	 */
	private void showMessage(String message) {
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
		alert.setMessage(message);
		alert.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.show();
	}
}
