/*
 * Wraps one Runnable, set once at construction, for a caller that does the blinking.
 */
package com.garvevik.bluejay;

/**
 * Holds the action that toggles a view on and off, for whoever runs the blinking.
 */
class Blinker {
    final Runnable action;

    Blinker(Runnable action) {
        this.action = action;
    }
}
