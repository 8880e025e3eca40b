package com.zendavel.qfilehd.activity.nasfilelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.nio.file.Files;

import gallerystub.MediaStoreProvider;
import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** A photo and a video taken from the file list's upload menu are uploaded to the open NAS folder. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void photoAndVideoTakenFromTheUploadMenuAreUploaded() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        File root = Files.createTempDirectory("nas").toFile();
        File share = new File(root, "Public");
        share.mkdirs();
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, R.id.MediaCenterListView, "Public");

        byte[] photo = "a photo".getBytes();
        byte[] video = "a video, longer".getBytes();
        take(files, 1, photo);
        take(files, 2, video);
        assertTrue(AppDriver.waitFor(() -> share.list().length == 2, 15000));
        assertArrayEquals(photo, Files.readAllBytes(only(share, ".jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(only(share, ".mp4").toPath()));
    }

    /**
     * Chooses item {@code item} of the upload menu and plays the camera: the bytes go to the output it is given, which
     * the platform has turned from the app's file into the media store row of that file.
     */
    private static void take(Activity files, int item, byte[] bytes) throws Exception {
        files.findViewById(R.id.uploadButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent capture = shadowOf(files).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor row = files.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            Files.write(new File(row.getString(0)).toPath(), bytes);
        }
        shadowOf(files).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.idle(1000);
    }

    private static File only(File folder, String suffix) {
        File[] found = folder.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, found.length);
        return found[0];
    }
}
