/*
 * Starts the NAS stub with Public/report.txt and a user alice, then logs in through SessionManager
 * and drives ListController directly. In one test it makes a folder in /home, copies the report
 * there, polls the copy task until it reaches 100 percent and searches /home for the file. The
 * stub keeps alice's /home under homes/alice in its root folder. The other test logs in with a
 * wrong password, giving the MAC and firmware of a NAS seen before, and expects error code 3.
 */
package com.zendavel.qfilehd.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import nasstub.NasServer;

/**
 * A login to the NAS replacement gives a session whose copy lands in the user's home folder and is
 * found again by a search of /home; a wrong password gives the wrong-password error.
 */
@RunWith(RobolectricTestRunner.class)
public class NasSessionTest {
    private NasServer nas;
    private File root;

    @Before
    public void startNas() throws Exception {
        // Each test gets a fresh temporary root, so files copied in one test never show up in
        // another.
        root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        Files.write(new File(root, "Public/report.txt").toPath(), "quarterly".getBytes("UTF-8"));
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        // Port 0 lets the stub pick a free port; login later reads the chosen one back from
        // nas.settings.port.
        settings.port = 0;
        // The password holds '+', '/' and '=', characters with meaning in URLs, so a successful
        // login shows they reached the stub unchanged.
        settings.users.put("alice", "pa+ss/w=");
        nas = NasServer.start(settings);
    }

    @After
    public void stopNas() {
        nas.stop();
    }

    /**
     * The application is set as SessionManager's context before a session is acquired; passing
     * empty mac and firmware makes a first-time login, and passing the stub's own values makes a
     * known one.
     */
    private Session login(String password, String mac, String firmware, ErrorHandlingContext ctx) {
        SessionManager.setActivityContext(RuntimeEnvironment.getApplication());
        Server server = new Server("office", "127.0.0.2");
        server.setPort("" + nas.settings.port);
        server.setSSL("0");
        server.setUsername("alice");
        server.setPassword(password);
        server.setMAC0(mac);
        server.setFWversoin(firmware);
        return SessionManager.acquireSingletonObject().acquireSession(server, ctx);
    }

    @Test
    public void copyIntoHomeIsFoundBySearch() throws Exception {
        Session session = login("pa+ss/w=", "", "", new ErrorHandlingContext());
        // A non-empty session id is the only proof here that the login succeeded.
        assertTrue(session.getSid().length() > 0);
        // addFolder is expected to return 1 when the folder is made.
        assertEquals(1, ListController.addFolder(session, "/home", "docs", null));
        // The copy runs as a task on the NAS, and its pid is used to poll for status.
        NasDaemonTaskState copy = ListController.copyFile(session, "/Public", "report.txt", "/home/docs", null);
        NasDaemonTaskState state = ListController.getCopyStatus(session, "" + copy.getPid());
        // The loop polls at most 50 times, 100 ms apart, so it waits about 5 s; it stops early
        // once the percent reaches 100.
        for (int i = 0; i < 50 && state.getPercent() < 100; i++) {
            Thread.sleep(100);
            state = ListController.getCopyStatus(session, "" + copy.getPid());
        }
        // The stub keeps /home/docs under homes/alice/docs in the root, so the copy is checked
        // directly on disk.
        assertEquals("quarterly", new String(Files.readAllBytes(new File(root, "homes/alice/docs/report.txt").toPath()), "UTF-8"));
        // The search runs with /home as the current folder path held in CommonResource.
        CommonResource.setCurrentFolderPath(new LinkedList<>(Collections.singletonList("/home")));
        ArrayList<FileItem> found = ListController.search(session, null, "/home", "report", 0, 0);
        assertEquals(1, found.size());
        // The original path of a match is the folder that holds it, not the path of the file
        // itself.
        assertEquals("/home/docs", found.get(0).getOriginalPath());
    }

    @Test
    public void wrongPasswordIsReported() {
        ErrorHandlingContext ctx = new ErrorHandlingContext();
        // a NAS logged in to before (MAC and firmware stored) that refuses: the password is wrong
        login("wrong", nas.settings.mac, nas.settings.firmware, ctx);
        assertEquals(3, ctx.getErrorCode());
    }
}
