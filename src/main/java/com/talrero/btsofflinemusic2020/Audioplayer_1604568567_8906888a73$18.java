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
		Audioplayer_1604568567_8906888a73.access$5300(owner);
		Audioplayer_1604568567_8906888a73.access$5500(owner);
		owner.trackTitle = val$a.title;
		// Blanked so no values from an earlier track remain.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = val$a.url;
		Audioplayer_1604568567_8906888a73.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
