/*
 * Reads the user's playback mode from the app's default shared preferences, and falls back to
 * streaming.
 */
package com.garvevik.bluejay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The mode stored under playback_mode in the default preferences; STREAM when none is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string must be the exact name of a PlaybackMode constant; any other value
        // makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
