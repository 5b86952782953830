package com.talrero.btsofflinemusic2020;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Artist, album and genre of a track, read from its tags with MediaMetadataRetriever. A tag the
 * file lacks stays null.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of the track at location off the main thread. The listener gets them on the
     * main thread; when reading throws, errorTask runs there instead.
     */
    static void read(Context context, String location, TrackInfoListener listener, Runnable errorTask)
    {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(appContext, Uri.parse(location));
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                handler.post(errorTask);
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }, "TrackInfo").start();
    }
}
