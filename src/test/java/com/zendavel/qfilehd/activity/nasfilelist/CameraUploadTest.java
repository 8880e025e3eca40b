/*
 * Checks that media captured or picked through the file list's upload dialog ends up in the open
 * NAS folder, Public. The camera test registers a media content provider and a back camera. For
 * each capture it reads the output Uri from the intent the app started, writes bytes to the file
 * that Uri's row names, and hands back RESULT_OK. The gallery test fills the media store with
 * three image rows, checks one photo in the grid and uploads it. Both tests then poll the share
 * folder on disk and compare the bytes.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.uploadfile.component.MediaDataStore;

import java.io.File;
import java.nio.file.Files;

import gallerystub.MediaStoreProvider;
import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** A photo and a video taken, or a photo checked in the gallery, from the file list's upload menu are uploaded to the open NAS folder. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    /**
     * Null until a test starts the server, which closeApp checks before stopping it.
     */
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
        // Registers MediaStoreProvider under the authority "media", which the MediaStore Uris use,
        // so inserts and queries from both the app and this test reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as facing back, so the app finds a back camera when the
        // capture items run.
        ShadowCamera.addCameraInfo(0, back);
        File root = Files.createTempDirectory("nas").toFile();
        File share = new File(root, "Public");
        share.mkdirs();
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, R.id.MediaCenterListView, "Public");

        byte[] photo = "a photo".getBytes();
        byte[] video = "a video, longer".getBytes();
        // Upload menu item 1 yields the .jpg and item 2 the .mp4 checked below; the two byte
        // arrays differ, so swapped contents would fail.
        take(files, 1, photo);
        take(files, 2, video);
        // Waits until the share holds exactly two entries; only() then asserts that one of them
        // ends in each suffix.
        assertTrue(AppDriver.waitFor(() -> share.list().length == 2, 15000));
        assertArrayEquals(photo, Files.readAllBytes(only(share, ".jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(only(share, ".mp4").toPath()));
    }

    /** In the gallery (upload menu item 0) the user checks one photo; that photo, and only it, is uploaded. */
    @Test
    public void photoCheckedInTheGalleryIsUploaded() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Files.createTempDirectory("nas").toFile();
        File share = new File(root, "Public");
        share.mkdirs();
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, R.id.MediaCenterListView, "Public");

        // the gallery's newest row names a photo deleted since; two photos are there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // This row is the newest by its modified value, but no file is ever written for it; only
        // the rows of a and b get contents.
        gallery(new File(camera, "IMG_0003.jpg"), 1700000000L);
        // The row stores only the path, so the bytes are written to the file after it is added.
        File a = gallery(new File(camera, "IMG_0002.jpg"), 1600000000L);
        Files.write(a.toPath(), "photo a".getBytes());
        File b = gallery(new File(camera, "IMG_0001.jpg"), 1500000000L);
        Files.write(b.toPath(), "photo b".getBytes());

        files.findViewById(R.id.uploadButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity photos = AppDriver.follow(files);
        GridView grid = (GridView) photos.findViewById(R.id.PhotoListGridView);
        // The grid's adapter is set once the gallery has loaded, so it is polled for up to 10 s.
        assertTrue(AppDriver.waitFor(() -> grid.getAdapter() != null, 10000));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches the item by its data path to a's absolute path, so only IMG_0002.jpg is
            // checked; the row position doubles as its id.
            if (a.getAbsolutePath().equals(((MediaDataStore) grid.getAdapter().getItem(i)).getData())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        photos.findViewById(R.id.btn_upload_gallery).performClick();
        // The first uploaded file ends the wait, and the idle of 1 s gives any other upload time
        // to appear before the listing must be exactly IMG_0002.jpg.
        assertTrue(AppDriver.waitFor(() -> share.list().length > 0, 15000));
        AppDriver.idle(1000);
        assertArrayEquals(new String[] {"IMG_0002.jpg"}, share.list());
        assertArrayEquals("photo a".getBytes(), Files.readAllBytes(new File(share, "IMG_0002.jpg").toPath()));
    }

    /** Adds a row for {@code file} to the gallery's images. */
    private static File gallery(File file, long modified) {
        // DATA holds the absolute path; DATE_MODIFIED values differ per row, so the rows have an
        // order: IMG_0003 largest, IMG_0001 smallest.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        // Inserted through the app's resolver into the external images Uri, which the provider
        // registered in the test serves; the file is returned so the caller can write its bytes.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * Chooses item {@code item} of the upload menu and plays the camera: the bytes go to the output it is given, which
     * the platform has turned from the app's file into the media store row of that file.
     */
    private static void take(Activity files, int item, byte[] bytes) throws Exception {
        files.findViewById(R.id.uploadButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The intent that the upload item started; its EXTRA_OUTPUT is a content Uri, not a file
        // path.
        Intent capture = shadowOf(files).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Queries that Uri's DATA column for the real file path and writes the bytes there, as a
        // camera app would.
        try (Cursor row = files.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The result of moveToFirst is not checked; without a row, getString throws.
            row.moveToFirst();
            Files.write(new File(row.getString(0)).toPath(), bytes);
        }
        // Returns the same intent with RESULT_OK to the file list and idles 1 s so the app can
        // start the upload.
        shadowOf(files).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.idle(1000);
    }

    private static File only(File folder, String suffix) {
        // Only direct children whose names end in the suffix count; more or fewer than one fails
        // the assertion.
        File[] found = folder.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, found.length);
        return found[0];
    }
}
