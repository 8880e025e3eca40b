/*
 * Checks the trust question for a NAS added with SSL whose certificate the app does not know.
 * addWithSsl goes from the server list through the LAN search and EditServer with SSL ticked, then
 * waits for the question. The test declines, asks again and accepts. It then checks that a later
 * login needs no question and that deleting the server makes the next add ask again.
 * isCertificateQuestion recognises the dialog by its text formatted with the host.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;

import java.io.File;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A NAS added with SSL ticked whose self-signed certificate is unknown asks whether to trust the address: "no" logs
 * nothing in, "yes" logs in over TLS and keeps the certificate for later logins until the server is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SslCertificateTest {
    private NasServer nas;

    @After
    public void stopAll() {
        AppDriver.close();
        if (nas != null) {
            nas.stop();
        }
    }

    @Test
    public void unknownCertificateIsAskedOnceUntilTheServerIsDeleted() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        new File(root, "Multimedia").mkdirs();
        nas = AppDriver.startNas(root);
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("second_launch", 1).commit();

        Activity edit = addWithSsl(AppDriver.launch());
        AppDriver.answer(null, BUTTON_NEGATIVE);
        AppDriver.idle(1000);
        // Declining must leave EditServer where it is, with no activity started.
        assertNull(shadowOf(edit).peekNextStartedActivity());

        edit.findViewById(R.id.doneButton).performClick();
        // The question comes back on the next Done, since the declined certificate was not kept.
        assertTrue(AppDriver.waitFor(() -> isCertificateQuestion(edit), 30000));
        AppDriver.answer(null, BUTTON_POSITIVE);
        Activity files = AppDriver.awaitNext(edit, 30000);
        assertEquals(NasFileListHD.class, files.getClass());
        AppDriver.idle(1000);
        String shown = AppDriver.describe(files);
        // The message is the whole description, so a failure shows what was on screen.
        assertTrue(shown, shown.contains("Public") && shown.contains("Multimedia"));

        Activity login = AppDriver.launch();
        AppDriver.tapRow((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2");
        // A login from the saved list goes straight to the file list, showing that the certificate
        // was kept.
        assertEquals(NasFileListHD.class, AppDriver.awaitNext(login, 30000).getClass());

        login = AppDriver.launch();
        AppDriver.row((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2").performLongClick();
        AppDriver.idle(300);
        AppDriver.tapInDialog(login.getString(R.string.delete));
        // Confirms deleting the saved server.
        AppDriver.answer(null, BUTTON_POSITIVE);
        AppDriver.idle(1000);
        // The helper's own wait asserts that the question shows again after the deletion.
        addWithSsl(login);
    }

    /** The server list's add button, the NAS found by the LAN search, SSL ticked, admin/admin and Done: the question shows. */
    private static Activity addWithSsl(Activity login) {
        login.findViewById(R.id.addServer).performClick();
        AppDriver.idle(300);
        Activity search = AppDriver.follow(login);
        // Gives the LAN search time to list the stub before its first row is chosen.
        AppDriver.idle(3000);
        ((ListView) search.findViewById(R.id.AutoSearchedServerListView)).performItemClick(null, 0, 0);
        AppDriver.idle(300);
        Activity edit = AppDriver.follow(search);
        AppDriver.type(edit, R.id.user_name_edit, "admin");
        AppDriver.type(edit, R.id.user_password_edit, "admin");
        edit.findViewById(R.id.safe_connection_checkbox).performClick();
        edit.findViewById(R.id.doneButton).performClick();
        assertTrue(AppDriver.waitFor(() -> isCertificateQuestion(edit), 30000));
        return edit;
    }

    private static boolean isCertificateQuestion(Activity edit) {
        // The string resource's placeholder takes the host, so the match is tied to this NAS's
        // address.
        String question = String.format(edit.getString(R.string.cannot_confirm_address_is_secure_by_address), "127.0.0.2");
        return AppDriver.dialog() != null && AppDriver.describe(AppDriver.dialog()).contains(question);
    }
}
