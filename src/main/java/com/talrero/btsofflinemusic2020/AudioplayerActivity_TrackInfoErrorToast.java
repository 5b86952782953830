package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity_TrackInfoErrorToast(AudioplayerActivity activity) {
        this.activity = activity;
    }
}
