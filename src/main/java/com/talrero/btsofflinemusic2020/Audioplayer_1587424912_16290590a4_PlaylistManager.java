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
An IntentService subclass for handling asynchronous playlist load, expand and save requests in
a service on a separate handler thread.
 */
public class Audioplayer_1587424912_16290590a4_PlaylistManager extends IntentService {

  /**
  Write, read and expansion status of the service.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
  An instance of a playlist file loader.
   */
  private volatile Playlist.PlaylistFile playlistLoader;

  /**
  An instance of a playlist expander.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
  Local Broadcast Manager used for sending intents between this service and other application components
  representing playlist events.
   */
  private LocalBroadcastManager broadcastManager;

  /**
  Flag to indicate if an ongoing request was cancelled.
   */
  private volatile boolean cancelled;

  /**
  Creates an IntentService.  Invoked by your subclass's constructor.
   */
  public Audioplayer_1587424912_16290590a4_PlaylistManager() {
    // This name is given to the worker thread on which every onHandleIntent call runs, one request
    // at a time.
    super("Audioplayer_1587424912_16290590a4_PlaylistManager");
  }

  /**
  Creates an Intent when called from outside the PlaylistManager class to load the specified Playlist file.
  @param context application context.
  @param filename playlist file name.
  @return An Intent for use with PlaylistManager.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audioplayer_1587424912_16290590a4_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the age check off, so loads started here never come back STALE. Without
    // this extra, onHandleIntent falls back to a 24 hour limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
  Load a new playlist instance from the supplied filename on the assumption
  that no previous load request has been made. Time span in milliseconds is
  the maximum age of the loaded file; an older file sets the status to stale
  and no play list is returned.
  @param filename play list file name.
  @param maxAgeMillis maximum age in milliseconds of the file, 0 or less disables the age check.
  @return a Playlist instance, or null if the file is stale, the load was cancelled or a load error occurred.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistFile();

    if (playlistLoader != null) {

      try {
        // The clock is read before the file is read, so a slow load does not add to the measured
        // age.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        // A cancelled load that throws nothing leaves status at LOADING and returns null, a
        // failed one gives ERROR_LOADING. onHandleIntent then reports it.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

          // Example: now = 100000 and timestamp = 40000 give age = 60000, which passes only if
          // maxAgeMillis is at least 60000.
          long age = currentTimeMillis - playlistLoader.timestamp;

          // A negative age, meaning a timestamp later than now, counts as stale unless the check
          // is off.
          if (maxAgeMillis <= 0L || ((age >= 0L) && (age <= maxAgeMillis))) {
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before it becomes currentPlaylist in the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }

        }
        else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // This catch must stay ahead of the IOException one. FileNotFoundException is a subclass,
        // and Java rejects a subclass catch placed after its superclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return playlist;
  }

  /**
  Retrieve from shared preferences the current status of the playlist service. Note: this
  is designed to be called from another activity as well as from this service and so
  returns PlaylistStatus.UNKNOWN if no previously stored preferences could be found.
  @param context non-null activity context.
  @return Last recorded PlaylistStatus, or PlaylistStatus.UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The same preferences file is written by putStatusPref, so other components can read the
    // status without binding to the service.
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    if (settings != null) {
      if (settings.contains(PREFERENCE_STATUS)) {
        // The stored value must be a PlaylistStatus constant name, since valueOf throws
        // IllegalArgumentException for anything else.
        status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
  Returns the shared preferences name followed by a dot.
  @return name string.
   */
  public static String getPreferencesName() {
    return PREFERENCES_NAME + ".";
  }

