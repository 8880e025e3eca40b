package com.zendavel.qfilehd.TOGODrive;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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

import togostub.TogoDevice;

/**
 * A TOGODrive found by the LAN search and logged in to gets the phone's date as its clock, and the photos of
 * a folder opened on it get the thumbnails that the app makes, since the device makes none of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceClockAndThumbnailTest {
    private TogoDevice device;
    private NasServer nas;
    private File root;

    @Before
    public void startDevice() throws Exception {
        root = Files.createTempDirectory("togo").toFile();
        new File(root, "Public/photos").mkdirs();
        TogoDevice.Settings settings = new TogoDevice.Settings();
        // An address of its own, so that no other NAS replacement on this machine answers the LAN search.
        settings.host = "127.0.0.6";
        settings.port = 0;
        settings.usb = new File(root, "USBDisk1");
        settings.card = new File(root, "SDCard");
        settings.internal = new File(root, "Qsync");
        device = new TogoDevice(settings);
        device.start();
        NasServer.Settings nasSettings = new NasServer.Settings();
        nasSettings.root = root;
        nasSettings.host = settings.host;
        nasSettings.model = "tgb-103N";
        nasSettings.aWebPort = device.getPort();
        System.setProperty("qfile.firmware.url", "http://" + settings.host + ":" + device.getPort() + "/FirmwareRelease.xml");
        nas = AppDriver.startNas(nasSettings);
    }

    @After
    public void stop() {
        AppDriver.close();
        nas.stop();
        device.stop();
        System.clearProperty("qfile.firmware.url");
    }

    /** The body of a GET, or of a POST of {@code form}, to the replacements. */
    private static byte[] request(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The device's clock (date.cgi, MMddHHmmyyyy in UTC) after {@code form}, in ms. */
    private long deviceClock(String form) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String url = "http://" + nas.settings.host + ":" + device.getPort() + "/date.cgi";
        return f.parse(new String(request(url, form), StandardCharsets.UTF_8).trim()).getTime();
    }

    @Test
    public void loginSetsTheDeviceClockToThePhonesDate() throws Exception {
        deviceClock("action=Update&date=010112002020");
        AppDriver.addNasAndLogIn("admin", "admin");
        assertTrue(AppDriver.waitFor(() -> {
            try {
                return Math.abs(deviceClock("") - System.currentTimeMillis()) < 120000;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

    /** The longer side of the image that get_thumb serves, asked at the photo player's 640 px. */
    private int thumbSide(String sid, String name) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(request("http://" + nas.settings.host + ":"
                    + nas.settings.port + "/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=" + sid
                    + "&path=/Public/photos&name=" + name + "&size=640", null)));
            return img == null ? Integer.MAX_VALUE : Math.max(img.getWidth(), img.getHeight());
        } catch (IOException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Test
    public void openingAFolderStoresThumbnailsOfThePhotosOnTheDevice() throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/photos/a.jpg"));
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/photos/b.jpg"));
        ListView list = (ListView) AppDriver.addNasAndLogIn("admin", "admin").findViewById(R.id.MediaCenterListView);
        AppDriver.tapRow(list, "Public");
        AppDriver.tapRow(list, "photos");

        String login = new String(request("http://" + nas.settings.host + ":" + nas.settings.port
                + "/cgi-bin/authLogin.cgi?user=admin&pwd=YWRtaW4=", null), StandardCharsets.UTF_8);
        String sid = login.substring(login.indexOf("<authSid>") + 9, login.indexOf("</authSid>"));
        // Only a thumbnail that the app uploaded comes back at 80 px or less when 640 px are asked.
        assertTrue(AppDriver.waitFor(() -> thumbSide(sid, "a.jpg") <= 80 && thumbSide(sid, "b.jpg") <= 80, 20000));
    }
}
