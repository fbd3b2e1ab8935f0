/*
 * Keeps one CacheItem per key in a concurrent map and moves the whole set between memory and an
 * app-private file. Readers never get null: a null or unknown key reads as an empty item, and the
 * setters create the item on first use through itemFor. Only setStatus notifies statusListener,
 * and only on a real change. save and load share one DataOutputStream layout, a count and then
 * five fields per entry, and both poll a Cancellable between entries so another thread can stop
 * them. mergeFrom folds in a newer map and deletes the files left behind by replaced entries off
 * the main thread.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The cached audio files by key. The service changes it on the main thread while the saver writes
 * it on a worker thread, so the entries sit in a concurrent map. A setter on a key the map doesn't
 * hold adds an entry for it.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Receives the outcome of each deletion that mergeFrom starts, delivered by FileDeleteTask on
     * the main thread. May be null.
     */
    DeleteListener deleteListener;
    /**
     * Called by setStatus on whichever thread changed the status. May be null.
     */
    AudioCacheManager.StatusListener statusListener;

    private final ConcurrentMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public CacheItem getItem(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is turned away before get.
        CacheItem item = (key != null) ? items.get(key) : null;
        // An unknown key gets a fresh empty item on each call, so writing to that item never
        // changes the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The map holds the URI, so results of downloads started for another file still update it.
     */
    public boolean isCached(String key) {
        // Only asks whether the key has an entry, whatever its status, so an entry that is still
        // QUEUED counts as cached.
        return hasEntry(key);
    }

    public boolean hasEntry(String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * "" when the key is unknown or has no file yet.
     */
    public String getCachePath(String key) {
        return getItem(key).path;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        // Setting the same status again sends nothing. A new item starts as READY, so setStatus(k,
        // READY) on an unknown key adds the entry but reports no change.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setRetained(String key, boolean retained) {
        itemFor(key).retained = retained;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        // Two threads may both see null here. putIfAbsent keeps only the first new item and the
        // second get returns it, so both callers write to the same object.
        if (item == null) {
            items.putIfAbsent(key, new CacheItem(key));
            item = items.get(key);
        }
        return item;
    }

    public String getDirectory() {
        // The directory is not created here; the path is returned whether or not it exists.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A name-based UUID of the key, so each key has its own file and the same key always the same.
     */
    public String createPath(String key) {
        // nameUUIDFromBytes gives a 36-character name whatever the key's length, and no character
        // of the key ends up in the path.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes every entry of other over this map's entry for the same key, as other holds the newer
     * state. A file that a replaced entry pointed at and the new entry doesn't is deleted, and the
     * result goes to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            // put returns the entry it replaced, or null when the key is new, in which case there
            // is no old file to consider.
            CacheItem replaced = items.put(item.key, item);
            // Deletion needs all four conditions: an old entry, with a non-empty path, a path
            // different from the new one, and a file still on disk. For example, an entry moving
            // from path A to an empty path deletes A, while one keeping A deletes nothing.
            if ((replaced != null) && (replaced.path.length() > 0) && !replaced.path.equals(item.path)
                    && new File(replaced.path).exists()) {
                // Copied into finals for the anonymous listener, which runs later on the main
                // thread.
                final String key = item.key;
                final String path = replaced.path;
                // Starts one task per old file. AsyncTask.execute must be called on the main
                // thread, so mergeFrom must run there too.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the entries to the app's private file of that name. The entries are encoded first and
     * the file is only written when no cancel came meanwhile, so a cancelled save leaves the file
     * as it was.
     */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        // Takes a snapshot of the values, so entries added during the save are left out and the
        // count written next matches the entries that follow it.
        List<CacheItem> entries = new ArrayList<>(items.values());
        // Encodes into memory first, so the file is not opened, and so not truncated, until every
        // entry is encoded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each entry is written as key, path, status name, retained, progress, the order load
        // reads them in. writeUTF throws UTFDataFormatException for a string over 65535 encoded
        // bytes.
        out.writeInt(entries.size());
        for (CacheItem item : entries) {
            if (cancellable.isCancelled()) {
                // Returning here leaves the file untouched, because openFileOutput has not run
                // yet.
                return;
            }
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            // The status is stored by enum name, so renaming or removing a CacheStatus constant
            // makes older files fail at valueOf in load.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.retained);
            out.writeInt(item.progress);
        }
        if (!cancellable.isCancelled()) {
            // With MODE_PRIVATE the file's old content is replaced entirely.
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                bytes.writeTo(file);
            }
        }
    }

    /**
     * Reads the entries saved under that name into this map, unless cancelled before the end.
     * Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        // Entries are collected in a local map first, so a cancelled or failing read adds nothing
        // to this map.
        Map<String, CacheItem> loaded = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count comes first; a zero or negative count reads no entries.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (cancellable.isCancelled()) {
                    // Returning inside the try still closes the stream, and nothing is added.
                    return;
                }
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException, not IOException, for a status name this
                // enum lacks.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.retained = in.readBoolean();
                item.progress = in.readInt();
                // If a key appears twice in the file, its last record wins.
                loaded.put(item.key, item);
            }
        }
        if (!cancellable.isCancelled()) {
            // putAll overwrites entries with the same key but keeps this map's other entries.
            // Loading into a fresh map, as AudioCacheLoader does, yields just the file's entries.
            items.putAll(loaded);
        }
    }
}
