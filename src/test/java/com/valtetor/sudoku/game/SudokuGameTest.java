/*
 * Exercises SudokuGame on the 4x4 tutorial board: rule checks per mode, mistakes and stars, the
 * solved state, note rules, and cell serialization. setUp builds a new game for each test, loading
 * the rules, the cell grid and the solution, so no test sees another's entries.
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The 4x4 tutorial board: givens (0,3)=2, (1,0)=2, (2,3)=4, (3,0)=4; signs (0,3)>(0,2),
 * (2,2)>(2,1), (1,2)>(2,2), (2,1)>(3,1); solution 3412/2341/1234/4123.
 */
public class SudokuGameTest {
    /**
     * The solution row by row, read one digit per cell by correctBoardIsSolvedAndWon.
     */
    private static final String SOLUTION = "3412234112344123";
    private SudokuGame game;

    @Before
    public void setUp() {
        // The game is built without a Context, so these checks need no Android runtime.
        game = new SudokuGame(null);
        game.setRules("0302222112222131");
        // The board text starts with its size line, then lists each cell as three pipe fields; the
        // givens from the board above sit in the first field.
        game.setCells(CellCollection.deserialize("4\n"
                + "0|-|1|0|-|1|0|-|1|2|-|0|"
                + "2|-|0|0|-|1|0|-|1|0|-|1|"
                + "0|-|1|0|-|1|0|-|1|4|-|0|"
                + "4|-|0|0|-|1|0|-|1|0|-|1|"));
        // The solution is plain digits with no size line.
        game.setSolutionCells(CellCollection.deserialize(SOLUTION));
    }

    private Cell cell(int row, int col) {
        return game.getCells().getCell(row, col);
    }

    @Test
    public void rulesModeFlagsDuplicatesAndBrokenSigns() {
        game.setMode(2);
        game.setCellValue(cell(0, 0), 2);   // column 0 already holds 2
        assertFalse(cell(0, 0).isValid());
        game.setCellValue(cell(0, 0), 0);
        game.setCellValue(cell(0, 2), 3);   // breaks (0,3)=2 > (0,2)
        assertFalse(cell(0, 2).isValid());
        // Under mode 3 the broken sign no longer marks the cell invalid.
        game.setMode(3);
        assertTrue(cell(0, 2).isValid());
    }

    @Test
    public void correctBoardIsSolvedAndWon() {
        // isSolved is checked before each entry, so the board may only count as solved after the
        // last editable cell, (3,3), is filled.
        for (int i = 0; i < 16; i++) {
            assertFalse(game.isSolved());
            if (cell(i / 4, i % 4).isEditable()) {
                game.setCellValue(cell(i / 4, i % 4), SOLUTION.charAt(i) - '0');
            }
        }
        assertTrue(game.isSolved());
        assertEquals(SudokuGame.STATE_COMPLETED, game.getResumeState());
        // A board finished with no mistakes keeps all three stars.
        assertEquals(3, game.getStars());
    }

    @Test
    public void wrongEntryCountsMistakeAndLosesStar() {
        game.setCellValue(cell(0, 0), 4);   // solution holds 3
        assertFalse(cell(0, 0).isValid());
        assertEquals(1, game.getMistakes());
        // One mistake drops the earned stars from 3 to 2 and leaves the game in progress.
        assertEquals(2, game.getEarnedStars());
        assertEquals(SudokuGame.STATE_IN_PROGRESS, game.getResumeState());
    }

    @Test
    public void notesToggleAndBreakingNotesAreRefused() {
        CellNote note = CellNote.EMPTY.toggleNumber(1).toggleNumber(3);
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), note.getNotedNumbers());
        assertEquals(new HashSet<>(Arrays.asList(3)), note.toggleNumber(1).getNotedNumbers());
        // A note of 1 and 3 fits cell (0,0), whose solution is 3.
        assertTrue(game.setCellNote(cell(0, 0), note));
        assertFalse(game.setCellNote(cell(0, 1), CellNote.EMPTY.toggleNumber(2)));   // row holds 2
        assertFalse(game.setCellNote(cell(0, 2), CellNote.EMPTY.toggleNumber(4)));   // must be < 2
        // A refused note is not stored; the cell keeps its empty note.
        assertTrue(cell(0, 2).getNote().isEmpty());
    }

    @Test
    public void serializeRoundTripKeepsValuesAndNotes() {
        game.setCellValue(cell(0, 0), 3);
        game.setCellNote(cell(1, 1), CellNote.EMPTY.toggleNumber(1).toggleNumber(4));
        String data = game.getCells().serialize();
        CellCollection copy = CellCollection.deserialize(data);
        // Serializing the copy gives the same text back, values and notes included.
        assertEquals(data, copy.serialize());
        assertEquals(3, copy.getCell(0, 0).getValue());
        assertEquals(new HashSet<>(Arrays.asList(1, 4)), copy.getCell(1, 1).getNote().getNotedNumbers());
        // The given at (1,0) stays fixed after the round trip.
        assertFalse(copy.getCell(1, 0).isEditable());
    }
}
