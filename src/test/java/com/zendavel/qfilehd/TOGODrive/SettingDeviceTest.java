package com.zendavel.qfilehd.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import togostub.TogoDevice;

/**
 * Logged in to the replacements as a TOGODrive, the device settings open from the file list's
 * QGenie menu, show what the device holds, and a change made there is read back from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDeviceTest {
    private TogoDevice device;
    private NasServer nas;
    private Activity files;

    @Before
    public void logIn() throws Exception {
        File root = Files.createTempDirectory("togo").toFile();
        new File(root, "Public").mkdirs();
        TogoDevice.Settings settings = new TogoDevice.Settings();
        settings.port = 0;
        settings.ssid = "QGenie-Office";
        settings.usb = new File(root, "USBDisk1");
        settings.card = new File(root, "SDCard");
        settings.internal = new File(root, "Qsync");
        settings.usb.mkdirs();
        device = new TogoDevice(settings);
        device.start();
        NasServer.Settings nasSettings = new NasServer.Settings();
        nasSettings.root = root;
        nasSettings.model = "tgb-103N";
        nasSettings.aWebPort = device.getPort();
        nas = AppDriver.startNas(nasSettings);
        files = AppDriver.addNasAndLogIn("admin", "admin");
    }

    @After
    public void stop() {
        AppDriver.close();
        nas.stop();
        device.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AppDriver.idle(50);
        }
        assertTrue(condition.call());
    }

    /** The file list's QGenie menu -> settings, then row {@code row} of the settings list. */
    private Activity openSetting(int row) throws Exception {
        AppDriver.clickPopupItem(files.findViewById(R.id.qgenie), R.id.qgenie_settings);
        Activity menu = AppDriver.follow(files);
        assertEquals(SettingActivity.class, menu.getClass());
        final ListView list = (ListView) menu.findViewById(R.id.listView);
        waitFor(() -> list.isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(list).performItemClick(row);
        Activity screen = AppDriver.follow(menu);
        AppDriver.idle(1000);
        System.out.print(AppDriver.describe(screen));
        return screen;
    }

    @Test
    public void deviceNameIsReadFromAndWrittenToTheDevice() throws Exception {
        final Activity screen = openSetting(0);
        waitFor(() -> !((TextView) screen.findViewById(R.id.tvName)).getText().toString().isEmpty());
        assertEquals("QGenie-Office", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());

        screen.findViewById(R.id.layout_deviceName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("QGenie-Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "QGenie-Lab".equals(device.value("ssid")));

        final Activity reopened = openSetting(0);
        waitFor(() -> "QGenie-Lab".equals(((TextView) reopened.findViewById(R.id.tvName)).getText().toString()));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void adminPasswordAndWifiKeyAreStoredOnTheDevice() throws Exception {
        Activity admin = openSetting(1);
        AppDriver.type(admin, R.id.password, "newAdmin1");
        AppDriver.type(admin, R.id.retypePassword, "newAdmin1");
        admin.findViewById(R.id.doneButton).performClick();
        waitFor(() -> "newAdmin1".equals(device.value("http_passwd")));

        final Activity wifi = openSetting(2);
        waitFor(() -> "QGenie-Office".equals(text(wifi, R.id.tvSSID)));
        android.widget.Spinner mode = (android.widget.Spinner) wifi.findViewById(R.id.spSecurityMode);
        assertEquals(0, mode.getSelectedItemPosition());
        mode.setSelection(2);
        AppDriver.type(wifi, R.id.edtKey, "office-key-42");
        AppDriver.type(wifi, R.id.edtRetypeKey, "office-key-42");
        wifi.findViewById(R.id.doneButton).performClick();
        waitFor(() -> "office-key-42".equals(device.getWifiKey()));
        assertEquals("psk2", device.value("wl0_sec_rule"));

        final Activity reopened = openSetting(2);
        final android.widget.Spinner shown = (android.widget.Spinner) reopened.findViewById(R.id.spSecurityMode);
        waitFor(() -> shown.getSelectedItemPosition() == 2);
    }

    @Test
    public void wanModeIsShownAndChangedOnTheDevice() throws Exception {
        final Activity internet = openSetting(3);
        final ListView list = (ListView) internet.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && AppDriver.describe(internet).contains("198.51.100.20"));
        shadowOf(list).performItemClick(0);
        Activity ethernet = AppDriver.follow(internet);
        AppDriver.idle(500);
        ethernet.findViewById(R.id.btnStatic).performClick();
        AppDriver.type(ethernet, R.id.edtIPAddress, "198.51.100.50");
        AppDriver.type(ethernet, R.id.edtNetmask, "255.255.255.0");
        AppDriver.type(ethernet, R.id.edtGateway, "198.51.100.1");
        AppDriver.type(ethernet, R.id.edtDNS1, "198.51.100.1");
        AppDriver.type(ethernet, R.id.edtDNS2, "198.51.100.2");
        ethernet.findViewById(R.id.btnSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "static".equals(device.value("wan0_proto")));
        assertEquals("198.51.100.50", device.value("wan0_ipaddr"));
    }

    @Test
    public void statusShowsBatteryAndStorage() throws Exception {
        final Activity status = openSetting(4);
        waitFor(() -> text(status, R.id.tvStatusBattery).startsWith("80%"));
        System.out.print(AppDriver.describe(status));
    }
}
