package com.talrero.btsofflinemusic2020;

/**
 * Binds one audio item to a data request so the result is handled against the item it was
 * requested for.
 */
final class ItemDataListener implements DataRequest.DataListener {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	final AudioItem item;
	
	ItemDataListener(Audioplayer_1588837255_bf59a8e135 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onDataReceived(PlaylistCallback callback) {
		audioplayer.handleTrackData(item, callback);
	}
	
	@Override
	public final void onFileStatus(String filename, int mode) {
		// Only these two modes report a file name to keep
		if (mode == -3 || mode == -1) {
			audioplayer.lastFilename = filename;
		}
	}
		
}
