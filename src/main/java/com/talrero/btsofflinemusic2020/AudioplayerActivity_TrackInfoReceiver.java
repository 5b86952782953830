/*
 * Fills the activity's track fields when track info arrives, then refreshes the display and shows
 * dialog 2 after removing dialog 3. Title and location always come from the item bound at
 * construction. Artist, album and genre come from the info, or are set to empty when it is null.
 * The comment is always cleared.
 */
package com.talrero.btsofflinemusic2020;

/**
 * Receives track info and shows it in the track info dialog.
 */

final class AudioplayerActivity_TrackInfoReceiver implements TrackInfoListener
{
    private final AudioItem item;
    private final AudioplayerActivity outer;

    AudioplayerActivity_TrackInfoReceiver(
            AudioplayerActivity outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.updateTrackFields();
        outer.trackInfoShown = true;
        outer.refreshDisplay();
        outer.showDialog(2);
    }
}
