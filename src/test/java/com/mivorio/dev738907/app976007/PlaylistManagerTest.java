/*
 * Tests Radio258007_PlaylistManager's save, load, expand and cancel requests, all sent as intents
 * through ServiceHost. Each test starts from a one-track playlist with id "list-1" set as the
 * current playlist, and checks the broadcast actions and the STATUS, FILENAME and PLAYLIST_ID
 * extras of the last broadcast. A playlist that is loaded or expanded also becomes
 * AudioService.playlist. Named pipes hold a load or a save open, so that isLoading, isSaving and
 * isExpanding can be read while the work runs.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes of the manager's action and extra names, which differ from ServiceHost.intent's
     * pattern and so are built here.
     */
    private static final String ACTION = ServiceHost.PACKAGE + "Radio258007.PlaylistManager.action.";
    private static final String EXTRA = ServiceHost.PACKAGE + "PlaylistManager.extra.";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        Radio258007_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list-1", "tag")
                .expand(new String[]{"one.mp3"}, new String[]{"One"}, new String[]{"The one"}, new String[]{"audio"})
                .build());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent naming the manager class, which ServiceHost needs in order to find
        // the service.
        return new Intent(ACTION + action, null, host.app, Radio258007_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private String last(String extra) {
        // The named extra of the newest recorded broadcast.
        return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + extra);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        // SAVE writes the current playlist into the named private file and broadcasts
        // PLAYLIST_SAVED with that name.
        host.start(intent("SAVE", "saved-list"));
        assertEquals(Arrays.asList("Radio258007.PlaylistManager.broadcast.PLAYLIST_SAVED"), host.actions());
        assertEquals("saved-list", last("FILENAME"));

        // With no current playlist, the load alone must bring the playlist back, with its id, tag
        // and track descriptions.
        Radio258007_PlaylistManager.setCurrentPlaylist(null);
        host.start(Radio258007_PlaylistManager.createLoadIntent(host.app, "saved-list"));
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_LOADED", host.actions().get(1));
        assertEquals("list-1", last("PLAYLIST_ID"));
        Playlist loaded = Radio258007_PlaylistManager.getCurrentPlaylist();
        assertEquals("tag", loaded.tag);
        assertEquals("The one", loaded.tracks.get(0).description);
        // The loaded playlist becomes AudioService.playlist as the same object.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void savingWithoutAPlaylistOrANameFails() {
        // An empty file name and a missing playlist each fail with ERROR_SAVING.
        host.start(intent("SAVE", ""));
        Radio258007_PlaylistManager.setCurrentPlaylist(null);
        host.start(intent("SAVE", "no-playlist"));
        assertEquals(Arrays.asList("Radio258007.PlaylistManager.broadcast.ERROR", "Radio258007.PlaylistManager.broadcast.ERROR"), host.actions());
        assertEquals("ERROR_SAVING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", last("STATUS"));
    }

    @Test
    public void loadReportsAMissingAStaleOrAnUnnamedFile() {
        // A file that was never saved gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.start(intent("LOAD", "missing-list"));
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", host.actions().get(0));
        assertEquals("NOT_FOUND", last("STATUS"));

        host.start(intent("SAVE", "old-list"));
        File file = host.app.getFileStreamPath("old-list");
        // The file is made two days old, so a one-day MAX_AGE_MILLISECS makes it STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        host.start(intent("LOAD", "old-list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", host.actions().get(2));
        assertEquals("STALE", last("STATUS"));

        // Without MAX_AGE_MILLISECS the two-day-old file is still STALE, but once it is one minute
        // old it loads, so the default limit lies between the two.
        host.start(intent("LOAD", "old-list"));
        assertEquals("STALE", last("STATUS"));
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60 * 1000L));
        host.start(intent("LOAD", "old-list"));
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_LOADED", host.actions().get(4));

        // An empty file name on load gives ERROR with ERROR_LOADING.
        host.start(intent("LOAD", ""));
        assertEquals("Radio258007.PlaylistManager.broadcast.ERROR", host.actions().get(5));
        assertEquals("ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void expandMakesAndSavesThePlaylistOfTheArrays() {
        // EXPAND builds the playlist from the four array resources, and SAVE_AFTER_EXPANDING saves
        // it under the given name right after.
        host.start(intent("EXPAND", "expanded-list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("Radio258007.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Radio258007.PlaylistManager.broadcast.PLAYLIST_SAVED"), host.actions());
        Playlist expanded = Radio258007_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist keeps the id "list-1", holds two tracks and becomes
        // AudioService.playlist.
        assertEquals("list-1", expanded.playlistId);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded-list").exists());

        Radio258007_PlaylistManager.setCurrentPlaylist(null);
        // With no arrays given and no current playlist, EXPAND fails with ERROR_EXPANDING.
        host.start(intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void afterCancelLoadAndExpandEndCancelled() {
        host.start(intent("SAVE", "cancel-list"));
        // The cancel still holds for the requests after it: both the load and the expand end
        // cancelled.
        host.start(intent("CANCEL", null));
        host.start(intent("LOAD", "cancel-list"));
        assertEquals("CANCELLED_LOADING", last("STATUS"));
        host.start(intent("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", last("STATUS"));
        // The cancelled expand still reports the current playlist's id.
        assertEquals("list-1", last("PLAYLIST_ID"));
    }

    @Test
    public void statusIsReadWhileALoadAndASaveRun() throws Exception {
        // A FIFO in place of the playlist file, so the load blocks in opening it.
        File pipe = host.pipe("pipe-list");
        host.app.startService(intent("LOAD", "pipe-list"));
        // Delivered without settling, so the load runs on its worker while the test reads the
        // state.
        host.deliverStarted();
        // Opening for writing returns only once the load has opened the pipe, so the load is known
        // to be running.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            assertTrue(Radio258007_PlaylistManager.isLoading(host.app));
            assertFalse(Radio258007_PlaylistManager.isSaving(host.app));
            // Writes a playlist file for the load to read; closing the stream ends its input.
            new Playlist.PlaylistFile(Radio258007_PlaylistManager.getCurrentPlaylist()).write(out);
        }
        host.settle();
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_LOADED", host.actions().get(0));

        // The save's open for writing blocks until the test opens the pipe for reading below.
        host.app.startService(intent("SAVE", "pipe-list"));
        host.deliverStarted();
        // The save waits in opening the pipe until it is read, so SAVING holds once it is seen.
        for (int wait = 0; wait < 5000 && !Radio258007_PlaylistManager.isSaving(host.app); wait++) {
            Thread.sleep(1);
        }
        assertTrue(Radio258007_PlaylistManager.isSaving(host.app));
        assertFalse(Radio258007_PlaylistManager.isLoading(host.app));
        assertFalse(Radio258007_PlaylistManager.isExpanding(host.app));
        // Reads the save's whole output, so the save can finish and close.
        try (FileInputStream in = new FileInputStream(pipe)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        host.settle();
        assertEquals("Radio258007.PlaylistManager.broadcast.PLAYLIST_SAVED", host.actions().get(1));
        // With the save done, isSaving is false again.
        assertFalse(Radio258007_PlaylistManager.isSaving(host.app));
    }
}
