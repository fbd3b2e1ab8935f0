/*
 * Saves an in-memory audio cache map to the file named in the start intent on a background thread,
 * then reports the result with a local broadcast of SAVED, CANCELLED or ERROR that carries the
 * request's extras. As an IntentService, onStartCommand runs on the main thread for each start,
 * while onHandleIntent runs queued intents one at a time on a worker thread. On Android O and
 * later each start also moves the service to the foreground with a low-importance notification,
 * which is removed after each handled intent, on cancel and in onDestroy. The CancellationFlag in
 * cancellable is the only link between a CANCEL start and a save in progress.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the flag of the latest save so a CANCEL start on the main thread can reach the worker;
     * it is volatile because both threads use it.
     */
    private volatile Cancellable cancellable;
    /**
     * Lets onHandleIntent and onDestroy call stopForeground only when onStartCommand has started
     * the foreground state.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this channel is silent, shows no badge
        // and is hidden on the lock screen, matching the notification posted in onStartCommand.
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
        // Cancelling here stops a save that is still running when the service is destroyed, such
        // as after a CANCEL start calls stopSelf.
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
        // A CANCEL start still reaches this queue through super.onStartCommand, so it is skipped
        // here.
        if ("com.mivorio.dev738907.app976007.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }

        boolean success = false;

        String filename = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

        // Saving needs a non-empty filename and a cached map for it; otherwise success stays false
        // and only ERROR is broadcast.
        if (null != audioCacheMap && null != filename && filename.length() > 0) {
            // The worker keeps its own reference, because onDestroy clears the field.
            Cancellable cancellable = this.cancellable = new CancellationFlag();
            try {
                audioCacheMap.save(this, filename, cancellable);

                // When save returns with the flag set, CANCELLED is sent; success is still set, so
                // no ERROR follows.
                if (cancellable.isCancelled()) {
                    success = true;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != intent) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    success = true;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != intent) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev738907.app976007.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != intent) {
                broadcast.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(broadcast);
        }

        if (foreground) {
            this.stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // On Android O or later each start, CANCEL included, enters the foreground before the
            // intent is queued.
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
                // CANCEL sets the running save's flag from the main thread so the worker can stop,
                // then leaves the foreground and stops the service, which leads to onDestroy.
                if (action.equals("com.mivorio.dev738907.app976007.AudioCacheSaver.action.CANCEL")) {
                    if (null != cancellable) {
                        cancellable.cancel();
                    }

                    this.stopForeground(true);
                    foreground = false;
                    this.stopSelf();
                }
            }
        }

        // The parent queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
