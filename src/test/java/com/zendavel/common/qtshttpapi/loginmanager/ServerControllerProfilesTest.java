/*
 * Saves one fully filled server profile through ServerController, once backed by SQLite and once
 * by XML, and reads it back both through the list and by its unique id. It then opens the raw
 * table or file to check that the password is stored in its encoded form and never as plain text.
 * A last test adds two XML profiles, then updates and deletes one, and checks that the other one
 * and the Qsync target id survive. Each test builds its own controller and must call init before
 * it saves anything.
 */
package com.zendavel.common.qtshttpapi.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.controller.FileController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A server profile saved through the library's ServerController, in database mode and in XML
 * mode, reads back whole, with the password stored encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerControllerProfilesTest {
	/**
	 * Robolectric gives each test a fresh application and data directory, so every list starts
	 * empty.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The plain password that every read-back must return.
	 */
	private static final String PASSWORD = "pa+ss/w=";
	/**
	 * The stored form that the raw database column and the XML file must hold.
	 */
	private static final String ENCODED = "cGErc3Mvdz0=";

	/**
	 * Builds a new, equal profile on each call, so the expected values can be taken from it
	 * without sharing a mutable object.
	 */
	private static Server profile() {
		Server server = new Server("id-1", "office", "192.168.1.20", "alice", "1", "8080", "1", PASSWORD, "192.168.1.20;10.0.0.5;",
				"office.myqnapcloud.com", "office.ddns.net", "203.0.113.9", "0", "80", "2026/01/02 03:04:05", "/Camera",
				"uid-9", "4.3.0", "00:11:32:0A:0B:0C", 8080, 443, 18080, 10443, "192.168.1.20", "8080", "", "", 0, false, 0);
		// Set after construction, so the check also covers fields that the constructor does not
		// take.
		server.setModelName("TS-451");
		server.setPairID("pair-7");
		server.setPairStatus(2);
		server.setQtoken("qt-3");
		server.setMacList(new ArrayList<>(Arrays.asList("00:11:32:0A:0B:0C", "00:11:32:0A:0B:0D")));
		server.setNasUserId("1000");
		return server;
	}

	/** XML profiles keep no pair status or NAS user id. */
	private static void assertWhole(Server back, boolean database) {
		assertEquals("office", back.getName());
		assertEquals("192.168.1.20", back.getHost());
		assertEquals("alice", back.getUsername());
		assertEquals(PASSWORD, back.getPassword());
		assertEquals("8080", back.getPort());
		assertEquals("1", back.getSSL());
		// The local IP and MAC list are compared with a fresh profile, not with literals, so they
		// follow the constructor's values.
		assertEquals(profile().getLocalIP(), back.getLocalIP());
		assertEquals("office.myqnapcloud.com", back.getMycloudnas());
		assertEquals("office.ddns.net", back.getDDNS());
		assertEquals("203.0.113.9", back.getExternalIP());
		assertEquals("00:11:32:0A:0B:0C", back.getMAC0());
		assertEquals("4.3.0", back.getFWversion());
		assertEquals(18080, back.getExternalHttpPort());
		assertEquals("TS-451", back.getModelName());
		assertEquals("pair-7", back.getPairID());
		assertEquals("qt-3", back.getQtoken());
		assertEquals(profile().getMacList(), back.getMacList());
		// The controller assigns the unique id when it saves; the test only requires that it is
		// not empty.
		assertFalse(back.getUniqueID().isEmpty());
		// The pair status and NAS user id survive only in database mode.
		if (database) {
			assertEquals(2, back.getPairStatus());
			assertEquals("1000", back.getNasUserId());
		}
	}

	@Test
	public void databaseProfileReadsBackWithEncodedPassword() {
		// The name and number select the database store; the same name is opened directly below.
		ServerController controller = new ServerController(context, "profiles_test_db", 4);
		// init must run before newServer, or the store is not ready.
		controller.init();
		assertTrue(controller.newServer(profile()));

		ArrayList<Server> servers = controller.getServerList();
		assertEquals(1, servers.size());
		assertWhole(servers.get(0), true);
		// A lookup by the unique id from the list must return the same whole profile.
		assertWhole(controller.getServer(servers.get(0).getUniqueID()), true);

		// Opens the same database file the controller wrote, to see the stored column rather than
		// the decoded value.
		SQLiteDatabase db = context.openOrCreateDatabase("profiles_test_db", Context.MODE_PRIVATE, null);
		// The cursor closes before the finally block closes the database.
		try (Cursor cursor = db.rawQuery("SELECT login_password FROM serverlist", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(ENCODED, cursor.getString(0));
		} finally {
			db.close();
		}
	}

	@Test
	public void xmlProfileReadsBackWithEncodedPassword() throws Exception {
		// The context-only constructor selects the XML store, which writes server.xml.
		ServerController controller = new ServerController(context);
		controller.init();
		assertTrue(controller.newServer(profile()));

		ArrayList<Server> servers = controller.getServerList();
		assertEquals(1, servers.size());
		assertWhole(servers.get(0), false);
		assertWhole(controller.getServer(servers.get(0).getUniqueID()), false);

		String xml = FileController.read(context, "server.xml");
		// The XML text is passed as the failure message, so a mismatch shows the whole file.
		assertTrue(xml, xml.contains(ENCODED));
		assertFalse(xml, xml.contains(PASSWORD));
	}

	/**
	 * A bare profile holding only a name and a host, enough to tell two profiles apart.
	 */
	private static Server named(String name, String host) {
		Server server = new Server();
		server.setName(name);
		server.setHost(host);
		return server;
	}

	/**
	 * Resolves through getServer by unique id, so the result is the stored profile; returns null
	 * when no name matches.
	 */
	private static Server byName(ServerController controller, String name) {
		for (Server server : controller.getServerList())
			if (server.getName().equals(name))
				return controller.getServer(server.getUniqueID());
		return null;
	}

	@Test
	public void xmlUpdateAndDeleteKeepTheOtherProfile() {
		ServerController controller = new ServerController(context);
		controller.init();
		Server autoUpload = named("cabin", "10.0.0.1");
		// With auto-upload turned on, saving this profile makes it the Qsync target checked below.
		autoUpload.setEnableAutoUpload(true);
		assertTrue(controller.newServer(autoUpload));
		assertTrue(controller.newServer(named("barn", "10.0.0.2")));
		assertEquals(2, controller.getServerList().size());

		Server cabin = byName(controller, "cabin");
		// The Qsync server id must equal the unique id that the save assigned to cabin.
		assertEquals(cabin.getUniqueID(), controller.getQsyncServerId());
		cabin.setHost("10.0.0.9");
		// The update is keyed by the unique id, so the count must stay at two and barn must keep
		// its host.
		assertTrue(controller.updateServer(cabin.getUniqueID(), cabin));
		assertEquals(2, controller.getServerList().size());
		assertEquals("10.0.0.9", byName(controller, "cabin").getHost());
		assertEquals("10.0.0.2", byName(controller, "barn").getHost());
		// the updated profile stays the photo auto-upload (Qsync) target
		assertEquals(cabin.getUniqueID(), controller.getQsyncServerId());
		assertTrue(byName(controller, "cabin").isEnableAutoUpload());

		// Deleting cabin must leave barn's entry intact in the rewritten XML.
		assertTrue(controller.deleteServer(cabin.getUniqueID()));
		assertEquals(1, controller.getServerList().size());
		assertEquals("10.0.0.2", byName(controller, "barn").getHost());
	}
}
