/*
 * Opens a web audio file with MediaMetadataRetriever and maps its title and bitrate into a
 * ShoutcastInfo. The work runs on TrackInfoTask's background thread, which turns any failure into
 * ShoutcastInfo.empty().
 */
package com.garvevik.bluejay;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of an audio file on the web, executed with its uri.
 */
public class UriMetadataTask extends TrackInfoTask {

    public UriMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a web address rather than a file path.
            retriever.setDataSource(source.toString(), new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            // The retriever is released in every case, including when setDataSource throws because
            // the address cannot be read.
            retriever.release();
        }
    }

    /**
     * The file's title becomes the stream title, and its bitrate (bit/s) the bitrate in kbit/s:
     * "128000" gives 128. With neither, ShoutcastInfo.empty().
     */
    static ShoutcastInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // With only one value present, the other keeps its default: a title alone leaves bitrate
        // 0, and a bitrate alone leaves the title "".
        if (title == null && bitrate == null) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        if (title != null) {
            info.streamTitle = title;
        }
        if (bitrate != null) {
            // Integer division truncates, so 127999 gives 127. A value that is not an integer
            // throws NumberFormatException, which TrackInfoTask turns into the empty result.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
