/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a local broadcast. A load reads a file
 * through Playlist.PlaylistFile, an expand rebuilds the last playlist from string-array resources
 * through Playlist.PlaylistExpander, and a save writes the last playlist back through
 * PlaylistFile. The playlist from a successful load or expand is kept in a static field that a
 * later expand or save reads, so a load has to come first. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, which the static status checks read. A cancel
 * intent is caught in onStartCommand, where it flags whatever job is running.
 */
package com.talrero.btsofflinemusic2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588835437_12bf18d69f_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name for the status and as the prefix for actions
     * and broadcasts.
     */
    private static final String NAME = "com.talrero.btsofflinemusic2020.Audioplayer_1588835437_12bf18d69f.PlaylistManager";
    private static final String STATUS_PREFS_NAME = NAME;
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = NAME + '.';
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use their own shorter prefix, not NAME, so extra keys differ from action strings.
     */
    private static final String EXTRA_PREFIX = "com.talrero.btsofflinemusic2020.PlaylistManager.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_BROADCAST_PREFIX = NAME + ".broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static so it outlives a single service instance; an IntentService stops itself once its
     * queue is empty, while this value stays in the process for the next expand or save intent.
     */
    private static volatile Playlist lastPlaylist;
    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * job running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus has to run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588835437_12bf18d69f_PlaylistManager() {
        super("Audioplayer_1588835437_12bf18d69f_PlaylistManager");
    }

    static Intent createLoadIntent(final Context packageContext, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                packageContext, Audioplayer_1588835437_12bf18d69f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file built by this
        // intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status set to say
     * which. If the loader reports cancelled without throwing, the status is left as the caller
     * set it; failed gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel arriving during the read can reach it.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean stale = false;
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = now - loader.timestamp;
                    // Example: with the default one-day limit of 86,400,000 ms, a file saved
                    // 90,000,000 ms ago is stale; a timestamp later than now gives a negative age
                    // and is stale as well.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        stale = true;
                    }
                    if (!stale) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // lastPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Static so callers can read the status without a service instance; it sees whatever
        // saveStatus last committed, including a status left over from an earlier run.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // The stored string is always written by saveStatus with name(), so it maps back
            // through valueOf.
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Save the playlist.
     * @param playlist the current playlist
     * @param filename the name of the file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, such as a SAVE sent before any load, or a null or empty filename goes
        // straight to ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new PlaylistFile and stores it in the loader field, so
            // cancel handling treats it like a load unless the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The error broadcast carries the ERROR_SAVING status just set, since
                    // broadcastError reads the status field.
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field and the preferences are updated together, so in-process readers and the static
        // checks agree.
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sent with the LocalBroadcastManager set up in onCreate, so only receivers registered in
        // this app's process get it.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure happened from this status, so callers set it before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is recorded; a save does not count here.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expand is recorded; a load does not count here.
     */
    static boolean isWorking(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast method uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader doing a save is left alone here; only a load still pending or running is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a file older than one day counts as stale.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over success: a playlist read before the cancel is
                    // dropped, and lastPlaylist keeps its earlier value.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty; no file is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the playlist kept by an earlier load or expand; without
                // one the job ends in ERROR_EXPANDING below.
                final Playlist oldPlaylist = getLastPlaylist();
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing resource id extra leaves 0 here, which is not a valid resource id,
                    // so getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a requested save then fails in
                    // savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began stops the job here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the old id, title, description,
                                // author, category and image.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descs = resources.getStringArray(descsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = oldPlaylist.description;
                                    expander.author = oldPlaylist.author;
                                    expander.category = oldPlaylist.category;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    playlist = expander.expand(files, titles, descs,
                                        trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand wins even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces
                        // lastPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later SAVE intent writes the expanded
                            // playlist, not the one that was loaded.
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs only after the EXPANDED broadcast, so receivers hear of the
                            // expansion before the save result.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever lastPlaylist holds, the playlist from the most recent successful
                // load or expand.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist oldPlaylist = getLastPlaylist();
                savePlaylist(oldPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread and volatile, so the worker thread sees it on its next check
            // in onHandleIntent.
            cancelled = true;
            // keep the service from being running longer once it's been made aware
            // it must be canceled
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service stops once the queued intents are done, and the cancel intent is still
            // handed to super, which queues it for onHandleIntent where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
