package com.talrero.btsofflinemusic2020;

final class Audioplayer_1588835437_12bf18d69f$18 implements Runnable {
    final Audioplayer_1588835437_12bf18d69f this$0;
    final AudioItem val$currentItem;

    Audioplayer_1588835437_12bf18d69f$18(Audioplayer_1588835437_12bf18d69f audioplayer_1588835437_12bf18d69f, AudioItem audioitem) {
        this$0 = audioplayer_1588835437_12bf18d69f;
        val$currentItem = audioitem;
    }

    /**
     * Same result as the track info listener with no info found: only title and source come from
     * the item, and every other field is emptied.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5300(this$0);
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5500(this$0);
        this$0.infoTitle = val$currentItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoSource = val$currentItem.source;
        com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.access$5100(this$0);
        this$0.infoDialogPending = true;
        this$0.showDialog(2);
    }
}
