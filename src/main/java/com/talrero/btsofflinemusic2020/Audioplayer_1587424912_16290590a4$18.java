package com.talrero.btsofflinemusic2020;

/**
 * Fallback that shows dialog 2 with only the item's title and source, and every other field empty.
 */
final class Audioplayer_1587424912_16290590a4$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4$18(Audioplayer_1587424912_16290590a4 audioActivity, AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1587424912_16290590a4.access$5300(activity);
        // Unlike the track-info listener, this calls access$5500 before the fields are assigned.
        Audioplayer_1587424912_16290590a4.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoSource = item.source;
        Audioplayer_1587424912_16290590a4.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
