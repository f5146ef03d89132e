/*
 * Keeps the player's persistent state in the key-value store returned by SoodexApp.getSpMgr():
 * coins, level progress, best scores per difficulty, daily challenge records, profile and pro
 * status. Level progress is one string in which index 0 is a leading character and each later
 * index holds '0'..'3' for one level. The current month's daily challenge record is stored as
 * "monthKey|days|scoreChar" and cached in cachedProfileParts. A second string holds one score
 * character per month. The import paths applyGameProgress, mergeDailyChallengeProgress and
 * mergeDailyProgress keep the higher value at each position and set the flags sp_us033 or
 * spus_0331, which isProfileDirty and isDailyChallengeDirty read. Several updates also send
 * analytics events through FirebaseMgr.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;

import java.security.InvalidParameterException;

/**
 * Every member is static. The stored keys hold all of the state, apart from the two cached fields
 * defaultProgress and cachedProfileParts, so each read goes back to the store.
 */
public class UserMgr {

    /**
     * Offsets added to the level stored under spus_0401. onLevelReached raises the milestone flag
     * when a new highest level equals that base plus one of these offsets.
     */
    private static final int[] levelMilestones = {2, 7, 15, 25, 50, 75};
    /**
     * Built once from PageMgr.getTotalLevels() when the class loads, giving "3" followed by one
     * '0' per level, so level n sits at index n. The field is not final so that
     * resetDefaultProgress can rebuild it when the total changes.
     */
    private static String defaultProgress = "3" + new String(new char[PageMgr.getTotalLevels()]).replace("\0", "0");
    /**
     * 32 characters: index 0 is 'x' and indexes 1..31 are one '0' per day of a month.
     * getProfileParts swaps in this value when the stored day string is shorter than this.
     */
    private static final String PROFILE_PLACEHOLDER = "x" + new String(new char[31]).replace("\0", "0");
    /**
     * Record used when none is stored: month key "000000", an empty day string and a score
     * character of '\0', separated by pipes as getProfileParts expects.
     */
    private static final String DEFAULT_SAVE_DATA = "000000|" + PROFILE_PLACEHOLDER + "|" + '\0';

    // High score per difficulty
    public static boolean updateDifficultyRecord(int difficulty, int score) {
        // difficulty must be 0..5; 0 shares the record of 1, as it shares its leaderboard. A
        // tie does not rewrite the record.
        int[] records = loadDifficultyRecords();
        // Maps 0 and 1 to slot 0 and 5 to slot 4. A value above 5 overruns the five-slot array.
        int index = Math.max(difficulty, 1) - 1;

        if (records[index] < score) {
            records[index] = score;
            // The whole array is written back as a pipe-joined string. The other four records are
            // rewritten unchanged.
            SoodexApp.getSpMgr().putString("sp8d", SoodexTools.joinIntsPipe(records));
            return true;
        }

        return false;
    }

    private static int[] loadDifficultyRecords() {
        int[] records = new int[5];
        // A missing key parses as five zeros, so a first score above 0 always becomes a record.
        SoodexTools.parseIntsPipe(SoodexApp.getSpMgr().getString("sp8d", "0|0|0|0|0"), records);
        return records;
    }

    public static int getDifficultyRecord(int difficulty) {
        // Any value outside 1..5, including 0, reads as 0 instead of sharing slot 0 as the update
        // path does.
        if (difficulty >= 1 && difficulty <= 5) {
            return loadDifficultyRecords()[difficulty - 1];
        }
        return 0;
    }

    public static String getDifficultyName(Context context, int difficulty) {
        String difficultyName;

        // A null context or any difficulty outside 0..4 gives an empty string. Difficulty 5
        // therefore has a record but no name here.
        if (context != null) {
            switch (difficulty) {
                case 0:
                    difficultyName = context.getString(R.string.GM_veryEasy);
                    break;
                case 1:
                    difficultyName = context.getString(R.string.GM_easy);
                    break;
                case 2:
                    difficultyName = context.getString(R.string.GM_normal);
                    break;
                case 3:
                    difficultyName = context.getString(R.string.GM_hard);
                    break;
                case 4:
                    difficultyName = context.getString(R.string.GM_master);
                    break;
                default:
                    difficultyName = "";
                    break;
            }
        } else {
            difficultyName = "";
        }

        return difficultyName;
    }

    public static int[] getDailyChallengeRange(int year, int month) {
        int[] range = new int[2];
        // The default is a single '\0', so month position 0 reads as a zero range while no record
        // exists.
        String records = SoodexApp.getSpMgr().getString("spus_0332", Character.toString('\000'));

        int monthPosition;
        try {
            // An out-of-range month is logged and gives {0, 0} instead of failing the caller.
            monthPosition = DailyChallengeMgr.getMonthPosition(year, month);
        } catch (IndexOutOfBoundsException e) {
            SoodexApp.logException(e);
            return new int[2];
        }
        if (monthPosition < records.length()) {
            char value = records.charAt(monthPosition);
            // A score character above 'd' (100) carries the 100-point bonus from
            // mergeDailyChallengeProgress. For example, character 145 gives {1, 45}, and character
            // 60 gives {0, 60}.
            if (value > 'd') {
                range[0] = 1;
                range[1] = value - 100;
            } else {
                range[1] = value;
            }
        }

        return range;
    }

    public static void updateDailyChallengeRecord(int year, int month, int recordValue) {
        boolean changed = false;
        String records = SoodexApp.getSpMgr().getString("spus_0332", "");

        int monthPosition;
        try {
            monthPosition = DailyChallengeMgr.getMonthPosition(year, month);
        } catch (IndexOutOfBoundsException e) {
            SoodexApp.logException(e);
            return;
        }

        // Pads the record string with '\0' up to monthPosition, so every earlier month keeps a
        // zero slot. Only the slot for the target month is compared.
        for (int i = 0; i <= monthPosition; i++) {
            if (i >= records.length()) {
                records = records + '\000';
                changed = true;
            }

            // The score is compared as a character code, so only a strictly higher value replaces
            // the stored one. For example, 145 replaces 60, but 60 does not replace 145.
            if (i == monthPosition && recordValue > records.charAt(i)) {
                records = SoodexTools.replaceCharAt(records, (char) recordValue, i);
                changed = true;
            }
        }

        // The dirty flag spus_0331 is set together with the save, and only when padding or a
        // higher score actually changed the string.
        if (changed) {
            SoodexApp.getSpMgr().putString("spus_0332", records);
            SoodexApp.getSpMgr().putInt("spus_0331", 1);
        }
    }

