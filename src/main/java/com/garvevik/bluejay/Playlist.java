/*
 * Models a playlist in memory and moves a current-track index through it under the repeat modes.
 * Builder makes playlists from parallel arrays of file, title, description and type.
 * PlaylistExpander does the same but first replaces each playlist-type entry with the tracks of
 * its fetched M3U file, and returns a Builder. PlaylistStore writes a playlist to a private JSON
 * file and reads it back, and the public constructor then copies the store's loaded playlist. The
 * store and the expander each keep a volatile state field that another thread can set to
 * CANCELLED, and their long loops check it.
 */
package com.garvevik.bluejay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current track and the modes that decide how playback moves through it.
 */
public class Playlist {

    /**
     * OFF stops at either end of the list. ONE_TRACK repeats only on an automatic advance.
     * ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Only stored and saved here: previous and next move in list order whatever this value is.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * MANUAL is a user's prev or next; AUTOMATIC is the player moving on when a track ends.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public enum Kind {MANUAL}

    /**
     * The identity isSameAs compares. The other text fields are carried along and saved.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String folder;
    public Kind kind = Kind.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and loaded by the store, but Builder.build does not set it, so a built playlist starts
     * with null.
     */
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Source source;
    /**
     * May be replaced as a whole. size() treats a null list as empty, so every index check is then
     * false.
     */
    public List<AudioItem> items = new ArrayList<>();
    public String className;
    /**
     * Saved and loaded by the store. The Builder does not set it, so a built playlist starts at 0.
     */
    public int resumePosition;

    /**
     * -1 means there is no current track. setCurrentIndex, previous and next keep it at -1 or a
     * valid index; load takes the saved number as it is.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so outside code gets playlists from the Builder or from the store-copy
     * constructor.
     */
    Playlist() {
    }

