/*
 * Runs the LAN server search with its UDP host set to a loopback address and checks what its list
 * shows. One test answers with the stub NAS and then follows the chosen row to EditServer. The
 * other uses a hand-built responder that sends three replies, of which only the one with command 1
 * and a nonzero MAC may be listed. search builds the activity and pumps the main looper for about
 * three seconds so that replies reach the adapter.
 */
package com.zendavel.qfilehd.activity.searchlocalserverlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.editserver.EditServer;
import com.zendavel.qfilehd.common.component.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import nasstub.NasServer;

/**
 * The LAN search lists the NAS replacement that answers over UDP and opens EditServer with it, and
 * skips a reply with another command id and a TOGO reply from an all-zero MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchLocalServerListTest {
	private ActivityController<SearchLocalServerList> controller;

	@Before
	public void pointSearchAtThisMachine() {
		System.setProperty("zendavel.udpsearch.host", "127.0.0.2");
	}

	@After
	public void stopSearch() {
		if (controller != null) {
			// Null if the test failed before search ran.
			controller.pause().stop().destroy();
		}
	}

	private ListView search() throws InterruptedException {
		controller = Robolectric.buildActivity(SearchLocalServerList.class).create().start().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.AutoSearchedServerListView);
		// 30 rounds of a 100 ms sleep, each followed by idling the main looper, so replies
		// received in that time get applied to the list.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	@Test
	public void listsTheNasFoundOverUdp() throws Exception {
		NasServer.Settings settings = new NasServer.Settings();
		settings.root = Files.createTempDirectory("nas").toFile();
		// Port 0 leaves the choice of port to the stub; the port assertion below reads
		// settings.port as it stands after start.
		settings.port = 0;
		NasServer nas = NasServer.start(settings);
		try {
			ListView list = search();
			assertEquals(1, list.getAdapter().getCount());
			Server server = (Server) list.getAdapter().getItem(0);
			assertEquals("NASSTUB", server.getName());
			assertEquals("00:11:32:0A:0B:0C", server.getMAC0());
			assertEquals(settings.model, server.getModelName());

			// choosing it opens EditServer with its host and port
			list.performItemClick(null, 0, 0);
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(EditServer.class.getName(), next.getComponent().getClassName());
			Server chosen = next.getParcelableExtra("server");
			assertEquals("127.0.0.2", chosen.getHost());
			assertEquals("" + settings.port, chosen.getPort());
		} finally {
			nas.stop();
		}
	}

	@Test
	public void skipsOtherCommandsAndZeroMacTogo() throws Exception {
		// Created unbound so that address reuse can be set before the bind, where it takes effect.
		try (DatagramSocket socket = new DatagramSocket(null)) {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress("127.0.0.2", 9596));
			Thread responder = new Thread(() -> {
				try {
					DatagramPacket request = new DatagramPacket(new byte[64], 64);
					// Waits for the search's request, then answers to the address it came from.
					socket.receive(request);
					// A reply with command 2, a TOGO reply with an all-zero MAC, then a valid one;
					// only SHOWN must come through.
					for (byte[] reply : new byte[][] {
							reply(2, new byte[] {0, 0x11, 0x32, 1, 2, 3}, "OTHERCMD", "TS-451"),
							reply(1, new byte[6], "TOGO", "tgb-101"),
							reply(1, new byte[] {0, 0x11, 0x32, 4, 5, 6}, "SHOWN", "TS-251") }) {
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				} catch (Exception e) {
					// the socket closed at the end of the test
				}
			});
			responder.start();
			ListAdapter adapter = search().getAdapter();
			assertEquals(1, adapter.getCount());
			assertEquals("SHOWN", ((Server) adapter.getItem(0)).getName());
		}
	}

	/** A reply in the layout of Protocols: header, empty MAC list, then name and model tags. */
	private static byte[] reply(int cmd, byte[] mac, String name, String model) {
		// out.write(int) keeps only the low byte, so cmd, each tag id and each length must fit in
		// 0 to 255.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(cmd);
		out.write(mac, 0, 6);
		out.write(new byte[] {4, 3, 0, 0}, 0, 4);
		for (Object[] tag : new Object[][] {{1, name}, {40, model}}) {
			byte[] value = ((String) tag[1]).getBytes();
			// Each tag is a two-byte id with a zero high byte, then a two-byte length with a zero
			// high byte, then the value bytes; a value over 255 bytes would not fit that length.
			out.write(0);
			out.write((Integer) tag[0]);
			out.write(0);
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}
}
