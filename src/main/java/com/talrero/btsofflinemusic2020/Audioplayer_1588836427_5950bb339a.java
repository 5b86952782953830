/*
 * Each override here either delegates to a static method of
 * Audioplayer_1588836427_5950bb339a_PlaylistManager or returns resource ids prefixed with this
 * player's name. The current playlist is therefore read and written through that manager class,
 * not held by the activity. The listener and task factory methods are not overridden, so the base
 * class's versions apply.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Intent;

/**
 * Player 5: AudioplayerActivity with its own playlist manager, arrays and title; it uses
 * the AudioplayerActivity_* listener classes of its base.
 */
public class Audioplayer_1588836427_5950bb339a extends AudioplayerActivity
{
    /**
     * The same manager class whose static methods the other overrides call, so the service and the
     * playlist calls refer to one manager.
     */
    @Override
    Class<? extends Service> getManagerClass()
    {
        return Audioplayer_1588836427_5950bb339a_PlaylistManager.class;
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1588836427_5950bb339a_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1588836427_5950bb339a_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1588836427_5950bb339a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1588836427_5950bb339a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int getTitleId()
    {
        return R.string.audioplayer_1588836427_5950bb339a_title;
    }

    /**
     * A new array is built on each call in the order files, titles, descriptions, track types,
     * which is also the order PlaylistExpander.expand takes its arrays in.
     */
    @Override
    int[] getTrackArrays()
    {
        return new int[] {
                R.array.audioplayer_1588836427_5950bb339a_files,
                R.array.audioplayer_1588836427_5950bb339a_titles,
                R.array.audioplayer_1588836427_5950bb339a_descriptions,
                R.array.audioplayer_1588836427_5950bb339a_track_types};
    }
}
