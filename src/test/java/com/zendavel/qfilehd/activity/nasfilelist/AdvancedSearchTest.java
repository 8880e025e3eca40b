/*
 * Drives the app against a NasServer serving a fresh temp folder. The test logs in, opens the
 * share Public and runs the advanced search, then checks which matches are listed and what
 * deleting from the results does on disk. startNas builds the same tree before every test: a
 * top-level report.txt, a match two folders deep, a match with a space in misc, and a non-matching
 * notes.txt. The search helper returns the search screen, and each test reads its result list from
 * that screen. Assertions look at the server's folder directly, so they pass only once the app's
 * request has reached it.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Advanced search from the file list of a share: a keyword search lists the matches of its folders. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {

    /**
     * Started by startNas before each test and stopped by closeApp after the app is closed.
     */
    private NasServer nas;
    /**
     * The Public folder under the temp root; tests add files here and check which still exist to
     * see what the app changed on the server.
     */
    private File share;

    @Before
    public void startNas() throws IOException {
        // A new temp root per test, so files deleted in one test are back for the next.
        File root = Files.createTempDirectory("nas").toFile();
        share = new File(root, "Public");
        new File(share, "2024/q4").mkdirs();
        new File(share, "misc").mkdirs();
        // Contents are single bytes; only the names matter. "report" matches report.txt,
        // sales_report.pdf and old report.doc, three of the four, which is the count the first
        // test asserts.
        Files.write(new File(share, "report.txt").toPath(), "a".getBytes());
        Files.write(new File(share, "2024/q4/sales_report.pdf").toPath(), "b".getBytes());
        Files.write(new File(share, "misc/old report.doc").toPath(), "c".getBytes());
        Files.write(new File(share, "misc/notes.txt").toPath(), "d".getBytes());
        nas = AppDriver.startNas(root);
    }

    @After
    public void closeApp() {
        // The app is closed first and the server stopped after it.
        AppDriver.close();
        nas.stop();
    }

    /** From the file list: menu Advanced search, the keyword, Search; returns the search screen. */
    private static Activity search(Activity files, String keyword) {
        // Opens the advanced search from the file list's menu; AppDriver.follow then returns the
        // activity that this click started.
        shadowOf(files).clickMenuItem(R.id.action_advance_search);
        Activity search = AppDriver.follow(files);
        AppDriver.type(search, R.id.keyword_type, keyword);
        search.findViewById(R.id.button_search).performClick();
        // Gives the search a fixed 300 ms before the caller reads the result list.
        AppDriver.idle(300);
        return search;
    }

    @Test
    public void keywordSearchListsTheMatchesOfSeveralFolders() {
        // Every test logs in as admin/admin and taps the share row Public, so the search starts
        // from inside that folder.
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow((ListView) files.findViewById(R.id.MediaCenterListView), "Public");

        Activity search = search(files, "report");
        ListView list = (ListView) search.findViewById(R.id.MediaCenterListView);
        // The three names come from three different folders: Public, 2024/q4 and misc. Together
        // with the count of 3 below, they show that exactly the matches are listed and notes.txt
        // is not.
        AppDriver.row(list, "report.txt");
        AppDriver.row(list, "sales_report.pdf");
        AppDriver.row(list, "old report.doc");
        assertEquals(3, list.getAdapter().getCount());
        // The search screen's action bar title is the search_result string, not the folder name.
        assertEquals(search.getString(R.string.search_result), ((AppCompatActivity) search).getSupportActionBar().getTitle());

        // Finishing the search screen lets AppDriver.back return the file list, and the second
        // search starts from there.
        search.finish();
        Activity none = search(AppDriver.back(), "nothing");
        // "nothing" matches no name, so the screen should show the no_files_or_folders text; it is
        // polled for up to 10 s because the result arrives asynchronously.
        assertTrue(AppDriver.waitFor(() -> AppDriver.findText(none.getWindow().getDecorView(), none.getString(R.string.no_files_or_folders)) != null, 10000));
    }

    /** A photo of a subfolder, opened from the search results and deleted in the photo viewer, goes from its own folder. */
    @Test
    public void photoOpenedFromSearchResultsIsDeletedInItsOwnFolder() throws IOException {
        // Two 8x8 JPEGs of the same name, one in Public and one in misc, so the test can tell
        // which folder the delete reached.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(share, "holiday.jpg"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(share, "misc/holiday.jpg"));
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow((ListView) files.findViewById(R.id.MediaCenterListView), "Public");

        Activity search = search(files, "holiday");
        ListView list = (ListView) search.findViewById(R.id.MediaCenterListView);
        AppDriver.row(list, "holiday.jpg");
        // the match in misc, though the browsed folder Public has a photo of the same name
        int position = 0;
        // Walks the adapter until the item whose search path is /Public/misc; the loop assumes
        // such an item is listed.
        while (!"/Public/misc".equals(((FileItem) list.getAdapter().getItem(position)).getSearchPath())) {
            position++;
        }
        // getChildAt counts only visible children, hence the subtraction: with position 1 and
        // first visible 0 it clicks child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // Waits up to 3 s for the photo viewer the click starts, then idles 1 s so it has loaded
        // before its delete menu item is clicked.
        Activity photo = AppDriver.awaitNext(search, 3000);
        AppDriver.idle(1000);
        shadowOf(photo).clickMenuItem(R.id.action_delete);
        AppDriver.answer(null, BUTTON_POSITIVE);
        // The delete is polled because it runs against the server asynchronously; Public's own
        // holiday.jpg must remain, proving the viewer deleted in the result's folder rather than
        // the browsed one.
        assertTrue(AppDriver.waitFor(() -> !new File(share, "misc/holiday.jpg").exists(), 5000));
        assertTrue(new File(share, "holiday.jpg").exists());
    }

    /** Results of two folders, selected with a long press and a tap, go with the selection bar's delete, each in its own folder. */
    @Test
    public void deletingSelectedResultsOfSeveralFoldersDeletesThemOnTheNas() {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow((ListView) files.findViewById(R.id.MediaCenterListView), "Public");

        Activity search = search(files, "report");
        ListView list = (ListView) search.findViewById(R.id.MediaCenterListView);
        AppDriver.row(list, "sales_report.pdf");
        // The long press starts selection mode with sales_report.pdf selected, and the tap then
        // adds old report.doc.
        AppDriver.holdRow(search, "sales_report.pdf");
        AppDriver.tapRow(list, "old report.doc");
        AppDriver.tapAction(search, R.id.action_delete);
        AppDriver.answer(null, BUTTON_POSITIVE);
        // The two selected files live in different folders, 2024/q4 and misc, and both must be
        // gone within 10 s.
        assertTrue(AppDriver.waitFor(() -> !new File(share, "2024/q4/sales_report.pdf").exists()
                && !new File(share, "misc/old report.doc").exists(), 10000));
        // report.txt also matched but was not selected, and notes.txt did not match; both must
        // remain.
        assertTrue(new File(share, "report.txt").exists());
        assertTrue(new File(share, "misc/notes.txt").exists());
    }
}
