package com.talrero.btsofflinemusic2020;

/**
 * Runnable that shows the track info dialog with only the item's own title and details.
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
        // The fields end up holding only the item's title and details.
        outer.refreshDisplay();
        outer.trackName = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.extraInfo = "";
        outer.itemExtra = item.details;
        outer.updateTrackFields();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
