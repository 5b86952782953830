/*
 * Keeps the download cache for one selected cache file at a time: a map from audio URLs to local
 * files and their status, with downloading, loading and saving handed off to other services.
 * startDownload posts a foreground notification, marks the URL pending and starts FileDownloader.
 * The downloader's local broadcasts come back to FileDownloaderReceiver, which updates item
 * status, rebroadcasts under the AudioCache actions, and saves if changed and leaves the
 * foreground once activeDownloads reaches zero. Maps are shared with the loader and saver through
 * a static registry keyed by file name. lastChangeTime and lastSaveTime decide whether a save is
 * needed. The four receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Name of the cache file whose map is currentCache; empty until setCurrentFile picks one.
	 * FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME against it to decide
	 * which cache a result belongs to.
	 */
	private String currentFileName = "";
	/**
	 * File the saver is writing right now. startSaving will not start a second save for the same
	 * name while it is set, and the saver receiver clears it to "" on SAVED, CANCELLED or ERROR
	 * for that name.
	 */
	private String savingFileName;
	/**
	 * URLs whose downloads this service started or saw begin and has not yet seen end. Each
	 * removal site sets it back to null once it empties, so null and empty both mean nothing is
	 * pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Set to the current time by every status change reported through cacheListener, by each
	 * completed load and by each merge.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the last save was started; copied into lastSaveTime only when that save reports SAVED.
	 */
	private long savingStartTime;
	/**
	 * A file to load once the running save finishes; the saver receiver starts it after any save
	 * outcome, and startLoading clears it when that file starts loading.
	 */
	private String pendingFileName = "";
	/**
	 * One count per foreground notification posted by startDownload, taken back when a tracked
	 * download finishes, is cancelled or fails. Each decrement clamps it at zero, and reaching
	 * zero ends the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Outside listener that receives each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheController.CacheStatusListener statusListener;
	/**
	 * Static, so it is shared by every instance of the service and outlives each one. Created
	 * lazily by registerCache as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private String loadingFileName;
	/**
	 * Set in onCreate; every broadcast this service sends and every receiver it registers goes
	 * through this local manager, so none of them leave the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update changes the same notification rather than
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call counts one more active download. Reusing the same notification ID means repeated
	 * calls replace a single notification instead of stacking new ones.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Installed as the removal callback on every map this service adopts. A successful removal is
	 * broadcast as DELETED; a failure is broadcast as ERROR with the URI in the FILE extra and a
	 * formatted message.
	 */
	private AudioCacheMap.FileRemovalCallback deleteListener = (uri, filePath, success) -> {
		if (success) {
			broadcastDeleted(uri, filePath);
		} else {
			broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
		}
	};
	/**
	 * onCreate replaces this initial map only when it is null or AudioCacheMap.EMPTY, then
	 * attaches cacheListener to whichever map is current.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * A null or empty key is ignored. A null cache removes the key's entry, and any other cache
	 * replaces the existing entry. The registry is created on first use, so the inner null check
	 * always passes.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, for a key with no entry, and before anything has been
	 * registered.
	 */
	public static AudioCacheMap getRegisteredCache(String key) {
		return key != null && key.length() > 0 && cacheRegistry != null ? cacheRegistry.get(key) : null;
	}

	/**
	 * Records "notfound_<filename>" as true in the private "AudioCacheService" preferences, which
	 * mergeAndDelete reads to skip that file later. apply() writes to disk asynchronously.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(filename), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver is handed only the file name, so the map is registered under that name first. A
	 * repeated call for the file already being saved is dropped until its result arrives. The
	 * start time is recorded so a later SAVED can move lastSaveTime to the moment this save began.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saveIntent.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", filename);
			savingFileName = filename;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * With no registered map, an empty map is made current, registered and a load is started; when
	 * LOADED later arrives for this name, the method runs again and takes the registered branch. A
	 * registered map is rewired to this service's callbacks and, when mergeFiles is set and it is
	 * a different map, has the current map's items merged into it before replacing it.
	 */
	private void setCurrentCache(String filename, boolean mergeFiles) {
		AudioCacheMap registered = getRegisteredCache(filename);
		if (registered == null) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = cacheListener;
			registerCache(filename, currentCache);
			startLoading(filename);
		} else {
			registered.removalCallback = deleteListener;
			registered.statusListener = cacheListener;
			if (mergeFiles && currentCache != null && registered != currentCache) {
				registered.mergeFrom(currentCache);
			}
			currentCache = registered;
		}
		// Set after the map swap, so currentFileName never names a cache other than the map just
		// installed.
		currentFileName = filename;
	}

	/**
	 * Called whenever the active download count drops to zero, and in onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	private void broadcastAlreadyCached(String uri, String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", uri);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private boolean hasUnsavedChanges() {
		// Change and save times both start at zero, so a new service reports no unsaved changes.
		// Only a SAVED broadcast advances lastSaveTime, to the time that save started, so changes
		// made while it ran stay pending; a cancelled or failed save leaves the changes pending.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing and alerts only once, so the frequent progress updates do not sound
	 * or vibrate again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet keeps one entry per URL, so adding a URL twice still needs only one removal.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Does nothing if this file is already loading, so repeated requests start a single loader.
	 * Clearing pendingFileName when it matches keeps the saver receiver from starting the same
	 * load a second time. The result arrives later as a broadcast handled by
	 * AudioCacheLoaderReceiver.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loader);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * This setter and the three status setters below do nothing once onDestroy has set
	 * currentCache to null.
	 */
	@Override
	public final void setItemProgress(String uri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	final void broadcastDownloaded(String uri, String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", uri);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public final void setItemComplete(String uri, boolean complete) {
		if (currentCache != null) {
			currentCache.setComplete(uri, complete);
		}
	}

	/**
	 * Returns true when the URL is already pending, when it is cached and its file still exists on
	 * disk, or when a download was queued. Returns false when offline, for a null or empty URL, or
	 * when there is no map. With reload set, the cache check is skipped. For example, a cached URL
	 * whose file was deleted from disk falls through and is downloaded again.
	 */
	@Override
	public final boolean startDownload(String url, boolean reload, boolean autoplay, PendingIntent readyCallback) {
		if (isPendingDownload(url)) {
			return true;
		}

		if (currentCache != null && url != null && url.length() > 0) {
			// A cached file is reported as READY and announced with ALREADY_IN_CACHE without
			// starting any download.
			if (!reload && currentCache.isCached(url)) {
				final String filePath = currentCache.getPath(url);
				if (new File(filePath).exists()) {
					currentCache.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyCached(url, filePath);
					return true;
				}
			}
			if (NetworkUtils.isOnline()) {
				// The notification is posted before the downloader starts, which also counts this
				// download in activeDownloads.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				currentCache.setStatus(url, CacheItem.Status.QUEUED);
				// Creates the cache directory if needed; the result is ignored because a directory
				// that already exists is fine.
				new File(currentCache.getDirectory()).mkdirs();
				// The path is created and stored in the map before the intent is built, so the
				// TO_PATH extra reads back the value just stored.
				final String filePath = currentCache.createPath(url);
				currentCache.setPath(url, filePath);
				final Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", url);
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", currentCache.getPath(url));
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache that is current now, so FileDownloaderReceiver
				// can tell whether the result still belongs to currentCache after a later switch
				// of files.
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.TIMESTAMP", System.currentTimeMillis());
				if (readyCallback != null) {
					downloader.putExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY_INTENT", readyCallback);
				}
				downloader.putExtra("com.talrero.btsofflinemusic2020.extra.OVERWRITE", false);
				// Passed to the downloader as the MIME types it must not accept for this audio
				// download.
				ArrayList<String> errors = new ArrayList<>();
				errors.add("text/html");
				downloader.putStringArrayListExtra("com.talrero.btsofflinemusic2020.extra.UNACCEPTABLE_MIME_TYPES", errors);
				startService(downloader);
				// Marked pending only after the downloader is started; the check at the top of the
				// method then stops duplicate requests for this URL until it finishes.
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	final void broadcastDeleted(String uri, String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", uri);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no detail is available.
	 */
	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED handler
	 * then merges the current map into it and deletes that file. It is skipped for the current
	 * file and for files already recorded as not found. The filename must not be null, and an
	 * empty name does nothing.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean tried = false;
			// Optimization: We don't want to try loading and merging with a
			// file that doesn't exist.
			if (filename.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					tried = prefs.getBoolean("notfound_".concat(filename), false);
				}
			}

			if (!tried && !filename.equals(currentFileName)) {
				final Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", filename);
				loader.putExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE", true);
				startService(loader);
			}
		}
	}

	/**
	 * Callers in this class pass the item's URI as the first argument, and it goes into the FILE
	 * extra.
	 */
	final void broadcastErrorMessage(String filename, String errorMessage) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The filename must not be null, and an empty name does nothing. Reselecting the current file
	 * is a no-op. When no file was selected yet, the new file is adopted with a merge. Otherwise
	 * the old map is registered and saved, then the new file is loaded or reused without merging.
	 * For example, switching from "a" to "b" starts a save of "a" and then makes "b" current.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentCache(filename, true);
					return;
				}
				registerCache(currentFileName, currentCache);
				saveToCache(currentFileName);
			}
			setCurrentCache(filename, false);
		}
	}

	private void saveToCache(String filename) {
		startSaving(filename, currentCache);
	}

	/**
	 * Also false for a null URL or when nothing is pending.
	 */
	final boolean isPendingDownload(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	@Override
	public final boolean queueDownload(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is sent to the downloader as a CANCEL request. The status,
	 * pending set and download count are updated later, when the downloader's CANCELLED broadcast
	 * arrives.
	 */
	@Override
	public final void cancelDownload(String url) {
		if (currentCache != null && url != null && url.length() > 0) {
			final CacheItem.Status status = currentCache.getStatus(url);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				final Intent cancelDownload = new Intent("com.talrero.btsofflinemusic2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", url);
				cancelDownload.putExtra("com.talrero.btsofflinemusic2020.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownload.putExtra("com.talrero.btsofflinemusic2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelDownload);
			}
		}
	}

	/**
	 * Returns true for any cached URL even though the file is deleted asynchronously; the outcome
	 * comes later as a DELETED or ERROR broadcast. A path that no longer exists on disk just
	 * resets the item to incomplete and READY, with no broadcast.
	 */
	@Override
	public final boolean deleteCachedFile(String url) {
		if (currentCache != null && url != null && url.length() > 0 && currentCache.isCached(url)) {
			final String filePath = currentCache.getPath(url);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					new DeleteFileTask(success -> {
						if (success) {
							currentCache.setComplete(url, false);
							currentCache.setStatus(url, CacheItem.Status.READY);
							broadcastDeleted(url, filePath);
						} else {
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
						}
					}).execute(filePath);
				} else {
					currentCache.setComplete(url, false);
					currentCache.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() after onDestroy has cleared the map.
	 */
	@Override
	public final CacheItem getCacheItem(String url) {
		if (currentCache != null) {
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isTracked(String url) {
		return currentCache != null && currentCache.isTracked(url);
	}

	@Override
	public final boolean isCached(String url) {
		return currentCache != null && currentCache.isCached(url);
	}

	/**
	 * This getter and the key getter below return "" when there is no current map.
	 */
	@Override
	public final String getCachePath(String url) {
		return currentCache != null ? currentCache.getPath(url) : "";
	}

	@Override
	public final String getCacheKey(String url) {
		return currentCache != null ? currentCache.getKey(url) : "";
	}

	final void broadcastLoaded(String cacheName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", cacheName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String cacheName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", cacheName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Each bind gets a new LocalBinder that wraps this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Sets up broadcasting, the low-importance notification channel (hidden on the lock screen,
	 * with no badge, lights or vibration) and the four receivers. Each receiver is registered only
	 * if it is not already set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY map so per-item changes never go into it, then makes sure
		// status changes reach cacheListener.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = cacheListener;
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save or load can be in flight yet, so both names start empty, which lets the
				// first request through the repeat guards.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so no late broadcast can act on a map
	 * being torn down. The map's callbacks are cleared because the map may stay in the static
	 * registry after this service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.removalCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The intent and its action must not be null. The START action and unknown actions only keep
	 * the service running, and SET_ITEM is ignored. For SAVE_CACHE and LOAD_CACHE a missing
	 * FILENAME falls back to the current file. START_NOT_STICKY means the system will not restart
	 * the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (!action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.START")) {
			if (action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
				// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports
				// pending changes; without it, the save always starts.
				if (!intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
					saveToCache(filename);
				}
			} else if (action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
				startLoading(filename);
			} else if (action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.SET_ITEM")) {
			} else if (action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.DOWNLOAD")) {
				startDownload(
						intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI"),
						intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY_INTENT")
				);
			} else if (action.equals("com.talrero.btsofflinemusic2020.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI"));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in a cache file other than
	 * the current one. The URI comes in the KEY extra and the path in PATH. Only URIs still
	 * pending here change the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.KEY");
				if (uri != null && uri.length() > 0) {

					final String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.PATH");

					// The autoplay callback is fired before the download bookkeeping; a cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY", false)) {
						final PendingIntent callback = intent.getParcelableExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY_INTENT");
						if (callback != null) {
							try {
								callback.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPendingDownload(uri)) {
						// Remove from our list of pending downloads
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// Send broadcast so other classes can react to the
						// download
						broadcastDownloaded(uri, path);

						// If there are zero active downloads, save the cache
						// if it changed and remove the foreground
						// notification.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.KEY");
				if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					// Remove from our list of pending downloads
					if (pendingUrls != null) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Decrement the active downloads
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.KEY");
				if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					// Remove from our list of pending downloads
					if (pendingUrls != null) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Decrement the active downloads
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * matches is true when a broadcast was tagged with the current cache file. Otherwise the
	 * DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR handlers still act whenever
	 * currentCache tracks the URI, so downloads survive a switch to a file that also lists them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.AUDIO_CACHE_FILENAME");
			final boolean matches = cacheFileName != null && cacheFileName.equals(currentFileName);
			if ("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (matches || currentCache.isTracked(uri))) {

					final String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH");

					currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// A download seen starting is added to the pending set, so its later end
					// updates the count and the set in the same way as downloads started here.
					addPendingUrl(uri);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", uri);
					broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (matches || currentCache.isTracked(uri)) {

						final String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH");

						// Marked complete before the status change, so listeners told about
						// DOWNLOADED see the item already complete.
						currentCache.setComplete(uri, true);
						currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY", false)) {
							final PendingIntent callback = intent.getParcelableExtra("com.talrero.btsofflinemusic2020.extra.AUTOPLAY_INTENT");
							if (callback != null) {
								try {
									callback.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URL is removed from the set, because
						// isPendingDownload would be false afterwards.
						boolean removePending = matches || isPendingDownload(uri);
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(uri, path);

						if (removePending) {
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the current map tracked this URI and was just updated, so a
					// download tagged with another cache file is recorded in both.
					if (!matches) {
						// The download belongs to another cache file, so let the updater record it there
						final String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
							final Intent updateCache = new Intent("com.talrero.btsofflinemusic2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, such as AUTOPLAY and
								// AUTOPLAY_INTENT, then overrides the cache file name, KEY and
								// PATH with the values checked above.
								updateCache.putExtras(intent.getExtras());
							}
							updateCache.putExtra("com.talrero.btsofflinemusic2020.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updateCache.putExtra("com.talrero.btsofflinemusic2020.extra.KEY", uri);
							updateCache.putExtra("com.talrero.btsofflinemusic2020.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
						}
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (matches || currentCache.isTracked(uri))) {
					final long downloaded = intent.getLongExtra("com.talrero.btsofflinemusic2020.extra.PROGRESS_BYTES", 0L);
					final long total = intent.getLongExtra("com.talrero.btsofflinemusic2020.extra.TOTAL_BYTES", 0L);

					// Shows only the last path segment: "/a/b/song.mp3" becomes "song.mp3", a path
					// using backslashes is split on the last "\", and a name with no separator is
					// kept whole.
					String filename = "";
					{
						String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH");
						if (path != null) {
							filename = path;
							int pos = filename.lastIndexOf('/');
							if (pos < 0) {
								pos = filename.lastIndexOf('\\');
							}
							if (pos >= 0) {
								filename = filename.substring(pos + 1);
							}
						}
					}

					// Byte counts are cast to int for the progress bar; a missing TOTAL_BYTES
					// gives a maximum of 0.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) downloaded, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (matches || currentCache.isTracked(uri))) {
					// The status is set for any tracked URI, but the count and pending set change
					// only for matching or pending ones.
					currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
					if (matches || isPendingDownload(uri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (matches || currentCache.isTracked(uri))) {
					// A non-empty downloader message is forwarded without a FILE extra; otherwise
					// the generic error is sent.
					currentCache.setStatus(uri, CacheItem.Status.ERROR);
					final String error = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.ERROR_MESSAGE", error);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					if (matches || isPendingDownload(uri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Results for a merge request are told apart from ordinary loads by
	 * the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE", false);
					// The loaded map of the other file takes in the current map's items and
					// becomes current under the current file name. The other file is then deleted
					// from app storage, marked not found so mergeAndDelete skips it from now on,
					// and dropped from the registry. lastChangeTime is bumped so the merged result
					// is saved on the next saveIfChanged.
					if (mergeAndDelete) {
						// Merge and delete, not load
						boolean merged = false;
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							final AudioCacheMap cache = getRegisteredCache(filename);
							if (cache != null) {
								cache.removalCallback = deleteListener;
								cache.statusListener = cacheListener;
								if (cache != currentCache && currentCache != null) {
									cache.mergeFrom(currentCache);
								}
								currentCache = cache;
								registerCache(currentFileName, currentCache);

								// Delete file
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is ignored; the file is marked not found
									// either way.
									new DeleteFileTask(success -> {
									}).execute(path);
								}

								markFileNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0) {
									if (cacheRegistry != null) {
										cacheRegistry.remove(filename);
									}
								}

								merged = true;
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load is applied only if its file is still the current one; a stale
						// load only clears loadingFileName. Passing true merges items gathered in
						// the current map while the load ran into the loaded map.
						if (filename.equals(currentFileName)) {
							setCurrentCache(filename, true);
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							// Counting the load as a change makes the next saveIfChanged write the
							// merged map back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						} else if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markFileNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE", false);
				// Errors from merge requests produce no broadcast; only the load in flight is
				// reported.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Acts only on results for the file being saved. After any outcome it starts the deferred
	 * load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// For example, a save starting at 1000, a change at 1500 and SAVED at 2000
					// give lastSaveTime 1000, which is below 1500, so hasUnsavedChanges stays
					// true.
					lastSaveTime = savingStartTime;
					final Intent broadcast = new Intent();
					broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.talrero.btsofflinemusic2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Attached to each map this service makes current. Every status change bumps lastChangeTime,
	 * is broadcast as STATUS_CHANGE with the status name and the URL in the FILE extra, and is
	 * then passed on to statusListener if one is set.
	 */
	private CacheController.CacheStatusListener cacheListener = new CacheController.CacheStatusListener() {

		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent broadcast = new Intent();
			broadcast.setAction("com.talrero.btsofflinemusic2020.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.STATUS", status.name());
			broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILE", url);
			broadcastManager.sendBroadcast(broadcast);
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};
}
