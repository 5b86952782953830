/*
 * Handles load, expand, save and cancel requests for one static current playlist, which a
 * successful load or expand replaces and a save writes out. Each step records its status in a
 * volatile field and in private SharedPreferences under "STATUS", so other components can read
 * progress through the static getStatus helpers. Results go out as local broadcasts whose actions
 * start with getActionPrefix(), and failures go out as the ERROR broadcast carrying the status
 * name. Cancel requests take effect in onStartCommand, which marks the running loader or expander
 * cancelled; onHandleIntent checks those flags once the work returns.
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

public class Audioplayer_1588837255_bf59a8e135_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result and error broadcast is sent through it, so receivers must
	 * be registered with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	// status of the last operation, also sent along with error broadcasts
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	// playlist that was last loaded or expanded
	private static volatile Playlist currentPlaylist;
	/**
	 * Kept in a field so onStartCommand and onDestroy can reach the operation currently running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Load and save failures pass a null playlistId and expand failures pass a null filename; each
	 * null argument leaves its extra out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// broadcast the error together with the current status
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// broadcast that the playlist was saved to the filesystem
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the file is stale, not found, unreadable, failed or cancelled; status then
	 * tells which, except for cancelled reads, which leave it unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent reading doesn't add to the
				// computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// With the default of 86400000 ms, a file saved 25 hours earlier has age
					// 90000000, which exceeds the limit and gives STALE. A timestamp in the future
					// gives a negative age, which is also stale when a limit is set.
					long age = now - playlistLoader.timestamp;
					// a maximum age of 0 or less accepts a playlist of any age;
					// a stale playlist isn't loaded, so playlist will remain null
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise
	 * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
	 * ERROR broadcast when writing throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1588837255_bf59a8e135_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.talrero.btsofflinemusic2020.Audioplayer_1588837255_bf59a8e135.PlaylistManager.";
	}

	/**
	 * Intents built without the MAX_AGE_MILLISECS extra fall back to 86400000 ms in
	 * onHandleIntent; this one sets 0 explicitly.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588837255_bf59a8e135_PlaylistManager.class);
		intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of 0 accepts a stored playlist of any age
		intent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus even when no instance is
	 * running. With no stored value it returns UNKNOWN; valueOf throws IllegalArgumentException
	 * for a string that isn't a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.talrero.btsofflinemusic2020.Audioplayer_1588837255_bf59a8e135.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		// expanding also counts as loading
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so a receiver that calls getStatus after a broadcast sees the
	 * status set before that broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String name, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.talrero.btsofflinemusic2020.Audioplayer_1588837255_bf59a8e135.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone; otherwise only a pending or running read is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING &&
		playlistLoader != null &&
		(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (playlistExpander != null &&
		(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running work at once instead of waiting behind it. The intent still goes to super
		// and is queued, where onHandleIntent ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audioplayer_1588837255_bf59a8e135_PlaylistManager() {
		super("Audioplayer_1588837255_bf59a8e135_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final Resources resources;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns and takes precedence: even a
					// playlist loaded before the cancel isn't made current, and status becomes
					// CANCELLED_LOADING.
					if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the loaded playlist becomes the current one
							currentPlaylist = playlist;
							playlistIntent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME", filename);
							playlistIntent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
					else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the read was cancelled without throwing.
						Intent playlistNotLoadedIntent = new Intent();
						// no playlist was loaded, report the status
						playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else {
					// A missing or empty filename is reported without any attempt to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy keeps this expansion on one source even if currentPlaylist is
				// replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each of the four ids names a string-array resource; the arrays are handed to
					// the expander as files, titles, descriptions and track types.
					int filesResourceId = intent.getIntExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An earlier CANCEL stops the request before any resources are read; only the
					// ERROR broadcast is sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expanded playlist keeps the source's description, image,
								// author and category.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built playlist, so currentPlaylist
					// isn't replaced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the expanded playlist becomes the current one
							currentPlaylist = playlist;
							playlistIntent.putExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
						// Saving follows the EXPANDED broadcast, so status goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// something went wrong while expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand, so no id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save the current playlist to the filesystem
				savePlaylist(currentPlaylist, intent.getStringExtra("com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
}
