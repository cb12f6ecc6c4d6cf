/*
 * Deletes a single file off the main thread through AsyncTask and passes the outcome to an
 * optional callback on the main thread.
 */
package com.garvevik.bluejay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface TaskCallback {
        void onResult(boolean succeeded);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Gives false without touching the disk when there is no path or the first path is null;
        // any paths after the first are ignored.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onResult(succeeded);
        }
    }
}
