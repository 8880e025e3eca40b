/*
 * Checks how the app tells two NASes at the same address apart when the user is not the
 * administrator on firmware 3.8.0 and gets no MAC. A first stub with one DDNS name is added and
 * logged into, and tapping the saved server again stores the NAS's names in its record. The stub
 * is then replaced on the same port by one with another DDNS name, and tapping the saved server
 * asks whether it is the same NAS. Answering yes leads through keep and logout to a record with no
 * firmware or MAC; answering no leaves the saved DDNS name unchanged.
 */
package com.zendavel.qfilehd.activity.serverlogin;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.component.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A NAS that reports no MAC to a user (firmware 3.8.0, not the administrator) is told apart by its DDNS name: once
 * another NAS takes its address, tapping the saved server asks whether it is the same NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class SameNasTest {

    private NasServer nas;

    @After
    public void closeApp() {
        AppDriver.close();
        nas.stop();
    }

    /** A NAS on firmware 3.8.0 with the user bob and the DDNS name {@code ddns}. */
    private static NasServer.Settings nas(String ddns) throws IOException {
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = Files.createTempDirectory("nas").toFile();
        new File(settings.root, "Public").mkdirs();
        settings.firmware = "3.8.0";
        settings.users.put("bob", "bob1");
        // the app also tries the saved DDNS name as a login address: one of this machine's, where nothing listens
        settings.ddns = ddns;
        return settings;
    }

    /**
     * The first server of the app's saved list, the only one added here; it is read afresh on each
     * call, so the waits see updates.
     */
    private static Server saved() {
        return ServerRuntimeDataManager.getServerController().getServerList().get(0);
    }

    /** Taps the saved server on the server list and waits for the same-NAS question, which it returns. */
    private static AlertDialog ask(Activity login) {
        AppDriver.tapRow((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2");
        // Framed by "] " and a line end so that it matches a whole line of describe's output
        // rather than part of a longer text.
        String question = "] " + login.getString(R.string.login_wrong_nas, "DDNS") + "\n";
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.describe(AppDriver.dialog()).contains(question), 10000));
        return (AlertDialog) AppDriver.dialog();
    }

    @Test
    public void anotherDdnsNameAtTheSameAddressAsksWhetherItIsTheSameNas() throws IOException {
        // auto login off (a setting of Settings), so the app's start shows the server list
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                .edit().putInt("auto_login", 0).commit();
        nas = AppDriver.startNas(nas("127.0.0.12"));
        AppDriver.addNasAndLogIn("bob", "bob1");
        // Tapped again, the saved server gets the NAS's names in its record. Its file list stays unshown: on a machine
        // without a network address the app reuses no session, and each request of that screen would log in anew and
        // save the screen's copy of the record, made before the names were read.
        Activity login = AppDriver.launch();
        AppDriver.tapRow((ListView) login.findViewById(R.id.realServerListView), "127.0.0.2");
        // Waits until isUnknownDomainIP turns false, the sign the test takes that the names have
        // been read.
        assertTrue(AppDriver.waitFor(() -> !saved().isUnknownDomainIP(), 5000));
        // Takes the file list this login started off the queue, so it is not mistaken later for
        // the next started activity.
        shadowOf(login).getNextStartedActivity();

        NasServer.Settings other = nas("127.0.0.13");
        // Same port as the first stub, which stops before the other starts, so the saved server's
        // address now reaches a NAS with another DDNS name.
        other.port = nas.settings.port;
        nas.stop();
        nas = NasServer.start(other);

        login = AppDriver.launch();
        AlertDialog question = ask(login);
        AppDriver.follow(login);   // the file list that the login opens beneath the question
        // Yes, it is the same NAS; a second dialog offering keep follows.
        question.getButton(BUTTON_POSITIVE).performClick();
        String keep = "] " + login.getString(R.string.keep) + "\n";
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.describe(AppDriver.dialog()).contains(keep), 5000));
        AppDriver.tapInDialog(login.getString(R.string.logout));
        login = AppDriver.follow(login);
        // After logout the record's firmware and MAC are cleared.
        assertTrue(AppDriver.waitFor(() -> saved().getFWversion().isEmpty() && saved().getMAC0().isEmpty(), 5000));

        ask(login);
        AppDriver.answer(null, BUTTON_NEGATIVE);
        // No, it is not; the saved DDNS name stays the first stub's.
        assertEquals("127.0.0.12", saved().getDDNS());
    }
}
