/*
 * Keeps a map from audio URLs to cached-file entries, starts downloads through a separate
 * downloader service, and saves or loads that map through separate saver and loader services.
 * Those services answer with local broadcasts that four inner receivers, registered in onCreate,
 * turn into item status changes, pending-URL and activeCount bookkeeping, and this service's own
 * AudioCache broadcasts. activeCount counts downloads that hold the foreground notification; when
 * it falls to zero, a changed map is saved and the foreground state is dropped. A static registry
 * keyed by cache file name holds the maps handed to the save path and read back after a load.
 * onCreate must run before any broadcast is sent.
 */
package com.garvevik.bluejay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file that the map in cache belongs to; empty until switchToFile sets it.
     * It travels with every download so that results can be matched back to this map.
     */
    String currentFileName = "";

    /**
     * Assigned in onCreate. Every broadcast helper and receiver uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second listener for status changes; while it is null, statusListener only sends the
     * broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them;
     * putCache creates it lazily. A ConcurrentHashMap accepts no null values, which is why
     * putCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File name of the save now in flight, or empty. startSaving drops a repeat request for the
     * same name, and the saver receiver only accepts results whose name matches this one.
     */
    private String savingFileName;
    /**
     * File name of the load now in flight, or empty; used in the same way as savingFileName, for
     * the loader.
     */
    private String loadingFileName;
    /**
     * Load that waits for the running save to finish; the saver receiver starts it on any outcome
     * and then clears it.
     */
    private String queuedFileName = "";
    /**
     * lastChangeTime and lastSavedTime are wall-clock milliseconds, and the map counts as changed
     * when the first is later. Both start at 0, so nothing is saved before the first change.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Created lazily and set back to null once it empties, so null and empty both mean that no URL
     * is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Number of started downloads that have not yet reported an end. Every decrement below clamps
     * it at 0.
     */
    private int activeCount;

    /**
     * Handed to each AudioCacheMap created here. It turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult (String url, String path, boolean succeeded)
        {
            if (succeeded)
                broadcastDeleted (url, path);
            else
                broadcastErrorMessage (url, getString (R.string.unable_to_delete_file,
                        path));
        }
    };

    /**
     * Field initializers run in textual order, so statusListener, declared below, is still null at
     * this point; that is why onCreate attaches it afterwards. deleteCallback, declared above, is
     * already set.
     */
    AudioCacheMap cache = new AudioCacheMap (defaultCacheSize(), deleteCallback);

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which marks the map
     * as needing a save, broadcasts STATUS_CHANGE with the status name and the URL, and then
     * forwards the change to listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener ()
            {
                @Override
                public final void onStatusChanged (String url, CacheItem.Status status)
                {
                    lastChangeTime = System.currentTimeMillis ();

                    Intent intent = new Intent ();
                    intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("com.garvevik.bluejay.extra.STATUS", status.name ());
                    intent.putExtra ("com.garvevik.bluejay.extra.FILE", url);
                    localBroadcastManager.sendBroadcast (intent);

                    if (null != listener)
                        listener.onStatusChanged (url, status);
                }
            };

    /* ****************************************************** AudioCacheApi implementation ***/
    public final String getCacheDirectory ()
    {
        // onDestroy sets cache to null, so this accessor and those below return neutral values
        // afterwards rather than touching a missing map.
        return null != cache ? cache.getDirectory () : "";
    }

    public final boolean isCached (String urlString)
    {
        return null != cache && cache.isCached (urlString);
    }

    public final boolean hasItem (String urlString)
    {
        return null != cache && cache.hasItem (urlString);
    }

    @NonNull
    public final CacheItem getItem (String urlString)
    {
        // Never returns null: CacheItem.empty() stands in when there is no map.
        return null != cache ? cache.getItem (urlString) : CacheItem.empty();
    }

    @NonNull
    public final String getItemPath (String urlString)
    {
        return null != cache ? cache.getItemPath (urlString) : "";
    }

    @NonNull
    public final String getItemFileName (String urlString)
    {
        return null != cache ? cache.getItemFileName (urlString) : "";
    }

    /* *************************************************************** setItem* overrides ***/
    public final void setItemStatus (String urlString, CacheItem.Status status)
    {
        // This setter and the other setItem* methods do nothing once cache is null.
        if (null != cache)
            cache.setItemStatus (urlString, status);
    }

    public final void setItemSize (String urlString, int sizeInMegabytes)
    {
        if (null != cache)
            cache.setItemSize (urlString, sizeInMegabytes);
    }

    public final void setItemPinned (String urlString, boolean pinned)
    {
        if (null != cache)
            cache.setItemPinned (urlString, pinned);
    }

    public final void setItemSizeAndStatus (String urlString,
                                            int sizeInMegabytes, CacheItem.Status status)
    {
        if (null != cache)
            cache.setItemSizeAndStatus (urlString, sizeInMegabytes, status);
    }

    /**
     * Returns true when the URL is already pending, when a cached file still exists (READY status
     * plus an ALREADY_IN_CACHE broadcast), or when a download was started. Returns false when
     * there is no map, the URL is null or empty, or the device is offline. Example: the URL is
     * cached but its file was removed, and the device is online, so the method falls through,
     * starts a new download and returns true.
     */
    public final boolean download (String fromUrl, boolean overWrite,
                                   boolean andPlay, PendingIntent playIntent)
    {
        // A URL that is already in flight returns early, so a second request neither starts a
        // duplicate download nor raises activeCount twice.
        if (isPending (fromUrl))
            return true;

        boolean downloading = false;

        if (null != cache)
            if (null != fromUrl && fromUrl.length () > 0)
            {
                // A cached entry only counts if its file is still on disk. overWrite skips this
                // check entirely.
                if (!overWrite && cache.isCached(fromUrl))
                {
                    String filePath = cache.getItemPath (fromUrl);
                    if (new File(filePath).exists())
                    {
                        cache.setItemStatus (fromUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache (fromUrl, filePath);
                        downloading = true;
                    }
                }

                // When offline, nothing changes and the method returns false; the item keeps its
                // previous status.
                if (!downloading && ConnectivityChecker.isConnected())
                {
                    downloading = true;

                    // Only a started download raises activeCount; its end event lowers it.
                    Notification notification = getNotificationBuilder()
                            .setContentText ("")
                            .build();
                    // Each call raises activeCount by one. The shared builder may still hold the
                    // file name from an earlier PROGRESS update, which is why the content text is
                    // cleared just above.
                    startForegroundNotification (notification);

                    // The item is marked QUEUED, and its path is switched to the temporary path
                    // before that path is sent as TO_PATH, so the entry points to where the
                    // downloader is told to write.
                    cache.setItemStatus (fromUrl, CacheItem.Status.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    String tempFilePath = cache.getTempPath(fromUrl);
                    cache.setItemPath (fromUrl, tempFilePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garvevik.bluejay.extra.FROM_URI",
                            fromUrl);
                    intent.putExtra("com.garvevik.bluejay.extra.TO_PATH",
                            cache.getItemPath(fromUrl));
                    intent.putExtra("com.garvevik.bluejay.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garvevik.bluejay.extra.AUTOPLAY", andPlay);
                    // The downloader's result broadcasts carry this name back, letting
                    // FileDownloaderReceiver tell results for the current map from results for
                    // another cache file.
                    intent.putExtra("com.garvevik.bluejay.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);

                    intent.putExtra("com.garvevik.bluejay.extra.TIMESTAMP",
                            System.currentTimeMillis ());

                    if (null != playIntent)
                        intent.putExtra("com.garvevik.bluejay.extra.AUTOPLAY_INTENT",
                                playIntent);

                    // The downloader always receives false here, whatever overWrite was; overWrite
                    // only decides whether the cached-file check above runs.
                    intent.putExtra("com.garvevik.bluejay.extra.OVERWRITE", false);
                    // Responses with these MIME types are refused
                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add ("text/html");
                    intent.putStringArrayListExtra(
                            "com.garvevik.bluejay.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    startService(intent);
                    // Marking the URL pending makes repeat calls return early, and it tells the
                    // end-of-download receivers to lower activeCount.
                    addPending (fromUrl);
                }
            }

        return downloading;
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean downloadDefault (String fromUrl)
    {
        return download (fromUrl, false, false, null);
    }

    /**
     * Returns true whenever a delete was attempted: a map exists, the URL is non-empty, the device
     * is online and the URL is cached. The return value does not reflect the file deletion itself,
     * which reports through the callback. If the file is already missing, the item is only
     * unpinned and reset to READY, and the method still returns true.
     */
    public final boolean delete (String fromUrl)
    {
        boolean notDeleted = true; // <- Don't even try to delete under these conditions
        if (null != cache && null != fromUrl && fromUrl.length () > 0)
            if (ConnectivityChecker.isConnected()
                    && cache.isCached(fromUrl))
            {
                final String filePath = cache.getItemPath (fromUrl);
                if (null != filePath && filePath.length () > 0)
                    if (new File (filePath).exists ())
                    {
                        // The outcome arrives later through this callback. Inside it, the
                        // service's own setItem* methods are used; they re-check cache, which may
                        // have been set to null by then.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.TaskCallback()
                        {
                            @Override
                            public final void onResult (boolean succeeded)
                            {
                                if (succeeded)
                                {
                                    setItemPinned (fromUrl, false);
                                    setItemStatus (fromUrl, CacheItem.Status.READY);
                                    broadcastDeleted (fromUrl, filePath);
                                }
                                else
                                {
                                    broadcastErrorMessage (fromUrl, getString (R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    }
                    else
                    {
                        // Here the file is already gone, so the entry is simply unpinned and reset
                        // to READY directly, without a DELETED broadcast.
                        cache.setItemPinned (fromUrl, false);
                        cache.setItemStatus (fromUrl, CacheItem.Status.READY);
                    }

                // Reached whether or not the file existed.
                notDeleted = false;
            }

        return !notDeleted;
    }

    /* ************************************************ Other AudioCacheService methods ***/
    public static AudioCacheMap getCache (String cacheFile)
    {
        AudioCacheMap cache = null;
        if (null != cacheFile && cacheFile.length () > 0 && null != cacheMaps)
            cache = cacheMaps.get (cacheFile);

        return cache;
    }

    /**
     * Registers a map under a file name, or unregisters it when cache is null. Null and empty
     * names are ignored.
     */
    public static void putCache (String cacheFileName, AudioCacheMap cache)
    {
        if (null == cacheFileName || cacheFileName.length() <= 0)
            return;

        if (null == cacheMaps)
            cacheMaps = new ConcurrentHashMap<>();

        if (null == cacheMaps)
            return;

        if (null != cache)
            cacheMaps.put (cacheFileName, cache);
        else
            cacheMaps.remove (cacheFileName);
    }

    /**
     * Reads the flag that markNotFound sets, from the private preferences file; it defaults to
     * false. cacheFileName must not be null, because its length is read before any other check.
     */
    static boolean isMarkedNotFound (Context context, String cacheFileName)
    {
        boolean markedNotFound = false;
        if (cacheFileName.length () > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (null != prefs)
                markedNotFound = prefs.getBoolean("notfound_" +
                        cacheFileName, false);
        }
        return markedNotFound;
    }

    /**
     * Stores true under the "notfound_" key plus the file name. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound (Context context,
                                      String cacheFileName)
    {
        if (null == cacheFileName || cacheFileName.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService",
                Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (null != editor)
            {
                editor.putBoolean("notfound_" + cacheFileName, true);
                editor.apply ();
            }
        }
    }


    /**
     * Saves the current map under currentFileName only if it changed since the last successful
     * save. It runs when activeCount reaches zero and in onDestroy.
     */
    private void saveIfChanged ()
    {
        if (hasChangedSinceSave ())
        {
            startSaving (currentFileName, cache);
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is installed and registered and a
     * load is started; the loaded data arrives later through the LOADED broadcast, and in this
     * branch the previous map is not merged in even when mergeWithCurrent is true. With a
     * registered map, that map takes over, optionally absorbing the current map's entries first.
     * currentFileName changes in both cases.
     */
    final void switchToFile (@NonNull String cacheFileName, boolean mergeWithCurrent)
    {
        AudioCacheMap fileCacheMap = getCache (cacheFileName);
        if (null == fileCacheMap)
        {
            cache = new AudioCacheMap (defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache (cacheFileName, cache);
            loadFile (cacheFileName);
        }
        else
        {
            // A registered map may carry another instance's callbacks or none at all, so they are
            // pointed at this service before it is used.
            fileCacheMap.deleteCallback = deleteCallback;
            fileCacheMap.statusListener = statusListener;
            if (mergeWithCurrent && null != cache && fileCacheMap != cache)
                fileCacheMap.mergeFrom (cache);
            cache = fileCacheMap;
        }
        currentFileName = cacheFileName;
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms give true; a save at 6000 ms after that
     * change gives false.
     */
    private boolean hasChangedSinceSave ()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The same notification id is used on every call, so one notification stands for all active
     * downloads.
     */
    private void startForegroundNotification (Notification notification)
    {
        activeCount++;
        startForeground (R.id.audio_download_notification, notification);
    }

    /* ****************************************************************** Load and Save ***/
    final void saveFile (String cacheFileName)
    {
        startSaving (cacheFileName, cache);
    }

    /**
     * The intent carries only the file name; the map itself is reached through the static
     * registry, which is why it is registered first. A repeat request for the name being saved is
     * dropped. A request for a different name replaces savingFileName, so the saver receiver then
     * ignores the earlier save's result.
     */
    private void startSaving (String cacheFileName, AudioCacheMap cacheMap)
    {
        if (null == cacheFileName || cacheFileName.length() <= 0 || null == cacheMap)
            return;

        if (!cacheFileName.equals (savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache (cacheFileName, cacheMap);
            intent.putExtra("com.garvevik.bluejay.extra.FILENAME", cacheFileName);
            savingFileName = cacheFileName;
            ContextCompat.startForegroundService (this, intent);
        }
    }

    /**
     * Same duplicate guard as startSaving, for the loader. Once the queued file's load actually
     * starts, the queue entry is cleared.
     */
    final void loadFile (String cacheFileName)
    {
        if (null == cacheFileName || cacheFileName.length() <= 0)
            return;

        if (!cacheFileName.equals (loadingFileName))
        {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra ("com.garvevik.bluejay.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService (intent);

            if (cacheFileName.equals (queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Accepts null and simply returns false.
     */
    final boolean isPending (@Nullable String forUrl)
    {
        return null != pendingUrls && null != forUrl && pendingUrls.contains (forUrl);
    }

    private void addPending (@NonNull String forUrl)
    {
        if (null == pendingUrls)
            pendingUrls = new ArraySet<> ();

        pendingUrls.add (forUrl);
    }

    /* *********************************************************************** Broadcasts ***/
    final void broadcastError ()
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FILE", "");
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * ERROR broadcast that carries a message and the affected URL; the delete paths and
     * deleteCallback use it.
     */
    final void broadcastErrorMessage (String url, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra ("com.garvevik.bluejay.extra.FILE", url);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Tells listeners that a URL's file is in place at toPath.
     */
    final void broadcastDownloaded (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FROM_URI", fromUri);
        intent.putExtra ("com.garvevik.bluejay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Sent by download() when the cached file already exists, in place of starting a download.
     */
    final void broadcastAlreadyInCache (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FROM_URI", fromUri);
        intent.putExtra ("com.garvevik.bluejay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Sent after a cached file was deleted, both from delete() and from deleteCallback.
     */
    final void broadcastDeleted (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FROM_URI", fromUri);
        intent.putExtra ("com.garvevik.bluejay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Announces that a cache file's map is now in use, after either a plain load or a merge.
     */
    final void broadcastLoaded (String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Shared by the saver and loader receivers when either service reports a cancelled operation.
     */
    final void broadcastCancelled (String cacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvevik.bluejay.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Builds the notification builder once and reuses it, so values set on it, such as the content
     * text and the progress, carry over into later builds. The "audio_cache" channel it names is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (null == notificationBuilder)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /* **************************** Service Receivers for AudioCacheSaver and AudioLoader ***/
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garvevik.bluejay.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String savedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                if (null != savedFileName && savedFileName.equals (savingFileName))
                {
                    // Only a successful save advances lastSavedTime; after a cancel or an error
                    // the map still counts as changed, and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis ();
                    broadcastSaved (savedFileName);
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length () > 0)
                    {
                        loadFile (queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garvevik.bluejay.AudioCacheSaver.broadcast.CANCELLED"
                    .equals (action))
            {
                String savedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                if (null != savedFileName && savedFileName.equals (savingFileName))
                {
                    broadcastCancelled (savedFileName);
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length () > 0)
                    {
                        loadFile (queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garvevik.bluejay.AudioCacheSaver.broadcast.ERROR"
                    .equals (action))
            {
                String savedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                if (null != savedFileName && savedFileName.equals (savingFileName))
                {
                    broadcastError ();
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length () > 0)
                    {
                        loadFile (queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved (String cacheFileName)
        {
            Intent intent = new Intent();
            intent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.garvevik.bluejay.extra.FILENAME", cacheFileName);
            localBroadcastManager.sendBroadcast (intent);
        }
    }

    /**
     * Handles the loader's replies. A plain LOADED for the current file adopts the loaded map.
     * LOADED with MERGE_AND_DELETE for another file folds the current entries into that file's
     * map, registers the result under the current name, deletes the other file and marks it as not
     * found. CANCELLED, FILE_NOT_FOUND and ERROR clear the in-flight load when the name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garvevik.bluejay.AudioCacheLoader.broadcast.LOADED"
                    .equals(action))
            {
                String loadedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");

                if (null != loadedFileName && loadedFileName.length () > 0)
                {
                    boolean mergeExistingCache = intent.getBooleanExtra (
                            "com.garvevik.bluejay.extra.MERGE_AND_DELETE", false);

                    if (mergeExistingCache)
                    {
                        if (null != loadedFileName && loadedFileName.length() > 0 &&
                                !loadedFileName.equals(currentFileName))
                        {
                            // Looks up the map registered under the other file's name; if none is
                            // registered, the message is ignored.
                            AudioCacheMap fileCacheMap = getCache(loadedFileName);
                            if (null != fileCacheMap)
                            {
                                fileCacheMap.deleteCallback = deleteCallback;
                                fileCacheMap.statusListener = statusListener;
                                // Merges this service's entries into the loaded map, and that map
                                // then becomes the current one.
                                if (fileCacheMap != cache && null != cache)
                                    fileCacheMap.mergeFrom(cache);
                                cache = fileCacheMap;

                                // Registers the merged map under the current file name, because
                                // the old name is dropped from the registry below.
                                putCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File delFile = getFileStreamPath (loadedFileName);
                                final String absolutePath = delFile.getAbsolutePath ();
                                if (delFile.exists ())
                                {
                                    // The outcome of this delete is not acted on.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.TaskCallback()
                                            {
                                                @Override
                                                public final void onResult (boolean succeeded)
                                                {
                                                }
                                            });
                                    task.execute (absolutePath);
                                }

                                // Marks the old file as not found, so isMarkedNotFound reports
                                // true for it from then on.
                                markNotFound (AudioCacheService.this,
                                        loadedFileName);
                                putCache (loadedFileName, null);
                                // Stamping a change makes the merged map count as unsaved, so the
                                // next saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis ();
                                broadcastLoaded (loadedFileName);
                            }
                        }
                    }
                    else if (loadedFileName.equals (currentFileName))
                    {
                        // switchToFile finds the map registered under this name and merges in any
                        // entries the placeholder map gained while the load ran, because the two
                        // are different objects.
                        switchToFile (loadedFileName, true);
                        if (loadedFileName.equals (queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                        loadingFileName = "";
                    }
                    else if (loadedFileName.equals (loadingFileName))
                        loadingFileName = "";
                }
            }
            else if ("com.garvevik.bluejay.AudioCacheLoader.broadcast.CANCELLED"
                    .equals (action))
            {
                String loadedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale replies are ignored.
                if (null != loadedFileName && loadedFileName.equals (loadingFileName))
                {
                    broadcastCancelled (loadedFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.garvevik.bluejay.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals (action))
            {
                String loadedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                boolean mergeExistingCache = intent.getBooleanExtra (
                        "com.garvevik.bluejay.extra.MERGE_AND_DELETE", false);

                // With MERGE_AND_DELETE, a missing file is only recorded as not found, and no
                // error is broadcast.
                if (mergeExistingCache)
                {
                    markNotFound (AudioCacheService.this,
                            loadedFileName);
                }
                else if (null != loadedFileName && loadedFileName.equals (loadingFileName))
                {
                    broadcastError ();
                    loadingFileName = "";
                }
            }
            else if ("com.garvevik.bluejay.AudioCacheLoader.broadcast.ERROR"
                    .equals (action))
            {
                String loadedFileName = intent.getStringExtra (
                        "com.garvevik.bluejay.extra.FILENAME");
                boolean mergeExistingCache = intent.getBooleanExtra (
                        "com.garvevik.bluejay.extra.MERGE_AND_DELETE", false);

                // With MERGE_AND_DELETE, a loader error is ignored; otherwise it clears the
                // in-flight load, as FILE_NOT_FOUND does.
                if (!mergeExistingCache)
                    if (null != loadedFileName && loadedFileName.equals(loadingFileName))
                {
                    broadcastError ();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The constructor argument used for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /* ************************************************************************* Receiver ***/
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fromFileName = intent.getStringExtra (
                    "com.garvevik.bluejay.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current cache file was the same one as
            // now.
            final boolean isCurrent = (null != fromFileName && fromFileName.equals (currentFileName));

            if ("com.garvevik.bluejay.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");
                if (null != uri && uri.length () > 0)
                    if (isCurrent || cache.hasItem (uri))
                    {
                        String path = intent.getStringExtra ("com.garvevik.bluejay.extra.TO_PATH");
                        // Marks the URL pending even when the download was not started through
                        // download(), so its end event also lowers activeCount; the clamp to zero
                        // there keeps the count from going below zero.
                        cache.setItemStatus (uri, CacheItem.Status.DOWNLOADING);
                        addPending (uri);
                        Intent myIntent = new Intent();
                        myIntent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.DOWNLOADING");
                        myIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra("com.garvevik.bluejay.extra.FROM_URI", uri);
                        myIntent.putExtra ("com.garvevik.bluejay.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast (myIntent);
                    }
            }

            if ("com.garvevik.bluejay.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");
                if (null != uri && uri.length () > 0)
                {
                    if (isCurrent || cache.hasItem (uri))
                    {
                        String filePath = intent.getStringExtra (
                                "com.garvevik.bluejay.extra.TO_PATH");
                        // A completed download is pinned and marked DOWNLOADED.
                        cache.setItemPinned (uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra (
                                "com.garvevik.bluejay.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // Fires the caller-supplied play action; if that PendingIntent was
                            // cancelled, playback is simply skipped.
                            PendingIntent playIntent = intent.getParcelableExtra (
                                    "com.garvevik.bluejay.extra.AUTOPLAY_INTENT");
                            if (null != playIntent)
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                        }

                        // Must be computed before the URL is removed from pendingUrls, because
                        // isPending reads that same set.
                        boolean adjustActiveCount = isCurrent || isPending(uri);
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded (uri, filePath);
                        // Example: two downloads raise activeCount to 2. The first DOWNLOADED
                        // lowers it to 1; the second lowers it to 0, which saves a changed map and
                        // removes the notification.
                        if (adjustActiveCount)
                        {
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // The result belongs to another cache file, so that file's entry is updated
                    // through AudioCacheUpdater; the file name, the URL and the path must all be
                    // non-empty.
                    if (!isCurrent)
                    {
                        final String filePath = intent.getStringExtra (
                                "com.garvevik.bluejay.extra.TO_PATH");
                        if (null != fromFileName && !fromFileName.isEmpty() &&
                                null != uri && !uri.isEmpty() &&
                                null != filePath && !filePath.isEmpty())
                        {
                            Intent updateMetaData = new Intent("com.garvevik.bluejay.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before KEY and PATH are added for the updater.
                            if (null != intent)
                                updateMetaData.putExtras (intent.getExtras ());
                            updateMetaData.putExtra("com.garvevik.bluejay.extra.AUDIO_CACHE_FILENAME",
                                    fromFileName);
                            updateMetaData.putExtra ("com.garvevik.bluejay.extra.KEY", uri);
                            updateMetaData.putExtra ("com.garvevik.bluejay.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateMetaData);
                        }
                    }
                }
            }
            else if ("com.garvevik.bluejay.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");
                if (null != uri && uri.length () > 0)
                    if (isCurrent || cache.hasItem (uri))
                    {
                        final long progress = intent.getLongExtra(
                                "com.garvevik.bluejay.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra(
                                "com.garvevik.bluejay.extra.TOTAL_BYTES", 0);

                        // Only the last path segment is shown; for example,
                        // "/data/files/track.mp3" becomes "track.mp3". A backslash is tried if the
                        // path has no slash.
                        String path = intent.getStringExtra ("com.garvevik.bluejay.extra.TO_PATH");
                        if (null == path)
                            path = "";
                        else
                        {
                            int iLast = path.lastIndexOf('/');
                            if (iLast < 0)
                                iLast = path.lastIndexOf('\\');
                            if (iLast >= 0)
                            {
                                path = path.substring(iLast + 1);
                            }
                        }

                        // setProgress takes int values, so the long byte counts are cast. The
                        // builder keeps this text and progress for later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that same
                        // notification in place.
                        notificationManager.notify (R.id.audio_download_notification,
                                notification);
                    }
            }
            else if ("com.garvevik.bluejay.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");

                if (null != uri && uri.length() > 0)
                    if (isCurrent || cache.hasItem (uri))
                    {
                        // A cancel only sets the status; no AudioCache broadcast is sent for it.
                        cache.setItemStatus (uri, CacheItem.Status.CANCELLED);

                        // Same end-of-download bookkeeping as DOWNLOADED: the pending check comes
                        // before the removal, and the last end saves and leaves the foreground.
                        boolean adjustActiveCount = isCurrent || isPending(uri);
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty ())
                                pendingUrls = null;
                        }

                        if (adjustActiveCount)
                        {
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged ();
                                stopForeground (true);
                            }
                        }
                    }
            }
            else if ("com.garvevik.bluejay.FileDownloader.broadcast.ERROR".equals (action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");

                if (null != uri && uri.length() > 0)
                    if (isCurrent || cache.hasItem (uri))
                {
                    cache.setItemStatus (uri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra (
                            "com.garvevik.bluejay.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when it is non-empty; otherwise the
                    // generic, URL-less error is broadcast.
                    if (null != errorMessage && errorMessage.length () > 0)
                    {
                        Intent errorIntent = new Intent ();
                        errorIntent.setAction ("com.garvevik.bluejay.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra ("com.garvevik.bluejay.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra ("com.garvevik.bluejay.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast (errorIntent);
                    }
                    else
                    {
                        broadcastError ();
                    }

                    boolean adjustActiveCount = isCurrent || isPending(uri);
                    if (null != pendingUrls)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty ())
                            pendingUrls = null;
                    }

                    if (adjustActiveCount)
                    {
                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the replies AudioCacheUpdater sends about downloads forwarded for other cache files.
     * Any URL that is still pending is ended here, with the same activeCount handling as
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.garvevik.bluejay.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.KEY");

                if (null == uri || uri.length() <= 0)
                    return;

                final String filePath = intent.getStringExtra ("com.garvevik.bluejay.extra.PATH");

                // Reads the autoplay extras that FileDownloaderReceiver copied into the update
                // request.
                boolean autoPlay = intent.getBooleanExtra (
                        "com.garvevik.bluejay.extra.AUTOPLAY", false);
                if (autoPlay)
                {
                    PendingIntent playIntent = intent.getParcelableExtra (
                            "com.garvevik.bluejay.extra.AUTOPLAY_INTENT");
                    if (null != playIntent)
                        try
                        {
                            playIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                }

                // If the current map also held this URL, DOWNLOADED already removed it from
                // pendingUrls, so only the broadcast is sent here.
                if (isPending(uri))
                {
                    boolean adjustActiveCount = true;
                    if (null != pendingUrls)
                    {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty ())
                            pendingUrls = null;
                    }

                    broadcastDownloaded (uri, filePath);

                    if (adjustActiveCount)
                    {
                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
                else
                    broadcastDownloaded (uri, filePath);
            }
            else if ("com.garvevik.bluejay.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.KEY");

                // A cancelled or failed update only releases the pending URL; no status change or
                // broadcast is sent.
                if (null != uri && uri.length () > 0)
                    if (isPending (uri))
                    {
                        boolean adjustActiveCount = true;
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove (uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        if (adjustActiveCount)
                        {
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
            else if ("com.garvevik.bluejay.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                final String uri = intent.getStringExtra ("com.garvevik.bluejay.extra.KEY");

                if (null != uri && uri.length() > 0)
                    if (isPending(uri))
                    {
                        boolean adjustActiveCount = true;
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty ())
                                pendingUrls = null;
                        }

                        if (adjustActiveCount)
                        {
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged ();
                                stopForeground (true);
                            }
                        }
                    }
            }
        }
    }

    /* ************************************************************************ Overrides ***/
    @Override
    public void onCreate ()
    {
        // Sets up the broadcast manager, the notification channel, the current map and the four
        // receivers. Each receiver is created and registered only if it does not exist yet.
        super.onCreate ();

        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel. This one is quiet and hidden on
        // the lock screen, and its id matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel (
                    "audio_cache",
                    getString (R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel with a fresh one, then
        // attaches statusListener, which the field initializer could not do.
        if (null == cache || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap (defaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;

        if (null == downloaderReceiver)
        {
            IntentFilter intentFilter = new IntentFilter (
                    "com.garvevik.bluejay.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction ("com.garvevik.bluejay.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction ("com.garvevik.bluejay.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction ("com.garvevik.bluejay.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction ("com.garvevik.bluejay.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver ();
            if (null != downloaderReceiver)
                localBroadcastManager.registerReceiver (downloaderReceiver, intentFilter);
        }

        if (null == saverReceiver)
        {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.bluejay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.bluejay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bluejay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver)
            {
                localBroadcastManager.registerReceiver (saverReceiver, filter);
                // In-flight markers start empty whenever their receiver is registered, so no stale
                // name is matched.
                savingFileName = "";
            }
        }
        if (null == loaderReceiver)
        {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.bluejay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.bluejay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.bluejay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bluejay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver)
            {
                localBroadcastManager.registerReceiver (loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (null == updaterReceiver)
        {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.bluejay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.bluejay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bluejay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                localBroadcastManager.registerReceiver (updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy ()
    {
        // Unregisters each receiver and clears the in-flight markers before the final save.
        if (null != downloaderReceiver)
        {
            localBroadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver)
        {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver)
        {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver)
        {
            localBroadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // The save is only started here; its result broadcast arrives after this instance has
        // unregistered its receivers.
        saveIfChanged ();

        if (null != cache)
        {
            // Detaches the callbacks, so a map still held in the static registry no longer calls
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory ()
    {
        // Defers to the platform behaviour and frees nothing of its own.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Both intent and its action are dereferenced directly, so each start request must carry a
        // non-null action. Unknown actions are ignored.
        final String action = intent.getAction();

        if (action.equals ("com.garvevik.bluejay.AudioCache.action.START"))
        {
            // Starting the service is all this action does
        }
        else if (action.equals ("com.garvevik.bluejay.AudioCache.action.SAVE_CACHE"))
        {
            String cacheFileName = intent.getStringExtra ("com.garvevik.bluejay.extra.FILENAME");

            // Example: FILENAME missing and currentFileName "main" saves "main"; if both are
            // empty, startSaving receives an empty or null name and returns.
            if ((null == cacheFileName || cacheFileName.length() == 0) &&
                    null != currentFileName && currentFileName.length() > 0)
                cacheFileName = currentFileName;

            // With ONLY_IF_CHANGED set, an unchanged map is not saved.
            boolean mustHaveChanged = intent.getBooleanExtra (
                    "com.garvevik.bluejay.extra.ONLY_IF_CHANGED", false);
            if (!mustHaveChanged || hasChangedSinceSave ())
                saveFile (cacheFileName);
        }
        else if (action.equals ("com.garvevik.bluejay.AudioCache.action.LOAD_CACHE"))
        {
            String cacheFileName = intent.getStringExtra ("com.garvevik.bluejay.extra.FILENAME");

            // Falls back to the current file the same way as SAVE_CACHE; loadFile ignores a name
            // that is still empty.
            if ((null == cacheFileName || cacheFileName.length() == 0) &&
                     null != currentFileName && currentFileName.length() > 0)
                cacheFileName = currentFileName;

            loadFile (cacheFileName);
        }
        else if (action.equals ("com.garvevik.bluejay.AudioCache.action.SET_ITEM"))
        {
            // Accepted, but nothing is done for it
        }
        else if (action.equals ("com.garvevik.bluejay.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra (
                    "com.garvevik.bluejay.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra (
                    "com.garvevik.bluejay.extra.AUTOPLAY", false);

            PendingIntent playIntent = intent.getParcelableExtra (
                    "com.garvevik.bluejay.extra.AUTOPLAY_INTENT");

            // Same rules as calling download() directly; its return value is not used here.
            download (url, overwrite, play, playIntent);
        }
        else if (action.equals ("com.garvevik.bluejay.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra ("com.garvevik.bluejay.extra.FROM_URI");
            delete (url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start requests are still waiting for delivery.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent intent)
    {
        // Defers to the platform behaviour.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Every bind gets its own binder around this service instance.
        return new ServiceBinder<> (this);
    }
}
