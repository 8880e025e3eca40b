/*
 * Integration test of the transfer proxy against a stub NAS serving a temporary folder. Each test
 * starts a NAS holding 300000 repeatable random bytes in Public/clip.bin.
 * servesBytesRangesAndCache logs in, asks CommonResource for a proxy URL to that file, and checks
 * whole reads and byte ranges through three URL forms: the NAS file, the same file with a cache
 * path, and a local file. stopAll calls the proxy start with false and stops the NAS after every
 * test.
 */
package com.zendavel.TransferHttpServer.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.RequestHandler.TransferRequestHandler;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.qfilehd.common.CommonResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import nasstub.NasServer;

/**
 * The local proxy of CommonResource.getUrlFromTransferHttpServer returns a NAS file's exact bytes
 * and exact ranges, and a cache-file URL keeps serving the file from its cache once the NAS is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferHttpServerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private NasServer nas;
	private byte[] data;

	@Before
	public void startNas() throws Exception {
		File root = Files.createTempDirectory("nas").toFile();
		new File(root, "Public").mkdirs();
		data = new byte[300000];
		// Seed 7 makes the bytes the same on every run, so a failure repeats.
		new Random(7).nextBytes(data);
		Files.write(new File(root, "Public/clip.bin").toPath(), data);
		NasServer.Settings settings = new NasServer.Settings();
		settings.root = root;
		// The test builds its URLs from nas.settings.port after start rather than from this value.
		settings.port = 0;
		nas = NasServer.start(settings);
	}

	@After
	public void stopAll() {
		CommonResource.startTransferHttpServer(context, false, null);
		// nas is null when the test already stopped it itself.
		if (nas != null) {
			nas.stop();
		}
	}

	private static HttpURLConnection open(String url, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return connection;
	}

	/**
	 * try-with-resources closes the stream even when reading fails.
	 */
	private static byte[] body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private String nasFileUrl() throws Exception {
		String base = "http://127.0.0.2:" + nas.settings.port;
		String login = new String(body(open(base + "/cgi-bin/authLogin.cgi?user=admin&pwd=YWRtaW4%3D", null)), StandardCharsets.UTF_8);
		// (?s) lets .* cross line breaks, so the whole reply is replaced by the authSid text; a
		// reply without that tag comes back unchanged.
		String sid = login.replaceAll("(?s).*<authSid>([^<]*)</authSid>.*", "$1");
		return base + "/cgi-bin/filemanager/utilRequest.cgi?func=get_viewer&sid=" + sid + "&source_path=/Public&source_file=clip.bin";
	}

	@Test
	public void servesBytesRangesAndCache() throws Exception {
		String nasUrl = nasFileUrl();
		String url = CommonResource.getUrlFromTransferHttpServer(context, nasUrl, "server-1");
		// at this device's network address (a machine without one has only its loopback)
		String address = NetworkCheck.getIPAddress(true);
		assertTrue(url, url.startsWith("http://" + (address.isEmpty() ? "127.0.0.1" : address) + ":"));
		assertArrayEquals(data, body(open(url, null)));

		// Range ends are inclusive, so bytes 1000 to 1999 are 1000 bytes, matching
		// copyOfRange(1000, 2000), whose end is exclusive; 206 is Partial Content.
		HttpURLConnection ranged = open(url, "bytes=1000-1999");
		assertEquals(206, ranged.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), body(ranged));

		File cache = new File(context.getCacheDir(), "clip.cache");
		// Keeps everything before PATTERN, the proxy's scheme, host and port, and appends the
		// cache-file parameters.
		String cacheUrl = url.substring(0, url.indexOf(TransferRequestHandler.PATTERN))
				+ TransferRequestHandler.makeCacheFileUrlParams(nasUrl, cache.getPath());
		assertArrayEquals(data, body(open(cacheUrl, null)));
		// The cache file may still be missing when the body has been read, so this waits up to 50
		// times 100 ms, 5 seconds, before checking its size.
		for (int i = 0; i < 50 && !cache.exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals(data.length, cache.length());
		SQLiteDatabase db = CacheFileDatabaseManager.getInstance().openDatabase();
		try {
			assertEquals(data.length, CacheFileDatabaseManager.getInstance().getHelper().queryCacheFileInfo(db, cache.getPath()).getFileSize());
		} finally {
			// Paired with openDatabase in finally, so the database is closed even when the
			// assertion fails.
			CacheFileDatabaseManager.getInstance().closeDatabase();
		}

		nas.stop();
		// Cleared so stopAll doesn't stop the NAS a second time.
		nas = null;
		// With the NAS gone, correct bytes for this range can only come from the cache file.
		HttpURLConnection cached = open(cacheUrl, "bytes=5000-5999");
		assertEquals(206, cached.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(data, 5000, 6000), body(cached));

		// a file of this device is served the same way
		String localUrl = url.substring(0, url.indexOf(TransferRequestHandler.PATTERN))
				+ TransferRequestHandler.makeLocalFileUrlParams(cache.getPath());
		assertArrayEquals(data, body(open(localUrl, null)));
		// bytes=10-19 gives 10 bytes, matching copyOfRange(10, 20).
		HttpURLConnection localRange = open(localUrl, "bytes=10-19");
		assertEquals(206, localRange.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(data, 10, 20), body(localRange));
	}
}
