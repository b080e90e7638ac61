package com.mivorio.dev546104.app954432;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its file name under the playlist's folder; a file's
 * is its path; a URL's or a live stream's is its address.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as a screen's track types array names it. */
    public enum Type {
        ASSET, FILE, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.ASSET;

    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    /** The one item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The same track: the same address of the same kind. */
    public boolean matches(AudioItem other) {
        return (other != null) && (type == other.type) && java.util.Objects.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The track plays from an address: a URL or a live stream. */
    public boolean isRemote() {
        return (type == Type.URL) || type.isLive();
    }

    /** The track is a file at a URL, which the audio cache can keep. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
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
