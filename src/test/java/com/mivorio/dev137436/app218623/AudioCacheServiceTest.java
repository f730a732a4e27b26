/*
 * Drives AudioCacheService and FileDownloader under Robolectric against a local HTTP server. It
 * checks where downloads land, which broadcasts they send, and how cancel, errors, deletion and
 * index files behave, and that nothing is queued offline. Services are built once per class and
 * then reused, so intents started by the code under test reach the same instance the test holds.
 * until() drains those started intents and idles the main looper while the download worker runs on
 * its own thread. The server handlers share the hit counter and the release latch with the tests,
 * and a /slow response stays blocked part way until the latch opens.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mivorio.dev137436.app218623.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the app uses, as in P + "extra.FROM_URI".
	 */
	private static final String P = "com.mivorio.dev137436.app218623.";
	/**
	 * Body of every response, 20000 bytes, sent in two writes of 8192 and 11808 bytes, so a
	 * download can be caught while it is under way.
	 */
	private static final byte[] BODY = new byte[20000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers are keyed by service class name, so a second start of the same class reaches the
	 * existing instance instead of building a new one.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Opened once, by a test or by tearDown; until then every /slow request is held after its
	 * first 8192 bytes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts requests before any response is written; a count of zero or one proves whether a
	 * download was ever fetched.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	/**
	 * Incremented before each use, so the first start gets id 1.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			// Only /page is served as HTML; every other path is labelled as audio.
			ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is always BODY.length, even for the 404, so the client fails on
			// the status alone.
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY, 0, 8192);
				out.flush();
				// This blocks only the handler's own thread; the cached pool set below keeps other
				// requests served in the meantime.
				if (path.equals("/slow"))
					release.await();
				out.write(BODY, 8192, BODY.length - 8192);
			} catch (Exception e) {
				// the client went away
			}
		});
		// A cached pool gives each request its own thread, so a blocked /slow response does not
		// hold up the next request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void tearDown() {
		// The latch is opened first so a still-blocked /slow handler can finish before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService startCache(String action, String uri) {
		// The action becomes P + "AudioCache.action." + action, for example the DOWNLOAD action,
		// and the explicit component routes it to AudioCacheService.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// The same uri serves as source and file name; START passes null.
		intent.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.FILENAME", uri).putExtra(P + "extra.AUTOPLAY", true);
		start(intent);
		// Returns the instance kept in services, which is the same object on every call within a
		// test.
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, c);
		}
		// withIntent makes onStartCommand see this intent, and each start gets the next id: 1, 2,
		// 3 and so on.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	/** Starts the services the code asks for and runs the main looper until done holds. */
	private void until(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms and fails with "timed out" once 10 s pass with done still false.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Services started by the code under test are only recorded by the shadow application,
			// so each one is taken off that queue and started here.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
				start(i);
			// Runs main-thread work posted in the meantime, such as the results of the download
			// worker.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The download worker broadcasts while the test reads, so each read takes a copy. */
	private Intent sent(String action) {
		Intent found = null;
		// found keeps being overwritten, so the latest matching broadcast wins, or null if there
		// is none.
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
			if ((P + action).equals(i.getAction()))
				found = i;
		return found;
	}

	private int count(String action) {
		int n = 0;
		// Needed where one action repeats, as LOADED does after every cache switch.
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
			n += (P + action).equals(i.getAction()) ? 1 : 0;
		return n;
	}

	/** A completed item whose file exists. */
	private String completed(AudioCacheService cache, String uri) throws Exception {
		// Writes the file at the path the service would choose itself, records it as the item's
		// path and marks it completed, as a finished download would.
		String path = cache.generatePath(uri);
		// mkdirs keeps the write from failing when the cache folder does not exist yet.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), BODY);
		cache.setPath(uri, path);
		cache.setCompleted(uri, true);
		return path;
	}

	@Test
	public void downloadLandsInCacheFolder() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService cache = startCache("DOWNLOAD", uri);
		// The DOWNLOAD start asks for a FileDownloader; until() starts it and waits for the final
		// broadcast.
		until(() -> sent("AudioCache.broadcast.DOWNLOADED") != null);
		String path = cache.getPath(uri);
		assertEquals(cache.generatePath(uri), path);
		assertTrue(path.startsWith(cache.getCacheDirPath()));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.getItem(uri).completed);
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(path, sent("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
		// The last PROGRESS broadcast must report all 20000 bytes.
		assertEquals(BODY.length, sent("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		Intent done = sent("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void completedItemIsNotDownloadedAgain() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService cache = startCache("START", null);
		String path = completed(cache, uri);
		startCache("DOWNLOAD", uri);
		// A DOWNLOAD for an item that is already complete must start no FileDownloader and send no
		// HTTP request.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, hits.get());
		assertEquals(path, sent("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void refusedTypeOrErrorStatusEndsInError() throws Exception {
		// /page must fail on its content type and /missing on its 404 status; broadcasts are
		// cleared each round so sent() finds this round's ERROR.
		for (String uri : new String[] {url("/page"), url("/missing")}) {
			shadowOf(app).clearBroadcastIntents();
			AudioCacheService cache = startCache("DOWNLOAD", uri);
			until(() -> sent("AudioCache.broadcast.ERROR") != null);
			assertEquals(CacheState.ERROR, cache.getStatus(uri));
			assertFalse(cache.isCompleted(uri));
			Intent error = sent("AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
			String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
			// HTML must give exactly this message, while the 404 message only has to name the
			// path.
			assertTrue(message, uri.endsWith("/page") ? message.equals("Unacceptable content-type.") : message.contains("/missing"));
		}
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = url("/slow");
		AudioCacheService cache = startCache("DOWNLOAD", uri);
		// Waits until the first 8192 bytes have arrived and the handler is blocked, so the cancel
		// hits a download that is in progress.
		until(() -> cache.getStatus(uri) == CacheState.DOWNLOADING && sent("FileDownloader.broadcast.PROGRESS") != null);
		cache.cancelDownload(uri);
		until(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		// Only now does the server send the rest. Idling the FileDownloader loopers and then the
		// main looper runs whatever the worker still posts, and none of it may undo the cancel.
		release.countDown();
		for (Looper worker : ShadowLooper.getAllLoopers())
			if (worker.getThread().getName().contains("FileDownloader"))
				shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
		// The partly written file must be gone.
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(cache.isCompleted(uri));
		assertNull(sent("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelOfAQueuedDownloadSkipsIt() throws Exception {
		String running = url("/slow"), queued = url("/queued.mp3");
		// Both FileDownloader starts are made directly; the first blocks on /slow, so the second
		// is still waiting when its CANCEL arrives.
		for (String uri : new String[] {running, queued})
			start(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
					.putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
		start(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", queued));
		// Lets the running download finish so the worker moves on past the cancelled one.
		release.countDown();
		until(() -> sent("FileDownloader.broadcast.DOWNLOADED") != null && sent("FileDownloader.broadcast.CANCELLED") != null);
		assertEquals(running, sent("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(queued, sent("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
		// A single request shows the cancelled download never reached the server.
		assertEquals(1, hits.get());
		assertNull(sent("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void cutOffDownloadLeavesNoFile() throws Exception {
		// chunked, so the client sees the cut as an IOException rather than a short body
		server.createContext("/cut", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(BODY, 0, 8192);
			ex.getResponseBody().flush();
			// Throwing here drops the connection after 8192 bytes of the body.
			throw new IOException("cut off");
		});
		String uri = url("/cut");
		AudioCacheService cache = startCache("DOWNLOAD", uri);
		until(() -> sent("AudioCache.broadcast.ERROR") != null);
		// No partial file may remain at the path the cache would have used.
		assertFalse(new File(cache.generatePath(uri)).exists());
	}

	@Test
	public void deleteRemovesCompletedFile() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService cache = startCache("START", null);
		String path = completed(cache, uri);
		startCache("DELETE", uri);
		until(() -> sent("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		// Deletion must also clear the completed flag.
		assertFalse(cache.isCompleted(uri));
		assertEquals(uri, sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void indexFilesSaveLoadAndSwitch() throws Exception {
		AudioCacheService cache = startCache("START", null);
		cache.setPath("u1", "/p1");
		cache.setStatus("u1", CacheState.DOWNLOADED);
		cache.setCompleted("u1", true);
		// SAVE_CACHE and LOAD_CACHE carry the index file name in the FROM_URI extra.
		startCache("SAVE_CACHE", "a.dat");
		until(() -> sent("AudioCache.broadcast.SAVED") != null);
		// Changed after the save, so only a real load can bring back true.
		cache.setCompleted("u1", false);
		startCache("LOAD_CACHE", "a.dat");
		until(() -> sent("AudioCache.broadcast.LOADED") != null);
		assertEquals("/p1", cache.getPath("u1"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus("u1"));
		assertTrue(cache.isCompleted("u1"));

		// a.dat is loaded: switching saves it and loads b.dat, new and empty, then back
		cache.switchCache("b.dat");
		// The earlier LOAD_CACHE sent the first LOADED, so the switch's own load is the second.
		until(() -> count("AudioCache.broadcast.LOADED") == 2);
		assertFalse(cache.contains("u1"));
		cache.setPath("u2", "/p2");
		cache.setStatus("u2", CacheState.ERROR);
		cache.switchCache("a.dat");
		until(() -> count("AudioCache.broadcast.LOADED") == 3);
		// a.dat brings u1 back as it was saved and has no u2, which existed only while b.dat was
		// loaded.
		assertTrue(cache.isCompleted("u1") && !cache.contains("u2"));
		cache.switchCache("b.dat");
		until(() -> count("AudioCache.broadcast.LOADED") == 4);
		// b.dat was saved when the cache switched away from it, so u2 returns with its path and
		// status.
		assertEquals("/p2", cache.getPath("u2"));
		assertEquals(CacheState.ERROR, cache.getStatus("u2"));
		assertFalse(cache.contains("u1"));
	}

	@Test
	public void offlineQueuesNothing() throws Exception {
		AudioCacheService cache = startCache("START", null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a disconnected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		String uri = url("/song.mp3");
		// With no connection, startDownload must return false, start nothing and leave the uri out
		// of the cache.
		assertFalse(cache.startDownload(uri, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.contains(uri));
	}
}
