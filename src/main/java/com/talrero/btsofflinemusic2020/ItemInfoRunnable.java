package com.talrero.btsofflinemusic2020;

/**
 * Shows track info from the item alone, clearing artist, album, genre and comment so a previous
 * track's values are not shown.
 */
final class ItemInfoRunnable implements Runnable {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	final AudioItem item;
	
	ItemInfoRunnable(Audioplayer_1588837255_bf59a8e135 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		audioplayer.refreshDisplay();
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackLocation = item.location;
		audioplayer.updateTrackFields();
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
	
}
