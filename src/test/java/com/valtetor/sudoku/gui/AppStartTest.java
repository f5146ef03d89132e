package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;

import android.view.View;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    @Test
    public void splashHandsOverToTheMainMenuWithItsButtons() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_SF"));
        View menu = activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
        for (int id : new int[] {R.id.main_btnPlay, R.id.main_btnGameMode,
                R.id.main_btnDailyChallenge_ivBackground, R.id.main_btnStats, R.id.main_btnOptions,
                R.id.main_btnShop}) {
            assertTrue(activity.getResources().getResourceEntryName(id), menu.findViewById(id).isShown());
        }
    }
}
