package com.talrero.btsofflinemusic2020;

final class ItemTrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1588837255_bf59a8e135 audioplayer;
	final AudioItem item;
	
	ItemTrackInfoCallback(Audioplayer_1588837255_bf59a8e135 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		audioplayer.prepareTrackInfo();
		audioplayer.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blanked so values
		// from an earlier track never carry over.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackYear = trackInfo.year;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackYear = "";
		}
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.updateTrackInfo();
		audioplayer.trackInfoShown = true;
		audioplayer.refreshControls();
		audioplayer.showDialog(2);
	}
	
}
