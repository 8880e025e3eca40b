/*
 * Two tests log in to a NAS stub through the app, open Public, tap clip.mp4 and pick a player in
 * the dialog. The first picks the app's own player; it records libvlc events on the main looper
 * and expects VLCPlayerActivity, a Playing event and a 2000 ms length. The second picks the native
 * player; it swaps the default uncaught exception handler for one that records crashes, expects
 * NativeVideoPlayerActivity with no crash within a second, and then restores the old handler.
 */
package com.zendavel.qfilehd.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.EventHandler;
import org.videolan.vlc.Util;

/** A video tapped in the file list plays in the VLC player from the NAS's get_viewer stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamingTest {

    /**
     * This field is set inside each test, so it is still null if the test fails before startNas,
     * which is why closeApp checks it.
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
    public void videoTappedInTheListStreamsIntoThePlayer() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        // At 125 000 bytes a second, 250 000 bytes give the 2000 ms asserted below.
        Files.write(new File(root, "Public/clip.mp4").toPath(), new byte[250000]);   // 2 s for the player stand-in
        nas = AppDriver.startNas(root);
        final ArrayList<Integer> events = new ArrayList<Integer>();
        // The handler is registered before the login, so every event from the player that opens
        // later is recorded.
        EventHandler.getInstance().addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData().getInt("event"));
            }
        });
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, "Public");
        // The 1500 ms idles let the folder's listing load before the file is tapped, and then let
        // the player dialog appear.
        AppDriver.idle(1500);
        AppDriver.tapRow(files, "clip.mp4");
        AppDriver.idle(1500);
        // the player choice: this app's own (VLC) player
        AppDriver.tapInDialog(files.getString(R.string.appName));
        assertTrue(AppDriver.awaitNext(files, 5000) instanceof VLCPlayerActivity);
        // The loop waits at most 100 × 50 ms for the Playing event.
        for (int i = 0; i < 100 && !events.contains(EventHandler.MediaPlayerPlaying); i++) {
            AppDriver.idle(50);
        }
        assertTrue(events.toString(), events.contains(EventHandler.MediaPlayerPlaying));
        assertEquals(2000, Util.getLibVlcInstance(RuntimeEnvironment.getApplication()).getLength());
    }

    @Test
    public void videoTappedInTheListOpensTheNativePlayer() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        Files.write(new File(root, "Public/clip.mp4").toPath(), new byte[250000]);
        nas = AppDriver.startNas(root);
        // a thread of the app that dies of an exception ends the app's process
        final ArrayList<Throwable> crashes = new ArrayList<Throwable>();
        // The old handler is kept so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // Recording exceptions instead of passing them on keeps a dying background thread from
        // going unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Activity files = AppDriver.addNasAndLogIn("admin", "admin");
            AppDriver.tapRow(files, "Public");
            AppDriver.idle(1500);
            AppDriver.tapRow(files, "clip.mp4");
            AppDriver.idle(1500);
            AppDriver.tapInDialog(files.getString(R.string.android_system_native_player));
            assertTrue(AppDriver.awaitNext(files, 5000) instanceof NativeVideoPlayerActivity);
            // One second gives the native player time to start and any of the app's threads time
            // to fail.
            AppDriver.idle(1000);
            // The failure message lists the recorded crashes.
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }
}
