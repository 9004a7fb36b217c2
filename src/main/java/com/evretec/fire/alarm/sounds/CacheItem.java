/*
 * A plain mutable record of one cached URI's file, size and status, with public fields that
 * callers read and write directly.
 */
package com.evretec.fire.alarm.sounds;

/**
 * One entry of the audio cache map: where the downloaded file of a URI lies, whether it is there
 * (pinned), its size and its cache status.
 */
public class CacheItem {
    /**
     * The download and playback states a cached URI goes through.
     */
    public enum CacheStatus {
        /**
         * These are status values only; nothing here checks the moves between them.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is known to be on disk.
     */
    public boolean pinned;
    /**
     * The stored file path: an absolute path, or a bare name under the cache directory.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Size in bytes.
     */
    public int size;

    /**
     * An item with no file, no size and status NONE; a new instance each time, since the fields
     * can be written.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. Every field is a primitive, a String or an enum value, so changing
     * the copy's fields leaves this item untouched.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.path = path;
        item.status = status;
        item.size = size;
        return item;
    }
}
