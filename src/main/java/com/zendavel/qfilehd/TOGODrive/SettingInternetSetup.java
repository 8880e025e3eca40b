/*
 * Shows the device's current internet connection as three rows (wired, wireless, USB) and opens a
 * setup screen for the tapped row. While the activity is resumed, a Timer reloads the connection
 * info every 8000 ms on a worker thread, rebuilds the row list and posts a new adapter through the
 * shared handler. If the info can't be fetched after three tries, a dialog stops the refresh, and
 * its OK closes the screen. A setup screen that returns RESULT_OK closes this one too.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.adapter.AdapterInternetSetting;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SettingInternetSetup extends CommonActionBarActivity {

	ListView listView;
	AdapterInternetSetting adapter;
	String prototype = "";
	ProgressDialog progress;
	Button back;
	Handler handler = new Handler();
	ArrayList<HashMap<String, String>> items;
	Timer autoRefresh;
	TimerTask refreshTask;
	HashMap<String, String> info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_setup);
		back = (Button) findViewById(R.id.btBackInternetSetup);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i;
				// Positions follow the order in which loadInternetSetting adds the rows, matching
				// ETHERNET, WIRELESS and USB.
				switch (position) {
				case ETHERNET:
					i = new Intent(SettingInternetSetup.this,
							SettingInternetSetupEthernet.class);
					startActivityForResult(i, 1);
					break;
				case WIRELESS:
					i = new Intent(SettingInternetSetup.this,
							SettingInternetSetupWISP.class);
					startActivityForResult(i, 1);
					break;
				case USB:
					i = new Intent(SettingInternetSetup.this,
							SettingInternetSetupUSB.class);
					startActivityForResult(i, 1);
					break;
				}
			}
		});
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.internet);
		}
	}

	@Override
	protected void onDestroy() {
		autoRefresh.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops polling while the screen is not in the foreground.
		autoRefresh.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled Timer cannot be scheduled again, so each resume builds a new timer and task.
		autoRefresh = new Timer();
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				loadInternetSetting();
			}
		};
		// The first load runs immediately (delay 0) and then every 8000 ms on the timer's thread,
		// each starting its own worker thread.
		autoRefresh.schedule(refreshTask, 0, 8000);
	}

	private void loadInternetSetting() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
			}
		});

		new Thread(new Runnable() {
			public void run() {
				// Any exception while loading is printed and swallowed, so a bad reply skips that
				// refresh instead of crashing the screen.
				try {
					// Query up to three times before giving up
					info = Device.getInternetConnectionInfo();
					if (info == null)
						info = Device.getInternetConnectionInfo();
					if (info == null)
						info = Device.getInternetConnectionInfo();
					// Three null results in a row are treated as the device not being found.
					if (info == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(
											SettingInternetSetup.this);
									alertDialog.setCancelable(false);
									alertDialog
											.setTitle(R.string.qgenie_is_not_found);
									alertDialog
											.setMessage(R.string.please_check_qgenie_is_turned_on);
									alertDialog.setPositiveButton(
											getString(R.string.ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											});
									alertDialog.show();
									// Cancelling the timer stops further ticks, so the not-found
									// dialog is not shown again on top of itself.
									autoRefresh.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						// A fresh list is built on every refresh instead of changing the one the
						// current adapter holds.
						items = new ArrayList<HashMap<String, String>>();

						HashMap<String, String> item = new HashMap<String, String>();
						item.put("name", getString(R.string.wired_internet));
						String address = "";
						// Only the row matching info's "type" gets a value: the address, or the
						// status text when the address is empty; the other rows carry only a name.
						// For example, type "wisp" with an empty address puts the status on the
						// wireless row.
						if (info.get("type").equalsIgnoreCase("ethernet")) {
							address = info.get("address");
							if (address.equalsIgnoreCase(""))
								item.put("value", info.get("status"));
							else
								item.put("value", address);
						}
						items.add(item);

						item = new HashMap<String, String>();
						item.put("name", getString(R.string.wireless_internet));
						if (info.get("type").equalsIgnoreCase("wisp")) {
							address = info.get("address");
							if (address.equalsIgnoreCase(""))
								item.put("value", info.get("status"));
							else
								item.put("value", address);
						}
						items.add(item);

						item = new HashMap<String, String>();
						item.put("name", getString(R.string.usb_internet));
						if (info.get("type").equalsIgnoreCase("usb")) {
							address = info.get("address");
							if (address.equalsIgnoreCase(""))
								item.put("value", info.get("status"));
							else
								item.put("value", address);
						}
						items.add(item);

						// The handler was created on the main thread, so this post runs the
						// adapter swap on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter = new AdapterInternetSetting(
										SettingInternetSetup.this, items);
								listView.setAdapter(adapter);
								progress.cancel();
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from any setup screen closes this one as well; other results return here, and
		// onResume restarts the refresh.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	private final int ETHERNET = 0, WIRELESS = 1, USB = 2;
}
