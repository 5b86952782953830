/*
 * Sets up player 3 on top of AudioplayerActivity. The first six overrides tie it to its own
 * playlist manager service, title and track arrays. The last four return new per-item listener and
 * task objects bound to this activity. Each factory call builds a fresh object, so each one holds
 * only the item it was created for.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 3: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * its own playlist listener and track info classes.
 */
public class Audioplayer_1587424912_16290590a4 extends AudioplayerActivity
{
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1587424912_16290590a4_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        // its manager's preferences name, dot included, is the prefix of its actions and broadcasts
        return Audioplayer_1587424912_16290590a4_PlaylistManager.getPreferencesName();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1587424912_16290590a4_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1587424912_16290590a4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1587424912_16290590a4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1587424912_16290590a4_title;
    }

    @Override
    int[] getTrackArrays()
    {
        // A new array is built on each call.
        return new int[] {
                R.array.audioplayer_1587424912_16290590a4_files,
                R.array.audioplayer_1587424912_16290590a4_titles,
                R.array.audioplayer_1587424912_16290590a4_descriptions,
                R.array.audioplayer_1587424912_16290590a4_track_types};
    }

    @Override
    PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item)
    {
        // The listener passes each result to onResult together with this item. It records the
        // error message only for status codes -3 and -1.
        return new Audioplayer_1587424912_16290590a4_PlaylistResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        // When info arrives, the receiver fills the track fields for this item and shows dialog 2.
        // Artist, album and genre are left empty when the info is null.
        return new Audioplayer_1587424912_16290590a4_TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createResetTrackInfoTask(AudioItem item)
    {
        // The task needs the item because it still fills in the title and location. It sets every
        // other track field to an empty string.
        return new Audioplayer_1587424912_16290590a4_ResetTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask()
    {
        // No item is needed, because the error task only removes dialog 3 and shows a toast.
        return new Audioplayer_1587424912_16290590a4_TrackInfoErrorTask(this);
    }
}
