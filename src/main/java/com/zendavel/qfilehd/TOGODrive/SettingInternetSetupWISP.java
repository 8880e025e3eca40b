/*
 * Lists the wireless networks a device reports and lets the user join one, view the addresses of
 * the joined one, or forget a saved one. getInternetConnectInfo fetches the list on a worker
 * thread and posts it through the shared Handler into a fresh adapter. A tap stores the row in
 * selectedItem and securityMode, and the later dialogs and submitWispSetting read those fields.
 * Joining and forgetting both probe the device first, send the change on another thread, and show
 * a done dialog 15000 ms later whose OK closes this screen and opens QFileLogin.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.adapter.BridgeAdapter;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingInternetSetupWISP extends CommonActionBarActivity {

	/**
	 * Confirmation shared by the open-network path and the password path; its OK starts
	 * submitWispSetting, which reads selectedItem, securityMode and key as they stand at that
	 * moment.
	 */
	CustomAlertDialogBuilder alertDialog;
	/**
	 * Replaced wholesale by each fetch rather than edited in place, so row positions from a tap
	 * index into the most recently fetched list.
	 */
	ArrayList<HashMap<String, Object>> wispList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted from
	 * the worker threads runs on the UI thread, where dialogs and views may be touched.
	 */
	Handler handle = new Handler();
	BridgeAdapter adapter;
	/**
	 * status is handed to the connect button after each fetch.
	 */
	String deviceSSID = "", status = "";
	ListView lv;
	/**
	 * One progress dialog serves both searching and setting; txtText is its label, and the methods
	 * that use it overwrite the label before showing it.
	 */
	Dialog myProgress;
	TextView txtText;
	Button btnConnect;
	CustomAlertDialogBuilder passwordDialog;
	EditText edtKey;
	/**
	 * key holds the Base64 text of the typed password, or "" for a saved network; securityMode
	 * holds the raw mode string from the tapped row.
	 */
	String key, securityMode, encryptMethod, secMode;
	Intent inte;
	/**
	 * Set on every list tap and read by both information dialogs and submitWispSetting, so a later
	 * tap replaces what a pending dialog acts on.
	 */
	HashMap<String, Object> selectedItem;
	Base64 base64;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_setup_wisp);
		Button back = (Button) findViewById(R.id.btBackInternetSetupWisp);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// initial variables
		base64 = new Base64();
		lv = (ListView) findViewById(R.id.lvWireless);
		lv.setCacheColorHint(0);
		lv.setClickable(true);
		lv.setDividerHeight(1);

		myProgress = new Dialog(SettingInternetSetupWISP.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		txtText = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		// Back can close the progress dialog, but the background work keeps running and its posted
		// result still arrives, shown only while the screen is still open.
		myProgress.setCancelable(true);
		myProgress.setCanceledOnTouchOutside(false);

		alertDialog = new CustomAlertDialogBuilder(
				SettingInternetSetupWISP.this);
		alertDialog
				.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						submitWispSetting();
					}
				});
		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// The adapter starts on the empty list and is swapped by loadList once the first fetch
		// returns.
		adapter = new BridgeAdapter(SettingInternetSetupWISP.this, wispList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1,
					int position, long arg3) {

				// Rows with a wisp_status entry are saved networks and open an information dialog;
				// rows without one lead to the join flow.
				selectedItem = wispList.get(position);
				securityMode = selectedItem.get("wisp_security_mode")
						.toString();
				if (selectedItem.containsKey("wisp_status")) {
					String status = selectedItem.get("wisp_status").toString()
							.toLowerCase();
					// The status text is compared case-insensitively with the localized connected
					// string, so only the joined network gets the dialog that reads LAN and WAN
					// data.
					if (status.equalsIgnoreCase(getString(R.string.connected))) {
						showNetworkInformationDialog();
					} else {
						showSavedNetworkInformationDialog();
					}
				} else {
					// Only the exact string NONE skips the password prompt; any other mode asks
					// for a key.
					if (securityMode.equals("NONE")) {
						alertDialog.show();
					} else {
						// A new builder and EditText are made on every tap, so edtKey always
						// belongs to the most recent prompt.
						passwordDialog = new CustomAlertDialogBuilder(
								SettingInternetSetupWISP.this);
						edtKey = new EditText(SettingInternetSetupWISP.this);
						edtKey.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						edtKey.setTransformationMethod(new PasswordTransformationMethod());
						edtKey.setFilters(new InputFilter[] { Utilities.alphabetFilter });
						passwordDialog.setView(edtKey);
						passwordDialog
								.setTitle(getResources().getString(
										R.string.enter_password));
						passwordDialog.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String password = "";
										password = edtKey.getText().toString();
										String result = "";
										// wep gets the WEP key check and every other mode gets the
										// WPA-PSK check; an empty result means the key passed, any
										// other text is the error shown in the toast.
										if (securityMode.equalsIgnoreCase("wep")) {
											result = Utilities
													.valid_wl_sec_wep_key(
															password,
															getApplicationContext());
										} else {
											result = Utilities
													.valid_wl_sec_wpa_psk_key(
															password,
															getApplicationContext());
										}
										// The key is encoded before the check, so a rejected entry
										// still overwrites key; for example the text abc becomes
										// YWJj.
										key = new String(
												base64.encode(edtKey.getText()
														.toString().getBytes()));
										if (!(result.equals(""))) {
											Toast.makeText(
													SettingInternetSetupWISP.this,
													result, Toast.LENGTH_SHORT)
													.show();
										} else {
											dialog.cancel();
											alertDialog.show();
										}
									}
								});
						passwordDialog.setNegativeButton(getResources()
								.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});
						passwordDialog.show();
					}
				}
			}
		});
		// Assigned before the first fetch starts, because that fetch's posted result writes to
		// this button.
		btnConnect = (Button) findViewById(R.id.btConnectWISP);

		// The first fetch runs as soon as the screen is built, and it shows the searching dialog.
		getInternetConnectInfo();
		
		findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getInternetConnectInfo();
			}
		});
		
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.wireless_internet);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qgenie_wisp_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Refresh repeats the same fetch; the call still falls through to the superclass so
			// other items keep their default handling.
			getInternetConnectInfo();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getInternetConnectInfo() {
		// The label is reset to searching here because the setting flows leave it showing their
		// setting text.
		txtText.setText(getResources().getString(R.string.searching) + "...");
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because the device query can block; the result is only
				// handed to views inside the posted runnable.
				wispList = Device.getAllWISP();
				handle.post(new Runnable() {
					@Override
					public void run() {
						btnConnect.setText(status);
						// list wisp networks
						loadList(lv, wispList);
						if (myProgress != null && myProgress.isShowing())
							myProgress.dismiss();
					}
				});
			}
		}).start();
	}

	private void loadList(ListView lst,
			ArrayList<HashMap<String, Object>> wispList) {
		// A new adapter is built on every load instead of updating the old one, so the list shown
		// is exactly the list passed in.
		adapter = new BridgeAdapter(SettingInternetSetupWISP.this, wispList);
		lst.setAdapter(adapter);
		// Made visible here because this is where the list first gets its data.
		lst.setVisibility(View.VISIBLE);
	}

	private void showNetworkInformationDialog() {
		final String ssid = selectedItem.get("wisp_ssid").toString();
		final String bssid = selectedItem.get("wisp_bssid").toString();
		// The LAN and WAN reads are each retried once on a worker thread while the progress dialog
		// shows; the information dialog opens once both have answered, and a device that still does
		// not answer after the retry gets the cannot-communicate notice.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each call is given 10000 ms, so with one retry for each of the two reads this
				// thread can wait through four calls before posting.
				HashMap<String, Object> lanInfo = Device.getLANInfoWithTimeout(10000);
				if (lanInfo == null) {
					lanInfo = Device.getLANInfoWithTimeout(10000);
				}
				HashMap<String, Object> wanInfo = Device.getWANInfoWithTimeout(10000);
				if (wanInfo == null) {
					wanInfo = Device.getWANInfoWithTimeout(10000);
				}
				// Copied into final locals because the posted runnable may only capture
				// effectively final variables.
				final HashMap<String, Object> lan = lanInfo, wan = wanInfo;
				handle.post(new Runnable() {
					@Override
					public void run() {
						if (myProgress != null && myProgress.isShowing())
							myProgress.dismiss();
						// The progress dialog is dismissed before this check so it never stays on
						// screen after the activity has begun finishing.
						if (isFinishing())
							return;
						// getLANInfo answers an empty map, and getWANInfo null, when the device
						// does not answer.
						if (lan == null || lan.isEmpty() || wan == null) {
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
							alert.setMessage(R.string.cannot_communicate);
							alert.setNegativeButton(R.string.ok, null);
							alert.show();
							return;
						}
						showNetworkInformationDialog(ssid, bssid, lan, wan);
					}
				});
			}
		}).start();
	}

	/**
	 * Expects non-null maps carrying lan_address, lan_netmask, wan_ip and wan_dns; the caller only
	 * gets here after the null and empty checks.
	 */
	private void showNetworkInformationDialog(final String ssid, final String bssid,
			HashMap<String, Object> lanInfo, HashMap<String, Object> wanInfo) {
		String lanAddress = lanInfo.get("lan_address").toString();
		// lan_netmask is read as a prefix length; Integer.valueOf throws NumberFormatException if
		// the device sends text that is not a number.
		String lanMask = Utilities.convertCIDRToNetmask(Integer
				.valueOf(lanInfo.get("lan_netmask").toString()));
		String wanAddress = wanInfo.get("wan_ip").toString();
		String wanDns = wanInfo.get("wan_dns").toString();
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
		alert.setTitle(ssid);
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.dialog_network_info, null);
		TextView txtLanAddress = (TextView) view
				.findViewById(R.id.txt_lan_address);
		txtLanAddress.setText(lanAddress);
		TextView txtLanMask = (TextView) view.findViewById(R.id.txt_lan_mask);
		txtLanMask.setText(lanMask);
		TextView txtWanAddress = (TextView) view
				.findViewById(R.id.txt_wan_address);
		txtWanAddress.setText(wanAddress);
		TextView txtWanDns = (TextView) view.findViewById(R.id.txt_wan_dns);
		txtWanDns.setText(wanDns);
		alert.setView(view);
		alert.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// Forget asks for a second confirmation and only then calls forgetNetwork with the ssid
		// and bssid captured when the dialog opened.
		alert.setPositiveButton(R.string.forget,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
								SettingInternetSetupWISP.this);
						alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										forgetNetwork(ssid, bssid);
									}
								});
						alert.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
						alert.show();
					}
				});
		alert.show();
	}

	/**
	 * Inflates the same layout as the connected dialog but fills no fields, because a saved
	 * network that is not joined has no LAN or WAN data to show.
	 */
	private void showSavedNetworkInformationDialog() {
		final String ssid = selectedItem.get("wisp_ssid").toString();
		final String bssid = selectedItem.get("wisp_bssid").toString();
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
		alert.setTitle(ssid);
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.dialog_network_info, null);
		alert.setView(view);
		alert.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.setPositiveButton(R.string.forget,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
								SettingInternetSetupWISP.this);
						// The forget_wifi_network string is formatted with the SSID, so it must
						// hold one format placeholder.
						alert.setMessage(String.format(getResources().getString(R.string.forget_wifi_network),ssid));
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.cancel();
										forgetNetwork(ssid, bssid);
									}
								});
						alert.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						alert.show();
					}
				});
		alert.setNeutralButton(R.string.connect,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
								SettingInternetSetupWISP.this);
						alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										dialog.cancel();
										// A saved network is rejoined with an empty key, so
										// submitWispSetting sends "" as the key for every secured
										// mode on this path.
										key = "";
										submitWispSetting();
									}
								});
						alert.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
						alert.show();
					}
				});
		alert.show();
	}

	private void forgetNetwork(final String ssid, final String bssid) {
		// The device is probed for up to 10000 ms on a worker thread while the progress dialog
		// shows.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The probe blocks for up to 10000 ms, so it runs here on the worker thread and
				// only its boolean reaches the UI thread.
				final boolean isalive = Device.isTOGOBoxWithTimeout(10000);
				handle.post(new Runnable() {
					@Override
					public void run() {
		if (!isalive) {
			// On failure the notice cannot be cancelled, and its OK finishes this screen, because
			// a device that does not answer cannot take the change.
			myProgress.cancel();
			if (isFinishing())
				return;
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
			alert.setMessage(R.string.cannot_communicate);
			alert.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			alert.setCancelable(false);
			alert.show();
			return;
		} else {
			// The progress dialog is still open from the probe; changing the label to setting
			// turns it into the wait dialog for the send.
			deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
			txtText.setText("  " + getString(R.string.setting) + "..."
					+ "\n" + getString(R.string.please_wait) + "...");
			if (!isFinishing())
				myProgress.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Sent on a separate thread, since the posted runnable that started it runs on
					// the UI thread and must not block.
					Device.fogetWISP(ssid, bssid);
					final String message = getString(R.string.done_wifi_setup);
					// The done dialog waits a fixed 15000 ms no matter how long the forget call
					// took.
					handle.postDelayed(new Runnable() {
						@Override
						public void run() {
							myProgress.cancel();
							if (isFinishing())
								return;
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
									SettingInternetSetupWISP.this);
							alert.setMessage(message);
							alert.setCancelable(false);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											finish();
											Intent intent = new Intent();
											// FLAG_ACTIVITY_NEW_TASK together with CLEAR_TOP
											// brings up the login screen and removes any copy of
											// it already in the back stack.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.setClass(
													SettingInternetSetupWISP.this,
													QFileLogin.class);
											startActivity(intent);
										}
									});
							alert.show();
						}
					}, 15000);
				}
			}).start();
		}
					}
				});
			}
		}).start();
	}

	/**
	 * Probes the device for up to 10000 ms on a worker thread while the progress dialog shows,
	 * then starts the background send. Nothing reports whether the send succeeded.
	 */
	private void submitWispSetting() {
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isalive = Device.isTOGOBoxWithTimeout(10000);
				handle.post(new Runnable() {
					@Override
					public void run() {
		// The failure branch matches forgetNetwork: a notice that cannot be cancelled, whose OK
		// finishes this screen.
		if (!isalive) {
			myProgress.cancel();
			if (isFinishing())
				return;
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
			alert.setMessage(R.string.cannot_communicate);
			alert.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			alert.setCancelable(false);
			alert.show();
			return;
		} else {
			deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
			txtText.setText("  " + getString(R.string.setting) + "..."
					+ "\n" + getString(R.string.please_wait) + "...");
			if (!isFinishing())
				myProgress.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each case sends a security-mode keyword and a cipher word derived from the
					// raw string. For example WPAPSK/TKIPAES gives psk with the suffix tkipaes,
					// which becomes mixed, and NONE sends disabled with empty key and cipher.
					if (securityMode.equals("NONE")) {
						secMode = "disabled";
						Device.setWISPNew(selectedItem, secMode, "", "");
					} else if (securityMode.equals("WEP")) {
						secMode = "wep";
						Device.setWISPNew(selectedItem, secMode, key, "");
					} else if (securityMode.equals("WPAPSK/TKIP")
							|| securityMode.equals("WPAPSK/AES")
							|| securityMode.equals("WPAPSK/TKIPAES")) {
						secMode = "psk";
						encryptMethod = securityMode.substring(securityMode
								.indexOf("/") + 1).toLowerCase();
						if (encryptMethod.equals("tkipaes")) {
							encryptMethod = "mixed";
						}
						Device.setWISPNew(selectedItem, secMode, key,
								encryptMethod);
					} else if (!(securityMode.equals("WPA2PSK/TKIP")
							|| securityMode.equals("WPA2PSK/AES") || securityMode
								.equals("WPA2PSK/TKIPAES"))) {
						secMode = "psk2";
						// With no slash, indexOf gives -1, so the substring starts at 0 and the
						// whole lower-cased mode becomes the suffix. For example WPA2PSK gives
						// wpa2psk, which then turns into mixed.
						encryptMethod = securityMode.substring(securityMode
								.indexOf("/") + 1).toLowerCase();
						if (!encryptMethod.equals("aes")
								&& !encryptMethod.equals("tkip"))
							encryptMethod = "mixed";
						Device.setWISPNew(selectedItem, secMode, key,
								encryptMethod);
					} else {
						// Reached only by exactly WPA2PSK/TKIP, WPA2PSK/AES or WPA2PSK/TKIPAES,
						// giving the ciphers tkip, aes or mixed.
						secMode = "psk2";
						encryptMethod = securityMode.substring(securityMode
								.indexOf("/") + 1).toLowerCase();
						if (encryptMethod.equals("tkipaes")) {
							encryptMethod = "mixed";
						}
						Device.setWISPNew(selectedItem, secMode, key,
								encryptMethod);
					}
					final String message = getString(R.string.done_wifi_setup);
					// The done dialog appears after a fixed 15000 ms unless the screen has been left.
					// No result from setWISPNew decides whether it is shown or what it says.
					handle.postDelayed(new Runnable() {
						@Override
						public void run() {
							myProgress.cancel();
							if (isFinishing())
								return;
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
									SettingInternetSetupWISP.this);
							alert.setMessage(message);
							alert.setCancelable(false);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											// RESULT_OK is set before finish so whatever started
											// this screen can tell that a join was sent.
											setResult(RESULT_OK);
											finish();
											Intent intent = new Intent();
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.setClass(
													SettingInternetSetupWISP.this,
													QFileLogin.class);
											startActivity(intent);
										}
									});
							alert.show();
						}
					}, 15000);
				}
			}).start();
		}
					}
				});
			}
		}).start();
	}
}
