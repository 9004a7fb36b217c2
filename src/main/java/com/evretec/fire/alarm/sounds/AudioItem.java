/*
 * Describes one playable sound and carries it between components as a Parcelable. There are two
 * kinds of sameness. equals compares every field, while isSameTrack compares only the trimmed
 * URIs. So an item with looked-up metadata still matches the bare item it came from.
 */
package com.evretec.fire.alarm.sounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Arrays;

/**
 * One track of a playlist: where its sound is (uri and trackType), what to show for it (title and
 * description) and the metadata a lookup may fill in (artist, album, year). It travels in intents
 * and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /** The item that names no sound; shared, so its fields must not be changed. */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.FILE);

    /**
     * May be null, as in none(); normalizeUri and isSameTrack accept that.
     */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String type = in.readString();
        // A null type is written as a null string and read back as null, so an item without a type
        // survives the round trip.
        trackType = type == null ? null : TrackType.valueOf(type);
    }

    /** Returns the shared empty item, used where no track is current. */
    public static AudioItem none() {
        return NONE;
    }

    /** Remote items (URL or STREAM) show their URI when shared or described. */
    public boolean shouldShowUri() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /** Returns true for a URL track whose URI is http or https. */
    public boolean isDownloadable() {
        // A STREAM or FILE track is never downloadable, even with an http address.
        return trackType == TrackType.URL && (URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Returns the URI in the form used to compare tracks: without surrounding white space. Null
     * stays null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? null : uri.trim();
    }

    /** Returns true when both items exist and name the same sound (same normalized URI). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Returns false when either item or either URI is null, so two empty items never count as
        // the same track.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    /** Two items are equal when every field is equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year) && TextUtils.equals(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, with nulls allowed, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, artist, album, year, description, trackType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field, or
        // values land in the wrong fields.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // Written by name, and the reader turns it back into a constant with valueOf.
        dest.writeString(trackType == null ? null : trackType.name());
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
