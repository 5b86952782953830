/*
 * Runnable that closes dialog 3 on the activity it was built with, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class Audioplayer_1588835437_12bf18d69f_TrackInfoErrorTask implements Runnable {
    /**
     * The activity serves both as the owner of the dialog and as the Context the toast is made
     * with.
     */
    final Audioplayer_1588835437_12bf18d69f activity;

    Audioplayer_1588835437_12bf18d69f_TrackInfoErrorTask(Audioplayer_1588835437_12bf18d69f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
