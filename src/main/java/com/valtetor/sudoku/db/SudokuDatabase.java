/*
 * Maps a SudokuGame to and from one database row. loadGame queries the selected table and builds
 * the game from the puzzle columns. It then overlays the played cells and counters where they are
 * present and uses defaults for null columns. saveGame encodes the progress columns and updates
 * the row, and insertGame writes a fresh quick game into row 0 of tbl1. Text and numbers pass
 * through SoodexCrypt keyed by the app hash, so rows only decode under that same key.
 */
package com.valtetor.sudoku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valtetor.futoshiki.R;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;

/**
 * Reads and writes games in the rows of tbl1 (map levels; row 0 is the quick game) or tbl3 (daily
 * challenges, row id yyyyMMdd), over DBManager's shared handle, which this class never closes.
 * <br><br>
 * Columns: fld1 difficulty and fld2 puzzle number (plain), fld3 the puzzle's cells and fld4
 * "rules|solution" (both kept as the puzzle came), and, encoded with SoodexCrypt: fld5 state
 * (1 new, 2 won, 3 in progress), fld6 the cells as played (values and notes), fld7 play time (ms),
 * fld8 mistakes, fld9 hints, fld10 best score, fld11 best time (ms), fld14 best stars.
 */
public class SudokuDatabase {

    /**
     * Thrown when a game's row is missing or does not decode.
     */
    public static class SudokuGameException extends Exception {
        public SudokuGameException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final String COLUMNS = "fld1,fld2,fld3,fld4,fld5,fld6,fld7,fld8,fld9,fld10,fld11,fld14";

    private final Context context;
    private final String appHash;
    /**
     * The table defaults to the map levels and persists between calls, so this object keeps using
     * the last table set.
     */
    private String table = "tbl1";

    public SudokuDatabase(Context context) {
        this.context = context;
        this.appHash = context.getString(R.string.MY_APP_HASH);
    }

