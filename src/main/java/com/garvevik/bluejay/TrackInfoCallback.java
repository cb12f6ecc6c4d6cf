/*
 * Receives the track info a TrackInfoTask has read, on the main thread.
 */
package com.garvevik.bluejay;

public interface TrackInfoCallback {
    void onTrackInfo(ShoutcastInfo info);
}
