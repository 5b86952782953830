package com.talrero.btsofflinemusic2020;

/**
 * Forwards the playlist result for one AudioItem to the activity, and keeps the status message for
 * the error codes.
 */
final class AudioplayerActivity$16 implements AudioRequest.PlaylistListener {
    final AudioplayerActivity this$0;
    final AudioItem val$ai;

    @Override
    public final void onResult(AudioResult audioresult) {
        AudioplayerActivity.access$3300(this$0, val$ai, audioresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // remember the message only for codes -1 and -3
        if (code == -3 || code == -1) {
            this$0.errorMessage = message;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem item) {
        this$0 = audioplayerActivity;
        val$ai = item;
    }
}
