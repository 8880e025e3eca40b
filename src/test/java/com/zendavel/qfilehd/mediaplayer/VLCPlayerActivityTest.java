/*
 * Starts a NAS stub holding a 375 000-byte movie and logs in over plain HTTP to authLogin.cgi. It
 * takes the session id out of the XML reply with a regex and builds a get_viewer URL from it.
 * VLCPlayerActivity is started on that URL with ACTION_VIEW, while a main-looper handler records
 * libvlc events. Once Playing arrives, the player's length must be 3000 ms with no end reached
 * yet; moving the main looper's clock 3100 ms on must then bring EndReached after Playing.
 */
package com.zendavel.qfilehd.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.common.util.PasswordEncode;

import nasstub.NasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.EventHandler;
import org.videolan.vlc.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A video streamed from the NAS plays in the VLC player to its end: playing first, then end
 * reached once the length that the player read from the stream has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class VLCPlayerActivityTest {

    @Test
    public void videoFromTheNasPlaysToItsEnd() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        FileOutputStream video = new FileOutputStream(new File(root, "Public/movie.mp4"));
        // 375 000 / 125 000 = 3 s, which is the 3000 ms length asserted below.
        video.write(new byte[375000]);   // 3 s for the player stand-in (125 000 bytes a second)
        // The stream is closed before the stub starts, so the whole file is there to serve.
        video.close();
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        settings.port = 0;
        // The stub writes the port it picked back into settings.port, and the URL below is built
        // from it.
        NasServer nas = NasServer.start(settings);
        try {
            String base = "http://127.0.0.2:" + settings.port;
            // The password is sent as its ezEncode form in the pwd parameter.
            InputStream login = new URL(base + "/cgi-bin/authLogin.cgi?user=admin&pwd=" + PasswordEncode.ezEncode("admin")).openStream();
            // The group captures everything between the authSid tags; group(1) is read only after
            // find() has passed.
            Matcher sid = Pattern.compile("<authSid>([^<]*)</authSid>").matcher(new String(login.readAllBytes(), "UTF-8"));
            login.close();
            assertTrue(sid.find());
            String url = base + "/cgi-bin/filemanager/utilRequest.cgi?func=get_viewer&sid=" + sid.group(1) + "&source_path=/Public&source_file=movie.mp4";

            final ArrayList<Integer> events = new ArrayList<Integer>();
            // The handler is registered before the activity is built, so the Playing event can't
            // be missed.
            EventHandler.getInstance().addHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    events.add(msg.getData().getInt("event"));
                }
            });
            // The activity gets the stream URL as the data of an ACTION_VIEW intent whose class is
            // set explicitly.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClass(RuntimeEnvironment.getApplication(), VLCPlayerActivity.class);
            Robolectric.buildActivity(VLCPlayerActivity.class, intent).setup();
            // The loop waits at most 100 × 50 ms = 5 s for Playing, and idles the main looper each
            // time so posted events get recorded.
            for (int i = 0; i < 100 && !events.contains(EventHandler.MediaPlayerPlaying); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(events.toString(), events.contains(EventHandler.MediaPlayerPlaying));
            assertEquals(3000, Util.getLibVlcInstance(RuntimeEnvironment.getApplication()).getLength());
            assertTrue(events.toString(), !events.contains(EventHandler.MediaPlayerEndReached));

            // idleFor moves the looper clock 3100 ms forward, 100 ms past the 3000 ms length, so
            // the end is reached without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            // indexOf returns -1 when EndReached is missing, and then 0 < -1 is false, so this
            // single check also fails if the end never came.
            assertTrue(events.toString(), events.indexOf(EventHandler.MediaPlayerPlaying) < events.indexOf(EventHandler.MediaPlayerEndReached));
        } finally {
            nas.stop();
        }
    }
}
