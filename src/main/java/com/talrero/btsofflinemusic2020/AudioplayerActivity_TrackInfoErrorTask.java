package com.talrero.btsofflinemusic2020;

import android.widget.Toast;

/**
 * Runnable that removes the pending dialog and shows that track info could not be obtained.
 */

final class AudioplayerActivity_TrackInfoErrorTask implements Runnable
{
    private final AudioplayerActivity outer;

    AudioplayerActivity_TrackInfoErrorTask(AudioplayerActivity outer)
    {
        super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed. Dialog 2 is not shown, and the track fields keep their earlier
        // values.
        outer.removeDialog(3);
        Toast.makeText(
                outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
