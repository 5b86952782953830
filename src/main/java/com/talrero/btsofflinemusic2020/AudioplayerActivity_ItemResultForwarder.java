/*
 * Hands the activity each result of a playlist request together with the item it was created for,
 * and keeps the error message in the activity for two codes.
 */
package com.talrero.btsofflinemusic2020;

final class AudioplayerActivity_ItemResultForwarder implements PlaylistCallbacks.PlaylistListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    @Override
    public final void onResult(AudioResult audioresult) {
        // Passing the captured item lets the activity tell which request the result answers.
        activity.onResult(item, audioresult);
    }

    @Override
    public final void onError(String message, int code) {
        // remember the message only for codes -1 and -3
        if (code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }
    }

    AudioplayerActivity_ItemResultForwarder(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
