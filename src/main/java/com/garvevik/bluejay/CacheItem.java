/*
 * A plain mutable record of one cached url. A new entry has status NONE, is not pinned, has an
 * empty file name and a size of zero, and empty() just returns such an entry.
 */
package com.garvevik.bluejay;

/**
 * One entry of the audio cache: what is known of a url's download.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public boolean pinned;
    /**
     * The file's name in the cache folder.
     */
    public String localFile = "";
    public int sizeInMegabytes;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
