/*
 * Robolectric tests of the daily challenge: the month map opened from the menu, the spin wheel,
 * playing and winning a day, archive months, the coin route, and the notification that opens the
 * challenge. syncedMenu starts the app, syncs the user with GameServerStandIn and waits for the
 * challenge button. openMonth or openArchiveMonth then opens a map, openWheel opens the wheel for
 * one day, and winDay plays that day's puzzle to the end by entering its stored solution. Results
 * are checked in table tbl3 of SudokuDatabase, in UserMgr and in the server's user record. The
 * server is stopped after each test.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.notification.NotiMgr;
import com.valtetor.futoshiki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyChallengeTest {

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    private static MainActivity syncedMenu() throws Exception {
        // Other test runs on this machine may hold the stand-in's port for a while.
        for (int i = 0; i < 600 && portInUse(); i++) Thread.sleep(500);
        MainActivity activity = AppRunner.startToMainMenu();
        // The wait checks both the session data and the challenge button, since the month can only
        // be opened through that button.
        activity.syncUser();
        AppRunner.idleUntil(() -> SoodexApp.getSessionData() > 0 && activity.getSupportFragmentManager()
                .findFragmentByTag("css.g.MF").getView().findViewById(R.id.main_btnDailyChallenge_ivBackground).isEnabled(), 30000);
        return activity;
    }

    private static boolean portInUse() {
        // A successful connection to local port 8765 means something is listening; any
        // IOException, refused or otherwise, counts as free.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8765)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static DailyChallengeMapLevelsFragment openMonth(MainActivity activity) {
        View menu = activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
        View button = menu.findViewById(R.id.main_btnDailyChallenge_ivBackground);
        assertTrue(button.isEnabled());
        button.performClick();
        AppRunner.idleUntil(() -> {
            DailyChallengeMapLevelsFragment f = (DailyChallengeMapLevelsFragment)
                    activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
            // The month is ready once its manager exists and the tag that getDayKeyFor gives for
            // day 1 is on the map.
            return f != null && f.getView() != null && f.getChallengeMgr() != null
                    && f.getView().findViewWithTag(f.getChallengeMgr().getDayKeyFor(1)) != null;
        }, 30000);
        return (DailyChallengeMapLevelsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
    }

    @Test
    public void syncedButtonOpensTheMonthWithTodayPlayable() throws Exception {
        MainActivity activity = syncedMenu();
        DailyChallengeMapLevelsFragment month = openMonth(activity);
        DailyChallengeMgr mgr = month.getChallengeMgr();
        // The month's map comes from the game server (month 1 has it bundled).
        assertFalse(LevelMapTest.mapFailureShown(activity));
        assertFalse(SoodexApp.getSpMgr().getBoolean("sp24b", true));
        // The day key is today's date as a yyyyMMdd number in the US locale, so the next day's tag
        // is that number plus one.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date()),
                String.valueOf(mgr.getDayKey()));
        // Days are played in order: today is open to a tap, tomorrow is locked.
        assertTrue(month.getView().findViewWithTag(mgr.getDayKey()).hasOnClickListeners());
        // On a month's last day, key plus one is not a real day (a key ending in 31 would give one
        // ending in 32), so the check is skipped.
        if (mgr.getDay() < mgr.getDaysInMonth()) {
            assertFalse(month.getView().findViewWithTag(mgr.getDayKey() + 1).isEnabled());
        }
    }

    private static DailyChallengeWheelDialog openWheel(MainActivity activity, DailyChallengeMapLevelsFragment month, int day) {
        month.getView().findViewWithTag(day).performClick();
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_DCWD") != null
                && activity.getSupportFragmentManager().findFragmentByTag("css.g_DCWD").getView() != null, 10000);
        return (DailyChallengeWheelDialog) activity.getSupportFragmentManager().findFragmentByTag("css.g_DCWD");
    }

    /** Spins the wheel for the day, plays and wins the game, and comes back to the month map. */
    private static void winDay(MainActivity activity, DailyChallengeMapLevelsFragment month, int day) throws Exception {
        DailyChallengeMgr mgr = month.getChallengeMgr();
        View wheel = openWheel(activity, month, day).getView();
        wheel.findViewById(R.id.dcWheel_ivBtnSpin).performClick();
        // The play group appears once the spin has finished, within the 20000 limit.
        AppRunner.idleUntil(() -> wheel.findViewById(R.id.dcWheel_groupBtnPlay).isShown(), 20000);
        // The spun difficulty is read from the saved state and compared with the stored row below.
        int difficulty = mgr.loadSavedState()[1];
        wheel.findViewById(R.id.dcWheel_btnPlay).performClick();
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below then
        // takes it.
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isDC", false));
        assertEquals(day, intent.getIntExtra("sudoku_id", 0));
        SudokuDatabase db = new SudokuDatabase(activity);
        // Daily challenge games are kept in table tbl3, one row per day key.
        db.setTable("tbl3");
        SudokuGame row = db.loadGame(day);
        assertEquals(difficulty, row.getDifficulty());

        // The menu is stopped and its state saved while the game runs, as when the game opens over it.
        AppRunner.menu.pause().stop().saveInstanceState(new android.os.Bundle());
        org.robolectric.android.controller.ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity game = controller.get();
        SudokuBoard board = game.findViewById(R.id.game_sudokuBoard);
        int size = row.getCells().getSize();
        // Index 0 is unused, so a solution value v maps straight to keys[v], the button for digit
        // v.
        int[] keys = {0, R.id.imSingleNumber_btn1, R.id.imSingleNumber_btn2, R.id.imSingleNumber_btn3,
                R.id.imSingleNumber_btn4, R.id.imSingleNumber_btn5, R.id.imSingleNumber_btn6,
                R.id.imSingleNumber_btn7, R.id.imSingleNumber_btn8, R.id.imSingleNumber_btn9};
        // Walks the grid row by row, with i / size as the row and i % size as the column; for size
        // 5 and i = 7 that is row 1, column 2.
        for (int i = 0; i < size * size; i++) {
            Cell cell = board.getCells().getCell(i / size, i % size);
            if (cell.isEditable()) {
                // The digit is pressed first and the cell selected after it; the game-over check
                // below confirms this order fills every editable cell.
                game.findViewById(keys[row.getSolutionCells().getCell(i / size, i % size).getValue()]).performClick();
                board.setSelectedCell(cell);
            }
        }
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_layGameOver).getVisibility());

        // This order matches the Android lifecycle when a finishing activity returns to the one
        // beneath it. The game pauses, the menu restarts and resumes, and only then is the game
        // stopped and destroyed.
        game.finish();
        controller.pause();
        AppRunner.menu.restart().resume();
        controller.stop().destroy();
        AppRunner.idleUntil(() -> month.isResumed() && month.getView().findViewWithTag(day) != null, 10000);
        // A won day is stored with 3 stars.
        assertEquals(3, db.loadGame(day).getStars());
    }

    @Test
    public void spinAndPlayCreateTodaysRowAndEachWinReachesTheServer() throws Exception {
        MainActivity activity = syncedMenu();
        DailyChallengeMapLevelsFragment month = openMonth(activity);
        DailyChallengeMgr mgr = month.getChallengeMgr();
        int day = mgr.getUnlockedDay();
        winDay(activity, month, day);
        // Winning the unlocked day moves the unlocked day to the next key.
        assertEquals(day + 1, mgr.getUnlockedDay());
        // The win reaches the game server on the app's own next sync.
        String[] parts = UserMgr.getProfileParts();
        assertTrue(parts[1].contains("3"));
        // Waits until the server's record for that month equals the local string, which happens on
        // the app's next sync.
        AppRunner.idleUntil(() -> parts[1].equals(GameServerStandIn.getUser(UserMgr.getUserId())
                .dcMonths.get(Integer.valueOf(parts[0]))), 20000);

        // A second win in the same session, an archive day, reaches it too.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back closes the month map, and the test waits for its fragment to go before opening the
        // archive.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF") == null, 10000);
        winDay(activity, openArchiveMonth(activity), 20211201);
        // The month's position indexes the server's dcRecords string; the character there must
        // reach code 3, the number 3 and not the digit.
        int position = DailyChallengeMgr.getMonthPosition(2021, 12);
        assertEquals(3, UserMgr.getDailyChallengeRange(2021, 12)[1]);
        AppRunner.idleUntil(() -> GameServerStandIn.getUser(UserMgr.getUserId()).dcRecords.length() > position
                && GameServerStandIn.getUser(UserMgr.getUserId()).dcRecords.charAt(position) == 3, 20000);
    }

    @Test
    public void threeCoinRouteTakesThreeCoinsAndOffersTheFourDifficulties() throws Exception {
        MainActivity activity = syncedMenu();
        // The coin route is offered to Pro players only; Pro comes from a verified purchase, which
        // cannot happen here, so the test stores the Pro state itself.
        UserMgr.setProState(1);
        DailyChallengeMapLevelsFragment month = openMonth(activity);
        View wheel = openWheel(activity, month, month.getChallengeMgr().getUnlockedDay()).getView();
        wheel.findViewById(R.id.dcWheel_ivBtnSpin).performClick();
        AppRunner.idleUntil(() -> wheel.findViewById(R.id.dcWheel_groupBtnBuy).isShown(), 20000);
        // Five coins before buying, so taking three leaves 2.
        UserMgr.setCoins(5);
        wheel.findViewById(R.id.dcWheel_ivBtnBuy).performClick();
        assertEquals(2, UserMgr.getCoins());
        for (int id : new int[] {R.id.dcWheel_ivBtnEasy, R.id.dcWheel_ivBtnNormal, R.id.dcWheel_ivBtnHard,
                R.id.dcWheel_ivBtnMaster}) {
            assertTrue(wheel.findViewById(id).isShown());
        }
    }

    private static DailyChallengeMapLevelsFragment openArchiveMonth(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnDailyChallengeHistory).performClick();
        // Months in the archive dialog are tagged yyyyMM. The month map is ready once its last
        // day's tag is present.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_DCTD") != null
                && activity.getSupportFragmentManager().findFragmentByTag("css.g_DCTD").getView() != null, 10000);
        activity.getSupportFragmentManager().findFragmentByTag("css.g_DCTD").getView()
                .findViewWithTag("202112").performClick();
        AppRunner.idleUntil(() -> {
            DailyChallengeMapLevelsFragment f = (DailyChallengeMapLevelsFragment)
                    activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
            return f != null && f.getView() != null && f.getView().findViewWithTag(20211231) != null;
        }, 30000);
        return (DailyChallengeMapLevelsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
    }

    @Test
    public void archiveMonthOpensWithItsDays() throws Exception {
        DailyChallengeMapLevelsFragment month = openArchiveMonth(syncedMenu());
        assertTrue(month.getChallengeMgr().isArchiveMode());
        assertTrue(month.getView().findViewWithTag(20211201).hasOnClickListeners());

        // 2 January 2024, a leap year's second day, takes its puzzle from the leap-year table.
        assertTrue(month.getChallengeMgr().insertEntry(1, 2, 1, 2024, "NULL"));
        // The expected puzzle is the string resource named DBT_1_ plus the leap-year table's entry
        // for day 2. Its first |-separated field must equal column fld3 of the row keyed 20240102.
        String puzzle = month.getString(month.getResources().getIdentifier(
                "DBT_1_" + DailyChallengeMgr.leapYearChallengeDays[2], "string", month.getContext().getPackageName()));
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor row = DBManager.getInstance().runQuery("SELECT fld3 FROM tbl3 WHERE _id = ?", new String[] {"20240102"})) {
            assertTrue(row.moveToFirst());
            assertEquals(puzzle.split("\\|")[0], row.getString(0));
        }
    }

    @Test
    public void notificationIntentOpensTheDailyChallenge() throws Exception {
        MainActivity menu = syncedMenu();
        // Calling the receiver directly posts the daily notification, using the type's ordinal
        // both as the extra and as the notification id read below.
        new NotiMgr.Receiver().onReceive(menu, new Intent().putExtra("type", NotiMgr.type.DAILY.ordinal()));
        // The notification's PendingIntent is unwrapped to the Intent it saved, which then
        // launches MainActivity as a tap would.
        Intent tap = shadowOf(shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class))
                .getNotification(NotiMgr.type.DAILY.ordinal()).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Passes once that intent has led MainActivity to open the daily challenge map and resume
        // it.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF") != null
                && activity.getSupportFragmentManager().findFragmentByTag("css.g_DCMLF").isResumed(), 60000);
    }
}
