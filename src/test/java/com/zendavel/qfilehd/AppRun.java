/*
 * Runs the whole user path once against a local NAS replacement, driving every step through
 * AppDriver. A given or temporary folder becomes the NAS root, and AppDriver starts the server on
 * it. The app is then launched, and each activity is reached by following the one the previous
 * screen opened. Fixed idle waits between clicks let background work and screen changes finish
 * before the next step reads the screen. The finally block always closes the app before stopping
 * the server, whichever step fails.
 */
package com.zendavel.qfilehd;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (a run of the app, not a test; surefire runs it only when asked by name): the NAS
 * replacement is started on a folder with two shares, then the app starts from its launcher intent on a first run
 * and a user's path is followed: splash, tutorial (Skip), the server list, which opens the LAN search, the NAS found
 * there, EditServer with the user name and password, and the file list with the NAS's shares. Each screen's texts
 * are printed, and a screenshot of it is saved in the folder that -Dqfile.screenshots names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // When nasstub.root is set it names a fixed folder; otherwise a fresh temporary directory
        // is used. Java evaluates the default argument first, so that temporary directory is
        // created even when the property is set.
        File root = new File(System.getProperty("nasstub.root", Files.createTempDirectory("nas").toString()));
        new File(root, "Multimedia").mkdirs();
        File share = new File(root, "Public");
        share.mkdirs();
        // Public gets one small UTF-8 file, so that share is not empty.
        try (FileOutputStream out = new FileOutputStream(new File(share, "readme.txt"))) {
            out.write("Hello from the NAS\n".getBytes("UTF-8"));
        }
        NasServer nas = AppDriver.startNas(root);
        try {
            Activity tutorial = AppDriver.launch();
            tutorial.findViewById(R.id.button_Skip).performClick();
            AppDriver.idle(300);
            Activity login = AppDriver.follow(tutorial);
            AppDriver.idle(300);
            Activity search = AppDriver.follow(login);
            // The longest wait here gives the LAN search time to find the NAS before its list is
            // printed and row 0 is clicked.
            AppDriver.idle(3000);
            AppDriver.print(search);
            ((ListView) search.findViewById(R.id.AutoSearchedServerListView)).performItemClick(null, 0, 0);
            AppDriver.idle(300);
            Activity edit = AppDriver.follow(search);
            AppDriver.type(edit, R.id.user_name_edit, "admin");
            AppDriver.type(edit, R.id.user_password_edit, "admin");
            edit.findViewById(R.id.doneButton).performClick();
            // Saving the server and logging in both run in the background, so this wait is long.
            AppDriver.idle(5000);
            Activity files = AppDriver.follow(edit);
            AppDriver.idle(2000);
            AppDriver.print(files);
        } finally {
            AppDriver.close();
            nas.stop();
        }
    }
}
