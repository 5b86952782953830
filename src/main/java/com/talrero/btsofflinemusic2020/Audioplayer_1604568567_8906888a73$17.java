package com.talrero.btsofflinemusic2020;

/**
 * Fills the owner's track fields for val$a and shows dialog 2 once dialog 3 is removed.
 */
final class Audioplayer_1604568567_8906888a73$17 implements TrackInfoListener {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem val$a;

	Audioplayer_1604568567_8906888a73$17(final Audioplayer_1604568567_8906888a73 audioplayer_1604568567_8906888a73, final AudioItem audioItem) {
		owner = audioplayer_1604568567_8906888a73;
		val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = val$a.title;
		// Without track info the fields are blanked rather than left holding the previous track's
		// values.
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
		// Comment is always blank, whether or not track info arrived.
		owner.trackComment = "";
		owner.trackLocation = val$a.location;
		owner.updateTrackFields();
		owner.trackInfoShown = true;
		owner.refreshDisplay();
		owner.showDialog(2);
	}
}
