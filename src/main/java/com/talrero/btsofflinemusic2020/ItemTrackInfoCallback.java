package com.talrero.btsofflinemusic2020;

final class ItemTrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	final AudioItem item;
	
	ItemTrackInfoCallback(Audioplayer_1588837255_bf59a8e135 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		audioplayer.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and genre blanked so values
		// from an earlier track never carry over.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}
		audioplayer.trackComment = "";
		audioplayer.trackLocation = item.location;
		audioplayer.updateTrackFields();
		audioplayer.trackInfoShown = true;
		audioplayer.refreshDisplay();
		audioplayer.showDialog(2);
	}
	
}
