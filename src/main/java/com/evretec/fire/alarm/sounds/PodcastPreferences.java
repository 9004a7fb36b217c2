/*
 * Reads the player type setting from the app's default shared preferences, falling back to the
 * stream player when nothing is stored.
 */
package com.evretec.fire.alarm.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type (by name), or STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
