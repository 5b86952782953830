package com.talrero.btsofflinemusic2020;

final class Audioplayer_1588835437_12bf18d69f$18 implements Runnable {
    final Audioplayer_1588835437_12bf18d69f this$0;
    final AudioItem val$currentItem;

    Audioplayer_1588835437_12bf18d69f$18(Audioplayer_1588835437_12bf18d69f audioplayer_1588835437_12bf18d69f, AudioItem audioitem) {
        this$0 = audioplayer_1588835437_12bf18d69f;
        val$currentItem = audioitem;
    }

    /**
     * Same result as the track info listener with no info found: only title and location come from
     * the item, and every other field is emptied.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshDisplay();
        this$0.trackTitle = val$currentItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$currentItem.location;
        this$0.updateTrackFields();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
