/*
 * Declares the by-key queries on cached audio files, plus a listener for a key's status changes,
 * which AudioCacheMap calls from setStatus.
 */
package com.mivorio.dev738907.app976007;

/**
 * What a caller can ask of the audio cache.
 */
public interface AudioCacheManager {
    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean hasEntry(String key);

    String getCachePath(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
