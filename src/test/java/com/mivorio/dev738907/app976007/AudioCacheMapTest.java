/*
 * Tests AudioCacheMap on its own, with no service running. Entries set by key are saved into the
 * app's private files and load back the same. A cancelled flag stops both a save and a load.
 * createPath gives each key a fixed file of its own in the map's directory. mergeFrom takes
 * another map's entries and deletes the file an overwritten entry pointed at, reporting it through
 * DeleteListener. ServiceHost supplies only the Application and settle, which runs the queued work
 * before the asserts.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void savedMapLoadsBackWithTheSameEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://host/a.mp3", "/cache/a");
        map.setRetained("http://host/a.mp3", true);
        map.setProgress("http://host/a.mp3", 75);
        map.setStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("http://host/b.mp3", CacheItem.CacheStatus.ERROR);
        // A new CancellationFlag is not cancelled, so the save goes through and writes the private
        // file named "map".
        map.save(host.app, "map", new CancellationFlag());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(host.app, "map", new CancellationFlag());
        CacheItem a = loaded.getItem("http://host/a.mp3");
        assertEquals(Arrays.asList("/cache/a", CacheItem.CacheStatus.DOWNLOADED, true, 75),
                Arrays.asList(a.path, a.status, a.retained, a.progress));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getItem("http://host/b.mp3").status);
        // A key that was never set reads back from getCachePath as the empty string, not null.
        assertEquals("", loaded.getCachePath("http://host/c.mp3"));
        try {
            loaded.load(host.app, "no-map", new CancellationFlag());
            // Reaching this line means the load returned normally; a name that was never saved has
            // to throw FileNotFoundException instead.
            throw new AssertionError("loaded a map that was never saved");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelledSaveAndLoadChangeNothing() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("k", CacheItem.CacheStatus.READY);
        Cancellable cancelled = new CancellationFlag();
        cancelled.cancel();
        // The flag is cancelled before the call, so the save must not even create the file.
        map.save(host.app, "cancelled", cancelled);
        assertFalse(host.app.getFileStreamPath("cancelled").exists());

        map.save(host.app, "saved", new CancellationFlag());
        AudioCacheMap loaded = new AudioCacheMap();
        // The file "saved" does hold "k", so the empty map after this load shows that the
        // cancelled flag stopped the load.
        loaded.load(host.app, "saved", cancelled);
        assertFalse(loaded.hasEntry("k"));
    }

    @Test
    public void eachKeyHasItsOwnFileInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap();
        String a = map.createPath("http://host/a.mp3");
        // The key's file sits directly in the map's directory.
        assertEquals(new File(map.getDirectory()), new File(a).getParentFile());
        // Asking twice for the same key gives the same path, and a different key gives a different
        // one.
        assertEquals(a, map.createPath("http://host/a.mp3"));
        assertNotEquals(a, map.createPath("http://host/b.mp3"));
    }

    @Test
    public void mergeTakesTheOtherEntriesAndDeletesAFileLeftBehind() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean result) {
                deleted.add(key + " " + path + " " + result);
            }
        });
        // A real file in the app's files directory, so the merge's delete can be seen afterwards.
        File old = host.app.getFileStreamPath("old-copy");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        map.setPath("k", old.getPath());
        map.setStatus("only-here", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("k", "/cache/new-copy");
        other.setStatus("k", CacheItem.CacheStatus.QUEUED);

        // After the merge, other's entry for "k" replaces both status and path, while "only-here",
        // which other lacks, is kept.
        map.mergeFrom(other);
        // settle runs the loopers and the AsyncTask serial executor, so a delete done through them
        // has finished before the asserts.
        host.settle();
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("k").status);
        assertEquals("/cache/new-copy", map.getCachePath("k"));
        assertTrue(map.hasEntry("only-here"));
        assertFalse(old.exists());
        // The listener gets the key, the old path and true, exactly once.
        assertEquals(Arrays.asList("k " + old.getPath() + " true"), deleted);
    }
}
