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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports results as local broadcasts. Each status change is also written to SharedPreferences, so
 * the static isExpanding/isLoadingOrExpanding/isSavingOrExpanding queries work from any
 * ContextWrapper without a service instance.
 */
public class Audioplayer_1604568567_8906888a73_PlaylistManager extends IntentService {
    /**
     * readStatus (static, any context) and writeStatus (this service) must use this same name, or
     * the queries never see the stored status.
     */
    protected static final String PREFS_NAME = "com.talrero.btsofflinemusic2020.Audioplayer_1604568567_8906888a73.PlaylistManager";

    /**
     * Prefix of the actions handled and broadcast by this service.
     */
    protected static final String ACTION_PREFIX = "com.talrero.btsofflinemusic2020.Audioplayer_1604568567_8906888a73.PlaylistManager.";

    /**
     * Preference key of the status.
     */
    protected static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy(), hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Action broadcast in response to service requests.
     */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * These static initializers can call getActionPrefix() safely because ACTION_PREFIX is a
     * compile-time constant and is already set, whatever the field order.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Used by dependent threads to determine when this service has
     * been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A helper broadcaster for sending status updates to the app.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The current Playlist.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Prefix of the Intent extras used by this class.
     */
    public static final String EXTRA_ = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.";

    /**
     * Extra used by Intents broadcast by this class.
     */
    public static final String EXTRA_STATUS = EXTRA_ + "STATUS";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_ + "DESCRIPTIONS_RES_ID";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_ + "TRACK_TYPES_RES_ID";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_ + "SAVE_AFTER_EXPANDING";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_ + "FILENAME";

    /**
     * Extra used by Intents that activate this class in the
     * PlaylistManager.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_ + "MAX_AGE_MILLISECS";

    /**
     * Extra used by Intents broadcast by this class.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_ + "PLAYLIST_ID";

    /**
     * Actions.
     */
    private static final String ACTION_ =
            getActionPrefix() + "action.";

    /**
     * Action representing task to load the playlist.
     */
    private static final String ACTION_LOAD = ACTION_ + "LOAD";

    /**
     * Action representing task to expand the playlist.
     */
    private static final String ACTION_EXPAND = ACTION_ + "EXPAND";

    /**
     * Action representing task to save the playlist.
     */
    private static final String ACTION_SAVE = ACTION_ + "SAVE";

    /**
     * Action representing task to CANCEL the playlist load or expand.
     */
    private static final String ACTION_CANCEL = ACTION_ + "CANCEL";


    // One day.
    protected static final long MAX_AGE_MILLISECS =
            86400000L;

