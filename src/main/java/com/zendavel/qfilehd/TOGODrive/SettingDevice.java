/*
 * Shows the connected device's wireless name and host addresses, and lets the user rename the
 * wireless network. onStart queries the device's WLAN info on a background thread and posts the
 * result to the views through the shared handler, with a progress dialog shown meanwhile. Tapping
 * the name row opens an input dialog whose OK calls changeSSID, which checks reachability,
 * validates the name, sends it and, after a delay, shows the confirmation dialog built in
 * onCreate. That dialog's OK saves the new name onto the selected server and returns to the login
 * screen.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.controller.ServerController;

import java.util.HashMap;

public class SettingDevice extends CommonActionBarActivity implements View.OnClickListener {

	LinearLayout layoutDeviceName;
	RelativeLayout layoutGUI, layoutSSID, layoutSamba;
	TextView tvName, tvSSID, tvSamba, tvGUI;
	/**
	 * Shared progress dialog, made non-cancelable below, so the screen stays blocked until a
	 * worker posts back and dismisses it.
	 */
	Dialog myProgress;
	Handler handler = new Handler();
	String ssidName = "";
	CustomAlertDialogBuilder changedDialog;
	HashMap<String, Object> wirelessInfo;
	CustomAlertDialogBuilder alertDialog;
	EditText edtName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tvName = (TextView) findViewById(R.id.tvName);
		tvSSID = (TextView) findViewById(R.id.tvSSID);
		tvSamba = (TextView) findViewById(R.id.tvSamba);
		tvGUI = (TextView) findViewById(R.id.tvGUI);
		layoutGUI = (RelativeLayout) findViewById(R.id.layout_GUI);
		layoutSamba = (RelativeLayout) findViewById(R.id.layout_Samba);
		layoutSSID = (RelativeLayout) findViewById(R.id.layout_SSID);
		layoutDeviceName = (LinearLayout) findViewById(R.id.layout_deviceName);
		layoutGUI.setOnClickListener(this);
		layoutSamba.setOnClickListener(this);
		layoutSSID.setOnClickListener(this);
		layoutDeviceName.setOnClickListener(this);

		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		TextView txtDialogDelete = ((TextView) myProgress
				.findViewById(R.id.txtdialogdelete));
		txtDialogDelete.setVisibility(View.GONE);
		myProgress.setCancelable(false);

		// Built once here but shown only at the end of changeSSID, by which time serverName has
		// been set from the name dialog.
		changedDialog = new CustomAlertDialogBuilder(this);
		changedDialog.setMessage(R.string.done_wifi_setup).setCancelable(false)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Closes this screen, stores the entered name on the selected server
						// through the controller, then starts the login screen with CLEAR_TOP so
						// it becomes the top of the stack.
						dialog.cancel();
						finish();
						SelServer.setName(serverName);
						ServerController appCtrl = ServerRuntimeDataManager.getServerController();
						appCtrl.updateServer(SelServer.getID(), SelServer);
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(SettingDevice.this, QFileLogin.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.device);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The query runs off the UI thread, and the result comes back through handler.post because
		// views may only be changed on the UI thread.
		myProgress.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				wirelessInfo = Device.getWLANInfo();
				// Retry once if the first query fails
				if (wirelessInfo == null)
					wirelessInfo = Device.getWLANInfo();
				// If both queries return null, ssidName keeps its current value (empty on first
				// start), and that is what the rows show.
				if (wirelessInfo != null)
					ssidName = (wirelessInfo.get("wl_ssid")).toString().trim();
				handler.post(new Runnable() {

					@Override
					public void run() {
						tvName.setText(ssidName);
						tvSSID.setText(ssidName);
						if(SelServer.getHost() != null && SelServer.getHost().length() != 0){
						    tvSamba.setText("\\\\" + SelServer.getHost());
						    tvGUI.setText("http://" + SelServer.getHost());
						}
						myProgress.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the field once up front, so the same text is validated and sent even across the two
	 * worker threads below.
	 */
	private void changeSSID() {
		final String ssidName = edtName.getText().toString();
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reachability check can block for up to 10000 ms, so it runs on a worker
				// thread, and only its boolean result is handed to the UI thread.
				final boolean reachable = Device.isTOGOBoxWithTimeout(10000);
				handler.post(new Runnable() {
					@Override
					public void run() {
						myProgress.dismiss();
						if (!reachable) {
							alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
							alertDialog.setMessage(getResources().getString(
									R.string.cannot_communicate));
							alertDialog.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							alertDialog.show();
							return;
						}
						// An empty result means the name passed validation; any other string is
						// the message shown, and nothing is sent.
						String result = Utilities.checkSSIDValid(SettingDevice.this, ssidName);
						if (!result.equals("")) {
							alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
							alertDialog.setMessage(result);
							alertDialog.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							alertDialog.show();
						} else {
							myProgress.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// After setSSID returns, the confirmation waits 15000 ms on
									// the handler; onDestroy clears that callback, so leaving the
									// screen earlier drops the confirmation.
									Device.setSSID(ssidName);
									// Give the device time to apply the new SSID before confirming
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											myProgress.cancel();
											changedDialog.show();
										}
									}, 1000 * 15);
								}
							}).start();

						}
					}
				});
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		// Removes all pending posts, including the delayed confirmation, so none of them runs
		// against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_deviceName:
			CustomAlertDialogBuilder alertDialog;
			alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
			alertDialog.setTitle(R.string.device_name);
			// A new field is created each time the dialog opens and kept in edtName, which
			// changeSSID reads.
			edtName = new EditText(SettingDevice.this);
			edtName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(31);
			edtName.setFilters(FilterArray);
			edtName.setText(tvName.getText());
			alertDialog.setView(edtName);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Blank or whitespace-only names are ignored, but a non-blank name is stored
					// untrimmed.
					if (!edtName.getText().toString().trim().equals("")) {
						changeSSID();
						// Set right after changeSSID returns; because changeSSID only starts
						// threads, this happens before the confirmation can appear.
						serverName=edtName.getText().toString();
						dialog.cancel();
					}
				}
			});
			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	final int WIRELESS_NAME = 0, NETWORK_NEIGHBOR = 1, WEB_ACCESS = 2;
	/**
	 * The name entered in the dialog, applied to the selected server by the confirmation dialog's
	 * OK.
	 */
	private String serverName;
}