  /**
  Set the playlist instance used for expanding and saving.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
  Save a new playlist instance.
  @param playlist a Playlist instance.
  @param filename the Playlist filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING below.
    if (playlist != null && filename != null && !"".equals(filename)) {

      // While status is SAVING, onDestroy leaves the loader running, so a save is not cancelled
      // midway.
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFile(playlist);

      if (playlistLoader != null) {

        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSavedBroadcast(filename);
          // Returning here skips the error status and error broadcast below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }

      }

    }

    // Reached on bad arguments or when the save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
  Set the current PlaylistManagerService status and save to shared preferences.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The status is persisted so that getStatus and the is...() helpers see it from any component.
    putStatusPref(PREFERENCE_STATUS, status);
  }

  /**
  Constructs an intent to broadcast that a playlist file has been successfully saved.
  @param filename the name of the saved playlist file.
   */
  private void sendPlaylistSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
  Set the given PlaylistStatus preference using the supplied key.
  @param key An name for the shared preference
  @param status a PlaylistStatus value
   */
  private void putStatusPref(String key, PlaylistStatus status) {

    SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the new status is stored before any
        // broadcast that follows.
        editor.commit();
      }

    }

  }

  /**
  Constructs an error intent to broadcast that a playlist request was cancelled or
  errored during the process of trying to do so.
  @param filename optional filename associated with the error.
  @param playlistId optional playlist id associated with the error.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first, so receivers can tell a cancel from an error by this extra.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }


  /**
  Call this method to get hold of an instance of the current playlist, if present.
  @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
  Get hold of the shared preferences PlaylistStatus to see if its expanding a playlist.
  @param context non-null activity context.
  @return true if playlist is expanding, otherwise false.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
  Get hold of the shared preferences PlaylistStatus to see if any playlist files are
  in the process of being loaded and expanded.
  @param context non-null activity context.
  @return true if playlist is loading or expanding, otherwise false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {

    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
  Get hold of the shared preferences PlaylistStatus to see if its saving or expanding a playlist.
  @param context non-null activity context.
  @return true if playlist is saving or expanding, otherwise false.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {

    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }


  /**
  Initialise the local broadcast receiver manager.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
  Cancel any ongoing expander, and any ongoing file loader unless a save is in progress.
   */
  @Override
  public void onDestroy() {

    // A running loader is cancelled on destroy, except during a save.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
      && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   *
   * @param intent A playlist request.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24 hour default (86,400,000 ms) applies only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        Playlist playlist;

        // A missing filename is reported at once, before any cancel check.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        // A cancel can come from the flag set in onStartCommand, from the loader or from the
        // expander. Any of them turns even a successful load into CANCELLED_LOADING.
        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
          && (playlistExpander == null || !playlistExpander.isCancelled())) {

          if (playlist != null) {
            sendPlaylistLoadedBroadcastOn(playlist, filename);
          }
          else {
            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
            sendPlaylistNotLoadedBroadcastOn(filename);
          }

        }
        else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
        }

      }
      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // The static field is read once, so a concurrent setCurrentPlaylist cannot swap the
        // playlist mid-expansion.
        Playlist localPlaylist = currentPlaylist;

        if (localPlaylist != null) {
          String playlistId = localPlaylist.id;
          final int resourceFiles;
          final int resourceTitles;
          final int resourceDescriptions;
          final int resourceTracktypes;
          final String filename;
          boolean saveExpandedPlaylist;

          // A missing resource ID extra defaults to 0.
          resourceFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          resourceTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          resourceDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          resourceTracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
          saveExpandedPlaylist = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, localPlaylist.id);
            return;
          }
          else {

            if (localPlaylist != null) {

              Resources resources = getResources();

              if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

                if (playlistExpander != null) {
                  String[] files = resources.getStringArray(resourceFiles);
                  String[] titles = resources.getStringArray(resourceTitles);
                  String[] descriptions = resources.getStringArray(resourceDescriptions);
                  String[] tracktypes = resources.getStringArray(resourceTracktypes);

                  playlistExpander.description = localPlaylist.description;
                  playlistExpander.author = localPlaylist.author;
                  playlistExpander.category = localPlaylist.category;
                  playlistExpander.imageUrl = localPlaylist.imageUrl;

                  playlist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
                }

              }

            }

          }

          // A cancel flagged by the expander takes precedence over a built playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else {

            if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            }
            else {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist, which becomes currentPlaylist in the
              // broadcast below.
              AudioService.onPlaylistExpanded(playlist);
              sendPlaylistExpandedBroadcast(playlist);

              if (saveExpandedPlaylist) {
                // The save runs after the expanded broadcast, so status goes from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
              }

            }

          }

        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }

      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, this ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }

    }

  }

  /**
  Cancels any ongoing loader or expander on ACTION_CANCEL actions and stops the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives. A cancel handled in
    // onHandleIntent would only run after the request it means to stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Nothing in this class sets the flag back to false, so every later request on this instance
      // sees it.
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
      }

      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      // Stopping the service brings onDestroy, which for an IntentService quits the worker looper,
      // so queued requests are dropped.
      stopSelf();
    }
    // The cancel intent is still queued and reaches onHandleIntent as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
  Creates an intent to broadcast that a playlist file has been successfully loaded.
  @param playlist a Playlist instance.
  @param filename the name of the played list file.
   */
  private void sendPlaylistLoadedBroadcastOn(Playlist playlist, String filename) {

    // check parameters
    if (playlist != null) {

      // prepare the broadcast intent
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Setting currentPlaylist before the broadcast lets receivers call getCurrentPlaylist when
      // it arrives.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }

  }

  /**
  Constructs an intent to broadcast that a playlist file has not been loaded.
  @param filename the playlist filename.
   */
  private void sendPlaylistNotLoadedBroadcastOn(String filename) {

    Intent intent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra carries the reason the load produced no playlist.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  /**
  Constructs an intent to broadcast that the internally loaded playlist file has been successfully expanded.
  @param playlist the expanded playlist instance.
   */
  private void sendPlaylistExpandedBroadcast(Playlist playlist) {

    // check parameters
    if (playlist != null) {

      // prepare the broadcast intent
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The expanded playlist replaces the loaded one before receivers are told.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }

  }

  //--------------------------------------------------------------
  // PlaylistService intent actions
  //--------------------------------------------------------------

  /**
  Intent that loads a playlist file.
   */
  private static final String ACTION_LOAD =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.action.LOAD";

  /**
  Intent that expands an already loaded playlist file.
   */
  private static final String ACTION_EXPAND =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.action.EXPAND";

  /**
  Intent that saves the current playlist.
   */
  private static final String ACTION_SAVE =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.action.SAVE";

  /**
  Intent that cancels any current load or expand operation.
   */
  private static final String ACTION_CANCEL =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.action.CANCEL";

  /**
  Indicates that a playlist file has been successfully loaded.
   */
  static final String ACTION_PLAYLIST_LOADED =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
  Indicates that a playlist file has not been loaded.
   */
  static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
  Indicates that a playlist file has been successfully saved.
   */
  static final String ACTION_PLAYLIST_SAVED =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
  Indicates that the internally loaded playlist file has been successfully expanded.
   */
  static final String ACTION_PLAYLIST_EXPANDED =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
  Indicates that the prior request has been cancelled or an error occurred during the process
  of trying to do so.
   */
  static final String ACTION_ERROR =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager.broadcast.ERROR";

  /**
  The playlist status.
   */
  private static final String EXTRA_STATUS =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.STATUS";

  /**
  The playlist maximum age in milliseconds.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
  Whether the expanded playlist is saved after expanding.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
  An Intent extra passed along with loaded, expanded and error broadcasts to
  specify the playlist id.
   */
  static final String EXTRA_PLAYLIST_ID =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.PLAYLIST_ID";

  /**
  An Intent extra passed along with an ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE action
  to specify the playlist filename. Can also be associated with error broadcasts.
   */
  private static final String EXTRA_FILENAME =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILENAME";

  /**
  An Intent extra passed along with an ACTION_EXPAND action
  to specify the string array resource ID of the track files.
   */
  private static final String EXTRA_FILES_RES_ID =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.FILES_RES_ID";

  /**
  An Intent extra passed along with an ACTION_EXPAND action
  to specify the string array resource ID of the track titles.
   */
  private static final String EXTRA_TITLES_RES_ID =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.TITLES_RES_ID";

  /**
  An Intent extra passed along with an ACTION_EXPAND action
  to specify the string array resource ID of the track descriptions.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
  An Intent extra passed along with an ACTION_EXPAND action
  to specify the string array resource ID of the track types.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.talrero.btsofflinemusic2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";


  /**
  Shared preferences name under which the PlaylistStatus value is stored.
   */
  private static final String PREFERENCES_NAME =
    "com.talrero.btsofflinemusic2020.Audioplayer_1587424912_16290590a4.PlaylistManager";

  /**
  The playlist status preference key.
   */
  private static final String PREFERENCE_STATUS = "STATUS";

  /**
  An instance of a Playlist representing the most recently loaded or expanded playlist.
   */
  private static volatile Playlist currentPlaylist;
}
