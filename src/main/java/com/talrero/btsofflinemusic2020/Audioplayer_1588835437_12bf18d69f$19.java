package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class Audioplayer_1588835437_12bf18d69f$19 implements Runnable {
    final Audioplayer_1588835437_12bf18d69f this$0;

    Audioplayer_1588835437_12bf18d69f$19(Audioplayer_1588835437_12bf18d69f audioplayer_1588835437_12bf18d69f) {
        this$0 = audioplayer_1588835437_12bf18d69f;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
