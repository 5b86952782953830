package com.talrero.btsofflinemusic2020;

/**
 * Receives the tags read for a track, on the main thread.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
