package com.talrero.btsofflinemusic2020;

/**
 * Shows dialog 2 for the item with only its title and location. Unlike the info callback,
 * refreshDisplay runs before the fields are set.
 */
final class AudioplayerActivity_ItemInfoDialogTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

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

    AudioplayerActivity_ItemInfoDialogTask(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
