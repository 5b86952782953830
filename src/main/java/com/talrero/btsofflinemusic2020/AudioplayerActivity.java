/*
 * Drives the player screen through its playlist manager and the cache service. onCreate binds
 * AudioCacheService, listens for the manager's broadcasts and asks the manager to load the
 * player's saved playlist. A PLAYLIST_NOT_LOADED reply leads to an expand request that builds the
 * playlist from string arrays and saves it, and every other reply redraws the list. A tap requests
 * the track's locations through PlaylistCallbacks, and onResult hands the first location, or its
 * cached file, to AudioService. The tracks field is the list the adapter, the click handler and
 * the context menu all index into, and only refreshDisplay replaces it.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * Player screen: shows its playlist manager's playlist (expanding it from the player's arrays on the
 * first run), plays a tapped track through AudioService, and offers track info, download and
 * delete download from a long-press menu. The other players extend this class and override only
 * their manager, arrays, title and the factories of their own listener classes.
 */
public class AudioplayerActivity extends Activity
{
    /**
     * Prefix of the extra keys on the expand request, as in EXTRA_PREFIX + "FILENAME".
     */
    static final String EXTRA_PREFIX = "com.talrero.btsofflinemusic2020.PlaylistManager.extra.";
    /**
     * Joined with "DOWNLOAD" or "DELETE" in startCacheAction to form the cache service action.
     */
    static final String CACHE_ACTION_PREFIX = "com.talrero.btsofflinemusic2020.AudioCache.action.";
    static final String EXTRA_FROM_URI = "com.talrero.btsofflinemusic2020.extra.FROM_URI";

    /** Message of the last failed playlist request, shown when its result is empty. */
    String lastErrorMessage;
    /** Fields of the track info dialog (dialog 2). */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    /**
     * Cleared by clearTrackInfo and set to true once an info dialog is shown.
     */
    boolean trackInfoShown;

    /**
     * For this class it is "AudioplayerActivity", so the files are AudioplayerActivity.playlist
     * and AudioplayerActivity.cache. A subclass gets its own names.
     */
    String playlistName;
    String nowPlaying = "";
    /**
     * Starts empty so the adapter shows no rows before the first refresh. Positions from the
     * adapter and context menu are indexes into this list.
     */
    List<AudioItem> tracks = Collections.emptyList();
    AudioItem contextItem;
    /**
     * Null until the binding connects and again after a disconnect. onResult checks for null and
     * then plays the location it was given.
     */
    AudioCacheService cacheService;
    final CacheConnection cacheConnection = new CacheConnection();
    final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    final TrackAdapter adapter = new TrackAdapter();
    TextView nowPlayingView;
    RecyclerView trackList;

    /**
     * The methods from here to createTrackInfoErrorTask are the hooks a subclass replaces. Each
     * default here points at AudioplayerPlaylistManager or at this player's resources and listener
     * classes.
     */
    Class<? extends Service> getManagerClass()
    {
        return AudioplayerPlaylistManager.class;
    }

