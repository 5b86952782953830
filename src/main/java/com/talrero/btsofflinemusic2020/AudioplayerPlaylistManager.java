/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. A load reads a saved
 * file and checks its age, an expand builds a larger playlist from four string-array resources,
 * and a save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static checks.
 * Results go out as local broadcasts, and the static currentPlaylist carries the loaded or
 * expanded playlist from one intent to the next. Expand and save act on whatever currentPlaylist
 * holds, so a load or setCurrentPlaylist must come first.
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

/**
 * Background service that loads a saved playlist, expands the loaded one and saves it, reporting the results
 * by local broadcast.
 */

public class AudioplayerPlaylistManager extends IntentService
{
    /**
     * Shared by every action and, through BROADCAST_PREFIX, by every broadcast action, so
     * receivers can match both with getActionPrefix.
     */
    private static final String ACTION_PREFIX 					= "com.talrero.btsofflinemusic2020.Audioplayer_1582932559_6a3f8d251e.PlaylistManager.";
    /** The default action to load a saved playlist. */
    private static final String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";
    /** Action to perform for launching intent to expand the currently loaded playlist. */
    private static final String ACTION_EXPAND 					= ACTION_PREFIX + "action.EXPAND";
    /** Action to perform for launching intent to save the currently loaded playlist. */
    private static final String ACTION_SAVE 					= ACTION_PREFIX + "action.SAVE";
    /** Action to perform for launching intent to cancel a playlist operation. */
    private static final String ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX 					= "com.talrero.btsofflinemusic2020.PlaylistManager.extra.";
    /** Intent extra for supplying the playlist file name. */
    private static final String EXTRA_FILENAME 					= EXTRA_PREFIX + "FILENAME";
    /** Intent extra for supplying the maximum age of a playlist.  If older it is treated as stale. */
    private static final String EXTRA_MAX_AGE_MILLIS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Intent extra for supplying the resource ID of a string array with file names. */
    private static final String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
    /** Intent extra for supplying the resource ID of a string array with track titles. */
    private static final String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
    /** Intent extra for supplying the resource ID of a string array with extra track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Intent extra for supplying the resource ID of a string array with track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Intent extra with boolean value of true if playlist should be saved after expanding, false if not. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Intent extra for obtaining the status of the playlist. */
    private static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
    /** Intent extra for obtaining the ID of a playlist. */
    private static final String EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preference file holding the last status under STATUS_PREF. It is written by setStatus and
     * read by the static getStatus, which is how callers outside the service see progress.
     */
    private static final String PREFS_NAME						= "com.talrero.btsofflinemusic2020.Audioplayer_1582932559_6a3f8d251e.PlaylistManager";
    private static final String STATUS_PREF						= "STATUS";

    private static final String BROADCAST_PREFIX 				= ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED 		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED 	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED 		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR 				= BROADCAST_PREFIX + "ERROR";

    /**
     * These fields hold the current file job and expander, so that onStartCommand and onDestroy,
     * which run on the main thread, can cancel work running on the worker thread. Being volatile
     * makes a new reference visible across those threads.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance between intents. It is set after a successful
     * load or expand and read by expand, save and getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /** Current status of last playlist operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand and checked by load and expand on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Lets receivers build the broadcast action names, which all begin with this prefix followed
     * by broadcast.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    public AudioplayerPlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1582932559_6a3f8d251e_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts can only be sent after onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel intent acts here, on the main thread, because onHandleIntent would only see it
        // after the running job has finished. The flag and both cancel calls let that job stop
        // early. The intent is still passed to super, which queues it, but onHandleIntent does
        // nothing for it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running even when the service is destroyed. Only a loader
        // that is pending or running for a load gets cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending() || (loader.isRunning())))
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (expander != null)
            if ((expander.isPending() || (expander.isRunning())))
                expander.cancel();
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge is above 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, one day. createLoadIntent always
                // sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                // A null or empty name skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if ((fileName != null) && (!("".equals(fileName)))) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over any result: the flag, a cancelled loader or a
                    // cancelled expander all turn this load into CANCELLED_LOADING, even if a
                    // playlist came back.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, as set by loadPlaylist:
                        // NOT_FOUND for a missing file, STALE for one that is too old, or
                        // ERROR_LOADING after a failure.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist from another thread cannot
                // change the playlist midway through this expand.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource ID falls back to 0 when its extra is absent, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty. A null name passes the
                    // emptiness test: with the flag true and no name this gives true, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this job started stops it before any expander
                    // is made, reporting CANCELLED_EXPANDING with the playlist ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces the previous one, so any cancel made from
                            // now on reaches this job.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes its description, author, category
                                // and image from the loaded playlist.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is checked first, so a playlist built before the
                    // cancel landed is dropped and not broadcast.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, which becomes
                            // currentPlaylist just after.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // and now save
                            if (saveAfterExpanding)
                            {
                                // Only reached after a successful expand, so the file written
                                // holds the expanded playlist.
                                savePlaylist(expandedPlaylist, fileName); // changes status internally
                            }
                        }
                        else {
                            // A null result, for example when getResources returned null, is
                            // reported as ERROR_EXPANDING with the original playlist ID.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Expanding with nothing loaded gives ERROR_EXPANDING and an error broadcast
                    // with neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set here and again inside savePlaylist. A null currentPlaylist or
                // a missing name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. Cancelled
     * without an exception leaves the status at LOADING; failed gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
            try {
                // The time is taken before load, so the age counts from just before the file is
                // read.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((!(loader.isCancelled())) && (!(loader.isFailed()))) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, above the limit, so the playlist is STALE and null is returned. A
                    // timestamp after now gives a negative age, which is stale too.
                    final long age = (now - (loader.timestamp));
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale, failed and
                        // cancelled loads never reach it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, while any other IOException
                // becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Only a non-null playlist with a non-empty name is written; anything else falls through
        // to ERROR_SAVING below.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader so that onDestroy sees the save job, which it leaves alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here skips the error path below; an IOException from save falls
                    // through to it.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name extra is left out of the error broadcast when fileName is null.
        broadcastError(fileName, null);
    }

    /**
     * Every status change is kept both in memory, for broadcasts, and in preferences, for the
     * static checks.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is turned
     * back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String statusString = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    /**
     * This check and the two below look only at the last stored status, not at whether any job is
     * actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status. The file name and playlist ID are added only when not
     * null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static access lets other components read or replace the playlist that expand and save work
     * on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
}
