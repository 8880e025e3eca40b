/*
 * Runs the file list's jobs through the app's UI against a NasServer serving a temp folder, and
 * checks the results on disk. The jobs are folder creation, rename, copy, move, delete, compress
 * and extract, download (including a download that comes up short), and a login with a changed,
 * wrong password. startNas builds Public with a.txt, b.txt and an empty dest folder before each
 * test. openPublic logs in and sets the files and list fields, which the helpers pickFolder,
 * listed and succeeded rely on, so tests call it before them. Steps that go through the server are
 * polled with timeouts instead of being checked at once.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The file list's jobs on the NAS replacement, as a user runs them from the file list of a NAS added in
 * EditServer: file commands, compress and extract, download, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class NasFileJobsTest {

    /**
     * Started over a new temp root before each test and stopped after the app closes.
     */
    private NasServer nas;
    /**
     * The Public folder on disk, checked directly to see what the app did on the server.
     */
    private File share;
    /**
     * The file list activity and its list view, set only by openPublic.
     */
    private Activity files;
    private ListView list;

    @Before
    public void startNas() throws IOException {
        File root = Files.createTempDirectory("nas").toFile();
        share = new File(root, "Public");
        // dest is the target folder for the copy and the move.
        new File(share, "dest").mkdirs();
        // The contents differ, so the extract test can tell a.txt by its bytes.
        Files.write(new File(share, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(share, "b.txt").toPath(), "beta".getBytes());
        nas = AppDriver.startNas(root);
    }

    @After
    public void closeApp() {
        AppDriver.close();
        nas.stop();
    }

    /** Logs in as the user does and opens the share Public. */
    private void openPublic() {
        files = AppDriver.addNasAndLogIn("admin", "admin");
        list = (ListView) files.findViewById(R.id.MediaCenterListView);
        AppDriver.tapRow(list, "Public");
        // Looking up a.txt ties the rest of the test to Public's listing being shown.
        AppDriver.row(list, "a.txt");
    }

    @Test
    public void createsRenamesCopiesMovesAndDeletes() {
        openPublic();
        shadowOf(files).clickMenuItem(R.id.action_add_folder);
        // The add-folder dialog gets the name "made", and the positive button confirms it.
        AppDriver.answer("made", BUTTON_POSITIVE);
        AppDriver.row(list, "made");
        assertTrue(new File(share, "made").isDirectory());

        // Renames b.txt to c.txt; c.txt is the file the move step takes later.
        AppDriver.fileCommand(files, "b.txt", R.id.file_renameButton);
        AppDriver.answer("c.txt", BUTTON_POSITIVE);
        AppDriver.row(list, "c.txt");
        assertFalse(new File(share, "b.txt").exists());

        // Copy then move into dest: copy must leave a.txt in place, and move must remove c.txt
        // from Public.
        AppDriver.fileCommand(files, "a.txt", R.id.file_copyButton);
        pickFolder("Public", "dest");
        assertTrue(AppDriver.waitFor(() -> new File(share, "dest/a.txt").exists(), 5000));
        assertTrue(new File(share, "a.txt").exists());

        AppDriver.fileCommand(files, "c.txt", R.id.file_moveButton);
        pickFolder("Public", "dest");
        assertTrue(AppDriver.waitFor(() -> !new File(share, "c.txt").exists(), 5000));
        assertTrue(new File(share, "dest/c.txt").exists());

        // The delete is confirmed with no text, and the removal is polled because it runs on the
        // server asynchronously.
        AppDriver.fileCommand(files, "a.txt", R.id.file_deleteButton);
        AppDriver.answer(null, BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> !new File(share, "a.txt").exists(), 5000));
    }

    /** In the folder selector that the command opened: enters the folders of the path, ticks the last, confirms. */
    private void pickFolder(String... path) {
        // The selector is the activity the file command started.
        Activity selector = AppDriver.follow(files);
        // Every path element but the last is opened by tapping its row, with 500 ms for its
        // listing; for ("Public", "dest") it opens Public, then ticks dest.
        for (int i = 0; i < path.length - 1; i++) {
            AppDriver.row((ListView) selector.findViewById(R.id.UploadFolderListView), path[i]).performClick();
            AppDriver.idle(500);
        }
        // The last folder is ticked with its checkbox rather than opened, and that choice is
        // confirmed.
        AppDriver.row((ListView) selector.findViewById(R.id.UploadFolderListView), path[path.length - 1])
                .findViewById(R.id.multiSelect_cb).performClick();
        selector.findViewById(R.id.UploadPathConfirmButton).performClick();
        AppDriver.idle(500);
    }

    @Test
    public void compressesTwoFilesAndExtractsTheArchive() throws IOException {
        openPublic();
        // The long press starts selection with a.txt, and the tap adds b.txt, so the compress acts
        // on both.
        AppDriver.holdRow(files, "a.txt");
        AppDriver.tapRow(list, "b.txt");
        files.findViewById(R.id.imageView_Compress).performClick();
        AppDriver.idle(300);
        Activity zip = AppDriver.follow(files);
        // Only "both" is typed, yet both.zip is awaited: the archive gets the .zip suffix from the
        // app.
        AppDriver.type(zip, R.id.CompressFilenameEditText, "both");
        zip.findViewById(R.id.ConfirmButton).performClick();
        assertTrue(AppDriver.waitFor(() -> new File(share, "both.zip").exists(), 10000));
        // Leaves the screen that the compress screen opened, so later steps work from the file
        // list again.
        AppDriver.follow(zip);

        // The originals are deleted on disk, so their return can come only from the extract; the
        // refresh makes the list match the server.
        new File(share, "a.txt").delete();
        new File(share, "b.txt").delete();
        shadowOf(files).clickMenuItem(R.id.action_refresh);
        AppDriver.fileCommand(files, "both.zip", R.id.file_unzipButton);
        Activity unzip = AppDriver.follow(files);
        unzip.findViewById(R.id.ConfirmButton).performClick();
        // b.txt reappearing marks the extract done; the bytes of a.txt are checked last.
        assertTrue(AppDriver.waitFor(() -> new File(share, "b.txt").exists(), 10000));
        // the background task list, polling the NAS, shows both tasks done
        ListView tasks = AppDriver.find(AppDriver.follow(unzip).getWindow().getDecorView(), ListView.class);
        // Both tasks must show Succeeded within 5 s; the titles name the item counts, two files
        // compressed and one archive extracted.
        assertTrue(AppDriver.waitFor(() -> succeeded(tasks, "Compress 2 item(s)") && succeeded(tasks, "Extract 1 item(s)"), 5000));
        // The extracted a.txt must hold its original contents.
        assertEquals("alpha", new String(Files.readAllBytes(new File(share, "a.txt").toPath())));
    }

    /** Whether the task list has a row {@code task} that shows Succeeded (the list keeps earlier tests' tasks). */
    private static boolean succeeded(ListView tasks, String task) {
        // Builds each row with a null convertView and looks in it for both the task title and the
        // word Succeeded.
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            View row = tasks.getAdapter().getView(i, null, tasks);
            if (AppDriver.findText(row, task) != null && AppDriver.findText(row, "Succeeded") != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsAFileWithTheSameBytes() throws IOException {
        // 300000 bytes from a fixed seed, so every run downloads the same data.
        byte[] bytes = new byte[300000];
        new Random(12).nextBytes(bytes);
        Files.write(new File(share, "notes.txt").toPath(), bytes);
        openPublic();
        // The app's download folder for this context, where the downloaded copy is searched for.
        File downloads = new File(SystemConfig.getDownloadPath(files));
        // the device's free space, which Robolectric's disk reports as none
        ShadowStatFs.registerStats(downloads, 100000, 100000, 100000);
        AppDriver.fileCommand(files, "notes.txt", R.id.file_downloadButton);
        // A one-slot array lets the lambda below keep the file it found.
        File[] got = new File[1];
        // Requires the full length as well as the name, since the file can exist while it is still
        // being written.
        assertTrue(AppDriver.waitFor(() -> (got[0] = find(downloads, "notes.txt")) != null && got[0].length() == bytes.length, 20000));
        assertArrayEquals(bytes, Files.readAllBytes(got[0].toPath()));

        // listed again, then shortened on the NAS: the download comes up short, and the copy already here stays
        Object listed = listed("notes.txt");
        shadowOf(files).clickMenuItem(R.id.action_refresh);
        // Reference comparison: the refresh is done once notes.txt is listed by a new FileItem.
        assertTrue(AppDriver.waitFor(() -> listed("notes.txt") != null && listed("notes.txt") != listed, 10000));
        // The file is shortened on the server after the listing, so the app expects 300000 bytes
        // but gets "short".
        Files.write(new File(share, "notes.txt").toPath(), "short".getBytes());
        AppDriver.fileCommand(files, "notes.txt", R.id.file_downloadButton);
        Activity center = AppDriver.follow(files);
        String failed = files.getString(R.string.str_download_failed_waiting_for_retry);
        // The download center must show the failed-waiting-for-retry text within 20 s.
        assertTrue(AppDriver.waitFor(() -> AppDriver.describe(center).contains(failed), 20000));
        // The earlier full download must still hold the same 300000 bytes.
        assertArrayEquals(bytes, Files.readAllBytes(got[0].toPath()));
    }

    /** The file list's item {@code name}, or null. */
    private Object listed(String name) {
        // Skips items that are not FileItem; returns the first item with an equal name, or null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).getName())) {
                return item;
            }
        }
        return null;
    }

    private static File find(File dir, String name) {
        File[] in = dir.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            // Searches depth first through subfolders and returns the first file with that name,
            // because the download may land in a subfolder of the download path.
            File found = in[i].isDirectory() ? find(in[i], name) : in[i].getName().equals(name) ? in[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The app tells a wrong password only for a NAS whose MAC an earlier login stored; else it reports a failed connection. */
    @Test
    public void wrongPasswordForAKnownNasGivesTheWrongPasswordMessage() {
        // The first login stores the server with its correct password.
        AppDriver.addNasAndLogIn("admin", "admin");
        Activity login = AppDriver.launch();
        AppDriver.row((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2")
                .findViewById(R.id.button_ServerMoreEdit).performClick();
        AppDriver.idle(300);
        Activity edit = AppDriver.follow(login);
        // Saves the password "wrong" for that server.
        AppDriver.type(edit, R.id.user_password_edit, "wrong");
        edit.findViewById(R.id.doneButton).performClick();
        AppDriver.idle(500);

        Activity again = AppDriver.launch();
        AppDriver.tapRow((ListView) again.findViewById(R.id.realServerListView), "127.0.0.2");
        // The expected text sits between "] " and a line break, so the message must appear as a
        // whole line of the dialog.
        String message = "] " + again.getString(R.string.incorrect_username_or_password) + "\n";
        // The dialog can still be null, so that is checked before its text is read.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.describe(AppDriver.dialog()).contains(message), 10000));
    }
}
