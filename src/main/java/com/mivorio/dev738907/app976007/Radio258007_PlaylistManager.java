/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build intents from the action strings, and
 * onHandleIntent dispatches them. A cancel intent is caught earlier, in onStartCommand on the main
 * thread, where it sets flags and cancels the current file or expander; the worker checks these
 * after loading or expanding. Status is kept both in a volatile field and in a private
 * SharedPreferences file, so the static isLoading-style queries can read it without the service
 * instance. A successful load or expand stores the playlist in a static field, and expand and save
 * read it from there.
 */
package com.mivorio.dev738907.app976007;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio258007_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance for as long as the process lives;
     * setCurrentPlaylist replaces it and getCurrentPlaylist returns it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the send paths can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while the worker thread is loading or saving it.
     */
    private volatile Playlist.PlaylistFile currentFile;
    private volatile Playlist.PlaylistExpander currentExpander;

    /**
     * Also names the status preferences file once the trailing dot is removed, so getStatus and
     * setStatus must both cut it the same way.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev738907.app976007.Radio258007.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev738907.app976007.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference key whose value is the name() of a PlaylistStatus constant.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent and never reset here, so once it is set, later jobs on
     * this instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio258007_PlaylistManager() {
        super("Radio258007_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs a positive limit.
     * The 24-hour default in onHandleIntent therefore applies only to load intents built without
     * this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio258007_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


     /**
      * Wraps the playlist in a PlaylistFile and writes it to an app-private file; MODE_PRIVATE
      * replaces any earlier contents. Success sends PLAYLIST_SAVED with the file name, and failure
      * sends an error broadcast. A null playlist or a null or empty name fails with ERROR_SAVING
      * before the disk is touched.
      */
     private void savePlaylist(Playlist playlist, String fileName) {

         if (playlist == null || fileName == null || "".equals(fileName)) {
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(fileName, null);
             return;
         }

         setStatus(PlaylistStatus.SAVING);
         currentFile = new Playlist.PlaylistFile(playlist);

         if (currentFile == null) return;

         try {
             // The SAVING state is what onDestroy and onStartCommand look at when deciding whether
             // to mark the file cancelled.
             currentFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
             DataOutputStream dataOutputStream = null;
             try {
                 dataOutputStream =
                         new DataOutputStream(
                                 new BufferedOutputStream(
                                         openFileOutput(fileName, Context.MODE_PRIVATE)));
                 currentFile.write(dataOutputStream);
                 currentFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;

             }
             catch (IOException e) {
                 currentFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                 // Rethrown so the outer catch sets ERROR_SAVING and broadcasts; the finally block
                 // closes the stream first.
                 throw e;
             }
             finally {
                 // The stream is null when openFileOutput threw. Flushing before closing pushes
                 // out the bytes still held by the buffer.
                 if (dataOutputStream != null) {
                     try {
                         dataOutputStream.flush();
                         dataOutputStream.close();
                     }
                     catch (IOException e2) {
                         // Closing releases the file even when the flush failed.
                         dataOutputStream.close();
                         throw e2;
                     }
                 }
             }

             // Reached only when the write, flush and close all succeeded.
             setStatus(PlaylistStatus.SAVED);

             Intent intent = new Intent();
             intent.setAction(Radio258007_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
             intent.addCategory(Intent.CATEGORY_DEFAULT);
             intent.putExtra(Radio258007_PlaylistManager.EXTRA_FILENAME, fileName);
             broadcaster.sendBroadcast(intent);
         }
         catch (IOException e) {
             // Catches both the write failure rethrown above and a failed open or close.
             e.printStackTrace();
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(fileName, null);
         }
    }

    /**
     * Returns the playlist only when the file loaded and is fresh enough, and otherwise returns
     * null. Age is start time minus lastModified: with start 10000 and lastModified 4000 the age
     * is 6000, so a 5000 ms limit gives STALE. A negative age, meaning a file time in the future,
     * is stale too. A limit of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

        this.currentFile = new Playlist.PlaylistFile();
        if (this.currentFile == null) return null;

        Playlist playlist = null;
        try {
            // Read before loading so that the time spent reading does not count toward the file's
            // age.
            long startTime = System.currentTimeMillis();
            this.currentFile.load(this, fileName);
            if (this.currentFile.isCancelled()
                    || this.currentFile.state
                    == Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                // Returns null without changing status, leaving whatever the caller set.
                return playlist;
            }
            long fileAge = startTime - this.currentFile.lastModified;
            if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.currentFile, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent stores it and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted status so any ContextWrapper can query it. The result is UNKNOWN when no
     * value was stored, and a stored name must match a PlaylistStatus constant, since valueOf
     * throws otherwise.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                context.getSharedPreferences(
                        Radio258007_PlaylistManager.ACTION_PREFIX.substring(0,
                                Radio258007_PlaylistManager.ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(KEY_STATUS)) {
            status =
                    PlaylistStatus.valueOf(
                            sharedPref.getString(KEY_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field and then commits the value synchronously, so the write has finished before
     * the job goes on to its next step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPref =
                getSharedPreferences(
                        Radio258007_PlaylistManager.ACTION_PREFIX.substring(
                                0, Radio258007_PlaylistManager.ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  (    status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  (    status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio258007_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio258007_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) intent.putExtra(Radio258007_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(Radio258007_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is under way, the file's state is left as it is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.currentFile != null
                    && (    this.currentFile.state ==
                    Playlist.PlaylistFile.PlaylistFileState.LOADING
                    || this.currentFile.state ==
                    Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
                this.currentFile.state =
                        Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // An expander that is still queued or running is cancelled so it can stop its work.
        if (this.currentExpander != null
                && (    this.currentExpander.state ==
                Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING
                || this.currentExpander.state ==
                Playlist.PlaylistExpander.PlaylistExpanderState.QUEUED)) {
            this.currentExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, dispatching on the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours, or 86400000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                // Checked after loading so that a cancel arriving during the load wins. A playlist
                // that finished loading just before a cancel is dropped.
                if (    cancelled ||
                        (currentFile!= null && currentFile.isCancelled())
                            ||
                        ((    currentExpander != null
                            ) && (    currentExpander.isCancelled()
                            )))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // The static playlist is set before the send, so receivers calling
                        // getCurrentPlaylist see the new one.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                Radio258007_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Store playlist
                        Radio258007_PlaylistManager.setCurrentPlaylist(playlist);
                        //Include filename and playlistId in broadcast
                        playlistIntent.putExtra(
                                Radio258007_PlaylistManager.EXTRA_FILENAME, fileName);
                        playlistIntent.putExtra(
                                Radio258007_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcaster.sendBroadcast(playlistIntent);
                    }
                    return;
                }

                // Reached when loadPlaylist returned null without a cancel; the status sent gives
                // the reason, for example STALE or NOT_FOUND.
                Intent notPlaylistIntent = new Intent();
                //Inform anyone who needs to know that the playlist failed to load
                notPlaylistIntent.setAction(
                        Radio258007_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                notPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                //Include status and filename in broadcast
                notPlaylistIntent.putExtra(
                        Radio258007_PlaylistManager.EXTRA_STATUS, status.name());
                notPlaylistIntent.putExtra(
                        Radio258007_PlaylistManager.EXTRA_FILENAME, fileName);

                broadcaster.sendBroadcast(notPlaylistIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from four string-array resources whose ids arrive as
                // extras, copying the source settings from the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.playlistId;
                // A missing extra gives id 0, so callers must supply all four ids for
                // getStringArray to find them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name still passes this test, because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // A cancel that came earlier ends the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        currentExpander =
                                new Playlist.PlaylistExpander(playlist.playlistId, playlist.tag);
                        if (currentExpander != null) {
                            String[] filesArray =
                                    resources.getStringArray(filesResId);
                            String[] titleArray =
                                    resources.getStringArray(titleResId);
                            String[] descriptionArray =
                                    resources.getStringArray(descriptionResId);
                            String[] trackTypeArray =
                                    resources.getStringArray(trackTypeResId);

                            // These fields are copied from the source playlist so the expanded one
                            // keeps its data source, format, group and extra.
                            Playlist.PlaylistExpander expander = currentExpander;
                            expander.dataSource = playlist.dataSource;
                            expander.format = playlist.format;
                            expander.group = playlist.group;
                            expander.extra = playlist.extra;

                            newPlaylist = expander.expand(
                                    filesArray,
                                    titleArray,
                                    descriptionArray,
                                    trackTypeArray).build();
                        }
                    }
                }

                // Cancellation takes precedence over a playlist that was built.
                if (currentExpander != null
                        && currentExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the static playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {

                        Intent expandedIntent = new Intent();
                        //Inform anyone who needs to know that the playlist was expanded
                        expandedIntent.setAction(
                                Radio258007_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Store playlist
                        Radio258007_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        //Include playlistId in broadcast
                        expandedIntent.putExtra(
                                Radio258007_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.playlistId);

                        broadcaster.sendBroadcast(expandedIntent);


                    }
                    // The save runs after the expanded broadcast, so status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist under the given name; if none is stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once, even while
     * the worker is busy. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.currentFile != null) {
                    this.currentFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (this.currentExpander != null) {
                    this.currentExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
