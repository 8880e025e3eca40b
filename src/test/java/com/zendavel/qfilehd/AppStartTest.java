/*
 * Starts the app from its launcher intent through AppDriver and checks which activity follows the
 * splash. The choice depends on an int in the qfile_preferences shared preferences. The third test
 * starts a NAS replacement on a temporary folder with two share folders, then follows AppDriver's
 * add-and-log-in path to the file list. closeApp runs after every test, so no activity carries
 * over into the next one.
 */
package com.zendavel.qfilehd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.activity.welcomepage.TutorialActivity;

import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;

import java.io.File;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent shows the splash, then the tutorial on a first run and the server list on a later one. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void closeApp() {
        AppDriver.close();
    }

    @Test
    public void firstRunShowsTheTutorial() {
        Activity next = AppDriver.launch();
        assertEquals(TutorialActivity.class, next.getClass());
    }

    @Test
    public void laterRunShowsTheServerList() {
        // Writing second_launch as 1 marks this as a later run. commit writes synchronously, so
        // the value is stored before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                .edit().putInt("second_launch", 1).commit();
        Activity next = AppDriver.launch();
        assertEquals(QFileLogin.class, next.getClass());
        assertNotNull(next.findViewById(R.id.addServer));
    }

    @Test
    public void nasAddedInEditServerLogsInToItsShares() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        new File(root, "Multimedia").mkdirs();
        NasServer nas = AppDriver.startNas(root);
        try {
            Activity files = AppDriver.addNasAndLogIn("admin", "admin");
            assertEquals(NasFileListHD.class, files.getClass());
            String shown = AppDriver.describe(files);
            // The shown text is the assertion's message, so a failure prints what the list
            // actually held.
            assertTrue(shown, shown.contains("Public") && shown.contains("Multimedia"));
        } finally {
            // Only the server is stopped here; closeApp closes the app after the test.
            nas.stop();
        }
    }
}
