package com.zendavel.qfilehd.qsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.imageio.ImageIO;

import gallerystub.MediaStoreProvider;
import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import togostub.TogoDevice;

/**
 * Once photo auto-upload is set up in the settings, a photo that the gallery gains goes to the NAS's Qsync folder; one
 * that the NAS does not store is shown as failed in the auto upload status.
 */
@RunWith(RobolectricTestRunner.class)
public class QsyncUploadTest {

    private NasServer nas;
    private NasServer togoNas;
    private TogoDevice togo;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
        if (togoNas != null) {
            togoNas.stop();
            togo.stop();
            System.clearProperty("qfile.firmware.url");
        }
    }

    @Test
    public void newGalleryPhotoIsUploadedToTheQsyncFolder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        nas = AppDriver.startNas(root);
        setUpAutoUpload(AppDriver.addNasAndLogIn("admin", "admin"), R.id.setupnowbtn, "NASSTUB", R.id.buttonUseDefaultPath);

        // the camera takes a photo
        File photo = takePhoto("IMG_0001.jpg");

        assertUploaded(photo, new File(root, "homes/admin/.Qsync/Camera Uploads"));
    }

    @Test
    public void photoThatTheNasDoesNotStoreIsNotShownAsUploaded() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        new File(root, "Multimedia").mkdirs();
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        setUpAutoUpload(files, R.id.setupnowbtn, "NASSTUB", R.id.buttonUseDefaultMultimediaPath);
        // the Multimedia share is removed on the NAS, so the NAS answers the upload with an error status
        Files.walk(new File(root, "Multimedia").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        takePhoto("IMG_0001.jpg");

        String shown = AppDriver.uploadEnded(files, R.id.include_summary_info_auto_photo_upload);
        assertTrue(shown, shown.contains(files.getString(R.string.str_upload_failed_waiting_for_retry)));
    }

    @Test
    public void photoTakenWhileTheAppWasClosedGoesToBothUploadServers() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // auto login off (a setting of Settings), so each start of the app shows the server list
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("auto_login", 0).commit();
        // a photo already in the gallery, which the setups leave where it is
        takePhoto("IMG_0001.jpg");
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        nas = AppDriver.startNas(root);
        setUpAutoUpload(AppDriver.addNasAndLogIn("admin", "admin"), R.id.setupnowbtn, "NASSTUB", R.id.buttonUseDefaultPath);

        // a TOGODrive on its own address, set up as the QGenie auto-upload server
        File togoRoot = Files.createTempDirectory("togo").toFile();
        new File(togoRoot, "Public").mkdirs();
        TogoDevice.Settings deviceSettings = new TogoDevice.Settings();
        deviceSettings.host = "127.0.0.5";
        deviceSettings.port = 0;
        deviceSettings.usb = new File(togoRoot, "USBDisk1");
        deviceSettings.card = new File(togoRoot, "SDCard");
        deviceSettings.internal = new File(togoRoot, "Qsync");
        deviceSettings.internal.mkdirs();
        togo = new TogoDevice(deviceSettings);
        togo.start();
        NasServer.Settings togoSettings = new NasServer.Settings();
        togoSettings.root = togoRoot;
        togoSettings.host = deviceSettings.host;
        togoSettings.name = "TOGOSTUB";
        togoSettings.model = "tgb-103N";
        togoSettings.mac = "00:11:32:0A:0B:0D";
        togoSettings.aWebPort = togo.getPort();
        System.setProperty("qfile.firmware.url", "http://" + deviceSettings.host + ":" + togo.getPort() + "/FirmwareRelease.xml");
        togoNas = AppDriver.startNas(togoSettings);
        setUpAutoUpload(AppDriver.addNasAndLogIn("admin", "admin"), R.id.setupnowbtn_qgenie, "TOGOSTUB", R.id.buttonUseDefaultPath);

        // the app is closed, the camera takes a photo, and the app starts again
        AppDriver.close();
        AppDriver.idle(1000);
        File photo = takePhoto("IMG_0002.jpg");
        AppDriver.launch();

        assertUploaded(photo, new File(root, "homes/admin/.Qsync/Camera Uploads"));
        assertUploaded(photo, new File(togoRoot, "Qsync/Camera Uploads"));
    }

    /** Settings: set up now ({@code setUpButton}), the server {@code server}, the folder of {@code pathButton}, no upload of the photos already there. */
    private static void setUpAutoUpload(Activity files, int setUpButton, String server, int pathButton) {
        files.findViewById(R.id.settings).performClick();
        Activity settings = AppDriver.awaitNext(files, 3000);
        settings.findViewById(setUpButton).performClick();
        Activity chooser = AppDriver.awaitNext(settings, 3000);
        AppDriver.tapRow(chooser, server);
        Activity path = AppDriver.awaitNext(chooser, 30000);
        path.findViewById(pathButton).performClick();
        AppDriver.back();
        AppDriver.stopStoppedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(3000);
    }

    /** The camera saves a photo in DCIM/Camera, and the gallery adds it. */
    private static File takePhoto(String name) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, photo.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return photo;
    }

    /** Waits until the folder {@code uploads} holds a file, which must be {@code photo} and the only one. */
    private static void assertUploaded(File photo, File uploads) throws Exception {
        AppDriver.waitFor(() -> uploads.list() != null && uploads.list().length > 0, 20000);
        File[] uploaded = uploads.listFiles();
        assertEquals(uploads.toString(), 1, uploaded == null ? 0 : uploaded.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded[0].toPath()));
    }
}
