/*
 * Holds what a stream server status page or an audio file's metadata reports, as plain public
 * fields that the info tasks fill in. A single shared empty instance stands for "nothing found".
 */
package com.garvevik.bluejay;

/**
 * What a stream server or a file's metadata tells of a track.
 */
public class ShoutcastInfo {
    /**
     * Every field of this instance keeps its default: the numbers are 0 and the title is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String streamTitle = "";

    /**
     * The one shared instance meaning "nothing known"; callers compare by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        // The field is public and may be set to null, so readers get "" instead of null.
        return streamTitle != null ? streamTitle : "";
    }
}
