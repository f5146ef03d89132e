/*
 * Drives GameActivity under Robolectric against a gamedata database written in setUp, so every
 * test plays a known 4x4 puzzle by number-key and cell taps and then checks both the screen and
 * the stored game. setUp writes the file and closes DBManager's open databases before any activity
 * starts. launch builds the intent that picks row 0 or 1, and enter places one digit. stored
 * reloads the game through a fresh SudokuDatabase, so assertions see what was saved and not the
 * board in memory. The tests cover winning the map level and the quick game, mistakes and the star
 * bar, the three-mistake loss, pause, resume and restart timing, paid hints, and a help-mode
 * change during a game.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetor.futoshiki.R;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.UserMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The 4x4 tutorial puzzle (givens (0,3)=2, (1,0)=2, (2,3)=4, (3,0)=4; solution
 * 3412/2341/1234/4123) as quick game row 0 and map level 1 of a gamedata file made here, so that
 * the test knows the puzzle it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Row-major solution, so the cell at row r and column c is charAt(r * 4 + c); for example
     * index 5 is row 1, column 1, digit 3.
     */
    private static final String SOLUTION = "3412234112344123";
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SoodexCrypt encrypts the level columns with the app's hash resource as key, so the rows
        // written below read back as the app expects.
        String hash = app.getString(R.string.MY_APP_HASH);
        // The app opens its "gamedata" database from this path; the parent folder is made first
        // because SQLiteDatabase cannot create a file in a missing directory.
        File file = app.getDatabasePath("gamedata");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (version INTEGER)");
        db.execSQL("INSERT INTO info VALUES (3)");
        // Only _id and fld1 to fld5 are filled below, so the other text columns stay null.
        db.execSQL("CREATE TABLE tbl1 (_id INTEGER PRIMARY KEY, fld1 INTEGER, fld2 INTEGER, fld3 Text, fld4 Text, fld5 Text, fld6 Text,"
                + " fld7 Text, fld8 Text, fld9 Text, fld10 Text, fld11 Text, fld12 Text, fld13 Text, fld14 Text, fld15 Text, fld17 Text, fld18 Text)");
        // Rows 0 and 1 get identical content, so the quick game and map level 1 are the same
        // puzzle and the same moves win either.
        for (int id = 0; id <= 1; id++) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("fld1", 1);
            row.put("fld2", 1);
            // fld3 holds the givens, with '0' for an empty cell; the win tests enter a digit
            // exactly where this string has '0'.
            row.put("fld3", SoodexCrypt.encrypt(hash, "0002200000044000"));
            // fld4 joins a second 16-character string and the solution with '|'.
            row.put("fld4", SoodexCrypt.encrypt(hash, "0302222112222131|" + SOLUTION));
            row.put("fld5", SoodexCrypt.encrypt(hash, "1"));
            db.insert("tbl1", null, row);
        }
        db.close();
        // Drops any handle a previous test left open, so the app reopens the file just written and
        // not a cached connection.
        DBManager.closeDatabases();
    }

    /**
     * setup() takes the activity through create, start and resume. A restart value of true makes
     * the app start the stored game over, which the pause test relies on.
     */
    private ActivityController<GameActivity> launch(int id, boolean restart) {
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("sudoku_id", id).putExtra("doNotPause", true).putExtra("restartSudoku", restart);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** Picks the number key, then taps the cell. */
    private void enter(GameActivity activity, int row, int col, int number) {
        // Index 0 is never used, so number n picks keys[n]; only 1 to 4 are valid, and any other
        // number throws ArrayIndexOutOfBoundsException.
        int[] keys = {0, R.id.imSingleNumber_btn1, R.id.imSingleNumber_btn2, R.id.imSingleNumber_btn3, R.id.imSingleNumber_btn4};
        activity.findViewById(keys[number]).performClick();
        SudokuBoard board = activity.findViewById(R.id.game_sudokuBoard);
        // Selecting the cell is what places the digit picked above, so the key must be clicked
        // first.
        board.setSelectedCell(board.getCells().getCell(row, col));
    }

    /**
     * Each call opens a new SudokuDatabase and loads from storage, so it reflects only what the
     * app has already written.
     */
    private SudokuGame stored(int id) throws Exception {
        return new SudokuDatabase(app).loadGame(id);
    }

    private int starRes(GameActivity activity, int viewId) {
        // Reads the resource id the star's drawable was created from, which tells a lit star from
        // a put-out one.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mapLevelPlayedToWinStoresStarsStateAndProgress() throws Exception {
        GameActivity activity = launch(1, false).get();
        // Enters the solution digit in each of the 12 cells whose given is '0'; for example i = 6
        // gives row 1, column 2, digit 4.
        for (int i = 0; i < 16; i++) {
            if ("0002200000044000".charAt(i) == '0')
                enter(activity, i / 4, i % 4, SOLUTION.charAt(i) - '0');
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_layGameOver).getVisibility());
        assertEquals(SudokuGame.STATE_COMPLETED, stored(1).getResumeState());
        // A win with no mistakes is stored with three stars.
        assertEquals(3, stored(1).getStars());
        // The progress string holds the stars as the digit '3' at index 1, the same number as the
        // level id.
        assertEquals('3', UserMgr.getGameProgress().charAt(1));
        assertEquals(3, UserMgr.getCountByType(1));
        assertTrue(SoodexApp.getSpMgr().getBoolean("sp26", false));
    }

    @Test
    public void quickGamePlayedToWinCountsAClassicWin() throws Exception {
        GameActivity activity = launch(0, false).get();
        for (int i = 0; i < 16; i++) {
            if ("0002200000044000".charAt(i) == '0')
                enter(activity, i / 4, i % 4, SOLUTION.charAt(i) - '0');
        }

        assertEquals(SudokuGame.STATE_COMPLETED, stored(0).getResumeState());
        assertEquals(3, UserMgr.getCountByType(2));
    }

    @Test
    public void wrongEntryCountsMistakeAndPutsOutAStar() throws Exception {
        ActivityController<GameActivity> controller = launch(0, false);
        // 4 at (0,0) is wrong, because the solution there is 3.
        enter(controller.get(), 0, 0, 4);

        // A single mistake puts out the third star while the second stays lit.
        assertEquals(R.drawable.ic_star_small_off, starRes(controller.get(), R.id.game_sb_ivStar3));
        assertEquals(R.drawable.ic_star_small, starRes(controller.get(), R.id.game_sb_ivStar2));
        // The stored row is read only after the pause step, where the test expects the mistake
        // count to have been saved.
        controller.pause();
        assertEquals(1, stored(0).getMistakes());
        assertEquals(SudokuGame.STATE_IN_PROGRESS, stored(0).getResumeState());
    }

    @Test
    public void thirdMistakeEndsGameWithLimitOn() throws Exception {
        GameActivity activity = launch(0, false).get();
        // Three different wrong digits go into (0,0), namely 4, 1 and 2 against the solution 3,
        // and the third one reaches the limit.
        enter(activity, 0, 0, 4);
        enter(activity, 0, 0, 1);
        enter(activity, 0, 0, 2);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_layGameOver).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_gameOver_btnRetry).getVisibility());
        // The lost game starts again from its beginning.
        assertEquals(0, stored(0).getMistakes());
        assertEquals(0, stored(0).getCells().getCell(0, 0).getValue());
    }

    @Test
    public void pauseAndResumeKeepEntriesAndTimeAndRestartClearsThem() throws Exception {
        ActivityController<GameActivity> controller = launch(0, false);
        enter(controller.get(), 0, 0, 3);
        // Advances the main looper clock five seconds, so the timer reads 0:05 before the activity
        // is torn down.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        controller.pause().stop().destroy();

        // A second launch with restart false resumes the stored game, entry and time included.
        GameActivity resumed = launch(0, false).get();
        assertEquals(3, stored(0).getCells().getCell(0, 0).getValue());
        assertEquals("0:05", ((TextView) resumed.findViewById(R.id.game_sb_tvTimer)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The timer continues from the stored five seconds: 5 + 2 shows as 0:07.
        assertEquals("0:07", ((TextView) resumed.findViewById(R.id.game_sb_tvTimer)).getText().toString());

        // With restart true the stored game begins again; pausing stores it, so the cell is empty
        // and the stored time is back under 1000.
        ActivityController<GameActivity> restarted = launch(0, true);
        restarted.pause();
        assertEquals(0, stored(0).getCells().getCell(0, 0).getValue());
        assertTrue(stored(0).getTime() < 1000);
    }

    @Test
    public void hintFillsCellForACoin() throws Exception {
        // One coin pays for exactly one hint, so the second click below finds no coin.
        UserMgr.setCoins(1);
        ActivityController<GameActivity> controller = launch(0, false);
        controller.get().findViewById(R.id.imSingleNumber_btnHint).performClick();
        controller.get().findViewById(R.id.imSingleNumber_btnHint).performClick();   // no coin left
        controller.pause();

        SudokuGame game = stored(0);
        // The hint filled (0,0) with its solution digit 3, while (0,1) stays empty, which shows
        // that the coinless click added nothing.
        assertEquals(3, game.getCells().getCell(0, 0).getValue());
        assertEquals(0, game.getCells().getCell(0, 1).getValue());
        assertEquals(1, game.getHints());
        assertEquals(0, UserMgr.getCoins());
    }

    @Test
    public void helpModeChangedDuringAGameLetsAWrongEntryBeReplaced() throws Exception {
        GameActivity activity = launch(0, false).get();
        enter(activity, 0, 0, 4);   // wrong, under the default help mode (Solution)
        activity.findViewById(R.id.game_ivBtnSettings).performClick();
        // The settings button starts GameSetupActivity for a result. Robolectric does not run
        // started activities, so the test builds it from that intent.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, settings).setup().get();
        setup.findViewById(R.id.gameSetup_layNone).performClick();
        setup.findViewById(R.id.gameSetup_ivBtnBack).performClick();
        // Passes the setup screen's result code and intent back to the game, as the framework
        // would on return.
        shadowOf(activity).receiveResult(settings, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());

        enter(activity, 0, 0, 3);
        // Reads the board in memory: under the new help mode the wrong 4 is replaced by 3.
        assertEquals(3, ((SudokuBoard) activity.findViewById(R.id.game_sudokuBoard)).getCells().getCell(0, 0).getValue());
    }
}
