/*
 * Drives the app against a stub NAS that allows one real-time transcode, and checks that asking
 * for a second real-time video opens the management screen from which the first can be stopped.
 * The test builds two minimal MP4 files and starts the stub. It records every player event from
 * the EventHandler on the main looper, then walks the file list, warning dialogs and player
 * through the AppDriver helpers. askRealTime and awaitDialog serve both videos, and awaitPlaying
 * reads the shared events list, which is cleared just before each player is chosen so that only
 * that player's events count.
 */
package com.zendavel.qfilehd.activity.onlinetranscodemanagement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.EventHandler;

/**
 * On a NAS with a hardware transcoder and room for one real-time transcode, a second video asked for in real time
 * while the first one streams brings the "resources full" choice, whose transcode management stops the first.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesFullTest {

    private NasServer nas;
    /**
     * Appended to by the handler registered in the test and read by awaitPlaying; messages reach
     * it through the main looper, so it is only written on that thread.
     */
    private final ArrayList<Integer> events = new ArrayList<Integer>();

    @After
    public void closeApp() {
        AppDriver.close();
        // Null when the test failed before the stub started.
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void secondRealTimeVideoOpensTheManagementThatStopsTheFirst() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        mp4(new File(root, "Public/first.mp4"), 15000000);   // 120 s of real-time transcoding on the NAS
        mp4(new File(root, "Public/second.mp4"), 250000);
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        // Hardware transcoding on and at most one concurrent real-time transcode, so the first
        // video's stream takes the only slot.
        settings.hwts = true;
        settings.rttMax = 1;
        nas = AppDriver.startNas(settings);
        EventHandler.getInstance().addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData().getInt("event"));
            }
        });
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, "Public");
        AppDriver.idle(1500);

        // the first video at 360p in real time: the warning, then this app's player
        askRealTime(files, "first.mp4");
        awaitDialog(files.getString(R.string.please_select_the_video_player));
        // Cleared just before the player is chosen so that an older Playing event cannot satisfy
        // awaitPlaying.
        events.clear();
        AppDriver.tapInDialog(files.getString(R.string.appName));
        Activity player = AppDriver.awaitNext(files, 5000);
        assertTrue(player instanceof VLCPlayerActivity);
        awaitPlaying();
        // Leaving the player keeps the first transcode listed on the NAS, so the second request
        // finds the slot taken.
        player.finish();
        AppDriver.back();

        // the second one while the NAS still transcodes the first
        askRealTime(files, "second.mp4");
        awaitDialog(files.getString(R.string.str_online_transcode_resource_full_choose_action_title));
        AppDriver.tapInDialog(files.getString(R.string.str_online_transcode_management));
        Activity management = AppDriver.awaitNext(files, 5000);
        assertTrue(management instanceof OnlineTranscodeManagementActivity);
        // The list loads asynchronously; its 360p row is the first video's transcode, and admin is
        // the user who started it.
        assertTrue(AppDriver.waitFor(() -> AppDriver.findText(management.getWindow().getDecorView(), "360p") != null, 5000));
        assertNotNull(AppDriver.findText(management.getWindow().getDecorView(), "admin"));

        // stopping it there ends it on the NAS, whose list no longer has it; then the second video plays
        AppDriver.row(management, "360p").findViewById(R.id.button_Remove).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.findText(management.getWindow().getDecorView(), "360p") == null, 5000));
        // Play asks again which player to use; the short idle lets that dialog appear before it is
        // answered.
        management.findViewById(R.id.PlayButton).performClick();
        AppDriver.idle(300);
        events.clear();
        AppDriver.tapInDialog(files.getString(R.string.appName));
        assertTrue(AppDriver.awaitNext(management, 5000) instanceof VLCPlayerActivity);
        awaitPlaying();
    }

    /** Taps the video, picks 360P in real time and confirms the warning about the NAS's resources. */
    private void askRealTime(Activity files, String name) {
        AppDriver.tapRow(files, name);
        String realTime360 = "360P (" + files.getString(R.string.on_the_fly_transcoding) + ")";
        awaitDialog(realTime360);
        AppDriver.tapInDialog(realTime360);
        awaitDialog(files.getString(R.string.on_the_fly_transcoding_will_use_additional_system_resources));
        AppDriver.answer(null, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The text doubles as the assertion message, so a timeout names the dialog that never showed.
     */
    private static void awaitDialog(String text) {
        assertTrue(text, AppDriver.waitFor(() -> AppDriver.dialog() != null
                && AppDriver.findText(AppDriver.dialog().getWindow().getDecorView(), text) != null, 5000));
    }

    private void awaitPlaying() {
        assertTrue(AppDriver.waitFor(() -> events.contains(EventHandler.MediaPlayerPlaying), 5000));
    }

    /** An MP4 of {@code length} bytes with one 640x360 video track: ftyp, moov/trak/tkhd, then mdat. */
    private static void mp4(File file, int length) throws Exception {
        // 132 bytes: ftyp 16, moov 108 (an 8-byte header plus trak 100, itself 8 plus tkhd 92),
        // then the 8-byte mdat header, so mdat starts at offset 124.
        ByteBuffer b = ByteBuffer.allocate(132);
        b.putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        b.putInt(108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(100).put("trak".getBytes(StandardCharsets.US_ASCII));
        // tkhd's 8-byte header, 76 zeroed bytes, then width and height as 16.16 fixed-point
        // values, 640 and 360 shifted left by 16.
        b.putInt(92).put("tkhd".getBytes(StandardCharsets.US_ASCII)).put(new byte[76]).putInt(640 << 16).putInt(360 << 16);
        // mdat's size covers everything from offset 124 to the end: for 250000 bytes it is 249876.
        // length must be at least 132, or setLength cuts the header off and this size goes
        // negative.
        b.putInt(length - 124).put("mdat".getBytes(StandardCharsets.US_ASCII));
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(b.array());
            // Extends the file past the 132 written bytes to the full length without writing the
            // body.
            out.setLength(length);
        }
    }
}
