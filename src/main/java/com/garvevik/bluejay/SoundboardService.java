/*
 * Reuses the whole player unchanged and changes only the prefix of the action strings it responds
 * to.
 */
package com.garvevik.bluejay;

/**
 * The soundboard's player: AudioService under its own action names.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Host builds its bind intent as this prefix followed by "START".
        return "com.garvevik.bluejay.soundboard.action.";
    }
}
