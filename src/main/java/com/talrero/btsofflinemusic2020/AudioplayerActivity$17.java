package com.talrero.btsofflinemusic2020;

/**
 * Track info callback for one item. A null result still shows dialog 2, with artist, album and
 * genre set to empty strings.
 */
final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$ai;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$ai.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackLocation = val$ai.location;
        this$0.updateTrackFields();
        // This flag is set after the track fields are filled.
        this$0.trackInfoShown = true;
        this$0.refreshDisplay();
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem item) {
        this$0 = audioplayerActivity;
        val$ai = item;
    }
}
