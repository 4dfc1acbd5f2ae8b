package com.zalnodor.ustadyusufmansur;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a local or remote file, a live stream, or (before the
 * playlist is expanded) a remote playlist or a podcast feed that stands for the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * What the item's uri points at. The names, in any case, are the values of the app's track
     * type arrays.
     */
    public enum Type {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A file on a server, which may be downloaded to the cache. */
        REMOTE,
        /** A live stream: played while it is received, never downloaded. */
        LIVE_STREAM,
        /** A remote .pls or .m3u playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST,
        /** A podcast's RSS feed, replaced by its episodes when the playlist is expanded. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for the types that only stand for other tracks until they are fetched. */
        public boolean needsExpanding() {
            return this == PLAYLIST || this == PODCAST;
        }

        /** Parses a type array value; an unknown or empty value is a remote file. */
        public static Type parse(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", Type.LOCAL);

    public String title;
    public String description;
    public String uri;
    public String author;
    public String artist;
    public String album;
    public String year;
    /** The feed's raw date text (RFC 822 in RSS). */
    public String publishDate;
    /** In seconds; 0 or less when unknown. */
    public int durationSeconds;
    public Type type;

    public AudioItem(String uri, String title, Type type) {
        this.uri = uri;
        this.title = title;
        this.type = (type != null) ? type : Type.REMOTE;
    }

    /** The "no item" sentinel: it is not the same item as any item, itself included. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isStreamOnly() {
        return type == Type.LIVE_STREAM;
    }

    /** True when the uri is a web address that can be given to others. */
    public boolean hasPublicUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri and title; false for null and for the {@link #none()} sentinel. */
    public boolean isSameItem(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    // Parcelable ***************************************************************
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        author = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        publishDate = in.readString();
        durationSeconds = in.readInt();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(author);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(publishDate);
        dest.writeInt(durationSeconds);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
