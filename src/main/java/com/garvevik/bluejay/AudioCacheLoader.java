/*
 * Each load runs on the IntentService's single worker thread, one intent at a time.
 * AudioCacheUpdater also calls the static load directly. A loaded map always gets the service's
 * default capacity, because the file does not store one.
 */
package com.garvevik.bluejay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that name
 * with AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and the MERGE_AND_DELETE flag it was given, which tells the service what to do with the map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garvevik.bluejay.extra.FILENAME");
        // Starts as LOADED and is replaced only by one of the handled failures. The same broadcast
        // code below runs for every handled outcome.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(fileName, load(this, fileName));
        } catch (FileNotFoundException e) {
            // A missing file is not logged as an error. No map is registered, and the receiver
            // learns this from FILE_NOT_FOUND.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this app does not know
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example
        // "com.garvevik.bluejay.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.garvevik.bluejay.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.bluejay.extra.FILENAME", fileName);
        // The flag is passed through unchanged. It defaults to false when the starter gave none.
        broadcast.putExtra("com.garvevik.bluejay.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garvevik.bluejay.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a cache file the saver wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // try-with-resources closes the stream whether or not read throws.
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
    }
}
