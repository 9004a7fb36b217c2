/*
 * Lists every state a playlist request can reach, from loading through expanding to saving, with
 * separate error and cancelled states for each phase.
 */
package com.evretec.fire.alarm.sounds;

/**
 * The state of the playlist manager's latest request. The manager stores the constant's name in
 * shared preferences and in its broadcasts, and readers turn it back with valueOf, so the names
 * must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
