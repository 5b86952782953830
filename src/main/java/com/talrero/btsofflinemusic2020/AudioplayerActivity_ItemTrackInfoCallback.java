package com.talrero.btsofflinemusic2020;

/**
 * Track info callback for one item. A null result still shows dialog 2, with artist, album and
 * genre set to empty strings.
 */
final class AudioplayerActivity_ItemTrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackFields();
        // This flag is set after the track fields are filled.
        activity.trackInfoShown = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }

    AudioplayerActivity_ItemTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
