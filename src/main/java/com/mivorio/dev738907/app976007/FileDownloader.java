/*
 * Downloads one file per start intent on the IntentService worker thread. It opens FROM_URI with
 * an optional Accept header and rejects a non-200 response or a listed content type. It then
 * streams the body into TO_PATH plus ".part", broadcasting progress, and renames the part file
 * onto TO_PATH. A CANCEL intent is acted on in onStartCommand on the main thread, which sets the
 * flag the copy loop checks between reads. The volatile cancellable field is the only state both
 * threads share. Every broadcast is local and copies the request's extras, so receivers can match
 * results to requests.
 */
package com.mivorio.dev738907.app976007;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on the worker thread, one request at a time. It sends
 * local DOWNLOADING, PROGRESS and DOWNLOADED broadcasts, or ERROR with ERROR_MESSAGE, or CANCELLED,
 * each carrying the request's extras. The bytes go to a ".part" file beside TO_PATH that only
 * replaces TO_PATH once complete, so a failed or cancelled transfer leaves no partial file there.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, before any request is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the running transfer's flag, or null when none is running. It is written on the worker
     * thread and read on the main thread.
     */
    private volatile Cancellable cancellable;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer still running when the service is torn down.
        if (null != cancellable) {
            cancellable.cancel();
            cancellable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev738907.app976007.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }

        // Each request gets a new flag, so a cancel of one transfer never carries over to the next
        // one in the queue.
        Cancellable flag = new CancellationFlag();
        cancellable = flag;
        String toPath = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.TO_PATH");
        // FileOutputStream below truncates any part file left over from before, so old bytes never
        // mix into a new transfer.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect. The request goes out at getResponseCode, so the
            // Accept header must be set before that call.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev738907.app976007.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev738907.app976007.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Only 200 is accepted. A 206 or 304 also ends in ERROR, with a message such as "HTTP
            // 304 Not Modified".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // A content type such as "text/html; charset=utf-8" is compared without its parameters.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev738907.app976007.extra.UNACCEPTABLE_MIME_TYPES");
            // With no Content-Type header, or no list, any type passes. split(";")[0] is the whole
            // string when there is no ';', and the match is case-sensitive, so "Text/HTML" does
            // not match "text/html".
            if (null != contentType && null != unacceptable
                    && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // getContentLength returns -1 when the length is unknown or beyond int range, and that
            // -1 is passed on as TOTAL_BYTES, so receivers must check it before computing a
            // fraction.
            long totalBytes = connection.getContentLength();
            // DOWNLOADING is sent only after the checks pass, so a rejected request sends ERROR
            // alone.
            broadcast(intent, "com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADING");
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // Reads 16 KiB at a time and sends one PROGRESS broadcast per read, so a 1 MiB
                // body sends at least 64 of them, and more when reads return less.
                byte[] buffer = new byte[16384];
                int count;
                // The flag is tested before each read, so a cancel takes effect once the current
                // read returns. read returns -1 at the end of the body.
                while (!flag.isCancelled() && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // A copy of the request, so the progress extras ride along with the original
                    // extras and the request itself is left unchanged.
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.mivorio.dev738907.app976007.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.mivorio.dev738907.app976007.extra.TOTAL_BYTES", totalBytes);
                    broadcast(progress, "com.mivorio.dev738907.app976007.FileDownloader.broadcast.PROGRESS");
                }
            }

            // Both streams are closed by this point, so the part file can be deleted or renamed.
            if (flag.isCancelled()) {
                part.delete();
                broadcast(intent, "com.mivorio.dev738907.app976007.FileDownloader.broadcast.CANCELLED");
            } else if (part.renameTo(new File(toPath))) {
                broadcast(intent, "com.mivorio.dev738907.app976007.FileDownloader.broadcast.DOWNLOADED");
            } else {
                part.delete();
                broadcastError(intent, "Unable to move " + part + " into place");
            }
        } catch (IOException e) {
            // Covers a malformed FROM_URI, connection failures and write errors. The part file is
            // removed whichever stage failed, and deleting one that was never created just returns
            // false.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Also runs after the early returns, so on every path the flag is cleared and the
            // connection released.
            cancellable = null;
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the transfer
     * running in onHandleIntent. Requests queued behind it still run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no transfer running, a CANCEL does nothing and is not remembered, so it cannot stop
        // a request queued after it.
        if (null != intent
                && "com.mivorio.dev738907.app976007.FileDownloader.action.CANCEL".equals(intent.getAction())
                && null != cancellable) {
            cancellable.cancel();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(Intent intent, String message) {
        // Copies the request intent so that ERROR_MESSAGE is added alongside the request's own
        // extras.
        Intent error = new Intent(intent);
        error.putExtra("com.mivorio.dev738907.app976007.extra.ERROR_MESSAGE", message);
        broadcast(error, "com.mivorio.dev738907.app976007.FileDownloader.broadcast.ERROR");
    }

    /**
     * Result broadcasts copy the request's extras so receivers can tell which request they answer.
     */
    private void broadcast(Intent intent, String action) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // Because the broadcast carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category as well as the action to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent.getExtras()) {
            broadcast.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
