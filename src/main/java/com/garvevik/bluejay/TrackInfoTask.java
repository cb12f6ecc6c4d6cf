/*
 * Runs readInfo off the main thread and hands its result to the callback on the main thread.
 * Subclasses supply only the reading, and the exception handling and empty fallback stay here.
 */
package com.garvevik.bluejay;

import android.os.AsyncTask;

/**
 * Reads what is known of a track in the background, executed with one parameter, and reports it
 * to the callback; ShoutcastInfo.empty() when nothing could be read.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, ShoutcastInfo> {
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... params) {
        ShoutcastInfo info = null;
        try {
            // No parameter, or a null first parameter, skips readInfo entirely. Only the first
            // parameter is used.
            info = params.length > 0 && params[0] != null ? readInfo(params[0]) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never returns null, so onTrackInfo always gets an object; failures can be told apart by
        // identity with ShoutcastInfo.empty().
        return info != null ? info : ShoutcastInfo.empty();
    }

    protected abstract ShoutcastInfo readInfo(Object source) throws Exception;

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A task built without a callback still reads, but its result is discarded.
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
