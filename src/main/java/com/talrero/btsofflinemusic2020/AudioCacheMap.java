package com.talrero.btsofflinemusic2020;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Url-keyed cache of downloaded files, holding at most maxSize entries. Past that the least
 * recently used entry is dropped and its file deleted, with the outcome reported to
 * removalCallback. Status changes are reported to statusListener.
 *
 * The service uses a map on the main thread while the loader, saver and updater use it on their
 * worker threads, so every access to the entries holds the map's lock. The listeners are called
 * outside of it.
 *
 * The cache file is plain UTF-8 text, one entry a line from the least to the most recently used,
 * five fields separated by tabs: url, path, status name, progress, complete (true or false).
 */
public class AudioCacheMap {

	public interface FileRemovalCallback {
		void onFileRemoved(String uri, String filePath, boolean success);
	}

	/**
	 * Stands for "no map"; AudioCacheService replaces it rather than using it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile FileRemovalCallback removalCallback;
	volatile CacheController.CacheStatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, FileRemovalCallback removalCallback) {
		this.maxSize = maxSize;
		this.removalCallback = removalCallback;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() > AudioCacheMap.this.maxSize) {
					removeFile(eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void removeFile(CacheItem item) {
		final String url = item.url;
		final String path = item.path;
		if (path != null && path.length() > 0 && new File(path).exists()) {
			new DeleteFileTask(success -> {
				final FileRemovalCallback callback = removalCallback;
				if (callback != null) {
					callback.onFileRemoved(url, path, success);
				}
			}).execute(path);
		}
	}

	/**
	 * Must be called with the lock held.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	private void notifyStatus(String url, CacheItem.Status status, boolean changed) {
		final CacheController.CacheStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	public void setStatus(String url, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			final CacheItem item = obtain(url);
			changed = item.status != status;
			item.status = status;
		}
		notifyStatus(url, status, changed);
	}

	public void setProgress(String url, int progress) {
		synchronized (this) {
			obtain(url).progress = progress;
		}
	}

	public void setProgress(String url, int progress, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			final CacheItem item = obtain(url);
			item.progress = progress;
			changed = item.status != status;
			item.status = status;
		}
		notifyStatus(url, status, changed);
	}

	public synchronized void setComplete(String url, boolean complete) {
		obtain(url).complete = complete;
	}

	public synchronized void setPath(String url, String path) {
		obtain(url).path = path;
	}

	/**
	 * Records a finished download without telling statusListener; the updater uses it on its
	 * worker thread for a map that is not the service's current one.
	 */
	synchronized void markDownloaded(String url, String path) {
		final CacheItem item = obtain(url);
		item.path = path;
		item.complete = true;
		item.status = CacheItem.Status.DOWNLOADED;
	}

	public synchronized boolean isTracked(String url) {
		return items.containsKey(url);
	}

	/**
	 * True when the url's file was downloaded completely.
	 */
	public synchronized boolean isCached(String url) {
		final CacheItem item = items.get(url);
		return item != null && item.complete && item.path.length() > 0;
	}

	public synchronized String getPath(String url) {
		final CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}

	public synchronized CacheItem.Status getStatus(String url) {
		final CacheItem item = items.get(url);
		return item != null ? item.status : CacheItem.Status.READY;
	}

	/**
	 * A copy of the url's entry, or CacheItem.empty() when the url is not tracked.
	 */
	public synchronized CacheItem getItem(String url) {
		final CacheItem item = items.get(url);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * Adds copies of the other map's entries that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		final List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				if (!items.containsKey(item.url)) {
					items.put(item.url, new CacheItem(item));
				}
			}
		}
	}

	/**
	 * The app's own external music folder, where downloads are stored.
	 */
	public String getDirectory() {
		final Context context = MusicApplication.getAppContext();
		final File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) : null;
		return dir != null ? dir.getAbsolutePath() : "";
	}

	/**
	 * The file name for a url: the hex SHA-1 of the url, the same on every run.
	 */
	public String getKey(String url) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			final StringBuilder key = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				key.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The path the url downloads to: its key in getDirectory(), with the url's file extension.
	 */
	public String createPath(String url) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		final String name = extension != null && extension.length() > 0 ? getKey(url) + "." + extension : getKey(url);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Reads the app file named filename. A missing file throws FileNotFoundException, a line that
	 * is not in the cache file form IOException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				final String[] fields = line.split("\t", -1);
				if (fields.length != 5 || !(fields[4].equals("true") || fields[4].equals("false"))) {
					throw new IOException("Bad cache entry in " + filename + ": " + line);
				}
				final CacheItem item = new CacheItem(fields[0]);
				item.path = fields[1];
				try {
					item.status = CacheItem.Status.valueOf(fields[2]);
					item.progress = Integer.parseInt(fields[3]);
				} catch (IllegalArgumentException e) {
					throw new IOException("Bad cache entry in " + filename + ": " + line, e);
				}
				item.complete = Boolean.parseBoolean(fields[4]);
				map.items.put(item.url, item);
			}
		}
		return map;
	}

	/**
	 * Writes the entries to the app file named filename, replacing its contents.
	 */
	void save(Context context, String filename) throws IOException {
		final StringBuilder text = new StringBuilder();
		synchronized (this) {
			for (CacheItem item : items.values()) {
				text.append(item.url).append('\t')
						.append(item.path).append('\t')
						.append(item.status.name()).append('\t')
						.append(item.progress).append('\t')
						.append(item.complete).append('\n');
			}
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
