/*
 * Robolectric tests of the classic game mode started from the main menu. They cover choosing the
 * difficulty in the game-mode dialog, starting a game through the optional tutorial, the offer to
 * continue a saved game, and keeping the mode in a new MainActivity. The helpers chain together:
 * startToMenu clears the start-up dialogs, chooseClassic sets the mode and notch, play returns the
 * GameActivity intent, and openAndLeave runs that activity once. The saved game is read back from
 * SudokuDatabase row 0. tearDown closes the databases and stops the server, so no test sees
 * another's state.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicGameTest {

    @After
    public void tearDown() {
        DBManager.closeDatabases();
        GameServerStandIn.stop();
    }

    /** Starts the app to the main menu and answers its start-up notices as a player would. */
    private static MainActivity startToMenu() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        close(activity, "css.g_YND", R.id.dial_yes_no_tvBtnOK);
        close(activity, "css.g_BD", R.id.dialogBeta_btnOk);
        return activity;
    }

    private static void close(MainActivity activity, String tag, int button) {
        // Called with a condition that already holds and a limit of 0, as a zero-wait step between
        // a click and a lookup.
        AppRunner.idleUntil(() -> true, 0);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A dialog that is absent is skipped, so the helper works whichever notices this start
        // produced.
        if (f != null && f.getView() != null) {
            f.getView().findViewById(button).performClick();
        }
        AppRunner.idleUntil(() -> true, 0);
    }

    private static View menu(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
    }

    /** Opens the game-mode dialog from the menu, picks the classic tab and the seek bar notch. */
    private static View chooseClassic(MainActivity activity, int notch) {
        menu(activity).findViewById(R.id.main_btnGameMode).performClick();
        AppRunner.idleUntil(() -> dialogView(activity) != null, 10000);
        View dialog = dialogView(activity);
        dialog.findViewById(R.id.dialogGameMode_ivBtnModeClassic).performClick();
        ((SeekBar) dialog.findViewById(R.id.dialogGameMode_sbDifficultySelector)).setProgress(notch);
        return dialog;
    }

    private static View dialogView(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("css.g_GMD");
        return f == null ? null : f.getView();
    }

    /** Clicks Play; goes through the tutorial when it opens; returns the GameActivity intent. */
    private static Intent play(MainActivity activity) {
        menu(activity).findViewById(R.id.main_btnPlay).performClick();
        AppRunner.idleUntil(() -> true, 0);
        // Play may first open TutorialActivity. Its Play button sets a result, which the test
        // hands back to the menu by hand, because Robolectric does not pass results between
        // activities. The menu then starts the game.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
            tutorial.findViewById(R.id.tutorial_tvBtnPlay).performClick();
            shadowOf(activity).receiveResult(next, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
            AppRunner.idleUntil(() -> true, 0);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Opens the game as Android would and leaves it, as a player returning to the menu. */
    private static void openAndLeave(Intent game) {
        // The activity is built from the intent and taken from setup through pause and stop to
        // destroy, the steps of one visit to the game.
        Robolectric.buildActivity(GameActivity.class, game).setup().pause().stop().destroy();
    }

    private static SudokuGame quickGame(MainActivity activity) throws Exception {
        // Row 0 holds the game that classic Play starts; the intent carries sudoku_id 0 to match.
        return new SudokuDatabase(activity).loadGame(0);
    }

    @Test
    public void classicEasyGameStartsWithAnEasyPuzzle() throws Exception {
        MainActivity activity = startToMenu();
        chooseClassic(activity, 0).findViewById(R.id.dialogGameMode_ivBtnClose).performClick();
        Intent game = play(activity);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(0, game.getIntExtra("sudoku_id", -1));
        SudokuGame row0 = quickGame(activity);
        // Easy is stored as difficulty 1, and the grid size is 5.
        assertEquals(1, row0.getDifficulty());
        assertEquals(5, row0.getCells().getSize());
        openAndLeave(game);
    }

    @Test
    public void secondPlayOffersToContinueAndNoGivesANewPuzzle() throws Exception {
        MainActivity activity = startToMenu();
        chooseClassic(activity, 0).findViewById(R.id.dialogGameMode_ivBtnClose).performClick();
        openAndLeave(play(activity));
        int first = quickGame(activity).getPuzzleNumber();

        // With a saved game, Play starts nothing yet: it asks first, in the dialog tagged
        // css.g_YND with dialogType 4.
        assertNull(play(activity));
        Fragment ask = activity.getSupportFragmentManager().findFragmentByTag("css.g_YND");
        assertEquals(4, ask.getArguments().getInt("dialogType"));
        // No drops the saved game, so a different puzzle of the same difficulty is stored in row
        // 0.
        ask.getView().findViewById(R.id.dial_yes_no_tvBtnNo).performClick();
        AppRunner.idleUntil(() -> true, 0);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, game.getIntExtra("sudoku_id", -1));
        assertNotEquals(first, quickGame(activity).getPuzzleNumber());
        assertEquals(1, quickGame(activity).getDifficulty());
        openAndLeave(game);
    }

    @Test
    public void masterStaysLockedBelowTopTier() throws Exception {
        MainActivity activity = startToMenu();
        View dialog = chooseClassic(activity, 3);
        // Notch 3 is refused below the top tier: the bar falls back to 2, Hard is shown as
        // selected, and the locked notice is visible.
        assertEquals(2, ((SeekBar) dialog.findViewById(R.id.dialogGameMode_sbDifficultySelector)).getProgress());
        assertEquals(activity.getString(R.string.GM_hard),
                ((TextView) dialog.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).getText().toString());
        assertTrue(dialog.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).isShown());
    }

    @Test
    public void modeChangeIsKeptAfterARestart() throws Exception {
        MainActivity activity = startToMenu();
        chooseClassic(activity, 2).findViewById(R.id.dialogGameMode_ivBtnClose).performClick();
        AppRunner.idleUntil(() -> true, 0);
        // A new MainActivity in the same process acts as the restart; the test waits until its
        // menu is resumed before reading the mode label.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> {
            Fragment main = again.getSupportFragmentManager().findFragmentByTag("css.g.MF");
            return main != null && main.isResumed() && main.getView() != null;
        }, 60000);
        assertEquals(activity.getString(R.string.GM_hard),
                ((TextView) menu(again).findViewById(R.id.main_tvGameMode)).getText().toString());
    }
}
