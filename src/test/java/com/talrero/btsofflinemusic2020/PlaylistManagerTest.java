/*
 * Drives the seven playlist manager services, which differ in how their static methods are named,
 * through one Manager descriptor each, so every test loop can run the same steps against all of
 * them. setUp registers one receiver for all five broadcast names under every manager's prefix and
 * clears each manager's current playlist. run starts a service through startCommand, which hands
 * the intent to the IntentService's worker thread. await then polls the main looper until the
 * expected number of broadcasts has arrived or 5 seconds have passed, and returns the action names
 * without their prefix. The tests cover a save and load round trip, expanding from resource
 * arrays, failed loads, errors when there is no playlist or no name, cancelling, and the status
 * queries.
 */
package com.talrero.btsofflinemusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The seven playlist manager services, started by intent as their players start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the actions, the extra keys are the same for every manager.
     */
    private static final String EXTRA = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.";

    /** What a player knows of its manager. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
            this.status = status;
        }
    }

    /**
     * Tests pick MANAGERS[0] and MANAGERS[2] by index, so the order matters. The third entry takes
     * its prefix from getPreferencesName, and that prefix is then used both for stripping
     * broadcast names and for storeStatus.
     */
    static final Manager[] MANAGERS = {
        new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::setCurrentPlaylist,
                AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::getStatus),
        new Manager(Audioplayer_1587423629_30b9192bbd_PlaylistManager.class, Audioplayer_1587423629_30b9192bbd_PlaylistManager.getActionPrefix(),
                Audioplayer_1587423629_30b9192bbd_PlaylistManager::getCurrentPlaylist, Audioplayer_1587423629_30b9192bbd_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587423629_30b9192bbd_PlaylistManager::createLoadIntent, Audioplayer_1587423629_30b9192bbd_PlaylistManager::readStatus),
        new Manager(Audioplayer_1587424912_16290590a4_PlaylistManager.class, Audioplayer_1587424912_16290590a4_PlaylistManager.getPreferencesName(),
                Audioplayer_1587424912_16290590a4_PlaylistManager::getCurrentPlaylist, Audioplayer_1587424912_16290590a4_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1587424912_16290590a4_PlaylistManager::createLoadIntent, Audioplayer_1587424912_16290590a4_PlaylistManager::getStatus),
        new Manager(Audioplayer_1588835437_12bf18d69f_PlaylistManager.class, Audioplayer_1588835437_12bf18d69f_PlaylistManager.getActionPrefix(),
                Audioplayer_1588835437_12bf18d69f_PlaylistManager::getLastPlaylist, Audioplayer_1588835437_12bf18d69f_PlaylistManager::setLastPlaylist,
                Audioplayer_1588835437_12bf18d69f_PlaylistManager::createLoadIntent, Audioplayer_1588835437_12bf18d69f_PlaylistManager::readStatus),
        new Manager(Audioplayer_1588836427_5950bb339a_PlaylistManager.class, Audioplayer_1588836427_5950bb339a_PlaylistManager.getActionPrefix(),
                Audioplayer_1588836427_5950bb339a_PlaylistManager::getCurrentPlaylist, Audioplayer_1588836427_5950bb339a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588836427_5950bb339a_PlaylistManager::createLoadIntent, Audioplayer_1588836427_5950bb339a_PlaylistManager::readStatus),
        new Manager(Audioplayer_1588837255_bf59a8e135_PlaylistManager.class, Audioplayer_1588837255_bf59a8e135_PlaylistManager.getActionPrefix(),
                Audioplayer_1588837255_bf59a8e135_PlaylistManager::getCurrentPlaylist, Audioplayer_1588837255_bf59a8e135_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588837255_bf59a8e135_PlaylistManager::createLoadIntent, Audioplayer_1588837255_bf59a8e135_PlaylistManager::getStatus),
        new Manager(Audioplayer_1604568567_8906888a73_PlaylistManager.class, Audioplayer_1604568567_8906888a73_PlaylistManager.getActionPrefix(),
                Audioplayer_1604568567_8906888a73_PlaylistManager::getCurrentPlaylist, Audioplayer_1604568567_8906888a73_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1604568567_8906888a73_PlaylistManager::createLoadIntent, Audioplayer_1604568567_8906888a73_PlaylistManager::readStatus),
    };

    private Application context;
    /**
     * Filled by the one receiver for every manager, and emptied at the start of each run.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // For example prefix + "broadcast.PLAYLIST_SAVED".
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            // The current playlist is reached through static methods, so clearing it keeps one
            // test's playlist out of the next.
            manager.setCurrent.accept(null);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Starts the manager with the intent as Android does and waits for its broadcasts. */
    private List<String> run(Manager manager, Intent intent, int broadcasts) throws InterruptedException {
        received.clear();
        // startCommand goes through onStartCommand, which queues the intent for the worker thread,
        // so the broadcasts arrive later and have to be awaited.
        Robolectric.buildService(manager.type, intent).create().startCommand(0, 1);
        return await(manager, broadcasts);
    }

    private List<String> await(Manager manager, int broadcasts) throws InterruptedException {
        // If fewer broadcasts arrive by the deadline it returns the ones that did arrive, and the
        // caller's assertion then shows what is missing.
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < broadcasts && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Broadcasts sent from the worker thread are delivered only when the main looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            // Strips the prefix plus "broadcast."; for example prefix + "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(manager.prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private static Intent action(Manager manager, String action, String filename) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager.type);
        // A null filename leaves the extra out, which the save-without-name test relies on.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static Intent expand(Manager manager, String filename) {
        Intent intent = action(manager, "EXPAND", filename);
        // Resource array ids give the manager the files, titles, descriptions and track types to
        // expand. SAVE_AFTER_EXPANDING adds a save to the filename, which sends a second
        // broadcast, PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The second track has a null description and the type "playlist", so a round trip also checks
     * that a null and a non-audio type survive.
     */
    private static Playlist sample(String id) {
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.description = "about " + id;
        playlist.author = "author";
        playlist.category = "category";
        playlist.imageUrl = "http://127.0.0.1/" + id + ".png";
        playlist.tracks.add(new AudioItem("android.resource://x/raw/a", "A", "first", "audio"));
        playlist.tracks.add(new AudioItem("http://127.0.0.1/b.m3u", "B", null, "playlist"));
        return playlist;
    }

    /**
     * Compares each field that sample sets, track by track and in order.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.category, actual.category);
        assertEquals(expected.imageUrl, actual.imageUrl);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem want = expected.tracks.get(i);
            AudioItem got = actual.tracks.get(i);
            assertEquals(want.location, got.location);
            assertEquals(want.title, got.title);
            assertEquals(want.description, got.description);
            assertEquals(want.type, got.type);
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackForEveryManager() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist saved = sample(manager.type.getSimpleName());
            manager.setCurrent.accept(saved);
            assertEquals(List.of("PLAYLIST_SAVED"), run(manager, action(manager, "SAVE", "list.txt"), 1));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));

            manager.setCurrent.accept(null);
            // Loads through the manager's own load-intent factory. The broadcast must carry the
            // filename and the playlist id, and the status afterwards is FRESH.
            assertEquals(List.of("PLAYLIST_LOADED"), run(manager, manager.loadIntent.apply(context, "list.txt"), 1));
            assertEquals("list.txt", received.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
            assertSamePlaylist(saved, manager.current.get());
        }
    }

    @Test
    public void expandBuildsOneTrackPerFileKeepsMetadataAndSaves() throws Exception {
        // Reads the same resource arrays the expand intent names, so the expected tracks come
        // straight from them.
        String[] files = context.getResources().getStringArray(R.array.audioplayer_files);
        String[] titles = context.getResources().getStringArray(R.array.audioplayer_titles);
        for (Manager manager : MANAGERS) {
            Playlist start = sample("expand");
            // Starting with no tracks means the count after expanding comes only from the files
            // array.
            start.tracks.clear();
            manager.setCurrent.accept(start);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand(manager, "expanded.txt"), 2));
            Playlist expanded = manager.current.get();
            assertEquals(files.length, expanded.tracks.size());
            // Checking index 1 needs the arrays to hold at least two entries.
            assertEquals(files[1], expanded.tracks.get(1).location);
            assertEquals(titles[1], expanded.tracks.get(1).title);
            assertEquals("audio", expanded.tracks.get(1).type);
            // Expanding keeps the starting playlist's metadata, such as author and image URL.
            assertEquals(start.author, expanded.author);
            assertEquals(start.imageUrl, expanded.imageUrl);

            manager.setCurrent.accept(null);
            // Reloads what was saved after expanding, to show the saved file matches the expanded
            // playlist.
            run(manager, manager.loadIntent.apply(context, "expanded.txt"), 1);
            assertSamePlaylist(expanded, manager.current.get());
        }
    }

    @Test
    public void loadReportsMissingStaleEmptyAndBrokenFiles() throws Exception {
        // Runs these load cases on the first manager only.
        Manager manager = MANAGERS[0];
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, manager.loadIntent.apply(context, "missing.txt"), 1));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        manager.setCurrent.accept(sample("old"));
        run(manager, action(manager, "SAVE", "old.txt"), 1);
        // After a 20 ms sleep the file is older than the 5 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent stale = manager.loadIntent.apply(context, "old.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, stale, 1));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // without a max age a load accepts a day-old file
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, action(manager, "LOAD", "old.txt"), 1));

        // An empty filename gives ERROR with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR"), run(manager, manager.loadIntent.apply(context, ""), 1));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // Written with openFileOutput into the app's private files directory. The load below
        // answers ERROR_LOADING rather than NOT_FOUND, so it finds this file but cannot parse it.
        try (OutputStream out = context.openFileOutput("broken.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, manager.loadIntent.apply(context, "broken.txt"), 1));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrNameAreErrors() throws Exception {
        // setUp cleared this manager's current playlist, so there is nothing to expand into and
        // nothing to save.
        Manager manager = MANAGERS[2];
        assertEquals(List.of("ERROR"), run(manager, expand(manager, "x.txt"), 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(context));

        assertEquals(List.of("ERROR"), run(manager, action(manager, "SAVE", "x.txt"), 1));
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        manager.setCurrent.accept(sample("named"));
        // A current playlist is set now, but with no FILENAME extra the save still fails.
        assertEquals(List.of("ERROR"), run(manager, action(manager, "SAVE", null), 1));
        assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(context));
    }

    @Test
    public void cancelEndsALoadOrExpandAsCancelled() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(sample("kept"));
            run(manager, action(manager, "SAVE", "kept.txt"), 1);

            Intent load = manager.loadIntent.apply(context, "kept.txt");
            // get() without startCommand creates the service but queues nothing, so the
            // onStartCommand calls below fix the order: the cancel as start id 1, the load as 2
            // and the expand as 3.
            IntentService service = Robolectric.buildService(manager.type, load).create().get();
            received.clear();
            // The cancel is queued first, so both jobs after it see it.
            service.onStartCommand(action(manager, "CANCEL", null), 0, 1);
            service.onStartCommand(load, 0, 2);
            service.onStartCommand(expand(manager, "kept.txt"), 0, 3);
            // a cancelled expand that never started reports CANCELLED_EXPANDING once, and no error after it
            await(manager, 2);
            // After the two expected broadcasts, it waits 50 ms and polls again to check that no
            // third broadcast follows.
            Thread.sleep(50);
            assertEquals(2, await(manager, 2).size());
            assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(context));
            // Neither the load nor the expand replaced the current playlist: its id and its two
            // tracks are unchanged.
            assertEquals("kept", manager.current.get().id);
            assertEquals(2, manager.current.get().tracks.size());
        }
    }

    @Test
    public void expanderStopsWhenCancelled() {
        // Uses the expander directly, without a service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        // Cancelled before expanding, build returns null. It is given two files, two titles, no
        // descriptions and no track types.
        assertNull(expander.expand(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[0], new String[0]).build());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    private void storeStatus(String prefix, PlaylistStatus status) {
        // The preferences name is the prefix without its last character, for example "x." gives
        // "x". commit writes synchronously, so the next status query reads the new value.
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            // Robolectric gives each test a fresh application, so nothing is stored yet and the
            // status reads as UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(context));
            storeStatus(manager.prefix, PlaylistStatus.EXPANDING);
            assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(context));
        }
        // EXPANDING counts for every query
        assertTrue(AudioplayerPlaylistManager.isExpanding(context) && AudioplayerPlaylistManager.isLoadingOrExpanding(context)
                && AudioplayerPlaylistManager.isSavingOrExpanding(context));
        assertTrue(Audioplayer_1588835437_12bf18d69f_PlaylistManager.isBusy(context) && Audioplayer_1588835437_12bf18d69f_PlaylistManager.isWorking(context));
        assertTrue(Audioplayer_1587423629_30b9192bbd_PlaylistManager.isLoading(context) && Audioplayer_1587423629_30b9192bbd_PlaylistManager.isSaving(context));

        for (Manager manager : MANAGERS) {
            storeStatus(manager.prefix, PlaylistStatus.LOADING);
        }
        // LOADING counts for isLoadingOrExpanding, isBusy and isLoading, but not for isExpanding,
        // isSavingOrExpanding, isWorking or isSaving.
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(context));
        assertFalse(AudioplayerPlaylistManager.isExpanding(context) || AudioplayerPlaylistManager.isSavingOrExpanding(context));
        assertTrue(Audioplayer_1588835437_12bf18d69f_PlaylistManager.isBusy(context));
        assertFalse(Audioplayer_1588835437_12bf18d69f_PlaylistManager.isWorking(context));
        assertTrue(Audioplayer_1588837255_bf59a8e135_PlaylistManager.isLoading(context));
        assertFalse(Audioplayer_1588837255_bf59a8e135_PlaylistManager.isSavingOrExpanding(context));
        assertTrue(Audioplayer_1604568567_8906888a73_PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(Audioplayer_1587423629_30b9192bbd_PlaylistManager.isSaving(context));

        for (Manager manager : MANAGERS) {
            storeStatus(manager.prefix, PlaylistStatus.SAVING);
        }
        // SAVING counts for isSavingOrExpanding, but not for isLoadingOrExpanding or isExpanding.
        assertTrue(Audioplayer_1588836427_5950bb339a_PlaylistManager.isSavingOrExpanding(context));
        assertFalse(Audioplayer_1588836427_5950bb339a_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audioplayer_1587424912_16290590a4_PlaylistManager.isSavingOrExpanding(context));
        assertFalse(Audioplayer_1587424912_16290590a4_PlaylistManager.isExpanding(context));
    }
}
