/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks
 * a branch by action: load reads a PlaylistFile and checks its age, expand builds a new playlist
 * from string-array resources on top of the current one, and save writes the current playlist to a
 * file. The last playlist produced is held in a static field, so it outlives the service instance
 * and static helpers can read it. Every status change goes both to an instance field and to
 * SharedPreferences, which lets the static isLoading/isSaving/isExpanding helpers answer without a
 * running service. Cancel is handled on the main thread in onStartCommand, which marks the running
 * file or expander and stops the service.
 */
package com.talrero.btsofflinemusic2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587423629_30b9192bbd_PlaylistManager extends IntentService {

    /**
     * The file currently being loaded or saved. It is volatile because onStartCommand and
     * onDestroy mark it cancelled on the main thread while onHandleIntent uses it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the current or most recent expand. It stays set after that expand ends, so
     * the load branch also sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class, so every later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast read
     * this field to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance: a successful load or expand and
     * setCurrentPlaylist write it, and the expand and save branches read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Name of the preferences file that holds the status as an enum name under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.talrero.btsofflinemusic2020.Audioplayer_1587423629_30b9192bbd.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.talrero.btsofflinemusic2020.Audioplayer_1587423629_30b9192bbd.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.talrero.btsofflinemusic2020.PlaylistManager.";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Max allowed age of state to consider when loading a saved playlist.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public Audioplayer_1587423629_30b9192bbd_PlaylistManager() {
        super("Audioplayer_1587423629_30b9192bbd_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness check, so a load started from this intent accepts a
     * saved file of any age. An intent without the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587423629_30b9192bbd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or stale. Status is FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, and is left unchanged if the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The new file is stored in the field before load runs, so a cancel arriving on the main
        // thread can mark this read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();

                // Read the file. Ignore states saved more than maxAgeMillisecs ago
                // (no limit when maxAgeMillisecs is not positive).
                playlistFile.load(this, filename);
                // When the read is cancelled but not failed, neither branch runs, and
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    // A negative age means timestamp lies in the future, which counts as stale when
                    // a limit is set. With a limit of 86,400,000 ms (24 h), a file saved 25 h ago
                    // has age 90,000,000 and is STALE.
                    final long fileAge = now - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 &&
                            fileAge <= maxAgeMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts that it was loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Read and return the status stored under STATUS_KEY in the Shared Preferences
    // associated with the Playlist Manager.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if
        // the stored string is not an enum constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install a playlist that a later expand or save intent will act on, without
     * loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the file name, which may be null. Success returns early after
     * the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            // The expand branch calls this directly, so SAVING is set here as well. onDestroy
            // checks for SAVING so that it does not cancel a write in progress.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keep track of the state of the Playlist Manager.
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, so broadcasts sent later on this thread
        // report the new status.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    // Broadcast that a playlist was saved under the given file name.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Save the state to the Shared Preferences associated with the Playlist Manager.
    private void saveStatus(String keyName, PlaylistStatus status) {
        // commit writes synchronously, so readStatus in other components sees the new status
        // before the next step, usually a broadcast, runs.
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(keyName, status.name());
                ed.commit();
            }
        }
    }

    // Broadcast an error with the current status, plus the file name and playlist id when known.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the failure status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Get the playlist that was initialized by the PlaylistManager task.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving too. With status
     * EXPANDING, isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        super.onCreate();
        // Get local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a file being written is left alone
        // while status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() ||
                playlistFile.isRunning())) {
            playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an empty name moves it
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The product is computed as an int, 86,400,000, which fits in int range, and is
                // then widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // default ignore states saved more than 24 hours ago.

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns, so a cancel overrides even a
                // successful read. In that case the playlist is neither stored nor broadcast, and
                // only a CANCELLED_LOADING error goes out.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Here status holds NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // which playlist gets expanded partway through.
                final Playlist origPlaylist = currentPlaylist;
                final String playlistId = (origPlaylist == null ? null : origPlaylist.id);

                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids have to be supplied. The default 0 names no resource, and
                // Resources.getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null file name still passes this check, because "".equals(null) is false.
                // savePlaylist then rejects the name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }

                else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before expand runs, so
                        // onStartCommand and onDestroy can cancel it while it works.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from the original description, author,
                            // category and image, so the metadata carries over.
                            expander.description = origPlaylist.description;
                            expander.author = origPlaylist.author;
                            expander.category = origPlaylist.category;
                            expander.imageUrl = origPlaylist.imageUrl;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the result, so a cancelled expand reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then currentPlaylist is replaced and EXPANDED is
                    // broadcast, and only after that is the new playlist saved if that was
                    // requested.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, expanded or set, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here since we handle the cancel action in onStartCommand as it also
                // needs to stop the service.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it reaches a load or
            // expand that is still running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel checks.
                // super.onStartCommand still queues this intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
