/*
 * Shows a status screen for the device reached through Device, and offers firmware upgrade, reboot
 * and factory reset for it. onCreate holds a dimmed-screen wake lock until onDestroy and shows the
 * shared progress dialog. A worker thread then fills the status string fields and posts one
 * runnable to the main thread that copies them into the text views. Each of the three action
 * buttons first checks that a network is available, then checks on a worker thread, with a 10 s
 * timeout, that the device answers. Only then does it run the chosen action on the main thread.
 * Reboot and reset block on a worker thread, wait 15 s, then send the user back to the login
 * screen.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.HashMap;

public class SettingStatus extends CommonActionBarActivity implements OnClickListener {
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted
     * through it runs on the main thread where views and dialogs may be touched.
     */
    Handler handler = new Handler();
    TextView txtInternet, txtBattery, txtCardStatus, txtUSBStatus, txtInterStatus, txtFirmware, txtText;
    Button btnUpgrade, btnReboot, btnDefult;
    Dialog myProgress;

    /**
     * Each starts empty, so any status the worker thread never sets shows as a blank text view.
     * The worker thread writes these and the posted main-thread runnable reads them.
     */
    String linkStatus = "", internetStatus = "", baterryStatus = "", cardStatus = "", usbStatus = "", interStatus = "", currentFirmware = "", serverFirmware = "";
    
    PowerManager powerManager;
	WakeLock  wakeLock;

    CustomAlertDialogBuilder confirm_dialog, update_finish_dialog, update_fail_dialog, uptodate_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        Button btnBack = (Button) findViewById(R.id.btBackStatus);
        btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is acquired with no timeout, so the screen stays on, dimmed, until onDestroy
		// releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
		wakeLock.acquire();
        
        txtInternet = (TextView) findViewById(R.id.tvStatusInternetConnection);
        txtBattery = (TextView) findViewById(R.id.tvStatusBattery);
        txtCardStatus = (TextView) findViewById(R.id.tvStatusSD);
        txtUSBStatus = (TextView) findViewById(R.id.tvStatusUSB);
        txtInterStatus = (TextView) findViewById(R.id.tvStatusInternal);

        txtFirmware = (TextView) findViewById(R.id.tvStatusFirmware);

        findViewById(R.id.btnUpgrade).setOnClickListener(this);

        findViewById(R.id.btnReboot).setOnClickListener(this);

        findViewById(R.id.btnDefault).setOnClickListener(this);

        // One dialog serves the initial load, the reachability check, reboot and reset; txtText is
        // its label, which reboot and reset overwrite.
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        txtText = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
        // Shown before the worker starts and cancelled in the runnable it posts, so it covers the
        // whole status query.
        myProgress.show();
        
        new Thread(new Runnable() {
            public void run() {
                if (Device.isTOGOBox()) {
                    String current_ssid = Utilities.getCurrentSsid(SettingStatus.this);
                    linkStatus = "Connected (" + current_ssid + ")";

                    // If this map is null, internetStatus stays empty and the internet line shows
                    // blank.
                    HashMap<String, Object> wan_info = Device.getWANInfo();
                    if (wan_info != null) {
                        // Only "pppoe" is matched ignoring case; the others must match exactly.
                        // For example, "dhcp" gives the wired text plus " (dhcp)", and "wisp"
                        // gives the wireless text with the upstream SSID. Every other value falls
                        // to the USB text: "iphone" shows "iPhone / iPad", "htc" shows "Android",
                        // and anything else shows "3G / 4G USB".
                        String wan_proto = wan_info.get("wan_prototype").toString().trim();
                        if (wan_proto.equals("dhcp") || wan_proto.equals("static") || wan_proto.equalsIgnoreCase("pppoe")) {
                            internetStatus = getString(R.string.wired_internet) + " (" + wan_proto + ")";
                        } else if (wan_proto.equals("wisp")) {
                            internetStatus = getString(R.string.wireless_internet) + " (" + wan_info.get("wan_wisp_ssid") + ")";
                        } else {
                            internetStatus = getString(R.string.usb_internet) + " (" + (wan_proto.equals("iphone") ? "iPhone / iPad" : (wan_proto.equals("htc") ? "Android" : "3G / 4G USB")) + ")";
                        }
                    }

                    int b_status = Device.getBaterryStatus();
                    // When getBaterryStatus returns 1234567890, the connect warning is shown
                    // (posted through handler, since a dialog needs the main thread) instead of a
                    // percentage and baterryStatus stays empty. Any other value is shown as a
                    // percent plus the charging state; for example, 80 reads as "80% (" followed
                    // by the charging text and ")".
                    if(b_status == 1234567890)
                    	handler.post(new Runnable() {
                    		public void run() {
                    			if (!isFinishing())
                    				Device.showWarningConnectTOGOBox(SettingStatus.this);
                    		}
                    	});
                    else
                    	baterryStatus = b_status + "% (" + (Device.isCharging() ? getString(R.string.charging) : getString(R.string.not_charging)) + ")";
                    
                    // Status codes: 0 not plugged, -1 not supported, 1 free/total sizes, 2
                    // read-only, anything else blank.
                    HashMap<String, Long> storage = Device.getStorageInfo();
                    try {
                        // The comparison unboxes a Long, so a null map or a missing key throws a
                        // NullPointerException. The catch below turns that into a blank status.
                        if (storage.get("usb") == 0)
                            usbStatus = getString(R.string.not_plugged);
                        else if (storage.get("usb") == -1)
                            usbStatus = getString(R.string.not_support);
                        else if (storage.get("usb") == 1)
                            usbStatus = Utilities.readableFileSizeFromKB(storage.get("usb_free")) + "/" + Utilities.readableFileSizeFromKB(storage.get("usb_total"));
                        else if (storage.get("usb") == 2)
                            usbStatus = getString(R.string.read_only);
                        else
                            usbStatus = "";
                    } catch (Exception e) {
                        usbStatus = "";
                    }

                    // Same codes and null handling as the USB block, read from the "card" keys.
                    try {
                        if (storage.get("card") == 0)
                            cardStatus = getString(R.string.not_plugged);
                        else if (storage.get("card") == -1)
                            cardStatus = getString(R.string.not_support);
                        else if (storage.get("card") == 1)
                            cardStatus = Utilities.readableFileSizeFromKB(storage.get("card_free")) + "/" + Utilities.readableFileSizeFromKB(storage.get("card_total"));
                        else if (storage.get("card") == 2)
                            cardStatus = getString(R.string.read_only);
                        else
                            cardStatus = "";
                    } catch (Exception e) {
                        cardStatus = "";
                    }

                    // Same codes and null handling again, for the "inter" keys.
                    try {
                        if (storage.get("inter") == 0)
                            interStatus = getString(R.string.not_plugged);
                        else if (storage.get("inter") == -1) 
                        	interStatus = getString(R.string.not_support);
                        else if (storage.get("inter") == 1) 
                        	interStatus = Utilities.readableFileSizeFromKB(storage.get("inter_free")) + "/" + Utilities.readableFileSizeFromKB(storage.get("inter_total"));
                        else if (storage.get("inter") == 2)
                        	interStatus = getString(R.string.read_only);
                        else
                        	interStatus = "";
                    } catch (Exception e) {
                    	interStatus = "";
                    }

                    // This stays empty when no device is found. FirmwareUpdate later receives
                    // whatever value is here.
                    currentFirmware = Device.getFirmwareVersion();
                } else {
                	// Every other status string keeps its empty start value, so all the text views
                	// are cleared.
                	linkStatus = "Disconnected";
                }

                // View updates and dialogs must run on the main thread, so the results are handed
                // over through handler after all the fields are set.
                handler.post(new Runnable() {
                    public void run() {
                        myProgress.cancel();
                        txtInternet.setText(internetStatus);
                        txtBattery.setText(baterryStatus);
                        txtCardStatus.setText(cardStatus);
                        txtUSBStatus.setText(usbStatus);
                        txtInterStatus.setText(interStatus);
                        txtFirmware.setText(currentFirmware);

                        // This compares against the literal set for the not-found case. Keep both
                        // strings identical or the not-found alert never appears. Nothing else
                        // reads linkStatus. A screen the user has left shows no alert.
                        if (linkStatus.equals("Disconnected") && !isFinishing()) {
                            CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingStatus.this);
                            alertDialog.setTitle(R.string.qgenie_is_not_found);
                            alertDialog.setMessage(R.string.please_check_qgenie_is_turned_on).setCancelable(false);
                            alertDialog.setNegativeButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                });
            }
        }).start();

        // The null check skips action bar setup when the base activity provides none.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.status);
        }
    }

    @Override
    public void onDestroy(){
    	// Pairs with the single acquire in onCreate, so the screen may sleep again once the screen
    	// is gone.
    	wakeLock.release();
    	super.onDestroy();
    }
    
    /**
     * Shared by the upgrade, reboot and default buttons. The order is: a network availability
     * check on the main thread, a reachability check on a worker thread, then a switch on the view
     * id back on the main thread.
     */
    public void onClick(View v) {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        wifi.getConnectionInfo().getIpAddress();

        // Built up front because it serves two failure paths: no network at all, and a device that
        // did not answer the reachability check.
        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingStatus.this);
        alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
        alertDialog.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        if (NetworkCheck.networkIsAvailable(this)) {
            myProgress.show();
            new Thread(new Runnable() {
                public void run() {
                    boolean isalive = true;
                    try {
                        // This runs on a worker thread while the progress dialog shows. Only a false
                        // result stops here. If the check throws, the exception is only printed and
                        // the chosen action still runs.
                        isalive = Device.isTOGOBoxWithTimeout(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copied into a final local so the posted runnable can capture the result.
                    final boolean reachable = isalive;
                    handler.post(new Runnable() {
                        public void run() {
                            myProgress.cancel();
                            // The progress dialog is cancelled first; if the user has already
                            // left, no further dialog or action follows.
                            if (isFinishing())
                                return;
                            if (!reachable) {
                                alertDialog.show();
                                return;
                            }

            switch (v.getId()) {
                case R.id.btnUpgrade:
                    // Uses the firmware version loaded in onCreate, which is an empty string if
                    // that load found no device or has not finished yet.
                    FirmwareUpdate firmware_update = new FirmwareUpdate(SettingStatus.this, currentFirmware);
                    firmware_update.startFirmwareCheck();
                    break;
                case R.id.btnReboot:
                    // This local variable shadows the field of the same name; the field itself is
                    // not touched here.
                    CustomAlertDialogBuilder confirm_dialog = new CustomAlertDialogBuilder(SettingStatus.this);
                    confirm_dialog.setMessage(R.string.reboot_tgb).setCancelable(false);
                    confirm_dialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    confirm_dialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // The reboot starts only from OK; Cancel just closes the
                                    // dialog.
                                    rebootDevice();
                                }
                            });
                    confirm_dialog.show();
                    break;
                case R.id.btnDefault:
                    // Reset needs two confirmations: OK on this dialog opens a second warning.
                    // There, the button labelled Confirm is set as the negative button and Cancel
                    // as the positive one, and only Confirm calls factoryResetDevice.
                    CustomAlertDialogBuilder confirm_default_dialog = new CustomAlertDialogBuilder(SettingStatus.this);
                    confirm_default_dialog.setMessage(R.string.default_tgb).setCancelable(false);
                    confirm_default_dialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    confirm_default_dialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    CustomAlertDialogBuilder confirm_default_dialog = new CustomAlertDialogBuilder(SettingStatus.this);
                                    confirm_default_dialog.setMessage(R.string.all_settings_on_qgenie_will_be_lost_and_back_to_default).setCancelable(false);
                                    confirm_default_dialog.setPositiveButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    confirm_default_dialog.setNegativeButton(getString(R.string.confirm),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    factoryResetDevice();
                                                }
                                            });
                                    confirm_default_dialog.show();
                                }
                            });
                    confirm_default_dialog.show();
                    break;
                default:
                    break;
            }
                        }
                    });
                }
            }).start();
        } else {
            alertDialog.show();
        }
    }

    /**
     * Shows the progress dialog, sends the reboot on a worker thread, and 15 s later (postDelayed
     * counts milliseconds) tells the user and leads back to login. The delay starts only after
     * rebootDeviceWithTimeout returns; the result is posted through handler, which runs it on the
     * main thread.
     */
    private void rebootDevice() {
        // Called from a dialog button on the main thread, so runOnUiThread runs this at once and
        // the label and progress show before the worker starts.
        runOnUiThread(new Runnable() {
            public void run() {
                txtText.setText(getResources().getString(R.string.rebooting) + "...");
                myProgress.show();
            }
        });

        new Thread(new Runnable() {
            public void run() {
        // This blocks the worker thread for up to 10000 ms. The 15 s wait below follows whatever
        // this call returns.
        Device.rebootDeviceWithTimeout(10000);

        handler.postDelayed(new Runnable() {
            public void run() {
                // Dismissed before the isFinishing check so the progress dialog never stays up on
                // a closing screen.
                myProgress.dismiss();
                if (isFinishing())
                    return;

                CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingStatus.this);
                alertDialog.setMessage(R.string.rebooting_togobox_please_wait).setCancelable(false);
                alertDialog.setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                                Intent intent = new Intent();
                                // With CLEAR_TOP, an existing login activity in the task is
                                // brought forward and the activities above it are removed, so Back
                                // does not return to this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setClass(SettingStatus.this, QFileLogin.class);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        }, 15000);
            }
        }).start();
    }

    /**
     * Follows the same sequence as rebootDevice: label and progress on the main thread, a blocking
     * 10000 ms reset call on a worker thread, then a 15 s delayed notice that leads back to login.
     * Only the label, the call and the message differ.
     */
    private void factoryResetDevice() {
        runOnUiThread(new Runnable() {
            public void run() {
                txtText.setText(getResources().getString(R.string.wating) + "...");
                myProgress.show();
            }
        });

        new Thread(new Runnable() {
            public void run() {
        // Blocks the worker thread; the 15 s delay starts only after this returns.
        Device.factoryResetDeviceWithTimeout(10000);

        handler.postDelayed(new Runnable() {
            public void run() {
                // The progress dialog closes before the finishing check, so a user who has left is
                // not left with it showing.
                myProgress.dismiss();
                if (isFinishing())
                    return;

                CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingStatus.this);
                alertDialog.setMessage(R.string.restore_all_togobox_settings_to_default).setCancelable(false);
                alertDialog.setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                                Intent intent = new Intent();
                                // Same navigation as after a reboot: finish this screen and return
                                // to a cleared login screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setClass(SettingStatus.this, QFileLogin.class);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        }, 15000);
            }
        }).start();
    }
}
