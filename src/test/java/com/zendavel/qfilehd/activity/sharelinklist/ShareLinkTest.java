package com.zendavel.qfilehd.activity.sharelinklist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A share link made from the file list is listed, serves the file, and is deleted from the list. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    private NasServer nas;
    private Activity files;

    @After
    public void closeApp() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void linkMadeFromTheFileListServesTheFileUntilDeleted() throws Exception {
        byte[] content = "hello share".getBytes("UTF-8");
        // hold the file, share link in the bottom bar, "create only" in the settings
        Activity settings = openShareLinkSettings(content);
        shadowOf(settings).clickMenuItem(R.id.action_create_only);
        Activity copy = AppDriver.awaitNext(settings, 15000);
        String link = ((TextView) copy.findViewById(R.id.textView_link)).getText().toString();
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        copy.finish();
        AppDriver.idle(500);

        // the drawer's shared links: the link is listed; hold it, delete, confirm
        AppDriver.tapRow(files, R.id.rootListView, files.getString(R.string.manage_shared_link));
        AppDriver.idle(2000);
        AppDriver.holdRow(files, "notes.txt");
        AppDriver.tapAction(files, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(2000);
        assertNull(AppDriver.findText(files.getWindow().getDecorView(), "notes.txt"));
        HttpURLConnection gone = (HttpURLConnection) new URL(link).openConnection();
        assertTrue(gone.getResponseCode() >= 400);
    }

    @Test
    public void linkSharedWithAnAccessCodeOpensWithThatCode() throws Exception {
        byte[] content = "hello code".getBytes("UTF-8");
        Activity settings = openShareLinkSettings(content);
        // one host of the list, an access code, then "share now"
        settings.findViewById(R.id.include_domain_setting).performClick();
        AppDriver.idle(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.idle(300);
        String code = "cats&dogs+1";
        ((EditText) settings.findViewById(R.id.include_password_setting).findViewById(R.id.IDET_ITEM_VALUE)).setText(code);
        shadowOf(settings).clickMenuItem(R.id.action_share_now);
        assertTrue(AppDriver.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 15000));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

        // the shared text's link opens the file with the shared access code
        Matcher link = Pattern.compile("http\\S+").matcher(text);
        assertTrue(text, link.find());
        assertTrue(text, text.contains(code));
        try (InputStream in = new URL(link.group() + "&access_code=" + URLEncoder.encode(code, "UTF-8")).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    /** Logs in to a NAS whose Public share holds notes.txt with {@code content}, holds the file and taps Share link. */
    private Activity openShareLinkSettings(byte[] content) throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        Files.write(new File(root, "Public/notes.txt").toPath(), content);
        nas = AppDriver.startNas(root);
        files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.tapRow(files, "Public");
        AppDriver.idle(1500);
        AppDriver.holdRow(files, "notes.txt");
        AppDriver.tap(files, "Share link");
        return AppDriver.awaitNext(files, 3000);
    }

    @Test
    public void deletedLinkLeavesTheShownListUntilItIsRedrawn() throws Exception {
        Activity settings = openShareLinkSettings("hello list".getBytes("UTF-8"));
        shadowOf(settings).clickMenuItem(R.id.action_create_only);
        AppDriver.awaitNext(settings, 15000).finish();
        AppDriver.idle(500);

        // the file list's shared links screen: delete the link's row and confirm
        Activity links = AppDriver.tap(files, R.id.Sharelink_button);
        AppDriver.idle(2000);
        ListView list = (ListView) links.findViewById(R.id.share_link_list);
        AppDriver.row(list, "notes.txt").findViewById(R.id.share_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the reload is done before the UI thread gets to it: until then the adapter still holds the rows the list
        // was told of (a layout throws on a difference)
        Thread.sleep(2000);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppDriver.idle(500);
        assertEquals(0, list.getCount());
        assertEquals(0, list.getAdapter().getCount());
    }
}
