/*
 * Drives the folder browser end to end under Robolectric. The settings screen is opened on a
 * temporary card folder; its other-path button must start FileManagerActivity, and that started
 * intent is then used to build the browser. Listing happens asynchronously, so every check on the
 * list goes through waitFor, which runs the main looper between polls. The test walks from the
 * card into Music and then into Empty by clicking row 0. It then presses select and checks the
 * stored preference, the result intent and that the activity finishes.
 */
package org.talraren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.ChooseDownloadFolderPathActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opened as the download folder settings open it, the browser lists a card's folders and files
 * with the files' sizes, opens a subfolder, shows an empty one as empty, and stores and returns
 * the folder chosen there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 200 times, 20 ms apart (about 4 s in all), running queued main-looper tasks
     * before each sleep so that results posted by background work get applied; the final
     * assertTrue makes a timeout fail the test instead of passing silently.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static void write(File file, int bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }

    /**
     * Builds the row straight from the adapter with no recycled view, so its text can be read
     * whether or not the ListView has laid out any children.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesCardAndReturnsChosenFolder() throws Exception {
        File card = tmp.newFolder("sdcard1");
        File music = new File(card, "Music");
        File empty = new File(music, "Empty");
        assertTrue(empty.mkdirs());
        write(new File(card, "notes.txt"), 5);
        write(new File(card, "report.pdf"), 3072);

        Intent settingsIntent = new Intent();
        settingsIntent.putExtra("FOLDER", card.getAbsolutePath());
        settingsIntent.putExtra("MODE", 5);
        ChooseDownloadFolderPathActivity settings = Robolectric.buildActivity(ChooseDownloadFolderPathActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.button_DownloadFolderOtherPath).performClick();
        Intent browserIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), browserIntent.getComponent().getClassName());

        final FileManagerActivity browser = Robolectric.buildActivity(FileManagerActivity.class, browserIntent).setup().get();
        final ListView list = (ListView) browser.findViewById(R.id.listView_FileManager);
        // Empty lies inside Music, so the card itself holds exactly three entries; the expected
        // order puts the folder before the two files.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Music", rowText(list, 0, R.id.text));
        assertEquals("notes.txt", rowText(list, 1, R.id.text));
        // The info text must equal FileSizeConvert's formatting exactly, so the browser and this
        // check rely on the same converter.
        assertEquals(com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(5), rowText(list, 1, R.id.info));
        assertEquals("report.pdf", rowText(list, 2, R.id.text));
        assertEquals(com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(3072), rowText(list, 2, R.id.info));

        final TextView path = (TextView) browser.findViewById(R.id.textView_FileManagerPath);
        // Clicking row 0 (Music) descends into it; the path label and a one-row listing together
        // confirm the new directory.
        list.performItemClick(null, 0, 0);
        waitFor(() -> path.getText().toString().equals(music.getAbsolutePath()) && list.getAdapter().getCount() == 1);
        assertEquals("Empty", rowText(list, 0, R.id.text));

        list.performItemClick(null, 0, 0);
        final View emptyNotice = browser.findViewById(R.id.textView_FileManagerEmpty);
        // An empty folder hides the list and shows the empty notice, rather than showing a list
        // with zero rows.
        waitFor(() -> emptyNotice.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(empty.getAbsolutePath(), path.getText().toString());

        browser.findViewById(R.id.button_FileManagerSelect).performClick();
        // The chosen path is stored, and also returned, with a trailing slash appended.
        assertEquals(empty.getAbsolutePath() + "/",
                browser.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getString("download_folder_path", null));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(empty.getAbsolutePath() + "/", shadowOf(browser).getResultIntent().getStringExtra("FOLDER"));
        assertTrue(browser.isFinishing());
    }
}
