/*
 * Reads the external storage state on each call. Only MEDIA_MOUNTED counts, so storage mounted
 * read-only reports false.
 */
package com.mivorio.dev738907.app976007;

import android.os.Environment;

public class StorageChecker {
    /**
     * True when external storage, where the audio files are cached, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
