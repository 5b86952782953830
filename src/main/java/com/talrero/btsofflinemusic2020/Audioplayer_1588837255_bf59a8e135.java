/*
 * Points the service, action prefix, load intent and current playlist at
 * Audioplayer_1588837255_bf59a8e135_PlaylistManager, and returns this player's title and track
 * array resources. It also overrides all four factory methods, so playlist results, fetched track
 * info, the info reset and the info error are handled by ItemDataListener, ItemTrackInfoCallback,
 * ItemInfoRunnable and ToastRunnable instead of the base class's versions.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 6: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * its own playlist listener and track info classes.
 */
public class Audioplayer_1588837255_bf59a8e135 extends AudioplayerActivity
{
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1588837255_bf59a8e135_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1588837255_bf59a8e135_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1588837255_bf59a8e135_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1588837255_bf59a8e135_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1588837255_bf59a8e135_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1588837255_bf59a8e135_title;
    }

    /**
     * The arrays are returned in a fixed order: files, titles, descriptions, track types.
     */
    @Override
    int[] getTrackArrays()
    {
        return new int[] {
                R.array.audioplayer_1588837255_bf59a8e135_files,
                R.array.audioplayer_1588837255_bf59a8e135_titles,
                R.array.audioplayer_1588837255_bf59a8e135_descriptions,
                R.array.audioplayer_1588837255_bf59a8e135_track_types};
    }

    /**
     * A new listener is built on each call and bound to this activity and to the given item, so it
     * carries the item it was created for.
     */
    @Override
    PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item)
    {
        return new ItemDataListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new ItemTrackInfoCallback(this, item);
    }

    /**
     * Like the listener above, the reset task is bound to one item.
     */
    @Override
    Runnable createResetTrackInfoTask(AudioItem item)
    {
        return new ItemInfoRunnable(this, item);
    }

    /**
     * Only the activity is passed; this task is bound to no item.
     */
    @Override
    Runnable createTrackInfoErrorTask()
    {
        return new ToastRunnable(this);
    }
}
