/*
 * Runs on the IntentService worker thread and handles one request at a time. It reads the item,
 * its asset folder and the RingtoneManager type from the intent, and setSound then copies the
 * bytes and registers them. From Android 10 on, the MediaStore row is inserted first and the copy
 * is written through it. On older versions the file is written first and the row is inserted
 * afterwards, pointing at its path. Every outcome ends in exactly one local broadcast.
 */
package com.garvevik.bluejay;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The sound is copied to
 * the matching public folder (Ringtones, Notifications or Alarms), added to the MediaStore with the
 * matching flag and made the default of that kind. The screen hears back through RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.garvevik.bluejay.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.garvevik.bluejay.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.garvevik.bluejay.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.garvevik.bluejay.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.garvevik.bluejay.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type becomes -1, which getDirectoryName maps to null, so setSound refuses it
        // and ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Stays false both when setSound returns false and when it throws, so both cases broadcast
        // ERROR.
        boolean succeeded = false;
        try {
            succeeded = setSound(item, folder, type);
        } catch (Exception e) {
            // A missing asset, a failed download or a refused write all end in ERROR.
            e.printStackTrace();
        }
        Intent result = new Intent(succeeded ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // An intent that carries categories only matches a filter that lists all of them, so
        // receivers must register with CATEGORY_DEFAULT to hear either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The public folder a sound of this RingtoneManager type belongs in; null for any other type.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The directory name also validates the type: a null item or an unknown type returns false
        // before any stream is opened or any row is inserted.
        String directoryName = getDirectoryName(type);
        if (item == null || directoryName == null) {
            return false;
        }
        String fileName = AudioItem.getFileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the extension alone; an unknown extension gives null, and
        // the row is then inserted without that column.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For a valid type exactly one of the three flags is true. For example, TYPE_ALARM sets
        // only IS_ALARM.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The public folders are on external storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Stays null through the copy on versions before Android 10. The check after the copy
        // relies on that to know the row is still to be inserted.
        Uri soundUri = null;

        InputStream in;
        if (item.isUrl()) {
            in = new URL(item.uri).openStream();
        } else {
            // Asset paths are relative to the playlist folder when one is set, as in the screen.
            String path = item.uri;
            // An empty folder is treated the same as no folder, so the asset path is used as
            // given.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        }
        try {
            // Example: the asset "bell.wav" set as notification sound becomes
            // <external storage>/Notifications/bell.wav.
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the MediaStore itself makes the file in the public folder
                // its relative path names, and the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // The trailing slash makes the relative path a folder, for example "Ringtones/"
                // for a ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
                soundUri = resolver.insert(contentUri, values);
                // When the insert fails nothing has been written yet. The input stream is still
                // closed by the outer finally.
                if (soundUri == null) {
                    return false;
                }
                out = resolver.openOutputStream(soundUri);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // FileOutputStream below throws, and onHandleIntent reports ERROR.
                directory.mkdirs();
                File file = new File(directory, fileName);
                // DATA gives the MediaStore the absolute path of the copied file, because on these
                // versions the row is inserted only after the write.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the input, and each in its own finally, so a failed
                // read or write still releases both streams.
                out.close();
            }
        } finally {
            in.close();
        }
        if (soundUri == null) {
            // Before Android 10 the copied file is added by its path.
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null) {
                return false;
            }
        }
        // This is reached only with a non-null row uri, so the default for the chosen type always
        // points at the newly registered sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