    public static int getCoins() {
        return SoodexApp.getSpMgr().getInt("sp8", 0);
    }

    public static void setCoins(int coins) {
        SoodexApp.getSpMgr().putInt("sp8", coins);
        // Setting the balance directly also drops the tally of coins earned, which earnCoins,
        // spendCoins and addBonusCoins keep.
        clearCoinsEarned();
    }

    private static void resetDailyProgressKeys() {
        SoodexApp.getSpMgr().removeKey("spus_0332");
        SoodexApp.getSpMgr().removeKey("spus_0333");
        SoodexApp.getSpMgr().removeKey("spus_0332b");
    }

    public static void resetDailyChallengeData() {
        SoodexApp.getSpMgr().removeKey("spus_0330");
        SoodexApp.getSpMgr().removeKey("spus_0331");
        // The stored record was removed, so the cache is replaced with empty slots. The next
        // getProfileParts call then parses the default record again.
        cachedProfileParts = new String[3];
    }


    public static String getPlayerTag() {
        // Returns the literal text "null", not a null reference, when no tag is stored.
        return SoodexApp.getSpMgr().getString("sp_us004", "null");
    }

    public static void saveProfileKey(String profileKey) {
        SoodexApp.getSpMgr().putString("sp_us004", profileKey);
    }

    /**
     * Drops the signed-in player's tag and name, the two values stored on sign-in.
     */
    public static void clearPlayer() {
        SoodexApp.getSpMgr().removeKey("sp_us004");
        SoodexApp.getSpMgr().removeKey("sp_us001x");
    }

    public static void setFcmToken(String token) {
        SoodexApp.getSpMgr().putString("sp_us005", token);
    }

    public static void setLastAdNetwork(int network) {
        SoodexApp.getSpMgr().putInt("spus_0327", network);
    }

    public static int getCoinsEarned() {
        return SoodexApp.getSpMgr().getInt("sp8f", 0);
    }

