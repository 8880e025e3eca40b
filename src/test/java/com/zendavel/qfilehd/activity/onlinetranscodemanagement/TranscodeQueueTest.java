/*
 * Queues a small video for 360p transcoding through the file list's detail command and the
 * transcode settings screen. It then builds the transcode management activity directly for that
 * file and checks that the queued task is listed with its user and resolution. The management
 * screen gets the session the settings activity was started with, and a file item taken from the
 * app's shared file list.
 */
package com.zendavel.qfilehd.activity.onlinetranscodemanagement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.BaseFileListFragment;
import com.zendavel.qfilehd.activity.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;

import java.io.File;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A video queued for transcoding from the file list is listed by the transcode management screen. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeQueueTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void queuedVideoIsListedByTheManagementScreen() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        // 50000 zero bytes under an MP4 name.
        Files.write(new File(root, "Public/clip.mp4").toPath(), new byte[50000]);
        nas = AppDriver.startNas(root);
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, "Public");
        AppDriver.idle(1500);

        // the file details' "add to transcode queue" command (its drawer button sends this): 360p, confirm
        BaseFileListFragment.sendFileDetailCommandBroadcast(files, false, 0, BaseFileListFragment.FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE);
        Activity settings = AppDriver.awaitNext(files, 3000);
        assertTrue(settings instanceof VideoTranscodeSettingsActivity);
        // Ticks 360p, the resolution the management screen is later expected to show.
        settings.findViewById(R.id.checkBox360p).performClick();
        settings.findViewById(R.id.ConfirmButton).performClick();
        // Gives the queue request time to reach the stub NAS before the management screen reads
        // its list.
        AppDriver.idle(2000);

        // the management screen that the "resources full" choice opens for this file
        Session session = settings.getIntent().getParcelableExtra("session");
        // Public holds only clip.mp4, so the first entry of the shared list is that file; the
        // share's path is set on it before it goes into the intent.
        FileItem clip = CommonResource.getFileList().get(0);
        clip.setFolderPath("/Public");
        Intent intent = OnlineTranscodeManagementActivity.createIntent(files, session, clip, new VideoInfo(360, true));
        // setup takes the activity through create, start and resume without the dialog that would
        // otherwise open it.
        Activity management = Robolectric.buildActivity(OnlineTranscodeManagementActivity.class, intent).setup().get();
        AppDriver.idle(2000);
        // the queued task: its user and the resolution chosen
        assertNotNull(AppDriver.findText(management.getWindow().getDecorView(), "admin"));
        assertNotNull(AppDriver.findText(management.getWindow().getDecorView(), "360p"));
    }
}
