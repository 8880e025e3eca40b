/*
 * Runs the app under Robolectric against a NAS replacement whose Public share lives in a fresh
 * temporary folder, on a loopback address of its own. Each test logs in or launches through
 * AppDriver, writes local files of known sizes and reads the lists back through rows, so that a
 * whole listing is compared as one string. Uploads are checked on the NAS folder itself, and a
 * failed upload through the transfer summary text.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The file list's upload menu lists a local folder's files (the download folder or the SD card), and the checked
 * ones are uploaded to the open NAS folder (one that the NAS does not store is shown as failed in the transfer status);
 * the download folder opened from the file list or the server list lists its files.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesActivityTest {

    private NasServer nas;
    /**
     * Root of the NAS files; tests read uploaded files and delete folders here directly.
     */
    private File root;

    @Before
    public void startNas() throws Exception {
        root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        // An address of its own, so that no other NAS replacement on this machine answers the LAN search.
        settings.host = "127.0.0.4";
        nas = AppDriver.startNas(settings);
    }

    @After
    public void closeApp() {
        AppDriver.close();
        nas.stop();
    }

    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Zero bytes of the given size, so the listed size is known: 2048 bytes shows as 2 KB.
            out.write(new byte[size]);
        }
    }

    private static void open(ListView list, String name) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileItem) adapter.getItem(i)).getName())) {
                // getChildAt counts only rows on screen, hence the offset by the first visible
                // position; the idle lets the opened folder load.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                AppDriver.idle(1500);
                return;
            }
        }
        // Reached only when no row has the name.
        throw new AssertionError("no " + name + " in the list");
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh row view from the adapter, so rows off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // Each line is the name, a space and the info text; a folder's info is empty, which
            // leaves Trips followed by a single space.
            sb.append(((TextView) row.findViewById(R.id.text)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.info)).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void checkedFilesOfTheDownloadFolderAreUploadedToTheOpenFolder() throws Exception {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        open((ListView) files.findViewById(R.id.MediaCenterListView), "Public");
        File local = new File(SystemConfig.getDownloadPath(files));
        new File(local, "Trips").mkdirs();
        write(new File(local, "a.txt"), 5);
        write(new File(local, "b.txt"), 2048);
        write(new File(local, "c.txt"), 7);

        files.findViewById(R.id.uploadButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the upload chooser is the download folder; item 4, used below, is the SD card.
        shadowOf(chooser).clickOnItem(3);
        Activity upload = AppDriver.follow(files);
        assertEquals(UploadFilesActivity.class, upload.getClass());
        final ListView list = (ListView) upload.findViewById(R.id.MediaCenterListView);
        // The folder comes before the files, and the sizes are 5 B, 2 KB for 2048 bytes, and 7 B.
        waitFor(() -> rows(list).equals("Trips \na.txt 5 B\nb.txt 2 KB\nc.txt 7 B\n"));

        shadowOf(upload).clickMenuItem(R.id.action_edit);
        AppDriver.idle(200);
        // Rows 1 and 3 are a.txt and c.txt, since row 0 is Trips; b.txt stays unchecked.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3);
        AppDriver.idle(300);
        AppDriver.tapAction(upload, R.id.action_upload);
        // The result is not asserted here; the length checks below fail if the upload did not
        // finish within 15 s.
        AppDriver.waitFor(() -> new File(root, "Public/a.txt").isFile() && new File(root, "Public/c.txt").length() == 7, 15000);
        assertEquals(5, new File(root, "Public/a.txt").length());
        assertEquals(7, new File(root, "Public/c.txt").length());
        assertFalse(new File(root, "Public/b.txt").exists());

        // From the SD card (mode 1): the storage roots, then a root's folders and files.
        File card = android.os.Environment.getExternalStorageDirectory();
        write(new File(card, "card.txt"), 9);
        files.findViewById(R.id.uploadButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Activity fromCard = AppDriver.follow(files);
        final ListView cardList = (ListView) fromCard.findViewById(R.id.MediaCenterListView);
        waitFor(() -> rows(cardList).startsWith(card.getName()));
        // Row 0 is the storage root checked just above; opening it lists card.txt.
        cardList.performItemClick(null, 0, 0);
        waitFor(() -> rows(cardList).contains("card.txt 9 B"));

        // The file list's download folder button opens the local folder.
        files.findViewById(R.id.DownloadfolderButton).performClick();
        Activity folder = AppDriver.follow(files);
        assertEquals(org.talraren.filemanager.FileManagerActivity.class, folder.getClass());
        final ListView folderList = (ListView) folder.findViewById(R.id.listView_FileManager);
        // The same listing as the upload screen, now shown by the file manager screen.
        waitFor(() -> rows(folderList).equals("Trips \na.txt 5 B\nb.txt 2 KB\nc.txt 7 B\n"));
    }

    @Test
    public void fileThatTheNasDoesNotStoreIsNotShownAsUploaded() throws Exception {
        new File(root, "Public/Trips/2024").mkdirs();
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        ListView folder = (ListView) files.findViewById(R.id.MediaCenterListView);
        open(folder, "Public");
        open(folder, "Trips");
        open(folder, "2024");
        File local = new File(SystemConfig.getDownloadPath(files));
        // The download folder may not exist yet when nothing was written to it before.
        local.mkdirs();
        write(new File(local, "a.txt"), 5);
        // the open folder is removed on the NAS, so the NAS answers the upload with an error status
        Files.walk(new File(root, "Public/Trips").toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());

        // With the NAS folder gone, the upload request gets an error status.
        files.findViewById(R.id.uploadButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Activity upload = AppDriver.follow(files);
        final ListView list = (ListView) upload.findViewById(R.id.MediaCenterListView);
        // a.txt is the only row, so row 0 below is that file.
        waitFor(() -> rows(list).equals("a.txt 5 B\n"));
        shadowOf(upload).clickMenuItem(R.id.action_edit);
        AppDriver.idle(200);
        list.performItemClick(null, 0, 0);
        AppDriver.idle(300);
        AppDriver.tapAction(upload, R.id.action_upload);

        // Waits for the upload to end and returns the summary text shown for it.
        String shown = AppDriver.uploadEnded(files, R.id.include_summary_info_upload);
        assertTrue(shown, shown.contains(files.getString(R.string.str_upload_failed_waiting_for_retry)));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // A 10 s limit; a condition still false by then fails the test.
        assertTrue(AppDriver.waitFor(condition, 10000));
    }

    @Test
    public void serverListLocalFolderListsTheDownloadedFiles() throws Exception {
        // Sets the second_launch preference before the app starts, and the launched screen is
        // expected to offer the local folder button.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("second_launch", 1).commit();
        Activity servers = AppDriver.launch();
        File local = new File(SystemConfig.getDownloadPath(servers));
        local.mkdirs();
        write(new File(local, "movie.mp4"), 4096);
        servers.findViewById(R.id.localfolder).performClick();
        final Activity folder = AppDriver.follow(servers);
        assertEquals(DownloadFolderActivity.class, folder.getClass());
        // The file is written before the folder opens, so it must be listed.
        waitFor(() -> AppDriver.describe(folder).contains("movie.mp4"));
    }
}
