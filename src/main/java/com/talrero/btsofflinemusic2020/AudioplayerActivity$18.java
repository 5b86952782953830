package com.talrero.btsofflinemusic2020;

/**
 * Shows dialog 2 for the item with only its title and location. Unlike the info callback,
 * refreshDisplay runs before the fields are set.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$ai;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshDisplay();
        this$0.trackTitle = val$ai.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$ai.location;
        this$0.updateTrackFields();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem item) {
        this$0 = audioplayerActivity;
        val$ai = item;
    }
}
