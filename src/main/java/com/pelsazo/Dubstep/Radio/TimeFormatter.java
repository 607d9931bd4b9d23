/*
 * Turns a millisecond position into a minutes-and-seconds label.
 */
package com.pelsazo.Dubstep.Radio;

import java.util.Locale;

/**
 * Formats a playback position for the time views.
 */
public class TimeFormatter {

    /**
     * @param millis position in milliseconds
     * @return "m:ss", e.g. 75000 gives "1:15"
     */
    public static String format(int millis) {
        // Partial seconds are cut off and minutes are never wrapped into hours, e.g. 3725000 ms
        // gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
