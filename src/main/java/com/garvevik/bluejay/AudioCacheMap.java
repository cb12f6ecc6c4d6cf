package com.garvevik.bluejay;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The audio cache's entries by url, at most capacity of them.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    final int capacity;
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // TODO(section E): everything below
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    public boolean isCached(String url) {
        return false;
    }

    public boolean hasItem(String url) {
        return false;
    }

    public CacheItem getItem(String url) {
        return CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return CacheItem.Status.NONE;
    }

    public String getItemPath(String url) {
        return "";
    }

    public String getItemFileName(String url) {
        return "";
    }

    public String getTempPath(String url) {
        return "";
    }

    public void setItemPath(String url, String path) {
    }

    public void setItemStatus(String url, CacheItem.Status status) {
    }

    public void setItemSize(String url, int sizeInMegabytes) {
    }

    public void setItemPinned(String url, boolean pinned) {
    }

    public void setItemSizeAndStatus(String url, int sizeInMegabytes, CacheItem.Status status) {
    }

    public void mergeFrom(AudioCacheMap other) {
    }
}
