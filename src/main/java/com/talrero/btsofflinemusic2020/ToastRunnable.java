/*
 * When run, it removes the player's dialog with id 3, then shows a long toast telling the user the
 * track info could not be fetched.
 */
package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	
	ToastRunnable(Audioplayer_1588837255_bf59a8e135 audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
