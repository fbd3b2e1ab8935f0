/*
 * Keeps a cache map of downloaded audio items for the current cache file and drives the background
 * services that load and save cache files, download items and record downloads into other cache
 * files. Requests come through onStartCommand actions or the AudioCacheManager methods, and the
 * work goes out by intent to AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Their local broadcasts come back to four inner receivers registered in
 * onCreate. These update cacheMap, the pending-key set and the active-download count, then send
 * AudioCache broadcasts to other components. A static registry maps cache file names to maps, and
 * comparing lastChangeTime with lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev738907.app976007;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs in the foreground while activeDownloads is above zero. download() calls startForeground
 * before it checks the key. Every path that brings the count back to zero first calls
 * saveIfChanged and then stopForeground(true).
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Assigned in onCreate and used by the receivers and by every broadcast helper, so nothing
     * here can broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is cacheMap; the empty string means none. setCurrent is the
     * only method here that changes it. SAVE_CACHE and LOAD_CACHE fall back to it when no name is
     * given, and download() tags each request with it so the downloader receiver can tell its own
     * results apart.
     */
    String currentFile = "";

    /**
     * Static, so it outlives a single service instance. It stays null until registerCache first
     * gets a non-empty name, which is why getCache checks it. ConcurrentHashMap accepts no null
     * keys or values, and registerCache passes neither.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Obtained in onCreate; progress updates are posted through it under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set for one
     * update stay on it until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service is waiting on. Only download() increments it. The finishing
     * paths decrement it and clamp it at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys handed to the downloader and not yet settled. addPending creates the set, and it goes
     * back to null as soon as it empties, so null means nothing is pending; isPending handles both
     * states.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is null while its receiver is unregistered: onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and sets the field to
     * null again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds at which the last save that ended SAVED for savingName was started.
     * It moves only on success.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest change. It is stamped by each status change from the current
     * map and when a load is applied or merged; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name passed to the loader that has not reported back yet, or the empty string. While it is
     * set, loadCache will not start a second loader for the same name. Loader CANCELLED results,
     * and FILE_NOT_FOUND and ERROR results without MERGE_AND_DELETE, are acted on only when their
     * name matches it.
     */
    private String loadingName;
    /**
     * Name passed to the saver that has not reported back yet, or the empty string. startSaver
     * skips a request for the same name while it is set, and saver results for any other name are
     * ignored. Starting a save for a different name replaces it, so the earlier save's result is
     * then ignored.
     */
    private String savingName;

    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty
     * filename is ignored. The registry is created on the first call with a usable name, even when
     * that call only removes. Example: registerCache("A", m) followed by registerCache("A", null)
     * leaves no entry for A.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if((filename != null) && (filename.length() > 0)) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Starts a save of currentFile with cacheMap when the last change is newer than the last
     * successful save. startSaver still drops the request if currentFile is empty, cacheMap is
     * null or a save of that name is in flight.
     */
    private void saveIfChanged() {
        if(hasChanged()){
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a true flag under notfound_ followed by the file name into this class's private
     * preferences; a null or empty name writes nothing. apply() commits the change in the
     * background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename){
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for filename and map. It skips a null or empty name, a null map, or a name
     * that is already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map){
        if((filename != null) && (filename.length() > 0) && (map != null)){
            if(!filename.equals(savingName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered under filename before the saver starts, so getCache
                // returns it for that name while the save runs.
                registerCache(filename, map);
                intent.putExtra("com.mivorio.dev738907.app976007.extra.FILENAME", filename);
                // The SAVED handler takes the result's TIMESTAMP as lastSaveTime, or the time of
                // receipt when it is absent; changes stamped after that instant still count as
                // unsaved.
                intent.putExtra("com.mivorio.dev738907.app976007.extra.TIMESTAMP", System.currentTimeMillis());
                savingName = filename;
                // ContextCompat uses startForegroundService from API level O on and plain
                // startService before that.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns the registered map. It returns null for a null or empty name, for a name with no
     * entry, and before anything was ever registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // True when the cache changed after the last completed save.
    private boolean hasChanged(){
        // Example: with lastChangeTime 1000, a save started at 1200 that ends SAVED sets
        // lastSaveTime to 1200, and this returns false; a status change at 1300 makes it true
        // again. Both fields start at 0, so a fresh service reports no change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the shared builder on first use, on the audio_cache channel made in onCreate.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            builder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Passed to every map this service creates or adopts. A map's delete result therefore reaches
     * clients as DELETED, or as an ERROR naming the key with a message formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of currentFile. setCurrent and a merging load replace it, onCreate replaces it when
     * it is null or the EMPTY map, and onDestroy sets it to null, which is why the public
     * accessors check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Handles saver results. A result counts only when its file name matches savingName, so a late
     * result from an earlier or replaced save does not touch the state.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                if((filename != null) && filename.equals(savingName)) {
                    // Only SAVED moves lastSaveTime, so after CANCELLED or ERROR hasChanged()
                    // stays true and a later check saves again. Changes made while the save ran
                    // are newer than its start, so they are saved later too.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev738907.app976007.extra.TIMESTAMP", System.currentTimeMillis());
                    // Clients receive the AudioCache SAVED action, not the saver's own action,
                    // with the same file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev738907.app976007.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingName lets a later save of the same name start.
                    savingName = "";
                    // A load queued in pendingFile starts once the save has ended, whatever its
                    // outcome. loadCache clears pendingFile itself when it starts the load; the
                    // explicit clear afterwards covers the case where loadCache skipped because
                    // that name was already loading.
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                if((filename != null) && filename.equals(savingName)) {
                    // Saver and loader cancellations share the AudioCache CANCELLED action, so
                    // only the file name tells them apart.
                    broadcastCancelled(filename);
                    savingName = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                if((filename != null) && filename.equals(savingName)) {
                    // broadcastError sends an empty FILE extra and no message, so clients learn
                    // only that a save failed.
                    broadcastError();
                    savingName = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing, so the
     * DOWNLOADING handler can add keys that download() already added.
     */
    private void addPending(String filename){
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Handles loader results. A result with MERGE_AND_DELETE folds a map loaded under another name
     * into the current one and retires that file. An ordinary result is applied only if it is for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                if((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then drop its file and registration.
                        boolean fileWasDeleted = false;
                        // A merge request for currentFile itself is skipped, so this block never
                        // deletes the current file.
                        if ((filename != null) && (filename.length() > 0)
                                && !filename.equals(currentFile)){
                            // The loader's map is picked up from the registry by name. When
                            // nothing is registered under that name, the result does nothing at
                            // all.
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if(map != null) {
                                // Moving both listeners onto the loaded map makes its status
                                // changes and deletes report through this service once it becomes
                                // current.
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                // The loaded map takes in the current map's entries and then
                                // becomes the current map. The guard skips a merge of a map into
                                // itself and a merge from a null map.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under currentFile, so later saves
                                // and getCache calls for the current name see it. The merged name
                                // is removed from the registry a few lines below.
                                AudioCacheService.registerCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete task's listener does nothing with
                                // the outcome.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // The merged name gets the same preference flag that a
                                // FILE_NOT_FOUND result for a merge request sets.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                fileWasDeleted = true;
                            }
                        }
                        // Stamping lastChangeTime makes hasChanged true, so the next save that
                        // checks for changes writes the merged entries under currentFile.
                        if(fileWasDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after currentFile has moved on is not applied; it
                        // only frees its name for a later load.
                        if (filename.equals(currentFile)) {
                            // Adopts the registered map for the current name and merges the
                            // entries already in cacheMap into it. If nothing is registered,
                            // setCurrent installs an empty map and calls loadCache. When this load
                            // was started by loadCache, that call is skipped, because loadingName
                            // still holds this name until the line below clears it.
                            setCurrent(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingName = "";
                        } else if (filename.equals(loadingName)) {
                            loadingName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                // A cancelled load is reported only when it is the load in flight; other
                // cancellations are dropped without a broadcast.
                if((filename != null) && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file only sets the preference flag and sends
                // nothing. Otherwise a missing file for the load in flight is reported as a
                // generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else if ("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.MERGE_AND_DELETE", false);
                // Loader errors on merge requests are dropped without a broadcast; an ordinary
                // error counts only for the load in flight.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles downloader results. Results tagged with currentFile update cacheMap, and results for
     * another cache file still update it when it holds the key. DOWNLOADED results for another
     * file are also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with currentFile, so setCache is true when the download
            // was started while the same file was current. Example: a download started while file
            // A was current and finished after switching to B has setCache false.
            boolean setCache = (filename != null && filename.equals(currentFile));
            if("com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
                // Marks the key DOWNLOADING, records it as pending and tells clients where the
                // file will be written.
                if((fromUri != null) && (fromUri.length() > 0) && (setCache || cacheMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev738907.app976007.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev738907.app976007.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (setCache || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.TO_PATH");
                        // The item is first marked retained, and then its status becomes
                        // DOWNLOADED.
                        cacheMap.setRetained(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // With AUTOPLAY set, the PendingIntent from the request is sent. A
                        // CanceledException from a cancelled PendingIntent is swallowed, so the
                        // bookkeeping below still runs.
                        boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY", false);
                        if (isAutoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // This must be read before the key leaves pendingDownloads, because
                        // afterwards isPending(fromUri) is false.
                        boolean decrementCount = setCache || isPending(fromUri);
                        // An emptied set goes back to null, which isPending and addPending both
                        // treat as nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the count drops, so clients hear of the
                        // last file before the save and stopForeground run.
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads counted, the first result drops
                        // activeDownloads to 1 and nothing else happens. The second drops it to 0,
                        // starts a save if anything changed and removes the foreground
                        // notification. The clamp keeps the count from going below zero.
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!setCache){
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.TO_PATH");
                        // The updater is started only when the other file's name, the URI and the
                        // target path are all non-empty; otherwise the result is not recorded in
                        // that file.
                        if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0)
                                && (toPath != null) && (toPath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev738907.app976007.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Original extras are copied first, including the autoplay flag
                                // and intent. The puts below then override any keys of the
                                // same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            if (cacheMap.isCached(fromUri)) {
                                // The current map took the result above and sent the autoplay intent.
                                updaterIntent.putExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY", false);
                            }
                            // These override the copied extras. The updater gets the other cache
                            // file's name, the URI as KEY and the file path as PATH, which are the
                            // extra names the updater receiver reads back.
                            updaterIntent.putExtra("com.mivorio.dev738907.app976007.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev738907.app976007.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev738907.app976007.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.mivorio.dev738907.app976007.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (setCache || cacheMap.isCached(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev738907.app976007.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev738907.app976007.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.TO_PATH");
                        // The notification shows the last path segment. Example:
                        // /files/audio/track.mp3 gives track.mp3, and a path with only
                        // backslashes, such as a\b.mp3, gives b.mp3. A name with no separator is
                        // shown whole, and a null path shows empty text.
                        String displayName = "";
                        if (toPath != null) {
                            int slashPosn = toPath.lastIndexOf('/');
                            if (slashPosn < 0) {
                                slashPosn = toPath.lastIndexOf('\\');
                            }
                            displayName = toPath;
                            if (slashPosn >= 0) {
                                displayName = toPath.substring(slashPosn + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar, and progress is shown
                        // as determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the id passed to startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mivorio.dev738907.app976007.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (setCache || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    if (setCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev738907.app976007.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if (setCache || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A downloader message is sent in the FILE extra of the ERROR broadcast,
                        // while broadcastErrorFor puts the key in FILE and the message in
                        // ERROR_MESSAGE. Without a message, the generic broadcastError is used.
                        String error = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev738907.app976007.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (setCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from the updater for downloads recorded into another cache file. The autoplay intent
     * arrives here through the copied extras, unless the current map took the result too.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * A SAVED result settles the key here only while it is still pending. When the downloader
         * receiver already settled it because cacheMap held the key, only DOWNLOADED is sent
         * again, so the count drops once per pending key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.KEY");
                if((key != null) && (key.length() > 0)){
                    String path = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.PATH");
                    boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY", false);
                    if(isAutoPlay){
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.KEY");
                if((key != null) && (key.length() > 0)){
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.KEY");
                if((key != null) && (key.length() > 0)){
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The system creates the service through this no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Each bind returns a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up notifications and the four receivers before any command is handled. Notification
     * channels exist only from API level O on, so the audio_cache channel is created only there.
     * It has low importance, is hidden on the lock screen, and shows no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced with a fresh one. The status listener is attached in
        // every case, so status changes stamp lastChangeTime and reach clients.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)){
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        if(downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev738907.app976007.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev738907.app976007.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // With a newly registered saver receiver, no save is treated as in flight, so
                // startSaver is not blocked by a stale name; loadingName is reset the same way
                // below.
                savingName = "";
            }
        }
        if(loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }
        if(updaterReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first so no more results arrive. savingName is cleared before
     * saveIfChanged so the final save is not skipped as a duplicate. That save starts before
     * cacheMap is set to null, because startSaver ignores a null map.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners stops the map, which can stay in the static registry, from
        // calling back into this destroyed service.
        if(cacheMap != null){
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and unknown actions are ignored as well. START_NOT_STICKY means the system does not recreate
     * the service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.START")){
        }
        else if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.SAVE_CACHE")){
            // SAVE_CACHE without a name falls back to currentFile; if both are empty, startSaver
            // drops the request.
            String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last successful save; without it, the save starts regardless.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.ONLY_IF_CHANGED", false);
            boolean doSave = true;
            if(saveOnlyIfChanged && !hasChanged()){
                doSave = false;
            }
            if(doSave){
                saveCache(filename);
            }
        }
        else if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.LOAD_CACHE")){
            // LOAD_CACHE falls back to currentFile the same way. loadCache ignores an empty name
            // and a name that is already loading.
            String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        }
        else if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.SET_ITEM")){
        }
        else if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.DOWNLOAD")){
            // The request's URI is the cache key, and the autoplay PendingIntent may be absent.
            String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY_INTENT");
            download(key, overwrite, isAutoPlay, pendingIntent);
        }
        else if(action.equals("com.mivorio.dev738907.app976007.AudioCache.action.DELETE")){
            // When a file exists for the key, the outcome arrives later as DELETED or ERROR.
            String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Name of a cache file to load once the current save ends, or the empty string. The saver
     * receiver starts that load on SAVED, CANCELLED or ERROR; loadCache and an applied LOADED
     * result clear the name.
     */
    private String pendingFile = "";

    /**
     * These setters forward to the current map and do nothing after onDestroy has set it to null.
     */
    public final void setProgress(String key, int progress){
        if(cacheMap != null){
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setRetained(String key, boolean val){
        if(cacheMap != null){
            cacheMap.setRetained(key, val);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus val){
        if(cacheMap != null){
            cacheMap.setStatus(key, val);
        }
    }


    /**
     * Shortcut for download() without overwrite, autoplay or a PendingIntent.
     */
    public final boolean downloadSimple(String key){
        return download(key, false, false, null);
    }

    /**
     * Returns true once a delete is accepted: a non-empty key with an entry in cacheMap while
     * storage is available. True does not mean a file was removed. With an empty path nothing
     * happens, and an existing file is handed to FileDeleteTask, which reports the outcome through
     * onResult.
     */
    public final boolean delete(String key){
        boolean result = false;
        if((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (StorageChecker.isAvailable()) {
                if(cacheMap.hasEntry(key)) {
                    final String path = cacheMap.getCachePath(key);
                    if((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        // On success the entry is reset to READY and no longer retained, and
                        // DELETED is broadcast. On failure an ERROR with the path goes out.
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setRetained(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[]{path});
                        } else {
                            // With no file on disk, the entry is reset the same way at once, but
                            // no DELETED broadcast is sent.
                            cacheMap.setRetained(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Optional extra listener. When it is set, cacheStatusListener forwards each status change to
     * it after broadcasting.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * The accessors read the current map. Once cacheMap is null they fall back to an empty item,
     * false, false or the empty string.
     */
    @Override
    public final CacheItem getItem(String key) {
        if(cacheMap != null){
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String filename) {
        if(cacheMap != null){
            return cacheMap.isCached(filename);
        }
        return false;
    }

    @Override
    public final boolean hasEntry(String filename) {
        if(cacheMap != null){
            return cacheMap.hasEntry(filename);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        if(cacheMap != null){
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    /**
     * Attached to the current map. Any status change, QUEUED and DOWNLOADING included, stamps
     * lastChangeTime, so even a queued download marks the cache as changed. The STATUS_CHANGE
     * broadcast carries the status name, with the key in the FILE extra.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev738907.app976007.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev738907.app976007.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null){
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes filename current. A registered map is adopted with this service's listeners, and with
     * mustMerge the entries of the old current map are merged into it. Otherwise a fresh empty map
     * is registered and a load is started. Example: switching from A to a registered B without
     * mustMerge leaves A's map registered under A and makes B's map current.
     */
    final void setCurrent(String filename, boolean mustMerge) {
        AudioCacheMap map = getCache(filename);
        if(map == null){
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else{
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (mustMerge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Saves the current map under filename, which need not be currentFile; startSaver's guards
     * still apply.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the loader for filename unless the name is empty or already loading. It uses plain
     * startService, unlike the saver and the updater, which go through startForegroundService.
     */
    final void loadCache(String filename) {
        if((filename != null) && (filename.length() > 0)){
            if(!filename.equals(loadingName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev738907.app976007.extra.FILENAME", filename);
                loadingName = filename;
                startService(intent);
                // A queued load for the same name is taken off the queue as it starts.
                if(filename.equals(pendingFile)){
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * A key already pending returns true without new work or a count change. Otherwise the count
     * goes up and the foreground notification shows before the key is checked; both are taken
     * back when nothing is handed to the downloader.
     */
    public final boolean download(String key, boolean overwrite, boolean isAutoPlay, PendingIntent pendingIntent){
        boolean result = false;
        if(isPending(key)){
            result = true;
        }
        else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // Without overwrite, a key with an entry whose file still exists is set READY and
                // reported as ALREADY_IN_CACHE. An entry whose file is gone falls through to a new
                // download.
                if (!overwrite && (cacheMap.hasEntry(key))) {
                    String path = cacheMap.getCachePath(key);
                    if ((new File(path)).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.mivorio.dev738907.app976007.extra.FROM_URI", key);
                        cachedIntent.putExtra("com.mivorio.dev738907.app976007.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(cachedIntent);
                        result = true;
                    }
                }
                if (!result) {
                    // With storage unavailable, result stays false and nothing becomes pending, so
                    // the count is taken back below.
                    if (StorageChecker.isAvailable()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                        // The directory is created and the target path is stored in the map before
                        // the request is built, so TO_PATH reads the stored path back.
                        File directory = new File(cacheMap.getDirectory());
                        directory.mkdirs();
                        String path = cacheMap.createPath(key);
                        cacheMap.setPath(key, path);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.TO_PATH", cacheMap.getCachePath(key));
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY", isAutoPlay);
                        // Tagging the request with currentFile lets the downloader receiver set
                        // setCache for this file and route results for other files to the updater.
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            intent.putExtra("com.mivorio.dev738907.app976007.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        // The downloader is sent OVERWRITE false; the overwrite argument only
                        // decides above whether an existing cached file is reused.
                        intent.putExtra("com.mivorio.dev738907.app976007.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        // text/html is listed as a MIME type the downloader is not to accept.
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev738907.app976007.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // The key becomes pending only after the request is sent, and that is what
                        // lets the check below keep the count.
                        addPending(key);
                        result = true;
                    }
                }
            }
            // Example: with one download running, a request for an already cached key raises the
            // count from 1 to 2. The key is not pending, so the count returns to 1 and the
            // foreground notification stays. With no other download, the count drops to 0 and
            // stopForeground runs.
            if (!isPending(key)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Returns false for a null key and while the set is null.
     */
    final boolean isPending(String key){
        boolean result = false;
        if(pendingDownloads != null){
            if((key != null) && pendingDownloads.contains(key)){
                result = true;
            }
        }
        return result;
    }

    /**
     * DOWNLOADED and DELETED carry the key as FROM_URI and the file path as TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the file name and is shared by saver and loader cancellations.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load is applied or a merge finishes; listeners get only the file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A failure with an empty FILE and no ERROR_MESSAGE. It is used for saver, loader and
     * downloader errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to a key: the key goes in FILE and the message in ERROR_MESSAGE. It is used
     * for failed deletes.
     */
    final void broadcastErrorFor(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev738907.app976007.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev738907.app976007.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

}
