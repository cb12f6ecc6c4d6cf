/*
 * Reads a track's metadata from an app asset. readInfo takes the AssetFileDescriptor it was
 * executed with and points a MediaMetadataRetriever at that stretch of the package. It leaves the
 * parsing to UriMetadataTask.readMetadata and returns that result to TrackInfoTask.
 */
package com.garvevik.bluejay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's own metadata, executed with the AssetFileDescriptor the screen opened.
 */
public class AssetMetadataTask extends TrackInfoTask {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a stretch of the app's package file, so its offset and length are given.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return UriMetadataTask.readMetadata(retriever);
        } finally {
            // Both are let go in finally, even when reading throws. The task owns the descriptor
            // it was given and closes it here.
            retriever.release();
            fd.close();
        }
    }
}
