/*
 * Describes one game from a fixed catalogue by reading the app's string resources named
 * "GS_<name>_title", "_package", "_description", "_reviews" and "_footer", where <name> comes from
 * gameNames at the game's id. Both constructors call init, which resolves the app package name
 * first, picks a random id from gameIds when asked, validates the id, loads the strings and checks
 * through PackageManager whether the game's package is installed. The getters then return the
 * values init stored.
 */
package com.valtetor.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valtetor.soodexlibrary.R;

import java.util.Locale;
import java.util.Random;

/**
 * Get available games.
 *
 * Requirement:<br><ul>
 *     <li>String resources "GS_[name]_title", "GS_[name]_package", "GS_[name]_description",
 *     "GS_[name]_reviews" and optionally "GS_[name]_footer" for the Games.</li>
 * </ul>
 */
public class GamesSoodex {

    /**
     * Index into gameNames and the key that getIconRes switches on.
     */
    private int gameId;

    /**
     * Indexed by game id, with position 0 holding null so ids start at 1: id 1 is "hangman", 7
     * "sudoku2", 9 "wordsearch2", 11 "wordtravel", 13 "futoshiki".
     */
    private static final String[] gameNames = new String[] {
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
            "futoshiki"
    };

    /**
     * Ids that may be chosen at random; each must index gameNames and have a case in getIconRes.
     */
    private static final int[] gameIds = new int [] {
            7,
            9,
            11,
            13,
            1,
    };

    int[] levelCounts = new int[gameIds.length];

    public static int getGameCount() {
        return gameIds.length;
    }

    public static int getGameIdAt(int ix) {
        return gameIds[ix];
    }

    private boolean hasTitle = false;

    private String
            appPackageName, title, gamePackage, description,
            footer, reviews;

    private boolean installed;

    /**
     * Ids outside the five cases, including 0, give 0 rather than a drawable.
     */
    public int getIconRes() {
        switch (gameId) {
            case 1:
                return R.drawable.a;
            case 7:
                return R.drawable.b;
            case 9:
                return R.drawable.c;
            case 11:
                return R.drawable.d;
            case 13:
                return R.drawable.e;
            default:
                return 0;
        }
    }

    public GamesSoodex(Context context, int exceptThisID)
            throws PackageManager.NameNotFoundException {
        // Passes 0 as the selected id, so a game is always picked at random, and exceptThisID is
        // the id to avoid.
        init(context, 0, exceptThisID);
    }

    /**
     * Picks up a random Game ID if gameSelectedID is 0 or equals exceptThisID.
     * @param context context.
     * @param exceptThisID Try not to get this ID - useful for picking "other" games but not
     *                     necessary.
     * @throws IllegalArgumentException If the resulting game ID is out of range.
     */
    public GamesSoodex(
            Context context, int gameSelectedID, int exceptThisID)
            throws PackageManager.NameNotFoundException {
        init(context, gameSelectedID, exceptThisID);
    }

    /**
     * Draws a random index, redraws up to 100 times while it lands on exceptThisID, then walks
     * gameIds circularly from there and returns the first id whose title resource exists and is
     * non-empty. Example: with five entries, a draw of index 4 (id 1) with no title wraps to index
     * 0 (id 7). Returns 0 when no entry qualifies.
     */
    private int pickGameId(Context context, int exceptThisID) {
        int idSelected, tries;
        if (gameIds.length > 1) {
            tries = 100;
            idSelected = new Random().nextInt(gameIds.length);
            // exceptThisID of 0 or less skips redrawing; after 100 unlucky draws the excluded id
            // can still be kept.
            while (exceptThisID > 0 && gameIds[idSelected] == exceptThisID && tries > 0) {
                idSelected = new Random().nextInt(gameIds.length);
                tries--;
            }
        } else {
            idSelected = 0;
        }
        // Runs gameIds.length times, so each entry is tried at most once.
        for (int i = 0; i < gameIds.length; i++) {
            try {
                // getIdentifier gives 0 for a missing name and getString then throws, which the
                // catch below treats like an empty title.
                if (context.getString(context.getResources().getIdentifier(
                        "GS_" + gameNames[gameIds[idSelected]] + "_title",
                        "string", appPackageName)).length() > 0) {
                    return gameIds[idSelected];
                } else {
                    // Invalid Game
                    idSelected++;
                    if (idSelected >= gameIds.length) idSelected = 0;
                }
            } catch (Exception ex) {
                // Invalid Game
                idSelected++;
                if (idSelected >= gameIds.length) idSelected = 0;
            }
        }
        return 0;
    }

    private void init(Context context, int gameSelectedID, int exceptThisID)
            throws PackageManager.NameNotFoundException {

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

        // Must be set before pickGameId and the lookups below, which search this package for the
        // names.
        appPackageName = pi.packageName;

        // A request equal to the excluded id also triggers a random pick, so (context, 9, 9)
        // yields another game.
        if (gameSelectedID == 0 || gameSelectedID == exceptThisID) {
            gameSelectedID = pickGameId(context, exceptThisID);
        }

        gameId = gameSelectedID;

        // Accepts 0 to 13; any id below 0 or at least gameNames.length throws.
        if ((gameId>=0) & (gameId<gameNames.length)) {
            // Values OK
        } else {
            throw new IllegalArgumentException("gameSelectedID: " + gameId);
        }

        title = context.getString(context.getResources().getIdentifier(
                "GS_" + gameNames[gameId] + "_title",
                "string", appPackageName));

        gamePackage = context.getString(context.getResources().getIdentifier(
                "GS_" + gameNames[gameId] + "_package",
                "string", appPackageName));

        description = context.getString(context.getResources().getIdentifier(
                "GS_" + gameNames[gameId] + "_description",
                "string", appPackageName));

        reviews = context.getString(context.getResources().getIdentifier(
                "GS_" + gameNames[gameId] + "_reviews",
                "string", appPackageName));

        // The footer resource may be absent; then the library's own R.string.a string is used.
        try {
            footer = context.getString(context.getResources().getIdentifier(
                    "GS_" + gameNames[gameId] + "_footer",
                    "string", appPackageName));
        } catch (Exception ex) {
            footer = context.getString(R.string.a);
        }

        // Relies on gamePackage having been loaded just above.
        installed = isGamePackageInstalled(context);

        hasTitle = (title != null && title.length() > 0);
    }

    /**
     * Any failure of the lookup, not only an unknown name, reports the game as not installed.
     */
    private boolean isGamePackageInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(gamePackage, PackageManager.GET_META_DATA);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public int getGameId() {
        return gameId;
    }

    /**
     * Pads to two digits: id 7 gives "07", id 13 gives "13".
     */
    public String getFormattedId() {
        return String.format(Locale.US, "%02d", getGameId());
    }

    public String getGamePackage() {
        return gamePackage;
    }

    public String getReviews() {
        return reviews;
    }

    public String getTitle() {
        return title;
    }

}
