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

    @After
    public void closeApp() {
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        router.selectRoute(router.getDefaultRoute());
        AppDriver.idle(100);
        System.clearProperty(MediaRouter.CAST_DEVICES_PROPERTY);
        AppDriver.close();
    }

    /** The server list's local folder, listing {@code name} once it is written there by {@code content}. */
    private static Activity localFolderWith(String name, byte[] content) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("second_launch", 1).commit();
        Activity servers = AppDriver.launch();
        File local = new File(SystemConfig.getDownloadPath(servers));
        local.mkdirs();
        Files.write(new File(local, name).toPath(), content);
        final Activity folder = AppDriver.tap(servers, R.id.localfolder);
        assertTrue(AppDriver.waitFor(() -> AppDriver.describe(folder).contains(name), 10000));
        return folder;
    }

    @Test
    public void localVideoPlaysInTheAppsOwnPlayer() throws Exception {
        final ArrayList<Integer> events = new ArrayList<Integer>();
        EventHandler.getInstance().addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData().getInt("event"));
            }
        });
        Activity folder = localFolderWith("clip.mp4", new byte[250000]);   // 2 s for the player stand-in
        AppDriver.tapRow(folder, "clip.mp4");
        AppDriver.tapInDialog(folder.getString(R.string.appName));
        assertTrue(AppDriver.awaitNext(folder, 5000) instanceof VLCPlayerActivity);
        assertTrue(events.toString(), AppDriver.waitFor(() -> events.contains(EventHandler.MediaPlayerPlaying), 5000));
        assertEquals(2000, Util.getLibVlcInstance(RuntimeEnvironment.getApplication()).getLength());
    }

    @Test
    public void localPhotoIsCastAtThisDevicesAddress() throws Exception {
        System.setProperty(MediaRouter.CAST_DEVICES_PROPERTY, "Living Room");
        File jpg = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        byte[] photo = Files.readAllBytes(jpg.toPath());
        Activity folder = localFolderWith("photo.jpg", photo);
        AppDriver.find(folder.getWindow().getDecorView(), MediaRouteButton.class).performClick();
        AlertDialog routes = (AlertDialog) AppDriver.dialog();
        assertEquals("Living Room", routes.getListView().getAdapter().getItem(0));
        shadowOf(routes).clickOnItem(0);
        AppDriver.idle(500);
        AppDriver.tapRow(folder, "photo.jpg");
        final Activity player = AppDriver.awaitNext(folder, 5000);
        assertTrue(AppDriver.waitFor(() -> QfileApplication.getCastManager(player).getRemoteMediaInformation() != null, 5000));
        MediaInfo cast = QfileApplication.getCastManager(player).getRemoteMediaInformation();
        // this device's network address (a machine without one has only its loopback)
        String address = NetworkCheck.getIPAddress(true);
        assertEquals(cast.getContentId(), address.isEmpty() ? "127.0.0.1" : address, Uri.parse(cast.getContentId()).getHost());
        try (InputStream in = new URL(cast.getContentId()).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }
}
