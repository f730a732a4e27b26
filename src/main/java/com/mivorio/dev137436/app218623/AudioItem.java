/*
 * A parcelable, JSON-convertible track with mutable public fields. Identity is url plus type,
 * compared through isSameItem and areSame, which the service uses to decide whether a play request
 * targets the loaded track.
 */
package com.mivorio.dev137436.app218623;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. url is the asset name, file URL or stream URL, and the cache key.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the RadioNNNNN_track_types arrays. */
    public enum TrackType {
        /** A live SHOUTcast stream. */
        SHOUTCAST_STREAM,
        /** A file in the APK assets under the playlist folder. */
        ASSET_FILE,
        /** A remote audio file. */
        REMOTE_FILE,
        /** A remote M3U or PLS playlist, expanded by the playlist manager into its entries. */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            // Only SHOUTCAST_STREAM counts as live. AudioService then reports a duration of 0 and
            // builds its player wrapper with false.
            return this == SHOUTCAST_STREAM;
        }
    }

    /**
     * Only url, title, description and type are set by the constructor; artist, album and year
     * stay null unless assigned later.
     */
    public String title, artist, album, year, description, url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET_FILE);
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    /** True when the url is worth appending to the share text. */
    public boolean hasShareableUrl() {
        return !isAsset();
    }

    public boolean isSameItem(AudioItem other) {
        // Both url and type must match, and a null url never matches. For example, the same url as
        // REMOTE_FILE and as SHOUTCAST_STREAM counts as two different items.
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same through a == b; a single null against an item is never the same.
        return a == b || (a != null && a.isSameItem(b));
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value stores no key, so unset fields are left out of the
        // JSON.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // Missing optional keys come back as null through optString. A missing type throws
        // JSONException, and an unknown type name throws IllegalArgumentException.
        AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Array positions are fixed, with type at index 6; createFromParcel reads the same
        // positions.
        out.writeStringArray(new String[] {url, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
