/*
 * Keeps one puzzle's board, its solution, its inequality signs and the player's standing, and is
 * the one place where moves change the board. The setters for cells, solution, rules and mode each
 * rerun validate, so they may be called in any order. validate does nothing until cells exist, and
 * it falls back to the row, column and sign test while no solution is set. A value move reassigns
 * the cell, revalidates the board, counts a mistake if needed, checks for a win, updates state,
 * best time and stars, and notifies listeners last. isAllowed is the shared test behind
 * validation, notes and the win check.
 */
package com.valtetor.sudoku.game;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.managers.LevelMgr;

/**
 * One Futoshiki puzzle and the player's progress in it. Each row and column holds 1..size once,
 * and each rule (inequality sign) holds between its two cells.
 * <br><br>
 * Moves go through {@link #setCellValue(Cell, int)} and {@link #setCellNote(Cell, CellNote)}:
 * they re-check every cell's valid flag under the help mode, count mistakes, keep the state and
 * best stars, and then tell the cell collection's listeners.
 */
public class SudokuGame {
    /**
     * Resume states as stored in fld5: a new (ready) game, a won game, a game being played.
     */
    public static final int STATE_NEW = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_IN_PROGRESS = 3;

    private int id;
    /**
     * 0 for the quick (classic) game; any other value for a level.
     */
    private int gameType = 1;
    private boolean dailyChallenge;
    private int difficulty;
    private int puzzleNumber;

    /**
     * Groups of four digits: the greater cell's row and column, then the smaller cell's.
     */
    private String rules;
    /**
     * One row per sign, {greater row, greater column, smaller row, smaller column}, parsed from
     * rules; it stays empty until a well-formed rules string is set.
     */
    private int[][] ruleCells = new int[0][];
    private CellCollection cells;
    private CellCollection solution;

    /**
     * Help mode: 1 solution (a value is valid when it is the solution's), 2 rules (when it
     * breaks no row, column or sign), 3 none (always valid).
     */
    private int mode = 1;
    private int boardTheme = 0;

    private int state = STATE_NEW;
    private int starCount;
    private int bestScore;
    private long bestTime;
    /**
     * Play time in milliseconds.
     */
    private long time;
    private int mistakes;
    private int hints;

