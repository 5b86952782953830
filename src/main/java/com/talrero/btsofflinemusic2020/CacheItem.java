package com.talrero.btsofflinemusic2020;

/**
 * One entry of an AudioCacheMap: the url, the file it is downloaded to, where its download stands
 * and whether the file is complete.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String url;
	public String path = "";
	public Status status = Status.READY;
	public int progress;
	public boolean complete;

	CacheItem(String url) {
		this.url = url;
	}

	CacheItem(CacheItem other) {
		url = other.url;
		path = other.path;
		status = other.status;
		progress = other.progress;
		complete = other.complete;
	}

	/**
	 * The item for a url that is not tracked.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
