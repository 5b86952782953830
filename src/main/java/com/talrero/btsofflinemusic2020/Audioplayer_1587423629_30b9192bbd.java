/*
 * Sets up player 2 on top of AudioplayerActivity. Each override hands the base class a value tied
 * to this player: its playlist manager service class, action prefix, load intent, current
 * playlist, title string and four track arrays.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 2: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * the AudioplayerActivity_* listener classes of its base.
 */
public class Audioplayer_1587423629_30b9192bbd extends AudioplayerActivity
{
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1587423629_30b9192bbd_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        // The prefix is taken from the manager, so it cannot drift from the strings the manager
        // itself uses.
        return Audioplayer_1587423629_30b9192bbd_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1587423629_30b9192bbd_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        // The playlist is read through a static method of the manager class, so no service
        // instance or binding is needed.
        return Audioplayer_1587423629_30b9192bbd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1587423629_30b9192bbd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1587423629_30b9192bbd_title;
    }

    @Override
    int[] getTrackArrays()
    {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new int[] {
                R.array.audioplayer_1587423629_30b9192bbd_files,
                R.array.audioplayer_1587423629_30b9192bbd_titles,
                R.array.audioplayer_1587423629_30b9192bbd_descriptions,
                R.array.audioplayer_1587423629_30b9192bbd_track_types};
    }
}
