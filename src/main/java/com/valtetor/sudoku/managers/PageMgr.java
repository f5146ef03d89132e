/*
 * Derives the map page layout from arithmetic alone: the page count from the level total, button
 * coordinates from a zig-zag path, and theme codes that cycle every five pages or months. Only the
 * saved page touches the preferences, and the level total is the one value that changes at run
 * time, through setTotalLevels from the Remote Config read.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import java.util.Arrays;
import java.util.Locale;

/**
 * Pages of the level map and the daily challenge maps.
 * The map holds 35 levels a page. Maps are laid out 400 units wide and 1200 high (1:3); the levels
 * climb from the bottom of the page to its top. Theme codes: 1 valley, 2 desert, 3 glacier, 4 sea,
 * 5 volcano.
 * Nothing here needs a Context until the saved page is read or written, so UserMgr's static
 * initialiser may call getTotalLevels.
 */
public class PageMgr {
    private static final int LEVELS_PER_PAGE = 35;

    // Remote config may change it (FirebaseMgr.applyRemoteConfig).
    private static int totalLevels = 560;

    public static int getTotalLevels() {
        return totalLevels;
    }

    /**
     * Returns true when the total changed. Values below 1 are ignored.
     */
    static boolean setTotalLevels(int levels) {
        // The result becomes the second flag returned by FirebaseMgr.applyRemoteConfig.
        if (levels < 1 || levels == totalLevels) return false;
        totalLevels = levels;
        return true;
    }

    /**
     * The last page number: 560 levels give 16 pages.
     */
    public static int getPageCount() {
        return getPagesForCount(totalLevels);
    }

    /**
     * Pages needed for levelCount levels: 1..35 give 1, 36 gives 2, 0 gives 0.
     */
    public static int getPagesForCount(int levelCount) {
        if (levelCount <= 0) return 0;
        // Ceiling division: 560 gives (560 + 34) / 35 = 16, and 36 gives 70 / 35 = 2.
        return (levelCount + LEVELS_PER_PAGE - 1) / LEVELS_PER_PAGE;
    }

    public static int getSavedPage() {
        try {
            // Falls back to page 1 when nothing is saved or the read fails.
            return SoodexApp.getSpMgr().getInt("sp_pg001", 1);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return 1;
    }

    public static void setPage(int page) {
        try {
            SoodexApp.getSpMgr().putInt("sp_pg001", page);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Name of the map image of a page, or of a daily challenge month: 2 gives "map02". It fills
     * the %s of the maps URL.
     */
    public static String getMapName(int number) {
        return String.format(Locale.US, "map%02d", number);
    }

    /**
     * x,y pairs of the 35 level buttons in map units, then the centres of the previous and next
     * arrows. Even pages run mirrored. When the map download failed the bundled map (page 1) is
     * shown, so its layout is used.
     */
    public static float[] getCoords(int page, boolean mapDownloadFailed) {
        if (mapDownloadFailed) page = 1;
        // Parity decides the mirroring, so odd pages, including page 1 after a failed download,
        // run unmirrored.
        float[] path = getPath(LEVELS_PER_PAGE, page % 2 == 0);
        // 35 points give 70 values, plus four for the two arrows: 74 in all.
        float[] coords = new float[path.length + 4];
        System.arraycopy(path, 0, coords, 0, path.length);
        // previous arrow at the bottom, next arrow at the top
        coords[path.length]     = 200f;
        coords[path.length + 1] = 1160f;
        coords[path.length + 2] = 200f;
        coords[path.length + 3] = 50f;
        return coords;
    }

    /**
     * One theme code per level slot of the page; the themes follow each other page by page.
     */
    public static int[] getLevelInfo(int page) {
        int[] info = new int[LEVELS_PER_PAGE];
        // Every slot of a page gets the same code, the page's theme.
        Arrays.fill(info, getThemeCode(page));
        return info;
    }

    /**
     * x,y pairs of the days 1..31 of a daily challenge month, laid out like the level pages. When
     * the map download failed the bundled map (month 1) is shown, so its layout is used.
     */
    public static float[] getMapCoordinates(int month, boolean mapFailed) {
        if (mapFailed) month = 1;
        // Same parity rule as the level pages.
        return getPath(31, month % 2 == 0);
    }

    /**
     * One theme code per day of a daily challenge month.
     */
    public static int[] getMapDecorators(int month) {
        int[] decorators = new int[31];
        Arrays.fill(decorators, getThemeCode(month));
        return decorators;
    }

    /**
     * Style of a daily challenge month, from the month's theme code.
     */
    public static int getThemeResId(int month) {
        // Code 1 reaches the valley style through default.
        switch (getThemeCode(month)) {
            case 2:  return R.style.Theme_Desert;
            case 3:  return R.style.Theme_Snow;
            case 4:  return R.style.Theme_Water;
            case 5:  return R.style.Theme_Volcano;
            default: return R.style.Theme_Valley;
        }
    }

    // 1 valley, 2 desert, 3 glacier, 4 sea, 5 volcano, then again from 1
    private static int getThemeCode(int number) {
        if (number < 1) number = 1;
        // Numbers below 1 count as 1; from there the code cycles every five, so 6 gives 1 and 7
        // gives 2.
        return ((number - 1) % 5) + 1;
    }

    /**
     * A winding path of count points, five to a row, rows 150 units apart from the bottom (y 1080)
     * upwards; each row runs the other way from the one below it.
     */
    private static float[] getPath(int count, boolean mirrored) {
        float[] path = new float[count * 2];
        for (int i = 0; i < count; i++) {
            int row = i / 5;
            // Rows of five change direction: i 0..4 take columns 0..4 and i 5..9 take 4..0.
            // Example: i 7 is in row 1 at column 4 - 2 = 2, which gives x 200 and y 930.
            int column = (row % 2 == 0) ? i % 5 : 4 - (i % 5);
            float x = 50f + column * 75f;
            // Mirroring reflects about the middle of the 400-unit width, so x 50..350 becomes
            // 350..50; y is untouched.
            path[i * 2]     = mirrored ? 400f - x : x;
            // 35 points reach row 6 at y 180; with 31 points that top row holds a single point,
            // day 31 at column 0.
            path[i * 2 + 1] = 1080f - row * 150f;
        }
        return path;
    }
}
