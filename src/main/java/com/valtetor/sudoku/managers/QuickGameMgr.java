/*
 * Takes the next unused puzzle for a difficulty from a shuffled queue persisted under "sp_dg002".
 * It loads that puzzle's encrypted grid from a string resource and inserts it as a new game into
 * SudokuDatabase. The queue is 50 pipe-separated ints. Slot 0 is compared with the requested
 * difficulty, and slots 1–49 hold puzzle numbers that are zeroed as they are used. Returns false
 * if shuffling, the resource lookup, decryption or the insert throws.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.content.res.Resources;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;

public class QuickGameMgr {

    public static boolean startQuickGame(final Context context, int difficulty) {
        /* Load the saved puzzle order for this difficulty */
        SPMgr spMgr = SoodexApp.getSpMgr();

        String savedOrder = spMgr.getString("sp_dg002", null);
        int[] savedData = new int[50];
        // A missing value or one shorter than 100 characters leaves every slot at zero. For
        // difficulties 1–4 this forces a reshuffle below.
        if (savedOrder != null && savedOrder.length() >= 100) {
            SoodexTools.parseIntsPipe(savedOrder, savedData);
        }

        // Reshuffles when the stored queue belongs to another difficulty or its last slot has
        // already been used.
        if (savedData[0] != difficulty || savedData[49] == 0) {
            //create a new set of indexes
            try {
                int[] randomIntArray = SoodexTools.shuffledRange(1, LevelMgr.getDifficultyDays(difficulty), difficulty, null);
                // Copies the first 50 values. A shorter result throws here and makes the call
                // return false.
                System.arraycopy(randomIntArray, 0, savedData, 0, 50);
            } catch (Exception e) {
                SoodexApp.logException(e);
                return false;
            }
        }

        int puzzleNumber = 0;

        // Takes the first non-zero slot from 1 onward, zeroes it and saves the queue at once. The
        // puzzle therefore counts as used even if loading it below fails.
        for (int i = 1; i < 50; i++) {
            if (savedData[i] > 0) {
                puzzleNumber = savedData[i];

                savedData[i] = 0;
                SoodexApp.getSpMgr().putString("sp_dg002", SoodexTools.joinIntsPipe(savedData));
                break;
            }
        }

        SudokuDatabase database = null;
        try {
            database = new SudokuDatabase(context);
            SudokuGame sudokuGame = new SudokuGame(context);
            sudokuGame.setGameType(0);
            sudokuGame.setDifficulty(difficulty);
            sudokuGame.setPuzzleNumber(puzzleNumber);

            String[] temp = new String[2];
            Resources res = context.getResources();

            // Looks up a resource name such as "DBT_2_117" by name. getIdentifier yields 0 when no
            // such string exists, and getString(0) then throws, which is caught below.
            String puzzleData = context.getString(res.getIdentifier("DBT_" + String.valueOf(difficulty) + "_" + String.valueOf(puzzleNumber),
                    "string", SoodexApp.getAppPackageName()));
            // The resource holds two pipe-separated encrypted parts. The first decrypts to the
            // starting cells, and the second to "rules|solution".
            SoodexTools.parseStringsPipe(puzzleData, temp);
            String[] decryptedData = new String[2];
            String app_hash = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);
            decryptedData[0] = SoodexCrypt.decrypt(app_hash, temp[0]);
            decryptedData[1] = SoodexCrypt.decrypt(app_hash, temp[1]);

            sudokuGame.setCells(CellCollection.deserialize(decryptedData[0]));
            temp = SoodexTools.splitToStrings(decryptedData[1], '|');
            sudokuGame.setRules(temp[0]);
            sudokuGame.setSolutionCells(CellCollection.deserialize(temp[1]));

            database.insertGame(sudokuGame);

        } catch (Exception e) {
            SoodexApp.logException(e);
            return false;
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return true;
    }
}
