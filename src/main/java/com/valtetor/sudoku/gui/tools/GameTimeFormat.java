/*
 * Partial seconds are dropped, so 3725000 ms gives "1:02:05" and 59999 ms gives "0:59".
 */
package com.valtetor.sudoku.gui.tools;

import java.util.Locale;

/**
 * Formats a game time given in milliseconds: "m:ss" under an hour, "h:mm:ss" from an hour up.
 */
public class GameTimeFormat {

    public String formatTime(long time) {
        long seconds = time / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
