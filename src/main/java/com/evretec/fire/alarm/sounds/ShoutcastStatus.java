/*
 * Immutable holder of one status line's seven values. The constructor is package-private, so only
 * code in this package can build one, and a single all-zero instance with an empty title stands
 * for the empty status.
 */
package com.evretec.fire.alarm.sounds;

/**
 * What a Shoutcast server's status page tells about its stream. empty() stands for "no status";
 * callers compare against it by identity.
 */
public class ShoutcastStatus {
    /**
     * Built once at class load; empty() always returns this same object, which is what makes the
     * identity comparison work.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the server has a source connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Never null: the parser passes an empty string when the line has no title field.
     */
    private final String songTitle;

    /** The fields in the order of the status page. */
    ShoutcastStatus(int currentListeners, int online, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** The title of the song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
