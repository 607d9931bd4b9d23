/*
 * A Parcelable track whose type decides how it is played and what can be offered for it, such as
 * download or share. isSameAs compares only type and URI, so two items with different titles still
 * count as one track. The parcel holds the fields in a fixed order, with the type written last as
 * its enum name.
 */
package com.pelsazo.Dubstep.Radio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The track type from the screen's track_types array tells an asset
 * (a file under assets/&lt;folder&gt;/), a remote file that can be downloaded, and a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream");

        /** The name used in the track_types arrays and the saved JSON. */
        public final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // " Stream " becomes STREAM. A name that is not a constant throws
            // IllegalArgumentException, and null throws NullPointerException. Locale.US keeps the
            // uppercasing the same under every device locale.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /**
     * An item whose type is never set counts as an asset.
     */
    public TrackType type = TrackType.ASSET;

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files can be downloaded to the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Remote files and streams have a URL worth showing and sharing; assets do not. */
    public boolean hasShareableUrl() {
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Two null URIs count as equal, and the types must match as well.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** A placeholder item that matches no track of a playlist. */
    public static AudioItem empty() {
        final AudioItem item = new AudioItem();
        item.title = "";
        item.description = "";
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // Read back in this same order by CREATOR, so the two must change together.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
