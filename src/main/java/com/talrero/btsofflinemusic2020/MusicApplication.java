package com.talrero.btsofflinemusic2020;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context where classes without a Context of their own can reach it.
 */
public class MusicApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
