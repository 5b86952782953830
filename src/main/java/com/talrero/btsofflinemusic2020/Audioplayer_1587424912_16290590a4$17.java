package com.talrero.btsofflinemusic2020;

/**
 * Fills the activity's info fields for this item and shows dialog 2 once track info arrives.
 */
final class Audioplayer_1587424912_16290590a4$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4$17(Audioplayer_1587424912_16290590a4 audioActivity, AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1587424912_16290590a4.access$5300(activity);
        activity.infoTitle = item.title;
        // With null trackInfo, artist, album and genre are cleared, so no values from a previously
        // shown item remain.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always cleared, whether or not trackInfo is null.
        activity.infoComment = "";
        activity.infoSource = item.source;
        Audioplayer_1587424912_16290590a4.access$5100(activity);
        activity.trackInfoShown = true;
        Audioplayer_1587424912_16290590a4.access$5500(activity);
        activity.showDialog(2);
    }
}
