package com.talrero.btsofflinemusic2020;

/**
 * Forwards the playlist result for one AudioItem to the activity, and keeps the status message for
 * the error codes.
 */
final class AudioplayerActivity$16 implements PlaylistCallbacks.PlaylistListener {
    final AudioplayerActivity this$0;
    final AudioItem val$ai;

    @Override
    public final void onResult(AudioResult audioresult) {
        this$0.onResult(val$ai, audioresult);
    }

    @Override
    public final void onError(String message, int code) {
        // remember the message only for codes -1 and -3
        if (code == -3 || code == -1) {
            this$0.lastErrorMessage = message;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem item) {
        this$0 = audioplayerActivity;
        val$ai = item;
    }
}
