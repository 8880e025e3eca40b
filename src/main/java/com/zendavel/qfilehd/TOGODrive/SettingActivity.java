/*
 * Settings menu for a connected device. newIntent packs host name, IP, port as a string, web port,
 * web URL and LAN MAC into extras, and onCreate copies them into static fields of Utilities and
 * Device. onCreate then builds a six-entry list of settings screens and probes for the device.
 * checkIsToGoBox shows a non-cancelable progress dialog and runs the probe on a worker thread with
 * a 30000 ms timeout. Back on the UI thread it enables the list only if the device answered and
 * otherwise shows a not-found alert. The refresh button repeats the probe, and a tap on a row
 * opens the matching sub-screen.
 */
package com.zendavel.qfilehd.TOGODrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.adapter.AdapterFragment;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.hotspot.AndroidHotspotActivity;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.common.CommonActionBarActivity;

import java.util.ArrayList;

public class SettingActivity extends CommonActionBarActivity {

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Activity activity;
    /**
     * Reset to false at the start of each probe and set true by the worker thread only when the
     * device answers; the UI thread reads it to enable or disable the list.
     */
    private boolean mIsTogobox = false;
    public static Intent newIntent(Activity parent, String hostName, String ip, int port, String webPort,String LanMAC) {
        Intent intent = new Intent(parent, SettingActivity.class);
        intent.putExtra("HostName",hostName);
        intent.putExtra("IP", ip);
        // The port is stored as a string so every extra can be read back with getString in
        // onCreate.
        intent.putExtra("port", Integer.valueOf(port).toString());
        intent.putExtra("WebPort", webPort);
        intent.putExtra("WebURL","http://" + ip);
        intent.putExtra("LanMAC",LanMAC);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        activity = this;
        Bundle bundle = getIntent().getExtras();

        // All six extras written by newIntent must be present and non-null, because length() is
        // called on each one.
        Utilities.HostName = (bundle.getString("HostName").length()!=0?bundle.getString("HostName"):"");
        Device.DriveIP = (bundle.getString("IP").length()!=0?bundle.getString("IP"):"");
        Utilities.HostPort = (bundle.getString("port").length()!=0?bundle.getString("port"):"");
        Device.DriveWebPort = (bundle.getString("WebPort").length()!=0?bundle.getString("WebPort"):"");
        Device.DriveWebURL = (bundle.getString("WebURL").length()!=0?bundle.getString("WebURL"):"");
        Device.DriveMacAddr = (bundle.getString("LanMAC").length()!=0?bundle.getString("LanMAC"):"");

        createContentOfListView();
        // Probes for the device on every creation, not only on refresh.
        checkIsToGoBox();

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkIsToGoBox();
            }
        });

        if(mActionBar!=null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.settings_menu);
        }
    }

    private void createContentOfListView()
    {
        // Titles and icons are added in pairs, so index i of array matches index i of imageId; the
        // click switch below relies on this order, from 0 for device to 5 for hotspot.
        ArrayList<Integer> imageId = new ArrayList<Integer>();
        final ArrayList<String> array =new ArrayList<String>();
        array.add(getString(R.string.device));
        imageId.add(R.drawable.icon_device);
        array.add(getString(R.string.admin_password));
        imageId.add(R.drawable.icon_admin_pw);
        array.add(getString(R.string.wireless_security));
        imageId.add(R.drawable.icon_security);
        array.add(getString(R.string.internet));
        imageId.add(R.drawable.icon_internet);
        array.add(getString(R.string.status));
        imageId.add(R.drawable.icon_status);
        array.add(getString(R.string.hotspot_link));
        imageId.add(R.drawable.icon_hotspot);


        final ArrayList<Integer> ICON=imageId;
        AdapterFragment adapter = new AdapterFragment(array, imageId, this)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A new row is inflated for every position, and convertView is not reused.
                LayoutInflater cpi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view=cpi.inflate(R.layout.adapter_file_exploser, null);

                TextView tv =(TextView) view.findViewById(R.id.tvFileName);
                tv.setText(array.get(position));

                ImageView im =(ImageView) view.findViewById(R.id.imvIcon);
                im.setBackgroundResource( ICON.get(position) );

                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent=null;
                // Positions follow the order in which the entries were added above; only the
                // device and admin password screens receive SelServer.
                switch (position) {
                    case 0:
                        intent = new Intent(SettingActivity.this, SettingDevice.class);
                        intent.putExtra("server", SelServer);
                        break;
                    case 1:
                        intent=new Intent(SettingActivity.this, SettingAdminPassword.class);
                        intent.putExtra("server", SelServer);
                        break;
                    case 2:
                        intent=new Intent(SettingActivity.this, SettingWiFiSecurity.class);
                        break;
                    case 3:
                        intent=new Intent(SettingActivity.this, SettingInternetSetup.class);
                        break;
                    case 4:
                        intent=new Intent(SettingActivity.this, SettingStatus.class);
                        break;
                    case 5:
                        intent=new Intent(SettingActivity.this, AndroidHotspotActivity.class);
                        break;
                    default:
                        break;
                }
                startActivity(intent);
            }
        });
    }

    // togo box check
    private void checkIsToGoBox()
    {
        final ProgressDialog dialog = new ProgressDialog(this);
        try
        {
            // Cleared first so that a failed refresh disables a list that an earlier probe had
            // enabled.
            mIsTogobox = false;

            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);

            wifi.getConnectionInfo().getIpAddress();

            // The dialog cannot be cancelled, so the user cannot use the screen until the probe's
            // UI-thread step or an error path dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.loading));
            dialog.show();

            // With no network, no probe starts: the dialog closes and a cannot-communicate alert
            // appears, and the list's enabled state stays as it was.
            if(NetworkCheck.networkIsAvailable(this))
            {
                Thread checkInitial = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The base URI is prepared before the probe uses it.
                            Utilities.setBaseURI();

                            Device.setStrictMode();

                            // Blocks the worker thread for up to 30000 ms waiting for the device.
                            if(Device.isTOGOBoxWithTimeout(30000))
                            {
                                mIsTogobox = true;
                            }

                            // Changes to views and dialogs are posted to the UI thread because
                            // this code runs on the worker thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final ListView listView = (ListView) findViewById(R.id.listView);
                                    listView.setEnabled(mIsTogobox);

                                    if(dialog.isShowing())
                                    {
                                        dialog.dismiss();
                                    }

                                    // A failed probe leaves the list disabled and tells the user
                                    // to check that the device is powered on.
                                    if(mIsTogobox == false)
                                    {
                                        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingActivity.this);
                                        alertDialog.setTitle(R.string.qgenie_is_not_found);
                                        alertDialog.setMessage(R.string.please_check_qgenie_is_turned_on);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // An exception in the worker closes the dialog but shows no alert, and
                            // the list's enabled state is left unchanged.
                            e.printStackTrace();
                            if(dialog.isShowing())
                            {
                                dialog.dismiss();
                            }
                        }
                    }

                });

                checkInitial.start();
            }
            else
            {
                if(dialog.isShowing())
                {
                    dialog.dismiss();
                }
                CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(SettingActivity.this);
                alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
                alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
                alertDialog.show();
            }
        }
        catch (Exception e)
        {
            // An exception while setting up the probe closes the progress dialog if it was already
            // shown.
            e.printStackTrace();
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    }
}
