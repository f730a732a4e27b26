/*
 * Static formatter; the private constructor blocks instances.
 */
package com.mivorio.dev137436.app218623;

import java.util.Locale;

/**
 * Formats a playback position for the controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss". */
    public static String format(int ms) {
        // Integer division drops leftover milliseconds: 125999 ms gives 125 seconds, shown as
        // 2:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