    public static void trackInterstitialShown() {
        try {
            int count = SoodexApp.getSpMgr().getInt("spus_0326", 0) + 1;
            SoodexApp.getSpMgr().putInt("spus_0326", count);
            // Logs an event at counts 50 and 100, then every 250 below 1000 (250, 500, 750), and
            // after that only at multiples of 500. For example, 150 and 1250 log nothing, while
            // 1500 logs.
            if (count <= 100 && SoodexTools.mod(count, 50) == 0 || count < 1000 && SoodexTools.mod(count, 250) == 0 || SoodexTools.mod(count, 500) == 0)
                FirebaseMgr.logCustomEvent("sdx_interstitialShown_" + String.valueOf(count), null);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    public static void trackRevenue(int adValue) {
        try {
            // The revenue value is divided by 1000 before it is added. Zero or negative results
            // are skipped and leave both the total and the threshold unchanged.
            float revenue = FirebaseMgr.getRevenueValue(adValue) / 1000.0F;

            if (revenue > 0.0F) {
                float totalRevenue = SoodexApp.getSpMgr().getFloat("spus_0324", 0.0F) + revenue;
                float threshold = SoodexApp.getSpMgr().getFloat("spus_0325", 0.1F);
                SoodexApp.getSpMgr().putFloat("spus_0324", totalRevenue);
                // At most one threshold is passed per call. For example, with a threshold of 0.1,
                // a total going from 0.05 to 0.35 logs "0_1" and moves the threshold to 0.2, even
                // though 0.2 and 0.3 were also passed.
                if (totalRevenue > threshold) {
                    String label;
                    // Below 2.0 the threshold rises in steps of 0.1 and is labelled with one
                    // decimal. From 2.0 upward it rises by 1, rounded to a whole number, and is
                    // labelled with no decimals.
                    if (threshold < 2.0F) {
                        label = String.format("%.1f", threshold);
                        SoodexApp.getSpMgr().putFloat("spus_0325", threshold + 0.1F);
                    } else {
                        label = String.format("%.0f", threshold);
                        SoodexApp.getSpMgr().putFloat("spus_0325", Math.round(threshold + 1.0F));
                    }

                    // String.format uses the default locale, which may write a comma as the
                    // decimal separator. Both '.' and ',' become '_', so the event name is the
                    // same in every locale.
                    FirebaseMgr.logCustomEvent("sdx_revenueScore_" + label.replace(".", "_").replace(",", "_"), null);
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    public static int getLevelIndex() {
        // -1 means no explicit index has been set. Other methods then derive the difficulty from
        // the highest level.
        return SoodexApp.getSpMgr().getInt("sp8a", -1);
    }

    public static void setLevelIndex(int levelIndex) {
        SoodexApp.getSpMgr().putInt("sp8a", levelIndex);
    }

    public static int getCountByType(int levelType) {
        int count;
        switch (levelType) {
            case -1:
                // Type -1 is the sum of types 1, 2 and 3. Type 0 and any unknown type give 0.
                count = getCountByType(1) + getCountByType(2) + getCountByType(3);
                break;
            case 0:
            default:
                count = 0;
                break;
            case 1:
                count = SoodexApp.getSpMgr().getInt("sp8c", 0);
                break;
            case 2:
                count = SoodexApp.getSpMgr().getInt("css.m_UM_100", 0);
                break;
            case 3:
                count = SoodexApp.getSpMgr().getInt("css.m_UM_200", 0);
        }

        return count;
    }

    public static int getSecondaryCount(int levelType) {
        int count;
        switch (levelType) {
            case 2:
                count = SoodexApp.getSpMgr().getInt("css.m_UM_101", 0);
                break;
            default:
                // Only type 2 keeps a secondary counter. For any other type, -1 is returned.
                count = -1;
        }

        return count;
    }

    public static void setCountByType(int levelType, int count) {
        switch (levelType) {
            case 1:
                SoodexApp.getSpMgr().putInt("sp8c", count);
                break;
            case 2:
                SoodexApp.getSpMgr().putInt("css.m_UM_100", count);
                // Setting the type 2 count drops its secondary counter, which then reads as 0.
                SoodexApp.getSpMgr().removeKey("css.m_UM_101");
            case 0:
            default:
                break;
            case 3:
                SoodexApp.getSpMgr().putInt("css.m_UM_200", count);
        }

    }

    public static void addCountByType(int levelType, int delta) {
        // For type 0 or an unknown type, the sum is worked out but nothing is written.
        int total = getCountByType(levelType) + delta;
        switch (levelType) {
            case 1:
                SoodexApp.getSpMgr().putInt("sp8c", total);
            default:
                break;
            case 2:
                SoodexApp.getSpMgr().putInt("css.m_UM_100", total);
                // The secondary counter for type 2 moves by the same delta as the main count,
                // starting from 0 when it is absent.
                SoodexApp.getSpMgr().putInt("css.m_UM_101", getSecondaryCount(levelType) + delta);
                break;
            case 3:
                SoodexApp.getSpMgr().putInt("css.m_UM_200", total);
        }

    }

    public static int getCurrentDifficulty() {
        // Uses only the highest level and ignores any explicit level index, unlike
        // getDifficultyNameFor.
        return LevelMgr.getDifficultyForSize(getHighestLevel());
    }

    public static boolean checkSaveKey(String saveId) {
        boolean matches = true;

        // Compares the first six characters of the stored record, which is the month key. The
        // stored string must therefore be at least six characters long.
        if (!SoodexApp.getSpMgr().getString("spus_0330", DEFAULT_SAVE_DATA).substring(0, 6).equals(saveId)) {
            matches = false;
            // On a mismatch the record is reset for the new key, with an empty day string and a
            // '\0' score, and the cache is dropped so that readers see the new record.
            SoodexApp.getSpMgr().putString("spus_0330", saveId + "|" + PROFILE_PLACEHOLDER + "|" + '\0');
            cachedProfileParts = new String[3];
        }

        return matches;
    }

    public static int getDefaultCount() {
        return 0;
    }

    public static void resetAllData() {
        SPMgr spMgr = SoodexApp.getSpMgr();
        // Removes the profile, ids, coins, level progress, counts, records and dirty flag. The
        // daily challenge keys are then removed by the two helpers below.
        spMgr.removeKey("sp8e");
        spMgr.removeKey("sp_us002");
        spMgr.removeKey("sp_us001x");
        spMgr.removeKey("sp8");
        clearCoinsEarned();
        spMgr.removeKey("sp8a");
        spMgr.removeKey("sp8b");
        spMgr.removeKey("sp8c");
        spMgr.removeKey("css.m_UM_100");
        spMgr.removeKey("css.m_UM_101");
        spMgr.removeKey("css.m_UM_200");
        spMgr.removeKey("sp8d");
        spMgr.removeKey("sp8g");
        spMgr.removeKey("sp_us033");

        resetDailyChallengeData();
        resetDailyProgressKeys();
        spMgr.removeKey("sp_us003");
        SoodexApp.getSpMgr().removeKey("sp24a");
        SoodexApp.getSpMgr().removeKey("sp3");
        // Coins were removed above, so this puts back the starting balance of 3.
        initCoinsIfMissing();
        UserStatsMgr.getInstance().reset();

        AchievementMgr.resetStorage();

        spMgr.removeKey("spus_0322");
        spMgr.removeKey("spus_0324");
        spMgr.removeKey("spus_0325");
        spMgr.removeKey("spus_0326");
        spMgr.removeKey("spus_0340");
        spMgr.removeKey("spus_0400");
        spMgr.removeKey("spus_0401");
    }

    public static void advanceLevel() {
        int levelIndex = getLevelIndex();
        // Without an explicit index, the difficulty derived from the highest level is the starting
        // point.
        if (levelIndex == -1) {
            levelIndex = LevelMgr.getDifficultyForSize(getHighestLevel());
        }

        // The index grows by one up to 3, and to 4 only when getDifficultyTier reports tier 4. The
        // highest level at that moment is saved as the base for the milestone check in
        // onLevelReached.
        if (levelIndex < 3 || levelIndex == 3 && getDifficultyTier() == 4) {
            SoodexApp.getSpMgr().putInt("spus_0401", getHighestLevel());
            levelIndex++;
            setLevelIndex(levelIndex);
        }
    }

    /**
     * Acts only when level exceeds the stored highest level. "level_range" is level / 100 in
     * integer division, so 245 gives "2".
     */
    public static void onLevelReached(int level) {
        if (level > getHighestLevel()) {
            SoodexApp.getSpMgr().putInt("sp8b", level);
            // The new highest level is stored before the achievement check runs.
            unlockLevelAchievements(level);

            FirebaseMgr.setUserProperty("level_range", String.valueOf(level / 100));

            int lastLevel = FirebaseMgr.getLastLevel();
            boolean isLastLevel = level == lastLevel;
            // The property is set to "true" only when the level equals FirebaseMgr.getLastLevel().
            // It is never set back to false here.
            if (isLastLevel)
                FirebaseMgr.setUserProperty("last_level", String.valueOf(isLastLevel));

            int milestoneBase = SoodexApp.getSpMgr().getInt("spus_0401", 1);

            for (int i = 0; i < levelMilestones.length; i++) {
                // Example: with a stored base of 40, reaching level 42, 47, 55, 65, 90 or 115 sets
                // the milestone flag. With no base stored, the base is 1.
                if (level == milestoneBase + levelMilestones[i]) {
                    SoodexApp.getSpMgr().putBoolean("spus_0400", true);
                    break;
                }
            }
        }
    }

    public static void setCoinCap(int coinCap) {
        // Values above 30 are ignored. getCoinCap falls back to 15 when no cap is stored.
        if (coinCap <= 30)
            SoodexApp.getSpMgr().putInt("spus_5000", coinCap);
    }

    /**
     * Zero and negative ids are ignored.
     */
    public static void setUserId(int userId) {
        if (userId > 0)
            SoodexApp.getSpMgr().putInt("sp_us002", userId);
    }

    public static int getUserId() {
        return SoodexApp.getSpMgr().getInt("sp_us002", 0);
    }

    public static int getCoinCap() {
        int coinCap;
        // Pro users always get a cap of 30, whatever value is stored.
        if (isPro())
            coinCap = 30;
        else
            coinCap = SoodexApp.getSpMgr().getInt("spus_5000", 15);

        return coinCap;
    }

    public static void earnCoins(int coinsToEarn) {
        int coins = SoodexApp.getSpMgr().getInt("sp8", 0);
        int cap = getCoinCap();
        // Nothing is added or logged when the balance is already at or above the cap.
        if (coins >= cap)
            return;
        int newCoins = coins + coinsToEarn;
        // Clamps to the cap and reduces the credited amount to match. For example, 12 coins with a
        // cap of 15 and 5 to earn ends at 15 coins, with 3 counted and logged.
        if (newCoins > cap) {
            newCoins = cap;
            coinsToEarn = cap - coins;
        }

        SoodexApp.getSpMgr().putInt("sp8", newCoins);
        addCoinsEarned(coinsToEarn);

        // Analytics failures are only logged, so the coin update above stays in place.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("virtual_currency_name", "coins");
            bundle.putInt("value", coinsToEarn);
            FirebaseMgr.logEvent("earn_virtual_currency", bundle);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

    }

    public static boolean spendCoins(int coinsToSpend) {
        int coins = SoodexApp.getSpMgr().getInt("sp8", 0);
        boolean spent;
        // An overdraft changes nothing and returns false. Spending 0 succeeds and still logs an
        // event.
        if (coinsToSpend <= coins) {
            SoodexApp.getSpMgr().putInt("sp8", coins - coinsToSpend);
            // Spending reduces the earned tally by the same amount, so the tally is the net change
            // in coins.
            addCoinsEarned(coinsToSpend * -1);

            try {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "N/A");
                bundle.putString("virtual_currency_name", "coins");
                bundle.putInt("value", coinsToSpend);
                FirebaseMgr.logEvent("spend_virtual_currency", bundle);
            } catch (Exception e) {
                SoodexApp.logException(e);
            }

            spent = true;
        } else {
            spent = false;
        }
        return spent;
    }

    public static void undoLevelAdvance() {
        int levelIndex = getLevelIndex();

        // Only an index of 2 or more steps down. An unset index (-1) or an index of 1 stays as it
        // is.
        if (levelIndex > 1) {
            SoodexApp.getSpMgr().putInt("spus_0401", getHighestLevel());
            setLevelIndex(levelIndex - 1);
        }
    }

    public static void addCoinsEarned(int delta) {
        int total = getCoinsEarned() + delta;
        SoodexApp.getSpMgr().putInt("sp8f", total);
    }

    public static void clearCoinsEarned() {
        SoodexApp.getSpMgr().removeKey("sp8f");
    }

    public static int getHighestLevel() {
        // Defaults to 1, so a fresh player counts as having reached level 1.
        return SoodexApp.getSpMgr().getInt("sp8b", 1);
    }

    public static void addBonusCoins() {
        // Adds 30 coins without checking the cap that earnCoins applies.
        int coins = SoodexApp.getSpMgr().getInt("sp8", 0) + 30;
        SoodexApp.getSpMgr().putInt("sp8", coins);
        addCoinsEarned(30);
    }

    public static void submitLeaderboardScore(Context context, int difficulty, int level, int score) {
        String leaderboardId;

        // A score is submitted only when it beats the stored record for its difficulty. The record
        // is saved first, even if submitting fails later.
        if (updateDifficultyRecord(difficulty, score)) {
            switch (difficulty) {
                // Difficulties 0 and 1 share the easy leaderboard. Difficulty 5 updates the record
                // but has no leaderboard, so nothing is sent.
                case 0:
                case 1:
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_easy);
                    break;
                case 2:
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_normal);
                    break;
                case 3:
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_hard);
                    break;
                case 4:
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_master);
                    break;
                default:
                    leaderboardId = null;
            }

            try {
                if (leaderboardId != null) {
                    // Submitting needs a signed-in account. Without one the new record stays local
                    // only.
                    if (SoodexApp.getSignInAccount() != null) {
                        Games.getLeaderboardsClient(context, SoodexApp.getSignInAccount()).submitScore(leaderboardId, score);
                    }
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    public static void initCoinsIfMissing() {
        // The same value is passed as the default and compared against, so a missing key is
        // detected and set to 3. An existing balance, including 0, is left as it is.
        if (SoodexApp.getSpMgr().getInt("sp8", -11111978) == -11111978) {
            SoodexApp.getSpMgr().putInt("sp8", 3);
        }
    }

    private static void unlockLevelAchievements(int level) {
        int levelIndex = getLevelIndex();

        // Without an explicit index, reaching exactly the level size for difficulty 1, 2 or 3 sets
        // that difficulty's flag and ends the method, skipping the checks below.
        if (levelIndex == -1) {
            int size = LevelMgr.getSizeForDifficulty(1);
            if (level == size) {
                SoodexApp.getSpMgr().putBoolean("sp_gdf000", true);
                return;
            }
            size = LevelMgr.getSizeForDifficulty(2);
            if (level == size) {
                SoodexApp.getSpMgr().putBoolean("sp_gdf001", true);
                return;
            }
            size = LevelMgr.getSizeForDifficulty(3);
            if (level == size) {
                SoodexApp.getSpMgr().putBoolean("sp_gdf002", true);
                return;
            }
        }

        if (level >= LevelMgr.getSizeForDifficulty(4)) {
            // At or beyond the level size for difficulty 4, an explicit index other than 4 is
            // forced to 4. An unset index stays unset.
            if (levelIndex != -1 && levelIndex != 4)
                setLevelIndex(4);

            if (level == LevelMgr.getSizeForDifficulty(4)) {
                SoodexApp.getSpMgr().putBoolean("sp_gdf003", true);
            }
        }

        if (level == 560)
            SoodexApp.getSpMgr().putBoolean("sp_gf001", true);
    }

    public static void resetDefaultProgress() {
        // Builds the same shape as the initial value of defaultProgress: "3" followed by one '0'
        // per level.
        StringBuffer stringbuffer = new StringBuffer("3");
        int totalLevels = PageMgr.getTotalLevels();

        for (int i = 0; i < totalLevels; i++) {
            stringbuffer.append("0");
        }

        defaultProgress = stringbuffer.toString();
    }

    public static void applyGameProgress(String newProgress, int filterMode) {
        String currentProgress = getGameProgress();

        // Holds the stored range of levels where local progress is ahead. The loop widens it and
        // the end of the method saves it.
        int[] levelRange = getLevelRange();

        // A null import becomes "x". After padding, its characters are all treated as zero.
        if (newProgress == null) {
            newProgress = "x";
        }

        int startIndex;
        int endIndex;

        // In whole mode, index 0 of both strings is the leading character. The import's leading
        // character is dropped so that its index 0 lines up with level 1.
        if (filterMode == 0) {            // Whole progress string
            startIndex = 1;
            endIndex = currentProgress.length() - 1;

            if (newProgress.length() > 1) {
                newProgress = newProgress.substring(1);
            }
        } else {                        // One block of 25 levels
            // Block mode has no leading character. For example, filterMode 3 covers levels 51..75,
            // and newProgress.charAt(0) is level 51.
            startIndex = ((filterMode - 1) * 25) + 1;
            endIndex = (filterMode * 25);
        }


        int levelDiff = (endIndex - startIndex + 1);

        if (newProgress.length() < levelDiff) {
            // A short import is padded on the right with '0' to the span length. For example, "23"
            // over a 25-level block becomes "23" followed by 23 zeros.
            newProgress = String.format("%1$-" + levelDiff + "s", newProgress).replace(' ', '0');
        }

        int newId = 0;
        boolean isDirty = false;
        int totalStars = 0;
        int completedCount = 0;

        for (int levelId = startIndex; levelId <= endIndex; levelId++) {
            // Character codes 48..51 are '0'..'3'. Anything else is turned into '0' in either
            // string before the two are compared.
            if (newProgress.charAt(newId) != 48 && newProgress.charAt(newId) != 49 && newProgress.charAt(newId) != 50 && newProgress.charAt(newId) != 51)
                newProgress = SoodexTools.replaceCharAt(newProgress, '0', newId);  // Treat invalid chars as '0'

            if (currentProgress.charAt(levelId) != 48 && currentProgress.charAt(levelId) != 49 && currentProgress.charAt(levelId) != 50 && currentProgress.charAt(levelId) != 51)
                currentProgress = SoodexTools.replaceCharAt(currentProgress, '0', levelId);  // Treat invalid chars as '0'

            if (Character.getNumericValue(newProgress.charAt(newId)) > Character.getNumericValue(currentProgress.charAt(levelId))) { // If imported status is better
                char[] newLp = currentProgress.toCharArray();
                newLp[levelId] = newProgress.charAt(newId);
                currentProgress = new String(newLp);
                isDirty = true; // Change and save
            } else if (Character.getNumericValue(newProgress.charAt(newId)) < Character.getNumericValue(currentProgress.charAt(levelId))) {
                if (levelRange[0] == 0) {
                    levelRange[0] = levelId;
                }

                levelRange[1] = levelId;
            }

            // Stars and completed levels are counted from the merged local value, not from the
            // import.
            totalStars += Character.getNumericValue(currentProgress.charAt(levelId));
            if (Character.getNumericValue(currentProgress.charAt(levelId)) > 0) {
                ++completedCount;
            }

            ++newId;
        }

        if (filterMode == 0) {
            int highestLevel = getHighestLevel();

            // Walks from the end. The highest level rises to position + 1 of any non-zero digit at
            // or beyond it, and onLevelReached is called for each raise. Every '0' at or below the
            // highest level, including index 0 if it is '0', becomes '1'.
            for (newId = currentProgress.length() - 1; newId >= 0; --newId) {
                if (currentProgress.charAt(newId) != '0' && newId >= highestLevel) {
                    highestLevel = newId + 1;
                    onLevelReached(highestLevel);
                }

                if (currentProgress.charAt(newId) == '0' && newId <= highestLevel) {
                    currentProgress = SoodexTools.replaceCharAt(currentProgress, '1', newId);
                }
            }
        } else if (completedCount > 0) {
            // In block mode the reported level is the start of the block plus the completed count.
            // For example, block 2 (levels 26..50) with 10 completed reports level 36.
            onLevelReached(startIndex + completedCount);
        }

        if (filterMode == 0) {
            SoodexApp.getSpMgr().removeKey("sp_us033");
            setCountByType(1, totalStars);
            // The page is the highest level divided by 35, rounded up. For example, level 71 gives
            // page 3.
            PageMgr.setPage((int) Math.ceil((double) getHighestLevel() / 35.0));
            SoodexApp.getSpMgr().putBoolean("sp_mp001", true);
        }

        // The progress string is written only when the import raised at least one level.
        if (isDirty)
            SoodexApp.getSpMgr().putString("sp8g", currentProgress);

        // The range is saved only when both ends are set. Otherwise it is cleared, and
        // clearLevelRange also drops the coins-earned tally.
        if (levelRange[0] > 0 && levelRange[1] > 0)
            SoodexApp.getSpMgr().putString("sp8h2", SoodexTools.joinIntsPipe(levelRange));
        else
            clearLevelRange();
    }

    public static void saveNickname(String nickname) {
        // The nickname is stored only once a profile exists, and a null nickname is ignored.
        if (getProfile() != null && nickname != null)
            SoodexApp.getSpMgr().putString("sp_us001x", nickname);
    }

    public static String getNickname() {
        return SoodexApp.getSpMgr().getString("sp_us001x", null);
    }

    public static boolean switchProfile(String newProfile) {
        boolean switched;
        if (newProfile == null) {
            SoodexApp.logException(new NullPointerException("Profile NULL!"));
            switched = false;
        } else {
            String currentProfile = getProfile();
            // Passing the current profile again changes nothing and returns false.
            if (newProfile.equals(currentProfile)) {
                switched = false;
            } else {
                // Moving from one profile to another wipes all player data first. A first profile
                // keeps what is already stored.
                if (currentProfile != null) {
                    resetAllData();
                }

                // This comes after resetAllData, which removes the dirty flag, so the new profile
                // is always marked dirty.
                markProfileDirty();
                SoodexApp.getSpMgr().putString("sp8e", newProfile);
                switched = true;
            }
        }

        return switched;
    }

    public static String getProfileData() {
        String profileData;
        try {
            // Index 1 is the day string. Any failure while reading the record falls back to the
            // empty placeholder.
            profileData = getProfileParts()[1];
        } catch (Exception e) {
            SoodexApp.logException(e);
            profileData = PROFILE_PLACEHOLDER;
        }

        return profileData;
    }

    // Cached parts of the stored daily challenge record
    private static String[] cachedProfileParts = new String[3];

    /**
     * Reparses the stored record when any slot is empty. It returns the cached array itself, so
     * callers that write into it change the cache until a caller replaces the array.
     */
    public static String[] getProfileParts() {
        if (cachedProfileParts[0] == null || cachedProfileParts[1] == null || cachedProfileParts[2] == null)
            SoodexTools.parseStringsPipe(SoodexApp.getSpMgr().getString("spus_0330", DEFAULT_SAVE_DATA), cachedProfileParts);

        // A day string shorter than 32 characters is replaced by the placeholder, so indexes 1..31
        // can always be read.
        if (cachedProfileParts[1].length() < PROFILE_PLACEHOLDER.length())
            cachedProfileParts[1] = PROFILE_PLACEHOLDER;

        return cachedProfileParts;
    }


    public static String getProfile() {
        return SoodexApp.getSpMgr().getString("sp8e", null);
    }

    /**
     * Merges one month of daily progress. Both strings use index 0 as a leading character and
     * indexes 1..31 as days with digits '0'..'3'. Nothing is merged unless monthKey equals
     * the stored month key in parts[0].
     */
    public static void mergeDailyChallengeProgress(String monthKey, String newProgress) {
        int dayLimit = 31;
        if (newProgress != null && newProgress.length() != 0) {
            try {
                // Merging stops at the current day. If the day cannot be read, all 31 days are
                // used.
                dayLimit = SoodexApp.getDailyChallengeMgr().getDay();
            } catch (Exception e) {
                SoodexApp.logException(e);
            }

            String[] parts = getProfileParts();
            // A progress string for another month is logged and dropped without any change.
            if (!monthKey.equals(parts[0])) {
                SoodexApp.logException(new InvalidParameterException("LocalYM: " + parts[0] + " VS ParameterYM: " + monthKey));
            } else {
                String localProgress = parts[1];
                int score = 0;
                boolean changed = false;

                int day;
                // Merges each day while it is inside the day limit and inside both strings. For
                // each day the higher digit wins, and the merged digit adds to the score.
                for (day = 1; day <= dayLimit && day < newProgress.length() && day < localProgress.length(); ++day) {
                    char c = newProgress.charAt(day);
                    if (c != 48 && c != 49 && c != 50 && c != 51)
                        newProgress = SoodexTools.replaceCharAt(newProgress, '0', day);

                    c = localProgress.charAt(day);
                    if (c != 48 && c != 49 && c != 50 && c != 51)
                        localProgress = SoodexTools.replaceCharAt(localProgress, '0', day);

                    if (Character.getNumericValue(newProgress.charAt(day)) > Character.getNumericValue(localProgress.charAt(day))) {
                        localProgress = SoodexTools.replaceCharAt(localProgress, newProgress.charAt(day), day);
                        changed = true;
                    }

                    score += Character.getNumericValue(localProgress.charAt(day));
                }

                // Days after the limit are set back to '0', so the local record never shows future
                // days.
                for (day = dayLimit + 1; day < localProgress.length(); ++day) {
                    if (localProgress.charAt(day) != 48)
                        localProgress = SoodexTools.replaceCharAt(localProgress, '0', day);
                }

                if (changed)
                    SoodexApp.getSpMgr().putInt("spus_0331", 1);

                parts[1] = localProgress;
                int bonus = 0;
                // Adds a bonus of 100 when the last day of the month is done. For example, 40
                // points plus the last day gives a score character of 140. The highest possible
                // total is 93 + 100.
                if (Character.getNumericValue(localProgress.charAt(SoodexApp.getDailyChallengeMgr().getDaysInMonth())) > 0)
                    bonus = 100;

                // The flag is set only when the stored score was below 100 and the new one is
                // above it, which is the first time the bonus is earned.
                if (parts[2].charAt(0) < 'd' && score + bonus > 100)
                    SoodexApp.getSpMgr().putBoolean("dc003", true);

                parts[2] = String.valueOf((char) (score + bonus));
                SoodexApp.getSpMgr().putString("spus_0330", SoodexTools.joinStringsPipe(parts));
                // The record is written back and the cache is dropped. The month score then goes
                // to the per-month string, with the year taken from the first four characters of
                // monthKey and the month from the next two.
                cachedProfileParts = new String[3];
                updateDailyChallengeRecord(Integer.valueOf(monthKey.substring(0, 4)), Integer.valueOf(monthKey.substring(4, 6)), score + bonus);
            }
        } else {
            SoodexApp.logException(new InvalidParameterException("NewDCProgress INVALID!"));
        }

    }

    public static String getGameProgress() {
        String progress = SoodexApp.getSpMgr().getString("sp8g", defaultProgress);

        if (progress.length() < defaultProgress.length()) {
            // A stored string shorter than the default is padded with '0' up to the current total
            // of levels. A longer string is returned as it is.
            progress = progress + new String(new char[defaultProgress.length() - progress.length()]).replace("\0", "0");
        }

        return progress;
    }

    public static void clearLevelRange() {
        SoodexApp.getSpMgr().removeKey("sp8h2");
        clearCoinsEarned();
    }

    public static void setLevelDigit(int lvlPos, int newDigit, boolean pendingDataSync) {
        String currentProgress = getGameProgress();

        if (lvlPos > 0 && lvlPos < currentProgress.length()) {
            // The incoming digit is inverted, so 0 is stored as 3 and 2 as 1. A negative digit
            // gives a value above 3 and is rejected below.
            int changedDigitNumeric = 3 - newDigit;

            int currentDigitNumeric = Character.getNumericValue(currentProgress.charAt(lvlPos));

            // Only an increase is stored. For example, a current '1' becomes '3' for newDigit 0,
            // but a current '2' ignores newDigit 2.
            if (changedDigitNumeric <= 3 && changedDigitNumeric > currentDigitNumeric) {    // Only set higher values

                if (pendingDataSync) {
                    // With pendingDataSync set, the type 1 count grows by the rise in stars. For
                    // example, going from 1 to 3 adds 2.
                    addCountByType(1, changedDigitNumeric - currentDigitNumeric);
                }

                char[] newLevelProgressChars = currentProgress.toCharArray();
                newLevelProgressChars[lvlPos] = Character.forDigit(changedDigitNumeric, 10);
                currentProgress = new String(newLevelProgressChars);

                SoodexApp.getSpMgr().putString("sp8g", currentProgress);

                int levelRange[] = getLevelRange();
                // Widens the stored range so that it includes this level.
                if (levelRange[0] == 0 || levelRange[0] > lvlPos) {
                    levelRange[0] = lvlPos;
                }

                if (levelRange[1] == 0 || levelRange[1] < lvlPos) {
                    levelRange[1] = lvlPos;
                }

                SoodexApp.getSpMgr().putString("sp8h2", SoodexTools.joinIntsPipe(levelRange));

                // The changed level counts as reached, so it can raise the highest level.
                onLevelReached(lvlPos);
            }
        } else {
            SoodexApp.logException(new InvalidParameterException("lvl:" + String.valueOf(lvlPos) + " gameProgressLength:" + String.valueOf(currentProgress.length())));
        }
    }

    public static void syncProgress(int monthKey, String dailyChallengeProgress, String dailyChallengeTrophies) {

        // Only progress for the current month key is merged. A key of 0 or below, or any other
        // month, is skipped.
        if (monthKey > 0 && monthKey == Integer.valueOf(SoodexApp.getDailyChallengeMgr().getMonthKey()))
            mergeDailyChallengeProgress(String.valueOf(monthKey), dailyChallengeProgress);

        // Null and empty trophy strings are skipped.
        if (dailyChallengeTrophies != null)

            if (dailyChallengeTrophies.length() > 0)
                mergeDailyProgress(dailyChallengeTrophies);
    }

    public static void mergeDailyProgress(String rawProgressData) {
        String localRecords = SoodexApp.getSpMgr().getString("spus_0332", "");

        boolean changed = false;

        String newRecords = rawProgressData;

        int monthPosition;
        try {
            int year = SoodexApp.getDailyChallengeMgr().getYear();
            int month = SoodexApp.getDailyChallengeMgr().getMonth();
            monthPosition = DailyChallengeMgr.getMonthPosition(year, month);
        } catch (IndexOutOfBoundsException e) {
            SoodexApp.logException(e);
            return;
        }

        int completedCount = 0;
        int total = 0;

        // Stops at the current month's position, or sooner when i is past the end of both strings.
        // A missing slot in either string is padded with '\0'.
        for (int i = 0; i <= monthPosition && (i < newRecords.length() || i < localRecords.length()); i++) {
            if (i >= newRecords.length()) {
                newRecords = newRecords + '\000';
                changed = true;
            }

            if (i >= localRecords.length()) {
                localRecords = localRecords + '\000';
                changed = true;
            }

            // A higher remote value replaces the local one. When the local value is higher, only
            // the first such month is noted under spus_0333, as "position|character", and only
            // while that key is empty.
            if (newRecords.charAt(i) > localRecords.charAt(i)) {
                localRecords = SoodexTools.replaceCharAt(localRecords, newRecords.charAt(i), i);
                changed = true;
            } else if (newRecords.charAt(i) < localRecords.charAt(i) && SoodexApp.getSpMgr().getString("spus_0333", "").equals("")) {
                SoodexApp.getSpMgr().putString("spus_0333", String.valueOf(i) + "|" + localRecords.charAt(i));
                changed = true;
            }

            // Adds the character codes, including any bonus of 100. Each month whose code is above
            // 'd' (100) counts as completed.
            total += localRecords.charAt(i);

            if (localRecords.charAt(i) > 'd')
                ++completedCount;
        }

        // The type 3 count and the completed total are rewritten on every call. The record string
        // and its dirty flag are saved only when something changed.
        setCountByType(3, total);
        SoodexApp.getSpMgr().putInt("spus_0332b", completedCount);

        if (changed) {
            SoodexApp.getSpMgr().putString("spus_0332", localRecords);
            SoodexApp.getSpMgr().putInt("spus_0331", 1);
        }
    }

    public static void setProStatus(int p_ProStatus) {
        switch (p_ProStatus) {
            // Statuses 0 and 1 are ignored here, 3 and 4 go through setProState, 2 removes the
            // stored status so it reads as 0, and other values are logged.
            case 0:
            case 1:
                break;
            case 3:
            case 4:
                setProState(p_ProStatus);
                break;
            case 2:
                SoodexApp.getSpMgr().removeKey("spus_0320");
                break;
            default:
                SoodexApp.logException(new InvalidParameterException("Wrong value: " + String.valueOf(p_ProStatus)));
        }
    }

    public static void setProState(int p_ProStateValue) {
        int currentStatus = getProStatus();
        switch (p_ProStateValue) {
            case 0:
            case 1:
                // 0 and 1 are stored only while the current status is 0 or 1, so they never
                // replace 3 or 4.
                if (currentStatus == 0 || currentStatus == 1)
                    SoodexApp.getSpMgr().putInt("spus_0320", p_ProStateValue);
                break;
            case 3:
            case 4:
                SoodexApp.getSpMgr().putInt("spus_0320", p_ProStateValue);
                break;
            default:
                SoodexApp.logException(new InvalidParameterException("Wrong value: " + String.valueOf(p_ProStateValue)));
        }
    }

    public static int getProStatus() {
        return SoodexApp.getSpMgr().getInt("spus_0320", 0);
    }

    public static boolean isProFor(int DEBUG_IS_PRO) {
        boolean isPro;
        // The argument is used only when no status is stored. Statuses 1 and 4 count as pro.
        // Statuses 0 and 3 do not. Status 2 and unknown values are reported and count as not pro.
        int status = SoodexApp.getSpMgr().getInt("spus_0320", DEBUG_IS_PRO);
        switch (status) {
            case 0:
                isPro = false;
                break;
            case 1:
            case 4:
                isPro = true;
                break;
            case 2:
            default:
                SoodexApp.reportException(new InvalidParameterException(), "Pro case not valid:" + String.valueOf(status));
                isPro = false;
                break;
            case 3:
                isPro = false;
        }

        return isPro;
    }

    public static boolean isPro() {
        return isProFor(0);
    }

    public static boolean isTrialActive() {
        return SoodexApp.getSpMgr().getBoolean("spus_0321", false);
    }

    public static void setTrialActive(boolean p_IsTrialActive) {
        SoodexApp.getSpMgr().putBoolean("spus_0321", p_IsTrialActive);
    }

    public static void setProPurchaseToken(String p_Token) {
        // A null token removes the stored one instead of storing null.
        if (p_Token != null)
            SoodexApp.getSpMgr().putString("spus_0320p", p_Token);
        else
            SoodexApp.getSpMgr().removeKey("spus_0320p");
    }

    public static String getProPurchaseToken() {
        return SoodexApp.getSpMgr().getString("spus_0320p", null);
    }

    public static boolean isPromoShown() {
        return SoodexApp.getSpMgr().getBoolean("spus_0322", false);
    }

    public static void setPromoShown(boolean promoShown) {
        SoodexApp.getSpMgr().putBoolean("spus_0322", promoShown);
    }

    public static boolean isDailyChallengeDirty() {
        return SoodexApp.getSpMgr().getInt("spus_0331", 0) == 1;
    }

    public static boolean isProfileDirty() {
        return SoodexApp.getSpMgr().getBoolean("sp_us033", false);
    }

    public static void markProfileDirty() {
        SoodexApp.getSpMgr().putBoolean("sp_us033", true);
    }

    public static void setLevelType(int levelType) {
        // Only types 1..4 are accepted. The highest level is saved as the milestone base before
        // the index changes.
        if (levelType >= 1 && levelType <= 4) {
            SoodexApp.getSpMgr().putInt("spus_0401", getHighestLevel());
            setLevelIndex(levelType);
        }

    }

    public static String getDifficultyLabel(Context context) {
        return getDifficultyNameFor(context, getHighestLevel());
    }

    /**
     * An explicit level index overrides the difficulty derived from levelSize.
     */
    public static String getDifficultyNameFor(Context context, int levelSize) {
        int levelIndex = getLevelIndex();

        // For example, with the index set to 2, the name for difficulty 2 is returned whatever
        // levelSize is.
        return getDifficultyName(context, levelIndex == -1 ? LevelMgr.getDifficultyForSize(levelSize) : levelIndex);
    }

    public static int[] getLevelRange() {
        int[] filledArray = new int[2];
        // With no stored range, "0|0" gives {0, 0}, meaning no range.
        String levelRangeString = SoodexApp.getSpMgr().getString("sp8h2", "0|0");

        SoodexTools.parseIntsPipe(levelRangeString, filledArray);

        // A negative start or a start above the end clears the stored range, marks the profile
        // dirty and returns {0, 0}. Each call returns a new array.
        if (filledArray[0] < 0 || filledArray[0] > filledArray[1]) {
            SoodexApp.getSpMgr().removeKey("sp8h2");
            markProfileDirty();
            filledArray = new int[2];
        }

        return filledArray;
    }

    public static int getDailyChallengeTrophyCount() {
        return SoodexApp.getSpMgr().getInt("spus_0332b", 0);
    }

    public static boolean isMilestoneReached() {
        return SoodexApp.getSpMgr().getBoolean("spus_0400", false);
    }

    public static void clearMilestoneReached() {
        SoodexApp.getSpMgr().removeKey("spus_0400");
    }

    public static int getDifficultyTier() {
        int difficultyTier;

        // Pro or trial always gives tier 4. Otherwise the highest level decides: below 36 is tier
        // 1, 36..105 is tier 2, 106..210 is tier 3, and 211 or more is tier 4. For example, level
        // 120 gives tier 3.
        if (isPro() || UserMgr.isTrialActive()) {
            difficultyTier = 4;
        } else if (UserMgr.getHighestLevel() < 36) {
            difficultyTier = 1;
        } else if (UserMgr.getHighestLevel() < 106) {
            difficultyTier = 2;
        } else if (UserMgr.getHighestLevel() < 211) {
            difficultyTier = 3;
        } else {
            difficultyTier = 4;
        }
        return difficultyTier;
    }

    public static boolean isMaxTier() {
        return getDifficultyTier() == 4;
    }
}
