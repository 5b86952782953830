/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string; the
 * owner serves as the toast's context.
 */
package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class Audioplayer_1604568567_8906888a73_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1604568567_8906888a73 owner;

	Audioplayer_1604568567_8906888a73_TrackInfoErrorTask(final Audioplayer_1604568567_8906888a73 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
