/*
 * Lets the user view, edit and turn on the phone's Wi-Fi hotspot so the drive identified by
 * Device.DriveMacAddr can join it, then waits for that drive to appear. Hotspot SSID and
 * pre-shared key are read and written through WifiManager methods looked up by reflection, and are
 * shown in a three-row list of status, SSID and password. Connecting validates the settings and
 * passes the SSID and Base64-encoded key to Device.setWISPNew on a worker thread, which then
 * enables the hotspot. After that it polls ClientScanner every few seconds until the drive answers
 * or a two-minute timer fires. Both outcomes, and turning the hotspot off, end on the login
 * screen.
 */
package com.zendavel.qfilehd.TOGODrive.hotspot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.hotspot.ClientScanner.Client;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class AndroidHotspotActivity extends CommonActionBarActivity {
	
	/**
	 * Row titles for the list. setContentOfList rebuilds them in the order status, SSID, password,
	 * which is the order the adapter's switch and the click listener's positions assume.
	 */
	private ArrayList<String> array = new ArrayList<String>();
	/**
	 * ssid and key mirror the stored hotspot configuration, with null replaced by an empty string,
	 * and are refreshed by setContentOfList. An empty key greys the password row and makes it
	 * ignore taps.
	 */
	private String ssid;
	private String key;
	/**
	 * Text for the status row; it stays null until the first client scan started in onCreate
	 * reports back.
	 */
	private String status;
	/**
	 * Input field of the open edit dialog, read back by saveConfigOnClickListener.
	 */
	private EditText editText;
	private static final int EDIT_ID_TYPE = 1;
	private static final int EDIT_PW_TYPE = 2;
	/**
	 * Holds the tapped list position (1 for SSID, 2 for password), so it lines up with
	 * EDIT_ID_TYPE and EDIT_PW_TYPE; the save listener branches on it.
	 */
	private int EDIT_TYPE = EDIT_ID_TYPE;
	private PowerManager powerManager;
	private WakeLock wakeLock;
	private WifiManager wifiManager;
	/**
	 * Shared by the connect timer and the checkArpTable loop, all on the main thread. Each side
	 * sets its flag only while the other is still false, so whichever is set first decides the
	 * final message.
	 */
	private boolean timeoutFlag = false;
	private boolean connected = false;
	/**
	 * 120 000 ms pairing limit. Scans are spaced ARP_POST_DELAY (3 000 ms) apart, so at most about
	 * 40 polls fit before the timeout.
	 */
	private final long TIMEOUT = 2 * 60 * 1000;
	private final long ARP_POST_DELAY = 3 * 1000;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android_hotspot);
		
		// keep the screen from turning off
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Dim-screen wake lock held for the whole life of this screen; onDestroy releases it, so
		// acquire and release must stay paired.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
		wakeLock.acquire();
		
		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		Button connectButton = (Button) findViewById(R.id.connectButton);
		connectButton.setOnClickListener(connectButtonOnClickListener);
		
		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Initial check whether the drive is already on the hotspot. The callback arrives on the
		// main thread, so it can swap the button's text and listener between enable and disable.
		ClientScanner scanner = new ClientScanner(this);
		scanner.isClientConnected(Device.DriveMacAddr, new ClientScanner.FinishDetectListener() {
			@Override
			public void didFinishDetectConnect(Client client) {
				Button connectButton = (Button) findViewById(R.id.connectButton);
				if (client == null) {
					connectButton.setText(R.string.enable_hotspot);
					connectButton.setOnClickListener(connectButtonOnClickListener);
					status = getString(R.string.inactive);
				}
				else {
					connectButton.setText(R.string.disable_hotspot);
					connectButton.setOnClickListener(disconnectButtonOnClickListener);
					status = getString(R.string.active);
				}
				// Rebuilds the rows so the new status text is drawn.
				setContentOfList();
			}
		});

		// Setting ActionBar
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.hotspot_link);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the hotspot settings each time the screen comes back to the foreground.
		setContentOfList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}
	
	private void setContentOfList() {
		// Fetches the configuration fresh on every call; a null result leaves both ssid and key
		// empty.
		WifiConfiguration config = getWifiApConfiguration();
		ssid = (config == null || config.SSID == null)? "" : config.SSID;
		key = (config == null || config.preSharedKey == null)? "" : config.preSharedKey;
		
		// Clears the old titles so repeated calls don't append duplicate rows.
		if (array.size() != 0)
			array.removeAll(array);
		
		array.add(getString(R.string.status_hotspot));
		array.add(getString(R.string.hotspot_id));
		array.add(getString(R.string.password));
		
		ListView listView = (ListView) findViewById(R.id.listView);
        // A new adapter is set on every refresh; it reads ssid, key and status only when rows are
        // drawn.
        Adapter adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listViewOnItemClickListener);
	}
	
    /**
     * Accepts only ASCII letters and digits; any other character, such as a space or hyphen,
     * fails. An empty string has no match and passes, so a caller that needs a non-empty SSID must
     * check the length itself.
     */
    private boolean isIdValid(String input) {
        boolean valid = true;

        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(String.valueOf(input));

        if (matcher.find())
            valid = false;

        return valid;
    }
	
    /**
     * Passphrase rule: 8 to 64 characters, each with a code of at most 127. For example "abc12345"
     * (8 chars) passes, while "abc" or any string containing "é" fails.
     */
    private boolean isPwValid(String passphrase) {
        boolean bValid = true;

        if ((passphrase == null) || (passphrase.length() == 0))
            bValid = false;
        else {
            if (passphrase.length() < 8 || passphrase.length() > 64) {
                bValid = false;
            } else {
                for (int i = 0; i < passphrase.length(); i++) {
                    char ch = passphrase.charAt(i);

                    if(ch < 0 || ch > 127) {
                        bValid = false;
                        break;
                    }
                }
            }
        }

        return bValid;
    }
	
	/**
	 * Shows a non-cancelable, untitled progress dialog carrying msg. Both flows that use it go on
	 * to the login screen.
	 */
	private void initIndicatorView( String msg) {
		final Dialog indicatorDialog = new Dialog(this);
		indicatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		indicatorDialog.setContentView(R.layout.dialog_progress);

		TextView messageText = (TextView)indicatorDialog.findViewById(R.id.txtdialogdelete);
		messageText.setText(msg);

		indicatorDialog.setCancelable(false);
		indicatorDialog.show();
	}
	
	/**
	 * Runs off the main thread, in this order: first sends the drive its WISP settings through
	 * Device.setWISPNew, then switches the hotspot on with the stored configuration.
	 */
	private void setupWISP(final HashMap<String, Object>hashMap, final String secMode, final String key, final String encryptMethod) {
		Thread setupWifiThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Device.setWISPNew(hashMap, secMode, key, encryptMethod);
				setWiFiApEnable(true);
			}
		});
		setupWifiThread.start();
	}
	
	OnItemClickListener listViewOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the read-only status. Rows 1 and 2 open an editor prefilled with the
			// current value.
			if (position != 0) { // setting ssid or password
				EDIT_TYPE = position;
				
				editText = new EditText(AndroidHotspotActivity.this);
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
				alertDialog.setView(editText);
				alertDialog.setCancelable(false);
				
				if (EDIT_TYPE == EDIT_ID_TYPE) {
					alertDialog.setTitle(R.string.hotspot_id);
					editText.setText(ssid);
				} else {
					// When no key is set, the password row opens no editor.
					if (key.length() == 0)
						return;
					alertDialog.setTitle(R.string.password);
					editText.setText(key);
				}
				
				alertDialog.setPositiveButton(R.string.ok, saveConfigOnClickListener);
				alertDialog.setNegativeButton(R.string.cancel, null);
				alertDialog.show();
			}
		}
	};
	
	DialogInterface.OnClickListener saveConfigOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			boolean result;
			
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			alert.setPositiveButton(R.string.ok, null);
			alert.setCancelable(false);
			
			// Chooses the validator and its error message by the row that opened the dialog.
			// Unlike the connect button, this path lets an empty SSID through, because isIdValid
			// accepts it.
			if (EDIT_TYPE == EDIT_ID_TYPE) {
				result = isIdValid(editText.getText().toString());
				alert.setMessage(R.string.invalid_hotspot_id);
			} else {
				result = isPwValid(editText.getText().toString());
				alert.setMessage(R.string.invalid_hotspot_pw);
			}
			
			if (!result) {
				alert.show();
			} else {
				// Re-reads the live configuration and changes only the edited field, leaving the
				// security settings as they were. If the configuration cannot be read, the edit is
				// dropped without any message.
				WifiConfiguration config = getWifiApConfiguration();
				if (config == null)
					return;
				if (EDIT_TYPE == EDIT_ID_TYPE)
					config.SSID = editText.getText().toString();
				else
					config.preSharedKey = editText.getText().toString();
				setWifiApConfiguration(config);
				setContentOfList();
			}
		}
	};
	
	/**
	 * Calls WifiManager.getWifiApConfiguration by reflection. Any failure, such as the method not
	 * existing, is printed and yields null.
	 */
	private WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration wifiConfiguration = null;
		Method method;
		
		try {
			method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			wifiConfiguration = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wifiConfiguration;
	}

	/**
	 * Writes through the reflected setWifiApConfiguration. Errors are only printed, so the caller
	 * is not told of a failure and the list shows whatever is read back.
	 */
	private void setWifiApConfiguration(WifiConfiguration config) {
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			method.invoke(wifiManager, config);
		} catch (SecurityException e) {
			e.printStackTrace();				
		} catch (NoSuchMethodException e) {				
			e.printStackTrace();
		} catch (IllegalArgumentException e) {				
			e.printStackTrace();
		} catch (IllegalAccessException e) {				
			e.printStackTrace();
		} catch (InvocationTargetException e) {				
			e.printStackTrace();
		}
	}
	
	View.OnClickListener disconnectButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			alert.setMessage(R.string.will_be_turned_off_hotspot);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the user confirms, this shows progress, switches the hotspot off and
					// turns station Wi-Fi back on. It then offers OK to return to the login
					// screen.
					initIndicatorView(getString(R.string.disconnecting));
					setWiFiApEnable(false);
					wifiManager.setWifiEnabled(true);
					
					CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
					alert.setMessage(R.string.success);
					alert.setCancelable(false);
					alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							backToLoginPage();
						}
					});
					alert.show();
				}
			});
			alert.setNegativeButton(R.string.no, null);
			alert.show();
		}
	};
	
	View.OnClickListener connectButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing configuration is replaced by an empty one, whose blank SSID then fails the
			// ID check below.
			WifiConfiguration config = getWifiApConfiguration();
			if (config == null)
				config = new WifiConfiguration();
			// Mode name for the drive. "disabled" (an open network) is the only value that skips
			// the password check.
			String secStyle = getAuthType(config);
			
			String ssid = (config.SSID==null)? "" : config.SSID;
			String key = (config.preSharedKey==null)? "" : config.preSharedKey;
			
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			alert.setPositiveButton(R.string.ok, null);
			alert.setCancelable(false);
			
			if (ssid.length() == 0 || !isIdValid(ssid)) {
				alert.setMessage(R.string.invalid_hotspot_id);
				alert.show();
			} else {
				if (!secStyle.equalsIgnoreCase("disabled") && (key.length() == 0 || !isPwValid(key))) {
					alert.setMessage(R.string.invalid_hotspot_pw);
					alert.show();
				} else {
					initIndicatorView(getString(R.string.pairing));
					
					// the device expects the key Base64 encoded
					byte[] encodePassword = new Base64().encode ( key.getBytes ( ) );
					String encodedStr = new String ( encodePassword );
					String newKey = encodedStr;
					
					String encryptMethod = "aes";

					// Only wisp_ssid carries a value; wisp_bssid, wisp_channel and wisp_extch are
					// sent as empty strings.
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("wisp_ssid", ssid);
					hashMap.put("wisp_bssid", "");
					hashMap.put("wisp_channel", "");
					hashMap.put("wisp_extch", "");
					setupWISP(hashMap, secStyle, newKey, encryptMethod);
					
					// Main-thread timer that sets timeoutFlag after TIMEOUT unless the drive was
					// already found. The polling loop notices it on its next pass.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!connected)
								timeoutFlag = true;
						}
					}, TIMEOUT);
					
					// Polling starts right away, while setupWISP is still running on its worker
					// thread.
					checkArpTable();
				}
			}
		}
	};
	
	/**
	 * With a key set, WPA_PSK, WPA_EAP or IEEE8021X gives "psk", and any other key management
	 * gives "psk2". Without a key, SHARED authentication gives "wep" and anything else gives
	 * "disabled". For example, a keyed configuration that allows none of those three schemes
	 * yields "psk2".
	 */
	private String getAuthType(WifiConfiguration config) {
		String authType = "psk";
		String secStyle = "psk";
		if (config.preSharedKey != null) {
			if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
				secStyle = authType;
			else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
				secStyle = authType;
			else if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
				secStyle = authType;
			else
				secStyle = "psk2";
		} else
			secStyle = config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED) ? "wep": "disabled";
		return secStyle;
	}
	
	/**
	 * Toggles the hotspot through the reflected setWifiApEnabled, passing the currently stored
	 * configuration. When enabling, station Wi-Fi is turned off first. Failures are only printed.
	 */
	private void setWiFiApEnable(boolean enable) {
        try {
        	Method method2;
        	if (enable)
                wifiManager.setWifiEnabled(false);
        	method2 = wifiManager.getClass().getMethod("setWifiApEnabled",
        			WifiConfiguration.class, boolean.class);
        	method2.invoke(wifiManager,
            		getWifiApConfiguration(), enable);
            	
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        } catch (SecurityException e) {
        	e.printStackTrace();
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Draws the three rows from array plus the ssid, key and status fields.
	 */
	public class Adapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call rather than reusing convertView.
			LayoutInflater inflaterView = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflaterView.inflate(R.layout.adapter_hotspot, null);
			TextView name = (TextView) convertView.findViewById(R.id.title);
			name.setText(array.get(position));
			
			TextView text = (TextView) convertView.findViewById(R.id.tvFileName);
			switch (position) {
			case 0: // status
				text.setText(status);
				break;
			case 1: // ssid
				text.setText(ssid);
				break;
			case 2: // password
				// With no key, the row turns opaque grey and shows no value, matching the click
				// listener, which opens no editor for it. Otherwise only the R.string.set text is
				// shown, never the key itself.
				if (key.length() == 0) {
					convertView.setBackgroundColor(0xFFCCCCCC);
					break;
				}
				text.setText(R.string.set);
				break;
			}
			return convertView;
		}
	}
	
	/**
	 * Pairing poll. Once connected or timeoutFlag is set, each pass ends with a final dialog;
	 * otherwise it runs a fresh scan and schedules itself again ARP_POST_DELAY later.
	 */
	private void checkArpTable() {
		if (timeoutFlag || connected) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(AndroidHotspotActivity.this);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					backToLoginPage();
				}
			});
			alert.setCancelable(false);
			
			if (connected)
				alert.setMessage(R.string.pairing_success);
			else if (timeoutFlag)
				alert.setMessage(R.string.pairing_not_success);
			else
				alert.setMessage(R.string.connection_failed);
			alert.show();
		} else {
			ClientScanner scanner = new ClientScanner(this);
			scanner.isClientConnected(Device.DriveMacAddr, new ClientScanner.FinishDetectListener() {
				@Override
				public void didFinishDetectConnect(Client client) {
					// A match that arrives after the timeout is ignored. The next check is
					// scheduled even when the drive was just found, so success appears about 3
					// seconds later, on the following pass.
					if (client != null && !timeoutFlag)
						connected = true;
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							checkArpTable();
						};
					}, ARP_POST_DELAY);
				}
			});
		}
	}
	
	/**
	 * Goes to QFileLogin with the drive MAC as the qgenieLanMac extra. CLEAR_TOP removes any
	 * activities above an existing QFileLogin in the task.
	 */
	private void backToLoginPage() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(AndroidHotspotActivity.this, QFileLogin.class);
		intent.putExtra("qgenieLanMac", Device.DriveMacAddr);
		startActivity(intent);
	}
}
