/*
 * Registers a MediaStore provider from gallerystub under the "media" authority, starts a NAS stub
 * and logs in. It then goes through the settings to set up photo auto-upload to that NAS's default
 * folder, answering no to the dialog that follows. Next it writes a JPEG in DCIM/Camera and
 * inserts its row into the external images table. Finally it polls the NAS root until
 * homes/admin/.Qsync/Camera Uploads holds a file, which must have the photo's exact bytes.
 */
package com.zendavel.qfilehd.qsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

/** Once photo auto-upload is set up in the settings, a photo that the gallery gains goes to the NAS's Qsync folder. */
@RunWith(RobolectricTestRunner.class)
public class QsyncUploadTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void newGalleryPhotoIsUploadedToTheQsyncFolder() throws Exception {
        // The provider is registered before anything in the app queries the gallery, under the
        // authority that MediaStore URIs use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");

        // settings: set up now, this NAS, its default (Qsync) folder, no upload of the photos already there
        files.findViewById(R.id.settings).performClick();
        Activity settings = AppDriver.awaitNext(files, 3000);
        settings.findViewById(R.id.setupnowbtn).performClick();
        Activity chooser = AppDriver.awaitNext(settings, 3000);
        // The stub's server appears in the chooser as NASSTUB, and it can take up to 30 s to reach
        // the path screen.
        AppDriver.tapRow(chooser, "NASSTUB");
        Activity path = AppDriver.awaitNext(chooser, 30000);
        path.findViewById(R.id.buttonUseDefaultPath).performClick();
        // Going back from the path screen returns to the settings, where the upload question is
        // then shown as the latest alert dialog.
        AppDriver.back();
        AppDriver.stopStoppedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The 3 s idle lets the upload setup settle before the new photo appears.
        AppDriver.idle(3000);

        // the camera takes a photo
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        // DATE_MODIFIED is stored in seconds, so the file's millisecond time is divided by 1000;
        // for example, 1 700 000 000 123 ms becomes 1 700 000 000.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, photo.lastModified() / 1000);
        // This row is inserted only after the setup is done, so to the app it is a photo the
        // gallery has just gained.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        File uploads = new File(root, "homes/admin/.Qsync/Camera Uploads");
        // list() returns null until the folder exists, so both null and empty keep the loop
        // waiting, for at most 100 × 200 ms = 20 s.
        for (int i = 0; i < 100 && (uploads.list() == null || uploads.list().length == 0); i++) {
            AppDriver.idle(200);
        }
        File[] uploaded = uploads.listFiles();
        // Counting a null listing as zero makes a missing folder fail this assert instead of
        // throwing a NullPointerException.
        assertEquals(1, uploaded == null ? 0 : uploaded.length);
        // Comparing bytes shows the photo was uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded[0].toPath()));
    }
}
