/*
 * Drives the whole app through AppDriver to open media. A helper launches the app, writes a file
 * into the download folder and opens the local folder from the server list. The video test
 * collects libvlc events on the main looper and checks that the app's own player starts and reads
 * a 2000 ms length. The photo tests name a cast device in a system property, choose it behind the
 * cast button, tap the photo and fetch the cast content URL to compare its bytes. The NAS photo is
 * reached over an SSL login and must be cast through a URL that carries "original-url=". closeApp
 * returns to the default route and clears the property, so the next test plays locally.
 */
package com.zendavel.qfilehd.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.SystemConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.EventHandler;
import org.videolan.vlc.Util;

/**
 * Media of the local download folder, opened from the server list, go through the transfer server: a video plays
 * in the app's own player, and a photo cast to a cast device is served to it at this device's network address.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFolderMediaTest {

    /**
     * Only the NAS photo test starts a stub, so this field is null in the other tests, which is
     * why closeApp checks it.
     */
    private NasServer nas;

    @After
    public void closeApp() {
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        // Selecting the default route drops the cast connection; the short idle lets the route
        // change run before the property and the app are cleared.
        router.selectRoute(router.getDefaultRoute());
        AppDriver.idle(100);
        System.clearProperty(MediaRouter.CAST_DEVICES_PROPERTY);
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    /** The server list's local folder, listing {@code name} once it is written there by {@code content}. */
    private static Activity localFolderWith(String name, byte[] content) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("second_launch", 1).commit();
        Activity servers = AppDriver.launch();
        // The download folder is looked up for this activity and made if absent; mkdirs does
        // nothing if it already exists.
        File local = new File(SystemConfig.getDownloadPath(servers));
        local.mkdirs();
        // The file is written after the launch but before the local folder is tapped, so the
        // folder's listing includes it.
        Files.write(new File(local, name).toPath(), content);
        final Activity folder = AppDriver.tap(servers, R.id.localfolder);
        // The wait ends as soon as the screen's description names the file, and fails after 10 s.
        assertTrue(AppDriver.waitFor(() -> AppDriver.describe(folder).contains(name), 10000));
        return folder;
    }

    @Test
    public void localVideoPlaysInTheAppsOwnPlayer() throws Exception {
        final ArrayList<Integer> events = new ArrayList<Integer>();
        // The handler is registered before the player opens, so the Playing event can't be missed;
        // each message's "event" int is recorded in the order it arrives.
        EventHandler.getInstance().addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData().getInt("event"));
            }
        });
        // The player counts 125 000 bytes a second, so 250 000 zero bytes give the 2000 ms
        // asserted below.
        Activity folder = localFolderWith("clip.mp4", new byte[250000]);   // 2 s for the player stand-in
        AppDriver.tapRow(folder, "clip.mp4");
        // The player choice is made by tapping the entry that carries the app's name.
        AppDriver.tapInDialog(folder.getString(R.string.appName));
        assertTrue(AppDriver.awaitNext(folder, 5000) instanceof VLCPlayerActivity);
        assertTrue(events.toString(), AppDriver.waitFor(() -> events.contains(EventHandler.MediaPlayerPlaying), 5000));
        assertEquals(2000, Util.getLibVlcInstance(RuntimeEnvironment.getApplication()).getLength());
    }

    /** A 16x16 JPEG file's bytes, with a white dot, so that a thumbnail made from it has other bytes. */
    private static byte[] photo() throws Exception {
        // ImageIO writes the JPEG to a temporary file, and those exact bytes are what the test
        // later compares with the fetched content.
        File jpg = File.createTempFile("photo", ".jpg");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 5, 0xffffff);
        ImageIO.write(image, "jpg", jpg);
        return Files.readAllBytes(jpg.toPath());
    }

    /** Chooses the cast device "Living Room" behind the screen's cast button, taps the photo and returns what is cast. */
    private static MediaInfo castPhoto(Activity screen, String name) {
        // The cast button is looked for anywhere under the screen's decor view and clicked to open
        // the route dialog.
        AppDriver.find(screen.getWindow().getDecorView(), MediaRouteButton.class).performClick();
        AlertDialog routes = (AlertDialog) AppDriver.dialog();
        // The first route offered must be the device named in the cast devices property.
        assertEquals("Living Room", routes.getListView().getAdapter().getItem(0));
        shadowOf(routes).clickOnItem(0);
        // The 500 ms idle lets the route connection finish before the photo is tapped.
        AppDriver.idle(500);
        AppDriver.tapRow(screen, name);
        final Activity player = AppDriver.awaitNext(screen, 5000);
        // The cast manager is read from the player activity, and the loop waits up to 5 s for it
        // to have remote media information.
        assertTrue(AppDriver.waitFor(() -> QfileApplication.getCastManager(player).getRemoteMediaInformation() != null, 5000));
        return QfileApplication.getCastManager(player).getRemoteMediaInformation();
    }

    /** The cast device fetches {@code photo} at this device's network address (a machine without one has only its loopback). */
    private static void assertFetchedAtThisDevice(byte[] photo, MediaInfo cast) throws Exception {
        String address = NetworkCheck.getIPAddress(true);
        assertEquals(cast.getContentId(), address.isEmpty() ? "127.0.0.1" : address, Uri.parse(cast.getContentId()).getHost());
        // Fetching the content URL as the cast device would, and comparing it byte for byte, shows
        // the photo itself is served and not a re-encoded copy.
        try (InputStream in = new URL(cast.getContentId()).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void localPhotoIsCastAtThisDevicesAddress() throws Exception {
        // The device is named before the app starts, so its route is already there when the cast
        // button is opened.
        System.setProperty(MediaRouter.CAST_DEVICES_PROPERTY, "Living Room");
        byte[] photo = photo();
        Activity folder = localFolderWith("photo.jpg", photo);
        assertFetchedAtThisDevice(photo, castPhoto(folder, "photo.jpg"));
    }

    @Test
    public void nasPhotoCastOverSslGoesThroughTheProxy() throws Exception {
        System.setProperty(MediaRouter.CAST_DEVICES_PROPERTY, "Living Room");
        byte[] photo = photo();
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        Files.write(new File(root, "Public/photo.jpg").toPath(), photo);
        nas = AppDriver.startNas(root);
        // "Original" chosen as the browsing photo size in the settings: the file itself is cast, not its thumbnail
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0).edit().putInt("view_photo_rule", 1).commit();
        // Unlike the other logins here, this one passes true as the third argument to
        // addNasAndLogIn.
        Activity files = AppDriver.addNasAndLogIn("admin", "admin", true);
        AppDriver.tapRow((ListView) files.findViewById(R.id.MediaCenterListView), "Public");
        AppDriver.row((ListView) files.findViewById(R.id.MediaCenterListView), "photo.jpg");
        MediaInfo cast = castPhoto(files, "photo.jpg");
        // The "original-url=" marker shows the cast URL points at the app's proxy rather than at
        // the NAS directly; the full URL is the failure message.
        assertTrue(cast.getContentId(), cast.getContentId().contains("original-url="));
        // Even though the photo lives on the NAS, the cast device must fetch it from this device's
        // own address.
        assertFetchedAtThisDevice(photo, cast);
    }
}
