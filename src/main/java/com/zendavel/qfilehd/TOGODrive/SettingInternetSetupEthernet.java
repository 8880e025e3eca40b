/*
 * Lets the user choose how the device's wired WAN gets its address (DHCP, static or PPPoE) and
 * sends that choice to the device. onCreate reads the connection type and, for ethernet, the WAN
 * info on a worker thread. It then posts back through handle to fill the fields and pick the tab.
 * Save checks the input for the current tab and shows a confirmation whose OK runs submitSetting.
 * submitSetting checks the device is reachable, sends the setting from another thread, then offers
 * a return to the login screen. selectedButton links these steps: tab clicks or the WAN read set
 * it, and the save checks and the upload both read it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingInternetSetupEthernet extends CommonActionBarActivity implements View.OnClickListener {
	/**
	 * Tab buttons; setSelectedButton gives the chosen one a selected background and the other two
	 * a plain one.
	 */
	Button btnDHCP;
	Button btnStatic;
	Button btnPPPoE;
	/**
	 * One header and one panel per mode; setSelectedButton keeps exactly one pair visible for
	 * indices 0 to 2.
	 */
	TextView tvDHCP;
	LinearLayout lnDHCP;
	TextView tvStatic;
	LinearLayout lnStatic;
	TextView tvPPPoE;
	LinearLayout lnPPPoE;

	/**
	 * Static-mode inputs, read and checked only when Save is pressed while selectedButton is 1.
	 */
	EditText edtIPAddress;
	EditText edtNetMask;
	EditText edtGateway;
	EditText edtDNS1;
	EditText edtDNS2;

	EditText edtUsername;
	EditText edtPassword;
	/**
	 * Read-only labels that show the address the device got by DHCP; they are filled only when the
	 * WAN read reports "dhcp".
	 */
	TextView tvIPAddress;
	TextView tvNetMask;
	TextView tvGateway;

	/**
	 * Non-cancelable progress dialog shared by the initial WAN read and the upload.
	 */
	Dialog myProgress;
	/**
	 * Created with the activity on the main thread, so Runnables that worker threads post here run
	 * on the UI thread.
	 */
	Handler handle = new Handler();

	/**
	 * 0 is DHCP, 1 is static and 2 is PPPoE; onClick, setSelectedButton and the upload switch all
	 * use this mapping.
	 */
	int selectedButton = 0;
	String ipAddress = "";
	/**
	 * Prefix length, sent to the device as a decimal string; a value of -1 from the netmask
	 * conversion is rejected as an invalid netmask.
	 */
	int cidr = 0;
	String gateway = "";
	String dns1 = "";
	String dns2 = "";
	String username = "";
	String password = "";
	String deviceSSID = "";

	/**
	 * Built once here and reused by every Save that passes the checks; only its OK button leads to
	 * submitSetting.
	 */
	CustomAlertDialogBuilder alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_setup_ethernet);
		// Leaves without sending anything.
		Button back = (Button) findViewById(R.id.btBackInternetSetupEthernet);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});

		btnDHCP = (Button) findViewById(R.id.btnDHCP);
		btnStatic = (Button) findViewById(R.id.btnStatic);
		btnPPPoE = (Button) findViewById(R.id.btnPPPoE);
		btnDHCP.setOnClickListener(this);
		btnStatic.setOnClickListener(this);
		btnPPPoE.setOnClickListener(this);

		// Save uses the same onClick as the three tabs and is told apart by view id.
		findViewById(R.id.btnSave).setOnClickListener(this);

		tvDHCP = (TextView) findViewById(R.id.tvDHCP);
		lnDHCP = (LinearLayout) findViewById(R.id.lnDHCP);
		tvStatic = (TextView) findViewById(R.id.tvStatic);
		lnStatic = (LinearLayout) findViewById(R.id.lnStatic);
		tvPPPoE = (TextView) findViewById(R.id.tvPPPoE);
		lnPPPoE = (LinearLayout) findViewById(R.id.lnPPPoE);

		edtIPAddress = (EditText) findViewById(R.id.edtIPAddress);
		edtNetMask = (EditText) findViewById(R.id.edtNetmask);
		edtGateway = (EditText) findViewById(R.id.edtGateway);
		edtDNS1 = (EditText) findViewById(R.id.edtDNS1);
		edtDNS2 = (EditText) findViewById(R.id.edtDNS2);

		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPassword = (EditText) findViewById(R.id.edtPassword);

		tvIPAddress = (TextView) findViewById(R.id.txtIPAddress);
		tvNetMask = (TextView) findViewById(R.id.txtNetmask);
		tvGateway = (TextView) findViewById(R.id.txtGateway);

		// Default progress dialog.
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        myProgress.setCancelable(false);

		alertDialog = new CustomAlertDialogBuilder(this);
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// upload setting to TOGO Box
						submitSetting();
					}
				});
		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// get WAN status on a worker thread; the progress dialog blocks input and the DHCP tab
		// shows until the read finishes.
		setSelectedButton(selectedButton);
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> wanInfo = null;
				// A null map or a missing type counts as not ethernet, so the WAN read is skipped
				// entirely.
				Map<?, ?> connectionInfo = Device.getInternetConnectionInfoWithTimeout(10000);
				String type = connectionInfo == null ? null : (String) connectionInfo.get("type");
				final boolean ethernet = "ethernet".equalsIgnoreCase(type);
				if (ethernet) {
					wanInfo = Device.getWANInfoWithTimeout(10000);

					// One retry after a null WAN read. Each call waits up to 10000 ms on this
					// worker thread, so the read can take about 30 s in total.
					if (wanInfo == null) {
						wanInfo = Device.getWANInfoWithTimeout(10000);
					}
				}
				// Final copy so the posted Runnable can capture the result.
				final HashMap<String, Object> result = wanInfo;
				handle.post(new Runnable() {
					@Override
					public void run() {
						myProgress.dismiss();
						// When not on ethernet, the DHCP tab set before the read stays and no
						// field is filled.
						if (!ethernet) {
							return;
						}
						if (result != null) {
							ipAddress = result.get("wan_ip").toString();
							// wan_mask holds a prefix length such as "24", which is parsed here
							// and shown as a dotted mask.
							cidr = Integer.parseInt(result.get("wan_mask").toString());
							gateway = result.get("wan_gateway").toString();
							dns1 = result.get("wan_dns").toString();
							// The protocol picks the tab: "dhcp" gives 0 with the read-only
							// labels, "static" gives 1 with the editable fields, and any other
							// value gives 2; a null WAN result also gives 2.
							String proto = result.get("wan_prototype").toString();
							if (proto.equals("dhcp")) {
								tvIPAddress.setText(ipAddress);
								tvNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
								tvGateway.setText(gateway);
								selectedButton = 0;
							} else if (proto.equals("static")) {
								edtIPAddress.setText(ipAddress);
								edtNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
								edtGateway.setText(gateway);
								edtDNS1.setText(dns1);
								edtDNS2.setText(dns2);

								selectedButton = 1;
							} else {
								selectedButton = 2;
							}
						} else {
							selectedButton = 2;
						}
						// Runs on the main thread after the read, so any tab the user tapped while
						// the dialog was up is overridden.
						setSelectedButton(selectedButton);
					}
				});
			}
		}).start();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wired_internet);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDHCP:
			this.selectedButton = 0;
			setSelectedButton(this.selectedButton);
			break;
		case R.id.btnStatic:
			this.selectedButton = 1;
			setSelectedButton(this.selectedButton);
			break;
		case R.id.btnPPPoE:
			this.selectedButton = 2;
			setSelectedButton(this.selectedButton);
			break;
		case R.id.btnSave:
			// Checks against the tab that is showing; DHCP needs no input and goes straight to the
			// confirmation.
			switch (this.selectedButton) {
			case 0:
				// show alert
				alertDialog.show();
				break;
			case 1:
				ipAddress = edtIPAddress.getText().toString().trim();
				cidr = Utilities.convertNetmaskToCIDR(edtNetMask.getText()
						.toString().trim());
				gateway = edtGateway.getText().toString().trim();
				dns1 = edtDNS1.getText().toString().trim();
				dns2 = edtDNS2.getText().toString().trim();

				// Checks run in the order IP, gateway, netmask, DNS1, DNS2, and only the first
				// failure is shown. For example, an empty DNS2 field with every other field valid
				// gives dns2_not_valid and no confirmation.
				if (!Utilities.checkValidIp(ipAddress) || ipAddress.equals("")) {
					showMessage(getString(R.string.ip_not_valid));
				} else if (!Utilities.checkValidIp(gateway)
						|| gateway.equals("")) {
					showMessage(getString(R.string.gateway_not_valid));
				} else if (cidr == -1) {
					showMessage(getString(R.string.netmask_not_valid));
				} else if (!Utilities.checkValidIp(dns1) || dns1.equals("")) {
					showMessage(getString(R.string.dns1_not_valid));
				} else if (!Utilities.checkValidIp(dns2) || dns2.equals("")) {
					showMessage(getString(R.string.dns2_not_valid));
				} else {
					alertDialog.show();
				}
				break;
			case 2:
				// Values are trimmed first, so a password of only spaces counts as empty.
				username = edtUsername.getText().toString().trim();
				password = edtPassword.getText().toString().trim();
				if (username.equals("")) {
					showMessage(getString(R.string.input_username));
				} 
				else if (password.equals("")) {
					showMessage(getString(R.string.input_password));
				} 
				else if (!isInputStringValid(username) && !isInputStringValid(password))	{
					showMessage(getString(R.string.username_password_illegal));
				} 
				else if (!isInputStringValid(username)) {
					showMessage(getString(R.string.username_illegal));
				} 
				else if (!isInputStringValid(password)) {
					showMessage(getString(R.string.password_illegal));
				} 
				else {
					alertDialog.show();
				}

				break;
			default:
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Returns false as soon as the string contains a space, single quote, double quote, caret,
	 * pipe, backslash or slash. For example, "john doe" fails on its space and "john_doe" passes;
	 * an empty string passes, but callers reject it earlier.
	 */
	private boolean isInputStringValid(String string) {
		String invlideChar [] = {" ", "'", "\"", "^", "|", "\\", "/"};
		for (String temp : invlideChar){
			if(string.contains(temp))
				return false;
		}
		return true;
	}

	private void submitSetting() {
		// Waits up to 10000 ms on a worker thread. If the box is unreachable, nothing is sent
		// and the screen closes after OK.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isalive = Device.isTOGOBoxWithTimeout(10000);
				handle.post(new Runnable() {
					@Override
					public void run() {
		// Runs on the main thread with the reachability result; the error dialog can't be
		// dismissed by back, and its OK closes the screen.
		if (!isalive) {
			myProgress.cancel();
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
					SettingInternetSetupEthernet.this);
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
		} else {
			myProgress.show();
			// Second worker thread that sends the mode held in selectedButton, using the values
			// stored by the last successful Save.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					deviceSSID = Utilities
							.getCurrentSsid(SettingInternetSetupEthernet.this);
					switch (selectedButton) {
					case 0:
						// DHCP sends no address values.
						Device.setWAN_DHCP();
						break;
					case 1:
						// The prefix is passed as a string, e.g. 24 becomes "24".
						Device.setWAN_Static(ipAddress, cidr + "", gateway,
								dns1, dns2);
						break;
					case 2:
						Device.setWAN_PPPoE(username, password);
						break;
					default:
						break;
					}
					final String message = getString(R.string.done_wifi_setup);
					// The done dialog is posted 15000 ms after the set call returns, and the
					// progress dialog stays up until then.
					handle.postDelayed(new Runnable() {
						@Override
						public void run() {
							myProgress.cancel();
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
									SettingInternetSetupEthernet.this);
							alert.setMessage(message);
							alert.setCancelable(false);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											// Reports RESULT_OK to the caller, then starts the
											// login screen; CLEAR_TOP clears activities above an
											// existing login activity in its task.
											setResult(RESULT_OK); 
											finish();
											Intent intent = new Intent();
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setClass(SettingInternetSetupEthernet.this, QFileLogin.class);
											startActivity(intent);
										}
									});
							alert.show();
						}
					}, 15000);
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
	 * Plain message with an OK that only dismisses it; used for the save checks.
	 */
	private void showMessage(String message) {
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
				SettingInternetSetupEthernet.this);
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

	/**
	 * Hides the soft keyboard on every call, even for an index outside 0 to 2, which otherwise
	 * changes nothing.
	 */
	private void setSelectedButton(int index) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		switch (index) {
		case 0:
			btnDHCP.setBackgroundResource(R.drawable.selector_button_selected_left);
			btnStatic.setBackgroundResource(R.drawable.selector_button_white_rounded);
			btnPPPoE.setBackgroundResource(R.drawable.selector_button_white_rounded);

			lnDHCP.setVisibility(View.VISIBLE);
			lnStatic.setVisibility(View.GONE);
			lnPPPoE.setVisibility(View.GONE);

			tvDHCP.setVisibility(View.VISIBLE);
			tvStatic.setVisibility(View.GONE);
			tvPPPoE.setVisibility(View.GONE);
			break;
		case 1:
			btnDHCP
					.setBackgroundResource(R.drawable.selector_button_white_rounded);
			btnStatic
					.setBackgroundResource(R.drawable.selector_button_selected);
			btnPPPoE
					.setBackgroundResource(R.drawable.selector_button_white_rounded);

			lnDHCP.setVisibility(View.GONE);
			lnStatic.setVisibility(View.VISIBLE);
			lnPPPoE.setVisibility(View.GONE);

			tvDHCP.setVisibility(View.GONE);
			tvStatic.setVisibility(View.VISIBLE);
			tvPPPoE.setVisibility(View.GONE);
			break;
		case 2:
			btnDHCP
					.setBackgroundResource(R.drawable.selector_button_white_rounded);
			btnStatic
					.setBackgroundResource(R.drawable.selector_button_white_rounded);
			btnPPPoE
					.setBackgroundResource(R.drawable.selector_button_selected_right);

			lnDHCP.setVisibility(View.GONE);
			lnStatic.setVisibility(View.GONE);
			lnPPPoE.setVisibility(View.VISIBLE);

			tvDHCP.setVisibility(View.GONE);
			tvStatic.setVisibility(View.GONE);
			tvPPPoE.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
