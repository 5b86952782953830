package com.talrero.btsofflinemusic2020;

/**
 * Same display as the track info listener but with no info, so artist, album, genre and comment
 * are always blank.
 */
final class Audioplayer_1604568567_8906888a73$18 implements Runnable {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem val$a;

	Audioplayer_1604568567_8906888a73$18(final Audioplayer_1604568567_8906888a73 audioplayer_1604568567_8906888a73, final AudioItem audioItem) {
		owner = audioplayer_1604568567_8906888a73;
		val$a = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshDisplay();
		owner.trackTitle = val$a.title;
		// Blanked so no values from an earlier track remain.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = val$a.location;
		owner.updateTrackFields();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
