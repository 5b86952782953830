/*
 * Operations a client uses to drive the audio cache. Every operation is keyed by a URL string. The
 * client can update an entry's progress, status and completeness, start, queue or cancel
 * downloads, delete a cached file, and look up an entry together with its cache directory, path
 * and key. CacheStatusListener receives a URL together with the new status of that entry.
 */
package com.talrero.btsofflinemusic2020;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService).
 */
public interface CacheController {

	interface CacheStatusListener {
		void onStatusChanged(String url, CacheItem.Status status);
	}

	void setItemProgress(String uri, int progress);

	void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

	void setItemStatus(String uri, CacheItem.Status status);

	void setItemComplete(String uri, boolean complete);

	/**
	 * The caller is told the download is ready through a PendingIntent, not through a Java
	 * callback.
	 */
	boolean startDownload(String url, boolean reload, boolean autoplay, PendingIntent readyCallback);

	boolean queueDownload(String url);

	void cancelDownload(String url);

	boolean deleteCachedFile(String url);

	String getCacheDirectory();

	/**
	 * The returned CacheItem carries the url, the file path, the status, the progress and the
	 * complete flag of one entry.
	 */
	CacheItem getCacheItem(String url);

	boolean isTracked(String url);

	boolean isCached(String url);

	String getCachePath(String url);

	String getCacheKey(String url);
}
