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
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5300(this$0);
        this$0.infoTitle = val$currentItem.title;
        // With null track info, artist, album and genre become empty strings rather than keeping
        // earlier values.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is always cleared.
        this$0.infoComment = "";
        this$0.infoSource = val$currentItem.source;
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5100(this$0);
        // The pending flag is set before showDialog(2).
        this$0.infoDialogPending = true;
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
