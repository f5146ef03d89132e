/*
 * Checks that every daily puzzle string and every map level decodes into a game of the expected
 * size. Each game must also be solved without a single mistake by entering its own solution. Both
 * tests feed assertPlayable, which writes the solution into each editable cell under mode 2 and
 * checks that the givens already match it.
 */
package com.valtetor.sudoku.db;

import static org.junit.Assert.*;

import android.content.Context;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.managers.LevelMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Fills every player cell from the solution under the rules help mode: no mistake, solved. */
    private static void assertPlayable(SudokuGame game, int size) {
        CellCollection cells = game.getCells();
        // The board must have size times size cells, where size is the difficulty plus 4.
        assertEquals(size, cells.getSize());
        game.setMode(2);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                Cell cell = cells.getCell(row, col);
                int solution = game.getSolutionCells().getCell(row, col).getValue();
                // Only editable cells get the solution value; a given cell must already hold its
                // solution value.
                if (cell.isEditable()) {
                    game.setCellValue(cell, solution);
                } else {
                    assertEquals(solution, cell.getValue());
                }
            }
        }
        assertEquals(0, game.getMistakes());
        assertTrue(game.isSolved());
    }

    @Test
    public void everyDailyStringDecodesToASolvablePuzzle() throws Exception {
        String key = context.getString(R.string.MY_APP_HASH);
        for (int difficulty = 1; difficulty <= 4; difficulty++) {
            // Each difficulty has its own day count, and each day names a string resource such as
            // DBT_2_5.
            for (int n = 1; n <= LevelMgr.getDifficultyDays(difficulty); n++) {
                String[] parts = new String[2];
                // The resource holds two pipe-separated parts: the encrypted cells, then the
                // encrypted rules and solution.
                assertTrue(SoodexTools.parseStringsPipe(context.getString(context.getResources()
                        .getIdentifier("DBT_" + difficulty + "_" + n, "string", context.getPackageName())), parts));
                // Splitting at the first pipe only keeps any pipes inside the solution text in the
                // second piece.
                String[] rulesAndSolution = SoodexCrypt.decrypt(key, parts[1]).split("\\|", 2);
                SudokuGame game = new SudokuGame(context);
                game.setCells(CellCollection.deserialize(SoodexCrypt.decrypt(key, parts[0])));
                game.setRules(rulesAndSolution[0]);
                game.setSolutionCells(CellCollection.deserialize(rulesAndSolution[1]));
                // The board side is the difficulty plus 4, from 5 for difficulty 1 to 8 for
                // difficulty 4.
                assertPlayable(game, difficulty + 4);
            }
        }
    }

    @Test
    public void everyMapLevelLoadsASolvablePuzzleOfItsDifficulty() throws Exception {
        SudokuDatabase database = new SudokuDatabase(context);
        // Every map level from 1 to 560 is loaded, and its difficulty is checked against LevelMgr.
        for (int level = 1; level <= 560; level++) {
            SudokuGame game = database.loadGame(level);
            int difficulty = LevelMgr.getDifficultyForSize(level);
            assertEquals(difficulty, game.getDifficulty());
            // A freshly loaded level must not carry a resumed state.
            assertEquals(SudokuGame.STATE_NEW, game.getResumeState());
            assertPlayable(game, difficulty + 4);
        }
    }
}
