package com.talrero.btsofflinemusic2020;

/**
 * Holds the outer activity and the AudioItem captured when the listener was built.
 */
final class Audioplayer_1588835437_12bf18d69f_PlaylistResultListener implements PlaylistCallbacks.PlaylistListener {
    final Audioplayer_1588835437_12bf18d69f activity;
    final AudioItem item;

    @Override
    public final void onResult(AudioResult audioresult) {
        // Passes the result on together with the captured item.
        activity.onResult(item, audioresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update lastErrorMessage; all other codes are ignored.
        if (code == -3 || code == -1)
            activity.lastErrorMessage = message;
    }

    Audioplayer_1588835437_12bf18d69f_PlaylistResultListener(Audioplayer_1588835437_12bf18d69f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
