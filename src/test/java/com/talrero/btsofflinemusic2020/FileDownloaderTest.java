/*
 * Tests the FileDownloader service against a local HTTP server on a free port. Each test gets a
 * fresh server and a fresh LocalBroadcastManager, and records the downloader's five broadcast
 * actions in the order they arrive. handle calls onHandleIntent directly on the test thread, so a
 * download finishes before handle returns; it then idles the main looper so the queued broadcasts
 * reach the recorder. Tests compare the short action names, the extras and the file left on disk.
 */
package com.talrero.btsofflinemusic2020;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Short extra and action names are appended to these prefixes, for example DL + "PROGRESS".
	 */
	static final String EXTRA = "com.talrero.btsofflinemusic2020.extra.";
	static final String DL = "com.talrero.btsofflinemusic2020.FileDownloader.broadcast.";
	static final int MIB = 1024 * 1024;
	/**
	 * 5 * 1,048,576 = 5,242,880 bytes.
	 */
	static final int SONG = 5 * MIB;

	static HttpServer server;
	/**
	 * /slow.mp3 (64 MiB) sends 1 MiB, counts down hit and waits for release before the rest, so
	 * the client is still short of its first progress step (2 MiB) until release.
	 */
	static CountDownLatch hit, release;
	/** Set once /slow.mp3 could send all of its body: it cannot when the client stopped reading. */
	static volatile boolean slowSent;

	/**
	 * Starts a fresh LocalBroadcastManager and serves on 127.0.0.1: /small* 4096 bytes, /page* as
	 * text/html, /missing* 404, /slow* as above, anything else SONG bytes of audio/mpeg.
	 */
	static String startServer() throws IOException {
		// LocalBroadcastManager is a process singleton that would carry receivers over from earlier tests
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		slowSent = false;
		hit = new CountDownLatch(1);
		release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool means a /slow handler blocked on release does not stop other requests from
		// being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/missing")) {
				// A length of -1 means the response has no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// The body written below must be exactly this size, because a positive length in
			// sendResponseHeaders fixes the Content-Length.
			final int size = path.startsWith("/small") ? 4096 : path.startsWith("/slow") ? 64 * MIB : SONG;
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, size);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/slow")) {
					out.write(new byte[MIB]);
					out.flush();
					hit.countDown();
					// Waits at most 10 seconds. tearDown counts release down, so a handler that is
					// still waiting ends promptly.
					release.await(10, SECONDS);
					// far more than socket buffers hold, so this fails once the client stops reading
					for (int i = 1; i < 64; i++) {
						out.write(new byte[MIB]);
					}
					slowSent = true;
				} else {
					out.write(new byte[size]);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		// The base URL carries the port that was actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Intents of the given local broadcasts, in the order they arrive. */
	static List<Intent> record(String... actions) {
		// LocalBroadcastManager delivers on the main looper, so entries appear here only after
		// that looper is idled.
		final List<Intent> seen = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Every category an intent carries must also be in the filter, so this lets broadcasts
		// tagged with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return seen;
	}

	static List<String> names(List<Intent> seen) {
		final List<String> names = new ArrayList<>();
		for (Intent intent : seen) {
			// Keeps the text after the last dot; for example DL + "DOWNLOADED" becomes
			// "DOWNLOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	/** Runs the main looper until the condition holds, for background threads and AsyncTasks. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 2000 tries with a 5 ms sleep between them, so at least 10 seconds pass before it
		// times out. Each try idles the looper first so posted callbacks can change the condition.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}

	String base;
	List<Intent> seen;

	@Before
	public void setUp() throws IOException {
		base = startServer();
		// This must run after startServer, because startServer replaces the LocalBroadcastManager
		// singleton; a receiver registered before that would be lost with the old instance.
		seen = record(DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED", DL + "CANCELLED", DL + "ERROR");
	}

	@After
	public void tearDown() {
		// Frees any /slow handler still waiting before the server stops without delay.
		release.countDown();
		server.stop(0);
	}

	private Intent request(String uri, String toPath, boolean overwrite) {
		return new Intent(app(), FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", toPath)
				.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
				.putExtra(EXTRA + "OVERWRITE", overwrite);
	}

	private void handle(Intent intent) {
		// Calling onHandleIntent directly runs the download to its end on this thread instead of
		// on the service's worker thread.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadIntoFolderBroadcastsProgressAndLeavesFile() {
		final File folder = new File(app().getFilesDir(), "music");
		folder.mkdirs();
		// TO_PATH names a folder here, and the file takes its name from the last segment of the
		// URL path.
		handle(request(base + "/song.mp3", folder.getPath(), true));

		// progress every 2 MiB and at the end of the 5 MiB body
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), names(seen));
		// Index 3 is the last PROGRESS broadcast, sent at the end of the body, so its byte count
		// is the full 5,242,880.
		assertEquals((long) SONG, seen.get(3).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		final File file = new File(folder, "song.mp3");
		assertEquals(file.getAbsolutePath(), seen.get(4).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(SONG, file.length());
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws IOException {
		final File file = new File(app().getFilesDir(), "kept.mp3");
		Files.write(file.toPath(), "old".getBytes());
		// With overwrite off and a file already in place, the only broadcast is DOWNLOADED, with
		// no DOWNLOADING before it, and the old content stays.
		handle(request(base + "/song.mp3", file.getPath(), false));

		assertEquals(Arrays.asList("DOWNLOADED"), names(seen));
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void refusedTypeHttpErrorAndMissingPathBroadcastError() {
		final File file = new File(app().getFilesDir(), "never.mp3");
		handle(request(base + "/page.mp3", file.getPath(), true));
		handle(request(base + "/missing.mp3", file.getPath(), true));
		handle(request(base + "/song.mp3", null, true));

		// The text/html page and the 404 each broadcast DOWNLOADING and then ERROR. The missing
		// TO_PATH broadcasts ERROR alone.
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), names(seen));
		assertTrue(seen.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(seen.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals("Invalid parameters", seen.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// None of the three failures leaves a file behind.
		assertFalse(file.exists());
	}

	@Test
	public void cancelWithoutExtrasIsBroadcastAndItsQueuedCopyStartsNoDownload() {
		// This intent carries only the cancel action and no extras.
		final Intent cancel = new Intent("com.talrero.btsofflinemusic2020.FileDownloader.action.CANCEL", null, app(), FileDownloader.class);
		// The cancel is delivered through onStartCommand first, as Android would deliver it. The
		// same intent, now given a FROM_URI, then reaches onHandleIntent as its queued copy would,
		// and no DOWNLOADING broadcast follows.
		Robolectric.buildService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
		handle(cancel.putExtra(EXTRA + "FROM_URI", base + "/song.mp3"));

		assertEquals(Arrays.asList("CANCELLED"), names(seen));
	}
}
