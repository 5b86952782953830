package com.talrero.btsofflinemusic2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named FILENAME into a new map, registers it with AudioCacheService under
 * that name and reports LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.talrero.btsofflinemusic2020.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.FILENAME", filename);
		broadcast.putExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
