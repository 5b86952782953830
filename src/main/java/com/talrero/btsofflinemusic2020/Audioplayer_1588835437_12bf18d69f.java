/*
 * Ties player 4's AudioplayerActivity to its IntentService playlist manager. The load intent,
 * action prefix and current playlist all come from that service's static members. The factory
 * methods return this player's own per-item listener and task objects. Its current playlist is the
 * service's static lastPlaylist, which LOAD and EXPAND replace and EXPAND and SAVE read.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 4: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * its own playlist listener and track info classes.
 */
public class Audioplayer_1588835437_12bf18d69f extends AudioplayerActivity
{
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1588835437_12bf18d69f_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        // The prefix is the manager's name plus a dot, and every action and broadcast action of
        // that service starts with it. Extras use another prefix.
        return Audioplayer_1588835437_12bf18d69f_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        // The manager puts a max age of 0 on this intent, so LOAD skips the staleness check and
        // reads the file however old it is.
        return Audioplayer_1588835437_12bf18d69f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        // This is null until LOAD, EXPAND or setCurrentPlaylist stores a playlist. The field is
        // static, so it outlives one service instance.
        return Audioplayer_1588835437_12bf18d69f_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        // A later SAVE writes whatever is stored here, and a later EXPAND starts from it.
        Audioplayer_1588835437_12bf18d69f_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1588835437_12bf18d69f_title;
    }

    @Override
    int[] getTrackArrays()
    {
        // The manager's EXPAND reads each id through getStringArray, so all four must be
        // string-array resources.
        return new int[] {
                R.array.audioplayer_1588835437_12bf18d69f_files,
                R.array.audioplayer_1588835437_12bf18d69f_titles,
                R.array.audioplayer_1588835437_12bf18d69f_descriptions,
                R.array.audioplayer_1588835437_12bf18d69f_track_types};
    }

    @Override
    PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item)
    {
        return new Audioplayer_1588835437_12bf18d69f_PlaylistResultListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1588835437_12bf18d69f_TrackInfoReceiver(this, item);
    }

    @Override
    Runnable createResetTrackInfoTask(AudioItem item)
    {
        return new Audioplayer_1588835437_12bf18d69f_ResetTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask()
    {
        return new Audioplayer_1588835437_12bf18d69f_TrackInfoErrorTask(this);
    }
}
