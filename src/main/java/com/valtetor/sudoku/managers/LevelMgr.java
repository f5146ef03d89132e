/*
 * Holds fixed per-difficulty tables: leaderboard name, day range, grid-size thresholds, score and
 * bonus for difficulties 1–4, with 0 also allowed in the size mapping. Invalid input is logged
 * through SoodexApp.logException and answered with a sentinel (null, 1 or -1) instead of an
 * exception. Scores return 0 without logging. getBonusForDifficulty is derived from
 * getScoreForDifficulty.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import java.security.InvalidParameterException;

public class LevelMgr {
    /**
     * Returns null after logging for any difficulty other than 1–4.
     */
    public static String getLeaderboardName(Context ctx, int difficulty) {
        String leaderboardName = null;

        switch (difficulty) {
            case 1:
                leaderboardName = ctx.getString(R.string.leaderboard_best_players_easy);
                break;
            case 2:
                leaderboardName = ctx.getString(R.string.leaderboard_best_players_normal);
                break;
            case 3:
                leaderboardName = ctx.getString(R.string.leaderboard_best_players_hard);
                break;
            case 4:
                leaderboardName = ctx.getString(R.string.leaderboard_best_players_master);
                break;
            default:
                SoodexApp.logException(new InvalidParameterException("difficultyID:" + String.valueOf(difficulty)));
                break;
        }

        return leaderboardName;
    }

    /**
     * All valid difficulties share 366. QuickGameMgr uses this as the upper bound of the puzzle
     * numbers it shuffles. Invalid difficulties log and yield 1.
     */
    public static int getDifficultyDays(int difficulty) {
        switch (difficulty) {
            case 1:
            case 2:
            case 3:
            case 4:
                return 366;
            default:
                SoodexApp.logException(new InvalidParameterException("Invalid difficulty: " + String.valueOf(difficulty)));
                return 1;
        }
    }

    /**
     * The difficulty argument is not read. Joins three stored flags in the order g004, g003, g002,
     * each defaulting to true, giving for example "true|true|false".
     */
    public static String getCompletionFlags(int difficulty) {
        return SoodexApp.getSpMgr().getBoolean("sp_g004", true) + "|" +
                SoodexApp.getSpMgr().getBoolean("sp_g003", true) + "|" +
                SoodexApp.getSpMgr().getBoolean("sp_g002", true);
    }

    /**
     * Each size is the lower threshold used by getDifficultyForSize, so mapping a difficulty 0–4
     * to its size and back returns the same difficulty.
     */
    public static int getSizeForDifficulty(int difficulty) {
        switch (difficulty) {
            case 0:
                return 1;
            case 1:
                return 16;
            case 2:
                return 36;
            case 3:
                return 106;
            case 4:
                return 211;
            default:
                SoodexApp.logException(new InvalidParameterException("Invalid difficulty: " + String.valueOf(difficulty)));
                return -1;
        }
    }

    /**
     * Half-open ranges: 15 → 0, 16 → 1, 35 → 1, 36 → 2, 210 → 3. Anything from 211 up, however
     * large, gives 4.
     */
    public static int getDifficultyForSize(int gridSize) {
        if (gridSize < 16) {
            return 0;
        }
        if (gridSize < 36) {
            return 1;
        }
        if (gridSize < 106) {
            return 2;
        }
        if (gridSize < 211) {
            return 3;
        }
        return 4;
    }

    /**
     * Integer quarter of the score, for example 2100 / 4 = 525 and 5500 / 4 = 1375. It is 0 for
     * unknown difficulties.
     */
    public static int getBonusForDifficulty(int difficulty) {
        return LevelMgr.getScoreForDifficulty(difficulty) / 4;
    }

    public static int getScoreForDifficulty(int difficulty) {
        switch (difficulty) {
            case 1:
                return 1000;
            case 2:
                return 2100;
            case 3:
                return 3200;
            case 4:
                return 5500;
            default:
                return 0;
        }
    }
}
