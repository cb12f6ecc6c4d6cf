/*
 * Playback modes; STREAM is the only value this enum defines.
 */
package com.garvevik.bluejay;

public enum PlaybackMode {
    STREAM
}
