/*
 * Looks up a screen's name by its position in the activity_000_classes string array resource. An
 * index outside the array throws ArrayIndexOutOfBoundsException.
 */
package com.evretec.fire.alarm.sounds;

import android.content.Context;

/**
 * The app's screens by their index in activity_000_classes.
 */
public class ActivityNames {
    /** The name of the screen at that index of activity_000_classes. */
    public static String getName(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_classes)[index];
    }
}
