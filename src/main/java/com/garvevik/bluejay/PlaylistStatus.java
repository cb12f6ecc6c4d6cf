/*
 * Names each step of loading, expanding and saving a playlist, with its running, finished, failed
 * and (for loading and expanding) cancelled states. Because the state is stored by name, renaming
 * a constant leaves stored values unreadable.
 */
package com.garvevik.bluejay;

/**
 * Where the playlist manager stands; persisted by name in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
