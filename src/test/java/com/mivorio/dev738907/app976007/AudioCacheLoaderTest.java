/*
 * Checks how AudioCacheService and AudioCacheLoader work together, giving each test a fresh
 * ServiceHost and cache service. saveFile writes a real cache file with one DOWNLOADED entry into
 * the app's private storage, and the tests then have the service load it by name. host.settle()
 * comes between a step and the checks that depend on its outcome. The cases cover a load merged
 * with entries set meanwhile, a name with no file, a loader started without a name, switching
 * between saved files, and merging another file in with MERGE_AND_DELETE.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheLoaderTest {
    /**
     * Created anew before each test, so broadcasts recorded by one test are not seen by the next.
     */
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void startService() {
        host = new ServiceHost();
        service = host.startCacheService();
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Writes through AudioCacheMap.save with a flag that is never cancelled, so the file is always
     * written, replacing any earlier file of that name.
     */
    private void saveFile(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        map.save(host.app, filename, new CancellationFlag());
    }

    @Test
    public void setCurrentLoadsTheSavedMapAndMergesEntriesAddedMeanwhile() throws IOException {
        saveFile("current", "saved");
        service.setCurrent("current", false);
        // Set right after setCurrent and before settle, while the load may still be pending; the
        // test expects this entry to survive the load.
        service.setStatus("added", CacheItem.CacheStatus.QUEUED);
        host.settle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("saved").status);
        assertTrue(service.hasEntry("added"));
        // actions() and broadcasts are indexed together here, so both are expected to list the
        // recorded broadcasts in the same order.
        assertTrue(host.actions().contains("AudioCache.broadcast.LOADED"));
        assertEquals("current", host.broadcasts.get(host.actions().indexOf("AudioCache.broadcast.LOADED"))
                .getStringExtra(ServiceHost.PACKAGE + "extra.FILENAME"));

        // The file now holds only saved-later. After LOAD_CACHE the service must hold both keys,
        // so a reload adds to the current entries rather than replacing them.
        saveFile("current", "saved-later");
        host.start(ServiceHost.intent("AudioCache.action.LOAD_CACHE", AudioCacheService.class));
        assertTrue(service.hasEntry("saved-later"));
        assertTrue(service.hasEntry("saved"));
    }

    @Test
    public void aNameWithNoFileGivesError() {
        service.setCurrent("no-such-file", false);
        host.settle();
        // The loader's FILE_NOT_FOUND comes first, then the service's own ERROR, and nothing else
        // is broadcast.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), host.actions());
    }

    @Test
    public void loaderWithoutANameGivesError() {
        host.start(new Intent(host.app, AudioCacheLoader.class));
        // Without FILENAME the loader skips the read and sends its default ERROR, and the service
        // is expected to send nothing.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.ERROR"), host.actions());
    }

    @Test
    public void comingBackToASavedFileShowsItsEntries() {
        // first has no file yet, so this load ends in FILE_NOT_FOUND. The kept entry is set
        // afterwards and written out with SAVE_CACHE.
        service.setCurrent("first", false);
        host.settle();
        service.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        host.start(ServiceHost.intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class));

        service.setCurrent("second", false);
        host.settle();
        // Switching to second hides kept; switching back loads first's file and shows kept again
        // with its status.
        assertFalse(service.hasEntry("kept"));

        service.setCurrent("first", false);
        host.settle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("kept").status);
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileToTheCurrentMap() throws IOException {
        service.setCurrent("merge-into", false);
        host.settle();
        service.setStatus("current-entry", CacheItem.CacheStatus.DOWNLOADED);
        saveFile("merge-from", "merged-entry");
        host.settle();
        // Cleared so the checks below see only the broadcasts caused by the merge.
        host.broadcasts.clear();

        // A loader request with MERGE_AND_DELETE. The test expects its entries to join the current
        // map, its file to be removed, a notfound_ flag for that name in the service's
        // preferences, and the current map to stay registered under merge-into.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(ServiceHost.PACKAGE + "extra.FILENAME", "merge-from")
                .putExtra(ServiceHost.PACKAGE + "extra.MERGE_AND_DELETE", true));

        assertTrue(service.hasEntry("current-entry"));
        assertTrue(service.hasEntry("merged-entry"));
        assertFalse(host.app.getFileStreamPath("merge-from").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_merge-from", false));
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), host.actions());
        // broadcasts.get(1) is the service's LOADED broadcast, which carries the merged file's
        // name rather than the current one.
        assertEquals("merge-from", host.broadcasts.get(1).getStringExtra(ServiceHost.PACKAGE + "extra.FILENAME"));
        // AudioCacheMap does not override equals, so this checks that the registered map is the
        // very same object, changed in place by the merge.
        assertEquals(service.cacheMap, AudioCacheService.getCache("merge-into"));
    }
}
