/*
 * When track info arrives for one item, fills the activity's track fields and shows the details
 * dialog. Title and location always come from the item. Artist, album and genre come from
 * trackInfo, or are emptied when it is null, and the comment is always emptied. Fields are cleared
 * first and set before updateTrackFields, and the display is refreshed before dialog 2 is shown.
 */
package com.talrero.btsofflinemusic2020;

final class Audioplayer_1587424912_16290590a4_TrackInfoReceiver implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1587424912_16290590a4 activity;

    Audioplayer_1587424912_16290590a4_TrackInfoReceiver(Audioplayer_1587424912_16290590a4 audioActivity, AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackLocation = item.location;
        activity.updateTrackFields();
        activity.trackInfoShown = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
