/*
 * Stores the help mode in the preferences; failures are logged, and reads then fall back to 1,
 * Solution.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

/**
 * Help mode of the games: 1 Solution (correct cells stay), 2 Rules, 3 None.
 */
public class GameSetupMgr {

    public static void setHelpMode(int mode) {
        try {
            SoodexApp.getSpMgr().putInt("sp_g001", mode);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    public static int getHelpMode() {
        try {
            // 1 is also the answer before anything is saved.
            return SoodexApp.getSpMgr().getInt("sp_g001", 1);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return 1;
    }
}
