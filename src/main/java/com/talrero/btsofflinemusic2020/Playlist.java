/*
 * Holds a playlist's id, title, metadata and track list, together with two helpers that produce
 * one. PlaylistFile writes a given playlist to app-private storage as java.util.Properties with a
 * save time, and reads such a file back through load followed by toPlaylist. PlaylistExpander
 * turns parallel string arrays into tracks through expand followed by build. Both helpers keep
 * their state flags in volatile fields so another thread can poll them, and both can be stopped:
 * PlaylistFile through cancelState, the expander through cancel.
 */
package com.talrero.btsofflinemusic2020;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, title, metadata and tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    /**
     * The reference is final but the list is mutable; tracks are added to it after construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist file in the app's own storage. It holds the time it was saved and the playlist
     * as plain text properties.
     */
    public static class PlaylistFile {
        public enum CancelState { NONE, CANCELLED }

        /**
         * Set from outside. load checks it only after the file has been read, and if it is set,
         * load returns without keeping the data.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** Time the file was saved, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Assigned only by a load that was not cancelled and that parsed the timestamp and the
         * tracks count. Until then it is null, and toPlaylist returns null.
         */
        private Properties properties;
        /**
         * True until the first load or save begins.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            // Clears pending and failed before each attempt, so a retry after a failure starts
            // with failed false.
            start();
            try (InputStream in = context.openFileInput(filename)) {
                Properties read = new Properties();
                read.load(in);
                // A cancelled load returns normally: failed stays false, timestamp keeps its old
                // value and properties is not replaced.
                if (isCancelled()) return;
                // A missing key makes parseLong throw NumberFormatException, which is caught below
                // and rethrown as IOException.
                timestamp = Long.parseLong(read.getProperty("timestamp"));
                // The result is discarded; the parse only rejects a file whose tracks count is
                // missing or not an int. Because of it, toPlaylist's later parse of the same key
                // does not fail.
                Integer.parseInt(read.getProperty("tracks"));
                properties = read;
            } catch (FileNotFoundException e) {
                failed = true;
                throw e;
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw new IOException("bad playlist file " + filename, e);
            } finally {
                // Runs on every exit, including the cancelled return and both rethrows.
                running = false;
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist toPlaylist(Context context) {
            if (properties == null) return null;
            Playlist result = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
            result.description = properties.getProperty("description");
            result.author = properties.getProperty("author");
            result.category = properties.getProperty("category");
            result.imageUrl = properties.getProperty("imageUrl");
            // Per-track keys are the index followed by a field name. For example, count 2 reads
            // "0.location" through "1.type". Any key that save left out comes back as null.
            int count = Integer.parseInt(properties.getProperty("tracks"));
            for (int i = 0; i < count; i++) {
                result.tracks.add(new AudioItem(properties.getProperty(i + ".location"),
                        properties.getProperty(i + ".title"), properties.getProperty(i + ".description"),
                        properties.getProperty(i + ".type")));
            }
            return result;
        }

        /** Writes the playlist given to the constructor, with the current time. */
        public void save(Context context, String filename) throws IOException {
            start();
            try {
                Properties out = new Properties();
                timestamp = System.currentTimeMillis();
                out.setProperty("timestamp", Long.toString(timestamp));
                // Needs the playlist given to the constructor. With the no-argument constructor,
                // playlist is null and this line throws NullPointerException.
                put(out, "id", playlist.id);
                put(out, "title", playlist.title);
                put(out, "description", playlist.description);
                put(out, "author", playlist.author);
                put(out, "category", playlist.category);
                put(out, "imageUrl", playlist.imageUrl);
                // The count is written even when it is 0, so an empty playlist loads back with an
                // empty track list.
                out.setProperty("tracks", Integer.toString(playlist.tracks.size()));
                for (int i = 0; i < playlist.tracks.size(); i++) {
                    AudioItem track = playlist.tracks.get(i);
                    put(out, i + ".location", track.location);
                    put(out, i + ".title", track.title);
                    put(out, i + ".description", track.description);
                    put(out, i + ".type", track.type);
                }
                // MODE_PRIVATE replaces any existing file of that name, so the file holds only the
                // latest save.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.store(stream, null);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /**
         * Properties cannot hold null values, so null fields are left out. On load they read back
         * as null; for example, a null description on track 2 writes no "2.description".
         */
        private static void put(Properties properties, String key, String value) {
            if (value != null) properties.setProperty(key, value);
        }

        private void start() {
            pending = false;
            running = true;
            failed = false;
        }

        public boolean isCancelled() { return cancelState == CancelState.CANCELLED; }

        public boolean isFailed() { return failed; }

        public boolean isPending() { return pending; }

        public boolean isRunning() { return running; }
    }

    /**
     * Builds a playlist with one track per entry of a files array, taking title, description and
     * type from the same index of the other arrays.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files and stops early once cancel is seen. Tracks added
         * before the stop are kept, and a second call appends to the same list. For example, 3
         * files and 2 titles give a third track with a null title.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        /**
         * A shorter array yields null for the missing indexes instead of throwing.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        /** The expanded playlist, or null when the expander was cancelled. */
        public Playlist build() {
            if (cancelled) return null;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            // Copies the track references into the playlist's own list, so later expand calls do
            // not change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * volatile, so the loop in expand running on another thread sees the change and stops.
         */
        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isPending() { return pending; }

        public boolean isRunning() { return running; }
    }
}