    /**
     * Return an Intent for accessing the
     * Audioplayer_1604568567_8906888a73_PlaylistManager to load a playlist from persistent
     * storage.
     */
    static Intent createLoadIntent (Context context,
                                    String filename) {
        Intent intent = new Intent
                (ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1604568567_8906888a73_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (maxAgeInMillisecs <= 0),
        // so a load started this way accepts a playlist of any age. The one-day default applies
        // only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from and persists it to storage.
     */
    private volatile Playlist.PlaylistFile playlistStorage;

    /**
     * Expands the Playlist.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Loads a Playlist from persistent storage.
     *
     * @param filename The name of the file containing the playlist to
     *                 load.
     * @param maxAgeInMillisecs The max age of the playlist in
     *                          milliseconds.
     * @return Playlist The Loaded playlist.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMillisecs) {
        // Null is returned when the load is cancelled, fails, finds the file stale, missing or
        // unreadable. Callers tell these apart through the status. A cancelled load sets no status
        // here, so the caller's LOADING remains; a failed one sets ERROR_LOADING.
        Playlist playlist = null;

        // Create a PlaylistFile, which does all the work of loading
        // the playlist.
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            // FileNotFoundException is caught before IOException, its superclass. The compiler
            // rejects the reverse order, and the split is what maps a missing file to NOT_FOUND
            // rather than ERROR_LOADING.
            try {
                // Store the current time in milliseconds.
                long currentTimeInMillisecs =
                        System.currentTimeMillis();

                // Load the playlist.
                playlistStorage.load(this,
                        filename);

                // Make sure we weren't cancelled.
                if (!playlistStorage.isCancelled()
                        && !playlistStorage.isFailed()) {
                    // The time is taken before load(), so the load's own duration does not age the
                    // playlist. With a 86400000 ms limit, a file stamped 90000000 ms earlier is
                    // STALE. A timestamp in the future gives a negative age, which is also STALE
                    // unless the limit is 0 or less.
                    long playlistAgeInMillisecs =
                            currentTimeInMillisecs - playlistStorage.timestamp;

                    // Check if the playlist is stale and set the status
                    // accordingly.
                    if (maxAgeInMillisecs <= 0
                            || (playlistAgeInMillisecs >= 0
                            && playlistAgeInMillisecs <= maxAgeInMillisecs)) {
                        // Extract the playlist.
                        playlist = playlistStorage.toPlaylist(this);

                        // Set the playlist status to FRESH.
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Set the playlist status to STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Set the playlist status to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Read errors end as ERROR_LOADING with a null result. The caller then broadcasts
                // PLAYLIST_NOT_LOADED carrying that status.
                e.printStackTrace();
                // Set the playlist status to ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the PlaylistStatus in persistent storage.
     *
     * @return The PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Obtain an instance of SharedPreferences.
        SharedPreferences prefs =
                context.getSharedPreferences
                        (PREFS_NAME,
                                MODE_PRIVATE);

        // Check if the status is in the persistent storage and, if so,
        // return it.
        if (prefs != null
                && prefs.contains(STATUS)) {
            // The stored string must be a PlaylistStatus constant name, since Enum.valueOf throws
            // IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf
                    (prefs.getString
                            (STATUS,
                                    PlaylistStatus.UNKNOWN.name
                                            ()));
        }
        return status;
    }

    /**
     * Get action prefix.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current Playlist.
     *
     * @param playlist   The current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists the playlist to storage.
     *
     * @param filename The name of the file.
     * @param playlist The Playlist to persist.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage. broadcastError leaves out the filename extra when it is null.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError
                    (filename,
                            null);
        } else {
            // Mark the playlist as saving.
            setStatus(PlaylistStatus.SAVING);

            // Create a PlaylistFile and save the playlist.
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage == null) {
                return;
            }

            try {
                playlistStorage.save(this,
                        filename);

                // Mark the playlist as saved.
                setStatus(PlaylistStatus.SAVED);

                // Sent only after SAVED has been committed, so a receiver that calls readStatus
                // sees SAVED.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // The status is set before broadcastError because the broadcast reads its
                // EXTRA_STATUS from the status field.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError
                        (filename,
                                null);
            }
        }
    }

    /**
     * Set the PlaylistStatus in the volatile status and persistent
     * storage.
     *
     * @param status The PlaylistStatus to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Store the status in a volatile field so that it can be
        // queried again later in broadcastError() in the case of
        // error.
        this.status = status;

        // Write the new status to persistent storage.
        writeStatus(STATUS,
                status);
    }

    /**
     * Broadcast the PLAYLIST_SAVED message.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent =
                new Intent();

        intent.setAction
                (ACTION_PLAYLIST_SAVED);
        intent.addCategory
                (Intent.CATEGORY_DEFAULT);
        intent.putExtra
                (EXTRA_FILENAME,
                        filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Write the status in the persistent storage.
     *
     * @param key The name of the status value to write.
     * @param status The PlaylistStatus to write.
     */
    private void writeStatus
    (String key,
     PlaylistStatus status) {
        // Obtain an instance of SharedPreferences.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                        MODE_PRIVATE);

        // commit() writes synchronously on the calling thread, so the stored status is current
        // before the following broadcast goes out.
        if (prefs != null) {
            // Obtain a SharedPreferences editor.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write the new status to persistent storage.
                editor.putString(key,
                        status.name());

                // Commit all the changes into preferences.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the ACTION_ERROR message.
     *
     * @param filename     The name of the file containing the
     *                     playlist.
     * @param playlistId   The id of the playlist.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent =
                new Intent();

        intent.setAction
                (ACTION_ERROR);
        intent.addCategory
                (Intent.CATEGORY_DEFAULT);
        // The status comes from the field rather than a parameter. Callers must call setStatus()
        // first or the receiver gets the previous status.
        intent.putExtra
                (EXTRA_STATUS,
                        status.name());

        // Null name or id extras are left out entirely, so receivers must cope with either being
        // absent.
        if (filename != null) {
            intent.putExtra
                    (EXTRA_FILENAME,
                            filename);
        }

        if (playlistId != null) {
            intent.putExtra
                    (EXTRA_PLAYLIST_ID,
                            playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current Playlist.
     *
     * @return currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is currently expanding.
     *
     * @param context The context that created the PlaylistManager.
     * @return Return true if the playlist is currently expanding;
     * else false.
     *
     */
    static boolean isExpanding(ContextWrapper context) {
        // See if the playlist is currently expanding and, if so,
        // return true.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently loading or
     * expanding.
     *
     * @param context The context that created the
     *                PlaylistManager.
     * @return Return true if the playlist is currently loading or
     * expanding; else false.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Check to see if the playlist is currently loading or
        // expanding.
        PlaylistStatus status =
                readStatus(context);

        // Return true if playlist is currently being loaded.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently saving or
     * expanding.
     *
     * @param context The context that created the
     *                PlaylistManager.
     * @return Return true if the playlist is currently saving or
     * expanding; else false.
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Check to see if the playlist is currently saving or
        // expanding.
        PlaylistStatus status =
                readStatus(context);

        // Return true if playlist is currently being saved.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Default constructor required by framework to instantiate an
     * IntentService instance.
     */
    public Audioplayer_1604568567_8906888a73_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1604568567_8906888a73_PlaylistManager");
    }

    /**
     * Initialize the IntentService instance.
     */
    @Override
    public void onCreate() {
        // Set before any request is handled. All replies go through this LocalBroadcastManager and
        // stay within the app process.
        super.onCreate();

        // Cache a copy of the LocalBroadcastManager so the Intents
        // can be sent back to the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel the load or expand tasks.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending load operation unless the playlist is
        // being saved.
        if (status != PlaylistStatus.SAVING
                && playlistStorage != null
                && (playlistStorage.isPending()
                || playlistStorage.isRunning())) {
            // A load is cancelled only by setting cancelState, which the background load checks.
            // While the status is SAVING, nothing is cancelled here, so the save finishes.
            playlistStorage.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        // Cancel any pending expand operation.
        if (expandTask != null &&
                (expandTask.isPending()
                        || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Extract the Intent action and dispatch to the appropriate
     * method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get the action from the intent.
            String action = intent.getAction();

            // ACTION_CANCEL also reaches this method, but only after onStartCommand has already
            // acted on it, so that branch does nothing.
            if (ACTION_LOAD.equals(action)) {
                // Set the status to LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Extract info from the Intent.
                String filename = intent.getStringExtra
                        (EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS,
                                MAX_AGE_MILLISECS);

                // A missing or empty filename ends as ERROR_LOADING and no file is opened.
                if (filename != null
                        && !"".equals(filename)) {
                    // Load the playlist (this method also sets the
                    // status before returning).
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeInMillisecs);

                    // Broadcast results of the load operation, iff the
                    // load operation wasn't cancelled.
                    if (cancelled
                            || (playlistStorage != null
                            && playlistStorage.isCancelled())
                            || (expandTask != null
                            && expandTask.isCancelled())) {
                        // Any cancellation seen after the load reports CANCELLED_LOADING and
                        // returns, even if a playlist was read. In that case no LOADED or
                        // NOT_LOADED broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError
                                (filename,
                                        null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // The playlist itself is not put in the Intent. Receivers fetch it
                            // through getCurrentPlaylist() and match it with the filename and id
                            // extras.
                            Intent replyIntent =
                                    new Intent();

                            // Broadcast an action indicating that the
                            // playlist was loaded.
                            replyIntent.setAction
                                    (ACTION_PLAYLIST_LOADED);

                            replyIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);

                            // Marshal the Playlist back to the
                            // Activity/Fragment.
                            currentPlaylist = playlist;

                            // Provide the filename and id so that the
                            // receiver can discern what Playlist is
                            // being returned.
                            replyIntent.putExtra
                                    (EXTRA_FILENAME,
                                            filename);
                            replyIntent.putExtra
                                    (EXTRA_PLAYLIST_ID,
                                            playlist.id);

                            // Send the Intent back to the app.
                            broadcaster.sendBroadcast(replyIntent);
                        }
                    } else {
                        // Covers stale, missing and unreadable files. EXTRA_STATUS carries the
                        // status loadPlaylist set, so receivers can tell these apart.
                        Intent replyIntent =
                                new Intent();

                        // Broadcast an action indicating that the
                        // playlist was not loaded.
                        replyIntent.setAction
                                (ACTION_PLAYLIST_NOT_LOADED);

                        replyIntent.addCategory
                                (Intent.CATEGORY_DEFAULT);

                        // Provide the error status.
                        replyIntent.putExtra
                                (EXTRA_STATUS,
                                        status.name());

                        // Provide the filename.
                        replyIntent.putExtra
                                (EXTRA_FILENAME,
                                        filename);

                        // Send the Intent back to the app.
                        broadcaster.sendBroadcast(replyIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError
                            (filename,
                                    null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set the status to EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // The Playlist to expand.
                Playlist playlistToExpand = currentPlaylist;

                // Expansion works on whatever playlist is currently held, so a LOAD or
                // setCurrentPlaylist must come first. Without one the result is ERROR_EXPANDING
                // with neither filename nor id.
                if (playlistToExpand != null) {
                    // Extract the id of the Playlist to expand.
                    String playlistId = playlistToExpand.id;

                    // Extract info from the Intent.
                    int filesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID,
                                    0);
                    // All four array resource ids are required. With the default 0,
                    // Resources.getStringArray throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename = intent.getStringExtra
                            (EXTRA_FILENAME);
                    // Only an empty filename turns this off. A null filename still saves when the
                    // extra is true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra
                                    (EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    Playlist playlist = null;

                    // cancelled is never cleared, so once set, every later expand handled by this
                    // instance ends here. A cancel that arrives during expansion is caught through
                    // expandTask instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError
                                (null,
                                        playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create a PlaylistExpander, which does all
                            // the work of expanding the playlist.
                            expandTask =
                                    new Playlist.PlaylistExpander
                                            (playlistToExpand.id,
                                                    playlistToExpand.title);
                            if (expandTask != null) {
                                String fileNames[] =
                                        resources.getStringArray(filesResId);

                                String titles[] =
                                        resources.getStringArray(titlesResId);

                                String descriptions[] =
                                        resources.getStringArray(descriptionsResId);

                                String trackTypes[] =
                                        resources.getStringArray(trackTypesResId);

                                // Copy the settings of the Playlist into
                                // the expander.
                                expandTask.description = playlistToExpand.description;

                                // These settings are copied so the built playlist keeps the source
                                // playlist's description, author, category and image.
                                expandTask.author =
                                        playlistToExpand.author;

                                expandTask.category =
                                        playlistToExpand.category;

                                expandTask.imageUrl =
                                        playlistToExpand.imageUrl;

                                // Expand all the elements in the Playlist
                                // and build the resulting Playlist.
                                playlist = expandTask.expand
                                        (fileNames,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result. A cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist, and no save
                    // follows.
                    if (expandTask != null
                            && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError
                                (null,
                                        playlistId);
                        return;
                    } else if (playlist != null) {
                        // The status becomes EXPANDED before the broadcast, so a receiver querying
                        // readStatus no longer sees EXPANDING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService of the expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent replyIntent =
                                    new Intent();

                            // Broadcast an action indicating that the
                            // playlist has been expanded.
                            replyIntent.setAction
                                    (ACTION_PLAYLIST_EXPANDED);

                            replyIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);

                            // Marshal the Playlist back to the
                            // Activity/Fragment.
                            currentPlaylist = playlist;

                            // Provide the id so that the receiver can
                            // discern what Playlist is being returned.
                            replyIntent.putExtra
                                    (EXTRA_PLAYLIST_ID,
                                            playlist.id);

                            // Send the Intent back to the app.
                            broadcaster.sendBroadcast(replyIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            // Save the current playlist.
                            savePlaylist(playlist,
                                    filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError
                                (null,
                                        playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError
                            (null,
                                    null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Method called when an Activity requests that the load or
     * expansion operation be cancelled.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Extract the Intent action and dispatch to the appropriate
        // method.
        if (intent != null) {
            // Get the action from the intent.
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the Intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued requests. The background work
            // sees it only through the volatile fields set here.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag, which is used by other
                // threads to discern when this service has been
                // cancelled.
                cancelled = true;

                // Also cancel any pending file operation. This method
                // runs in the main thread, so it only sets a volatile
                // that's checked in a background thread to do the
                // actual cancellation.
                if (playlistStorage != null) {
                    playlistStorage.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }

                // Cancel any pending expand operation.
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The superclass queues every Intent for onHandleIntent, including ACTION_CANCEL, and
        // returns the restart mode.
        return super.onStartCommand(intent,
                flags,
                startId);
    }
}
