/*
 * Drives the app under Robolectric against a local device replacement and a NAS replacement that
 * share one temporary folder tree and one loopback host. logIn builds that tree and starts the
 * device first, so that its port can be handed to the NAS and to the firmware-list property. It
 * then puts the device clock on a fixed date, adds the NAS and logs in. Most tests open the
 * settings list from the file list, pick a row by position, drive the screen that follows and poll
 * the device's stored values, while the rest talk to the replacements over HTTP through request.
 * stop shuts the app and both replacements and clears the property.
 */
package com.zendavel.qfilehd.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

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
 * The login sets the device's clock, and the photos of a folder opened on it get the thumbnails that
 * the app makes, since the device makes none of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDeviceTest {
    /**
     * Started in logIn and stopped in stop; some tests stop it early so that the app can no longer
     * reach it.
     */
    private TogoDevice device;
    private NasServer nas;
    private Activity files;
    /**
     * The device's USB folder, whose total space the status test expects to see in the USB line.
     */
    private File usb;

    @Before
    public void logIn() throws Exception {
        File root = Files.createTempDirectory("togo").toFile();
        new File(root, "Public/photos").mkdirs();
        // Two photos, one wider than tall and one taller than wide, both well over the 80 px that
        // the thumbnail test takes as the sign of an uploaded thumbnail.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/photos/a.jpg"));
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/photos/b.jpg"));
        TogoDevice.Settings settings = new TogoDevice.Settings();
        // An address of its own, so that no other NAS replacement on this machine answers the LAN search.
        settings.host = "127.0.0.3";
        // The port actually in use is read back through getPort after start, so everything that
        // needs it comes after the device starts.
        settings.port = 0;
        settings.ssid = "QGenie-Office";
        // Only this USB folder is created below; the card and internal folders are left absent.
        settings.usb = new File(root, "USBDisk1");
        settings.card = new File(root, "SDCard");
        settings.internal = new File(root, "Qsync");
        settings.usb.mkdirs();
        usb = settings.usb;
        device = new TogoDevice(settings);
        device.start();
        NasServer.Settings nasSettings = new NasServer.Settings();
        nasSettings.root = root;
        nasSettings.host = settings.host;
        nasSettings.model = "tgb-103N";
        // Needs the device running, since its port is only known after start.
        nasSettings.aWebPort = device.getPort();
        // The firmware check that follows a TOGODrive login reads the release list from the device replacement.
        System.setProperty("qfile.firmware.url", "http://" + settings.host + ":" + device.getPort() + "/FirmwareRelease.xml");
        nas = AppDriver.startNas(nasSettings);
        // Sets the device clock before login to a fixed date, 010112002020, which in MMddHHmmyyyy
        // is 1 January 2020 12:00 UTC, so the clock test can only pass if the login moves it to
        // now.
        deviceClock("action=Update&date=010112002020");
        files = AppDriver.addNasAndLogIn("admin", "admin");
    }

    @After
    public void stop() {
        // The app closes first, then the NAS and the device it reaches; clearing the property
        // keeps a later test class from reading this device's address.
        AppDriver.close();
        nas.stop();
        device.stop();
        System.clearProperty("qfile.firmware.url");
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Fails the test when the condition is still false after 20 s.
        assertTrue(AppDriver.waitFor(condition, 20000));
    }

    private static boolean notFoundShown() {
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded: only a showing alert such as
        // an error notice counts.
        return shown instanceof AlertDialog && !(shown instanceof android.app.ProgressDialog) && shown.isShowing();
    }

    /** The file list's QGenie menu -> settings, then row {@code row} of the settings list. */
    private Activity openSetting(int row) throws Exception {
        Activity menu = openSettings();
        // Rows are taken by position, as the tests use them: 0 name, 1 admin password, 2 wireless,
        // 3 internet, 4 status.
        shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(row);
        Activity screen = AppDriver.follow(menu);
        // Gives the new screen a second to send its first queries before the caller reads it.
        AppDriver.idle(1000);
        return screen;
    }

    /** The file list's QGenie menu -> settings, once its list is enabled. */
    private Activity openSettings() throws Exception {
        // Opens the popup of the file list's qgenie button and picks its settings item, which must
        // lead to SettingActivity.
        AppDriver.clickPopupItem(files.findViewById(R.id.qgenie), R.id.qgenie_settings);
        Activity menu = AppDriver.follow(files);
        assertEquals(SettingActivity.class, menu.getClass());
        final ListView list = (ListView) menu.findViewById(R.id.listView);
        // The list is enabled once the device answers; an error alert ends the wait early so that
        // the retry below can run.
        waitFor(() -> list.isEnabled() || notFoundShown());
        if (!list.isEnabled()) {
            // A loaded machine can miss the 3 s probe: the user closes the notice and taps Refresh.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            menu.findViewById(R.id.refreshButton).performClick();
            waitFor(() -> list.isEnabled());
        }
        return menu;
    }

    @Test
    public void deviceNameIsReadFromAndWrittenToTheDevice() throws Exception {
        final Activity screen = openSetting(0);
        // The name field starts empty and is filled once the device answers, so the test waits for
        // any text before comparing it.
        waitFor(() -> !((TextView) screen.findViewById(R.id.tvName)).getText().toString().isEmpty());
        assertEquals("QGenie-Office", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());

        screen.findViewById(R.id.layout_deviceName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("QGenie-Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the device's stored ssid, which is where the new name is written.
        waitFor(() -> "QGenie-Lab".equals(device.value("ssid")));

        // A fresh screen reads the name back from the device rather than from the earlier screen.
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
        // The device starts on position 0; position 2 is stored by the device as psk2, checked
        // below.
        assertEquals(0, mode.getSelectedItemPosition());
        mode.setSelection(2);
        AppDriver.type(wifi, R.id.edtKey, "office-key-42");
        AppDriver.type(wifi, R.id.edtRetypeKey, "office-key-42");
        wifi.findViewById(R.id.doneButton).performClick();
        // The key is read through getWifiKey rather than value.
        waitFor(() -> "office-key-42".equals(device.getWifiKey()));
        assertEquals("psk2", device.value("wl0_sec_rule"));

        final Activity reopened = openSetting(2);
        final android.widget.Spinner shown = (android.widget.Spinner) reopened.findViewById(R.id.spSecurityMode);
        waitFor(() -> shown.getSelectedItemPosition() == 2);
    }

    @Test
    public void wanModeAndWispNetworkAreShownAndChangedOnTheDevice() throws Exception {
        final Activity internet = openSetting(3);
        final ListView list = (ListView) internet.findViewById(R.id.listView);
        // Waits for the list to show the device's current WAN address before switching it.
        waitFor(() -> list.getAdapter() != null && AppDriver.describe(internet).contains("198.51.100.20"));
        shadowOf(list).performItemClick(0);
        Activity ethernet = AppDriver.follow(internet);
        AppDriver.idle(500);
        // Static mode, then every field it asks for, then Save.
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

        final Activity internet2 = openSetting(3);
        final ListView list2 = (ListView) internet2.findViewById(R.id.listView);
        waitFor(() -> list2.getAdapter() != null && AppDriver.describe(internet2).contains("198.51.100.50"));
        // Row 1 of the internet list is the wireless network list.
        shadowOf(list2).performItemClick(1);
        final Activity wisp = AppDriver.follow(internet2);
        waitFor(() -> AppDriver.describe(wisp).contains("Example-Cafe"));
        joinCafe(wisp);
        // Joining the wireless network brings back the WAN address that the device first listed,
        // in place of the static one.
        assertEquals("198.51.100.20", device.value("wan0_ipaddr"));
    }

    @Test
    public void statusShowsBatteryAndStorageAndUpdatesTheFirmware() throws Exception {
        final Activity status = openSetting(4);
        // The battery text starts with the device's percentage; the wait covers the status query.
        waitFor(() -> text(status, R.id.tvStatusBattery).startsWith("80%"));
        // The USB folder's total space in KB, formatted by the app's own helper, so the shown text
        // and the expected text round the same way.
        String total = com.zendavel.qfilehd.TOGODrive.utils.Utilities.readableFileSizeFromKB(usb.getTotalSpace() / 1024);
        assertTrue(text(status, R.id.tvStatusUSB), text(status, R.id.tvStatusUSB).endsWith("/" + total));
        // The card is expected as not plugged; logIn never creates its folder.
        assertEquals(status.getString(R.string.not_plugged), text(status, R.id.tvStatusSD));
        assertEquals("1.0.0", text(status, R.id.tvStatusFirmware));

        // Upgrade first shows a dialog naming release 1.1.0 from the release list; its negative
        // button leads on to the install confirmation, and that one's positive button starts the
        // update.
        status.findViewById(R.id.btnUpgrade).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("1.1.0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final String install = status.getString(R.string.new_fw_will_be_install);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && install.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The device's stored firmware version changes once the update has run.
        waitFor(() -> "1.1.0".equals(device.value("fw_version")));
    }

    /** The body of a GET, or of a POST of {@code form}, to the replacements. */
    private static byte[] request(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A non-null form makes the request a POST, even an empty one; null keeps it a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an error status, so callers see failures as
        // exceptions.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The device's clock (date.cgi, MMddHHmmyyyy in UTC) after {@code form}, in ms. */
    private long deviceClock(String form) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String url = "http://" + nas.settings.host + ":" + device.getPort() + "/date.cgi";
        // A body of 010112002020, for example, parses as 1 January 2020 12:00 UTC.
        return f.parse(new String(request(url, form), StandardCharsets.UTF_8).trim()).getTime();
    }

    @Test
    public void loginSetsTheDeviceClockToThePhonesDate() throws Exception {
        waitFor(() -> {
            try {
                // Within two minutes of the JVM clock counts as set; a failed or unparsable read
                // just retries until the 20 s limit.
                return Math.abs(deviceClock("") - System.currentTimeMillis()) < 120000;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The longer side of the image that get_thumb serves, asked at the photo player's 640 px. */
    private int thumbSide(String sid, String name) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(request("http://" + nas.settings.host + ":"
                    + nas.settings.port + "/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=" + sid
                    + "&path=/Public/photos&name=" + name + "&size=640", null)));
            // A body that does not decode as an image, or a failed request, gives MAX_VALUE, so
            // the thumbnail wait keeps polling.
            return img == null ? Integer.MAX_VALUE : Math.max(img.getWidth(), img.getHeight());
        } catch (IOException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Test
    public void openingAFolderStoresThumbnailsOfThePhotosOnTheDevice() throws Exception {
        // A photo of the phone's own that happens to share a name with one on the device.
        File own = new File(android.os.Environment.getExternalStorageDirectory(), "a.jpg");
        own.getParentFile().mkdirs();
        // Text bytes, so a downloaded photo written over this file would change the content
        // checked at the end.
        Files.write(own.toPath(), "the phone's own photo".getBytes(StandardCharsets.UTF_8));
        ListView list = (ListView) files.findViewById(R.id.MediaCenterListView);
        AppDriver.tapRow(list, "Public");
        AppDriver.tapRow(list, "photos");

        String login = new String(request("http://" + nas.settings.host + ":" + nas.settings.port
                + "/cgi-bin/authLogin.cgi?user=admin&pwd=YWRtaW4=", null), StandardCharsets.UTF_8);
        // 9 is the length of <authSid>, so the substring starts just after the opening tag.
        String sid = login.substring(login.indexOf("<authSid>") + 9, login.indexOf("</authSid>"));
        // Only a thumbnail that the app uploaded comes back at 80 px or less when 640 px are asked.
        waitFor(() -> thumbSide(sid, "a.jpg") <= 80 && thumbSide(sid, "b.jpg") <= 80);
        // The phone's own a.jpg must come through the thumbnail work unchanged.
        assertTrue(own.exists());
        assertEquals("the phone's own photo", new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anAdminPasswordThatTheDeviceDoesNotTakeIsNotStored() throws Exception {
        Activity admin = openSetting(1);
        // Stopped after the screen opens, so the form is shown but the save cannot reach the
        // device.
        device.stop();
        AppDriver.type(admin, R.id.password, "newAdmin1");
        AppDriver.type(admin, R.id.retypePassword, "newAdmin1");
        admin.findViewById(R.id.doneButton).performClick();
        // A restart notice would come 15 s after the device's answer, on the main looper's clock.
        waitFor(() -> {
            // Each poll also moves the main looper on 15 s, so the delayed notice is reached
            // without real waiting.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
            return notFoundShown();
        });
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(admin.getString(R.string.cannot_communicate), String.valueOf(shadowOf(shown).getMessage()));
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The first saved server still has the login password, so the refused one was not stored.
        assertEquals("admin", com.zendavel.qfilehd.common.ServerRuntimeDataManager.getServerController()
                .getServerList().get(0).getPassword());
    }

    @Test
    public void leavingTheStatusBeforeAMissingDeviceIsNoticedShowsNoAlert() throws Exception {
        Activity menu = openSettings();
        // The device goes quiet: it takes connections but answers none, so the status query waits out its timeout.
        int port = device.getPort();
        device.stop();
        try (java.net.ServerSocket quiet = new java.net.ServerSocket()) {
            // Reuse lets the port be bound again right after the device stops.
            quiet.setReuseAddress(true);
            quiet.bind(new java.net.InetSocketAddress(nas.settings.host, port));
            // The bound socket never accepts or answers, so the status query connects and then
            // waits with no reply.
            shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(4);
            Activity status = AppDriver.follow(menu);
            status.findViewById(R.id.btBackStatus).performClick();
            assertTrue(status.isFinishing());
            // Eight seconds without an alert counts as none; assertFalse needs this wait to time
            // out.
            assertFalse(AppDriver.waitFor(() -> notFoundShown(), 8000));
        }
    }

    /** The settings' Internet row -> Wireless, once it lists the networks in range. */
    private Activity openWirelessNetworks() throws Exception {
        final Activity internet = openSetting(3);
        waitFor(() -> ((ListView) internet.findViewById(R.id.listView)).getAdapter() != null);
        shadowOf((ListView) internet.findViewById(R.id.listView)).performItemClick(1);
        final Activity wisp = AppDriver.follow(internet);
        waitFor(() -> AppDriver.describe(wisp).contains("Example-Cafe"));
        return wisp;
    }

    private static void tapNetwork(Activity wisp, String ssid) {
        ListView networks = (ListView) wisp.findViewById(R.id.lvWireless);
        int row = 0;
        // Takes the first row whose text contains the name; the list must hold such a row.
        while (!networks.getAdapter().getItem(row).toString().contains(ssid)) {
            row++;
        }
        shadowOf(networks).performItemClick(row);
    }

    /** Taps Example-Cafe in the Wireless list, gives its password and confirms, until the device has joined it. */
    private void joinCafe(Activity wisp) throws Exception {
        tapNetwork(wisp, "Example-Cafe");
        // The password prompt is the latest dialog right after the tap.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText("cafe12345");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a short idle the latest dialog is the join confirmation.
        AppDriver.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Example-Cafe".equals(device.value("wisp_ssid")));
    }

    @Test
    public void theConnectedNetworkOfADeviceThatNoLongerAnswersSaysSo() throws Exception {
        // Stores a joined wireless network on the device directly, so the list shows it as
        // connected before the device is stopped.
        request("http://" + nas.settings.host + ":" + device.getPort() + "/apply.cgi", "submit_button=save"
                + "&wl0_apcli0_ssid=Example-Cafe&wl0_apcli0_bssid=00:00:5e:00:53:01&wl0_apcli0_secmode=psk2&wl0_apcli0_key=Y2FmZTEyMzQ1");
        Activity wisp = openWirelessNetworks();
        device.stop();
        // Tapping the joined network queries the device, which is down, so the notice must appear.
        tapNetwork(wisp, "Example-Cafe");
        final String notice = wisp.getString(R.string.cannot_communicate);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && notice.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void leavingTheWirelessScreenWhileANetworkIsJoinedShowsNoDialogOnIt() throws Exception {
        Activity wisp = openWirelessNetworks();
        joinCafe(wisp);
        AppDriver.idle(500);
        // Back closes the progress dialog, and the screen's Back button leaves the screen.
        ShadowDialog.getLatestDialog().onBackPressed();
        wisp.findViewById(R.id.btBackInternetSetupWisp).performClick();
        // Fifteen seconds on the main looper covers anything the join had scheduled for later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertTrue(wisp.isFinishing());
        // The progress dialog stays closed after the screen has left.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}