    public SudokuGame(Context context) {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public void setDailyChallenge(boolean dailyChallenge) {
        this.dailyChallenge = dailyChallenge;
    }

    /**
     * @return 1 map level, 2 quick (classic) game, 3 daily challenge.
     */
    public int getGameMode() {
        // The daily flag wins over gameType, so a daily challenge reports 3 whatever gameType
        // holds. Otherwise gameType 0 gives 2, and for example 7 gives 1.
        if (dailyChallenge) {
            return 3;
        }
        return gameType == 0 ? 2 : 1;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getPuzzleNumber() {
        return puzzleNumber;
    }

    public void setPuzzleNumber(int puzzleNumber) {
        this.puzzleNumber = puzzleNumber;
    }

    public String getRules() {
        return rules;
    }

    /**
     * A null rules string, one shorter than four characters or one whose length is not a
     * multiple of four gives no signs (as SudokuBoard reads them).
     */
    public void setRules(String rules) {
        this.rules = rules;
        // Example: "0112" gives one rule, greater cell (0,1) and smaller cell (1,2), while "01123"
        // (length 5) gives none. Each position is a single digit, so rows and columns run 0..9,
        // and a non-digit character makes Integer.parseInt throw.
        if (rules != null && rules.length() >= 4 && rules.length() % 4 == 0) {
            ruleCells = new int[rules.length() / 4][4];
            for (int index = 0; index < rules.length(); index++) {
                // index / 4 picks the rule and index % 4 the field: index 6 is rule 1, field 2,
                // which is the smaller cell's row.
                ruleCells[index / 4][index % 4] = Integer.parseInt(rules.substring(index, index + 1));
            }
        } else {
            ruleCells = new int[0][];
        }
        validate();
    }

    public CellCollection getCells() {
        return cells;
    }

    public void setCells(CellCollection cells) {
        this.cells = cells;
        validate();
    }

    public CellCollection getSolutionCells() {
        return solution;
    }

    public void setSolutionCells(CellCollection solution) {
        this.solution = solution;
        validate();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        validate();
        // Cells may not be set yet; the notice makes the board redraw with the new valid flags.
        if (cells != null) {
            cells.notifyChanged();
        }
    }

    /**
     * Invalid values are shown unless the help mode is 3 (none).
     */
    public boolean shouldHighlightWrongVals() {
        return mode != 3;
    }

    /**
     * @return {highlight invalid notes, highlight the same number, highlight row and column}.
     */
    public boolean[] getLevelHighlights() {
        boolean[] highlights = {true, true, true};
        SoodexTools.parseBooleansPipe(LevelMgr.getCompletionFlags(difficulty), highlights);
        return highlights;
    }

    /**
     * Theme index 0..6 that the game's screen applies.
     */
    public int getBoardTheme() {
        return boardTheme;
    }

    public void setBoardTheme(int boardTheme) {
        this.boardTheme = boardTheme;
    }

    public int getResumeState() {
        return state;
    }

    public void setResumeState(int state) {
        this.state = state;
    }

    /**
     * Best stars (0..3) won in this puzzle.
     */
    public int getStars() {
        return starCount;
    }

    public void setStarCount(int starCount) {
        this.starCount = starCount;
    }

    public int getBestScore() {
        return bestScore;
    }

    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }

    /**
     * Best winning time in milliseconds; 0 when none.
     */
    public long getBestTime() {
        return bestTime;
    }

    public void setBestTime(long bestTime) {
        this.bestTime = bestTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMistakes() {
        return mistakes;
    }

    public void setMistakes(int mistakes) {
        this.mistakes = mistakes;
    }

    public int getHints() {
        return hints;
    }

    public void setHints(int hints) {
        this.hints = hints;
    }

    /**
     * Stars a win earns now: 3 less one per mistake, at least 1 (TutorialActivity caps its
     * error count at 2 the same way).
     */
    public int getEarnedStars() {
        // Example: 0 mistakes give 3 stars, 1 gives 2, and 2 or more give 1.
        return 3 - Math.min(mistakes, 2);
    }

    /**
     * Sets a cell's value (0 clears it). A non-zero value that is not valid under the help mode
     * counts a mistake.
     */
    public void setCellValue(Cell cell, int value) {
        applyValue(cell, value, true);
    }

    /**
     * Fills the cell with its solution value and counts a hint; no mistake can come of it.
     * @return false when there is no solution or the cell is a given.
     */
    public boolean useHint(Cell cell) {
        if (solution == null || !cell.isEditable()) {
            return false;
        }
        // The hint is counted before the value is placed, so the change notice sent by applyValue
        // already sees the new total.
        hints++;
        applyValue(cell, solution.getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue(), false);
        return true;
    }

    private void applyValue(Cell cell, int value, boolean countMistake) {
        // Entering the value the cell already holds returns here, so it counts no mistake, changes
        // no state and sends no notice.
        if (cell.getValue() == value) {
            return;
        }
        cell.assignValue(value);
        // The whole board is revalidated before the mistake test, since that test reads the cell's
        // valid flag and the new value may also change other cells' flags.
        validate();
        if (countMistake && value != 0 && !cell.isValid()) {
            mistakes++;
        }
        if (isSolved()) {
            // The best time is taken only on the move that first completes the game, and only when
            // there is none yet (0) or this time is shorter. With a best of 90000 ms and a time of
            // 75000 ms, 75000 is stored.
            if (state != STATE_COMPLETED && (bestTime == 0 || time < bestTime)) {
                bestTime = time;
            }
            state = STATE_COMPLETED;
            // Stars never go down: a replay won with 2 mistakes keeps an earlier 3.
            starCount = Math.max(starCount, getEarnedStars());
        } else if (state == STATE_NEW) {
            state = STATE_IN_PROGRESS;
        }
        cells.notifyChanged();
    }

    /**
     * Stores the note. Unless the help mode is 3 (none), a note that adds a number which the
     * cell's row or column already holds, or which breaks a sign with a filled neighbour, is
     * refused.
     * @return false when the note was refused.
     */
    public boolean setCellNote(Cell cell, CellNote note) {
        if (mode != 3) {
            // Only numbers the current note lacks are tested, so removing a number, or keeping one
            // that has since become blocked, is always accepted. With note {2} and a 3 elsewhere
            // in the row, adding 3 is refused while removing 2 passes.
            for (Integer number : note.getNotedNumbers()) {
                if (!cell.getNote().getNotedNumbers().contains(number)
                        && !isAllowed(cell.getRowIndex(), cell.getColumnIndex(), number)) {
                    return false;
                }
            }
        }
        cell.assignNote(note);
        if (state == STATE_NEW) {
            state = STATE_IN_PROGRESS;
        }
        cells.notifyChanged();
        return true;
    }

    /**
     * Every cell filled, no number twice in a row or column, and every sign holding.
     */
    public boolean isSolved() {
        if (cells == null) {
            return false;
        }
        for (int row = 0; row < cells.getSize(); row++) {
            for (int col = 0; col < cells.getSize(); col++) {
                int value = cells.getCell(row, col).getValue();
                // Each filled value must pass the same row, column and sign test as a move; the
                // first empty cell ends the check.
                if (value == 0 || !isAllowed(row, col, value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears the player's values and notes, time, mistakes and hints; best results stay.
     */
    public void reset() {
        for (int row = 0; row < cells.getSize(); row++) {
            for (int col = 0; col < cells.getSize(); col++) {
                Cell cell = cells.getCell(row, col);
                if (cell.isEditable()) {
                    cell.assignValue(0);
                    cell.assignNote(CellNote.EMPTY);
                }
            }
        }
        time = 0;
        mistakes = 0;
        hints = 0;
        state = STATE_NEW;
        // Clearing values changes valid flags, so they are recomputed before listeners hear of the
        // reset.
        validate();
        cells.notifyChanged();
    }

    /**
     * Whether the number may stand in the cell: no other cell of its row or column holds it, and
     * each sign with a filled neighbour holds (the same test as SudokuBoard's notes).
     */
    private boolean isAllowed(int row, int col, int number) {
        for (int i = 0; i < cells.getSize(); i++) {
            // The cell itself is skipped on each axis, so a value is never counted as clashing
            // with itself when it is rechecked.
            if ((i != col && cells.getCell(row, i).getValue() == number)
                    || (i != row && cells.getCell(i, col).getValue() == number)) {
                return false;
            }
        }
        for (int[] rule : ruleCells) {
            // The cell is the greater side of this sign. If the smaller cell holds 3, the numbers
            // 1 to 3 are refused and 4 is accepted.
            if (row == rule[0] && col == rule[1]) {
                int smaller = cells.getCell(rule[2], rule[3]).getValue();
                if (smaller > 0 && number <= smaller) {
                    return false;
                }
            }
            // The cell is the smaller side. If the greater cell holds 3, 3 and above are refused.
            // An empty neighbour (0) restricts nothing on either side.
            if (row == rule[2] && col == rule[3]) {
                int greater = cells.getCell(rule[0], rule[1]).getValue();
                if (greater > 0 && number >= greater) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works out every cell's valid flag under the help mode. Givens and empty cells are valid.
     */
    private void validate() {
        if (cells == null) {
            return;
        }
        for (int row = 0; row < cells.getSize(); row++) {
            for (int col = 0; col < cells.getSize(); col++) {
                Cell cell = cells.getCell(row, col);
                boolean valid = true;
                // Empty cells and givens are not tested, so a given is never flagged as wrong.
                if (cell.getValue() != 0 && cell.isEditable()) {
                    // Mode 1 compares with the solution only when one is loaded; without one, mode
                    // 1 uses the row, column and sign test like mode 2.
                    if (mode == 1 && solution != null) {
                        valid = cell.getValue() == solution.getCell(row, col).getValue();
                    } else if (mode != 3) {
                        valid = isAllowed(row, col, cell.getValue());
                    }
                }
                cell.setValid(valid);
            }
        }
    }
}