    /**
     * A playlist read by the store.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Copies every field of the store's loaded playlist, currentIndex included, so the copy
        // resumes on the same track. The list is new, but the AudioItem objects in it are shared
        // with the store's playlist.
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        artwork = loaded.artwork;
        folder = loaded.folder;
        kind = loaded.kind;
        shuffleMode = loaded.shuffleMode;
        sortOrder = loaded.sortOrder;
        repeatMode = loaded.repeatMode;
        source = loaded.source;
        items = new ArrayList<>(loaded.items);
        className = loaded.className;
        resumePosition = loaded.resumePosition;
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Gives null for an index out of range instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null when there is no current track.
        return getItem(currentIndex);
    }

    /**
     * The audio cache key of a track: its uri.
     */
    public String getItemKey(int index) {
        // Null when no track is at that index.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the previous track and returns its index. Before the first track, ALL_TRACKS wraps
     * to the last one; otherwise nothing moves and -1 is returned.
     */
    public int previous() {
        // Example: with 3 tracks and current 0, index becomes -1. ALL_TRACKS wraps it to 2; any
        // other mode returns -1 and the current track stays 0. Starting from -1 (no track), index
        // is -2, and it likewise wraps to the last track or fails.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            index = size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the next track and returns its index. On an automatic advance ONE_TRACK stays on
     * the current track. After the last track, ALL_TRACKS wraps to the first one; otherwise the
     * list has ended, nothing moves and -1 is returned.
     */
    public int next(AdvanceMode mode) {
        // This applies only when there is a current track. With none, ONE_TRACK falls through and
        // starts at index 0. A MANUAL advance under ONE_TRACK moves on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index = currentIndex + 1;
        // Example: with 3 tracks and current 2, index 3 is past the end. ALL_TRACKS wraps to 0,
        // while OFF and ONE_TRACK return -1. An empty list returns -1 under every mode.
        if (index >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * True for the same list: the same id, even when reloaded or expanded since.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * True when the screen's track types name a playlist file, which has to be expanded.
     */
    public static boolean isExpandable(Context context) {
        // Reads the type keys from the Audio75009_track_types array in the context's resources;
        // the first key that maps to PLAYLIST is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio75009_track_types)) {
            if (AudioItem.Type.fromKey(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared mode by mode. Every playlist already gets its modes
     * when it is made (the field defaults above, the Builder, the store), so none is ever missing
     * and there is nothing to set here.
     */
    public static void ensureDefaults() {
    }

    /**
     * Builds a playlist from the parallel track arrays.
     */
    public static class Builder {
        /**
         * RESOURCES is the only source. The store saves it and reads it back by name.
         */
        public enum Source {RESOURCES}

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String folder;
        public Kind kind = Kind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Source source;
        /**
         * The field is final, but the list itself changes: setTracks clears and refills it, and
         * the expander adds to it directly.
         */
        public final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not kept; the expander passes null here.
         */
        public Builder(Context context) {
        }

        /**
         * Entry i of each array describes track i; a missing title, description or type is
         * empty, and an empty type is an asset.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so calling setTracks again replaces the tracks rather than appending
            // to them.
            items.clear();
            // files sets the count. Extra entries in the other arrays are ignored, and missing
            // ones fall back through entry. Example: with 3 files and 2 titles, the third track's
            // title is "".
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.Type.fromKey(entry(types, i))));
            }
            return this;
        }

        static String entry(String[] array, int i) {
            // A null array or an index past its end gives "". A null element inside the array is
            // returned as null.
            return array != null && i < array.length ? array[i] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.source = source;
            // The items go into a new list, so later changes to the builder do not reach a built
            // playlist. sortOrder, resumePosition and currentIndex keep their defaults of null, 0
            // and -1.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files folder. The file
     * holds the playlist's fields, its items and the time it was saved, for example
     * {"timestamp":1765850000000,"id":"Audio75009/playlist_0",...,"items":[{"title":"Bell",
     * "uri":"bell.wav","type":"ASSET",...}]}. A field that is null is left out.
     */
    public static class PlaylistStore {
        /**
         * NEW until a load or save starts, RUNNING while it runs, then DONE or FAILED. This class
         * only reads CANCELLED; it never sets it.
         */
        public enum StoreState {NEW, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile, so a CANCELLED set from another thread is seen by the checks in load.
         */
        public volatile StoreState state = StoreState.NEW;
        /**
         * The time of the last save, or the saved time read back by load.
         */
        public long timestampMillis;
        /**
         * Filled by the one-argument constructor or by a successful load. A failed or cancelled
         * load leaves the previous value in place.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a failed read
         * IOException; content that is not a playlist ends in state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before it starts does nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            // RUNNING replaces any earlier state, including DONE or FAILED from a previous call.
            state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory and the stream is closed before parsing starts.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancel that came while the file was read leaves the store CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // The bytes are decoded as UTF-8, matching the encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.title = string(json, "title");
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.artwork = string(json, "artwork");
                loaded.folder = string(json, "folder");
                // Each enum field goes through valueOf on its saved name. An unknown name throws
                // IllegalArgumentException, which is caught below.
                loaded.kind = json.isNull("kind") ? null : Kind.valueOf(json.getString("kind"));
                loaded.shuffleMode = json.isNull("shuffleMode") ? null
                        : ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.sortOrder = string(json, "sortOrder");
                loaded.repeatMode = json.isNull("repeatMode") ? null
                        : RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.source = json.isNull("source") ? null
                        : Builder.Source.valueOf(json.getString("source"));
                loaded.className = string(json, "className");
                // resumePosition, items, currentIndex and timestamp are required: a missing one
                // throws JSONException and the load fails. The string fields, by contrast, may be
                // absent.
                loaded.resumePosition = json.getInt("resumePosition");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(entry, "title"), string(entry, "uri"),
                            string(entry, "description"), entry.isNull("type") ? null
                            : AudioItem.Type.valueOf(entry.getString("type")));
                    // year, artist and album are not constructor arguments, so they are set after
                    // the item is made.
                    item.year = string(entry, "year");
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    loaded.items.add(item);
                }
                // Set last: the index is only valid once the items are in.
                loaded.currentIndex = json.getInt("currentIndex");
                // timestampMillis and playlist change only once the whole file has parsed, so a
                // failed load leaves both as they were.
                timestampMillis = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Not JSON, a field missing, or a mode or type name no enum has.
                state = StoreState.FAILED;
                return;
            }
            state = StoreState.DONE;
        }

        /**
         * Writes the playlist, stamped with the time now, over the file.
         */
        public void save(Context context, String filename) throws IOException {
            // Has no cancel check. It needs a playlist, supplied by the constructor or by an
            // earlier load.
            state = StoreState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestampMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                // Enums are stored by name() and read back with valueOf in load.
                json.put("kind", name(playlist.kind));
                json.put("shuffleMode", name(playlist.shuffleMode));
                json.put("sortOrder", playlist.sortOrder);
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("source", name(playlist.source));
                json.put("className", playlist.className);
                json.put("resumePosition", playlist.resumePosition);
                // currentIndex is written as it is, -1 included, so a reload resumes on the same
                // track or on none.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("uri", item.uri);
                    entry.put("description", item.description);
                    entry.put("year", item.year);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("type", name(item.type));
                    array.put(entry);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The text is fully built before the file is opened, so a JSON failure leaves the old
            // file untouched. MODE_PRIVATE replaces any existing content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = StoreState.DONE;
        }

        // A null value is stored as a missing key, and a missing key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String name(Enum<?> value) {
            return value == null ? null : value.name();
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }

    /**
     * Turns the track arrays into a playlist, fetching each playlist entry's M3U file and putting
     * its entries in its place.
     */
    public static class PlaylistExpander {
        /**
         * The same life cycle as the store: NEW, RUNNING while expanding, then DONE, FAILED or
         * CANCELLED.
         */
        public enum ExpandState {NEW, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile, so a cancel() from another thread is seen by the loops in expand and fetch.
         */
        public volatile ExpandState state = ExpandState.NEW;
        /**
         * These four fields are copied onto the builder when expand starts, so they must be set
         * before the call.
         */
        public String title;
        public String description;
        public String author;
        public String artwork;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Entry i of each array describes entry i, as in Builder.setTracks. A playlist entry is
         * fetched and replaced by one url track per entry of its M3U file. Always gives a
         * builder, since the manager builds the result at once: after a failed fetch that builder
         * builds no playlist (null), which the manager reports as ERROR_EXPANDING. A cancel stops
         * at the next entry or line.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a NEW expander moves to RUNNING. A cancelled one stays CANCELLED, its loop
            // never runs, and it returns a builder that has metadata but no items.
            if (state == ExpandState.NEW) {
                state = ExpandState.RUNNING;
            }
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.title = title;
            builder.description = description;
            builder.author = author;
            builder.artwork = artwork;
            // The cancel is checked before each entry, and entries added so far stay in the
            // builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The type of each entry is decided from types, as in setTracks. Only PLAYLIST
                // entries are fetched.
                AudioItem.Type type = AudioItem.Type.fromKey(Builder.entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    builder.items.add(new AudioItem(Builder.entry(titles, i), files[i],
                            Builder.entry(descriptions, i), type));
                    continue;
                }
                try {
                    // All of an M3U file's tracks go in at this position, so the order of the
                    // arrays is kept. Example: a.wav, then a list with two lines, then b.wav gives
                    // four tracks, in that order.
                    builder.items.addAll(fetch(files[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                    // One failed fetch fails the whole expansion and drops the tracks gathered so
                    // far.
                    state = ExpandState.FAILED;
                    // An anonymous Builder whose build returns null; the caller tells a failure by
                    // that null.
                    return new Builder(null) {
                        @Override
                        public Playlist build() {
                            return null;
                        }
                    };
                }
            }
            // A cancel during the loop keeps the state CANCELLED rather than DONE, and the partial
            // builder is still returned.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return builder;
        }

        /**
         * Reads an M3U file from the web. Lines starting with # are comments, except that
         * "#EXTINF:seconds,title" gives the title of the entry on the next line; every other
         * non-blank line is an entry, resolved against the file's own address. Example:
         * "#EXTINF:-1,Morning show" then "show.mp3" gives the url track "Morning show" at
         * http://host/shows/show.mp3 for a file at http://host/shows/list.m3u.
         */
        private List<AudioItem> fetch(String uri) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // No status check is made here. For an error status getInputStream throws IOException,
            // which expand turns into FAILED.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                // The title carries from an #EXTINF line to the next entry and is then reset, so
                // an entry without its own #EXTINF gets an empty title.
                String trackTitle = "";
                String line;
                // A cancel stops reading in the middle of the file, and the tracks read so far are
                // returned.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Everything after the first comma is the title, so "#EXTINF:120,A, B"
                        // gives "A, B". An #EXTINF line with no comma gives an empty title.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // new URL(base, line) keeps an absolute line as it is and resolves a
                        // relative one. A malformed line throws MalformedURLException, which is an
                        // IOException and so fails the expansion.
                        tracks.add(new AudioItem(trackTitle, new URL(connection.getURL(), line).toString(),
                                "", AudioItem.Type.URL));
                        trackTitle = "";
                    }
                }
            } finally {
                // In finally, so the connection is released even when reading throws.
                connection.disconnect();
            }
            return tracks;
        }

        public void cancel() {
            // Only sets the flag. expand and fetch notice it at their next entry or line.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