    /**
     * Selects the table ("tbl1" or "tbl3") for the following calls.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public SudokuGame loadGame(int id) throws SudokuGameException {
        Cursor cursor = null;
        try {
            // The table name is joined into the SQL because it cannot be a bound parameter; the id
            // is bound.
            cursor = DBManager.getInstance().runQuery("SELECT " + COLUMNS + " FROM " + table + " WHERE _id = ?",
                    new String[]{String.valueOf(id)});
            // A missing row ends here, and the catch below rethrows this exception unchanged.
            if (!cursor.moveToFirst()) {
                throw new SudokuGameException("Game " + id + " missing in " + table, null);
            }

            boolean dailyChallenge = "tbl3".equals(table);
            SudokuGame game = new SudokuGame(context);
            game.setId(id);
            game.setDailyChallenge(dailyChallenge);
            // Type 0 applies only to row 0 of tbl1, the quick game; every map level and every
            // daily challenge is type 1.
            game.setGameType((id == 0 && !dailyChallenge) ? 0 : 1);
            game.setDifficulty(cursor.getInt(0));
            game.setPuzzleNumber(cursor.getInt(1));

            // Starts from the puzzle's original cells; these are replaced below by the played
            // cells once a save has written fld6.
            CellCollection cells = CellCollection.deserialize(decrypt(cursor.getString(2)));
            // The rules hold no '|'; the solution after the first one may be in either cells form.
            String[] rulesAndSolution = decrypt(cursor.getString(3)).split("\\|", 2);
            game.setRules(rulesAndSolution[0]);
            game.setSolutionCells(CellCollection.deserialize(rulesAndSolution[1]));
            // Column 5 is fld6, which stays null until the first saveGame.
            if (!cursor.isNull(5)) {
                cells = CellCollection.deserialize(decrypt(cursor.getString(5)));
            }
            game.setCells(cells);

            // Columns 4 and 6 to 11 are fld5, fld7 to fld11 and fld14, in COLUMNS order. A null
            // column yields the default shown.
            game.setResumeState((int) decryptNumber(cursor, 4, SudokuGame.STATE_NEW));
            game.setTime(decryptNumber(cursor, 6, 0));
            game.setMistakes((int) decryptNumber(cursor, 7, 0));
            game.setHints((int) decryptNumber(cursor, 8, 0));
            game.setBestScore((int) decryptNumber(cursor, 9, 0));
            game.setBestTime(decryptNumber(cursor, 10, 0));
            game.setStarCount((int) decryptNumber(cursor, 11, 0));
            return game;
        } catch (SudokuGameException e) {
            throw e;
        } catch (Exception e) {
            // This catches SoodexCrypt's GeneralSecurityException as well as the parse errors from
            // deserialize and Long.parseLong.
            throw new SudokuGameException("Game " + id + " in " + table + " does not decode", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the game's state, progress and best results to its row of the selected table; the
     * puzzle itself (fld1 to fld4) stays as it is.
     */
    public void saveGame(SudokuGame game) {
        try {
            ContentValues values = new ContentValues();
            values.put("fld5", encrypt(String.valueOf(game.getResumeState())));
            values.put("fld6", encrypt(game.getCells().serialize()));
            values.put("fld7", encrypt(String.valueOf(game.getTime())));
            values.put("fld8", encrypt(String.valueOf(game.getMistakes())));
            values.put("fld9", encrypt(String.valueOf(game.getHints())));
            values.put("fld10", encrypt(String.valueOf(game.getBestScore())));
            values.put("fld11", encrypt(String.valueOf(game.getBestTime())));
            values.put("fld14", encrypt(String.valueOf(game.getStars())));
            // Matches the row by the game's id in the selected table. fld1 to fld4 are not in
            // values, so their content stays as it is.
            DBManager.getInstance().updateRows(table, values, "_id = ?", new String[]{String.valueOf(game.getId())});
        } catch (Exception e) {
            // Errors are only logged; the caller is not told that the save failed.
            SoodexApp.logException(e);
        }
    }

    /**
     * Replaces tbl1 row 0 (the quick game) with the new game, ready to play and with no progress.
     */
    public void insertGame(SudokuGame game) throws Exception {
        // A null rules string is stored as empty, so the stored field always contains the '|' that
        // loadGame splits on.
        String rules = game.getRules() == null ? "" : game.getRules();
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("fld1", game.getDifficulty());
        values.put("fld2", game.getPuzzleNumber());
        values.put("fld3", encrypt(game.getCells().serialize()));
        values.put("fld4", encrypt(rules + "|" + game.getSolutionCells().serialize()));
        // Only the state is written. fld6 to fld14 are not written here, so while they stay null,
        // loadGame falls back to the puzzle cells and zero counts.
        values.put("fld5", encrypt(String.valueOf(SudokuGame.STATE_NEW)));

        // Deleting and then inserting replaces any earlier quick game with the same _id.
        DBManager.getInstance().deleteRows("tbl1", "_id = 0");
        DBManager.getInstance().insertRows("tbl1", values);
        // The caller's game now refers to row 0, so later saveGame calls update that row.
        game.setId(0);
    }

    /**
     * DBManager's handle is shared and stays open; there is nothing of this object's own to
     * release.
     */
    public void close() {
    }

    private String encrypt(String text) throws Exception {
        return SoodexCrypt.encrypt(appHash, text);
    }

    private String decrypt(String text) throws Exception {
        return SoodexCrypt.decrypt(appHash, text);
    }

    /**
     * A null column gives the default. Otherwise the decoded text must be a decimal long, or
     * Long.parseLong throws.
     */
    private long decryptNumber(Cursor cursor, int column, long defaultValue) throws Exception {
        if (cursor.isNull(column)) {
            return defaultValue;
        }
        return Long.parseLong(decrypt(cursor.getString(column)));
    }
}
