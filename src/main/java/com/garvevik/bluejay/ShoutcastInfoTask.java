/*
 * Derives a server's status-page address from a stream address, keeping the protocol, host and
 * port and replacing the path. It reads at most about 8 KB of the answer and parses the
 * comma-separated status line into a ShoutcastInfo. The work runs on TrackInfoTask's background
 * thread. Any exception thrown here becomes ShoutcastInfo.empty() there.
 */
package com.garvevik.bluejay;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a SHOUTcast server's status page, /7.html, for the stream executed with (its uri).
 * Example: the stream "http://radio.example:8000/live" has its status at
 * "http://radio.example:8000/7.html", whose body is
 * "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".
 */
public class ShoutcastInfoTask extends TrackInfoTask {

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        URL streamUrl = new URL(source.toString());
        // getPort gives -1 when the address names no port, and this URL constructor then uses the
        // protocol's default port.
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        URLConnection connection = statusUrl.openConnection();
        // SHOUTcast servers answer /7.html only to browsers; anyone else gets the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder html = new StringBuilder();
        InputStream in = connection.getInputStream();
        try {
            // Decodes as UTF-8 whatever charset the server declares, so the title's characters are
            // read correctly only if the server sends UTF-8.
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // The page is one short line; the cap ends the read should the stream come instead.
            while (html.length() < 8192 && (count = reader.read(buffer)) != -1) {
                html.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return parse(html.toString());
    }

    /**
     * The status line, once the HTML tags are gone, is: current listeners, status, peak listeners,
     * max listeners, unique listeners, bitrate, song title. The title is the rest of the line, so
     * it may hold commas itself. A shorter line or a non-number gives ShoutcastInfo.empty().
     */
    static ShoutcastInfo parse(String html) {
        // Removes every tag, trims the result and splits it at most six times. In the class
        // example this gives 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate and the
        // title "Artist - Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An answer that is not a status page, such as stream bytes or an error page, usually has
        // fewer than six commas and ends here.
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        // The title is kept untrimmed, so spaces after the sixth comma stay part of it.
        info.streamTitle = fields[6];
        return info;
    }
}