    String getActionPrefix()
    {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent(String fileName)
    {
        return AudioplayerPlaylistManager.createLoadIntent(this, fileName);
    }

    Playlist getCurrentPlaylist()
    {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist)
    {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    int getTitleId()
    {
        return R.string.audioplayer_title;
    }

    /** The string arrays of files, titles, descriptions and track types, in that order. */
    int[] getTrackArrays()
    {
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    /**
     * playTrack passes this listener to PlaylistCallbacks.request, which reports the request's
     * outcome to it.
     */
    PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item)
    {
        return new AudioplayerActivity_PlaylistResultListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new AudioplayerActivity_TrackInfoReceiver(this, item);
    }

    Runnable createResetTrackInfoTask(AudioItem item)
    {
        return new AudioplayerActivity_ResetTrackInfoTask(this, item);
    }

    Runnable createTrackInfoErrorTask()
    {
        return new AudioplayerActivity_TrackInfoErrorTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlayingView = findViewById(R.id.now_playing);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);
        // The playlist file and the cache file are named after the player.
        playlistName = getClass().getSimpleName();
        // The binding connects later, so a track tapped before that plays without the cache check.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        // Each action is the manager prefix plus a broadcast name, for example getActionPrefix() +
        // "broadcast.PLAYLIST_LOADED".
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        // A filter matches only if it lists every category the intent carries, so this lets
        // broadcasts sent with CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the manager's reply to it cannot
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistName + ".playlist"));
        // Draws at once whatever playlist the manager already holds, or an empty list.
        refreshDisplay();
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: start one with the player's title and let the manager expand and save it. */
    void expandPlaylist()
    {
        // Set before the request, so a refresh shows an empty playlist with the player's title
        // until the manager replies.
        setCurrentPlaylist(new Playlist(playlistName, getString(getTitleId())));
        int[] arrays = getTrackArrays();
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        // The same file name that onCreate loads, so once this playlist is saved, a later load
        // finds it and no new expand is needed.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistName + ".playlist");
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void playTrack(AudioItem item)
    {
        // The result comes back through the listener, which calls onResult.
        PlaylistCallbacks.request(this, item, createPlaylistListener(item));
    }

    /** Plays the first location found for the item, from the cache when it holds the file. */
    void onResult(AudioItem item, AudioResult result)
    {
        if (result.locations.isEmpty()) {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first location is used, and later ones are ignored.
        String location = result.locations.get(0);
        // When the cache holds a complete download for the location, the local path is played in
        // place of the remote one.
        if (cacheService != null && cacheService.isCached(location)) {
            location = cacheService.getCachePath(location);
        }
        startService(AudioService.createPlayIntent(this, location, item.title));
        nowPlaying = item.title;
        refreshDisplay();
    }

    void showTrackInfo(AudioItem item)
    {
        // The progress dialog stays up until one of the tasks below replaces it. For a playlist
        // item the reset task runs at once, and for any other item TrackInfo.read reports through
        // the listener or the error task.
        showDialog(3);
        if (item.isPlaylist()) {
            createResetTrackInfoTask(item).run();
        } else {
            TrackInfo.read(this, item.location, createTrackInfoListener(item), createTrackInfoErrorTask());
        }
    }

    void startCacheAction(String action, AudioItem item)
    {
        Intent intent = new Intent(CACHE_ACTION_PREFIX + action, null, this, AudioCacheService.class);
        // Carries the track's own location, not a location resolved from its playlist.
        intent.putExtra(EXTRA_FROM_URI, item.location);
        startService(intent);
    }

    /** Drops dialog 2 and blanks its fields. */
    void clearTrackInfo()
    {
        // onCreateDialog builds dialog 2 once per id and keeps it, so removing it makes the next
        // showDialog(2) rebuild it from the new fields.
        removeDialog(2);
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackLocation = "";
        trackInfoShown = false;
    }

    /** Turns the dialog fields that are null into empty strings. */
    void updateTrackFields()
    {
        if (trackTitle == null) trackTitle = "";
        if (trackArtist == null) trackArtist = "";
        if (trackAlbum == null) trackAlbum = "";
        if (trackGenre == null) trackGenre = "";
        if (trackComment == null) trackComment = "";
        if (trackLocation == null) trackLocation = "";
    }

    /** Redraws the track list from the manager's current playlist and the now-playing line. */
    void refreshDisplay()
    {
        Playlist playlist = getCurrentPlaylist();
        // With no playlist, the list becomes empty instead of null, so the adapter can still count
        // it.
        tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        adapter.notifyDataSetChanged();
        nowPlayingView.setText(nowPlaying);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Maps the long-pressed row back to its track, so onContextItemSelected can act on
        // contextItem.
        contextItem = tracks.get(trackList.getChildAdapterPosition(view));
        menu.setHeaderTitle(contextItem.title);
        getMenuInflater().inflate(R.menu.audioplayer_track, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.track_info:
                showTrackInfo(contextItem);
                return true;
            case R.id.download:
                startCacheAction("DOWNLOAD", contextItem);
                return true;
            case R.id.delete_download:
                startCacheAction("DELETE", contextItem);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2) {
            // The message is filled from the track fields only when the dialog is built, which is
            // why clearTrackInfo removes it first.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum,
                            trackGenre, trackComment, trackLocation))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // The time to read track info is unknown, so the dialog shows activity rather than a
            // percentage.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class CacheConnection implements ServiceConnection
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds only if the service returns a LocalBinder. Naming the file tells the
            // service which player's cache it serves.
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            cacheService.setCurrentFile(playlistName + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    }

    final class PlaylistReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only PLAYLIST_NOT_LOADED starts an expand. LOADED, EXPANDED, SAVED and ERROR all
            // just redraw from the manager's current playlist.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                refreshDisplay();
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View row = getLayoutInflater().inflate(R.layout.audioplayer_track, parent, false);
            TrackHolder holder = new TrackHolder(row);
            // The position is read when the row is clicked, not when the holder is made, so a
            // reused row plays the track it shows now.
            row.setOnClickListener(view -> playTrack(tracks.get(holder.getAdapterPosition())));
            // Each row opens the context menu on a long press and passes itself as the view that
            // onCreateContextMenu looks up.
            registerForContextMenu(row);
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.track_title);
            description = row.findViewById(R.id.track_description);
        }
    }
}
