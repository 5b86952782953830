package com.talrero.btsofflinemusic2020;

final class Audioplayer_1588835437_12bf18d69f_ResetTrackInfoTask implements Runnable {
    final Audioplayer_1588835437_12bf18d69f activity;
    final AudioItem item;

    Audioplayer_1588835437_12bf18d69f_ResetTrackInfoTask(Audioplayer_1588835437_12bf18d69f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same result as the track info listener with no info found: only title and location come from
     * the item, and every other field is emptied.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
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
