/*
 * Stores an in-memory cache map. onHandleIntent runs on the worker thread, goes foreground, looks
 * up the map AudioCacheService holds under the file name, writes it with save and reports the
 * outcome. A name with no registered map is reported as ERROR without touching the file.
 * AudioCacheUpdater reuses the static save and startForegroundNotification.
 */
package com.garvevik.bluejay;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files folder, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go foreground before anything else.
        startForegroundNotification(this);
        String fileName = intent.getStringExtra("com.garvevik.bluejay.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        boolean saved = false;
        if (cache != null) {
            try {
                // write is synchronized, so the map's lock is held while writing and the file
                // reflects one state even if other threads change the map.
                save(this, fileName, cache);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // SAVED only when save returned without an IOException.
        Intent result = new Intent("com.garvevik.bluejay.AudioCacheSaver.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garvevik.bluejay.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to the file in the app's files folder, replacing what was there.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE truncates any existing file. The stream is closed even when write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    /**
     * Shows the quiet notification a service started with startForegroundService needs, on the
     * "audio_cache" channel AudioCacheService creates. Its id is not the download notification's,
     * so ending it leaves that one shown.
     */
    static void startForegroundNotification(Service service) {
        // startForeground does not accept an id of 0, and both services that call this use 1.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }
}
