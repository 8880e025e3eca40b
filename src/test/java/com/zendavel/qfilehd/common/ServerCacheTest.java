/*
 * Starts two NAS stubs on different loopback hosts with different names and MACs, and logs in to
 * each in turn through the app, steering the LAN search with a system property. After each login
 * the test puts a thumbnail in that server's cache folder. It then logs in to the first server
 * again from the server list and checks two things: the first thumbnail is gone, and the second
 * server's folder lists the same files as before. The cache folder is found under the app's cache
 * dir, by the SHA-256 hex of the server's ID.
 */
package com.zendavel.qfilehd.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zendavel.common.util.HashUtil;
import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each login to another server empties that server's image cache, and only its own. */
@RunWith(RobolectricTestRunner.class)
public class ServerCacheTest {

    /**
     * Both stubs are started before each test and stopped in closeApp after the app is closed.
     */
    private NasServer nasA;
    private NasServer nasB;

    @Before
    public void startTwoNas() throws IOException {
        // The host, name and MAC all differ between the two stubs, so nothing about them matches.
        nasA = AppDriver.startNas(settings("NAS_A", "127.0.0.2", "00:11:32:0A:0B:01"));
        nasB = AppDriver.startNas(settings("NAS_B", "127.0.0.3", "00:11:32:0A:0B:02"));
    }

    private static NasServer.Settings settings(String name, String host, String mac) throws IOException {
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = Files.createTempDirectory("nas").toFile();
        settings.name = name;
        settings.host = host;
        settings.mac = mac;
        return settings;
    }

    @After
    public void closeApp() {
        AppDriver.close();
        nasA.stop();
        nasB.stop();
    }

    /** Logs in to the NAS that the LAN search finds on {@code host}; returns a thumbnail put in its cache folder. */
    private static File logInAndCacheAThumbnail(String host) throws IOException {
        // This property is set before each login, so the LAN search reports only this host and
        // each call logs in to a different NAS.
        System.setProperty("zendavel.udpsearch.host", host);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        // The test expects the server's cache folder at the SHA-256 hex of getServer().getID()
        // under the activity's cache dir.
        File folder = new File(files.getCacheDir(), HashUtil.computeSha256HexString(((CommonActionBarActivity) files).getServer().getID()));
        File thumbnail = new File(folder, CommonResource.thumbnailFileNameGenerator("http://" + host + "/photo.jpg"));
        // Files.write throws if the parent folder is missing, so this step also requires the login
        // to have made the cache folder; only the file's existence is checked later, never its
        // three bytes.
        Files.write(thumbnail.toPath(), new byte[] {1, 2, 3});
        return thumbnail;
    }

    @Test
    public void loggingInBackToAServerEmptiesItsCacheFolderOnly() throws IOException {
        // auto login off (Settings), so each start shows the server list instead of logging in to the last server
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0).edit().putInt("auto_login", 0).commit();
        File thumbnailA = logInAndCacheAThumbnail("127.0.0.2");
        File thumbnailB = logInAndCacheAThumbnail("127.0.0.3");
        // The listing of B's folder is taken before logging back in to A, so it can be compared
        // with the listing afterwards.
        String[] folderB = thumbnailB.getParentFile().list();

        // With auto_login at 0, the launch stops at the server list, where NAS_A can be tapped.
        Activity servers = AppDriver.launch();
        AppDriver.tapRow(servers, R.id.realServerListView, "NAS_A");
        // Waits up to 30 s for the screen that follows the server list; a null result would mean
        // the login to NAS_A never went through.
        assertNotNull(AppDriver.awaitNext(servers, 30000));

        assertFalse(thumbnailA.exists());
        // File.list gives no fixed order, so both listings are sorted before they are compared.
        Arrays.sort(folderB);
        String[] nowB = thumbnailB.getParentFile().list();
        Arrays.sort(nowB);
        assertArrayEquals(folderB, nowB);
    }
}
