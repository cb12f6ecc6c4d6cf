/*
 * Keeps entries in a LinkedHashMap keyed by url. Every setter goes through obtain, which creates a
 * missing entry and then calls trim, so an addition is cut back to capacity at once. Status
 * changes go to statusListener after the lock is released, and files deleted while trimming are
 * reported through deleteCallback. write and read define the cache file format: a count, then for
 * each entry its url, status name, pinned flag, file name and size.
 */
package com.garvevik.bluejay;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by url, at most capacity of them. Entries keep the order they were
 * added in, so the first unpinned one is the oldest. The methods are synchronized, since the
 * saver and the updater read and change a map on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean succeeded);
    }

    /**
     * Shared by everyone who uses it. With capacity 0, each new entry evicts the earlier unpinned
     * ones, so it keeps at most the latest unpinned entry plus any pinned ones.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null means status changes go unreported.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /**
     * Counts entries, not megabytes.
     */
    final int capacity;
    /**
     * In a LinkedHashMap, putting an existing key again keeps its place. An entry's age is
     * therefore the time it was first added, and mergeFrom does not make old entries newer.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache folder on external storage, for example /sdcard/audio_cache.
     */
    public String getDirectory() {
        // Worked out on every call rather than stored.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * True when the url's file was downloaded and is kept: its entry is pinned.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the url's entry, or an empty one when there is none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Callers get a copy, so changing it leaves the map alone. Changes must go through the
        // setters.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The full path of the url's file: the cache folder and the entry's file name, "" when the
     * entry has no file yet. A key with no entry is taken as a file name in the cache folder, as
     * the sync task passes an entry's localFile.
     */
    public synchronized String getItemPath(String url) {
        CacheItem item = items.get(url);
        // For example, with no entry under "a1-song.mp3" the key is used as the name, giving
        // /sdcard/audio_cache/a1-song.mp3.
        String name = item != null ? item.localFile : url;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getItemFileName(String url) {
        CacheItem item = items.get(url);
        // Unlike getItemPath, an unknown url gives "" here instead of being treated as a file
        // name.
        return item != null ? item.localFile : "";
    }

    /**
     * The path a new download of the url is written to. Nothing renames the file once it is
     * downloaded, so the entry keeps this path. The name starts with the url's hash, so the same
     * file name under two urls gives two files: "http://host/a/song.mp3" gives something like
     * /sdcard/audio_cache/5f2a10c3-song.mp3.
     */
    public String getTempPath(String url) {
        // A negative hash prints as unsigned, so -1 gives "ffffffff" and no minus sign reaches the
        // name.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-"
                + AudioItem.getFileName(url)).getPath();
    }

    /**
     * Points the url's entry at the file; only its name is kept, the folder is always the cache
     * folder.
     */
    public synchronized void setItemPath(String url, String path) {
        // For example, "/sdcard/audio_cache/5f2a10c3-song.mp3" is stored as "5f2a10c3-song.mp3".
        obtain(url).localFile = new File(path).getName();
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        CacheItem.Status old;
        // The old status is read and replaced under the lock. The listener runs after the lock is
        // released, so other threads are not held up while it works.
        synchronized (this) {
            CacheItem item = obtain(url);
            old = item.status;
            item.status = status;
        }
        // Setting the same status twice gives only one callback.
        reportStatus(url, old, status);
    }

    public synchronized void setItemSize(String url, int sizeInMegabytes) {
        obtain(url).sizeInMegabytes = sizeInMegabytes;
    }

    public synchronized void setItemPinned(String url, boolean pinned) {
        obtain(url).pinned = pinned;
    }

    public void setItemSizeAndStatus(String url, int sizeInMegabytes, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(url);
            old = item.status;
            item.sizeInMegabytes = sizeInMegabytes;
            item.status = status;
        }
        reportStatus(url, old, status);
    }

    /**
     * Copies the other map's entries into this one where they differ: the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || mine.status != theirs.status || mine.pinned != theirs.pinned
                        || !ObjectUtils.equal(mine.localFile, theirs.localFile)
                        || mine.sizeInMegabytes != theirs.sizeInMegabytes) {
                    // Copied so the two maps never share an entry object. Urls new to this map are
                    // added at the end, as the newest.
                    items.put(entry.getKey(), copy(theirs));
                }
            }
        }
        // null protects no entry, so merged entries can be trimmed too. It runs once, after the
        // whole merge.
        trim(null);
    }

    /**
     * Writes every entry, oldest first, as the saver stores it in a cache file.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first, so read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.localFile);
            out.writeInt(item.sizeInMegabytes);
        }
    }

    /**
     * Reads what write wrote into a new map with no callbacks; the service sets its own.
     */
    static AudioCacheMap read(DataInputStream in, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // Reads exactly count entries; a count of 0 or less gives an empty map. Entries keep file
        // order, so ages survive a save and load. Nothing is trimmed here: a file with more
        // entries than the capacity loads them all until the next addition or merge.
        for (int count = in.readInt(); count > 0; count--) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for a name it does not know, which the
            // loader and the updater catch.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.localFile = in.readUTF();
            item.sizeInMegabytes = in.readInt();
            map.items.put(url, item);
        }
        return map;
    }

    /**
     * The url's own entry, added when missing. Adding one may take the map past its capacity.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new url is passed so this same call cannot remove it, which would leave the
            // caller holding an entry no longer in the map.
            trim(url);
        }
        return item;
    }

    /**
     * Drops the oldest unpinned entries (never the one just added) until the map is back within
     * its capacity, deleting each one's file and reporting it through deleteCallback. Pinned
     * entries are kept even past the capacity.
     */
    private synchronized void trim(String added) {
        // Walks a snapshot of the keys, oldest first, because removing from items while iterating
        // its key set would throw ConcurrentModificationException. Example with capacity 2 holding
        // A (pinned), B and C, when D is added: the size is 4, A is kept, B goes (3), C goes (2),
        // and the loop stops at D.
        for (String url : new ArrayList<>(items.keySet())) {
            if (items.size() <= capacity) {
                break;
            }
            if (!items.get(url).pinned && !url.equals(added)) {
                // Read before the removal, because after it getItemPath would treat the url as a
                // file name.
                String path = getItemPath(url);
                items.remove(url);
                // Entries with no file, or whose file is already gone, are dropped without a
                // callback.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean succeeded = new File(path).delete();
                    if (deleteCallback != null) {
                        // Runs while this map's lock is held.
                        deleteCallback.onDeleteResult(url, path, succeeded);
                    }
                }
            }
        }
    }

    private void reportStatus(String url, CacheItem.Status old, CacheItem.Status status) {
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.localFile = item.localFile;
        copy.sizeInMegabytes = item.sizeInMegabytes;
        return copy;
    }
}
