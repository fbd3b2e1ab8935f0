/*
 * Marks one entry of an audio cache file as downloaded. It loads the map from the cache file named
 * in the intent, records the local path, the retained flag and the DOWNLOADED status under the
 * given key, and saves the map back to the same file. The work runs in onHandleIntent on the
 * IntentService worker thread, one intent at a time, and the result is reported by local
 * broadcasts of SAVED, CANCELLED or ERROR that copy the request's extras. onStartCommand runs on
 * the main thread for each start; it enters the foreground on Android O and later and turns a
 * CANCEL start into cancelling the current flag and stopping the service.
 */
package com.mivorio.dev738907.app976007;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flag of the load or save now running, so a CANCEL start can stop it; a new flag is created
     * before the load and again before the save.
     */
    private Cancellable cancellable;
    private boolean foreground;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (null != cancellable) {
            cancellable.cancel();
            cancellable = null;
        }

        if (foreground) {
            this.stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets each early exit jump past the remaining work to the shared
        // foreground cleanup at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev738907.app976007.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.AUDIO_CACHE_FILENAME");
                // Each of the three required extras must be non-empty; the first one missing ends
                // the request with an ERROR broadcast and no file access.
                if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }

                final String key = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.KEY");
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }

                final String localFilename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.PATH");
                if (localFilename == null || localFilename.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }

                // The map is built new and filled from the cache file, so what is saved back is
                // what was read here plus the one change.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                cancellable = new CancellationFlag();
                boolean error = false;
                try {
                    audioCacheMap.load(this, audioCacheFilename, cancellable);

                    // If the load returns with its flag set, CANCELLED is sent and nothing is
                    // changed or saved.
                    if (cancellable != null && cancellable.isCancelled()) {
                        broadcastCancelled(intent);
                        cancellable = null;
                        break handle;
                    }

                    cancellable = null;
                } catch (FileNotFoundException ignored) {
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }

                // A missing cache file is not an error: error stays false and the entry is added
                // to the map as load left it, then saved under that filename; any other
                // IOException ends with ERROR.
                if (error) {
                    broadcastError(intent);
                    cancellable = null;
                    break handle;
                }

                // These three calls record the key's local path, mark it retained and set it to
                // DOWNLOADED; they change only the in-memory map until the save below.
                audioCacheMap.setPath(key, localFilename);
                audioCacheMap.setRetained(key, true);
                audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    cancellable = new CancellationFlag();
                    error = false;
                    try {
                        // A new flag covers the save, so a CANCEL arriving now can stop the write;
                        // if save returns with the flag set, CANCELLED is sent.
                        audioCacheMap.save(this, audioCacheFilename, cancellable);

                        if (cancellable.isCancelled()) {
                            broadcastCancelled(intent);
                            break handle;
                        }

                        cancellable = null;

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (null != intent) {
                            broadcast.putExtras(intent.getExtras());
                        }
                        localBroadcastManager.sendBroadcast(broadcast);

                        // Success leaves the block here and skips the ERROR broadcasts below.
                        break handle;
                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }

                    // An IOException while saving reports ERROR; the foreground cleanup below
                    // still runs.
                    if (error) {
                        broadcastError(intent);
                        break handle;
                    }
                }

                broadcastError(intent);
            } else if ("com.mivorio.dev738907.app976007.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Every path through the block ends here, so the foreground notification started for this
        // intent is removed after each request.
        if (foreground) {
            this.stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                this.startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (null != action) {
                // CANCEL sets the flag of whatever load or save is running, then drops the
                // foreground state and stops the service; onDestroy cancels the flag again if it
                // is still set.
                if (action.equals("com.mivorio.dev738907.app976007.AudioCacheUpdater.action.CANCEL")) {
                    if (null != cancellable) {
                        cancellable.cancel();
                    }

                    this.stopForeground(true);
                    foreground = false;
                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the request's extras, including the filename and key, onto an ERROR broadcast that
     * LocalBroadcastManager delivers only within this app's process.
     */
    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same as broadcastError, but with the CANCELLED action.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
