/*
 * Checks how GameModeMgr reads modes from the preference store held by SoodexApp. setUp
 * initialises that store on the test application before each test, so the static getters have a
 * store to read.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.*;

import com.valtetor.sudoku.SoodexApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameModeMgrTest {

    @Before
    public void setUp() {
        SoodexApp.initSpMgr(RuntimeEnvironment.getApplication());
    }

    @Test
    public void menuModeIsReadFromWhatTheDialogStored() {
        SoodexApp.getSpMgr().putInt("sp_dg001", 2);
        // With sp_dg001 at 2 and setMode(2), the difficulty and the classic mode are both 2.
        GameModeMgr.setMode(2);
        assertEquals(2, GameModeMgr.getGameDifficulty());
        assertEquals(2, GameModeMgr.getClassicMode());

        // Writing 0 straight to sp_dg001 changes the current mode to 0 while the classic mode
        // stays 2, so the current mode is read from the stored value and the classic mode is kept
        // separately.
        SoodexApp.getSpMgr().putInt("sp_dg001", 0);
        assertEquals(0, GameModeMgr.getCurrentMode());
        assertEquals(2, GameModeMgr.getClassicMode());
    }

    @Test
    public void masterNeedsTheTopTier() {
        // With sp8b at 1, mode 3 is available but mode 4 is not.
        SoodexApp.getSpMgr().putInt("sp8b", 1);
        assertTrue(GameModeMgr.isModeAvailable(3));
        assertFalse(GameModeMgr.isModeAvailable(4));
    }
}
