package com.talrero.btsofflinemusic2020;

final class Audioplayer_1588835437_12bf18d69f_TrackInfoReceiver implements TrackInfoListener {
    final Audioplayer_1588835437_12bf18d69f activity;
    final AudioItem item;

    Audioplayer_1588835437_12bf18d69f_TrackInfoReceiver(Audioplayer_1588835437_12bf18d69f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // With null track info, artist, album and genre become empty strings rather than keeping
        // earlier values.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment field is always cleared.
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackFields();
        // The shown flag is set before showDialog(2).
        activity.trackInfoShown = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
