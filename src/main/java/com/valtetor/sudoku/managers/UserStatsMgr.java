/*
 * Keeps Sudoku play statistics in the key-value store returned by SoodexApp.getSpMgr(): play and
 * win counters, plus per-week sums for the current week and three stored past weeks. Each week is
 * an int array laid out by StatsDataIndex and saved as a pipe-joined string. The three past weeks
 * are saved together as one backslash-joined string headed by a version. getInstance builds the
 * singleton, whose load() starts or rolls the week, and recordGame then adds each game to the
 * current week. The merge methods reconcile these strings with remote copies and queue what should
 * go back, and the calculation methods turn a chosen week's sums into 0–100 scores.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UserStatsMgr {
    /**
     * Created by getInstance and replaced by reset; null until the first getInstance call.
     */
    private static UserStatsMgr instance = null;

    /**
     * Construction reads the stored stats at once, so building the instance can itself start a new
     * week and rewrite the history through load().
     */
    private UserStatsMgr() {
        load();
    }

    /**
     * Fills the three past-week arrays from the stored history; when the key is absent it uses a
     * default of version 1 and three empty weeks. Entry 0 of the split is the history version, and
     * entries 1–3 line up with the FIRST_WEEK, PREVIOUS_WEEK and LAST_WEEK ordinals. On any other
     * version the key is dropped and the arrays are left as they were; if they are still zero, the
     * next stats call loads again and gets the default.
     */
    private void loadHistory() {
        String[] historyValues = SoodexTools.splitToStrings(SoodexApp.getSpMgr().getString("css.m_usm_003", "1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"), '\\');

        if (Integer.parseInt(historyValues[StatsHistoryDataIndex.VERSION.ordinal()]) == 1) {
            SoodexTools.parseIntsPipe(historyValues[StatsHistoryDataIndex.FIRST_WEEK.ordinal()], firstWeekStats);
            SoodexTools.parseIntsPipe(historyValues[StatsHistoryDataIndex.PREVIOUS_WEEK.ordinal()], previousWeekStats);
            SoodexTools.parseIntsPipe(historyValues[StatsHistoryDataIndex.LAST_WEEK.ordinal()], lastWeekStats);
        } else {
            SoodexApp.getSpMgr().removeKey("css.m_usm_003");
            SoodexApp.logException(new Exception("Users Stats invalid version (" + historyValues[StatsHistoryDataIndex.VERSION.ordinal()] + ")"));
        }
    }

    //region PLAYING STREAK

    public static void incrementPlayStreak(int difficulty) {
        // per-difficulty streaks are only kept for difficulty 2
        if (difficulty == 2) {
            // The best value goes up by one on every call instead of being compared with the
            // running count, so for difficulty 2 it grows along with the current count that
            // endPlayStreak later clears.
            SoodexApp.getSpMgr().putInt("css.m_usm_100", getBestPlayStreak(difficulty) + 1);
            SoodexApp.getSpMgr().putInt("css.m_usm_101", getCurrentPlayStreak(difficulty) + 1);
        }
        // The shared counter that getBestPlayStreak reads for every difficulty other than 2 is
        // raised on every call, difficulty 2 included, so it counts across all difficulties.
        SoodexApp.getSpMgr().putInt("sp_cg007", getBestPlayStreak(-1) + 1);
    }

    /**
     * Only difficulty 2 keeps a running count. Here that count is cleared, and playStreak replaces
     * the best only when it is strictly higher, so an equal value writes nothing. Other
     * difficulties are ignored.
     */
    public static void endPlayStreak(int difficulty, int playStreak) {
        if (difficulty == 2) {
            SoodexApp.getSpMgr().removeKey("css.m_usm_101");

            // Update best streak
            if (playStreak > getBestPlayStreak(difficulty)) {
                SoodexApp.getSpMgr().putInt("css.m_usm_100", playStreak);
            }
        }
    }

    /**
     * Difficulty 2 reads its own key; every other value, including the -1 used inside this class,
     * reads the shared counter. Both default to 0.
     */
    public static int getBestPlayStreak(int difficulty) {
        if (difficulty == 2) {
            return SoodexApp.getSpMgr().getInt("css.m_usm_100", 0);
        }
        return SoodexApp.getSpMgr().getInt("sp_cg007", 0);
    }

    /**
     * Only difficulty 2 has a running count; any other difficulty gets 0.
     */
    public static int getCurrentPlayStreak(int difficulty) {
        if (difficulty == 2) {
            return SoodexApp.getSpMgr().getInt("css.m_usm_101", 0);
        }
        return 0;
    }
    //endregion

    //region WIN STREAK

    private void incrementWinStreak(int difficulty) {
        // newStreak comes from the counter of the given difficulty. For difficulty 2 the analytics
        // below follow that counter; for any other difficulty it equals the new shared value
        // written just below.
        int newStreak = getBestWinStreak(difficulty) + 1;

        // per-difficulty streaks are only kept for difficulty 2
        if (difficulty == 2) {
            SoodexApp.getSpMgr().putInt("css.m_usm_110", newStreak);
            SoodexApp.getSpMgr().putInt("css.m_usm_111", getCurrentWinStreak(difficulty) + 1);
        }
        // The shared counter goes up on every win, whatever the difficulty, in the same way as
        // incrementPlayStreak.
        SoodexApp.getSpMgr().putInt("sp_cg008", getBestWinStreak(-1) + 1);

        // Track analytics for the first 10 wins and for 25, 50 and 100
        String evName;
        // Only counts 1 to 10, 25, 50 and 100 get an event name; any other count returns before
        // logging. For example, a count of 11 or 26 sends nothing.
        switch (newStreak) {
            case 25:
            case 50:
            case 100:
                evName = "sdx_gamesWon_" + String.valueOf(newStreak);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                evName = "sdx_gamesWon_" + String.valueOf(newStreak);
                break;

            default:
                return;
        }

        // Sent with no parameters, so the count travels only in the event name, as in
        // sdx_gamesWon_25.
        FirebaseMgr.logEvent(evName,
                null);
    }

    /**
     * Works like endPlayStreak: for difficulty 2 it clears the running win count and keeps the
     * higher of the stored best and winStreak. Other difficulties are left untouched.
     */
    public static void endWinStreak(int difficulty, int winStreak) {
        if (difficulty == 2) {
            SoodexApp.getSpMgr().removeKey("css.m_usm_111");

            // Update best streak
            if (winStreak > getBestWinStreak(difficulty)) {
                SoodexApp.getSpMgr().putInt("css.m_usm_110", winStreak);
            }
        }
    }

    /**
     * Same key choice as getBestPlayStreak: difficulty 2 has its own key, and all other values
     * share one counter.
     */
    public static int getBestWinStreak(int difficulty) {
        if (difficulty == 2) {
            return SoodexApp.getSpMgr().getInt("css.m_usm_110", 0);
        }
        return SoodexApp.getSpMgr().getInt("sp_cg008", 0);
    }

    public static int getCurrentWinStreak(int difficulty) {
        if (difficulty == 2) {
            return SoodexApp.getSpMgr().getInt("css.m_usm_111", 0);
        }
        return 0;
    }

    /**
     * Divides the win counter by the larger of the win and play counters, so the result stays
     * within 0–100 even if wins exceed plays. For example, 6 wins and 8 plays give 0.75, i.e. 75;
     * 10 wins and 8 plays give 10/10, i.e. 100. With no plays the result is 0 whatever the wins,
     * and the cast truncates, so 2 of 3 gives 66.
     */
    public static int getWinRate(int difficulty) {
        int playCount = getBestPlayStreak(difficulty);
        int winCount = getBestWinStreak(difficulty);
        if (playCount > 0)
            return (int) ((winCount / ((float) (winCount > playCount ? winCount : playCount))) * 100);
        else
            return 0;
    }
    //endregion

    //region CURRENT STATS
    private int lastPlayedDate = 0;

    /**
     * Stamps today, packed as getTodayDate does, in both the cache and the store; recordGame
     * compares against this value so that each calendar day is counted once in DAY_SUM.
     */
    private void updateLastPlayedDate() {
        lastPlayedDate = getTodayDate();
        SoodexApp.getSpMgr().putInt("css.m_usm_s02", lastPlayedDate);
    }

    /**
     * Clears both the cache and the stored value, so the first game after a new week starts counts
     * its day again.
     */
    private void resetLastPlayedDate() {
        lastPlayedDate = 0;
        SoodexApp.getSpMgr().removeKey("css.m_usm_s02");
    }

    /**
     * Reads the store lazily. The cached 0 also means "not loaded", so while nothing is stored the
     * lookup repeats on every call and still returns 0.
     */
    private int getLastPlayedDate() {
        if (lastPlayedDate == 0) {
            lastPlayedDate = SoodexApp.getSpMgr().getInt("css.m_usm_s02", 0);
        }
        return lastPlayedDate;
    }

    /**
     * Packs the local date as year*10000 + month*100 + day, with Calendar's zero-based month
     * shifted up by one, so comparing two values as numbers follows calendar order.
     */
    private static int getTodayDate() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 10000
                + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counts whole days between now and this week's Monday at midnight. TimeUnit.convert
     * truncates, so any time on Monday gives 0 and Sunday gives 6. A result outside 0–6 is logged
     * and treated as 0, which keeps the current-week denominators of the percentage methods at
     * their Monday values.
     */
    private static int getDaysSinceMonday() {
        Calendar cal = Calendar.getInstance();
        long diffMillis = cal.getTimeInMillis() - getCurrentMonday(DateKind.MILLIS);
        int diffDays = (int) TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
        if (diffDays < 0 || diffDays > 6) {
            SoodexApp.logException(new Exception("InvalidCurrentDays (MondayMillis:" + UserStatsMgr.getCurrentMonday(DateKind.MILLIS) + "\nTodayCalendar:" + cal + ")"));
            diffDays = 0;
        }
        return diffDays;
    }

    /**
     * Moves today's calendar to Monday of its week at 00:00:00.000. Setting Monday as the first
     * day of the week before setting DAY_OF_WEEK makes a Sunday resolve to the Monday six days
     * earlier rather than to the next day; week rolling and getDaysSinceMonday rely on this.
     */
    private static long getCurrentMonday(DateKind outputFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        switch (outputFormat) {
            case MILLIS:
                return cal.getTimeInMillis();
            case YYYYMMDD:
                // Same packing as getTodayDate, but as a long; callers cast it to int before
                // storing it in the week arrays.
                return cal.get(Calendar.YEAR) * 10000L
                        + (cal.get(Calendar.MONTH) + 1) * 100
                        + cal.get(Calendar.DAY_OF_MONTH);
        }
        // Reached only for a DateKind that has no case above; both current constants return.
        SoodexApp.logException(new Exception("Invalid Output currentMonday"));
        return 0;
    }
    //endregion

    //region STATS
    public enum StatsHistoryDataIndex {
        /**
         * Positions in the split history string: VERSION is the history header, and the next three
         * are the stored weeks.
         */
        VERSION,
        FIRST_WEEK,
        PREVIOUS_WEEK,
        LAST_WEEK,
        /**
         * Not part of the stored history string; it is used only as a selector for the
         * current-week array.
         */
        CURRENT_WEEK,
    }

    /**
     * Field positions inside each week array and its pipe-joined string. Index 0 is the per-week
     * version, which the merges skip, and DATE holds that week's Monday as a packed integer.
     */
    private enum StatsDataIndex {
        VERSION,
        DATE,
        WON_SUM,
        MISTAKE_SUM,
        DIFFICULTY_SUM,
        DAY_SUM,
        SECONDS_SUM
    }

    /**
     * Output choice for getCurrentMonday: epoch milliseconds, or the packed year-month-day
     * integer.
     */
    private enum DateKind {
        MILLIS,
        YYYYMMDD
    }

    /**
     * One array per week, each sized to StatsDataIndex. The three past weeks are filled by
     * loadHistory, and a VERSION of 0 in firstWeekStats is the "history not loaded" test used
     * throughout.
     */
    private int[] firstWeekStats = new int[StatsDataIndex.values().length];
    private int[] previousWeekStats = new int[StatsDataIndex.values().length];
    private int[] lastWeekStats = new int[StatsDataIndex.values().length];
    /**
     * startNewWeek replaces this array rather than clearing it; saveCurrentWeek, startNewWeek and
     * mergeCurrentWeek write it back to the store.
     */
    private int[] currentWeekStats = new int[StatsDataIndex.values().length];


    /**
     * load calls this when the stored current week's Monday differs from this week's. The first
     * week ever stored is copied into the first-week slot once and then kept. After that, the
     * last-week slot moves to previous only if it is newer, and the current week moves to last
     * only if it is newer.
     */
    private void rollWeeks() {
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        // If firstWeek hasn't been set yet, set first week
        if (firstWeekStats[StatsDataIndex.DATE.ordinal()] == 0) {
            copyStats(currentWeekStats, firstWeekStats);
        }
        // If we have a week stored, roll
        else {
            // Check week[2] to see if it's post week[1]
            if (lastWeekStats[StatsDataIndex.DATE.ordinal()] > previousWeekStats[StatsDataIndex.DATE.ordinal()]) {
                // Example: after week A fills the first slot, rolling week B gives last = B;
                // rolling week C then moves B to previous and C to last.
                copyStats(lastWeekStats, previousWeekStats);
            }

            // Check current to see if its post week[2]
            if (currentWeekStats[StatsDataIndex.DATE.ordinal()] > lastWeekStats[StatsDataIndex.DATE.ordinal()]) {
                copyStats(currentWeekStats, lastWeekStats);
            }
        }

        // The copies above must run before startNewWeek swaps in a fresh current array;
        // markRecorded then sets the flag that isRecorded reads.
        saveHistory();
        startNewWeek();
        markRecorded();
    }

    /**
     * Copies element by element into des; arrays of different lengths are left untouched and no
     * error is raised.
     */
    private static void copyStats(int[] src, int[] des) {
        if (src.length != des.length)
            return;

        System.arraycopy(src, 0, des, 0, des.length);
    }

    /**
     * A fresh week has version 1, this Monday as DATE and zero sums; clearing the last played date
     * lets the first game this week add to DAY_SUM. The week is saved at once, so a restart within
     * the same week does not roll again.
     */
    private void startNewWeek() {
        currentWeekStats = new int[StatsDataIndex.values().length];

        currentWeekStats[StatsDataIndex.VERSION.ordinal()] = 1;
        currentWeekStats[StatsDataIndex.DATE.ordinal()] = (int) getCurrentMonday(DateKind.YYYYMMDD);
        resetLastPlayedDate();

        SoodexApp.getSpMgr().putString("css.m_usm_001", SoodexTools.joinIntsPipe(currentWeekStats));
    }

    /**
     * Parses the stored current week. A DATE of 0 means no week was ever started, so one is begun;
     * a DATE other than this Monday means the week has passed, so the history is rolled, which
     * ends by starting this week.
     */
    private void load() {
        SoodexTools.parseIntsPipe(SoodexApp.getSpMgr().getString("css.m_usm_001", "1|0|0|0|0|0"), currentWeekStats);

        // Check week and set accordingly
        if (currentWeekStats[StatsDataIndex.DATE.ordinal()] == 0) {
            startNewWeek();
        }
        if (currentWeekStats[StatsDataIndex.DATE.ordinal()] != (int) getCurrentMonday(DateKind.YYYYMMDD)) {
            rollWeeks();
        }
    }

    /**
     * This also stamps today as played, so a later game today does not add to DAY_SUM again.
     */
    private void saveCurrentWeek() {
        SoodexApp.getSpMgr().putString("css.m_usm_001", SoodexTools.joinIntsPipe(currentWeekStats));
        updateLastPlayedDate();
    }

    /**
     * Writes version 1 and the three past weeks, each pipe-joined and separated by backslashes, in
     * first, previous, last order to match loadHistory.
     */
    private void saveHistory() {
        SoodexApp.getSpMgr().putString("css.m_usm_003",
                "1\\" + SoodexTools.joinIntsPipe(firstWeekStats)
                        + "\\" + SoodexTools.joinIntsPipe(previousWeekStats)
                        + "\\" + SoodexTools.joinIntsPipe(lastWeekStats));
    }

    /**
     * The first call constructs and loads, which may start or roll a week; later calls return the
     * same object until reset replaces it.
     */
    public static UserStatsMgr getInstance() {
        if (instance == null) {
            instance = new UserStatsMgr();
        }
        return instance;
    }

    /**
     * Removes every stats, counter, flag and pending-merge key, then builds a new instance whose
     * load starts a fresh week from the defaults. References to the old instance taken earlier
     * still hold its arrays.
     */
    public void reset() {
        SoodexApp.getSpMgr().removeKey("css.m_usm_001");
        resetLastPlayedDate();
        SoodexApp.getSpMgr().removeKey("css.m_usm_003");
        SoodexApp.getSpMgr().removeKey("css.m_usm_010");
        SoodexApp.getSpMgr().removeKey("css.m_usm_100");
        SoodexApp.getSpMgr().removeKey("css.m_usm_101");
        SoodexApp.getSpMgr().removeKey("css.m_usm_110");
        SoodexApp.getSpMgr().removeKey("css.m_usm_111");
        SoodexApp.getSpMgr().removeKey("css.m_usm_011");
        SoodexApp.getSpMgr().removeKey("css.m_usm_013");
        SoodexApp.getSpMgr().removeKey("sp_cg007");
        SoodexApp.getSpMgr().removeKey("sp_cg008");

        instance = new UserStatsMgr();
    }

    //endregion

    //region MERGE
    // format [stats history]
    // version\
    // firstWeek(version|date|wonSum|missedSum|diffSum|playSum|secondSum)\
    // previousWeek(version|date|wonSum|missedSum|diffSum|playSum|secondSum)\
    // lastWeek(version|date|wonSum|missedSum|diffSum|playSum|secondSum)


    public void mergeCurrentWeek(String remoteStats) {
        // A missing remote string, or one under 11 characters, counts as no remote data: the local
        // current week, or the default, is queued as the pending upload and nothing is merged.
        if (remoteStats == null || remoteStats.length() < 11) {
            SoodexApp.getSpMgr().putString("css.m_usm_011", SoodexApp.getSpMgr().getString("css.m_usm_001",
                    "1|0|0|0|0|0"));

            return;
        }

        int[] newStats = new int[StatsDataIndex.values().length];
        SoodexTools.parseIntsPipe(remoteStats, newStats);

        // Check version
        if (newStats[StatsDataIndex.VERSION.ordinal()] != currentWeekStats[StatsDataIndex.VERSION.ordinal()]) {
            // A remote week of another version is ignored entirely: nothing changes locally and
            // nothing is queued.
            return;
        }

        boolean hasChanged = false;
        boolean updateCloud = false;

        // Starts at 1 to skip the version; every other field, DATE included, ends up as the larger
        // of the two values. For example, local WON_SUM 4 against remote 6 makes local 6, while
        // local SECONDS_SUM 900 against remote 700 puts 900 into the copy queued for upload.
        for (int i = 1; i < currentWeekStats.length; i++) {
            int newStatI = newStats[i];
            int currStatI = currentWeekStats[i];

            // Update local
            if (newStatI > currStatI) {
                currentWeekStats[i] = newStatI;
                hasChanged = true;
            }
            // Update Cloud
            else if (newStatI < currStatI) {
                newStats[i] = currStatI;
                updateCloud = true;
            }
        }

        // The queued copy is written only when the local side had a higher field; otherwise any
        // value queued earlier is left in place.
        if (updateCloud) {
            SoodexApp.getSpMgr().putString("css.m_usm_011", SoodexTools.joinIntsPipe(newStats));
        }
        // Stored without stamping today as played, since no game was played here.
        if (hasChanged) {
            SoodexApp.getSpMgr().putString("css.m_usm_001", SoodexTools.joinIntsPipe(currentWeekStats));
        }
    }

    /**
     * Same scheme as mergeCurrentWeek, applied to the three stored weeks: a remote string under 37
     * characters queues the local history instead, and a different history version returns with no
     * writes.
     */
    public void mergeHistory(String remoteStats) {
        if (remoteStats == null || remoteStats.length() < 37) {
            SoodexApp.getSpMgr().putString("css.m_usm_013", SoodexApp.getSpMgr().getString("css.m_usm_003",
                    "1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"));
            return;
        }

        // The local history is read with the same default as loadHistory, and the versions are
        // compared as strings.
        String[] localHistoryValues = SoodexTools.splitToStrings(SoodexApp.getSpMgr().getString("css.m_usm_003", "1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"), '\\');
        String[] remoteHistoryValues = SoodexTools.splitToStrings(remoteStats, '\\');

        // Check version
        if (!localHistoryValues[StatsHistoryDataIndex.VERSION.ordinal()].equals(remoteHistoryValues[StatsHistoryDataIndex.VERSION.ordinal()])) {
            return;
        }

        // Merge weeks
        for (int i = 1; i < localHistoryValues.length; i++) {
            int[] newStats = new int[StatsDataIndex.values().length];
            int[] currStats = new int[StatsDataIndex.values().length];

            SoodexTools.parseIntsPipe(remoteHistoryValues[i], newStats);
            SoodexTools.parseIntsPipe(localHistoryValues[i], currStats);

            boolean updateCloud = false;
            boolean updateLocal = false;

            // Merge week stats
            for (int j = 1; j < StatsDataIndex.values().length; j++) {
                // A higher local value goes into the remote copy,
                // and a higher remote value goes into the local copy.
                int localStat = currStats[j];
                int remoteStat = newStats[j];

                // Update Cloud
                if (localStat > remoteStat) {
                    newStats[j] = localStat;
                    updateCloud = true;
                }
                // Update local
                else if (localStat < remoteStat) {
                    currStats[j] = remoteStat;
                    updateLocal = true;
                }
            }

            // Each pending write stores the whole remote history merged so far, so after the loop
            // the stored value covers every week that had a higher local field.
            if (updateCloud) {
                remoteHistoryValues[i] = SoodexTools.joinIntsPipe(newStats);
                SoodexApp.getSpMgr().putString("css.m_usm_013", SoodexTools.joinStrings(remoteHistoryValues, '\\'));
            }

            // The local history string is rewritten with all weeks merged so far; the in-memory
            // arrays are refreshed only by loadHistory at the end.
            if (updateLocal) {
                localHistoryValues[i] = SoodexTools.joinIntsPipe(currStats);
                SoodexApp.getSpMgr().putString("css.m_usm_003", SoodexTools.joinStrings(localHistoryValues, '\\'));
            }
        }

        // Reloads the arrays from the local history just written, so the score methods see the
        // merged values.
        loadHistory();
    }

    //endregion

    //region GAME

    public void recordGame(int difficulty, int maxGridColumn, int mistakeCount, int maxGameTime, int gameTime) {
        // Each call counts one game. maxGridColumn is summed into DIFFICULTY_SUM, so
        // getAverageDifficulty reports its mean times 20.
        currentWeekStats[StatsDataIndex.WON_SUM.ordinal()] += 1;
        currentWeekStats[StatsDataIndex.MISTAKE_SUM.ordinal()] += mistakeCount;
        currentWeekStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()] += maxGridColumn;

        // This check must run before saveCurrentWeek stamps today; afterwards a second game today
        // finds today equal to the last played date and adds no day.
        if (getTodayDate() > getLastPlayedDate()) {
            currentWeekStats[StatsDataIndex.DAY_SUM.ordinal()] += 1;
        }

        currentWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] += gameTime;
        saveCurrentWeek();

        // The counters and analytics are updated after the week is saved; within this method,
        // difficulty is used only here.
        incrementWinStreak(difficulty);
    }

        //endregion

    //region CALCULATIONS
    public int getWinPercentage(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        float minDen;
        float weekSum;

        // Past weeks are measured against 21 wins (3 per day for 7 days), and the current week
        // against 3 per elapsed day, today included. On Wednesday getDaysSinceMonday is 2, so 6
        // wins give 6/9, i.e. 66. The ratio is capped at 1, so 30 wins in a past week still give
        // 100.
        switch (week) {
            case FIRST_WEEK:
                weekSum = firstWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                minDen = 3 * 7;
                break;
            case PREVIOUS_WEEK:
                weekSum = previousWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                minDen = 3 * 7;
                break;
            case LAST_WEEK:
                weekSum = lastWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                minDen = 3 * 7;
                break;
            default:
                weekSum = currentWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                minDen = 3 + (3 * getDaysSinceMonday());
                break;
        }

        return (int) (Math.min(weekSum / minDen, 1) * 100);
    }

    public int getDaysPlayedPercentage(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        float minDen;
        float weekSum;

        // Past weeks divide days played by 7, and the current week divides by days elapsed
        // including today. On Wednesday, 2 days played give 2/3, i.e. 66.
        switch (week) {
            case FIRST_WEEK:
                weekSum = firstWeekStats[StatsDataIndex.DAY_SUM.ordinal()];
                minDen = 7;
                break;
            case PREVIOUS_WEEK:
                weekSum = previousWeekStats[StatsDataIndex.DAY_SUM.ordinal()];
                minDen = 7;
                break;
            case LAST_WEEK:
                weekSum = lastWeekStats[StatsDataIndex.DAY_SUM.ordinal()];
                minDen = 7;
                break;
            default:
                weekSum = currentWeekStats[StatsDataIndex.DAY_SUM.ordinal()];
                minDen = 1 + (1 * getDaysSinceMonday());
                break;
        }

        return (int) ((weekSum / minDen) * 100f);
    }

    public int getAverageDifficulty(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        float numerator;
        float denominator;

        switch (week) {
            case FIRST_WEEK:
                numerator = firstWeekStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
                denominator = firstWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case PREVIOUS_WEEK:
                numerator = previousWeekStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
                denominator = previousWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case LAST_WEEK:
                numerator = lastWeekStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
                denominator = lastWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            default:
                numerator = currentWeekStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
                denominator = currentWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
        }

        // Mean maxGridColumn per game times 20: a sum of 9 over 2 games gives 4.5 * 20 = 90. A
        // week with no wins gives 0.
        if (denominator != 0) {
            return (int) (((numerator) / denominator) * 20);
        }

        return 0;
    }

    public StatsHistoryDataIndex getLatestWeek() {
        // SECONDS_SUM above 0 marks a week with data.
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        // Checks from newest to oldest and returns the first week with data; if no week has any,
        // it falls back to the current week.
        if (currentWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0) {
            return StatsHistoryDataIndex.CURRENT_WEEK;
        } else if (lastWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0) {
            return StatsHistoryDataIndex.LAST_WEEK;
        } else if (previousWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0) {
            return StatsHistoryDataIndex.PREVIOUS_WEEK;
        } else if (firstWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0) {
            return StatsHistoryDataIndex.FIRST_WEEK;
        }
        return StatsHistoryDataIndex.CURRENT_WEEK;
    }

    public int getMistakeScore(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        float numerator;
        float denominator;

        switch (week) {
            case FIRST_WEEK:
                numerator = firstWeekStats[StatsDataIndex.MISTAKE_SUM.ordinal()];
                denominator = firstWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case PREVIOUS_WEEK:
                numerator = previousWeekStats[StatsDataIndex.MISTAKE_SUM.ordinal()];
                denominator = previousWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case LAST_WEEK:
                numerator = lastWeekStats[StatsDataIndex.MISTAKE_SUM.ordinal()];
                denominator = lastWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            default:
                //Current Week
                numerator = currentWeekStats[StatsDataIndex.MISTAKE_SUM.ordinal()];
                denominator = currentWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
        }

        // With no wins the score is 0, and more than 3 mistakes per game also gives 0. For
        // example, 3 mistakes in 2 games give a limit of 6, so 100 - 300/6 = 50.
        if (denominator > 0) {
            // Score drops from 100 with no mistakes to 0 at 3 mistakes per game
            denominator *= 3;

            if (numerator <= denominator)
                return 100 - (int) ((numerator * 100) / denominator);
        }

        return 0;
    }

    public int getSpeedScore(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        float numerator;
        float denominator;

        switch (week) {
            case FIRST_WEEK:
                numerator = firstWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()];
                denominator = firstWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case PREVIOUS_WEEK:
                numerator = previousWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()];
                denominator = previousWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            case LAST_WEEK:
                numerator = lastWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()];
                denominator = lastWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
            default:
                //Current Week
                numerator = currentWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()];
                denominator = currentWeekStats[StatsDataIndex.WON_SUM.ordinal()];
                break;
        }

        // Picks a band from the average seconds per game: below 600 gives 100, then 80, 60 and 40
        // in 600-second steps, and 20 from 2400 up. For example, 3 games totalling 2700 s average
        // 900 and give 80. A week with no wins scores 0.
        if (denominator != 0) {
            // Average seconds per won game
            numerator = numerator / denominator;

            if (numerator < 600) {
                return 100;
            }
            else if (numerator < 1200) {
                return 80;
            }
            else if (numerator < 1800) {
                return 60;
            }
            else if (numerator < 2400) {
                return 40;
            }
            else {
                return 20;
            }
        }

        return 0;
    }

    public String getWeekLabel(StatsHistoryDataIndex week) {
        String label = "-";

        try {
            // Load history if not loaded yet
            if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
                loadHistory();
            }

            int mondayTimestamp;
            switch (week) {
                case FIRST_WEEK:
                    mondayTimestamp = firstWeekStats[StatsDataIndex.DATE.ordinal()];
                    break;
                case PREVIOUS_WEEK:
                    mondayTimestamp = previousWeekStats[StatsDataIndex.DATE.ordinal()];
                    break;
                case LAST_WEEK:
                    mondayTimestamp = lastWeekStats[StatsDataIndex.DATE.ordinal()];
                    break;
                default:
                    mondayTimestamp = currentWeekStats[StatsDataIndex.DATE.ordinal()];
                    break;
            }

            // A date of 0 means no data, so the default label is kept
            if (mondayTimestamp > 0) {
                // DATE is the packed Monday, so its digits split into four for the year, two for
                // the month and two for the day; Calendar's month is zero-based, hence the minus
                // one. The label runs from that Monday to six days later in the default locale's
                // short date style. Any exception is logged, and the label keeps whatever was
                // built before it.
                String mondayTimestampStr = String.valueOf(mondayTimestamp);
                Calendar cal = Calendar.getInstance();
                cal.set(Integer.parseInt(mondayTimestampStr.substring(0, 4)),
                        Integer.parseInt(mondayTimestampStr.substring(4, 6)) - 1,
                        Integer.parseInt(mondayTimestampStr.substring(6, 8)));
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                label = formatter.format(cal.getTimeInMillis());
                cal.add(Calendar.DAY_OF_WEEK, 6);
                label += " - " + formatter.format(cal.getTimeInMillis());
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return label;
    }

    public boolean hasData(StatsHistoryDataIndex week) {
        // Load history if not loaded yet
        if (firstWeekStats[StatsDataIndex.VERSION.ordinal()] == 0) {
            loadHistory();
        }

        // A week has data when its SECONDS_SUM is positive; any other selector returns false.
        switch (week) {
            case FIRST_WEEK:
                return firstWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0;
            case PREVIOUS_WEEK:
                return previousWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0;
            case LAST_WEEK:
                return lastWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0;
            case CURRENT_WEEK:
                return currentWeekStats[StatsDataIndex.SECONDS_SUM.ordinal()] > 0;
        }

        return false;
    }

    /**
     * Mean of the five scores: summing and scaling by 100/500 is the same as dividing by 5, then
     * truncating. For example, 66 + 66 + 90 + 80 + 50 = 352 gives 70.
     */
    public int getOverallScore(StatsHistoryDataIndex week) {
        return (int) ((getWinPercentage(week) +
                getDaysPlayedPercentage(week) +
                getAverageDifficulty(week) +
                getSpeedScore(week) +
                getMistakeScore(week)) * 100F / 500F);
    }


    //endregion

    //region CURRENT GAME
    private static void markRecorded() {
        // Set only at the end of rollWeeks; isRecorded reads it and clearRecordedFlag removes it.
        SoodexApp.getSpMgr().putBoolean("css.m_usm_010", true);
    }

    public static boolean isRecorded() {
        return SoodexApp.getSpMgr().getBoolean("css.m_usm_010", false);
    }

    public static void clearRecordedFlag() {
        SoodexApp.getSpMgr().removeKey("css.m_usm_010");
    }

    /**
     * Removes the two pending strings queued by mergeCurrentWeek and mergeHistory, not the flag
     * set by markRecorded.
     */
    public static void clearRecordedFlags() {
        SoodexApp.getSpMgr().removeKey("css.m_usm_011");
        SoodexApp.getSpMgr().removeKey("css.m_usm_013");
    }

    /**
     * The current-week string queued by mergeCurrentWeek, or empty when nothing is queued.
     */
    public static String getPendingCurrentWeek() {
        return SoodexApp.getSpMgr().getString("css.m_usm_011", "");
    }

    /**
     * The history string queued by mergeHistory, or empty when nothing is queued.
     */
    public static String getPendingHistory() {
        return SoodexApp.getSpMgr().getString("css.m_usm_013", "");
    }
    //endregion CURRENT GAME
}
