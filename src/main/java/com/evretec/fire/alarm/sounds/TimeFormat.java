/*
 * Turns millisecond durations into m:ss text for display.
 */
package com.evretec.fire.alarm.sounds;

import java.util.Locale;

public class TimeFormat {
    /** A time in milliseconds as minutes and seconds, for example 75000 gives "1:15". */
    public static String format(int ms) {
        // Integer division truncates, so 1999 ms shows as "0:01", and minutes are not capped, so
        // 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
