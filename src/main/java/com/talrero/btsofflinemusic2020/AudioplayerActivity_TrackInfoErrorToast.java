/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the activity it was built with.
 */
package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;

    @Override
    public final void run() {
        // removeDialog also drops the dialog's saved state, so a later showDialog(3) builds it
        // again through onCreateDialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity_TrackInfoErrorToast(AudioplayerActivity activity) {
        this.activity = activity;
    }
}
