/*
 * Delegates the service, action prefix, load intent and current playlist to
 * Audioplayer_1604568567_8906888a73_PlaylistManager, and names this player's title and track
 * arrays. Its four factory methods return this player's own classes. The result listener passes
 * results back together with the item, and it stores the message for error codes -3 and -1. The
 * receiver removes dialog 3, fills the track fields and shows dialog 2. The reset task does the
 * same with only title and location filled. The error task removes dialog 3 and shows a toast.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 7: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * its own playlist listener and track info classes.
 */
public class Audioplayer_1604568567_8906888a73 extends AudioplayerActivity
{
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1604568567_8906888a73_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1604568567_8906888a73_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1604568567_8906888a73_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604568567_8906888a73_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604568567_8906888a73_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1604568567_8906888a73_title;
    }

    /**
     * The order is files, titles, descriptions, track types.
     */
    @Override
    int[] getTrackArrays()
    {
        return new int[] {
                R.array.audioplayer_1604568567_8906888a73_files,
                R.array.audioplayer_1604568567_8906888a73_titles,
                R.array.audioplayer_1604568567_8906888a73_descriptions,
                R.array.audioplayer_1604568567_8906888a73_track_types};
    }

    /**
     * One listener per call, holding this activity and the item, so each result is handed to
     * onResult with the item it was requested for.
     */
    @Override
    PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item)
    {
        return new Audioplayer_1604568567_8906888a73_PlaylistResultListener(this, item);
    }

    /**
     * The receiver is bound to the item, so title and location come from it even when the
     * TrackInfo it receives is null.
     */
    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1604568567_8906888a73_TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createResetTrackInfoTask(AudioItem item)
    {
        return new Audioplayer_1604568567_8906888a73_ResetTrackInfoTask(this, item);
    }

    /**
     * The error task needs only the activity, to remove dialog 3 and to act as the Context for its
     * toast.
     */
    @Override
    Runnable createTrackInfoErrorTask()
    {
        return new Audioplayer_1604568567_8906888a73_TrackInfoErrorTask(this);
    }
}
