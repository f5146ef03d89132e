package com.valtetor.sudoku.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;

import java.util.Random;

/**
 * Picks one game from gameIds to suggest. The pick is kept in "sp_mg002" and the per-slot
 * used flags in "sp_mg001".
 */
public class MoreGames {

    private Context context;
    private int selectedGame;

    // resource key parts, indexed by game ID
    private static final String[] gameKeys = {
            null,
            "hangman",
            "qml",
            "sudoku",
            "hangman2",
            "hangman2h",
            "finddiff",
            "sudoku2",
            "wordsearch",
            "wordsearch2",
            "sudoku3",
            "wordtravel",
            "wordpuzzle",
            "futoshiki",
    };

    /**
     * The values serve as game IDs, meaning indexes into gameKeys. usedFlags holds one slot per
     * entry, in the same order.
     */
    private static final int[] gameIds = {7, 9, 11, 13};

    /**
     * 1 marks a slot that was rejected or chosen and 0 marks one still open. The flags are stored
     * pipe-joined, for example "0|1|0|0".
     */
    int[] usedFlags = new int[gameIds.length];
    boolean enabled = false;

    /**
     * Class constructor
     * @param ctx the application context
     * @param customGameID the game indicator (unchecked!!!) or 0 to use the saved chosen game (or a new suggestion)
     */
    public MoreGames(Context ctx, int customGameID) {
        context = ctx;
        // The default must have exactly as many entries as gameIds.
        String flagsList = SoodexApp.getSpMgr().getString("sp_mg001", "0|0|0|0");
        SoodexTools.parseIntsPipe(flagsList, usedFlags);
        // 0 reuses the saved suggestion. When nothing is saved, -1 comes back and chooseGame runs.
        // A custom ID is not checked against gameKeys.
        if (customGameID == 0) {
            selectedGame = SoodexApp.getSpMgr().getInt("sp_mg002", -1);
        } else {
            selectedGame = customGameID;
        }
        if (selectedGame < 0) {
            chooseGame();
        }
        // Stays false when every slot was already used, installed or unnamed.
        enabled = (selectedGame >= 0);
    }

    /**
     * Any failure, such as a missing resource or an ID outside gameKeys, counts as not installed.
     */
    private boolean isInstalled(int gameID) {
        boolean result = false;
        try {
            int packageStringId = getPackageStringId(gameID);
            String packageName = context.getString(packageStringId);
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                result = true;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Starts at a random slot and visits each slot once, wrapping past the end. The first open
     * game that is not installed and has a name is chosen and saved.
     */
    private void chooseGame() {
        Random rnd = new Random();
        int initialIndex = rnd.nextInt(gameIds.length);
        for (int i = 0; i < gameIds.length; i++) {
            if (usedFlags[initialIndex] == 0) {
                // choose a game that isn't installed and has a name, otherwise mark it as used
                if (!isInstalled(gameIds[initialIndex]) && isAvailable(gameIds[initialIndex])) {
                    selectedGame = gameIds[initialIndex];
                    SoodexApp.getSpMgr().putInt("sp_mg002", selectedGame);
                    break;
                } else {
                    // Rejected slots are flagged permanently, so they are never proposed again.
                    usedFlags[initialIndex] = 1;
                    SoodexApp.getSpMgr().putString("sp_mg001", SoodexTools.joinIntsPipe(usedFlags));
                }
            }
            initialIndex++;
            if (initialIndex == usedFlags.length) {
                initialIndex = 0;
            }
        }
    }

    /**
     * A name needs at least 2 characters. A missing resource yields "", which makes the game
     * unavailable.
     */
    public boolean isAvailable(int gameID) {
        boolean isAvailable = false;
        try {
            String gameName = getGameName(gameID);
            if ((gameName != null) && (gameName.length() > 1)) {
                isAvailable = true;
            }
        } catch (Exception ignore) {}
        return isAvailable;
    }

    /**
     * Does nothing when selectedGame is not in gameIds. This happens for a custom ID outside
     * the list.
     */
    public void markChosen() {
        //*****************************************************************************************
        //marks this game as chosen by the user and force a new proposal for the next entry
        //*****************************************************************************************
        for (int i = 0; i < gameIds.length; i++) {
            if (gameIds[i] == selectedGame) {
                usedFlags[i] = 1;
                SoodexApp.getSpMgr().putString("sp_mg001", SoodexTools.joinIntsPipe(usedFlags));
                SoodexApp.getSpMgr().removeKey("sp_mg002");
                SoodexApp.getSpMgr().putLong("sp_mg003", System.currentTimeMillis());
                break;
            }
        }
    }

    /**
     * Returns 0 when the resource does not exist or gameID is outside gameKeys.
     * context.getString(0) then throws, and the caller catches it.
     */
    private int getPackageStringId(int gameID) {
        int packageStringID = 0;
        try {
            String resourceName = "MG_" + gameKeys[gameID] + "Package";
            Resources resources = context.getResources();
            packageStringID = resources.getIdentifier(resourceName, "string", SoodexApp.getAppPackageName());
        } catch (Exception ignore) {}
        return packageStringID;
    }

    /**
     * Returns the internal array itself, so any change a caller makes alters every later choice.
     */
    public static int[] getGameIds() {
        return gameIds;
    }

    public String getGameName(int gameIndex) {
        String gameName = "";
        try {
            String resourceName = "MG_" + gameKeys[gameIndex];
            Resources resources = context.getResources();
            int gameStringID = resources.getIdentifier(resourceName, "string", SoodexApp.getAppPackageName());
            // When getIdentifier returns 0, getString throws, and the method returns "".
            gameName = context.getString(gameStringID);
        } catch (Exception ignore) {}
        return gameName;
    }
}
