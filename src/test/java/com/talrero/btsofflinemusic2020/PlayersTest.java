/*
 * Runs every player in DashboardActivityTest.PLAYERS, in order, through the same scenario using
 * helpers shared with AudioplayerActivityTest. Each player must show its own track titles, play
 * track 1 and move on to track 2 when it completes, and show a track info dialog built from
 * stubbed metadata. It must also show toasts when metadata retrieval throws and when a playlist
 * entry cannot be read. setUp stubs the metadata retriever so RAW + 1 has artist, album and genre
 * tags, while RAW + 2 throws.
 */
package com.talrero.btsofflinemusic2020;

import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.RAW;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.app;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.list;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.dialogText;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.menu;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.next;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.open;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.play;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.row;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.text;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.waitForToast;
import static com.talrero.btsofflinemusic2020.AudioplayerActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each player's own wiring: its manager expands and saves its arrays, and its own playlist
 * listener, track info listener, reset runnable and error runnable do their part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest
{
    /**
     * A location that the player fails to read as a playlist, as the toast asserted below shows.
     */
    static final String MISSING = "content://com.talrero.test/missing.m3u";

    @Before
    public void setUp()
    {
        // Runs AudioplayerActivityTest's own setup on a throwaway instance, so the shared helpers
        // start from the same state they have in that class.
        new AudioplayerActivityTest().setUp();
        DataSource first = DataSource.toDataSource(app, Uri.parse(RAW + 1));
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // Makes metadata retrieval for track 2 throw, which produces the "Unable to get track
        // info" toast later on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(RAW + 2)),
                new IllegalArgumentException("no tags"));
    }

    @After
    public void tearDown()
    {
        new AudioplayerActivityTest().tearDown();
    }

    @Test
    public void eachPlayerPlaysAndShowsTrackInfoThroughItsOwnClasses()
    {
        Class<?>[] players = DashboardActivityTest.PLAYERS;
        for (int i = 0; i < players.length; i++) {
            String player = "Player " + (i + 1);
            AudioService.onPlaylistLoaded(null);
            AudioplayerActivity activity = open(players[i].asSubclass(AudioplayerActivity.class), 2);
            assertEquals(player + " track 1", text(row(activity, 0), R.id.track_title));

            row(activity, 0).performClick();
            AudioService service = play(next(AudioService.ACTION_PLAY));
            assertEquals(Uri.parse(RAW + 1), shadowOf(service.player).getSourceUri());
            assertEquals(player + " track 1", text(activity.getWindow().getDecorView(), R.id.now_playing));
            // the playlist its manager just expanded goes on to track 2
            shadowOf(service.player).invokeCompletionListener();
            // Completion advances the service to the second location in the expanded playlist.
            assertEquals(RAW + 2, service.location);

            menu(activity, 0, 0);
            // Waits for the flag the activity sets once the track info dialog is showing.
            waitUntil(() -> activity.trackInfoShown);
            assertEquals("Title: " + player + " track 1\nArtist: Band\nAlbum: Record\nGenre: Pop\nComment: \nLocation: "
                    + RAW + 1, dialogText());

            // Counting from this baseline makes the waits count only new toasts: one after the
            // failed track info and two after the failed playlist.
            int toasts = ShadowToast.shownToastCount();
            menu(activity, 1, 0);
            waitForToast(toasts + 1);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));

            // Appends a third row of type "playlist" straight to the current playlist and redraws
            // the list, so row 2 exists.
            activity.getCurrentPlaylist().tracks.add(new AudioItem(MISSING, "Radio", "stream", "playlist"));
            activity.refreshDisplay();
            waitUntil(() -> list(activity).getChildCount() == 3);
            row(activity, 2).performClick();
            waitForToast(toasts + 2);
            assertEquals("Unable to read playlist Radio", ShadowToast.getTextOfLatestToast());

            menu(activity, 2, 0);
            // Metadata fields with nothing behind them are printed empty, and Location is the
            // playlist URI.
            assertEquals("Title: Radio\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + MISSING, dialogText());
        }
    }
}
