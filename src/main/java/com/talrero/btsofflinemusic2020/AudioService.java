/*
 * Plays one location at a time through MediaPlayer, driven by PLAY and STOP intents. play first
 * releases any earlier player, then prepares a new one asynchronously and starts it from the
 * prepared callback. The static playlist field is set by the two playlist callbacks and read in
 * onCompletion, which finds the finished location there and plays the track after it; when there
 * is no such track, playback ends by releasing the player.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one location at a time with MediaPlayer. When a track ends it goes on to the next track of
 * the playlist the playlist managers handed it, if that playlist holds the track.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioService";
    public static final String ACTION_PLAY = "com.talrero.btsofflinemusic2020.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.talrero.btsofflinemusic2020.AudioService.action.STOP";
    public static final String EXTRA_LOCATION = "com.talrero.btsofflinemusic2020.AudioService.extra.LOCATION";
    public static final String EXTRA_TITLE = "com.talrero.btsofflinemusic2020.AudioService.extra.TITLE";

    /** The playlist that playback goes on from. */
    private static volatile Playlist playlist;

    /**
     * Null when nothing is playing; location is what onCompletion looks up in the playlist.
     */
    MediaPlayer player;
    String location;
    String title;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String location, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches neither branch and is ignored.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String location, String title) {
        // Releasing first keeps at most one player alive, so a new request cuts off the current
        // track.
        release();
        this.location = location;
        this.title = title;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // prepareAsync returns at once, so playback starts only when this callback runs.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(this, Uri.parse(location));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // If setDataSource or prepareAsync fails, no player is left behind and a later release
            // does nothing.
            Log.w(TAG, "unable to play " + location, e);
            release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current != null) {
            // The loop stops one short of the end, so the last track has no successor. With tracks
            // A, B and C, finishing B matches at i = 1 and plays C, while finishing C matches
            // nothing and falls through to release.
            for (int i = 0; i < current.tracks.size() - 1; i++) {
                if (location.equals(current.tracks.get(i).location)) {
                    AudioItem next = current.tracks.get(i + 1);
                    play(next.location, next.title);
                    return;
                }
            }
        }
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
