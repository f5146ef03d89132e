/*
 * Reads and writes the game mode settings in the preferences, each under its own key. Every access
 * catches and logs errors, and reads fall back to their default.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

/**
 * The mode picked in the game mode menu (0 map, 1..4 classic Easy, Normal, Hard, Master) and the
 * kind of game being started (1 map level, 2 classic game, 3 daily challenge).
 */
public class GameModeMgr {

    /**
     * The menu mode, as GameModeDialog stores it.
     */
    public static int getCurrentMode() {
        try {
            // The menu mode uses a different key from the classic difficulty, which getClassicMode
            // and setMode share.
            return SoodexApp.getSpMgr().getInt("sp_dg001", 0);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return 0;
    }

    /**
     * 0 plays the map, 1..4 a classic game of that difficulty.
     */
    public static int getGameDifficulty() {
        // The same value as getCurrentMode, so the map mode reads as difficulty 0.
        return getCurrentMode();
    }

    /**
     * The classic difficulty last chosen, 1 at first.
     */
    public static int getClassicMode() {
        try {
            return SoodexApp.getSpMgr().getInt("sp_dg003", 1);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return 1;
    }

    public static void setMode(int mode) {
        try {
            SoodexApp.getSpMgr().putInt("sp_dg003", mode);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * The map and Easy to Hard are always open; Master only at the top difficulty tier.
     */
    public static boolean isModeAvailable(int mode) {
        // Values below 0 or above 4 are never available; 4 also needs the top tier from UserMgr.
        if (mode >= 0 && mode <= 3) return true;
        return mode == 4 && UserMgr.isMaxTier();
    }

    public static void setGameMode(int gameMode) {
        try {
            SoodexApp.getSpMgr().putInt("sp_dg004", gameMode);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
}
