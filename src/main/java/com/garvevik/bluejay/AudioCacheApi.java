/*
 * Declares what the audio cache offers, keyed by url: queries on whether a url is cached and where
 * its file lives, setters for an entry's status, size and pinned flag, download and delete
 * requests, and a listener for status changes.
 */
package com.garvevik.bluejay;

import android.app.PendingIntent;

/**
 * What a client of the audio cache may ask of it.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this only when a status really changes, and with the new status.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean isCached(String urlString);

    boolean hasItem(String urlString);

    CacheItem getItem(String urlString);

    String getItemPath(String urlString);

    String getItemFileName(String urlString);

    void setItemStatus(String urlString, CacheItem.Status status);

    void setItemSize(String urlString, int sizeInMegabytes);

    void setItemPinned(String urlString, boolean pinned);

    void setItemSizeAndStatus(String urlString, int sizeInMegabytes, CacheItem.Status status);

    boolean download(String fromUrl, boolean overWrite, boolean andPlay, PendingIntent playIntent);

    boolean downloadDefault(String fromUrl);

    boolean delete(String fromUrl);
}
