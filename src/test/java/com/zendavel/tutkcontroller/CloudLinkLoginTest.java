/*
 * Runs a whole login against services that live in this process. The NAS stub serves a temporary
 * share, the CloudLink server is told where that NAS listens, and VlinkController is pointed at
 * the CloudLink server through a system property. The login goes through SessionManager with a
 * Server built from a display name and an id. The session must come back with a sid, the loopback
 * host and the VLINK id the service reported. Everything global set up here is undone in the
 * finally block, so later tests start from a clean process.
 */
package com.zendavel.tutkcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cloudlink.CloudLinkServer;
import nasstub.NasServer;

/**
 * A server known only by its CloudLink id logs in through the tunnel: the CloudLink service names
 * the NAS replacement and its port, and the session runs over 127.0.0.1 and the mapped port.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkLoginTest {

    @Test
    public void cloudLinkIdLogsInThroughTheTunnel() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        // 0 leaves the choice of port to the stub; settings.port is read only after start, when
        // CloudLinkServer needs the NAS port to advertise.
        settings.port = 0;
        NasServer nas = NasServer.start(settings);
        CloudLinkServer cloudLink = new CloudLinkServer("mynas.myqnapcloud.com", "VLINK-1", "DEVICE-1", "127.0.0.2", settings.port, 0);
        cloudLink.start("127.0.0.3", 0);
        // This must be set before acquireSession, so that VlinkController looks the id up at this
        // local service.
        System.setProperty(VlinkController.SERVICE_URL_PROPERTY, cloudLink.getUrl());
        TutkTunnelWrapper.acquireSingletonObject();   // held by the login screen while it is open
        try {
            SessionManager.setActivityContext(RuntimeEnvironment.getApplication());
            Server server = new Server("office", "mynas");
            server.setSSL("0");
            server.setUseAutoPort(false);   // the ports come from the CloudLink service
            server.setUsername("admin");
            server.setPassword("admin");
            ErrorHandlingContext ctx = new ErrorHandlingContext();
            Session session = SessionManager.acquireSingletonObject().acquireSession(server, ctx);
            assertTrue("error " + ctx.getErrorCode(), session.getSid().length() > 0);
            assertEquals("127.0.0.1", session.getServerHost());
            // The VLINK id is written back into the Server object during login.
            assertEquals("VLINK-1", server.getVlinkId());
        } finally {
            TutkTunnelWrapper.releaseSingletonObject();
            System.clearProperty(VlinkController.SERVICE_URL_PROPERTY);
            cloudLink.close();
            nas.stop();
        }
    }
}
