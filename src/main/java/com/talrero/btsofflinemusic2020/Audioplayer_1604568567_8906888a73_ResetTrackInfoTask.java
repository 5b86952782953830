/*
 * Closes the owner's dialog 3, clears and refreshes its display, then fills the track fields with
 * only the item's title and location, leaves the others blank, marks the info as shown and opens
 * dialog 2.
 */
package com.talrero.btsofflinemusic2020;

final class Audioplayer_1604568567_8906888a73_ResetTrackInfoTask implements Runnable {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem item;

	Audioplayer_1604568567_8906888a73_ResetTrackInfoTask(final Audioplayer_1604568567_8906888a73 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The display is refreshed before the new fields are set, unlike the listener, which
		// refreshes after filling them.
		owner.refreshDisplay();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.updateTrackFields();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
