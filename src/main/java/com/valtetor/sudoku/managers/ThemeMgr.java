/*
 * Keeps the active theme as a static pair {mode, index} backed by SPMgr keys. Mode 0 is classic, 1
 * is a daily rotation and 2 is a manual pick. getThemeState reloads the pair only while the cached
 * pair is out of range. saveTheme writes both values, randomizeTheme draws a new daily index, and
 * applyTheme maps the index to a style on a Context. canUseTheme locks manual themes unless the
 * user is pro or on trial, has reached a high enough level, or has a same-day unlock stamp from
 * recordThemeDate.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.text.format.DateUtils;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

import java.util.Random;

public class ThemeMgr {

    //themeState[0] = themeMode
    //themeState[1] = theme index (classic, daily or other)

    private static int[] themeState = { -1, -1 };

    /**
     * Reloads whenever either cached value is out of range, as with the initial {-1, -1}. In
     * manual mode, unless the user is both pro and on an active trial, the saved index is checked
     * with canUseTheme. A locked theme resets the mode to classic, and the index is then taken
     * from PageMgr.getSavedPage. The returned array is the shared cache itself, so callers that
     * write to it, such as applyTheme, change later results.
     */
    public static int[] getThemeState() {

        if (!isValidThemeMode(themeState[0]) || !isValidThemeIndex(themeState[1])) {
            themeState[0] = SoodexApp.getSpMgr().getInt("css.m_ThM_001", 0);

            switch (themeState[0]) {
                case 0:
                    themeState[1] = 0; //classic
                    break;
                case 1:
                    themeState[1] = SoodexApp.getSpMgr().getInt("css.m_ThM_004", 1); //daily rnd index
                    break;
                case 2: //manual
                    themeState[1] = SoodexApp.getSpMgr().getInt("css.m_ThM_002", 1); //theme index

                    if (!UserMgr.isPro() || !UserMgr.isTrialActive()) {
                        if (!canUseTheme(themeState[0], themeState[1])) {
                            saveTheme(0, 0);
                            themeState[0] = 0;
                            themeState[1] = PageMgr.getSavedPage();
                        } else {
                            themeState[1] = SoodexApp.getSpMgr().getInt("css.m_ThM_002", 1); //1 = Valley theme
                        }
                    }
                    break;
            }
        }

        return themeState;
    }

    /**
     * The default of 0 is never today, so with no stamp recorded it returns false.
     */
    private static boolean wasUpdatedToday() {
        try {
            long timestamp = SoodexApp.getSpMgr().getLong("css.m_ThM_003",0);
            return DateUtils.isToday(timestamp);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return false;
    }

    /**
     * Classic and daily modes, pro users and trial users always pass. For manual themes, each
     * index also accepts the later cases' conditions. For example, index 5 at highest level 10
     * with no stamp today fails the level check of 64 and then the case 6 check, so it returns
     * false.
     */
    public static boolean canUseTheme(int themeMode, int themeIndex) {
        if (themeMode == 0 || themeMode == 1 || UserMgr.isPro() || UserMgr.isTrialActive()) {
            return true;
        }

        // each case falls through to the unlock checks of the following cases
        switch (themeIndex) {
            case 0:
            case 1:
                return true;
            case 2:
                if (UserMgr.getHighestLevel() > 16 || wasUpdatedToday()) {
                    return true;
                }
            case 3:
                if (UserMgr.getHighestLevel() > 42 || wasUpdatedToday()) {
                    return true;
                }
            case 4:
                if (UserMgr.getHighestLevel() > 2 || wasUpdatedToday()) {
                    return true;
                }
            case 5:
                if (UserMgr.getHighestLevel() > 64 || wasUpdatedToday()) {
                    return true;
                }
            case 6:
                return wasUpdatedToday();
            default:
                return false;
        }
    }

    /**
     * An invalid mode is ignored entirely. Modes 0 and 1 always store index 0. A manual pick with
     * an index outside 0–6 is saved as classic {0, 0}. The cache is updated together with the
     * stored values.
     */
    public static void saveTheme(int themeMode, int newTheme) {

        if (isValidThemeMode(themeMode)) {

            if (themeMode == 2) {
                if (!isValidThemeIndex(newTheme)) {
                    themeMode = 0;
                    newTheme = 0;
                }
            } else {
                newTheme = 0;
            }

            SoodexApp.getSpMgr().putInt("css.m_ThM_001", themeMode);
            SoodexApp.getSpMgr().putInt("css.m_ThM_002", newTheme);

            themeState[0] = themeMode;
            themeState[1] = newTheme;
        }
    }

    /**
     * Acts only in daily mode. It draws from 0–5 until the result differs from the last id, giving
     * up after 10 draws, so the id can repeat. Index 6 is never drawn.
     */
    public static void randomizeTheme() {
        int[] themeState = getThemeState();
        if (themeState[0] == 1) { //daily theme mode
            int lastId = SoodexApp.getSpMgr().getInt("css.m_ThM_004", 1);
            int id = lastId;

            int tries = 0; //fail-safe to avoid endless loops
            while (id == lastId && tries < 10) {
                id = new Random().nextInt(6);
                tries++;
            }
            SoodexApp.getSpMgr().putInt("css.m_ThM_004", id);
            SoodexApp.logDebug("THEME", "New Theme id: " + String.valueOf(id));
        }
    }

    /**
     * Mode 0 uses the caller's default index, mode 1 reads the stored daily index, and mode 2
     * keeps the saved manual index. The chosen index is written into the shared cache.
     * Context.setTheme only affects views inflated after this call.
     */
    public static void applyTheme(Context context, int defaultThemeIndex) {
        int[] themeState = getThemeState();

        switch(themeState[0]) {
            case 0:
                themeState[1] = defaultThemeIndex;
                break;
            case 1:
                themeState[1] = SoodexApp.getSpMgr().getInt("css.m_ThM_004", 1);
                break;
        }

        // Any index without its own case, including out-of-range values, gets the classic style.
        switch (themeState[1]) {
            default:
                context.setTheme(R.style.Theme_Classic);
                break;
            case 1:
                context.setTheme(R.style.Theme_Valley);
                break;
            case 2:
                context.setTheme(R.style.Theme_Desert);
                break;
            case 3:
                context.setTheme(R.style.Theme_Snow);
                break;
            case 4:
                context.setTheme(R.style.Theme_Water);
                break;
            case 5:
                context.setTheme(R.style.Theme_Volcano);
                break;
            case 6:
                context.setTheme(R.style.Theme_Dark);
                break;
        }
    }

    private static boolean isValidThemeMode(int themeMode) {
        return themeMode == 0 || themeMode == 1 || themeMode == 2;
    }

    private static boolean isValidThemeIndex(int themeIndex) {
        return themeIndex >= 0 && themeIndex <= 6;
    }

    /**
     * The stamp unlocks the time-gated themes in canUseTheme until the calendar day ends.
     */
    public static void recordThemeDate() {
        long timestamp = System.currentTimeMillis();
        SoodexApp.getSpMgr().putLong("css.m_ThM_003", timestamp);
    }
}
