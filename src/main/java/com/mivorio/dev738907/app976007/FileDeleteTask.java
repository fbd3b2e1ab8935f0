/*
 * Uses AsyncTask to delete files. doInBackground removes each path on a worker thread and combines
 * the results into one boolean, which onPostExecute passes to the listener on the main thread.
 */
package com.mivorio.dev738907.app976007;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then hands the result to the listener on the main
 * thread: true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts as true, so an empty list of paths gives true. &= is used instead of &&, so
        // deletion continues after a failure: with paths a and b and a missing, the result is
        // false but b is still deleted.
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Not called if the task is cancelled, because AsyncTask then runs onCancelled instead.
        listener.onResult(deleted);
    }
}
