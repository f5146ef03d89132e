/*
 * Drives the app under Robolectric to check that winning map levels feeds the statistics dialogs,
 * the achievements, the coin balance and the Games leaderboards. Each test reaches the main menu
 * through startToMenu, which closes two start-up dialogs when they are present. winLevel then
 * opens GameActivity for one level, enters every editable cell from the stored solution and
 * finishes the game, so later assertions read the progress the game saved. tearDown closes the
 * databases and stops GameServerStandIn after every test.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatsAchievementsTest {
    /**
     * Index 0 is unused, so KEYS[v] is the number-key button for digit v; for example a solution
     * value of 7 clicks imSingleNumber_btn7.
     */
    private static final int[] KEYS = {0, R.id.imSingleNumber_btn1, R.id.imSingleNumber_btn2, R.id.imSingleNumber_btn3,
            R.id.imSingleNumber_btn4, R.id.imSingleNumber_btn5, R.id.imSingleNumber_btn6, R.id.imSingleNumber_btn7,
            R.id.imSingleNumber_btn8, R.id.imSingleNumber_btn9};

    @Before
    public void newProcess() {
        // Every test starts with the billing flag cleared.
        SoodexApp.setBillingFlag(false);
    }

    @After
    public void tearDown() {
        DBManager.closeDatabases();
        GameServerStandIn.stop();
    }

    /**
     * Runs the app to the main menu, then closes the two dialogs that may sit on top of it, found
     * by fragment tag, so that menu buttons can be clicked.
     */
    private static MainActivity startToMenu() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        close(activity, "css.g_YND", R.id.dial_yes_no_tvBtnOK);
        close(activity, "css.g_BD", R.id.dialogBeta_btnOk);
        return activity;
    }

    /**
     * Clicks the button only when a fragment with this tag exists and has a view, so a dialog that
     * never appeared is skipped instead of failing. The idles before the lookup and after the
     * click let queued main-thread work run first.
     */
    private static void close(MainActivity activity, String tag, int button) {
        AppRunner.idleUntil(() -> true, 0);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null && f.getView() != null)
            f.getView().findViewById(button).performClick();
        AppRunner.idleUntil(() -> true, 0);
    }

    /**
     * Unlike dialog, this has no null check: the menu fragment and its view must already exist.
     */
    private static View menu(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
    }

    /**
     * Returns null both when no fragment has the tag and when the fragment has no view yet, so it
     * also serves as the wait condition for idleUntil.
     */
    private static View dialog(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Plays map level `id` to a win without mistakes on the game screen, number key then cell. */
    private static void winLevel(MainActivity activity, int id) throws Exception {
        // The values come from the level's stored solution, not from the board, so every entry is
        // correct and the level ends without mistakes.
        CellCollection solution = new SudokuDatabase(activity).loadGame(id).getSolutionCells();
        Intent intent = new Intent(activity, GameActivity.class).putExtra("sudoku_id", id).putExtra("doNotPause", true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        SudokuBoard board = game.findViewById(R.id.game_sudokuBoard);
        int size = board.getCells().getSize();
        // Cells are visited in row-major order: index i is row i / size and column i % size, so
        // with size 9, i = 20 is row 2, column 2.
        for (int i = 0; i < size * size; i++) {
            if (board.getCells().getCell(i / size, i % size).isEditable()) {
                // The number key is clicked before the cell is selected, the order the docstring
                // gives; given cells, which are not editable, are skipped.
                game.findViewById(KEYS[solution.getCell(i / size, i % size).getValue()]).performClick();
                board.setSelectedCell(board.getCells().getCell(i / size, i % size));
            }
        }
        // The visible game-over layout shows that the last entry ended the level as a win before
        // the activity is finished.
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_layGameOver).getVisibility());
        game.finish();
        AppRunner.idleUntil(() -> true, 0);
    }

    @Test
    public void statsShowRecordedGamesAndTheWeekChartTheirScores() throws Exception {
        MainActivity activity = startToMenu();
        for (int id = 1; id <= 3; id++)
            winLevel(activity, id);

        menu(activity).findViewById(R.id.main_btnStats).performClick();
        AppRunner.idleUntil(() -> dialog(activity, "css.g_SD") != null, 10000);
        View stats = dialog(activity, "css.g_SD");
        // Three wins without mistakes must show 3 maps won and 9 stars in the statistics dialog.
        assertEquals("3", text(stats, R.id.stats_tvMapWon));
        assertEquals("9", text(stats, R.id.stats_tvMapStars));

        stats.findViewById(R.id.stats_ivBtnWeekStats).performClick();
        // The score is taken from UserStatsMgr before the week dialog opens, and both the score
        // and the win percentage must be positive, so the chart check cannot pass by comparing
        // zeros.
        int score = UserStatsMgr.getInstance().getOverallScore(UserStatsMgr.StatsHistoryDataIndex.CURRENT_WEEK);
        assertTrue(score > 0);
        assertTrue(UserStatsMgr.getInstance().getWinPercentage(UserStatsMgr.StatsHistoryDataIndex.CURRENT_WEEK) > 0);
        AppRunner.idleUntil(() -> dialog(activity, "css.g_SWD") != null, 10000);
        // The chart animates one step each 10 ms toward the week's values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the animation the week score label must equal exactly the score UserStatsMgr
        // reports.
        assertEquals(String.valueOf(score), text(dialog(activity, "css.g_SWD"), R.id.statsWeek_tvWeekScore));

        // The label toggle keeps the short labels for the next time.
        dialog(activity, "css.g_SWD").findViewById(R.id.statsWeek_ivBtnItemLength).performClick();
        // The read uses a false default, so the check fails if the key was never written.
        assertTrue(SoodexApp.getSpMgr().getBoolean("css.g_SWD_001", false));
    }

    @Test
    public void reachingLevelTenUnlocksItsAchievementOnceWithItsCoin() throws Exception {
        MainActivity activity = startToMenu();
        // Nine wins leave the player one level short of ten; achievement 0 must still report
        // status 0.
        for (int id = 1; id <= 9; id++)
            winLevel(activity, id);
        AchievementMgr before = new AchievementMgr(activity);
        assertEquals(0, before.getStatus(0));
        // The balance is saved before the tenth win so that the reward can be checked as a delta
        // of exactly one coin.
        int coins = UserMgr.getCoins();

        winLevel(activity, 10);
        assertEquals(10, UserMgr.getHighestLevel());
        // A new AchievementMgr is built so the status is read after the win rather than from the
        // earlier instance.
        assertEquals(2, new AchievementMgr(activity).getStatus(0));
        String rookie = activity.getString(R.string.achievement_rookie);
        boolean reported = false;
        // The loop ORs one test per loaded achievement, so reported becomes true if any entry has
        // the rookie id and is in the unlocked state.
        for (Achievement a : Games.getAchievementsClient(activity, SoodexApp.getSignInAccount()).load(false).getResult().get())
            reported |= a.getAchievementId().equals(rookie) && a.getState() == Achievement.STATE_UNLOCKED;
        assertTrue(reported);
        assertEquals(coins + 1, UserMgr.getCoins());

        // Winning level 11 must leave the balance at coins + 1, so the coin is paid once and not
        // on every later win.
        winLevel(activity, 11);
        assertEquals(coins + 1, UserMgr.getCoins());
    }

    @Test
    public void signedInPlayersBestScoreReachesTheLeaderboard() throws Exception {
        MainActivity activity = startToMenu();
        // The leaderboard is read through this account, so the test needs a player signed in from
        // start-up.
        assertNotNull(SoodexApp.getSignInAccount());
        // Level 16 is the first easy level; the very easy ones score nothing.
        winLevel(activity, 16);
        // After one win the difficulty-1 record equals that difficulty's base score plus its
        // bonus.
        assertEquals(LevelMgr.getScoreForDifficulty(1) + LevelMgr.getBonusForDifficulty(1), UserMgr.getDifficultyRecord(1));

        String board = activity.getString(R.string.leaderboard_best_players_easy);
        LeaderboardScore score = Games.getLeaderboardsClient(activity, SoodexApp.getSignInAccount())
                .loadCurrentPlayerLeaderboardScore(board, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .getResult().get();
        // The leaderboard's raw score for the current player must read back the stored record.
        assertEquals(UserMgr.getDifficultyRecord(1), score.getRawScore());

        // A better score on a very easy level goes to the same record and leaderboard.
        int better = UserMgr.getDifficultyRecord(1) + 1;
        UserMgr.submitLeaderboardScore(activity, 0, 1, better);
        // The record and the easy leaderboard must both move to the higher value.
        assertEquals(better, UserMgr.getDifficultyRecord(1));
        assertEquals(better, Games.getLeaderboardsClient(activity, SoodexApp.getSignInAccount())
                .loadCurrentPlayerLeaderboardScore(board, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .getResult().get().getRawScore());
    }

    @Test
    public void leaderboardsWithoutAnAccountSignInFirstThenOpen() throws Exception {
        MainActivity activity = startToMenu();
        // Sign-in is turned off and the test waits for the account to clear. The empty loop then
        // drains every activity start recorded so far, so the later check sees only starts caused
        // by the leaderboard button.
        activity.setSignInEnabled(false);
        AppRunner.idleUntil(() -> SoodexApp.getSignInAccount() == null, 10000);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;

        menu(activity).findViewById(R.id.main_btnLeaderboards).performClick();
        // The click must sign the player in first; after that the test waits for an activity
        // started for result with request code 9004.
        AppRunner.idleUntil(() -> SoodexApp.getSignInAccount() != null, 10000);
        AppRunner.idleUntil(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
            return started != null && started.requestCode == 9004;
        }, 10000);
    }
}
