package com.talrero.btsofflinemusic2020;

/**
 * Runnable that shows the track info dialog with only the item's own title and location.
 */

final class AudioplayerActivity_ResetTrackInfoTask implements Runnable
{
    private final AudioItem item;
    private final AudioplayerActivity outer;

    AudioplayerActivity_ResetTrackInfoTask(
            AudioplayerActivity outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The display is refreshed before the fields are set, unlike in the track info receiver.
        // The fields end up holding only the item's title and location.
        outer.refreshDisplay();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.updateTrackFields();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
