/*
 * Lists the four sources a track's sound can have; isStream separates the live stream from the
 * three kinds backed by a file.
 */
package com.evretec.fire.alarm.sounds;

/**
 * Where a track's sound comes from. The track-types string array names one of these constants per
 * track: ASSET (a file in the app's assets), FILE (a path on the device), URL (a remote file that can
 * be downloaded) and STREAM (a live stream).
 */
public enum TrackType {
    ASSET, FILE, URL, STREAM;

    /** Returns true only for a live stream, which can be neither downloaded nor set as a sound. */
    public boolean isStream() {
        return this == STREAM;
    }
}
