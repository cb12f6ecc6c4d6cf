/*
 * Goes foreground, ignores every action but SET_DOWNLOADED, then finds or builds the map, applies
 * three setters and saves with AudioCacheSaver.save. The result intent starts as ERROR and becomes
 * SAVED only after the save succeeds. Any handled failure along the way therefore ends in an ERROR
 * broadcast that carries only the key.
 */
package com.garvevik.bluejay;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. The map
 * registered under AUDIO_CACHE_FILENAME is used when there is one, else the file is read (a
 * missing file starts an empty map); KEY is marked downloaded and pinned at PATH and the file is
 * saved. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground before anything else.
        AudioCacheSaver.startForegroundNotification(this);
        // Other actions return before any broadcast, so their sender hears nothing back.
        if (!"com.garvevik.bluejay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.garvevik.bluejay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.bluejay.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.bluejay.extra.PATH");
        Intent result = new Intent("com.garvevik.bluejay.AudioCacheUpdater.broadcast.ERROR");
        try {
            // A registered map is changed in place, so the map the service holds and the file
            // agree after the save.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A fresh map has no listener and no delete callback. Trimming it deletes
                    // files silently, and status changes are not reported.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The entry is pinned before its status changes. A listener that checks isCached when
            // it hears DOWNLOADED therefore gets true. The new entry cannot be trimmed by the
            // obtain call that creates it.
            cache.setItemPath(key, path);
            cache.setItemPinned(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);

            // The same intent is reused. The extras below are added only on success.
            result.setAction("com.garvevik.bluejay.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.garvevik.bluejay.extra.PATH", path);
            result.putExtra("com.garvevik.bluejay.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.garvevik.bluejay.extra.AUTOPLAY", false));
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.garvevik.bluejay.extra.AUTOPLAY_INTENT");
            // Passed through unchanged; it is null when the starter gave none.
            result.putExtra("com.garvevik.bluejay.extra.AUTOPLAY_INTENT", playIntent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garvevik.bluejay.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
