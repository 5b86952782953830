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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588836427_5950bb339a_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so action names can be appended directly. The preferences file name is this
	 * prefix with the trailing dot removed, so changing it also orphans the stored status.
	 */
	private static final String ACTION_PREFIX = "com.talrero.btsofflinemusic2020.Audioplayer_1588836427_5950bb339a.PlaylistManager.";
	// Intent actions for the activity
	/**
	 * An {@link Intent} action used for loading a playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * An {@link Intent} action used for expanding a playlist.
	 * 
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * An {@link Intent} action used for saving the currently loaded playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * An {@link Intent} action used for cancelling an ongoing operation.
	 */	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent actions for broadcasting
	/**
	 * An {@link Intent} action broadcast on successful loading of a playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * An {@link Intent} action broadcast when loading a playlist fails.
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * An {@link Intent} action broadcast on successful expanding a playlist.
	 * 
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * An {@link Intent} action broadcast on successful saving a playlist.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * An {@link Intent} action broadcast when an error has occurred.
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters used with intents
	/**
	 * A {@link String} extra parameter element used with {@link #ACTION_LOAD},
	 * {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}, broadcasts of
	 * {@link #BROADCAST_ERROR}, {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_SAVED} and
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} intents.
	 */
	public static final String EXTRA_FILENAME = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME";
	/**
	 * A {@link String} extra parameter element used with broadcasts of
	 * {@link #BROADCAST_ERROR}, {@link #BROADCAST_PLAYLIST_LOADED} and
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} intents.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long integer extra parameter used with {@link #ACTION_LOAD} intents.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * A boolean extra parameter used with {@link #ACTION_EXPAND} intents that
	 * makes the expanded playlist be saved under {@link #EXTRA_FILENAME}.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A {@link String} extra parameter used with broadcasts of
	 * {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * intents.
	 */
	static final String EXTRA_STATUS = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.STATUS";
	/**
	 * An integer extra parameter used with {@link #ACTION_EXPAND} intents.
	 */
	static final String EXTRA_FILES_RES_ID = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An integer extra parameter used with {@link #ACTION_EXPAND} intents.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An integer extra parameter used with {@link #ACTION_EXPAND} intents.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An integer extra parameter used with {@link #ACTION_EXPAND} intents.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Key for shared preferences
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance, because an IntentService is destroyed once
	 * its queue drains. ACTION_EXPAND and ACTION_SAVE read what an earlier ACTION_LOAD stored
	 * here. It is written on the worker thread and read from other threads through the static
	 * accessors.
	 */
	private static volatile Playlist currentPlaylist = null;

	// Status of the last action performed by this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Other wrapped class instances used by this service
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so every later intent handled by this same instance also sees the cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context
	 *            the application context.
	 * @param filename
	 *            the name of the file containing the playlist.
	 * @return an intent for loading a playlist.
	 * @see #EXTRA_FILENAME
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588836427_5950bb339a_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets the
		// one-day default in onHandleIntent instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no limit
		return i;
	}	

	public Audioplayer_1588836427_5950bb339a_PlaylistManager() {
		// This name labels the worker thread that runs onHandleIntent.
		super("Audioplayer_1588836427_5950bb339a_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the recorded status is SAVING the loader is left running so the save can finish.
		// Otherwise an active load or save is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {					
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null  && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one intent at a time in arrival order, so a SAVE
		// queued after a LOAD sees the playlist that load stored. Each branch persists its status
		// before doing work so other components can poll readStatus.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 86,400,000 ms is 24 × 60 × 60
				// × 1000, one day.
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);
				Playlist playlist = null;
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Checked before the result, so a cancel that raced a finished load reports
					// CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if  (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}					
					// Reached when loadPlaylist returned null. Status then holds the reason it set
					// (STALE, NOT_FOUND or ERROR_LOADING).
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist a previous load stored. Without one the error
				// broadcast carries neither filename nor id.
				final Playlist source = currentPlaylist;
				String sourceId = null;
				if (source != null) {
					sourceId = source.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four ids are required. The fallback 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set, and an empty name turns it off here. A missing name
				// still passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveAs) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Cancelled before expanding started
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					final Resources r = getResources();
					if (r != null ) {
						playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
						if (playlistExpander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// The expander takes only id and title from the source. The remaining
							// metadata is copied before expanding so the expanded playlist keeps
							// it.
							playlistExpander.description = source.description;
							playlistExpander.category = source.category;
							playlistExpander.author = source.author;
							playlistExpander.imageUrl = source.imageUrl;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after expanding, so a cancel arriving mid-expansion discards the result
				// instead of replacing currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return; // Canceled
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which then replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
					// followed by either SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveAs);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last stored. With none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// Called by the service to indicate the status of an action 
		this.status = status;
		// Persisted on every change so readStatus reflects the last state even from another
		// component or after this service is destroyed.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String setting, PlaylistStatus status) {
		// commit blocks until written. All callers of setStatus run on the worker thread.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(setting, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			stat = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * Returns null on cancel, failure, stale file or I/O error, leaving the reason in status. With
	 * a limit of 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and the file is STALE.
	 * A negative age is also STALE unless the limit is off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Current time, taken before the file is opened.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()
						|| playlistLoader.isFailed()) {
					// Cancelled or failed
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - playlistLoader.timestamp;
					if (maxAgeInMilliSecs <= 0 || // no age limit
							(age >= 0 && age <= maxAgeInMilliSecs)) {
						playlist = playlistLoader.toPlaylist(this);
						// FRESH is persisted before AudioService is told about the playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every path ends in one broadcast: SAVED on success, otherwise ERROR, which also covers a
	 * null playlist or name. The new loader replaces playlistLoader, so a later cancel or
	 * onDestroy acts on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return; // should never get here
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. Filename and id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String sourceId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourceId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Indicates whether a playlist is currently being expanded (if any).
	 * 
	 * @param context
	 *            an object that can access shared preferences
	 * @return <code>true</code> if a playlist is currently being expanded,
	 *         <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Note the used of static readStatus method...
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so a process that died mid-operation leaves LOADING or EXPANDING
	 * stored until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Note the used of static readStatus method...
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether a playlist is currently being saved or expanded.
	 * 
	 * @param context
	 *            an object that can access shared preferences
	 * @return <code>true</code> if a playlist is currently being saved or
	 *         expanded, <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Note the used of static readStatus method...
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the prefix to use for all {@link Intent} actions involving this
	 * service.
	 * 
	 * @return the prefix to use for all {@link Intent} actions involving this
	 *         service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the last successfully loaded (and possibly expanded) playlist.
	 * 
	 * @return the last successfully loaded (and possibly expanded) playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Assigns the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to use, or <code>null</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
