/*
 * Turns a track position in milliseconds into a minutes:seconds label.
 */
package com.garvevik.bluejay;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds. Example: 75000 gives "1:15". A negative time
     * gives "0:00".
     */
    static String format(int ms) {
        // Partial seconds are truncated and minutes are not wrapped into hours: 1999 gives "0:01"
        // and 3725000 gives "62:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
