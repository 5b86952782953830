package com.talrero.btsofflinemusic2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when the active network is connected. Before the application has started there is no
	 * context to ask, and the device counts as offline.
	 */
	public static boolean isOnline() {
		final Context context = MusicApplication.getAppContext();
		if (context == null) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
