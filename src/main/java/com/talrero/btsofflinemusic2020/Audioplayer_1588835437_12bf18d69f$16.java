package com.talrero.btsofflinemusic2020;

/**
 * Holds the outer activity and the AudioItem captured when the listener was built.
 */
final class Audioplayer_1588835437_12bf18d69f$16 implements PlaylistCallbacks.PlaylistListener {
    final com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f this$0;
    final com.talrero.btsofflinemusic2020.AudioItem val$currentItem;

    @Override
    public final void onResult(com.talrero.btsofflinemusic2020.AudioResult audioresult) {
        // Passes the result on together with the captured item.
        this$0.onResult(val$currentItem, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 update lastErrorMessage; all other codes are ignored.
        if (i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }

    Audioplayer_1588835437_12bf18d69f$16(com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f audioplayer_1588835437_12bf18d69f, com.talrero.btsofflinemusic2020.AudioItem audioitem) {
        this$0 = audioplayer_1588835437_12bf18d69f;
        val$currentItem = audioitem;
    }
}
