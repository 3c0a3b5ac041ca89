package com.dorvavex.danladikm;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file name or an address, with what is known of it. */
public class AudioItem implements Parcelable {

    /** A track's type, as the track types array names it. */
    public enum Type {
        AUDIO, LIVE_STREAM, M3U;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** An item with no address, for "no track". */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /** Trims the address and drops a trailing slash, so that two spellings of it compare equal. */
    public static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String s = uri.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** A name without a scheme is a file in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /** Only an address on the web means something to the people a track is shared with. */
    public boolean hasPublicUri() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectHelper.equal(uri, other.uri) && ObjectHelper.equal(title, other.title)
                && ObjectHelper.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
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
