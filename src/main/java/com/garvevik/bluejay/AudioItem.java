/*
 * A track described by title, uri, description, optional tag fields and a Type. The Type decides
 * where AudioService reads the track from and whether it can be downloaded. There are two kinds of
 * equality: areSame compares uri and type only, to tell whether a track is the one playing, while
 * equals and hashCode compare every field. The parcel code writes and reads the fields in one
 * fixed order.
 */
package com.garvevik.bluejay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track types array.
     */
    public enum Type {
        ASSET("asset"),     // a file in the app's assets, under the playlist folder when one is set
        URL("url"),         // an audio file on the web, which can be downloaded
        STREAM("stream"),   // a live stream, never downloaded
        PLAYLIST("playlist");  // an M3U file on the web, replaced by its entries when expanded

        /**
         * The text used for this type in the track types array.
         */
        public final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type for a track types array entry, ignoring case; an unknown entry is an asset.
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            // A null key also gives ASSET, since equalsIgnoreCase(null) is false.
            return ASSET;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String year;
    public String artist;
    public String album;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // Title, uri and description are empty strings, not nulls. Year, artist and album stay
        // null.
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isUrl() {
        return type == Type.URL;
    }

    public boolean isDownloadable() {
        // Only URL items. STREAM and PLAYLIST items are on the web too, but are not downloaded.
        return type == Type.URL;
    }

    /**
     * The last path segment of a uri, without its query. Example: "http://host/a/song.mp3?x=1"
     * gives "song.mp3". Never null.
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * True when both are null, or both point at the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Past the check above, a == b is true only when both are null.
            return a == b;
        }
        // Titles and tag fields are ignored, so a reloaded copy of the playing track still matches
        // it when its title has changed.
        return ObjectUtils.equal(a.uri, b.uri) && a.type == b.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, nulls included, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{title, uri, description, year, artist, album, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(year);
        out.writeString(artist);
        out.writeString(album);
        // The enum's name is written, not its key, and createFromParcel reads it back with
        // valueOf.
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them: title, uri, description,
            // then year, artist, album and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.year = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
