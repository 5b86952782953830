/*
 * Tests AudioplayerActivity and its playlist managers under Robolectric, with one
 * AudioCacheService bound for every bind the activity makes. waitUntil drives everything: it idles
 * the main looper and sorts the services the activity starts, running playlist managers at once
 * and logging their action names in ran, while the rest wait in started. From there next picks an
 * intent out by action and play runs an AudioService on it. setUp clears the shared lists, resets
 * the playlist state of every player's manager class and gives the test media sources media info,
 * and tearDown closes every player a test opened.
 */
package com.talrero.btsofflinemusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The shared player path, through AudioplayerActivity: load on the next run, playback (cached
 * file, playlist entries, next track), track info, the cache menu and an empty playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
    /**
     * Placeholder resource prefix; tests append 1 or 2 to name the two tracks.
     */
    static final String RAW = "android.resource://com.talrero.btsofflinemusic2020/raw/placeholder_";
    /**
     * Content URIs whose streams openSaved registers with the shadow content resolver: a two-entry
     * .pls and an .m3u holding only its header.
     */
    static final String RADIO = "content://com.talrero.test/radio.pls";
    static final String EMPTY = "content://com.talrero.test/empty.m3u";
    /** Services the activities started, other than playlist managers (those are run at once). */
    static final List<Intent> started = new ArrayList<>();
    /** Actions of the playlist manager intents that were run. */
    static final List<String> ran = new ArrayList<>();
    /** Players opened by the test, destroyed after it so that none outlives it. */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Static so the static helpers and their lambdas can reach them.
     */
    static Application app;
    static AudioCacheService cache;

    @Before
    public void setUp()
    {
        started.clear();
        ran.clear();
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to AudioCacheService gets this service's binder, so the activity and the
        // test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Sets the activity's cache name to null, so a registration left by another test does not
        // carry over.
        AudioCacheService.registerCache("AudioplayerActivity.cache", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1587423629_30b9192bbd_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1587424912_16290590a4_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588835437_12bf18d69f_PlaylistManager.setLastPlaylist(null);
        Audioplayer_1588836427_5950bb339a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588837255_bf59a8e135_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1604568567_8906888a73_PlaylistManager.setCurrentPlaylist(null);
        // Duration 1000 ms and no preparation delay, so the shadow player can prepare and play
        // these sources.
        for (String location : new String[] {RAW + 1, RAW + 2, "/cache/two.wav", "http://radio.test/a"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(location)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown()
    {
        // Pause, stop, then destroy, the order an activity goes down on a device.
        opened.forEach(controller -> controller.pause().stop().destroy());
        opened.clear();
    }

    /** Idles the main looper and runs started playlist managers until done holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void waitUntil(BooleanSupplier done)
    {
        // Gives up after five seconds; the assertion at the end then fails, since done still does
        // not hold.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
                // Runs tasks posted to the main thread, such as the results TrackInfo.read posts.
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    String name = intent.getComponent().getClassName();
                    if (name.endsWith("PlaylistManager")) {
                        // Keeps the text after the last dot, so an action "a.b.LOAD" is logged as
                        // "LOAD".
                        ran.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                        // Class.forName gives a Class<?>, hence the raw cast; a manager run here
                        // can start more services, which a later pass picks up.
                        Robolectric.buildService((Class) Class.forName(name), intent).create().startCommand(0, 1);
                    } else {
                        started.add(intent);
                    }
                }
            } catch (InterruptedException | ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the player and waits until it lists that many tracks from a saved playlist file. */
    static <T extends AudioplayerActivity> T open(Class<T> type, int tracks)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        T activity = controller.get();
        // Done only when the list shows that many rows and the playlist has been saved under the
        // class's simple name, for example AudioplayerActivity.playlist.
        waitUntil(() -> list(activity).getChildCount() == tracks
                && app.getFileStreamPath(type.getSimpleName() + ".playlist").exists());
        return activity;
    }

    static RecyclerView list(AudioplayerActivity activity)
    {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    static View row(AudioplayerActivity activity, int position)
    {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its menu: 0 track info, 1 download, 2 delete. */
    static void menu(AudioplayerActivity activity, int position, int entry)
    {
        // A long press the row handles returns true and shows the menu dialog whose item is then
        // clicked.
        assertTrue(row(activity, position).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    static String dialogText()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the next started service intent with that action and removes it from the list. */
    static Intent next(String action)
    {
        waitUntil(() -> started.stream().anyMatch(i -> action.equals(i.getAction())));
        // Only the first matching intent is removed; others with the same action stay for later
        // calls.
        Intent intent = started.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        started.remove(intent);
        return intent;
    }

    static AudioService play(Intent intent)
    {
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        // Idling lets work the service posted to the main thread, such as starting playback, run
        // before the caller checks the player.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static void waitForToast(int count)
    {
        waitUntil(() -> ShadowToast.shownToastCount() == count);
    }

    /** Saves Player 1's playlist with two tracks, a radio .pls and an empty .m3u, then opens it. */
    static AudioplayerActivity openSaved() throws IOException
    {
        // The last two entries, of kind "playlist", point at the content URIs registered below
        // instead of at audio.
        Playlist playlist = new Playlist("AudioplayerActivity", "Player 1");
        playlist.tracks.add(new AudioItem(RAW + 1, "One", "first", "audio"));
        playlist.tracks.add(new AudioItem(RAW + 2, "Two", "second", "audio"));
        playlist.tracks.add(new AudioItem(RADIO, "Radio", "stream", "playlist"));
        playlist.tracks.add(new AudioItem(EMPTY, "Quiet", "none", "playlist"));
        new Playlist.PlaylistFile(playlist).save(app, "AudioplayerActivity.playlist");
        // File1 is the radio location setUp gave media info, so playing this entry can start.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(RADIO), new ByteArrayInputStream(
                "[playlist]\nNumberOfEntries=2\nFile1=http://radio.test/a\nTitle1=A\nFile2=http://radio.test/b\n".getBytes()));
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(EMPTY),
                new ByteArrayInputStream("#EXTM3U\n".getBytes()));
        // Four rows: the two tracks, the radio playlist and the empty one.
        return open(AudioplayerActivity.class, 4);
    }

    @Test
    public void firstRunExpandsAndSavesTheArraysAndTheNextRunLoadsTheFile()
    {
        AudioplayerActivity first = open(AudioplayerActivity.class, 2);
        // No saved file on the first run, so LOAD is followed by EXPAND, which builds the tracks
        // from the arrays and saves them.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), ran);
        assertEquals("Player 1 track 1", text(row(first, 0), R.id.track_title));
        assertEquals("Silent placeholder 2", text(row(first, 1), R.id.track_description));

        ran.clear();
        // Clearing the current playlist makes the next player load again, this time from the saved
        // file without EXPAND.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity next = open(AudioplayerActivity.class, 2);
        assertEquals(Arrays.asList("LOAD"), ran);
        assertEquals("Player 1 track 2", text(row(next, 1), R.id.track_title));
    }

    @Test
    public void tapPlaysTheCachedFileOrThePlaylistsFirstEntryAndGoesOnToTheNextTrack() throws IOException
    {
        AudioplayerActivity activity = openSaved();
        AudioCacheMap map = AudioCacheService.getRegisteredCache("AudioplayerActivity.cache");
        // Marking a path as complete for track 2 makes tapping it play the cached file instead of
        // the resource.
        map.setPath(RAW + 2, "/cache/two.wav");
        map.setComplete(RAW + 2, true);

        row(activity, 0).performClick();
        AudioService service = play(next(AudioService.ACTION_PLAY));
        assertEquals(Uri.parse(RAW + 1), shadowOf(service.player).getSourceUri());
        assertTrue(service.player.isPlaying());
        assertEquals("One", text(activity.getWindow().getDecorView(), R.id.now_playing));
        // Completing track 1 moves the service on to the next track in the playlist.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(RAW + 2, service.location);

        row(activity, 1).performClick();
        assertEquals(Uri.parse("/cache/two.wav"), shadowOf(play(next(AudioService.ACTION_PLAY)).player).getSourceUri());

        row(activity, 2).performClick();
        // Tapping the radio row plays the .pls file's first entry while showing the row's own
        // title.
        assertEquals("http://radio.test/a", play(next(AudioService.ACTION_PLAY)).location);
        assertEquals("Radio", text(activity.getWindow().getDecorView(), R.id.now_playing));
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsBlankWhereThereAreNone()
    {
        AudioplayerActivity activity = open(AudioplayerActivity.class, 2);
        DataSource track = DataSource.toDataSource(app, Uri.parse(RAW + 1));
        // Only artist and album are set, so genre comes back null and shows as blank.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");

        menu(activity, 0, 0);
        // Dialog 3 is the progress dialog shown while the tags are read off the main thread; it is
        // gone once the result arrives.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        waitUntil(() -> activity.trackInfoShown);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Title: Player 1 track 1\nArtist: Band\nAlbum: Record\nGenre: \nComment: \nLocation: " + RAW + 1,
                dialogText());
    }

    @Test
    public void downloadAndDeleteReachTheCacheServiceWithTheLocation()
    {
        AudioplayerActivity activity = open(AudioplayerActivity.class, 2);
        menu(activity, 0, 1);
        Intent download = next("com.talrero.btsofflinemusic2020.AudioCache.action.DOWNLOAD");
        assertEquals(RAW + 1, download.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI"));
        // Handing the intent to the shared cache service by hand shows the location reached it.
        cache.onStartCommand(download, 0, 1);
        assertTrue(cache.isTracked(RAW + 1));

        // Entry 2 on row 1 asks to delete the second track's location.
        menu(activity, 1, 2);
        Intent delete = next("com.talrero.btsofflinemusic2020.AudioCache.action.DELETE");
        assertEquals(RAW + 2, delete.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI"));
    }

    @Test
    public void anEmptyPlaylistToastsItsMessage() throws IOException
    {
        AudioplayerActivity activity = openSaved();
        row(activity, 3).performClick();
        waitForToast(1);
        // The empty .m3u gives no entry to play, so its message is shown as a toast and kept as
        // the last error, and no play request is sent.
        assertEquals("Playlist Quiet has no entries", ShadowToast.getTextOfLatestToast());
        assertEquals("Playlist Quiet has no entries", activity.lastErrorMessage);
        assertTrue(started.stream().noneMatch(i -> AudioService.ACTION_PLAY.equals(i.getAction())));
    }
}
