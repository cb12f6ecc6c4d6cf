package com.garvevik.bluejay;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current track and the modes that decide how playback moves through it.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * MANUAL is a user's prev or next; AUTOMATIC is the player moving on when a track ends.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public enum Kind {MANUAL}

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String folder;
    public Kind kind = Kind.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    public String className;
    public int resumePosition;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist read by the store.
     */
    public Playlist(PlaylistStore store, Context context) {
        // TODO(section C): copy the store's loaded data
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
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
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The audio cache key of a track: its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the previous track and returns its index. Before the first track, ALL_TRACKS wraps
     * to the last one; otherwise nothing moves and -1 is returned.
     */
    public int previous() {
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
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index = currentIndex + 1;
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
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * True when the screen's track types name a playlist file, which has to be expanded.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio75009_track_types)) {
            if (AudioItem.Type.fromKey(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void ensureDefaults() {
        // TODO(section C)
    }

    /**
     * Builds a playlist from the parallel track arrays.
     */
    public static class Builder {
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
        public final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Entry i of each array describes track i; a missing title, description or type is
         * empty, and an empty type is an asset.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.Type.fromKey(entry(types, i))));
            }
            return this;
        }

        static String entry(String[] array, int i) {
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
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files folder.
     */
    public static class PlaylistStore {
        public enum StoreState {NEW, RUNNING, DONE, FAILED, CANCELLED}

        public volatile StoreState state = StoreState.NEW;
        public long timestampMillis;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            // TODO(section C)
        }

        public void load(Context context, String filename) throws IOException {
            // TODO(section C)
        }

        public void save(Context context, String filename) throws IOException {
            // TODO(section C)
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
        public enum ExpandState {NEW, RUNNING, DONE, FAILED, CANCELLED}

        public volatile ExpandState state = ExpandState.NEW;
        public String title;
        public String description;
        public String author;
        public String artwork;

        public PlaylistExpander(String id, String name) {
            // TODO(section C)
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // TODO(section C)
            return null;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
