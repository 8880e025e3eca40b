/*
 * Sends one photo from the NAS file list to each of the NAS's two renderers and checks their state
 * through nas.media. The NAS replacement starts on a temporary folder whose Public share holds an
 * 8 by 8 JPEG. AppDriver logs in and opens Public. Each file detail command broadcast opens the
 * device list as the file list's next activity, and play presses the first row's play button.
 * closeApp stops the NAS only when it was started, since a failure before startNas leaves the
 * field null.
 */
package com.zendavel.qfilehd.activity.multimediadevicelist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.BaseFileListFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A photo of the file list sent to the NAS's DLNA renderer and to its AirPlay renderer plays there. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void photoSentToEachRendererPlaysThere() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/photo.jpg"));
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, "Public");
        AppDriver.idle(1500);

        // the file details' "DLNA" command (its drawer button sends this), then play on the renderer listed
        BaseFileListFragment.sendFileDetailCommandBroadcast(files, false, 0, BaseFileListFragment.FILE_DETAIL_CMD_FROM_NAS_TO_DLNA);
        Activity devices = AppDriver.awaitNext(files, 3000);
        play(devices, R.id.listView_DLNADevices);
        assertEquals("PLAYING", nas.media.dlna.state);
        // items holds the renderer's play list, and the entry at current must be the photo.
        assertEquals("photo.jpg", nas.media.dlna.items.get(nas.media.dlna.current).get("name"));

        // and its "AirPlay" command
        devices.finish();
        BaseFileListFragment.sendFileDetailCommandBroadcast(files, false, 0, BaseFileListFragment.FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY);
        devices = AppDriver.awaitNext(files, 3000);
        play(devices, R.id.listView_AirplayDevices);
        assertEquals("PLAYING", nas.media.airplay.state);
        assertEquals("photo.jpg", nas.media.airplay.items.get(nas.media.airplay.current).get("name"));
    }

    private static void play(Activity devices, int listId) {
        // Waits 3 s for the renderers to be listed, then presses play on the first visible row and
        // waits 3 s more for playback to start.
        AppDriver.idle(3000);
        ViewGroup row = (ViewGroup) ((ListView) devices.findViewById(listId)).getChildAt(0);
        row.findViewById(R.id.imageButton_Airplay_Play).performClick();
        AppDriver.idle(3000);
    }
}
