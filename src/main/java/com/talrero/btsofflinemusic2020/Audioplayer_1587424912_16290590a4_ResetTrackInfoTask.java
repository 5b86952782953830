package com.talrero.btsofflinemusic2020;

/**
 * Fallback that shows dialog 2 with only the item's title and location, and every other field empty.
 */
final class Audioplayer_1587424912_16290590a4_ResetTrackInfoTask implements Runnable
{
    final AudioItem item;
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4_ResetTrackInfoTask(Audioplayer_1587424912_16290590a4 audioActivity, AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the track-info listener, this calls refreshDisplay before the fields are assigned.
        activity.refreshDisplay();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackFields();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
