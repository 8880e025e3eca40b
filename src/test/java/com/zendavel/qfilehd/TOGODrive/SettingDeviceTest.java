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
        android.view.View q = files.findViewById(R.id.qgenie);
        System.out.println("QGENIE " + q + " vis=" + q.getVisibility() + " l=" + q.hasOnClickListeners() + " " + ((com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD) files).getServer().isQGenie());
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
}
