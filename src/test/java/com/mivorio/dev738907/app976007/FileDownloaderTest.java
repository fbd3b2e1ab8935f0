/*
 * Tests the download path of AudioCacheService and FileDownloader against a real HTTP server that
 * is made for each test. Paths select the server's behaviour: "/missing" gives 404, ".html" gives
 * an HTML content type, and "/slow" sends half the body, then waits for slowRelease before sending
 * the rest. Setup makes "downloads" the current map file, loaded fresh from disk. Tests then start
 * DOWNLOAD intents, or call download directly, settle, and read the entries, the files on disk and
 * the recorded broadcasts. cancelSlowDownload uses the slow path to hold a transfer open while it
 * sends a cancel.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads through AudioCacheService from an HTTP server on this machine, made for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Counts every request the server handles, so a test can tell a refetch from a cache hit.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * slowSent opens once the first half of a slow body is flushed; slowRelease lets the handler
     * send the second half.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Port 0 has the system pick a free loopback port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool, so a slow handler blocked on slowRelease does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/missing")) {
                // 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A slow response declares twice the body's length but sends one body first, so
                // the client keeps reading until the rest comes.
                exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 2 * body.length : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowSent.countDown();
                    try {
                        // A failed write is ignored, because after a cancel the client may already
                        // have closed the connection.
                        slowRelease.await();
                        out.write(body);
                    } catch (InterruptedException | IOException ignored) {
                    }
                }
            }
            exchange.close();
        });
        server.start();
        host = new ServiceHost();
        service = host.startCacheService();
        // The registry outlives a test: each one starts from the file, which is new.
        AudioCacheService.registerCache("downloads", null);
        // The downloads' entries go into the map saved under "downloads"; later tests load that
        // file to check what was recorded.
        service.setCurrent("downloads", false);
        host.settle();
        // Drops the START and setup broadcasts, so statusChanges and actions see only the test's
        // own.
        host.broadcasts.clear();
    }

    @After
    public void stop() {
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        // The entry's key is the full URL with the port, so tests look items up through url(path)
        // too.
        return ServiceHost.intent("AudioCache.action.DOWNLOAD", AudioCacheService.class, "FROM_URI", url(path));
    }

    /**
     * Collects, in order, the STATUS extra of every recorded broadcast whose FILE extra equals the
     * key; an ERROR broadcast carries a message in FILE instead, so it never matches.
     */
    private List<String> statusChanges(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            if (key.equals(broadcast.getStringExtra(ServiceHost.PACKAGE + "extra.FILE"))) {
                statuses.add(broadcast.getStringExtra(ServiceHost.PACKAGE + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsFetchFilesIntoTheCacheAndTheLastOneSavesTheMap() throws IOException {
        // An immutable PendingIntent for a global broadcast with the action "autoplay", which the
        // service sends for the download marked AUTOPLAY.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(download("/a.mp3")
                .putExtra(ServiceHost.PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(ServiceHost.PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
        // Both downloads are started before one settle, so they run back to back.
        host.app.startService(download("/b.mp3"));
        host.settle();

        for (String path : new String[]{"/a.mp3", "/b.mp3"}) {
            CacheItem item = service.getItem(url(path));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            assertTrue(item.retained);
            assertEquals("audio of " + path, new String(Files.readAllBytes(new File(item.path).toPath()), StandardCharsets.UTF_8));
            // Each URL goes through QUEUED, DOWNLOADING and DOWNLOADED, and its file holds exactly
            // what the server sent.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url(path)));
        }
        List<String> actions = host.actions();
        assertEquals(2, actions.stream().filter("AudioCache.broadcast.DOWNLOADING"::equals).count());
        assertEquals(2, actions.stream().filter("AudioCache.broadcast.DOWNLOADED"::equals).count());
        // The autoplay intent went out as a global broadcast, which the shadow application records
        // rather than the local recorder.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The map is saved after the last download ends, so SAVED is the final local broadcast.
        assertEquals("AudioCache.broadcast.SAVED", actions.get(actions.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The private notificationBuilder shows the last download: its text is b's file name and
        // its progress is b's byte count, 15 for "audio of /b.mp3".
        NotificationCompat.Builder builder = ReflectionHelpers.getField(service, "notificationBuilder");
        Notification notification = builder.build();
        assertEquals(new File(service.getCachePath(url("/b.mp3"))).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("audio of /b.mp3".length(), notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() {
        host.start(download("/a.mp3"));
        host.broadcasts.clear();

        // Without OVERWRITE, a second download of a cached URL makes no request, sends
        // ALREADY_IN_CACHE and still ends the foreground.
        host.start(download("/a.mp3"));
        assertEquals(1, hits.get());
        assertTrue(host.actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches again, so the server sees a second request.
        host.start(download("/a.mp3").putExtra(ServiceHost.PACKAGE + "extra.OVERWRITE", true));
        assertEquals(2, hits.get());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url("/a.mp3")).status);
    }

    @Test
    public void aFailedFetchIsAnErrorForTheEntry() {
        // A 404 and an HTML response both end in ERROR with no file left behind.
        for (String path : new String[]{"/missing.mp3", "/page.html"}) {
            host.broadcasts.clear();
            host.start(download(path));

            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getCachePath(url(path))).exists());
            Intent error = host.broadcasts.get(host.actions().indexOf("AudioCache.broadcast.ERROR"));
            String message = error.getStringExtra(ServiceHost.PACKAGE + "extra.FILE");
            // The ERROR broadcast's FILE extra holds a message naming the cause, "text/html" or
            // "404".
            assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    /**
     * Starts the slow download, runs meanwhile once its first bytes are in, then cancels it.
     */
    private void cancelSlowDownload(Runnable meanwhile) throws InterruptedException {
        host.app.startService(download("/slow.mp3"));
        // Delivers without settling, so the transfer runs on its worker while the test goes on.
        host.deliverStarted();
        slowSent.await();
        meanwhile.run();
        // The cancel is sent to FileDownloader itself, not to AudioCacheService.
        host.app.startService(ServiceHost.intent("FileDownloader.action.CANCEL", FileDownloader.class));
        host.deliverStarted();
        // Released only after the cancel is delivered, so the handler's blocked write can finish
        // and the server thread ends.
        slowRelease.countDown();
        host.settle();
    }

    @Test
    public void downloaderCancelStopsTheTransfer() throws InterruptedException {
        cancelSlowDownload(() -> { });

        // The cancelled entry is CANCELLED and its partial file is removed.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url("/slow.mp3")).status);
        assertFalse(new File(service.getCachePath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadEndedAfterTheCurrentFileChangedStillEndsTheForeground() throws InterruptedException {
        // The current map file changes while the slow transfer is held; the foreground must still
        // end once the transfer is cancelled.
        cancelSlowDownload(() -> service.setCurrent("meanwhile", false));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A failing download started under "meanwhile" and finishing after the switch back also
        // ends the foreground.
        service.download(url("/missing.mp3"), false, false, null);
        service.setCurrent("downloads", false);
        host.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aResultForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        // The download starts with "downloads" as the current file, and the switch happens before
        // it finishes.
        service.download(url("/c.mp3"), false, false, null);
        service.setCurrent("meanwhile", false);
        host.settle();

        // The result is recorded in the "downloads" file by AudioCacheUpdater, not in the now
        // current map, which has no entry for the URL.
        AudioCacheMap recorded = new AudioCacheMap();
        recorded.load(host.app, "downloads", new CancellationFlag());
        CacheItem item = recorded.getItem(url("/c.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertTrue(new File(item.path).exists());
        assertTrue(host.actions().contains("AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(host.actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.hasEntry(url("/c.mp3")));
    }

    @Test
    public void updaterRefusesAMissingExtraAndStopsOnCancel() throws Exception {
        // The intent has a file name and a path but no KEY extra, and the updater answers with
        // ERROR alone.
        Intent setDownloaded = ServiceHost.intent("AudioCacheUpdater.action.SET_DOWNLOADED", AudioCacheUpdater.class,
                "AUDIO_CACHE_FILENAME", "updated", "PATH", "/cache/x");
        host.start(setDownloaded);
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.ERROR"), host.actions());
        host.broadcasts.clear();

        // A pipe in place of the cache file holds the updater in its load until the cancel is in.
        File pipe = host.pipe("updated");
        // Same intent, now with the KEY extra added.
        host.app.startService(setDownloaded.putExtra(ServiceHost.PACKAGE + "extra.KEY", "k"));
        host.deliverStarted();
        // Opening the pipe for writing waits until the updater's load has opened it for reading,
        // so once this returns the load is blocked inside the read.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            host.app.startService(ServiceHost.intent("AudioCacheUpdater.action.CANCEL", AudioCacheUpdater.class));
            host.deliverStarted();
            // The bytes and the close let the blocked load go on; the cancel is already in by
            // then.
            out.writeInt(1);
        }
        host.settle();
        // With the cancel in, the updater sends only CANCELLED.
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.CANCELLED"), host.actions());
    }
}
