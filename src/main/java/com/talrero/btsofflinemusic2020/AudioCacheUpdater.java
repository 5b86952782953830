package com.talrero.btsofflinemusic2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not AudioCacheService's
 * current one: KEY becomes complete and DOWNLOADED at PATH in the file AUDIO_CACHE_FILENAME, which
 * is then saved. The map registered under that name is updated if there is one, so a later save
 * of it keeps the entry; otherwise the file is read, or started when it does not exist yet.
 * SAVED or ERROR is reported with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.talrero.btsofflinemusic2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.KEY");
		final String path = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cache.markDownloaded(key, path);
			cache.save(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent("com.talrero.btsofflinemusic2020.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
