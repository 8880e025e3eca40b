/*
 * Checks the file list of a logged-in NAS through the UI. Browsing shows each row's name, size,
 * date and type icon, the same in list and grid views, and into a subfolder. The drawer's transfer
 * status opens the summary and the download center, and its logout returns to the server list.
 * startNas writes zero-filled files of chosen sizes under Public/docs, all with one modified time,
 * so every row's date text is the same. open and rows work on any AbsListView, which lets the same
 * checks run on the list and the grid.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.common.component.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file list of a NAS that the user has logged in to: browsing, the drawer's transfer status and its logout. */
@RunWith(RobolectricTestRunner.class)
public class NasFileListHDTest {

    private NasServer nas;
    /**
     * One timestamp set on every file by write, so the expected rows can repeat a single date
     * text.
     */
    private long modified;
    private File docs;

    @Before
    public void startNas() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        docs = new File(root, "Public/docs");
        new File(docs, "sub").mkdirs();
        modified = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2024/03/05 12:20:30").getTime();
        // The sizes show unit formatting: 2048 bytes lists as "2 KB" and 100 as "100 B".
        write(new File(docs, "photo.jpg"), 2048);
        write(new File(docs, "song.mp3"), 4096);
        write(new File(docs, "clip.mp4"), 8192);
        write(new File(docs, "notes.txt"), 100);
        write(new File(docs, "pack.zip"), 300);
        write(new File(docs, "sub/inner.txt"), 10);
        nas = AppDriver.startNas(root);
    }

    @After
    public void closeApp() {
        AppDriver.close();
        nas.stop();
    }

    private void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Set after the stream is closed, since writing the bytes changes the modified time.
        file.setLastModified(modified);
    }

    /**
     * Finds the item by name and clicks it at its visible-child index, idles 1.5 s for the next
     * listing, and throws AssertionError if the name is missing.
     */
    private static void open(AbsListView list, String name) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileItem) adapter.getItem(i)).getName())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                AppDriver.idle(1500);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the list");
    }

    /** Each row the list shows: name, size, date and the name of its type icon, one line a row. */
    private static String rows(AbsListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.listImage);
            sb.append(((TextView) row.findViewById(R.id.ItemTitle)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.ItemSize)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.ItemText)).getText().toString().trim()).append(' ')
                    .append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
                            shadowOf(icon.getDrawable()).getCreatedFromResId())).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void browsingListsTheFilesOfAFolderInTheListAndTheGrid() throws Exception {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        ListView list = (ListView) files.findViewById(R.id.MediaCenterListView);
        open(list, "Public");
        open(list, "docs");
        // The folder comes first, then the files by name; the folder row has empty size and date
        // texts, hence "sub" followed by three spaces.
        String expected = "sub   ico_folder\n"
                + "clip.mp4 8 KB 2024/03/05 12:20:30 ico_file_movie\n"
                + "notes.txt 100 B 2024/03/05 12:20:30 ico_file_txt\n"
                + "pack.zip 300 B 2024/03/05 12:20:30 ico_file_undefined\n"
                + "photo.jpg 2 KB 2024/03/05 12:20:30 ico_file_pic\n"
                + "song.mp3 4 KB 2024/03/05 12:20:30 ico_file_music\n";
        assertEquals(expected, rows(list));

        // action_view toggles the view: this click shows the grid, and the one below returns to
        // the list.
        shadowOf(files).clickMenuItem(R.id.action_view);
        AppDriver.idle(500);
        AbsListView grid = (AbsListView) files.findViewById(R.id.MediaCenterGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid must show exactly the same rows as the list.
        assertEquals(expected, rows(grid));

        shadowOf(files).clickMenuItem(R.id.action_view);
        AppDriver.idle(500);
        open(list, "sub");
        assertEquals("inner.txt 10 B 2024/03/05 12:20:30 ico_file_txt\n", rows(list));

        // a file whose name holds a transcode key of the listing
        write(new File(docs, "sub/trip_mp4_360.mp4"), 10);
        shadowOf(files).clickMenuItem(R.id.action_refresh);
        AppDriver.idle(1500);
        assertEquals("inner.txt 10 B 2024/03/05 12:20:30 ico_file_txt\n"
                + "trip_mp4_360.mp4 10 B 2024/03/05 12:20:30 ico_file_movie\n", rows(list));
    }

    @Test
    public void drawerTransferStatusShowsTheSummaryAndOpensTheDownloadList() {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        // The transfer status button is looked up inside the drawer container.
        files.findViewById(R.id.nas_list_drawer_container).findViewById(R.id.transferStatus).performClick();
        Activity summary = AppDriver.follow(files);
        assertEquals(TransferStatusSummary.class, summary.getClass());
        String shown = AppDriver.describe(summary);
        // The screen text doubles as the failure message, so a failing run shows what was on
        // screen.
        assertTrue(shown, shown.contains("Upload") && shown.contains("Download") && shown.contains("Auto upload status")
                && shown.contains("Background tasks"));

        summary.findViewById(R.id.include_summary_info_download).performClick();
        Activity downloads = AppDriver.follow(summary);
        assertEquals(DownloadCenter.class, downloads.getClass());
        // The download center must show its task total.
        assertTrue(AppDriver.describe(downloads).contains("Total tasks: "));
    }

    @Test
    public void drawerLogoutGoesBackToTheServerList() {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        // Logout is found by the fragment's ID_LOGOUT id, and the click must finish the file list
        // at once.
        files.findViewById(R.id.nas_list_drawer_container).findViewById(ItemFolderListFragment.ID_LOGOUT).performClick();
        assertTrue(files.isFinishing());

        // AppDriver.back returns the screen beneath, which must be QFileLogin still listing the
        // server and the user admin.
        Activity back = AppDriver.back();
        assertEquals(QFileLogin.class, back.getClass());
        String shown = AppDriver.describe(back);
        assertTrue(shown, shown.contains("NASSTUB") && shown.contains("admin"));
    }
}
