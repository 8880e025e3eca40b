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

/**
 * Once photo auto-upload is set up in the settings, a photo that the gallery gains goes to the NAS's Qsync folder; one
 * that the NAS does not store is shown as failed in the auto upload status.
 */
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
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        setUpAutoUpload(root, R.id.buttonUseDefaultPath);
        File photo = takePhoto();

        File uploads = new File(root, "homes/admin/.Qsync/Camera Uploads");
        for (int i = 0; i < 100 && (uploads.list() == null || uploads.list().length == 0); i++) {
            AppDriver.idle(200);
        }
        File[] uploaded = uploads.listFiles();
        assertEquals(1, uploaded == null ? 0 : uploaded.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded[0].toPath()));
    }

    @Test
    public void photoThatTheNasDoesNotStoreIsNotShownAsUploaded() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        new File(root, "Multimedia").mkdirs();
        Activity files = setUpAutoUpload(root, R.id.buttonUseDefaultMultimediaPath);
        // the Multimedia share is removed on the NAS, so the NAS answers the upload with an error status
        Files.walk(new File(root, "Multimedia").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        takePhoto();

        // Transfer status, Auto upload status: looked at again until the photo's upload has ended
        files.findViewById(R.id.nas_list_drawer_container).findViewById(R.id.transferStatus).performClick();
        Activity summary = AppDriver.follow(files);
        summary.findViewById(R.id.include_summary_info_auto_photo_upload).performClick();
        Activity status = AppDriver.follow(summary);
        String uploaded = status.getString(R.string.uploaded);
        String failed = status.getString(R.string.str_upload_failed_waiting_for_retry);
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(uploaded) && !shown.contains(failed); i++) {
            AppDriver.idle(200);
            AppDriver.back();
            shown = AppDriver.describe(status);
        }
        assertTrue(shown, shown.contains(failed));
    }

    /** Logs in, and in the settings sets up auto upload now to this NAS and the folder of {@code pathButton}, without the photos already there. */
    private Activity setUpAutoUpload(File root, int pathButton) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        files.findViewById(R.id.settings).performClick();
        Activity settings = AppDriver.awaitNext(files, 3000);
        settings.findViewById(R.id.setupnowbtn).performClick();
        Activity chooser = AppDriver.awaitNext(settings, 3000);
        AppDriver.tapRow(chooser, "NASSTUB");
        Activity path = AppDriver.awaitNext(chooser, 30000);
        path.findViewById(pathButton).performClick();
        AppDriver.back();
        AppDriver.stopStoppedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(3000);
        return files;
    }

    /** The camera takes a photo, which the gallery gains. */
    private static File takePhoto() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, photo.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return photo;
    }
}
