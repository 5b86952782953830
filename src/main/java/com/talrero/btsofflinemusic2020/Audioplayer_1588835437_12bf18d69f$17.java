package com.talrero.btsofflinemusic2020;

final class Audioplayer_1588835437_12bf18d69f$17 implements TrackInfoListener {
    final Audioplayer_1588835437_12bf18d69f this$0;
    final AudioItem val$currentItem;

    Audioplayer_1588835437_12bf18d69f$17(Audioplayer_1588835437_12bf18d69f audioplayer_1588835437_12bf18d69f, AudioItem audioitem) {
        this$0 = audioplayer_1588835437_12bf18d69f;
        val$currentItem = audioitem;
    }

    /**
     * Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$currentItem.title;
        // With null track info, artist, album and genre become empty strings rather than keeping
        // earlier values.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment field is always cleared.
        this$0.trackComment = "";
        this$0.trackLocation = val$currentItem.location;
        this$0.updateTrackFields();
        // The shown flag is set before showDialog(2).
        this$0.trackInfoShown = true;
        this$0.refreshDisplay();
        this$0.showDialog(2);
    }
}
