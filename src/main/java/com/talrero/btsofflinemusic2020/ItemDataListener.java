/*
 * Passes one AudioItem's playlist callbacks to the audio player: results go to its onResult paired
 * with that item, while errors only update the player's last error message and nothing else.
 */
package com.talrero.btsofflinemusic2020;

final class ItemDataListener implements PlaylistCallbacks.PlaylistListener {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	final AudioItem item;
	
	ItemDataListener(Audioplayer_1588837255_bf59a8e135 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		audioplayer.onResult(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only these two codes report a message to keep
		if (code == -3 || code == -1) {
			audioplayer.lastErrorMessage = message;
		}
	}
		
}
