/*
 * Holds an immutable playlist, made of six header strings and a list of tracks, and two helpers
 * that produce one off the main thread. PlaylistFile reads and writes a binary layout: six UTF
 * header strings, a track count, then four UTF strings per track. It tracks its progress in a
 * volatile state that doubles as its cancel signal. PlaylistExpander builds the tracks from four
 * parallel arrays and can be cancelled between tracks by another thread. Both hand over a Playlist
 * whose track list is copied and unmodifiable, so callers cannot change it afterwards.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and tag, where it comes from, and its tracks. PlaylistFile reads and writes
 * it in the app's private files, and PlaylistExpander builds one from the tracks' string arrays.
 */
public class Playlist {
    public final String playlistId;
    public final String tag;
    public final String dataSource;
    public final String format;
    public final String group;
    public final String extra;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String playlistId, String tag, String dataSource, String format, String group,
                     String extra, List<Track> tracks) {
        this.playlistId = playlistId;
        this.tag = tag;
        this.dataSource = dataSource;
        this.format = format;
        this.group = group;
        this.extra = extra;
        // Copied and then wrapped, so changing the list passed in, such as the expander's own
        // list, does not alter this playlist, and the tracks cannot be changed through it.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the file loaded.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // The file must already hold a playlist, from load or from the PlaylistFile(Playlist)
        // constructor. Otherwise playlistFile.playlist is null and this throws
        // NullPointerException.
        this(playlistFile.playlist.playlistId, playlistFile.playlist.tag, playlistFile.playlist.dataSource,
                playlistFile.playlist.format, playlistFile.playlist.group, playlistFile.playlist.extra,
                playlistFile.playlist.tracks);
    }

    /**
     * One playlist in a file. The manager sets state from the main thread to cancel a load, so it
     * is volatile.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
        }

        /**
         * Null until load runs or a caller sets it. Setting CANCELLED is how a load is stopped,
         * because isCancelled reads this field.
         */
        public volatile PlaylistFileState state;
        /**
         * When the file was written, in milliseconds.
         */
        public long lastModified;
        /**
         * Null until load has read a playlist or the constructor has set one; write needs it set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name, stopping when cancelled. Throws
         * FileNotFoundException when there is none.
         */
        public void load(Context context, String fileName) throws IOException {
            // Setting LOADING first overwrites a CANCELLED set before load began, so only a cancel
            // during the load takes effect.
            state = PlaylistFileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // Read from the file itself as it is opened, so the value reflects the file being
                // read.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                String playlistId = in.readUTF();
                String tag = in.readUTF();
                String dataSource = in.readUTF();
                String format = in.readUTF();
                String group = in.readUTF();
                String extra = in.readUTF();
                List<Track> tracks = new ArrayList<>();
                // The track count comes first. Tracks are then read until the count runs out or a
                // cancel arrives, so a cancelled load keeps the tracks read so far in a shorter
                // playlist.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates arguments left to right, so the four strings fill file,
                    // title, description and trackType in the order write put them.
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(playlistId, tag, dataSource, format, group, extra, tracks);
            } catch (IOException e) {
                // ERROR replaces any state, including CANCELLED. The exception is rethrown, so
                // FileNotFoundException still reaches the caller.
                state = PlaylistFileState.ERROR;
                throw e;
            }
            // A cancelled load keeps the CANCELLED state, even though playlist has been set with
            // the tracks read so far.
            if (!isCancelled()) {
                state = PlaylistFileState.LOADED;
            }
        }

        /**
         * Writes what load reads. A missing field is written as "".
         */
        public void write(DataOutputStream out) throws IOException {
            // Writes the six header fields in the same order as the six readUTF calls in load.
            for (String field : new String[]{playlist.playlistId, playlist.tag, playlist.dataSource,
                    playlist.format, playlist.group, playlist.extra}) {
                out.writeUTF(field == null ? "" : field);
            }
            // The count comes before the tracks, because load needs it to know how many tracks to
            // read.
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                for (String field : new String[]{track.file, track.title, track.description, track.trackType}) {
                    out.writeUTF(field == null ? "" : field);
                }
            }
        }
    }

    /**
     * Builds a new playlist with the given id and tag from the tracks' string arrays. The manager
     * cancels it from the main thread.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState {
            QUEUED, RUNNING, DONE, CANCELLED
        }

        /**
         * Other threads read this field, but expand's loop checks the separate cancelled flag, not
         * this one.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.QUEUED;
        /**
         * Header fields set by the caller before build, which copies them into the playlist.
         */
        public String dataSource;
        public String format;
        public String group;
        public String extra;
        private final String playlistId;
        private final String tag;
        /**
         * Grows with each expand call, so calling expand twice appends the second set of tracks
         * after the first.
         */
        private final List<Track> tracks = new ArrayList<>();
        /**
         * A separate one-way flag: expand may overwrite state with RUNNING or DONE, but cancelled,
         * once set, stays true.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String tag) {
            this.playlistId = playlistId;
            this.tag = tag;
        }

        public void cancel() {
            cancelled = true;
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * One track for each entry of the arrays, until a cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistExpanderState.RUNNING;
            // The arrays are treated as parallel: files sets the count, and the others must be at
            // least as long or ArrayIndexOutOfBoundsException is thrown. For example, 3 files with
            // 2 titles fails on the third track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel before or during the loop ends in CANCELLED, even though RUNNING was set at
            // the start. For example, calling cancel and then expand adds no tracks and leaves the
            // state CANCELLED.
            state = cancelled ? PlaylistExpanderState.CANCELLED : PlaylistExpanderState.DONE;
            return this;
        }

        public Playlist build() {
            // Works in any state. A cancelled expander builds a playlist from the tracks added
            // before the cancel.
            return new Playlist(playlistId, tag, dataSource, format, group, extra, tracks);
        }
    }
}
