package net.callanor.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote file, a live stream, or a
 * podcast episode (which also carries date, duration, artist and album). Immutable; parcelable so it
 * can travel in intents and saved state. Copies from a parcel are compared by value.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the *_track_types resource arrays.
     * PLAYLIST (a remote .m3u) and PODCAST (an RSS feed) are expanded into their tracks.
     */
    public enum TrackType {
        /**
         * Parcels store the constant's name, so renaming a constant breaks reading parcels and the
         * resource arrays.
         */
        ASSET, FILE, URL, STREAM, PLAYLIST, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type name from the resource arrays, case-insensitively. An unknown or missing
         * name gives URL for an http(s) file and FILE otherwise.
         */
        static TrackType parse(String typeName, String file) {
            if (typeName != null) {
                // Locale.US keeps this stable: in a Turkish locale "playlist" would become
                // "PLAYLİST" and match nothing.
                String name = typeName.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return isHttpUrl(file) ? URL : FILE;
        }
    }

    /**
     * No url, so isSameItem never matches it, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, null, null, null, null, null, null, 0);

    public final String title;
    /** Asset name (relative to the playlist folder), file path, or http(s) url. */
    public final String url;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    /** Raw date text, e.g. an RSS pubDate; read with DateParser.parse. */
    public final String date;
    /** 0 when unknown. */
    public final int durationSeconds;
    public final TrackType type;

    AudioItem(TrackType type, String url, String title, String description, String artist, String album,
              String year, String date, int durationSeconds) {
        // A null type is inferred from the url the same way as an unknown name.
        this.type = type != null ? type : TrackType.parse(null, url);
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.date = date;
        this.durationSeconds = durationSeconds;
    }

    /**
     * The shared "no item" value. It has no url, so it is the same item as nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe value comparison; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameItem(b);
    }

    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for an http(s) url. */
    public boolean isRemote() {
        return isHttpUrl(url);
    }

    /** A remote file that can be saved to the cache; live streams never end, so they can't. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** A file bundled in the APK assets, opened as folder + '/' + url. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file on the device. */
    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /** A live stream. */
    public boolean isStream() {
        return type.isLiveStream();
    }

    /**
     * Compares by value, so a copy read back from a parcel is the same item. Items without a url
     * (such as empty()) are the same as nothing.
     */
    public boolean isSameItem(AudioItem other) {
        // Without a url there is nothing to compare, so empty() is not the same item even as
        // itself.
        if (other == null || url == null || other.url == null) {
            return false;
        }
        // Every field counts: the same url with a changed title is a different item.
        return type == other.type
                && url.equals(other.url)
                && equal(title, other.title)
                && equal(description, other.description)
                && equal(artist, other.artist)
                && equal(album, other.album)
                && equal(year, other.year)
                && equal(date, other.date)
                && durationSeconds == other.durationSeconds;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel field for field.
        dest.writeString(type.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            // valueOf throws for a name that is not a constant of this enum.
            TrackType type = TrackType.valueOf(in.readString());
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String date = in.readString();
            int durationSeconds = in.readInt();
            return new AudioItem(type, url, title, description, artist, album, year, date, durationSeconds);
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
