/*
 * Checks that another app can pick NAS files through the login activity started with GET_CONTENT
 * and read them back through the ContentResolver. The test picks a small text file and a
 * 70000-byte random PDF. For each, pick restarts the app, taps the NAS, the share and the file,
 * and returns the Uri that the login activity's result carries. The test then compares the bytes,
 * display name and size with the file on the stub's disk.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Another app picks NAS files through QFileLogin started with GET_CONTENT and reads what it picked. */
@RunWith(RobolectricTestRunner.class)
public class PickNasFileTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        nas.stop();
    }

    @Test
    public void returnsAnAddressThatTheCallerReads() throws IOException {
        File root = Files.createTempDirectory("nas").toFile();
        File share = new File(root, "Public");
        share.mkdirs();
        byte[] pdf = new byte[70000];
        // A fixed seed keeps the PDF's content the same on every run.
        new Random(3).nextBytes(pdf);
        Files.write(new File(share, "notes.txt").toPath(), "alpha beta".getBytes());
        Files.write(new File(share, "report.pdf").toPath(), pdf);
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        // the device's free space, which Robolectric's disk reports as none
        ShadowStatFs.registerStats(new File(SystemConfig.getDownloadPath(files)), 100000, 100000, 100000);

        for (String name : new String[] {"notes.txt", "report.pdf"}) {
            // Each pick starts from a fresh login activity, so the Uri read is that pick's own
            // result.
            Uri uri = pick(name);
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(new File(share, name).toPath()), in.readAllBytes());
            }
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                // The cursor must have a row whose DISPLAY_NAME and SIZE match the NAS file, the
                // columns OpenableColumns callers read.
                assertTrue(cursor.moveToFirst());
                assertEquals(name, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(new File(share, name).length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    /** The caller starts QFileLogin with GET_CONTENT; the user taps the NAS, the share Public and the file. */
    private static Uri pick(String name) {
        // Closes what the previous pick left open, so this login activity starts from scratch.
        AppDriver.close();
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .setClass(RuntimeEnvironment.getApplication(), QFileLogin.class);
        Activity login = AppDriver.open(QFileLogin.class, getContent);
        AppDriver.tapRow((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2");
        Activity files = AppDriver.awaitNext(login, 10000);
        ListView list = (ListView) files.findViewById(R.id.MediaCenterListView);
        AppDriver.tapRow(list, "Public");
        AppDriver.tapRow(list, name);
        // The file list finishes once a file is chosen; going back then returns to the login
        // activity, which holds the result.
        assertTrue(AppDriver.waitFor(files::isFinishing, 10000));
        AppDriver.back();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        return shadowOf(login).getResultIntent().getData();
    }
}
