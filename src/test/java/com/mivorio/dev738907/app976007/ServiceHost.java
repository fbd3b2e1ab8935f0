/*
 * Drives the services of the app in a single test thread. Intents the app starts wait in the
 * shadow application until deliverStarted creates the class's controller, once, and runs
 * startCommand. settle repeats delivery together with idling the main looper, each IntentService
 * looper and the AsyncTask serial executor, because each of them can make work for the others. A
 * local broadcast that posts to the main looper can lead to another startService, for example.
 * broadcasts and started are public lists that tests read and clear between steps. close must run
 * after each test, because the broadcast manager and the registry are shared across tests.
 */
package com.mivorio.dev738907.app976007;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Android's part for the app's services under Robolectric: each intent that the app starts
 * (startService, startForegroundService) goes to a real instance of the named service, one
 * instance per class as Android keeps it, the loopers and worker threads run until nothing is
 * left to do, and each local broadcast that the app sends is recorded.
 */
class ServiceHost {
    /**
     * Prefix of every action and extra name; actions() strips it before the names are compared.
     */
    static final String PACKAGE = "com.mivorio.dev738907.app976007.";
    /**
     * The recorder listens to every sender combined with every suffix, so a broadcast outside
     * these pairs is never recorded.
     */
    private static final String[] SENDERS = {"AudioCache", "AudioCacheSaver", "AudioCacheLoader",
            "AudioCacheUpdater", "FileDownloader", "Radio258007.PlaylistManager"};
    private static final String[] BROADCASTS = {"SAVED", "CANCELLED", "ERROR", "LOADED", "FILE_NOT_FOUND",
            "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * One controller per service class, as Android keeps one instance; the insertion order fixes
     * the order in which close destroys them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Rises with every delivery, so each startCommand gets a new start id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost() {
        // The device's external storage, where the audio files are cached, is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // The filter also lists CATEGORY_DEFAULT, so an intent that carries that category still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : SENDERS) {
            for (String broadcast : BROADCASTS) {
                filter.addAction(PACKAGE + sender + ".broadcast." + broadcast);
            }
        }
        // Registered with LocalBroadcastManager, so only local broadcasts are recorded; a global
        // one such as the autoplay intent is read through the shadow application instead.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    static Intent intent(String action, Class<?> service, String... extras) {
        Intent intent = new Intent(PACKAGE + action, null, RuntimeEnvironment.getApplication(), service);
        // The extras come in pairs of name and value; for example, "FROM_URI", "k" puts "k" under
        // PACKAGE + "extra.FROM_URI". An odd count fails at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PACKAGE + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Starts the service as a caller's startService does, then runs until all work is done.
     */
    void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Only works for a class that deliver has already built; otherwise get returns null and
        // the call fails.
        return (T) services.get(cls).get();
    }

    /**
     * Starts AudioCacheService with START, as the app does, and binds to it.
     */
    AudioCacheService startCacheService() {
        start(intent("AudioCache.action.START", AudioCacheService.class));
        return bind(AudioCacheService.class);
    }

    /**
     * What a caller bound to the service in this process gets: the service itself.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> cls) {
        // The binder from onBind is cast to ServiceBinder, whose getService gives the running
        // instance.
        return ((ServiceBinder<T>) service(cls).onBind(new Intent(app, cls))).getService();
    }

    /**
     * Loops until one pass delivers no started intent and the main looper is idle at its end.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverStarted();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // IntentService keeps its looper in a private field, which is read by
                    // reflection so that its queued intents run now.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            CountDownLatch tasksDone = new CountDownLatch(1);
            // The serial executor runs its tasks in order, so once this marker runs every task
            // queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                tasksDone.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // OR-ing keeps busy true when intents were delivered earlier in this pass, even if the
            // main looper is now idle.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Hands the intents started so far to their services without waiting for their work.
     */
    boolean deliverStarted() {
        boolean delivered = false;
        Intent next;
        // getNextStartedService removes each intent as it returns it, so every intent is delivered
        // exactly once.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            deliver(next);
            delivered = true;
        }
        return delivered;
    }

    private void deliver(Intent intent) {
        started.add(intent);
        try {
            // The service class comes from the intent's component, so every started intent must
            // name its class explicitly.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // Built and created only on the first intent for a class; later intents go to the
                // same instance.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Every recorded action starts with PACKAGE, since the filter lists only such actions,
            // so cutting its length leaves names like "AudioCache.broadcast.SAVED".
            actions.add(broadcast.getAction().substring(PACKAGE.length()));
        }
        return actions;
    }

    /**
     * The action, then each extra as the last segment of its key, "=" and its value; with no
     * extras, the action alone.
     */
    static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder(intent.getAction());
        for (String key : (extras == null) ? new ArrayList<String>() : extras.keySet()) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /**
     * A named pipe in place of the app's private file of that name: whoever opens it waits until
     * the other end is opened, which holds a service in its load or save.
     */
    File pipe(String name) throws IOException, InterruptedException {
        File pipe = app.getFileStreamPath(name);
        pipe.getParentFile().mkdirs();
        // Runs the system's mkfifo command; a non-zero exit code is turned into an IOException.
        if (new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() != 0) {
            throw new IOException("mkfifo " + pipe);
        }
        return pipe;
    }

    /**
     * Destroys the services, which takes their receivers off the shared broadcast manager.
     */
    void close() {
        // Each service is destroyed before the recorder is removed, so broadcasts sent while a
        // service shuts down are still recorded.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
