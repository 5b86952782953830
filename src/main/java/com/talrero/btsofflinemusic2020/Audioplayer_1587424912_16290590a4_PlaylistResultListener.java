/*
 * Forwards the playlist result for one item to the activity. On error it keeps the message only
 * for status codes -3 and -1, and drops every other error.
 */
package com.talrero.btsofflinemusic2020;

final class Audioplayer_1587424912_16290590a4_PlaylistResultListener implements PlaylistCallbacks.PlaylistListener
{
    final AudioItem item;
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4_PlaylistResultListener(Audioplayer_1587424912_16290590a4 audioActivity, AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.onResult(item, result);
    }

    @Override
    public final void onError(String msg, int statusCode) {
        // For any other code the message is dropped, and lastErrorMessage keeps its earlier value.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastErrorMessage = msg;
        }
    }
}
