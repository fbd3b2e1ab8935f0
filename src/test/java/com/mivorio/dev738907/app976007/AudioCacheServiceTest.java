/*
 * Runs AudioCacheService as a started and bound service through ServiceHost. Each test gets a
 * fresh host, and a service started with START, whose methods it calls directly as a bound caller
 * would. Results are read back through the service and through the local broadcasts the host
 * records, after settle has run the posted work. The saver tests reach AudioCacheSaver directly
 * through its intents and through AudioCacheService.registerCache. The delete tests write to
 * service.cacheMap to set up a file on disk.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void startService() {
        host = new ServiceHost();
        // startCacheService delivers START, runs until idle, then returns the instance that
        // onBind's binder gives.
        service = host.startCacheService();
    }

    @After
    public void stop() {
        // Destroying the services and unregistering the recorder keeps one test's broadcasts from
        // reaching the next.
        host.close();
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // START creates the channel with the id "audio_cache", low importance and the name from
        // the string resource.
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void boundCallerAsksAndTellsTheCache() {
        // A key with no entry: hasEntry is false and getCachePath gives the empty string.
        assertFalse(service.hasEntry("http://host/a.mp3"));
        assertEquals("", service.getCachePath("http://host/a.mp3"));

        service.setStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
        service.setRetained("http://host/a.mp3", true);
        service.setProgress("http://host/a.mp3", 40);
        // The status broadcast goes through LocalBroadcastManager, which delivers on the main
        // looper, so it is in host.broadcasts only after settle.
        host.settle();

        CacheItem item = service.getItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheStatus.QUEUED, item.status);
        assertTrue(item.retained);
        assertEquals(40, item.progress);
        // isCached holds here for an entry that is QUEUED and retained but has no file written.
        assertTrue(service.isCached("http://host/a.mp3"));
        assertTrue(service.hasEntry("http://host/a.mp3"));
        // The first broadcast is the STATUS_CHANGE from setStatus, carrying the status name and
        // the key.
        Intent change = host.broadcasts.get(0);
        assertEquals("AudioCache.broadcast.STATUS_CHANGE", host.actions().get(0));
        assertEquals("QUEUED", change.getStringExtra(ServiceHost.PACKAGE + "extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(ServiceHost.PACKAGE + "extra.FILE"));
    }

    @Test
    public void setStatusBroadcastsOnlyAChange() {
        service.setStatus("k", CacheItem.CacheStatus.ERROR);
        // Setting the same status a second time sends nothing, so exactly one STATUS_CHANGE is
        // recorded.
        service.setStatus("k", CacheItem.CacheStatus.ERROR);
        host.settle();
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE"), host.actions());
    }

    @Test
    public void saveCacheWritesTheCurrentMapAndSkipsAnUnchangedOne() throws Exception {
        // Makes "save-cache" the service's current map file, which SAVE_CACHE then writes.
        service.setCurrent("save-cache", false);
        host.settle();
        service.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        host.settle();
        // Clears the setup broadcasts, so only those from the save are checked.
        host.broadcasts.clear();

        host.start(ServiceHost.intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class));
        // The saver's SAVED comes before the service's own SAVED, and the service's carries the
        // file name in FILENAME.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED"), host.actions());
        assertEquals("save-cache", host.broadcasts.get(1).getStringExtra(ServiceHost.PACKAGE + "extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "save-cache", new CancellationFlag());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem("k").status);

        host.broadcasts.clear();
        Intent onlyIfChanged = ServiceHost.intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class)
                .putExtra(ServiceHost.PACKAGE + "extra.ONLY_IF_CHANGED", true);
        // Nothing has changed since the save above, so with ONLY_IF_CHANGED the service sends
        // nothing at all.
        host.start(onlyIfChanged);
        assertTrue(host.broadcasts.isEmpty());

        Thread.sleep(2); // changes and saves are told apart by the millisecond
        service.setStatus("k", CacheItem.CacheStatus.READY);
        // After the READY change, the same intent saves again.
        host.start(onlyIfChanged);
        assertTrue(host.actions().contains("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void saverReportsAMissingMapAsError() {
        // A name never passed to registerCache leaves the saver with no map, and it sends only
        // ERROR.
        host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(ServiceHost.PACKAGE + "extra.FILENAME", "not-registered"));
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.ERROR"), host.actions());
    }

    @Test
    public void saverCancelStopsASave() throws InterruptedException {
        final CountDownLatch saving = new CountDownLatch(1);
        // This map's save signals the latch and then spins until it is cancelled, which keeps the
        // saver busy until the CANCEL below arrives.
        AudioCacheService.registerCache("cancelled-save", new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, Cancellable cancellable) throws IOException {
                saving.countDown();
                while (!cancellable.isCancelled()) {
                    Thread.yield();
                }
                super.save(context, filename, cancellable);
            }
        });
        host.app.startService(new Intent(host.app, AudioCacheSaver.class)
                .putExtra(ServiceHost.PACKAGE + "extra.FILENAME", "cancelled-save"));
        // Hands the intent over without settling, so the save runs on the saver's worker while the
        // test goes on.
        host.deliverStarted();
        // Waits until the save is inside the spin loop, so the cancel lands mid-save.
        saving.await();
        host.start(ServiceHost.intent("AudioCacheSaver.action.CANCEL", AudioCacheSaver.class));

        // The cancelled super.save writes no file, and the saver reports only CANCELLED.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.CANCELLED"), host.actions());
        assertFalse(host.app.getFileStreamPath("cancelled-save").exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws IOException {
        // Creates the key's file on disk, so the delete has something to remove.
        String path = service.cacheMap.createPath("k");
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        service.cacheMap.setPath("k", path);
        service.setRetained("k", true);
        service.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        host.settle();
        host.broadcasts.clear();

        // DELETE names the entry by its key in FROM_URI.
        host.start(ServiceHost.intent("AudioCache.action.DELETE", AudioCacheService.class, "FROM_URI", "k"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("k").status);
        assertFalse(service.getItem("k").retained);
        // The reset to READY broadcasts STATUS_CHANGE first, then DELETED, whose TO_PATH is the
        // removed path.
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DELETED"), host.actions());
        assertEquals(path, host.broadcasts.get(1).getStringExtra(ServiceHost.PACKAGE + "extra.TO_PATH"));
    }

    @Test
    public void deleteOfAFileAlreadyGoneResetsQuietlyAndOfAnUnknownKeyDoesNothing() {
        // The path is set, but no file is made at it.
        service.cacheMap.setPath("gone", service.cacheMap.createPath("gone"));
        service.setRetained("gone", true);
        service.setStatus("gone", CacheItem.CacheStatus.DOWNLOADED);
        host.settle();
        host.broadcasts.clear();

        host.start(ServiceHost.intent("AudioCache.action.DELETE", AudioCacheService.class, "FROM_URI", "gone"));
        assertFalse(service.getItem("gone").retained);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("gone").status);
        // The entry is still reset to READY and not retained, but with no file removed there is no
        // DELETED.
        assertFalse(host.actions().contains("AudioCache.broadcast.DELETED"));

        host.broadcasts.clear();
        // Deleting a key with no entry returns false, creates no entry and broadcasts nothing.
        assertFalse(service.delete("unknown"));
        host.settle();
        assertFalse(service.hasEntry("unknown"));
        assertTrue(host.broadcasts.isEmpty());
    }
}
