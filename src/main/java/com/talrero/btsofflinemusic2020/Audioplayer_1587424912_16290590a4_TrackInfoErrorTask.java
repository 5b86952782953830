/*
 * Error task that player 3's activity returns from createTrackInfoErrorTask. It keeps only a
 * reference to that activity.
 */
package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1587424912_16290590a4_TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4_TrackInfoErrorTask(Audioplayer_1587424912_16290590a4 audioActivity) {
        activity = audioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Toast.makeText throws on a thread without a Looper, so run needs one, such as the main
        // thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
