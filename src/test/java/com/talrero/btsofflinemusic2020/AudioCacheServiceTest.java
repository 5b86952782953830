/*
 * Tests AudioCacheService under Robolectric against the local server that FileDownloaderTest
 * starts. Each test drives the service through onStartCommand intents or direct calls, then runs
 * the worker services it asked for (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by taking their intents off the application's started-service queue.
 * Robolectric only records those start requests, so nothing runs until take or run picks an intent
 * up. Outcomes are checked through the broadcasts gathered by record, the cache map's entries and
 * the files on disk. setUp gives every test a fresh server and a directly bound service, and
 * tearDown takes both down.
 */
package com.talrero.btsofflinemusic2020;

import static com.talrero.btsofflinemusic2020.FileDownloaderTest.DL;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.EXTRA;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.SONG;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.app;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.names;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.record;
import static com.talrero.btsofflinemusic2020.FileDownloaderTest.waitFor;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the service's broadcast actions; tests append names such as STATUS_CHANGE,
	 * DELETED, SAVED or ERROR.
	 */
	static final String AC = "com.talrero.btsofflinemusic2020.AudioCache.broadcast.";
	/**
	 * Prefix of the command actions given to onStartCommand, completed as DOWNLOAD, DELETE,
	 * SAVE_CACHE or LOAD_CACHE.
	 */
	static final String ACTION = "com.talrero.btsofflinemusic2020.AudioCache.action.";

	String base;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		base = FileDownloaderTest.startServer();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The cast is unchecked because onBind returns a plain IBinder; the test then calls the
		// service's methods directly instead of through intents.
		@SuppressWarnings("unchecked")
		final LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
		service = binder.getService();
	}

	@After
	public void tearDown() {
		// The service is destroyed first; the release latch that the cancel test also counts down
		// is then opened, so a response the server is holding back can end before the server
		// stops.
		controller.destroy();
		FileDownloaderTest.release.countDown();
		FileDownloaderTest.server.stop(0);
	}

	/** The next service of that class that was started, skipping others. */
	static Intent take(Class<?> type) throws InterruptedException {
		// A one-element array, because the lambda handed to waitFor can only capture effectively
		// final locals.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Drains the queue until the first intent for the wanted class; intents for other
			// classes taken on the way are dropped, and any after the match stay queued.
			while (found[0] == null && (next = shadowOf(app()).getNextStartedService()) != null) {
				if (next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Starts the next requested service of that class; an IntentService works on its own thread. */
	static <T extends Service> ServiceController<T> run(Class<T> type) throws InterruptedException {
		// Flags 0 and start id 1. An IntentService handles the intent on its own worker thread, so
		// callers still wait for the result.
		return Robolectric.buildService(type, take(type)).create().startCommand(0, 1);
	}

	private void command(String action, String extra, String value) {
		// Extras are keyed as EXTRA plus the short name, and the start id is 1 for every command
		// sent this way.
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
	}

	private void download(String url) throws InterruptedException {
		// Queuing must be accepted, and the download request it starts is then run and awaited
		// until the map reports the URL cached.
		assertTrue(service.queueDownload(url));
		run(FileDownloader.class);
		waitFor(() -> service.isCached(url));
	}

	private static void goOffline() {
		// Reports a disconnected Wi-Fi network as the active one, which is how these tests put the
		// service offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** A cache file holding one downloaded entry, written as the saver writes it. */
	private static void writeCacheFile(String filename, String url) throws IOException {
		// The map is built with the service's default size and then saved under the given name;
		// the path it records is made up, and no file is written there.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		map.markDownloaded(url, "/sdcard/" + filename + ".mp3");
		map.save(app(), filename);
	}

	private static List<String> statuses(List<Intent> seen) {
		final List<String> statuses = new ArrayList<>();
		for (Intent intent : seen) {
			// One STATUS value per broadcast, kept in arrival order, so a test can assert the
			// whole sequence.
			statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return statuses;
	}

	@Test
	public void downloadIntentQueuesDownloadsAndCaches() throws InterruptedException {
		final String url = base + "/song.mp3";
		final List<Intent> status = record(AC + "STATUS_CHANGE");
		final List<Intent> already = record(AC + "ALREADY_IN_CACHE");
		// the notification as it stands right after the service handled each PROGRESS
		final int[] progress = new int[2];
		final IntentFilter filter = new IntentFilter(DL + "PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the notification at the moment each PROGRESS broadcast arrives; each one
				// overwrites the array, so after the download it holds the last one's progress and
				// maximum.
				final Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				progress[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
				progress[1] = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			}
		}, filter);

		command("DOWNLOAD", "FROM_URI", url);
		run(FileDownloader.class);
		waitFor(() -> service.isCached(url));

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(status));
		// Progress equal to its maximum, both equal to the SONG byte count, shows the last update
		// came from a finished download.
		assertEquals(SONG, progress[0]);
		assertEquals(SONG, progress[1]);
		final File file = new File(service.getCachePath(url));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertEquals(SONG, file.length());

		// Queuing an already cached URL is still accepted, but it answers with ALREADY_IN_CACHE
		// carrying the existing path instead of starting a download.
		assertTrue(service.queueDownload(url));
		waitFor(() -> already.size() == 1);
		assertEquals(file.getPath(), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// nothing is downloading, so no notification stays
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteIntentRemovesCachedFile() throws InterruptedException {
		final String url = base + "/small.mp3";
		download(url);
		final File file = new File(service.getCachePath(url));
		// Recording starts after the download, so the list holds only the delete's broadcast.
		final List<Intent> deleted = record(AC + "DELETED");

		// deleting a downloaded file needs no network
		goOffline();
		command("DELETE", "FROM_URI", url);
		waitFor(() -> deleted.size() == 1);

		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(url, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void cancelDownloadOfQueuedUrlEndsCancelled() throws InterruptedException {
		final String url = base + "/slow.mp3";
		// DOWNLOADED is recorded too, so a download that finished despite the cancel would show up
		// in the names.
		final List<Intent> cancelled = record(DL + "CANCELLED", DL + "DOWNLOADED");
		assertTrue(service.queueDownload(url));
		// The intent is taken without being started, so the test controls when the downloader sees
		// it.
		final Intent request = take(FileDownloader.class);
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// called directly, as the controller's startCommand would run the main looper and let
		// DOWNLOADING through
		downloader.get().onStartCommand(request, 0, 1);
		// The server has received the request for the slow file; the item is still QUEUED because
		// the main looper has not yet delivered DOWNLOADING.
		assertTrue(FileDownloaderTest.hit.await(10, SECONDS));
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url).status);

		service.cancelDownload(url);
		// The cancel sends the downloader a second request, delivered here by hand with start id
		// 2.
		downloader.get().onStartCommand(take(FileDownloader.class), 0, 2);
		// the downloader called stopSelf(), which destroys it on a device
		downloader.destroy();
		FileDownloaderTest.release.countDown();
		// once from the cancel request, once when the download thread stops
		waitFor(() -> cancelled.size() == 2);

		assertEquals(Arrays.asList("CANCELLED", "CANCELLED"), names(cancelled));
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(new File(service.getCachePath(url)).exists());
		// The server's slowSent flag stays false.
		assertFalse(FileDownloaderTest.slowSent);
	}

	@Test
	public void saveCacheWritesWhatLoadCacheReadsBack() throws InterruptedException {
		final String url = base + "/small.mp3";
		final String other = base + "/other.mp3";
		download(url);
		final List<Intent> saved = record(AC + "SAVED");

		command("SAVE_CACHE", "FILENAME", "round.cache");
		run(AudioCacheSaver.class);
		waitFor(() -> saved.size() == 1);
		// With ONLY_IF_CHANGED set, the service starts a saver only when the map changed after the
		// last save.
		final Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "round.cache")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(onlyIfChanged, 0, 2);
		// No change since the first save, so no saver was asked for.
		assertNull(shadowOf(app()).peekNextStartedService());
		// The short sleeps put each following change at a later clock time than the step before
		// it.
		Thread.sleep(5);
		service.setItemStatus(other, CacheItem.Status.QUEUED);
		service.onStartCommand(onlyIfChanged, 0, 3);
		// a change made while that save runs stays unsaved after it
		Thread.sleep(5);
		service.setItemStatus(base + "/during.mp3", CacheItem.Status.QUEUED);
		run(AudioCacheSaver.class);
		waitFor(() -> saved.size() == 2);
		// The change made during the second save is still unsaved, so this request starts a third
		// saver; without it run would time out waiting.
		service.onStartCommand(onlyIfChanged, 0, 4);
		run(AudioCacheSaver.class);
		waitFor(() -> saved.size() == 3);

		// Clears any registration under this name, so the wait below ends only when the loader has
		// registered what it read.
		AudioCacheService.registerCache("round.cache", null);
		command("LOAD_CACHE", "FILENAME", "round.cache");
		run(AudioCacheLoader.class);
		waitFor(() -> AudioCacheService.getRegisteredCache("round.cache") != null);
		final CacheItem before = service.getCacheItem(url);
		final CacheItem after = AudioCacheService.getRegisteredCache("round.cache").getItem(url);
		// Compared field by field: path, status, progress and the complete flag must survive the
		// save and load.
		assertEquals(Arrays.asList(before.path, before.status, before.progress, before.complete),
				Arrays.asList(after.path, after.status, after.progress, after.complete));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheService.getRegisteredCache("round.cache").getStatus(other));
	}

	@Test
	public void setCurrentFileMergesIntoFirstNamedAndSavesItWhenSwitching() throws Exception {
		final String saved = base + "/saved.mp3";
		final String url = base + "/small.mp3";
		writeCacheFile("first.cache", saved);
		download(url);
		command("LOAD_CACHE", "FILENAME", "first.cache");
		run(AudioCacheLoader.class);
		waitFor(() -> AudioCacheService.getRegisteredCache("first.cache") != null);

		// Switching to the loaded file's name merges the service's current entries into it, so
		// both the saved and the downloaded URL are cached.
		service.setCurrentFile("first.cache");
		assertTrue(service.isCached(saved));
		assertTrue(service.isCached(url));

		final List<Intent> savedFiles = record(AC + "SAVED");
		// Switching away saves the first file through a saver, and the service then follows the
		// second file, which does not hold the downloaded URL.
		service.setCurrentFile("second.cache");
		run(AudioCacheSaver.class);
		waitFor(() -> savedFiles.size() == 1);
		assertEquals("first.cache", savedFiles.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(app(), "first.cache").isCached(url));
		assertFalse(service.isTracked(url));
	}

	@Test
	public void mergeAndDeleteTakesOtherFilesEntriesAndDeletesIt() throws Exception {
		final String saved = base + "/saved.mp3";
		final String url = base + "/small.mp3";
		writeCacheFile("other.cache", saved);
		download(url);

		service.mergeAndDelete("other.cache");
		run(AudioCacheLoader.class);
		// The loader deletes the other file once its entries are merged, so its absence marks the
		// end of the merge.
		waitFor(() -> !app().getFileStreamPath("other.cache").exists());

		assertTrue(service.isCached(saved));
		assertTrue(service.isCached(url));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
		final String url = base + "/small.mp3";
		final List<Intent> downloaded = record(AC + "DOWNLOADED");
		service.setCurrentFile("x.cache");
		assertTrue(service.queueDownload(url));
		// The file is switched while the download is still queued, so the finished download
		// belongs to x.cache and an updater is started to write it there.
		service.setCurrentFile("y.cache");

		run(FileDownloader.class);
		run(AudioCacheUpdater.class);
		waitFor(() -> downloaded.size() == 1);

		assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		final AudioCacheMap recorded = AudioCacheMap.load(app(), "x.cache");
		assertTrue(recorded.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(url));
		assertTrue(new File(recorded.getPath(url)).exists());
		assertFalse(service.isTracked(url));
	}

	@Test
	public void mapEvictsLeastRecentlyUsedEntryAndDeletesItsFile() throws InterruptedException {
		final String older = base + "/small-older.mp3";
		final String unused = base + "/small-unused.mp3";
		download(older);
		download(unused);
		final File olderFile = new File(service.getCachePath(older));
		final File unusedFile = new File(service.getCachePath(unused));
		final List<Intent> deleted = record(AC + "DELETED");
		// Reading the older entry makes it the more recently used one, leaving the other as the
		// least recently used.
		assertTrue(service.isCached(older));

		// With a map size of N, the two downloads plus N - 1 fillers make N + 1 entries, one over
		// the limit, so exactly one entry is evicted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
			service.setItemStatus(base + "/fill" + i, CacheItem.Status.READY);
		}
		waitFor(() -> deleted.size() == 1);

		assertEquals(unused, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(unusedFile.exists());
		assertFalse(service.isTracked(unused));
		assertTrue(olderFile.exists());
		assertTrue(service.isCached(older));
	}

	@Test
	public void refusedDownloadBadCacheFileUndeletableEvictionAndOfflineFail() throws Exception {
		final List<Intent> errors = record(AC + "ERROR");
		final String page = base + "/page.mp3";
		// Queuing is accepted; the refusal comes later from the downloader, with an error whose
		// message names the text/html type.
		assertTrue(service.queueDownload(page));
		run(FileDownloader.class);
		waitFor(() -> errors.size() == 1);
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

		try (OutputStream out = app().openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
			out.write("not a cache file\n".getBytes());
		}
		// A file that is not a saved cache makes the loader broadcast ERROR and register nothing
		// under that name.
		command("LOAD_CACHE", "FILENAME", "bad.cache");
		run(AudioCacheLoader.class);
		waitFor(() -> errors.size() == 2);
		assertNull(AudioCacheService.getRegisteredCache("bad.cache"));

		// a folder with a file in it cannot be deleted
		service.setCurrentFile("evict.cache");
		final File folder = new File(app().getFilesDir(), "busy");
		// mkdirs creates both the folder and a directory inside it, so the folder is not empty.
		new File(folder, "inside").mkdirs();
		final AudioCacheMap map = AudioCacheService.getRegisteredCache("evict.cache");
		map.markDownloaded(base + "/busy.mp3", folder.getPath());
		// One busy entry plus N fillers is N + 1 entries, so the busy entry, the least recently
		// used, is evicted and its path cannot be deleted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemStatus(base + "/fill" + i, CacheItem.Status.READY);
		}
		waitFor(() -> errors.size() == 3);
		assertEquals("Unable to delete file " + folder.getPath(), errors.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));

		goOffline();
		// Offline, queuing is refused and no foreground notification is left behind.
		assertFalse(service.queueDownload(base + "/song.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
