/*
 * Runs when track info arrives for one item. Title and location always come from the item and the
 * comment is always empty; artist, album and genre come from the received info.
 */
package com.talrero.btsofflinemusic2020;

/**
 * Fills the owner's track fields for item and shows dialog 2 once dialog 3 is removed.
 */
final class Audioplayer_1604568567_8906888a73_TrackInfoReceiver implements TrackInfoListener {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem item;

	Audioplayer_1604568567_8906888a73_TrackInfoReceiver(final Audioplayer_1604568567_8906888a73 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// With null info, every field matches what the reset task sets, except that the display is
		// refreshed after the fields are filled.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.updateTrackFields();
		owner.trackInfoShown = true;
		owner.refreshDisplay();
		owner.showDialog(2);
	}
}
