/*
 * Reads a saved cache map and registers it, one request at a time on the IntentService worker
 * thread. For each start intent that names a FILENAME, it reads a fresh AudioCacheMap from the
 * app's private file of that name. Unless that read is cancelled, it registers the map with
 * AudioCacheService under the same name. A CANCEL intent never goes through the queue:
 * onStartCommand sets the running load's flag on the main thread and stops the service, and the
 * load polls that flag between entries. The volatile cancellable field is the only state the two
 * threads share. Each non-cancel request ends with a local broadcast whose action gives the
 * outcome and whose extras are the request's own.
 */
package com.mivorio.dev738907.app976007;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the map saved under FILENAME on the worker thread and registers it with
 * AudioCacheService under that name. The outcome is reported as a local LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onCreate, before any intent reaches onHandleIntent, and used on the worker thread to
     * send each result.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the flag of the load now running, or null between loads. It is written on the worker
     * thread and read by onStartCommand and onDestroy on the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is torn down.
        if (null != cancellable) {
            cancellable.cancel();
            cancellable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev738907.app976007.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }

        // ERROR is the default. It stays when FILENAME is missing or empty, and when the read
        // fails with an IOException other than FileNotFoundException.
        String action = "com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.ERROR";
        String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
        if (null != filename && filename.length() > 0) {
            AudioCacheMap audioCacheMap = new AudioCacheMap();
            // Each request gets a new flag, so a cancel aimed at an earlier load can't stop this
            // one. The flag is published before load starts, so a CANCEL that arrives meanwhile
            // reaches it.
            Cancellable flag = new CancellationFlag();
            cancellable = flag;
            try {
                audioCacheMap.load(this, filename, flag);

                // A cancelled load returns quietly and adds nothing to the fresh map, so the flag
                // is checked again here, and an unfinished map is never registered.
                if (flag.isCancelled()) {
                    action = "com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, audioCacheMap);
                    action = "com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own action.
                action = "com.mivorio.dev738907.app976007.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that onDestroy, or a later CANCEL, finds no flag belonging to a finished
            // load.
            cancellable = null;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // Because the broadcast carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category as well as the action to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which FILENAME the result answers,
        // along with any other extra the caller added.
        if (null != intent.getExtras()) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach the flag of
     * a load still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent
                && "com.mivorio.dev738907.app976007.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (null != cancellable) {
                cancellable.cancel();
            }

            // stopSelf() with no start id stops the service whatever else is queued. onDestroy
            // then cancels the flag a second time, which changes nothing because cancel only ever
            // sets it true.
            this.stopSelf();
        }

        // The CANCEL intent still goes to IntentService, which queues it, and onHandleIntent
        // returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }
}
