/*
 * Downloads one file for each queued request on the IntentService worker thread and reports every
 * step as a local broadcast. onStartCommand runs on the main thread as each intent arrives and
 * records cancels in cancelTimes, a concurrent map. The worker reads that map through isCancelled
 * before it connects and again after every chunk it writes. onHandleIntent connects, checks the
 * status and the content type, and streams into the target file. On any outcome other than success
 * it deletes the file, and it always sends exactly one final broadcast. result builds each
 * broadcast from the request's extras.
 */
package com.garvevik.bluejay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing an
 * answer whose MIME type is among UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. A download
 * that does not end as DOWNLOADED leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * An intent with this action only records a cancel time for its FROM_URI; it never starts a
     * download.
     */
    static final String ACTION_CANCEL = "com.garvevik.bluejay.FileDownloader.action.CANCEL";

    /**
     * When each url's download was last cancelled. A request for the url made at or before that
     * time is dropped, whether it is still queued or already running; a later request goes ahead.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker handles requests in turn, so a cancel queued behind the download it means
        // would come too late: it is noted here, on arrival. It still goes through the queue,
        // where it does nothing, so the service stops itself as usual.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.garvevik.bluejay.extra.FROM_URI");
            if (uri != null) {
                // The cancel's own TIMESTAMP is used when present, otherwise the arrival time. A
                // later cancel for the same url replaces the earlier time. Example: a cancel
                // stamped 150 drops a request stamped 100, but a request stamped 200 still runs.
                cancelTimes.put(uri, intent.getLongExtra("com.garvevik.bluejay.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also reach the worker and end here, as does a null request.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra("com.garvevik.bluejay.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.garvevik.bluejay.extra.TO_PATH"));
        // This check comes before any connection, so a request cancelled while still queued costs
        // no network work and gets only CANCELLED, never DOWNLOADING.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        broadcast(request, "DOWNLOADING");

        HttpURLConnection connection = null;
        String error = null;
        // Set when a cancel is seen in the middle of the copy. It is kept apart from error so that
        // the final broadcast can tell the two outcomes apart.
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.garvevik.bluejay.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. A failure to connect surfaces as an
            // IOException and becomes the error text.
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html"
            String mimeType = connection.getContentType();
            // A missing content type becomes the empty string. Lowercasing with Locale.US keeps
            // the result independent of the device locale, so refused entries match only when they
            // are written in lowercase.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(
                    "com.garvevik.bluejay.extra.UNACCEPTABLE_MIME_TYPES");
            // The status is checked before the type, so a refused type sent with a 404 reports the
            // HTTP code.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + fromUri;
            } else if (refused != null && refused.contains(mimeType)) {
                error = "Refused " + mimeType + " from " + fromUri;
            } else {
                // getContentLength gives -1 when the server sends no length. total then stays at
                // or below zero, and the code sends one PROGRESS per read.
                long total = connection.getContentLength();
                long progress = 0;
                // -1 matches no real percent, so the first read always sends a PROGRESS broadcast.
                long percent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // Each chunk is written before the cancel check, so a cancelled download can
                    // leave a partial file, which is deleted further down.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progress += count;
                        if (isCancelled(request)) {
                            cancelled = true;
                            break;
                        }
                        // One PROGRESS a percent; with no length given, one a read.
                        if (total <= 0 || progress * 100 / total != percent) {
                            percent = total <= 0 ? -1 : progress * 100 / total;
                            Intent intent = result(request, "PROGRESS");
                            intent.putExtra("com.garvevik.bluejay.extra.PROGRESS_BYTES", progress);
                            intent.putExtra("com.garvevik.bluejay.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from the copy, becomes the error text. The
            // try-with-resources has already closed both streams by the time it lands here.
            error = e.toString();
        } finally {
            if (connection != null) {
                // Runs on every path: success, refusal, cancel or error.
                connection.disconnect();
            }
        }

        if (cancelled || error != null) {
            // The streams are closed by this point, so the file removed here is no longer open for
            // writing.
            file.delete();
        }
        if (cancelled) {
            broadcast(request, "CANCELLED");
        } else if (error != null) {
            Intent intent = result(request, "ERROR");
            intent.putExtra("com.garvevik.bluejay.extra.ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = result(request, "DOWNLOADED");
            // On top of the three extras copied by result, DOWNLOADED carries every extra of the
            // request, such as ACCEPT_HEADER and TIMESTAMP.
            intent.putExtras(request);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private boolean isCancelled(Intent request) {
        // A request without a TIMESTAMP counts as time 0, so any recorded cancel for its url drops
        // it.
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.garvevik.bluejay.extra.FROM_URI"));
        // The test is "at or before", so a request and a cancel carrying the same stamp count as
        // cancelled.
        return cancelTime != null
                && request.getLongExtra("com.garvevik.bluejay.extra.TIMESTAMP", 0) <= cancelTime;
    }

    /**
     * A broadcast about the request: FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME copied from it.
     */
    private Intent result(Intent request, String what) {
        // The action is the fixed prefix plus the outcome name, for example
        // "...broadcast.PROGRESS"; receivers filter on these.
        Intent intent = new Intent("com.garvevik.bluejay.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A name the request lacks is copied as a null extra.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra("com.garvevik.bluejay.extra." + name,
                    request.getStringExtra("com.garvevik.bluejay.extra." + name));
        }
        return intent;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }
}
