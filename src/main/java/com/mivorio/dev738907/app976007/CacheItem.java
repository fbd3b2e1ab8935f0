/*
 * A mutable record of one cached file under an immutable key. The other fields are volatile
 * because users of the map set them from different threads. A new item starts with an empty path,
 * READY status, not retained, and progress 0.
 */
package com.mivorio.dev738907.app976007;

/**
 * One cached audio file: the URI it comes from, which is its key in the cache map, the local path
 * it is stored at, its status, whether it is kept in the cache, and the download progress.
 */
public class CacheItem {
    public enum CacheStatus {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public final String key;
    public volatile String path = "";
    public volatile CacheStatus status = CacheStatus.READY;
    public volatile boolean retained;
    public volatile int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for a key the cache doesn't hold.
     */
    public static CacheItem empty() {
        // Returns a new object on each call that no map holds, so changes made to it are lost.
        return new CacheItem("");
    }
}
