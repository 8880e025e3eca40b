package com.zendavel.qfilehd.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import togostub.TogoDevice;

/**
 * The device settings opened as the file list opens them show the name the device holds, and a
 * new name is stored on the device and read back by the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDeviceTest {
    private TogoDevice device;

    @Before
    public void startDevice() throws Exception {
        TogoDevice.Settings settings = new TogoDevice.Settings();
        settings.port = 0;
        settings.ssid = "QGenie-Office";
        device = new TogoDevice(settings);
        device.start();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private SettingDevice openDeviceScreen(Server server) throws Exception {
        Intent intent = SettingActivity.newIntent(Robolectric.buildActivity(android.app.Activity.class).get(),
                "QGenie-Office", "127.0.0.2", 8080, "" + device.getPort(), "00:11:32:0A:0B:0E");
        intent.putExtra("server", server);
        final SettingActivity menu = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        final ListView list = (ListView) menu.findViewById(R.id.listView);
        waitFor(() -> list.isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingDevice.class.getName(), next.getComponent().getClassName());
        final SettingDevice screen = Robolectric.buildActivity(SettingDevice.class, next).setup().get();
        waitFor(() -> !((TextView) screen.findViewById(R.id.tvName)).getText().toString().isEmpty());
        return screen;
    }

    @Test
    public void deviceNameIsReadFromAndWrittenToTheDevice() throws Exception {
        Server server = new Server("QGenie-Office", "127.0.0.2");
        SettingDevice screen = openDeviceScreen(server);
        assertEquals("QGenie-Office", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());

        screen.findViewById(R.id.layout_deviceName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("QGenie-Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "QGenie-Lab".equals(device.value("ssid")));

        SettingDevice reopened = openDeviceScreen(server);
        assertEquals("QGenie-Lab", ((TextView) reopened.findViewById(R.id.tvName)).getText().toString());
    }
}
